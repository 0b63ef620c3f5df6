package unnamed;

import javax.microedition.lcdui.Graphics;

/** Plays the frames of a sprite sheet one after another, each for its time in the sprite table. */
final class Tween {
	/** Start flag: begin again from the first frame after the last, until another start. */
	static final int LOOP = 4;

	private int sheet = -1;
	private int frame;
	private int time;
	private int flags;
	private boolean running;

	void start(int id, int flags) {
		sheet = id;
		this.flags = flags;
		frame = 0;
		time = 0;
		running = SpriteSheet.getFrameCount(id) > 0;
	}

	/** Advances by the elapsed milliseconds; without LOOP the last frame stays once reached. */
	void step(int ticks) {
		if (!running) {
			return;
		}
		time += ticks;
		int count = SpriteSheet.getFrameCount(sheet);
		while (running && time >= SpriteSheet.getDuration(sheet, frame)) {
			time -= SpriteSheet.getDuration(sheet, frame);
			if (frame + 1 < count) {
				frame++;
			} else if ((flags & LOOP) != 0) {
				frame = 0;
			} else {
				running = false;
			}
		}
	}

	/** Draws the current frame at (x, y); nothing before the first start. */
	void draw(Graphics g, int x, int y) {
		if (sheet != -1) {
			SpriteSheet.draw(g, sheet, frame, x, y);
		}
	}

	boolean isRunning() {
		return running;
	}
}
