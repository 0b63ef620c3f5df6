package unnamed;

/**
 * The race track: the polyline of points that loadLevel adds piece by piece, in driving order,
 * with the cumulative distance along it. Every value is 16.16 fixed point (65536 = 1.0).
 * Segment i runs from point i to point i + 1; on a closed track the last segment runs from the
 * last point back to the first. A piece's road runs on the segments that start at its points, or
 * on a reversed track on those that end at them; a segment carries that piece's flags and group.
 * Positions along the track run from 0 to getLength().
 */
final class TrackBuilder {
	private int[] xs = new int[64];
	private int[] ys = new int[64];
	private int[] zs = new int[64];
	private int[] angles = new int[64];
	private byte[] flags = new byte[64];
	private short[] groups = new short[64];
	private int count;

	/** Distance from point 0 to point i; entry count is the length of a closed track. */
	private int[] distances;
	private boolean closed;
	private boolean reversed;
	private int length;

	/** Removes every point, before the next level is read. */
	final void reset() {
		count = 0;
		distances = null;
		length = 0;
	}

	/**
	 * Appends a point: its world position, its bank angle, the flags of the piece it belongs to
	 * (bit 2: no spawns, marker piece) and that piece's group index.
	 */
	final void addPoint(int x, int y, int z, int angle, byte pieceFlags, int group) {
		if (count == xs.length) {
			xs = grow(xs);
			ys = grow(ys);
			zs = grow(zs);
			angles = grow(angles);
			byte[] moreFlags = new byte[count << 1];
			System.arraycopy(flags, 0, moreFlags, 0, count);
			flags = moreFlags;
			short[] moreGroups = new short[count << 1];
			System.arraycopy(groups, 0, moreGroups, 0, count);
			groups = moreGroups;
		}
		xs[count] = x;
		ys[count] = y;
		zs[count] = z;
		angles[count] = angle;
		flags[count] = pieceFlags;
		groups[count] = (short) group;
		count++;
	}

	private static int[] grow(int[] values) {
		int[] more = new int[values.length << 1];
		System.arraycopy(values, 0, more, 0, values.length);
		return more;
	}

	/**
	 * Measures the track once all points are in. A closed track loops from its last point back to
	 * the first; reverse turns the point order round, so that the track is driven the other way.
	 */
	final void build(boolean closedLoop, boolean reverse) {
		closed = closedLoop;
		reversed = reverse;
		if (reverse) {
			for (int i = 0, j = count - 1; i < j; i++, j--) {
				swap(xs, i, j);
				swap(ys, i, j);
				swap(zs, i, j);
				swap(angles, i, j);
				byte f = flags[i];
				flags[i] = flags[j];
				flags[j] = f;
				short g = groups[i];
				groups[i] = groups[j];
				groups[j] = g;
			}
		}
		distances = new int[count + 1];
		for (int i = 1; i <= count; i++) {
			int from = i - 1;
			int to = i == count ? 0 : i;
			distances[i] = distances[i - 1] + span(from, to);
		}
		length = closed ? distances[count] : distances[count - 1];
	}

	private static void swap(int[] values, int i, int j) {
		int v = values[i];
		values[i] = values[j];
		values[j] = v;
	}

	/** The straight distance between two points. */
	private int span(int from, int to) {
		double dx = xs[to] - xs[from];
		double dy = ys[to] - ys[from];
		double dz = zs[to] - zs[from];
		return (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** The length of the loop, or of the open track from its first point to its last. */
	final int getLength() {
		return length;
	}

	final int getPointCount() {
		return count;
	}

	/** The distance along the track of point i. */
	final int getPointDistance(int i) {
		return distances[i];
	}

	/** Writes the x, y and z of point i to out. */
	final void getPoint(int i, int[] out) {
		out[0] = xs[i];
		out[1] = ys[i];
		out[2] = zs[i];
	}

	/** A position brought onto the track: modulo the length on a loop, held within its ends otherwise. */
	final int wrap(int position) {
		if (closed) {
			position %= length;
			return position < 0 ? position + length : position;
		}
		return Math.max(0, Math.min(length, position));
	}

	/** The segment that holds the position. */
	final int segmentAt(int position) {
		position = wrap(position);
		int last = closed ? count - 1 : count - 2;
		int lo = 0;
		int hi = last;
		while (lo < hi) {
			int mid = lo + hi + 1 >> 1;
			if (distances[mid] <= position) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	/** The flags of the piece the segment belongs to; bit 2 marks no spawns and a marker piece. */
	final int getFlags(int segment) {
		return flags[pointOf(segment)];
	}

	/** The group (level piece, render group) of the segment. */
	final int groupOf(int segment) {
		return groups[pointOf(segment)];
	}

	/** The point whose piece the segment belongs to. */
	private int pointOf(int segment) {
		return reversed ? (segment + 1 == count ? 0 : segment + 1) : segment;
	}

	/**
	 * The first segment of the run of marker segments (flag bit 2) that holds the segment, going
	 * back along the track; its distance is getPoint of the result.
	 */
	final int getMarkerIndex(int segment) {
		int first = segment;
		for (int n = 1; n < count; n++) {
			int previous = first - 1;
			if (previous < 0) {
				if (!closed) {
					break;
				}
				previous = count - 1;
			}
			if ((flags[pointOf(previous)] & 2) == 0) {
				break;
			}
			first = previous;
		}
		return first;
	}

	/**
	 * The point at a distance along the track: xyz gets its x, y and z; dir, when given, the unit
	 * direction of the track there; bank, when given, the bank angle in bank[0].
	 */
	final void sample(int position, int[] xyz, int[] dir, int[] bank) {
		position = wrap(position);
		int segment = segmentAt(position);
		int next = segment + 1 == count ? 0 : segment + 1;
		int span = distances[segment + 1] - distances[segment];
		int t = span > 0 ? FixedMath.div(position - distances[segment], span) : 0;
		xyz[0] = xs[segment] + FixedMath.mul(xs[next] - xs[segment], t);
		xyz[1] = ys[segment] + FixedMath.mul(ys[next] - ys[segment], t);
		xyz[2] = zs[segment] + FixedMath.mul(zs[next] - zs[segment], t);
		if (dir != null) {
			if (span > 0) {
				dir[0] = FixedMath.div(xs[next] - xs[segment], span);
				dir[1] = FixedMath.div(ys[next] - ys[segment], span);
				dir[2] = FixedMath.div(zs[next] - zs[segment], span);
			} else {
				dir[0] = 0;
				dir[1] = 0;
				dir[2] = 65536;
			}
		}
		if (bank != null) {
			bank[0] = angles[segment] + FixedMath.mul(angles[next] - angles[segment], t);
		}
	}

	/**
	 * Finds where the world point (x, z) lies on the segments of one level piece: out[0] gets its
	 * lateral offset from the centre line (positive to the right of the driving direction,
	 * along (-dz, dx)), out[1] its distance along the track. reverse is the one given to build.
	 */
	final void locate(int[] out, int x, int z, byte region, boolean reverse) {
		long best = Long.MAX_VALUE;
		int segments = closed ? count : count - 1;
		for (int i = 0; i < segments; i++) {
			int next = i + 1 == count ? 0 : i + 1;
			if (groups[reverse ? next : i] != region) {
				continue;
			}
			double ax = xs[i];
			double az = zs[i];
			double dx = xs[next] - ax;
			double dz = zs[next] - az;
			double lengthSq = dx * dx + dz * dz;
			double t = lengthSq > 0 ? ((x - ax) * dx + (z - az) * dz) / lengthSq : 0;
			t = Math.max(0, Math.min(1, t));
			double px = x - (ax + dx * t);
			double pz = z - (az + dz * t);
			long distanceSq = (long) (px * px + pz * pz);
			if (distanceSq < best) {
				best = distanceSq;
				double segmentLength = Math.sqrt(lengthSq);
				out[0] = segmentLength > 0 ? (int) ((-px * dz + pz * dx) / segmentLength) : 0;
				out[1] = distances[i] + (int) ((distances[i + 1] - distances[i]) * t);
			}
		}
	}
}
