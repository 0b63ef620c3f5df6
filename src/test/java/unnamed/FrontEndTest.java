package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The front end as GameModel runs RotaryMenuScreen: start, first boot, menus, options, settings. */
public class FrontEndTest {
	private Game game;
	private GameModel model;
	private Image screen;

	@Before
	public void setUp() throws Exception {
		game = TestDevice.newGame();
	}

	private void start() {
		model = new GameModel(game);
		screen = Image.createImage(model.getWidth(), model.getHeight());
	}

	/** A start after the first one (settings saved), run to the main menu without Continue. */
	private void startAtMainMenu() {
		start();
		model.saveData();
		start();
		runUntil(9);
		run(300);
	}

	/** Runs the loop for ms milliseconds, painting after each tick as the canvas does. */
	private void run(int ms) {
		for (int t = 0; t < ms; t += 30) {
			model.tick(30);
			model.paint(screen.getGraphics());
		}
	}

	private void press(int gameAction) {
		model.keyPressed(model.getKeyCode(gameAction));
		run(300);
	}

	/** Taps on row n of the current menu, whose rows start at top percent of the screen. */
	private void tapRow(int top, int n) {
		int rowHeight = model.strings.getFontHeight(1) + 6;
		int y = model.getHeight() * top / 100 + n * rowHeight + rowHeight / 2;
		model.pointerPressed(model.getWidth() / 2, y);
		model.pointerReleased(model.getWidth() / 2, y);
		run(300);
	}

	private int state() {
		return model.state.current;
	}

	/** Runs until the state is reached, recording the states passed; fails after 10 seconds. */
	private String runUntil(int target) {
		StringBuffer passed = new StringBuffer().append(state());
		for (int t = 0; state() != target; t += 30) {
			assertTrue("stuck in state " + state(), t < 10000);
			int before = state();
			run(30);
			if (state() != before) {
				passed.append(' ').append(state());
			}
		}
		return passed.toString();
	}

	@Test
	public void startLoadsThenShowsTheMainMenu() {
		start();
		model.saveData();
		start();
		assertEquals("2 5 9", runUntil(9));
		// loading again on the same screen runs all its steps once more
		model.screen.resetLoading();
		model.state.setState(5);
		assertEquals("5 9", runUntil(9));
		// a picture whose file is missing is not found, and the cache keeps no entry for it
		assertNull(model.getAssets().getImage2D(9));
	}

	@Test
	public void firstBootAsksLanguageThenSound() {
		start();
		assertEquals(0, state());
		run(300);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(1, state());
		assertEquals("Ton einschalten?", model.getTitleText(1).toString());
		press(Canvas.FIRE);
		assertTrue(GameModel.soundOn);
		assertEquals("2 5 9", runUntil(9));
	}

	@Test
	public void menusMoveAndConfirmByKeyAndByTap() {
		startAtMainMenu();
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		assertEquals(2, model.state.getCursor(9));
		press(Canvas.FIRE);
		assertEquals(10, state());
		model.keyPressed(-7);
		assertEquals("10 20 9", runUntil(9));
		run(300);
		tapRow(22, 3);
		assertEquals(3, model.state.getCursor(9));
		assertEquals(9, state());
		tapRow(22, 3);
		assertEquals(3, state());
		press(Canvas.RIGHT);
		assertEquals(1, GameModel.page);
	}

	@Test
	public void optionsToggleSoundVibrationAndLanguage() {
		startAtMainMenu();
		model.state.setState(10);
		run(300);
		press(Canvas.RIGHT);
		assertTrue(GameModel.soundOn);
		press(Canvas.LEFT);
		assertFalse(GameModel.soundOn);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertTrue(GameModel.isVibrationOn());
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(12, state());
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertEquals(10, state());
		assertEquals("Langue: Français", model.screen.getText(21).toString());
	}

	@Test
	public void settingsAreSavedAndReadBack() {
		start();
		model.setSoundEnabled(true);
		model.setVibration(true);
		model.setLanguage((short) 1);
		model.state.setState(10);
		run(300);
		for (int i = 0; i < 3; i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		GameModel.soundOn = false;
		start();
		assertEquals(2, state());
		assertTrue(GameModel.soundOn);
		assertTrue(GameModel.isVibrationOn());
		assertEquals("Hauptmenü", model.getTitleText(9).toString());
	}

	@Test
	public void anEventScriptPlaysThroughTheScreenAndEnds() {
		startAtMainMenu();
		model.state.setState(24);
		run(1500);
		assertEquals(24, state());
		assertEquals("24 15", runUntil(15));
		run(300);
		// OK fires action 24: the game runs in trial mode, so the trial's end shows instead of the map
		press(Canvas.FIRE);
		assertEquals(18, state());
	}
}
