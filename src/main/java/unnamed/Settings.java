package unnamed;

/** Device settings that the screens test. */
final class Settings {
	/** True when the device sends pointer events; GameModel sets it at start. */
	static boolean touchScreen;
	/** True once the result screens have opened; each later step of them advances the result. */
	static boolean enabled;

	Settings() {
		enabled = true;
	}
}
