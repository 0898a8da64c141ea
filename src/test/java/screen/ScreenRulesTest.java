/*
 * Checks layout and text rules of the screen package without keys or Bluetooth: menu selection
 * that wraps and scrolls, the log screen's bounded line buffer, and TextWrapper's line breaking.
 * The MIDlet is started once in MicroEmulator's headless host before all tests and destroyed after
 * them, and field reads private state by reflection.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import net.alnetro.jamet.util.TextWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ScreenRulesTest {
  // Fonts come from the emulated phone, so its host runs the MIDlet meanwhile.
  @BeforeClass
  public static void phone() {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.BlueBuddy"});
  }

  @AfterClass
  public static void exit() {
    ((unnamed.BlueBuddy) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
  }

  @Test
  public void menuWrapsOverItemsScrolledOutOfView() {
    String[] items = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    // The height fits eight large lines, fewer than the ten items, so the menu must scroll.
    MenuScreen menu = new MenuScreen("Ten", items, 3, 100, 8 * BaseComponent.fontL.getHeight());
    menu.relayout();
    // UP from the first item wraps to the last (9), and DOWN from the last wraps back to 0.
    menu.keyPressed(GameCanvas.UP_PRESSED);
    assertEquals(9, menu.selectedIndex());
    menu.keyPressed(GameCanvas.DOWN_PRESSED);
    assertEquals(0, menu.selectedIndex());
    for (int i = 0; i < 8; i++) {
      menu.keyPressed(GameCanvas.DOWN_PRESSED);
    }
    // Eight DOWN presses from index 0 land on index 8, which is scrolled into view.
    assertEquals("8", menu.getItem(menu.selectedIndex()));
    menu.keyPressed(GameCanvas.FIRE_PRESSED);
    // The first call after FIRE yields 3 and the next one 0, so a result is handed out once.
    assertEquals(3, menu.takeResult());
    assertEquals(0, menu.takeResult());

    // A shorter list while scrolled down starts again at the top and paints.
    menu.items = new String[] {"a", "b", "c", "d", "e", "f", "g", "h"};
    menu.relayout();
    assertEquals(0, menu.selectedIndex());
    menu.paint(Image.createImage(100, 100).getGraphics());
  }

  @Test
  public void logDropsItsOldestLinesAndShowsTheNewest() throws Exception {
    LogScreen log = new LogScreen(200, 10 * BaseComponent.fontS.getHeight(), 6, 7, 8);
    log.defaultFont = BaseComponent.fontS;
    log.relayout();
    for (int i = 0; i < 60; i++) {
      log.appendText("line " + i);
    }
    String[] lines = (String[]) field(log, "lines");
    assertEquals(50, field(log, "bufferSize"));
    assertEquals("line 10", lines[0]);
    assertEquals("line 59", lines[49]);
    assertEquals(40, field(log, "topLine"));
  }

  @Test
  public void wrapperBreaksAtSpacesAndDelimitersAndSplitsLongWords() {
    Font font = BaseComponent.fontS;
    TextWrapper wrapper = new TextWrapper();
    // The width holds five 'a' characters: "bbbb " keeps its trailing space because it fits, '\n'
    // forces a break after cc, and the seven-letter word splits into 5 + 2.
    wrapper.reset("aaa bbbb cc\nddddddd".toCharArray(), '\n');
    String[] expected = {"aaa", "bbbb ", "cc", "ddddd", "dd"};
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], wrapper.nextLine(font, 5 * font.charWidth('a')));
    }
    assertFalse(wrapper.hasMore());

    // With a width of 100 the delimiter is the only break.
    wrapper.reset("ab\nc".toCharArray(), '\n');
    assertEquals("ab", wrapper.nextLine(font, 100));
    assertEquals("c", wrapper.nextLine(font, 100));
    assertFalse(wrapper.hasMore());
  }

  static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
