/*
 * Checks that leaving from the main menu asks first: SOFT_RIGHT on the question in state 24 goes
 * back to the menu in state 4, while SOFT_LEFT ends the run, so the emulator's current MIDlet
 * stops being MicroGolf.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitAsksFirstThenEndsTheMidlet() throws Exception
  {
    Game.start();
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MicroGolf);
    Game.press(MenuTest.UP, MenuTest.SELECT);
    assertEquals(24, GameScreen.state);
    Game.paint();
    Game.press(MenuTest.SOFT_RIGHT);
    assertEquals(4, GameScreen.state);

    Game.press(MenuTest.SELECT);
    assertEquals(24, GameScreen.state);
    Game.press(MenuTest.SOFT_LEFT);
    assertTrue(Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MicroGolf)));
  }
}
