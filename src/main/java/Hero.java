/*
 * Moves a golf ball across a course one frame at a time and reacts to what it meets. update casts
 * a probe segment from the position along the motion left this frame and collects hits on solid
 * walls and on gates. It resolves the nearest hit and repeats after each bounce until the path is
 * clear; only then is the position advanced and slope height, conveyor, platform pull and friction
 * applied. Before each cast, checkTriggers handles the hole, switches and portals in GameScreen's
 * obstacle list. Positions and speeds are FixedMath values, and height raises the ball on screen
 * by half its value in pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero
{
    /**
     * The largest opposing speed a conveyor overrides, used by limitAxis.
     */
    private static final int BELT_OVERRIDE = FixedMath.parse("0.7");
    /**
     * Speeds at or below this snap to zero in applyFriction, unless the ball rides a platform.
     */
    private static final int STOP_THRESHOLD = FixedMath.parse("0.4");
    /**
     * Fraction of velocity removed each frame while inside a conveyor, 14 percent.
     */
    private static final int BELT_DRAG = FixedMath.parse("0.14");
    private static final int FRICTION = FixedMath.parse("0.07");
    private static final int SLOPE_PULL = FixedMath.parse("0.04");
    /**
     * STEP and CONTACT_DIST set the hole capture ring in steerToward: the pull acts between 2 and
     * 4 units from the centre, and the ball drops in inside 2 once slower than 4.
     */
    private static final int CONTACT_DIST = FixedMath.fromInt(2);
    private static final int STEP = FixedMath.fromInt(4);
    private static final int BODY_HEIGHT = FixedMath.fromInt(8);
    private static final int JUMP_HEIGHT = FixedMath.fromInt(6);
    /**
     * Growth factor applied per pass in the kind 2 wall boost loop.
     */
    private static final int BOUNCE = FixedMath.parse("1.1");
    private static final int FOOT_OFFSET = FixedMath.fromInt(20);
    /**
     * 20 + 20 / 8 = 22.5, the speed ceiling for the kind 2 wall boost in applyWall.
     */
    private static final int MAX_SPEED = FOOT_OFFSET +
        FixedMath.divide(FOOT_OFFSET, BODY_HEIGHT);
    private int friction = FRICTION;
    /**
     * LIFT_PER_HEIGHT is 22.5 / 45 = 0.5, so each unit of height raises the ball half a pixel on
     * screen.
     */
    private static final int MAX_ANGLE = FixedMath.parse("22.5");
    private static final int LIFT_PER_HEIGHT =
        FixedMath.divide(MAX_ANGLE, FixedMath.parse("45"));

    /**
     * 3 means the hole is finished and update stops moving the hero, 1 means a kind 1 wall
     * launched it, and 0 is set by spawnAt.
     */
    public int state = -1;

    public Image sprite;
    public int screenX, screenY;
    public int height;
    /**
     * Ground position saved by saveTrail before each shot.
     */
    public int prevX, prevY;

    public Vector2 velocity = new Vector2(0, 0);
    public Vector2 savedVelocity = new Vector2(0, 0);
    public Vector2 remaining = null;

    private Vector2 wallNormal = null;
    private Body currentWall = null;

    /**
     * Index of the gate row the ball is riding, or -1. While it is set, isMoving reports true and
     * friction never stops the ball outright.
     */
    private int platformIndex = -1;
    /**
     * activeZone, currentWall and currentRegion are scratch fields overwritten by the loops; after
     * a loop they hold the last entry examined.
     */
    private AnimatedSprite activeZone = null;
    public Vector2 pushVector = new Vector2(0, 0);
    /**
     * 0 after a shot, 1 while the hole's pull acts, 2 once the ball has left that pull.
     */
    public int airState = 0;

    private int wallKind;
    /**
     * Ground point where a kind 1 wall stopped the ball, in whole pixels.
     */
    public int launchX, launchY;
    public int anchorX = -1;
    public int anchorY = -1;
    /**
     * Pixel point of the last kind 2 wall hit, with y raised by height.
     */
    public int targetX = -1;
    public int targetY = -1;

    /**
     * Reusable segment from the position along the remaining motion, cast against walls and gates.
     */
    public Body probe = new Body();
    public Vector2 lastVelocity = null;
    /**
     * True only for the first cast of a frame, so findGateHits then keeps a hit even at the ball's
     * own pixel.
     */
    private boolean stepping = false;
    public int slopeX;
    public Ball slopeHigh = null;
    public Ball slopeLow = null;

    /**
     * Id of the conveyor the ball is in, or -1; checkZones adds the belt's velocity only when this
     * changes.
     */
    private int zoneId = -1;
    private Conveyor currentRegion = null;

    /**
     * Adds the lift of h to screenY, so getDrawY puts the ball at ty whatever its height.
     */
    public void place(int tx, int ty, int h)
    {
        this.height = h;
        screenX = FixedMath.fromInt(tx);
        screenY = FixedMath.fromInt(ty) + getOffset();
        state = -1;
    }

    /**
     * Inside a conveyor or on a platform the ball counts as moving even at zero velocity.
     */
    public boolean isMoving()
    {
        if ((zoneId == -1) && (platformIndex == -1))
            return (velocity.x != 0 || velocity.y != 0);
        else
            return true;
    }

    private boolean checkTriggers()
    {
        for (int i = 0; i < GameScreen.obstacles.length; i++)
        {
            activeZone = GameScreen.obstacles[i];
            // Zones are tested at the ground point, which is the position less the lift.
            if (activeZone.playing && activeZone.containsPoint(getX(),
                getY() - getLift()))
            {
                switch (activeZone.type)
                {
                    case 0 :
                        if (steerToward(activeZone.x, activeZone.y, false))
                        {
                            // State 3 stops update from moving the ball for the rest of the hole.
                            state = 3;
                            GameScreen.finishHole(true);
                            return true;
                        }
                        break;

                    case 2 :
                    case 3 :
                    case 4 :
                    case 5 :
                        // play checkpoint animation
                        activeZone.looping = true;
                        // Clearing playing means this switch cannot fire again, since the test
                        // above requires it.
                        activeZone.playing = false;
                        // open the walls that share the switch's id
                        if ((activeZone.id >= 10) &&
                            (activeZone.id <= 29))
                            GameScreen.openWalls(activeZone.id);
                        // reverse the conveyor that the switch names
                        if ((activeZone.id >= 30) &&
                            (activeZone.id <= 49))
                            GameScreen.reverseConveyor(activeZone.id);
                        GameScreen.playSound(7);
                        break;

                    case 8 :
                    case 9 :
                        savedVelocity = velocity;
                        if (steerToward(activeZone.x, activeZone.y, true))
                        {
                            // The portal pull must not change the exit velocity, so velocity is
                            // set back to the vector saved before steerToward ran.
                            velocity = savedVelocity;
                            GameScreen.enterPortal(activeZone);
                            return true;
                        }
                        break;
                }
            }
            else if (activeZone.type == 0)
                if (airState == 1)
                    airState = 2;
        }
        return false;
    }

    /**
     * Pulls the ball toward the centre of a zone at (centerX, centerY) and reports capture. The
     * centre is that corner plus round(4 / 2) = 2 pixels, with y lowered by the lift as in place.
     * Between 2 and 4 units away, the normalized direction to the centre is added to velocity.
     * Capture needs speed below 4 and distance below 2: a ball 1.5 away moving at 3 is captured,
     * one moving at 5 rolls on. When refract is true the pull does not set airState to 1.
     */
    private boolean steerToward(int centerX, int centerY, boolean refract)
    {
        int r = FixedMath.roundToInt(FixedMath.divide(STEP,
            FixedMath.fromInt(2)));
        int cx = FixedMath.fromInt(centerX + r);
        int cy = FixedMath.fromInt(centerY + r) +
            getOffset();
        int fit = STEP - CONTACT_DIST;

        int dx = screenX - cx;
        int dy = screenY - cy;
        int dist = FixedMath.sqrt(FixedMath.multiply(dx, dx) +
            FixedMath.multiply(dy, dy));

        if ((dist < STEP) && (dist > fit))
        {
            pushVector.set(cx - screenX, cy - screenY);
            pushVector.scale(FixedMath.parse("0.3"));
            pushVector.normalize();
            velocity = (velocity.add(pushVector));
            if (!refract)
                airState = 1;
        }
        else
            if (airState == 1)
                airState = 2;

        if (velocity.length() < STEP && dist < fit)
            return true;
        else
            return false;

    }

    /**
     * The gate's third entry gives the direction. A zero dot product counts as the same direction,
     * and gate[3] picks which side is the facing one.
     */
    private boolean isOnSide(Vector2 vec, int[] gate)
    {
        boolean sameDirection = false;
        if ((FixedMath.multiply(vec.x,
            GameScreen.gates[gate[2]][2].velocity.x) +
            FixedMath.multiply(vec.y,
            GameScreen.gates[gate[2]][2].velocity.y)) >= 0)
            sameDirection = true;

        // Facing means moving against the direction when gate[3] is 0 and along it when gate[3] is
        // 1.
        if (!sameDirection && gate[3] == 0 || sameDirection && gate[3] == 1)
            return true;
        else
            return false;
    }

    /**
     * Copies the row references into an array one longer and puts item last, so each append costs
     * a full copy.
     */
    private int[][] appendEntry(int[][] arr, int[] item)
    {
        int[][] grown = new int[arr.length + 1][item.length];
        for (int i = 0; i < arr.length; i++)
            grown[i] = arr[i];
        grown[grown.length - 1] = item;
        return grown;
    }

    /**
     * Only solid wall segments count, and only when the probe crosses the segment's normal
     * against its direction, so a wall is hit from one side only. Entries are {x, y, wall index}.
     */
    private int[][] findWallHits()
    {
        int[][] intersections = new int[0][0];
        int[] coords = null;

        if (GameScreen.wallSegments == null)
            return intersections;

        probe.set(0, screenX, screenY, remaining.x,
            remaining.y);
        coords = null;
        wallNormal = new Vector2();

        for (int i = 0; i < GameScreen.wallCount; i++)
        {
            currentWall = GameScreen.wallSegments[i];

            if (currentWall.solid)
            {
                // (-y, x) is the wall direction turned a quarter turn; a negative dot product with
                // the probe's motion means the probe is heading into that face.
                wallNormal.set(-currentWall.velocity.y,
                    currentWall.velocity.x);
                if ((FixedMath.multiply(wallNormal.x, probe.velocity.x) +
                    FixedMath.multiply(wallNormal.y, probe.velocity.y)) < 0)
                {
                    coords = probe.intersect(currentWall);
                    if (coords != null)
                        intersections = appendEntry(intersections,
                            new int[] {coords[0], coords[1], i});
                }
            }
        }
        return intersections;
    }

    /**
     * Returns {x, y, gate index, side} for each crossing of a gate's first two segments. After the
     * first cast of a frame, a crossing is dropped when it lies at the ball's current pixel and
     * velocity matches the last recorded hit. Because of this, a ball that landOn has just placed
     * on a gate does not hit that gate again. lastVelocity must be non-null; update sets it before
     * casting.
     */
    private int[][] findGateHits()
    {
        int[][] intersections = new int[0][0];
        int[] coords = null;

        if (GameScreen.gates == null)
            return intersections;

        probe.set(0, screenX, screenY, remaining.x,
            remaining.y);
        coords = null;

        for (int i = 0; i < GameScreen.gateCount; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                coords = probe.intersect(GameScreen.gates[i][j]);

                if (coords != null)
                {
                    if ((getX() !=
                        FixedMath.roundToInt(coords[0])) ||
                        (getY() !=
                        FixedMath.roundToInt(coords[1])) ||
                        stepping ||
                        (velocity.x !=
                        lastVelocity.x) ||
                        (velocity.y !=
                        lastVelocity.y))
                    {
                        lastVelocity = velocity;
                        intersections = appendEntry(intersections,
                            new int[] {coords[0], coords[1], i, j});
                    }
                }
            }
        }
        return intersections;
    }

    /**
     * Dispatches on the wall's id, with ids 10 to 29 (the range switches pass to
     * GameScreen.openWalls) treated as kind 0. Returns true only for kind 1, which ends the
     * frame's movement. Kinds 0 and 2 return false, so update casts again from the hit point.
     */
    private boolean applyWall(int[] hit) {
        currentWall = GameScreen.wallSegments[hit[2]];

        wallKind = currentWall.id;
        if (wallKind >= 10 && wallKind <= 29)
            wallKind = 0;

        switch (wallKind) {
            case 0 :
                // The overshoot beyond the hit point becomes the reflected remaining motion, and
                // then the ball moves onto the hit point.
                bounceOff(currentWall.velocity, new Vector2(
                        probe.endX - hit[0], probe.endY - hit[1]));
                screenX = hit[0];
                screenY = hit[1];
                break;
            case 1 :
                state = 1;
                launchX = FixedMath.roundToInt(hit[0]);
                // The launch point is stored on the ground, with the lift removed.
                launchY = FixedMath.roundToInt(hit[1]) - getLift();
                GameScreen.playSound(4);
                return true;
            case 2 :
                bounceOff(currentWall.velocity, new Vector2(
                        probe.endX - hit[0], probe.endY - hit[1]));
                screenX = hit[0];
                screenY = hit[1];
                targetX = FixedMath.roundToInt(screenX);
                targetY = FixedMath.roundToInt(screenY) - height;
                GameScreen.animFrame = 0;
                // The boost factor shrinks as the ball nears MAX_SPEED. At speed 10.5 it is (22.5
                // - 10.5) / 6 = 2, giving 21, which is kept; at speed 3 it is 3.25, giving 9.75.
                int scale = FixedMath.divide(MAX_SPEED - velocity.length(), JUMP_HEIGHT);
                Vector2 scaled = velocity.scale(scale);
                if (scaled.length() <= MAX_SPEED) {
                    velocity = scaled;
                }
                else {
                    while (velocity.length() <= MAX_SPEED) {
                        velocity.x = FixedMath.multiply(velocity.x, BOUNCE);
                        velocity.y = FixedMath.multiply(velocity.y, BOUNCE);
                    }
                }
                GameScreen.playSound(6);
                break;
        }
        return false;
    }

    /**
     * A hit on the facing side makes the ball ride that gate. Any other crossing leaves it, and
     * when the gate has a nonzero direction id the ball takes the height stored on the crossed
     * segment. Either way the ball moves to the hit point and remaining is kept, so the next cast
     * continues the same motion.
     */
    private void landOn(int[] hit)
    {
        if (isOnSide(remaining, hit))
            platformIndex = hit[2];
        else
        {
            platformIndex = -1;
            if (GameScreen.gates[hit[2]][2].id != 0)
                height = GameScreen.gates[hit[2]][hit[3]].id;
        }

        screenX = hit[0];
        screenY = hit[1];
    }

    /**
     * Compares how far two hit points lie from the ball: 1 when b is null, 0 when only a is null,
     * otherwise 1 if a is nearer, 0 if b is nearer and 2 on a tie. Both points are first snapped
     * to whole pixels in place, so the caller's hit arrays keep the snapped coordinates. Squared
     * distances are compared: points 3 and 4 pixels away give 9 against 16, returning 1.
     */
    private int compareDistance(int[] a, int[] b)
    {
        int screenDist1;
        int screenDist2;

        if (b == null)
            return 1;
        else
            if (a == null)
                return 0;
            else
            {
                a[0] = FixedMath.fromInt(FixedMath.roundToInt(a[0]));
                a[1] = FixedMath.fromInt(FixedMath.roundToInt(a[1]));
                b[0] = FixedMath.fromInt(FixedMath.roundToInt(b[0]));
                b[1] = FixedMath.fromInt(FixedMath.roundToInt(b[1]));

                int e = FixedMath.abs(screenX - a[0]);
                int f = FixedMath.abs(screenY - a[1]);
                screenDist1 = FixedMath.multiply(f, f) + FixedMath.multiply(e, e);

                e = FixedMath.abs(screenX - b[0]);
                f = FixedMath.abs(screenY - b[1]);
                screenDist2 = FixedMath.multiply(f, f) + FixedMath.multiply(e, e);

                if (screenDist1 == screenDist2)
                    return 2;
                else
                    if (screenDist1 < screenDist2)
                        return 1;
                    else
                        return 0;
            }
    }

    /**
     * Returns true only when nothing was hit, or when a kind 1 wall was applied. Only the first
     * two hits of each list are compared.
     */
    private boolean resolveCollisions(int[][] walls, int[][] gates) {
        int[] nearWall = null;
        if (walls.length == 0 && gates.length == 0) // nothing to collide with
            return true;

        if (walls.length > 1) // choose closest wall
        {
            // On a tie the second wall wins.
            if (compareDistance(walls[0], walls[1]) == 1)
                nearWall = walls[0];
            else
                nearWall = walls[1];
        }
        else if (walls.length == 1) {
            nearWall = walls[0];
        }

        int[] nearGate = null;
        if (gates.length > 1) {
            // which is (higher so) facing player?
            if (isOnSide(remaining, gates[0]))
                nearGate = gates[0];
            else
                nearGate = gates[1];
        }
        else if (gates.length == 1) {
            nearGate = gates[0];
        }

        // apply nearest wall
        if (nearWall != null && nearGate == null) {
            return applyWall(nearWall);
        } // or land platform
        else if (nearWall == null && nearGate != null) {
            landOn(nearGate);
        }
        else { // there are walls and gates
            // Both are set here, since the case with no hits returned earlier. On equal distance
            // the ball lands on the gate first and then the wall is applied.
            switch (compareDistance(nearWall, nearGate)) { // nearest of them
                case 0 :
                    // land on platform
                    landOn(nearGate);
                    break;
                case 1 : // apply wall
                    return applyWall(nearWall);
                case 2 : // apply wall and land on platform
                    landOn(nearGate);
                    return applyWall(nearWall);
            }
        }
        return false;
    }

    /**
     * Returns whether the ball is still moving. A trigger that fires ends the frame before any
     * movement, and a kind 1 wall returns false with the ball left at the wall. Only a clear cast
     * lets the ball advance by remaining.
     */
    public boolean update()
    {
        int[][] gateHits;
        int[][] wallHits;

        if (state != 3)
        {
            stepping = true;
            // remaining holds the movement still left this frame. Each bounce replaces it with
            // the reflected remainder from the hit point.
            remaining = velocity;
            lastVelocity = new Vector2(0, 0);

            while (true)
            {
                if (checkTriggers())
                {
                    return isMoving();
                }

                wallHits = findWallHits();
                gateHits = findGateHits();

                if (resolveCollisions(wallHits, gateHits))
                    break;
                else
                    stepping = false;
            }

            // if a kind 1 wall applied don't move
            if (state == 1)
                return false;

            screenX += remaining.x;
            screenY += remaining.y;

            applySlope();
            checkZones();
            carryOnPlatform();
            applyFriction();
        }
        else
            applyFriction();
        return isMoving();
    }

    /**
     * While the ball rides a gate with a nonzero direction id, height is that gate's first segment
     * id plus one per pixel away from that segment's start x: id 2, start x 50 and ball x 53 give
     * 5. Height is negated when the second segment's id is lower, and left as it was when the ball
     * is exactly at the start x.
     */
    private void applySlope()
    {
        // rotate player to match slope
        if ((platformIndex != -1) &&
            GameScreen.gates[platformIndex][2].id !=
            0)
        {
            slopeX = FixedMath.roundToInt(GameScreen.gates[platformIndex][0].startX);
            if (getX() > slopeX)
                height = GameScreen.gates[platformIndex][0].id + getX() -
                    slopeX;
            else
                if (getX() < slopeX)
                {
                    height = GameScreen.gates[platformIndex][0].id + slopeX -
                        getX();
                }
            slopeHigh = GameScreen.gates[platformIndex][1];
            slopeLow = GameScreen.gates[platformIndex][0];
            if (slopeHigh.id < slopeLow.id && getX() != slopeX)
                height *= -1;

        }
    }

    /**
     * Tests conveyors at the ball's camera-relative draw position and acts only on the first one
     * containing it. Inside, velocity loses 14 percent, gains the belt's velocity once on entry,
     * and then has each axis clamped by limitAxis. Outside every conveyor zoneId returns to -1, so
     * the next entry adds the belt velocity again.
     */
    private void checkZones()
    {
        for (int i = 0; i < GameScreen.conveyors.length; i++)
        {
            currentRegion = GameScreen.conveyors[i];
            if (currentRegion.contains(new Point(getDrawX(), getDrawY())))
            {
                velocity = (velocity.subtract(velocity.scale(BELT_DRAG)));
                if (zoneId != currentRegion.id)
                    velocity = (velocity.add(currentRegion.velocity));
                zoneId = currentRegion.id;

                velocity.x =
                    limitAxis(currentRegion.velocity.x, velocity.x);
                velocity.y =
                    limitAxis(currentRegion.velocity.y, velocity.y);
                return;
            }
        }
        zoneId = -1;
    }

    /**
     * Adds 4 percent of the ridden gate's direction vector each frame, so a ball on a slope keeps
     * drifting along it.
     */
    private void carryOnPlatform()
    {
        if (platformIndex != -1)
        {
            velocity =
                (velocity.add(GameScreen.gates[platformIndex][2].velocity.scale(SLOPE_PULL)));
        }
    }

    /**
     * Makes the belt speed a floor along the belt's direction. With a belt axis of 1.0, a ball at
     * 0.5 or at -0.5 becomes 1.0, while -0.9 and 1.5 are left alone. A zero belt axis never
     * changes the ball.
     */
    private int limitAxis(int zoneAxis, int ballAxis)
    {
        if (zoneAxis > 0)
        {
            if ((ballAxis > 0) && (ballAxis < zoneAxis))
                return zoneAxis;
            if ((ballAxis < 0) && (BELT_OVERRIDE >= FixedMath.abs(ballAxis)))
                return zoneAxis;
        }
        else
            if (zoneAxis < 0)
            {
                if (ballAxis < 0 && ballAxis > zoneAxis)
                    return zoneAxis;
                if (ballAxis > 0 && BELT_OVERRIDE >= FixedMath.abs(ballAxis))
                    return zoneAxis;
            }
        return ballAxis;
    }

    /**
     * Conveyors replace friction entirely. Elsewhere, a ball off platforms at speed 0.4 or less
     * stops; otherwise 7 percent is removed, so speed 10 becomes 9.3.
     */
    private void applyFriction()
    {
        if (zoneId == -1)
        {
            if ((STOP_THRESHOLD >= velocity.length()) &&
                (platformIndex == -1))
            {
                velocity.set(0, 0);
            }
            else
                velocity = (velocity.subtract(velocity.scale(friction)));
        }
    }

    /**
     * Mirrors velocity and the second argument across the wall's normalized perpendicular.
     * applyWall passes the overshoot past the hit point, so remaining becomes that overshoot
     * bounced off the wall.
     */
    public void bounceOff(Vector2 wallVec, Vector2 normal)
    {
        wallNormal = new Vector2(-wallVec.y, wallVec.x);
        wallNormal.normalize();
        velocity = velocity.reflect(wallNormal); 
        remaining = normal.reflect(wallNormal);
    }

    public int getX()
    {
        return FixedMath.roundToInt(screenX);
    }

    public int getY()
    {
        return FixedMath.roundToInt(screenY);
    }

    /**
     * Height in FixedMath units times 0.5: height 6 gives an offset of 3 pixels.
     */
    public int getOffset()
    {
        return FixedMath.multiply(FixedMath.fromInt(height),
            LIFT_PER_HEIGHT);
    }

    public int getLift()
    {
        return FixedMath.roundToInt(getOffset());
    }

    public int getDrawX()
    {
        return getX() - GameScreen.cameraX;
    }

    /**
     * Subtracting the lift draws a higher ball higher on screen.
     */
    public int getDrawY()
    {
        return getY() - GameScreen.cameraY - getLift();
    }

    public void saveTrail()
    {
        prevX = getX();
        prevY = getY() - getLift();
    }

    public int getSignX()
    {
        if (velocity.x > 0)
            return 1;
        else if (velocity.x < 0)
            return -1;
        else
            return 0;
    }

    public int getSignY()
    {
        if (velocity.y > 0)
            return 1;
        else
            if (velocity.y < 0)
                return -1;
            else
                return 0;
    }

    public void draw(Graphics g)
    {
        g.drawImage(sprite, getDrawX(), getDrawY(), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Stops the ball and puts the golfer's anchor at it.
     */
    public void stop()
    {
        velocity.set(0, 0);
        anchorX = getX();
        anchorY = getY() - getLift();
    }

    /**
     * Unlike place, this stores ty without adding the lift and sets state 0.
     */
    public void spawnAt(int tx, int ty, int h)
    {
        state = 0;
        screenX = FixedMath.fromInt(tx);
        screenY = FixedMath.fromInt(ty);
        height = h;
    }

    /**
     * Velocity is dx and dy divided by strength, after strength passes through FixedMath.divide by
     * ONE, so a larger strength gives a slower ball. Resetting airState keeps an earlier hole pull
     * from carrying over.
     */
    public void setMotion(int dx, int dy, int strength)
    {
        saveTrail();

        strength = FixedMath.divide(strength, FixedMath.ONE);
        dx = FixedMath.divide(FixedMath.fromInt(dx), strength);
        dy = FixedMath.divide(FixedMath.fromInt(dy), strength);
        velocity.set(dx, dy);

        airState = 0;
    }
}
