/*
 * Drives whole rounds: player setup, computer turns, turn order, saving and continuing, the end of
 * a round with high scores and play-offs, replays, and quitting. Most tests play through the keys
 * via newGame. Others set players, strokes, currentHole and state directly, or call GameScreen's
 * private routines by reflection, to reach the end of a round quickly. Because every test shares
 * one running MIDlet, @Before resets the replay and save fields, calls loadDefaults and goes home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Player setup, computer players, turns, saving, the end of a round, replays and quitting. */
public class RoundTest
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  @Before
  public void atMainMenu() throws Exception
  {
    Game.start();
    Game.set("replaying", false);
    Game.set("savedPlayers", new ScoreEntry[4]);
    GameScreen.loadDefaults();
    Game.home();
  }

  /** New game with the given player types on cards 0..3 (0 none, 1 human, 2..4 computers), then Start. */
  static void newGame(int... types) throws Exception
  {
    Game.press(SELECT, SELECT, SELECT);
    assertEquals(13, GameScreen.state);
    // Cards are visited in the order 0, 1, 3, 2. RIGHT goes from 0 to 1, DOWN from 1 to 3 and LEFT
    // from 3 to 2, with one move after every card except the last.
    int[] cards = {0, 1, 3, 2};
    int[] moves = {RIGHT, DOWN, LEFT};
    for (int i = 0; i < 4; i++)
    {
      int card = cards[i];
      Game.press(SELECT);
      // RIGHT cycles the open card's type through 0, 1, 2, 3, 4 and back to 0, as the setup test
      // steps through it. Cards beyond the given types are set to 0.
      while (GameScreen.players[card].type != (card < types.length ? types[card] : 0))
        Game.press(RIGHT);
      Game.press(SOFT_RIGHT);
      if (i < 3)
        Game.press(moves[i]);
    }
    Game.press(LEFT, SELECT);
    assertEquals(15, GameScreen.state);
  }

  @Test
  public void playerSetupEditsTypesAndNames() throws Exception
  {
    Game.press(SELECT, SELECT, SELECT);
    assertEquals(13, GameScreen.state);
    Game.paint();
    Game.press(RIGHT, SELECT, RIGHT); // card 1: human
    // Names follow the order of humans and of computers: card 1 is PLR2 as the second human and
    // CPU1 as the first computer.
    assertEquals("PLR2", GameScreen.players[1].getName());
    Game.paint();
    Game.press(RIGHT); // the weakest computer
    assertEquals("CPU1", GameScreen.players[1].getName());
    Game.press(RIGHT, RIGHT, RIGHT, RIGHT); // round to none and human again
    Game.press(SOFT_RIGHT, LEFT, SELECT, LEFT); // card 0: none, so card 1 becomes the first human
    assertEquals("----", GameScreen.players[0].getName());
    Game.press(SOFT_RIGHT);
    assertEquals("PLR1", GameScreen.players[1].getName());

    Game.press(RIGHT, SELECT, DOWN, SELECT, UP, RIGHT, DOWN, SELECT); // card 1: name Q?R1
    Game.paint();
    Game.press(SOFT_RIGHT);
    assertEquals(13, GameScreen.state);
    assertEquals("QKR1", GameScreen.players[1].getName());

    Game.press(SELECT, LEFT, SOFT_RIGHT); // card 1: none, no player left
    Game.press(LEFT, LEFT, SELECT); // Start
    // With no player on any card, Start shows text 54 in state 22, and SOFT_LEFT returns to setup.
    assertEquals(22, GameScreen.state);
    assertEquals(Game.text(54), Game.get("message"));
    Game.paint();
    Game.press(SOFT_LEFT);
    assertEquals(13, GameScreen.state);
  }

  @Test
  public void computerPlaysItsShotsAndCanBeSkipped() throws Exception
  {
    newGame(4); // one computer at the best level
    Game.press(SELECT);
    // The computer takes its shots from shotPlan, one aim and power pair per stroke, so its stroke
    // count is half the plan's length.
    assertTrue((Boolean) Game.get("autoPlaying"));
    assertTrue(Game.waitFor(() -> GameScreen.state == 10, 20000));
    byte[] plan = (byte[]) Game.get("shotPlan");
    assertEquals(plan.length / 2, GameScreen.players[0].strokes[0]);

    // The two SELECTs leave the scorecard and tee off on hole 2. SOFT_LEFT then skips the turn,
    // which ends the hole straight on the scorecard with the planned strokes counted.
    Game.press(SELECT, SELECT); // hole 2: skip the turn
    Game.press(SOFT_LEFT);
    assertEquals(10, GameScreen.state);
    plan = (byte[]) Game.get("shotPlan");
    assertEquals(plan.length / 2, GameScreen.players[0].strokes[1]);
  }

  @Test
  public void playersTakeTurnsAndTheScorecardLeadsToTheNextHole() throws Exception
  {
    newGame(1, 1);
    Game.press(SELECT);
    Game.hit(18);
    assertTrue(Game.waitFor(() -> GameScreen.state == 10));
    assertEquals(0, GameScreen.currentPlayer);
    Game.press(RIGHT); // holes 10..18
    assertEquals(9, GameScreen.scoreOffset);
    Game.press(LEFT);
    // SELECT on the scorecard passes the same hole to the next player. Only after the last player
    // does it move on to the next hole, starting again with player 0.
    Game.press(SELECT);
    assertEquals(15, GameScreen.state);
    assertEquals(1, GameScreen.currentPlayer);
    Game.press(SELECT);
    Game.hit(18);
    assertTrue(Game.waitFor(() -> GameScreen.state == 10));
    Game.press(SELECT);
    assertEquals(2, Game.get("currentHole"));
    assertEquals(0, GameScreen.currentPlayer);

    // After hole 18 the scorecard ends the round.
    for (ScoreEntry player : GameScreen.players)
      for (int hole = 0; hole < 18; hole++)
        player.strokes[hole] = 3;
    // Each total is 54, except player 1, who has a 2 on the last hole and totals 53. With the last
    // player on hole 18, SELECT ends the round in state 29 with PLR2 first.
    GameScreen.players[1].strokes[17] = 2;
    Game.set("currentHole", 18);
    GameScreen.currentPlayer = 1;
    GameScreen.state = 10;
    Game.press(SELECT);
    assertEquals(29, GameScreen.state);
    String[][] rows = (String[][]) Game.get("rows");
    assertEquals("PLR2", rows[0][0]);
    assertEquals("53", rows[0][1]);
  }

  @Test
  public void roundIsSavedAfterEachHoleAndContinuesAfterARestart() throws Exception
  {
    Game.set("courseSaves", new byte[2][99]);
    Game.press(SELECT, DOWN, SELECT); // Continue with no save
    assertEquals(22, GameScreen.state);
    assertEquals(Game.text(16), Game.get("message"));
    Game.home();

    newGame(1, 3);
    Game.press(SELECT);
    Game.hit(18);
    assertTrue(Game.waitFor(() -> GameScreen.state == 10));

    // A new start has only what the record store holds.
    Game.set("courseSaves", new byte[2][99]);
    // players and the in-memory saves are cleared, so the Continue below works only from what
    // loadProgress read from the record store. It reopens the scorecard of hole 1 with player 0's
    // stroke, and SELECT then hands the turn to player 1.
    GameScreen.players = null;
    assertTrue(GameScreen.loadProgress());
    Game.home();
    Game.press(SELECT, DOWN, SELECT);
    assertEquals(10, GameScreen.state);
    assertEquals(2, GameScreen.players.length);
    assertEquals("PLR1", GameScreen.players[0].getName());
    assertEquals(3, GameScreen.players[1].type);
    assertEquals(1, GameScreen.players[0].strokes[0]);
    assertEquals(1, Game.get("currentHole"));
    Game.paint();
    Game.press(SELECT);
    assertEquals(1, GameScreen.currentPlayer);
  }

  @Test
  public void bestRoundEntersTheHighScoresAndFinalResultsReturnToTheMenu() throws Exception
  {
    newGame(1);
    for (int hole = 0; hole < 18; hole++)
      GameScreen.players[0].strokes[hole] = 2;
    Game.set("currentHole", 18);
    GameScreen.state = 10;
    Game.press(SELECT);
    assertEquals(29, GameScreen.state);
    for (int frame = 0; frame < 3; frame++)
      Game.paint();
    // Each high-score entry is 23 bytes with its total in the last byte, at offsets 22, 45, 68 and
    // so on. The round total of 2 times 18 = 36 goes in first, and the earlier best of 60 moves to
    // second.
    byte[] table = ((byte[][]) Game.get("highScores"))[0];
    assertEquals(36, table[22]);
    assertEquals(60, table[45]);
    Game.press(SELECT);
    assertEquals(4, GameScreen.state);
    assertEquals(0, Game.get("menuType"));
  }

  @Test
  public void tieStartsAPlayOffThatEndsWithOneWinner() throws Exception
  {
    newGame(1, 1);
    for (ScoreEntry player : GameScreen.players)
      for (int hole = 0; hole < 18; hole++)
        player.strokes[hole] = 3;
    Game.set("currentHole", 18);
    GameScreen.currentPlayer = 1;
    GameScreen.state = 10;
    Game.press(SELECT);
    // A tie at 54 after hole 18 opens the play-off screen in state 27, and SELECT restarts play at
    // hole 1.
    assertEquals(27, GameScreen.state);
    Game.paint();
    Game.press(SELECT);
    assertEquals(15, GameScreen.state);
    assertEquals(1, Game.get("currentHole"));
    Game.paint();
    Game.press(SELECT);
    Game.hit(18);
    // Player 0 holes in one, then player 1 tees off. Nine strokes for player 1 end the play-off by
    // the stroke limit, with PLR1 first.
    assertTrue(Game.waitFor(() -> GameScreen.state == 15 && GameScreen.currentPlayer == 1));
    Game.press(SELECT);
    GameScreen.players[1].strokes[0] = 9; // stroke limit
    assertTrue(Game.waitFor(() -> GameScreen.state == 29));
    String[][] rows = (String[][]) Game.get("rows");
    assertEquals("PLR1", rows[0][0]);
  }

  @Test
  public void replaysAreSavedFromTheScorecardAndPlayBack() throws Exception
  {
    newGame(1);
    Game.press(SELECT);
    Game.hit(18);
    assertTrue(Game.waitFor(() -> GameScreen.state == 10));
    // The first entry of the scorecard menu opens the replay slots in state 20, and DOWN then
    // SELECT save the hole into the second slot.
    Game.press(SOFT_RIGHT, SELECT); // Save replay
    assertEquals(20, GameScreen.state);
    Game.press(DOWN, SELECT); // slot 2
    assertTrue(((String) Game.get("menuText")).contains("PLR1 (Hole 1)"));
    Game.paint();
    // Once the player is set as a computer, saving the hole is refused with text 47. SOFT_LEFT and
    // two SOFT_RIGHTs then go back to the scorecard.
    GameScreen.players[0].type = 2; // a computer's hole is refused
    Game.press(SELECT);
    assertEquals(22, GameScreen.state);
    assertEquals(Game.text(47), Game.get("message"));
    Game.press(SOFT_LEFT, SOFT_RIGHT, SOFT_RIGHT);
    assertEquals(10, GameScreen.state);

    Game.home();
    // Opening the second slot of the replays list plays the hole back with replaying set. It
    // reaches the result with the same single stroke and then returns to the list in state 19.
    Game.press(DOWN, SELECT, DOWN, SELECT, DOWN, SELECT);
    assertTrue((Boolean) Game.get("replaying"));
    assertTrue(Game.waitFor(() -> GameScreen.state == 7, 15000));
    assertEquals(1, GameScreen.players[0].strokes[0]);
    assertTrue(Game.waitFor(() -> GameScreen.state == 19));
  }

  @Test
  public void quitAsksFirstFromPlayAndFromTheScorecard() throws Exception
  {
    newGame(1);
    // SELECT tees off, and the third entry of the play menu asks first in state 23. SOFT_RIGHT
    // leads to state 17, and two SELECTs from there end at the main menu.
    Game.press(SELECT, SOFT_RIGHT, DOWN, DOWN, SELECT);
    assertEquals(23, GameScreen.state);
    Game.paint();
    Game.press(SOFT_RIGHT);
    assertEquals(17, GameScreen.state);
    Game.press(SELECT, SELECT);
    assertEquals(4, GameScreen.state);
    assertEquals(0, Game.get("menuType"));

    GameScreen.state = 10;
    // From the scorecard, SOFT_RIGHT then UP picks an entry that asks in state 23, and SELECT
    // there goes straight to the main menu.
    Game.press(SOFT_RIGHT, UP, SELECT);
    assertEquals(23, GameScreen.state);
    Game.press(SELECT);
    assertEquals(4, GameScreen.state);
  }

  @Test(timeout = 20000)
  public void everyComputerLevelHasShotsForThreePlayersOnEveryHole() throws Exception
  {
    byte[][] table = (byte[][]) Game.get("aiTable");
    byte[][][] shots = (byte[][][]) Game.get("aiShots");
    GameScreen.players = new ScoreEntry[4];
    for (int hole = 1; hole <= 18; hole++)
    {
      Game.set("currentHole", hole);
      for (int level = 2; level <= 4; level++)
      {
        // resetAiShots runs before each level's three players, whose usedAiShots entries must all
        // differ.
        Game.call("resetAiShots");
        int[] used = (int[]) Game.get("usedAiShots");
        for (int player = 0; player < 3; player++)
        {
          GameScreen.players[player] = new ScoreEntry(level, "CPU1");
          GameScreen.currentPlayer = player;
          Game.call("prepareShotPlan"); // loops until it finds a sequence no one else uses
          byte[] plan = (byte[]) Game.get("shotPlan");
          assertTrue(plan.length >= 2 && plan.length <= 18);
          for (int i = 0; i < plan.length; i += 2)
            assertTrue(plan[i] >= 0 && plan[i] < 120 && plan[i + 1] >= 1 && plan[i + 1] <= 40);
        }
        assertTrue(used[0] != used[1] && used[1] != used[2] && used[0] != used[2]);
      }
      // The better the level, the fewer the shots.
      assertTrue(shots[hole - 1][table[hole - 1][0]].length < shots[hole - 1][table[hole - 1][4]].length);
    }
  }

  @Test
  public void roundRules() throws Exception
  {
    // Table insertion: a human's total between two entries takes the later one's place.
    ScoreEntry human = new ScoreEntry(1, "ZED ");
    ScoreEntry computer = new ScoreEntry(4, "CPU1");
    for (int hole = 0; hole < 18; hole++)
    {
      human.strokes[hole] = (byte) (hole < 8 ? 4 : 3); // 62
      computer.strokes[hole] = 1;
    }
    GameScreen.players = new ScoreEntry[] {computer, human};
    Game.call("updateHighScores");
    byte[] table = ((byte[][]) Game.get("highScores"))[0];
    // The computer's 18 does not enter the table. The human's 62 lies between 60 and 63, so it
    // takes second place and pushes the rest down.
    assertArrayEquals(new byte[] {60, 62, 63, 66, 69},
                      new byte[] {table[22], table[45], table[68], table[91], table[114]});
    assertEquals(25, table[23]);

    // Save layout: what saveHole writes, loadSave reads back.
    computer.color = 0;
    GameScreen.currentPlayer = 1;
    Game.set("currentHole", 5);
    // saveHole writes the round, and loadSave rebuilds it after players is set to null, so every
    // checked value comes from the saved bytes.
    Game.call("saveHole");
    GameScreen.players = null;
    Game.call("loadSave");
    assertEquals(2, GameScreen.players.length);
    assertEquals("CPU1", GameScreen.players[0].getName());
    assertEquals(4, GameScreen.players[0].type);
    assertArrayEquals(human.strokes, GameScreen.players[1].strokes);
    assertEquals(5, Game.get("currentHole"));
    assertEquals(1, GameScreen.currentPlayer);

    // Ranking and play-off selection: the lowest totals stay, a tie plays off.
    ScoreEntry[] three = {new ScoreEntry(1, "AAAA"), new ScoreEntry(1, "BBBB"), new ScoreEntry(1, "CCCC")};
    // The totals sit on hole 1 alone: 50, 45 and 60 rank BBBB, AAAA, CCCC. With one player holding
    // the lowest total, finishRound goes to the results in state 29.
    int[] totals = {50, 45, 60};
    for (int i = 0; i < 3; i++)
      three[i].strokes[0] = (byte) totals[i];
    GameScreen.players = three;
    Game.call("buildRows", true);
    Game.call("finishRound");
    assertEquals(29, GameScreen.state);
    String[][] rows = (String[][]) Game.get("rows");
    assertEquals("BBBB", rows[0][0]);
    assertEquals("AAAA", rows[1][0]);
    assertEquals("CCCC", rows[2][0]);

    // AAAA now ties BBBB at 45, with all three players human. finishRound starts a play-off in
    // state 27 with only the two tied players, who are named in winnerNames.
    three[0].strokes[0] = 45;
    for (ScoreEntry p : three)
      p.type = 1;
    GameScreen.players = three;
    Game.call("finishRound");
    assertEquals(27, GameScreen.state);
    assertEquals(2, GameScreen.players.length);
    assertEquals("AAAA, BBBB", Game.get("winnerNames"));
    Game.home();
  }
}
