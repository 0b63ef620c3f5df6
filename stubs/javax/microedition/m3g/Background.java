// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: Graphics3D.render clears with it.
package javax.microedition.m3g;

/** The colour and clearing that render(World) applies to the viewport. */
public class Background extends Object3D {
	private int color;
	private boolean colorClear = true;
	private boolean depthClear = true;

	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public boolean isColorClearEnabled() {
		return colorClear;
	}

	public void setDepthClearEnable(boolean enable) {
		depthClear = enable;
	}
}
