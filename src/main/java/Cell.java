/**
 * height starts at -1, unlike the other fields.
 */
public class Cell {
	public int x;
	public int y;
	public int width;
	public int height = -1;

	public int frame;
	public int type;
}
