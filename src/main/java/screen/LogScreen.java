package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Scrolling log view that appends text lines at runtime.
 */
public final class LogScreen extends BaseComponent {

	private String[] lines;
	private int bufferSize;
	private int topLine;
	private int numLines;
	private int fireActionId;
	private int leftActionId;
	private int rightActionId;


	/**
	 * Construct a log screen with given size and result codes.
	 *
	 * @param sizeW width in pixels
	 * @param sizeH height in pixels
	 * @param fireActionId result for FIRE
	 * @param leftActionId result for LEFT
	 * @param rightActionId result for RIGHT
	 */
	public LogScreen(int sizeW, int sizeH, int fireActionId, int leftActionId,
		int rightActionId) {
		super(0, 0, sizeW, sizeH);

		this.fireActionId = fireActionId;
		this.leftActionId = leftActionId;
		this.rightActionId = rightActionId;

		// initialize text buffer
		lines = new String[50];
		bufferSize = 0;
	}


	/**
	 * Recompute the visible line count and clear the log buffer.
	 */
	public final void relayout() {
		// Also discards the log, so call it only before appending.
		numLines = sizeH / defaultFont.getHeight();

		// reinitialize text buffer
		lines = new String[50];
		bufferSize = 0;
		topLine = 0;
	}


	/**
	 * Keyboard navigation for the log view.
	 *
	 * @param key key mask
	 */
	public final void keyPressed(int key) {
		if ((key & GameCanvas.UP_PRESSED) != 0) {
			// No scroll means no repaint; the early returns skip the dirty flag.
			if (topLine > 0)
				topLine--;
			else
				return;

		} else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
			if (topLine + this.numLines < bufferSize) {
				topLine++;
			} else
				return;

		} else if ((key & GameCanvas.LEFT_PRESSED) != 0) {
			// Action keys only record a result and do not repaint.
			actionResult = leftActionId;
			return;

		} else if ((key & GameCanvas.RIGHT_PRESSED) != 0) {
			actionResult = rightActionId;
			return;

		} else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
			actionResult = fireActionId;
			return;

		} else
			return;

		// Reached only after a scroll.
		dirty = true;
	}


	/**
	 * Render the current log page.
	 */
	public final void paint(Graphics g) {
		if (!dirty) return;

		// paint background
		g.setColor(backR, backG, backB);
		g.fillRect(0, 0, sizeW, sizeH);

		// paint letters
		g.setColor(fontR, fontG, fontB);
		g.setFont(defaultFont);

		for (int ii = 0; ii < numLines; ii++) {
			if (topLine + ii < bufferSize) {
				// x = 1 pairs with the wrap width sizeW - 2 to leave a 1-pixel margin on each
				// side.
				g.drawString(lines[topLine + ii], 1, ii * defaultFont.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			}
		}

		dirty = false;
	}


	/**
	 * Append text to the log, scrolling the view to the end.
	 *
	 * @param str message to append
	 */
	public final void appendText(String str) {
		int newSize;
		int ii;

		// First pass only counts wrapped lines to decide how much to evict.
		wrapper.reset(str.toCharArray(), '\n');
		newSize = 0;
		while (wrapper.hasMore()) {
			wrapper.nextLine(defaultFont, sizeW - 2);
			newSize++;
		}

		// if necessary, resize text buffer
		if (bufferSize + newSize > lines.length) {
			// Overflow count. For example, bufferSize 48 and newSize 5 give offset 3: lines 3..47
			// move to 0..44, and the append ends at 50. This assumes one message wraps to no more
			// lines than the capacity.
			int offset = (bufferSize + newSize) - lines.length;

			// trim old buffers and arrange statement to fit
			for (ii = 0; ii < bufferSize - offset; ii++)
				lines[ii] = lines[ii + offset];
			bufferSize -= offset;
		}

		// Reset again because the counting pass consumed the wrapper.
		wrapper.reset(str.toCharArray(), '\n');
		ii = bufferSize;
		while (wrapper.hasMore()) {
			lines[ii++] = wrapper.nextLine(defaultFont, sizeW - 2);
		}
		bufferSize = ii;

		// change top line and set dirty flag
		topLine = bufferSize - this.numLines;
		if (topLine < 0) topLine = 0;
		dirty = true;
	}
}
