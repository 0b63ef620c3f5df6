package unnamed;

/** Ids of the strings that the framework itself shows. */
interface TextConstants {
	int TXT_ON = 60;
	int TXT_OFF = 61;
	/** The name of language n is TXT_LANGUAGE + n. */
	int TXT_LANGUAGE = 62;
	/** Labels of the options that MenuText.getOptionText writes: sound, vibration, language, page, version. */
	int TXT_OPTION = 66;
}
