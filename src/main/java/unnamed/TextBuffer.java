/*
 * Collects characters into an array that grows by 1024 slots when full; toArray trims it to the
 * written length.
 */
package unnamed;

public final class TextBuffer {
    private char[] chars;
    private int length;

    public TextBuffer() {
        this(1024);
    }

    private TextBuffer(int capacity) {
        chars = new char[capacity];
    }

    public final void append(char c) {
        if (length < chars.length) {
            chars[length++] = c;
        } else {
            // The copy is 1024 slots larger, so the recursive call then stores c.
            chars = copyOf(chars, chars.length + 1024);
            append(c);
        }
    }

    public final void reset() {
        reallocate(1024);
    }

    public final void reallocate(int n) {
        chars = new char[n];
        length = 0;
    }

    public final char[] toArray() {
        if (length < chars.length) {
            // The trimmed copy becomes the storage itself, so the returned array is shared and the
            // next append regrows it.
            chars = copyOf(chars, length);
        }
        return chars;
    }

    private static char[] copyOf(char[] array, int length) {
        char[] copy = new char[length];
        // Copying the smaller length serves both growing and trimming.
        System.arraycopy(array, 0, copy, 0, ((array.length < length) ? array.length : length));
        return copy;
    }
}
