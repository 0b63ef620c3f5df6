package unnamed;

/**
 * Maps the raw ids of a level file to the ids the race uses: raw 0..24 are checkpoint kinds
 * 0..24, raw 25..28 the track piece shapes 0..3 (GameModel.objectPoints and objectBounds), raw
 * 29..31 the piece nodes 1029, 1030 and 1049 of model file 4.
 */
final class Lookup {
	static final short[] remap = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
		10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
		20, 21, 22, 23, 24,
		0, 1, 2, 3,
		1029, 1030, 1049
	};
}
