import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MicroGolf MIDlet once per test JVM in MicroEmulator's headless runner (in-memory
 * record stores, classes from the class path) and drives it through KeyState.
 */
public final class Game
{
  private static boolean started = false;

  public static synchronized void start() throws Exception
  {
    if (!started)
    {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclassloader", "system", "MicroGolf"});
      started = true;
      waitFor(() -> GameScreen.state == 4);
    }
  }

  /** Back to the main menu, first item, as the game leaves it after loading. */
  public static void home() throws Exception
  {
    set("menuType", 0);
    set("menuCursor", 0);
    GameScreen.state = 4;
    Thread.sleep(100);
  }

  /** Paints the current screen into an image on this thread, so that drawing errors fail the test. */
  public static Image paint() throws Exception
  {
    Image image = Image.createImage(128, 128);
    ((GameScreen) get("instance")).paint(image.getGraphics());
    return image;
  }

  public static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** Calls one of GameScreen's own methods, private ones too. */
  public static Object call(String name, Object... args) throws Exception
  {
    for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new NoSuchMethodException(name);
  }

  /**
   * Loads a hole of course 0 as practice does, then parks the game loop in a state that none of
   * its handlers know, so that a test can drive Hero on its own.
   */
  public static void park(int hole) throws Exception
  {
    GameScreen.state = 99;
    Thread.sleep(100);
    set("practice", true);
    GameScreen.players = new ScoreEntry[] {new ScoreEntry(1, "PLR1")};
    GameScreen.currentPlayer = 0;
    call("loadHole", hole, 0);
    GameScreen.state = 99;
    Thread.sleep(100);
  }

  /** Plays a shot the way the game does when select is let go: aim index and power 1..40. */
  public static void shoot(int aim, int power) throws Exception
  {
    GameScreen.aimer.index = aim;
    set("power", power);
    GameScreen.state = 12;
  }

  public static String text(int index) throws Exception
  {
    return (String) call("getText", index);
  }

  public static Object get(String name) throws Exception
  {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  public static void set(String name, Object value) throws Exception
  {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** Presses and releases a key, giving the game loop a few frames for each. */
  public static void press(int keyCode) throws Exception
  {
    KeyState.press(keyCode);
    Thread.sleep(100);
    KeyState.release(keyCode);
    Thread.sleep(100);
  }

  public static void press(int... keyCodes) throws Exception
  {
    for (int keyCode : keyCodes)
      press(keyCode);
  }

  /** Holds select until the power gauge reaches the given power, then lets go to shoot. */
  public static void hit(int power) throws Exception
  {
    KeyState.press(-5);
    waitFor(() -> (Integer) get("power") >= power);
    KeyState.release(-5);
    waitFor(() -> GameScreen.state != 2);
  }

  public static boolean waitFor(Callable<Boolean> condition) throws Exception
  {
    return waitFor(condition, 10000);
  }

  public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
    {
      if (condition.call())
        return true;
      Thread.sleep(20);
    }
    return condition.call();
  }
}
