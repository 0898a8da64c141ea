/*
 * Exercises the host-side Room over in-memory pipes. connect gives the room one end of a pair of
 * piped streams and wraps the other end in a Link for a member's Recorder, then has the room send
 * its welcome and waits until the member hears it. join then sends that member's greeting and
 * waits until the host's Recorder logs it, so every test starts with Amy and Bob fully joined.
 * Assertions compare the "type name slotId body" strings each Recorder collected; the host appears
 * in them as Hal with id 100. The last two tests build MessageWriter and MessageReader directly on
 * pipe ends to check queueing and shutdown.
 */
package net.alnetro.jamet.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.microedition.io.StreamConnection;

import org.junit.Before;
import org.junit.Test;

/**
 * The host's Room with two members, Amy (id 102) and Bob (id 103), each linked to it by an
 * in-memory pipe instead of a Bluetooth connection.
 */
public class RoomTest {
  Recorder host = new Recorder(), amy = new Recorder(), bob = new Recorder();
  Room room = new Room(host, "Lobby", "Hal");
  Link amyLink, bobLink;

  @Before
  public void twoMembersJoin() throws Exception {
    amyLink = join(amy, "Amy", 102);
    bobLink = join(bob, "Bob", 103);
  }

  @Test
  public void greetingIntroducesTheHostAndEveryMemberToEachOther() throws Exception {
    host.await("1 Amy 102");
    host.await("1 Bob 103");
    // Each member hears the host's own entry, earlier members are introduced to Bob by the host,
    // and Amy learns of Bob through his greeting.
    amy.await("2 Hal 100 Hal");
    amy.await("1 Bob 103");
    bob.await("2 Hal 100 Hal");
    bob.await("2 Hal 102 Amy");
  }

  @Test
  public void greetingNamesTheLinkOfItsIdWhenAnotherConnectedMeanwhile() throws Exception {
    Recorder cy = new Recorder(), dee = new Recorder();
    // Cy and Dee both connect before Cy greets, so the room must match the greeting to the link
    // with id 104 rather than to the newest link; Dee only gets Cy's greeting and not the
    // introduction meant for Cy.
    Link cyLink = connect(cy, 104);
    connect(dee, 105);
    cyLink.send(new Message(Message.GREETING, "Cy", null, null, 104));
    cy.await("2 Hal 100 Hal");
    dee.await("1 Cy 104");
    assertFalse(dee.heard("2 Hal 100"));
  }

  @Test
  public void whisperReachesOnlyItsTargetAndPublicTextReachesEveryone() throws Exception {
    // A named target with its id is a whisper; an empty target with id -1 is public text that
    // everyone gets, the sender included.
    amyLink.send(new Message(Message.PRIVATE, "Amy", "psst", "Bob", 103));
    amyLink.send(new Message(Message.PRIVATE, "Amy", "boss", "Hal", 100));
    amyLink.send(new Message(Message.PRIVATE, "Amy", "hi all", "", -1));
    bob.await("0 Amy -1 hi all");
    amy.await("0 Amy -1 hi all");
    host.await("0 Amy -1 hi all");
    assertTrue(bob.heard("0 Amy 103 psst"));
    assertFalse(host.heard("0 Amy 103") || amy.heard("0 Amy 103"));
    assertTrue(host.heard("0 Amy 100 boss"));
    assertFalse(bob.heard("0 Amy 100") || amy.heard("0 Amy 100"));
  }

  @Test
  public void leavingMemberIsDroppedAndTheOthersAreTold() throws Exception {
    // Amy's own end is given her name and id before the Participant wraps it, and the room then
    // reports her leaving as 3 Amy 102.
    amyLink.name = "Amy";
    amyLink.id = 102;
    new Participant(amyLink).closeLater();
    host.await("3 Amy 102");
    bob.await("3 Amy 102");
    bobLink.send(new Message(Message.PRIVATE, "Bob", "still here", "", -1));
    host.await("0 Bob -1 still here");
    // Once dropped, Amy's link no longer receives room traffic.
    assertFalse(amy.heard("0 Bob"));
  }

  @Test
  public void messageQueuedJustBeforeStopIsStillWritten() throws Exception {
    PipedInputStream in = new PipedInputStream();
    // The writer gets no listener; the sleep lets it start before the enqueue, and stop follows at
    // once, so the reader must still receive the queued LEFT message.
    MessageWriter writer = new MessageWriter(end(null, new PipedOutputStream(in)), null);
    Thread.sleep(100);
    writer.enqueue(new Message(Message.LEFT, "Amy", null, null, 102));
    writer.stop();
    Recorder heard = new Recorder();
    MessageReader reader = new MessageReader(end(in, null), heard);
    heard.await("3 Amy 102");
    reader.stop();
  }

  @Test
  public void readerStopsAndClosesItsStreamWhenTheOtherSideIsGone() throws Exception {
    final boolean[] closed = {false};
    // An empty stream is at its end from the first read; the overridden close records that the
    // reader released it within 300 ms.
    new MessageReader(end(new ByteArrayInputStream(new byte[0]) {
      public void close() {
        closed[0] = true;
      }
    }, null), new Recorder());
    Thread.sleep(300);
    assertTrue(closed[0]);
  }

  // Accepts a member as RoomServer does, then greets the host with the id it was given.
  Link join(Recorder member, String nickname, int id) throws Exception {
    Link link = connect(member, id);
    link.send(new Message(Message.GREETING, nickname, null, null, id));
    // Only the nickname is awaited, since the slot id in the greeting is whatever the caller
    // passed.
    host.await("1 " + nickname);
    return link;
  }

  /**
   * The room reads toRoom and writes fromRoom, while the member's link uses the opposite ends of
   * the same two pipes.
   */
  Link connect(Recorder member, int id) throws Exception {
    PipedInputStream toMember = new PipedInputStream(), toRoom = new PipedInputStream();
    PipedOutputStream fromRoom = new PipedOutputStream(toMember), fromMember = new PipedOutputStream(toRoom);
    room.accept(end(toRoom, fromRoom));
    Link link = new Link(end(toMember, fromMember), member, null);
    room.sendWelcome();
    // The id the room hands out must match the expected one, so callers pass ids in connection
    // order: 102 for the first member, 103 for the next.
    member.await("8 Hal " + id);
    return link;
  }

  /**
   * Wraps given streams as a StreamConnection, with either side null when unused; close does
   * nothing, so the streams stay open until closed directly.
   */
  static StreamConnection end(final InputStream in, final OutputStream out) {
    return new StreamConnection() {
      public InputStream openInputStream() {
        return in;
      }

      public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
      }

      public OutputStream openOutputStream() {
        return out;
      }

      public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(out);
      }

      public void close() throws IOException {
      }
    };
  }
}
