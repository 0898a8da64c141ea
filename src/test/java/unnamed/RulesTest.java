/*
 * Checks two small rules without the emulator. Removing from ItemList shifts later members down
 * and returns the removed position, or -1 when the id is absent. ResourceReader.readChars turns
 * UTF-16LE bytes into chars, even when the stream returns them three bytes at a time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class RulesTest {
  @Test
  public void removingAMemberClosesTheGapAndGivesItsPosition() {
    ItemList members = new ItemList();
    for (int i = 0; i < 8; i++) {
      // Eight adds with ids 100 to 107 leave index 7 empty; removing 102 at position 2 shifts 103
      // into it and empties index 6.
      members.add("m" + i, 100 + i);
    }
    assertEquals("m6", members.get(6).name);
    assertNull(members.get(7));
    assertEquals(2, members.removeById(102));
    assertEquals(103, members.get(2).id);
    assertNull(members.get(6));
    assertEquals(-1, members.removeById(102));
  }

  @Test
  public void resourcesAreDecodedAsLittleEndianSixteenBitCharacters() throws Exception {
    StringBuffer text = new StringBuffer();
    // 500 repeats give 1500 chars, or 3000 bytes.
    for (int i = 0; i < 500; i++) {
      text.append("H\u00e9\u20ac");
    }
    byte[] bytes = text.toString().getBytes("UTF-16LE");
    char[] chars = ResourceReader.readChars(new ByteArrayInputStream(bytes));
    assertArrayEquals(text.toString().toCharArray(), chars);

    // Reads of three bytes split characters, and a last lone byte is no character.
    chars = ResourceReader.readChars(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length + 1)) {
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 3));
      }
    });
    assertArrayEquals(text.toString().toCharArray(), chars);
  }
}
