package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite sheets: pictures cut into frames. The sprite table (resource RES_SPRITES) gives each
 * sheet a line "sheet flags picture" followed by its frames "x,y,w,h,anchorX,anchorY,ms": the
 * frame's rectangle in the picture, the point drawn at (x, y), and how long a Tween shows it.
 */
final class SpriteSheet implements ResourceIds {
	private static final int MAX_SHEETS = 256;
	private static short[][] frames = new short[MAX_SHEETS][];
	private static short[] pictures = new short[MAX_SHEETS];
	private static Image[] images = new Image[MAX_SHEETS];

	/** Reads the sprite table and returns its {sheet, flags} pairs, the GameModel.entries. */
	static long[] readTable() {
		String[] lines = GameModel.readLines(RES_SPRITES);
		long[] entries = new long[lines.length << 1];
		for (int i = 0; i < lines.length; i++) {
			String[] t = GameModel.split(lines[i]);
			int sheet = GameModel.toInt(t[0]);
			entries[i << 1] = sheet;
			entries[(i << 1) + 1] = GameModel.toInt(t[1]);
			pictures[sheet] = (short) GameModel.toInt(t[2]);
			short[] f = new short[t.length - 3];
			for (int k = 0; k < f.length; k++) {
				f[k] = (short) GameModel.toInt(t[3 + k]);
			}
			frames[sheet] = f;
		}
		return entries;
	}

	/** Loads the picture of a sheet; false when it could not be read. */
	static boolean load(ResourceCache assets, int id) {
		images[id] = ResourceCache.loadImage(pictures[id]);
		return images[id] != null;
	}

	/** Draws a frame of a loaded sheet with its anchor point at (x, y). */
	static void draw(Graphics g, int sheet, int frame, int x, int y) {
		Image image = images[sheet];
		if (image == null) {
			return;
		}
		short[] f = frames[sheet];
		int o = frame * 7;
		g.drawRegion(image, f[o], f[o + 1], f[o + 2], f[o + 3], Sprite.TRANS_NONE, x - f[o + 4], y - f[o + 5], Graphics.TOP | Graphics.LEFT);
	}

	static int getWidth(int sheet, int frame) {
		return frames[sheet][frame * 7 + 2];
	}

	static int getHeight(int sheet, int frame) {
		return frames[sheet][frame * 7 + 3];
	}

	/** How long a Tween shows the frame, in milliseconds. */
	static int getDuration(int sheet, int frame) {
		return frames[sheet][frame * 7 + 6];
	}

	static int getFrameCount(int sheet) {
		return frames[sheet] == null ? 0 : frames[sheet].length / 7;
	}

	static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}
}
