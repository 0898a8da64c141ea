/*
 * Runs the chat application. The constructor builds three input forms (new room, nickname,
 * message) and the ChatCanvas. The canvas draws the menus and the chat log, and calls back into
 * this class to show a form. Every form reports its commands to commandAction, which checks the
 * input, starts the canvas action and then gives the display back to the canvas; a failed check
 * instead shows an error alert that returns to the same form. The recipient popup mirrors the
 * canvas's member list behind a fixed "<everyone>" entry at index 0, so a selected index minus one
 * is the member position the canvas uses.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class BlueBuddy extends MIDlet implements CommandListener {
  private ChatCanvas chatCanvas;

  private Form roomForm = new Form("New Chat Room");
  private TextField roomNameField = new TextField(
    "Room Name(alphabets only)", "", 16, TextField.ANY);
  private TextField hostNameField = new TextField("Host Name", "", 16, TextField.ANY);
  private Command nextRoomCommand = new Command("Next", Command.OK, 1);
  private Command cancelRoomCommand = new Command("Cancel", Command.EXIT, 1);

  private Form yourselfForm = new Form("Yourself");
  private TextField nicknameField = new TextField("Nickname", "", 16, TextField.ANY);
  private Command nextNicknameCommand = new Command("Next", Command.OK, 1);
  private Command backCommand = new Command("Back", Command.EXIT, 1);

  private Form messageForm = new Form("Enter Message");
  private TextField messageField = new TextField("Message", "", 64, TextField.ANY);
  /**
   * Index 0 holds "<everyone>", appended in the constructor before any member; members follow in
   * the order addRecipient received them.
   */
  private ChoiceGroup recipientGroup = new ChoiceGroup("Send To", Choice.POPUP);
  private Command sendCommand = new Command("Send", Command.OK, 1);
  private Command cancelMessageCommand = new Command("Cancel", Command.CANCEL, 1);

  public BlueBuddy() {
    roomForm.append(roomNameField);
    roomForm.append(hostNameField);

    roomForm.addCommand(nextRoomCommand);
    roomForm.addCommand(cancelRoomCommand);
    roomForm.setCommandListener(this);

    yourselfForm.append(nicknameField);

    yourselfForm.addCommand(nextNicknameCommand);
    yourselfForm.addCommand(backCommand);
    yourselfForm.setCommandListener(this);

    messageForm.append(recipientGroup);
    messageForm.append(messageField);

    messageForm.addCommand(sendCommand);
    messageForm.addCommand(cancelMessageCommand);
    messageForm.setCommandListener(this);

    recipientGroup.append("<everyone>", null);

    // The canvas is built last; its constructor loads the saved settings and starts its own frame
    // thread.
    chatCanvas = new ChatCanvas(this);
  }

  public void startApp() {
    // On first start nothing is current yet, so the canvas is shown; after a pause, whatever
    // screen was current, possibly one of the forms, is shown again.
    Displayable screen = Display.getDisplay(this).getCurrent();

    if (screen == null) {
      screen = chatCanvas;
    }

    Display.getDisplay(this).setCurrent(screen);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    // Shutting down the canvas disconnects, stops its frame loop and saves settings before the
    // MIDlet reports that it is destroyed; the canvas's quit option also calls this with true.
    chatCanvas.shutdown();
    notifyDestroyed();
  }

  public final void showRoomForm() {
    Display.getDisplay(this).setCurrent(roomForm);
  }

  public final void showYourselfForm() {
    Display.getDisplay(this).setCurrent(yourselfForm);
  }

  public final void showMessageForm() {
    // The message text is cleared on each showing, while the recipient popup keeps its last
    // selection.
    messageField.setString("");
    Display.getDisplay(this).setCurrent(messageForm);
  }

  public final void addRecipient(String nickname) {
    recipientGroup.append(nickname, null);
  }

  // The first entry is "<everyone>", so member indexes are shifted by one.
  public final void removeRecipient(int index) {
    recipientGroup.delete(index + 1);
  }

  public final void clearRecipients() {
    // Deletes index 1 repeatedly until only "<everyone>" is left; with no members the loop body
    // never runs.
    while (recipientGroup.size() > 1) {
      recipientGroup.delete(1);
    }
  }

  final boolean isRoomInputValid() {
    String name = roomNameField.getString();
    String host = hostNameField.getString();

    if (name == null || name.length() == 0 || host == null || host.length() == 0) {
      return false;
    }

    char[] buffer = name.toCharArray();

    // Each character must be an ASCII letter: "Lobby" passes, "Room1" fails at '1' and "café"
    // fails at 'é'. The host name only has to be non-empty.
    for (int i = 0; i < buffer.length; i++) {
      if ((buffer[i] < 'A' || buffer[i] > 'Z') && (buffer[i] < 'a' || buffer[i] > 'z')) {
        return false;
      }
    }

    return true;
  }

  final boolean isNicknameValid() {
    String nick = nicknameField.getString();

    // Only emptiness is checked; any characters are accepted.
    if (nick == null || nick.length() == 0) {
      return false;
    }

    return true;
  }

  final boolean isMessageValid() {
    String message = messageField.getString();

    if (message == null || message.length() == 0) {
      return false;
    }

    return true;
  }

  public void commandAction(Command cmd, Displayable s) {
    if (cmd == nextRoomCommand) {
      if (!isRoomInputValid()) {
        Display.getDisplay(this).setCurrent(new Alert(
          "", "Invalid room name, either empty or contains non-alphabets.", null,
          AlertType.ERROR), roomForm);
        return;
      }

      // createRoom runs on a new thread so this callback returns at once; control then falls
      // through to show the canvas.
      Thread thread = new Thread() {
        public final void run() {
          chatCanvas.createRoom(roomNameField.getString(), hostNameField.getString());
        }
      };

      thread.start();
    } else if (cmd == nextNicknameCommand) {
      if (!isNicknameValid()) {
        Display.getDisplay(this).setCurrent(new Alert(
          "", "Nickname cannot be empty.", null, AlertType.ERROR), yourselfForm);
        return;
      }

      // joinRoom reads the device list row chosen before this form was shown, so the nickname is
      // the only input passed here.
      Thread thread = new Thread() {
        public final void run() {
          chatCanvas.joinRoom(nicknameField.getString());
        }
      };

      thread.start();
    } else if (cmd == sendCommand) {
      if (!isMessageValid()) {
        Display.getDisplay(this).setCurrent(new Alert(
          "", "Invalid input, input should be non-empty.", null, AlertType.ERROR),
          messageForm);
        return;
      }

      // Selected index minus one: row 0 ("<everyone>") becomes -1 and row 2 becomes member
      // position 1. Unlike the two actions above, this call runs on the calling thread.
      chatCanvas.sendMessage(
        messageField.getString(), recipientGroup.getSelectedIndex() - 1);
    } else if (cmd != cancelRoomCommand && cmd != backCommand &&
      cmd != cancelMessageCommand) {
      return;
    }

    // Reached after a started action or a cancel; the canvas then shows whichever screen its own
    // call switched to.
    Display.getDisplay(this).setCurrent(chatCanvas);
  }
}
