/*
 * Runs the whole MIDlet end to end. start boots it in MicroEmulator's headless host before each
 * job and takes the ChatCanvas and its key access; each job then presses keys or fires BlueBuddy's
 * private commands by reflection, and polls the log, dialog or screen index until the expected
 * state appears. oneDevicePerPhone makes BlueCove's per-thread stack inheritable once, so threads
 * a Peer starts stay on the Peer's emulated device while the MIDlet's threads use the default one.
 * Peer also records every message, so jobs can await the other side's view. exit tears things down
 * in this order: member, MIDlet, peer device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import net.alnetro.jamet.bluetooth.DeviceScanner;
import net.alnetro.jamet.bluetooth.Message;
import net.alnetro.jamet.bluetooth.Participant;
import net.alnetro.jamet.bluetooth.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import screen.MenuScreen;
import screen.Theme;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * One test a job: the MIDlet runs under MicroEmulator's Headless host and keys are pressed on its
 * canvas. The other phone of a chat is a second emulated Bluetooth device in this JVM that hosts or
 * joins with the project's own classes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlueBuddyTest {
  /**
   * Key bit masks as GameCanvas reports them, passed to setActualKeyState.
   */
  static final int UP = GameCanvas.UP_PRESSED, DOWN = GameCanvas.DOWN_PRESSED,
    LEFT = GameCanvas.LEFT_PRESSED, FIRE = GameCanvas.FIRE_PRESSED;

  BlueBuddy midlet;
  ChatCanvas canvas;
  GameCanvasKeyAccess keys;
  /**
   * Stays null in jobs with no second phone.
   */
  Peer peer;

  @BeforeClass
  public static void oneDevicePerPhone() throws Exception {
    // Threads of the MIDlet use the default device; threads of a peer inherit the peer's own.
    BlueCoveImpl.useThreadLocalBluetoothStack();
    Object midletDevice = BlueCoveImpl.getThreadBluetoothStackID();
    // BlueCove keeps the stack id in a private thread-local; replacing it with an
    // InheritableThreadLocal lets threads started by a peer, such as its readers, keep the peer's
    // device instead of falling back to the default.
    Object threadStack = field(null, BlueCoveImpl.class, "threadStack");
    Field local = threadStack.getClass().getDeclaredField("threadLocal");
    local.setAccessible(true);
    local.set(threadStack, new InheritableThreadLocal());
    // Threads with no id of their own, including those the emulator starts, use the MIDlet's
    // device.
    BlueCoveImpl.setDefaultThreadBluetoothStackID(midletDevice);
  }

  @Before
  public void start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.BlueBuddy"});
    midlet = (BlueBuddy) MIDletBridge.getCurrentMIDlet();
    // The first displayable can appear after main returns, so the canvas is read only once one is
    // current.
    await(() -> Display.getDisplay(midlet).getCurrent() != null);
    canvas = (ChatCanvas) Display.getDisplay(midlet).getCurrent();
    keys = MIDletBridge.getGameCanvasKeyAccess(canvas);
  }

  // A member leaves before the host closes, so that no link is left reading from a lost device.
  @After
  public void exit() throws Exception {
    // roomName is set only for a peer that joined a room; it leaves first and the sleep gives the
    // host time to notice.
    if (peer != null && peer.roomName != null) {
      peer.self.closeLater();
      Thread.sleep(500);
    }
    // Jobs that quit or restart the MIDlet may leave another one, or none, current, so only this
    // job's MIDlet is destroyed.
    if (MIDletBridge.getCurrentMIDlet() == midlet) {
      midlet.destroyApp(true);
    }
    if (peer != null) {
      peer.shutdown();
    }
  }

  @Test
  public void job01MainMenuWrapsAtBothEnds() throws Exception {
    assertEquals("BlueBuddy V2.0", field(canvas.mainMenu, MenuScreen.class, "title"));
    assertEquals(0, canvas.currentScreen);
    Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(frame.getGraphics());
    // Reads the bottom-left pixel of the first frame; the mask drops alpha before comparing RGB.
    int[] corner = new int[1];
    frame.getRGB(corner, 0, 1, 0, canvas.getHeight() - 1, 1, 1);
    assertEquals(0x315573, corner[0] & 0xffffff);
    // The menu opens on item 0: UP wraps to Exit, and DOWN twice goes from Exit to item 0 and then
    // to item 1.
    press(UP);
    assertEquals("Exit", canvas.mainMenu.getItem(canvas.mainMenu.selectedIndex()));
    press(DOWN);
    press(DOWN);
    assertEquals("Search Chat Room", canvas.mainMenu.getItem(canvas.mainMenu.selectedIndex()));
  }

  @Test
  public void job02HostRejectsBadInputThenOffersTheRoom() throws Exception {
    // Two bad forms in turn: each raises an alert whose next screen is the form, and cancel then
    // returns to the canvas.
    choose(0);
    Form form = current();
    fill(form, 0, "Room1");
    fill(form, 1, "Ann");
    command("nextRoomCommand");
    dismissAlertBackTo(form);
    fill(form, 0, "Lobby");
    fill(form, 1, "");
    command("nextRoomCommand");
    dismissAlertBackTo(form);
    command("cancelRoomCommand");
    awaitCanvas();

    hostRoom("Lobby", "Ann");
    // Bob joins from a second device and takes position 1 among the recipients, then hears the
    // host introduce itself as 2 Ann 100 Ann.
    peer = Peer.join("Bob");
    assertEquals("Lobby", peer.roomName);
    awaitLog("<Bob entered>");
    assertEquals("Bob", recipients().getString(1));
    peer.await("2 Ann 100 Ann");
  }

  @Test
  public void job03SearchSaysWhyNothingIsListedOrIsCancelled() throws Exception {
    // First search: no peer exists yet. Second: the peer is there but hosts nothing. Third: FIRE
    // pressed while the search runs cancels it.
    choose(1);
    awaitDialog("No bluetooth device.");
    press(FIRE);

    peer = Peer.start(null, null);
    choose(1);
    awaitDialog("No BlueBuddy service.");
    press(FIRE);

    choose(1);
    press(FIRE);
    awaitDialog("Searching has been cancelled!");
  }

  @Test
  public void job04JoinerIsWelcomedAndGreetsBack() throws Exception {
    peer = Peer.start("Lobby", "Hal");
    choose(1);
    // Screen 5 lists the found room and then <Back>; FIRE picks the room, and the empty nickname
    // is rejected before Joe is accepted as the first member, 102.
    await(() -> canvas.currentScreen == 5);
    assertEquals("Lobby", canvas.deviceListMenu.getItem(0));
    assertEquals("<Back>", canvas.deviceListMenu.getItem(1));
    press(FIRE);
    Form form = current();
    command("nextNicknameCommand");
    dismissAlertBackTo(form);
    fill(form, 0, "Joe");
    command("nextNicknameCommand");
    awaitLog("<room: Lobby>");
    awaitLog("<Hal's here>");
    assertEquals("Hal", recipients().getString(1));
    peer.await("1 Joe 102");
  }

  @Test
  public void job05MessageReachesEveryoneAndTheSender() throws Exception {
    Form form = joinAndOpenMessageForm();
    // Sending with an empty text raises an alert; the public message carries id -1 and also
    // appears in the sender's own log.
    command("sendCommand");
    dismissAlertBackTo(form);
    fill(form, 1, "hello");
    command("sendCommand");
    awaitLog("Joe: hello");
    peer.await("0 Joe -1 hello");
  }

  @Test
  public void job06WhisperReachesOnlyTheChosenMember() throws Exception {
    Form form = joinAndOpenMessageForm();
    // Recipient 1 is the host, so the whisper carries Hal's id 100; the peer whispers back to
    // Joe's own id.
    recipients().setSelectedIndex(1, true);
    fill(form, 1, "psst");
    command("sendCommand");
    awaitLog("You whispered to Hal: psst");
    peer.await("0 Joe 100 psst");
    peer.self.send(Message.PRIVATE, "Hal", "hush", "Joe", canvas.currentRoom.getId());
    awaitLog("Hal whispered: hush");
  }

  @Test
  public void job07MemberThatExitsLeavesTheRoom() throws Exception {
    joinRoom("Joe");
    int id = canvas.currentRoom.getId();
    // LEFT opens the chat menu; item 3 asks to quit and FIRE on the initial choice confirms it,
    // since job09 and job12 show DOWN then FIRE declining.
    press(LEFT);
    choose(canvas.chatMenu, 3);
    press(FIRE);
    await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    peer.await("3 Joe " + id);
  }

  @Test
  public void job08HostThatExitsClosesTheRoom() throws Exception {
    joinRoom("Joe");
    // The host drops the connection, and Joe's recipient list shrinks back to one entry.
    peer.manager.disconnect();
    awaitLog("<Host closed this room>");
    assertEquals(1, recipients().size());

    // Ten seconds on, the host stops offering the room: a new search finds none.
    Thread.sleep(10500);
    // The search then runs in a freshly started MIDlet.
    midlet.destroyApp(true);
    start();
    choose(1);
    awaitDialog("No BlueBuddy service.");
  }

  @Test
  public void job09ChatMenuChangesFontAndColourOrExits() throws Exception {
    hostRoom("Lobby", "Ann");
    press(LEFT);
    assertEquals(6, canvas.currentScreen);
    choose(canvas.chatMenu, 1);
    // Item 1 clears the log down to one notice and sets the font to small; item 2 moves the theme
    // to 1; quitting is declined with DOWN then FIRE; item 0 goes to screen 3.
    assertEquals("<previous messages deleted>", log());
    assertEquals(Font.SIZE_SMALL, canvas.settingsMenu.defaultFont.getSize());
    choose(canvas.chatMenu, 2);
    assertEquals(1, Theme.getThemeIndex());
    choose(canvas.chatMenu, 3);
    awaitDialog("Do you really want to quit?");
    press(DOWN);
    press(FIRE);
    assertEquals(6, canvas.currentScreen);
    choose(canvas.chatMenu, 0);
    assertEquals(3, canvas.currentScreen);
  }

  @Test
  public void job10SettingsCycleAndAreRestoredAtTheNextStart() throws Exception {
    choose(2);
    // Each pick of item 0 moves to the next size, wrapping from large back to small.
    int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL};
    for (int i = 0; i < sizes.length; i++) {
      choose(canvas.settingsMenu, 0);
      assertEquals(sizes[i], canvas.settingsMenu.defaultFont.getSize());
    }
    choose(canvas.settingsMenu, 1);
    choose(canvas.settingsMenu, 1);
    assertEquals(2, Theme.getThemeIndex());
    choose(canvas.settingsMenu, 2);
    assertEquals(0, canvas.currentScreen);

    // The record store lives as long as this host, so the next start is a new canvas on it.
    midlet.destroyApp(true);
    // Resetting the static theme first means the new canvas can only show 2 if it reads the saved
    // setting back from the record store.
    Theme.setThemeIndex(0);
    ChatCanvas next = new ChatCanvas(midlet);
    assertEquals(Font.SIZE_SMALL, next.settingsMenu.defaultFont.getSize());
    assertEquals(2, Theme.getThemeIndex());
  }

  @Test
  public void job11HelpAndAboutShowTheirText() throws Exception {
    // Item 3 shows help on screen 7: DOWN scrolls one line, FIRE returns to the menu, and item 4
    // shows the about text on the same screen.
    choose(3);
    assertEquals(7, canvas.currentScreen);
    assertTrue(text(canvas.helpScreen).startsWith("BlueBuddy Help\n"));
    press(DOWN);
    assertEquals(1, field(canvas.helpScreen, screen.TextScreen.class, "topLine"));
    press(FIRE);
    assertEquals(0, canvas.currentScreen);
    choose(4);
    assertTrue(text(canvas.helpScreen).startsWith("BlueBuddy V2.0\n"));
  }

  @Test
  public void job12ExitAsksFirstThenEndsTheMidlet() throws Exception {
    // DOWN then FIRE declines and stays on the menu; UP then FIRE confirms and ends the MIDlet.
    choose(5);
    awaitDialog("Do you really want to quit?");
    press(DOWN);
    press(FIRE);
    assertEquals(0, canvas.currentScreen);
    choose(5);
    press(UP);
    press(FIRE);
    await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  // Presses and releases a key; the canvas reads key states every 100 ms.
  void press(int key) throws Exception {
    keys.setActualKeyState(canvas, key);
    // Each phase lasts 250 ms, longer than the 100 ms poll, so the canvas sees both the press and
    // the release.
    Thread.sleep(250);
    keys.setActualKeyState(canvas, 0);
    Thread.sleep(250);
  }

  void choose(int item) throws Exception {
    choose(canvas.mainMenu, item);
  }

  void choose(MenuScreen menu, int item) throws Exception {
    // Relies on the menu wrapping, and item must exist in the menu or the loop never ends.
    while (menu.selectedIndex() != item) {
      press(DOWN);
    }
    press(FIRE);
  }

  Form current() throws Exception {
    await(() -> Display.getDisplay(midlet).getCurrent() instanceof Form);
    return (Form) Display.getDisplay(midlet).getCurrent();
  }

  void fill(Form form, int item, String text) {
    ((TextField) form.get(item)).setString(text);
  }

  void command(String name) throws Exception {
    // Acts as if the user chose that command on the current screen; the commands are private
    // fields of BlueBuddy.
    midlet.commandAction((Command) field(midlet, BlueBuddy.class, name),
      Display.getDisplay(midlet).getCurrent());
  }

  // The user's Done on the alert, which the headless host never times out.
  void dismissAlertBackTo(Form form) throws Exception {
    Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
    // Checks that the alert returns to this form, then sends DISMISS_COMMAND through the alert's
    // listener, which the emulator keeps in a static field.
    assertEquals(form, field(null, Alert.class, "nextDisplayable"));
    ((CommandListener) field(null, Alert.class, "defaultListener")).commandAction(
      Alert.DISMISS_COMMAND, alert);
    await(() -> Display.getDisplay(midlet).getCurrent() == form);
  }

  ChoiceGroup recipients() throws Exception {
    return (ChoiceGroup) field(midlet, BlueBuddy.class, "recipientGroup");
  }

  void hostRoom(String room, String host) throws Exception {
    choose(0);
    fill(current(), 0, room);
    fill(current(), 1, host);
    command("nextRoomCommand");
    awaitLog("<room: " + room + " host: " + host + ">");
    awaitCanvas();
  }

  // The canvas missed the release of the key that opened a form, so it must read the keys once
  // before the next press.
  void awaitCanvas() throws Exception {
    // The canvas clears paused when it shows again; the extra 300 ms covers at least one 100 ms
    // key poll.
    await(() -> field(canvas, ChatCanvas.class, "paused").equals(Boolean.FALSE));
    Thread.sleep(300);
  }

  void joinRoom(String nickname) throws Exception {
    peer = Peer.start("Lobby", "Hal");
    choose(1);
    await(() -> canvas.currentScreen == 5);
    // FIRE picks the first listed room.
    press(FIRE);
    fill(current(), 0, nickname);
    command("nextNicknameCommand");
    awaitLog("<Hal's here>");
  }

  Form joinAndOpenMessageForm() throws Exception {
    joinRoom("Joe");
    // FIRE on the chat screen opens the message form.
    press(FIRE);
    return current();
  }

  String log() throws Exception {
    // Only the first bufferSize lines are in use, and they are joined with no separator, so text
    // split by wrapping reads as one string.
    String[] lines = (String[]) field(canvas.chatScreen, screen.LogScreen.class, "lines");
    int size = ((Integer) field(canvas.chatScreen, screen.LogScreen.class, "bufferSize")).intValue();
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < size; i++) {
      text.append(lines[i]);
    }
    return text.toString();
  }

  // Wrapping may keep or drop the space at a break, so spaces are left out of the comparison.
  void awaitLog(String line) throws Exception {
    String wanted = line.replace(" ", "");
    await(() -> log().replace(" ", "").contains(wanted));
  }

  void awaitDialog(String message) throws Exception {
    // Screen 4 shows the dialog, and its text must match exactly.
    await(() -> canvas.currentScreen == 4 && text(canvas.dialog).equals(message));
  }

  static String text(screen.TextScreen textScreen) throws Exception {
    return new String((char[]) field(textScreen, screen.TextScreen.class, "text"));
  }

  /**
   * Polls every 100 ms for about ten seconds, then checks once more, so a condition that turns
   * true late still passes.
   */
  static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100 && !condition.call().booleanValue(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.call().booleanValue());
  }

  /**
   * owner is null for static fields.
   */
  static Object field(Object owner, Class type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** The other phone: a device with a new address, that hosts a room or joins one. */
  static final class Peer extends Recorder implements ScanListener {
    /**
     * Each new peer takes the next counter value, so no two peers in this JVM share an address.
     */
    static int peers;
    final BluetoothManager manager = new BluetoothManager(null);
    Object device;
    Exception failure;
    ServiceRecord room;
    String roomName;
    String nickname;
    Participant self;

    static Peer join(String nickname) throws Exception {
      Peer peer = start(null, nickname);
      // A joiner is ready once the host's welcome, type 8, arrives.
      peer.await("8 ");
      return peer;
    }

    // With a room name it hosts, with a nickname alone it joins, with neither it is just there.
    static Peer start(final String room, final String name) throws Exception {
      final Peer peer = new Peer();
      peer.nickname = name;
      // Setup runs on its own thread so the emulated device belongs to that thread and the threads
      // it starts; start waits for it and rethrows any failure.
      Thread thread = new Thread(() -> {
        try {
          EmulatorTestsHelper.useThreadLocalEmulator(null, Long.toHexString(0xB1000000100L + ++peers));
          peer.device = BlueCoveImpl.getThreadBluetoothStackID();
          // Made discoverable in every mode, so the MIDlet's search finds the device even when it
          // hosts nothing.
          LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
          if (room != null) {
            peer.manager.getLocalDevice();
            peer.manager.createHost(peer, room, name);
          } else if (name != null) {
            new DeviceScanner(peer, LocalDevice.getLocalDevice()).startScan();
            // DeviceScanner reports through this Peer, and onServicesFound sets room.
            BlueBuddyTest.await(() -> peer.room != null);
            // 0x100 is the SDP service-name attribute at the primary language base, which carries
            // the room name.
            peer.roomName = (String) peer.room.getAttributeValue(0x100).getValue();
            peer.manager.joinHost(name, peer.room, peer, null);
          }
          // The connection exists only after hosting or joining, and stays null for a peer that
          // does neither.
          peer.self = peer.manager.connection;
        } catch (Exception e) {
          peer.failure = e;
        }
      });
      thread.start();
      thread.join();
      if (peer.failure != null) {
        throw peer.failure;
      }
      return peer;
    }

    // A joiner answers the host's welcome as ChatCanvas does.
    public void onMessage(Message message) {
      super.onMessage(message);
      if (message.type == Message.WELCOME) {
        // Records the message first, then takes the slot id from the welcome and greets with its
        // nickname under that id.
        self.setId(message.slotId);
        self.send(Message.GREETING, nickname, null, null, message.slotId);
      }
    }

    void shutdown() throws Exception {
      // BlueCove shuts down the calling thread's stack, so the thread is bound to the peer's
      // device first.
      Thread thread = new Thread(() -> {
        BlueCoveImpl.setThreadBluetoothStackID(device);
        BlueCoveImpl.shutdownThreadBluetoothStack();
      });
      thread.start();
      thread.join();
    }

    public void onServicesFound(ServiceRecord[] records, int index) {
      // records may be null; the last non-null slot wins, and index is not used.
      for (int i = 0; records != null && i < records.length; i++) {
        if (records[i] != null) {
          room = records[i];
        }
      }
    }

    public void onScanStarted() {
    }

    public void onScanStopped() {
    }

    public void onQueryingDevice(String friendlyName) {
    }

    public void onDeviceFound() {
    }

    public void onNoDeviceFound() {
    }

    public void onServiceSearchStarted() {
    }
  }
}
