package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
  private static final TextBuffer charBuffer = new TextBuffer();

  // Decodes the stream as little-endian 16-bit characters.
  public static final char[] readChars(InputStream in) throws IOException {
    byte[] array = new byte[1024];
    int length;
    // Bytes kept at the front of the array from the last read: an odd byte is the next low half.
    int size = 0;

    // The buffer is static and shared, so two reads must not run at the same time.
    charBuffer.reallocate(1024);

    while (true) {
      length = in.read(array, size, array.length - size);

      if (length > 0) {
        length += size;

        for (int i = 0; i + 1 < length; i += 2) {
          byte lowBits = array[i];
          byte highBits = array[i + 1];
          int low, high;

          // Java bytes are signed. Adding 256 turns -1 into 255, so each half lies in 0..255.
          if (lowBits < 0) {
            low = lowBits + 256;
          } else {
            low = lowBits;
          }

          if (highBits < 0) {
            high = highBits + 256;
          } else {
            high = highBits;
          }

          charBuffer.append((char) (low + (high << 8)));
        }

        size = length % 2;
        array[0] = array[length - 1];
      }

      if (length <= 0) {
        break;
      }
    }

    in.close();
    System.gc();

    char[] buffer = charBuffer.toArray();

    charBuffer.reset();

    return buffer;
  }
}
