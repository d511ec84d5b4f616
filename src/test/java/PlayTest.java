/*
 * Plays practice holes and a one-player hole through the keys and checks each state the game
 * passes through. The game loop runs on its own thread, so a shot is started with Game.hit or
 * Game.shoot and its outcome is awaited with Game.waitFor instead of being read at once. Each test
 * starts from the main menu that @Before restores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Practice, a one-player game and the keys of play, through KeyState. */
public class PlayTest
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  @Before
  public void atMainMenu() throws Exception
  {
    Game.start();
    Game.home();
  }

  static int strokes() throws Exception
  {
    // currentHole counts from 1 while strokes is indexed from 0, so one is subtracted.
    return GameScreen.players[GameScreen.currentPlayer].strokes[(Integer) Game.get("currentHole") - 1];
  }

  @Test
  public void practicePicksAnyHoleAndRestartsItWhenFinished() throws Exception
  {
    // SELECT opens menuType 1, and its third entry is practice, which shows hole choice in state
    // 15 at hole 1.
    Game.press(SELECT, DOWN, DOWN, SELECT);
    assertEquals(15, GameScreen.state);
    assertEquals(1, Game.get("currentHole"));
    Game.press(LEFT);
    assertEquals(18, Game.get("currentHole"));
    Game.press(RIGHT, RIGHT);
    assertEquals(2, Game.get("currentHole"));
    Game.press(LEFT);
    Game.paint();

    Game.press(SELECT);
    assertEquals(0, GameScreen.state);
    assertEquals(60, GameScreen.aimer.index); // the tee aims up the corridor
    Game.paint();
    // Power 18 along aim index 60 sinks hole 1 in one stroke. After the result in state 7,
    // practice returns to hole choice for the same hole with its strokes reset to 0.
    Game.hit(18);
    assertTrue(Game.waitFor(() -> GameScreen.state == 7));
    assertEquals("Hole in one!", GameScreen.getResultText());
    assertEquals(1, strokes());
    assertTrue(Game.waitFor(() -> GameScreen.state == 15));
    assertEquals(1, Game.get("currentHole"));
    assertEquals(0, strokes());
  }

  @Test
  public void onePlayerGameEndsTheHoleOnTheScorecard() throws Exception
  {
    Game.press(SELECT, SELECT);
    assertEquals(25, GameScreen.state);
    Game.press(SELECT);
    assertEquals(13, GameScreen.state);
    Game.press(LEFT, SELECT); // Start
    assertEquals(15, GameScreen.state);
    assertEquals(1, GameScreen.players.length);
    Game.press(SELECT);
    Game.hit(18);
    assertTrue(Game.waitFor(() -> GameScreen.state == 7));
    Game.paint();
    // In a game the hole ends on the scorecard in state 10, and the 1 is also stored in
    // bestScores.
    assertTrue(Game.waitFor(() -> GameScreen.state == 10));
    assertEquals(1, GameScreen.players[0].strokes[0]);
    assertEquals(1, ((byte[][]) Game.get("bestScores"))[0][0]);
    Game.paint();

    Game.press(SELECT);
    assertEquals(15, GameScreen.state);
    assertEquals(2, Game.get("currentHole"));
  }

  @Test
  public void keysAimMapHideAndOpenTheMenu() throws Exception
  {
    Game.press(SELECT, DOWN, DOWN, SELECT, SELECT);
    assertEquals(0, GameScreen.state);

    Game.press(RIGHT);
    assertTrue(GameScreen.aimer.index > 60);
    int index = GameScreen.aimer.index;
    Game.press(52); // 4 turns the other way
    assertTrue(GameScreen.aimer.index < index);
    // Codes 49, 51, 55 and 57 are keys 1, 3, 7 and 9. In that order, each sets a fixed aim index
    // of 45, 75, 15 and 105.
    int[][] quick = {{49, 45}, {51, 75}, {55, 15}, {57, 105}};
    for (int[] key : quick)
    {
      Game.press(key[0]);
      assertEquals(key[1], GameScreen.aimer.index);
    }

    // Key 0 (code 48) toggles the map in state 6, where UP lowers cameraY.
    Game.press(48);
    assertEquals(6, GameScreen.state);
    Game.paint();
    int cameraY = GameScreen.cameraY;
    Game.press(UP);
    assertTrue(GameScreen.cameraY < cameraY);
    Game.press(48);
    assertEquals(0, GameScreen.state);

    boolean hidden = (Boolean) Game.get("hideAim");
    Game.press(SOFT_LEFT);
    assertEquals(!hidden, Game.get("hideAim"));
    Game.press(SOFT_LEFT);

    // SOFT_RIGHT opens the play menu (state 18 with menuType 8), and a second SOFT_RIGHT closes it
    // back to aiming.
    Game.press(SOFT_RIGHT);
    assertEquals(18, GameScreen.state);
    assertEquals(8, Game.get("menuType"));
    Game.paint();
    Game.press(SOFT_RIGHT);
    assertEquals(0, GameScreen.state);
    Game.press(SOFT_RIGHT, DOWN, DOWN, SELECT); // Restart hole
    assertEquals(15, GameScreen.state);
  }

  @Test
  public void waterCostsTheStrokeAndPutsTheBallBack() throws Exception
  {
    Game.press(SELECT, DOWN, DOWN, SELECT, RIGHT, SELECT); // practice hole 2
    assertEquals(0, GameScreen.state);
    int x = GameScreen.ball.getX(), y = GameScreen.ball.getY();
    Game.shoot(75, 10); // up and right, into the pond
    assertTrue(Game.waitFor(() -> GameScreen.state == 9));
    Game.paint();
    assertTrue(Game.waitFor(() -> GameScreen.state == 0));
    assertEquals(x, GameScreen.ball.getX());
    assertEquals(y, GameScreen.ball.getY());
    assertEquals(1, strokes());
  }

  @Test
  public void strokeLimitEndsTheHole() throws Exception
  {
    Game.press(SELECT, SELECT, SELECT, LEFT, SELECT, SELECT); // one-player game, hole 1
    assertEquals(0, GameScreen.state);
    // Writing 9 strokes while aiming is enough for the game loop to reach state 35 on its own, and
    // then the scorecard.
    GameScreen.players[0].strokes[0] = 9;
    assertTrue(Game.waitFor(() -> GameScreen.state == 35));
    Game.paint();
    assertTrue(Game.waitFor(() -> GameScreen.state == 10));
  }

  @Test
  public void resultNamesCountStrokesAgainstPar() throws Exception
  {
    Game.press(SELECT, DOWN, DOWN, SELECT, RIGHT, SELECT); // hole 2, par 3
    assertEquals(3, GameScreen.parPerHole[1]);
    String[] names = {"Hole in one!", "Birdie !", "Par !", "Bogey !", "Double bogey !", "+3 !"};
    // Against par 3, one stroke is a hole in one, 2 a birdie, 3 par, 4 bogey, 5 double bogey, and
    // 6 is shown as +3.
    for (int strokes = 1; strokes <= 6; strokes++)
    {
      GameScreen.players[0].strokes[1] = (byte) strokes;
      assertEquals(names[strokes - 1], GameScreen.getResultText());
    }
    // Writing 0 back keeps the loop out of the stroke-limit state 35.
    GameScreen.players[0].strokes[1] = 0;
    assertNotEquals(35, GameScreen.state);
  }
}
