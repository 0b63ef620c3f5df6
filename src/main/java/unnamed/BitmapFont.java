package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game, drawn with the handset's system font of the given style and size. It brings
 * its own colour, white over a dark shadow, so that text reads on the panels that the screens fill
 * under it; the Graphics keeps its colour.
 */
final class BitmapFont {
	private static final int COLOR = 0xffffff;
	private static final int SHADOW = 0x000000;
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
		int color = g.getColor();
		g.setFont(font);
		g.setColor(SHADOW);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(COLOR);
		g.drawString(s, x, y, anchor);
		g.setColor(color);
	}
}
