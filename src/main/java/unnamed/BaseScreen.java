package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. GameModel runs the current screen (update, paint, input, pause) and the
 * ScreenState calls the hooks of its states, menus and layouts on it.
 */
abstract class BaseScreen {
	/** Model number of the handset; 0 is a generic device. */
	static int deviceId;

	final GameModel model;
	final StringTable strings;
	final ScreenState state;
	final GameConfig config;
	final Sfx sfx;

	BaseScreen(GameModel model, StringTable strings, ScreenState state, GameConfig config) {
		this.model = model;
		this.strings = strings;
		this.state = state;
		this.config = config;
		this.sfx = new Sfx(model);
	}

	/** True when (x, y) lies on the previous-arrow of the title bar, shown by states with arrows. */
	static boolean isPrevArrowTouched(int x, int y) {
		ScreenState state = GameModel.getInstance().state;
		return state.hasArrows() && state.isInArrow(x, y, false);
	}

	/** True when (x, y) lies on the next-arrow of the title bar, shown by states with arrows. */
	static boolean isNextArrowTouched(int x, int y) {
		ScreenState state = GameModel.getInstance().state;
		return state.hasArrows() && state.isInArrow(x, y, true);
	}

	// Run by GameModel.

	abstract void update(int ticks);

	abstract void paint(Graphics g);

	abstract void handleInput(int type, int[] data);

	abstract void onPause();

	abstract void onResume();

	/** Called when the screen starts, before its first state: loading begins again. */
	abstract void resetLoading();

	/** Called when GameModel leaves the screen; the screen frees what it loaded. */
	abstract void release();

	/** Called each tick when the state machine is idle. */
	abstract void onIdle();

	// Run by ScreenState.

	abstract void onEnterState(int state);

	abstract void onExitState(int state);

	abstract void onStateReady(int state);

	abstract void onAction(int step, short count);

	abstract void handlePacket(int opcode, PacketReader reader);

	abstract void clearInput();

	abstract TextBuffer getText(int id);

	abstract TextBuffer appendText(int id, TextBuffer buffer);

	abstract void drawItem(Graphics g, int item, int left, int top, int right, int bottom, boolean touchable);

	abstract void drawElement(Graphics g, int element, int x, int y);

	/** The frame style of a state: -1 no panel, -3 a panel behind the menu, -5 busy (no cursor). */
	abstract int getItemStyle(int state);

	/** -1 shows a menu entry as locked: it is drawn dim and confirming it does nothing. */
	abstract int getItemState(int entry);

	/** False hides a menu entry and the cursor skips it. */
	abstract boolean isItemEnabled(int entry);

	/** -2 draws the state's soft keys; any other value draws none. */
	abstract int getSoftKey(int state);

	/** True while the screen takes key input itself: the state's menu and keys are not used. */
	abstract boolean isModal();

	/** True while the screen draws over the layout: only the menu and the soft keys are drawn. */
	abstract boolean isOverlay();

	abstract boolean isMessageVisible();

	/** Shows the state's message for a while. */
	abstract void showMessage();

	abstract int adjustX(int x);

	abstract int adjustY(int y);
}
