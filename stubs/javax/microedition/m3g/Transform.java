// Stand-in for the JSR-184 (M3G) renderer, which no registry serves: real 4x4 matrix arithmetic.
package javax.microedition.m3g;

/** A 4x4 matrix, stored row by row, applied to column vectors. */
public class Transform {
	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public Transform(Transform transform) {
		set(transform);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1f : 0f;
		}
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void set(float[] matrix) {
		// An array shorter than 16 gives ArrayIndexOutOfBoundsException from arraycopy in this
		// stub, unlike M3G, which throws IllegalArgumentException.
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** this = this * transform */
	public void postMultiply(Transform transform) {
		mul(m, transform.m);
	}

	public void postScale(float sx, float sy, float sz) {
		for (int r = 0; r < 4; r++) {
			m[r * 4] *= sx;
			m[r * 4 + 1] *= sy;
			m[r * 4 + 2] *= sz;
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		for (int r = 0; r < 4; r++) {
			m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
		}
	}

	/** Rotation by angle degrees about the axis (ax, ay, az), counter-clockwise looking down the axis. */
	public void postRotate(float angle, float ax, float ay, float az) {
		mul(m, rotation(angle, ax, ay, az));
	}

	public void invert() {
		float[] a = m;
		float[] inv = new float[16];
		inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
		inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
		inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
		inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
		inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
		inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
		inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
		inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
		inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
		inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
		inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
		inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
		inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
		inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
		inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
		inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
		float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
		if (det == 0f) {
			throw new ArithmeticException("singular transform");
		}
		for (int i = 0; i < 16; i++) {
			m[i] = inv[i] / det;
		}
	}

	/** Multiplies each 4-element vector (x, y, z, w) of the array by this matrix, in place. */
	public void transform(float[] vectors) {
		// Trailing elements that do not fill a 4-element vector are left untouched in this stub,
		// unlike M3G, which throws IllegalArgumentException when the array length is not a
		// multiple of 4.
		for (int v = 0; v + 3 < vectors.length; v += 4) {
			float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
			for (int r = 0; r < 4; r++) {
				vectors[v + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
			}
		}
	}

	/** a = a * b */
	static void mul(float[] a, float[] b) {
		float[] row = new float[4];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				row[c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
			}
			System.arraycopy(row, 0, a, r * 4, 4);
		}
	}

	static float[] rotation(float angle, float ax, float ay, float az) {
		float[] r = new float[16];
		r[15] = 1f;
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero-length axis with a non-zero angle gives the identity in this stub, unlike M3G,
		// which throws IllegalArgumentException for it.
		if (angle == 0f || len == 0f) {
			r[0] = r[5] = r[10] = 1f;
			return r;
		}
		ax /= len;
		ay /= len;
		az /= len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
		r[0] = t * ax * ax + c;
		r[1] = t * ax * ay - s * az;
		r[2] = t * ax * az + s * ay;
		r[4] = t * ax * ay + s * az;
		r[5] = t * ay * ay + c;
		r[6] = t * ay * az - s * ax;
		r[8] = t * ax * az - s * ay;
		r[9] = t * ay * az + s * ax;
		r[10] = t * az * az + c;
		return r;
	}
}
