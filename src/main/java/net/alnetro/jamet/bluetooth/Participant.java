/*
 * Gives the host (kind 0, through a RoomServer) and a client link (kind 1) one interface for name,
 * ID, sending and delayed closing. Host messages go straight into the Room's onMessage, while link
 * messages are queued on the Link's writer. closeLater sends a farewell first and then closes on a
 * new thread that runs run().
 */
package net.alnetro.jamet.bluetooth;

public final class Participant implements Runnable {
  // 0 for server, 1 for link
  private RoomServer server;

  private Link link;

  private int kind;

  public Participant(RoomServer server) {
    this.server = server;
    this.kind = 0;
  }

  public Participant(Link link) {
    this.link = link;
    this.kind = 1;
  }

  public final String getName() {
    if (kind == 0) return this.server.room.userName;
    if (kind == 1) return this.link.name;
    return null;
  }

  /**
   * The host has no link ID and returns -1.
   */
  public final int getId() {
    if (kind == 1) return this.link.id;
    return -1;
  }

  public final void setId(int id) {
    if (kind == 1) this.link.id = id;
  }

  public final void send(byte type, String name, String body, String recipient, int slotId) {
    this.deliver(new Message(type, name, body, recipient, slotId));
  }

  public final void deliver(Message message) {
    if (this.kind == 0) {
      Room room = this.server.room;
      if (room != null) room.onMessage(message);
    } else if (this.kind == 1) {
      this.link.send(message);
    }
  }

  public final void closeLater() {
    if (this.kind == 0) {
      this.deliver(
          new Message(Message.WILLDISCONNECT, this.getName(), "This room will be closed in ten minutes.", null, -1)
        );

      new Thread(this).start();
    } else if (this.kind == 1) {
      // LEFT carries the link's ID as slotId so the host's Room can find and free that slot.
      this.deliver(new Message(Message.LEFT, this.getName(), null, null, this.link.id));

      new Thread(this).start();
    }
  }

  public final void run() {
    try {
      // ホストは少し待ってから閉じる
      if (this.kind == 0) Thread.sleep(10000);
    } catch (InterruptedException ignore) {
    } finally {
      // Placed in finally so the close still happens if the sleep is interrupted.
      if (this.kind == 0) this.server.stop();
      else if (this.kind == 1) this.link.close();
    }
  }
};
