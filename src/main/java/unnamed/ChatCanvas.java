/*
 * Drives the full-screen interface and the chat session. A thread started in the constructor
 * repaints the current screen about ten times a second, passes changes in key state to it, and
 * feeds the screen's result number to handleCommand. handleCommand switches screens, starts a
 * search or calls back into BlueBuddy to show a form. Chat events arrive through chatListener,
 * which writes lines to the log and keeps the member list and the MIDlet's recipient popup in the
 * same order. Font size and theme index are loaded from, and saved to, record 1 of a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.alnetro.jamet.bluetooth.DeviceScanner;
import net.alnetro.jamet.bluetooth.Message;
import net.alnetro.jamet.bluetooth.MessageListener;
import net.alnetro.jamet.bluetooth.Participant;
import net.alnetro.jamet.bluetooth.RoomContext;

import screen.BaseComponent;
import screen.ConfirmScreen;
import screen.LogScreen;
import screen.MenuScreen;
import screen.SearchScreen;
import screen.TextScreen;
import screen.Theme;

public final class ChatCanvas extends GameCanvas implements Runnable {
  private Graphics graphics;
  private int screenWidth, screenHeight;
  private BlueBuddy midlet;

  /**
   * True when loading found no record store, so saving must add the record rather than overwrite
   * record 1.
   */
  private boolean freshRecord;
  private Thread gameThread;
  /**
   * Written by showNotify, hideNotify and shutdown, and read by the frame thread, so they are
   * volatile.
   */
  private volatile boolean paused, exiting;

  /**
   * Indexed by screen id: 0 main menu, 1 settings, 2 search, 3 chat log, 4 dialog, 5 device list,
   * 6 chat menu, 7 text viewer.
   */
  BaseComponent[] screens;
  int currentScreen;
  MenuScreen mainMenu;
  String[] mainMenuItems = {
    "New Chat Room", "Search Chat Room", "Setting", "Help", "About", "Exit"};
  MenuScreen settingsMenu;
  String[] settingsItems = {"Font Size", "Color Scheme", "Back"};
  ConfirmScreen dialog;
  /**
   * Set by switchScreen to the screen being left; result 5 returns to it.
   */
  int previousScreen;
  SearchScreen searchScreen;
  LogScreen chatScreen;
  MenuScreen deviceListMenu;
  /**
   * Parallel to the device list rows: row i joins serviceRecords[i], and the extra last row is
   * "<Back>".
   */
  ServiceRecord[] serviceRecords;
  MenuScreen chatMenu;
  String[] chatMenuItems = {
    "Continue Chatting", "Change Font Size", "Change Color Scheme", "Exit"};
  TextScreen helpScreen;

  BluetoothManager bluetoothManager;
  DeviceScanner discovery;
  /**
   * The connection used for sending, copied from bluetoothManager.connection after hosting or
   * joining.
   */
  Participant currentRoom;
  RoomContext emptyContext;
  MessageListener chatListener;
  /**
   * Members in the same order as the recipient popup without its "<everyone>" entry, so one index
   * serves both.
   */
  ItemList members;

  public ChatCanvas(BlueBuddy midlet) {
    super(true);

    this.midlet = midlet;

    bluetoothManager = new BluetoothManager(this);

    emptyContext = new RoomContext() {
    };

    chatListener = new MessageListener() {
      private StringBuffer buffer = new StringBuffer();

      // PRIVATE is chat text, where slotId -1 means public and anything else a whisper. GREETING
      // and JOIN add a member, LEFT removes one, WILLDISCONNECT clears all, and unknown types are
      // ignored.
      public final void onMessage(Message message) {
        byte type = message.type;
        String name = message.name;
        String data = message.body;
        int slotId = message.slotId;

        // One buffer is reused for every message, so it is emptied before each one.
        buffer.delete(0, buffer.length());

        switch (type) {
          case Message.PRIVATE:
            if (data != null) {
              if (slotId == -1) {
                buffer.append(name).append(": ").append(data);
              } else {
                buffer.append(name).append(" whispered: ").append(data);
              }

              chatScreen.appendText(buffer.toString());
            }

            break;
          case Message.GREETING:
            members.add(name, slotId);
            midlet.addRecipient(name);
            buffer.append('<').append(name).append(" entered>");
            chatScreen.appendText(buffer.toString());
            break;
          case Message.JOIN:
            // GREETING carries the member's name in name and JOIN carries it in body; each adds to
            // members and the popup in one step, so their positions stay matched.
            members.add(data, slotId);
            midlet.addRecipient(data);
            buffer.append('<').append(data).append("'s here>");
            chatScreen.appendText(buffer.toString());
            break;
          case Message.LEFT:
            // The position that members.removeById returns is the one dropped from the recipients.
            midlet.removeRecipient(members.removeById(slotId));
            buffer.append('<').append(name).append(" left>");
            chatScreen.appendText(buffer.toString());
            break;
          case Message.WILLDISCONNECT:
            // Both lists are cleared together, leaving only "<everyone>" in the popup.
            members.clear();
            midlet.clearRecipients();
            chatScreen.appendText("<Host closed this room>");
            break;
          case Message.WELCOME:
            // Keeps the id the host gave this link, then greets with this member's name and id.
            currentRoom.setId(slotId);
            currentRoom.deliver(new Message(Message.GREETING, currentRoom.getName(),
              null, null, currentRoom.getId()));
            break;
          default:
            break;
        }
      }
    };

    // Created after chatListener, which only touches it when a message arrives.
    members = new ItemList();

    setFullScreenMode(true);
    graphics = getGraphics();
    screenWidth = getWidth();
    screenHeight = getHeight();

    // The numbers passed to the menus, search screen, log and text screen are results that
    // handleCommand matches: 3 is a main menu choice, 4 a settings choice, 6 to 8 are log actions,
    // 9 a device row, 10 a chat menu choice, 11 cancels a search and 5 returns from the text
    // screen.
    screens = new BaseComponent[8];
    screens[0] = mainMenu = new MenuScreen(
      "BlueBuddy V2.0", mainMenuItems, 3, screenWidth,
      screenHeight);
    screens[1] = settingsMenu = new MenuScreen(
      "Setting", settingsItems, 4, screenWidth, screenHeight);
    screens[4] = dialog = new ConfirmScreen(screenWidth, screenHeight);
    screens[2] = searchScreen = new SearchScreen(screenWidth, screenHeight, 11);
    screens[3] = chatScreen = new LogScreen(
      screenWidth, screenHeight, 6, 7, 8);
    screens[5] = deviceListMenu = new MenuScreen(
      "Device List", null, 9, screenWidth, screenHeight);
    screens[6] = chatMenu = new MenuScreen(
      "BlueBuddy", chatMenuItems, 10, screenWidth, screenHeight);
    screens[7] = helpScreen = new TextScreen(
      screenWidth, screenHeight, 5);

    // Settings are applied only after every slot is filled, because applyFont and applyColorScheme
    // walk the whole array and set the menus' highlights.
    loadSettings();
    // currentScreen starts at 0, so this hides and then shows the main menu.
    switchScreen(0);

    gameThread = new Thread(this);
    gameThread.start();
  }

  private void loadSettings() {
    try {
      // Opening without create throws when the store does not exist, which leads to the defaults
      // below.
      RecordStore recordStore = RecordStore.openRecordStore(
        "bb.dat", false);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(
        recordStore.getRecord(1));
      DataInputStream dataStream = new DataInputStream(byteStream);
      int fontSize;
      int colorScheme;

      // Record 1 holds two ints, the font size constant and then the theme index, in the order
      // saveSettings writes them.
      fontSize = dataStream.readInt();
      colorScheme = dataStream.readInt();
      dataStream.close();
      recordStore.closeRecordStore();
      freshRecord = false;

      applyFont(fontSize);
      applyColorScheme(colorScheme);
    } catch (RecordStoreException e) {
      // Defaults are the large font and theme 0; freshRecord makes the next save add the record.
      applyFont(Font.SIZE_LARGE);
      applyColorScheme(0);
      freshRecord = true;
    } catch (IOException e) {
    }
  }

  private void saveSettings() {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(
        "bb.dat", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      dataStream.writeInt(settingsMenu.defaultFont.getSize());
      dataStream.writeInt(Theme.getThemeIndex());

      byte[] recordData = byteStream.toByteArray();

      // A store first created by this call is empty, so addRecord gives the new record id 1, the
      // id loadSettings reads.
      if (freshRecord) {
        recordStore.addRecord(recordData, 0, recordData.length);
      } else {
        recordStore.setRecord(
          1, recordData, 0, recordData.length);
      }

      dataStream.close();
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
    } catch (IOException e) {
    }
  }

  private void applyFont(int fontSize) {
    Font font = null;

    // Any size other than medium or small, including the large default, maps to the large font.
    if (fontSize == Font.SIZE_MEDIUM) {
      font = BaseComponent.fontM;
    } else if (fontSize == Font.SIZE_SMALL) {
      font = BaseComponent.fontS;
    } else {
      font = BaseComponent.fontL;
    }

    // Every screen gets the same font and lays out again; empty slots are skipped.
    for (int i = 0; i < screens.length; i++) {
      if (screens[i] != null) {
        screens[i].defaultFont = font;
        screens[i].relayout();
      }
    }
  }

  private void applyColorScheme(int colorSchemeIndex) {
    Theme.setThemeIndex(colorSchemeIndex);

    // Every screen takes the theme's foreground and background colours; the four menus below also
    // take its highlight colour.
    for (int i = 0; i < screens.length; i++) {
      if (screens[i] != null) {
        screens[i].setForeground(
          Theme.foregroundRed(), Theme.foregroundGreen(), Theme.foregroundBlue());
        screens[i].setBackground(
          Theme.backgroundRed(), Theme.backgroundGreen(), Theme.backgroundBlue());
      }
    }

    mainMenu.setHighlight(Theme.highlightRed(), Theme.highlightGreen(),
      Theme.highlightBlue());
    settingsMenu.setHighlight(Theme.highlightRed(), Theme.highlightGreen(),
      Theme.highlightBlue());
    deviceListMenu.setHighlight(Theme.highlightRed(), Theme.highlightGreen(),
      Theme.highlightBlue());
    chatMenu.setHighlight(Theme.highlightRed(), Theme.highlightGreen(),
      Theme.highlightBlue());
  }

  private void startSearch() {
    // getLocalDevice also caches the device that the scanner below is given.
    if (bluetoothManager.getLocalDevice() == null) {
      showDialog("Cannot access bluetooth, please make sure your phone has bluetooth " +
        "device and it's opened.", "OK", "Cancel");
      return;
    }

    switchScreen(2);

    // Most callbacks only change the search screen's status line. The failure callbacks switch to
    // the main menu before showing a dialog, so dismissing it returns there.
    discovery = new DeviceScanner(new ScanListener() {
      public final void onScanStarted() {
        searchScreen.message = "Start searching...";
      }

      public final void onScanStopped() {
        searchScreen.message = "Searching cancelled";
      }

      public final void onQueryingDevice(String friendlyName) {
        searchScreen.message = new StringBuffer().append("Searching device: ").append(
          friendlyName).toString();
      }

      public final void onDeviceFound() {
        searchScreen.message = "Remote device discovered.";
      }

      public final void onNoDeviceFound() {
        switchScreen(0);
        showDialog("No bluetooth device.", "OK", "Cancel");
      }

      public final void onServiceSearchStarted() {
        searchScreen.message = "Search finished";
      }

      public final void onServicesFound(ServiceRecord[] records, int index) {
        // index is the number of records to keep; nulls in records are skipped and at most index
        // records are taken. For example, index 2 with records [null, A, B] gives serviceRecords
        // [A, B] and rows [name of A, name of B, "<Back>"].
        if (index <= 0) {
          switchScreen(0);
          showDialog("No BlueBuddy service.", "OK", "Cancel");
          return;
        }

        String[] deviceNames = new String[index];
        int count = 0;

        serviceRecords = new ServiceRecord[index];

        for (int i = 0; i < records.length && count < index; i++) {
          if (records[i] == null) {
            continue;
          }

          String name = null;
          serviceRecords[count] = records[i];

          try {
            // 0x100 is the service name attribute.
            if (records[i].getAttributeValue(0x100) != null) {
              name = (String)records[i].getAttributeValue(0x100).getValue();
            }

            // Without a service name, the host device's friendly name is used.
            if (name == null) {
              name = records[i].getHostDevice().getFriendlyName(false);
            }

            deviceNames[count] = name;
          } catch (IOException ioException) {
          }

          count++;
        }

        String[] strings = new String[count + 1];

        for (int i = 0; i < count; i++) {
          strings[i] = deviceNames[i];
        }

        strings[strings.length - 1] = "<Back>";
        deviceListMenu.items = strings;
        deviceListMenu.relayout();
        switchScreen(5);
      }
    }, bluetoothManager.getLocalDevice());

    // The scan runs on its own thread so the frame loop keeps painting the status messages.
    Thread thread = new Thread() {
      public final void run() {
        try {
          discovery.startScan();
        } catch (BluetoothStateException e) {
          switchScreen(0);
          showDialog("Cannot find bluetooth device near you!", "OK", "Cancel");
        }
      }
    };

    thread.start();
  }

  public final void showDialog(String message, String okMessage, String cancelMessage) {
    // Both options give result 5, so either choice returns to the screen that was current before
    // the dialog.
    dialog.setOptions(message, okMessage, 5, cancelMessage,
      5);
    dialog.relayout();
    switchScreen(4);
  }

  public final void createRoom(String roomName, String hostName) {
    // Called before createHost so that its cached local device is set.
    if (bluetoothManager.getLocalDevice() == null) {
      showDialog("Cannot access bluetooth, please make sure your phone has bluetooth " +
        "device and it's opened.", "OK", "Cancel");
      return;
    }

    bluetoothManager.createHost(chatListener, roomName, hostName);

    // Read right after createHost, which has just set connection.
    currentRoom = bluetoothManager.connection;

    switchScreen(3);
    chatScreen.appendText(new StringBuffer().append("<room: ").append(roomName).append(
      " host: ").append(hostName).append(">").toString());
  }

  public final void joinRoom(String nickname) {
    // The row chosen on the device list before the nickname form appeared. The "<Back>" row lies
    // past the end of serviceRecords and fails the range check below.
    int selectedIndex = deviceListMenu.selectedIndex();

    if (serviceRecords != null && selectedIndex > -1 &&
      selectedIndex < serviceRecords.length) {
      bluetoothManager.joinHost(nickname, serviceRecords[selectedIndex], chatListener,
        emptyContext);
      currentRoom = bluetoothManager.connection;
      switchScreen(3);
      chatScreen.appendText(new StringBuffer().append(
        "<room: ").append(deviceListMenu.getItem(selectedIndex)).append(">").toString());
    } else {
      switchScreen(0);
      showDialog("Internal error, cannot join.", "OK", "Cancel");
    }
  }

  public final void sendMessage(String message, int recipientIndex) {
    switchScreen(3);

    // -1 sends to everyone with an empty recipient. Otherwise the whisper goes to the member's id
    // and is echoed locally.
    if (recipientIndex == -1) {
      currentRoom.send(Message.PRIVATE, currentRoom.getName(), message, "", -1);
    } else {
      // recipientIndex is the popup index minus one, which matches a position in members because
      // both lists are filled and emptied together.
      PeerEntry member = members.get(recipientIndex);
      String name = member.name;
      int id = member.id;

      currentRoom.send(Message.PRIVATE, currentRoom.getName(), message, name,
        id);
      // Only whispers are echoed here.
      chatScreen.appendText(new StringBuffer().append("You whispered to ").append(name)
        .append(": ").append(message).toString());
    }
  }

  public final void shutdown() {
    // Disconnects, sets exiting so the frame loop ends after its current pass, saves settings,
    // then blocks the caller for one second.
    bluetoothManager.disconnect();
    exiting = true;
    saveSettings();

    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
    }
  }

  private void showTextResource(String filePath) {
    try {
      // The resource is decoded as little-endian 16-bit characters; help and about share this path
      // and its error dialog.
      char[] content = ResourceReader.readChars(getClass().getResourceAsStream(filePath));

      helpScreen.setText(content);
      helpScreen.relayout();
      switchScreen(7);
    } catch (IOException e) {
      showDialog("Cannot read help.txt!", "OK", "Cancel");
    }
  }

  private void showHelp() {
    showTextResource("/help.txt");
  }

  private void showAbout() {
    showTextResource("/about.txt");
  }

  final void switchScreen(int screenId) {
    // previousScreen records the screen being left, so after showDialog result 5 goes back to it.
    // Switching to the current id hides and reshows the same screen.
    previousScreen = currentScreen;
    screens[currentScreen].hide();
    currentScreen = screenId;
    screens[currentScreen].show();
  }

  private void handleCommand(int commandId) {
    // Main menu rows in order: new room form, search, settings, help, about, quit.
    if (commandId == 3) {
      int index = mainMenu.selectedIndex();

      if (index == 0) {
        midlet.showRoomForm();
      } else if (index == 1) {
        startSearch();
      } else if (index == 2) {
        switchScreen(1);
      } else if (index == 3) {
        showHelp();
      } else if (index == 4) {
        showAbout();
      } else if (index == 5) {
        // Yes gives result 1, which destroys the MIDlet; No gives 5, which returns to the main
        // menu.
        dialog.setOptions("Do you really want to quit?", "Yes",
          1, "No", 5);
        dialog.relayout();
        switchScreen(4);
      }
    } else if (commandId == 4) {
      int index = settingsMenu.selectedIndex();

      if (index == 0) {
        // The size is read from settingsMenu's font; applyFont sets the same font on every screen,
        // so any screen would report it.
        int fontSize = settingsMenu.defaultFont.getSize();

        // Cycles small -> medium -> large -> small.
        if (fontSize == Font.SIZE_SMALL) {
          fontSize = Font.SIZE_MEDIUM;
        } else if (fontSize == Font.SIZE_MEDIUM) {
          fontSize = Font.SIZE_LARGE;
        } else {
          fontSize = Font.SIZE_SMALL;
        }

        applyFont(fontSize);
      } else if (index == 1) {
        Theme.nextTheme();
        applyColorScheme(Theme.getThemeIndex());
      } else if (index == 2) {
        switchScreen(0);
      }
    } else if (commandId == 9) {
      int index = deviceListMenu.selectedIndex();

      // The last row is "<Back>"; any other row opens the nickname form, and joinRoom later reads
      // the same selection.
      if (index == deviceListMenu.getItemCount() - 1) {
        switchScreen(0);
      } else {
        midlet.showYourselfForm();
      }
    } else if (commandId == 5) {
      // Returns to the screen left by the last switch.
      switchScreen(previousScreen);
    } else if (commandId == 1) {
      midlet.destroyApp(true);
    } else if (commandId == 6) {
      midlet.showMessageForm();
    } else if (commandId == 7 || commandId == 8) {
      // The log's other two results open the chat menu.
      switchScreen(6);
    } else if (commandId == 10) {
      int index = chatMenu.selectedIndex();

      if (index == 0) {
        switchScreen(3);
      } else if (index == 1) {
        int fontSize = settingsMenu.defaultFont.getSize();

        // Cycles small -> medium -> large -> small.
        if (fontSize == Font.SIZE_SMALL) {
          fontSize = Font.SIZE_MEDIUM;
        } else if (fontSize == Font.SIZE_MEDIUM) {
          fontSize = Font.SIZE_LARGE;
        } else {
          fontSize = Font.SIZE_SMALL;
        }

        applyFont(fontSize);
        // Only the chat menu path adds this line after changing the font.
        chatScreen.appendText("<previous messages deleted>");
      } else if (index == 2) {
        Theme.nextTheme();
        applyColorScheme(Theme.getThemeIndex());
      } else if (index == 3) {
        dialog.setOptions("Do you really want to quit?", "Yes",
          1, "No", 5);
        dialog.relayout();
        switchScreen(4);
      }
    } else if (commandId == 11) {
      // discovery is still null if no scan was ever started.
      if (discovery != null) {
        discovery.stopScan();
      }

      switchScreen(0);
      // The dialog opens after switching to 0, so dismissing it returns to the main menu.
      showDialog("Searching has been cancelled!", "OK", "Cancel");
    }
  }

  public final void showNotify() {
    paused = false;
  }

  public final void hideNotify() {
    paused = true;
  }

  public final void run() {
    int currentKeyStates, lastKeyStates = 0;

    while (!exiting) {
      long startTime = System.currentTimeMillis();

      // Painting goes on while paused; only input handling stops.
      screens[currentScreen].paint(graphics);
      flushGraphics();

      if (!paused) {
        currentKeyStates = getKeyStates();

        // Keys reach the screen only when the state changes, so a held key counts once until it is
        // released or another key joins it.
        if (currentKeyStates != lastKeyStates) {
          screens[currentScreen].keyPressed(currentKeyStates);
          lastKeyStates = currentKeyStates;
        }

        // A result that no branch of handleCommand matches, such as 0, does nothing.
        handleCommand(screens[currentScreen].takeResult());
      }

      long elapsedTime = System.currentTimeMillis() - startTime;

      try {
        // Frames aim at 100 ms: a 30 ms frame then sleeps 70 ms, while a frame of 100 ms or more
        // still sleeps 10 ms.
        if (elapsedTime >= 100) {
          Thread.sleep(10);
        } else {
          Thread.sleep(100 - elapsedTime);
        }
      } catch (InterruptedException e) {
      }
    }
  }
}
