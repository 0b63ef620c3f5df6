package unnamed;

/**
 * The strings of the current language, read from the strings resource of the language (lines of
 * "id text"), and the font that text is measured with.
 */
final class MenuText implements ResourceIds, TextConstants {
	/** The font that getHeight and stringWidth measure with, chosen by setFont. */
	static BitmapFont font;
	private static int language;
	private static String[] texts = new String[0];
	/** The strings of language 0, which alone hold the language-independent ids 0 and 1. */
	private static String[] baseTexts = new String[0];

	static void setFont(Object f) {
		font = (BitmapFont) f;
	}

	static int getHeight() {
		return font.getHeight();
	}

	static int getLineGap() {
		return 2;
	}

	static int stringWidth(TextBuffer text) {
		return font.charWidth(text.toString());
	}

	/** Chooses the language whose strings the next load reads. */
	static void setLanguage(int lang) {
		language = lang;
	}

	/** Reads the strings of the current language (and those of language 0 the first time). */
	static void load() {
		if (baseTexts.length == 0) {
			baseTexts = read(RES_STRINGS);
		}
		texts = language == 0 ? baseTexts : read(RES_STRINGS + language);
	}

	private static String[] read(int res) {
		String[] lines = GameModel.readLines(res);
		String[] table = new String[0];
		for (int i = 0; i < lines.length; i++) {
			int space = lines[i].indexOf(' ');
			int id = GameModel.toInt(space < 0 ? lines[i] : lines[i].substring(0, space));
			if (id >= table.length) {
				String[] grown = new String[id + 32];
				System.arraycopy(table, 0, grown, 0, table.length);
				table = grown;
			}
			table[id] = space < 0 ? "" : lines[i].substring(space + 1);
		}
		return table;
	}

	static Object getStringTable() {
		return baseTexts;
	}

	static TextBuffer getText(Object table, int id, TextBuffer out) {
		String[] t = (String[]) table;
		out.setLength(0);
		if (id < t.length && t[id] != null) {
			out.append(t[id]);
		}
		return out;
	}

	static TextBuffer getText(int id, TextBuffer out) {
		return getText(texts, id, out);
	}

	/**
	 * Writes "label: value" of an option into out (a fresh buffer when null): 0 sound, 1 vibration,
	 * 2 language, 3 the help page "n/m"; other options have a label alone. Style 0, the one the
	 * screens use, is the only style.
	 */
	static TextBuffer getOptionText(int option, int style, TextBuffer out) {
		if (out == null) {
			out = new TextBuffer(64);
		}
		out.setLength(0);
		out.append(texts[TXT_OPTION + option]);
		if (option > 3) {
			return out;
		}
		out.append(": ");
		GameModel model = GameModel.getInstance();
		switch (option) {
		case 0:
			return out.append(texts[GameModel.soundOn ? TXT_ON : TXT_OFF]);
		case 1:
			return out.append(texts[GameModel.isVibrationOn() ? TXT_ON : TXT_OFF]);
		case 2:
			return out.append(texts[TXT_LANGUAGE + language]);
		case 3:
			return out.appendInt(GameModel.page + 1).append("/").appendInt(model.getPageCount());
		default:
			return out;
		}
	}
}
