// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: it keeps the projection only.
package javax.microedition.m3g;

/** A camera node; the stand-in draws no geometry, so it only records its projection. */
public class Camera extends Node {
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	private int projection;
	private float[] params = new float[4];

	void copied() {
		super.copied();
		params = (float[]) params.clone();
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far) {
		set(PARALLEL, fovy, aspectRatio, near, far);
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		set(PERSPECTIVE, fovy, aspectRatio, near, far);
	}

	private void set(int projection, float fovy, float aspectRatio, float near, float far) {
		this.projection = projection;
		params[0] = fovy;
		params[1] = aspectRatio;
		params[2] = near;
		params[3] = far;
	}
}
