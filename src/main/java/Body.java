/**
 * Moving segment from a start point to start plus velocity, in fixed point, with a test for where
 * two such segments cross.
 */
public class Body
{
  public int id;
  public int startX;
  public int startY;
  public int endX;
  public int endY;

  public Vector2 velocity = new Vector2(0, 0);
  public boolean solid = true;

  /**
   * Scratch values shared by every Body, overwritten on each intersect call.
   */
  private static int denom, t, u, tx, ty, ux, uy;

  public Body() {}

  public void set(int id, int startX, int startY, int velocityX, int velocityY)
  {
    this.id = id;
    velocity.x = velocityX;
    velocity.y = velocityY;
    this.startX = startX;
    this.startY = startY;
    endX = startX + velocity.x;
    endY = startY + velocity.y;
    solid = true;
  }

  public int[] intersect(Body other)
  {
    tx = endX - startX;
    ty = endY - startY;

    ux = other.endX - other.startX;
    uy = other.endY - other.startY;

    denom = FixedMath.multiply(-ux, ty) + FixedMath.multiply(tx, uy);

    // Parallel segments
    if (denom == 0)
      return null;

    // T
    t = FixedMath.divide(FixedMath.multiply(-ty, startX - other.startX)
                 + FixedMath.multiply(tx, startY - other.startY), denom);
                 
    if (t < 0 || t > FixedMath.ONE)
      return null;
      
    // U
    u = FixedMath.divide(FixedMath.multiply(ux, startY - other.startY)
                       - FixedMath.multiply(uy, startX - other.startX), denom);

    if (u < 0 || u > FixedMath.ONE)
      return null;

    // The crossing point, reached by moving u along this segment's direction.
    return new int[] { startX + FixedMath.multiply(tx, u), startY + FixedMath.multiply(ty, u) };
  }

  public String toString()
  {
    return "<" + FixedMath.format(startX) + "," + FixedMath.format(startY) + "> to <" +
           FixedMath.format(endX) + "," + FixedMath.format(endY) + ">, id = " + id + ", velocity = " + velocity;
  }
}
