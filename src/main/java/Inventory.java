/**
 * The field monsters of the current map. GameLogic moves them.
 */
public class Inventory {
	public int count;
	// pixel position
	public int[][] positions	= new int[8][2];
	public int[][] homeTiles	= new int[8][2];
	public int[] minX			= new int[8];
	public int[] maxX			= new int[8];
	public int[] minY			= new int[8];
	public int[] maxY			= new int[8];
	public int[] stepX			= new int[8];
	public int[] stepY			= new int[8];
	// 0 down, 1 up, 2 left, 3 right
	public byte[] heading		= new byte[8];
	public int[] alignedX		= new int[8];
	public int[] alignedY		= new int[8];
	public int[] calmTimer		= new int[8];
	// ticks left frozen
	public int[] frozen			= new int[8];
	// 1 while near the player
	public int[] near			= new int[8];
}
