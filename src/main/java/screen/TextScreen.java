package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Simple text viewer with word wrapping and vertical scrolling.
 */
public class TextScreen extends BaseComponent {

	// private variable

	private char[] text;

	private String[] lines;
	private int topLine;
	private int numLines;

	// ID to return takeResult()

	/** Result code returned when user selects/confirms. */
	public int actionId;


	// method

	/**
	 * Create a text screen with given size and return action id.
	 *
	 * @param sizeW width in pixels
	 * @param sizeH height in pixels
	 * @param actionId result code returned on selection
	 */
	public TextScreen(int sizeW, int sizeH, int actionId) {
		super(0, 0, sizeW, sizeH);
		this.actionId = actionId;
	}


	/**
	 * Assign text to display; resets scroll to top.
	 *
	 * @param text source character array
	 */
	public final void setText(char[] text) {
		this.text = text;
		topLine = 0;
	}


	/**
	 * Wrap text into lines according to current font and width.
	 */
	public void relayout() {
		if (text == null) return;

		int rows = 0;
		// The wrapper is static and shared by all components, so each count or fill pass needs its
		// own reset.
		wrapper.reset(text, '\n');
		while (wrapper.hasMore()) {
			wrapper.nextLine(defaultFont, sizeW);
			rows++;
		}

		wrapper.reset(text, '\n');
		// The first pass only counted rows so the array is sized exactly.
		lines = new String[rows];
		rows = 0;
		while (wrapper.hasMore())
			lines[rows++] = wrapper.nextLine(defaultFont, sizeW);
		// Rows per page. For example, sizeH 120 with a 15-pixel font gives 8. defaultFont must be
		// set before relayout().
		numLines = sizeH / defaultFont.getHeight();

		System.gc();
	}


	/**
	 * Draw current page of text.
	 */
	public void paint(Graphics g) {
		if (!dirty || lines == null) return;

		// paint background
		g.setColor(backR, backG, backB);
		g.fillRect(0, 0, sizeW, sizeH);

		// paint letters
		g.setColor(fontR, fontG, fontB);
		g.setFont(defaultFont);
		for (int ii = 0; ii < numLines; ii++) {
			if (topLine + ii < lines.length) {
				g.drawString(lines[topLine + ii], 0, ii * defaultFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
		dirty = false;
	}


	/**
	 * Handle scrolling and confirmation.
	 *
	 * @param key key mask
	 */
	public void keyPressed(int key) {
		// Only the first matching branch acts.
		if ((key & GameCanvas.UP_PRESSED) != 0) {
			if (topLine > 0) {
				topLine--;
				dirty = true;
			}
		} else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
			// Stops once the last line is on the bottom row.
			if (lines != null && topLine + numLines < lines.length) {
				topLine++;
				dirty = true;
			}
		} else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
			// Sets the result without marking dirty.
			actionResult = actionId;
		} else
			super.keyPressed(key);
	}
}
