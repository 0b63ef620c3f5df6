/*
 * Three parallel tables indexed by one resource id, each 201 entries long (ids 0 to 200). PATHS
 * gives the file, SIZES its byte count and FLAGS its flags, so adding or moving a resource means
 * changing all three arrays at the same index. Other tables point in here by id:
 * ModelTable.RESOURCE_IDS names the model files 73, 75, 3, 2, 76, 87 and 88, and
 * GameTables.characterTextures names the pictures 80 to 86.
 */
package unnamed;

/**
 * The resources by id: their paths, their sizes in bytes and their flags (bits 0-2 the cache
 * group, 0 none). Data files 0-8, sounds from 10 (ResourceIds.RES_SOUNDS + sound id), pictures and
 * models of the screens by number, the race's level files at 50 + track, sprite sheet pictures at
 * 100 + sheet.
 */
interface ResourceTable {
	/**
	 * Null marks an id with no file. Traced through the offsets: sound 3 is RES_SOUNDS + 3 = 13,
	 * "/snd/3.wav". Language 2's strings are RES_STRINGS + 2 = 7, "/strings2.txt". Track 4 is 50 +
	 * 4 = 54, "/lvl/4.lvl". Sprite sheet 14 is 100 + 14 = 114, "/img/s14.png". ModelTable file 2
	 * is id 3, "/m3g/3.m3g".
	 */
	String[] PATHS = {
		/*   0 */ "/menus.txt", "/sprites.txt", "/m3g/2.m3g", "/m3g/3.m3g", "/scripts.txt",
		/*   5 */ "/strings0.txt", "/strings1.txt", "/strings2.txt", "/hud.txt", null,
		/*  10 */ "/snd/0.wav", "/snd/1.wav", "/snd/2.wav", "/snd/3.wav", "/snd/4.wav",
		/*  15 */ "/snd/5.wav", "/snd/6.wav", "/snd/7.wav", "/snd/8.wav", "/snd/9.wav",
		/*  20 */ "/snd/10.wav", "/snd/11.wav", "/snd/12.wav", "/snd/13.wav", "/snd/14.wav",
		/*  25 */ "/snd/15.wav", "/snd/16.wav", "/snd/17.wav", "/snd/18.wav", "/snd/19.wav",
		/*  30 */ "/snd/20.wav", "/snd/21.wav", "/snd/22.wav", "/snd/23.wav", "/snd/24.wav",
		/*  35 */ "/snd/25.wav", "/snd/26.wav", "/snd/27.wav", "/snd/28.wav", "/snd/29.wav",
		/*  40 */ "/snd/30.wav", "/snd/31.wav", "/snd/32.wav", "/snd/33.wav", "/snd/34.wav",
		/*  45 */ "/snd/35.wav", "/snd/36.wav", "/snd/37.wav", "/snd/38.wav", "/snd/39.wav",
		/*  50 */ "/lvl/0.lvl", "/lvl/1.lvl", "/lvl/2.lvl", "/lvl/3.lvl", "/lvl/4.lvl",
		/*  55 */ "/lvl/5.lvl", "/lvl/6.lvl", null, null, null,
		/*  60 */ null, null, null, null, null,
		/*  65 */ null, null, null, null, null,
		/*  70 */ null, null, null, "/m3g/73.m3g", null,
		/*  75 */ "/m3g/75.m3g", "/m3g/76.m3g", "/img/77.png", "/img/78.png", null,
		/*  80 */ "/img/80.png", "/img/81.png", "/img/82.png", "/img/83.png", "/img/84.png",
		/*  85 */ "/img/85.png", "/img/86.png", "/m3g/87.m3g", "/m3g/88.m3g", null,
		/*  90 */ null, null, null, null, null,
		/*  95 */ null, null, "/m3g/97.m3g", "/m3g/98.m3g", null,
		/* 100 */ null, null, null, null, null,
		/* 105 */ null, null, null, "/img/s8.png", null,
		/* 110 */ null, null, null, null, "/img/s14.png",
		/* 115 */ "/img/s15.png", null, null, null, null,
		/* 120 */ "/img/s20.png", null, null, null, null,
		/* 125 */ "/img/s25.png", "/img/s26.png", null, "/img/s28.png", null,
		/* 130 */ null, "/img/s31.png", null, null, null,
		/* 135 */ null, null, null, null, null,
		/* 140 */ null, null, null, null, null,
		/* 145 */ null, "/img/s46.png", null, "/img/s48.png", "/img/s49.png",
		/* 150 */ null, null, null, null, null,
		/* 155 */ null, null, "/img/s57.png", "/img/s58.png", "/img/s59.png",
		/* 160 */ "/img/s60.png", "/img/s61.png", "/img/s62.png", "/img/s63.png", "/img/s64.png",
		/* 165 */ "/img/s65.png", null, "/img/s67.png", "/img/s68.png", "/img/s69.png",
		/* 170 */ "/img/s70.png", "/img/s71.png", "/img/s72.png", "/img/s73.png", "/img/s74.png",
		/* 175 */ "/img/s75.png", null, null, null, "/img/s79.png",
		/* 180 */ null, "/img/s81.png", "/img/s82.png", null, null,
		/* 185 */ null, null, null, "/img/s88.png", null,
		/* 190 */ null, null, null, null, "/img/s94.png",
		/* 195 */ null, null, "/img/s97.png", "/img/s98.png", "/img/s99.png",
		/* 200 */ "/img/s100.png",
	};

	/**
	 * Ten entries per row, so the row label plus the column gives the id. Row 50 reads 414, 510,
	 * 510, 574, 516, so id 54, track 4's level file, is 516 bytes. Id 0, the menus file, is 5612
	 * bytes.
	 */
	int[] SIZES = {
		/*   0 */ 5612, 1743, 75, 75, 862, 1791, 1862, 1980, 0, 0,
		/*  10 */ 204, 204, 204, 204, 204, 204, 204, 204, 204, 204,
		/*  20 */ 204, 204, 204, 204, 204, 204, 204, 204, 204, 204,
		/*  30 */ 204, 204, 204, 204, 204, 204, 204, 204, 204, 204,
		/*  40 */ 204, 204, 204, 204, 204, 204, 204, 204, 204, 204,
		/*  50 */ 414, 510, 510, 574, 516, 542, 644, 0, 0, 0,
		/*  60 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/*  70 */ 0, 0, 0, 75, 0, 75, 75, 79, 79, 0,
		/*  80 */ 79, 79, 79, 79, 79, 79, 79, 75, 75, 0,
		/*  90 */ 0, 0, 0, 0, 0, 0, 0, 75, 75, 0,
		/* 100 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 110 */ 0, 0, 0, 0, 122, 81, 0, 0, 0, 0,
		/* 120 */ 0, 0, 0, 0, 0, 86, 128, 0, 129, 0,
		/* 130 */ 0, 743, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 140 */ 0, 0, 0, 0, 0, 0, 0, 0, 101, 102,
		/* 150 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 79,
		/* 160 */ 79, 79, 81, 81, 81, 0, 0, 110, 133, 132,
		/* 170 */ 83, 83, 83, 83, 83, 0, 0, 0, 0, 86,
		/* 180 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 190 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 200 */ 86,
	};

	/**
	 * Twenty entries per row, unlike the ten of SIZES, so the labels step by 20. The cache group
	 * is FLAGS[id] & 7. Id 88, ModelTable file 6 (the race's cars), holds 5, which gives group 5.
	 * The model files 73, 75, 97 and 98 hold 2, and the character pictures 80 to 86 hold 1.
	 */
	byte[] FLAGS = {
		/*   0 */ 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/*  20 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/*  40 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/*  60 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 1, 2, 2, 0,
		/*  80 */ 1, 1, 1, 1, 1, 1, 1, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0,
		/* 100 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 120 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 140 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 160 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 180 */ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		/* 200 */ 0,
	};
}
