package unnamed;

/** The key sounds of a screen: a move sound for the arrows, a select sound for confirm. */
final class Sfx implements Constants {
	private final GameModel model;
	private boolean enabled = true;

	Sfx(GameModel model) {
		this.model = model;
	}

	/** While disabled, keys play no sound; playMove and playSelect still do. */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	void playMove() {
		model.playSound(SND_MOVE);
	}

	void playSelect() {
		model.playSound(SND_SELECT);
	}

	void handleInput(int type, int[] data) {
		if (type != 0 || !enabled) {
			return;
		}
		if ((data[1] & (KEY_FIRE | KEY_SOFT_LEFT)) != 0) {
			playSelect();
		} else if ((data[1] & (KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT)) != 0) {
			playMove();
		}
	}
}
