package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font of the game, drawn with the handset's system font of the given style and size. */
final class BitmapFont {
	private final Font font;

	BitmapFont(int style, int size) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
	}

	/** The width of s, one character or more. */
	int charWidth(String s) {
		return font.stringWidth(s);
	}

	int getHeight() {
		return font.getHeight();
	}

	void draw(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}
}
