package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The state machine of the screens and the states as data (resource RES_MENUS): each state's
 * title, soft keys, layout (elements, items and texts that the screen draws), keys, menu and
 * transitions. A menu entry, a key and the back key each fire an action (the screen's onAction
 * with a step and a count) and then, when the action left the state unchanged, go to a target
 * state: -1 none, -2 back to the state that pushed this one (or else the state's back key).
 * A state's message shows for a while once the state is ready. Layout positions are percent of
 * the screen.
 */
final class ScreenState implements Constants, ResourceIds {
	private static final int MAX_STATES = 64;
	/** How long a state change takes; the new state is busy and takes no input meanwhile. */
	private static final int TRANSITION_MS = 200;

	private static final int LOCKED = 1;
	private static final int ARROWS = 2;

	private static final int ELEM = 0;
	private static final int ITEM = 1;
	private static final int TEXT = 2;
	private static final int WRAP = 3;

	int current = -1;
	int previous = -1;
	/** The slide of the next state changes: 8 from the left, 10 from the right, others none. */
	int mode = 10;

	private BaseScreen screen;
	private final StringTable strings;
	private final GameConfig config;

	private final int[] titles = new int[MAX_STATES];
	private final int[] softLeft = new int[MAX_STATES];
	private final int[] softRight = new int[MAX_STATES];
	private final int[] flags = new int[MAX_STATES];
	private final int[] messages = new int[MAX_STATES];
	private final int[] menuTop = new int[MAX_STATES];
	private final int[] cursors = new int[MAX_STATES];
	private final int[][] backs = new int[MAX_STATES][];
	private final int[][] autos = new int[MAX_STATES][];
	private final int[][] pages = new int[MAX_STATES][];
	/** {mask, action, count, target} per key. */
	private final int[][] keys = new int[MAX_STATES][];
	/** {kind, id, x, y, w, h, font or look, anchor or lines} per widget. */
	private final int[][] widgets = new int[MAX_STATES][];
	/** {id, text, action, count, target, left action, right action} per entry. */
	private final int[][] entries = new int[MAX_STATES][];

	private boolean ready = true;
	private int readyTime;
	private int autoTime;
	private int slideKind;
	private int slideTime;
	/** The row of the drawn cursor in 1/256, easing toward the cursor's row. */
	private int highlight;
	private int messageId = -1;
	private int returnState = -1;
	/** Key input is taken only while this is true; the race turns it off in some states. */
	boolean inputEnabled = true;

	/** The states of resource res: RES_MENUS for the game, RES_HUD for the race's HUD frames. */
	ScreenState(StringTable strings, GameConfig config, int res) {
		this.strings = strings;
		this.config = config;
		for (int i = 0; i < MAX_STATES; i++) {
			titles[i] = softLeft[i] = softRight[i] = messages[i] = -1;
		}
		String[] lines = GameModel.readLines(res);
		int s = 0;
		Vector[] lists = new Vector[] { new Vector(), new Vector(), new Vector() };
		for (int i = 0; i <= lines.length; i++) {
			String[] t = i < lines.length ? GameModel.split(lines[i]) : new String[] { "state" };
			String word = t[0];
			int[] v = new int[t.length - 1];
			for (int k = 0; k < v.length; k++) {
				v[k] = t[k + 1].equals("locked") ? LOCKED : t[k + 1].equals("arrows") ? ARROWS : GameModel.toInt(t[k + 1]);
			}
			if (word.equals("state")) {
				keys[s] = flatten(lists[0], 4);
				widgets[s] = flatten(lists[1], 8);
				entries[s] = flatten(lists[2], 7);
				if (v.length > 0) {
					s = v[0];
					for (int k = 1; k < v.length; k++) {
						flags[s] |= v[k];
					}
				}
			} else if (word.equals("config")) {
				config.panelColor = v[0];
				config.textColor = v[1];
				config.highlightColor = v[2];
				config.dimColor = v[3];
			} else if (word.equals("title")) {
				titles[s] = v[0];
			} else if (word.equals("soft")) {
				softLeft[s] = v[0];
				softRight[s] = v[1];
			} else if (word.equals("message")) {
				messages[s] = v[0];
			} else if (word.equals("back")) {
				backs[s] = v;
			} else if (word.equals("auto")) {
				autos[s] = v;
			} else if (word.equals("pages")) {
				pages[s] = v;
			} else if (word.equals("menu")) {
				menuTop[s] = v[0];
			} else if (word.equals("key")) {
				lists[0].addElement(v);
			} else if (word.equals("entry")) {
				int[] e = new int[] { v[0], v[1], v[2], v[3], v[4], -1, -1 };
				System.arraycopy(v, 5, e, 5, v.length - 5);
				lists[2].addElement(e);
			} else {
				int kind = word.equals("elem") ? ELEM : word.equals("item") ? ITEM : word.equals("text") ? TEXT : WRAP;
				int[] w = new int[8];
				w[0] = kind;
				System.arraycopy(v, 0, w, 1, v.length);
				if (kind == TEXT) {
					// text slot x y font anchor: the font and anchor go to the last two places
					w[6] = v[3];
					w[7] = v[4];
					w[4] = 0;
					w[5] = 0;
				}
				lists[1].addElement(w);
			}
		}
	}

	/** The rows of a list one after another, null for none; the list is emptied. */
	private static int[] flatten(Vector list, int width) {
		if (list.isEmpty()) {
			return null;
		}
		int[] out = new int[list.size() * width];
		for (int i = 0; i < list.size(); i++) {
			System.arraycopy(list.elementAt(i), 0, out, i * width, width);
		}
		list.removeAllElements();
		return out;
	}

	void setScreen(BaseScreen screen) {
		this.screen = screen;
	}

	void setState(int s) {
		if (current >= 0) {
			screen.onExitState(current);
		}
		previous = current;
		current = s;
		returnState = -1;
		ready = false;
		readyTime = TRANSITION_MS;
		slideKind = mode;
		slideTime = TRANSITION_MS;
		autoTime = 0;
		messageId = -1;
		highlight = getRow(cursors[s]) << 8;
		if (pages[s] != null) {
			GameModel.page = 0;
		}
		screen.clearInput();
		screen.onEnterState(s);
	}

	/** Goes to a state that target -2 leaves again for the state before it. */
	void pushState(int s) {
		setState(s);
		returnState = previous;
	}

	/** The menu of a state (its own id), or -1 when it has none. */
	int getMenuOf(int s) {
		return entries[s] != null ? s : -1;
	}

	int getMenu() {
		return getMenuOf(current);
	}

	int getCursor(int menu) {
		return cursors[menu];
	}

	/** Puts the cursor of a menu on an entry; the drawn cursor jumps there. */
	void select(int menu, int item) {
		cursors[menu] = item;
		if (menu == current) {
			highlight = getRow(item) << 8;
		}
	}

	/** Moves the cursor of the current menu; the drawn cursor glides there. */
	void setCursor(int item) {
		cursors[current] = item;
	}

	int getTitleId(int s) {
		return titles[s];
	}

	/** The number of help pages of the current state. */
	int getPageCount() {
		return pages[current] == null ? 0 : pages[current][1];
	}

	/** The text of the current help page. */
	int getPageText() {
		return pages[current][0] + GameModel.page;
	}

	/** Slides the current state's layout in: 8 from the left, 10 from the right. */
	void playSlide(int kind) {
		slideKind = kind;
		slideTime = TRANSITION_MS;
	}

	/** True while a state change runs. */
	boolean isBusy() {
		return !ready;
	}

	/** True when no state change and no slide runs. */
	boolean isIdle() {
		return ready && slideTime <= 0;
	}

	/** True while the state takes no input: a locked state or a state change. */
	boolean isLocked() {
		return (flags[current] & LOCKED) != 0 || !ready;
	}

	boolean hasArrows() {
		return (flags[current] & ARROWS) != 0;
	}

	/** True when (x, y) lies on the title bar's previous (left) or next (right) arrow. */
	boolean isInArrow(int x, int y, boolean next) {
		GameModel model = GameModel.getInstance();
		int w = model.getScreenWidth() / 5;
		return y >= 0 && y < barHeight() && (next ? x >= model.getScreenWidth() - w : x >= 0 && x < w);
	}

	void hideMessage() {
		messageId = -1;
	}

	void update(int dt) {
		int s = current;
		if (!ready) {
			readyTime -= dt;
			if (readyTime <= 0) {
				ready = true;
				screen.onStateReady(s);
				if (current == s && messages[s] >= 0) {
					messageId = messages[s];
					screen.showMessage();
				}
			}
		} else if (autos[s] != null) {
			autoTime += dt;
			if (autoTime >= autos[s][0]) {
				autoTime = 0;
				fire(autos[s][1], autos[s][2], autos[s][3]);
			}
		}
		if (slideTime > 0) {
			slideTime -= dt;
		}
		if (entries[current] != null) {
			highlight += ((getRow(cursors[current]) << 8) - highlight) / 2;
		}
	}

	void handleInput(int type, int[] data) {
		if (isLocked() || !inputEnabled) {
			return;
		}
		if (type == 0) {
			keyPressed(data[1]);
		} else if (data[0] == 2 && screen.getSoftKey(current) == -2) {
			int bar = barHeight();
			GameModel model = GameModel.getInstance();
			int w = model.getScreenWidth();
			if (data[2] >= model.getScreenHeight() - bar) {
				keyPressed(data[1] < w / 3 ? KEY_SOFT_LEFT : data[1] >= w - w / 3 ? KEY_SOFT_RIGHT : 0);
			}
		}
	}

	private void keyPressed(int k) {
		int s = current;
		if (k == 0) {
			return;
		}
		int[] b = keys[s];
		for (int i = 0; b != null && i < b.length; i += 4) {
			if ((k & b[i]) != 0) {
				fire(b[i + 1], b[i + 2], b[i + 3]);
				return;
			}
		}
		int[] e = entries[s];
		if (e != null) {
			int c = cursors[s] * 7;
			if ((k & (KEY_UP | KEY_DOWN)) != 0) {
				moveCursor((k & KEY_UP) != 0 ? -1 : 1);
				return;
			}
			if ((k & KEY_LEFT) != 0 && e[c + 5] >= 0) {
				fire(e[c + 5], 0, -1);
				return;
			}
			if ((k & KEY_RIGHT) != 0 && e[c + 6] >= 0) {
				fire(e[c + 6], 0, -1);
				return;
			}
			if ((k & (KEY_FIRE | KEY_SOFT_LEFT)) != 0) {
				if (screen.getItemState(e[c]) != -1) {
					fire(e[c + 2], e[c + 3], e[c + 4]);
				}
				return;
			}
		}
		if ((k & KEY_SOFT_RIGHT) != 0 && backs[s] != null) {
			fire(backs[s][0], backs[s][1], backs[s][2]);
		}
	}

	/** Runs an action, then goes to the target when the action left the state as it was. */
	private void fire(int action, int count, int target) {
		int s = current;
		if (action >= 0) {
			screen.onAction(action, (short) count);
		}
		if (target == -1 || current != s || !ready) {
			return;
		}
		if (target != -2) {
			setState(target);
		} else if (returnState != -1) {
			setState(returnState);
		} else if (backs[s] != null) {
			fire(backs[s][0], backs[s][1], backs[s][2]);
		}
	}

	/** Moves the cursor to the next enabled entry in a direction, round the end of the menu. */
	private void moveCursor(int dir) {
		int[] e = entries[current];
		int n = e.length / 7;
		int c = cursors[current];
		for (int i = 0; i < n; i++) {
			c = (c + dir + n) % n;
			if (screen.isItemEnabled(e[c * 7])) {
				break;
			}
		}
		setCursor(c);
	}

	/** The drawn row of an entry: the number of enabled entries before it. */
	private int getRow(int entry) {
		int[] e = entries[current];
		int row = 0;
		for (int i = 0; e != null && i < entry && i < e.length / 7; i++) {
			if (screen.isItemEnabled(e[i * 7])) {
				row++;
			}
		}
		return row;
	}

	private int barHeight() {
		return strings.getFontHeight(1) + 4;
	}

	/**
	 * Draws the current state within the area (x, y, w, h): the layout, which a full screen that is
	 * an overlay leaves out, then the title, the menu, the soft keys and the message that it has.
	 */
	void draw(Graphics g, int x, int y, int w, int h, boolean full) {
		int s = current;
		BaseScreen sc = screen;
		int shift = slideTime <= 0 ? 0 : slideKind == 10 ? w * slideTime / TRANSITION_MS : slideKind == 8 ? -w * slideTime / TRANSITION_MS : 0;
		if (!full || !sc.isOverlay()) {
			drawLayout(g, widgets[s], x, y, w, h, shift);
		}
		int bar = barHeight();
		if (titles[s] >= 0) {
			g.setColor(config.textColor);
			strings.drawBuffer(sc.getText(3), 2, x + (w >> 1) + shift, y + 2, Graphics.HCENTER | Graphics.TOP);
		}
		if (hasArrows()) {
			g.setColor(config.highlightColor);
			drawArrow(g, x + w / 10, y + (bar >> 1), 3, bar >> 2);
			drawArrow(g, x + w - w / 10, y + (bar >> 1), 4, bar >> 2);
		}
		if (entries[s] != null) {
			drawMenu(g, x + shift, y, w, h, sc.getItemStyle(s));
		}
		if (sc.getSoftKey(s) == -2) {
			g.setColor(config.textColor);
			if (softLeft[s] >= 0) {
				strings.drawBuffer(sc.getText(softLeft[s]), 1, x + 2, y + h - bar + 2, Graphics.LEFT | Graphics.TOP);
			}
			if (softRight[s] >= 0) {
				strings.drawBuffer(sc.getText(softRight[s]), 1, x + w - 2, y + h - bar + 2, Graphics.RIGHT | Graphics.TOP);
			}
		}
		if (messageId >= 0 && sc.isMessageVisible()) {
			g.setColor(config.panelColor);
			g.fillRect(x + w / 10, y + (h - bar * 2 >> 1), w - w / 5, bar * 2);
			g.setColor(config.textColor);
			strings.drawBuffer(strings.get(messageId), 1, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** Draws the layout of state s, a frame over the race, within the area (x, y, w, h). */
	void drawFrame(Graphics g, int s, int x, int y, int w, int h, int time, boolean full) {
		drawLayout(g, widgets[s], x, y, w, h, 0);
	}

	private void drawLayout(Graphics g, int[] l, int x, int y, int w, int h, int shift) {
		for (int i = 0; l != null && i < l.length; i += 8) {
			int wx = screen.adjustX(x + w * l[i + 2] / 100);
			int wy = screen.adjustY(y + h * l[i + 3] / 100);
			switch (l[i]) {
			case ELEM:
				screen.drawElement(g, l[i + 1], wx, wy);
				break;
			case ITEM: {
				int r = wx + w * l[i + 4] / 100;
				int b = wy + h * l[i + 5] / 100;
				if (l[i + 6] != 0) {
					g.setColor(config.highlightColor);
					drawArrow(g, wx + r >> 1, wy + b >> 1, l[i + 6], Math.min(r - wx, b - wy) >> 2);
				}
				screen.drawItem(g, l[i + 1], wx, wy, r, b, true);
				break;
			}
			case TEXT:
				g.setColor(config.textColor);
				strings.drawBuffer(screen.getText(l[i + 1]), l[i + 6], wx + shift, wy, l[i + 7]);
				break;
			default:
				g.setColor(config.textColor);
				int lines = strings.wrapText(screen.getText(l[i + 1]), l[i + 6], w * l[i + 4] / 100);
				strings.drawWrapped(l[i + 6], wx + shift, wy, Graphics.LEFT | Graphics.TOP, 0, Math.min(lines, l[i + 5]));
				break;
			}
		}
	}

	private void drawMenu(Graphics g, int x, int y, int w, int h, int style) {
		int s = current;
		int[] e = entries[s];
		int n = e.length / 7;
		int rowH = strings.getFontHeight(1) + 6;
		int top = y + h * menuTop[s] / 100;
		int left = x + (w >> 3);
		int right = x + w - (w >> 3);
		if (style == -3) {
			g.setColor(config.panelColor);
			g.fillRect(left - 2, top - 2, right - left + 4, getRow(n) * rowH + 4);
		}
		if (style != -5) {
			g.setColor(config.highlightColor);
			g.fillRect(left, top + highlight * rowH / 256, right - left, rowH);
		}
		int row = 0;
		for (int i = 0; i < n; i++) {
			int c = i * 7;
			if (!screen.isItemEnabled(e[c])) {
				continue;
			}
			int t = top + row * rowH;
			g.setColor(screen.getItemState(e[c]) == -1 ? config.dimColor : config.textColor);
			strings.drawBuffer(screen.getText(e[c + 1]), 1, left + right >> 1, t + 3, Graphics.HCENTER | Graphics.TOP);
			if (i < 3 && (e[c + 5] >= 0 || e[c + 6] >= 0)) {
				g.setColor(config.textColor);
				drawArrow(g, left + (rowH >> 1), t + (rowH >> 1), 3, rowH >> 2);
				drawArrow(g, right - (rowH >> 1), t + (rowH >> 1), 4, rowH >> 2);
				screen.drawItem(g, 0x1c + i, left, t, left + rowH, t + rowH, true);
				screen.drawItem(g, 0x19 + i, right - rowH, t, right, t + rowH, true);
			}
			if (i < 7) {
				screen.drawItem(g, 8 + i, left, t, right, t + rowH, true);
			}
			row++;
		}
	}

	/** A triangle pointing 1 up, 2 down, 3 left or 4 right, of half size r around (cx, cy). */
	private static void drawArrow(Graphics g, int cx, int cy, int look, int r) {
		switch (look) {
		case 1:
			g.fillTriangle(cx - r, cy + r, cx + r, cy + r, cx, cy - r);
			break;
		case 2:
			g.fillTriangle(cx - r, cy - r, cx + r, cy - r, cx, cy + r);
			break;
		case 3:
			g.fillTriangle(cx + r, cy - r, cx + r, cy + r, cx - r, cy);
			break;
		default:
			g.fillTriangle(cx - r, cy - r, cx - r, cy + r, cx + r, cy);
			break;
		}
	}
}
