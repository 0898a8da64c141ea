package screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Extended text viewer allowing yes/no choices after viewing content.
 */
public final class ConfirmScreen extends TextScreen {

	private int yesId;
	private int noId;
	private String yesStr;
	private String noStr;
	private int sel;


	/**
	 * Create a confirm dialog view.
	 *
	 * @param sizeW width in pixels
	 * @param sizeH height in pixels
	 */
	public ConfirmScreen(int sizeW, int sizeH) {
		// The TextScreen action id is unused because keyPressed is overridden.
		super(sizeW, sizeH, 0);
	}


	/**
	 * Recompute layout after updating content/options.
	 */
	public final void relayout() {
		super.relayout();
	}


	/**
	 * Configure yes/no labels and their result ids.
	 *
	 * @param title dialog question text
	 * @param yesStr label for yes option
	 * @param yesId result id when user selects yes
	 * @param noStr label for no option
	 * @param noId result id when user selects no
	 */
	public final void setOptions(String title, String yesStr, int yesId,
		String noStr, int noId) {
		// relayout() needs defaultFont, so set it before calling this. sel is not reset, so the
		// previous choice carries over.
		setText(title.toCharArray());
		relayout();

		this.yesStr = yesStr;
		this.yesId = yesId;
		this.noStr = noStr;
		this.noId = noId;
	}


	/**
	 * Draw base text and then the yes/no selectors.
	 */
	public final void paint(Graphics g) {
		// Checked here because super.paint() clears dirty, and the options are drawn over its
		// output.
		if (!dirty) return;

		super.paint(g);

		g.setColor(backR, backG, backB);
		// Blank two rows plus 2 pixels at the bottom. For example, a 15-pixel font gives a
		// 32-pixel strip.
		g.fillRect(0, sizeH - (defaultFont.getHeight() << 1) - 2, sizeW, (defaultFont.getHeight() << 1) + 2);

		g.setColor(fontR, fontG, fontB);
		g.drawString(yesStr, sizeW >> 1, sizeH - defaultFont.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString(noStr, sizeW >> 1, sizeH - 2, Graphics.BOTTOM | Graphics.HCENTER);
		// sel 0 frames the yes row at sizeH - 2h - 2, sel 1 the no row at sizeH - h - 2.
		g.drawRoundRect(3, sizeH - (2 - sel) * defaultFont.getHeight() - 2, sizeW - 6, defaultFont.getHeight(), 5, 5);
	}


	/**
	 * Navigate selection and activate the chosen option.
	 *
	 * @param key key mask
	 */
	public final void keyPressed(final int key) {
		if ((key & GameCanvas.UP_PRESSED) != 0 || (key & GameCanvas.DOWN_PRESSED) != 0) {
			// With two options, up and down both toggle.
			sel = 1 - sel;
		} else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
			actionResult = (sel == 0) ? yesId : noId;
		}
		// Every key repaints, and no key clears a pending result.
		dirty = true;
	}
}
