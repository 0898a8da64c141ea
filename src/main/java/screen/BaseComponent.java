package screen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import net.alnetro.jamet.util.TextWrapper;

/**
 * Base UI component with shared theme fonts and buffered drawing infrastructure.
 */
public abstract class BaseComponent {

	// Font attribute

	/** Large monospace font, the default for menus. */
	public static final Font fontL =
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/** Medium monospace font. */
	public static final Font fontM =
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Small monospace font. */
	public static final Font fontS =
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Preferred display width in pixels. */
	public int sizeW;
	/** Preferred display height in pixels. */
	public int sizeH;


	/** Dirty flag used by subclasses to minimize redrawing. */
	public boolean dirty;


	// Component attribute

	/** Last non-zero result set by event handlers. */
	protected int actionResult;

	// Component's font attribute

	/** Foreground color components. */
	public int fontR, fontG, fontB;
	/** Background color components. */
	public int backR, backG, backB;

	/** Font used by the component for measurements and drawing. */
	public Font defaultFont;


	// shared work variable

	/** Shared text wrapper for multi-line drawing. */
	protected static final TextWrapper wrapper = new TextWrapper();


	/**
	 * Default constructor.
	 */
	public BaseComponent() {
	}


	/**
	 * Constructs a component with explicit dimensions.
	 *
	 * @param x origin x (ignored in current layout)
	 * @param y origin y (ignored in current layout)
	 * @param sizeW preferred width in pixels
	 * @param sizeH preferred height in pixels
	 */
	public BaseComponent(final int x, final int y, final int sizeW,
		final int sizeH) {
		// Coordinates x and y are not stored.
		this();

		this.sizeW = sizeW;
		this.sizeH = sizeH;
	}


	/**
	 * Set foreground (text) color.
	 *
	 * @param r red [0..255]
	 * @param g green [0..255]
	 * @param b blue [0..255]
	 */
	public final void setForeground(int r, int g, int b) {
		// Not range-checked here; Graphics.setColor rejects values outside 0..255 at paint time.
		fontR = r;
		fontG = g;
		fontB = b;
	}


	/**
	 * Set background color.
	 *
	 * @param r red [0..255]
	 * @param g green [0..255]
	 * @param b blue [0..255]
	 */
	public final void setBackground(int r, int g, int b) {
		backR = r;
		backG = g;
		backB = b;
	}


	/**
	 * Take and clear the last action result recorded by this component.
	 *
	 * @return last result code, or 0 if none
	 */
	public int takeResult() {
		// Read-and-clear: each result is delivered to exactly one caller.
		int ret = actionResult;
		actionResult = 0;
		return ret;
	}


	/**
	 * Calculate internal layout after setting text. Override when needed.
	 */
	public void relayout() {
		// base class do nothing.
	}


	/**
	 * Handle a key event. Subclasses may override to react.
	 *
	 * @param key encoded key mask
	 */
	public void keyPressed(int key) {
		// Unhandled keys drop any pending result.
		actionResult = 0;
	}


	/**
	 * Called when the component should become visible. Marks it dirty.
	 */
	public void show() {
		// Forces the next paint(); subclasses skip painting while dirty is false.
		dirty = true;
	}


	/**
	 * Called when the component is hidden.
	 */
	public void hide() {
		// Clearing dirty suppresses painting until show() or an input marks it again.
		dirty = false;
	}


	/**
	 * Paint the component using the provided graphics.
	 *
	 * @param g graphics context
	 */
	public abstract void paint(Graphics g);
}
