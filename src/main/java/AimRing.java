/*
 * Precomputes a ring of pixel offsets for the aim line and steps an index around it. The
 * constructor samples a circle of radius 20 every 2 degrees and sets unit to an eighth of the
 * ring. seek and advance move index and publish its eighth to GameScreen.golferFrame. draw joins
 * the ball to the offset at index with a dotted line.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AimRing
{
  public int step, direction;
  public int index = 0;
  public Point[] points = null;
  private Point current = new Point(0, 0), previous = new Point(0, 0);
  /**
   * Scratch values shared by xOfAngle and yOfAngle; each call overwrites them.
   */
  private int radians, component, scaled;
  public int unit = 0;
  public int startIndex = 0;
  public int lastIndex;
  public int endX, endY, originX, originY;
  
  public AimRing()
  {
    Vector tmp = new Vector();

    for (int angle = 360; angle > 0; angle = angle - 2)
    {
      current = new Point(xOfAngle(angle), yOfAngle(angle));
      // Only the previous point is compared, so a repeated offset is dropped only when the two sit
      // next to each other.
      if (previous.col != current.col || previous.row != current.row)
      {
        tmp.addElement(current);
        previous = current;
      }
    }

    points = new Point[tmp.size()];
    Enumeration en = tmp.elements();
    while (en.hasMoreElements())
      points[index++] = (Point)en.nextElement();

    // For example, a ring of 112 points gives unit 14.
    unit = FixedMath.roundToInt(FixedMath.divide(FixedMath.fromInt(points.length), FixedMath.fromInt(8)));
    index = 0;
  }
  
  public void reset()
  {
    seek(startIndex, false);
  }
  
  public void seek(int cardinal, boolean offset)
  {
    // Counts quarter turns from the start of the ring and adds an eighth when offset is set. With
    // 112 points and unit 14, seek(2, true) sets index 70 and golferFrame 5.
    index = (points.length / 4) * cardinal;
    if (offset)
      index += unit;
      
    // golferFrame is the eighth of the ring that the index falls in.
    GameScreen.golferFrame = index / unit;
  }

  public void advance()
  {
    // Past either end, index jumps to the opposite end rather than carrying the overshoot around.
    if (direction == 1)
    {
      index += step;
      if (index >= points.length)
        index = 0;
    }
    else if (direction == -1)
    {
      index -= step;
      if (index < 0)
        index = points.length-1;
    }
    
    GameScreen.golferFrame = index / unit;
  }
  
  public int xOfAngle(int angle)
  {
// 57.2957795786 = 180/pi
    radians = FixedMath.divide(FixedMath.fromInt(angle), FixedMath.parse("57.2957795786"));
    // x is 20 sin(angle) and y below is 20 cos(angle).
    component = FixedMath.sin(radians);
    scaled = FixedMath.multiply(component, FixedMath.fromInt(20));
    
    return FixedMath.roundToInt(scaled);
  }
  
  public int yOfAngle(int angle)
  {
    radians = FixedMath.divide(FixedMath.fromInt(angle), FixedMath.parse("57.2957795786"));
    component = FixedMath.cos(radians);
    scaled = FixedMath.multiply(component, FixedMath.fromInt(20));
    
    return FixedMath.roundToInt(scaled);
  }
  
  public void draw(Graphics g)
  {
    g.setColor(0xffffff);
    g.setStrokeStyle(Graphics.DOTTED);

    originX = GameScreen.ball.getDrawX();
    originY = GameScreen.ball.getDrawY();

    endX = originX + points[index].col;
    endY = originY + points[index].row;

    g.drawLine(originX, originY, endX, endY);

    g.setStrokeStyle(Graphics.SOLID);

    lastIndex = index;
  }
}
