/*
 * Collects each incoming message as one flat string in heard, so tests can search it by prefix; a
 * null name or body shows up as the text null.
 */
package net.alnetro.jamet.bluetooth;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

/**
 * Keeps every message it hears as "type name slotId body", for tests to wait on.
 */
public class Recorder implements MessageListener {
  public final Vector heard = new Vector();

  public void onMessage(Message message) {
    heard.addElement(message.type + " " + message.name + " " + message.slotId + " " + message.body);
  }

  public boolean heard(String prefix) {
    for (int i = 0; i < heard.size(); i++) {
      if (((String) heard.elementAt(i)).startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  public void await(String prefix) throws InterruptedException {
    // Polls every 100 ms for at most 100 rounds, about ten seconds, then fails with everything
    // heard so far.
    for (int i = 0; i < 100 && !heard(prefix); i++) {
      Thread.sleep(100);
    }
    assertTrue(prefix + " not in " + heard, heard(prefix));
  }
}
