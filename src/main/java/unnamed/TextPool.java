package unnamed;

import javax.microedition.m3g.Node;

/**
 * Animation player: plays one clip at a time on its target node (camera rig, effect and marker
 * nodes, cutscenes). The playhead runs in clip milliseconds at speed/128 of real time; a clip that
 * does not loop stops at its end, and a target shown for the clip is hidden again.
 */
final class TextPool {
	/** Clip lengths in ms, by clip id. */
	private static final short[] CLIP_LENGTHS = {
		1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
		1000, 1000, 1000, 1000, 1000, 1000,  600,  600, 1500, 1000,
		1000, 1000, 1000, 1000, 1000, 1000, 1000, 2000, 1000, 3000,
		1500, 3000, 1000, 1500, 1000, 3000, 1000, 3000, 1000, 1000,
		1000, 1000
	};

	/**
	 * Event flags of each clip, by clip id: 4 moves the camera focus along the track at a fixed
	 * rate, 8 lets it roll out from the focus body's speed. The race-end cutscenes 27, 29, 35 and 37
	 * roll out; the mode 6 hand-overs 18 and 30 move on.
	 */
	private static final byte[] CLIP_EVENTS = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
		0, 0, 0, 0, 0, 0, 0, 8, 0, 8,
		4, 0, 0, 0, 0, 8, 0, 8, 0, 0,
		0, 0
	};

	/** The node the clip plays on. */
	public Node target;

	/** The clip last configured or played, -1 before the first. */
	public int animId = -1;

	/** Playback speed, 128 = real time. */
	public int speed = 128;

	/** Playhead in clip milliseconds. */
	public int clipTime;

	private boolean running;

	private boolean showTarget;

	private boolean loop;

	/** Sets the clip and how it plays, rewound and not started. */
	public final void configure(int clip, boolean show, boolean looping) {
		stop();
		animId = clip;
		showTarget = show;
		loop = looping;
		clipTime = 0;
	}

	/** Starts clip from its beginning; show makes the target visible while it runs. */
	public final void play(int clip, boolean show, boolean looping) {
		configure(clip, show, looping);
		start();
	}

	/** Runs the configured clip from the playhead; a player with no clip stays idle. */
	public final void start() {
		if (animId < 0) {
			return;
		}
		running = true;
		if (showTarget && target != null) {
			target.setRenderingEnable(true);
		}
	}

	/** Stops and rewinds, keeping the clip. */
	public final void reset() {
		stop();
		clipTime = 0;
	}

	public final void stop() {
		if (running && showTarget && target != null) {
			target.setRenderingEnable(false);
		}
		running = false;
	}

	public final boolean isActive() {
		return running;
	}

	/** Advances the playhead by ms of real time at the current speed. */
	public final void update(int ms) {
		if (!running) {
			return;
		}
		clipTime += ms * speed >> 7;
		int length = CLIP_LENGTHS[animId];
		if (clipTime >= length) {
			if (loop) {
				clipTime %= length;
			} else {
				clipTime = length;
				stop();
			}
		}
	}

	/** The event flags of the running clip, 0 when idle. */
	public final int getEventFlags() {
		return running ? CLIP_EVENTS[animId] : 0;
	}
}
