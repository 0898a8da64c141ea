package net.alnetro.jamet.util;

import javax.microedition.lcdui.Font;

/**
 * Lightweight text wrapping helper for measuring and wrapping lines.
 */
public final class TextWrapper {

	private char[] buffer;
	private int pos;
	private char delimiter;
	private StringBuffer lineBuffer = new StringBuffer();


	/**
	 * Set the buffer and delimiter for wrapping, resetting position.
	 *
	 * @param buffer source text buffer
	 * @param delimiter separator (commonly '\n')
	 */
	public final void reset(final char[] buffer, final char delimiter) {
		this.buffer = buffer;
		this.delimiter = delimiter;
		this.pos = 0;
		lineBuffer.delete(0, lineBuffer.length());
	}


	/**
	 * Return true if more text remains in the buffer.
	 */
	public final boolean hasMore() {
		// Needs at least one character left from pos; after the final line pos is length + 1, so
		// this returns false.
		if (pos < buffer.length)
			return true;

		return false;
	}


	/**
	 * Produce the next wrapped line for the given font and width.
	 *
	 * @param font render font
	 * @param width maximum pixel width
	 * @return next line or null when no more
	 */
	public final String nextLine(final Font font, final int width) {
		int length, cur, size;
		int sum = 0;
		int wordEnd = 0;
		int chWidth;

		if (!hasMore())
			return null;

		// The builder is reused for every line, so it is emptied first.
		lineBuffer.delete(0, lineBuffer.length());
		length = buffer.length;

		// Widths add up from pos. For example, with width 30 and 6-pixel characters, five
		// characters fit and the sixth triggers the wrap.
		for (cur = pos; cur < length; cur++) {
			// handle delimiter
			if (buffer[cur] == delimiter) {
				size = cur - pos;
				lineBuffer.append(buffer, pos, size);
				// move offset to char after delimiter
				pos = cur + 1;
				return lineBuffer.toString();
			}

			chWidth = font.charWidth(buffer[cur]);

			// wrap when exceeding width
			if (sum + chWidth > width) {
				// Step back so cur indexes the last character that still fits.
				cur--;
				break;
			}

			sum += chWidth;
		}

		// save char pos after wrapping
		wordEnd = cur;

		// if EOB, mark word end and return the last string
		if (cur == length) {
			size = cur - pos;
			lineBuffer.append(buffer, pos, size);
			// One past the end, so hasMore() reports false on the next call.
			pos = cur + 1;
			return lineBuffer.toString();
		}

		// if wrapped at space, no move the pos
		if (buffer[cur] == ' ') {
			// The break falls on a space, so the line keeps it (the +1) and the next line starts
			// after it.
			size = wordEnd - pos + 1;
			lineBuffer.append(buffer, pos, size);
			pos = wordEnd + 1;
			return lineBuffer.toString();
		}

		// if wrapped at middle of word, move the pos to the beginning of the word
		for (cur = wordEnd; cur > pos; cur--) {
			if (buffer[cur] == ' ') {
				size = cur - pos;
				lineBuffer.append(buffer, pos, size);
				pos = cur + 1;
				return lineBuffer.toString();
			}
		}

		// if a long word, we wrap at the middle of the word
		size = wordEnd - pos + 1;
		lineBuffer.append(buffer, pos, size);
		pos = wordEnd + 1;
		return lineBuffer.toString();
	}


	/**
	 * Measure pixel width of a string using the given font.
	 *
	 * @param str text
	 * @param font render font
	 * @return pixel width
	 */
	public static final int stringWidth(final String str, final Font font) {
		int length = str.length();
		int width = 0;

		// Sums charWidth per character, the same measure nextLine() wraps by.
		for (int ii = 0; ii < length; ii++)
			width += font.charWidth(str.charAt(ii));

		return width;
	}
}
