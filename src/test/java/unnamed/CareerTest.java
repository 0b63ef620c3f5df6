package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The career front end: RotaryMenuScreen as GameModel creates and drives it, fed with keys. */
public class CareerTest {
	private Game game;
	private GameModel gm;
	private Image canvas;

	/** A started game with no saved data; the test sets the progress before the screen loads. */
	@Before
	public void start() throws Exception {
		game = TestDevice.newGame();
		gm = new GameModel(game);
		canvas = Image.createImage(gm.getWidth(), gm.getHeight());
	}

	private RotaryMenuScreen screen() {
		return (RotaryMenuScreen) gm.screen;
	}

	/** Runs ticks until the state is reached and ready, answering the first start's questions with fire. */
	private void runUntil(int target) {
		for (int i = 0; i < 3000 && gm.state.current != target; i++) {
			if (gm.state.current <= 1 && gm.state.isIdle()) {
				gm.keyPressed(Canvas.KEY_NUM5);
			}
			tick();
		}
		assertEquals(target, gm.state.current);
		settle();
	}

	private void key(int code) {
		gm.keyPressed(code);
		settle();
	}

	/** Lets a state change (200 ms) finish. */
	private void settle() {
		for (int i = 0; i < 10; i++) {
			tick();
		}
	}

	/** A tick of the loop and the paint after it. */
	private void tick() {
		gm.tick(30);
		gm.paint(canvas.getGraphics());
	}

	/** From the main menu's first entry (start the career) to the world map. */
	private void toMap() {
		runUntil(gm.hasContinue() ? 7 : 9);
		key(Canvas.KEY_NUM5);
		runUntil(25);
	}

	@Test
	public void mapCursorMovesAmongAreasAndLockedAreas() {
		GameModel.ranks[0] = 3;
		GameModel.areaUnlocked[1] = true;
		GameModel.areaUnlocked[2] = true;
		toMap();
		assertEquals(" : 3/9", screen().getText(46).toString());
		key(Canvas.KEY_NUM6);
		assertEquals(1, gm.getActiveSlot());
		// above area 1 lies area 3, which is not on the map yet
		key(Canvas.KEY_NUM2);
		assertEquals(1, gm.getActiveSlot());
		key(Canvas.KEY_NUM6);
		assertEquals(2, gm.getActiveSlot());
		assertEquals("Forest is closed: 90% to go.", screen().getText(25).toString());
		assertEquals("0/26", screen().getText(49).toString());
		// a closed area does not open
		key(Canvas.KEY_NUM5);
		assertEquals(25, gm.state.current);
	}

	@Test
	public void ringOpensAndClosesAndBonusEventGoesToCharacterSelect() {
		GameModel.ranks[0] = 3;
		GameModel.ranks[7] = 3;
		GameModel.ranks[8] = 3;
		GameModel.ranks[1] = 1;
		GameModel.areaUnlocked[1] = true;
		GameModel.areaUnlocked[2] = true;
		toMap();
		// area 0 is cleared: confirm opens its steps' ring on the first step
		key(Canvas.KEY_NUM5);
		assertEquals(27, gm.state.current);
		assertEquals(7, gm.getActiveSlot());
		key(-7);
		runUntil(25);
		assertEquals(0, gm.getActiveSlot());
		// area 2 (10% reached) plays its event script first
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
		assertEquals(26, gm.state.current);
		runUntil(22);
		assertEquals(2, gm.selection);
		assertEquals(25, gm.getNextState());
	}

	@Test
	public void unlockAnimationMovesToTheNextArea() {
		// what a race that cleared area 0 leaves: its rank, area 1 open and to be shown
		GameModel.ranks[0] = 2;
		GameModel.areaUnlocked[1] = true;
		gm.unlocks = new int[] { 1 };
		gm.eventPending = true;
		gm.setSelection(3, 0);
		gm.setReturnState(25);
		runUntil(25);
		runUntil(15);
		assertEquals(1, gm.getActiveSlot());
		assertEquals(1, gm.selectedSlot);
		assertEquals(-1, RotaryMenuScreen.focusSlot);
		assertFalse(gm.isEventPending());
		assertNull(gm.takeUnlocks());
	}

	@Test
	public void lastAreasRingStopsAtItsLastStep() {
		for (int a = 0; a < 7; a++) {
			GameModel.ranks[a] = 1;
			GameModel.areaUnlocked[a] = true;
		}
		toMap();
		for (int i = 0; i < 6; i++) {
			key(Canvas.KEY_NUM3);
		}
		assertEquals(6, gm.getActiveSlot());
		key(Canvas.KEY_NUM5);
		assertEquals(28, gm.getActiveSlot());
		for (int i = 0; i < 5; i++) {
			key(Canvas.KEY_NUM6);
		}
		assertEquals(32, gm.getActiveSlot());
	}

	@Test
	public void characterSelectHandsTheStageToStartStage() {
		GameModel.ranks[0] = 1;
		toMap();
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
		assertEquals(23, gm.state.current);
		// the line-up starts on its last character
		key(Canvas.KEY_NUM5);
		assertEquals(6, gm.character);
		assertEquals(8, gm.selection);
		assertEquals(2, gm.stage);
	}

	@Test
	public void characterSelectAfterQuickPlayShowsTheLineUp() {
		runUntil(9);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		runUntil(11);
		// back in the front end as after a race: a new screen, viewMode still 2 from quick play
		gm.setScreen(new RotaryMenuScreen(gm, gm.strings, gm.state, gm.config), 6);
		runUntil(9);
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
		runUntil(25);
		key(Canvas.KEY_NUM5);
		runUntil(22);
		assertEquals(3, gm.viewMode);
	}

	@Test
	public void stepAgainstTheClockSkipsCharacterSelect() {
		GameModel.ranks[0] = 1;
		GameModel.setDefaultCharacter((byte) 3);
		toMap();
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		assertEquals(3, gm.character);
		assertEquals(7, gm.selection);
		assertEquals(1, gm.stage);
	}

	@Test
	public void quickPlayPicksAreaStageAndCharacter() {
		GameModel.ranks[0] = 3;
		GameModel.ranks[7] = 2;
		GameModel.areaUnlocked[1] = true;
		runUntil(7);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		runUntil(11);
		key(Canvas.KEY_NUM6);
		assertEquals("Desert", screen().getText(38).toString());
		assertEquals("Race", screen().getText(39).toString());
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals(2, gm.getPlayMode());
		assertEquals(11, gm.getNextState());
		assertEquals(1, gm.selection);
		assertEquals(3, gm.stage);
		assertEquals(0, gm.character);
	}

	@Test
	public void progressIsSavedAndReadBack() {
		GameModel.ranks[0] = 2;
		GameModel.ranks[8] = 3;
		GameModel.areaUnlocked[1] = true;
		GameModel.setDefaultCharacter((byte) 4);
		gm.markCompletionNoticed();
		gm.saveData();
		gm = new GameModel(game);
		assertEquals(2, GameModel.getSlotRank(0));
		assertEquals(3, GameModel.getSlotRank(8));
		assertTrue(gm.isSlotUnlocked(1));
		assertFalse(gm.isSlotUnlocked(2));
		assertEquals(4, GameModel.getDefaultCharacterId());
		assertTrue(gm.isCompletionNoticed());
		assertEquals(5, gm.getCompletion());
		// a new career (main menu, state 17) starts over and is saved so
		runUntil(7);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		runUntil(17);
		key(Canvas.KEY_NUM5);
		gm = new GameModel(game);
		assertEquals(0, GameModel.getSlotRank(0));
		assertFalse(gm.isSlotUnlocked(1));
		assertEquals(4, GameModel.getDefaultCharacterId());
	}

	@Test
	public void trialEndsInsteadOfTheEnding() {
		for (int a = 0; a < 7; a++) {
			GameModel.ranks[a] = 1;
		}
		toMap();
		key(-7);
		assertEquals(8, gm.state.current);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals(8, gm.state.current);
		screen().onAction(24, (short) 0);
		assertEquals(18, gm.state.current);
		// the end of the trial: the career starts over on the map
		runUntil(18);
		key(Canvas.KEY_NUM5);
		assertEquals(25, gm.state.current);
		assertEquals(0, GameModel.getSlotRank(0));
		for (int a = 0; a < 7; a++) {
			GameModel.ranks[a] = 1;
		}
		GameModel.trialMode = false;
		try {
			key(-7);
			// the menu's cursor stayed on the ending
			key(Canvas.KEY_NUM5);
			assertEquals(16, gm.state.current);
			assertFalse(GameModel.shouldShowEnding());
		} finally {
			GameModel.trialMode = true;
		}
	}
}
