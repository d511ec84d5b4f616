/**
 * Mutable column and row pair, printed as <col,row>; Hero builds one from its draw position.
 */
public class Point
{
    public int col, row;

    public Point()
    {}

    public Point(int x, int y)
    {
        set(x, y);
    }

    public void set(int x, int y)
    {
        this.col = x;
        this.row = y;
    }

    public String toString()
    {
        return "<" + col + "," + row + ">";
    }
}
