/**
 * target starts at -1, unlike the other fields.
 */
public class Cell {
	public int x;
	public int y;
	public int points;
	public int target = -1;

	public int frame;
	public int kind;
}
