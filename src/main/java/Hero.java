import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero
{
    /**
     * FRICTION is only used by limitAxis, as the largest opposing speed a conveyor overrides;
     * applyFriction decays with baseY instead.
     */
    private static final int FRICTION = FixedMath.parse("0.7");
    private static final int STOP_THRESHOLD = FixedMath.parse("0.4");
    private static final int ACCEL = FixedMath.parse("0.14");
    private static final int GRAVITY = FixedMath.parse("0.07");
    private static final int DRAG = FixedMath.parse("0.04");
    private static final int CONTACT_DIST = FixedMath.fromInt(2);
    private static final int STEP = FixedMath.fromInt(4);
    private static final int BODY_HEIGHT = FixedMath.fromInt(8);
    private static final int JUMP_HEIGHT = FixedMath.fromInt(6);
    private static final int BOUNCE = FixedMath.parse("1.1");
    private static final int FOOT_OFFSET = FixedMath.fromInt(20);
    /**
     * 20 + 20 / 8 = 22.5, the speed ceiling for the kind 2 tile boost in applyTile.
     */
    private static final int MAX_Y = FOOT_OFFSET +
        FixedMath.divide(FOOT_OFFSET, BODY_HEIGHT);
    private int baseY = GRAVITY;
    private static final int MAX_ANGLE = FixedMath.parse("22.5");
    /**
     * 22.5 / 45 = 0.5, so getOffset is half the height: a height of 7 lifts the hero by 3.5.
     */
    private static final int ANGLE_STEP =
        FixedMath.divide(MAX_ANGLE, FixedMath.parse("45"));

    /**
     * 3 means the hole is finished and update stops moving the hero, 1 means a kind 1 tile
     * launched it, and 0 is set by spawnAt.
     */
    public int state = -1;

    public Image sprite;
    public int screenX, screenY;
    public int height;
    public int prevX, prevY;

    public Vector2 velocity = new Vector2(0, 0);
    public Vector2 savedVelocity = new Vector2(0, 0);
    public Vector2 groundNormal = null;

    private Vector2 tmpVector = null;
    private int[] hitX = null;
    private int[] hitY = null;
    private Body currentTile = null;
    private Ball leftEdge = null;
    private Ball rightEdge = null;

    private int platformIndex = -1;
    private AnimatedSprite activeZone = null;
    public Vector2 pushVector = new Vector2(0, 0);
    public int airState = 0;

    private int tileKind;
    public int launchX, launchY;
    public int anchorX = -1;
    public int anchorY = -1;
    public int targetX = -1;
    public int targetY = -1;

    public Body probe = new Body();
    public Vector2 lastVelocity = null;
    private boolean stepping = false;
    public int slopeX;
    public Ball slopeHigh = null;
    public Ball slopeLow = null;

    private int zoneId = -1;
    private Conveyor currentRegion = null;

    /**
     * Unlike spawnAt, this adds the height lift to screenY and leaves state at -1.
     */
    public void place(int tx, int ty, int h)
    {
        this.height = h;
        screenX = FixedMath.fromInt(tx);
        screenY = FixedMath.fromInt(ty) + getOffset();
        state = -1;
    }

    /**
     * On a platform or inside a conveyor zone the hero counts as moving even at zero speed, so
     * updates keep running.
     */
    public boolean isMoving()
    {
        if ((zoneId == -1) && (platformIndex == -1))
            return (velocity.x != 0 || velocity.y != 0);
        else
            return true;
    }

    /**
     * Returns true only when a hole captures the hero or a type 8 or 9 obstacle pulls it in.
     * activeZone is left pointing at the last obstacle checked.
     */
    private boolean checkTriggers()
    {
        for (int i = 0; i < GameScreen.obstacles.length; i++)
        {
            activeZone = GameScreen.obstacles[i];
            if (activeZone.playing && activeZone.containsPoint(getX(),
                getY() - getLift()))
            {
                switch (activeZone.type)
                {
                    case 0 :
                        if (steerToward(activeZone.x, activeZone.y, false))
                        {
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
                        activeZone.playing = false;
                        // open the walls that share the switch's id
                        if ((activeZone.angle >= 10) &&
                            (activeZone.angle <= 29))
                            GameScreen.openWalls(activeZone.angle);
                        // reverse the conveyor that the switch names
                        if ((activeZone.angle >= 30) &&
                            (activeZone.angle <= 49))
                            GameScreen.reverseConveyor(activeZone.angle);
                        GameScreen.playSound(7);
                        break;

                    case 8 :
                    case 9 :
                        // This keeps the velocity object held before the pull, so the pull toward
                        // the obstacle is dropped again once it captures the hero.
                        savedVelocity = velocity;
                        if (steerToward(activeZone.x, activeZone.y, true))
                        {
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
     * With STEP 4, r is 2 and fit is 2. Inside the ring between 2 and 4 units from the centre,
     * velocity gets a unit pull toward it. Capture needs speed under 4 and distance under 2.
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
     * and tile[3] picks which side is the facing one.
     */
    private boolean isOnSide(Vector2 vec, int[] tile)
    {
        boolean sameDirection = false;
        if ((FixedMath.multiply(vec.x,
            GameScreen.gates[tile[2]][2].velocity.x) +
            FixedMath.multiply(vec.y,
            GameScreen.gates[tile[2]][2].velocity.y)) >= 0)
            sameDirection = true;

        if (!sameDirection && tile[3] == 0 || sameDirection && tile[3] == 1)
            return true;
        else
            return false;
    }

    /**
     * Grows the array by one and shares the row arrays; fine for the few hits in one step.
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
     * Only moving wall segments count, and only when the probe crosses the segment's normal
     * against its direction, so a wall is hit from one side only. Entries are {x, y, wall index}.
     */
    private int[][] findNearbyTiles()
    {
        int[][] intersections = new int[0][0];
        int[] coords = null;

        if (GameScreen.wallSegments == null)
            return intersections;

        probe.set(0, screenX, screenY, groundNormal.x,
            groundNormal.y);
        coords = null;
        tmpVector = new Vector2();

        for (int i = 0; i < GameScreen.wallCount; i++)
        {
            currentTile = GameScreen.wallSegments[i];

            if (currentTile.moving)
            {
                tmpVector.set(-currentTile.velocity.y,
                    currentTile.velocity.x);
                if ((FixedMath.multiply(tmpVector.x, probe.velocity.x) +
                    FixedMath.multiply(tmpVector.y, probe.velocity.y)) < 0)
                {
                    coords = probe.intersect(currentTile);
                    if (coords != null)
                        intersections = appendEntry(intersections,
                            new int[] {coords[0], coords[1], i});
                }
            }
        }
        return intersections;
    }

    /**
     * Entries are {x, y, gate index, side}. On the first pass (stepping) every hit counts. Later,
     * a hit at the current rounded position with unchanged velocity is skipped, so the gate just
     * crossed is not hit again.
     */
    private int[][] findChangedTiles()
    {
        int[][] intersections = new int[0][0];
        int[] coords = null;

        if (GameScreen.gates == null)
            return intersections;

        probe.set(0, screenX, screenY, groundNormal.x,
            groundNormal.y);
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
     * Wall ids 10 to 29 behave like kind 0. Returns true only for kind 1, which ends the collision
     * loop in update.
     */
    private boolean applyTile(int[] boat) {
        currentTile = GameScreen.wallSegments[boat[2]];

        tileKind = currentTile.id;
        if (tileKind >= 10 && tileKind <= 29)
            tileKind = 0;

        switch (tileKind) {
            case 0 :
                setOrientation(currentTile.velocity, new Vector2(
                        probe.endX - boat[0], probe.endY - boat[1]));
                screenX = boat[0];
                screenY = boat[1];
                break;
            case 1 :
                state = 1;
                launchX = FixedMath.roundToInt(boat[0]);
                launchY = FixedMath.roundToInt(boat[1]) - getLift();
                GameScreen.playSound(4);
                return true;
            case 2 :
                setOrientation(currentTile.velocity, new Vector2(
                        probe.endX - boat[0], probe.endY - boat[1]));
                screenX = boat[0];
                screenY = boat[1];
                targetX = FixedMath.roundToInt(screenX);
                targetY = FixedMath.roundToInt(screenY) - height;
                GameScreen.animFrame = 0;
                // In real units, a speed of 4.5 gives scale (22.5 - 4.5) / 6 = 3 and a new speed
                // of 13.5.
                int scale = FixedMath.divide(MAX_Y - velocity.length(), JUMP_HEIGHT);
                Vector2 scaled = velocity.scale(scale);
                if (scaled.length() <= MAX_Y) {
                    velocity = scaled;
                }
                else {
                    while (velocity.length() <= MAX_Y) {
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
     * Facing side: ride the platform. Otherwise leave it, and on a sloped gate (id not 0) take the
     * crossed side's id as height.
     */
    private void landOn(int[] boat)
    {
        if (isOnSide(groundNormal, boat))
            platformIndex = boat[2];
        else
        {
            platformIndex = -1;
            if (GameScreen.gates[boat[2]][2].id != 0)
                height = GameScreen.gates[boat[2]][boat[3]].id;
        }

        screenX = boat[0];
        screenY = boat[1];
    }

    /**
     * Returns 1 when a is nearer or b is null, 0 when b is nearer or a is null, and 2 on a tie. It
     * also snaps both points to whole units in place, so the snapped point is where the hero is
     * later placed.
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
     * Returns true only when nothing was hit, or when a kind 1 tile was applied. Only the first
     * two hits of each list are compared.
     */
    private boolean resolveCollisions(int[][] tiles, int[][] platforms) {
        int[] nearTile = null;
        if (tiles.length == 0 && platforms.length == 0) // nothing to collide with
            return true;

        if (tiles.length > 1) // choose closest tile
        {
            // On a tie the second tile wins.
            if (compareDistance(tiles[0], tiles[1]) == 1)
                nearTile = tiles[0];
            else
                nearTile = tiles[1];
        }
        else if (tiles.length == 1) {
            nearTile = tiles[0];
        }

        int[] aboveTile = null;
        if (platforms.length > 1) {
            // which is (higher so) facing player?
            if (isOnSide(groundNormal, platforms[0]))
                aboveTile = platforms[0];
            else
                aboveTile = platforms[1];
        }
        else if (platforms.length == 1) {
            aboveTile = platforms[0];
        }

        // apply nearest tile
        if (nearTile != null && aboveTile == null) {
            return applyTile(nearTile);
        } // or land platform
        else if (nearTile == null && aboveTile != null) {
            landOn(aboveTile);
        }
        else { // there are tiles and platforms
            switch (compareDistance(nearTile, aboveTile)) { // nearest of them
                case 0 :
                    // land on platform
                    landOn(aboveTile);
                    break;
                case 1 : // apply tile
                    return applyTile(nearTile);
                case 2 : // apply tile and land on platform
                    landOn(aboveTile);
                    return applyTile(nearTile);
            }
        }
        return false;
    }

    public boolean update()
    {
        int[][] aboveTiles;
        int[][] nearTiles;

        if (state != 3)
        {
            stepping = true;
            // groundNormal holds the movement still left this frame. Each bounce replaces it with
            // the reflected remainder from the hit point.
            groundNormal = velocity;
            // Starts at zero so a moving hero always registers gate hits on the first pass.
            lastVelocity = new Vector2(0, 0);

            // Repeats until a step hits nothing, so several bounces can happen in one frame.
            while (true)
            {
                if (checkTriggers())
                {
                    return isMoving();
                }

                nearTiles = findNearbyTiles();
                aboveTiles = findChangedTiles();

                if (resolveCollisions(nearTiles, aboveTiles))
                    break;
                else
                    stepping = false;
            }

            // if tile applied don't move
            if (state == 1)
                return false;

            // Any remaining movement is applied only after all collisions are resolved.
            screenX += groundNormal.x;
            screenY += groundNormal.y;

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
     * Height grows by one per unit of horizontal distance from the low side's start x. For
     * example, id 3, start 100 and x 104 give 7, or -7 when the high side's id is lower. At the
     * start x itself, height is left as it was.
     */
    private void applySlope()
    {
        // rotate player to match slope
        if ((platformIndex != -1) &&
            GameScreen.gates[platformIndex][2].id !=
            0)
        {
            slopeX = FixedMath.roundToInt(((Body) GameScreen.gates[platformIndex][0]).startX);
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
     * Tests camera-relative draw coordinates, and only the first matching conveyor is used. The
     * zone's velocity is added once on entry, and 14% of the speed is lost each frame inside.
     */
    private void checkZones()
    {
        for (int i = 0; i < GameScreen.conveyors.length; i++)
        {
            currentRegion = GameScreen.conveyors[i];
            if (currentRegion.contains(new Point(getDrawX(), getDrawY())))
            {
                velocity = (velocity.subtract(velocity.scale(ACCEL)));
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

    private void carryOnPlatform()
    {
        if (platformIndex != -1)
        {
            velocity =
                (velocity.add(GameScreen.gates[platformIndex][2].velocity.scale(DRAG)));
        }
    }

    /**
     * Along the zone's direction, a slower speed is raised to the zone's speed. An opposing speed
     * of at most 0.7 is replaced by it too: with zone 1.0, -0.5 becomes 1.0 but -0.8 stays.
     */
    private int limitAxis(int zoneAxis, int ballAxis)
    {
        if (zoneAxis > 0)
        {
            if ((ballAxis > 0) && (ballAxis < zoneAxis))
                return zoneAxis;
            if ((ballAxis < 0) && (FRICTION >= FixedMath.abs(ballAxis)))
                return zoneAxis;
        }
        else
            if (zoneAxis < 0)
            {
                if (ballAxis < 0 && ballAxis > zoneAxis)
                    return zoneAxis;
                if (ballAxis > 0 && FRICTION >= FixedMath.abs(ballAxis))
                    return zoneAxis;
            }
        return ballAxis;
    }

    /**
     * Skipped inside a conveyor. Speeds up to 0.4 stop dead off platforms; otherwise 7% is lost
     * per frame, so 2.0 becomes 1.86.
     */
    private void applyFriction()
    {
        if (zoneId == -1)
        {
            if ((STOP_THRESHOLD >= velocity.length()) &&
                (platformIndex == -1))
            {
                velocity.set((int)0, (int)0);
            }
            else
                velocity = (velocity.subtract(velocity.scale(baseY)));
        }
    }

    /**
     * Both vectors are reflected across the normalized perpendicular of the wall direction.
     */
    public void setOrientation(Vector2 wallVec, Vector2 normal)
    {
        tmpVector = new Vector2(-wallVec.y, wallVec.x);
        tmpVector.normalize();
        velocity = velocity.reflect(tmpVector); 
        groundNormal = normal.reflect(tmpVector);
    }

    public int getX()
    {
        return FixedMath.roundToInt(screenX);
    }

    public int getY()
    {
        return FixedMath.roundToInt(screenY);
    }

    public int getOffset()
    {
        return FixedMath.multiply(FixedMath.fromInt(height),
            ANGLE_STEP);
    }

    public int getLift()
    {
        return FixedMath.roundToInt(getOffset());
    }

    public int getDrawX()
    {
        return getX() - GameScreen.cameraX;
    }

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

    public void spawnAt(int tx, int ty, int h)
    {
        state = 0;
        screenX = FixedMath.fromInt(tx);
        screenY = FixedMath.fromInt(ty);
        height = h;
    }

    /**
     * The position before the shot is kept as the trail start. The resulting velocity is inversely
     * proportional to strength.
     */
    public void setMotion(int dx, int dy, int strength)
    {
        saveTrail();

        strength = FixedMath.divide(strength, 4096);
        dx = FixedMath.divide(FixedMath.fromInt(dx), strength);
        dy = FixedMath.divide(FixedMath.fromInt(dy), strength);
        velocity.set(dx, dy);

        airState = 0;
    }
}
