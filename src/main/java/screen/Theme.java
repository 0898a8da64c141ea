package screen;

/**
 * Utility to manage UI color themes used across components.
 */
public final class Theme {

	/**
	 * Background colors, one RGB triple per theme.
	 */
	private static int[][] backgroundColors = {
			{0x31, 0x55, 0x73}, {0xff, 0xff, 0xff}, {0xff, 0xdb, 0xbd},
			{0x00, 0x00, 0x42}, {0x00, 0x00, 0x00}, {0x00, 0x00, 0x00},
			{0x31, 0x30, 0x31}, {0x00, 0x00, 0x00}, {0x00, 0x00, 0x00}};

	/**
	 * Foreground (text) colors, one RGB triple per theme.
	 */
	private static int[][] foregroundColors = {
			{0xff, 0xff, 0xff}, {0x00, 0x00, 0x40}, {0x00, 0x00, 0x00},
			{0xc6, 0xc3, 0xc6}, {0xa5, 0xff, 0xa5}, {0xce, 0xcf, 0xce},
			{0xff, 0xff, 0xff}, {0xc0, 0xc0, 0xc0}, {0x00, 0x82, 0x00}};

	/**
	 * Highlight colors, one RGB triple per theme.
	 */
	private static int[][] highlightColors = {
			{0xff, 0x65, 0x00}, {0x80, 0x80, 0xff}, {0xef, 0xcb, 0x00},
			{0x21, 0x51, 0xd6}, {0x00, 0x00, 0xff}, {0xff, 0x00, 0xff},
			{0xce, 0x86, 0x39}, {0x00, 0x00, 0x80}, {0xff, 0xff, 0x80}};

	/**
	 * Row index into all three color tables; valid themes are 0..8.
	 */
	private static int themeId = 0;


	/**
	 * Get the index of the current theme.
	 *
	 * @return theme id
	 */
	public static int getThemeIndex() {
		return themeId;
	}


	/**
	 * Set the active theme by index.
	 *
	 * @param index theme index
	 */
	public static void setThemeIndex(int index) {
		// No range check; the color accessors index the tables directly and throw outside 0..8.
		themeId = index;
	}


	/**
	 * Advance to the next theme (wrap-around).
	 */
	public static void nextTheme() {
		// 8 is the last table row; keep it in step if themes are added. For example, 8 wraps to 0.
		themeId = (themeId < 8) ? themeId + 1 : 0;
	}


	public static int foregroundRed() {
		// Values are read at call time; colors already copied into components do not follow a
		// theme change.
		return foregroundColors[themeId][0];
	}


	public static int foregroundGreen() {
		return foregroundColors[themeId][1];
	}


	public static int foregroundBlue() {
		return foregroundColors[themeId][2];
	}


	public static int backgroundRed() {
		return backgroundColors[themeId][0];
	}


	public static int backgroundGreen() {
		return backgroundColors[themeId][1];
	}


	public static int backgroundBlue() {
		return backgroundColors[themeId][2];
	}


	public static int highlightRed() {
		return highlightColors[themeId][0];
	}


	public static int highlightGreen() {
		return highlightColors[themeId][1];
	}


	public static int highlightBlue() {
		return highlightColors[themeId][2];
	}
}
