package unnamed;

/** The race's fixed tables. */
final class Tables {
	/**
	 * One row per difficulty 0..2: lateral offset of spawned traffic and the random spread taken
	 * off it toward the centre, then pit speed, span (16.16) and boost time (ms).
	 */
	static final int[][] difficultyRows = {
		{58982, 39321, 65536, 65536, 3000},
		{58982, 26214, 98304, 65536, 2500},
		{58982, 13107, 131072, 65536, 2000}
	};

	/** Ground image of each terrain type 0..6 (GameModel.terrainIndex), all the blank image 77. */
	static final int[] terrainTextures = {77, 77, 77, 77, 77, 77, 77};

	/** Linked sequence of each stage 0..32 (GameModel.getCurrentIndex), -1 = none. */
	static final int[] links = {
		-1, -1, -1,
		-1, -1, -1, -1,
		-1, -1, -1, -1,
		-1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1
	};

	/** Sound played for each stage's linked sequence (state 41; GameModel.getCurrentLevel). */
	static final int[] levelSounds = {
		12, 12, 12,
		12, 12, 12, 12,
		12, 12, 12, 12,
		12, 12, 12, 12, 12,
		12, 12, 12, 12, 12,
		12, 12, 12, 12, 12, 12,
		12, 12, 12, 12, 12, 12
	};
}
