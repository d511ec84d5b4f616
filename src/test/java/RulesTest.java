import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The course objects' rules, on holes loaded from /course_0, with Hero driven directly. */
public class RulesTest
{
  static final Hero ball = GameScreen.ball;

  @Before
  public void started() throws Exception
  {
    Game.start();
  }

  /** Puts the ball at a point of the map with a velocity in pixels per frame. */
  static void roll(int x, int y, double vx, double vy)
  {
    ball.place(x, y, 0);
    ball.velocity.set((int) (vx * 4096), (int) (vy * 4096));
  }

  static double speed()
  {
    return ball.velocity.length() / 4096.0;
  }

  /** Updates until the ball stops or leaves the frame loop; returns the frames taken. */
  static int run(int frames)
  {
    int i = 0;
    while (i < frames && ball.update())
      i++;
    return i;
  }

  @Test
  public void wallsBounceTheBallFromTheCourseSideOnly() throws Exception
  {
    Game.park(1); // corridor from x 40 to 88
    roll(64, 100, -6, 0);
    for (int i = 0; i < 6; i++)
    {
      ball.update();
      assertTrue(ball.getX() >= 40);
    }
    assertTrue(ball.velocity.x > 0);

    // Outside the corridor the same wall lets the ball through.
    roll(30, 100, 6, 0);
    ball.update();
    ball.update();
    assertTrue(ball.getX() > 40);
  }

  @Test
  public void waterStopsTheBallWhereItGoesIn() throws Exception
  {
    Game.park(2); // pond from (32, 32) to (96, 72)
    roll(64, 90, 0, -5);
    assertFalse(ball.update() && ball.update() && ball.update() && ball.update() && ball.update());
    assertEquals(1, ball.state);
    assertEquals(64, ball.launchX);
    assertEquals(72, ball.launchY);
  }

  @Test
  public void zapperThrowsTheBallBackFasterAndMarksThePoint() throws Exception
  {
    Game.park(3); // zapper wall along y 224
    roll(64, 210, 0, 3);
    for (int i = 0; i < 10 && ball.targetX == -1; i++)
      ball.update();
    assertTrue(ball.velocity.y < 0);
    assertTrue(speed() > 6);
    assertEquals(64, ball.targetX);
    assertEquals(224, ball.targetY);
  }

  @Test
  public void hillLiftsTheBallAndPushesItBack() throws Exception
  {
    Game.park(4); // slope up from x 48 to 64, down to 80
    roll(30, 56, 3, 0);
    int maxLift = 0;
    while (ball.update())
      maxLift = Math.max(maxLift, ball.getLift());
    assertTrue(maxLift > 0);
    assertTrue(ball.getX() < 64); // too slow to pass the top: it rolled back
    assertEquals(0, ball.getLift());

    roll(30, 56, 7, 0);
    run(500);
    assertTrue(ball.getX() > 80); // over the hill
    assertEquals(0, ball.height);
  }

  @Test
  public void beltCarriesTheBallToItsEnd() throws Exception
  {
    Game.park(5); // belt from x 32 to 96, y 48 to 64, running right
    roll(40, 56, 0, 0);
    assertTrue(ball.update());
    assertTrue(ball.velocity.x >= FixedMath.parse("1.4"));
    run(500);
    assertTrue(ball.getX() > 96);
    assertFalse(ball.isMoving());
  }

  @Test
  public void switchesFlipBeltsAndOpenWalls() throws Exception
  {
    Game.park(5);
    Conveyor belt = GameScreen.conveyors[0];
    roll(110, 78, 0, 0.5); // over the switch with id 30
    ball.update();
    assertTrue(belt.flipped);
    assertEquals(1, belt.direction);
    assertTrue(belt.velocity.x < 0);

    Game.park(6); // barrier with id 10 across the gap at y 40..48
    roll(64, 70, 0, -5);
    run(10);
    assertTrue(ball.getY() > 48);
    roll(110, 62, 0, 0.5); // over the switch with id 10
    ball.update();
    for (int i = 0; i < GameScreen.wallCount; i++)
      if (GameScreen.wallSegments[i].id == 10)
        assertFalse(GameScreen.wallSegments[i].solid);
    for (AnimatedSprite o : GameScreen.obstacles)
      if (o.id == 10 && o.type >= 6)
        assertTrue(o.looping);
    roll(64, 70, 0, -5);
    run(10);
    assertTrue(ball.getY() < 40);
  }

  @Test
  public void holeTakesASlowBallAndLetsAFastOnePass() throws Exception
  {
    Game.park(1); // hole centre at (68, 36)
    roll(68, 50, 0, -9);
    run(3);
    assertTrue(ball.state != 3);

    roll(68, 42, 0, -1);
    run(20);
    assertEquals(3, ball.state);

    // Hole 5 lists the reversed course's switch before its hole: dropped here, the marker still finds the hole.
    Game.park(5);
    assertEquals(0, GameScreen.obstacles[(Integer) Game.get("goalIndex")].type);
  }

  @Test
  public void positionsRoundToTheNearestWholePixel()
  {
    assertEquals(4095, FixedMath.roundToInt(FixedMath.fromInt(4095)));
    assertEquals(1000, FixedMath.roundToInt(FixedMath.parse("1000.4")));
  }

  @Test
  public void teleportSendsTheBallToItsTwin() throws Exception
  {
    Game.park(6); // teleport 8 at (18, 66), its twin 9 at (106, 10)
    roll(20, 74, 0, -1);
    run(20);
    assertTrue(Game.waitFor(() -> GameScreen.state == 5 || GameScreen.state == 0));
    AnimatedSprite from = (AnimatedSprite) Game.get("entryPortal");
    AnimatedSprite to = (AnimatedSprite) Game.get("exitPortal");
    assertEquals(8, from.type);
    assertEquals(9, to.type);
    assertTrue(Math.abs(ball.getX() - 108) < 8 && Math.abs(ball.getY() - 12) < 8);
  }
}
