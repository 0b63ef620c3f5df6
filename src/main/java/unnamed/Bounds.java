package unnamed;

/**
 * The x/z box of one level piece in world coordinates (16.16), inclusive at both ends: loadLevel
 * fills it from the piece's transformed corners, and findRegion finds the piece holding a point.
 */
final class Bounds {
	int minX;
	int minZ;
	int maxX;
	int maxZ;
}
