/**
 * The field monsters of the current map; hp is their count. GameLogic moves them.
 */
public class Inventory {
	public int hp;
	// pixel position
	public int[][] frames		= new int[8][2];
	public int[][] homeTiles	= new int[8][2];
	public int[] minX			= new int[8];
	public int[] maxX			= new int[8];
	public int[] minY			= new int[8];
	public int[] maxY			= new int[8];
	public int[] stepX			= new int[8];
	public int[] stepY			= new int[8];
	// heading: 0 down, 1 up, 2 left, 3 right
	public byte[] stats			= new byte[8];
	public int[] alignedX		= new int[8];
	public int[] alignedY		= new int[8];
	public int[] calmTimer		= new int[8];
	// frozen ticks
	public int[] flags			= new int[8];
	// 1 while near the player
	public int[] level			= new int[8];
}
