package unnamed;

/**
 * The career's fixed tables: the 7 areas of the world map, the steps (events) inside each area, the
 * stages raced in them, the step items and the characters. Slots 0..6 are the areas; the steps
 * follow from slot 7 on, area 0's first (see GameModel.getFirstStep).
 */
final class GameTables {

	/**
	 * Three per area a: [3a] and [3a + 1] are the tweens played on area a in phase 7 of the unlock
	 * animation (after area a is cleared), [3a + 2] the map marker sprite drawn on area a once area
	 * a + 1 is unlocked. -1 = none.
	 */
	static final int[] slotSprites = {
		68, 69, 15,
		68, 69, 15,
		68, 69, 15,
		68, 69, 15,
		68, 69, 15,
		68, 69, 15,
		68, -1, 15,
	};

	/**
	 * Two per area a: [2a + 1] the event script sent before the area's own event is played (state
	 * 26), -1 = none; [2a] is not read by the front end and holds -1.
	 */
	static final int[] bonusEventIds = {
		-1, 33,
		-1, -1,
		-1, 34,
		-1, -1,
		-1, 35,
		-1, -1,
		-1, 36,
	};

	// ---- areas 0..6 ----

	/** Map position of each area, in pixels from the centre of the map picture. */
	static final short[] areaX = { -80, 0, 70, 10, -70, 0, 80 };
	static final short[] areaY = { 100, 70, 30, -10, -40, -90, -120 };

	/** The two bend points of the path from area a to area a + 1. */
	static final short[] pathX1 = { -40, 35, 40, -30, -35, 40, 80 };
	static final short[] pathY1 = { 100, 70, 30, -10, -40, -90, -120 };
	static final short[] pathX2 = { -40, 35, 40, -30, -35, 40, 80 };
	static final short[] pathY2 = { 70, 30, -10, -40, -90, -120, -120 };

	/** The nearest area in each direction on the map; the area itself where there is none. */
	static final byte[] above = { 4, 3, 5, 5, 4, 5, 6 };
	static final byte[] below = { 0, 1, 2, 1, 1, 3, 3 };
	static final byte[] leftOf = { 0, 0, 3, 4, 4, 4, 5 };
	static final byte[] rightOf = { 1, 2, 2, 2, 3, 6, 6 };
	static final byte[] upLeft = { 0, 4, 3, 5, 4, 5, 6 };
	static final byte[] downRight = { 0, 1, 2, 2, 3, 3, 6 };

	/** Steps (events besides the area's own) of each area, 1..5. */
	static final byte[] stepCounts = { 2, 3, 3, 4, 4, 5, 5 };

	/** Completion (percent of all stars) an area needs before its events can be played. */
	static final byte[] requiredProgress = { 0, 3, 10, 20, 32, 45, 60 };

	/** Text ids: the area's name (also the quick-play area labels) and its description. */
	static final short[] areaNames = { 279, 280, 281, 282, 283, 284, 285 };
	static final short[] areaDescs = { 300, 301, 302, 303, 304, 305, 306 };

	/** The stage of each area's own event. */
	static final byte[] areaStages = { 0, 3, 7, 11, 16, 21, 27 };

	// ---- steps, area 0's first ----

	/** The item won by clearing each step. */
	static final byte[] stepItems = {
		0, 1,
		0, 2, 1,
		3, 0, 2,
		1, 4, 0, 3,
		2, 0, 4, 1,
		3, 1, 0, 2, 4,
		4, 2, 3, 1, 0,
	};

	/** The stage of each step. */
	static final byte[] stepStages = {
		1, 2,
		4, 5, 6,
		8, 9, 10,
		12, 13, 14, 15,
		17, 18, 19, 20,
		22, 23, 24, 25, 26,
		28, 29, 30, 31, 32,
	};

	/** Tween id of each item, played when the item appears in the unlock animation. */
	static final short[] itemEffects = { 70, 71, 72, 73, 74 };

	// ---- stages ----

	/** Location (area whose track is raced), race mode, laps and opponents of each stage. */
	static final byte[] stageLocations = {
		0, 0, 0,
		1, 1, 1, 1,
		2, 2, 2, 2,
		3, 3, 3, 3, 3,
		4, 4, 4, 4, 4,
		5, 5, 5, 5, 5, 5,
		6, 6, 6, 6, 6, 6,
	};
	static final byte[] stageModes = {
		0, 2, 1,
		0, 3, 2, 4,
		0, 1, 7, 2,
		0, 4, 3, 1, 2,
		0, 7, 2, 1, 4,
		0, 3, 1, 2, 4, 7,
		0, 4, 2, 1, 3, 6,
	};
	static final byte[] stageLaps = {
		2, 1, 2,
		2, 1, 1, 2,
		3, 2, 1, 1,
		3, 2, 1, 2, 1,
		3, 1, 1, 2, 2,
		3, 1, 2, 1, 2, 1,
		3, 2, 1, 2, 1, 1,
	};
	static final byte[] stageOpponents = {
		3, 0, 3,
		3, 1, 0, 1,
		4, 4, 0, 0,
		4, 1, 1, 4, 0,
		5, 0, 0, 5, 1,
		5, 1, 5, 0, 1, 0,
		6, 1, 0, 6, 1, 0,
	};

	/** Text id of each race mode's name (modes 0..7), which names the stages raced in it. */
	static final short[] modeNames = { 310, 311, 312, 313, 314, 314, 315, 316 };

	// ---- characters ----

	/** The selectable characters, in line-up order. */
	static final byte[] roster = { 0, 1, 2, 3, 4, 5, 6 };

	/** Texture (image id) and model node ids of each character; -1 = no extra node. */
	static final short[] characterTextures = { 80, 81, 82, 83, 84, 85, 86 };
	static final short[] bodyMeshes = { 0x500, 0x503, 0x506, 0x509, 0x50c, 0x50f, 0x512 };
	static final short[] headMeshes = { 0x501, 0x504, 0x507, 0x50a, 0x50d, 0x510, 0x513 };
	static final short[] extraMeshes = { 0x502, -1, 0x508, -1, 0x50e, -1, 0x514 };
	static final short[] characterNames = { 320, 321, 322, 323, 324, 325, 326 };

	/**
	 * Stats of each character at level 1: top speed (16.16, shown >> 12 with its unit), power,
	 * speed, technique and stamina (0..100).
	 */
	static final int[][] characterStats = {
		{ 737280, 60, 55, 50, 60 },
		{ 761856, 50, 65, 45, 55 },
		{ 712704, 70, 45, 55, 65 },
		{ 786432, 45, 70, 60, 40 },
		{ 696320, 65, 50, 70, 50 },
		{ 745472, 55, 60, 65, 45 },
		{ 811008, 40, 75, 40, 70 },
	};

	/** Multiplier (16.16) of each character's stats at levels 1, 2 and 3. */
	static final int[][] levelValues = {
		{ 65536, 72089, 78643 },
		{ 65536, 72089, 78643 },
		{ 65536, 70778, 76021 },
		{ 65536, 72089, 78643 },
		{ 65536, 73400, 81264 },
		{ 65536, 72089, 78643 },
		{ 65536, 70778, 76021 },
	};
}
