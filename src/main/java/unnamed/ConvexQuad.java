/*
 * Stores four integer 3D vertices and tests two quads for overlap in the x/z plane, ignoring y.
 * For each edge of either quad, intersects has FixedMath.edgeNormal build a normal into static
 * scratch arrays. It then asks FixedMath.sideOf where the other quad lies relative to that edge.
 */
package unnamed;

final class ConvexQuad {
    private int[][] vertices;

    private static int[] axisScratch = new int[2];
    private static int[] projectionScratch = new int[2];

    public ConvexQuad() {
        vertices = new int[4][3];
    }

    /**
     * index must be 0 to 3 and coords must hold at least three values; the values are copied into
     * the quad's own array.
     */
    public final void setVertex(int index, int[] coords) {
        vertices[index][0] = coords[0]; //x
        vertices[index][1] = coords[1]; //y
        vertices[index][2] = coords[2]; //z
    }

    // Separating-axis test on the x/z plane using each edge of both quads
    public static boolean intersects(ConvexQuad a, ConvexQuad b) {
        int[] vector = axisScratch;
        int[] proj = projectionScratch;
        int[][] va = a.vertices;
        int[][] vb = b.vertices;
        int ia = 0;
        // ka trails ia by one with wraparound, so edges run 3→0, 0→1, 1→2, 2→3.
        int ka = va.length - 1;
        while (ia < va.length) {
            int[] vi = va[ia];
            int[] vk = va[ka];
            vector[0] = vi[0] - vk[0];
            vector[1] = vi[2] - vk[2];
            FixedMath.edgeNormal(vector, proj);
            // The edge vector has already been consumed by edgeNormal, so the same array is reused
            // to carry the edge's current vertex (x, z) into sideOf.
            vector[0] = vi[0];
            vector[1] = vi[2];
            // A result of 1 is treated as a separating edge, which ends the test with no overlap.
            if (FixedMath.sideOf(vb, proj, vector) == 1) {
                return false;
            }
            ia++;
            ka = ia - 1 < 0 ? va.length - 1 : ia - 1;
        }
        int ib = 0;
        int kb = vb.length - 1;
        while (ib < vb.length) {
            int[] vi = vb[ib];
            int[] vk = vb[kb];
            vector[0] = vi[0] - vk[0];
            vector[1] = vi[2] - vk[2];
            FixedMath.edgeNormal(vector, proj);
            vector[0] = vi[0];
            vector[1] = vi[2];
            if (FixedMath.sideOf(va, proj, vector) == 1) {
                return false;
            }
            // This matches the first loop's trailing index written directly: ib 0,1,2,3 pairs with
            // kb 3,0,1,2.
            kb = ib;
            ib++;
        }
        // Reached only when none of the eight edges separated the quads.
        return true;
    }
}
