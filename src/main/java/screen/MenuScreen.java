package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import net.alnetro.jamet.util.TextWrapper;

/**
 * Scrollable menu list with a title bar and a highlighted selection row.
 */
public final class MenuScreen extends BaseComponent {

	private String title;
	public String[] items;
	private int actionId;

	/**
	 * pivot is the row in the visible window, offsetY the index of the first visible item; their
	 * sum is the selection.
	 */
	private int pivot;
	private int offsetY;

	private int visibleCount;
	private int firstItemY;
	private int lineWidth;

	private int highlightR;
	private int highlightG;
	private int highlightB;

	/**
	 * Construct a menu component with initial contents.
	 *
	 * @param title menu title displayed above items
	 * @param items array of menu labels
	 * @param actionId result when an item is selected
	 * @param sizeW width in pixels
	 * @param sizeH height in pixels
	 */
	public MenuScreen(String title, String[] items, int actionId, int sizeW,
		int sizeH) {
		super(0, 0, sizeW, sizeH);

		this.title = title;
		this.items = items;
		this.actionId = actionId;
	}


	/**
	 * Bounds-checked accessor for menu entries.
	 *
	 * @param index index of the item
	 * @return item string or null if out of range
	 */
	public final String getItem(final int index) {
		if (index < 0 || index >= items.length) return null;

		return items[index];
	}


	/**
	 * Current selection including scroll offset.
	 *
	 * @return absolute selected index
	 */
	public final int selectedIndex() {
		return pivot + offsetY;
	}


	/**
	 * Set the highlight color used for the title bar and the selected row.
	 *
	 * @param r red component [0..255]
	 * @param g green component [0..255]
	 * @param b blue component [0..255]
	 */
	public final void setHighlight(final int r, final int g, final int b) {
		highlightR = r;
		highlightG = g;
		highlightB = b;
	}


	/**
	 * Recalculate line counts and measure the widest item width.
	 * Also resets scroll when it no longer fits the list.
	 */
	public final void relayout() {
		if (items == null) return;

		// Falls back to the large font when none was assigned.
		if (defaultFont == null)
			defaultFont = fontL;

		int listHeight = items.length * defaultFont.getHeight();

		// One font row is reserved for the title. For example, sizeH 160, font 20 and 10 items
		// give 200 > 140, so visibleCount is 7.
		int visibleHeight = sizeH - defaultFont.getHeight();
		if (visibleHeight < listHeight)
			visibleCount = visibleHeight / defaultFont.getHeight();
		else
			visibleCount = items.length;

		// Y of the first item row, just below the title bar.
		firstItemY = defaultFont.getHeight() + 5;

		lineWidth = 0;
		for (int ii = 0; ii < items.length; ii++) {
			int width = TextWrapper.stringWidth(items[ii], defaultFont);
			if (width > lineWidth) lineWidth = width;
		}
		// Six pixels of padding so the highlight, starting at x = -3, covers the longest label.
		lineWidth += 6;

		// drop to top
		if (pivot >= visibleCount || offsetY > items.length - visibleCount) {
			pivot = 0;
			offsetY = 0;
		}

		dirty = true;
	}


	/**
	 * Number of menu entries.
	 *
	 * @return item count
	 */
	public final int getItemCount() {
		return items.length;
	}


	/**
	 * Return and clear the last result produced by key handling.
	 */
	public final int takeResult() {
		return super.takeResult();
	}


	/**
	 * Handle navigation keys and selection.
	 *
	 * @param key key mask
	 */
	public final void keyPressed(final int key) {
		if ((key & GameCanvas.UP_PRESSED) != 0) {
			if (pivot > 0)
				pivot--;
			else if (offsetY > 0)
				offsetY--;
			else {
				// Wraps from the first item to the last. For example, 10 items with 7 visible
				// gives pivot 6 and offsetY 3, which is index 9.
				pivot = visibleCount - 1;
				offsetY = items.length - visibleCount;
			}
			dirty = true;
		} else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
			if (pivot < visibleCount - 1)
				pivot++;
			else if (offsetY < items.length - visibleCount)
				offsetY++;
			else {
				// Wraps from the last item back to the first.
				pivot = 0;
				offsetY = 0;
			}
			dirty = true;
		} else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
			actionResult = actionId;
			dirty = true;
		} else
			super.keyPressed(key);
	}


	/**
	 * Render the menu list with highlight for the selected row.
	 */
	public final void paint(Graphics g) {
		if (!dirty) return;

		// draw background
		g.setColor(backR, backG, backB);
		g.fillRect(0, 0, sizeW, sizeH);

		// draw title bar
		g.setColor(highlightR, highlightG, highlightB);
		// A negative origin pushes the top-left rounded corners off-screen.
		g.fillRoundRect(-3, -3, sizeW - 3, defaultFont.getHeight() + 3, 3, 3);
		g.setFont(defaultFont);

		// draw title
		g.setColor(fontR, fontG, fontB);
		g.drawString(title, 1, 1, Graphics.TOP | Graphics.LEFT);

		// draw option items
		for (int ii = 0; ii < visibleCount; ii++) {
			g.setColor(highlightR, highlightG, highlightB);

			if (pivot == ii) {
				g.fillRoundRect(-3, this.firstItemY + ii * defaultFont.getHeight(), lineWidth, defaultFont.getHeight(), 3, 3);
			}

			g.setColor(fontR, fontG, fontB);

			// Requires offsetY + visibleCount <= items.length.
			g.drawString(items[offsetY + ii], 1, this.firstItemY + ii * defaultFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		dirty = false;
	}


	public final void show() {
		super.show();
	}


	public final void hide() {
		super.hide();
	}
}
