package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it creates the game's canvas, shows it and runs its loop. */
public final class Game extends MIDlet {
	private GameModel model;

	protected void startApp() {
		if (model == null) {
			model = new GameModel(this);
			Display.getDisplay(this).setCurrent(model);
			model.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		model.saveData();
		model.stop();
	}
}
