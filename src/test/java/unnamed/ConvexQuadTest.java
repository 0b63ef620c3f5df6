/*
 * Checks ConvexQuad.intersects on axis-aligned boxes lying flat in the XZ plane: boxes that
 * overlap intersect, and boxes apart along Z do not.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConvexQuadTest {
	// Corners in the order setupSpriteMatrix gives them, in whole units
	private static ConvexQuad box(int minX, int minZ, int maxX, int maxZ) {
		ConvexQuad quad = new ConvexQuad();
		// Shifting by 16 scales each whole unit by 65536 for setVertex, and y stays 0 for every
		// corner.
		quad.setVertex(0, new int[] { minX << 16, 0, maxZ << 16 });
		quad.setVertex(1, new int[] { maxX << 16, 0, maxZ << 16 });
		quad.setVertex(2, new int[] { maxX << 16, 0, minZ << 16 });
		quad.setVertex(3, new int[] { minX << 16, 0, minZ << 16 });
		return quad;
	}

	@Test
	public void overlappingQuadsIntersect() {
		assertTrue(ConvexQuad.intersects(box(0, 0, 2, 2), box(1, 1, 3, 3)));
	}

	@Test
	public void separateQuadsDoNotIntersect() {
		// Both boxes share X 0..2, but their Z spans 0..2 and 3..5 leave a one-unit gap.
		assertFalse(ConvexQuad.intersects(box(0, 0, 2, 2), box(0, 3, 2, 5)));
	}
}
