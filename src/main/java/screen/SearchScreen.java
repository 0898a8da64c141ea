package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Busy screen with a bouncing progress indicator and cancel hint.
 */
public final class SearchScreen extends BaseComponent {

	public String message;
	private int actionId;

	private int barSizeX;
	private int blockSizeX;
	private int barSizeY;
	private int blockPosX;
	private int stepX;


	/**
	 * Create search screen.
	 *
	 * @param sizeW width in pixels
	 * @param sizeH height in pixels
	 * @param actionId result returned when cancelled
	 */
	public SearchScreen(int sizeW, int sizeH, int actionId) {
		super(0, 0, sizeW, sizeH);
		this.actionId = actionId;

		// The bar is half the width and the moving block a fifth of the bar. For example, sizeW
		// 176 gives bar 88, block 17, start x 44.
		barSizeX = sizeW >> 1;
		blockSizeX = barSizeX / 5;
		barSizeY = 5;
		blockPosX = (sizeW - barSizeX) >> 1;
		stepX = 3;
	}


	/**
	 * Advance the indicator, then query the latest action result (clears after read).
	 *
	 * @return result code, or 0 if none
	 */
	public final int takeResult() {
		// The indicator moves 3 pixels per poll, so the caller's polling rate sets its speed.
		blockPosX += stepX;

		// Bounce at the bar's left edge, or when the block's right edge reaches the bar's right
		// edge ((sizeW + barSizeX) >> 1).
		if (blockPosX <= (sizeW - barSizeX) >> 1) {
			stepX = -stepX;
		} else if (blockPosX >= ((sizeW + barSizeX) >> 1) - blockSizeX) {
			stepX = -stepX;
		}

		return super.takeResult();
	}


	/**
	 * Paint the animated progress bar and hint text.
	 */
	public final void paint(Graphics g) {
		// No dirty check: it repaints on every call so the animation shows.
		g.setColor(backR, backG, backB);
		g.fillRect(0, 0, sizeW, sizeH);

		g.setColor(fontR, fontG, fontB);
		g.drawString(message != null ? message : "Searching...", sizeW >> 1,
			(sizeH >> 1) - 1, Graphics.BOTTOM | Graphics.HCENTER);
		g.fillRect((sizeW - barSizeX) >> 1, (sizeH >> 1) + 1, barSizeX,
			barSizeY);
		g.drawString("Press FIRE(or 5) to cancel", sizeW >> 1, sizeH,
			Graphics.BOTTOM | Graphics.HCENTER);

		// Reads the current theme live instead of the component's stored colors.
		g.setColor(Theme.highlightRed(), Theme.highlightGreen(),
			Theme.highlightBlue());
		g.fillRect(blockPosX, (sizeH >> 1) + 1, blockSizeX, barSizeY);
	}


	/**
	 * Handle key presses to allow cancelling.
	 * @param key key mask
	 */
	public final void keyPressed(final int key) {
		// Other keys neither set nor clear the pending result.
		if ((key & GameCanvas.FIRE_PRESSED) != 0)
			actionResult = actionId;
	}
}
