/*
 * Starts MicroEmulator's default device once per JVM, with no window and with in-memory record
 * stores, and gives each test a new Game registered as the current MIDlet with every record store
 * deleted. init must run before any lcdui or RMS use. newGame calls it, and tests that only need
 * images call init directly.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device without a window, as org.microemu.app.Headless does,
 * so that lcdui Image, Graphics and Font and RecordStore (kept in memory) work in tests.
 */
final class TestDevice {
	/**
	 * Set only after initParams returns, so a setup that throws runs again on the next call.
	 */
	private static boolean ready;

	/**
	 * Synchronized so that two callers cannot both run the setup before ready is set.
	 */
	static synchronized void init() {
		if (ready) {
			return;
		}
		// The device asks the context for its display, input method, fonts and resources, and each
		// getter returns the one instance made with the context.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			// J2SEDeviceDisplay takes the context itself, so it is built here with this.
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// Resources come from the test classpath; Class.getResourceAsStream resolves names
			// without a leading slash against this class's package.
			public InputStream getResourceAsStream(String name) {
				return TestDevice.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		List<String> params = new ArrayList<String>();
		// Keeps record stores in memory, so saved data lasts only as long as the JVM.
		params.add("--rms");
		params.add("memory");
		new Common(context).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		ready = true;
	}

	/** A new Game as the current MIDlet (lcdui reads pictures through it), with no RecordStore left. */
	static Game newGame() throws Exception {
		init();
		Game game = new Game();
		MIDletBridge.setCurrentMIDlet(game);
		// In-memory stores still outlive a test, so each new game deletes every store earlier
		// tests left. listRecordStores returns null when there are none, which the loop guard
		// allows for.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		return game;
	}
}
