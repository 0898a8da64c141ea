/*
 * Host-side hub holding up to seven client Links and relaying messages among them. It is the
 * MessageListener of every Link it creates, so all incoming messages arrive in onMessage, possibly
 * from several reader threads. GREETING records a name and introduces the room, LEFT frees the
 * slot, and a PRIVATE message with a slotId reaches one participant. Other messages are broadcast
 * through forward. The host itself is a participant with ownId, and messages meant for it go to
 * the outer listener instead of a link.
 */
package net.alnetro.jamet.bluetooth;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public final class Room implements MessageListener, RoomContext {
  /**
   * 参加者へのリンク、一度閉じた枠は再利用される
   */
  private Link[] links = new Link[7];

  /**
   * 今繋がってるリンクの数
   */
  private int count = 0;

  private MessageListener listener;

  private int ownId;

  /**
   * Slot of the most recently accepted link, used by sendWelcome. It is -1 when no slot was free
   * or the accept failed.
   */
  private int currentIndex = -1;

  /**
   * The constructor takes 100 for the host and leaves 101. accept pre-increments, so the first
   * link gets 102 and the next 103.
   */
  private int nextId = 100;

  public String roomName, userName;

  public Room(
      MessageListener listener,
      String roomName,
      String hostName) {
    this.ownId = this.nextId++;
    this.listener = listener;
    this.roomName = roomName;
    this.userName = hostName;
  }

  /**
   * Fills the first null slot. If none is free, currentIndex becomes -1 and the next sendWelcome
   * does nothing.
   */
  public final void accept(StreamConnection connection) {
    try {
      int i;
      for (i = 0; i < this.links.length; ++i) {
        // 空きのリンクを見つける
        if (this.links[i] == null) {
          this.links[i] = new Link(connection, this, this);
          this.links[i].id = ++this.nextId;
          this.currentIndex = i;
          this.count++;
          break;
        }
      }
      // 空きのリンクが一つも無い
      if (i == this.links.length)
        this.currentIndex = -1;
    } catch (IOException e) {
      this.currentIndex = -1;

      try {
        connection.close();
      } catch (IOException e2) {
      }
    }
  }

  public final boolean isFull() {
    // count is kept in step by accept and the LEFT handler, so it reaches 7 only when every slot
    // is filled.
    if (this.count == 7) return true;
    return false;
  }

  public final void sendWelcome() {
    if (this.currentIndex == -1) return;

    // WELCOME carries the new link's ID in slotId, which is the ID the GREETING and LEFT handling
    // below match on.
    this.links[this.currentIndex].send(
        new Message(
            Message.WELCOME,
            this.userName,
            "",
            "",
            this.links[this.currentIndex].id
            )
        );
  }

  /**
   * リンクに繋がった時に呼び出す、
   * このリンクの先の参加者にホストと他の全参加者を知らせる
   *
   * @param index リンクインデックス
   */
  private void announceJoin(int index) {
    Message hostMessage = new Message(
        Message.JOIN,
        this.userName,
        this.userName,
        "",
        this.ownId
        );
    this.links[index].send(hostMessage);

    for (int i = 0; i < this.links.length; ++i) {
      if (i != index && this.links[i] != null) {
        // One JOIN per other link: the body is that participant's name and the recipient is the
        // newcomer. For example, a third link receives the host JOIN plus two more.
        this.links[index].send(
            new Message(
              Message.JOIN,
              this.userName,
              this.links[i].name,
              this.links[index].name,
              this.links[i].id
              )
            );
      }
    }
  }

  /**
   * 一つのリンクからのメッセージを他の全リンクに転送する
   * 送信元が自分でなければMessageListenerにも渡す
   *
   * @param aMessage 処理するメッセージ
   * @param senderId 送信元のリンクID
   */
  private void forward(
      Message aMessage,
      int senderId
      ) {
    // A senderId of -1 (LEFT, shutdown, broadcasts) always reaches the listener, while the host's
    // own messages are not echoed back to it.
    if (this.ownId != senderId)
      this.listener.onMessage(aMessage);

    for (int i = 0; i < this.links.length; ++i) {
      if (this.links[i] != null && this.links[i].id != senderId) {
        // The recipient on the one shared message object is overwritten for each link before
        // sending.
        aMessage.recipient = this.links[i].name;
        this.links[i].send(aMessage);
      }
    }
  }

  private void deliverTo(
      Message aMessage,
      int slotId
      ) {
    aMessage.slotId = slotId;

    // A message for the host goes to the listener, and one whose ID matches no link is dropped.
    if (this.ownId == slotId) {
      this.listener.onMessage(aMessage);
      return;
    }

    for (int i = 0; i < this.links.length; ++i) {
      if (this.links[i] != null && this.links[i].id == slotId) {
        this.links[i].send(aMessage);
        return;
      }
    }
  }

  public final void shutdown() {
    // Sender -1 means both the listener and every link receive WILLDISCONNECT.
    this.forward(
        new Message(
          Message.WILLDISCONNECT,
          "",
          "",
          "",
          -1
          ),
        -1
        );
  }

  public final void onMessage(Message aMessage) {
    byte type = aMessage.type;
    String name = aMessage.name;
    int slotId = aMessage.slotId;

    if (type == Message.GREETING) {
      for (int i = 0; i < this.links.length; ++i) {
        // 挨拶の slotId を持つリンクに名前を保存して、他の参加者を紹介
        if (this.links[i] != null && this.links[i].id == slotId) {
          this.links[i].name = name;
          this.announceJoin(i);
          this.forward(aMessage, slotId);
          break;
        }
      }
    } else if (type == Message.LEFT) {
      for (int i = 0; i < this.links.length; ++i) {
        if (this.links[i] == null) continue;

        if (this.links[i].id == slotId) {
          // 切断の合図
          this.links[i].close();
          // The slot is closed and cleared before forwarding, so the departing link does not get
          // its own LEFT, and the slot can be reused by accept.
          this.links[i] = null;
          this.count--;
          if (this.currentIndex == i)
            this.currentIndex = -1;
          this.forward(aMessage, -1);
          break;
        }
      }
    } else if (type == Message.PRIVATE) {
      // A slotId of -1 or below has no single target, so the message is broadcast.
      if (slotId > -1) {
        this.deliverTo(aMessage, slotId);
      } else {
        this.forward(aMessage, -1);
      }
    } else {
      this.forward(aMessage, -1);
    }
  }
};
