/*
 * MIDlet entry point: the constructor builds the GameScreen, startApp makes it the current display
 * and starts it, and destroyApp stops sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MicroGolf extends MIDlet
{
  private static Display display;
  private GameScreen game = null;

  public MicroGolf()
  {
    display = Display.getDisplay(this);

    game = new GameScreen(this);
  }

  public void startApp()
  {
    display.setCurrent(game);
    game.start();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional)
  {
    GameScreen.stopSound(0);
  }

  public void exit()
  {
    destroyApp(false); 
    notifyDestroyed();
  }
}
