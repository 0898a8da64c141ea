/*
 * Holds this device's single chat connection. createHost builds a hosted room, and joinHost builds
 * a client link to a service that was found. Each stores a Participant in the public connection
 * field, which ChatCanvas reads right after the call. getLocalDevice must have succeeded first,
 * because createHost passes the cached localDevice field to the server.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;

import net.alnetro.jamet.bluetooth.Link;
import net.alnetro.jamet.bluetooth.MessageListener;
import net.alnetro.jamet.bluetooth.Participant;
import net.alnetro.jamet.bluetooth.Room;
import net.alnetro.jamet.bluetooth.RoomContext;
import net.alnetro.jamet.bluetooth.RoomServer;

public final class BluetoothManager {
  private ChatCanvas canvas;
  private LocalDevice localDevice;
  private RoomServer server;
  private Room room;
  private Link client;
  public Participant connection;

  public BluetoothManager(ChatCanvas canvas) {
    this.canvas = canvas;
  }

  public final LocalDevice getLocalDevice() {
    if (localDevice != null) {
      // The device is cached; a failed lookup leaves the field null, so the next call tries again.
      return localDevice;
    }

    try {
      localDevice = LocalDevice.getLocalDevice();
    } catch (BluetoothStateException e) {
      return null;
    }

    return localDevice;
  }

  public final void createHost(
    MessageListener chatListener, String name, String owner) {
    room = new Room(chatListener, name, owner);
    server = new RoomServer(localDevice, room);
    connection = new Participant(server);
  }

  public final void joinHost(
    String nickname, ServiceRecord serviceRecord,
    MessageListener chatListener, RoomContext context) {
    try {
      client = new Link(serviceRecord, chatListener, context);
      connection = new Participant(client);
      client.name = nickname;
    } catch (IOException e) {
      // On this path connection is not reassigned, and the dialog appears on the canvas.
      client = null;
      canvas.showDialog("Cannot create client.", "OK", "Cancel");
    }
  }

  public final void disconnect() {
    // A second call does nothing, because connection is set to null after closeLater.
    if (connection != null) {
      connection.closeLater();
      connection = null;
    }
  }
}
