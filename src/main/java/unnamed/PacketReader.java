package unnamed;

/**
 * Plays the event scripts of resource RES_SCRIPTS. A script line is "event op operands... op ...";
 * an operand is written b<n>, s<n> or i<n> for a byte, a short or an int. Op 0 ends the script and
 * op 1 s<ms> waits; every other op goes to the screen's handlePacket, which reads its operands
 * with readByte, readShort and readInt. One script plays at a time, shared by the readers.
 */
final class PacketReader implements ResourceIds {
	private static byte[][] scripts;
	private static byte[] data;
	private static int pos;
	private static int wait;
	private static int[] queued = new int[8];
	private static int queuedCount;
	/** The variables that ops set. */
	private static int[] vars = new int[256];

	private final BaseScreen view;
	private final BaseScreen handler;

	/**
	 * A reader that hands the ops to view or, when view is null, to handler. The first parameter
	 * stands for ActorView, which does not compile yet; its type becomes ActorView then.
	 */
	PacketReader(BaseScreen view, BaseScreen handler) {
		this.view = view;
		this.handler = handler;
		if (scripts == null) {
			readScripts();
		}
	}

	private static void readScripts() {
		String[] lines = GameModel.readLines(RES_SCRIPTS);
		scripts = new byte[256][];
		for (int i = 0; i < lines.length; i++) {
			String[] t = GameModel.split(lines[i]);
			byte[] out = new byte[t.length * 4];
			int n = 0;
			for (int k = 1; k < t.length; k++) {
				char width = t[k].charAt(0);
				int v = GameModel.toInt(width > '9' ? t[k].substring(1) : t[k]);
				int bytes = width == 's' ? 2 : width == 'i' ? 4 : 1;
				for (int b = bytes - 1; b >= 0; b--) {
					out[n++] = (byte) (v >> (b << 3));
				}
			}
			byte[] script = new byte[n];
			System.arraycopy(out, 0, script, 0, n);
			scripts[GameModel.toInt(t[0])] = script;
		}
	}

	static int readByte() {
		return data[pos++];
	}

	static int readShort() {
		return (short) (readByte() << 8 | readByte() & 0xFF);
	}

	static int readInt() {
		return readShort() << 16 | readShort() & 0xFFFF;
	}

	/** Starts the script of an event at once, in place of any that plays. */
	static void send(int eventId) {
		data = scripts[eventId];
		pos = 0;
		wait = 0;
	}

	/** Stops the script that plays and drops the queued ones. */
	static void reset() {
		data = null;
		queuedCount = 0;
	}

	static void setVar(int index, int value) {
		vars[index & 0xFF] = value;
	}

	/** Starts the script of an event once the one that plays has ended. */
	static void trigger(int eventId) {
		if (data == null) {
			send(eventId);
		} else if (queuedCount < queued.length) {
			queued[queuedCount++] = eventId;
		}
	}

	/** Runs the script that plays for the elapsed milliseconds; target, when not null, gets its ops. */
	void update(int ticks, BaseScreen target) {
		BaseScreen screen = target != null ? target : view != null ? view : handler;
		wait -= ticks;
		while (data != null && wait <= 0) {
			int op = readByte();
			if (op == 0) {
				data = null;
				if (queuedCount > 0) {
					send(queued[0]);
					System.arraycopy(queued, 1, queued, 0, --queuedCount);
				}
			} else if (op == 1) {
				wait += readShort();
			} else {
				screen.handlePacket(op, this);
			}
		}
	}
}
