/**
 * Body that also carries a height and a position number, set together with the base fields and
 * appended to the debug string.
 */
public class Ball extends Body
{
  public int height;
  public int position;

  public Ball()
  {
    super();
  }

  public void set(int id, int startX, int startY, int height, int velocityX, int velocityY, int position)
  {
    super.set(id, startX, startY, velocityX, velocityY);
    this.height = height;
    this.position = position;
  }

  public String toString()
  {
    return super.toString() + ", pos = " + position + ", z = " + height;
  }

}
