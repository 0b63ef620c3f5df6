package unnamed;

/**
 * 2D affine transform in 16.16: x' = m00*x + m01*y + m02, y' = m10*x + m11*y + m12. Each call
 * multiplies its step on the right, so the last step given is applied to a point first.
 */
final class InputState {
	int m00 = 65536;
	int m01;
	int m02;
	int m10;
	int m11 = 65536;
	int m12;

	/** Back to identity. */
	public final void reset() {
		m00 = m11 = 65536;
		m01 = m02 = m10 = m12 = 0;
	}

	public final void translate(int x, int y) {
		m02 += FixedMath.mul(m00, x) + FixedMath.mul(m01, y);
		m12 += FixedMath.mul(m10, x) + FixedMath.mul(m11, y);
	}

	/** Rotates by angle (radians in 16.16, as FixedMath.sin and cos take it). */
	public final void rotate(int angle) {
		int c = FixedMath.cos(angle);
		int s = FixedMath.sin(angle);
		int a = m00;
		int b = m01;
		m00 = FixedMath.mul(a, c) + FixedMath.mul(b, s);
		m01 = FixedMath.mul(b, c) - FixedMath.mul(a, s);
		a = m10;
		b = m11;
		m10 = FixedMath.mul(a, c) + FixedMath.mul(b, s);
		m11 = FixedMath.mul(b, c) - FixedMath.mul(a, s);
	}

	public final void scale(int sx, int sy) {
		m00 = FixedMath.mul(m00, sx);
		m10 = FixedMath.mul(m10, sx);
		m01 = FixedMath.mul(m01, sy);
		m11 = FixedMath.mul(m11, sy);
	}
}
