// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: real transform bookkeeping.
package javax.microedition.m3g;

/**
 * An object with translation T, orientation R, scale S and a generic matrix M; its composite
 * transform is T R S M.
 */
public abstract class Transformable extends Object3D {
	private float[] translation = new float[3];
	private float[] orientation = new float[4];
	private float[] scale = { 1f, 1f, 1f };
	private Transform matrix = new Transform();

	void copied() {
		super.copied();
		translation = translation.clone();
		orientation = orientation.clone();
		scale = scale.clone();
		matrix = new Transform(matrix);
	}

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	/** Orientation as a rotation of angle degrees about the axis (ax, ay, az). */
	public void setOrientation(float angle, float ax, float ay, float az) {
		orientation[0] = angle;
		orientation[1] = ax;
		orientation[2] = ay;
		orientation[3] = az;
	}

	public void getOrientation(float[] angleAxis) {
		System.arraycopy(orientation, 0, angleAxis, 0, 4);
	}

	public void setScale(float sx, float sy, float sz) {
		scale[0] = sx;
		scale[1] = sy;
		scale[2] = sz;
	}

	public void getScale(float[] xyz) {
		System.arraycopy(scale, 0, xyz, 0, 3);
	}

	/** Sets the generic matrix M; null sets the identity. */
	public void setTransform(Transform transform) {
		if (transform == null) {
			matrix.setIdentity();
		} else {
			matrix.set(transform);
		}
	}

	public void getTransform(Transform transform) {
		transform.set(matrix);
	}

	public void getCompositeTransform(Transform transform) {
		transform.setIdentity();
		transform.postTranslate(translation[0], translation[1], translation[2]);
		transform.postRotate(orientation[0], orientation[1], orientation[2], orientation[3]);
		transform.postScale(scale[0], scale[1], scale[2]);
		transform.postMultiply(matrix);
	}
}
