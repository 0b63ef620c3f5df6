// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: it keeps the projection only.
package javax.microedition.m3g;

/** A camera node; the stand-in draws no geometry, so it only records its projection. */
public class Camera extends Node {
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	/** As in M3G, a new camera has a generic identity projection. */
	private int projection = GENERIC;
	private float[] params = new float[4];

	void copied() {
		super.copied();
		params = params.clone();
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far) {
		set(PARALLEL, fovy, aspectRatio, near, far);
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		set(PERSPECTIVE, fovy, aspectRatio, near, far);
	}

	/**
	 * The projection type; transform, when given, gets the projection matrix as M3G defines it
	 * (for a perspective, with h = tan(fovy / 2) and w = aspectRatio * h).
	 */
	public int getProjection(Transform transform) {
		if (transform != null) {
			float[] p = new float[16];
			float near = params[2];
			float far = params[3];
			float d = far - near;
			if (projection == PERSPECTIVE) {
				float h = (float) Math.tan(Math.toRadians(params[0]) / 2);
				float w = params[1] * h;
				p[0] = 1f / w;
				p[5] = 1f / h;
				p[10] = -(near + far) / d;
				p[11] = -2f * near * far / d;
				p[14] = -1f;
			} else if (projection == PARALLEL) {
				float h = params[0];
				float w = params[1] * h;
				p[0] = 2f / w;
				p[5] = 2f / h;
				p[10] = -2f / d;
				p[11] = -(near + far) / d;
				p[15] = 1f;
			} else {
				p[0] = p[5] = p[10] = p[15] = 1f;
			}
			transform.set(p);
		}
		return projection;
	}

	private void set(int projection, float fovy, float aspectRatio, float near, float far) {
		this.projection = projection;
		params[0] = fovy;
		params[1] = aspectRatio;
		params[2] = near;
		params[3] = far;
	}
}
