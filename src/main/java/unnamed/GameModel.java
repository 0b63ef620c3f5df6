package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The game's Canvas: it owns the loop, the current screen, input, sound, saving and the career. */
final class GameModel extends Canvas implements Runnable {

	// ---- framework: canvas, loop, input, screens, text, assets, sound, settings ----

	/** Milliseconds of one tick of the loop. */
	private static final int TICK_MS = 30;

	private static GameModel instance;
	/** The Graphics of the paint that runs. */
	static Graphics graphics;
	static FontMetrics fontRenderer;
	static BitmapFont font;
	/** The sprite table: {sheet, flags} pairs; flag 0x02 marks the sheets the front end loads. */
	static long[] entries;
	int entryCount;

	static boolean soundOn;
	private static boolean vibrationOn;
	private short language;
	private boolean firstBoot;
	private int dirty;

	BaseScreen screen;
	ScreenState state;
	StringTable strings;
	GameConfig config;
	/** The character view of the front end: 2 one character orbited, 3 the line-up. */
	int viewMode = 3;
	/** The help page shown. */
	static int page;

	/** Set when a screen has started; a canvas shown before that has nothing to resume. */
	boolean started;
	/** Input reaches the screen only while ready. */
	private boolean ready = true;
	/** While the front end's menu is the active screen, pausing saves the settings. */
	private boolean menuActive = true;
	private boolean paused;

	private final MIDlet midlet;
	private final ResourceCache assets = new ResourceCache();
	private final Random rng = new Random();
	private Thread thread;
	private BaseScreen nextScreen;
	private int nextScreenState;

	/** Key and pointer events from the event thread, handed to the screen by the loop. */
	private final int[] events = new int[64];
	private int eventCount;
	private final int[] event = new int[3];
	private final int[] keyData = new int[2];

	private Player music;
	private int musicId = -1;
	private Player effect;

	private final SceneRenderer overlay = new SceneRenderer();
	private int fadeDelay;
	private int fadeSteps;
	private int fadeStep;
	private int fadeFrom;
	private int fadeTo;
	private int fadeColor;
	private boolean flashing;
	private int overlayTextId = -1;
	private int messageTime;

	GameModel(MIDlet midlet) {
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		Settings.touchScreen = hasPointerEvents();
		loadSettings();
		// The primary font is the small one too: a row of the race's rankings gives a name and its
		// distance 70 pixels at 240x320.
		fontRenderer = new FontMetrics(new BitmapFont(Font.STYLE_PLAIN, Font.SIZE_SMALL), new BitmapFont(Font.STYLE_PLAIN, Font.SIZE_SMALL));
		font = fontRenderer.primaryFont;
		strings = new StringTable();
		strings.fonts = new Object[] { fontRenderer.secondaryFont, font, font, font };
		strings.lineEnds = new short[64];
		MenuText.setFont(font);
		MenuText.setLanguage(language);
		reloadTexts();
		entries = SpriteSheet.readTable();
		entryCount = entries.length >> 1;
		config = new GameConfig();
		state = new ScreenState(strings, config, ResourceIds.RES_MENUS);
		loadProgress();
		setScreen(new RotaryMenuScreen(this, strings, state, config), firstBoot ? 0 : 2);
	}

	static GameModel getInstance() {
		return instance;
	}

	/** Starts the loop's thread. */
	void start() {
		thread = new Thread(this);
		thread.start();
	}

	/** Ends the loop's thread after its tick. */
	void stop() {
		thread = null;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (thread == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			if (!paused) {
				tick((int) (now - last));
				repaint();
				serviceRepaints();
			}
			last = now;
			long spent = System.currentTimeMillis() - now;
			try {
				Thread.sleep(Math.max(1, TICK_MS - spent));
			} catch (InterruptedException e) {
			}
		}
	}

	/** One tick: the queued input, the screen's update, the overlay's fade and message. */
	void tick(int dt) {
		keyData[0] = 0;
		keyData[1] = 0;
		if (takeEvent(0)) {
			keyData[0] = event[0];
			keyData[1] = event[1];
		}
		boolean pointer = takeEvent(1);
		if (ready) {
			// a key event goes out every tick, so that taps turned into keys by the screen arrive
			screen.handleInput(0, keyData);
			if (pointer) {
				screen.handleInput(1, event);
			}
		}
		screen.update(dt);
		if (state.isIdle()) {
			screen.onIdle();
		}
		if (fadeDelay > 0) {
			fadeDelay--;
		} else if (fadeStep < fadeSteps) {
			fadeStep++;
		}
		if (messageTime > 0) {
			messageTime -= dt;
		}
	}

	/** Takes the oldest queued event of a type (0 key, 1 pointer) into event; false when there is none. */
	private boolean takeEvent(int type) {
		synchronized (events) {
			for (int i = 0; i < eventCount; i += 4) {
				if (events[i] == type) {
					System.arraycopy(events, i + 1, event, 0, 3);
					System.arraycopy(events, i + 4, events, i, eventCount - i - 4);
					eventCount -= 4;
					return true;
				}
			}
			return false;
		}
	}

	private void queueEvent(int type, int a, int b, int c) {
		synchronized (events) {
			if (eventCount < events.length) {
				events[eventCount++] = type;
				events[eventCount++] = a;
				events[eventCount++] = b;
				events[eventCount++] = c;
			}
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		screen.paint(g);
	}

	/** Number key n gives bit n; fire, up, down, left, right bits 12 to 16; the soft keys 17 and 18. */
	protected void keyPressed(int keyCode) {
		int mask = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			mask = 1 << (keyCode - KEY_NUM0);
		} else if (keyCode == -6) {
			mask = 1 << 17;
		} else if (keyCode == -7) {
			mask = 1 << 18;
		} else {
			switch (getGameAction(keyCode)) {
			case FIRE:
				mask = 1 << 12;
				break;
			case UP:
				mask = 1 << 13;
				break;
			case DOWN:
				mask = 1 << 14;
				break;
			case LEFT:
				mask = 1 << 15;
				break;
			case RIGHT:
				mask = 1 << 16;
				break;
			default:
				break;
			}
		}
		queueEvent(0, keyCode, mask, 0);
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		queueEvent(1, 0, x, y);
	}

	protected void pointerDragged(int x, int y) {
		queueEvent(1, 1, x, y);
	}

	protected void pointerReleased(int x, int y) {
		queueEvent(1, 2, x, y);
	}

	protected void hideNotify() {
		screen.onPause();
	}

	protected void showNotify() {
		if (paused && started) {
			paused = false;
			screen.onResume();
		}
	}

	/** Stops the music and, in the menu, saves what changed; the loop waits until showNotify. */
	void pause() {
		paused = true;
		setAudioState(2L, 0);
		if (menuActive && dirty != 0) {
			saveData();
		}
	}

	/** Leaves the current screen for next, which starts in state firstState once the current one is released. */
	void setScreen(BaseScreen next, int firstState) {
		nextScreen = next;
		nextScreenState = firstState;
		if (screen == null) {
			leaveScreen(true);
		} else {
			screen.release();
		}
	}

	/** Called by a screen that has released itself: frees the cache unless keepAssets, starts the next screen. */
	void leaveScreen(boolean keepAssets) {
		if (!keepAssets) {
			assets.releaseType(0);
		}
		screen = nextScreen;
		nextScreen = null;
		state.setScreen(screen);
		screen.resetLoading();
		state.setState(nextScreenState);
		started = true;
	}

	/** Action 0: the music of the screen plays again if it stopped. */
	void runAction(int action) {
		switch (action) {
		case 0:
			if (music == null || music.getState() != Player.STARTED) {
				restartMusic();
			}
			break;
		default:
			break;
		}
	}

	void setReady(boolean ready) {
		this.ready = ready;
	}

	void setMenuActive(boolean active) {
		menuActive = active;
	}

	int getScreenWidth() {
		return getWidth();
	}

	int getScreenHeight() {
		return getHeight();
	}

	/** A random number from min to max, both included. */
	int random(int min, int max) {
		return min + rng.nextInt(max - min + 1);
	}

	ResourceCache getAssets() {
		return assets;
	}

	/** Bits 0-2 the cache group of a resource (0 none), 0x10 kept through releases. */
	int getResourceFlags(int id) {
		return ResourceTable.FLAGS[id];
	}

	/** Bounds the cache group of slot n (group n + 1) to the number of resources in it. */
	void commitAssetSlot(int slot) {
		int count = 0;
		for (int i = 0; i < ResourceTable.FLAGS.length; i++) {
			if ((ResourceTable.FLAGS[i] & 7) == slot + 1) {
				count++;
			}
		}
		assets.setSlotLimit(slot + 1, count);
	}

	/** Lifts the bound of slot n's cache group. */
	void freeAssetSlot(int slot) {
		assets.setSlotLimit(slot + 1, -1);
	}

	void releaseGroup(int group) {
		assets.releaseType(group);
	}

	static void collectGarbage() {
		System.gc();
	}

	static void fill(short[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = (short) value;
		}
	}

	static void fill(byte[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte) value;
		}
	}

	/** The first index at or after from that holds value, -1 for none. */
	static int indexOf(int value, short[] array, int from) {
		for (int i = from; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	static int indexOf(int value, short[] array) {
		return indexOf(value, array, 0);
	}

	static int indexOf(int value, byte[] array, int from) {
		for (int i = from; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	static int indexOf(int value, byte[] array) {
		return indexOf(value, array, 0);
	}

	static int countOf(int value, byte[] array) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				count++;
			}
		}
		return count;
	}

	/** The lines of a text resource, without empty lines and lines that start with '#'. */
	static String[] readLines(int id) {
		Vector lines = new Vector();
		try {
			InputStream in = GameModel.class.getResourceAsStream(ResourceTable.PATHS[id]);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;) {
				data.write(chunk, 0, n);
			}
			in.close();
			String text = new String(data.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				if (line.length() > 0 && line.charAt(0) != '#') {
					lines.addElement(line);
				}
				start = end + 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** The words of a data line, parted by spaces, tabs and commas, up to a word that starts with '#'. */
	static String[] split(String line) {
		Vector words = new Vector();
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ' ';
			if (c == ' ' || c == '\t' || c == ',') {
				if (start >= 0) {
					words.addElement(line.substring(start, i));
					start = -1;
				}
			} else if (start < 0) {
				if (c == '#') {
					break;
				}
				start = i;
			}
		}
		String[] out = new String[words.size()];
		words.copyInto(out);
		return out;
	}

	/** A decimal number, or a hexadecimal one written 0x... */
	static int toInt(String s) {
		if (s.startsWith("0x")) {
			return (int) Long.parseLong(s.substring(2), 16);
		}
		return Integer.parseInt(s);
	}

	// text, pages, help

	void setLanguage(short language) {
		this.language = language;
		markDirty(1);
	}

	/** Reads the strings of MenuText's language. */
	void reloadTexts() {
		MenuText.load();
	}

	/** The text of a string id, appended to buffer; 3 is the title of the current state, as ScreenState asks for it. */
	TextBuffer appendText(int id, TextBuffer buffer) {
		return buffer.append(id == 3 ? getTitleText(state.current) : strings.get(id));
	}

	TextBuffer getTitleText(int s) {
		return strings.get(state.getTitleId(s));
	}

	int getPageCount() {
		return state.getPageCount();
	}

	/** Turns the help page by dir, within the pages of the state. */
	void scrollPage(int dir) {
		page = Math.max(0, Math.min(getPageCount() - 1, page + dir));
	}

	/** Draws the help page under the title bar. */
	void drawHelp(Graphics g) {
		int top = strings.getFontHeight(1) * 2;
		int lines = strings.wrapText(strings.get(state.getPageText()), 1, getWidth() - 16);
		g.setColor(config.textColor);
		strings.drawWrapped(1, 8, top, Graphics.LEFT | Graphics.TOP, 0, lines);
	}

	/** A bar of cells, filled in proportion to value / max; highlighted in the highlight colour. */
	void drawBar(Graphics g, int x, int y, int value, int max, int cells, boolean highlight) {
		int filled = max > 0 ? (value * cells + max - 1) / max : 0;
		for (int i = 0; i < cells; i++) {
			g.setColor(i < filled ? (highlight ? config.highlightColor : config.textColor) : config.dimColor);
			g.fillRect(x + i * 8, y, 6, 6);
		}
	}

	/** A line three pixels thick. */
	static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
		boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
		for (int d = -1; d <= 1; d++) {
			if (steep) {
				g.drawLine(x1 + d, y1, x2 + d, y2);
			} else {
				g.drawLine(x1, y1 + d, x2, y2 + d);
			}
		}
	}

	/** The number with its thousands parted by commas. */
	static String formatNumber(int value) {
		String digits = String.valueOf(Math.abs(value));
		StringBuffer out = new StringBuffer(value < 0 ? "-" : "");
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				out.append(',');
			}
			out.append(digits.charAt(i));
		}
		return out.toString();
	}

	/** Opens the page named by the MIDlet-Info-URL property of the game, if it has one. */
	static void launchExtra() {
		String url = instance.midlet.getAppProperty("MIDlet-Info-URL");
		if (url != null) {
			try {
				instance.midlet.platformRequest(url);
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	// transitions and messages over the screen

	/** A fade over the screen in rgb: after delay ticks the cover goes from one percent to another in steps ticks. */
	void playColorTransition(int delay, int steps, int from, int to, int rgb, boolean reverse) {
		fadeDelay = delay;
		fadeSteps = steps;
		fadeStep = 0;
		fadeFrom = reverse ? to : from;
		fadeTo = reverse ? from : to;
		fadeColor = rgb;
		flashing = false;
	}

	void playTransition(int delay, int steps, int from, int to, int rgb, boolean reverse) {
		playColorTransition(delay, steps, from, to, rgb, reverse);
	}

	/** A flash: the cover goes from one percent to the other and back within steps ticks. */
	void playFlash(int delay, int steps, int from, int to, int rgb) {
		playColorTransition(delay, steps, from, to, rgb, false);
		flashing = true;
	}

	/** Shows a string for some seconds over the screen. */
	void showMessage(int id, int seconds) {
		overlayTextId = id;
		messageTime = seconds * 1000;
	}

	/** Draws the fade cover and the message over the screen. */
	void drawOverlay(Graphics g) {
		int percent = fadeTo;
		if (fadeStep < fadeSteps) {
			int t = fadeStep * 100 / fadeSteps;
			if (flashing) {
				t = t <= 50 ? t * 2 : (100 - t) * 2;
			}
			percent = fadeFrom + (fadeTo - fadeFrom) * t / 100;
		} else if (flashing) {
			percent = fadeFrom;
		}
		if (percent > 0) {
			overlay.setColor((percent * 255 / 100) << 24 | fadeColor);
			overlay.setViewportSize(getWidth(), getHeight());
			overlay.render(g);
		}
		if (messageTime > 0) {
			int h = strings.getFontHeight(0) + 8;
			int y = getHeight() * 2 / 3;
			g.setColor(config.panelColor);
			g.fillRect(8, y, getWidth() - 16, h);
			g.setColor(config.textColor);
			strings.drawBuffer(strings.get(overlayTextId), 0, getWidth() >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// sound and vibration

	/** Plays sound id over and over until stopped; remembered for restartMusic. */
	void startMusic(int id) {
		musicId = id;
		if (music != null) {
			music.close();
			music = null;
		}
		if (soundOn) {
			music = play(id, -1);
		}
	}

	void restartMusic() {
		if (musicId >= 0) {
			startMusic(musicId);
		}
	}

	/** Plays sound id once. */
	void playSound(int id) {
		if (!soundOn) {
			return;
		}
		if (effect != null) {
			effect.close();
		}
		effect = play(id, 1);
	}

	private Player play(int id, int loops) {
		try {
			Player player = Manager.createPlayer(assets.openStream(ResourceIds.RES_SOUNDS + id), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	void setSoundEnabled(boolean on) {
		soundOn = on;
		setAudioState(2L, on ? 1 : 0);
		markDirty(1);
	}

	/** Channels 1 effects, 2 music; state 0 stops them, any other plays the music again. */
	static void setAudioState(long channels, int audio) {
		GameModel model = instance;
		if ((channels & 1) != 0 && audio == 0 && model.effect != null) {
			model.effect.close();
			model.effect = null;
		}
		if ((channels & 2) != 0) {
			if (audio == 0) {
				if (model.music != null) {
					model.music.close();
					model.music = null;
				}
			} else {
				model.restartMusic();
			}
		}
	}

	/** Turning vibration on gives a short buzz to show it. */
	void setVibration(boolean on) {
		vibrationOn = on;
		if (on) {
			Display.getDisplay(midlet).vibrate(200);
		}
		markDirty(1);
	}

	static boolean isVibrationOn() {
		return vibrationOn;
	}

	// saving

	/** Flags what changed since the last save: 1 settings, 2 progress. */
	void markDirty(int flags) {
		dirty |= flags;
	}

	/** Writes the settings (sound, vibration, language, first boot done) and the career progress. */
	void saveData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibrationOn);
			out.writeShort(language);
			out.writeBoolean(true);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveProgress();
		dirty = 0;
	}

	/** Reads the settings; without saved ones this is the first boot, with sound off. */
	private void loadSettings() {
		firstBoot = true;
		soundOn = false;
		vibrationOn = false;
		language = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				soundOn = in.readBoolean();
				vibrationOn = in.readBoolean();
				language = in.readShort();
				firstBoot = !in.readBoolean();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// M3G helpers

	Graphics3D getGraphics3D() {
		return Graphics3D.getInstance();
	}

	/** The first Mesh below a node, depth first; null when it holds none. */
	private static Mesh firstMesh(Node node) {
		if (node instanceof Group) {
			Group group = (Group) node;
			for (int i = 0; i < group.getChildCount(); i++) {
				Mesh mesh = firstMesh(group.getChild(i));
				if (mesh != null) {
					return mesh;
				}
			}
		}
		return node instanceof Mesh ? (Mesh) node : null;
	}

	/** Gives the first mesh below the node a texture of the image. */
	static void applyTexture(Node node, Image2D image) {
		Mesh mesh = firstMesh(node);
		if (mesh != null) {
			mesh.getAppearance(0).setTexture(0, new Texture2D(image));
		}
	}

	/** Draws the first mesh below the node in a rendering layer. */
	static void setRenderLayer(Node node, int layer) {
		Mesh mesh = firstMesh(node);
		if (mesh != null) {
			mesh.getAppearance(0).setLayer(layer);
		}
	}

	/** Takes the node out of its group, if it is in one. */
	static Node detach(Node node) {
		Node parent = node.getParent();
		if (parent instanceof Group) {
			((Group) parent).removeChild(node);
		}
		return node;
	}

	/** Places the node at a 16.16 position. */
	static void setTranslation(Node node, int x, int y, int z) {
		node.setTranslation(x / 65536f, y / 65536f, z / 65536f);
	}

	/** Sets t to a camera at the 16.16 eye looking at the target, with y up. */
	static void lookAt(Transform t, int ex, int ey, int ez, int tx, int ty, int tz) {
		float[] z = normalize(ex - tx, ey - ty, ez - tz);
		float[] x = normalize(z[2], 0, -z[0]);
		float[] y = { z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0] };
		t.set(new float[] {
			x[0], y[0], z[0], ex / 65536f,
			x[1], y[1], z[1], ey / 65536f,
			x[2], y[2], z[2], ez / 65536f,
			0, 0, 0, 1 });
	}

	private static float[] normalize(float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[] { x / length, y / length, z / length };
	}

	/** Sets a perspective projection from 16.16 values: field of view in degrees, aspect ratio, near and far. */
	static void setPerspective(Camera camera, int fovy, int aspect, int near, int far) {
		camera.setPerspective(fovy / 65536f, aspect / 65536f, near / 65536f, far / 65536f);
	}

	/**
	 * Puts a character together from its parts: [0] root (user id = slot), [1] pose, [2] torso,
	 * [3] arms, [4] body, [5] its mesh, [6] extra (may be null), [7] head, [8] its mesh, [9] left
	 * arm, [10] right arm, [11] and [12] their meshes, [13]..[17] the optional parts, [27] the last
	 * optional part. With copyShared the arms, which all characters share, are copied first.
	 */
	Node[] buildCharacter(int slot, Node body, Node head, Node extra, Node part1, Node part2, Node part3, Node part4,
			Node part5, Node armLeft, Node armRight, Node part6, boolean copyShared) {
		Node[] nodes = new Node[28];
		if (copyShared) {
			armLeft = (Node) armLeft.duplicate();
			armRight = (Node) armRight.duplicate();
		}
		Group root = new Group();
		Group pose = new Group();
		Group torso = new Group();
		Group arms = new Group();
		root.setUserID(slot);
		root.addChild(pose);
		pose.addChild(torso);
		pose.addChild(arms);
		nodes[0] = root;
		nodes[1] = pose;
		nodes[2] = torso;
		nodes[3] = arms;
		nodes[4] = body;
		nodes[5] = firstMesh(body);
		nodes[6] = extra;
		nodes[7] = head;
		nodes[8] = firstMesh(head);
		nodes[9] = armLeft;
		nodes[10] = armRight;
		nodes[11] = firstMesh(armLeft);
		nodes[12] = firstMesh(armRight);
		nodes[13] = part1;
		nodes[14] = part2;
		nodes[15] = part3;
		nodes[16] = part4;
		nodes[17] = part5;
		nodes[27] = part6;
		for (int i = 4; i < nodes.length; i++) {
			if (nodes[i] != null && i != 5 && i != 8 && i != 11 && i != 12) {
				(i == 9 || i == 10 ? arms : torso).addChild(detach(nodes[i]));
			}
		}
		return nodes;
	}


	// ---- career: areas, steps, stages, characters, progress ----

	/** The game runs in trial mode: nothing in the program turns this off. */
	static boolean trialMode = true;

	/** The highlighted slot: an area 0..6, or in the step ring the area or one of its steps. */
	byte currentSlot;
	/** The map selection kept while the front end is left and entered again. */
	int selectedSlot;

	/** Rank of every slot: 0 not cleared, 1..3 (also the stars won). Saved. */
	static byte[] ranks;
	/** Areas shown on the map; area 0 from the start, the others as results unlock them. Saved. */
	static boolean[] areaUnlocked;
	/** Level (1..3) of each character. Saved. */
	private static byte[] characterLevels;
	private static byte defaultCharacter;
	private static boolean completionNoticed;
	private static boolean endingShown;

	/** Areas newly unlocked by a result, for the map's unlock animation; null = none. */
	int[] unlocks;
	/** A career result waits to be shown on the map. */
	boolean eventPending;
	/** The state the front end goes to after loading; -1 = none. */
	int nextState = -1;

	private byte[] lineup = GameTables.roster;
	/** The character, the kind of selection (3 career slot, 2 quick play) and the slot chosen. */
	byte character;
	int selectionKind;
	int selection;
	/** The stage to be raced, recorded by startStage; -1 = none. */
	int stage = -1;

	/**
	 * The area a slot belongs to: an area is its own, a step belongs to the area whose steps hold it
	 * (the slot after the last step counts as area 6's).
	 */
	private static int areaOf(int slot) {
		int area = 0;
		int first = 7;
		if (slot < 7) {
			return slot;
		}
		while (area < 6 && slot >= first + GameTables.stepCounts[area]) {
			first += GameTables.stepCounts[area];
			area++;
		}
		return area;
	}

	int mapSlot(int slot) {
		return areaOf(slot);
	}

	int getFirstStep(byte area) {
		int first = 7;
		for (int a = 0; a < area; a++) {
			first += GameTables.stepCounts[a];
		}
		return first;
	}

	int getActiveSlot() {
		return currentSlot;
	}

	byte getCurrentArea() {
		return (byte) areaOf(currentSlot);
	}

	int getSlotX(int slot) {
		return GameTables.areaX[areaOf(slot)];
	}

	int getSlotY(int slot) {
		return GameTables.areaY[areaOf(slot)];
	}

	int getPathX1(int area) {
		return GameTables.pathX1[area];
	}

	int getPathY1(int area) {
		return GameTables.pathY1[area];
	}

	int getPathX2(int area) {
		return GameTables.pathX2[area];
	}

	int getPathY2(int area) {
		return GameTables.pathY2[area];
	}

	/** The neighbour from the table if it is shown on the map, else the area stays. */
	private int neighbour(byte[] table, int area) {
		int next = table[area];
		return areaUnlocked[next] ? next : area;
	}

	int getSlotAbove(int area) {
		return neighbour(GameTables.above, area);
	}

	int getSlotBelow(int area) {
		return neighbour(GameTables.below, area);
	}

	int getSlotLeftOf(int area) {
		return neighbour(GameTables.leftOf, area);
	}

	int getSlotRightOf(int area) {
		return neighbour(GameTables.rightOf, area);
	}

	int getSlotUpLeft(int area) {
		return neighbour(GameTables.upLeft, area);
	}

	int getSlotDownRight(int area) {
		return neighbour(GameTables.downRight, area);
	}

	/** The slot before: the previous area, or the previous step of the same area. */
	int getPreviousSlot(int slot) {
		if (slot < 7) {
			return slot > 0 ? slot - 1 : 0;
		}
		return slot > getFirstStep((byte) areaOf(slot)) ? slot - 1 : slot;
	}

	/** The slot after: the next area, or the next step of the same area. */
	int getNextSlotAfter(int slot) {
		if (slot < 7) {
			return slot < 6 ? slot + 1 : 6;
		}
		int area = areaOf(slot);
		return slot < getFirstStep((byte) area) + GameTables.stepCounts[area] - 1 ? slot + 1 : slot;
	}

	int getStepCount(int area) {
		return GameTables.stepCounts[areaOf(area)];
	}

	int getStepItem(int area, int step) {
		return GameTables.stepItems[getFirstStep((byte) areaOf(area)) - 7 + step];
	}

	static int getItemEffectId(int item) {
		return GameTables.itemEffects[item];
	}

	int getSlotIcon(int step) {
		return GameTables.stageModes[getStageIndex(step)];
	}

	static int getSlotRank(int slot) {
		return ranks[slot];
	}

	boolean isSlotCleared(int slot) {
		return ranks[slot] > 0;
	}

	/** Areas as the map shows them; a step is open once its area's own event is cleared. */
	boolean isSlotUnlocked(int slot) {
		if (slot < 7) {
			return areaUnlocked[slot];
		}
		return ranks[areaOf(slot)] > 0;
	}

	static int getRequiredProgress(int slot) {
		return GameTables.requiredProgress[areaOf(slot)];
	}

	/** Stars won, in percent of all the stars (3 per slot). */
	int getCompletion() {
		int stars = 0;
		for (int i = 0; i < ranks.length; i++) {
			stars += ranks[i];
		}
		return stars * 100 / (ranks.length * 3);
	}

	int getStarCount(byte area) {
		int stars = ranks[area];
		int first = getFirstStep(area);
		for (int i = 0; i < GameTables.stepCounts[area]; i++) {
			stars += ranks[first + i];
		}
		return stars;
	}

	boolean isCompletionNoticed() {
		return completionNoticed;
	}

	void markCompletionNoticed() {
		completionNoticed = true;
	}

	/** Each step holds an item, collected when the step is cleared. */
	static int getCollectedCount() {
		int count = 0;
		for (int i = 7; i < ranks.length; i++) {
			if (ranks[i] > 0) {
				count++;
			}
		}
		return count;
	}

	int getCollectableTotal() {
		return ranks.length - 7;
	}

	/** The stage of a slot: the area's own event, or the step's. */
	int getStageIndex(int slot) {
		if (slot < 7) {
			return GameTables.areaStages[slot];
		}
		return GameTables.stepStages[slot - 7];
	}

	/** The location (area) whose track a slot's stage is raced on. */
	int getStageLocation(int slot) {
		return GameTables.stageLocations[getStageIndex(slot)];
	}

	static int getStageNameId(int stage) {
		return GameTables.modeNames[GameTables.stageModes[stage]];
	}

	/** Quick play: an area's events, its own first, then its steps. */
	int getStageCount(int area) {
		return 1 + GameTables.stepCounts[area];
	}

	int getStage(int area, int index) {
		return index == 0 ? area : getFirstStep((byte) area) + index - 1;
	}

	static int getNameTextId(int area) {
		return GameTables.areaNames[area];
	}

	static int getDescTextId(int area) {
		return GameTables.areaDescs[area];
	}

	byte[] getRoster() {
		return GameTables.roster;
	}

	byte[] getLineup() {
		return lineup;
	}

	void setLineup(byte[] ids) {
		lineup = ids;
	}

	int getModelCount() {
		return GameTables.characterTextures.length;
	}

	int getTextureId(int ch) {
		return GameTables.characterTextures[ch];
	}

	int getBodyMeshId(int ch) {
		return GameTables.bodyMeshes[ch];
	}

	int getHeadMeshId(int ch) {
		return GameTables.headMeshes[ch];
	}

	int getExtraMeshId(int ch) {
		return GameTables.extraMeshes[ch];
	}

	int getCharacterNameId(byte ch) {
		return GameTables.characterNames[ch];
	}

	/** Stat kinds: 0 top speed, 1 power, 2 speed, 3 technique, 4 stamina; at level 1. */
	static int getStat(int kind, byte ch) {
		return GameTables.characterStats[ch][kind];
	}

	int getLevel(byte ch) {
		return characterLevels[ch];
	}

	int getLevelValue(byte ch, byte level) {
		return GameTables.levelValues[ch][level];
	}

	/** A stat at the character's level, and at the highest level. */
	private int levelled(int kind, byte ch) {
		return FixedMath.mul(getLevelValue(ch, (byte) (getLevel(ch) - 1)), getStat(kind, ch));
	}

	private static int topLevelled(int kind, byte ch) {
		int[] values = GameTables.levelValues[ch];
		return FixedMath.mul(values[values.length - 1], getStat(kind, ch));
	}

	int getPower(byte ch) {
		return levelled(1, ch);
	}

	int getSpeed(byte ch) {
		return levelled(2, ch);
	}

	int getTechnique(byte ch) {
		return levelled(3, ch);
	}

	int getStamina(byte ch) {
		return levelled(4, ch);
	}

	static int getMaxPower(byte ch) {
		return topLevelled(1, ch);
	}

	static int getMaxSpeed(byte ch) {
		return topLevelled(2, ch);
	}

	static int getMaxTechnique(byte ch) {
		return topLevelled(3, ch);
	}

	static int getMaxStamina(byte ch) {
		return topLevelled(4, ch);
	}

	void setCharacter(byte ch) {
		character = ch;
	}

	static byte getDefaultCharacterId() {
		return defaultCharacter;
	}

	static void setDefaultCharacter(byte ch) {
		defaultCharacter = ch;
	}

	/** Kind 3: a career slot (it becomes the highlighted one); kind 2: a quick-play slot. */
	void setSelection(int kind, int value) {
		selectionKind = kind;
		selection = value;
		if (kind == 3) {
			currentSlot = (byte) value;
		}
	}

	void setReturnState(int state) {
		nextState = state;
	}

	int getNextState() {
		return nextState;
	}

	/** Records the stage of the chosen slot and starts its race. */
	void startStage(int slot) {
		stage = getStageIndex(slot);
		setScreen(new ActorView(this, strings, state, config), 28);
	}

	/** The race mode of the highlighted slot's stage; mode 2 (against the clock) needs no character select. */
	int getGameMode() {
		return GameTables.stageModes[getStageIndex(currentSlot)];
	}

	/** 2 after a quick-play race, 3 after a career one. */
	int getPlayMode() {
		return selectionKind;
	}

	boolean isEventPending() {
		return eventPending;
	}

	/** The map's unlock animation waits to be played. */
	boolean isScenePending() {
		return unlocks != null;
	}

	/** The selected area has an event script to play before its own event. */
	boolean hasBonusScene() {
		return currentSlot < 7 && GameTables.bonusEventIds[(currentSlot << 1) + 1] != -1;
	}

	boolean hasContinue() {
		return getCompletion() > 0;
	}

	/** The unlocks to animate; the map draws the path to the first one. */
	int[] takeUnlocks() {
		if (unlocks != null) {
			RotaryMenuScreen.focusSlot = unlocks[0];
		}
		return unlocks;
	}

	/** The result has been shown. */
	void clearUnlocks() {
		unlocks = null;
		eventPending = false;
	}

	/** All areas cleared and the ending not shown yet. */
	static boolean shouldShowEnding() {
		for (int a = 0; a < 7; a++) {
			if (ranks[a] == 0) {
				return false;
			}
		}
		return !endingShown;
	}

	void prepareEnding() {
		endingShown = true;
	}

	/** Starts the career again: no ranks, only area 0 on the map, characters at level 1. */
	void resetCareer() {
		int slots = getFirstStep((byte) 7);
		ranks = new byte[slots];
		areaUnlocked = new boolean[7];
		areaUnlocked[0] = true;
		characterLevels = new byte[getModelCount()];
		for (int i = 0; i < characterLevels.length; i++) {
			characterLevels[i] = 1;
		}
		completionNoticed = false;
		endingShown = false;
	}

	/** Writes ranks, unlocked areas, levels, default character and flags to the RecordStore "progress". */
	void saveProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(ranks);
			for (int a = 0; a < 7; a++) {
				out.writeBoolean(areaUnlocked[a]);
			}
			out.write(characterLevels);
			out.writeByte(defaultCharacter);
			out.writeBoolean(completionNoticed);
			out.writeBoolean(endingShown);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Starts from a new career and reads the saved progress over it, if there is any. */
	void loadProgress() {
		resetCareer();
		defaultCharacter = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				in.readFully(ranks);
				for (int a = 0; a < 7; a++) {
					areaUnlocked[a] = in.readBoolean();
				}
				in.readFully(characterLevels);
				defaultCharacter = in.readByte();
				completionNoticed = in.readBoolean();
				endingShown = in.readBoolean();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// ---- race ----

	/*
	 * The race's tables. A stage (GameTables.stageLocations, stageModes, stageLaps) is raced on the
	 * track of its location: track t is the level file LEVEL_RES + t. Sizes: 7 tracks, 8 modes
	 * (0 rank race, 1 speed traps, 2 timed checkpoints, 3 distance goal, 4/5 duel, 6 escort, 7 goal
	 * count), 33 stages as GameTables holds them.
	 */

	/** Terrain of each track: the index in Tables.terrainTextures of its ground image. */
	private static final byte[] trackTerrains = { 0, 0, 0, 0, 0, 0, 0 };
	/** 1 where the track is raced mirrored in x (the view is mirrored too, see getSlotMirrorX) or in z. */
	private static final byte[] trackMirrorX = { 0, 0, 0, 1, 0, 0, 0 };
	private static final byte[] trackMirrorZ = { 0, 0, 0, 0, 0, 0, 0 };
	/** Bit 1: a closed lap course; bit 2: a course from its start (kind 23) to its end (kind 24). */
	private static final byte[] trackFlags = { 1, 1, 1, 1, 2, 1, 2 };
	/** Sky colour behind each track. */
	private static final int[] trackColors = { 0x87CEEB, 0xF0C080, 0x6080C0, 0x203050, 0xE0E0F0, 0x80A060, 0x402040 };
	/** Type of each track (its scenery), which sets the traffic difficulty. */
	private static final byte[] trackTypes = { 0, 1, 2, 3, 4, 5, 6 };
	/** Difficulty tier 1..3 of each track, which sets the traffic spawn times. */
	private static final byte[] trackTiers = { 1, 1, 2, 2, 2, 3, 3 };
	/** Traffic density of each track: the spawn times are divided by it; 0 = no traffic. */
	private static final byte[] trackDensities = { 1, 2, 2, 3, 2, 3, 4 };

	/**
	 * Shapes of the track pieces (Lookup.remap gives a level file's shape ids 0..3): the points of
	 * the centre line from the piece's start, x, y, z and bank (16.16), and the box x0, z0, x1, z1
	 * around the road. 0: straight of 10 units; 1: 90 degree bend of radius 20 toward +x; 2: 45
	 * degree bend of radius 26; 3: straight of 5 units (the start).
	 */
	private static int[][][] shapePoints;
	private static int[][] shapeBounds;

	/** Half the road's width plus its verge, around the centre line. */
	private static final int ROAD_HALF_WIDTH = 3 << 16;

	/**
	 * Builds the points of the straight (bend 0) or bend pieces, every 2.5 units or 7.5 degrees, and
	 * the box of the road's edges from the piece's start to its end.
	 */
	private static void buildShapes() {
		shapePoints = new int[4][][];
		shapeBounds = new int[4][];
		int[] lengths = { 10, 0, 0, 5 };
		int[] radii = { 0, 20, 26, 0 };
		int[] bends = { 0, 90, 45, 0 };
		for (int s = 0; s < 4; s++) {
			int count = bends[s] == 0 ? lengths[s] * 2 / 5 : bends[s] * 2 / 15;
			int[][] points = new int[count][];
			int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
			for (int i = 0; i <= count; i++) {
				int x;
				int z;
				double a;
				if (bends[s] == 0) {
					a = 0.0;
					x = 0;
					z = i == count ? lengths[s] << 16 : i * 163840;
				} else {
					a = Math.toRadians(i == count ? bends[s] : i * 7.5);
					int r = radii[s] << 16;
					x = (int) (r * (1.0 - Math.cos(a)));
					z = (int) (r * Math.sin(a));
				}
				if (i < count) {
					points[i] = new int[] { x, 0, z, 0 };
				}
				// the road's edges, across the direction (sin a, cos a) of the centre line
				int nx = (int) (ROAD_HALF_WIDTH * Math.cos(a));
				int nz = (int) (-ROAD_HALF_WIDTH * Math.sin(a));
				box[0] = Math.min(box[0], Math.min(x - nx, x + nx));
				box[1] = Math.min(box[1], Math.min(z - nz, z + nz));
				box[2] = Math.max(box[2], Math.max(x - nx, x + nx));
				box[3] = Math.max(box[3], Math.max(z - nz, z + nz));
			}
			shapePoints[s] = points;
			shapeBounds[s] = box;
		}
	}

	/** The centre-line points of a piece shape, rows x, y, z, bank. */
	int[][] objectPoints(short shape) {
		if (shapePoints == null) {
			buildShapes();
		}
		return shapePoints[shape];
	}

	/** The box x0, z0, x1, z1 that a piece shape covers. */
	int[] objectBounds(short shape) {
		if (shapeBounds == null) {
			buildShapes();
		}
		return shapeBounds[shape];
	}

	/** The career or quick-play slot being raced (the selection that startStage was given). */
	int getCurrentIndex() {
		return selection;
	}

	int getSelection() {
		return selection;
	}

	/** The track of the stage being raced: the location it is raced at. */
	int currentTrack() {
		return GameTables.stageLocations[stage];
	}

	/** The race mode of a slot's stage. */
	int resolveMode(int slot) {
		return GameTables.stageModes[getStageIndex(slot)];
	}

	/** The flags of the track of a slot's stage (see trackFlags). */
	byte getFlags(int slot) {
		return trackFlags[getStageLocation(slot)];
	}

	/** The type of the track of a slot's stage. */
	int getLevelType(int slot) {
		return trackTypes[getStageLocation(slot)];
	}

	byte terrainIndex(int track) {
		return trackTerrains[track];
	}

	int mirrorX(int track) {
		return trackMirrorX[track];
	}

	int mirrorZ(int track) {
		return trackMirrorZ[track];
	}

	/** 1 when the slot's track is mirrored in x: the race view is then drawn mirrored. */
	int getSlotMirrorX(int slot) {
		return trackMirrorX[getStageLocation(slot)];
	}

	int getTrackType(int track) {
		return trackTypes[track];
	}

	int getBackgroundColor() {
		return trackColors[currentTrack()];
	}

	int getDifficultyTier() {
		return trackTiers[currentTrack()];
	}

	/** The traffic density of the track: the traffic spawn times are divided by it; 0 = none. */
	int getTrafficDensity() {
		return trackDensities[currentTrack()];
	}

	/** Laps of the stage being raced. */
	int getLapCount() {
		return GameTables.stageLaps[stage];
	}

	/**
	 * The count the race counts toward: the laps of the stage in the modes that count laps to a
	 * goal (3 distance goal, 6 escort, 7 goal count), 0 in the others.
	 */
	int getTotalLaps() {
		int mode = GameTables.stageModes[stage];
		return mode == 3 || mode == 6 || mode == 7 ? getLapCount() : 0;
	}

	/** Text id of each mode's goal, shown in the race's start panel (modes 0..7). */
	private static final short[] modeGoalTexts = { 330, 331, 332, 333, 334, 335, 336, 337 };
	/** Sound played when each mode's race starts; -1 = none. */
	private static final short[] modeJingles = { 9, 9, 11, 10, 10, 10, 9, 10 };
	/** Spawn flags each mode starts with: 1 no traffic spawns, 2 no roadside markers. */
	private static final byte[] modeStartFlags = { 0, 2, 2, 0, 0, 0, 0, 0 };

	/** The text id of a mode's goal. */
	static short getModeGoalText(int mode) {
		return modeGoalTexts[mode];
	}

	static short getModeJingle(int mode) {
		return modeJingles[mode];
	}

	int getStartFlags() {
		return modeStartFlags[GameTables.stageModes[stage]];
	}

	/**
	 * Flags of each checkpoint kind 0..24 of a level file; 0x10 marks the kinds that the race spawns
	 * itself and a checkpoint never does: the player (0), racers and opponents (1..3), the chopper
	 * (5), the traffic (7, 8), the markers (11, 20, 21).
	 */
	private static final byte[] kindFlags = {
		0x10, 0x10, 0x10, 0x10, 0, 0x10, 0, 0x10, 0x10, 0,
		0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0,
		0x10, 0x10, 0, 0, 0
	};

	int getKindFlags(byte kind) {
		return kindFlags[kind];
	}

	/** Scratch for the helpers below; the race runs on the game thread alone. */
	private static final float[] vector = new float[4];
	private static final Transform scratchTransform = new Transform();

	/** t = t * translation by (x, y, z), 16.16. */
	static void translate(Transform t, int x, int y, int z) {
		t.postTranslate(x / 65536.0F, y / 65536.0F, z / 65536.0F);
	}

	/** t = t * rotation by deg degrees (16.16) about the axis (ax, ay, az). */
	static void rotate(Transform t, int deg, int ax, int ay, int az) {
		t.postRotate(deg / 65536.0F, ax / 65536.0F, ay / 65536.0F, az / 65536.0F);
	}

	/** t = t * scale by (sx, sy, sz), 16.16. */
	static void scale(Transform t, int sx, int sy, int sz) {
		t.postScale(sx / 65536.0F, sy / 65536.0F, sz / 65536.0F);
	}

	/** Transforms p (x, y, z, w in 16.16; w 1.0 for a point, 0 for a direction) by t, in place. */
	static void transformPoint(Transform t, int[] p) {
		float[] v = vector;
		for (int i = 0; i < 4; i++) {
			v[i] = p[i] / 65536.0F;
		}
		t.transform(v);
		for (int i = 0; i < 4; i++) {
			p[i] = (int) (v[i] * 65536.0F);
		}
	}

	/** Takes p (as above) from the coordinates of the node from to those of the node to, in place. */
	static void transformPoint(Node from, Node to, int[] p) {
		from.getTransformTo(to, scratchTransform);
		transformPoint(scratchTransform, p);
	}

	/** Orients node by deg degrees (16.16) about the axis (ax, ay, 0). */
	static void setOrientation(Node node, int deg, int ax, int ay) {
		node.setOrientation(deg / 65536.0F, ax / 65536.0F, ay / 65536.0F, 0.0F);
	}

	static void setScale(Node node, float scale) {
		node.setScale(scale, scale, scale);
	}

	/** Clears all four parts of t's transform: translation, orientation, scale and matrix. */
	static void resetTransform(Transformable t) {
		t.setTranslation(0.0F, 0.0F, 0.0F);
		t.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
		t.setScale(1.0F, 1.0F, 1.0F);
		t.setTransform(null);
	}

	/**
	 * Readies a node set that is used again: its node at index goes back to the origin and every
	 * node of the set is shown.
	 */
	static void resetNodes(int index, Node[] nodes) {
		resetTransform(nodes[index]);
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null) {
				nodes[i].setRenderingEnable(true);
			}
		}
	}

	/** Takes a marker node from the body it was on, so that it can be added to another, reset and shown. */
	static void resetNode(Node node) {
		resetTransform(detach(node));
		node.setRenderingEnable(true);
	}

	/** The models of a two-model body (from index 2 on) get the 0.1 scale of the race's props. */
	static void prepareNodes(Node[] nodes) {
		for (int i = 2; i < nodes.length; i++) {
			nodes[i].setScale(0.1F, 0.1F, 0.1F);
		}
	}

	private static Node copyNode(Node node) {
		return (Node) node.duplicate();
	}

	/** Charged cars grow: scales a car's pivot (node 1) by across in x and z and by up in y. */
	static void scaleNodes(int across, int up, Node[] nodes) {
		nodes[1].setScale(across / 65536.0F, up / 65536.0F, across / 65536.0F);
	}

	/** Colour blended into a charged car's textures, by tint 1..3 (0 = none). */
	private static final int[] TINT_COLORS = { 0, 0xFFE040, 0xFF9020, 0xFF2020 };

	/** Tints every mesh below a car's root (node 0) by its charge, 0 = untinted. */
	static void tintNodes(int tint, Node[] nodes) {
		tintTree(nodes[0], tint);
	}

	private static void tintTree(Node node, int tint) {
		if (node instanceof Group) {
			Group group = (Group) node;
			for (int i = 0; i < group.getChildCount(); i++) {
				tintTree(group.getChild(i), tint);
			}
		} else if (node instanceof Mesh) {
			Texture2D texture = ((Mesh) node).getAppearance(0).getTexture(0);
			if (texture != null) {
				texture.setBlending(tint == 0 ? Texture2D.FUNC_MODULATE : Texture2D.FUNC_BLEND);
				texture.setBlendColor(TINT_COLORS[tint]);
			}
		}
	}

	/**
	 * Flags of applyFlags: 1 the meshes write no depth (the sky, drawn behind all), 2 back faces are
	 * culled, 4 a part mirrored by its piece and 0x10 one mirrored with the world (each turns the
	 * winding over, so together they cancel), 8 perspective-correct textures.
	 */
	static void applyFlags(Node node, int flags) {
		if (node instanceof Group) {
			Group group = (Group) node;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyFlags(group.getChild(i), flags);
			}
		} else if (node instanceof Mesh) {
			Appearance appearance = ((Mesh) node).getAppearance(0);
			PolygonMode polygons = appearance.getPolygonMode();
			if (polygons == null) {
				polygons = new PolygonMode();
				appearance.setPolygonMode(polygons);
			}
			if ((flags & 2) != 0) {
				polygons.setCulling(PolygonMode.CULL_BACK);
			}
			if ((flags & 0x14) != 0) {
				boolean mirrored = ((flags & 4) != 0) != ((flags & 0x10) != 0);
				polygons.setWinding(mirrored ? PolygonMode.WINDING_CW : PolygonMode.WINDING_CCW);
			}
			if ((flags & 8) != 0) {
				polygons.setPerspectiveCorrectionEnable(true);
			}
			if ((flags & 1) != 0) {
				CompositingMode compositing = appearance.getCompositingMode();
				if (compositing == null) {
					compositing = new CompositingMode();
					appearance.setCompositingMode(compositing);
				}
				compositing.setDepthWriteEnable(false);
			}
		}
	}

	/** Turns the sky (or any node) about the vertical by angle (radians, 16.16). */
	static void applyTransform(Transformable t, int angle) {
		t.setOrientation(FixedMath.toDegrees(angle) / 65536.0F, 0.0F, 1.0F, 0.0F);
	}

	/**
	 * Turns the front wheels of a car's node set by steer degrees (16.16): the groups 10 and 11
	 * of the set that buildVehicle makes.
	 */
	static void applySteering(int steer, Node[] nodes) {
		float angle = steer / 65536.0F;
		for (int i = 10; i <= 11; i++) {
			if (nodes[i] != null) {
				nodes[i].setOrientation(angle, 0.0F, 1.0F, 0.0F);
			}
		}
	}

	/**
	 * view = the camera's projection times the inverse of its transform cam, so that project can
	 * take world points to the screen.
	 */
	static void alignCamera(Camera camera, Transform cam, Transform view) {
		camera.getProjection(view);
		scratchTransform.set(cam);
		scratchTransform.invert();
		view.postMultiply(scratchTransform);
	}

	/**
	 * The screen point (out[0], out[1]) of the world point xyz (16.16) seen through view (see
	 * alignCamera) on a view of width by height pixels; out[0] is Integer.MAX_VALUE for a point
	 * behind the camera.
	 */
	static void project(int[] out, int[] xyz, int width, int height, Transform view) {
		float[] v = vector;
		v[0] = xyz[0] / 65536.0F;
		v[1] = xyz[1] / 65536.0F;
		v[2] = xyz[2] / 65536.0F;
		v[3] = 1.0F;
		view.transform(v);
		if (v[3] <= 0.0F) {
			out[0] = Integer.MAX_VALUE;
			return;
		}
		out[0] = (int) ((v[0] / v[3] + 1.0F) * width / 2);
		out[1] = (int) ((1.0F - v[1] / v[3]) * height / 2);
	}

	static void fill(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			values[i] = value;
		}
	}

	static void fillFlags(boolean[] flags, boolean value) {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = value;
		}
	}

	static void fillGrid(int[][] grid, int value) {
		for (int i = 0; i < grid.length; i++) {
			fill(grid[i], value);
		}
	}

	/*
	 * The race's vehicle types (Body.getModelType): 0..6 the characters' cars, 7 and 8 the traffic
	 * and blockers (7 the same way, 8 oncoming), 9..11 the roadblocks (the bars). Their nodes are
	 * objects of model file 6 (ModelTable): a body, its wheels and an extra part, and the shell put
	 * on the body.
	 */
	private static final short[] typeBodies = {
		0x600, 0x601, 0x602, 0x603, 0x604, 0x605, 0x606, 0x607, 0x608, 0x609, 0x60A, 0x60B };
	private static final short[] typeWheels = {
		0x60C, 0x60C, 0x60C, 0x60C, 0x60C, 0x60C, 0x60C, 0x60D, 0x60D, 0x60C, 0x60C, 0x60D };
	private static final short[] typeExtras = {
		0x60E, 0x60E, 0x60F, 0x60F, 0x60E, 0x60F, 0x60E, 0x60E, 0x60E, 0x60F, 0x60F, 0x60E };
	private static final short[] typeShells = {
		0x610, 0x611, 0x612, 0x613, 0x614, 0x615, 0x616, 0x617, 0x618, 0x619, 0x61A, 0x61B };
	/** The textures of types 7..11 (the characters' are GameTables.characterTextures). */
	private static final short[] typeTextures = { 78, 78, 77, 77, 78 };
	/** The box minX, minZ, maxX, maxZ (16.16) that a vehicle of each type covers on the road. */
	private static final int[][] typeBounds = {
		{ -22937, -45875, 22937, 45875 }, { -22937, -45875, 22937, 45875 },
		{ -22937, -45875, 22937, 45875 }, { -22937, -45875, 22937, 45875 },
		{ -22937, -45875, 22937, 45875 }, { -22937, -45875, 22937, 45875 },
		{ -22937, -45875, 22937, 45875 }, { -26214, -65536, 26214, 65536 },
		{ -29491, -98304, 29491, 98304 }, { -22937, -42598, 22937, 42598 },
		{ -22937, -42598, 22937, 42598 }, { -26214, -72089, 26214, 72089 },
	};
	/** The traffic types (Body.randomTrafficType), whose textures the race loads besides the racers'. */
	private static final int[] trafficTypes = { 7, 8 };

	/** The number of vehicle types. */
	int vehicleTypeCount() {
		return typeBodies.length;
	}

	/** The texture (image id) of a vehicle type. */
	short textureOf(int type) {
		return type < 7 ? GameTables.characterTextures[type] : typeTextures[type - 7];
	}

	int getBodyModelId(int type) {
		return typeBodies[type];
	}

	int getWheelModelId(int type) {
		return typeWheels[type];
	}

	int getExtraModelId(int type) {
		return typeExtras[type];
	}

	/** The node id of a vehicle type's shell. */
	short getShellModelId(int type) {
		return typeShells[type];
	}

	int[] getBounds(int type) {
		return typeBounds[type];
	}

	/** The vehicle types other than the racers' whose textures the race needs: the traffic's. */
	int[] getTrafficTypes() {
		return trafficTypes;
	}

	/*
	 * The vehicles' driving tables (Body.applyXxx), the same for every car but the player's speed
	 * bands: per speed band the grip (per second), acceleration and braking (units per second
	 * squared) and the player's turning rate (radians per second); the bands end at the speeds
	 * of the speed table.
	 */
	private static final int[] baseStats = { 22937, 196608 };
	private static final int[] gripTable = { 196608, 163840, 131072, 98304 };
	private static final int[] accelTable = { 262144, 196608, 131072, 78643 };
	private static final int[] brakeTable = { 655360, 655360, 589824, 524288 };
	private static final int[] steerTable = { 104857, 91750, 78643, 65536 };
	private static final int[] speedTable = { 196608, 393216, 589824, 786432 };

	/** {collision radius, rolling drag}. */
	int[] getBaseStats() {
		return baseStats;
	}

	int[] getGripTable() {
		return gripTable;
	}

	int[] getAccelTable() {
		return accelTable;
	}

	int[] getBrakeTable() {
		return brakeTable;
	}

	int[] getSteerTable() {
		return steerTable;
	}

	int[] getSpeedTable() {
		return speedTable;
	}

	/** The speed bands of the player's car: quarters of its character's top speed. */
	int[] getPlayerSpeedTable() {
		int top = getTopSpeed();
		return new int[] { top >> 2, top >> 1, top - (top >> 2), top };
	}

	/** The number of the player's speed bands. */
	int speedBandCount() {
		return speedTable.length;
	}

	/** The top speed of the player's character at its level (GameTables.characterStats). */
	private int getTopSpeed() {
		int ch = getPlayerCharacter();
		return FixedMath.mul(getLevelValue((byte) ch, (byte) (getLevel((byte) ch) - 1)), getStat(0, (byte) ch));
	}

	/** The speed the cars drive at: the player's character's top speed. */
	int getCruiseSpeed() {
		return getTopSpeed();
	}

	/** Flat out, and the player's nitro: a quarter above the cruising speed. */
	int getMaxSpeed() {
		int top = getTopSpeed();
		return top + (top >> 2);
	}

	/** The least speed of a car that does not brake: a quarter of the cruising speed. */
	int getMinSpeed() {
		return getTopSpeed() >> 2;
	}

	/** The player's character. */
	int getPlayerCharacter() {
		return character;
	}

	/*
	 * The stages' race tables, by stage (GameTables' stage order): the opponents' characters (at
	 * most three: the start grid has four places and the player takes one), the choppers (type 5,
	 * hovering ahead) and the roadblocks (the bars, type 32) with their vehicle types 9..11.
	 */
	private static final byte[][] stageRivals = {
		{ 1, 2, 3 }, {}, { 4, 5, 6 },
		{ 2, 4, 6 }, { 3 }, {}, { 5 },
		{ 1, 3, 5 }, { 2, 4, 6 }, {}, {},
		{ 4, 5, 6 }, { 1 }, { 6 }, { 1, 2, 3 }, {},
		{ 2, 3, 5 }, {}, {}, { 3, 5, 6 }, { 2 },
		{ 1, 4, 6 }, { 4 }, { 1, 5, 6 }, {}, { 3 }, {},
		{ 3, 5, 6 }, { 6 }, {}, { 2, 4, 5 }, { 5 }, {},
	};
	/** Stages with a chopper, and where along the track it starts (16.16). */
	private static final byte[] chopperStages = { 13, 22, 27, 31 };
	private static final int CHOPPER_START = 30 << 16;
	/** Stages with a roadblock, and its vehicle type. */
	private static final byte[] barStages = { 22, 26, 31 };
	private static final byte[] barTypes = { 9, 11, 10 };

	/** The traffic of each track: cars in the traffic pool, and 1 where blockers are oncoming cars. */
	private static final byte[] trackTraffic = { 3, 4, 4, 5, 4, 5, 6 };
	private static final byte[] trackOncoming = { 0, 0, 1, 0, 1, 0, 1 };
	/** The rate (16.16) at which the pursuit gauge moves on each track; 0 = the race's own. */
	private static final int[] trackGaugeRates = { 0, 0, 0, 163840, 0, 0, 0 };
	/** Where the opponents start on the grid, from the first to the last (16.16), by mode. */
	private static final int[] modeGridStarts = { 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final int[] modeGridEnds = { 262144, 327680, 0, 131072, 131072, 131072, 196608, 0 };
	/**
	 * The time (ms) from one timed checkpoint (kind 18) to the next in mode 2, by track: each level
	 * file has four.
	 */
	private static final short[][] trackGateTimes = {
		{ 9000, 12000, 12000, 12000 }, { 11000, 14000, 14000, 14000 }, { 11000, 13000, 13000, 13000 },
		{ 12000, 15000, 15000, 15000 }, { 10000, 13000, 13000, 13000 }, { 11000, 14000, 14000, 14000 },
		{ 14000, 18000, 18000, 18000 },
	};

	/** The opponents of the race: characters, levels, skills and behaviours, set by prepareOpponents. */
	private int[] opponentIds = new int[0];
	private byte[] opponentLevels = new byte[0];
	private byte[] opponentSkills = new byte[0];
	private byte[] opponentBehaviors = new byte[0];
	/** The stage and player's character the opponents were made for. */
	private int opponentStage = -1;
	private int opponentCharacter = -1;

	/**
	 * Makes the opponents of the stage: its characters, but that a character the player drives is
	 * raced by the first character that is neither the player's nor already in the race; their
	 * level is the track's tier, their skill grows with the area, and the opponent of a duel
	 * (modes 4 and 5) blocks the player.
	 */
	void prepareOpponents() {
		byte[] rivals = stageRivals[stage];
		int count = rivals.length;
		opponentIds = new int[count];
		opponentLevels = new byte[count];
		opponentSkills = new byte[count];
		opponentBehaviors = new byte[count];
		int mode = GameTables.stageModes[stage];
		int track = currentTrack();
		for (int i = 0; i < count; i++) {
			int id = rivals[i];
			if (id == character) {
				id = 0;
				while (id == character || indexOf(id, rivals) != -1) {
					id++;
				}
			}
			opponentIds[i] = id;
			opponentLevels[i] = trackTiers[track];
			opponentSkills[i] = (byte) (track / 2 + 1);
			opponentBehaviors[i] = (byte) (mode == 4 || mode == 5 ? 1 : 0);
		}
		opponentStage = stage;
		opponentCharacter = character;
	}

	/** The opponents' characters; made for the stage first if it or the player's character changed. */
	int[] getOpponentIds() {
		if (opponentStage != stage || opponentCharacter != character) {
			prepareOpponents();
		}
		return opponentIds;
	}

	byte[] getOpponentLevels() {
		getOpponentIds();
		return opponentLevels;
	}

	byte[] getOpponentSkills() {
		getOpponentIds();
		return opponentSkills;
	}

	byte[] getOpponentBehaviors() {
		getOpponentIds();
		return opponentBehaviors;
	}

	/** Where the opponents' start places begin and end along the grid. */
	int getGridStart() {
		return modeGridStarts[GameTables.stageModes[stage]];
	}

	int getGridEnd() {
		return modeGridEnds[GameTables.stageModes[stage]];
	}

	/** The stage's chopper (at most one): its variant, level, skill and start along the track. */
	int[] getChopperVariants() {
		return indexOf(stage, chopperStages) == -1 ? new int[0] : new int[] { 0 };
	}

	byte[] getChopperLevels() {
		return indexOf(stage, chopperStages) == -1 ? new byte[0] : new byte[] { trackTiers[currentTrack()] };
	}

	byte[] getChopperSkills() {
		return indexOf(stage, chopperStages) == -1 ? new byte[0] : new byte[] { 1 };
	}

	int[] getChopperPositions() {
		return indexOf(stage, chopperStages) == -1 ? new int[0] : new int[] { CHOPPER_START };
	}

	/** The stage's roadblock (at most one): its vehicle type, level and variant. */
	int[] getBarIds() {
		int i = indexOf(stage, barStages);
		return i == -1 ? new int[0] : new int[] { barTypes[i] };
	}

	byte[] getBarLevels() {
		return indexOf(stage, barStages) == -1 ? new byte[0] : new byte[] { trackTiers[currentTrack()] };
	}

	byte[] getBarVariants() {
		return indexOf(stage, barStages) == -1 ? new byte[0] : new byte[] { 0 };
	}

	/** The cars of the traffic pool on the stage's track. */
	int getTrafficCount() {
		return trackTraffic[currentTrack()];
	}

	/** Above 0 where the blockers are oncoming cars (vehicle type 8 rather than 7). */
	int getOncomingFlag() {
		return trackOncoming[currentTrack()];
	}

	/**
	 * The extra vehicles of the stage, by vehicle type: the traffic types, one of each per unit of
	 * the track's traffic density.
	 */
	byte[] extraTypes() {
		return new byte[] { 7, 8 };
	}

	byte[] extraCounts() {
		byte density = trackDensities[currentTrack()];
		return new byte[] { density, density };
	}

	/**
	 * Pursuers the race sends besides those it counts itself: in modes 3, 6 and 7 spawnOpponent keeps
	 * up to two more on the road than have been passed.
	 */
	int extraObjectCount() {
		int mode = GameTables.stageModes[stage];
		return mode == 3 || mode == 6 || mode == 7 ? 2 : 0;
	}

	/** The rate of the pursuit gauge on a track; 0 leaves the race's own. */
	int getGaugeRate(int track) {
		return trackGaugeRates[track];
	}

	/** The times (ms) between the timed checkpoints of mode 2 on the stage's track. */
	int[] getGateTimes() {
		short[] times = trackGateTimes[currentTrack()];
		int[] values = new int[times.length];
		for (int i = 0; i < times.length; i++) {
			values[i] = times[i];
		}
		return values;
	}

	/** The time (ms) of a stage's race: two minutes and half a minute a lap. */
	int getTimeLimit() {
		return 120000 + getLapCount() * 30000;
	}

	/*
	 * The rewards of each slot (GameTables' slot order: the 7 areas, then the steps): a character
	 * and the level it rises to. An area's event gives its character level 2 for a second place and
	 * level 3 for a win; a step gives one character level 2 for a win. None in trial mode.
	 */
	static final int[][] rewardCharacters = {
		{ 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 5, 5 }, { 6, 6 },
		{ 1 }, { 2 },
		{ 3 }, { 4 }, { 5 },
		{ 6 }, { 0 }, { 1 },
		{ 2 }, { 3 }, { 4 }, { 5 },
		{ 6 }, { 0 }, { 1 }, { 2 },
		{ 3 }, { 4 }, { 5 }, { 6 }, { 0 },
		{ 1 }, { 2 }, { 3 }, { 4 }, { 5 },
	};
	static final int[][] rewardLevels = {
		{ 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 3 }, { 2, 3 },
		{ 2 }, { 2 },
		{ 2 }, { 2 }, { 2 },
		{ 2 }, { 2 }, { 2 },
		{ 2 }, { 2 }, { 2 }, { 2 },
		{ 2 }, { 2 }, { 2 }, { 2 },
		{ 2 }, { 2 }, { 2 }, { 2 }, { 2 },
		{ 2 }, { 2 }, { 2 }, { 2 }, { 2 },
	};

	/** Raises a character to a level it has not reached yet; the progress is saved with the result. */
	void unlockReward(int ch, int level) {
		if (characterLevels[ch] < level) {
			characterLevels[ch] = (byte) level;
			markDirty(2);
		}
	}

	/** The sound of rewards won, played as the reward panel opens. */
	private static final int SND_REWARD = 22;

	static void showRewards(int count) {
		if (count > 0) {
			instance.playSound(SND_REWARD);
		}
	}

	/** The sprite sheet of a reward's level: the large rank badges 62..64 (frame 1 lit). */
	static int iconOf(int level) {
		return 61 + level;
	}

	/** The highest level of a reward's character, the length of its bar. */
	static byte maxLevelOf(int ch, int level) {
		return (byte) GameTables.levelValues[ch].length;
	}

	/** The level the reward's character has now, the filled part of its bar. */
	byte levelOf(int ch, int level) {
		return (byte) getLevel((byte) ch);
	}

	/** The trial check: true while the game runs in trial mode, which nothing in the game turns off. */
	boolean isDemoMode() {
		return trialMode;
	}

	boolean isSoundDisabled() {
		return !soundOn;
	}

	/** A career race (chosen on the map), not a quick-play one. */
	boolean isCareer() {
		return selectionKind == 3;
	}

	/** The slot being raced leads on into a linked sequence (Tables.links). */
	boolean hasLink() {
		return Tables.links[getCurrentIndex()] != -1;
	}

	/** Track intros (Constants.trackIntroIds) play in the career only. */
	boolean isIntroEnabled() {
		return isCareer();
	}

	/** A track's intro plays before its first race: until the slot raced has been cleared. */
	boolean isIntroPending() {
		return !isSlotCleared(getCurrentIndex());
	}

	/** The resource id of the level file of the stage's track. */
	short getLevelId() {
		return (short) (LEVEL_RES + currentTrack());
	}

	/** Level file of track t: resource LEVEL_RES + t (ResourceTable). */
	private static final int LEVEL_RES = 50;

	/** The sky of each track: its model (node id) and texture (image id); it follows the camera. */
	private static final short[] trackSkyModels = { 0x61F, 0x61F, 0x61F, 0x61F, 0x61F, 0x61F, 0x61F };
	private static final short[] trackSkyTextures = { 78, 78, 77, 78, 77, 78, 77 };

	/** The sky's model, of the stage's track. */
	int getSkyModelId() {
		return trackSkyModels[currentTrack()];
	}

	/** The sky's texture, of the stage's track. */
	int getSkyTextureId() {
		return trackSkyTextures[currentTrack()];
	}

	/**
	 * Where the light pair sits on each character's car, in the car's mount: x to either side, y
	 * (negated: downward) and z forward, 16.16.
	 */
	private static final int[] lightX = { 16384, 16384, 17039, 15729, 16384, 17694, 15073 };
	private static final int[] lightY = { -19661, -19661, -21627, -18350, -20316, -22938, -17039 };
	private static final int[] lightZ = { 39322, 39322, 42598, 36045, 40632, 45875, 34734 };

	/** The row of the light table: the player's character. */
	int getRow() {
		return character;
	}

	int getRowX(int row) {
		return lightX[row];
	}

	int getRowY(int row) {
		return lightY[row];
	}

	int getRowZ(int row) {
		return lightZ[row];
	}

	/** The model (node id) of each prop type spawned from a level's checkpoints; -1 = none. */
	private static final short[] propModels = {
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, 0x41B, 0x41B, 0x41C, 0x41C, 0x41D, 0x41E, 0x41F, 0x61C,
		-1, -1, 0x41D, 0x61D, 0x61D, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, 0x61E,
	};

	/** The model of a prop body's type. */
	int resolveModelId(int type) {
		return propModels[type];
	}

	/**
	 * The tally of a career result (state 40): saveResult starts it for the stars won, and the race
	 * screen runs it, 500 ms a step: 1 waits, 2 shows the next star (frames counted in starFrame),
	 * 3 blinks it; tallyCount and tallyShown count the stars shown, up to tallyTotal. 0 = done.
	 */
	int tallyPhase;
	int tallyTimer;
	boolean tallyBlink;
	int starFrame;
	int tallyCount;
	int tallyShown;
	int tallyTotal;

	/** A race starts again: no result, and no tally running. */
	void resetRace() {
		tallyPhase = 0;
		tallyTimer = 0;
		tallyBlink = false;
		starFrame = 0;
		tallyCount = 0;
		tallyShown = 0;
		tallyTotal = 0;
	}

	/** Music players made ready ahead by preloadMusic, by sound id. */
	private final Hashtable preloaded = new Hashtable();

	/** Makes the player of sound id ready, so that playPreloadedMusic starts it at once. */
	void preloadMusic(int id) {
		Integer key = new Integer(id);
		if (preloaded.get(key) == null) {
			try {
				Player player = Manager.createPlayer(assets.openStream(ResourceIds.RES_SOUNDS + id), "audio/x-wav");
				player.prefetch();
				preloaded.put(key, player);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Plays sound id as the music (as startMusic), with the player preloadMusic made ready if there is one. */
	void playPreloadedMusic(int id) {
		Player player = (Player) preloaded.remove(new Integer(id));
		if (player == null) {
			startMusic(id);
			return;
		}
		musicId = id;
		if (music != null) {
			music.close();
			music = null;
		}
		if (soundOn) {
			try {
				player.setLoopCount(-1);
				player.start();
				music = player;
			} catch (Exception e) {
				player.close();
			}
		} else {
			player.close();
		}
	}

	/**
	 * Puts a vehicle together from its parts; the parts the race shares (all but the shell) are
	 * copied. [0] root (placed on the track), [1] pivot (turned to the facing), [2] body, [3] shell
	 * (may be null), [4] chassis (pitch and roll), [5] rear wheels, [6] extra part (may be null),
	 * [7] mount (the light groups), [8] shadow on the ground, [9] shield (may be null), [10] and
	 * [11] the front wheels (steered), [12] the lap flag, [13] effect group with [14] its part,
	 * [15] corner part (may be null), [16] overlay group with [17] its part, [19] and [20] the head
	 * lights, [21] and [22] the tail lights, [28] the effect target. A racing vehicle (racing) has
	 * the effect and overlay groups and the effect target; traffic has none of them.
	 */
	Node[] buildVehicle(int type, Node body, Node wheels, Node shell, Node extra, Node ground, Node shield, Node flag,
			Node light, Node effectPart, Node unused, Node corner, boolean racing) {
		Node[] nodes = new Node[29];
		Group root = new Group();
		Group pivot = new Group();
		Group chassis = new Group();
		Group mount = new Group();
		root.setUserID(type);
		root.addChild(pivot);
		pivot.addChild(chassis);
		nodes[0] = root;
		nodes[1] = pivot;
		nodes[4] = chassis;
		nodes[7] = mount;
		nodes[2] = copyNode(body);
		nodes[3] = shell;
		nodes[5] = copyNode(wheels);
		nodes[6] = extra != null ? copyNode(extra) : null;
		nodes[8] = copyNode(ground);
		nodes[9] = shield != null ? copyNode(shield) : null;
		nodes[12] = copyNode(flag);
		nodes[15] = corner != null ? copyNode(corner) : null;
		for (int i = 10; i <= 11; i++) {
			Group front = new Group();
			front.addChild(copyNode(wheels));
			setTranslation(front, i == 10 ? -16384 : 16384, 0, 32768);
			nodes[i] = front;
		}
		for (int i = 19; i <= 22; i++) {
			nodes[i] = copyNode(light);
			setTranslation(nodes[i], (i & 1) != 0 ? -13107 : 13107, 9830, i < 21 ? 45875 : -45875);
			mount.addChild(nodes[i]);
		}
		if (racing) {
			Group effect = new Group();
			nodes[14] = copyNode(effectPart);
			effect.addChild(nodes[14]);
			nodes[13] = effect;
			Group overlay = new Group();
			nodes[17] = copyNode(light);
			overlay.addChild(nodes[17]);
			nodes[16] = overlay;
			nodes[28] = copyNode(effectPart);
		}
		root.addChild(nodes[8]);
		int[] parts = { 2, 3, 5, 6, 9, 10, 11, 12, 13, 15, 16, 28, 7 };
		for (int i = 0; i < parts.length; i++) {
			if (nodes[parts[i]] != null) {
				chassis.addChild(nodes[parts[i]]);
			}
		}
		return nodes;
	}

	/*
	 * The career result (state 40), which the race screen fills in after a career race: the credits
	 * won, the best rank of the slot before (bestRankBefore) and what it improved by, the next area and
	 * whether the credits pay for it (messageId 133 not yet, 135 yes, with its name in
	 * rewardName).
	 */
	int bestRankBefore;
	int improvement;
	int previousBest;
	int bonusAmount;
	/** The race's time limit (getTimeLimit) the result was raced under. */
	int timeLimit;
	int messageId = -1;
	int rewardName = -1;
	int nextUnlock = -1;
	/** 1 when the race beat the slot's best rank. */
	int newRecord;

	/**
	 * Credits won in the career: the player's race time (Body score and bonus, ms). An area is shown
	 * on the map once the credits reach its cost. To be saved with the progress.
	 */
	static int credits;

	/** The credits each area costs before a won race shows it on the map. */
	private static final int[] areaCosts = { 0, 30000, 100000, 200000, 330000, 490000, 680000 };

	void addCredits(int amount) {
		credits += amount;
		markDirty(2);
	}

	int getCredits() {
		return credits;
	}

	static int getUnlockCost(int area) {
		return areaCosts[area];
	}

	/** The next area that the map does not show yet, -1 when it shows them all. */
	int getNextUnlock() {
		for (int a = 1; a < 7; a++) {
			if (!areaUnlocked[a]) {
				return a;
			}
		}
		return -1;
	}

	/** How much of the next area's cost the credits pay, 16.16 (1.0 when all of it). */
	int getUnlockProgress() {
		int area = getNextUnlock();
		return area == -1 ? 65536 : Math.min(65536, FixedMath.div(credits, getUnlockCost(area)));
	}

	/** A 16.16 share in percent. */
	static int toPercent(int share) {
		return share * 100 >> 16;
	}

	/**
	 * A won race shows the area after the slot's on the map when the credits pay for it; the map then
	 * plays its unlock animation.
	 */
	void unlockNext(int slot) {
		int next = areaOf(slot) + 1;
		if (next < 7 && !areaUnlocked[next] && credits >= getUnlockCost(next)) {
			areaUnlocked[next] = true;
			unlocks = new int[] { next };
			eventPending = true;
			markDirty(2);
		}
	}

	/**
	 * Keeps a slot's best rank (1..3), makes it the slot whose rewards the result shows and starts
	 * the tally of the stars won.
	 */
	void saveResult(int slot, int rank) {
		activeSlot = (byte) slot;
		if (rank > ranks[slot]) {
			ranks[slot] = (byte) rank;
			markDirty(2);
		}
		tallyTotal = rank;
		tallyCount = 0;
		tallyShown = 0;
		starFrame = 0;
		tallyBlink = false;
		tallyTimer = 500;
		tallyPhase = rank > 0 ? 1 : 0;
	}

	/** The maker of the animation players of the race's effect, marker and camera-rig nodes. */
	private final TextPoolFactory effectFactory = new TextPoolFactory();

	TextPoolFactory getEffectFactory() {
		return effectFactory;
	}

	/** Text ids of the ordinal endings: st, nd, rd, th. */
	private static final short[] ORDINALS = { 338, 339, 340, 341 };

	/** Writes a place (1 = first) to out, with its ordinal ending when suffix is set. */
	void formatPlace(int place, boolean suffix, TextBuffer out) {
		out.appendInt(place);
		if (suffix) {
			int ending = place % 100 / 10 == 1 ? 3 : Math.min(place % 10, 4) - 1;
			out.append(strings.get(ORDINALS[ending < 0 ? 3 : ending]));
		}
	}

	/** The label a racer's place shows in the ranking: the name of its character; -1 none. */
	static short getRacerNameId(int ch) {
		return ch >= 0 && ch < GameTables.characterNames.length ? GameTables.characterNames[ch] : -1;
	}

	/** Covers a width by height area from the top left in argb, its alpha blended. */
	static void tintScreen(Graphics g, int argb, int width, int height) {
		int[] row = new int[width];
		for (int i = 0; i < width; i++) {
			row[i] = argb;
		}
		for (int y = 0; y < height; y++) {
			g.drawRGB(row, 0, width, 0, y, width, 1, true);
		}
	}

	/** The siren of a pursuer that the race sends. */
	private static final int SND_PURSUER = 23;

	/** A pursuer joins the race: its siren sounds. */
	void playPursuerSiren() {
		playSound(SND_PURSUER);
	}

	/*
	 * The race screen's other names for members above (renaming its calls would drop first-commit
	 * lines): each gives what the member it names gives.
	 */

	/** The stage's track, as the pursuit gauge and the render order take it (getGaugeRate, getMirrorZ). */
	int getRaceTrack() {
		return currentTrack();
	}

	/** 1 when the track is driven against the order of its points (mirrorZ): the render order turns round. */
	int getMirrorZ(int track) {
		return mirrorZ(track);
	}

	/** The model types of the opponents' pooled node sets: their characters. */
	int[] getOpponentTypes() {
		return getOpponentIds();
	}

	/** The opponents' characters (getOpponentIds), whose textures the race loads. */
	int[] opponents() {
		return getOpponentIds();
	}

	/** The model types of the rivals with pooled node sets of their own type: the roadblocks' (getBarIds). */
	int[] getRivalTypes() {
		return getBarIds();
	}

	/** The vehicle types of the stage's extra vehicles (extraTypes), for the pooled node sets. */
	byte[] getRacerTypes() {
		return extraTypes();
	}

	byte[] getRacerCounts() {
		return extraCounts();
	}

	/** Above 0 where the blockers are oncoming cars (getOncomingFlag), whose texture the race then loads. */
	int oncomingFlag() {
		return getOncomingFlag();
	}

	/** The reward rows (levels) by slot, as the result's options. */
	static final int[][] options = rewardCharacters;

	/** The rewards are locked in trial mode (isDemoMode). */
	boolean isLocked() {
		return isDemoMode();
	}

	/** The best rank of a slot (getSlotRank). */
	static int getBest(byte slot) {
		return getSlotRank(slot);
	}

	/** Saves the settings and the progress (saveData). */
	void save() {
		saveData();
	}

	/** The slot raced (getCurrentIndex), whose result is saved. */
	byte getRacedSlot() {
		return (byte) getCurrentIndex();
	}

	/** The number of the player's speed bands (slotCount). */
	int getCellCount() {
		return speedBandCount();
	}

	/** The career's credits (getCredits) when the race starts. */
	int getCoinCount() {
		return getCredits();
	}

	/** The loading needle's line (drawThickLine). */
	static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		drawThickLine(g, x1, y1, x2, y2);
	}

	/** A reward's level bar, of cells cells (drawBar). */
	void drawLevelBar(Graphics g, int x, int y, byte level, byte max, int cells, boolean highlight) {
		drawBar(g, x, y, level, max, cells, highlight);
	}

	/** The pause menu is the active screen: pausing then saves the settings (setMenuActive). */
	void setActive(boolean active) {
		setMenuActive(active);
	}

	/** The race mode of the slot raced. */
	int getModeId() {
		return resolveMode(getCurrentIndex());
	}

	/*
	 * The rest of what the race screen asks of the model.
	 */

	/** The braking of the player's car in its first speed band. */
	int getBrakeForce() {
		return brakeTable[0];
	}

	/** The traffic difficulty (Tables.difficultyRows) of each track type. */
	private static final byte[] typeDifficulties = { 2, 0, 2, 0, 1, 2, 2 };

	/** The traffic difficulty of the stage's track: 0 also runs the pursuit gauge. */
	int getDifficulty() {
		return typeDifficulties[getTrackType(currentTrack())];
	}

	/** The slot whose result was saved last (saveResult): the reward panels show its rewards. */
	byte activeSlot;

	/** The map slot that unlocking an area opens: the area's own. */
	int getUnlockItem(int area) {
		return area;
	}

	/** The name (text id) of a map slot's area. */
	static int getItemName(int slot) {
		return getNameTextId(areaOf(slot));
	}

	/** Stops the sound effects and the music. */
	void stopSounds() {
		setAudioState(3L, 0);
	}

	/** The action a pause leaves to run when the race goes on: the music plays again if it stopped. */
	static void runPendingAction() {
		instance.runAction(0);
	}

	/** Lets go of the player that preloadMusic made ready for sound id, if it was not started. */
	void releasePreloaded(int id) {
		Player player = (Player) preloaded.remove(new Integer(id));
		if (player != null) {
			player.close();
		}
	}

	/** The task of a race's load (state 28), held until the next load. */
	LoadTask createTask() {
		return new LoadTask();
	}

	/** A screen that loads is not the menu: pausing then does not save. */
	void setLoading(boolean loading) {
		setMenuActive(!loading);
	}

	/**
	 * The way back from a race, set as the race loads: after a career race the front end, loaded
	 * again, goes to the map, where the result waits to be shown; after a quick-play race it goes
	 * where the front end set (setReturnState).
	 */
	void returnToMenu() {
		if (isCareer()) {
			setReturnState(25);
			eventPending = true;
		}
	}

	/** The race is over: its sounds stop and the players made ready for it go. */
	void endSession() {
		stopSounds();
		Enumeration players = preloaded.elements();
		while (players.hasMoreElements()) {
			((Player) players.nextElement()).close();
		}
		preloaded.clear();
	}

	/** Goes to a screen (0 the front end) in one of its states. */
	void changeScreen(int screen, int first) {
		if (screen == 0) {
			setScreen(new RotaryMenuScreen(this, strings, state, config), first);
		}
	}

	/** The result is left: the career result and its tally are cleared. */
	void reset() {
		resetRace();
		bestRankBefore = 0;
		improvement = 0;
		previousBest = 0;
		bonusAmount = 0;
		timeLimit = 0;
		messageId = -1;
		rewardName = -1;
		nextUnlock = -1;
		newRecord = 0;
	}

	/** The race screen is released: its stage and opponents are forgotten. */
	/** A result of the race that ends: a grade 1 to 3 is kept as the rank of its slot. */
	void submitResult(byte grade) {
		if (grade > 0) {
			saveResult(getRacedSlot(), grade);
		}
	}

	static void clearStage() {
		instance.stage = -1;
		instance.opponentStage = -1;
	}

	/** The level file is read: what reading it left behind is collected before the next steps load more. */
	void commitLoad() {
		collectGarbage();
	}
}
