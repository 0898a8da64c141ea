package net.alnetro.jamet.bluetooth;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * 送信待ちキューを維持しつつ、
 * {@link StreamConnection} から open された {@link DataOutputStream} に
 * {@link Message} を書き出す
 *
 * 送信キューの追加には、スレッドセーフのために {@link MessageWriter#enqueue(Message)} を使う
 */
public final class MessageWriter implements Runnable {
  /**
   * 送るメッセージをスレッドセーフにするキュー，
   * {@link DataOutputStream} の排他アクセスである、
   * 結果的に他のスレッドからの割り込みを避ける
   */
  private Vector queue;

  private DataOutputStream output;

  private RoomContext owner;

  private boolean stopped = false;

  private Thread thread;

  public MessageWriter(StreamConnection connection, RoomContext owner) throws IOException {
    this.queue = new Vector();
    this.output = connection.openDataOutputStream();
    this.owner = owner;

    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * 送信待ちキューにメッセージを転送する，
   * スレッドセーフを実現するためにキューに追加するとき、
   * キューをロックする
   *
   * @param aMessage 送信したいメッセージ
   */
  public final void enqueue(Message aMessage) {
    synchronized (this.queue) {
      this.queue.addElement(aMessage);
    }

    synchronized (this) {
      notify();
    }
  }

  public final void stop() {
    this.stopped = true;

    synchronized (this) {
      notify();
    }
  }

  public final void run() {
    // What was queued before stop(), such as the LEFT of closeLater, is still sent.
    while (stopped == false || this.queue.size() > 0) {
      Message aMessage = null;

      synchronized (this.queue) {
        if (this.queue.size() > 0) {
          aMessage = (Message) this.queue.elementAt(0);
          this.queue.removeElementAt(0);
        }
      }

      try {
        if (aMessage != null) {
          byte aType = aMessage.type;
          String name = aMessage.name;
          String body = aMessage.body;
          String recipient = aMessage.recipient;
          int slotId = aMessage.slotId;

          this.output.writeByte(aType);
          this.output.writeUTF(name != null? name : "");
          this.output.writeUTF(body != null? body : "");
          this.output.writeUTF(recipient != null? recipient : "");
          this.output.writeInt(slotId);
        
          this.output.flush();
        } else {
          synchronized (this) {
            // Checked under the lock, so an enqueue() or stop() after the check still wakes it.
            if (this.queue.size() == 0 && this.stopped == false) wait();
          }
        }
      }
      catch (IOException e) {
      }
      catch (InterruptedException ignore) { }
    }

    try {
      this.output.close();
    } catch (IOException e) {
    }
  }
};
