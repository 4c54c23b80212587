public final class GameConfig {

	public static final int[]  powerUps   = {0, 2, 3, 4, 5, 7, 10, 13, 15, 17};
	public static final int      BALL_SPRITE        =  20;
	public static final int      PADDLE_SPRITE      =  21;
	public static final int      PLAYER_SPRITE      =  26;
	public static final int      ENEMY_SPRITE       =  28;
	public static final int      HUD_BAR_SPRITE     =  24;
	/**
	 * The subtraction is evaluated once at class initialisation, so the limit depends on what
	 * Util.parseFixed returns for that string.
	 */
	public static final int      MAX_ROTATION     =  12867 - Util.parseFixed("0.210");
	public static final int[]    gapLayouts  = {20, 115, 50, 20, 115, 50, 20, 115, 50, 10, 130, 65};
	/**
	 * The -1 entry marks a slot with no mapped value; readers must skip it rather than use it as
	 * an index.
	 */
	public static final int[] cellImages  = {0, 1, 2, 3, 4, 5, 6, 7, 8,
	9, 10, 11, 12, 13, 22, 23, 25
	, -1, 14, 16, 15, 18, 17, 19, 27 };

	public static boolean firstOption  = false;
	public static boolean secondOption = false;
	public static boolean thirdOption  = false;
	public static boolean fourthOption = false;

	static {
		// tables built here but never read
		int[] starts  = {0, 4, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
		int[] lengths = {4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		int[] modes   = {1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 2};
	}

	/**
	 * Returns its argument unchanged.
	 */
	public static final int identity(int value) {
		return value;
	}
}
