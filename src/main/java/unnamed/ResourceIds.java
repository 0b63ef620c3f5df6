package unnamed;

/** Ids (in ResourceTable.PATHS) of the data files and sounds that the framework opens. */
interface ResourceIds {
	int RES_MENUS = 0;
	int RES_SPRITES = 1;
	int RES_SCRIPTS = 4;
	/** The strings of language n are resource RES_STRINGS + n. */
	int RES_STRINGS = 5;
	/** The race's HUD frames, read by a ScreenState of their own. */
	int RES_HUD = 8;
	/** Sound n is resource RES_SOUNDS + n. */
	int RES_SOUNDS = 10;
}
