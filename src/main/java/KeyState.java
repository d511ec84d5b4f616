/**
 * Turns device key codes into logical key numbers 0 to 16, counts which are held, and queues each
 * logical press in a 20-slot ring buffer for poll. press looks the code up in keysDown, clears
 * every count, then counts and queues each mapped key, so only the newest press reads as held.
 * release lowers the counts without going below zero.
 */
public final class KeyState
{
  // Number keys 0-9 followed by the device's negative key codes
  private static final int[] keyCodes =
  {
    48, 49, 50, 51, 52,
    53, 54, 55, 56, 57,
    -1, -2, -3, -4, -5, -6, -7
  };

  /**
   * Row i belongs to keyCodes[i]. Some number keys also raise a key from 10 to 16, so code 50 and
   * code -1 both set key 10.
   */
  private static final int[][] keysDown =
  {
    { 0 }, { 1 }, { 2, 10 }, { 3 }, { 4, 12 },
    { 5, 14 }, { 6, 13 }, { 7 }, { 8, 11 }, { 9 }, { 10 },
    { 11 }, { 12 }, { 13 }, { 14 }, { 15 }, { 16 }
  };

  private static int[] keys = new int[17];
  private final static int QUEUE_SIZE = 20;
  private static int queueIndexR = 0, queueIndexW = 0;
  private static int queue[] = new int[QUEUE_SIZE];

  // Find a keyCode => keysDown map
  private static int[] find(int keyCode)
  {
    for (int i = 0; i < keyCodes.length; i++)
      if (keyCode == keyCodes[i])
        return keysDown[i];

    return null;
  }

  // Walk through keys specified by a mapping and send a press event for each
  public static void press(int keyCode)
  {
    int[] codes = find(keyCode);

    if (codes != null)
    {
      clearCounts();
      for (int i = 0; i < codes.length; i++)
      {
        int key = codes[i];
        enqueue(key);
        keys[key]++;
      }
    }
  }

  private static void enqueue(int key)
  {
    // Equal read and write indexes mean empty, so the buffer holds at most 19 keys, and a 20th
    // write drops the oldest.
    queue[queueIndexW++] = key;
    if (queueIndexW >= QUEUE_SIZE)
      queueIndexW = 0;

    // If we fill the queue, we overwrite the oldest member
    if (queueIndexW == queueIndexR)
    {
      queueIndexR++;
      if (queueIndexR >= QUEUE_SIZE)
        queueIndexR = 0;
    }
  }

  public static void release(int keyCode)
  {
    int[] codes = find(keyCode);

    if (codes == null)
      return;

    for (int i = 0; i < codes.length; i++)
    {
      int key = codes[i];
      if (keys[key] > 0)
        keys[key]--;
    }
  }

  public static boolean isPressed(int key)
  {
    return keys[key] > 0;
  }

  public static boolean isReleased(int key)
  {
    return keys[key] == 0;
  }

  public static void reset() {
    // Empties the queue by moving the write index onto the read index.
    queueIndexW = queueIndexR;
    clearCounts();
  }

  public static void clearCounts() {
    int i = keys.length;

    while (--i >=0)
      keys[i] = 0;
  }

  public static void discardQueued() {
    queueIndexW = queueIndexR;
  }
  
  public static int poll() {
    // -66 signals an empty queue
    if (queueIndexR == queueIndexW)
      return -66;
    else {
      int key = queue[queueIndexR++];
      if (queueIndexR >= QUEUE_SIZE)
        queueIndexR = 0;
      return key;
    }
  }
}
