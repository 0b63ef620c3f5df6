// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: attribute bookkeeping only.
package javax.microedition.m3g;

/** How a mesh or sprite is blended and depth-tested. */
public class CompositingMode extends Object3D {
	public static final int REPLACE = 68;

	private int blending = REPLACE;
	private boolean depthTest = true;
	private boolean depthWrite = true;

	public void setBlending(int mode) {
		blending = mode;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWrite = enable;
	}
}
