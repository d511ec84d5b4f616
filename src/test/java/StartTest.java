/*
 * Runs the game's startup, then checks it reached the main menu with the font, text tables,
 * alphabet and ball sprite loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void passesSplashAndLoadingToTheMainMenu() throws Exception
  {
    Game.start();

    assertEquals(4, GameScreen.state);
    assertEquals(0, Game.get("menuType"));
    assertEquals(100, Game.get("loadStep"));
    assertNotNull(GameScreen.font);
    String text = (String) Game.get("textData");
    short[] offsets = (short[]) Game.get("textOffsets");
    assertTrue(offsets.length > 90);
    // Text entry 65 runs from offsets[65] up to offsets[66] within textData.
    assertTrue(text.substring(offsets[65], offsets[66]).contains("|"));
    assertEquals(39, GameScreen.alphaText.length());
    assertNotNull(GameScreen.ball.sprite);
  }
}
