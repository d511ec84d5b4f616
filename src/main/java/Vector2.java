/**
 * Fixed-point 2D vector. scale, add, subtract and reflect build new vectors, while set and
 * normalize change this one. normalize leaves a zero vector at zero, since FixedMath.divide
 * returns 0 when dividing by zero. reflect gives v minus 2(v·n)n, which mirrors v across a line
 * only when norm has unit length.
 */
public class Vector2
{
  public int x;
  public int y;

  public Vector2() {}
  
  public Vector2(int x, int y)
  {
    set(x, y);
  }

  public void set(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  public int length()
  {
    return FixedMath.sqrt(FixedMath.multiply(x, x) + FixedMath.multiply(y, y));
  }

  public void normalize()
  {
    int len = length();
    set(FixedMath.divide(x, len), FixedMath.divide(y, len));
  }

  public Vector2 reflect(Vector2 norm)
  {
    return norm.scale(-2 * dot(this, norm)).add(this);
  }

  public int dot(Vector2 a, Vector2 b)
  {
    return FixedMath.multiply(a.x, b.x) + FixedMath.multiply(a.y, b.y);
  }

  public Vector2 scale(int fp)
  {
    return new Vector2(FixedMath.multiply(x, fp), FixedMath.multiply(y, fp));
  }

  public Vector2 add(Vector2 other)
  {
    return new Vector2(x + other.x, y + other.y);
  }

  public Vector2 subtract(Vector2 other)
  {
    return new Vector2(x - other.x, y - other.y);
  }

  public String toString()
  {
    return "<" + FixedMath.format(x) + "," + FixedMath.format(y) + ">";
  }

}
