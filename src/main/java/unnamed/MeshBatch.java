package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A set of coloured polylines in whole map units (x, y pairs of shorts), drawn through an
 * InputState transform: the race's minimap outline, start and finish marks, and each unit's own
 * lines.
 */
final class MeshBatch {
	private short[][] lines = new short[0][];
	private int[] colors = new int[0];
	private int count;
	private boolean visible = true;
	private InputState transform;

	/** Replaces the lines; rgb[i] is the colour of lines[i]. */
	public final void setLines(short[][] lines, int[] rgb) {
		this.lines = lines;
		this.colors = rgb;
		this.count = lines.length;
	}

	/** Appends the other batch's lines after these. */
	public final void add(MeshBatch other) {
		if (count + other.count > lines.length) {
			short[][] moreLines = new short[count + other.count][];
			int[] moreColors = new int[count + other.count];
			System.arraycopy(lines, 0, moreLines, 0, count);
			System.arraycopy(colors, 0, moreColors, 0, count);
			lines = moreLines;
			colors = moreColors;
		}
		System.arraycopy(other.lines, 0, lines, count, other.count);
		System.arraycopy(other.colors, 0, colors, count, other.count);
		count += other.count;
	}

	public final void clear() {
		count = 0;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void setTransform(InputState transform) {
		this.transform = transform;
	}

	/** Draws every line through the given transform, or the one set when it is null. */
	public final void paint(Graphics g, InputState with) {
		if (!visible) {
			return;
		}
		InputState m = with != null ? with : transform;
		for (int i = 0; i < count; i++) {
			short[] line = lines[i];
			g.setColor(colors[i]);
			int lastX = 0;
			int lastY = 0;
			for (int j = 0; j + 1 < line.length; j += 2) {
				int px = line[j] << 16;
				int py = line[j + 1] << 16;
				int x = FixedMath.mul(m.m00, px) + FixedMath.mul(m.m01, py) + m.m02 >> 16;
				int y = FixedMath.mul(m.m10, px) + FixedMath.mul(m.m11, py) + m.m12 >> 16;
				if (j > 0) {
					g.drawLine(lastX, lastY, x, y);
				}
				lastX = x;
				lastY = y;
			}
		}
	}
}
