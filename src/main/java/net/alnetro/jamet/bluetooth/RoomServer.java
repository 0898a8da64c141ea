/*
 * Accepts client connections on its own thread, which starts in the constructor. It registers an
 * RFCOMM service under ServiceUtil's UUID, named after the room, then loops: it waits while the
 * Room is full, accepts one connection, hands it to Room.accept and sends WELCOME. stop sets the
 * flag, closes the notifier to end a blocked acceptAndOpen, and broadcasts WILLDISCONNECT through
 * Room.shutdown.
 */
package net.alnetro.jamet.bluetooth;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class RoomServer implements Runnable {
  /**
   * ローカルのBluetoothデバイスオブジェクト
   */
  private LocalDevice device;

  /**
   * ルームのオブジェクト
   */
  public Room room;

  /**
   * 監視スレッド
   */
  private Thread thread;

  private boolean stopped;

  private StreamConnectionNotifier notifier;

  public RoomServer(LocalDevice device, Room room) { 
    this.device = device;
    this.room = room;
    this.stopped = false;

    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void stop() {
    this.stopped = true;
    this.thread = null;

    // 接続待ちを終わらせ、サービスの登録も消す
    try {
      if (this.notifier != null) this.notifier.close();
    } catch (IOException e) {
    }

    this.room.shutdown();
  }

  public final void run() {
    try {
      this.device.setDiscoverable(
          DiscoveryAgent.GIAC
          );

      this.notifier = (StreamConnectionNotifier)Connector.open(
          "btspp://localhost:" + ServiceUtil.serviceUuid + ";name=" + this.room.roomName
          );

      waiting:
      while (this.stopped == false) {
        try {
          while (this.room.isFull()) {
            // Jumps back to the outer test, so a stop while the room is full ends the loop.
            if (this.stopped) continue waiting;
            Thread.sleep(1000);
          }
        } catch (InterruptedException ignore) { }
        
        this.device.setDiscoverable(
            DiscoveryAgent.GIAC
            );
        // Blocks until a client connects. If stop closes the notifier, the exception reaches the
        // outer catch and the thread ends.
        StreamConnection connection = this.notifier.acceptAndOpen();
        this.room.accept(connection);
        Thread.sleep(1000);
        // Relies on the currentIndex that accept just set, so WELCOME goes only to the link
        // accepted in this pass.
        this.room.sendWelcome();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
};
