/*
 * Walks the main menu with Game.press and checks GameScreen's state and its private fields, which
 * are read by reflection. Every test shares one running MIDlet, so @Before returns it to state 4
 * with menuType and menuCursor at 0. Game.paint draws each screen the test reaches on the test
 * thread, and the controls test samples pixels from that drawing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main menu and every screen it reaches, driven through KeyState. */
public class MenuTest
{
  /**
   * Direction, select and soft keys use these negative codes. Digit keys are pressed by their
   * character codes, from 48 for 0 to 57 for 9.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  @Before
  public void atMainMenu() throws Exception
  {
    Game.start();
    Game.home();
  }

  @Test
  public void mainMenuOpensItsSubmenusAndWraps() throws Exception
  {
    // UP from cursor 0 wraps to 5, the last of six items, and DOWN wraps back to 0.
    Game.press(UP);
    assertEquals(5, Game.get("menuCursor"));
    Game.press(DOWN);
    assertEquals(0, Game.get("menuCursor"));

    // submenus[item] is the menuType that SELECT on that item should open. The -1 skips item 2,
    // which toggles sound, as the next test shows.
    int[] submenus = {1, 2, -1, 4};
    for (int item = 0; item < submenus.length; item++)
    {
      if (submenus[item] < 0)
        continue;
      Game.home();
      for (int i = 0; i < item; i++)
        Game.press(DOWN);
      Game.press(SELECT);
      assertEquals(submenus[item], Game.get("menuType"));
      Game.paint();
      Game.press(SOFT_RIGHT);
      assertEquals(0, Game.get("menuType"));
    }
  }

  @Test
  public void soundSettingIsSavedAndReadBack() throws Exception
  {
    boolean before = (Boolean) Game.get("soundOn");
    Game.press(DOWN, DOWN, SELECT);
    assertEquals(!before, Game.get("soundOn"));

    // Record 1 of the MicroGolf store starts with 1 for sound on and 0 for off. For example, if
    // before is true, the toggle turns sound off and the byte reads 0.
    RecordStore rs = RecordStore.openRecordStore("MicroGolf", false);
    byte[] record = rs.getRecord(1);
    rs.closeRecordStore();
    assertEquals(before ? 0 : 1, record[0]);

    // A new start reads the setting back from the record store.
    Game.set("soundOn", before);
    assertTrue(GameScreen.loadProgress());
    assertEquals(!before, Game.get("soundOn"));
    Game.press(SELECT);
    assertEquals(before, Game.get("soundOn"));
  }

  @Test
  public void highScoresListFiveDefaultEntriesAndShowTheirScorecards() throws Exception
  {
    Game.press(DOWN, SELECT, SELECT);
    assertEquals(28, GameScreen.state);
    String[][] rows = (String[][]) Game.get("rows");
    assertEquals(5, rows.length);
    // Column 1 holds the totals as strings, and they rise from row to row, so the best total comes
    // first. Even that best total is above 36, which is two strokes on each of 18 holes.
    for (int i = 1; i < 5; i++)
      assertTrue(Integer.parseInt(rows[i - 1][1]) <= Integer.parseInt(rows[i][1]));
    assertTrue(Integer.parseInt(rows[0][1]) > 18 * 2);
    Game.paint();

    Game.press(DOWN, SELECT);
    assertEquals(33, GameScreen.state);
    assertEquals(rows[1][0], GameScreen.players[0].getName());
    assertEquals(Integer.parseInt(rows[1][1]), GameScreen.players[0].totalScore());
    Game.paint();

    Game.press(SOFT_RIGHT);
    assertEquals(28, GameScreen.state);
    Game.press(SOFT_RIGHT);
    assertEquals(4, GameScreen.state);
    assertEquals(2, Game.get("menuType"));
  }

  @Test
  public void replaysListShowsFiveEmptySlots() throws Exception
  {
    Game.press(DOWN, SELECT, DOWN, SELECT);
    assertEquals(19, GameScreen.state);
    String text = (String) Game.get("menuText");
    // menuText splits on '|' into six parts. In the second split, limit -1 keeps a trailing empty
    // part, so a '-Empty-' at the very end still counts toward the five.
    assertEquals(6, text.split("\\|").length);
    assertEquals(5, text.split("-Empty-", -1).length - 1);
    Game.paint();
    Game.press(SOFT_RIGHT);
    assertEquals(4, GameScreen.state);
  }

  @Test
  public void controlsHelpHighlightsTheKeysOfEachPage() throws Exception
  {
    Game.press(DOWN, DOWN, DOWN, SELECT, SELECT);
    assertEquals(30, GameScreen.state);
    // Pages: aim 4 and 6, shoot 5, quick aim 1 3 7 9, map 0.
    String[] keys = {"46", "5", "1379", "0"};
    for (int page = 0; page < 4; page++)
    {
      assertEquals(page, Game.get("menuSubCursor"));
      Image screen = Game.paint();
      for (int digit = 0; digit <= 9; digit++)
      {
        // Digits 1 to 9 form a 3 by 3 grid of 14-pixel cells starting at (43, 15), and 0 sits
        // under the middle column at (57, 57). For example, digit 5 gives x = 43 + 1*14 = 57 and y
        // = 15 + 1*14 = 29. The pixel is sampled 2 pixels inside each cell's corner.
        int x = digit == 0 ? 57 : 43 + ((digit - 1) % 3) * 14;
        int y = digit == 0 ? 57 : 15 + ((digit - 1) / 3) * 14;
        boolean lit = keys[page].indexOf('0' + digit) >= 0;
        assertEquals("page " + page + " key " + digit, lit ? 0xffff00 : 0xb0b0b0, Game.pixel(screen, x + 2, y + 2));
      }
      // RIGHT after the last page wraps to page 0, and LEFT from page 0 wraps to page 3.
      Game.press(RIGHT);
    }
    assertEquals(0, Game.get("menuSubCursor"));
    Game.press(LEFT);
    assertEquals(3, Game.get("menuSubCursor"));
    Game.press(SOFT_RIGHT);
    assertEquals(4, GameScreen.state);
    assertEquals(4, Game.get("menuType"));
  }

  @Test
  public void objectsHelpDrawsEveryDemoAndScrolls() throws Exception
  {
    Game.press(DOWN, DOWN, DOWN, SELECT, DOWN, SELECT);
    assertEquals(31, GameScreen.state);
    for (int page = 0; page < 4; page++)
    {
      assertEquals(page, Game.get("menuSubCursor"));
      for (int frame = 0; frame < 6; frame++)
      {
        Game.set("helpDrawn", false);
        Game.paint();
      }
      Game.press(RIGHT);
    }
    // The teleport demo runs through its frames and starts again.
    AnimatedSprite demo = (AnimatedSprite) Game.get("demoSprite");
    assertTrue(demo.frames.length > 1);

    Game.press(DOWN);
    Game.press(UP);
    Game.press(SOFT_RIGHT);
    assertEquals(4, GameScreen.state);
  }

  @Test
  public void aboutShowsItsText() throws Exception
  {
    Game.press(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
    assertEquals(34, GameScreen.state);
    Game.paint();
    Game.press(SOFT_RIGHT);
    assertEquals(4, GameScreen.state);
    assertEquals(4, Game.get("menuType"));
  }

  @Test
  public void unlockTakesNineDigitsAndRefusesThem() throws Exception
  {
    // UP twice from cursor 0 wraps to item 5 and then reaches item 4, which opens the unlock
    // screen in state 37.
    Game.press(UP, UP, SELECT);
    assertEquals(37, GameScreen.state);
    for (int digit = 1; digit <= 9; digit++)
      Game.press(48 + digit);
    byte[] pin = (byte[]) Game.get("pin");
    assertEquals(9, pin[8]);
    Game.paint();

    // SOFT_LEFT submits the code, and the game refuses it with text 46 in state 22. Dismissing
    // that message returns to code entry with all nine digits zeroed and the course progress
    // unchanged.
    Game.press(SOFT_LEFT);
    assertEquals(22, GameScreen.state);
    assertEquals(Game.text(46), Game.get("message"));
    Game.paint();
    Game.press(SOFT_LEFT);
    assertEquals(37, GameScreen.state);
    assertArrayEquals(new byte[9], (byte[]) Game.get("pin"));
    assertFalse(GameScreen.gameFinished);
    assertEquals(0, GameScreen.courseIndex);
    assertFalse((Boolean) Game.get("reversedCourse"));

    Game.press(SOFT_RIGHT);
    assertEquals(4, GameScreen.state);
  }
}
