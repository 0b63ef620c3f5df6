package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The race screen: ActorView as GameModel's startStage creates it, driven through the loop with keys. */
public class RaceTest {
	private GameModel gm;
	private Image canvas;
	private ActorView view;

	private void tick() {
		gm.tick(30);
		gm.paint(canvas.getGraphics());
	}

	/** Runs ticks, pressing the key every 40 ticks of the race, until the state is reached. */
	private void runUntil(int target, int hold) {
		for (int i = 0; i < 4000 && gm.state.current != target; i++) {
			if (hold != 0 && i % 40 == 0 && gm.state.current == 32) {
				gm.keyPressed(hold);
			}
			tick();
		}
		assertEquals(target, gm.state.current);
		for (int i = 0; i < 10; i++) {
			tick();
		}
	}

	private void key(int code) {
		gm.keyPressed(code);
		for (int i = 0; i < 10; i++) {
			tick();
		}
	}

	/** From a new game through the map and character select to the loaded race, started by fire. */
	@Before
	public void startRace() throws Exception {
		gm = new GameModel(TestDevice.newGame());
		canvas = Image.createImage(gm.getWidth(), gm.getHeight());
		GameModel.ranks[0] = 1;
		for (int i = 0; i < 3000 && gm.state.current != (gm.hasContinue() ? 7 : 9); i++) {
			if (gm.state.current <= 1 && gm.state.isIdle()) {
				gm.keyPressed(Canvas.KEY_NUM5);
			}
			tick();
		}
		runUntil(gm.state.current, 0);
		key(Canvas.KEY_NUM5);
		runUntil(25, 0);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		view = (ActorView) gm.screen;
		for (int i = 0; i < 600; i++) {
			tick();
		}
		key(Canvas.KEY_NUM5);
		runUntil(32, 0);
	}

	private Object get(String name) throws Exception {
		Field f = ActorView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	private void set(String name, Object value) throws Exception {
		Field f = ActorView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(view, value);
	}

	private Object call(String name) throws Exception {
		Method m = ActorView.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(view);
	}

	private int outcome(int mode) throws Exception {
		ActorView.mode = mode;
		return ((Byte) call("resolveOutcome")).intValue();
	}

	@Test
	public void raceRunsToItsResultAndBackToTheFrontEnd() throws Exception {
		// nitro (up) through the race until it ends and its result shows, then the rewards
		runUntil(40, Canvas.KEY_NUM2);
		assertEquals("First place!", view.getText(34).toString());
		// the finish takes the rivals off the road, and each row of the rankings keeps its racer
		Body[] rows = (Body[]) get("carsByRank");
		for (int i = 0; i < rows.length; i++) {
			assertTrue(GameModel.getRacerNameId(rows[i].getLane()) != -1);
		}
		// the last row stands behind the winner, who drives on past the line: a pass is added to a
		// moving car's depth, and the gap is negative
		int pass = ((Integer) get("endDistance") - (Integer) get("baseOffset")) >> 14;
		Body me = (Body) get("playerCar");
		assertTrue((rows[0].getDepth() >> 14) + (rows[0].getSpeed() > 0 ? pass : 0) < (me.getDepth() >> 14) + pass);
		key(Canvas.KEY_NUM5);
		assertEquals(39, gm.state.current);
		// no rewards in trial mode
		assertEquals(1, gm.getLevel((byte) 2));
		// fire goes on, back to the front end, which loads again and shows its menu
		key(Canvas.KEY_NUM5);
		assertTrue(gm.screen instanceof RotaryMenuScreen);
		for (int i = 0; i < 3000 && gm.state.current == 6; i++) {
			tick();
		}
		assertTrue(gm.state.current != 6);
	}

	@Test
	public void retryRacesAgainAndBackLeavesForTheFrontEnd() {
		runUntil(40, Canvas.KEY_NUM2);
		key(-6);
		runUntil(32, 0);
		runUntil(40, Canvas.KEY_NUM2);
		key(-7);
		assertTrue(gm.screen instanceof RotaryMenuScreen);
	}

	@Test
	public void aWinOutOfTrialRaisesTheStepsCharacter() {
		GameModel.trialMode = false;
		try {
			runUntil(40, Canvas.KEY_NUM2);
			key(Canvas.KEY_NUM5);
			assertEquals(39, gm.state.current);
			assertEquals(2, gm.getLevel((byte) 2));
		} finally {
			GameModel.trialMode = true;
		}
	}

	@Test
	public void pauseStopsTheRaceAndContinueGoesBackToIt() {
		gm.hideNotify();
		assertEquals(43, gm.state.current);
		assertEquals("Pause", view.getText(3).toString());
		for (int i = 0; i < 10; i++) {
			tick();
		}
		key(Canvas.KEY_NUM5);
		assertEquals(32, gm.state.current);
		// the left soft key pauses too
		key(-6);
		assertEquals(43, gm.state.current);
	}

	/** Pauses the race and leaves it for the map by tapping "Back to the map": the first tap selects it, the second picks it. */
	private void quitToMap() {
		gm.hideNotify();
		for (int i = 0; i < 10; i++) {
			tick();
		}
		int x = gm.getWidth() / 2;
		int y = gm.getHeight() * 35 / 100 + (gm.strings.getFontHeight(1) + 6) * 3 / 2;
		for (int i = 0; i < 2; i++) {
			gm.pointerPressed(x, y);
			tick();
			gm.pointerReleased(x, y);
			for (int t = 0; t < 10; t++) {
				tick();
			}
		}
		assertTrue(gm.screen instanceof RotaryMenuScreen);
		runUntil(25, 0);
	}

	@Test
	public void quitGoesBackToTheMapWhereARankRaceWonByItsPlaceOpensTheNextArea() {
		quitToMap();
		// area 0's own event, not won yet: a rank race (mode 0)
		GameModel.ranks[0] = 0;
		key(Canvas.KEY_NUM5);
		runUntil(22, 0);
		key(Canvas.KEY_NUM5);
		view = (ActorView) gm.screen;
		assertEquals(0, ActorView.mode);
		for (int i = 0; i < 600; i++) {
			tick();
		}
		key(Canvas.KEY_NUM5);
		runUntil(40, Canvas.KEY_NUM2);
		assertEquals("First place!", view.getText(34).toString());
		// the win's credits open area 1: the map plays the unlock and then says so (15)
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		runUntil(15, 0);
		assertEquals(3, GameModel.getSlotRank(0));
		assertTrue(gm.isSlotUnlocked(1));
	}

	@Test
	public void touchAreasSteerBrakeAndPause() throws Exception {
		Body player = (Body) get("playerCar");
		int w = gm.getWidth();
		int h = gm.getHeight();
		int lateral = player.getLateral();
		gm.pointerPressed(5, h * 3 / 4);
		runUntil(32, 0);
		assertTrue(player.getLateral() < lateral);
		gm.pointerReleased(5, h * 3 / 4);
		tick();
		int speed = player.getSpeed();
		gm.pointerPressed(w / 2, h * 9 / 10);
		for (int i = 0; i < 20; i++) {
			tick();
		}
		assertTrue(player.getSpeed() < speed);
		gm.pointerReleased(w / 2, h * 9 / 10);
		tick();
		gm.pointerPressed(w - 3, h * 15 / 100);
		tick();
		assertEquals(43, gm.state.current);
	}

	/** Leaves the race for the map, starts a slot's race as character select hands it on, and runs it to its result. */
	private String race(int slot) {
		quitToMap();
		gm.setSelection(3, slot);
		gm.startStage(slot);
		view = (ActorView) gm.screen;
		for (int i = 0; i < 600; i++) {
			tick();
		}
		key(Canvas.KEY_NUM5);
		runUntil(40, Canvas.KEY_NUM2);
		return view.getText(34).toString();
	}

	@Test
	public void aGoalCountRaceEndsOnceItsLapsAreDone() throws Exception {
		// mode 7: the laps are counted, then the targets leave the road
		assertEquals("Goal reached", race(13));
		// the line does not finish a racer in the goal modes, so each of its laps counts
		assertFalse(((Body) get("playerCar")).isFinished());
	}

	@Test
	public void anEscortEndsOnceTheEscortedCarsHaveLeftTheRoad() throws Exception {
		// mode 6: after its laps the escorted cars leave, and the race ends won
		assertEquals("First place!", race(32));
		assertEquals("Escort complete!", get("labelNone").toString());
	}

	@Test
	public void aDuelIsWonOverBothLegs() {
		// mode 4, then mode 5 for the second leg
		assertEquals("First place!", race(11));
	}

	@Test
	public void nearbyCarTableCountsEachCarOnceUpToEight() throws Exception {
		call("reset");
		Body[] units = (Body[]) get("units");
		view.addEntity(units[1]);
		view.addEntity(units[2]);
		assertEquals(2, view.getEntityCount());
		// an unknown car leaves the table as it is
		view.removeEntity(units[3]);
		assertEquals(2, view.getEntityCount());
		view.removeEntity(units[1]);
		assertEquals(1, view.getEntityCount());
		assertEquals(units[2], view.getEntities()[1]);
		// each car met while the table is empty is a first contact, which starts the action camera
		view.removeEntity(units[2]);
		set("sequenceActive", Boolean.FALSE);
		view.addEntity(units[2]);
		assertTrue(view.isActionRunning());
		for (int i = 3; i < 12; i++) {
			view.addEntity(units[i]);
		}
		assertEquals(8, view.getEntityCount());
	}

	@Test
	public void heldSteeringCountsOnlyWithoutItsOpposite() throws Exception {
		set("pressedFlags", Integer.valueOf(1));
		assertTrue(view.isFlagSet(1));
		assertFalse(view.isFlagSet(2));
		set("pressedFlags", Integer.valueOf(3));
		assertFalse(view.isFlagSet(1));
		assertFalse(view.isFlagSet(2));
	}

	@Test
	public void outcomeIsGradedByEachModesRule() throws Exception {
		Body player = (Body) get("playerCar");
		player.setRank(1);
		assertEquals(2, outcome(0));
		player.setRank(3);
		assertEquals(-1, outcome(0));
		ActorView.scores = new int[] {5, 3, 5, 7};
		assertEquals(2, outcome(1));
		boolean[] gates = new boolean[3];
		set("gatesPassed", gates);
		assertEquals(-1, outcome(2));
		gates[gates.length - 1] = true;
		assertEquals(3, outcome(2));
		set("distance", Integer.valueOf(gm.getLapCount()));
		assertEquals(3, outcome(3));
		set("firstLegWon", Boolean.TRUE);
		set("secondLegWon", Boolean.FALSE);
		assertEquals(-1, outcome(4));
		set("secondLegWon", Boolean.TRUE);
		assertEquals(3, outcome(5));
		set("autoPlay", Boolean.TRUE);
		assertEquals(3, outcome(6));
		assertEquals(3, outcome(7));
		// a failed player has no result in any mode
		player.failFlag = true;
		assertEquals(-1, outcome(7));
	}
}
