package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws strings with the game's fonts and breaks text into lines. GameModel.fontRenderer holds the
 * primary and the secondary font.
 */
final class FontMetrics {
	final BitmapFont primaryFont;
	final BitmapFont secondaryFont;
	private char separator;

	FontMetrics(BitmapFont primaryFont, BitmapFont secondaryFont) {
		this.primaryFont = primaryFont;
		this.secondaryFont = secondaryFont;
	}

	/** Draws s at an lcdui anchor; a missing horizontal part counts as LEFT, a missing vertical as TOP. */
	static void drawString(Graphics g, String s, Object font, int x, int y, int anchor) {
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		((BitmapFont) font).draw(g, s, x, y, anchor);
	}

	/**
	 * Breaks text into lines no wider than width, measured with MenuText's current font, at spaces
	 * and always at sep. lines[0] receives the line count and lines[1 + i] the end of line i.
	 */
	void wrapLines(String text, short[] lines, int width, short sep) {
		separator = (char) sep;
		int count = 0;
		int start = 0;
		int length = text.length();
		while (start < length && count < lines.length - 1) {
			int end = start;
			int lastSpace = -1;
			while (end < length && text.charAt(end) != separator) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				if (MenuText.font.charWidth(text.substring(start, end + 1)) > width && end > start) {
					if (lastSpace > start) {
						end = lastSpace;
					}
					break;
				}
				end++;
			}
			lines[++count] = (short) end;
			start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == separator) ? end + 1 : end;
		}
		lines[0] = (short) count;
	}

	/** Draws count lines of a text broken by wrapLines, starting at lines[first], one under another. */
	void drawLines(Graphics g, String text, Object font, short[] lines, int first, int count, int x, int y, int anchor) {
		int step = ((BitmapFont) font).getHeight() + MenuText.getLineGap();
		for (int k = first; k < first + count; k++) {
			int start = k == 1 ? 0 : lines[k - 1];
			if (start > 0 && start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == separator)) {
				start++;
			}
			drawString(g, text.substring(start, lines[k]), font, x, y, anchor);
			y += step;
		}
	}
}
