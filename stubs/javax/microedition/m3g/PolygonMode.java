// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: attribute bookkeeping only.
package javax.microedition.m3g;

/** Which faces of a mesh are drawn, their winding and perspective correction. */
public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int WINDING_CCW = 168;
	public static final int WINDING_CW = 169;

	private int culling = CULL_BACK;
	private int winding = WINDING_CCW;
	private boolean perspectiveCorrection;

	public void setCulling(int mode) {
		culling = mode;
	}

	public void setWinding(int mode) {
		winding = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}
}
