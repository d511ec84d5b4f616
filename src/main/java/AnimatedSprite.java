/**
 * Holds an 8-pixel sprite's position and a byte list of frame numbers, and picks which frame to
 * show. For types 2 to 5, nextFrame shows frames[0] while playing and frames[1] otherwise. Other
 * types return the current frame and step forward only while looping, stopping on the last one.
 * setLooping and restart rewind to the first frame.
 */
public class AnimatedSprite
{
  private int frame = 0;
  public int x, y;
  public byte[] frames = null;
  public int frameIndex = 0;
  public int type;
  public int id, spin;
  public boolean looping = false;
  public boolean playing = true;

  public AnimatedSprite(int type, int x, int y, int id, int spin)
  {
    this.type = type;
    this.x = x;
    this.y = y;
    this.id = id;
    this.spin = spin;
  }

  public boolean containsPoint(int col, int row)
  {
    if (col >= x && col <= x + 8 && row >= y && row <= y + 8)
      return true;

    return false;
  }

  public int nextFrame()
  {
    // Types 2 to 5 toggle between two frames
    if (type >= 2 && type <= 5)
      frame = playing ? frames[0] : frames[1];
    else
    {
      frame = frames[frameIndex];

      if (looping && (frameIndex < frames.length - 1))
        frameIndex++;
    }
   return frame;
  }

  public boolean isLastFrame()
  {
    return frameIndex == frames.length - 1;
  }

  public void restart()
  {
    playing = true;
    setLooping(false);
  }

  public void setLooping(boolean looping)
  {
    this.looping = looping;
    frameIndex = 0;
  }
}
