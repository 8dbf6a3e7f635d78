/**
 * The game's state, shared by every screen. RandomSource saves and loads it.
 */
public class GameData {
	// settings
	public static int soundOption		= 1;
	public static int soundVolume;
	public static int speedLevel		= 5;
	public static int animSpeedLevel	= 2;
	public static int battle_state;

	// where the player is
	public static int mapId;
	public static int chapter;
	public static int storyStep;
	public static int playerTileX, playerTileY;
	public static int viewStartX, viewStartY;
	// half tiles the player stands off the view's centre
	public static int scrollOffsetX, scrollOffsetY;

	// {item id, count}; 111 marks an empty slot
	public static int[][] inventory;
	// 26 level-up help seen, 27 battle tutorial done, 28 home town, 29 character help seen
	public static int[] eventFlags;

	// the party
	public static int[] partyActive, levels, experience;
	public static int[] hitPoints, maxHitPoints, magicPoints, maxMagicPoints;

	static {
		newGame();
	}

	/**
	 * The state a new game starts from; the settings stay.
	 */
	static void newGame() {
		mapId = chapter = storyStep = 0;
		inventory = new int[12][2];
		for (int i = 0; i < inventory.length; i++)
			inventory[i][0] = 111;
		eventFlags = new int[32];
		// the swordsman alone: the others join as the story tells
		partyActive = new int[] { 1, 0, 0 };
		levels = new int[] { 1, 1, 1 };
		experience = new int[3];
		hitPoints = new int[] { 45, 50, 40 };
		maxHitPoints = new int[] { 45, 50, 40 };
		magicPoints = new int[] { 10, 8, 20 };
		maxMagicPoints = new int[] { 10, 8, 20 };
	}
}
