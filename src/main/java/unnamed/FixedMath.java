package unnamed;

/**
 * 16.16 fixed-point arithmetic. Angles are radians in 16.16 (PI is 205887), kept within -PI..PI;
 * the angle a points along the direction (cos a, sin a) on the x/z plane, so atan2(x, z) of a
 * direction gives back its angle. toDegrees gives the degrees that M3G rotations take.
 */
final class FixedMath {
	static final int PI = 205887;
	static final int TWO_PI = 411775;

	static int mul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	// The square root of a 16.16 value, so a plain integer n gives sqrt(n) with 8 fraction bits
	static int sqrt(int a) {
		return (int) Math.sqrt(a * 65536.0);
	}

	static int sin(int angle) {
		return (int) (Math.sin(angle / 65536.0) * 65536.0);
	}

	static int cos(int angle) {
		return (int) (Math.cos(angle / 65536.0) * 65536.0);
	}

	// The angle of the direction (x, z); 0 for a zero vector
	static int atan2(int x, int z) {
		if (x == 0 && z == 0) {
			return 0;
		}
		double ax = Math.abs((double) x);
		double az = Math.abs((double) z);
		double a = atan(Math.min(ax, az) / Math.max(ax, az));
		if (az > ax) {
			a = Math.PI / 2 - a;
		}
		if (x < 0) {
			a = Math.PI - a;
		}
		if (z < 0) {
			a = -a;
		}
		return (int) (a * 65536.0);
	}

	// atan of t in 0..1 (CLDC has no atan): one half-angle step, then the series
	private static double atan(double t) {
		double u = t / (1.0 + Math.sqrt(1.0 + t * t));
		double u2 = u * u;
		double sum = 0.0;
		double term = u;
		for (int k = 1; k <= 13; k += 2) {
			sum += term / k;
			term *= -u2;
		}
		return 2.0 * sum;
	}

	static int wrapAngle(int angle) {
		angle %= TWO_PI;
		if (angle > PI) {
			angle -= TWO_PI;
		} else if (angle < -PI) {
			angle += TWO_PI;
		}
		return angle;
	}

	// The shortest turn from one angle to another, positive toward larger angles
	static int angleDelta(int from, int to) {
		return wrapAngle(to - from);
	}

	// Degrees in 16.16 to an angle
	static int angleOf(int degrees) {
		return (int) ((long) degrees * PI / (180L << 16));
	}

	// An angle to degrees in 16.16
	static int toDegrees(int angle) {
		return (int) ((long) angle * (180L << 16) / PI);
	}

	// Turns (x, z) by angle and writes the result to out[0] and out[1]
	static void rotate(int x, int z, int[] out, int angle) {
		int c = cos(angle);
		int s = sin(angle);
		out[0] = mul(x, c) - mul(z, s);
		out[1] = mul(x, s) + mul(z, c);
	}

	// Scales the 2D vector in v[0] and v[1] to length 1.0; a zero vector stays zero
	static void normalize(int[] v) {
		int length = (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
		if (length != 0) {
			v[0] = div(v[0], length);
			v[1] = div(v[1], length);
		}
	}

	// Where value lies from lo (0) to hi (1.0), held within 0..1.0
	static int invLerp(int lo, int hi, int value) {
		return Math.max(0, Math.min(65536, div(value - lo, hi - lo)));
	}

	static int sign(int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	/**
	 * The normal (-dz, dx) of the edge (dx, dz). For a quad whose corners run as setupSpriteMatrix
	 * orders them (minX,maxZ), (maxX,maxZ), (maxX,minZ), (minX,minZ), it points out of the quad.
	 */
	static void edgeNormal(int[] edge, int[] normal) {
		normal[0] = -edge[1];
		normal[1] = edge[0];
	}

	/**
	 * The side of the line through point (x, z) with the given normal on which all the vertices
	 * (x in [0], z in [2]) lie: 1 in front, -1 behind, 0 when they straddle or touch it.
	 */
	static int sideOf(int[][] vertices, int[] normal, int[] point) {
		int side = 0;
		for (int i = 0; i < vertices.length; i++) {
			long d = (long) (vertices[i][0] - point[0]) * normal[0] + (long) (vertices[i][2] - point[1]) * normal[1];
			int s = d > 0 ? 1 : d < 0 ? -1 : 0;
			if (s == 0 || i > 0 && s != side) {
				return 0;
			}
			side = s;
		}
		return side;
	}
}
