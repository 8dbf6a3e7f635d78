/**
 * These are raw key codes passed to keyPressed and keyReleased, not the game-action values listed
 * below.
 */
public class KeyCodes
{
	/*The following are the predefined game actions: (in Canvas)
	Constant Field Values
	UP 		 = 1;
	DOWN 	 = 6;
	LEFT 	 = 2;
	RIGHT 	 = 5;
	GAME_A 	 = 9;
	GAME_B 	 = 10;
	GAME_C 	 = 11;
	GAME_D 	 = 12;
	*/

	public static final int KEY_SOFT_LEFT	= -6;
	public static final int KEY_SOFT_RIGHT	= -7;
	public static final int KEY_UP			= -1;
	public static final int KEY_LEFT		= -3;
	public static final int KEY_RIGHT		= -4;
	public static final int KEY_DOWN		= -2;
	public static final int KEY_FIRE		= -5;

	/**
	 * The digit, star and pound codes are their character codes, for example '0' is 48 and '#' is
	 * 35.
	 */
	public static final int KEY_NUM0		= 48;
	public static final int KEY_NUM1		= 49;
	public static final int KEY_NUM2		= 50;
	public static final int KEY_NUM3		= 51;
	public static final int KEY_NUM4		= 52;
	public static final int KEY_NUM5		= 53;
	public static final int KEY_NUM6		= 54;
	public static final int KEY_NUM7		= 55;
	public static final int KEY_NUM8		= 56;
	public static final int KEY_NUM9		= 57;
	public static final int KEY_STAR		= 42;
	public static final int KEY_POUND		= 35;
}
