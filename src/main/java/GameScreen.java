/*
 * Runs a golf game on a 128-pixel square full-screen canvas. One thread repeats handleInput,
 * update and repaint about every 49 ms, and nearly all behaviour switches on the shared static
 * state number. In state 36 each paint runs one loadResources phase, reading sounds, images, text
 * and per-course tables from resources and saved progress from a record store. loadHole fills
 * static arrays of gates, walls, conveyors, objects and terrain for the current hole. A turn moves
 * from aiming and power through the shot and ball flight to the hole end and scorecard, and
 * computer players and replays drive those same states from stored aim and power pairs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game data lives in static fields reached by static helpers, so a second GameScreen would
 * share and overwrite the same state. The instance itself serves resource lookups through getClass
 * and runs the Runnable loop.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Checked by playSound and stopSound, flipped by toggleSound and saved as the first byte of
     * the progress record. musicOn is only saved and restored, as the second byte.
     */
    private static boolean soundOn = true;
    private static boolean musicOn = true;

    /* Stroke limits: practice mode allows more strokes than a normal round. */
    private static final int STROKE_LIMIT = 9;
    /**
     * atStrokeLimit compares these for equality, so a turn stops exactly when the stroke count
     * reaches the limit for the current mode.
     */
    private static final int PRACTICE_STROKE_LIMIT = 99;

    /**
     * These scales turn the unsigned bytes of the course data into map pixels. Wall points use
     * pointScaleX, gates and heights use unitScale, object positions use tileScale and conveyor
     * points use beltScale. Each is built through FixedMath from its plain factor and ONE, then
     * rounded back to an int.
     */
    public static final int pointScaleX = FixedMath.roundToInt(FixedMath.multiply(FixedMath.fromInt(4), FixedMath.ONE));
    public static final int unitScale = FixedMath.roundToInt(FixedMath.multiply(FixedMath.fromInt(4), FixedMath.ONE));
    public static final int tileScale = FixedMath.roundToInt(FixedMath.multiply(FixedMath.fromInt(2), FixedMath.ONE));
    public static final int beltScale = FixedMath.roundToInt(FixedMath.multiply(FixedMath.fromInt(4), FixedMath.ONE));

    /**
     * Holds pairs of x and y offsets, one pair per golfer frame, read at frame * 2 and frame * 2 +
     * 1. They are subtracted from the ball anchor to place the 15 by 37 golfer frame, and
     * redrawGolferArea uses them to repaint the area the previous frame covered.
     */
    private static byte[] spriteOffsets = new byte[]{-1, 34, -1, 34, -1, 34, -1, 34, 14, 34, 14, 34, 14, 34, 14, 34};

    /**
     * Number of wallSegments entries filled for the current hole. readWalls resets it to 0 and
     * addWall increments it per kept segment.
     */
    public static int wallCount = 0;
    /**
     * A fixed pool of 45 segment objects that addWall refills through set, so a hole can hold at
     * most 45 kept wall segments.
     */
    public static Body[] wallSegments = new Body[45];

    /**
     * Number of complete gate rows. readGates counts records and then divides by three, so 7
     * records give 2 rows and the seventh record is left out of the count.
     */
    public static int gateCount = 0;
    /**
     * Gate records sit three to a row, gates[record / 3][record % 3], for at most 10 rows.
     */
    public static Ball[][] gates = new Ball[10][3];

    static {
        // Creates every pool object up front, so code that walks wallSegments or gates never meets
        // a null slot, even on a hole with no walls or gates.
        for (int i = 0; i < 45; i++) {
            wallSegments[i] = new Body();
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 3; j++) {
                gates[i][j] = new Ball();
            }
        }
    }

    /**
     * Zero after newGame and loadSave. Several drawers hide soft keys or footers when it is 4, and
     * saveHole writes the running game only when it is 0.
     */
    public static byte mode = 0;
    /**
     * Index of the sound started last. playSound stops it before playing the next one, so at most
     * one sound runs through this path.
     */
    private static int currentSound = 0;
    private static Sound[] sounds = null;

    /**
     * Top-left corner of the visible map in map pixels. Every map and object draw subtracts it,
     * and clampCamera keeps it inside the map.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Drives handleInput, update and paint. 36 is loading, 4 and 16 to 18 are menus, 0 to 3 are
     * aiming and power charging, 12 fires the shot, 5 and 11 follow the ball, 7 and 35 end the
     * hole, and 10 shows the scorecard.
     */
    public static int state = 0;
    private static boolean practice = false;
    /**
     * Per hole, three pairs of first and last shot-list indices. prepareShotPlan uses columns 4
     * and 5 for player type 2, columns 2 and 3 for type 3, and columns 0 and 1 for type 4.
     */
    private static byte[][] aiTable = new byte[18][6];
    /**
     * Per hole, nine shot lists of aim and power byte pairs. loadAiData replaces each placeholder
     * inner array with one of twice the stored pair count.
     */
    private static byte[][][] aiShots = new byte[18][9][1];

    /**
     * menuType selects the menu text at text index 65 plus the type, and menuCursor is its
     * highlighted row. menuSubCursor is the page of the help screens.
     */
    private static int menuType;
    private static int menuCursor;
    private static int menuSubCursor;
    /**
     * Highlighted row of the high score board in state 28, 0 to 4, wrapping at both ends.
     */
    private static int selectedSlot;

    public static BitmapFont font = null;
    private static TextPager label = null;
    /**
     * Alphabet that stored letter indices of saved names index into, one character per index.
     * buildSaveText reads it this way.
     */
    public static String alphaText = "";

    /**
     * Holds all game strings in one UTF string. Entry i spans from textOffsets[i] up to
     * textOffsets[i + 1], so the offset table must hold one more entry than there are strings.
     */
    private static String textData = null;
    private static short[] textOffsets = null;

    /**
     * Hole names use the same layout as textData, one entry per hole, read by getTextAt with table
     * 1.
     */
    private static String holeNames = null;
    private static short[] holeNameOffsets = null;

    /**
     * Text of field 2 of the help menu, cut from the menu text on first draw. After that,
     * drawPanel removes it from the text each time, so the menu shows one item fewer.
     */
    private static String hiddenItem = null;
    public static AimRing aimer = new AimRing();

    /**
     * Holds the 111 terrain tiles of 8 pixels that loadResources joins from two strips. Indices at
     * or past the end fall back to entry 49 wherever tiles are drawn.
     */
    private static Image[] tileImages = null;
    private static Image[] spriteImages = null;
    /**
     * Tiles of 2 pixels split from one strip, used only by buildPreview to draw the quarter-scale
     * course picture.
     */
    private static Image[] previewTiles = null;
    private static Image[] iconImages = null;
    private static Image[] buttonImages = null;
    /**
     * One entry each, indexed by player colour. Every image is a vertical strip of frames that
     * drawSprite clips out.
     */
    public static Image[] golferImages = new Image[1];
    public static Image[] celebrationImages = new Image[1];
    private static Image gaugeBackground = null;
    private static Image gaugeFill = null;
    private static Image blankImage = null;

    /**
     * Tile indices by row and then column, with -1 for an empty cell. readTerrain resets all 30 by
     * 30 cells before filling the hole's rows.
     */
    private static byte[][] terrain = new byte[30][30];

    /**
     * Starts as four slots; activePlayers later trims it to the players whose type is not 0.
     * Practice, replays and high score cards replace it with a single entry.
     */
    public static ScoreEntry[] players = null;
    public static int currentPlayer = 0;
    public static boolean gameFinished = false;
    public static int courseIndex = 0;

    /**
     * Par of each of the 18 holes of the current course, read by loadParData.
     */
    public static byte[] parPerHole = new byte[18];

    /**
     * Objects of the current hole after loadHole drops the null entries, so goalIndex and every
     * obstacles loop see only kept objects.
     */
    public static AnimatedSprite[] obstacles = null;
    public static Conveyor[] conveyors = null;

    private static String message = "";
    /**
     * Frame countdown for the hole-end states 7 and 35 and for state 9. update decrements it each
     * frame and moves on once it is at or below 0.
     */
    private static int timer = 50;

    /**
     * Hole number from 1 to 18, so every per-hole array is read at currentHole - 1.
     */
    private static int currentHole = 1;
    /**
     * Size of the loaded hole in 8-pixel tiles. clampCamera and buildPreview use it.
     */
    private static int mapWidth;
    private static int mapHeight;

    /**
     * Ball position and height saved just before each shot. startHole(true) puts the ball back
     * there after a shot ends in ball state 1.
     */
    private static int prevBallX;
    private static int prevBallY;
    private static int prevBallHeight;
    /**
     * Shot power: it rises to 40 while charging and falls back by 2 per frame after that. It is
     * recorded in shot plans and turned into the launch value in state 12.
     */
    private static int power = 0;
    private static int tileIndex = 0;

    private static Image splashImage = null;

    public static Hero ball = new Hero();
    /**
     * Index in obstacles of the object of type 0, set by readObstacles from the count of kept
     * objects so it matches the compacted array.
     */
    private static int goalIndex = -1;

    /**
     * Scratch reference reused by drawObstacles for the object being drawn.
     */
    private static AnimatedSprite obstacle = null;

    /**
     * Tee position and height from the object of type 1. beginTurn places the ball here.
     */
    private static int startX;
    private static int startY;
    private static int startZ;

    /**
     * Tile rectangle computed by drawMapArea for the area being repainted. These are kept as
     * fields only as scratch.
     */
    private static int tileMinX;
    private static int tileMinY;
    private static int tileMaxX;
    private static int tileMaxY;


    /**
     * Lets the aim area be erased only once per shot, while the ball flies in state 5. State 12
     * clears it for the next shot.
     */
    private static boolean clearedDrawn = false;
    /**
     * While false, the next paint of a play state draws the whole map first and then sets it.
     * Later frames repaint only the small areas around the aim line, golfer and ball. Many state
     * changes clear it to force a full redraw.
     */
    private static boolean needRedraw = false;
    public static int shotCount = 0;
    /**
     * Player being shown, cached by drawHUD each frame and by the setup screen before the editor
     * opens.
     */
    private static ScoreEntry curPlayer = null;
    private static boolean replaying = false;
    /**
     * Read position in shotPlan. Even positions hold the aim index and odd positions the power,
     * and states 1 and 2 each step it once per shot.
     */
    private static int shotIndex = 0;
    /**
     * Aim and power pairs for up to 10 shots. Humans record into a fresh 20-byte plan, computer
     * players point it at an aiShots list, and replays load it from a save slot.
     */
    private static byte[] shotPlan = new byte[20];
    /**
     * True on a computer player's turn. update then reads aim and power from shotPlan instead of
     * the keys.
     */
    public static boolean autoPlaying = false;

    /**
     * Ball position on the map before the latest movement step. drawTileCorners uses it to repaint
     * the tiles under the old ball image.
     */
    private static int ballScreenX;
    private static int ballScreenY;
    /**
     * Short frame counter shared by the hole sprite, the shot marker, the out-of-bounds overlay
     * and the help demo cursor. Each use resets it in its own way.
     */
    public static int animFrame = 0;

    /**
     * Rectangle around the aim line computed by redrawAimArea, with boundsX and boundsY as the
     * smaller corner.
     */
    private static int boundsX;
    private static int boundsY;
    private static int boundsX2;
    private static int boundsY2;

    private static Point bounds = null;

    /**
     * golferFrame is the golfer strip frame to draw now, and lastGolferFrame the one drawn before.
     * redrawGolferArea compares the two to decide whether to repaint.
     */
    public static int golferFrame;
    public static int lastGolferFrame;
    /**
     * Toggled by key 15 while aiming. While it is set, drawGolfer draws nothing and action button
     * icon 1 loses its cross.
     */
    private static boolean hideAim = false;
    private static MicroGolf midlet = null;
    /**
     * parTotal is the sum of the course's 18 pars from loadParData. drawScorecard fills scoreTotal
     * with the current player's strokes on all holes.
     */
    public static int parTotal;
    public static int scoreTotal;
    /**
     * Shared byte cursor for walking the save arrays, reset by each routine that uses it.
     */
    private static int dataIndex = 0;
    /**
     * Per course, the running game: a player count, then per player the type, colour, four letters
     * and 18 strokes (24 bytes), then the hole and the current player. Four players need 1 + 96 +
     * 2 = 99 bytes.
     */
    private static byte[][] courseSaves = new byte[ 2 ][ 99 ];
    /**
     * Per course, five replay slots of 27 bytes each: 20 shot-plan bytes, then hole, type, colour
     * and four letters.
     */
    private static byte[][] holeSaves = new byte[ 2 ][ 135 ];
    /**
     * Per course, five high score entries of 23 bytes each: four letters, 18 hole strokes, and the
     * total at offset 22.
     */
    private static byte[][] highScores = new byte[ 2 ][ 115 ];
    /**
     * Per course, the lowest stroke count a human has made on each hole. loadDefaults starts every
     * hole at 9.
     */
    private static byte[][] bestScores = new byte[ 2 ][ 18 ];
    /**
     * loadPhase selects the next loadResources step, and loadStep is the percentage that
     * drawLoadingBar shows, from 0 to 100.
     */
    private static int loadStep = 0;
    private static int loadPhase = 0;
    /**
     * 128 divided by 100 in FixedMath form, so the bar's filled width is loadStep times this
     * value. At a loadStep of 50 that is 64 of the 128 pixels.
     */
    private static final int barWidth = FixedMath.divide(FixedMath.fromInt(128), FixedMath.fromInt(100));
    /**
     * Lets static methods reach getClass().getResourceAsStream through the one constructed screen.
     */
    private static GameScreen instance;
    private static Thread thread;
    /**
     * Holds the time at which the frame started, then is reused for the milliseconds left to
     * sleep.
     */
    private static long frameStart = 0L;
    private static String itemLabel = "";
    /**
     * Number of 8-pixel tiles taken from each of the two terrain strips. 56 + 55 = 111, the length
     * of tileImages.
     */
    private static final byte[] tilesPerStrip = new byte[]{56, 55};

    /**
     * Open resource stream kept between loadResources phases, so one file can be read across
     * several frames.
     */
    private static DataInputStream stream = null;
    /**
     * Original slot index of the last kept player, written by activePlayers.
     */
    private static int lastIndex = 0;
    /**
     * Type, colour and name of the confirmed players, kept by rebuildPlayers so newGame can offer
     * the same setup again.
     */
    private static ScoreEntry[] savedPlayers = new ScoreEntry[ 4 ];
    /**
     * Quarter-scale picture of the current hole from buildPreview, 2 pixels per 8-pixel tile.
     */
    private static Image coursePreview = null;
    private static int tick = 0;

    /**
     * Set when finishRound leaves more than one player tied. Hole ends then pass play between the
     * tied players instead of showing the scorecard.
     */
    private static boolean playOff = false;
    /**
     * Comma-separated names of the players on the lowest total, built by finishRound for the
     * play-off message.
     */
    private static String winnerNames = "";
    /**
     * True exactly when courseIndex is 1. It swaps the tee and hole objects and picks which id
     * ranges of walls and objects are dropped.
     */
    private static boolean reversedCourse = false;
    private static int aiShotIndex;
    /**
     * Shot-list index chosen by each player slot on this hole, or -1 when free. pickAiShot avoids
     * the indices listed here.
     */
    private static final int[] usedAiShots = new int[4];
    /**
     * Set when the canvas becomes visible again, so the next play-state paint repaints the whole
     * map once.
     */
    private static boolean needsClear = false;
    private static long splashTime = 0L;
    private static int rnd;
    private static int particleDrift = FixedMath.fromInt(10);
    private static int particleSpeed = FixedMath.fromInt(5);
    /**
     * Starts far beyond the colour table. drawSparkles finds it at or above the last index and
     * wraps it to 0 before its first use.
     */
    private static int colorIdx = 16776960;
    /**
     * x and y of 37 confetti pieces, created on the first drawSparkles call.
     */
    private static int[][] particles;
    /**
     * Confetti colours, advanced one step per piece per frame.
     */
    private static int[] colors = new int[]{16711680, 16776960, 65280, 65535, 255, 16711935, 16777215};
    /**
     * Makes the results sound play once per visit to the results screen.
     */
    private static boolean celebrationStarted = false;
    /**
     * Counts frames of the hole-end golfer animation. Once it passes 10, drawGolfer switches to
     * the second frame.
     */
    private static int holeAnimTick = 0;
    /**
     * Lets a help page draw its static parts only once. Scrolling or changing pages clears it.
     */
    private static boolean helpDrawn = false;
    private static Conveyor demoConveyor = null;
    private static AnimatedSprite demoSprite = null;
    /**
     * The demo cursor is drawn at 64 plus this offset for three frames, then the sign flips. The
     * cursor therefore jumps between x 74 and x 54.
     */
    private static int demoCursorOffset = 10;
    private static int textTop = 0;
    /**
     * Position of the ball marker on the course preview. -1 tells drawCoursePreview to compute it
     * again from the ball.
     */
    private static int markerX = -1;
    private static int markerY = -1;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * drawMessage clears this while it repaints the screen behind a message, so that screen's soft
     * keys are left out.
     */
    private static boolean footerEnabled = true;
    /**
     * Three rectangles of x, y, width and height offsets: two dark outline rectangles, then one
     * coloured face. Types not listed in drawButton keep the previous shape.
     */
    private static byte[] buttonShape = new byte[12];
    /**
     * Editor row in focus: 0 is the player type, 1 the ball colour and 2 the name.
     */
    private static int editField = 0;
    /**
     * While true in the editor, keys 10 and 11 change the letter under the cursor and keys 12 and
     * 13 move the cursor, and key 16 does not leave the editor.
     */
    private static boolean editingName = false;
    /**
     * Slows the editor's golfer preview: the frame advances on every second paint, cycling from 0
     * to 7.
     */
    private static int spriteTick = 0;
    private static int spriteOffset = 0;
    /**
     * Digit position being entered on the code screen, from 0 to 8, wrapping back to 0 after the
     * ninth digit.
     */
    private static int deleteIdx = 0;
    private static byte[] pin = new byte[9];
    /**
     * Digits that the entered code is compared with, position by position.
     */
    private static byte[] savedPin = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Marks which of the numbers 1 to 4 other players of the same kind already use, for
     * assignPlayerNames.
     */
    private static byte[] usedNumbers = new byte[4];
    public static int parSum;
    /**
     * First hole index shown on the scorecard, either 0 or 9, so each page shows nine holes.
     */
    public static int scoreOffset;
    private static int rowY = 0;
    /**
     * Frame counter for the scorecard total. It shows strokes for 15 frames, then the score
     * against par for 15 frames, then repeats.
     */
    private static int blinkTick = 0;
    /**
     * Pixels by which each side button has slid up into view, from 0 to 18.
     */
    private static int leftSlide = 0;
    private static int rightSlide = 0;
    private static int golferAnimFrame = 0;
    private static AnimatedSprite sampleSprite1 = new AnimatedSprite(4, 56, 11, 0, 0);

    static {
        sampleSprite1.frames = new byte[]{6, 7};
    }

    private static AnimatedSprite sampleSprite2 = new AnimatedSprite(6, 72, 11, 0, 0);

    static {
        sampleSprite2.frames = new byte[]{13, 14, 15};
    }

    /**
     * Shared layout scratch. Nearly every drawer overwrites these before it uses them, so no value
     * lasts between screens.
     */
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX;
    private static int boxY;
    private static Random rng = new Random();
    /**
     * Portal the ball entered and the matching exit, animated in state 8 and then restarted when
     * the shot ends.
     */
    private static AnimatedSprite entryPortal = null;
    private static AnimatedSprite exitPortal = null;
    /**
     * State to return to after a message or help screen. showMessage and the help entries store
     * it.
     */
    private static int previousState = -1;
    /**
     * Save-slot list text for states 19 and 20, rebuilt by buildSaveText after each change.
     */
    private static String menuText = "";
    /**
     * Stroke count of the hole before beginTurn cleared it for a new attempt.
     */
    private static int previousStrokes = 0;
    private static int lastKey = 0;
    private static int menuState = 0;
    /**
     * Static loop counters shared by the save routines and loadSave.
     */
    private static int loopIndex;
    private static int innerIndex;
    /**
     * One row per scoreboard line: name, total strokes, and score against par. The value "999"
     * marks an empty line and is drawn as dashes.
     */
    private static String rows[][] = null;
    /**
     * Frames left before a replayed or computer shot leaves aiming.
     */
    private static int replayDelay = 0;
    /**
     * Fewest strokes so far on the current play-off hole, shown beside the names of later players.
     * finishRound resets it.
     */
    private static int leaderStrokes = Integer.MAX_VALUE;

    /**
     * Stores the midlet for exiting and makes this object the shared instance before any resource
     * is read.
     */
    public GameScreen(MicroGolf midlet) {
        this.midlet = midlet;
        instance = this;
        init();
    }

    /**
     * Sets up the first screen only. The real loading happens later, one phase per paint, because
     * state is left at 36.
     */
    private void init() {
        try {
            // A 1 by 1 placeholder that makes the first paint take the splash branch.
            splashImage = Image.createImage( 1, 1 );
        } catch (Exception e) {
        }
        currentHole = 1;
        players = new ScoreEntry[ 4 ];
        loadStep = 0;
        loadPhase = 0;
        splashTime = 0;
        state = 36;
    }

    public void start() {
        // Guards against a second loop thread if start is called again.
        if(thread == null){
            thread = new Thread( this );
            thread.start();      
        }    
    }

    public void run() {
        while(true){
            try {
                // Every frame runs input, logic and a synchronous repaint in that order. Any
                // exception in a frame is swallowed so the loop keeps running.
                frameStart = System.currentTimeMillis();      
                handleInput();
                update();
                repaint();
                serviceRepaints();
                // Reuses frameStart for the time left in a 49 ms frame. A frame that took 30 ms
                // sleeps 19 ms, while one that took 60 ms gives -11 and does not sleep.
                frameStart = 49L - (System.currentTimeMillis() - frameStart);
                if(frameStart > 0)
                    Thread.sleep(frameStart);
            } catch (Exception e) {
            }
        }
    }

    public static final void playSound(int id) {
        if (!soundOn) {
            return;
        }
        // Slots that failed to load are skipped quietly.
        if (sounds[id] == null) {
            return;
        }
        try {
            // Stops the sound started last before the new one plays once. Failures are ignored.
            sounds[currentSound].stop();
            sounds[id].play(1);
            currentSound = id;
        } catch (Exception e) {
        }
    }

    public static final void stopSound(int id) {
        if (!soundOn) {
            return;
        }
        try {
            sounds[id].stop();
        } catch (Exception e) {
        }
    }

    /* True when the current player has used up the strokes allowed on this hole. */
    private static final boolean atStrokeLimit() {
        // Equality against the limit for the current mode decides the result. Any exception, for
        // example before players or the hole exist, counts as not at the limit.
        try {
            return (practice && (players[currentPlayer].strokes[currentHole - 1] == PRACTICE_STROKE_LIMIT))
                    || (!practice && (players[currentPlayer].strokes[currentHole - 1] == STROKE_LIMIT));
        } catch (Exception e) {
            return false;
        }
    }

    public static final void finishHole(boolean playEffect) {
        // Strokes minus par picks the sound. With par 3, one stroke gives -2 and sound 1, three
        // strokes give 0 and sound 2, and five strokes give +2 and sound 3.
        int relativePar = players[currentPlayer].strokes[currentHole - 1] - parPerHole[currentHole - 1];
        if (playEffect) {
            if (relativePar < -1) {
                playSound(1);
            } else if (relativePar <= 0) {
                playSound(2);
            } else {
                playSound(3);
            }
        }
        // Resets the counters of the hole-end golfer and hole sprite animations so they start from
        // their first frames.
        golferFrame = 0;
        holeAnimTick = 0;
        animFrame = 0;
    }

    /* Sorts the final standings by total score, keeping the winner on top. */
    private static final void showFinalResults() {
        // The winner's row is found through the selection set by buildRows(true). Its total is
        // replaced by "0" so the ascending bubble sort moves it to the top, and then the real
        // total is written back into the first row.
        int winnerScore = Integer.parseInt(rows[players[0].selection][1]);
        rows[players[0].selection][1] = "0";
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            // Ascending by total strokes, so empty rows holding "999" sink to the bottom.
            for (int i = 0; i < rows.length - 1; i++) {
                if (Integer.parseInt(rows[i][1]) > Integer.parseInt(rows[i + 1][1])) {
                    String[] row = rows[i];
                    rows[i] = rows[i + 1];
                    rows[i + 1] = row;
                    swapped = true;
                }
            }
        }
        rows[0][1] = String.valueOf(winnerScore);
        currentPlayer = 0;
        playOff = false;
        state = 29;
        celebrationStarted = false;
    }

    private static final void finishCourse() {
        // Order matters here: high scores and rows are built from the full round before clearSave
        // drops the running game and finishRound trims players to the leaders.
        updateHighScores();
        buildRows(true);
        clearSave();
        saveProgress(false);
        finishRound();
        // When finishRound found a tie, state is 27. currentHole becomes 0 so the play-off's
        // loadHole(currentHole + 1) starts at hole 1.
        if (state == 27) {
            currentHole = 0;
        }
        // Clears all strokes, so totals during a play-off count only the play-off holes.
        for (int index = 0; index < players.length; index++) {
            for (int j = 0; j < 18; j++) {
                players[index].strokes[j] = 0;
            }
        }
    }

    private static final String getText(int index) {
        return getTextAt(index, 0);
    }

    private static final String getTextAt(int index, int table) {
        switch (table) {
            case 0:
                // Entry i is the slice between two neighbouring offsets, so index must be below
                // the offset count minus one.
                return textData.substring(textOffsets[index], textOffsets[index + 1]);
            case 1:
                return holeNames.substring(holeNameOffsets[index], holeNameOffsets[index + 1]);
            default:
                // Any other table number yields an empty string.
                return "";
        }
    }

    /* Returns the field after the given number of '|' separators, skipping the leading title. */
    private static final String splitField(String text, int field) {
        // The title before the first '|' is skipped, and every field must end with '|'. For
        // "T|A|B|", field 0 is "A" and field 1 is "B".
        String rest = text.substring(text.indexOf("|") + 1, text.length());
        for (int i = 0; i < field; i++) {
            rest = rest.substring(rest.indexOf("|") + 1, rest.length());
        }
        return rest.substring(0, rest.indexOf("|"));
    }

    private final static int countFields(String text) {
        // Counts separators and subtracts one for the title. "T|A|B|" has three separators and so
        // two fields.
        int size = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                size++;
            }
        }
        return size - 1;
    }

    private final static void closeStream() {
        // Closing also drops the reference and asks for a collection, so the next phase can open a
        // new resource.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            stream = null;
            System.gc();
        }
    }

    /* Loads one step of the game resources per call while the loading bar is shown. */
    public static final void loadResources() throws Exception {
        // Each phase sets the bar percentage, and loadPhase advances after every call, so each
        // paint in state 36 runs the next phase. Phase 11 switches to the main menu, and calls
        // after that do nothing.
        switch (loadPhase) {
            case 0:
                // With no saved record, the default tables are loaded and written as the first
                // record, which later saves overwrite as record 1.
                if (!loadProgress()) {
                    loadDefaults();
                    saveProgress(true);
                }
                reversedCourse = courseIndex == 1;
                // Sets the device lights to level 100.
                DeviceControl.setLights(0, 100);
                loadStep = 5;
                break;
            case 1: {
                // The resource holds a count, then length-prefixed sound data for each sound, each
                // built as a Sound of type 1.
                stream = new DataInputStream(instance.getClass().getResourceAsStream("/sounds.dat"));
                int count = stream.readInt();
                sounds = new Sound[count];
                for (int i = 0; i < count; i++) {
                    byte[] data = new byte[stream.readInt()];
                    stream.readFully(data);
                    sounds[i] = new Sound(data, 1);
                    System.gc();
                }
                closeStream();
                loadStep = 20;
                break;
            }
            case 2:
                // images.dat stays open in stream across phases 2 to 5, which read its images in a
                // fixed order; phase 5 closes it. Reordering these phases would read the wrong
                // images.
                stream = new DataInputStream(instance.getClass().getResourceAsStream("/images.dat"));
                for (int i = 0; i < 1; i++) {
                    golferImages[i] = readImage(stream);
                }
                loadStep = 30;
                break;
            case 3:
                for (int i = 0; i < 1; i++) {
                    celebrationImages[i] = readImage(stream);
                }
                // Sounds exist by now, so the first sound can play while loading continues.
                playSound(0);
                loadStep = 40;
                break;
            case 4: {
                int offset = 0;
                // Two strips of 8-pixel tiles are split, and the first 56 and then 55 tiles of
                // them fill tileImages one after the other.
                tileImages = new Image[111];
                for (int i = 0; i < tilesPerStrip.length; i++) {
                    Image[] images = splitImage(readImage(stream), 8);
                    for (int j = 0; j < tilesPerStrip[i]; j++) {
                        tileImages[offset + j] = images[j];
                    }
                    offset += tilesPerStrip[i];
                }
                previewTiles = splitImage(readImage(stream), 2);
                loadStep = 50;
                break;
            }
            case 5:
                gaugeBackground = readImage(stream);
                gaugeFill = readImage(stream);
                ball.sprite = readImage(stream);
                blankImage = readImage(stream);
                closeStream();
                loadStep = 60;
                break;
            case 6:
                stream = new DataInputStream(instance.getClass().getResourceAsStream("/sprites.dat"));
                // Buttons, sprites and icons are three image sets in that order in one resource.
                buttonImages = readImageSet(stream);
                spriteImages = readImageSet(stream);
                iconImages = readImageSet(stream);
                closeStream();
                loadStep = 70;
                break;
            case 7:
                font = new BitmapFont("/a.font", 0);
                label = new TextPager(font);
                System.gc();
                loadStep = 80;
                break;
            case 8:
                loadStep = 85;
                break;
            case 9:
                loadText("/text.dat", 0);
                loadText("/holes.dat", 1);
                alphaText = readText("/alpha.dat");
                loadStep = 90;
                break;
            case 10:
                // Both tables depend on courseIndex, so they are reloaded by nextCourse when the
                // course changes.
                loadAiData();
                loadParData();
                loadStep = 100;
                break;
            case 11:
                // Default players: slot 0 is a type 1 player named with text 17 followed by "1",
                // and the other three are type 0 slots with the name from text 19.
                players[0] = new ScoreEntry(1, new StringBuffer().append(getText(17)).append("1").toString());
                players[1] = new ScoreEntry(0, getText(19));
                players[2] = new ScoreEntry(0, getText(19));
                players[3] = new ScoreEntry(0, getText(19));
                players[0].active = true;
                resetInput();
                menuType = 0;
                state = 4;
                Thread.yield();
                System.gc();
                break;
            default:
                break;
        }
        // Advances even when a phase threw an exception, since paint catches the exception and the
        // next paint runs the following phase.
        loadPhase++;
    }

    private static final ScoreEntry[] activePlayers() {
        // Two passes: the first counts players whose type is not 0 to size the array, and the
        // second copies them in slot order.
        int count = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i].type != 0) {
                count++;
            }
        }
        int pos = 0;
        ScoreEntry[] result = new ScoreEntry[count];
        for (int i = 0; i < players.length; i++) {
            if (players[i].type != 0) {
                result[pos++] = players[i];
                lastIndex = i;
            }
        }
        return result;
    }

    private static final void rebuildPlayers() {
        // Confirms the setup screen. Type 0 slots are dropped; if none remain, the setup is reset
        // and message 54 is shown.
        players = activePlayers();
        if (players.length == 0) {
            newGame();
            showMessage(54);
            return;
        }
        // Keeps copies of the confirmed setup for newGame, with unused slots reset to type 0 and
        // the name from text 19.
        for (int i = 0; i < 4; i++) {
            savedPlayers[i] = new ScoreEntry(0, getText(19));
        }
        for (int i = 0; i < players.length; i++) {
            savedPlayers[i].set(players[i].type, players[i].color, players[i].getName());
        }
        loadHole(currentHole, 0);
    }

    private static final void resetHole() {
        // Restarts a hole in place for retries and practice. Object animations restart, all walls
        // become solid again, and flipped conveyors are flipped back before the first player's
        // turn.
        for (int i = 0; i < obstacles.length; i++) {
            obstacles[i].restart();
        }
        for (int i = 0; i < wallSegments.length; i++) {
            wallSegments[i].solid = true;
        }
        for (int i = 0; i < conveyors.length; i++) {
            if (conveyors[i].flipped) {
                conveyors[i].flip();
            }
        }
        beginTurn(0);
    }

    private static final void beginTurn(int playerIndex) {
        // Each turn starts the hole again: the aim resets, the player's stroke count for the hole
        // is cleared, and the ball goes to the tee. Any exception is ignored.
        try {
            aimer.reset();
            currentPlayer = playerIndex;
            previousStrokes = players[currentPlayer].strokes[currentHole - 1];
            players[currentPlayer].strokes[currentHole - 1] = 0;
            ball.place(startX, startY, startZ);
            // A replay keeps the shot plan loaded from its slot, so only live turns prepare a new
            // one.
            if (!replaying) {
                prepareShotPlan();
            }
            hideAim = false;
            // Zeroing the slides makes the side buttons slide up again on the first stroke.
            rightSlide = 0;
            leftSlide = 0;
        } catch (Exception e) {
        }
    }

    /* Renders the whole course at quarter scale, with the hole marked. */
    private static final void buildPreview() {
        // Each 8-pixel terrain tile becomes a 2-pixel preview tile, so the picture is mapWidth * 2
        // by mapHeight * 2 pixels.
        coursePreview = Image.createImage(mapWidth * 2, mapHeight * 2);
        Graphics graphics = coursePreview.getGraphics();
        for (int row = 0; row <= mapHeight && row != terrain.length; row++) {
            byte tile;
            // As in drawMapArea, a row stops at its first empty cell, and out-of-range tile
            // indices fall back to entry 49.
            for (int col = 0; col <= mapWidth && col != terrain[row].length && (tile = terrain[row][col]) != -1; col++) {
                int index = tile & 0xff;
                if (index >= previewTiles.length) {
                    index = 49;
                }
                graphics.drawImage(previewTiles[index], col * 2, row * 2, 20);
            }
        }
        // Map pixels divided by 4 give preview pixels, so a hole at x 100 is marked at x 25 of the
        // picture.
        boxX = getHoleX(false) / 4;
        boxY = getHoleY(false) / 4;
        graphics.setColor(29952);
        graphics.fillRect(boxX, boxY - 1, 3, 3);
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, 3, 1);
        graphics.fillRect(boxX + 1, boxY - 1, 1, 3);
        // Forces drawCoursePreview to place the ball marker again.
        markerY = -1;
        markerX = -1;
    }

    private static final void loadHole(int hole, int playerIndex) {
        System.gc();
        // The used-shot list is kept when the same hole loads again for the next player, so
        // computer players on one hole choose different shot lists.
        if (currentHole != hole) {
            resetAiShots();
        }
        currentHole = hole;
        DataInputStream in = null;
        try {
            String suffix = "";
            if (currentHole >= 7 && currentHole <= 12) {
                suffix = "";
            } else if (currentHole >= 13) {
                suffix = "";
            }
            if (reversedCourse) {
                in = new DataInputStream(instance.getClass()
                        .getResourceAsStream(new StringBuffer().append("/course_0").append(suffix).append("").toString()));
            } else {
                in = new DataInputStream(instance.getClass()
                        .getResourceAsStream(new StringBuffer().append("/course_").append(courseIndex).append(suffix).append("")
                        .toString()));
            }
            // Counts the holes before this one in its group of six; each hole's data is skipped by
            // reading five length prefixes. Hole 8 skips one hole and hole 13 skips none.
            int skip = currentHole - 1;
            if (currentHole >= 7 && currentHole <= 12) {
                skip = currentHole - 7;
            } else if (currentHole >= 13) {
                skip = currentHole - 13;
            }
            // Each hole is stored as five length-prefixed blocks.
            for (int i = 0; i < skip; i++) {
                // Each block starts with its byte length, so skip can pass over a block without
                // parsing it.
                for (int j = 0; j < 5; j++) {
                    in.skip(in.readInt());
                }
            }
            // The five block readers must run in this file order: gates, walls, conveyors,
            // objects, terrain.
            readGates(in);
            readWalls(in);
            readConveyors(in);
            int count = readObstacles(in);
            // readObstacles left null entries for dropped objects. They are squeezed out here so
            // obstacles holds exactly count kept objects.
            int pos = 0;
            AnimatedSprite[] kept = new AnimatedSprite[count];
            for (int i = 0; i < obstacles.length; i++) {
                if (obstacles[i] != null) {
                    kept[pos++] = obstacles[i];
                }
            }
            obstacles = new AnimatedSprite[kept.length];
            System.arraycopy(kept, 0, obstacles, 0, obstacles.length);
            readTerrain(in, terrain);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            System.gc();
        }
        // beginTurn then buildPreview need the new tee and terrain, and state 15 shows the hole
        // introduction.
        beginTurn(playerIndex);
        buildPreview();
        state = 15;
    }

    private static final void readTerrain(DataInputStream in, byte[][] map) throws Exception {
        // All 30 by 30 cells become empty first, so a smaller hole leaves no tiles from the
        // previous one.
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 30; j++) {
                map[j][i] = -1;
            }
        }
        // A zero-length block leaves the map empty and keeps the previous mapWidth and mapHeight.
        if (in.readInt() != 0) {
            mapWidth = in.readUnsignedByte();
            mapHeight = in.readUnsignedByte();
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    map[row][col] = (byte) in.readUnsignedByte();
                }
            }
        }
    }

    /* Reads the hole's objects; tee and hole swap on the reversed course, and objects of the other layout are dropped. */
    private static final int readObstacles(DataInputStream in) throws Exception {
        // Object record: type, x, y, id and spin, one byte each. Positions are scaled by
        // tileScale.
        int count = 0;
        if (in.readInt() != 0) {
            obstacles = new AnimatedSprite[in.readByte()];
            for (int i = 0; i < obstacles.length; i++) {
                int type = in.readUnsignedByte();
                // On the reversed course the tee and the hole swap places.
                if (reversedCourse && type == 0) {
                    type = 1;
                } else if (reversedCourse && type == 1) {
                    type = 0;
                }
                int x = in.readUnsignedByte() * tileScale;
                int y = in.readUnsignedByte() * tileScale;
                int id = in.readUnsignedByte();
                int spin = in.readUnsignedByte();
                // Objects other than tee and hole with ids in the other layout's ranges are
                // dropped: 10 to 19 and 30 to 39 on the reversed course, 20 to 29 and 40 to 49 on
                // the other.
                if (type != 0 && type != 1 && (reversedCourse && id >= 10
                        && id <= 19 || !reversedCourse && id >= 20 && id <= 29
                        || reversedCourse && id >= 30 && id <= 39
                        || !reversedCourse && id >= 40 && id <= 49)) {
                    obstacles[i] = null;
                } else {
                    count++;
                    obstacles[i] = new AnimatedSprite(type, x, y, id, spin);
                    switch (type) {
                        case 0:
                            obstacles[i].frames = new byte[]{0};
                            // count already includes this object, so count - 1 is its index after
                            // compaction.
                            goalIndex = count - 1;
                            break;
                        case 1:
                            obstacles[i].frames = new byte[]{1};
                            // For the tee, the id byte is used as the start height and the spin
                            // byte as the aim start index. The stored start point is one pixel
                            // right of and below the object.
                            startX = x + 1;
                            startY = y + 1;
                            startZ = id * unitScale;
                            aimer.startIndex = spin;
                            aimer.reset();
                            break;
                        case 2:
                            obstacles[i].frames = new byte[]{2, 3};
                            break;
                        case 3:
                            obstacles[i].frames = new byte[]{4, 5};
                            break;
                        case 4:
                            obstacles[i].frames = new byte[]{6, 7};
                            break;
                        case 5:
                            obstacles[i].frames = new byte[]{8, 9};
                            break;
                        case 6:
                            obstacles[i].frames = new byte[]{0, 0};
                            break;
                        case 7:
                            obstacles[i].frames = new byte[]{0, 0};
                            break;
                        case 8:
                        case 9:
                            obstacles[i].frames = new byte[]{10, 11, 12, 13};
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            obstacles = new AnimatedSprite[0];
        }
        return count;
    }

    private static final void readWalls(DataInputStream in) throws Exception {
        // Each wall is a polyline of points, and each pair of neighbouring points becomes one
        // segment, so a wall of 4 points adds 3 segments.
        wallCount = 0;
        if (in.readInt() != 0) {
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                int prevY = -1;
                int prevX = -1;
                int id = in.readUnsignedByte();
                int points = in.readUnsignedByte();
                for (int j = 0; j < points; j++) {
                    int x = in.readUnsignedByte() * pointScaleX;
                    int y = in.readUnsignedByte() * pointScaleX;
                    // Scaled coordinates are never negative, so -1 marks the first point, which
                    // only sets the start of the next segment.
                    if (prevX >= 0 && prevY >= 0) {
                        addWall(id, prevX, prevY, x, y);
                    }
                    prevX = x;
                    prevY = y;
                }
            }
        }
    }

    private static final void addWall(int id, int x1, int y1, int x2, int y2) {
        // Walls with ids 10 to 19 are left out on the reversed course, and those with ids 20 to 29
        // on the other.
        if (reversedCourse && id >= 10 && id <= 19 || !reversedCourse && id >= 20 && id <= 29) {
            return;
        }
        // The segment is stored as a start point plus a delta, both as FixedMath values.
        wallSegments[wallCount++].set(id, FixedMath.fromInt(x1), FixedMath.fromInt(y1), FixedMath.fromInt(x2 - x1), FixedMath.fromInt(y2 - y1));
    }

    private static final void readGates(DataInputStream in) throws Exception {
        // Fresh gate objects are created for every hole, so values from the previous hole cannot
        // remain in unused slots.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 3; j++) {
                gates[i][j] = new Ball();
            }
        }
        gateCount = 0;
        if (in.readInt() != 0) {
            int slot = 0;
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                int type = in.readUnsignedByte();
                int param = in.readUnsignedByte();
                // Height is a signed byte, so it can be below zero, and it is scaled by unitScale.
                int z = in.readByte() * unitScale;
                // A byte of each gate record is read and discarded.
                in.readUnsignedByte();
                int x1 = in.readUnsignedByte() * unitScale;
                int y1 = in.readUnsignedByte() * unitScale;
                int x2 = in.readUnsignedByte() * unitScale;
                int y2 = in.readUnsignedByte() * unitScale;
                if (slot == 3) {
                    slot = 0;
                }
                // Record i goes to row i / 3 and column slot, which cycles 0, 1, 2.
                gates[i / 3][slot++]
                        .set(type, FixedMath.fromInt(x1), FixedMath.fromInt(y1), z, FixedMath.fromInt(x2 - x1), FixedMath.fromInt(y2 - y1), param);
                gateCount++;
            }
        }
        gateCount /= 3;
    }

    private static final void readConveyors(DataInputStream in) throws Exception {
        if (in.readInt() != 0) {
            conveyors = new Conveyor[in.readUnsignedByte()];
            for (int i = 0; i < conveyors.length; i++) {
                int speed = in.readUnsignedByte();
                // Each belt stores two speeds, and the second one is used on the reversed course.
                if (reversedCourse) {
                    speed = in.readUnsignedByte();
                } else {
                    in.readUnsignedByte();
                }
                // Every belt must have exactly three points; any other count aborts the rest of
                // the hole load.
                if (in.readUnsignedByte() != 3) {
                    throw new Exception("Invalid conveyor belt encountered.");
                }
                conveyors[i] = new Conveyor(i, in.readUnsignedByte() * beltScale, in.readUnsignedByte() * beltScale,
                        in.readUnsignedByte() * beltScale, in.readUnsignedByte() * beltScale,
                        in.readUnsignedByte() * beltScale, in.readUnsignedByte() * beltScale, speed);
            }
        } else {
            conveyors = new Conveyor[0];
        }
    }

    private static final void startHole(boolean restore) {
        // Starts the next stroke of the current player. It clears power, returns to aiming and
        // forces a full map redraw on the next paint.
        power = 0;
        state = 0;
        needRedraw = false;
        timer = 50;
        // Types above 1 are computer players, whose strokes update drives from shotPlan.
        if (players[currentPlayer].type > 1) {
            autoPlaying = true;
        } else {
            autoPlaying = false;
        }
        // With restore set, the ball goes back to where the last shot started; state 9 uses this
        // after a shot ends in ball state 1.
        if (restore) {
            ball.spawnAt(prevBallX, prevBallY, prevBallHeight);
        }
        // The camera is centred on the ball before the ball is stopped.
        centerCamera();
        ball.stop();
    }

    private static final void loadParData() {
        DataInputStream in = null;
        try {
            parTotal = 0;
            in = new DataInputStream(instance.getClass().getResourceAsStream("/pardata.dat"));
            // Skips a leading int, then the other courses' 18 pars, so course 1 starts after 18
            // bytes.
            in.readInt();
            in.skipBytes(courseIndex * 18);
            for (int i = 0; i < 18; i++) {
                parPerHole[i] = in.readByte();
                parTotal += parPerHole[i];
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /* Loads the computer players' shot tables for the current course. */
    private static final void loadAiData() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/aidata_").append(courseIndex).append("").toString()));
            // After a leading int come 18 holes of 6 table bytes, then 18 times 9 shot lists, each
            // a count followed by count pairs of bytes.
            in.readInt();
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 6; j++) {
                    aiTable[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 9; j++) {
                    byte count = in.readByte();
                    aiShots[i][j] = readShotBytes(count, in);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /* Picks a shot sequence in the given range that no other player uses on this hole. */
    private static final void pickAiShot(int minColumn, int maxColumn) {
        // Draws random indices in the hole's range until none of the four slots holds the same
        // one. With a range of 2 to 4 and 2 and 3 already used, it keeps drawing until it gets 4.
        boolean taken = true;
        while (taken) {
            taken = false;
            aiShotIndex = randRange(aiTable[currentHole - 1][minColumn], aiTable[currentHole - 1][maxColumn]);
            for (int i = 0; i < usedAiShots.length; i++) {
                if (usedAiShots[i] == aiShotIndex) {
                    taken = true;
                }
            }
        }
        // This index belongs to the current player now, and the plan points at the stored list
        // itself.
        usedAiShots[currentPlayer] = aiShotIndex;
        shotPlan = aiShots[currentHole - 1][aiShotIndex];
    }

    private static final void prepareShotPlan() {
        // Type 1 gets an empty 20-byte plan that recordShot fills, and types 2 to 4 read from the
        // shot table. Any other type keeps the previous plan.
        switch (players[currentPlayer].type) {
            case 1:
                shotPlan = new byte[20];
                break;
            case 2:
                pickAiShot(4, 5);
                break;
            case 3:
                pickAiShot(2, 3);
                break;
            case 4:
                pickAiShot(0, 1);
                break;
            default:
                break;
        }
        // Replays and computer turns always read from the first aim byte.
        shotIndex = 0;
    }

    private static final void showMessage(int textIndex) {
        // The message screen returns to this state when key 15 is pressed.
        previousState = state;
        message = getText(textIndex);
        state = 22;
    }

    private static final void drawAimGuide(Graphics graphics) {
        // The side buttons show only on the first stroke, or on the second stroke while the ball
        // moves. Computer players and replays get only button 0, and button icons 1 and 2 appear
        // for live play unless mode is 4.
        if (curPlayer.strokes[currentHole - 1] == 0 || curPlayer.strokes[currentHole - 1] == 1 && (state == 5 || state == 11)) {
            if (autoPlaying) {
                drawSideButtons(graphics, 0, -1);
            } else if (replaying) {
                drawSideButtons(graphics, 0, -1);
            } else if (mode != 4) {
                drawSideButtons(graphics, 1, 2);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Everything is drawn inside the 128 by 128 screen, and draws that narrow the clip restore
        // it afterwards.
        graphics.setClip(0, 0, 128, 128);
        if (splashImage != null && state != 38) {
            try {
                // splashTime is set to 1 here, so the first paint outside state 38 loads, draws
                // and releases the splash image. Later paints go to the normal branch.
                splashTime = 1L;
                if (splashTime == 0L) {
                    graphics.setColor(1742362);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage(splashImage, 0, 0, 20);
                    splashTime = System.currentTimeMillis() + 3000L;
                } else if (splashTime < System.currentTimeMillis()) {
                    splashImage = Image.createImage("/splash.png");
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage(splashImage, 0, 0, 20);
                    splashImage = null;
                    System.gc();
                }
            } catch (Exception e) {
            }
        } else {
            // After the canvas is shown again, play states repaint the whole map once, and help
            // pages must redraw.
            if (needsClear && (state == 0 || state == 1 || state == 2 || state == 3 || state == 5 || state == 7 || state == 9 || state == 8)) {
                try {
                    drawMap(graphics);
                    helpDrawn = false;
                } catch (Exception e) {
                }
                needsClear = false;
            }
            switch (state) {
                case 0:
                case 1:
                    // The first frame of aiming draws the whole map. Later frames repaint only the
                    // tiles under the aim line and the golfer, which keeps frames cheap.
                    if (!needRedraw) {
                        drawMap(graphics);
                        needRedraw = true;
                    } else {
                        redrawAimArea(graphics);
                        redrawGolferArea(graphics);
                    }
                    drawGame(graphics, true, true);
                    break;
                case 2:
                case 3:
                    drawGame(graphics, true, true);
                    break;
                case 4:
                case 16:
                case 17:
                case 18:
                    drawMenu(graphics, true);
                    break;
                case 5:
                    // During flight the old aim line is erased once, then only the tiles under the
                    // old ball and golfer are repainted each frame.
                    if (!clearedDrawn) {
                        redrawAimArea(graphics);
                        clearedDrawn = true;
                    }
                    drawTileCorners(graphics);
                    redrawGolferArea(graphics);
                    drawGame(graphics, false, true);
                    break;
                case 6:
                    // The static text of the scroll view is drawn once; the preview and its frame
                    // are redrawn every frame.
                    if (!needRedraw) {
                        clearScreen(graphics);
                        font.drawString(graphics, new StringBuffer().append("0 ").append(getText(51)).toString(), 64, 116, 3);
                        drawTopBar(graphics, getText(50), false);
                        needRedraw = true;
                    }
                    drawCoursePreview(graphics, 64, 64);
                    break;
                case 7:
                case 35:
                    drawTileCorners(graphics);
                    redrawGolferArea(graphics);
                    drawGame(graphics, false, false);
                    break;
                case 8:
                    if (!needRedraw) {
                        drawMap(graphics);
                        needRedraw = true;
                    }
                    drawGame(graphics, false, false);
                    break;
                case 9:
                    drawTileCorners(graphics);
                    drawOutOverlay(graphics);
                    drawGame(graphics, false, false);
                    break;
                case 10:
                case 33:
                    drawScorecard(graphics);
                    needRedraw = false;
                    break;
                case 11:
                    // The camera moved, so the whole map is drawn once, then flight continues in
                    // state 5.
                    drawMap(graphics);
                    drawGame(graphics, false, true);
                    state = 5;
                    break;
                case 13:
                    drawPlayerSetup(graphics);
                    break;
                case 14:
                    drawPlayerEditor(graphics);
                    break;
                case 15:
                    drawHoleIntro(graphics);
                    break;
                case 19:
                case 20:
                    drawPanel(graphics, menuText, true, 16748647, 12464896, 15613696);
                    break;
                case 22:
                    // A message raised from the menu is drawn over the menu; other messages redraw
                    // their own screen underneath.
                    if (previousState == 4) {
                        drawMenuMessage(graphics, message, false);
                        drawFooter(graphics, getText(1), "");
                        break;
                    }
                    drawMessage(graphics, message);
                    drawFooter(graphics, getText(1), "");
                    break;
                case 23:
                    if (playOff) {
                        message = getText(10);
                    } else if (mode != 0) {
                        message = getTextAt(5, 2);
                    } else {
                        message = getText(9);
                    }
                    drawMenuMessage(graphics, message, false);
                    drawFooter(graphics, getText(1), getText(27));
                    break;
                case 24:
                    drawMenuMessage(graphics, getText(36), false);
                    drawFooter(graphics, getText(1), getText(27));
                    break;
                case 25:
                    drawMenuMessage(graphics, getText(11), false);
                    drawFooter(graphics, getText(1), getText(27));
                    break;
                case 27:
                    clearScreen(graphics);
                    drawMessage(graphics,
                            new StringBuffer().append(getText(39)).append("").append(getText(4)).append(" ")
                            .append(currentHole == 18 ? 18 : currentHole + 1).append("").append(getText(40)).append("").append(winnerNames)
                            .toString());
                    drawFooter(graphics, new StringBuffer().append(getText(3)).append(" ").append(getText(4)).toString(), "");
                    break;
                case 28:
                    drawScoreboard(graphics, false);
                    break;
                case 29:
                    drawFinalResults(graphics);
                    break;
                case 30:
                    drawControlsHelp(graphics);
                    break;
                case 31:
                    drawObjectsHelp(graphics);
                    break;
                case 34: {
                    String text = getText(28);
                    String shown = new StringBuffer().append(text.substring(0, text.indexOf("@") + 1)).append("")
                            .append(text.substring(text.indexOf("@") + 1, text.length())).toString();
                    clearScreen(graphics);
                    drawMessage(graphics, shown);
                    drawFooter(graphics, "", getText(2));
                    break;
                }
                case 36:
                    try {
                        // Loading runs inside paint, so each repaint in state 36 does one phase
                        // and then shows the updated bar.
                        loadResources();
                    } catch (Exception e) {
                    }
                    drawLoadingBar(graphics);
                    break;
                case 37:
                    drawCodeEntry(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    private static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int outer, int middle, int inner) {
        // The five fills leave two-pixel bands: the outer colour along the top and left, the
        // middle colour along the right and bottom, and the inner colour in the centre.
        graphics.setColor(outer);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(middle);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(outer);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(middle);
        graphics.fillRect(x + 3, y + 3, width - 5, height - 5);
        graphics.setColor(inner);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

    private static final void drawBorder(Graphics graphics, int x, int y, int width, int height, int normalBorder, int pressedBorder) {
        // pressedBorder makes a one-pixel margin around the box, and the normalBorder fill covers
        // the box plus one pixel on the right and bottom.
        graphics.setColor(pressedBorder);
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(normalBorder);
        graphics.fillRect(x, y, width + 1, height + 1);
    }

    private static final void clearScreen(Graphics graphics) {
        graphics.setColor(51200);
        graphics.fillRect(0, 0, 128, 128);
    }

    private static final void drawHoleSprite(Graphics graphics) {
        // Frames 5 to 7 of the sprite set play once, one per frame, and the sprite stays on entry
        // 0 after that.
        if (animFrame == 3) {
            graphics.drawImage(spriteImages[0], getHoleX(true), getHoleY(true), 20);
        } else {
            graphics.drawImage(spriteImages[(5 + animFrame)], getHoleX(true), getHoleY(true), 20);
            animFrame++;
        }
    }

    private final static void drawBelts(Graphics graphics) {
        // Belts and objects are clipped to the top 110 rows so they never cover the bar at the
        // bottom.
        graphics.setClip(0, 0, 128, 110);
        for (int i = 0; i < conveyors.length; i++) {
            conveyors[i].draw(graphics);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    private static final void drawMenu(Graphics graphics, boolean showFooter) {
        // The menu text for type t is text entry 65 + t.
        drawTitle(graphics, getText(menuType + 65), showFooter);
    }

    private static final void drawTitle(Graphics graphics, String text, boolean showFooter) {
        drawPanel(graphics, text, showFooter, 16776960, 11179264, 16442655);
    }

    private static final void drawPanel(Graphics graphics, String s, boolean showFooter, int outer, int middle, int inner) {
        clearScreen(graphics);
        // The part before the first '|' is the title; the rest is the item list, each item ending
        // with '|'.
        drawTopBar(graphics, s.substring(0, s.indexOf("|")), true);
        if (showFooter) {
            if (menuType == 0) {
                drawFooter(graphics, getText(1), "");
            } else {
                drawFooter(graphics, getText(1), (menuType != 6 && menuType != 7 && menuType != 8) ? getText(2) : getText(56));
            }
        }
        if (menuType == 4) {
            if (hiddenItem == null) {
                hiddenItem = splitField(s, 2);
            }
            // The hidden item and its trailing '|' are cut from the text, which is why moveCursor
            // gives menu 4 one row fewer.
            s = new StringBuffer(s.substring(0, s.indexOf(hiddenItem))).append(s.substring(s.indexOf(hiddenItem) + hiddenItem.length() + 1, s.length())).toString();
        }
        String[] data = new String[countFields(s)];
        for (int i = 0; i < data.length; i++) {
            data[i] = splitField(s, i);
        }
        if (menuType == 0) {
            String str = data[4];
            // Item 4 of the main menu shows only the text after its last '/'.
            data[4] = str.substring(str.lastIndexOf('/') + 1, str.length());
        }
        boxWidth = 0;
        for (int i = 0; i < data.length; i++) {
            itemLabel = data[i];
            if ((menuType == 0 && i == 2) || (menuType == 6 && i == 1) || (menuType == 7 && i == 0) || (menuType == 8 && i == 0)) {
                // The sound rows are measured with the longer of the two state words, so the box
                // keeps its width when the sound is toggled.
                if (font.measureString(getText(7)) > font.measureString(getText(8))) {
                    itemLabel = new StringBuffer(itemLabel).append(" ").append(getText(7)).toString();
                } else {
                    itemLabel = new StringBuffer(itemLabel).append(" ").append(getText(8)).toString();
                }
            }
            if (font.measureString(itemLabel) + 2 > boxWidth) {
                boxWidth = font.measureString(itemLabel) + 2;
            }
        }
        // Rows are 10 pixels high with 1-pixel gaps plus a 2-pixel margin, so 4 items give 40 + 3
        // + 2 = 45 pixels. The box is centred on the screen.
        boxWidth += 10;
        int rowHeight = 10;
        boxHeight = (rowHeight * data.length) + (data.length - 1) + 2;
        boxX = 64 - boxWidth / 2;
        boxY = 64 - boxHeight / 2;

        drawFrame(graphics, boxX - 10, boxY - 10, boxWidth + 20, boxHeight + 20, outer, middle, inner);
        drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, outer, middle);
        drawList(graphics, data, boxX, boxY, boxWidth, boxHeight, rowHeight);
    }

    /* Falling confetti for the final results screen. */
    private final static void drawSparkles(Graphics graphics) {
        // The 37 pieces get random positions across the screen on the first call only.
        if (particles == null) {
            particles = new int[37][2];
            for (int i = 0; i < 37; i++) {
                particles[i][0] = FixedMath.roundToInt(FixedMath.multiply(rand(), FixedMath.fromInt(128)));
                particles[i][1] = FixedMath.roundToInt(FixedMath.multiply(rand(), FixedMath.fromInt(128)));
            }
        }
        for (int i = 0; i < 37; i++) {
            // Each frame every piece drifts sideways by a random amount around zero and falls by a
            // random step. A piece that passes the bottom row returns to the top at a new random
            // column.
            rnd = FixedMath.multiply(rand(), FixedMath.multiply(particleDrift, 8192)) - particleDrift;
            particles[i][0] += FixedMath.roundToInt(rnd);
            particles[i][1] += FixedMath.roundToInt(FixedMath.multiply(rand(), particleSpeed));
            if (particles[i][1] > 127) {
                particles[i][1] = 0;
                particles[i][0] = FixedMath.roundToInt(FixedMath.multiply(rand(), FixedMath.fromInt(128)));
            }
            // The colour moves one step per piece, so neighbouring pieces differ and the pattern
            // shifts every frame.
            if (colorIdx >= colors.length - 1) {
                colorIdx = 0;
            } else {
                colorIdx++;
            }
            graphics.setColor(colors[colorIdx]);
            // A random draw picks a tall or a wide rectangle for each piece in each frame.
            if (rand() > 2048) {
                graphics.fillRect(particles[i][0], particles[i][1], 2, 6);
            } else {
                graphics.fillRect(particles[i][0], particles[i][1], 6, 2);
            }
        }
    }

    private final static void drawFinalResults(Graphics graphics) {
        if (!celebrationStarted) {
            playSound(8);
            celebrationStarted = true;
        }
        clearScreen(graphics);
        // The board is drawn before the confetti, so the pieces fall in front of it.
        drawScoreboard(graphics, true);
        drawSparkles(graphics);
    }

    private final static void drawMap(Graphics graphics) {
        clearScreen(graphics);
        // 136 pixels are eight more than the screen, which covers the partly visible column when
        // cameraX is not a multiple of 8.
        drawMapArea(graphics, cameraX, cameraY, 136, 128, terrain);
    }

    private final static void drawGolfer(Graphics graphics) {
        if (hideAim) {
            return;
        }
        // At the hole end, or at the stroke limit, the celebration strip is used. At or under par
        // it shows frames 0 and 1; over par it shows frames 2 and 3 shifted by holeAnimTick % 2
        // pixels.
        if ((ball.state == 3) || (state == 35)) {
            if (holeAnimTick > 10) {
                golferFrame = 1;
            } else {
                holeAnimTick++;
            }
            if (players[currentPlayer].strokes[currentHole - 1] <= parPerHole[currentHole - 1]) {
                drawSprite(graphics, celebrationImages[players[currentPlayer].color], golferFrame, ball.anchorX - cameraX - 10, ball.anchorY - cameraY - 34, 24, 37);
            } else {
                drawSprite(graphics, celebrationImages[players[currentPlayer].color], (golferFrame + 2), ball.anchorX + (holeAnimTick % 2) - cameraX - 10, ball.anchorY - cameraY - 34, 24, 37);
            }
        } else {
            // Normal play draws the golfer frame offset from the ball anchor by the frame's pair
            // in spriteOffsets.
            drawSprite(graphics, golferImages[players[currentPlayer].color], golferFrame, ball.anchorX - cameraX - spriteOffsets[golferFrame * 2], ball.anchorY - cameraY - spriteOffsets[golferFrame * 2 + 1], 15, 37);
        }
    }

    /* Draws one frame of a vertical sprite strip, skipping it when fully off screen. */
    private final static void drawSprite(Graphics graphics, Image sprite, int frame, int dstX, int dstY, int width, int height) {
        // Frames are stacked vertically. The clip shows one cell, and the image is shifted up by
        // height * frame, so frame 2 of a 37-pixel strip is drawn 74 pixels higher.
        if ((dstX + width < 0) || (dstX > 128) || (dstY + height < 0) || (dstY > 128)) {
            return;
        }
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(sprite, dstX, dstY - (height * frame), 20);
        graphics.setClip(0, 0, 128, 128);
    }

    private final static void drawGame(Graphics graphics, boolean drawAim, boolean drawBall) {
        // Draw order sets the layers: belts, objects and marker below the ball, then the golfer,
        // the aim line and the bar on top.
        drawBelts(graphics);
        drawObstacles(graphics);
        drawShotMarker(graphics);
        if (drawBall) {
            ball.draw(graphics);
        }
        if (state == 7) {
            drawHoleSprite(graphics);
        }
        drawGolfer(graphics);
        // The aim line is hidden once the player has no strokes left.
        if (drawAim && !atStrokeLimit()) {
            aimer.draw(graphics);
        }
        drawHUD(graphics);
        drawAimGuide(graphics);
    }

    private final static void drawObjectsHelp(Graphics graphics) {
        // Four pages, chosen by menuSubCursor, each with text from drawHelpPage and a small live
        // demo underneath.
        boxY = 17;

        switch (menuSubCursor) {
            case 0:
                drawHelpPage(graphics, 8);
                boxX = 40;
                drawButton(graphics, 3, boxX, boxY, true);

                for (int i = 2; i <= 5; i++) {
                    drawSign(graphics, 6, 0, boxX + 8 * i, boxY);
                }
                break;

            case 1:
                drawHelpPage(graphics, 10);
                // The demo portal is created once and keeps looping; it is switched back to
                // looping each time it reaches its last frame.
                if (demoSprite == null) {
                    demoSprite = new AnimatedSprite(8, 0, 0, 0, 0);
                    demoSprite.frames = new byte[]{10, 11, 12, 13};
                    demoSprite.looping = true;
                } else if (demoSprite.isLastFrame()) {
                    demoSprite.setLooping(true);
                }
                graphics.drawImage(spriteImages[demoSprite.nextFrame()], 64, boxY, 17);
                break;

            case 2:
                drawHelpPage(graphics, 12);
                if (demoConveyor == null) {
                    // The demo belt is created once, three pixels higher than the page row, and
                    // reused afterwards.
                    boxY -= 3;
                    demoConveyor = new Conveyor(0, 39, boxY, 89, boxY, 89, boxY + 12, 2);
                }
                cameraY = 0;
                cameraX = 0;
                demoConveyor.draw(graphics);
                break;

            case 3:
                drawHelpPage(graphics, 14);
                boxX = 48;

                graphics.setColor(51200);
                graphics.fillRect(boxX, boxY, 32, 8);
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(spriteImages[8], boxX + i * 8, boxY, 20);
                }

                // The demo cursor is drawn for three frames, then hidden for one frame while it
                // moves to the other side.
                if (animFrame < 3) {
                    drawBallCursor(graphics, 64 + demoCursorOffset, boxY + 3);
                    animFrame++;
                } else {
                    demoCursorOffset *= -1;
                    animFrame = 0;
                }
                break;

            default:
                break;
        }
    }

    private static final void drawHelpPage(Graphics graphics, int textIndex) {
        // The static parts of a page are drawn only once until something clears helpDrawn, while
        // the demos above keep animating.
        if (helpDrawn) {
            return;
        }
        clearScreen(graphics);
        int top = 14;
        // Page n uses text 74 + n as its title and text 75 + n as its body.
        drawTopBar(graphics, getText(74 + textIndex), false);
        label.layout(getText(74 + textIndex + 1), 118, 128 - top - 24 - 2, 17);
        label.drawLines(graphics, 64, top + 12 + 4);
        graphics.drawImage(buttonImages[0], 5, top + 1, 20);
        graphics.drawImage(buttonImages[1], 113, top + 1, 20);
        drawArrows(graphics, label);
        drawFooter(graphics, "", getText(2));
        helpDrawn = true;
    }

    private final static void drawArrows(Graphics graphics, TextPager pager) {
        boolean pointUp = pager.canScrollUp();
        boolean pointDown = pager.canScrollDown();
        // When both arrows show, they move 5 pixels apart so they do not overlap.
        boolean offsetArrows = pointUp && pointDown;

        if (pager.canScrollUp()) {
            graphics.drawImage(buttonImages[2], 64 - (offsetArrows ? 5 : 0), 116, 17);
        }
        if (pager.canScrollDown()) {
            graphics.drawImage(buttonImages[3], 64 + (offsetArrows ? 5 : 0), 116, 17);
        }
    }

    private static final void drawControlsHelp(Graphics graphics) {
        clearScreen(graphics);
        boxY = 14;
        // Text starts below the 56-pixel digit pad, and the pager gets the rest of the screen down
        // to row 118.
        textTop = boxY + 56 + 4;
        boxX = 43;
        switch (menuSubCursor) {
            case 0:
                label.layout(getText(75), 118, 118 - textTop, 17);
                break;
            case 1:
                label.layout(getText(77), 118, 118 - textTop, 17);
                break;
            case 2:
                label.layout(getText(79), 118, 118 - textTop, 17);
                break;
            case 3:
                label.layout(getText(81), 118, 118 - textTop, 17);
                break;
            default:
                break;
        }
        label.drawLines(graphics, 64, textTop);

        switch (menuSubCursor) {
            case 0:
                drawTopBar(graphics, getText(74), false);
                // Each array marks with 1 the pad keys to highlight on that page, in the order 1
                // to 9 and then 0.
                drawDigitPad(graphics, boxX, boxY + 1, new byte[]{0, 0, 0, 1, 0, 1, 0, 0, 0, 0});
                break;

            case 1:
                drawTopBar(graphics, getText(76), false);
                drawDigitPad(graphics, boxX, boxY + 1, new byte[]{0, 0, 0, 0, 1, 0, 0, 0, 0, 0});
                break;

            case 2:
                drawTopBar(graphics, getText(78), false);
                drawDigitPad(graphics, boxX, boxY + 1, new byte[]{1, 0, 1, 0, 0, 0, 1, 0, 1, 0});
                break;

            case 3:
                drawTopBar(graphics, getText(80), false);
                drawDigitPad(graphics, boxX, boxY + 1, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
                break;

            default:
                break;
        }

        graphics.drawImage(buttonImages[0], 5, boxY + 14, 20);
        graphics.drawImage(buttonImages[1], 113, boxY + 14, 20);
        drawArrows(graphics, label);
        drawFooter(graphics, "", getText(2));
    }

    private final static void drawScoreboard(Graphics graphics, boolean finalResults) {
        clearScreen(graphics);

        if (finalResults) {
            drawTopBar(graphics, getText(55), false);
        } else {
            drawTopBar(graphics, splitField(getText(67), 0), true);
        }

        // The final results show four rows and the high score board five. Each row is as wide as
        // four wide letters plus two 27-pixel columns.
        int visible = finalResults ? 4 : 5;
        cellWidth = font.measureString("MMMM") + 4;
        cellHeight = font.cellHeight + 4;
        boxWidth = cellWidth + 54 + 20 + 6;
        boxHeight = visible * cellHeight + 20 + 2 * (visible - 1);
        boxX = 64 - boxWidth / 2;
        boxY = 64 - boxHeight / 2 + 2;
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(1203968);
        graphics.fillRect(boxX + 3, boxY + boxHeight + 3, boxWidth - 6, 12);

        // Posts and a dark strip are drawn first, so the board frame overlaps their tops.
        drawPosts(graphics, boxX + 10, boxX + 20, boxX + boxWidth - 6 - 10, boxX + boxWidth - 6 - 20, boxY + boxHeight - 1);
        drawFrame(graphics, boxX, boxY, boxWidth, boxHeight, 16748647, 12464896, 15613696);
        boxX += 11;
        boxY += 11;

        int h = cellHeight * visible + (visible + 1);
        drawBorder(graphics, boxX, boxY, boxWidth - 20 - 2, h, 16748647, 12464896);
        graphics.setColor(0);
        graphics.fillRect(boxX++, boxY++, boxWidth - 20 - 2, h);
        if (finalResults) {
            graphics.drawImage(iconImages[ 4 ], boxX - 10 - 1, boxY + 1, 20);
            graphics.drawImage(iconImages[ 4 ], boxX + boxWidth - 3 - 20, boxY + 1, 20);
        }
        dataIndex = 0;

        for (int i = 0; i < visible; i++) {
            int rowLeft = boxX;
            // One pixel of gap between rows: row i starts i * (cellHeight + 1) below the top.
            int rowTop = boxY + i + (i * cellHeight);
            graphics.setColor(16777215);
            if (!finalResults && i == selectedSlot) {
                graphics.setColor(16776960);
            }
            graphics.fillRect(boxX, rowTop, cellWidth, cellHeight);
            font.drawString(graphics, rows[i][0], (boxX + 2), rowTop + 2, 20);
            int cellX = rowLeft + (cellWidth + 1);
            graphics.fillRect(cellX, rowTop, 27, cellHeight);
            font.drawString(graphics, rows[i][1].equals("999") ? "---" : rows[i][1], (cellX + 2), rowTop + 2, 20);
            dataIndex++;
            cellX += 28;
            graphics.fillRect(cellX, rowTop, 27, cellHeight);
            font.drawString(graphics, rows[i][2], (cellX + 2), rowTop + 2, 20);
        }
        if (finalResults) {
            drawFooter(graphics, getText(32), "");
        } else {
            drawFooter(graphics, getText(15), getText(2));
        }
    }

    /* Draws the course preview centred on the given point, with the ball and, while scrolling, the view frame. */
    private final static void drawCoursePreview(Graphics graphics, int centerX, int centerY) {
        boxWidth = coursePreview.getWidth();
        boxHeight = coursePreview.getHeight();
        // The picture is centred on the given point. The frame around it is 2 pixels wider on each
        // side.
        int left = centerX - (boxWidth / 2);
        int top = centerY - (boxHeight / 2);
        graphics.setColor(16776960);
        graphics.fillRect(left - 2, top - 2, boxWidth + 4, boxHeight + 4);
        // Side arrows appear in practice and in the scroll view, and the up and down arrows only
        // in the scroll view.
        if (practice || (state == 6)) {
            graphics.drawImage(buttonImages[0], left - 10 - 4, 64, 6);
            graphics.drawImage(buttonImages[1], left + boxWidth + 4, 64, 6);
            if (state == 6) {
                graphics.drawImage(buttonImages[2], 64, top - 10 - 4, 17);
                graphics.drawImage(buttonImages[3], 64, top + boxHeight + 4, 17);
            }
        }
        graphics.drawImage(coursePreview, left, top, 20);
        if (playOff && (state == 15)) {
            font.drawString(graphics, new StringBuffer().append(players[currentPlayer].getName()).append(
                    (currentPlayer == 0)
                    ? new StringBuffer().append(" ").append(getText(41)).toString()
                    : new StringBuffer().append(" (").append(leaderStrokes).append(" ").append(getText(42)).append(")").toString()).toString(), 64, top + coursePreview.getHeight() + 7, 17);
        }
        // The marker position is computed once, from the ball's position minus its lift divided by
        // 4, and kept until markerX is reset to -1.
        if (markerX == -1) {
            markerX = left + ball.getX() / 4;
            markerY = top + (ball.getY() - ball.getLift()) / 4;
        }
        graphics.drawImage(iconImages[5], markerX, markerY, 36);

        // The camera's map position at quarter scale gives the top-left of the view frame drawn in
        // the scroll view.
        int viewX = left + cameraX / 4;
        int viewY = top + cameraY / 4;

        if (state == 6) {
            graphics.setColor(6326781);
            graphics.drawRect(viewX, viewY, 32, 26);
        }
    }

    private final static void drawHoleIntro(Graphics graphics) {
        clearScreen(graphics);
        // The title is the hole label with the number, and the line below it is the hole's name.
        drawTopBar(graphics, new StringBuffer().append(getText(4)).append(" ").append(currentHole).toString(), false);
        boxX = 64;
        font.drawString(graphics, getTextAt(currentHole - 1, 1), boxX, 17, 17);
        boxX = 64;
        boxY = 64;
        drawCoursePreview(graphics, boxX, boxY);
        // The par box is sized to its text plus 2 pixels on each side, and is left out during a
        // play-off.
        int parWidth = font.measureString(new StringBuffer().append(getText(62)).append(" ").append(parPerHole[currentHole - 1]).toString());
        if (!playOff) {
            graphics.setColor(16776960);
            graphics.fillRect(boxX - parWidth / 2 - 2, 101, parWidth + 4, font.cellHeight + 2);
            font.drawString(graphics, new StringBuffer().append(getText(62)).append(" ").append(parPerHole[currentHole - 1]).toString(), boxX, 102, 17);
        }
        if (practice) {
            drawFooter(graphics, getText(1), getText(2));
        } else {
            if (mode != 4) {
                drawFooter(graphics, getText(1), "");
            }
        }
    }

    private final static void drawSmallBox(Graphics graphics, String text, int bx, int by, boolean highlighted) {
        // A 14-pixel square, white on the top and left edges and dark on the right and bottom,
        // with a highlighted or plain face and the label centred.
        graphics.setColor(16777215);
        graphics.fillRect(bx, by, 14, 14);
        graphics.setColor(5723991);
        graphics.fillRect(bx + 1, by + 1, 13, 13);
        if (highlighted) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(11579568);
        }
        graphics.fillRect(bx + 1, by + 1, 12, 12);
        font.drawString(graphics, text, bx + 7, by + 7, 3);
    }

    private static final void drawDigitPad(Graphics graphics, int digitX, int digitY, byte[] enabled) {
        int j = 0;
        for (int i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                // Rows of three from the top give the digits 1 to 9, and the 0 box sits under the
                // middle column. enabled is indexed by digit - 1, with index 9 for 0.
                int digit = j + 1 + (i * 3);
                drawSmallBox(graphics, String.valueOf(digit), digitX + (j * 14), digitY + i * 14, enabled[digit - 1] == 1);
            }
        }
        drawSmallBox(graphics, String.valueOf(0), digitX + 14, digitY + 42, enabled[9] == 1);
    }

    /* Draws the posts that hold up the scoreboard. */
    private final static void drawPosts(Graphics graphics, int x, int y, int x2, int y2, int height) {
        // Each side has a tall post and a short one. The third argument is the y of the board's
        // bottom edge, not a height.
        graphics.setColor(0);
        graphics.fillRect(x, height, 6, 16);
        graphics.fillRect(y, height, 6, 5);
        graphics.fillRect(x2, height, 6, 16);
        graphics.fillRect(y2, height, 6, 5);
        graphics.setColor(11179264);
        graphics.fillRect(x + 1, height + 1, 4, 14);
        graphics.fillRect(y + 1, height + 1, 4, 3);
        graphics.fillRect(x2 + 1, height + 1, 4, 14);
        graphics.fillRect(y2 + 1, height + 1, 4, 3);
        graphics.setColor(16776960);
        graphics.fillRect(x + 2, height + 2, 2, 13);
        graphics.fillRect(x2 + 2, height + 2, 2, 13);
    }

    private final static void drawList(Graphics graphics, String[] list, int x, int y, int width, int height, int cellHeight) {
        graphics.setColor(0);
        // Rows are filled over a dark background, so the 1-pixel gaps between rows stay dark.
        graphics.fillRect(x, y, width, height);
        x++;
        y++;
        for (int i = 0; i < list.length; i++) {
            itemLabel = list[i];

            // The sound rows show the word for the current sound setting after the item text.
            if ((menuType == 0 && i == 2)
                    || (menuType == 6 && i == 1)
                    || (menuType == 7 && i == 0)
                    || (menuType == 8 && i == 0)) {
                itemLabel = new StringBuffer().append(itemLabel).append(" ").append(soundOn ? getText(7) : getText(8)).toString();
            }
            if (i == menuCursor) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(x, y + i + (cellHeight * i), width - 2, cellHeight);

            font.drawString(graphics, itemLabel, x + (width / 2), y + i + (cellHeight * i) + 1, 17);
        }
    }

    private final static void drawMessage(Graphics graphics, String text) {
        // The screen under the message is repainted with its soft keys suppressed, then the
        // message box is drawn on top.
        footerEnabled = false;
        switch (previousState) {
            case 13:
                drawPlayerSetup(graphics);
                break;
            case 14:
                drawPlayerEditor(graphics);
                break;
            case 37:
                drawCodeEntry(graphics);
                break;
            default:
                break;
        }
        footerEnabled = true;
        drawCenterText(graphics, text, -1);
    }

    private final static void drawCenterText(Graphics graphics, String text, int y) {
        boxWidth = font.measureString(text);
        // Text wider than the screen is wrapped to 118 pixels. Shorter text keeps its own width
        // and fits on one line.
        if (boxWidth > 128) {
            boxWidth = 118;
        }
        boxHeight = 118;
        label.layout(text, boxWidth, boxHeight, 17);
        // The box height comes from the laid-out lines plus 2, and y of -1 centres the box
        // vertically.
        boxHeight = label.totalHeight + 2;
        boxX = 64 - boxWidth / 2;
        if (y == -1) {
            boxY = 64 - (boxHeight / 2);
        } else {
            boxY = y;
        }

        graphics.setColor(0);
        graphics.fillRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        graphics.setColor(16442655);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        label.drawLines(graphics, 64, boxY + 2);
    }

    private final static void drawMenuMessage(Graphics graphics, String text, boolean showFooter) {
        drawMenu(graphics, showFooter);
        drawMessage(graphics, text);
    }

    private final static void drawButton(Graphics graphics, int button, int x, int y, boolean isHighlight) {
        switch (button) {
            case 2:
                buttonShape = new byte[]{0, 6, 8, 2, 2, 3, 4, 4, 3, 4, 2, 2};
                break;

            case 3:
                buttonShape = new byte[]{0, 0, 2, 8, 1, 2, 4, 4, 2, 3, 2, 2};
                break;

            case 5:
                buttonShape = new byte[]{6, 0, 2, 8, 3, 2, 4, 4, 4, 3, 2, 2};
                break;

            case 4:
                buttonShape = new byte[]{0, 0, 8, 2, 2, 1, 4, 4, 3, 2, 2, 2};
                break;

            default:
                break;
        }

        graphics.setColor(0);
        graphics.fillRect(x + buttonShape[0], y + buttonShape[1], buttonShape[2], buttonShape[3]);
        graphics.fillRect(x + buttonShape[4], y + buttonShape[5], buttonShape[6], buttonShape[7]);
        graphics.setColor(isHighlight ? 16776960 : 15679744);
        graphics.fillRect(x + buttonShape[8], y + buttonShape[9], buttonShape[10], buttonShape[11]);
    }

    private final static void drawSign(Graphics graphics, int type, int cap, int x, int y) {
        graphics.setColor(16745795);
        if (type == 6) {
            graphics.fillRect(x, y, 8, 4);
            if (cap == 0) {
                graphics.setColor(16776960);
                graphics.fillRect(x, y, 8, 1);
                graphics.fillRect(x, y + 2, 8, 1);
            }
        } else {
            graphics.fillRect(x, y, 4, 8);
            if (cap == 0) {
                graphics.setColor(16776960);
                graphics.fillRect(x, y, 1, 8);
                graphics.fillRect(x + 2, y, 1, 8);
            }
        }
    }

    private static final void drawObstacles(Graphics graphics) {
        // Objects are clipped above the bar at row 110.
        graphics.setClip(0, 0, 128, 110);

        for (int i = 0; i < obstacles.length; i++) {
            obstacle = obstacles[i];
            // The tile under the object's top-left corner is repainted first, erasing the previous
            // animation frame.
            drawTile(graphics, obstacle.x / 8, obstacle.y / 8);
            // Types 2 to 5 are drawn as shaped buttons and types 6 and 7 as striped signs; the
            // rest use spriteImages frames.
            if (obstacle.type >= 2 && obstacle.type <= 5) {
                drawButton(graphics, obstacle.type, obstacle.x - cameraX, obstacle.y - cameraY, obstacle.playing);
            } else if (obstacle.type == 6 || obstacle.type == 7) {
                obstacle.nextFrame();
                drawSign(graphics, obstacle.type, obstacle.frameIndex, obstacle.x - cameraX, obstacle.y - cameraY);
            } else {
                graphics.drawImage(spriteImages[obstacle.nextFrame()], obstacle.x - cameraX, obstacle.y - cameraY, 20);
            }
        }

        graphics.setClip(0, 0, 128, 128);
    }

    /* Redraws the terrain under the area swept by the aiming line. */
    public final static void redrawAimArea(Graphics graphics) {
        // The last aim point is an offset from the ball. Negative offsets swap the ends so the
        // rectangle has a positive size. A ball at (50, 40) with point (-20, 10) repaints from x
        // 30 to 50 and from y 40 to 50, plus an 8-pixel margin.
        bounds = aimer.points[aimer.lastIndex];
        boundsX = ball.getX();
        boundsY = ball.getY() - ball.getLift();
        if (bounds.col < 0) {
            boundsX2 = boundsX;
            boundsX += bounds.col;
        } else {
            boundsX2 = boundsX + bounds.col;
        }
        if (bounds.row < 0) {
            boundsY2 = boundsY;
            boundsY += bounds.row;
        } else {
            boundsY2 = boundsY + bounds.row;
        }
        drawMapArea(graphics, boundsX, boundsY, boundsX2 - boundsX + 8, boundsY2 - boundsY + 8, terrain);
    }

    public final static void drawTileCorners(Graphics graphics) {
        // Repaints the tiles under the four corners of a 6-pixel square around the old ball
        // position, which covers its old image.
        drawTile(graphics, (ballScreenX - 3) / 8, (ballScreenY - 3) / 8);
        drawTile(graphics, (ballScreenX + 3) / 8, (ballScreenY - 3) / 8);
        drawTile(graphics, (ballScreenX - 3) / 8, (ballScreenY + 3) / 8);
        drawTile(graphics, (ballScreenX + 3) / 8, (ballScreenY + 3) / 8);
    }

    public final static void redrawGolferArea(Graphics graphics) {
        // Repaints only when the golfer frame changed, or on every frame of the hole-end states,
        // whose larger celebration image moves.
        if (golferFrame != lastGolferFrame || state == 7 || state == 35) {
            if (state != 7 && state != 35) {
                drawMapArea(graphics, ball.anchorX - spriteOffsets[lastGolferFrame * 2], ball.anchorY - spriteOffsets[lastGolferFrame * 2 + 1], 23, 45, terrain);
            } else {
                drawMapArea(graphics, ball.anchorX - 10 - 8, ball.anchorY - 34 - 8, 40, 53, terrain);
            }
            lastGolferFrame = golferFrame;
        }
    }

    private static final void drawPlayerEditor(Graphics graphics) {
        clearScreen(graphics);
        drawTopBar(graphics, getText(24), false);
        boxX = 35;
        boxY = 24;
        // spriteOffset nudges golfer drawings; the editor uses 1 and drawPlayerCard 4.
        spriteOffset = 1;
        graphics.setColor(1203968);
        graphics.fillRect(boxX + 3, boxY + 3, 58, 82);
        graphics.setColor(11579568);
        graphics.fillRect(boxX, boxY, 58, 82);
        graphics.setColor(5723991);
        graphics.fillRect(boxX + 1, boxY + 1, 57, 81);
        graphics.setColor(16777215);
        graphics.fillRect(boxX + 1, boxY + 1, 56, 80);
        boxX += 3;
        boxY += 3;
        // Player type
        if (mode == 0) {
            graphics.setColor(5723991);
            graphics.fillRect(boxX, boxY, 52, 16);
            graphics.setColor(editField == 0 ? 16776960 : 13816530);
            graphics.fillRect(boxX + 1, boxY + 1, 50, 14);
            if (editField == 0) {
                graphics.drawImage(buttonImages[0], 26, boxY + 8, 3);
                graphics.drawImage(buttonImages[1], 102, boxY + 8, 3);
            }
        }
        font.drawString(graphics, getText(curPlayer.type + 19), boxX + 26, boxY + 8, 3);

        // Ball colour
        boxY += 18;
        graphics.setColor(5723991);
        graphics.fillRect(boxX, boxY, 52, 40);
        graphics.setColor(editField == 1 ? 16776960 : 13816530);
        graphics.fillRect(boxX + 1, boxY + 1, 50, 38);
        if (curPlayer.color >= 0) {
            // The frame advances on every second paint and wraps after frame 7.
            if (spriteTick++ == 1) {
                spriteTick = 0;
                if (golferAnimFrame == 7) {
                    golferAnimFrame = 0;
                } else {
                    golferAnimFrame++;
                }
            }

            drawSprite(graphics, golferImages[curPlayer.color], golferAnimFrame, 57, 46 + spriteOffset, 15, 37);
        } else {
            graphics.drawImage(blankImage, 57, 46 + spriteOffset, 20);
        }
        if (editField == 1) {
        }

        // Name
        boxY += 42;
        graphics.setColor(5723991);
        graphics.fillRect(boxX, boxY, 52, 16);
        graphics.setColor(editField == 2 ? 16776960 : 13816530);
        graphics.fillRect(boxX + 1, boxY + 1, 50, 14);
        int x = 12;
        // Four letters 12 pixels apart, centred on the screen: pivot is 64 - 24 + 6 = 46, so the
        // letters are centred at x 46, 58, 70 and 82.
        int pivot = 64 - 4 * x / 2 + x / 2;
        for (int i = 0; i < 4; i++) {
            if (((i == curPlayer.cursor && editField == 2) && editingName)) {
                graphics.setColor(0);
                graphics.fillRect(pivot + i * x - x / 2, boxY + 8 - 5 - 1, 12, 12);
                graphics.setColor(16442655);
                graphics.fillRect(pivot + i * x - x / 2 + 1, boxY + 8 - 5, 10, 10);
            }
            // Type 0 slots show letters of the name from text 19, and others show the player's own
            // name.
            if (players[currentPlayer].type != 0) {
                font.drawString(graphics, players[currentPlayer].getName().substring(i, i + 1), pivot + i * x, boxY + 8, 3);
            } else {
                font.drawString(graphics, getText(19).substring(i, i + 1), pivot + i * x, boxY + 8, 3);
            }
        }
        if (editField == 2 && editingName) {
            graphics.drawImage(buttonImages[0], 26, boxY + 8 + 3, 3);
            graphics.drawImage(buttonImages[1], 102, boxY + 8 + 3, 3);
        }

        if (editingName) {
            boxY = 115;
            boxX = 59;
            graphics.drawImage(buttonImages[2], boxX, boxY, 3);
            graphics.drawImage(buttonImages[3], boxX + 10, boxY, 3);
            drawFooter(graphics, getText(26), "");
        } else {
            if (mode == 0) {
                graphics.drawImage(buttonImages[2], 64, 13, 17);
                graphics.drawImage(buttonImages[3], 64, 110, 17);
            }

            drawFooter(graphics, editField == 2 ? getText(25) : "", getText(26));
        }
    }

    private static final void drawPlayerCard(Graphics graphics, int x, int y, int index) {
        // The selected card gets a large highlight, and the other cards a shadow offset by 3
        // pixels.
        if (index == currentPlayer) {
            graphics.setColor(16776960);
            graphics.fillRect(x - 2, y - 2, 39, 52);
        } else {
            graphics.setColor(1203968);
            graphics.fillRect(x + 3, y + 3, 35, 48);
        }
        graphics.setColor(16777215);
        graphics.fillRect(x, y, 35, 40);
        graphics.setColor(13816530);
        graphics.fillRect(x, y + 48 - 8, 35, 8);
        spriteOffset = 4;
        // An empty slot shows a blank figure and "?" in place of the type icon.
        if (players[index].type == 0) {
            graphics.drawImage(blankImage, x + 17 - 7 - spriteOffset, y + 24 - 18 - spriteOffset, 20);
        } else {
            drawSprite(graphics, golferImages[players[index].color], 7, x + 17 - 7 - spriteOffset, y + 24 - 18 - spriteOffset, 15, 37);
        }
        int iconX = x + 35 - 10 - 1;
        graphics.setColor(11579568);
        graphics.fillRect(iconX, y + 1, 10, 10);
        if (players[index].type == 0) {
            font.drawString(graphics, "?", iconX + 5, y + 5, 3);
        } else {
            graphics.drawImage(iconImages[players[index].type - 1], iconX, y + 1, 20);
        }
        String name = getText(19);
        if (players[index].type != 0) {
            name = players[index].getName();
        }
        font.drawString(graphics, name, x + 17, y + 48 - 8, 17);
    }

    private static final void drawLoadingBar(Graphics graphics) {
        graphics.setColor(10799860);
        graphics.fillRect(0, 123, 128, 5);
        graphics.setColor(2452665);
        // Fill width is loadStep times barWidth, so 100 fills all 128 pixels.
        graphics.fillRect(0, 123, FixedMath.roundToInt(FixedMath.multiply(barWidth, FixedMath.fromInt(loadStep))), 5);
    }

    private static final void drawCodeEntry(Graphics graphics) {
        clearScreen(graphics);
        drawTopBar(graphics, getText(43), false);
        boxY = 17;
        label.layout(getText(45), 118, 128, 17);
        label.drawLines(graphics, 64, boxY);
        boxWidth = 100;
        boxX = 64 - boxWidth / 2;
        boxY += label.totalHeight + 2;
        graphics.setColor(5723991);
        graphics.fillRect(boxX, boxY, boxWidth, 18);
        boxY++;
        graphics.setColor(16776960);
        graphics.fillRect(boxX + 1, boxY, boxWidth - 2, 16);
        // Nine digit cells 10 pixels apart; the one at deleteIdx is boxed to show where the next
        // digit goes.
        for (int i = 0; i < 9; i++) {
            if (i == deleteIdx) {
                graphics.setColor(0);
                graphics.fillRect(boxX + 4 + i * 10, boxY + 8 - 6, 12, 12);
                graphics.setColor(16442655);
                graphics.fillRect(boxX + 4 + 1 + i * 10, boxY + 8 - 5, 10, 10);
            }
            font.drawString(graphics, String.valueOf(pin[i]), boxX + 8 + 2 + i * 10, boxY + 8, 3);
        }
        drawFooter(graphics, getText(44), getText(2));
    }

    /* Renumbers default player and computer names so they count up from 1. */
    private static final void renumberPlayers() {
        // Names of the form prefix plus a digit from 1 to 4 at index 3 are numbered again in slot
        // order. Slots holding prefix 3 and prefix 1 become prefix 1 and prefix 2. Other names
        // stay as they are.
        int cpuCount = 0;
        int humanCount = 0;
        for (int i = 0; i < 4; i++) {
            String name = players[i].getName();
            char digit = name.charAt(3);
            if (name.startsWith(getText(17)) && digit >= '1' && digit <= '4') {
                players[i].setName(new StringBuffer().append(getText(17)).append(++humanCount).toString());
            } else if (name.startsWith(getText(18)) && digit >= '1' && digit <= '4') {
                players[i].setName(new StringBuffer().append(getText(18)).append(++cpuCount).toString());
            }
        }
    }

    public static final void assignPlayerNames(int type) {
        // Numbers used by other players of the same kind are marked, and the current player gets
        // the lowest free number from 1 to 4.
        usedNumbers = new byte[ 4 ];
        String text = "";
        for (int i = 0; i < 4; i++) {
            if (i == currentPlayer) {
                continue;
            }
            text = players[i].getName();
            if ((type == 1 && text.startsWith(getText(17)))
                    || ((type > 1) && text.startsWith(getText(18)))) {
                try {
                    // The digit at index 3 of the name gives the number. A name without one is
                    // ignored through the caught exception.
                    usedNumbers[Integer.parseInt(text.substring(3, 4)) - 1] = 1;
                } catch (Exception e) {
                }
            }
        }
        // If all four numbers are taken, 9 is used.
        int index = 9;

        for (int i = 0; i < 4; i++) {
            if (usedNumbers[i] == 0) {
                index = i + 1;
                break;
            }
        }
        if (type == 0) {
            players[currentPlayer].setName(getText(19));
        } else if (type == 1) {
            players[currentPlayer].setName(new StringBuffer().append(getText(17)).append(index).toString());
        } else {
            players[currentPlayer].setName(new StringBuffer().append(getText(18)).append(index).toString());
        }
        // Renumbering afterwards closes gaps, so numbers always count up from 1 in slot order.
        renumberPlayers();
    }

    private static final void drawPlayerSetup(Graphics graphics) {
        boxY = 12;
        clearScreen(graphics);
        drawTopBar(graphics, getText(29), false);
        boxX = 45;
        // Mode 0 shows four cards in a 2 by 2 grid, and other modes show only the first.
        if (mode == 0) {
            drawPlayerCard(graphics, 5, boxY + 3, 0);
            drawPlayerCard(graphics, boxX, boxY + 3, 1);
            drawPlayerCard(graphics, 5, boxY + 48 + 8, 2);
            drawPlayerCard(graphics, boxX, boxY + 48 + 8, 3);
        } else {
            drawPlayerCard(graphics, 10, boxY + 3, 0);
        }
        int textWidth = font.measureString(getText(31));
        boxX += 35;
        boxX = boxX + (128 - boxX) / 2 - textWidth / 2;
        boxY = 64;
        // currentPlayer is -1 when the item to the right of the cards is selected, which changes
        // its highlight and the left soft key.
        if (currentPlayer == -1) {
            graphics.setColor(16776960);
            graphics.fillRect(boxX - 1, boxY - font.cellHeight / 2 - 1, textWidth + 2, font.cellHeight + 2);
        }
        font.drawString(graphics, getText(31), boxX, boxY, 6);
        if (currentPlayer == -1) {
            drawFooter(graphics, getText(1), getText(2));
        } else {
            drawFooter(graphics, getText(24), getText(2));
        }
    }

    /* Builds the menu text listing the five saved replay slots. */
    private static final String buildSaveText() {
        String text = "";
        for (int i = 0; i < 5; i++) {
            String name = "";
            // Offset 1 of a slot is the first shot's power, used as the empty-slot check. Adding
            // 22 reaches the four letters at offset 23, and going back 3 from there reads the hole
            // number at offset 20.
            dataIndex = i * 27 + 1;
            String line;
            if (holeSaves[courseIndex][dataIndex] != 0) {
                dataIndex += 22;
                for (int j = 0; j < 4; j++) {
                    name = new StringBuffer().append(name).append(alphaText.substring(holeSaves[courseIndex][dataIndex + j], holeSaves[courseIndex][dataIndex + j] + 1))
                            .toString();
                }
                line = new StringBuffer().append(name).append(" (").append(getText(4)).append(" ").append(holeSaves[courseIndex][dataIndex - 3])
                        .append(")").toString();
            } else {
                // Empty slots show text 6 between dashes, and every line ends with '|' so
                // splitField can read the list.
                line = new StringBuffer().append("-").append(getText(6)).append("-").toString();
            }
            text = new StringBuffer().append(text).append(line).append("|").toString();
        }
        // The title comes from field 1 of text 67, followed by the five slot lines.
        return new StringBuffer().append(splitField(getText(67), 1)).append("|").append(text).toString();
    }

    private static final void drawScoreCell(Graphics graphics, int strokes, int hole, int x, int y) {
        // Zero strokes means the hole has not been played and shows "-". Under par and over par
        // get different backgrounds, and par gets none.
        if (strokes > 0) {
            if (strokes - parPerHole[hole] < 0) {
                graphics.setColor(16776960);
                graphics.fillRect(x - 6, y - 1, 12, 10);
                font.drawString(graphics, String.valueOf(strokes), x, y, 17);
            } else if (strokes - parPerHole[hole] >= 0) {
                if (strokes - parPerHole[hole] > 0) {
                    graphics.setColor(16739950);
                    graphics.fillRect(x - 6, y - 1, 12, 10);
                }
                font.drawString(graphics, String.valueOf(strokes), x, y, 17);
            }
        } else {
            font.drawString(graphics, "-", x, y, 17);
        }
    }

    private static final void drawScoreFooter(Graphics graphics) {
        // The high score card only offers going back. Otherwise the left key names the next player
        // or the next hole, and after the last hole it shows an icon.
        if (state == 33) {
            drawFooter(graphics, "", getText(2));
        } else if (mode != 4) {
            if (currentPlayer < players.length - 1) {
                drawFooter(graphics, players[currentPlayer + 1].getName(), getText(0));
            }
            if (currentPlayer < players.length - 1) {
                drawFooter(graphics, players[currentPlayer + 1].getName(), getText(0));
            } else if (currentHole < 18) {
                drawFooter(graphics, getText(3), getText(0));
            } else {
                drawFooter(graphics, "     ", getText(0));
                graphics.drawImage(iconImages[4], 7, 118, 20);
            }
        }
    }

    private static final void drawCell(Graphics graphics, String text, int color, int x, int y) {
        graphics.setColor(color);
        graphics.fillRect(x, y, 22, 10);
        font.drawString(graphics, text, x + 11, y + 1, 17);
    }

    /* Scorecard for nine holes, with totals alternating between strokes and score against par. */
    private static final void drawScorecard(Graphics graphics) {
        clearScreen(graphics);
        boxX = 18;
        boxY = 15;
        // A header row of three cells sits above the table.
        rowY = boxY - 10 - 3;
        graphics.setColor(0);
        graphics.fillRect(boxX - 1, boxY - 1, 93, 100);
        graphics.setColor(0);
        graphics.fillRect(boxX + 22, rowY - 1, 70, 12);
        drawCell(graphics, "", 16776960, boxX + 22 + 1, rowY);
        drawCell(graphics, "", 16776960, boxX + 44 + 2, rowY);
        drawCell(graphics, "", 16776960, boxX + 66 + 3, rowY);
        rowY = 3;
        font.drawString(graphics, getText(62), boxX + 22 + 11 + 1, rowY, 17);
        graphics.drawImage(iconImages[players[currentPlayer].type - 1], boxX + 44 + 2 + 11, rowY, 17);
        graphics.drawImage(iconImages[4], boxX + 66 + 3 + 11, rowY, 17);
        font.drawString(graphics, players[currentPlayer].getName(), 2, rowY, 20);
        scoreTotal = 0;
        // Sums all 18 holes, including holes not played yet, which hold 0.
        for (int i = 0; i < 18; i++) {
            scoreTotal += players[currentPlayer].strokes[i];
        }
        parSum = 0;
        loopIndex = scoreOffset;
        // Nine rows from scoreOffset, each with hole number, par, strokes and best score, so
        // offset 9 shows holes 10 to 18.
        while (loopIndex < scoreOffset + 9) {
            rowY = boxY + (loopIndex - scoreOffset) * 10 + (loopIndex - scoreOffset);
            drawCell(graphics, String.valueOf(loopIndex + 1), 16777215, boxX, rowY);
            drawCell(graphics, String.valueOf(parPerHole[loopIndex]), 16776960, boxX + 22 + 1, rowY);
            parSum += parPerHole[loopIndex];
            drawCell(graphics, "", 16777215, boxX + 44 + 2, rowY);
            drawScoreCell(graphics, players[currentPlayer].strokes[loopIndex], loopIndex, boxX + 44 + 2 + 11, rowY + 1);
            drawCell(graphics, bestScores[courseIndex][loopIndex] == 0 ? "-" : String.valueOf(bestScores[courseIndex][loopIndex]), 16777215, boxX + 66 + 3, rowY);
            loopIndex++;
        }
        rowY = boxY + 99 + 1;
        graphics.setColor(0);
        graphics.fillRect(boxX + 22, rowY, 47, 12);
        drawCell(graphics, String.valueOf(parSum), 16776960, boxX + 22 + 1, rowY + 1);
        // The total cell alternates every 15 frames between total strokes and the score against
        // par up to the current hole.
        if (blinkTick >= 0 && blinkTick < 15) {
            drawCell(graphics, String.valueOf(scoreTotal), 16777215, boxX + 44 + 2, rowY + 1);
        } else if (blinkTick >= 15 && blinkTick < 30) {
            drawCell(graphics, ScoreEntry.formatRelativePar(scoreTotal, currentHole), 16777215, boxX + 44 + 2, rowY + 1);
            if (blinkTick == 29) {
                blinkTick = 0;
            }
        }
        blinkTick++;
        graphics.drawImage(buttonImages[0], boxX - 10 - 4, 64, 6);
        graphics.drawImage(buttonImages[1], boxX + 92 + 3, 64, 6);
        drawScoreFooter(graphics);
    }

    private static final void drawBallCursor(Graphics graphics, int x, int y) {
        graphics.setColor(16776960);
        // Even frames draw an X and odd frames a plus, so the cursor seems to turn.
        if (animFrame % 2 == 0) {
            graphics.drawLine(x - 2, y - 2, x + 2, y + 2);
            graphics.drawLine(x - 2, y + 2, x + 2, y - 2);
        } else {
            graphics.drawLine(x, y - 2, x, y + 2);
            graphics.drawLine(x - 2, y, x + 2, y);
        }
    }

    private static final void drawShotMarker(Graphics graphics) {
        // The ball sets a target, and the marker flashes for three frames over repainted tiles,
        // then the target is cleared to -1.
        if (ball.targetX != -1 && ball.targetY != -1) {
            drawMapArea(graphics, ball.targetX - 8, ball.targetY - 8, 16, 16, terrain);
            if (animFrame < 3) {
                drawBallCursor(graphics, ball.targetX - cameraX, ball.targetY - cameraY);
                animFrame++;
            } else {
                ball.targetX = -1;
                ball.targetY = -1;
            }
        }
    }

    private final static void drawHUD(Graphics graphics) {
        curPlayer = players[currentPlayer];
        // While power charges in states 2 and 3, only the gauge is redrawn.
        if (state != 2 && state != 3) {
            // States 7, 35 and 9 replace the bar with one line of text: the result, text 34 or
            // text 12.
            if (state == 7 || state == 35 || state == 9) {
                graphics.setColor(1009920);
                graphics.fillRect(0, 110, 128, 18);
                graphics.setColor(16777011);
                graphics.fillRect(0, 111, 128, 17);
                graphics.setColor(16442655);
                graphics.fillRect(0, 112, 128, 16);
                if (state == 7) {
                    font.drawString(graphics, getResultText(), 64, 119, 3);
                } else if (state == 35) {
                    font.drawString(graphics, getText(34), 64, 119, 3);
                } else if (state == 9) {
                    font.drawString(graphics, getText(12), 64, 119, 3);
                }
                return;
            }
            graphics.setColor(1075456);
            graphics.fillRect(0, 110, 128, 18);
            graphics.setColor(16777011);
            graphics.fillRect(0, 111, 39, 18);
            graphics.setColor(16442655);
            graphics.fillRect(0, 112, 39, 18);
            graphics.setColor(16711680);
            graphics.fillRect(39, 111, 52, 18);
            graphics.setColor(16757396);
            graphics.fillRect(40, 111, 50, 18);
            graphics.setColor(16748131);
            graphics.fillRect(40, 112, 50, 18);
            graphics.setColor(16777215);
            graphics.fillRect(91, 111, 37, 18);
            graphics.setColor(14079702);
            graphics.fillRect(91, 112, 52, 18);
            graphics.setColor(16777215);
            graphics.fillRect(0, 115, 12, 10);
            font.drawString(graphics, String.valueOf(currentHole), 6, 120, 3);
            // The stroke count is followed by "/" and par only while under 10 strokes, which
            // leaves room for two digits.
            font.drawString(graphics,
                    new StringBuffer().append(String.valueOf(curPlayer.strokes[currentHole - 1]))
                    .append(curPlayer.strokes[currentHole - 1] < 10 ? new StringBuffer().append("/").append(parPerHole[currentHole - 1]).toString() : "")
                    .toString(), 14, 120, 6);
            font.drawString(graphics, curPlayer.getName(), 109, 120, 3);
            if (players[currentPlayer].type > 1) {
                graphics.drawImage(iconImages[curPlayer.type - 1], 128 - iconImages[curPlayer.type - 1].getWidth(), 2, 20);
            }
        }
        graphics.drawImage(gaugeBackground, 42, 113, 20);
        graphics.setColor(0);
        // A human's gauge shows power by shrinking a dark cover from 40 pixels down; a computer
        // player's gauge is drawn full.
        if (curPlayer.type == 1) {
            graphics.fillRect(45 + power, 118, 40 - power, 4);
        } else {
            graphics.fillRect(45, 118, 40, 4);
            for (int i = 0; i < 5; i++) {
                graphics.drawImage(gaugeFill, 40 + i * gaugeFill.getWidth(), 111, 20);
            }
        }
    }

    private static final void drawSoftKey(Graphics graphics, String text, int x, int y) {
        graphics.setColor(1075456);
        graphics.fillRect(x, y, font.measureString(text) + 4, font.cellHeight + 4);
        graphics.setColor(16442655);
        graphics.fillRect(x + 1, y + 1, font.measureString(text) + 2, font.cellHeight + 2);
        font.drawString(graphics, text, x + 2, y + 2, 20);
    }

    private final static void drawFooter(Graphics graphics, String footer0, String footer1) {
        if (!footerEnabled) {
            return;
        }
        // Soft keys sit on the bottom line, the first on the left and the second flush right. An
        // empty string draws nothing.
        int y = 128 - font.cellHeight - 4;
        if (footer0.length() > 0) {
            drawSoftKey(graphics, footer0, 0, y);
        }
        if (footer1.length() > 0) {
            drawSoftKey(graphics, footer1, 128 - font.measureString(footer1) - 4, y);
        }
    }

    private static final void drawActionButton(Graphics graphics, int icon, int x, int y, int width, int height) {
        graphics.setColor(1075456);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16442655);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        // Icon 0 is a square, icon 1 the player-type icon with a cross unless the aim is hidden,
        // and icon 2 two bars.
        switch (icon) {
            case 0:
                graphics.setColor(1075456);
                graphics.fillRect(centerX - 2, centerY - 2, 5, 5);
                graphics.setColor(16748131);
                graphics.fillRect(centerX - 2, centerY - 2, 4, 4);
                break;
            case 1:
                graphics.drawImage(iconImages[players[currentPlayer].type - 1], centerX, centerY, 3);
                if (!hideAim) {
                    graphics.setColor(16711680);
                    graphics.drawLine(centerX, centerY, centerX + 5, centerY + 5);
                    graphics.drawLine(centerX, centerY + 5, centerX + 5, centerY);
                }
                break;
            case 2:
                graphics.setColor(1075456);
                graphics.fillRect(centerX - 4, centerY - 4, 3, 9);
                graphics.fillRect(centerX, centerY - 4, 3, 9);
                graphics.setColor(16748131);
                graphics.fillRect(centerX - 4, centerY - 4, 2, 8);
                graphics.fillRect(centerX, centerY - 4, 2, 8);
                break;
            default:
                break;
        }
    }

    /* Slides the soft-key buttons in from the bottom edge, one pixel per frame. */
    private static final void drawSideButtons(Graphics graphics, int leftIcon, int rightIcon) {
        // A negative icon leaves that side empty. Each shown button rises one pixel per call until
        // it is fully in view at 18.
        if (leftIcon >= 0) {
            drawActionButton(graphics, leftIcon, 0, 128 - leftSlide, 40, 18);
            if (leftSlide < 18) {
                leftSlide++;
            }
        }
        if (rightIcon >= 0) {
            drawActionButton(graphics, rightIcon, 90, 128 - rightSlide, 38, 18);
            if (rightSlide < 18) {
                rightSlide++;
            }
        }
    }

    private static final void drawTile(Graphics graphics, int col, int row) {
        // The bounds check keeps cell reads inside the grid, and empty cells are skipped so the
        // background stays.
        if (col >= 0 && row >= 0 && col < terrain.length && row < terrain[col].length) {
            if ((tileIndex = terrain[row][col]) == -1) {
                return;
            }
            tileIndex &= 0xff;
            if (tileIndex >= tileImages.length) {
                tileIndex = 49;
            }
            graphics.drawImage(tileImages[tileIndex], col * 8 - cameraX, row * 8 - cameraY, 20);
        }
    }

    public static final void drawMapArea(Graphics graphics, int x, int y, int width, int height, byte[][] map) {
        if (map.length == 0) {
            return;
        }
        // Pixel bounds become tile bounds; x 100 with width 136 gives columns 12 to 29. Negative
        // starts are clamped to 0, and each row stops at the map edge or its first empty cell.
        tileMinX = x / 8;
        if (tileMinX < 0) {
            tileMinX = 0;
        }
        tileMinY = y / 8;
        if (tileMinY < 0) {
            tileMinY = 0;
        }
        tileMaxX = tileMinX + width / 8;
        if (tileMaxX < 0) {
            tileMaxX = 0;
        }
        tileMaxY = tileMinY + height / 8;
        if (tileMaxY < 0) {
            tileMaxY = 0;
        }
        for (int row = tileMinY; row <= tileMaxY && row != map.length; row++) {
            byte tile;
            for (int col = tileMinX; col <= tileMaxX && col != map[row].length && (tile = map[row][col]) != -1; col++) {
                int index = tile & 0xff;
                if (index >= tileImages.length) {
                    index = 49;
                }
                graphics.drawImage(tileImages[index], col * 8 - cameraX, row * 8 - cameraY, 20);
            }
        }
    }

    private static final void drawTopBar(Graphics graphics, String text, boolean showCourse) {
        graphics.setColor(16442655);
        graphics.fillRect(0, 0, 128, 12);
        font.drawString(graphics, text, 64, 2, 17);
        // Reversed-course screens add text 49 under the title.
        if (showCourse && reversedCourse) {
            font.drawString(graphics, getText(49), 64, 13, 17);
        }
    }

    private static final void drawOutOverlay(Graphics graphics) {
        // Marks the launch point of the shot that went out, repainting its tiles first.
        drawMapArea(graphics, ball.launchX - 8, ball.launchY - 8, 16, 16, terrain);
        drawBallCursor(graphics, ball.launchX - cameraX, ball.launchY - cameraY);
        animFrame++;
    }

    /* Random fixed-point value between 0 and 1. */
    private final static int rand() {
        // The magnitude of a random int divided by 2147483 is 0 to 1000, and dividing that by 1000
        // gives the fraction. An int of 1073741823 becomes 0.5.
        int n = rng.nextInt();
        if (n < 0) {
            n *= -1;
        }
        return FixedMath.divide(FixedMath.fromInt(n / 2147483), FixedMath.fromInt(1000));
    }

    private final static int randRange(int min, int max) {
        // The fraction scales the width of the range and is rounded, then min is added. With min
        // 2, max 5 and a fraction of 0.4 the result is 3, and both ends can come up.
        return FixedMath.roundToInt(FixedMath.multiply(rand(), FixedMath.fromInt(max - min))) + min;
    }

    private final static byte[] readShotBytes(int bytesToRead, InputStream inputStream) throws Exception {
        int pos = 0;
        // Each pair is one shot: an aim byte then a power byte, so count shots need twice as many
        // bytes.
        byte bytes[] = new byte[bytesToRead * 2];

        while (bytesToRead > 0) {
            bytes[ pos++ ] = (byte) inputStream.read();
            bytes[ pos++ ] = (byte) inputStream.read();
            bytesToRead--;
        }
        return bytes;
    }

    public static final String readText(String name) throws IOException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(instance.getClass().getResourceAsStream(name));
            // The resource is a single UTF string.
            return in.readUTF();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
            System.gc();
        }
    }

    public static final void loadText(String name, int slot) throws IOException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(instance.getClass().getResourceAsStream(name));
            switch (slot) {
                case 0:
                    // A UTF string followed by an int count and that many short offsets.
                    textData = in.readUTF();
                    textOffsets = new short[in.readInt()];
                    for (int i = 0; i < textOffsets.length; i++) {
                        textOffsets[i] = in.readShort();
                    }
                    break;
                case 1:
                    holeNames = in.readUTF();
                    holeNameOffsets = new short[in.readInt()];
                    for (int i = 0; i < holeNameOffsets.length; i++) {
                        holeNameOffsets[i] = in.readShort();
                    }
                    break;
                default:
                    break;
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
            System.gc();
        }
    }

    public static final Image readImage(DataInputStream in) throws IOException {
        // Each image is an int length followed by that many PNG bytes.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    /* Reads a set of PNGs that share a common header stored once. */
    public static final Image[] readImageSet(DataInputStream in) throws IOException {
        // Each image stores its total length, but only the bytes after the shared header. The
        // header is copied in front before decoding.
        int count = in.readInt();
        Image[] images = new Image[count];
        int headerLength = in.readInt();
        byte[] header = new byte[headerLength];
        in.readFully(header);
        // Filled from the last index down, so the first stored image lands in the last slot.
        while (--count >= 0) {
            int length = in.readInt();
            byte[] data = new byte[length];
            System.arraycopy(header, 0, data, 0, headerLength);
            in.readFully(data, headerLength, length - headerLength);
            images[count] = Image.createImage(data, 0, length);
        }
        return images;
    }

    public static final Image[] splitImage(Image image, int size) throws IOException {
        // Cuts a vertical strip into size by size images; the count is the height divided by size,
        // and rows left over are dropped.
        int count = image.getHeight() / size;
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = Image.createImage(size, size);
            images[i].getGraphics().drawImage(image, 0, -(i * size), 20);
        }
        return images;
    }

    /* Starts the teleport animation towards the matching exit with the same id. */
    public static final void enterPortal(AnimatedSprite portal) {
        // Looks for a portal of type 8 or 9 with the same id but the other type. update state 8
        // then plays the entry and exit animations in turn.
        playSound(5);
        entryPortal = portal;
        for (int i = 0; i < obstacles.length; i++) {
            exitPortal = obstacles[i];
            if ((exitPortal.type == 8 || exitPortal.type == 9) && entryPortal.id == exitPortal.id && entryPortal.type != exitPortal.type) {
                exitPortal = obstacles[i];
                break;
            }
        }
        entryPortal.looping = true;
        state = 8;
    }

    public static final int getBallRight() {
        // The four ball edges lie 8 pixels either side of the ball's drawn position, as used by
        // isOutOfView.
        return ball.getDrawX() + 8;
    }

    private static final int getBallBottom() {
        return ball.getDrawY() + 8;
    }

    private static final int getBallLeft() {
        return ball.getDrawX() - 8;
    }

    private static final int getBallTop() {
        return ball.getDrawY() - 8;
    }

    private static final boolean isOutOfView() {
        // Only the edges the ball moves toward are checked against the 128 by 110 play area, so a
        // ball flying right tests only the right edge.
        int directionX = ball.getSignX();
        if (directionX == 1) {
            if (getBallRight() - 128 > 0) {
                return true;
            }
        } else if (directionX == -1 && getBallLeft() < 0) {
            return true;
        }
        int directionY = ball.getSignY();
        if (directionY == 1) {
            if (getBallBottom() - 110 > 0) {
                return true;
            }
        } else if (directionY == -1 && getBallTop() < 0) {
            return true;
        }
        return false;
    }

    private static final void centerCamera() {
        setCamera(ball.getX(), ball.getY());
    }

    private static final void setCamera(int x, int y) {
        // Centres the 128-pixel view on the point, then keeps it on the map.
        cameraX = x - 64;
        cameraY = y - 64;
        clampCamera();
    }

    private static final void clampCamera() {
        // For a map 20 tiles wide, cameraX is held between 0 and 160 - 128 = 32. Vertically the
        // play area is 110 pixels high. A map narrower than the screen ends at the lower limit,
        // which is negative.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + 128 > mapWidth * 8) {
            cameraX = mapWidth * 8 - 128;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + 110 > mapHeight * 8) {
            cameraY = mapHeight * 8 - 110;
        }
    }

    private static final void moveCursor(boolean down) {
        // The last row is the field count minus one, and one more is removed in menu 4 for its
        // hidden item. The cursor wraps at both ends.
        int last = countFields(getText(65 + menuType)) - 1;
        if (menuType == 4) {
            last--;
        }
        if (down) {
            if (menuCursor == last) {
                menuCursor = 0;
            } else {
                menuCursor++;
            }
        } else if (menuCursor == 0) {
            menuCursor = last;
        } else {
            menuCursor--;
        }
    }

    private static final void goBack() {
        // Back goes to the parent screen for each state; help screens return to the state they
        // were opened from.
        menuCursor = 0;
        switch (state) {
            case 4:
                if (menuType == 5) {
                    menuType = 1;
                    break;
                }
                menuType = 0;
                break;
            case 13:
                menuType = 1;
                state = 4;
                break;
            case 14:
                state = 13;
                break;
            case 15:
                // In practice, back from the hole introduction leaves for the menu on hole 1;
                // otherwise it returns to the scorecard.
                if (practice) {
                    currentHole = 1;
                    menuType = 1;
                    state = 4;
                    break;
                }
                state = 10;
                break;
            case 16:
                if (menuType == 6) {
                    state = 10;
                    break;
                }
                menuType = 6;
                break;
            case 17:
                if (menuType == 7) {
                    // Closing the in-game menu forces a full redraw because the menu covered the
                    // map.
                    needRedraw = false;
                    state = 0;
                    break;
                }
                menuType = 7;
                break;
            case 18:
                if (menuType == 8) {
                    needRedraw = false;
                    state = 0;
                    break;
                }
                menuType = 8;
                break;
            case 19:
                menuType = 2;
                state = 4;
                break;
            case 20:
                menuType = 6;
                state = 16;
                break;
            case 28:
                menuType = 2;
                state = 4;
                break;
            case 29:
                menuType = 0;
                state = 4;
                break;
            case 30:
            case 31:
            case 32:
            case 34:
                menuType = 4;
                state = previousState;
                label.reset();
                break;
            case 33:
                selectedSlot = 0;
                state = 28;
                break;
            case 37:
                menuType = 0;
                previousState = 4;
                state = 4;
                break;
            default:
                break;
        }
    }

    private static final void toggleSound() {
        // A failing store or sound is ignored; the new setting is still saved to the progress
        // record.
        soundOn = !soundOn;
        try {
            if (soundOn) {
                playSound(2);
            } else if (sounds[0].getState() == 0) {
                sounds[0].stop();
            }
            saveProgress(false);
        } catch (Exception e) {
        }
    }

    private static final void pressSelect() {
        // menuCursor picks the action within the menu selected by menuType. Most items switch
        // menus or set the state that handleInput and paint act on.
        switch (menuType) {
            case 0:
                switch (menuCursor) {
                    case 0:
                        menuCursor = 0;
                        menuType = 1;
                        break;
                    case 1:
                        menuCursor = 0;
                        menuType = 2;
                        break;
                    case 2:
                        toggleSound();
                        break;
                    case 3:
                        menuCursor = 0;
                        menuType = 4;
                        break;
                    case 4:
                        // Until gameFinished is set, this item opens the code entry with a cleared
                        // code; after that it switches course.
                        if (!gameFinished) {
                            deleteIdx = 0;
                            pin = new byte[9];
                            state = 37;
                            break;
                        }
                        nextCourse();
                        break;
                    case 5:
                        state = 24;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (menuCursor) {
                    case 0:
                        practice = false;
                        state = 25;
                        break;
                    case 1:
                        practice = false;
                        loadSave();
                        break;
                    case 2:
                        practice = true;
                        // Practice uses a single human player and starts on hole 1.
                        players = new ScoreEntry[1];
                        players[0] = new ScoreEntry(1, new StringBuffer().append(getText(17)).append("1").toString());
                        state = 15;
                        loadHole(1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (menuCursor) {
                    case 0:
                        buildRows(false);
                        selectedSlot = 0;
                        state = 28;
                        break;
                    case 1:
                        replaying = false;
                        menuCursor = 0;
                        menuText = buildSaveText();
                        state = 19;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (menuCursor) {
                    case 0:
                    case 1:
                        menuSubCursor = 0;
                        previousState = state;
                        helpDrawn = false;
                        // Help items 0 and 1 open states 30 and 31 on their first page.
                        state = 30 + menuCursor;
                        break;
                    case 2:
                        previousState = state;
                        state = 34;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (menuCursor) {
                    case 0:
                        practice = false;
                        state = 25;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (menuCursor) {
                    case 0:
                        replaying = false;
                        // menuType -1 makes drawPanel show the cancel soft key while the slot list
                        // is open.
                        menuType = -1;
                        menuCursor = 0;
                        menuText = buildSaveText();
                        state = 20;
                        break;
                    case 1:
                        toggleSound();
                        break;
                    case 2:
                        menuCursor = 0;
                        menuType = 4;
                        break;
                    case 3:
                        previousState = state;
                        state = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (menuCursor) {
                    case 0:
                        toggleSound();
                        break;
                    case 1:
                        menuCursor = 0;
                        menuType = 4;
                        break;
                    case 2:
                        previousState = state;
                        state = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (menuCursor) {
                    case 0:
                        toggleSound();
                        break;
                    case 1:
                        menuCursor = 0;
                        menuType = 4;
                        break;
                    case 2:
                        // Retrying in practice restarts the hole for the first player and returns
                        // to its introduction.
                        resetHole();
                        state = 15;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private static final void moveSlotCursor(boolean down) {
        // Save slot cursor over five rows, wrapping at both ends.
        if (down) {
            if (menuCursor == 4) {
                menuCursor = 0;
            } else {
                menuCursor++;
            }
        } else if (menuCursor == 0) {
            menuCursor = 4;
        } else {
            menuCursor--;
        }
    }

    private static final void newGame() {
        // Rebuilds four slots, restoring any setup saved by rebuildPlayers, and opens the setup
        // screen on the first player.
        players = new ScoreEntry[4];
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                players[i] = new ScoreEntry(1, new StringBuffer().append(getText(17)).append("1").toString());
            } else {
                players[i] = new ScoreEntry(0, getText(19));
            }
            if (savedPlayers[i] != null) {
                players[i].set(savedPlayers[i].type, savedPlayers[i].color, savedPlayers[i].getName());
            }
        }
        players[0].active = true;
        resetAiShots();
        currentHole = 1;
        playOff = false;
        currentPlayer = 0;
        menuCursor = 0;
        mode = 0;
        state = 13;
    }

    private static final void resetAiShots() {
        for (int i = 0; i < 4; i++) {
            // -1 never matches a shot-list index, so every list is free again.
            usedAiShots[i] = -1;
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys are only recorded here; handleInput reads them on the game thread.
        KeyState.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        KeyState.release(keyCode);
    }

    public void hideNotify() {
        // Covers the screen mid-shot: a charge in progress is cancelled and aiming restarts when
        // the canvas is hidden. Computer players and replays carry on.
        if (autoPlaying || replaying) {
            return;
        }
        if ((state == 1) || (state == 2) || (state == 3) || (state == 0)) {
            resetInput();
            power = 0;
            state = 0;
        }
    }

    public void showNotify() {
        // The map may have been covered, so paint must draw it in full.
        needsClear = true;
    }

    private static void resetInput() {
        // Drops queued and held keys, so a key pressed during a transition does not act on the
        // next screen.
        KeyState.discardQueued();
        KeyState.reset();
    }

    public static final void handleInput() {
        // While the computer plays or a replay runs, only key 15 works. For the computer it counts
        // the shots in its plan, shotPlan.length / 2, and jumps to the scorecard. For a replay it
        // returns to the slot list.
        if (autoPlaying || replaying) {
            if (KeyState.poll() == 15) {
                if (autoPlaying) {
                    players[currentPlayer].strokes[currentHole - 1] = (byte) (shotPlan.length / 2);
                    autoPlaying = false;
                    state = 10;
                    saveHole();
                } else if (replaying) {
                    replaying = false;
                    state = 19;
                }
            }

            return;
        } else if (state == 5) {
            return;
        }

        switch (state) {
            case 0:
                // Holding 12 or 13 turns the aim in direction -1 or +1 in state 1. Holding 14
                // starts charging unless the stroke limit is reached.
                if (KeyState.isPressed(12) || KeyState.isPressed(13)) {
                    aimer.step = 1;
                    aimer.direction = (KeyState.isPressed(12) ? -1 : 1);
                    state = 1;
                } else if (KeyState.isPressed(14) && !atStrokeLimit()) {
                    state = 2;
                } else {
                    switch (KeyState.poll()) {
                        case 0:
                            // Key 0 opens the scroll view of the course and keys 1, 3, 7 and 9
                            // move the aim to points 1, 2, 0 and 3. Key 15 toggles the aim display
                            // and key 16 opens the in-game menu.
                            markerY = -1;
                            markerX = -1;
                            needRedraw = false;
                            state = 6;
                            break;

                        case 1:
                            aimer.seek(1, true);
                            break;

                        case 3:
                            aimer.seek(2, true);
                            break;

                        case 7:
                            aimer.seek(0, true);
                            break;

                        case 9:
                            aimer.seek(3, true);
                            break;

                        case 15:
                            hideAim = !hideAim;
                            needRedraw = false;
                            break;

                        case 16:
                            openMenu(true);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 1:
                if (KeyState.isReleased(12) || KeyState.isReleased(13)) {
                    state = 0;
                }
                break;

            case 2:
            case 3:
                // Releasing the charge key fires with the current power in state 12.
                if (KeyState.isReleased(14)) {
                    state = 12;
                }
                break;

            case 4:
            case 16:
            case 17:
            case 18:
                switch (KeyState.poll()) {
                    case 10:
                        moveCursor(false);
                        break;

                    case 11:
                        moveCursor(true);
                        break;

                    case 14:
                    case 15:
                        pressSelect();
                        break;

                    case 16:
                        goBack();
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                lastKey = KeyState.poll();

                // Held keys move the view 4 pixels per frame, and key 0 goes back to aiming.
                if (KeyState.isPressed(10)) {
                    cameraY -= 4;
                } else if (KeyState.isPressed(11)) {
                    cameraY += 4;
                } else if (KeyState.isPressed(12)) {
                    cameraX -= 4;
                } else if (KeyState.isPressed(13)) {
                    cameraX += 4;
                } else if (lastKey == 0) {
                    markerY = markerX = -1;
                    needRedraw = false;
                    state = 0;
                }
                clampCamera();
                break;

            case 10:
                switch (KeyState.poll()) {
                    case 12:
                    case 13:
                        // Keys 12 and 13 switch the scorecard between holes 1 to 9 and 10 to 18.
                        scoreOffset = (scoreOffset == 0 ? 9 : 0);
                        break;

                    case 14:
                    case 15:
                        // Continues with the next player on this hole, then the next hole, and
                        // after hole 18 ends the course.
                        if (currentPlayer < players.length - 1) {
                            loadHole(currentHole, currentPlayer + 1);
                        } else if (currentHole < 18) {
                            loadHole(currentHole + 1, 0);
                        } else {
                            finishCourse();
                        }
                        break;

                    case 16:
                        openMenu(false);
                        break;

                    default:
                        break;
                }
                break;

            case 13:
                switch (KeyState.poll()) {
                    case 10:
                    case 11:
                        // Slots form a grid, 0 and 1 on top and 2 and 3 below, so both vertical
                        // keys jump to the other row; the item at -1 does not move.
                        if (mode == 0) {
                            if (currentPlayer == 0) {
                                currentPlayer = 2;
                            } else if (currentPlayer == 1) {
                                currentPlayer = 3;
                            } else if (currentPlayer == 2) {
                                currentPlayer = 0;
                            } else if (currentPlayer == 3) {
                                currentPlayer = 1;
                            }
                        }
                        break;

                    case 12:
                        if (mode == 0) {
                            // Left and right move within a row and wrap through -1, the item to
                            // the right of the cards. With a single card, 0 and -1 alternate.
                            if (currentPlayer == 0) {
                                currentPlayer = -1;
                            } else if (currentPlayer == 1) {
                                currentPlayer = 0;
                            } else if (currentPlayer == 2) {
                                currentPlayer = -1;
                            } else if (currentPlayer == 3) {
                                currentPlayer = 2;
                            } else if (currentPlayer == -1) {
                                currentPlayer = 1;
                            }
                        } else {
                            if (currentPlayer == 0) {
                                currentPlayer = -1;
                            } else {
                                currentPlayer = 0;
                            }
                        }
                        break;

                    case 13:
                        if (mode == 0) {
                            if (currentPlayer == 0) {
                                currentPlayer = 1;
                            } else if (currentPlayer == 1) {
                                currentPlayer = -1;
                            } else if (currentPlayer == 2) {
                                currentPlayer = 3;
                            } else if (currentPlayer == 3) {
                                currentPlayer = -1;
                            } else if (currentPlayer == -1) {
                                currentPlayer = 0;
                            }
                        } else {
                            if (currentPlayer == 0) {
                                currentPlayer = -1;
                            } else {
                                currentPlayer = 0;
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // At -1 the setup is confirmed; any other slot opens the editor on its
                        // type row.
                        if (currentPlayer == -1) {
                            rebuildPlayers();
                        } else {
                            curPlayer = players[currentPlayer];
                            editingName = false;
                            editField = 0;
                            state = 14;
                        }
                        break;

                    case 16:
                        goBack();
                        break;

                    default:
                        break;
                }
                break;

            case 14:
                // Held vertical keys change letters only while a name is edited.
                if (KeyState.isPressed(10) && editingName && (editField == 2)) {
                    curPlayer.changeLetter(true, true);
                } else if (KeyState.isPressed(11) && editingName && (editField == 2)) {
                    curPlayer.changeLetter(false, true);
                } else {
                    switch (KeyState.poll()) {
                        case 10:
                            if (editingName && (editField == 2)) {
                                curPlayer.changeLetter(true, false);
                            } else if (editField == 0 && players[currentPlayer].type == 0) {
                                showMessage(35);
                            } else if (!editingName) {
                                if (editField == 2) {
                                    editField = 0;
                                } else {
                                    editField = (editField == 0 ? 2 : editField - 1);
                                }
                            }
                            break;

                        case 11:
                            if (editingName && (editField == 2)) {
                                curPlayer.changeLetter(false, false);
                            }

                            if (editField == 0 && players[currentPlayer].type == 0) {
                                showMessage(35);
                            } else if (!editingName) {
                                if (editField == 0) {
                                    editField = 2;
                                } else {
                                    editField = (editField == 2 ? 0 : editField + 1);
                                }
                            }
                            break;

                        case 12:
                            if (editField == 0) {
                                curPlayer.changeType(false);
                            } else if (editField == 1) {
                                curPlayer.changeColor(false);
                            } else if ((editField == 2) && editingName) {
                                curPlayer.moveCursor(false);
                            }
                            break;

                        case 13:
                            if (editField == 0) {
                                curPlayer.changeType(true);
                            } else if (editField == 1) {
                                curPlayer.changeColor(true);
                            } else if ((editField == 2) && editingName) {
                                curPlayer.moveCursor(true);
                            }
                            break;

                        case 14:
                        case 15:
                            // Selecting the name row enters or leaves letter editing, with the
                            // cursor back on the first letter.
                            if (editField == 2) {
                                editingName = !editingName;
                                curPlayer.cursor = 0;
                            }
                            break;

                        case 16:
                            if (!editingName) {
                                // Leaving the editor numbers default names again in a normal game.
                                if (mode == 0) {
                                    renumberPlayers();
                                }
                                state = 13;
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 15:
                switch (KeyState.poll()) {
                    case 12:
                        resetInput();
                        // Only practice allows browsing holes, wrapping from 1 to 18 and back.
                        if (practice) {
                            if (currentHole == 1) {
                                loadHole(18, 0);
                            } else {
                                loadHole(currentHole - 1, 0);
                            }
                            tick = 0;
                        }
                        break;

                    case 13:
                        resetInput();
                        if (practice) {
                            if (currentHole == 18) {
                                loadHole(1, 0);
                            } else {
                                loadHole(currentHole + 1, 0);
                            }
                            tick = 0;
                        }
                        break;

                    case 14:
                    case 15:
                        startHole(false);
                        resetInput();
                        break;

                    case 16:
                        if (practice) {
                            goBack();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 19:
            case 20:
                switch (KeyState.poll()) {
                    case 10:
                        moveSlotCursor(false);
                        break;

                    case 11:
                        moveSlotCursor(true);
                        break;

                    case 14:
                    case 15:
                        // State 19 replays the chosen slot; state 20 saves the current shot plan
                        // into it.
                        if (state == 19) {
                            resumeSlot(menuCursor);
                        } else {
                            storeHoleSlot(menuCursor);
                        }
                        break;

                    case 16:
                        goBack();
                        break;

                    default:
                        break;
                }
                break;

            case 22:
                switch (KeyState.poll()) {
                    case 15:
                        // Only key 15 closes a message, restoring the stored state.
                        state = previousState;
                        previousState = -1;
                        break;

                    default:
                        break;
                }
                break;

            case 23:
                switch (KeyState.poll()) {
                    case 14:
                    case 15:
                        menuCursor = 0;
                        menuType = 0;
                        state = 4;
                        break;

                    case 16:
                        state = previousState;
                        break;

                    default:
                        break;
                }
                break;

            case 24:
                switch (KeyState.poll()) {
                    case 14:
                    case 15:
                        midlet.exit();
                        break;

                    case 16:
                        state = 4;
                        break;

                    default:
                        break;
                }
                break;

            case 25:
                switch (KeyState.poll()) {
                    case 14:
                    case 15:
                        newGame();
                        break;

                    case 16:
                        state = 4;
                        break;

                    default:
                        break;
                }
                break;

            case 27:
                switch (KeyState.poll()) {
                    case 14:
                    case 15:
                        // Hole 18 is replaced by 17 so the play-off loads hole 18 again instead of
                        // going past the course.
                        if (currentHole == 18) {
                            currentHole = 17;
                        }
                        loadHole(currentHole + 1, 0);
                        break;

                    default:
                        break;
                }
                break;

            case 28:
                switch (KeyState.poll()) {
                    case 10:
                        if (selectedSlot > 0) {
                            selectedSlot--;
                        } else {
                            selectedSlot = 4;
                        }
                        break;

                    case 11:
                        if (selectedSlot < 4) {
                            selectedSlot++;
                        } else {
                            selectedSlot = 0;
                        }
                        break;

                    case 14:
                    case 15:
                        scoreOffset = 0;
                        showHighScoreCard();
                        break;

                    case 16:
                        goBack();
                        break;

                    default:
                        break;
                }
                break;

            case 29:
                switch (KeyState.poll()) {
                    case 14:
                    case 15:
                        menuCursor = 0;
                        menuType = 0;
                        state = 4;
                        break;

                    default:
                        break;
                }
                break;

            case 30:
            case 31:
            case 32:
                switch (KeyState.poll()) {
                    case 10:
                        label.scroll(true);
                        helpDrawn = false;
                        break;

                    case 11:
                        label.scroll(false);
                        helpDrawn = false;
                        break;

                    case 12:
                        // States 30 and 31 have four pages and state 32 has two. Every page change
                        // resets the text scroll and forces a redraw.
                        if (menuSubCursor > 0) {
                            menuSubCursor--;
                        } else {
                            if (state == 30) {
                                menuSubCursor = 3;
                            } else if (state == 31) {
                                menuSubCursor = 3;
                            } else if (state == 32) {
                                menuSubCursor = 1;
                            }
                        }
                        label.reset();
                        helpDrawn = false;
                        break;

                    case 13:
                        if ((state == 30 && menuSubCursor < 3) || (state == 31 && menuSubCursor < 3) || (state == 32 && menuSubCursor < 1)) {
                            menuSubCursor++;
                        } else {
                            menuSubCursor = 0;
                        }
                        label.reset();
                        helpDrawn = false;
                        break;

                    case 16:
                        goBack();
                        break;

                    default:
                        break;
                }
                break;

            case 33:
                switch (KeyState.poll()) {
                    case 12:
                    case 13:
                        scoreOffset = (scoreOffset == 0 ? 9 : 0);
                        break;

                    case 16:
                        goBack();
                        break;

                    default:
                        break;
                }
                break;

            case 34:
                switch (KeyState.poll()) {
                    case 16:
                        goBack();
                        break;

                    default:
                        break;
                }
                break;

            case 37:
                lastKey = KeyState.poll();
                // Digits 0 to 9 fill the code at the cursor, which wraps after nine digits.
                if (lastKey >= 0 && lastKey <= 9) {
                    pin[deleteIdx] = (byte) lastKey;
                    if (deleteIdx == 8) {
                        deleteIdx = 0;
                    } else {
                        deleteIdx++;
                    }
                } else {
                    switch (lastKey) {
                        case 15: {
                            int index = 0;
                            // All nine digits must match savedPin in order; otherwise the code is
                            // cleared and message 46 is shown.
                            while (index < 9 && pin[index] == savedPin[index]) {
                                index++;
                            }
                            if (index == 9) {
                                winHole();
                            } else {
                                deleteIdx = 0;
                                pin = new byte[ 9 ];
                                showMessage(46);
                            }
                            break;
                        }

                        case 16:
                            goBack();
                            break;

                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    /* The unlock code was entered correctly. */
    private final static void winHole() {
        // Marks the code as accepted, returns to the main menu and switches course; nextCourse
        // saves the new state.
        gameFinished = true;
        menuCursor = 0;
        menuType = 0;
        state = 4;
        nextCourse();
    }

    private final static void nextCourse() {
        // Two courses alternate, with 1 as the reversed one. The per-course AI and par tables are
        // reloaded before saving.
        if (courseIndex == 1) {
            courseIndex = 0;
        } else {
            courseIndex++;
        }
        reversedCourse = courseIndex == 1;
        loadAiData();
        loadParData();
        saveProgress(false);
    }

    /* Shows the scorecard of the selected high score entry. */
    private final static void showHighScoreCard() {
        // A single entry is built from the chosen high score: four letters and 18 strokes at
        // offset slot * 23. Setting hole 18 lets the scorecard show the whole round.
        players = new ScoreEntry[ 1 ];
        players[0] = new ScoreEntry(1);
        dataIndex = selectedSlot * 23;
        for (int i = 0; i < 4; i++) {
            players[0].letters[i] = highScores[courseIndex][dataIndex++];
        }
        for (int i = 0; i < 18; i++) {
            players[0].strokes[i] = highScores[courseIndex][dataIndex++];
        }
        currentPlayer = 0;
        currentHole = 18;
        state = 33;
    }

    private final static void openMenu(boolean inGame) {
        // The in-game menu is type 8 in practice and type 7 otherwise; the scorecard menu is type
        // 6.
        menuCursor = 0;
        if (inGame) {
            if (practice) {
                menuType = 8;
                state = 18;
            } else {
                menuType = 7;
                state = 17;
            }
        } else {
            menuType = 6;
            state = 16;
        }
        menuState = state;
    }

    private final static void parseBytes(int index, String str) {
        // Fills the table in order, one byte per comma-terminated number. A value without a
        // trailing comma is not read.
        int strIndex = 0;
        while (str.indexOf(",") != -1) {
            highScores[index][strIndex++] = Byte.parseByte(str.substring(0, str.indexOf(",")));
            str = str.substring(str.indexOf(",") + 1, str.length());
        }
    }

    public static final void loadDefaults() {
        String scores = "0,2,4,36,4,4,4,4,4,4,3,3,3,3,3,3,3,3,3,3,3,3,60,1,8,17,3,4,4,4,4,4,4,4,4,4,3,3,3,3,3,3,3,3,3,63,2,7,8,15,4,4,4,4,4,4,4,4,4,4,4,4,3,3,3,3,3,3,66,15,20,19,19,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,3,3,3,69,3,17,0,22,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,72,";
        // Both courses start from the same default high score table.
        parseBytes(0, scores);
        parseBytes(1, scores);
        for (int x = 0; x < 18; x++) {
            bestScores[1][x] = 9;
            bestScores[0][x] = 9;
        }
    }

    public static final boolean loadProgress() {
        RecordStore rs = null;
        DataInputStream dataInputStream = null;
        try {
            // Opening without create throws when the store is missing, so the first run reports
            // false as well.
            rs = RecordStore.openRecordStore("MicroGolf", false);

            if (rs.getNumRecords() > 0) {
                dataInputStream = new DataInputStream( new ByteArrayInputStream(rs.getRecord(1)) );

                // The record layout is 4 flag bytes, then both courses' running games, replay
                // slots, high scores and best holes, in the same order saveProgress writes them.
                soundOn = dataInputStream.readByte() == 1;
                musicOn = dataInputStream.readByte() == 1;
                gameFinished = dataInputStream.readByte() == 1;
                courseIndex = dataInputStream.readByte();

                for (int x = 0; x < 2; x++) {
                    dataInputStream.readFully(courseSaves[ x ]);
                }
                for (int x = 0; x < 2; x++) {
                    dataInputStream.readFully(holeSaves[ x ]);
                }
                for (int x = 0; x < 2; x++) {
                    dataInputStream.readFully(highScores[ x ]);
                }
                for (int x = 0; x < 2; x++) {
                    dataInputStream.readFully(bestScores[ x ]);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            try {
                dataInputStream.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static final boolean saveProgress(boolean firstTime) {
        RecordStore rs = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // Writes 4 + 2 * 99 + 2 * 135 + 2 * 115 + 2 * 18 = 738 bytes, the fixed record length
            // used below.
            rs = RecordStore.openRecordStore("MicroGolf", true);
            byteArrayOutputStream = new ByteArrayOutputStream();

            byteArrayOutputStream.write(soundOn ? 1 : 0);
            byteArrayOutputStream.write(musicOn ? 1 : 0);
            byteArrayOutputStream.write(gameFinished ? 1 : 0);
            byteArrayOutputStream.write(courseIndex);

            for (int x = 0; x < 2; x++) {
                byteArrayOutputStream.write(courseSaves[ x ]);
            }
            for (int x = 0; x < 2; x++) {
                byteArrayOutputStream.write(holeSaves[ x ]);
            }
            for (int x = 0; x < 2; x++) {
                byteArrayOutputStream.write(highScores[ x ]);
            }
            for (int x = 0; x < 2; x++) {
                byteArrayOutputStream.write(bestScores[ x ]);
            }

            // The first save adds the record; later saves overwrite record 1.
            if (firstTime) {
                rs.addRecord(byteArrayOutputStream.toByteArray(), 0, 738);
            } else {
                rs.setRecord(1, byteArrayOutputStream.toByteArray(), 0, 738);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            try {
                byteArrayOutputStream.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    private final static void loadSave() {
        dataIndex = 0;
        // A zero player count means no game is stored, and message 16 is shown.
        if (courseSaves[courseIndex][dataIndex] != 0) {
            players = new ScoreEntry[courseSaves[courseIndex][dataIndex++]];
            for (loopIndex = 0; loopIndex < players.length; loopIndex++) {
                players[loopIndex] = new ScoreEntry(courseSaves[courseIndex][dataIndex++]);
                players[loopIndex].color = courseSaves[courseIndex][dataIndex++];
                for (innerIndex = 0; innerIndex < 4; innerIndex++) {
                    players[loopIndex].letters[innerIndex] = courseSaves[courseIndex][dataIndex++];
                }
                for (innerIndex = 0; innerIndex < 18; innerIndex++) {
                    players[loopIndex].strokes[innerIndex] = courseSaves[courseIndex][dataIndex++];
                }
            }
            currentHole = courseSaves[courseIndex][dataIndex++];
            currentPlayer = courseSaves[courseIndex][dataIndex++];

            mode = 0;
            // The restored game resumes on the scorecard of the saved hole and player.
            state = 10;
        } else {
            showMessage(16);
        }
    }

    private final static void clearSave() {
        for (loopIndex = 0; loopIndex < 99; loopIndex++) {
            courseSaves[courseIndex][loopIndex] = 0;
        }
    }

    /* Stores the running game and updates the best score for the hole. */
    private final static void saveHole() {
        // Only a normal game is written, using the courseSaves layout, so loadSave can continue
        // it.
        if (mode == 0) {
            clearSave();
            dataIndex = 0;
            courseSaves[courseIndex][dataIndex++] = (byte) players.length;
            for (loopIndex = 0; loopIndex < players.length; loopIndex++) {
                courseSaves[courseIndex][dataIndex++] = (byte) players[loopIndex].type;
                courseSaves[courseIndex][dataIndex++] = (byte) players[loopIndex].color;
                for (innerIndex = 0; innerIndex < 4; innerIndex++) {
                    courseSaves[courseIndex][dataIndex++] = players[loopIndex].letters[innerIndex];
                }
                for (innerIndex = 0; innerIndex < 18; innerIndex++) {
                    courseSaves[courseIndex][dataIndex++] = players[loopIndex].strokes[innerIndex];
                }
            }
            courseSaves[courseIndex][dataIndex++] = (byte) currentHole;
            courseSaves[courseIndex][dataIndex++] = (byte) currentPlayer;
        }

        // Only type 1 players can lower a hole's best score.
        if (players[currentPlayer].type == 1
                && players[currentPlayer].strokes[currentHole - 1] < bestScores[courseIndex][currentHole - 1]) {
            bestScores[courseIndex][currentHole - 1] = players[currentPlayer].strokes[currentHole - 1];
        }
        saveProgress(false);
    }

    private final static boolean loadSavedHole(int slot) {
        // A slot counts as empty when its first shot's power byte is zero.
        dataIndex = (slot * 27);
        if (holeSaves[courseIndex][dataIndex + 1] == 0) {
            return false;
        }
        shotPlan = new byte[ 20 ];
        for (int i = 0; i < 20; i++) {
            shotPlan[i] = holeSaves[courseIndex][dataIndex++];
        }
        currentHole = holeSaves[courseIndex][dataIndex++];
        players = new ScoreEntry[ 1 ];
        players[0] = new ScoreEntry(holeSaves[courseIndex][dataIndex++]);
        players[0].color = holeSaves[courseIndex][dataIndex++];
        for (int i = 0; i < 4; i++) {
            players[0].letters[i] = holeSaves[courseIndex][dataIndex++];
        }
        return true;
    }

    private final static void storeHoleSlot(int slot) {
        ScoreEntry player = players[currentPlayer];
        // Only type 1 players' shots can be stored; other types show message 47.
        if (player.type != 1) {
            showMessage(47);
        } else {
            dataIndex = slot * 27;
            // The whole 27-byte slot is cleared, so a shorter plan leaves no bytes of an older
            // one.
            for (int i = 0; i < 27; i++) {
                holeSaves[courseIndex][dataIndex + i] = 0;
            }
            for (int i = 0; i < shotPlan.length; i++) {
                holeSaves[courseIndex][dataIndex++] = shotPlan[i];
            }
            holeSaves[courseIndex][dataIndex++] = (byte) currentHole;
            holeSaves[courseIndex][dataIndex++] = (byte) player.type;
            holeSaves[courseIndex][dataIndex++] = (byte) player.color;
            for (int i = 0; i < 4; i++) {
                holeSaves[courseIndex][dataIndex++] = player.letters[i];
            }
            saveProgress(false);
            menuText = buildSaveText();
        }
    }

    private final static void resumeSlot(int slot) {
        // replaying is set before loadHole, so beginTurn keeps the loaded plan instead of
        // preparing a new one.
        if (loadSavedHole(slot)) {
            shotIndex = 0;
            replaying = true;
            loadHole(currentHole, 0);
            startHole(false);
            state = 0;
        }
    }

    /* Remembers the aim direction and power of the shot for replays. */
    private final static void recordShot() {
        // Called before the stroke count goes up, so the first shot fills bytes 0 and 1. Shots
        // past the tenth are not recorded.
        int index = players[currentPlayer].strokes[currentHole - 1] * 2;

        if (index < 20) {
            shotPlan[index] = (byte) aimer.index;
            shotPlan[index + 1] = (byte) power;
        }
    }

    private final static void buildRows(boolean current) {
        // For the current round, rows start as placeholders and each player's index is kept in
        // selection, so showFinalResults can find the winner's row after players shrinks.
        if (current) {
            rows = new String[ 4][ 3];
            for (int i = 0; i < 4; i++) {
                rows[i][0] = "----";
                rows[i][1] = "999";
                rows[i][2] = "---";
            }
            for (int i = 0; i < players.length; i++) {
                players[i].selection = i;
                rows[i][0] = players[i].getName();
                int score = players[i].totalScore();
                rows[i][1] = String.valueOf(score);
                rows[i][2] = ScoreEntry.formatRelativePar(score, 18);
            }
        } else {
            rows = new String[ 5][ 3];
            // For the board, names come from the stored letters through a temporary entry and
            // totals from offset 22 of each entry.
            curPlayer = new ScoreEntry(0);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 4; j++) {
                    curPlayer.letters[j] = highScores[courseIndex][i * 23 + j];
                }
                rows[i][0] = curPlayer.getName();
                rows[i][1] = String.valueOf(highScores[courseIndex][i * 23 + 22]);
                rows[i][2] = ScoreEntry.formatRelativePar(highScores[courseIndex][i * 23 + 22], 18);
            }
        }
    }

    /* Inserts human players' rounds into the high score table (entries of 23 bytes, total at the end). */
    private final static void updateHighScores() {
        // The table is copied before each insertion, so later players see earlier insertions. Only
        // type 1 players are added.
        byte temp[] = new byte[115];
        for (int i = 0; i < players.length; i++) {
            if (players[i].type != 1) {
                continue;
            }
            System.arraycopy(highScores[courseIndex], 0, temp, 0, 115);
            int pivot = -1;
            // The loop adds 22 and then 1, so j visits the totals at 22, 45, 68, 91 and 114. The
            // first total higher than the player's marks where the new entry goes.
            for (int j = 0; j < 115; j++) {
                j += 22;
                if (players[i].totalScore() < temp[j]) {
                    pivot = j - 22;
                    break;
                }
            }
            if (pivot == -1) {
                continue;
            }

            int offset = 0;
            // The new entry is written at pivot and later entries shift down one place, so the
            // fifth one falls off. With pivot 23, entry 0 stays, the new entry fills 23 to 45, and
            // old bytes 23 to 91 move to 46 to 114.
            for (int k = 0; k < 115; k++) {
                if (k == pivot) {
                    highScores[courseIndex][k] = players[i].letters[0];
                    highScores[courseIndex][++k] = players[i].letters[1];
                    highScores[courseIndex][++k] = players[i].letters[2];
                    highScores[courseIndex][++k] = players[i].letters[3];
                    for (int m = 0; m < 18; m++) {
                        highScores[courseIndex][++k] = players[i].strokes[m];
                    }
                    highScores[courseIndex][++k] = (byte) players[i].totalScore();
                } else {
                    highScores[courseIndex][k] = temp[offset++];
                }
            }
        }
        saveProgress(false);
    }

    public static final void update() {
        // Computer players and replays repaint the map in full every frame.
        if (autoPlaying || replaying) {
            needRedraw = false;
        }
        switch (state) {
            case 0:
                // At the start of a computer or replay turn, aiming waits a few frames, and
                // reaching the stroke limit ends the hole without a sound.
                if (autoPlaying || replaying) {
                    replayDelay = 3;
                    state = 1;
                }

                if (atStrokeLimit()) {
                    finishHole(false);
                    state = 35;
                }
                break;

            case 1:
                if (autoPlaying || replaying) {
                    try {
                        // Reading past the plan ends the hole in state 7.
                        aimer.index = shotPlan[shotIndex];
                    } catch (Exception e) {
                        state = 7;
                        break;
                    }
                    // The golfer frame follows the aim index in steps of aimer.unit.
                    golferFrame = aimer.index / aimer.unit;
                    // Tested before decrementing from 3, so the aim shows for four frames before
                    // power starts.
                    if (replayDelay-- == 0) {
                        state = 2;
                        shotIndex++;
                    }
                } else {
                    aimer.advance();
                }
                break;

            case 2:
                if (autoPlaying || replaying) {
                    // Computer and replay power rises to the recorded value, then the shot fires.
                    // A human's power rises to 40 and then falls in state 3.
                    if (power < shotPlan[shotIndex]) {
                        power++;
                    } else {
                        shotIndex++;
                        state = 12;
                    }
                } else if (power < 40) {
                    power++;
                } else {
                    state = 3;
                }
                break;

            case 3:
                // Falls by 2 from the even maximum 40, so it stops exactly at 0.
                if (power > 0) {
                    power -= 2;
                }
                break;

            case 5:
                // The position before this step lets drawTileCorners erase the old ball image.
                ballScreenX = ball.getX();
                ballScreenY = ball.getY() - ball.getLift();

                if (!ball.update()) {
                    resetInput();
                    // A shot ending in ball state 1 shows the out message for 30 frames before the
                    // ball returns to its previous spot. Any other stop starts the next stroke,
                    // and portals resume.
                    if (ball.state == 1) {
                        timer = 30;
                        state = 9;
                    } else {
                        if (entryPortal != null) {
                            entryPortal.playing = true;
                        }
                        if (exitPortal != null) {
                            exitPortal.playing = true;
                        }
                        startHole(false);
                    }
                } else if (ball.state == 3) {
                    golferFrame = 0;
                    timer = 30;
                    state = 7;
                } else if (isOutOfView()) {
                    centerCamera();
                    state = 11;
                }
                break;

            case 7:
            case 35:
                // After the pause, a replay returns to the slot list, practice restarts the hole,
                // and a play-off moves to the next tied player or settles the round. A normal game
                // shows the scorecard page holding this hole and saves.
                if (timer-- <= 0) {
                    KeyState.discardQueued();
                    if (replaying) {
                        replaying = false;
                        state = 19;
                    } else if (practice) {
                        resetHole();
                        state = 15;
                    } else {
                        if (playOff) {
                            if (currentPlayer == players.length - 1) {
                                finishRound();
                            } else {
                                // The lowest stroke count so far is kept to show beside the next
                                // tied player.
                                if (players[currentPlayer].strokes[currentHole - 1] < leaderStrokes) {
                                    leaderStrokes = players[currentPlayer].strokes[currentHole - 1];
                                }
                                loadHole(currentHole, currentPlayer + 1);
                            }
                        } else {
                            if (currentHole <= 9) {
                                scoreOffset = 0;
                            } else {
                                scoreOffset = 9;
                            }
                            state = 10;
                            saveHole();
                        }
                    }
                    autoPlaying = false;
                }
                break;

            case 8:
                // The entry animation runs one loop, then the view moves to the exit. After the
                // exit's loop the ball appears two pixels inside it, at a height from its spin
                // byte, and flight continues.
                if (entryPortal.looping && entryPortal.isLastFrame()) {
                    entryPortal.setLooping(false);
                    exitPortal.looping = true;
                    needRedraw = false;
                    setCamera(exitPortal.x, exitPortal.y);
                } else if (exitPortal.looping && exitPortal.isLastFrame()) {
                    ball.height = exitPortal.spin * unitScale;
                    ball.screenX = FixedMath.fromInt(exitPortal.x + 2);
                    ball.screenY = FixedMath.fromInt(exitPortal.y + 2) + ball.getOffset();
                    exitPortal.playing = false;
                    exitPortal.setLooping(false);
                    state = 5;
                }
                break;

            case 9:
                // After the out message the ball returns to where the shot started.
                if (timer-- <= 0) {
                    animFrame = 0;
                    startHole(true);
                }
                break;

            case 12:
                clearedDrawn = false;
                // The shot is recorded and counted before launch, and power 0 becomes 1 so the
                // division below never divides by zero.
                System.gc();
                recordShot();
                players[currentPlayer].strokes[currentHole - 1]++;

                if (power == 0) {
                    power = 1;
                }
                prevBallX = ball.getX();
                prevBallY = ball.getY();
                prevBallHeight = ball.height;
                // The direction comes from the chosen aim point, and the third value is 40 divided
                // by power: power 40 gives 1 and power 8 gives 5.
                ball.setMotion(aimer.points[aimer.index].col, aimer.points[aimer.index].row, FixedMath.divide(FixedMath.fromInt(40), FixedMath.fromInt(power)));
                state = 5;
                break;

            default:
                break;
        }
    }

    /* Keeps only the players with the lowest total; a tie leads to a play-off hole. */
    private final static void finishRound() {
        // Players above the lowest total get type 0 and are dropped, and the rest form the list of
        // winner names.
        int lowScore = Integer.MAX_VALUE;
        for (int i = 0; i < players.length; i++) {
            int score = players[i].totalScore();
            if (score < lowScore) {
                lowScore = score;
            }
        }
        winnerNames = "";
        for (int i = 0; i < players.length; i++) {
            if (players[i].totalScore() > lowScore) {
                players[i].type = 0;
            } else {
                winnerNames = new StringBuffer().append(winnerNames).append(winnerNames.length() != 0 ? ", " : "").append(players[i].getName()).toString();
            }
        }
        players = activePlayers();
        // One player left shows the results; a tie starts a play-off in state 27.
        if (players.length == 1) {
            showFinalResults();
        } else {
            playOff = true;
            state = 27;
        }
        leaderStrokes = Integer.MAX_VALUE;
    }

    public static final String getResultText() {
        byte score = players[currentPlayer].strokes[currentHole - 1];
        // A one-stroke hole uses text 30.
        if (score == 1) {
            return getText(30);
        }
        int relativePar = score - parPerHole[currentHole - 1];

        // Scores against par below 3 pick text 62 plus the difference; one over par uses entry 63.
        // From 3 over par the text is built as "+3" and so on.
        if (relativePar < 3) {
            return new StringBuffer().append(getText(relativePar + 57 + 5)).append(" ").append(getText(57)).toString();
        }

        return new StringBuffer().append("+").append(String.valueOf(relativePar)).append(" ").append(getText(57)).toString();
    }

    public static final void openWalls(int id) {
        // Every object and wall with the given id is affected: objects start their animation and
        // walls stop being solid. resetHole undoes both.
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i].id == id) {
                obstacles[i].looping = true;
            }
        }
        for (int i = 0; i < wallSegments.length; i++) {
            if (wallSegments[i].id == id) {
                wallSegments[i].solid = false;
            }
        }
    }

    public static final void reverseConveyor(int id) {
        // Ids 40 to 49 and 30 to 39 map to conveyor numbers 0 to 9; only the first belt with that
        // number flips.
        if (id >= 40 && id <= 49) {
            id -= 40;
        } else {
            id -= 30;
        }
        for (int i = 0; i < conveyors.length; i++) {
            if (conveyors[i].id == id) {
                conveyors[i].flip();
                break;
            }
        }
    }

    public static final int getHoleX(boolean onScreen) {
        // The hole object's position on the map, or on screen after subtracting the camera.
        if (onScreen) {
            return obstacles[goalIndex].x - cameraX;
        }
        return obstacles[goalIndex].x;
    }

    public static final int getHoleY(boolean onScreen) {
        if (onScreen) {
            return obstacles[goalIndex].y - cameraY;
        }
        return obstacles[goalIndex].y;
    }
}
