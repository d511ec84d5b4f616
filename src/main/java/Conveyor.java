/*
 * Rectangular belt that pushes at a fixed-point speed of 1.4 along one of four directions and
 * draws itself as moving stripes. direction selects velocity through setVelocity, and flip swaps
 * to the opposite direction and rebuilds it. Stored coordinates are world positions. getLeft and
 * getTop shift them by the GameScreen camera, so contains and draw work in screen pixels.
 */
import javax.microedition.lcdui.Graphics;

public class Conveyor
{
  public int id;
  public int left;
  public int top;
  public int width;
  public int height;
  public Vector2 velocity = null;
  public boolean flipped = false;
  public int direction;

  private static final int POSITIVE_SPEED = FixedMath.parse("1.4");
  private static final int NEGATIVE_SPEED = FixedMath.parse("-1.4");

  public int stripeCount, stripeOffset, clipHeight;

  public Conveyor(int id, int left, int top, int right, int y1, int x2, int y2, int direction)
  {
    this.id = id;
    this.left = left;
    this.top = top;
    // Size comes from right minus left and y2 minus y1; top sets only the position.
    width = right - left;
    height = y2 - y1;
    this.direction = direction;

    setVelocity();
  }

  private void setVelocity()
  {
    // A direction outside 1 to 4 leaves velocity as it was, which is null for a new conveyor.
    switch (direction)
    {
      case 1: // left
        velocity = new Vector2(NEGATIVE_SPEED, 0);
        break;
      case 2: // right
        velocity = new Vector2(POSITIVE_SPEED, 0);
        break;
      case 3: // up
        velocity = new Vector2(0, NEGATIVE_SPEED);
        break;
      case 4: // down
        velocity = new Vector2(0, POSITIVE_SPEED);
        break;
    }
  }

  public void flip()
  {
    switch (direction)
    {
      case 1: // left
        direction = 2;
        break;
      case 2: // right
        direction = 1;
        break;
      case 3: // up
        direction = 4;
        break;
      case 4: // down
        direction = 3;
        break;
    }
    setVelocity();
    flipped = !flipped;
  }

  public int getLeft()
  {
    return left - GameScreen.cameraX;
  }

  public int getTop()
  {
    return top - GameScreen.cameraY;
  }
  
  public boolean contains(Point pos)
  {
    // Edges count as inside, and pos must be in screen coordinates.
    if (pos.col >= getLeft() && pos.col <= getLeft() + width &&
        pos.row >= getTop() && pos.row <= getTop() + height)
      return true;
      
    return false;
  }

  public void draw(Graphics g)
  {
    // Rows below screen y 110 are cut off. If top is 100 and height 30, clipHeight is 20 and only
    // 10 rows show; a belt wholly below 110 returns without drawing.
    clipHeight = getTop()+height-110;
    if (clipHeight> 0) {
        if (height - clipHeight <=0) return;
        g.setClip(getLeft(), getTop(), width, height - clipHeight);
    }
    else g.setClip(getLeft(), getTop(), width, height);
    g.setColor(0x888888);
    g.fillRect(getLeft(), getTop(), width, height);
    g.setColor(0xdddddd);
    switch(direction)
    {
      case 1: // left
      {
        // Stripes are 4 pixels wide every 8 pixels. One extra stripe covers the shift by
        // stripeOffset, and the clip hides what runs past the belt.
        stripeCount = width / 8 + 1;
        for (int i = 0; i < stripeCount; i++)
          g.fillRect(getLeft() - stripeOffset + i * 8, getTop(), 4, height);
        break;
      }
      case 2: // right
      {
        stripeCount = width / 8 + 1;
        for (int i = 0; i < stripeCount; i++)
          g.fillRect(getLeft() + stripeOffset + i * 8, getTop(), 4, height);
        break;
      }
      case 3: // up
      {
        stripeCount = height / 8 + 1;
        for (int i = 0; i < stripeCount; i++)
          g.fillRect(getLeft(), getTop() - stripeOffset + i * 8, width, 4);
        break;
      }
      case 4: // down
        stripeCount = height / 8 + 1;
        for (int i = 0; i < stripeCount; i++)
          g.fillRect(getLeft(), getTop() + stripeOffset + i * 8, width, 4);
    }
    // stripeOffset cycles 0 to 7, moving the stripes one pixel per draw.
    stripeOffset++;
    if (stripeOffset == 8) stripeOffset = 0;
    // Restores a full 128 by 128 clip for later drawing.
    g.setClip(0,0,128,128);
  }

  public String toString()
  {
    return "<" + left + "," + top + ">, w = " + width + ", h = " + height + ", vel = " + velocity;
  }
}
