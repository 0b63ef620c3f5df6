package unnamed;

/**
 * Key masks that GameModel hands to the screens (bit n for the number key n, 12 fire, 13 up,
 * 14 down, 15 left, 16 right, 17 and 18 the soft keys) and the sound ids of the front end.
 */
interface Constants {
	int KEY_UP = 0x2004;
	int KEY_DOWN = 0x4100;
	int KEY_LEFT = 0x8010;
	int KEY_RIGHT = 0x10040;
	int KEY_FIRE = 0x1020;
	int KEY_SOFT_LEFT = 1 << 17;
	int KEY_SOFT_RIGHT = 1 << 18;

	int SND_MOVE = 0;
	int SND_SELECT = 1;

	/**
	 * Two per track t (0..6): [2t] the intro script queued before the track's first race, -1 =
	 * none; [2t + 1] unused, -1.
	 */
	short[] trackIntroIds = {
		38, -1,
		-1, -1,
		-1, -1,
		-1, -1,
		-1, -1,
		-1, -1,
		-1, -1,
	};
}
