/*
 * Reads messages from a connection on its own thread and passes each one to a single
 * MessageListener on that thread. Fields are read in the same order MessageWriter writes them.
 */
package net.alnetro.jamet.bluetooth;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

public final class MessageReader implements Runnable {
  private DataInputStream input;

  private MessageListener listener;

  /**
   * Checked only between messages, so after stop() the loop ends once the blocking read returns a
   * message or fails.
   */
  private boolean stopped = false;

  private Thread thread;

  public MessageReader(
      StreamConnection connection,
      MessageListener listener
      ) throws IOException {
    this.input = connection.openDataInputStream();
    this.listener = listener;

    this.thread = new Thread(this);
    // Reading begins inside the constructor, so the listener can receive messages before the
    // caller has finished its own setup.
    this.thread.start();
  }

  public final void stop() {
    this.stopped = true;
  }

  public final void run() {
    while (stopped == false) {
      try {
        byte type = input.readByte();
        String name = input.readUTF();
        String body = input.readUTF();
        String recipient = input.readUTF();
        int slotId = input.readInt();

        Message aMessage = new Message(
            type,
            name,
            body,
            recipient,
            slotId
            );
        // Any IOException, including one from a closed stream, ends the loop, and the stream is
        // then closed.
        this.listener.onMessage(aMessage);
      } catch (IOException e) {
        // socket problem: the link is gone, so stop reading
        break;
      }
    }

    try {
      this.input.close();
    } catch (IOException e) {
    }
  }
};
