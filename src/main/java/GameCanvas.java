/*
 * Runs a top-down golf game on a 176x208 full-screen canvas. One thread loops roughly every 62 ms:
 * it reads keys, advances the ball and the game phase, then repaints. Nearly all state is static
 * and shared, and the integer state decides what paint draws, which keys handleInput accepts and
 * what updateBall moves forward each frame. Startup runs loadNextStep once per paint to load the
 * save record, sounds, images, fonts and text tables. Each hole is read from a course resource
 * into walls, segments, belts, objects and a terrain map, then played from key input, from
 * recorded or computer shot sequences, or from NetLink peer messages. Settings, a resumable game,
 * replays, a leaderboard and best scores are stored in one 738-byte record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the MIDP canvas and the Runnable behind the frame loop. Nearly everything is
 * static, so the one instance stored by the constructor serves mainly to receive paint, key and
 * visibility callbacks and to reach getClass() when loading resources.
 */
public class GameCanvas extends FullCanvas
implements Runnable
{
  /**
   * Gates playSound, stopSound and playTone. It is stored as the first byte of the save record,
   * and toggleSound flips it and saves at once.
   */
  private static boolean soundOn = true;
  /**
   * In this class it is only read from and written to the second byte of the save record.
   */
  private static boolean optionOn = true;
  /**
   * Stroke caps used by isHoleLimit. A tournament hole stops at 99 strokes and any other hole at
   * 9. At the cap the aim control is hidden, charging is refused, and updateBall moves state 0 on
   * to 35.
   */
  private static final int LIMIT_SHORT = 9;
  private static final int LIMIT_LONG = 99;
  /**
   * Multipliers that turn unsigned course bytes into map units, computed once at class load with
   * FixedPoint arithmetic. COORD_SCALE applies to wall segment points, SPRITE_SCALE to wall pieces
   * and heights, TILE_SCALE to object positions and BELT_SCALE to conveyor points.
   */
  public static final int COORD_SCALE = FixedPoint.toInt(FixedPoint.mul(FixedPoint.toFixed(4), 6144));
  public static final int SPRITE_SCALE = FixedPoint.toInt(FixedPoint.mul(FixedPoint.toFixed(4), 6144));
  public static final int TILE_SCALE = FixedPoint.toInt(FixedPoint.mul(FixedPoint.toFixed(2), 6144));
  public static final int BELT_SCALE = FixedPoint.toInt(FixedPoint.mul(FixedPoint.toFixed(4), 6144));
  /**
   * Holds one x offset and one y offset per body frame, read at animIndex*2 and animIndex*2+1.
   * drawClipped2 and restoreGolferArea use them to place the golfer sprite relative to the ball.
   */
  private static byte[] spriteOffsets = {};
  public static int objectCount = 0;
  /**
   * A fixed pool of 45 wall segments, allocated once. readWallSegments refills it from index 0 for
   * each hole, and objectCount tells how many leading entries belong to the current hole.
   */
  public static Segment[] objects = new Segment[45];
  static
  {
    for (int i = 0; i < 45; i++)
      objects[i] = new Segment();
  }
  public static int wallCount = 0;
  /**
   * Wall pieces in 10 groups of 3. readWallPieces swaps in fresh pieces for every hole and leaves
   * wallCount as the number of full groups.
   */
  public static WallPiece[][] walls = new WallPiece[10][3];
  static
  {
    for (int i = 0; i < 10; i++)
      for (int j = 0; j < 3; j++)
        walls[i][j] = new WallPiece();
  }
  /**
   * Play mode. 0 is local play and makes sendNetMessage do nothing. 1 is set while a linked game
   * is being set up. Linked play then alternates between 3 and 4, and while it is 4 handleInput
   * discards every key and paint adds a corner icon.
   */
  public static byte gameMode = 0;
  private static int currentTrack = 0;
  /**
   * Nine player slots, of which loadNextStep fills 0 to 6. playSound returns early on an empty
   * slot. currentTrack remembers the slot started last so it can be stopped before the next one
   * starts.
   */
  public static Player[] sounds = new Player[9];
  public static int cameraX;
  public static int cameraY;
  /**
   * Game phase shared by paint, handleInput and updateBall. Each value chooses what is drawn,
   * which keys count and what moves on per frame. init sets 36, the loading phase.
   */
  public static int state = 0;
  private static boolean tournament = false;
  /**
   * For each hole, three pairs of bounds into that hole's nine sequences in aiShots.
   * chooseShotSequence uses columns 4-5 for type 2, 2-3 for type 3 and 0-1 for type 4.
   */
  private static byte[][] aiTable = new byte[18][6];
  /**
   * For each hole, nine prerecorded sequences of direction/power byte pairs. readAiData replaces
   * each entry with an array sized to its recorded length.
   */
  private static byte[][][] aiShots = new byte[18][9][1];
  /**
   * Chooses which menu is shown. The menu text is text(65 + menuId). The part before its first '|'
   * is the title, and each later field ending in '|' is one row.
   */
  private static int menuId;
  private static int menuCursor;
  private static int subIndex;
  private static int pageIndex;
  public static BitmapFont fontPlain = null;
  public static BitmapFont fontTinted = null;
  public static BitmapFont fontDigits = null;
  private static TextBox textBoxTinted = null;
  private static TextBox textBoxPlain = null;
  /**
   * Character set for stored player letters. buildStats turns each stored letter byte into the one
   * character at that position.
   */
  public static String alphaData = "";
  /**
   * Three text tables filled by loadTextTable. Each is one string plus an array of boundaries.
   * Entry id runs from index[id] up to index[id + 1], so n boundaries hold n - 1 entries.
   */
  private static String textData0 = null;
  private static short[] textIndex0 = null;
  private static String textData1 = null;
  private static short[] textIndex1 = null;
  private static String textData2 = null;
  private static short[] textIndex2 = null;
  public static AimControl ballControl = new AimControl();
  private static Image[] tileImages = null;
  private static Image[] spriteImages = null;
  private static Image[] mapTileImages = null;
  private static Image[] iconImages = null;
  private static Image[] uiImages = null;
  public static Image[] playerBodies = new Image[5];
  public static Image[] playerFaces = new Image[5];
  private static Image gaugeBackground = null;
  private static Image gaugeFill = null;
  private static Image emptyBallImage = null;
  private static Image flagImage = null;
  private static Image selectedImage = null;
  private static Image selectedOverlay = null;
  private static Image hudBar = null;
  private static Image grassTile = null;
  private static Image screenOverlay = null;
  private static Image panelImage = null;
  private static Image edgeImage = null;
  private static Image backdropImage = null;
  /**
   * The current hole's 30x30 map, indexed [row][col]. -1 marks an empty cell. Other bytes are
   * masked with 0xFF and used to index tileImages, or mapTileImages for the thumbnail.
   */
  private static byte[][] terrainMap = new byte[30][30];
  public static Golfer[] playerList = null;
  public static int currentPlayer = 0;
  public static boolean campaignDone = false;
  public static int courseIndex = 0;
  public static byte[] parByHole = new byte[18];
  public static CourseObject[] holeObjects = null;
  public static ConveyorBelt[] belts = null;
  private static String messageText = "";
  /**
   * Frame countdown used by the hole-finished and splash phases before moving on. setupHole resets
   * it to 50, and updateBall sets 30 before those phases.
   */
  private static int pauseTimer = 50;
  private static int hole = 1;
  private static int mapWidth;
  private static int mapHeight;
  /**
   * Ball position and height recorded just before each strike. setupHole(true) puts the ball back
   * there after a splash.
   */
  private static int savedX;
  private static int savedY;
  private static int savedZ;
  /**
   * Charge level. It rises by 2 per frame up to 60 while charging, falls by 4 per frame
   * afterwards, and is raised to at least 1 before a strike.
   */
  private static int shotPower = 0;
  private static int tileValue = 0;
  private static int spareIndex = 0;
  private static boolean spareFlag = false;
  private static Image splashTop = null;
  private static Image splashBottom = null;
  public static Ball golfBall = new Ball();
  /**
   * Index of the type-0 object in the compacted holeObjects array, used by getTeeX and getTeeY. It
   * stays -1 until a hole containing such an object is read.
   */
  private static int teeIndex = -1;
  private static CourseObject currentObject = null;
  private static int teeX;
  private static int teeY;
  private static int teeZ;
  private static int tileMinX;
  private static int tileMinY;
  private static int tileMaxX;
  private static int tileMaxY;
  private static int spareValue = 0;
  private static long spareTime = 0L;
  private static boolean courseDrawn = false;
  private static boolean backgroundDrawn = false;
  public static int spareCount = 0;
  private static Golfer selectedPlayer = null;
  private static int spareState = 0;
  private static boolean replaying = false;
  private static int shotFrame = 0;
  /**
   * Up to ten direction/power byte pairs. recordShotPower writes the pair for stroke n at 2n and
   * 2n+1. Replays and computer players read them back through shotFrame.
   */
  private static byte[] shotSequence = new byte[20];
  public static boolean playingShot = false;
  private static int ballScreenX;
  private static int ballScreenY;
  public static int effectFrame = 0;
  private static int dirtyX0;
  private static int dirtyY0;
  private static int dirtyX1;
  private static int dirtyY1;
  private static Direction cursorStep = null;
  public static int animIndex;
  public static int prevAnimIndex;
  private static boolean hideOverlay = false;
  public static boolean spareOption = false;
  private static MicroGolf midlet = null;
  public static int parTotal;
  private static int byteIndex = 0;
  /**
   * Persistent byte blocks with one row per course index. savedGame holds a resumable local game,
   * holeRecords five 27-byte replay slots, leaderboard five 23-byte entries, and bestScores one
   * best stroke count per hole.
   */
  private static byte[][] savedGame = new byte[2][99];
  private static byte[][] holeRecords = new byte[2][135];
  private static byte[][] leaderboard = new byte[2][115];
  private static byte[][] bestScores = new byte[2][18];
  private static int loadProgress = 0;
  private static int loadStep = 0;
  /**
   * Pixels per percent of progress, 176 / 100 in FixedPoint form. drawProgressBar therefore fills
   * 88 pixels at 50 and all 176 at 100.
   */
  private static final int PROGRESS_FULL = FixedPoint.div(FixedPoint.toFixed(176), FixedPoint.toFixed(100));
  private static GameCanvas instance;
  private static Thread loopThread;
  private static long frameStart = 0L;
  private static String rowText = "";
  /**
   * Tiles per strip image in images.dat. 44 + 44 + 45 = 133, the length of tileImages.
   */
  private static final byte[] SECTION_SIZES = { 44, 44, 45 };
  private static DataInputStream resourceStream = null;
  private static int lastActiveIndex = 0;
  /**
   * Copy of the setup taken by startPlay, so startNewGame can offer the same players again.
   */
  private static Golfer[] savedPlayers = new Golfer[4];
  private static Image holeImage = null;
  private static int scrollOffset = 0;
  private static boolean playoff = false;
  private static String winnerNames = "";
  private static boolean useAltCourses = false;
  private static int randomResult;
  /**
   * The computer sequence index each player slot has already taken on this hole, or -1 when free.
   * pickAiShot avoids every value found here.
   */
  private static final int[] usedCourses = new int[4];
  /**
   * Set by showNotify. The next paint in a gameplay phase then redraws the whole course view
   * instead of only the dirty areas.
   */
  private static boolean needsRedraw = false;
  private static long splashTime = 0L;
  private static int rngTemp;
  private static int windX = FixedPoint.toFixed(10);
  private static int windY = FixedPoint.toFixed(5);
  /**
   * Position in snowColors. drawSnow advances it once per flake and wraps it back to 0.
   */
  private static int snowColorIndex = 16776960;
  private static int[][] snowPos;
  private static int[] snowColors = {};
  private static boolean introPlayed = false;
  private static int blinkCounter = 0;
  private static boolean menuDrawn = false;
  private static ConveyorBelt progressSprite = null;
  private static CourseObject helpObject = null;
  private static CourseObject[] optionSprites = null;
  private static int sequenceIndex = 0;
  private static int sequenceTimer = 0;
  private static int[] sequenceFrames = null;
  private static int spareFrame = 0;
  private static Image sequenceImage = null;
  private static int swingOffset = 10;
  private static int menuBottomY = 0;
  private static int ballTargetX = -1;
  private static int ballTargetY = -1;
  private static String spareText = "";
  private static int columnWidth;
  private static int rowHeight;
  private static boolean bottomBarEnabled = true;
  private static byte[] spareBytes = new byte[12];
  /**
   * Focused row on the player card: 0 is type, 1 is skin, 2 is name.
   */
  private static int focusRow = 0;
  private static boolean editing = false;
  private static int spriteTicks = 0;
  private static int bobOffset = 0;
  private static int pinIndex = 0;
  /**
   * The nine digits typed on the code screen. pinIndex is the cell the next digit goes into.
   */
  private static byte[] pinDigits = new byte[9];
  private static byte[] correctPin = {};
  private static byte[] usedSlots = new byte[4];
  private static int scoreDelta = 0;
  private static String scoreDeltaText = "";
  private static int spareStep = 0;
  private static String spareLabel = "";
  private static int infoSlideA = 0;
  private static int infoSlideB = 0;
  private static int spriteFrame = 0;
  private static Graphics scaleGraphics = null;
  /**
   * Work buffers. scaleImage stretches columns into scaleBufferX, then rows into scaleBufferY, and
   * returns scaleBufferY. A result is therefore valid only until the next call, and it can be at
   * most 116x104.
   */
  private static final Image scaleBufferX = Image.createImage(116, 104);
  private static final Image scaleBufferY = Image.createImage(116, 104);
  /**
   * pixmap holds the 38x34 crop that drawWinnerScreen enlarges. offscreen is a full 176x208 screen
   * used to build that scene.
   */
  private static final Image pixmap = Image.createImage(38, 34);
  private static final Graphics pixmapGraphics = pixmap.getGraphics();
  private static final Image offscreen = Image.createImage(176, 208);
  private static final Graphics offscreenGraphics = offscreen.getGraphics();
  private static ConveyorBelt sampleBelt = new ConveyorBelt(0, 58, 13, 116, 13, 116, 21, 2);
  private static CourseObject sampleBallA = new CourseObject(4, 76, 13, 0, 0);
  static
  {
    sampleBallA.frames = new byte[] { 6, 7 };
  }
  private static CourseObject sampleBallB = new CourseObject(6, 100, 13, 0, 0);
  static
  {
    sampleBallB.frames = new byte[] { 13, 14, 15 };
  }
  private static String spareCaption = "";
  private static int textW;
  private static int textH;
  private static int drawX;
  private static int drawY;
  private static Random random = new Random();
  private static CourseObject ballHit = null;
  private static CourseObject ballTarget = null;
  /**
   * The phase to go back to when a message or help page closes. -1 means unset.
   */
  private static int returnState = -1;
  private static String statsText = "";
  private static int previousStrokes = 0;
  private static int keyCode = 0;
  public static NetLink linkConn = null;
  private static int lastMenuState = 0;
  private static int loopIndex;
  private static int loopIndex2;
  private static String[][] tableRows = null;
  private static int frameCountdown = 0;
  private static int spareRow = 0;
  private static int bestRoundScore = Integer.MAX_VALUE;
  private static String connectParam = "";

  /**
   * Stores the MIDlet for exitGame and this canvas as the shared instance before init, because
   * every resource load goes through instance.getClass().
   */
  public GameCanvas(MicroGolf golf)
  {
    midlet = golf;
    instance = this;
    init();
  }

  /**
   * Loads the legal splash pair and resets the hole, players and loading counters. It then sets
   * state 36 so paint begins running loadNextStep once the splash is done. If the images fail to
   * load, the splash is skipped.
   */
  private void init()
  {
    try
    {
      splashTop = Image.createImage("/legal.png");
      splashBottom = Image.createImage("/legalLower.png");
    }
    catch (Exception e)
    {
    }
    hole = 1;
    playerList = new Golfer[4];
    loadProgress = 0;
    loadStep = 0;
    splashTime = 0;
    state = 36;
  }

  /**
   * Creates the loop thread only once, so later calls, such as after the app resumes, start
   * nothing new.
   */
  public void start()
  {
    if (loopThread == null)
    {
      loopThread = new Thread(this);
      loopThread.start();
    }
  }

  /**
   * Loops forever. Each frame reads input, advances the simulation, repaints, waits for the paint
   * to finish and sleeps out the rest of a 62 ms budget. The outer loop restarts the inner one
   * after any exception, so a failing frame is lost but the thread keeps running.
   */
  public void run()
  {
    while (true)
    {
      try
      {
        while (true)
        {
          frameStart = System.currentTimeMillis();
          handleInput();
          updateBall();
          repaint();
          serviceRepaints();
          // frameStart is reused to hold the time left in the budget. A frame that took 20 ms
          // sleeps 42 ms. A frame that took 70 ms gives -8 and does not sleep.
          frameStart = 62L - (System.currentTimeMillis() - frameStart);
          if (frameStart > 0L)
            Thread.sleep(frameStart);
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Stops the player started last, then starts the one requested. Nothing happens when sound is
   * off or the slot is empty. If stop or start throws, currentTrack keeps its old value.
   */
  public static final void playSound(int track)
  {
    if (!soundOn)
      return;
    if (sounds[track] == null)
      return;
    try
    {
      sounds[currentTrack].stop();
      sounds[track].start();
      currentTrack = track;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Stops one player directly, without touching currentTrack. Any failure, including an empty
   * slot, is swallowed.
   */
  public static final void stopSound(int track)
  {
    if (!soundOn)
      return;
    try
    {
      sounds[track].stop();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Plays a generated tone through the Manager when sound is on, ignoring any failure.
   */
  public static final void playTone(int note, int duration, int volume)
  {
    if (!soundOn)
      return;
    try
    {
      Manager.playTone(note, duration, volume);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Tests whether the current player has reached the stroke cap for this hole. Any exception, such
   * as no players yet or hole 0, counts as not reached.
   */
  private static final boolean isHoleLimit()
  {
    try
    {
      return tournament && playerList[currentPlayer].strokes[hole - 1] == LIMIT_LONG || !tournament && playerList[currentPlayer].strokes[hole - 1] == LIMIT_SHORT;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Plays the result sound and resets the frame counters used by the finish animation. It reads
   * the current player's strokes on this hole, so it has to run before those are cleared.
   */
  public static final void finishShot(boolean withSound)
  {
    int overPar = playerList[currentPlayer].strokes[hole - 1] - parByHole[hole - 1];
    if (withSound)
    {
      // 400 is Player.STARTED. A splash sound that is still playing gets cut off before the result
      // sound.
      if (sounds[4].getState() == 400)
      {
        try
        {
          sounds[4].stop();
        }
        catch (Exception e)
        {
        }
      }
      // Picks the sound from strokes minus par. With par 3, one stroke gives -2 and sound 1, three
      // strokes give 0 and sound 2, five strokes give +2 and sound 3.
      if (overPar < -1)
        playSound(1);
      else if (overPar <= 0)
        playSound(2);
      else
        playSound(3);
    }
    // Restarts the counters read by drawClipped2 and the effect drawers.
    animIndex = 0;
    blinkCounter = 0;
    effectFrame = 0;
  }

  /**
   * Called when one player is left after nextRoundPlayoff. It sorts the result rows by total, puts
   * the winner first, tells a link peer the game is over and opens the winner screen in state 29.
   */
  private static final void rankPlayers()
  {
    int winnerScore = Integer.parseInt(tableRows[playerList[0].tableIndex][1]);
    // Gives the winner's row a temporary score of 0 so the ascending bubble sort lifts it to the
    // top. Empty rows hold 999 and sink to the bottom.
    tableRows[playerList[0].tableIndex][1] = "0";
    boolean swapped = true;
    while (swapped)
    {
      swapped = false;
      for (int i = 0; i < tableRows.length - 1; i++)
      {
        if (Integer.parseInt(tableRows[i][1]) > Integer.parseInt(tableRows[i + 1][1]))
        {
          String[] row = tableRows[i];
          tableRows[i] = tableRows[i + 1];
          tableRows[i + 1] = row;
          swapped = true;
        }
      }
    }
    // Puts the real total back after sorting. drawWinnerScreen reads the winner from row 0.
    tableRows[0][1] = String.valueOf(winnerScore);
    currentPlayer = 0;
    playoff = false;
    state = 29;
    sendNetCancel(false);
    playSound(1);
    // Lets drawWinnerScreen start its follow-up sound once the first one has finished.
    introPlayed = false;
  }

  /**
   * Ends a round. The order matters: human totals go into the leaderboard, the result rows are
   * built, the resumable game is cleared and the record saved, and then nextRoundPlayoff either
   * ranks the players or starts a playoff.
   */
  private static final void finishRound()
  {
    sortBallsIntoBoard();
    buildTable(true);
    clearSaved();
    saveSaveData(false);
    nextRoundPlayoff();
    // A playoff (state 27) restarts from hole 0, so the state-27 key handler loads hole 1.
    if (state == 27)
      hole = 0;
    // Strokes are cleared last, after the leaderboard, table and winner check have read the
    // totals. Playoff holes are therefore scored from zero.
    for (int i = 0; i < playerList.length; i++)
    {
      for (int j = 0; j < 18; j++)
        playerList[i].strokes[j] = 0;
    }
  }

  /**
   * Reads an entry from text table 0, which holds the general interface strings.
   */
  private static final String text(int id)
  {
    return textFrom(id, 0);
  }

  /**
   * Returns the substring between two stored boundaries. id must be at most the table's boundary
   * count minus 2. Any table number other than 0 to 2 returns an empty string.
   */
  private static final String textFrom(int id, int table)
  {
    switch (table)
    {
    case 0:
      return textData0.substring(textIndex0[id], textIndex0[id + 1]);
    case 1:
      return textData1.substring(textIndex1[id], textIndex1[id + 1]);
    case 2:
      return textData2.substring(textIndex2[id], textIndex2[id + 1]);
    default:
      return "";
    }
  }

  /**
   * Skips the title before the first '|', then skips index more fields and returns the field up to
   * the next '|'. For example, "Menu|A|B|" with index 1 gives "B". Every field must end with '|'.
   */
  private static final String splitField(String fields, int index)
  {
    String rest = fields.substring(fields.indexOf("|") + 1, fields.length());
    for (int i = 0; i < index; i++)
      rest = rest.substring(rest.indexOf("|") + 1, rest.length());
    return rest.substring(0, rest.indexOf("|"));
  }

  /**
   * Counts the '|' characters and subtracts one, which gives the rows after the title when each
   * field ends with '|'. "Menu|A|B|" has three bars and so two rows.
   */
  private static final int countFields(String fields)
  {
    int count = 0;
    for (int i = 0; i < fields.length(); i++)
    {
      if (fields.charAt(i) == '|')
        count++;
    }
    return count - 1;
  }

  /**
   * Closes the shared loading stream, if one is open, clears the reference and asks for a garbage
   * collection.
   */
  private static final void closeStream()
  {
    if (resourceStream != null)
    {
      try
      {
        resourceStream.close();
      }
      catch (IOException e)
      {
      }
      resourceStream = null;
      System.gc();
    }
  }

  /**
   * Performs one loading stage per call and advances loadStep. paint calls it while state is 36,
   * so the progress bar can move between stages. The stages must run in order, because steps 2 to
   * 5 continue reading one open stream and step 8 needs tileImages from step 4. Step 11 moves to
   * the main menu, which ends the loading calls.
   */
  public static final void loadNextStep()
    throws Exception
  {
    switch (loadStep)
    {
    case 0:
      // On a first run, or when the record cannot be read, default records are created and the
      // record is added rather than updated.
      if (!loadSaveData())
      {
        resetRecords();
        saveSaveData(true);
      }
      // The course chosen in the save record also picks which object and wall variants loading
      // keeps.
      useAltCourses = courseIndex == 1;
      loadProgress = 5;
      break;
    case 1:
      // The players are realized and prefetched during loading, so playSound only has to stop and
      // start them.
      sounds[0] = Manager.createPlayer(instance.getClass().getResourceAsStream("/title.mid"), "audio/midi");
      sounds[0].realize();
      sounds[0].prefetch();

      sounds[1] = Manager.createPlayer(instance.getClass().getResourceAsStream("/inHoleGood.wav"), "audio/x-wav");
      sounds[1].realize();
      sounds[1].prefetch();

      sounds[2] = Manager.createPlayer(instance.getClass().getResourceAsStream("/inHoleNorm.wav"), "audio/x-wav");
      sounds[2].realize();
      sounds[2].prefetch();

      sounds[3] = Manager.createPlayer(instance.getClass().getResourceAsStream("/inHolePoor.wav"), "audio/x-wav");
      sounds[3].realize();
      sounds[3].prefetch();

      sounds[4] = Manager.createPlayer(instance.getClass().getResourceAsStream("/inWater.wav"), "audio/x-wav");
      sounds[4].realize();
      sounds[4].prefetch();

      sounds[5] = Manager.createPlayer(instance.getClass().getResourceAsStream("/teleport.wav"), "audio/x-wav");
      sounds[5].realize();
      sounds[5].prefetch();

      sounds[6] = Manager.createPlayer(instance.getClass().getResourceAsStream("/electricFence.wav"), "audio/x-wav");
      sounds[6].realize();
      sounds[6].prefetch();

      loadProgress = 20;
      break;
    case 2:
      // images.dat stays open in resourceStream through steps 2 to 5 and is read strictly in file
      // order. closeStream ends it after step 5.
      resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/images.dat"));
      for (int i = 0; i < 5; i++)
        playerBodies[i] = readImage(resourceStream);
      loadProgress = 30;
      break;
    case 3:
      for (int i = 0; i < 5; i++)
        playerFaces[i] = readImage(resourceStream);
      // The title sound starts partway through loading, once the first images are ready.
      playSound(0);
      loadProgress = 40;
      break;
    case 4:
    {
      int offset = 0;
      tileImages = new Image[133];
      // Three strips are cut into 12-pixel tiles and stored back to back: 44 tiles from index 0,
      // 44 from 44 and 45 from 88.
      for (int section = 0; section < SECTION_SIZES.length; section++)
      {
        Image[] parts = splitImage(readImage(resourceStream), 12);
        for (int i = 0; i < SECTION_SIZES[section]; i++)
          tileImages[offset + i] = parts[i];
        offset += SECTION_SIZES[section];
      }
      // Thumbnail tiles are 4 pixels, one third of a 12-pixel course tile.
      mapTileImages = splitImage(readImage(resourceStream), 4);
      loadProgress = 50;
      break;
    }
    case 5:
      gaugeBackground = readImage(resourceStream);
      gaugeFill = readImage(resourceStream);
      golfBall.image = readImage(resourceStream);
      emptyBallImage = readImage(resourceStream);
      selectedImage = readImage(resourceStream);
      selectedOverlay = readImage(resourceStream);
      hudBar = readImage(resourceStream);
      grassTile = readImage(resourceStream);
      flagImage = readImage(resourceStream);
      screenOverlay = readImage(resourceStream);
      panelImage = readImage(resourceStream);
      edgeImage = readImage(resourceStream);
      closeStream();
      loadProgress = 60;
      break;
    case 6:
      resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/sprites.dat"));
      uiImages = readImageArray(resourceStream);
      spriteImages = readImageArray(resourceStream);
      iconImages = readImageArray(resourceStream);
      closeStream();
      loadProgress = 70;
      break;
    case 7:
      fontPlain = new BitmapFont("/a.font", 0);
      fontTinted = new BitmapFont("/a.font", 16442655);
      fontDigits = new BitmapFont("/b.font", 0);
      textBoxTinted = new TextBox(fontTinted);
      textBoxPlain = new TextBox(fontPlain);
      System.gc();
      loadProgress = 80;
      break;
    case 8:
      // Builds an 88x104 backdrop from tile 2. Eight columns and nine rows of 12 pixels cover
      // 96x108, enough to fill the image. drawBackdrop repeats it four times.
      backdropImage = Image.createImage(88, 104);
      for (int i = 0; i <= 7; i++)
        for (int j = 0; j <= 8; j++)
          backdropImage.getGraphics().drawImage(tileImages[2], i * 12, j * 12, 20);
      loadProgress = 85;
      break;
    case 9:
      loadTextTable("", 0);
      loadTextTable("", 1);
      loadTextTable("", 2);
      alphaData = readUtfResource("/alpha.dat");
      loadProgress = 90;
      break;
    case 10:
      readAiData();
      readParData();
      loadProgress = 100;
      break;
    case 11:
      // Default setup: slot 0 is human number 1 and marked primary, and the other three slots are
      // empty. The main menu opens next.
      playerList[0] = new Golfer(1, new StringBuffer().append(text(17)).append("1").toString());
      playerList[1] = new Golfer(0, text(19));
      playerList[2] = new Golfer(0, text(19));
      playerList[3] = new Golfer(0, text(19));
      playerList[0].primary = true;
      releaseKeys();
      menuId = 0;
      state = 4;
      Thread.yield();
      System.gc();
      break;
    default:
      break;
    }
    // Reached only when the stage did not throw. A stage that throws stays current and is tried
    // again on the next paint.
    loadStep++;
  }

  /**
   * Builds a new array of the players whose type is not 0, keeping their order. It makes two
   * passes, one to size the array and one to fill it. lastActiveIndex is left at the original
   * index of the last active player.
   */
  private static final Golfer[] activePlayers()
  {
    int count = 0;
    for (int i = 0; i < playerList.length; i++)
    {
      if (playerList[i].type != 0)
        count++;
    }
    int next = 0;
    Golfer[] active = new Golfer[count];
    for (int i = 0; i < playerList.length; i++)
    {
      if (playerList[i].type != 0)
      {
        active[next++] = playerList[i];
        lastActiveIndex = i;
      }
    }
    return active;
  }

  /**
   * Starts a local game from the setup screen. With no active players it resets the setup and
   * shows message 54. Otherwise it keeps a copy of the setup and loads the current hole for player
   * 0.
   */
  private static final void startPlay()
  {
    playerList = activePlayers();
    if (playerList.length == 0)
    {
      startNewGame();
      showMessage(54);
      return;
    }
    // Copies the chosen players into the snapshot. Slots beyond the active count stay as empty
    // placeholders.
    for (int i = 0; i < 4; i++)
      savedPlayers[i] = new Golfer(0, text(19));
    for (int i = 0; i < playerList.length; i++)
      savedPlayers[i].copyFrom(playerList[i].type, playerList[i].skin, playerList[i].getName());
    loadCourse(hole, 0);
  }

  /**
   * Restarts the current hole: resets every object, makes every wall segment solid again and
   * switches toggled belts back, then gives player 0 a new turn.
   */
  private static final void resetObjects()
  {
    for (int i = 0; i < holeObjects.length; i++)
      holeObjects[i].reset();
    for (int i = 0; i < objects.length; i++)
      objects[i].active = true;
    for (int i = 0; i < belts.length; i++)
    {
      if (belts[i].toggled)
        belts[i].toggle();
    }
    beginTurn(0);
  }

  /**
   * Prepares one player's attempt at the current hole: resets the aim, places the ball at the
   * start point and clears the strokes. Any exception is swallowed, leaving the turn partly set
   * up.
   */
  private static final void beginTurn(int player)
  {
    try
    {
      ballControl.reset();
      currentPlayer = player;
      // previousStrokes keeps the player's old count for this hole before it is cleared for the
      // new attempt.
      previousStrokes = playerList[currentPlayer].strokes[hole - 1];
      playerList[currentPlayer].strokes[hole - 1] = 0;
      golfBall.placeAt(teeX, teeY, teeZ);
      // A replay has already loaded its shotSequence, so only live turns pick a new one.
      if (!replaying)
        chooseShotSequence();
      hideOverlay = false;
      infoSlideB = 0;
      infoSlideA = 0;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Renders the whole hole into a thumbnail at 4 pixels per tile and marks the type-0 object on
   * it. Both drawCoursePreview and the hole info screen use this image.
   */
  private static final void buildMapImage()
  {
    holeImage = Image.createImage(mapWidth * 4, mapHeight * 4);
    Graphics graphics = holeImage.getGraphics();
    for (int row = 0; row <= mapHeight && row != terrainMap.length; row++)
    {
      byte tile;
      // Each row stops at its first empty cell or at the map width, whichever comes first.
      for (int col = 0; col <= mapWidth && col != terrainMap[row].length && (tile = terrainMap[row][col]) != -1; col++)
        graphics.drawImage(mapTileImages[tile & 0xFF], col * 4, row * 4, 20);
    }
    // Dividing world pixels by 3 gives thumbnail pixels, since a 12-pixel tile is drawn 4 pixels
    // wide. The marker is anchored BOTTOM|LEFT.
    drawX = getTeeX(false) / 3;
    drawY = getTeeY(false) / 3;
    graphics.drawImage(iconImages[7], drawX, drawY, 36);
    // Setting these to -1 makes drawCoursePreview recompute the ball marker.
    ballTargetY = -1;
    ballTargetX = -1;
  }

  /**
   * Loads one hole from the course resource that holds its group of six holes and starts the given
   * player's turn on it. Any read error is swallowed, but the turn, thumbnail and hole-info screen
   * are still set up from whatever was loaded.
   */
  private static final void loadCourse(int newHole, int player)
  {
    System.gc();
    // A new hole clears the computer sequence picks. Reloading the same hole for the next player
    // keeps them, so each computer player gets a different sequence.
    if (hole != newHole)
      resetUsedCourses();
    hole = newHole;
    DataInputStream in = null;
    try
    {
      String suffix = "";
      if (hole >= 7 && hole <= 12)
        suffix = "";
      else if (hole >= 13)
        suffix = "";
      if (useAltCourses)
        in = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/course_0").append(suffix).append("").toString()));
      else
        in = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/course_").append(courseIndex).append(suffix).append("").toString()));
      // Holes are stored six to a resource. Hole 9 skips 9 - 7 = 2 holes, which is ten sections,
      // before reading starts.
      int skipCount = hole - 1;
      if (hole >= 7 && hole <= 12)
        skipCount = hole - 7;
      else if (hole >= 13)
        skipCount = hole - 13;
      // each hole consists of five length-prefixed sections
      for (int i = 0; i < skipCount; i++)
        for (int j = 0; j < 5; j++)
          in.skip(in.readInt());
      // Sections are read in file order: wall pieces, wall segments, belts, objects, then the
      // terrain map.
      readWallPieces(in);
      readWallSegments(in);
      readBelts(in);
      int count = readHoleObjects(in);
      // readHoleObjects leaves null where an object was skipped. Compacting in order keeps
      // teeIndex valid, because it was counted among the kept objects.
      int next = 0;
      CourseObject[] kept = new CourseObject[count];
      for (int i = 0; i < holeObjects.length; i++)
      {
        if (holeObjects[i] != null)
          kept[next++] = holeObjects[i];
      }
      holeObjects = new CourseObject[kept.length];
      System.arraycopy(kept, 0, holeObjects, 0, holeObjects.length);
      readMap(in, terrainMap);
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
        }
      }
      System.gc();
    }
    beginTurn(player);
    buildMapImage();
    state = 15;
  }

  /**
   * Clears the map, then reads a length-prefixed section with a width byte, a height byte and one
   * tile byte per cell.
   */
  private static final void readMap(DataInputStream in, byte[][] map)
    throws Exception
  {
    // Every cell is emptied first, so cells beyond this hole's width and height stay -1.
    for (int i = 0; i < 30; i++)
      for (int j = 0; j < 30; j++)
        map[j][i] = -1;
    // A zero-length section means the hole has no map. mapWidth and mapHeight then keep their
    // earlier values.
    if (in.readInt() != 0)
    {
      mapWidth = in.readUnsignedByte();
      mapHeight = in.readUnsignedByte();
      for (int row = 0; row < mapHeight; row++)
        for (int col = 0; col < mapWidth; col++)
          map[row][col] = (byte)in.readUnsignedByte();
    }
  }

  /**
   * Reads a length-prefixed list of five-byte object records: type, x, y, link and extra. It
   * returns how many were kept after filtering by course variant. An empty section gives an empty
   * array and 0.
   */
  private static final int readHoleObjects(DataInputStream in)
    throws Exception
  {
    int kept = 0;
    if (in.readInt() != 0)
    {
      holeObjects = new CourseObject[in.readByte()];
      for (int i = 0; i < holeObjects.length; i++)
      {
        int type = in.readUnsignedByte();
        // On the alternative course, types 0 and 1 swap roles.
        if (useAltCourses && type == 0)
          type = 1;
        else if (useAltCourses && type == 1)
          type = 0;
        // x and y are scaled by TILE_SCALE. link and extra mean different things depending on the
        // type.
        int x = in.readUnsignedByte() * TILE_SCALE;
        int y = in.readUnsignedByte() * TILE_SCALE;
        int link = in.readUnsignedByte();
        int extra = in.readUnsignedByte();
        // objects linked to the other course variant are skipped
        if (type != 0 && type != 1 && (useAltCourses && link >= 10 && link <= 19 || !useAltCourses && link >= 20 && link <= 29 || useAltCourses && link >= 30 && link <= 39 || !useAltCourses && link >= 40 && link <= 49))
        {
          holeObjects[i] = null;
        }
        else
        {
          kept++;
          holeObjects[i] = new CourseObject(type, x, y, link, extra);
          switch (type)
          {
          case 0:
            holeObjects[i].frames = new byte[] { 0 };
            // kept - 1 is this object's index after loadCourse removes the nulls.
            teeIndex = kept - 1;
            break;
          case 1:
            holeObjects[i].frames = new byte[] { 1 };
            // Type 1 sets where the ball starts: one unit inside the object, at height link *
            // SPRITE_SCALE, aimed in direction extra.
            teeX = x + 1;
            teeY = y + 1;
            teeZ = link * SPRITE_SCALE;
            ballControl.startDirection = extra;
            ballControl.reset();
            break;
          case 2:
            holeObjects[i].frames = new byte[] { 2, 3 };
            break;
          case 3:
            holeObjects[i].frames = new byte[] { 4, 5 };
            break;
          case 4:
            holeObjects[i].frames = new byte[] { 6, 7 };
            break;
          case 5:
            holeObjects[i].frames = new byte[] { 8, 9 };
            break;
          case 6:
            holeObjects[i].frames = new byte[] { 10, 11, 12 };
            break;
          case 7:
            holeObjects[i].frames = new byte[] { 13, 14, 15 };
            break;
          // Types 8 and 9 have no frames here. startBallFlight pairs them by link.
          case 8:
          case 9:
            holeObjects[i].frames = new byte[] {};
            break;
          default:
            break;
          }
        }
      }
    }
    else
    {
      holeObjects = new CourseObject[0];
    }
    return kept;
  }

  /**
   * Reads polylines. Each has a group byte, a point count and byte-coordinate points, and every
   * point after the first adds one segment from the previous point.
   */
  private static final void readWallSegments(DataInputStream in)
    throws Exception
  {
    objectCount = 0;
    if (in.readInt() != 0)
    {
      int count = in.readUnsignedByte();
      for (int i = 0; i < count; i++)
      {
        // -1 means there is no previous point yet. The first point of each polyline only starts
        // it, so three points make two segments.
        int prevY = -1;
        int prevX = -1;
        int group = in.readUnsignedByte();
        int points = in.readUnsignedByte();
        for (int j = 0; j < points; j++)
        {
          int x = in.readUnsignedByte() * COORD_SCALE;
          int y = in.readUnsignedByte() * COORD_SCALE;
          if (prevX >= 0 && prevY >= 0)
            addWallSegment(group, prevX, prevY, x, y);
          prevX = x;
          prevY = y;
        }
      }
    }
  }

  /**
   * Stores a segment as a start point plus a delta in fixed point. Groups 10-19 are dropped on the
   * alternative course and groups 20-29 on the main one, so objectCount counts only kept segments.
   */
  private static final void addWallSegment(int group, int x1, int y1, int x2, int y2)
  {
    if (useAltCourses && group >= 10 && group <= 19 || !useAltCourses && group >= 20 && group <= 29)
      return;
    objects[objectCount++].set(group, FixedPoint.toFixed(x1), FixedPoint.toFixed(y1), FixedPoint.toFixed(x2 - x1), FixedPoint.toFixed(y2 - y1));
  }

  /**
   * Replaces every wall piece with a new one, then reads a length-prefixed list of pieces into
   * groups of three.
   */
  private static final void readWallPieces(DataInputStream in)
    throws Exception
  {
    for (int i = 0; i < 10; i++)
      for (int j = 0; j < 3; j++)
        walls[i][j] = new WallPiece();
    wallCount = 0;
    if (in.readInt() != 0)
    {
      int slot = 0;
      int count = in.readUnsignedByte();
      for (int i = 0; i < count; i++)
      {
        // Each piece is eight bytes: kind, extra, a signed height, one byte that is read and
        // discarded, and two scaled end points.
        int kind = in.readUnsignedByte();
        int extra = in.readUnsignedByte();
        int z = in.readByte() * SPRITE_SCALE;
        in.readUnsignedByte();
        int x1 = in.readUnsignedByte() * SPRITE_SCALE;
        int y1 = in.readUnsignedByte() * SPRITE_SCALE;
        int x2 = in.readUnsignedByte() * SPRITE_SCALE;
        int y2 = in.readUnsignedByte() * SPRITE_SCALE;
        // Pieces fill the groups three at a time. Piece i goes into group i / 3 at slot 0, 1 or 2.
        if (slot == 3)
          slot = 0;
        walls[i / 3][slot++].set(kind, FixedPoint.toFixed(x1), FixedPoint.toFixed(y1), z, FixedPoint.toFixed(x2 - x1), FixedPoint.toFixed(y2 - y1), extra);
        wallCount++;
      }
    }
    // The piece count becomes a count of full groups. Seven pieces give 7 / 3 = 2.
    wallCount /= 3;
  }

  /**
   * Reads a length-prefixed list of conveyor belts, each numbered by its position. activateBelt
   * finds belts by that number. An empty section gives no belts.
   */
  private static final void readBelts(DataInputStream in)
    throws Exception
  {
    if (in.readInt() != 0)
    {
      belts = new ConveyorBelt[in.readUnsignedByte()];
      for (int i = 0; i < belts.length; i++)
      {
        // Each record has two kind bytes, one per course variant. The one for the active variant
        // is kept.
        int kind = in.readUnsignedByte();
        if (useAltCourses)
          kind = in.readUnsignedByte();
        else
          in.readUnsignedByte();
        // The next byte must be 3. Otherwise the exception stops the rest of the hole, and
        // loadCourse swallows it. Three scaled coordinate pairs follow.
        if (in.readUnsignedByte() != 3)
          throw new Exception("Invalid conveyor belt encountered.");
        belts[i] = new ConveyorBelt(i, in.readUnsignedByte() * BELT_SCALE, in.readUnsignedByte() * BELT_SCALE, in.readUnsignedByte() * BELT_SCALE, in.readUnsignedByte() * BELT_SCALE, in.readUnsignedByte() * BELT_SCALE, in.readUnsignedByte() * BELT_SCALE, kind);
      }
    }
    else
    {
      belts = new ConveyorBelt[0];
    }
  }

  /**
   * Puts the current player at the aiming phase (state 0) with no charge. The first background
   * paint, the delay timer and the camera are reset. Passing true first returns the ball to where
   * it was before the last strike.
   */
  private static final void setupHole(boolean restoreBall)
  {
    shotPower = 0;
    spareStep = 0;
    state = 0;
    backgroundDrawn = false;
    pauseTimer = 50;
    // Types above 1 are computer players, whose shots play from shotSequence without keys.
    if (playerList[currentPlayer].type > 1)
      playingShot = true;
    else
      playingShot = false;
    if (restoreBall)
      golfBall.restore(savedX, savedY, savedZ);
    centerCameraOnBall();
    golfBall.settle();
  }

  /**
   * Reads the 18 par values for the current course and adds them into parTotal. It skips the
   * leading int, then 18 bytes for each course before this one.
   */
  private static final void readParData()
  {
    DataInputStream in = null;
    try
    {
      parTotal = 0;
      in = new DataInputStream(instance.getClass().getResourceAsStream("/pardata.dat"));
      in.readInt();
      in.skipBytes(courseIndex * 18);
      for (int i = 0; i < 18; i++)
      {
        parByHole[i] = in.readByte();
        parTotal += parByHole[i];
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Loads this course's computer data: an 18x6 bounds table, then for each hole nine sequences,
   * each stored as a count byte followed by that many byte pairs.
   */
  private static final void readAiData()
  {
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/aidata_").append(courseIndex).append("").toString()));
      in.readInt();
      for (int i = 0; i < 18; i++)
        for (int j = 0; j < 6; j++)
          aiTable[i][j] = in.readByte();
      for (int i = 0; i < 18; i++)
      {
        for (int j = 0; j < 9; j++)
        {
          byte count = in.readByte();
          aiShots[i][j] = readPairs(count, in);
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Draws a random sequence index between the bounds in the two given columns of this hole's row.
   * It repeats until the index differs from every entry in usedCourses, then claims it for the
   * current player and uses that sequence.
   */
  private static final void pickAiShot(int lowIndex, int highIndex)
  {
    boolean taken = true;
    while (taken)
    {
      taken = false;
      randomResult = randomRange(aiTable[hole - 1][lowIndex], aiTable[hole - 1][highIndex]);
      for (int i = 0; i < usedCourses.length; i++)
      {
        if (usedCourses[i] == randomResult)
          taken = true;
      }
    }
    usedCourses[currentPlayer] = randomResult;
    shotSequence = aiShots[hole - 1][randomResult];
  }

  /**
   * Type 1 is a human and gets a blank 20-byte sequence for recordShotPower to fill. Types 2 to 4
   * each draw from their own column pair. shotFrame restarts at the first byte.
   */
  private static final void chooseShotSequence()
  {
    switch (playerList[currentPlayer].type)
    {
    case 1:
      shotSequence = new byte[20];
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
    shotFrame = 0;
  }

  /**
   * Shows text id in the message state 22 and remembers the current phase. A press of key 15
   * returns to it.
   */
  private static final void showMessage(int id)
  {
    returnState = state;
    messageText = text(id);
    state = 22;
  }

  /**
   * Draws the bottom buttons only on a first stroke, or on stroke 1 while the ball is moving
   * (state 5, or 11 while the camera recentres). The skip button shows during computer play or a
   * replay, the other pair otherwise, and nothing shows while the remote player acts.
   */
  private static final void drawShotHint(Graphics graphics)
  {
    if (selectedPlayer.strokes[hole - 1] == 0 || selectedPlayer.strokes[hole - 1] == 1 && (state == 5 || state == 11))
    {
      if (playingShot)
        drawSoftKeys(graphics, 0, -1);
      else if (replaying)
        drawSoftKeys(graphics, 0, -1);
      else if (gameMode != 4)
        drawSoftKeys(graphics, 1, 2);
    }
  }

  /**
   * Draws one frame for the current state. The splash images are handled first. After that, a
   * pending full redraw is done, then the state-specific drawing, and in remote-turn mode a corner
   * icon on top.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 208);
    // Splash sequence, which state 38 bypasses. The first paint draws the legal images and sets a
    // 3-second deadline. Later paints draw nothing until the deadline passes. Then one paint shows
    // the splash pair and drops both references, so the next paint begins loading and draws only
    // the bar at the bottom.
    if (splashTop != null && state != 38)
    {
      try
      {
        if (splashTime == 0L)
        {
          graphics.setColor(1742362);
          graphics.fillRect(0, 0, 176, 208);
          graphics.drawImage(splashTop, 88, 104, 33);
          graphics.drawImage(splashBottom, 88, 208, 33);
          splashTime = System.currentTimeMillis() + 3000L;
        }
        else if (splashTime < System.currentTimeMillis())
        {
          graphics.setColor(12187388);
          graphics.fillRect(0, 0, 176, 208);
          splashTop = Image.createImage("/splash.png");
          splashBottom = Image.createImage("/splashLower.png");
          int x = 0;
          int y = 0;
          graphics.drawImage(splashTop, x, y, 20);
          graphics.drawImage(splashBottom, x, y + splashTop.getHeight(), 20);
          splashTop = null;
          splashBottom = null;
          System.gc();
        }
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      // After showNotify, gameplay phases get one full course redraw. menuDrawn is cleared so
      // cached help pages also repaint.
      if (needsRedraw && (state == 0 || state == 1 || state == 2 || state == 3 || state == 5 || state == 7 || state == 9 || state == 8))
      {
        try
        {
          drawCourseView(graphics);
          menuDrawn = false;
        }
        catch (Exception e)
        {
        }
        needsRedraw = false;
      }
      switch (state)
      {
      case 0:
      case 1:
        // In states 0 and 1 the whole view is drawn once. After that, each frame restores only the
        // aim area and the golfer area before drawing the scene on top.
        if (!backgroundDrawn)
        {
          drawCourseView(graphics);
          backgroundDrawn = true;
        }
        else
        {
          drawAimArea(graphics);
          restoreGolferArea(graphics);
        }
        drawGameScene(graphics, true, true);
        break;
      case 2:
      case 3:
        drawGameScene(graphics, true, true);
        break;
      case 4:
      case 16:
      case 17:
      case 18:
        drawMenuTitle(graphics, true);
        break;
      case 5:
        // While the ball moves, the aim area is cleared once. After that, only the cells under the
        // ball and the golfer are erased.
        if (!courseDrawn)
        {
          drawAimArea(graphics);
          courseDrawn = true;
        }
        drawBallCorners(graphics);
        restoreGolferArea(graphics);
        drawGameScene(graphics, false, true);
        break;
      case 6:
        if (!backgroundDrawn)
        {
          for (int i = 0; i < 7; i++)
          {
            for (int j = 0; j < 8; j++)
              graphics.drawImage(grassTile, i * 32, j * 32, 3);
          }
          fontTinted.drawString(graphics, new StringBuffer().append("0 ").append(text(51)).toString(), 88, 194, 3);
          drawTitleBar(graphics, text(50), false);
          backgroundDrawn = true;
        }
        drawCoursePreview(graphics, 88, 104);
        break;
      case 7:
      case 35:
        drawBallCorners(graphics);
        restoreGolferArea(graphics);
        drawGameScene(graphics, false, false);
        break;
      case 8:
        if (!backgroundDrawn)
        {
          drawCourseView(graphics);
          backgroundDrawn = true;
        }
        drawGameScene(graphics, false, false);
        break;
      case 9:
        drawBallCorners(graphics);
        drawSplash(graphics);
        drawGameScene(graphics, false, false);
        break;
      case 10:
      case 33:
        drawScoreCard(graphics);
        backgroundDrawn = false;
        break;
      case 11:
        // Redraws everything after a camera jump and drops back to the ball-moving state 5.
        drawCourseView(graphics);
        drawGameScene(graphics, false, true);
        state = 5;
        break;
      case 13:
        drawTeeMenu(graphics);
        break;
      case 14:
        drawPlayerCard(graphics);
        break;
      case 15:
        drawHoleInfo(graphics);
        break;
      case 19:
      case 20:
        drawMenuPanel(graphics, statsText, true, 16748647, 12464896, 15613696);
        break;
      case 22:
        // When a message was raised from the main menu, the menu is drawn behind it.
        if (returnState == 4)
        {
          drawTitledMenu(graphics, messageText, false);
          drawFooter(graphics, text(1), "");
          break;
        }
        drawTextOverlay(graphics, messageText);
        drawFooter(graphics, text(1), "");
        break;
      case 23:
        if (playoff)
          messageText = text(10);
        else if (gameMode != 0)
          messageText = textFrom(5, 2);
        else
          messageText = text(9);
        drawTitledMenu(graphics, messageText, false);
        drawFooter(graphics, text(1), text(27));
        break;
      case 24:
        drawTitledMenu(graphics, text(36), false);
        drawFooter(graphics, text(1), text(27));
        break;
      case 25:
        drawTitledMenu(graphics, text(11), false);
        drawFooter(graphics, text(1), text(27));
        break;
      case 27:
        drawBackdrop(graphics);
        drawTextOverlay(graphics, new StringBuffer().append(text(39)).append("").append(text(4)).append(" ").append(hole == 18 ? 18 : hole + 1).append("").append(text(40)).append("").append(winnerNames).toString());
        drawFooter(graphics, new StringBuffer().append(text(3)).append(" ").append(text(4)).toString(), "");
        break;
      case 28:
        drawLeaderboard(graphics, false);
        break;
      case 29:
        drawWinnerScreen(graphics);
        break;
      case 30:
        drawControlsHelp(graphics);
        break;
      case 31:
        drawObjectsHelp(graphics);
        break;
      case 32:
        drawHelpPage(graphics);
        break;
      case 34:
        drawBackdrop(graphics);
        drawTextOverlay(graphics, text(28));
        drawFooter(graphics, "", text(2));
        break;
      case 36:
        // Loading runs inside paint, one stage per frame. A failed stage is ignored here and
        // repeats on the next frame.
        try
        {
          loadNextStep();
        }
        catch (Exception e)
        {
        }
        drawProgressBar(graphics);
        break;
      case 37:
        drawPinEntry(graphics);
        break;
      case 40:
        drawTitledMenu(graphics, messageText, false);
        drawFooter(graphics, "", text(27));
        break;
      case 41:
        drawBackdrop(graphics);
        drawTextOverlay(graphics, textFrom(4, 2));
        drawFooter(graphics, text(1), "");
        break;
      case 42:
        drawTitledMenu(graphics, textFrom(0, 2), false);
        drawFooter(graphics, text(1), "");
        break;
      case 43:
        drawBackdrop(graphics);
        drawTextOverlay(graphics, textFrom(1, 2));
        drawFooter(graphics, "", text(27));
        break;
      default:
        break;
      }
      if (gameMode == 4)
        graphics.drawImage(iconImages[6], 165, 1, 20);
    }
  }

  /**
   * Five nested fills alternate the outer and middle colours into a raised border 3 pixels wide,
   * then fill the centre with the inner colour. The whole box sits one pixel inside x, y, w, h.
   */
  private static final void drawBevelBox(Graphics graphics, int x, int y, int w, int h, int outer, int middle, int inner)
  {
    graphics.setColor(outer);
    graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
    graphics.setColor(middle);
    graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
    graphics.setColor(outer);
    graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
    graphics.setColor(middle);
    graphics.fillRect(x + 3, y + 3, w - 5, h - 5);
    graphics.setColor(inner);
    graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
  }

  /**
   * Draws a border one pixel outside the rectangle. The fill is one pixel wider and taller than w
   * by h, so only the left and top border lines stay visible.
   */
  private static final void drawOutlinedRect(Graphics graphics, int x, int y, int w, int h, int fill, int border)
  {
    graphics.setColor(border);
    graphics.fillRect(x - 1, y - 1, w + 2, h + 2);
    graphics.setColor(fill);
    graphics.fillRect(x, y, w + 1, h + 1);
  }

  /**
   * Covers the full 176x208 screen with four copies of the 88x104 backdrop.
   */
  private static final void drawBackdrop(Graphics graphics)
  {
    graphics.drawImage(backdropImage, 0, 0, 20);
    graphics.drawImage(backdropImage, 88, 0, 20);
    graphics.drawImage(backdropImage, 0, 104, 20);
    graphics.drawImage(backdropImage, 88, 104, 20);
  }

  /**
   * Plays effect frames 23 to 25 over the type-0 object, one per paint, then keeps showing sprite
   * 0 once effectFrame reaches 3.
   */
  private static final void drawAimBall(Graphics graphics)
  {
    if (effectFrame == 3)
    {
      graphics.drawImage(spriteImages[0], getTeeX(true), getTeeY(true), 20);
    }
    else
    {
      graphics.drawImage(spriteImages[23 + effectFrame], getTeeX(true), getTeeY(true), 20);
      effectFrame++;
    }
  }

  /**
   * Clips to the top 186 pixels so belts never cover the 22-pixel bar at the bottom.
   */
  private static final void drawBelts(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 186);
    for (int i = 0; i < belts.length; i++)
      belts[i].paint(graphics);
    graphics.setClip(0, 0, 176, 208);
  }

  /**
   * Draws the current menu from text(65 + menuId) in the standard menu colours.
   */
  private static final void drawMenuTitle(Graphics graphics, boolean withFooter)
  {
    drawMenuHeader(graphics, text(menuId + 65), withFooter);
  }

  private static final void drawMenuHeader(Graphics graphics, String menu, boolean withFooter)
  {
    drawMenuPanel(graphics, menu, withFooter, 16442655, 11179264, 15841328);
  }

  /**
   * Draws a centred menu box sized to its widest row. The title comes before the first '|' and the
   * rows are the fields after it. The footer offers select, plus back, or text 56 in the in-game
   * menus 6 to 8.
   */
  private static final void drawMenuPanel(Graphics graphics, String menu, boolean withFooter, int outer, int middle, int inner)
  {
    drawBackdrop(graphics);
    drawTitleBar(graphics, menu.substring(0, menu.indexOf("|")), true);
    if (withFooter)
    {
      if (menuId == 0)
        drawFooter(graphics, text(1), "");
      else
        drawFooter(graphics, text(1), menuId != 6 && menuId != 7 && menuId != 8 ? text(2) : text(56));
    }
    String[] items = new String[countFields(menu)];
    for (int i = 0; i < items.length; i++)
      items[i] = splitField(menu, i);
    if (menuId == 0)
    {
      // Main menu row 4 keeps only the text after its last '/' (character 47).
      String last = items[4];
      items[4] = last.substring(last.lastIndexOf(47) + 1, last.length());
    }
    textW = 0;
    for (int i = 0; i < items.length; i++)
    {
      rowText = items[i];
      // the sound toggle row is sized for the wider of its two labels
      if (menuId == 0 && i == 2 || menuId == 6 && i == 1 || menuId == 7 && i == 0 || menuId == 8 && i == 0)
      {
        if (fontPlain.stringWidth(text(7)) > fontPlain.stringWidth(text(8)))
          rowText = new StringBuffer().append(rowText).append(" ").append(text(7)).toString();
        else
          rowText = new StringBuffer().append(rowText).append(" ").append(text(8)).toString();
      }
      if (fontPlain.stringWidth(rowText) + 3 > textW)
        textW = fontPlain.stringWidth(rowText) + 3;
    }
    // Ten more pixels of padding are added on top of the widest row plus 3.
    textW += 10;
    int rowH = 12;
    // Rows are 12 pixels high with 1-pixel gaps, plus 2. Six rows give 72 + 5 + 2 = 79, and
    // centring puts drawY at 104 - 39 = 65.
    textH = rowH * items.length + (items.length - 1) + 2;
    drawX = 88 - textW / 2;
    drawY = 104 - textH / 2;
    // A frame 10 pixels wide goes around the list, followed by the list border and the rows.
    drawBevelBox(graphics, drawX - 10, drawY - 10, textW + 20, textH + 20, outer, middle, inner);
    drawOutlinedRect(graphics, drawX, drawY, textW, textH, outer, middle);
    drawMenuList(graphics, items, drawX, drawY, textW, textH, rowH);
  }

  /**
   * Animates 75 snowflakes, creating random positions on first use. Each frame a flake drifts
   * sideways by a random amount around the wind and falls by a random fraction of windY. A flake
   * past y 207 goes back to the top at a new random x. Colours cycle through snowColors once per
   * flake.
   */
  private static final void drawSnow(Graphics graphics)
  {
    if (snowPos == null)
    {
      snowPos = new int[75][2];
      for (int i = 0; i < 75; i++)
      {
        snowPos[i][0] = FixedPoint.toInt(FixedPoint.mul(randomRaw(), FixedPoint.toFixed(176)));
        snowPos[i][1] = FixedPoint.toInt(FixedPoint.mul(randomRaw(), FixedPoint.toFixed(208)));
      }
    }
    for (int i = 0; i < 75; i++)
    {
      rngTemp = FixedPoint.mul(randomRaw(), FixedPoint.mul(windX, 8192)) - windX;
      snowPos[i][0] += FixedPoint.toInt(rngTemp);
      snowPos[i][1] += FixedPoint.toInt(FixedPoint.mul(randomRaw(), windY));
      if (snowPos[i][1] > 207)
      {
        snowPos[i][1] = 0;
        snowPos[i][0] = FixedPoint.toInt(FixedPoint.mul(randomRaw(), FixedPoint.toFixed(176)));
      }
      if (snowColorIndex >= snowColors.length - 1)
        snowColorIndex = 0;
      else
        snowColorIndex++;
      graphics.setColor(snowColors[snowColorIndex]);
      if (randomRaw() > 2048)
        graphics.fillRect(snowPos[i][0], snowPos[i][1], 2, 6);
      else
        graphics.fillRect(snowPos[i][0], snowPos[i][1], 6, 2);
    }
  }

  /**
   * Builds the winner screen off screen: backdrop, face, flag and snow, inside a framed panel. It
   * copies that to the display, then shows an enlarged crop of it inside the frame, with the
   * winner's name, total and score from result row 0.
   */
  private static final void drawWinnerScreen(Graphics graphics)
  {
    // Starts sound 2 once, after sound 1 from rankPlayers is no longer playing. introPlayed stops
    // it from repeating.
    if (sounds[1].getState() != 400 && !introPlayed)
    {
      playSound(2);
      introPlayed = true;
    }
    drawBackdrop(offscreenGraphics);
    offscreenGraphics.setColor(8421631);
    offscreenGraphics.fillRect(0, 0, 176, 30);
    offscreenGraphics.drawImage(edgeImage, 0, 30, 20);
    offscreenGraphics.drawImage(edgeImage, 176 - edgeImage.getWidth(), 30, 20);
    // Alternates 0 and 1 each frame for a two-frame face animation.
    if (animIndex != 0)
      animIndex = 0;
    else
      animIndex++;
    drawClipped(offscreenGraphics, playerFaces[playerList[0].skin], 4 + animIndex, 95, 146, 41, 62);
    offscreenGraphics.drawImage(flagImage, 55, 159, 20);
    drawSnow(offscreenGraphics);
    drawX = 27;
    drawY = 3;
    offscreenGraphics.setColor(0);
    offscreenGraphics.fillRect(drawX, drawY, 128, 132);
    offscreenGraphics.setColor(467308);
    offscreenGraphics.fillRect(drawX + 1, drawY + 1, 126, 130);
    offscreenGraphics.setColor(4218548);
    offscreenGraphics.fillRect(drawX + 1, drawY + 1, 2, 130);
    offscreenGraphics.setColor(995471);
    offscreenGraphics.fillRect(drawX + 3, drawY + 1, 2, 130);
    offscreenGraphics.setColor(4218548);
    offscreenGraphics.fillRect(drawX + 116 + 9, drawY + 1, 2, 130);
    offscreenGraphics.setColor(995471);
    offscreenGraphics.fillRect(drawX + 116 + 7, drawY + 1, 2, 130);
    drawX += 6;
    drawFrameBox(offscreenGraphics, drawX, drawY, 116, 6);
    graphics.drawImage(offscreen, 0, 0, 20);
    // a small crop of the scene is enlarged into the framed screen
    pixmapGraphics.drawImage(offscreen, -93, -151, 20);
    // scaleImage stretches the 38x34 crop to 116x104, about three times its size.
    graphics.drawImage(scaleImage(pixmap, 116, 104), drawX, drawY + 6, 20);
    fontTinted.drawString(graphics, new StringBuffer().append("-= ").append(tableRows[0][0]).append(" =-").toString(), 88, drawY + 8, 17);
    fontTinted.drawString(graphics, tableRows[0][1], drawX + 2, drawY + 104 - 6, 20);
    fontTinted.drawString(graphics, tableRows[0][2], drawX + 116 - fontTinted.stringWidth(tableRows[0][2]) - 2, drawY + 104 - 6, 20);
    // screenOverlay is tiled four times down the enlarged area.
    for (int i = 0; i < 4; i++)
      graphics.drawImage(screenOverlay, drawX, drawY + 6 + i * screenOverlay.getHeight(), 20);
    drawPanel(graphics, drawX, drawY + 104 + 6, 116, 22);
    drawFooter(graphics, text(32), "");
  }

  /**
   * Draws the backdrop and then the map around the camera.
   */
  private static final void drawCourseView(Graphics graphics)
  {
    drawBackdrop(graphics);
    // Width 188 rather than 176 so the tile crossing the right edge is also drawn.
    drawMap(graphics, cameraX, cameraY, 188, 208, terrainMap);
  }

  /**
   * Draws the golfer unless the overlay is hidden. While the ball is in play it shows the body
   * frame. Once the ball is holed (status 3) or the stroke cap is hit (state 35), it shows a face
   * frame.
   */
  private static final void drawClipped2(Graphics graphics)
  {
    if (!hideOverlay)
    {
      if (golfBall.status != 3 && state != 35)
      {
        drawClipped(graphics, playerBodies[playerList[currentPlayer].skin], animIndex, golfBall.spriteX - cameraX - spriteOffsets[animIndex * 2], golfBall.spriteY - cameraY - spriteOffsets[animIndex * 2 + 1], 23, 58);
      }
      else
      {
        // After ten frames blinkCounter stays at 11 and the face holds frame 1, which also freezes
        // the jitter.
        if (blinkCounter > 10)
          animIndex = 1;
        else
          blinkCounter++;
        // At or under par the face uses frames 0 and 1. Over par it uses frames 2 and 3 and shakes
        // by one pixel from blinkCounter % 2.
        if (playerList[currentPlayer].strokes[hole - 1] <= parByHole[hole - 1])
          drawClipped(graphics, playerFaces[playerList[currentPlayer].skin], animIndex, golfBall.spriteX - cameraX - 20, golfBall.spriteY - cameraY - 59, 41, 62);
        else
          drawClipped(graphics, playerFaces[playerList[currentPlayer].skin], animIndex + 2, golfBall.spriteX + blinkCounter % 2 - cameraX - 20, golfBall.spriteY - cameraY - 59, 41, 62);
      }
    }
  }

  /**
   * Draws one frame of a vertical strip of frames, each h pixels high, by clipping to w by h and
   * shifting the strip up by frame * h. It draws nothing when the box is entirely off screen.
   */
  private static final void drawClipped(Graphics graphics, Image image, int frame, int x, int y, int w, int h)
  {
    if (x + w >= 0 && x <= 176 && y + h >= 0 && y <= 208)
    {
      graphics.setClip(x, y, w, h);
      graphics.drawImage(image, x, y - frame * h, 20);
      graphics.setClip(0, 0, 176, 208);
    }
  }

  /**
   * Drawing order sets the layering: belts, then objects, effect markers, the ball, the golfer,
   * the aim control, the status bar, and last the bottom buttons. The aim control is skipped once
   * the stroke cap is reached.
   */
  private static final void drawGameScene(Graphics graphics, boolean showAim, boolean showBall)
  {
    drawBelts(graphics);
    drawTerrainTiles(graphics);
    drawAimMarker(graphics);
    if (showBall)
      golfBall.paint(graphics);
    if (state == 7)
      drawAimBall(graphics);
    drawClipped2(graphics);
    if (showAim && !isHoleLimit())
      ballControl.paint(graphics);
    drawHud(graphics);
    drawShotHint(graphics);
  }

  /**
   * Draws one page of the course objects help, chosen by subIndex (0 to 3), with small live demos.
   * drawY is fixed at 19 as the demo row.
   */
  private static final void drawObjectsHelp(Graphics graphics)
  {
    drawY = 19;
    switch (subIndex)
    {
    case 0:
      if (optionSprites == null)
      {
        drawX = 52;
        optionSprites = new CourseObject[4];
        optionSprites[0] = new CourseObject(2, drawX, drawY - 6, 0, 0);
        optionSprites[0].frames = new byte[] { 2, 3 };
        optionSprites[1] = new CourseObject(6, drawX + 36, drawY, 0, 0);
        optionSprites[1].frames = new byte[] { 10, 11, 12 };
        optionSprites[2] = new CourseObject(6, drawX + 48, drawY, 0, 0);
        optionSprites[2].frames = new byte[] { 10, 11, 12 };
        optionSprites[3] = new CourseObject(6, drawX + 60, drawY, 0, 0);
        optionSprites[3].frames = new byte[] { 10, 11, 12 };
        sequenceFrames = new int[] { 10, 20, 21, 22, 37 };
        sequenceImage = Image.createImage(36, 12);
        sequenceImage.getGraphics().drawImage(backdropImage, 0, -drawY, 20);
      }
      // sequenceTimer counts every frame, and sequenceFrames says when each step begins. At 10 it
      // moves to step 1, at 20 to step 2, at 21 to step 3, at 22 to step 4, and at 37 everything
      // restarts at step 0.
      if (sequenceTimer++ == sequenceFrames[sequenceIndex])
      {
        if (sequenceIndex == sequenceFrames.length - 1)
        {
          sequenceIndex = 0;
          sequenceTimer = 0;
          optionSprites[1].restart(false);
          optionSprites[2].restart(false);
          optionSprites[3].restart(false);
        }
        else
        {
          sequenceIndex++;
        }
      }
      // Steps 0 and 1 switch the first sprite on and then off. Steps 2 and 3 show frames 1 and 2
      // of the other three. Step 4 holds.
      if (sequenceIndex <= 1)
      {
        optionSprites[0].switchedOn = sequenceIndex == 0;
      }
      else if (sequenceIndex != 4)
      {
        optionSprites[1].frame = sequenceIndex - 1;
        optionSprites[2].frame = sequenceIndex - 1;
        optionSprites[3].frame = sequenceIndex - 1;
      }
      if (!menuDrawn)
        drawHeader(graphics, 8);
      // The header is drawn only once, so a saved strip of backdrop is drawn first to erase the
      // previous sprite frames.
      graphics.drawImage(sequenceImage, 88, optionSprites[1].y, 20);
      for (int i = 0; i < optionSprites.length; i++)
      {
        currentObject = optionSprites[i];
        graphics.drawImage(spriteImages[currentObject.getImageIndex()], currentObject.x, currentObject.y, 20);
      }
      break;
    case 1:
      drawHeader(graphics, 10);
      if (helpObject == null)
      {
        helpObject = new CourseObject(8, 0, 0, 0, 0);
        helpObject.frames = new byte[] {};
        helpObject.animating = true;
      }
      else if (helpObject.isAnimationDone())
      {
        // The demo object loops by restarting whenever its animation finishes.
        helpObject.restart(true);
      }
      graphics.drawImage(spriteImages[helpObject.getImageIndex()], 88, drawY, 17);
      break;
    case 2:
      drawHeader(graphics, 12);
      if (progressSprite == null)
      {
        drawY -= 3;
        progressSprite = new ConveyorBelt(0, 63, drawY, 113, drawY, 113, drawY + 14, 2);
      }
      // The belt paints relative to the camera, so the camera is zeroed to place it at fixed
      // screen coordinates.
      cameraY = 0;
      cameraX = 0;
      progressSprite.paint(graphics);
      break;
    case 3:
      drawHeader(graphics, 14);
      drawX = 64;
      for (int i = 0; i < 4; i++)
      {
        graphics.drawImage(tileImages[2], drawX + i * 12, drawY, 20);
        graphics.drawImage(spriteImages[30], drawX + i * 12, drawY, 20);
      }
      if (effectFrame < 3)
      {
        graphics.drawImage(spriteImages[27 + effectFrame], 88 + swingOffset, drawY, 17);
        effectFrame++;
        break;
      }
      // After three effect frames, the effect moves to the other side.
      swingOffset *= -1;
      effectFrame = 0;
      break;
    default:
      break;
    }
  }

  /**
   * Draws the static part of a help page once: title text(74 + page), body text(75 + page), page
   * arrows and footer. menuDrawn keeps later frames from redrawing it.
   */
  private static final void drawHeader(Graphics graphics, int page)
  {
    if (menuDrawn)
      return;
    drawBackdrop(graphics);
    int top = 16;
    drawTitleBar(graphics, text(74 + page), false);
    // Body text fits 166 pixels wide and 208 - 16 - 28 - 2 = 162 high, below the title and page
    // arrows.
    textBoxTinted.setText(text(74 + page + 1), 166, 208 - top - 28 - 2, 17);
    textBoxTinted.paint(graphics, 88, top + 14 + 4);
    graphics.drawImage(uiImages[0], 5, top + 1, 20);
    graphics.drawImage(uiImages[1], 158, top + 1, 20);
    drawMenuArrows(graphics, textBoxTinted);
    drawFooter(graphics, "", text(2));
    menuDrawn = true;
  }

  /**
   * Draws help page subIndex from table 2: title at 6 + 2*subIndex, body at the next id. Like
   * drawHeader, it is drawn once until menuDrawn is cleared.
   */
  private static final void drawHelpPage(Graphics graphics)
  {
    if (menuDrawn)
      return;
    drawBackdrop(graphics);
    drawTitleBar(graphics, textFrom(6 + subIndex * 2, 2), false);
    graphics.drawImage(uiImages[0], 2, 0, 20);
    graphics.drawImage(uiImages[1], 161, 0, 20);
    textBoxTinted.setText(textFrom(6 + subIndex * 2 + 1, 2), 166, 178, 17);
    textBoxTinted.paint(graphics, 88, 16);
    drawMenuArrows(graphics, textBoxTinted);
    drawFooter(graphics, "", text(2));
    menuDrawn = true;
  }

  /**
   * When the text can scroll both ways, the two arrows sit 6 pixels either side of centre.
   * Otherwise the single arrow is centred.
   */
  private static final void drawMenuArrows(Graphics graphics, TextBox box)
  {
    boolean both = box.canScrollUp() && box.canScrollDown();
    if (box.canScrollUp())
      graphics.drawImage(uiImages[2], 88 - (both ? 6 : 0), 194, 17);
    if (box.canScrollDown())
      graphics.drawImage(uiImages[3], 88 + (both ? 6 : 0), 194, 17);
  }

  /**
   * Draws controls help page subIndex (0 to 3). Title and body come from text 74 + 2*subIndex and
   * the next id, with a keypad diagram between them.
   */
  private static final void drawControlsHelp(Graphics graphics)
  {
    drawBackdrop(graphics);
    drawY = 16;
    // menuBottomY = 16 + 56 + 4 = 76 leaves room for the keypad. The body text gets 195 - 76 = 119
    // pixels.
    menuBottomY = drawY + 56 + 4;
    drawX = 67;
    switch (subIndex)
    {
    case 0:
      textBoxTinted.setText(text(75), 166, 195 - menuBottomY, 17);
      break;
    case 1:
      textBoxTinted.setText(text(77), 166, 195 - menuBottomY, 17);
      break;
    case 2:
      textBoxTinted.setText(text(79), 166, 195 - menuBottomY, 17);
      break;
    case 3:
      textBoxTinted.setText(text(81), 166, 195 - menuBottomY, 17);
      break;
    default:
      break;
    }
    textBoxTinted.paint(graphics, 88, menuBottomY);
    switch (subIndex)
    {
    case 0:
      drawTitleBar(graphics, text(74), false);
      drawKeypad(graphics, drawX, drawY + 1, new byte[] {});
      break;
    case 1:
      drawTitleBar(graphics, text(76), false);
      drawKeypad(graphics, drawX, drawY + 1, new byte[] {});
      break;
    case 2:
      drawTitleBar(graphics, text(78), false);
      drawKeypad(graphics, drawX, drawY + 1, new byte[] {});
      break;
    case 3:
      drawTitleBar(graphics, text(80), false);
      drawKeypad(graphics, drawX, drawY + 1, new byte[] {});
      break;
    default:
      break;
    }
    graphics.drawImage(uiImages[0], 5, drawY + 14, 20);
    graphics.drawImage(uiImages[1], 158, drawY + 14, 20);
    drawMenuArrows(graphics, textBoxTinted);
    drawFooter(graphics, "", text(2));
  }

  /**
   * Draws the result rows as a three-column table of name, total and score. The saved board shows
   * five rows and highlights pageIndex. A final result shows four rows with trophy icons.
   */
  private static final void drawLeaderboard(Graphics graphics, boolean finalResult)
  {
    drawBackdrop(graphics);
    if (finalResult)
      drawTitleBar(graphics, text(55), false);
    else
      drawTitleBar(graphics, splitField(text(67), 0), true);
    int rows = finalResult ? 4 : 5;
    columnWidth = fontPlain.stringWidth("MMMM") + 4;
    rowHeight = fontPlain.height + 4;
    textW = columnWidth + 54 + 20 + 6;
    // Height is rows of rowHeight with 2-pixel gaps, plus 20 of frame.
    textH = rows * rowHeight + 20 + 2 * (rows - 1);
    drawX = 88 - textW / 2;
    drawY = 104 - textH / 2;
    graphics.setColor(0);
    graphics.fillRect(drawX, drawY, textW, textH);
    graphics.setColor(1203968);
    graphics.fillRect(drawX + 3, drawY + textH + 3, textW - 6, 12);
    drawGauge(graphics, drawX + 10, drawX + 20, drawX + textW - 6 - 10, drawX + textW - 6 - 20, drawY + textH - 1);
    drawBevelBox(graphics, drawX, drawY, textW, textH, 16748647, 12464896, 15613696);
    drawX += 11;
    drawY += 11;
    int tableH = rowHeight * rows + (rows + 1);
    drawOutlinedRect(graphics, drawX, drawY, textW - 20 - 2, tableH, 16748647, 12464896);
    graphics.setColor(0);
    graphics.fillRect(drawX++, drawY++, textW - 20 - 2, tableH);
    if (finalResult)
    {
      graphics.drawImage(iconImages[4], drawX - 10 - 1, drawY + 1, 20);
      graphics.drawImage(iconImages[4], drawX + textW - 3 - 20, drawY + 1, 20);
    }
    byteIndex = 0;
    for (int row = 0; row < rows; row++)
    {
      int x = drawX;
      int y = drawY + row + row * rowHeight;
      graphics.setColor(16777215);
      if (!finalResult && row == pageIndex)
        graphics.setColor(16442655);
      graphics.fillRect(drawX, y, columnWidth, rowHeight);
      drawFont(fontPlain, graphics, tableRows[row][0], drawX + 2, y + 2, 20);
      x += columnWidth + 1;
      graphics.fillRect(x, y, 27, rowHeight);
      // 999 is the total buildTable uses for an empty row, and it is shown as dashes.
      drawFont(fontPlain, graphics, tableRows[row][1].equals("999") ? "---" : tableRows[row][1], x + 2, y + 2, 20);
      byteIndex++;
      x += 28;
      graphics.fillRect(x, y, 27, rowHeight);
      drawFont(fontPlain, graphics, tableRows[row][2], x + 2, y + 2, 20);
    }
    if (finalResult)
      drawFooter(graphics, text(32), "");
    else
      drawFooter(graphics, text(15), text(2));
  }

  /**
   * Draws the hole thumbnail centred on the given point. While browsing (tournament or state 6) it
   * adds page arrows, and in a playoff on the info screen it adds the player line. It also draws
   * the ball marker, and in state 6 the camera's view rectangle.
   */
  private static final void drawCoursePreview(Graphics graphics, int centerX, int centerY)
  {
    textW = holeImage.getWidth();
    textH = holeImage.getHeight();
    int left = centerX - textW / 2;
    int top = centerY - textH / 2;
    graphics.setColor(16442655);
    graphics.fillRect(left - 2, top - 2, textW + 4, textH + 4);
    if (tournament || state == 6)
    {
      graphics.drawImage(uiImages[0], left - 13 - 4, 104, 6);
      graphics.drawImage(uiImages[1], left + textW + 4, 104, 6);
      if (state == 6)
      {
        graphics.drawImage(uiImages[2], 88, top - 13 - 4, 17);
        graphics.drawImage(uiImages[3], 88, top + textH + 4, 17);
      }
    }
    graphics.drawImage(holeImage, left, top, 20);
    if (playoff && state == 15)
      fontPlain.drawString(graphics, new StringBuffer().append(playerList[currentPlayer].getName()).append(currentPlayer == 0 ? new StringBuffer().append(" ").append(text(41)).toString() : new StringBuffer().append(" (").append(bestRoundScore).append(" ").append(text(42)).append(")").toString()).toString(), 88, top + holeImage.getHeight() + 7, 17);
    // The ball marker position is cached until ballTargetX is reset to -1. Lift is subtracted so
    // the marker follows a raised ball.
    if (ballTargetX == -1)
    {
      ballTargetX = left + golfBall.getX() / 3;
      ballTargetY = top + (golfBall.getY() - golfBall.getLift()) / 3;
    }
    graphics.drawImage(iconImages[5], ballTargetX, ballTargetY, 36);
    // The camera rectangle on the thumbnail is 58x61, about the 176x186 view divided by three.
    int viewX = left + cameraX / 3;
    int viewY = top + cameraY / 3;
    if (state == 6)
    {
      graphics.setColor(6326781);
      graphics.drawRect(viewX, viewY, 58, 61);
    }
  }

  /**
   * Hole info screen: hole number and name (table 1, entry hole - 1), thumbnail, and par and best
   * score except in a playoff. A tournament adds back, and the remote-turn mode hides the footer.
   */
  private static final void drawHoleInfo(Graphics graphics)
  {
    drawBackdrop(graphics);
    drawTitleBar(graphics, new StringBuffer().append(text(4)).append(" ").append(hole).toString(), false);
    drawX = 88;
    fontTinted.drawString(graphics, textFrom(hole - 1, 1), drawX, 19, 17);
    drawX = 88;
    drawY = 104;
    drawCoursePreview(graphics, drawX, drawY);
    byte best = bestScores[courseIndex][hole - 1];
    if (!playoff)
    {
      fontTinted.drawString(graphics, new StringBuffer().append(text(62)).append(" ").append(parByHole[hole - 1]).toString(), drawX, 178, 17);
      fontTinted.drawString(graphics, new StringBuffer().append(text(38)).append(" ").append(best).toString(), drawX, 193, 17);
    }
    if (tournament)
      drawFooter(graphics, text(1), text(2));
    else if (gameMode != 4)
      drawFooter(graphics, text(1), "");
  }

  /**
   * Draws a 14-pixel key cap with its label centred. The checked state uses the same colour as the
   * menu cursor.
   */
  private static final void drawCheckbox(Graphics graphics, String label, int x, int y, boolean checked)
  {
    graphics.setColor(16777215);
    graphics.fillRect(x, y, 14, 14);
    graphics.setColor(5723991);
    graphics.fillRect(x + 1, y + 1, 13, 13);
    if (checked)
      graphics.setColor(16442655);
    else
      graphics.setColor(11579568);
    graphics.fillRect(x + 1, y + 1, 12, 12);
    drawFont(fontPlain, graphics, label, x + 7, y + 7, 3);
  }

  /**
   * Draws a phone keypad: 1 to 9 in a 3x3 grid of 14-pixel cells, with 0 below the middle column
   * at y + 42. highlighted needs at least ten entries: index key - 1 for keys 1 to 9 and index 9
   * for key 0.
   */
  private static final void drawKeypad(Graphics graphics, int x, int y, byte[] highlighted)
  {
    for (int row = 0; row < 3; row++)
    {
      for (int col = 0; col < 3; col++)
      {
        int key = col + 1 + row * 3;
        drawCheckbox(graphics, String.valueOf(key), x + col * 14, y + row * 14, highlighted[key - 1] == 1);
      }
    }
    drawCheckbox(graphics, String.valueOf(0), x + 14, y + 42, highlighted[9] == 1);
  }

  /**
   * Draws two tall posts at x1 and x3 and two short stubs at x2 and x4, each 6 pixels wide, under
   * the leaderboard box.
   */
  private static final void drawGauge(Graphics graphics, int x1, int x2, int x3, int x4, int y)
  {
    graphics.setColor(0);
    graphics.fillRect(x1, y, 6, 16);
    graphics.fillRect(x2, y, 6, 5);
    graphics.fillRect(x3, y, 6, 16);
    graphics.fillRect(x4, y, 6, 5);
    graphics.setColor(11179264);
    graphics.fillRect(x1 + 1, y + 1, 4, 14);
    graphics.fillRect(x2 + 1, y + 1, 4, 3);
    graphics.fillRect(x3 + 1, y + 1, 4, 14);
    graphics.fillRect(x4 + 1, y + 1, 4, 3);
    graphics.setColor(16442655);
    graphics.fillRect(x1 + 2, y + 2, 2, 13);
    graphics.fillRect(x3 + 2, y + 2, 2, 13);
  }

  /**
   * Draws the rows of a menu box in order. The row at menuCursor uses the cursor colour.
   */
  private static final void drawMenuList(Graphics graphics, String[] items, int x, int y, int w, int h, int rowH)
  {
    graphics.setColor(0);
    graphics.fillRect(x, y, w, h);
    x++;
    y++;
    for (int i = 0; i < items.length; i++)
    {
      rowText = items[i];
      if (menuId == 0 && i == 2 || menuId == 6 && i == 1 || menuId == 7 && i == 0 || menuId == 8 && i == 0)
        rowText = new StringBuffer().append(rowText).append(" ").append(soundOn ? text(7) : text(8)).toString();
      if (i == menuCursor)
        graphics.setColor(16442655);
      else
        graphics.setColor(16777215);
      // Row i starts at y + i*(rowH + 1), leaving a 1-pixel gap. The sound row gets the label for
      // the current setting.
      graphics.fillRect(x, y + i + i * rowH, w - 2, rowH);
      fontPlain.drawString(graphics, rowText, x + w / 2, y + i + i * rowH + 1, 17);
    }
  }

  /**
   * Redraws the screen the message came from (player setup, player card or code entry) with the
   * footer turned off, then draws the message box over it.
   */
  private static final void drawTextOverlay(Graphics graphics, String message)
  {
    bottomBarEnabled = false;
    switch (returnState)
    {
    case 13:
      drawTeeMenu(graphics);
      break;
    case 14:
      drawPlayerCard(graphics);
      break;
    case 37:
      drawPinEntry(graphics);
      break;
    default:
      break;
    }
    bottomBarEnabled = true;
    drawTextBox(graphics, message, -1);
  }

  /**
   * Wraps message into a box centred across the screen, vertically centred when top is -1 or
   * placed at top otherwise. Text wider than the screen is wrapped to 166 pixels.
   */
  private static final void drawTextBox(Graphics graphics, String message, int top)
  {
    textW = fontPlain.stringWidth(message);
    if (textW > 176)
      textW = 166;
    textH = 198;
    textBoxPlain.setText(message, textW, textH, 17);
    // The real height comes from the wrapped text box plus 2.
    textH = textBoxPlain.height + 2;
    drawX = 88 - textW / 2;
    if (top == -1)
      drawY = 104 - textH / 2;
    else
      drawY = top;
    graphics.setColor(0);
    graphics.fillRect(drawX - 1, drawY - 1, textW + 2, textH + 2);
    graphics.setColor(15841328);
    graphics.fillRect(drawX, drawY, textW, textH);
    textBoxPlain.paint(graphics, 88, drawY + 2);
  }

  private static final void drawTitledMenu(Graphics graphics, String message, boolean withFooter)
  {
    drawMenuTitle(graphics, withFooter);
    drawTextOverlay(graphics, message);
  }

  /**
   * For each object, redraws the map cell under it and then its current frame, so old frames are
   * wiped without a full redraw. Clipping keeps objects out of the bottom bar.
   */
  private static final void drawTerrainTiles(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 186);
    for (int i = 0; i < holeObjects.length; i++)
    {
      currentObject = holeObjects[i];
      drawMapCell(graphics, currentObject.x / 12, currentObject.y / 12);
      graphics.drawImage(spriteImages[currentObject.getImageIndex()], currentObject.x - cameraX, currentObject.y - cameraY, 20);
    }
    graphics.setClip(0, 0, 176, 208);
  }

  /**
   * Redraws the map over the bounding box between the ball and the tip of the current aim step,
   * padded by one tile, to wipe the old arrow. With the ball at x 100 and dx -30, x runs from 70
   * to 100, width 30 + 12.
   */
  public static final void drawAimArea(Graphics graphics)
  {
    cursorStep = ballControl.directions[ballControl.arrowDirection];
    dirtyX0 = golfBall.getX();
    dirtyY0 = golfBall.getY() - golfBall.getLift();
    if (cursorStep.dx < 0)
    {
      dirtyX1 = dirtyX0;
      dirtyX0 = dirtyX1 + cursorStep.dx;
    }
    else
    {
      dirtyX1 = dirtyX0 + cursorStep.dx;
    }
    if (cursorStep.dy < 0)
    {
      dirtyY1 = dirtyY0;
      dirtyY0 = dirtyY1 + cursorStep.dy;
    }
    else
    {
      dirtyY1 = dirtyY0 + cursorStep.dy;
    }
    drawMap(graphics, dirtyX0, dirtyY0, dirtyX1 - dirtyX0 + 12, dirtyY1 - dirtyY0 + 12, terrainMap);
  }

  /**
   * Repaints the up to four cells the ball (±3 pixels around ballScreenX/Y) can overlap, wiping
   * its last position.
   */
  public static final void drawBallCorners(Graphics graphics)
  {
    drawMapCell(graphics, (ballScreenX - 3) / 12, (ballScreenY - 3) / 12);
    drawMapCell(graphics, (ballScreenX + 3) / 12, (ballScreenY - 3) / 12);
    drawMapCell(graphics, (ballScreenX - 3) / 12, (ballScreenY + 3) / 12);
    drawMapCell(graphics, (ballScreenX + 3) / 12, (ballScreenY + 3) / 12);
  }

  /**
   * Repaints the map under the golfer only when the frame changed or the finish face is showing.
   * The area is 35x70 around a body frame, or a wider 65x86 around the face. prevAnimIndex then
   * records the frame that was drawn.
   */
  public static final void restoreGolferArea(Graphics graphics)
  {
    if (animIndex != prevAnimIndex || state == 7 || state == 35)
    {
      if (state != 7 && state != 35)
        drawMap(graphics, golfBall.spriteX - spriteOffsets[prevAnimIndex * 2], golfBall.spriteY - spriteOffsets[prevAnimIndex * 2 + 1], 35, 70, terrainMap);
      else
        drawMap(graphics, golfBall.spriteX - 20 - 12, golfBall.spriteY - 59 - 12, 65, 86, terrainMap);
      prevAnimIndex = animIndex;
    }
  }

  /**
   * Player card for selectedPlayer with three focus rows. The type row appears only in local play,
   * the skin row shows an animated figure, and the name row shows four letter cells. The footer
   * and hints change while a name is being edited.
   */
  private static final void drawPlayerCard(Graphics graphics)
  {
    drawBackdrop(graphics);
    drawTitleBar(graphics, text(24), false);
    drawX = 52;
    drawY = 39;
    graphics.setColor(1203968);
    graphics.fillRect(drawX + 3, drawY + 3, 72, 133);
    graphics.setColor(11579568);
    graphics.fillRect(drawX, drawY, 72, 133);
    graphics.setColor(5723991);
    graphics.fillRect(drawX + 1, drawY + 1, 71, 132);
    graphics.setColor(16777215);
    graphics.fillRect(drawX + 1, drawY + 1, 70, 131);
    drawX += 3;
    drawY += 3;
    if (gameMode == 0)
    {
      graphics.setColor(5723991);
      graphics.fillRect(drawX, drawY, 66, 24);
      graphics.setColor(focusRow == 0 ? 16442655 : 13816530);
      graphics.fillRect(drawX + 1, drawY + 1, 64, 22);
      if (focusRow == 0)
      {
        graphics.drawImage(uiImages[0], 40, drawY + 12, 3);
        graphics.drawImage(uiImages[1], 136, drawY + 12, 3);
      }
    }
    drawFont(fontPlain, graphics, text(selectedPlayer.type + 19), drawX + 33, drawY + 12, 3);
    drawY += 26;
    graphics.setColor(5723991);
    graphics.fillRect(drawX, drawY, 66, 75);
    graphics.setColor(focusRow == 1 ? 16442655 : 13816530);
    graphics.fillRect(drawX + 1, drawY + 1, 64, 73);
    if (selectedPlayer.skin >= 0)
    {
      // spriteTicks makes the walk cycle advance every second frame through frames 0 to 7.
      if (spriteTicks++ == 1)
      {
        spriteTicks = 0;
        if (spriteFrame == 7)
          spriteFrame = 0;
        else
          spriteFrame++;
      }
      drawClipped(graphics, playerBodies[selectedPlayer.skin], spriteFrame, 77, 75 + bobOffset, 23, 58);
    }
    else
    {
      graphics.drawImage(emptyBallImage, 77, 75 + bobOffset, 20);
    }
    if (focusRow == 1)
    {
      graphics.drawImage(uiImages[0], 40, drawY + 29, 3);
      graphics.drawImage(uiImages[1], 136, drawY + 29, 3);
    }
    drawY += 77;
    graphics.setColor(5723991);
    graphics.fillRect(drawX, drawY, 66, 24);
    graphics.setColor(focusRow == 2 ? 16442655 : 13816530);
    graphics.fillRect(drawX + 1, drawY + 1, 64, 22);
    int cell = 14;
    // Four 14-pixel letter cells are centred on 88, so the first centre is at 88 - 28 + 7 = 67.
    int startX = 88 - 4 * cell / 2 + cell / 2;
    for (int k = 0; k < 4; k++)
    {
      if (k == selectedPlayer.letterCursor && focusRow == 2 && editing)
      {
        graphics.setColor(0);
        graphics.fillRect(startX + k * cell - cell / 2, drawY + 12 - 6 - 1, 14, 14);
        graphics.setColor(15841328);
        graphics.fillRect(startX + k * cell - cell / 2 + 1, drawY + 12 - 6, 12, 12);
      }
      // An empty slot shows the placeholder name from text(19) one character at a time.
      if (playerList[currentPlayer].type != 0)
        drawFont(fontPlain, graphics, playerList[currentPlayer].getName().substring(k, k + 1), startX + k * cell, drawY + 12, 3);
      else
        drawFont(fontPlain, graphics, text(19).substring(k, k + 1), startX + k * cell, drawY + 12, 3);
    }
    if (focusRow == 2 && editing)
    {
      graphics.drawImage(uiImages[0], 40, drawY + 12 + 3, 3);
      graphics.drawImage(uiImages[1], 136, drawY + 12 + 3, 3);
    }
    if (editing)
    {
      drawY = 183;
      drawX = 101;
      fontTinted.drawString(graphics, text(48), drawX, drawY, 3);
      drawX -= fontTinted.stringWidth(text(48)) / 2 + 26;
      graphics.drawImage(uiImages[2], drawX, drawY, 3);
      graphics.drawImage(uiImages[3], drawX + 13, drawY, 3);
      drawFooter(graphics, text(26), "");
    }
    else
    {
      graphics.drawImage(uiImages[2], 88, 25, 17);
      graphics.drawImage(uiImages[3], 88, 175, 17);
      drawFooter(graphics, focusRow == 2 ? text(25) : "", text(26));
    }
  }

  /**
   * Draws one setup slot with its figure, type icon and name. The slot matching currentPlayer gets
   * a highlight frame, the others a shadow. Empty slots show a blank figure, a "?" and the
   * placeholder name.
   */
  private static final void drawPlayerSlot(Graphics graphics, int x, int y, int slot)
  {
    if (slot == currentPlayer)
    {
      graphics.setColor(16442655);
      graphics.fillRect(x - 2, y - 2, 53, 75);
    }
    else
    {
      graphics.setColor(1203968);
      graphics.fillRect(x + 3, y + 3, 49, 71);
    }
    graphics.setColor(16777215);
    graphics.fillRect(x, y, 49, 61);
    graphics.setColor(13816530);
    graphics.fillRect(x, y + 71 - 10, 49, 10);
    if (playerList[slot].type == 0)
      graphics.drawImage(emptyBallImage, x + 24 - 11, y + bobOffset, 20);
    else
      drawClipped(graphics, playerBodies[playerList[slot].skin], 7, x + 24 - 11, y + bobOffset, 23, 58);
    int iconX = x + 49 - 10 - 1;
    graphics.setColor(11579568);
    graphics.fillRect(iconX, y + 1, 10, 10);
    if (playerList[slot].type == 0)
      fontDigits.drawString(graphics, "?", iconX + 5, y + 5, 3);
    else
      graphics.drawImage(iconImages[playerList[slot].type - 1], iconX, y + 1, 20);
    String name = text(19);
    if (playerList[slot].type != 0)
      name = playerList[slot].getName();
    drawFont(fontDigits, graphics, name, x + 24, y + 71 - 10, 17);
  }

  /**
   * Draws a 5-pixel bar at the bottom whose filled width is loadProgress percent of 176.
   */
  private static final void drawProgressBar(Graphics graphics)
  {
    graphics.setColor(10799860);
    graphics.fillRect(0, 203, 176, 5);
    graphics.setColor(2452665);
    graphics.fillRect(0, 203, FixedPoint.toInt(FixedPoint.mul(PROGRESS_FULL, FixedPoint.toFixed(loadProgress))), 5);
  }

  /**
   * Code entry screen: instructions, then nine digit cells 12 pixels apart, with a box around the
   * one at pinIndex.
   */
  private static final void drawPinEntry(Graphics graphics)
  {
    drawBackdrop(graphics);
    drawTitleBar(graphics, text(43), false);
    drawY = 19;
    textBoxTinted.setText(text(45), 166, 208, 17);
    textBoxTinted.paint(graphics, 88, drawY);
    textW = 120;
    drawX = 88 - textW / 2;
    drawY += textBoxTinted.height;
    drawY += 2;
    graphics.setColor(5723991);
    graphics.fillRect(drawX, drawY, textW, 26);
    drawY++;
    graphics.setColor(16442655);
    graphics.fillRect(drawX + 1, drawY, textW - 2, 24);
    for (int k = 0; k < 9; k++)
    {
      if (k == pinIndex)
      {
        graphics.setColor(0);
        graphics.fillRect(drawX + 5 + k * 12, drawY + 12 - 7, 14, 14);
        graphics.setColor(15841328);
        graphics.fillRect(drawX + 5 + 1 + k * 12, drawY + 12 - 6, 12, 12);
      }
      drawFont(fontPlain, graphics, String.valueOf(pinDigits[k]), drawX + 10 + 2 + k * 12, drawY + 12, 3);
    }
    drawFooter(graphics, text(44), text(2));
  }

  /**
   * Renumbers default names in slot order. Every name starting with the human prefix and having a
   * digit 1 to 4 at position 3 is renumbered, and the same for the computer prefix. For example,
   * humans in slots 0 and 2 named 3 and 1 become 1 and 2.
   */
  private static final void renumberPlayers()
  {
    int aiCount = 0;
    int humanCount = 0;
    for (int m = 0; m < 4; m++)
    {
      String name = playerList[m].getName();
      char digit = name.charAt(3);
      if (name.startsWith(text(17)) && digit >= '1' && digit <= '4')
        playerList[m].setName(new StringBuffer().append(text(17)).append(++humanCount).toString());
      else if (name.startsWith(text(18)) && digit >= '1' && digit <= '4')
        playerList[m].setName(new StringBuffer().append(text(18)).append(++aiCount).toString());
    }
  }

  /**
   * Gives the current slot a default name for its new type. It marks which numbers other slots of
   * the same kind already use, takes the lowest free one and then renumbers everyone. Type 0 gets
   * the placeholder name.
   */
  public static final void assignPlayerName(int type)
  {
    usedSlots = new byte[4];
    for (int i = 0; i < 4; i++)
    {
      if (i != currentPlayer)
      {
        String name = playerList[i].getName();
        if (type == 1 && name.startsWith(text(17)) || type > 1 && name.startsWith(text(18)))
        {
          try
          {
            usedSlots[Integer.parseInt(name.substring(3, 4)) - 1] = 1;
          }
          catch (Exception e)
          {
          }
        }
      }
    }
    // 9 is the fallback when all four numbers are taken.
    int slot = 9;
    for (int i = 0; i < 4; i++)
    {
      if (usedSlots[i] == 0)
      {
        slot = i + 1;
        break;
      }
    }
    if (type == 0)
      playerList[currentPlayer].setName(text(19));
    else if (type == 1)
      playerList[currentPlayer].setName(new StringBuffer().append(text(17)).append(slot).toString());
    else
      playerList[currentPlayer].setName(new StringBuffer().append(text(18)).append(slot).toString());
    renumberPlayers();
  }

  /**
   * Setup screen: a 2x2 grid of slots in local play, or one slot otherwise, plus a start button on
   * the right. The start button is highlighted when currentPlayer is -1, and the footer then
   * changes from edit to start.
   */
  private static final void drawTeeMenu(Graphics graphics)
  {
    drawY = 14;
    drawBackdrop(graphics);
    drawTitleBar(graphics, text(29), false);
    drawX = 59;
    if (gameMode == 0)
    {
      drawPlayerSlot(graphics, 5, drawY + 3, 0);
      drawPlayerSlot(graphics, drawX, drawY + 3, 1);
      drawPlayerSlot(graphics, 5, drawY + 71 + 8, 2);
      drawPlayerSlot(graphics, drawX, drawY + 71 + 8, 3);
    }
    else
    {
      drawPlayerSlot(graphics, 10, drawY + 3, 0);
    }
    drawX = 171 - selectedImage.getWidth() / 2;
    drawY = 104;
    graphics.drawImage(selectedImage, drawX, drawY, 3);
    if (currentPlayer == -1)
      graphics.drawImage(selectedOverlay, drawX, drawY, 3);
    drawFont(fontPlain, graphics, text(31), drawX, drawY, 3);
    if (currentPlayer == -1)
      drawFooter(graphics, text(1), text(2));
    else
      drawFooter(graphics, text(24), text(2));
  }

  /**
   * Builds the replay menu text: a title from text(67), then one '|'-ended row per slot. A row
   * shows the four stored letters and the hole, or a dash entry for an empty slot. A slot counts
   * as used when its second byte is non-zero, the same test loadHoleRecord applies.
   */
  private static final String buildStats()
  {
    String rows = "";
    for (int i = 0; i < 5; i++)
    {
      String entry = "";
      byteIndex = i * 27 + 1;
      if (holeRecords[courseIndex][byteIndex] != 0)
      {
        // From offset 1, adding 22 reaches offset 23, where the letters are. byteIndex - 3 is
        // offset 20, the hole number.
        byteIndex += 22;
        for (int j = 0; j < 4; j++)
          entry = new StringBuffer().append(entry).append(alphaData.substring(holeRecords[courseIndex][byteIndex + j], holeRecords[courseIndex][byteIndex + j] + 1)).toString();
        entry = new StringBuffer().append(entry).append(" (").append(text(4)).append(" ").append(holeRecords[courseIndex][byteIndex - 3]).append(")").toString();
      }
      else
      {
        entry = new StringBuffer().append("-").append(text(6)).append("-").toString();
      }
      rows = new StringBuffer().append(rows).append(entry).append("|").toString();
    }
    return new StringBuffer().append(splitField(text(67), 1)).append("|").append(rows).toString();
  }

  /**
   * Draws one score cell. Under par gets the highlight fill, over par a different fill, par no
   * fill. Zero strokes, meaning not played, shows "-".
   */
  private static final void drawStrokeCell(Graphics graphics, int strokes, int holeIdx, int centerX, int y)
  {
    int textY = y;
    textY--;
    if (strokes > 0)
    {
      if (strokes - parByHole[holeIdx] < 0)
      {
        graphics.setColor(16442655);
        graphics.fillRect(centerX - 5, y, 10, 8);
        fontDigits.drawString(graphics, String.valueOf(strokes), centerX, textY, 17);
      }
      else if (strokes - parByHole[holeIdx] >= 0)
      {
        if (strokes - parByHole[holeIdx] > 0)
        {
          graphics.setColor(16739950);
          graphics.fillRect(centerX - 5, y, 10, 8);
        }
        fontDigits.drawString(graphics, String.valueOf(strokes), centerX, textY, 17);
      }
    }
    else
    {
      fontDigits.drawString(graphics, "-", centerX, textY, 17);
    }
  }

  /**
   * Footer for the scorecard. The leaderboard view (state 33) offers only back. Otherwise the
   * label depends on whether another player, another hole or the final results come next. Nothing
   * shows during the remote turn.
   */
  private static final void drawNextHint(Graphics graphics)
  {
    if (state == 33)
    {
      drawFooter(graphics, "", text(2));
    }
    else if (gameMode != 4)
    {
      if (currentPlayer < playerList.length - 1)
        drawFooter(graphics, playerList[currentPlayer + 1].getName(), text(0));
      if (currentPlayer < playerList.length - 1)
        drawFooter(graphics, new StringBuffer().append(text(3)).append(" ").append(text(5)).toString(), text(0));
      else if (hole < 18)
        drawFooter(graphics, new StringBuffer().append(text(3)).append(" ").append(text(4)).toString(), text(0));
      else
        drawFooter(graphics, text(55), text(0));
    }
  }

  /**
   * Scorecard: a side tab per active player with the name and running over/under par, and an
   * 18-row table for the current player. Columns are hole number, par, strokes and best score,
   * with totals at the bottom.
   */
  private static final void drawScoreCard(Graphics graphics)
  {
    drawBackdrop(graphics);
    textW = 105;
    textH = 179;
    drawX = 88 - (textW + 38) / 2 + 10;
    drawY = 104 - textH / 2 - 12;
    graphics.setColor(1203968);
    graphics.fillRect(drawX + 3, drawY + 3, textW, textH);
    graphics.fillRect(drawX + textW + 3, drawY + 3, 38, 26 * playerList.length);
    graphics.fillRect(drawX + 24 + 3 + 3, drawY + textH - 1 + 3, 52, 12);
    graphics.setColor(11579568);
    graphics.fillRect(drawX, drawY, textW, textH);
    graphics.fillRect(drawX + textW, drawY, 38, 26);
    graphics.setColor(5723991);
    graphics.fillRect(drawX + 1, drawY + 1, textW - 1, textH - 1);
    graphics.setColor(11579568);
    graphics.fillRect(drawX + 24 + 2, drawY + textH - 2, 51, 13);
    graphics.setColor(5723991);
    graphics.fillRect(drawX + 24 + 3, drawY + textH - 1, 52, 12);
    graphics.setColor(16777215);
    graphics.fillRect(drawX + 1, drawY + 1, textW - 2, textH - 2);
    graphics.fillRect(drawX + 24 + 3, drawY + textH - 1, 51, 11);
    // The tab loop stops at the first empty slot.
    for (int p = 0; p < playerList.length && playerList[p].type != 0; p++)
    {
      scoreDelta = 0;
      // Only holes with strokes count toward the running score. With pars 3 and 4 and strokes 2
      // and 6, that is -1 + 2, shown as "+1". Level par shows nothing.
      for (int h = 0; h < hole; h++)
      {
        if (playerList[p].strokes[h] > 0)
          scoreDelta += playerList[p].strokes[h] - parByHole[h];
      }
      scoreDeltaText = "";
      if (scoreDelta > 0)
        scoreDeltaText = new StringBuffer().append("+").append(scoreDelta).toString();
      else if (scoreDelta < 0)
        scoreDeltaText = String.valueOf(scoreDelta);
      int firstRow = p == 0 ? 1 : 0;
      graphics.setColor(5723991);
      graphics.fillRect(drawX + textW - 1, drawY + p * 26 + 1 - p, 39, 26);
      if (p == currentPlayer)
      {
        graphics.setColor(16777215);
        graphics.fillRect(drawX + textW - 1, drawY + p * 26 - p + 2 - firstRow, 38, 24 + firstRow);
      }
      else
      {
        graphics.setColor(11184810);
        graphics.fillRect(drawX + textW, drawY + p * 26 - p + 2 - firstRow, 37, 24 + firstRow);
      }
      int nameX = drawX + textW + 38 - 2 - 2;
      int nameY = drawY + 2 + p * 26;
      fontPlain.drawString(graphics, playerList[p].getName(), nameX, nameY - p, 24);
      fontPlain.drawString(graphics, scoreDeltaText, nameX, nameY + fontPlain.height + 2 - p, 24);
    }
    int x = drawX + 2 + 1;
    int y = drawY + 2;
    graphics.setColor(1600536);
    graphics.fillRect(x, y, 24, 11);
    graphics.setColor(5557588);
    graphics.fillRect(x + 1, y + 1, 22, 9);
    graphics.drawImage(iconImages[7], x + 12 + 2, y - 1, 17);
    x += 26;
    graphics.setColor(5723991);
    graphics.fillRect(x, y, 24, 11);
    graphics.setColor(14145495);
    graphics.fillRect(x + 1, y + 1, 22, 9);
    fontDigits.drawString(graphics, text(62), x + 12, y, 17);
    x += 23;
    graphics.setColor(5723991);
    graphics.fillRect(x, y, 24, 11);
    graphics.setColor(14145495);
    graphics.fillRect(x + 1, y + 1, 22, 9);
    graphics.drawImage(iconImages[playerList[currentPlayer].type - 1], x + 12, y + 1, 17);
    x += 26;
    graphics.setColor(1600536);
    graphics.fillRect(x, y, 24, 11);
    graphics.setColor(5557588);
    graphics.fillRect(x + 1, y + 1, 22, 9);
    graphics.drawImage(iconImages[4], x + 12, y + 1, 17);
    drawY = y + 10 + 2;
    int total = 0;
    // The 18 rows use 10-pixel cells that overlap by one pixel, so each row starts 9 pixels below
    // the previous one.
    for (int row = 0; row < 18; row++)
    {
      int cellX = drawX + 2 + 1;
      y = drawY + row * 10 - row;
      graphics.setColor(1600536);
      graphics.fillRect(cellX, y, 24, 10);
      graphics.setColor(row % 2 == 0 ? 5557588 : 11336364);
      graphics.fillRect(cellX + 1, y + 1, 22, 8);
      fontDigits.drawString(graphics, String.valueOf(row + 1), cellX + 12, y, 17);
      cellX += 26;
      graphics.setColor(5723991);
      graphics.fillRect(cellX, y, 24, 10);
      graphics.setColor(row % 2 == 0 ? 14145495 : 16777215);
      graphics.fillRect(cellX + 1, y + 1, 22, 8);
      fontDigits.drawString(graphics, String.valueOf(parByHole[row]), cellX + 12, y, 17);
      cellX += 23;
      graphics.setColor(5723991);
      graphics.fillRect(cellX, y, 24, 10);
      graphics.setColor(row % 2 == 0 ? 14145495 : 16777215);
      graphics.fillRect(cellX + 1, y + 1, 22, 8);
      drawStrokeCell(graphics, playerList[currentPlayer].strokes[row], row, cellX + 12, y + 1);
      total += playerList[currentPlayer].strokes[row];
      cellX += 26;
      graphics.setColor(1600536);
      graphics.fillRect(cellX, y, 24, 10);
      graphics.setColor(row % 2 == 0 ? 5557588 : 11336364);
      graphics.fillRect(cellX + 1, y + 1, 22, 8);
      fontDigits.drawString(graphics, String.valueOf(bestScores[courseIndex][row]), cellX + 12, y, 17);
    }
    int sumX = drawX + 24 + 4 + 1;
    y += 11;
    graphics.setColor(5723991);
    graphics.fillRect(sumX, y, 24, 10);
    graphics.setColor(14145495);
    graphics.fillRect(sumX + 1, y + 1, 22, 8);
    fontDigits.drawString(graphics, String.valueOf(parTotal), sumX + 12, y, 17);
    sumX += 23;
    graphics.setColor(5723991);
    graphics.fillRect(sumX, y, 24, 10);
    graphics.setColor(14145495);
    graphics.fillRect(sumX + 1, y + 1, 22, 8);
    fontDigits.drawString(graphics, String.valueOf(total), sumX + 12, y, 17);
    drawNextHint(graphics);
  }

  /**
   * Plays three effect frames at the ball's zap point, erasing the area under it each frame.
   * Resetting the point to -1 ends the effect.
   */
  private static final void drawAimMarker(Graphics graphics)
  {
    if (golfBall.zapX != -1 && golfBall.zapY != -1)
    {
      drawMap(graphics, golfBall.zapX - 12, golfBall.zapY - 12, 24, 24, terrainMap);
      if (effectFrame < 3)
      {
        graphics.drawImage(spriteImages[27 + effectFrame], golfBall.zapX - cameraX, golfBall.zapY - cameraY, 20);
        effectFrame++;
      }
      else
      {
        golfBall.zapX = -1;
        golfBall.zapY = -1;
      }
    }
  }

  /**
   * Bottom status bar. States 7, 35 and 9 show one message. Other states show hole, strokes/par,
   * name and type icon. States 2 and 3 (charging) redraw only the power gauge.
   */
  private static final void drawHud(Graphics graphics)
  {
    selectedPlayer = playerList[currentPlayer];
    if (state != 2 && state != 3)
    {
      if (state == 7 || state == 35 || state == 9)
      {
        graphics.setColor(1009920);
        graphics.fillRect(0, 186, 176, 22);
        graphics.setColor(16777075);
        graphics.fillRect(0, 187, 176, 21);
        graphics.setColor(15841328);
        graphics.fillRect(0, 188, 176, 20);
        if (state == 7)
          fontPlain.drawString(graphics, shotDescription(), 88, 197, 3);
        else if (state == 35)
          fontPlain.drawString(graphics, text(34), 88, 197, 3);
        else if (state == 9)
          fontPlain.drawString(graphics, text(12), 88, 197, 3);
        return;
      }
      graphics.setColor(1075456);
      graphics.fillRect(0, 186, 176, 22);
      graphics.setColor(16777075);
      graphics.fillRect(0, 187, 54, 22);
      graphics.setColor(15841328);
      graphics.fillRect(0, 188, 54, 22);
      graphics.setColor(16711680);
      graphics.fillRect(54, 187, 72, 22);
      graphics.setColor(16757396);
      graphics.fillRect(55, 187, 70, 22);
      graphics.setColor(16748131);
      graphics.fillRect(55, 188, 70, 22);
      graphics.setColor(16777215);
      graphics.fillRect(126, 187, 50, 22);
      graphics.setColor(14079702);
      graphics.fillRect(126, 188, 72, 22);
      graphics.drawImage(hudBar, 0, 188, 20);
      fontPlain.drawString(graphics, String.valueOf(hole), 1, 198, 6);
      fontPlain.drawString(graphics, new StringBuffer().append(String.valueOf(selectedPlayer.strokes[hole - 1])).append("/").append(parByHole[hole - 1]).toString(), (54 - hudBar.getWidth()) / 2 + hudBar.getWidth(), 198, 3);
      fontPlain.drawString(graphics, selectedPlayer.getName(), 128, 193, 20);
      graphics.drawImage(iconImages[selectedPlayer.type - 1], 176 - iconImages[selectedPlayer.type].getWidth(), 193, 20);
    }
    graphics.drawImage(gaugeBackground, 57, 191, 20);
    graphics.setColor(0);
    // A human's gauge blacks out the part not yet charged. Power 20 leaves black from x 80 for 40
    // pixels. Other players get a fully black track with gaugeFill drawn over it.
    if (selectedPlayer.type == 1)
    {
      graphics.fillRect(60 + shotPower, 196, 60 - shotPower, 4);
    }
    else
    {
      graphics.fillRect(60, 196, 60, 4);
      graphics.drawImage(gaugeFill, 55, 187, 20);
    }
  }

  private static final void drawFont(BitmapFont font, Graphics graphics, String s, int x, int y, int anchor)
  {
    font.drawString(graphics, s, x, y, anchor);
  }

  /**
   * Draws text in a small framed box 4 pixels larger than the text, with its top-left corner at x,
   * y.
   */
  private static final void drawLabel(Graphics graphics, String label, int x, int y)
  {
    graphics.setColor(1075456);
    graphics.fillRect(x, y, fontPlain.stringWidth(label) + 4, fontPlain.height + 4);
    graphics.setColor(15841328);
    graphics.fillRect(x + 1, y + 1, fontPlain.stringWidth(label) + 2, fontPlain.height + 2);
    drawFont(fontPlain, graphics, label, x + 2, y + 2, 20);
  }

  /**
   * Draws the left label in the corner and the right label right-aligned above the bottom edge. An
   * empty string leaves that side blank. While bottomBarEnabled is false nothing is drawn, so
   * screens redrawn behind a message lose their footer.
   */
  private static final void drawFooter(Graphics graphics, String left, String right)
  {
    if (!bottomBarEnabled)
      return;
    int y = 208 - fontPlain.height - 4;
    if (left.length() > 0)
      drawLabel(graphics, left, 0, y);
    if (right.length() > 0)
      drawLabel(graphics, right, 176 - fontPlain.stringWidth(right) - 4, y);
  }

  /**
   * Draws one bottom button. Kinds 0, 1 and 2 show text 37, 13 and 14. When that text is wider
   * than the button, a small drawn symbol is shown instead.
   */
  private static final void drawButton(Graphics graphics, int kind, int x, int y, int w, int h)
  {
    graphics.setColor(1075456);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(15841328);
    graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
    int cx = x + w / 2;
    int cy = y + h / 2;
    switch (kind)
    {
    case 0:
      if (fontPlain.stringWidth(text(37)) > w - 4)
      {
        graphics.setColor(1075456);
        graphics.fillRect(cx - 2, cy - 2, 5, 5);
        graphics.setColor(16748131);
        graphics.fillRect(cx - 2, cy - 2, 4, 4);
      }
      else if (cy - fontPlain.height / 2 < 208)
      {
        drawFont(fontPlain, graphics, text(37), cx, cy, 3);
      }
      break;
    case 1:
      if (fontPlain.stringWidth(text(13)) > w - 4)
      {
        graphics.drawImage(iconImages[playerList[currentPlayer].type - 1], cx, cy, 3);
        if (!hideOverlay)
        {
          graphics.setColor(16711680);
          graphics.drawLine(cx, cy, cx + 5, cy + 5);
          graphics.drawLine(cx, cy + 5, cx + 5, cy);
        }
      }
      else if (cy - fontPlain.height / 2 < 208)
      {
        drawFont(fontPlain, graphics, text(13), cx, cy, 3);
      }
      break;
    case 2:
      if (fontPlain.stringWidth(text(14)) > w - 4)
      {
        graphics.setColor(1075456);
        graphics.fillRect(cx - 4, cy - 4, 3, 9);
        graphics.fillRect(cx, cy - 4, 3, 9);
        graphics.setColor(16748131);
        graphics.fillRect(cx - 4, cy - 4, 2, 8);
        graphics.fillRect(cx, cy - 4, 2, 8);
      }
      else if (cy - fontPlain.height / 2 < 208)
      {
        drawFont(fontPlain, graphics, text(14), cx, cy, 3);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Slides the buttons up one pixel per frame until they are 22 pixels in. beginTurn resets both
   * offsets, so they slide in again each turn. A negative kind hides that side.
   */
  private static final void drawSoftKeys(Graphics graphics, int leftKind, int rightKind)
  {
    if (leftKind >= 0)
    {
      drawButton(graphics, leftKind, 0, 208 - infoSlideA, 55, 22);
      if (infoSlideA < 22)
        infoSlideA++;
    }
    if (rightKind >= 0)
    {
      drawButton(graphics, rightKind, 125, 208 - infoSlideB, 51, 22);
      if (infoSlideB < 22)
        infoSlideB++;
    }
  }

  /**
   * Draws the tile at one map cell relative to the camera. Cells outside the map or empty ones are
   * skipped. tileValue is shared scratch space.
   */
  private static final void drawMapCell(Graphics graphics, int col, int row)
  {
    if (col >= 0 && row >= 0 && col < terrainMap.length && row < terrainMap[col].length)
    {
      if ((tileValue = terrainMap[row][col]) == -1)
        return;
      tileValue &= 0xFF;
      graphics.drawImage(tileImages[tileValue], col * 12 - cameraX, row * 12 - cameraY, 20);
    }
  }

  /**
   * Redraws every tile overlapping a world-pixel rectangle. With x 100 and w 42, columns run from
   * 100/12 = 8 to 8 + 42/12 = 11 inclusive. Start indices are clamped at 0. Rows stop at the map
   * edge, and each row stops at its first empty cell.
   */
  public static final void drawMap(Graphics graphics, int x, int y, int w, int h, byte[][] map)
  {
    if (map.length == 0)
      return;
    tileMinX = x / 12;
    if (tileMinX < 0)
      tileMinX = 0;
    tileMinY = y / 12;
    if (tileMinY < 0)
      tileMinY = 0;
    tileMaxX = tileMinX + w / 12;
    if (tileMaxX < 0)
      tileMaxX = 0;
    tileMaxY = tileMinY + h / 12;
    if (tileMaxY < 0)
      tileMaxY = 0;
    for (int row = tileMinY; row <= tileMaxY && row != map.length; row++)
    {
      byte tile;
      for (int col = tileMinX; col <= tileMaxX && col != map[row].length && (tile = map[row][col]) != -1; col++)
        graphics.drawImage(tileImages[tile & 0xFF], col * 12 - cameraX, row * 12 - cameraY, 20);
    }
  }

  /**
   * Draws the top 14-pixel title bar. When asked and the alternative course is active, it adds the
   * course note below.
   */
  private static final void drawTitleBar(Graphics graphics, String title, boolean showCourse)
  {
    graphics.setColor(15841328);
    graphics.fillRect(0, 0, 176, 14);
    drawFont(fontPlain, graphics, title, 88, 2, 17);
    if (showCourse && useAltCourses)
      fontTinted.drawString(graphics, text(49), 88, 16, 17);
  }

  /**
   * Nearest-neighbour scaling in two passes, each done by clipping one line at a time. First every
   * target column gets one source column, then every target row gets one row of that result.
   */
  public static Image scaleImage(Image image, int targetW, int targetH)
  {
    int width = image.getWidth();
    int height = image.getHeight();
    scaleGraphics = scaleBufferX.getGraphics();
    // 16.16 fixed-point source step per target column/row
    int stepX = (width << 16) / targetW;
    // Sampling starts half a step in. Scaling 38 columns to 116 gives a step of 21468, about 0.33,
    // and target column x copies source column (10734 + x*21468) >> 16.
    int srcX = stepX / 2;
    for (int x = 0; x < targetW; x++)
    {
      scaleGraphics.setClip(x, 0, 1, height);
      // Clipping to one column and offsetting the image puts source column srcX >> 16 exactly at
      // x.
      scaleGraphics.drawImage(image, x - (srcX >> 16), 0, 20);
      srcX += stepX;
    }
    scaleGraphics = scaleBufferY.getGraphics();
    int stepY = (height << 16) / targetH;
    int srcY = stepY / 2;
    for (int y = 0; y < targetH; y++)
    {
      scaleGraphics.setClip(0, y, targetW, 1);
      scaleGraphics.drawImage(scaleBufferX, 0, y - (srcY >> 16), 20);
      srcY += stepY;
    }
    return scaleBufferY;
  }

  /**
   * Draws the banded panel under the winner screen, its two legs and panelImage at the screen's
   * horizontal centre.
   */
  private static final void drawPanel(Graphics graphics, int x, int y, int w, int h)
  {
    graphics.setColor(0);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(4218548);
    graphics.fillRect(x, y + 1, w, h - 2);
    graphics.setColor(995471);
    graphics.fillRect(x, y + 3, w, h - 4);
    graphics.drawImage(panelImage, 88, y + 11, 3);
    graphics.setColor(467308);
    graphics.fillRect(x, y + h - 3, w, 2);
    graphics.setColor(0);
    graphics.fillRect(x + 4, y + h, 6, 18);
    graphics.fillRect(x + w - 10, y + h, 6, 18);
    graphics.setColor(4218548);
    graphics.fillRect(x + 5, y + h, 2, 17);
    graphics.fillRect(x + w - 9, y + h, 2, 17);
    graphics.setColor(995471);
    graphics.fillRect(x + 7, y + h, 2, 17);
    graphics.fillRect(x + w - 7, y + h, 2, 17);
  }

  /**
   * Draws a thin banded strip, used as the header of the winner frame.
   */
  private static final void drawFrameBox(Graphics graphics, int x, int y, int w, int h)
  {
    graphics.setColor(0);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(4218548);
    graphics.fillRect(x, y + 1, w, h - 2);
    graphics.setColor(995471);
    graphics.fillRect(x, y + 2, w, h - 4);
    graphics.setColor(467308);
    graphics.fillRect(x, y + h - 2, w, 1);
  }

  /**
   * Plays splash frames 19 to 22 centred on the splash point. The area is erased each frame, and
   * after the fourth frame only the erasing continues.
   */
  private static final void drawSplash(Graphics graphics)
  {
    drawMap(graphics, golfBall.splashX - 12, golfBall.splashY - 12, 24, 24, terrainMap);
    if (effectFrame < 4)
    {
      graphics.drawImage(spriteImages[19 + effectFrame], golfBall.splashX - cameraX, golfBall.splashY - cameraY, 3);
      effectFrame++;
    }
  }

  /**
   * Returns a FixedPoint fraction from 0 to 1. The absolute value of a random int divided by
   * 2147483 gives 0 to 1000, which is then divided by 1000.
   */
  private static final int randomRaw()
  {
    int value = random.nextInt();
    if (value < 0)
      value *= -1;
    value = value / 2147483;
    return FixedPoint.div(FixedPoint.toFixed(value), FixedPoint.toFixed(1000));
  }

  /**
   * Scales a random fraction across high - low and adds low. The result runs from low to high,
   * reaching high only when the fraction is exactly 1.
   */
  private static final int randomRange(int low, int high)
  {
    return FixedPoint.toInt(FixedPoint.mul(randomRaw(), FixedPoint.toFixed(high - low))) + low;
  }

  /**
   * Reads count pairs of raw bytes into a new array of 2 * count bytes.
   */
  private static final byte[] readPairs(int count, InputStream in)
    throws Exception
  {
    int next = 0;
    byte[] pairs = new byte[count * 2];
    for (; count > 0; count--)
    {
      pairs[next++] = (byte)in.read();
      pairs[next++] = (byte)in.read();
    }
    return pairs;
  }

  /**
   * Reads a single modified-UTF-8 string resource. The finally block closes the stream and
   * collects garbage.
   */
  public static final String readUtfResource(String path)
    throws IOException
  {
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(instance.getClass().getResourceAsStream(path));
      return in.readUTF();
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
      }
      System.gc();
    }
  }

  /**
   * Fills one text table from a resource laid out as a UTF string, an int boundary count and that
   * many shorts. An unknown table number reads nothing.
   */
  public static final void loadTextTable(String path, int table)
    throws IOException
  {
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(instance.getClass().getResourceAsStream(path));
      switch (table)
      {
      case 0:
        textData0 = in.readUTF();
        textIndex0 = new short[in.readInt()];
        for (int i = 0; i < textIndex0.length; i++)
          textIndex0[i] = in.readShort();
        break;
      case 1:
        textData1 = in.readUTF();
        textIndex1 = new short[in.readInt()];
        for (int i = 0; i < textIndex1.length; i++)
          textIndex1[i] = in.readShort();
        break;
      case 2:
        textData2 = in.readUTF();
        textIndex2 = new short[in.readInt()];
        for (int i = 0; i < textIndex2.length; i++)
          textIndex2[i] = in.readShort();
        break;
      default:
        break;
      }
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
      }
      System.gc();
    }
  }

  /**
   * Reads an int length and then exactly that many bytes, and decodes them as one image.
   */
  public static final Image readImage(DataInputStream in)
    throws IOException
  {
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Reads a set of images that share one header. The layout is a count, the header length, the
   * header bytes, then for each image its full length and only the bytes after the header. Entries
   * fill the array from the last index backwards. A 30-byte header with an entry length of 100
   * reads 70 more bytes.
   */
  public static final Image[] readImageArray(DataInputStream in)
    throws IOException
  {
    int count = in.readInt();
    Image[] images = new Image[count];
    int headerLength = in.readInt();
    byte[] header = new byte[headerLength];
    in.readFully(header);
    // every image shares the same header bytes
    while (--count >= 0)
    {
      int length = in.readInt();
      byte[] data = new byte[length];
      System.arraycopy(header, 0, data, 0, headerLength);
      in.readFully(data, headerLength, length - headerLength);
      images[count] = Image.createImage(data, 0, length);
    }
    return images;
  }

  /**
   * Cuts a vertical strip into square images of size pixels, top to bottom. count is height /
   * size, so any leftover rows at the bottom are ignored.
   */
  public static final Image[] splitImage(Image image, int size)
    throws IOException
  {
    int count = image.getHeight() / size;
    Image[] images = new Image[count];
    for (int i = 0; i < count; i++)
    {
      images[i] = Image.createImage(size, size);
      images[i].getGraphics().drawImage(image, 0, -(i * size), 20);
    }
    return images;
  }

  /**
   * Starts a teleport: plays sound 5, finds the type 8 or 9 object with the same link and the
   * other type, and starts the entry animation. updateBall's state 8 then drives the animation and
   * moves the ball.
   */
  public static final void startBallFlight(CourseObject entry)
  {
    playSound(5);
    ballHit = entry;
    for (int i = 0; i < holeObjects.length; i++)
    {
      ballTarget = holeObjects[i];
      if ((ballTarget.type == 8 || ballTarget.type == 9) && ballHit.link == ballTarget.link && ballHit.type != ballTarget.type)
      {
        ballTarget = holeObjects[i];
        break;
      }
    }
    ballHit.animating = true;
    state = 8;
  }

  /**
   * Ball bounds on screen, 8 pixels either side of its screen position.
   */
  public static final int ballRight()
  {
    return golfBall.getScreenX() + 8;
  }

  private static final int ballBottom()
  {
    return golfBall.getScreenY() + 8;
  }

  private static final int ballLeft()
  {
    return golfBall.getScreenX() - 8;
  }

  private static final int ballTop()
  {
    return golfBall.getScreenY() - 8;
  }

  /**
   * Checks only the edge the ball is moving toward on each axis. It returns true once the ball is
   * past the right edge, the left edge, the top, or y 186, the top of the status bar.
   */
  private static final boolean ballOutOfView()
  {
    int dirX = golfBall.getDirX();
    if (dirX == 1)
    {
      if (ballRight() - 176 > 0)
        return true;
    }
    else if (dirX == -1 && ballLeft() < 0)
    {
      return true;
    }
    int dirY = golfBall.getDirY();
    if (dirY == 1)
    {
      if (ballBottom() - 186 > 0)
        return true;
    }
    else if (dirY == -1 && ballTop() < 0)
    {
      return true;
    }
    return false;
  }

  private static final void centerCameraOnBall()
  {
    centerCamera(golfBall.getX(), golfBall.getY());
  }

  /**
   * Centres the camera on a world point (88, 104 is the screen centre), then clamps it to the map.
   */
  private static final void centerCamera(int x, int y)
  {
    cameraX = x - 88;
    cameraY = y - 104;
    clampCamera();
  }

  /**
   * Keeps the view inside the map. A map 20 tiles wide is 240 pixels, so cameraX is limited to
   * 0..64. The vertical limit uses the 186-pixel play area above the bar.
   */
  private static final void clampCamera()
  {
    if (cameraX < 0)
      cameraX = 0;
    else if (cameraX + 176 > mapWidth * 12)
      cameraX = mapWidth * 12 - 176;
    if (cameraY < 0)
      cameraY = 0;
    else if (cameraY + 186 > mapHeight * 12)
      cameraY = mapHeight * 12 - 186;
  }

  /**
   * Moves the cursor through the current menu's rows, wrapping at both ends.
   */
  private static final void moveMenuCursor(boolean down)
  {
    int last = countFields(text(65 + menuId)) - 1;
    if (down)
    {
      if (menuCursor == last)
        menuCursor = 0;
      else
        menuCursor++;
    }
    else if (menuCursor == 0)
      menuCursor = last;
    else
      menuCursor--;
  }

  /**
   * Handles the back key according to the state. Submenus return to their parent, setup and card
   * screens step back, and help pages return to returnState. The cursor always resets to the top
   * row.
   */
  private static final void goBack()
  {
    menuCursor = 0;
    switch (state)
    {
    case 4:
      if (menuId == 5)
      {
        menuId = 1;
        break;
      }
      menuId = 0;
      break;
    case 13:
      // Leaving setup also tells any link peer the game was cancelled.
      sendNetCancel(true);
      menuId = 5;
      state = 4;
      break;
    case 14:
      state = 13;
      break;
    case 15:
      if (tournament)
      {
        hole = 1;
        menuId = 1;
        state = 4;
        break;
      }
      state = 10;
      break;
    case 16:
      if (menuId == 6)
      {
        state = 10;
        break;
      }
      menuId = 6;
      break;
    case 17:
      if (menuId == 7)
      {
        backgroundDrawn = false;
        state = 0;
        break;
      }
      menuId = 7;
      break;
    case 18:
      if (menuId == 8)
      {
        backgroundDrawn = false;
        state = 0;
        break;
      }
      menuId = 8;
      break;
    case 19:
      menuId = 2;
      state = 4;
      break;
    case 20:
      menuId = 6;
      state = 16;
      break;
    case 28:
      menuId = 2;
      state = 4;
      break;
    case 29:
      menuId = 0;
      state = 4;
      break;
    case 30:
    case 31:
    case 32:
    case 34:
      menuId = 4;
      state = returnState;
      textBoxTinted.resetScroll();
      break;
    case 33:
      pageIndex = 0;
      state = 28;
      break;
    case 37:
      menuId = 0;
      returnState = 4;
      state = 4;
      break;
    default:
      break;
    }
  }

  /**
   * Flips sound. Turning it on plays sound 3. Turning it off stops the title music if it is
   * playing. The choice is saved at once.
   */
  private static final void toggleSound()
  {
    soundOn = !soundOn;
    try
    {
      if (soundOn)
        playSound(3);
      else if (sounds[0].getState() == 400)
        sounds[0].stop();
      saveSaveData(false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Acts on the selected row of the current menu. It either opens a submenu by changing menuId, or
   * starts an action that changes state.
   */
  private static final void selectMenuItem()
  {
    switch (menuId)
    {
    case 0:
      switch (menuCursor)
      {
      case 0:
        menuCursor = 0;
        menuId = 1;
        break;
      case 1:
        menuCursor = 0;
        menuId = 2;
        break;
      case 2:
        toggleSound();
        break;
      case 3:
        menuCursor = 0;
        menuId = 4;
        break;
      case 4:
        // The course switch row first asks for the unlock code (state 37) until campaignDone is
        // set.
        if (!campaignDone)
        {
          pinIndex = 0;
          pinDigits = new byte[9];
          state = 37;
          break;
        }
        switchCourse();
        break;
      case 5:
        state = 24;
        break;
      default:
        break;
      }
      break;
    case 1:
      switch (menuCursor)
      {
      case 0:
        tournament = false;
        menuCursor = 0;
        menuId = 5;
        break;
      case 1:
        tournament = false;
        loadSavedCourse();
        break;
      case 2:
        tournament = true;
        // A tournament is always one human player starting at hole 1.
        playerList = new Golfer[1];
        playerList[0] = new Golfer(1, new StringBuffer().append(text(17)).append("1").toString());
        state = 15;
        loadCourse(1, 0);
        break;
      default:
        break;
      }
      break;
    case 2:
      switch (menuCursor)
      {
      case 0:
        buildTable(false);
        pageIndex = 0;
        state = 28;
        break;
      case 1:
        replaying = false;
        menuCursor = 0;
        statsText = buildStats();
        state = 19;
        break;
      default:
        break;
      }
      break;
    case 4:
      switch (menuCursor)
      {
      case 0:
      case 1:
      case 2:
        subIndex = 0;
        returnState = state;
        menuDrawn = false;
        state = 30 + menuCursor;
        break;
      case 3:
        returnState = state;
        state = 34;
        break;
      default:
        break;
      }
      break;
    case 5:
      switch (menuCursor)
      {
      case 0:
        tournament = false;
        state = 25;
        break;
      case 1:
        openNetConnection(false);
        break;
      case 2:
        openNetConnection(true);
        break;
      default:
        break;
      }
      break;
    case 6:
      switch (menuCursor)
      {
      case 0:
        replaying = false;
        menuId = -1;
        menuCursor = 0;
        statsText = buildStats();
        state = 20;
        break;
      case 1:
        toggleSound();
        break;
      case 2:
        menuCursor = 0;
        menuId = 4;
        break;
      case 3:
        returnState = state;
        state = 23;
        break;
      default:
        break;
      }
      break;
    case 7:
      switch (menuCursor)
      {
      case 0:
        toggleSound();
        break;
      case 1:
        menuCursor = 0;
        menuId = 4;
        break;
      case 2:
        returnState = state;
        state = 23;
        break;
      default:
        break;
      }
      break;
    case 8:
      switch (menuCursor)
      {
      case 0:
        toggleSound();
        break;
      case 1:
        menuCursor = 0;
        menuId = 4;
        break;
      case 2:
        resetObjects();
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

  /**
   * Wraps the cursor over the five replay slots, 0 to 4.
   */
  private static final void moveSubCursor(boolean down)
  {
    if (down)
    {
      if (menuCursor == 4)
        menuCursor = 0;
      else
        menuCursor++;
    }
    else if (menuCursor == 0)
      menuCursor = 4;
    else
      menuCursor--;
  }

  /**
   * Resets to the setup screen: slot 0 is human 1, the other slots are empty, and then the
   * snapshot from startPlay is applied over them. Hole, playoff, mode and cursor are also reset.
   */
  private static final void startNewGame()
  {
    playerList = new Golfer[4];
    for (int i = 0; i < 4; i++)
    {
      if (i == 0)
        playerList[i] = new Golfer(1, new StringBuffer().append(text(17)).append("1").toString());
      else
        playerList[i] = new Golfer(0, text(19));
      if (savedPlayers[i] != null)
        playerList[i].copyFrom(savedPlayers[i].type, savedPlayers[i].skin, savedPlayers[i].getName());
    }
    playerList[0].primary = true;
    resetUsedCourses();
    hole = 1;
    playoff = false;
    currentPlayer = 0;
    menuCursor = 0;
    gameMode = 0;
    state = 13;
  }

  /**
   * Marks every slot's computer sequence as unclaimed.
   */
  private static final void resetUsedCourses()
  {
    for (int i = 0; i < 4; i++)
      usedCourses[i] = -1;
  }

  public final void keyPressed(int key)
  {
    Input.keyPressed(key);
  }

  public final void keyReleased(int key)
  {
    Input.keyReleased(key);
  }

  /**
   * Clears Input's pressed and released flags so a key used on one screen does not also act on the
   * next.
   */
  private static final void releaseKeys()
  {
    Input.clearPressed();
    Input.clearReleased();
  }

  /**
   * Reads keys for the current state. During computer play or a replay, only the skip key at the
   * end is read.
   */
  public static final void handleInput()
  {
    // While the remote peer acts, every key is discarded.
    if (gameMode == 4)
    {
      releaseKeys();
      return;
    }
    if (!playingShot && !replaying)
    {
      // Keys are ignored while the ball is moving.
      if (state == 5)
        return;
      switch (state)
      {
      case 0:
        // Aiming. Holding 12 or 13 starts turning (state 1). Holding 14 starts charging unless the
        // cap is reached. Single presses open the map view (0), snap the aim to a quadrant (1, 3,
        // 7, 9), toggle the golfer overlay (15) or open the in-game menu (16).
        if (!Input.isHeld(12) && !Input.isHeld(13))
        {
          if (Input.isHeld(14) && !isHoleLimit())
          {
            state = 2;
            break;
          }
          switch (Input.getKey())
          {
          case 0:
            ballTargetY = -1;
            ballTargetX = -1;
            backgroundDrawn = false;
            state = 6;
            break;
          case 1:
            ballControl.snapToQuadrant(1, true);
            sendNetMessage(2);
            break;
          case 3:
            ballControl.snapToQuadrant(2, true);
            sendNetMessage(2);
            break;
          case 7:
            ballControl.snapToQuadrant(0, true);
            sendNetMessage(2);
            break;
          case 9:
            ballControl.snapToQuadrant(3, true);
            sendNetMessage(2);
            break;
          case 15:
            hideOverlay = !hideOverlay;
            backgroundDrawn = false;
            break;
          case 16:
            openMenu(true);
            break;
          default:
            break;
          }
          break;
        }
        // Turn direction comes from the key held: 12 turns negative, 13 positive.
        ballControl.turning = 1;
        ballControl.turnDirection = Input.isHeld(12) ? -1 : 1;
        state = 1;
        break;
      // Sends the aim to the peer every frame while turning, and returns to aiming once a turn key
      // is released.
      case 1:
        sendNetMessage(2);
        if (!Input.isReleased(12) && !Input.isReleased(13))
          break;
        state = 0;
        break;
      // Releasing 14 while charging (2) or falling (3) fires the shot through state 12 and sends
      // direction and power to the peer.
      case 2:
      case 3:
        if (Input.isReleased(14))
        {
          state = 12;
          sendNetMessage(4);
        }
        break;
      case 4:
      case 16:
      case 17:
      case 18:
        switch (Input.getKey())
        {
        case 10:
          moveMenuCursor(false);
          break;
        case 11:
          moveMenuCursor(true);
          break;
        case 14:
        case 15:
          selectMenuItem();
          break;
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      // Map view. Held keys scroll the camera 4 pixels per frame, key 0 goes back to aiming, and
      // clamping keeps the camera inside the map.
      case 6:
        keyCode = Input.getKey();
        if (Input.isHeld(10))
        {
          cameraY -= 4;
        }
        else if (Input.isHeld(11))
        {
          cameraY += 4;
        }
        else if (Input.isHeld(12))
        {
          cameraX -= 4;
        }
        else if (Input.isHeld(13))
        {
          cameraX += 4;
        }
        else if (keyCode == 0)
        {
          ballTargetY = -1;
          ballTargetX = -1;
          backgroundDrawn = false;
          state = 0;
        }
        clampCamera();
        break;
      // Scorecard. Select moves to the next player on this hole, then the next hole, then the end
      // of the round. Each step tells the peer.
      case 10:
        switch (Input.getKey())
        {
        case 14:
        case 15:
          if (currentPlayer < playerList.length - 1)
          {
            loadCourse(hole, currentPlayer + 1);
            sendNetMessage(6);
            break;
          }
          if (hole < 18)
          {
            loadCourse(hole + 1, 0);
            sendNetMessage(7);
            break;
          }
          finishRound();
          sendNetMessage(8);
          break;
        case 16:
          openMenu(false);
          break;
        default:
          break;
        }
        break;
      case 13:
        // slots form a 2x2 grid, -1 is the start button on the right
        switch (Input.getKey())
        {
        // Up and down swap grid rows (0 and 2, 1 and 3). Left and right move across columns, and
        // past the edge they reach the start button (-1). With a single slot they toggle between 0
        // and -1.
        case 10:
        case 11:
          if (gameMode == 0)
          {
            if (currentPlayer == 0)
              currentPlayer = 2;
            else if (currentPlayer == 1)
              currentPlayer = 3;
            else if (currentPlayer == 2)
              currentPlayer = 0;
            else if (currentPlayer == 3)
              currentPlayer = 1;
          }
          break;
        case 12:
          if (gameMode == 0)
          {
            if (currentPlayer == 0)
            {
              currentPlayer = -1;
              break;
            }
            if (currentPlayer == 1)
            {
              currentPlayer = 0;
              break;
            }
            if (currentPlayer == 2)
            {
              currentPlayer = -1;
              break;
            }
            if (currentPlayer == 3)
            {
              currentPlayer = 2;
              break;
            }
            if (currentPlayer == -1)
              currentPlayer = 1;
            break;
          }
          if (currentPlayer == 0)
          {
            currentPlayer = -1;
            break;
          }
          currentPlayer = 0;
          break;
        case 13:
          if (gameMode == 0)
          {
            if (currentPlayer == 0)
            {
              currentPlayer = 1;
              break;
            }
            if (currentPlayer == 1)
            {
              currentPlayer = -1;
              break;
            }
            if (currentPlayer == 2)
            {
              currentPlayer = 3;
              break;
            }
            if (currentPlayer == 3)
            {
              currentPlayer = -1;
              break;
            }
            if (currentPlayer == -1)
              currentPlayer = 0;
            break;
          }
          if (currentPlayer == 0)
          {
            currentPlayer = -1;
            break;
          }
          currentPlayer = 0;
          break;
        // On the start button, local play starts at once, while linked play sends this player's
        // details to the peer (message 1).
        case 14:
        case 15:
          if (currentPlayer == -1)
          {
            if (gameMode != 0)
            {
              sendNetMessage(1);
              break;
            }
            startPlay();
            break;
          }
          selectedPlayer = playerList[currentPlayer];
          editing = false;
          if (gameMode != 0)
            focusRow = 1;
          else
            focusRow = 0;
          state = 14;
          break;
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      // Player card. Holding up or down in name edit cycles the letter quickly. Single presses
      // cycle one letter or move the focus row. Left and right change type, skin or letter cursor.
      case 14:
        if (Input.isHeld(10) && editing && focusRow == 2)
        {
          selectedPlayer.cycleLetter(true, true);
          break;
        }
        if (Input.isHeld(11) && editing && focusRow == 2)
        {
          selectedPlayer.cycleLetter(false, true);
          break;
        }
        switch (Input.getKey())
        {
        case 10:
          if (editing && focusRow == 2)
          {
            selectedPlayer.cycleLetter(true, false);
            break;
          }
          // While the slot is empty, leaving the type row shows message 35.
          if (focusRow == 0 && playerList[currentPlayer].type == 0)
          {
            showMessage(35);
            break;
          }
          // Linked play shows no type row, so the focus toggles between rows 1 and 2. Local play
          // wraps over 0 to 2.
          if (!editing)
          {
            if (gameMode != 0)
            {
              if (focusRow == 1)
                focusRow = 2;
              else
                focusRow--;
            }
            else
            {
              focusRow = focusRow == 0 ? 2 : focusRow - 1;
            }
          }
          break;
        case 11:
          if (editing && focusRow == 2)
            selectedPlayer.cycleLetter(false, false);
          if (focusRow == 0 && playerList[currentPlayer].type == 0)
          {
            showMessage(35);
            break;
          }
          if (!editing)
          {
            if (gameMode != 0)
            {
              if (focusRow == 2)
                focusRow = 1;
              else
                focusRow++;
            }
            else
            {
              focusRow = focusRow == 2 ? 0 : focusRow + 1;
            }
          }
          break;
        case 12:
          if (focusRow == 0)
          {
            selectedPlayer.cycleType(false);
            break;
          }
          if (focusRow == 1)
          {
            selectedPlayer.cycleSkin(false);
            break;
          }
          if (focusRow == 2 && editing)
            selectedPlayer.moveLetterCursor(false);
          break;
        case 13:
          if (focusRow == 0)
          {
            selectedPlayer.cycleType(true);
            break;
          }
          if (focusRow == 1)
          {
            selectedPlayer.cycleSkin(true);
            break;
          }
          if (focusRow == 2 && editing)
            selectedPlayer.moveLetterCursor(true);
          break;
        // Select on the name row turns editing on or off and puts the letter cursor back on the
        // first letter.
        case 14:
        case 15:
          if (focusRow == 2)
          {
            editing = !editing;
            selectedPlayer.letterCursor = 0;
          }
          break;
        // Back works only when not editing. In local play the default names are renumbered first.
        case 16:
          if (!editing)
          {
            if (gameMode == 0)
              renumberPlayers();
            state = 13;
          }
          break;
        default:
          break;
        }
        break;
      // Hole info. In a tournament, left and right browse holes and wrap between 1 and 18. Select
      // starts the hole. Back returns to the menu in a tournament only.
      case 15:
        switch (Input.getKey())
        {
        case 12:
          releaseKeys();
          if (tournament)
          {
            if (hole == 1)
              loadCourse(18, 0);
            else
              loadCourse(hole - 1, 0);
            scrollOffset = 0;
          }
          break;
        case 13:
          releaseKeys();
          if (tournament)
          {
            if (hole == 18)
              loadCourse(1, 0);
            else
              loadCourse(hole + 1, 0);
            scrollOffset = 0;
          }
          break;
        case 14:
        case 15:
          setupHole(false);
          // In a playoff, later players also resend the player change before the start message.
          if (playoff && currentPlayer != 0)
            sendNetMessage(6);
          sendNetMessage(5);
          releaseKeys();
          break;
        case 16:
          if (tournament)
            goBack();
          break;
        default:
          break;
        }
        break;
      // Replay slots. In state 19 select plays the chosen replay. In state 20 it saves the current
      // sequence into that slot.
      case 19:
      case 20:
        switch (Input.getKey())
        {
        case 10:
          moveSubCursor(false);
          break;
        case 11:
          moveSubCursor(true);
          break;
        case 14:
        case 15:
          if (state == 19)
          {
            startHoleFromRecord(menuCursor);
            break;
          }
          saveHoleRecord(menuCursor);
          break;
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      // Messages close only with key 15, which returns to the phase they were raised from.
      case 22:
        switch (Input.getKey())
        {
        case 15:
          state = returnState;
          returnState = -1;
          break;
        default:
          break;
        }
        break;
      case 23:
        switch (Input.getKey())
        {
        case 14:
        case 15:
          sendNetCancel(true);
          menuCursor = 0;
          menuId = 0;
          state = 4;
          break;
        case 16:
          state = returnState;
          break;
        default:
          break;
        }
        break;
      case 24:
        switch (Input.getKey())
        {
        case 14:
        case 15:
          midlet.exitGame();
          break;
        case 16:
          state = 4;
          break;
        default:
          break;
        }
        break;
      case 25:
        switch (Input.getKey())
        {
        case 14:
        case 15:
          startNewGame();
          break;
        case 16:
          state = 4;
          break;
        default:
          break;
        }
        break;
      case 27:
        switch (Input.getKey())
        {
        case 14:
        case 15:
          // Clamps to 17 so 18 loads again after the last hole. After finishRound set hole 0, hole
          // 1 is loaded.
          if (hole == 18)
            hole = 17;
          loadCourse(hole + 1, 0);
          sendNetMessage(7);
          break;
        default:
          break;
        }
        break;
      // Saved leaderboard. Up and down wrap the highlight over five entries. Select opens that
      // entry's scorecard.
      case 28:
        switch (Input.getKey())
        {
        case 10:
          if (pageIndex > 0)
          {
            pageIndex--;
            break;
          }
          pageIndex = 4;
          break;
        case 11:
          if (pageIndex < 4)
          {
            pageIndex++;
            break;
          }
          pageIndex = 0;
          break;
        case 14:
        case 15:
          nextCourseSet();
          break;
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      case 29:
        switch (Input.getKey())
        {
        case 14:
        case 15:
          menuCursor = 0;
          menuId = 0;
          state = 4;
          break;
        default:
          break;
        }
        break;
      case 30:
      case 31:
      case 32:
        switch (Input.getKey())
        {
        case 10:
          textBoxTinted.scroll(true);
          menuDrawn = false;
          break;
        case 11:
          textBoxTinted.scroll(false);
          menuDrawn = false;
          break;
        case 12:
          // Left steps back a page and wraps to the last page: 3 for controls and objects help, 1
          // for the other help. Right steps forward and wraps to 0.
          if (subIndex > 0)
            subIndex--;
          else if (state == 30)
            subIndex = 3;
          else if (state == 31)
            subIndex = 3;
          else if (state == 32)
            subIndex = 1;
          textBoxTinted.resetScroll();
          menuDrawn = false;
          break;
        case 13:
          if (state == 30 && subIndex < 3 || state == 31 && subIndex < 3 || state == 32 && subIndex < 1)
            subIndex++;
          else
            subIndex = 0;
          textBoxTinted.resetScroll();
          menuDrawn = false;
          break;
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      case 33:
        switch (Input.getKey())
        {
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      case 34:
        switch (Input.getKey())
        {
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      // Code entry. Digits fill the nine cells and wrap after the last one. Key 15 compares all
      // nine with correctPin. A match unlocks the other course, and a mismatch clears the entry
      // and shows message 46.
      case 37:
        keyCode = Input.getKey();
        if (keyCode >= 0 && keyCode <= 9)
        {
          pinDigits[pinIndex] = (byte)keyCode;
          if (pinIndex == 8)
          {
            pinIndex = 0;
            break;
          }
          pinIndex++;
          break;
        }
        switch (keyCode)
        {
        case 15:
        {
          int i;
          for (i = 0; i < 9 && pinDigits[i] == correctPin[i]; i++)
          {
          }
          if (i == 9)
          {
            unlockCampaign();
            break;
          }
          pinIndex = 0;
          pinDigits = new byte[9];
          showMessage(46);
          break;
        }
        case 16:
          goBack();
          break;
        default:
          break;
        }
        break;
      // Waiting for a connection. Back closes the link and returns to the menu.
      case 40:
        switch (Input.getKey())
        {
        case 16:
          closeNetConnection();
          state = 4;
          break;
        default:
          break;
        }
        break;
      case 41:
        switch (Input.getKey())
        {
        case 15:
          menuCursor = 0;
          menuId = 0;
          state = 4;
          break;
        default:
          break;
        }
        break;
      case 42:
        switch (Input.getKey())
        {
        case 15:
          state = 4;
          break;
        default:
          break;
        }
        break;
      case 43:
        switch (Input.getKey())
        {
        case 16:
          closeNetConnection();
          linkConn = null;
          menuCursor = 0;
          menuId = 0;
          state = 4;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      return;
    }
    // the AI shot or a replay can be skipped
    if (Input.getKey() == 15)
    {
      // Skipping a computer shot records strokes as the number of pairs in its sequence, ends its
      // hole and saves.
      if (playingShot)
      {
        playerList[currentPlayer].strokes[hole - 1] = (byte)(shotSequence.length / 2);
        playingShot = false;
        state = 10;
        saveCourse();
      }
      else if (replaying)
      {
        replaying = false;
        state = 19;
      }
    }
  }

  /**
   * Marks the campaign done, returns to the main menu and switches to the other course, which also
   * saves.
   */
  private static final void unlockCampaign()
  {
    campaignDone = true;
    menuCursor = 0;
    menuId = 0;
    state = 4;
    switchCourse();
  }

  /**
   * Toggles between courses 0 and 1, reloads that course's computer and par data, and saves the
   * choice.
   */
  private static final void switchCourse()
  {
    if (courseIndex == 1)
      courseIndex = 0;
    else
      courseIndex++;
    useAltCourses = courseIndex == 1;
    readAiData();
    readParData();
    saveSaveData(false);
  }

  /**
   * Loads leaderboard entry pageIndex (23 bytes: four letters, then 18 hole scores) into a
   * one-player list. It shows that entry's scorecard with hole 18 so every row counts.
   */
  private static final void nextCourseSet()
  {
    playerList = new Golfer[1];
    playerList[0] = new Golfer(1);
    byteIndex = pageIndex * 23;
    for (int i = 0; i < 4; i++)
      playerList[0].letters[i] = leaderboard[courseIndex][byteIndex++];
    for (int i = 0; i < 18; i++)
      playerList[0].strokes[i] = leaderboard[courseIndex][byteIndex++];
    currentPlayer = 0;
    hole = 18;
    state = 33;
  }

  /**
   * Opens the in-game menu: menu 8 in a tournament or menu 7 otherwise while playing, or the
   * between-holes menu 6 from the scorecard. The resulting state is stored in lastMenuState.
   */
  private static final void openMenu(boolean inPlay)
  {
    menuCursor = 0;
    if (inPlay)
    {
      if (tournament)
      {
        menuId = 8;
        state = 18;
      }
      else
      {
        menuId = 7;
        state = 17;
      }
    }
    else
    {
      menuId = 6;
      state = 16;
    }
    lastMenuState = state;
  }

  /**
   * Reads comma-ended byte values into leaderboard row row, from index 0. Anything after the last
   * comma is ignored.
   */
  private static final void parseCsvRow(int row, String values)
  {
    int i = 0;
    for (; values.indexOf(",") != -1; values = values.substring(values.indexOf(",") + 1, values.length()))
      leaderboard[row][i++] = Byte.parseByte(values.substring(0, values.indexOf(",")));
  }

  /**
   * Resets both leaderboards from the defaults and sets every best hole score on both courses to
   * 9.
   */
  public static final void resetRecords()
  {
    String defaults = "";
    parseCsvRow(0, defaults);
    parseCsvRow(1, defaults);
    for (int i = 0; i < 18; i++)
    {
      bestScores[1][i] = 9;
      bestScores[0][i] = 9;
    }
  }

  /**
   * Reads record 1 in the same order saveSaveData writes it: four flag bytes, then both rows of
   * savedGame, holeRecords, leaderboard and bestScores. It returns false when there is no record
   * or any read fails, and arrays already read keep their new contents.
   */
  public static final boolean loadSaveData()
  {
    RecordStore store = null;
    DataInputStream in = null;
    boolean loaded = false;
    try
    {
      store = RecordStore.openRecordStore("", false);
      if (store.getNumRecords() > 0)
      {
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        soundOn = in.readByte() == 1;
        optionOn = in.readByte() == 1;
        campaignDone = in.readByte() == 1;
        courseIndex = in.readByte();
        for (int i = 0; i < 2; i++)
          in.readFully(savedGame[i]);
        for (int i = 0; i < 2; i++)
          in.readFully(holeRecords[i]);
        for (int i = 0; i < 2; i++)
          in.readFully(leaderboard[i]);
        for (int i = 0; i < 2; i++)
          in.readFully(bestScores[i]);
        loaded = true;
      }
    }
    catch (Exception e)
    {
      loaded = false;
    }
    finally
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      try
      {
        in.close();
      }
      catch (Exception e)
      {
      }
    }
    return loaded;
  }

  /**
   * Writes the whole state as one 738-byte record: 4 flag bytes plus 2 * (99 + 135 + 115 + 18).
   * create adds the record, which is used when none exists yet. Otherwise record 1 is overwritten.
   * It returns whether the write succeeded.
   */
  public static final boolean saveSaveData(boolean create)
  {
    RecordStore store = null;
    ByteArrayOutputStream out = null;
    boolean saved = false;
    try
    {
      store = RecordStore.openRecordStore("", true);
      out = new ByteArrayOutputStream();
      out.write(soundOn ? 1 : 0);
      out.write(optionOn ? 1 : 0);
      out.write(campaignDone ? 1 : 0);
      out.write(courseIndex);
      for (int i = 0; i < 2; i++)
        out.write(savedGame[i]);
      for (int i = 0; i < 2; i++)
        out.write(holeRecords[i]);
      for (int i = 0; i < 2; i++)
        out.write(leaderboard[i]);
      for (int i = 0; i < 2; i++)
        out.write(bestScores[i]);
      // addRecord is used only on first creation, so the record it creates is the one later
      // updates address as record 1.
      if (create)
        store.addRecord(out.toByteArray(), 0, 738);
      else
        store.setRecord(1, out.toByteArray(), 0, 738);
      saved = true;
    }
    catch (Exception e)
    {
      saved = false;
    }
    finally
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      try
      {
        out.close();
      }
      catch (Exception e)
      {
      }
    }
    return saved;
  }

  /**
   * Restores a local game from savedGame. The layout is a player count, then for each player type,
   * skin, four letters and 18 strokes, then hole and current player. Four players fill exactly 1 +
   * 4*24 + 2 = 99 bytes. A zero count shows message 16 instead.
   */
  private static final void loadSavedCourse()
  {
    byteIndex = 0;
    if (savedGame[courseIndex][byteIndex] != 0)
    {
      playerList = new Golfer[savedGame[courseIndex][byteIndex++]];
      loopIndex = 0;
      while (loopIndex < playerList.length)
      {
        playerList[loopIndex] = new Golfer(savedGame[courseIndex][byteIndex++]);
        playerList[loopIndex].skin = savedGame[courseIndex][byteIndex++];
        loopIndex2 = 0;
        while (loopIndex2 < 4)
        {
          playerList[loopIndex].letters[loopIndex2] = savedGame[courseIndex][byteIndex++];
          loopIndex2++;
        }
        loopIndex2 = 0;
        while (loopIndex2 < 18)
        {
          playerList[loopIndex].strokes[loopIndex2] = savedGame[courseIndex][byteIndex++];
          loopIndex2++;
        }
        loopIndex++;
      }
      hole = savedGame[courseIndex][byteIndex++];
      currentPlayer = savedGame[courseIndex][byteIndex++];
      gameMode = 0;
      state = 10;
    }
    else
    {
      showMessage(16);
    }
  }

  /**
   * Zeroes this course's saved game, so its player count reads as no saved game.
   */
  private static final void clearSaved()
  {
    loopIndex = 0;
    while (loopIndex < 99)
    {
      savedGame[courseIndex][loopIndex] = 0;
      loopIndex++;
    }
  }

  /**
   * After a hole, local play rewrites the resumable game. A human's result updates the best score
   * for the hole when it is lower. The record is saved in every case.
   */
  private static final void saveCourse()
  {
    if (gameMode == 0)
    {
      clearSaved();
      byteIndex = 0;
      savedGame[courseIndex][byteIndex++] = (byte)playerList.length;
      loopIndex = 0;
      while (loopIndex < playerList.length)
      {
        savedGame[courseIndex][byteIndex++] = (byte)playerList[loopIndex].type;
        savedGame[courseIndex][byteIndex++] = (byte)playerList[loopIndex].skin;
        loopIndex2 = 0;
        while (loopIndex2 < 4)
        {
          savedGame[courseIndex][byteIndex++] = playerList[loopIndex].letters[loopIndex2];
          loopIndex2++;
        }
        loopIndex2 = 0;
        while (loopIndex2 < 18)
        {
          savedGame[courseIndex][byteIndex++] = playerList[loopIndex].strokes[loopIndex2];
          loopIndex2++;
        }
        loopIndex++;
      }
      savedGame[courseIndex][byteIndex++] = (byte)hole;
      savedGame[courseIndex][byteIndex++] = (byte)currentPlayer;
    }
    if (playerList[currentPlayer].type == 1 && playerList[currentPlayer].strokes[hole - 1] < bestScores[courseIndex][hole - 1])
      bestScores[courseIndex][hole - 1] = playerList[currentPlayer].strokes[hole - 1];
    saveSaveData(false);
  }

  /**
   * Loads replay slot slot (27 bytes at slot * 27): 20 sequence bytes, hole, type, skin and four
   * letters into a one-player list. The slot is empty when its second byte is 0.
   */
  private static final boolean loadHoleRecord(int slot)
  {
    byteIndex = slot * 27;
    if (holeRecords[courseIndex][byteIndex + 1] == 0)
      return false;
    shotSequence = new byte[20];
    for (int i = 0; i < 20; i++)
      shotSequence[i] = holeRecords[courseIndex][byteIndex++];
    hole = holeRecords[courseIndex][byteIndex++];
    playerList = new Golfer[1];
    playerList[0] = new Golfer(holeRecords[courseIndex][byteIndex++]);
    playerList[0].skin = holeRecords[courseIndex][byteIndex++];
    for (int i = 0; i < 4; i++)
      playerList[0].letters[i] = holeRecords[courseIndex][byteIndex++];
    return true;
  }

  /**
   * Saves the current human's sequence into a replay slot, clearing all 27 bytes first. Computer
   * players get message 47 instead. The replay list text is rebuilt afterwards.
   */
  private static final void saveHoleRecord(int slot)
  {
    Golfer player = playerList[currentPlayer];
    if (player.type != 1)
    {
      showMessage(47);
      return;
    }
    byteIndex = slot * 27;
    for (int i = 0; i < 27; i++)
      holeRecords[courseIndex][byteIndex + i] = 0;
    for (int i = 0; i < shotSequence.length; i++)
      holeRecords[courseIndex][byteIndex++] = shotSequence[i];
    holeRecords[courseIndex][byteIndex++] = (byte)hole;
    holeRecords[courseIndex][byteIndex++] = (byte)player.type;
    holeRecords[courseIndex][byteIndex++] = (byte)player.skin;
    for (int i = 0; i < 4; i++)
      holeRecords[courseIndex][byteIndex++] = player.letters[i];
    saveSaveData(false);
    statsText = buildStats();
  }

  /**
   * replaying is set before loadCourse, so beginTurn keeps the loaded sequence instead of picking
   * a new one. The hole then starts at aiming with shotFrame at 0.
   */
  private static final void startHoleFromRecord(int slot)
  {
    if (loadHoleRecord(slot))
    {
      shotFrame = 0;
      replaying = true;
      loadCourse(hole, 0);
      setupHole(false);
      state = 0;
    }
  }

  /**
   * Records this stroke's direction and power at twice the stroke count, before the count goes up.
   * Only the first ten strokes fit in 20 bytes.
   */
  private static final void recordShotPower()
  {
    int index = playerList[currentPlayer].strokes[hole - 1] * 2;
    if (index < 20)
    {
      shotSequence[index] = (byte)ballControl.direction;
      shotSequence[index + 1] = (byte)shotPower;
    }
  }

  /**
   * Fills the result rows. From the players it makes four rows, with 999 placeholders for missing
   * slots. From the saved board it makes five rows of name, the stored total at byte 22 of each
   * entry, and score.
   */
  private static final void buildTable(boolean fromPlayers)
  {
    if (fromPlayers)
    {
      tableRows = new String[4][3];
      for (int i = 0; i < 4; i++)
      {
        tableRows[i][0] = "----";
        tableRows[i][1] = "999";
        tableRows[i][2] = "---";
      }
      for (int i = 0; i < playerList.length; i++)
      {
        playerList[i].tableIndex = i;
        tableRows[i][0] = playerList[i].getName();
        int total = playerList[i].getTotal();
        tableRows[i][1] = String.valueOf(total);
        tableRows[i][2] = Golfer.formatScore(total, 18);
      }
    }
    else
    {
      tableRows = new String[5][3];
      selectedPlayer = new Golfer(0);
      for (int i = 0; i < 5; i++)
      {
        for (int j = 0; j < 4; j++)
          selectedPlayer.letters[j] = leaderboard[courseIndex][i * 23 + j];
        tableRows[i][0] = selectedPlayer.getName();
        tableRows[i][1] = String.valueOf(leaderboard[courseIndex][i * 23 + 22]);
        tableRows[i][2] = Golfer.formatScore(leaderboard[courseIndex][i * 23 + 22], 18);
      }
    }
  }

  /**
   * Inserts each human's round into this course's five-entry leaderboard, sorted by total
   * ascending, then saves. Entries after the insertion point move down one entry and the last is
   * dropped. With totals 40, 45, 50, 60, 70 and a new 48, the board becomes 40, 45, 48, 50, 60.
   */
  private static final void sortBallsIntoBoard()
  {
    byte[] previous = new byte[115];
    for (int i = 0; i < playerList.length; i++)
    {
      if (playerList[i].type == 1)
      {
        // Each insertion works from a snapshot, so copying can read old entries while new ones are
        // written.
        System.arraycopy(leaderboard[courseIndex], 0, previous, 0, 115);
        int insertAt = -1;
        // entries are 23 bytes long, the total is the last byte
        for (int j = 0; j < 115; j++)
        {
          // Jumping 22 and then stepping 1 visits the total byte of each 23-byte entry. insertAt
          // is the start of the first entry with a higher total.
          j += 22;
          if (playerList[i].getTotal() < previous[j])
          {
            insertAt = j - 22;
            break;
          }
        }
        if (insertAt != -1)
        {
          int src = 0;
          // src copies the snapshot in order. It is not advanced while the new entry is written,
          // so later entries shift by 23 bytes.
          for (int k = 0; k < 115; k++)
          {
            if (k == insertAt)
            {
              leaderboard[courseIndex][k] = playerList[i].letters[0];
              k++;
              leaderboard[courseIndex][k] = playerList[i].letters[1];
              k++;
              leaderboard[courseIndex][k] = playerList[i].letters[2];
              k++;
              leaderboard[courseIndex][k] = playerList[i].letters[3];
              for (int n = 0; n < 18; n++)
              {
                k++;
                leaderboard[courseIndex][k] = playerList[i].strokes[n];
              }
              k++;
              leaderboard[courseIndex][k] = (byte)playerList[i].getTotal();
            }
            else
            {
              leaderboard[courseIndex][k] = previous[src++];
            }
          }
        }
      }
    }
    saveSaveData(false);
  }

  /**
   * Advances the game state one frame: turning, charging, striking, ball travel, teleporting,
   * splash and hole-finished delays. Computer play and replays drive the same states from
   * shotSequence instead of keys.
   */
  public static final void updateBall()
  {
    // During computer play or a replay the background is redrawn fully every frame.
    if (playingShot || replaying)
      backgroundDrawn = false;
    switch (state)
    {
    case 0:
      // Computer and replay shots begin turning with a 3-frame countdown.
      if (playingShot || replaying)
      {
        frameCountdown = 3;
        state = 1;
      }
      if (isHoleLimit())
      {
        finishShot(false);
        state = 35;
      }
      break;
    case 1:
      // A human turns with the aim control. Otherwise the direction comes from the sequence, and
      // reading past its end ends the hole through state 7.
      if (!playingShot && !replaying)
      {
        ballControl.update();
        break;
      }
      try
      {
        ballControl.direction = shotSequence[shotFrame];
      }
      catch (Exception e)
      {
        state = 7;
        break;
      }
      // The golfer frame follows the direction, directionsPerFrame directions per frame.
      animIndex = ballControl.direction / ballControl.directionsPerFrame;
      // After the countdown the shot moves to charging and shotFrame moves to the power byte.
      if (frameCountdown-- == 0)
      {
        state = 2;
        shotFrame++;
      }
      break;
    case 2:
      // A human charges by 2 per frame to 60, then the gauge starts falling. A sequence charges
      // until it reaches its recorded power and then strikes.
      if (!playingShot && !replaying)
      {
        if (shotPower < 60)
        {
          shotPower += 2;
          break;
        }
        state = 3;
        break;
      }
      if (shotPower < shotSequence[shotFrame])
      {
        shotPower += 2;
        break;
      }
      shotFrame++;
      state = 12;
      break;
    case 3:
      if (shotPower > 0)
        shotPower -= 4;
      break;
    // Ball in flight. Status 1 starts the splash wait, status 3 ends the hole, leaving the view
    // recentres with a full redraw, and stopping starts the next aim.
    case 5:
      ballScreenX = golfBall.getX();
      ballScreenY = golfBall.getY() - golfBall.getLift();
      if (!golfBall.isMoving())
      {
        releaseKeys();
        if (golfBall.status == 1)
        {
          pauseTimer = 30;
          state = 9;
          break;
        }
        // When the ball stops, the teleport pair it last used is switched on.
        if (ballHit != null)
          ballHit.switchedOn = true;
        if (ballTarget != null)
          ballTarget.switchedOn = true;
        setupHole(false);
        break;
      }
      if (golfBall.status == 3)
      {
        animIndex = 0;
        pauseTimer = 30;
        state = 7;
        break;
      }
      if (ballOutOfView())
      {
        centerCameraOnBall();
        state = 11;
      }
      break;
    // After the countdown: a replay returns to the list, a tournament restarts the hole, a playoff
    // moves to the next player or settles the round, and normal play shows the scorecard and
    // saves.
    case 7:
    case 35:
      if (pauseTimer-- <= 0)
      {
        Input.clearPressed();
        if (replaying)
        {
          replaying = false;
          state = 19;
        }
        else if (tournament)
        {
          resetObjects();
          state = 15;
        }
        else if (playoff)
        {
          if (currentPlayer == playerList.length - 1)
          {
            nextRoundPlayoff();
          }
          else
          {
            // bestRoundScore keeps the lowest playoff hole score so far for the info screen.
            if (playerList[currentPlayer].strokes[hole - 1] < bestRoundScore)
              bestRoundScore = playerList[currentPlayer].strokes[hole - 1];
            loadCourse(hole, currentPlayer + 1);
          }
        }
        else
        {
          state = 10;
          saveCourse();
        }
        playingShot = false;
      }
      break;
    case 8:
      // Teleport. When the entry animation ends, the exit animates and the camera recentres on it.
      // When the exit ends, the ball moves to it at the exit's height and flies on in state 5.
      if (ballHit.animating && ballHit.isAnimationDone())
      {
        ballHit.restart(false);
        ballTarget.animating = true;
        backgroundDrawn = false;
        centerCamera(ballTarget.x, ballTarget.y);
        break;
      }
      if (ballTarget.animating && ballTarget.isAnimationDone())
      {
        golfBall.height = ballTarget.height * SPRITE_SCALE;
        golfBall.fixedX = FixedPoint.toFixed(ballTarget.x + 2);
        golfBall.fixedY = FixedPoint.toFixed(ballTarget.y + 2) + golfBall.getFixedLift();
        ballTarget.switchedOn = false;
        ballTarget.restart(false);
        state = 5;
      }
      break;
    case 9:
      if (pauseTimer-- <= 0)
      {
        effectFrame = 0;
        setupHole(true);
      }
      break;
    case 12:
      courseDrawn = false;
      // The stroke is recorded before the count goes up, so recordShotPower writes at the right
      // pair.
      recordShotPower();
      playerList[currentPlayer].strokes[hole - 1]++;
      // Power is at least 1 so the division below never has a zero divisor.
      if (shotPower == 0)
        shotPower = 1;
      savedX = golfBall.getX();
      savedY = golfBall.getY();
      savedZ = golfBall.height;
      // The strike strength is 60 divided by power: power 60 gives 1 and power 30 gives 2.
      golfBall.strike(ballControl.directions[ballControl.direction].dx, ballControl.directions[ballControl.direction].dy, FixedPoint.div(FixedPoint.toFixed(60), FixedPoint.toFixed(shotPower)));
      state = 5;
      break;
    default:
      break;
    }
  }

  /**
   * Keeps only the players with the lowest total. Each other player's type becomes 0, which
   * activePlayers then drops. One survivor is ranked as winner. A tie starts a playoff (state 27)
   * with winnerNames listing the tied players.
   */
  private static final void nextRoundPlayoff()
  {
    int best = Integer.MAX_VALUE;
    for (int i = 0; i < playerList.length; i++)
    {
      int total = playerList[i].getTotal();
      if (total < best)
        best = total;
    }
    winnerNames = "";
    for (int i = 0; i < playerList.length; i++)
    {
      if (playerList[i].getTotal() > best)
        playerList[i].type = 0;
      else
        winnerNames = new StringBuffer().append(winnerNames).append(winnerNames.length() != 0 ? "" : "").append(playerList[i].getName()).toString();
    }
    playerList = activePlayers();
    if (playerList.length == 1)
    {
      rankPlayers();
    }
    else
    {
      playoff = true;
      state = 27;
    }
    bestRoundScore = Integer.MAX_VALUE;
  }

  /**
   * Bottom message after a hole. One stroke gives text 30. Under 3 over par gives text(62 +
   * overPar) plus text 57, so par 4 in 3 is -1 and uses text 61. Three or more over gives "+n"
   * plus text 57.
   */
  public static final String shotDescription()
  {
    byte strokes = playerList[currentPlayer].strokes[hole - 1];
    if (strokes == 1)
      return text(30);
    int overPar = strokes - parByHole[hole - 1];
    if (overPar < 3)
      return new StringBuffer().append(text(overPar + 57 + 5)).append(" ").append(text(57)).toString();
    return new StringBuffer().append("+").append(String.valueOf(overPar)).append(" ").append(text(57)).toString();
  }

  /**
   * A switched link starts animating every object with that link and makes every wall segment in
   * the same group passable.
   */
  public static final void setObjectActive(int link)
  {
    for (int i = 0; i < holeObjects.length; i++)
    {
      if (holeObjects[i].link == link)
        holeObjects[i].animating = true;
    }
    for (int i = 0; i < objects.length; i++)
    {
      if (objects[i].group == link)
        objects[i].active = false;
    }
  }

  /**
   * Links 40-49 toggle belt link - 40 and other links toggle belt link - 30. Only the first belt
   * with that number is toggled.
   */
  public static final void activateBelt(int link)
  {
    if (link >= 40 && link <= 49)
      link -= 40;
    else
      link -= 30;
    for (int i = 0; i < belts.length; i++)
    {
      if (belts[i].id == link)
      {
        belts[i].toggle();
        break;
      }
    }
  }

  /**
   * Position of the type-0 object, in world pixels or in screen pixels with the camera subtracted.
   */
  public static final int getTeeX(boolean onScreen)
  {
    if (onScreen)
      return holeObjects[teeIndex].x - cameraX;
    return holeObjects[teeIndex].x;
  }

  public static final int getTeeY(boolean onScreen)
  {
    if (onScreen)
      return holeObjects[teeIndex].y - cameraY;
    return holeObjects[teeIndex].y;
  }

  /**
   * When the screen is hidden mid-aim or mid-charge, a human shot is cancelled back to aiming with
   * no power, so a held key cannot fire it in the background.
   */
  public void hideNotify()
  {
    if (!playingShot && !replaying && (state == 1 || state == 2 || state == 3 || state == 0))
    {
      releaseKeys();
      shotPower = 0;
      state = 0;
    }
  }

  /**
   * Marks the screen for a full redraw when it becomes visible again.
   */
  public void showNotify()
  {
    needsRedraw = true;
  }

  /**
   * Two humans for a linked game. Each side calls itself 1 or 2 depending on whether it joined,
   * with the names swapped so both agree. It then goes to setup in mode 1.
   */
  private static final void setupNetPlayers()
  {
    playerList = new Golfer[2];
    playerList[0] = new Golfer(1, new StringBuffer().append(text(17)).append(linkConn.joined ? "2" : "1").toString());
    playerList[1] = new Golfer(1, new StringBuffer().append(text(17)).append(linkConn.joined ? "1" : "2").toString());
    playerList[0].primary = true;
    hole = 1;
    playoff = false;
    currentPlayer = 0;
    menuCursor = 0;
    gameMode = 1;
    state = 13;
  }

  /**
   * Builds the peer's player from data[0] (skin) and up to four letter bytes. The host keeps
   * itself first and moves first (mode 3). The joiner puts the peer first and waits (mode 4). Then
   * the current hole loads.
   */
  private static final void applyRemotePlayer(byte[] data)
  {
    Golfer remote = new Golfer(1);
    remote.skin = data[0];
    for (int i = 1; i < data.length && i <= remote.letters.length; i++)
      remote.letters[i - 1] = data[i];
    Golfer local = playerList[0];
    if (!linkConn.joined)
    {
      playerList[0] = local;
      playerList[1] = remote;
      gameMode = 3;
    }
    else
    {
      playerList[0] = remote;
      playerList[1] = local;
      gameMode = 4;
    }
    loadCourse(hole, 0);
  }

  /**
   * Sends a game event to the peer, except in local play. 1 sends skin and letters, 2 the aim, 3
   * the power, 4 aim and power, 5 start of hole, 6 and 7 hole and next player, 8 end of round.
   * Sending 6 or 7 hands the turn over (mode 4), and 8 takes it back (mode 3).
   */
  public static final void sendNetMessage(int message)
  {
    if (gameMode == 0)
      return;
    switch (message)
    {
    case 1:
    {
      gameMode = 3;
      state = 43;
      byte[] data = new byte[5];
      data[0] = (byte)playerList[0].skin;
      loopIndex = 0;
      while (loopIndex < 4)
      {
        data[loopIndex + 1] = playerList[0].letters[loopIndex];
        loopIndex++;
      }
      linkConn.send(message, data);
      break;
    }
    case 2:
      linkConn.send(message, new byte[] { (byte)ballControl.direction });
      break;
    case 3:
      linkConn.send(message, new byte[] { (byte)shotPower });
      break;
    case 4:
      linkConn.send(message, new byte[] { (byte)ballControl.direction, (byte)shotPower });
      break;
    case 5:
      linkConn.send(message, new byte[0]);
      break;
    case 6:
      linkConn.send(message, new byte[] { (byte)hole, (byte)currentPlayer });
      gameMode = 4;
      break;
    case 7:
      linkConn.send(message, new byte[] { (byte)hole, 0 });
      gameMode = 4;
      break;
    case 8:
      linkConn.send(message, new byte[0]);
      gameMode = 3;
      break;
    default:
      break;
    }
  }

  /**
   * A direction is valid when it indexes ballControl.directions.
   */
  private static final boolean isDirection(int direction)
  {
    return direction >= 0 && direction < ballControl.directions.length;
  }

  /**
   * Applies a peer event after checking its payload length and ranges. Invalid messages are
   * ignored. A hole/player change takes the turn back (mode 3), and an end of round hands it over
   * (mode 4).
   */
  public static final void receiveNetMessage(int message, byte[] data)
  {
    if (data == null)
      data = new byte[0];
    switch (message)
    {
    case 1:
      if (data.length >= 1 && data[0] >= 0 && data[0] < playerBodies.length)
        applyRemotePlayer(data);
      break;
    case 2:
      if (data.length >= 1 && isDirection(data[0]))
      {
        state = 0;
        ballControl.setDirection(data[0]);
      }
      break;
    case 3:
      if (data.length >= 1)
        shotPower = data[0];
      break;
    case 4:
      if (data.length >= 2 && isDirection(data[0]))
      {
        ballControl.direction = data[0];
        shotPower = data[1];
        state = 12;
      }
      break;
    case 5:
      setupHole(false);
      break;
    case 6:
    case 7:
      if (data.length >= 2 && data[0] >= 1 && data[0] <= parByHole.length && data[1] >= 0 && data[1] < playerList.length)
      {
        loadCourse(data[0], data[1]);
        gameMode = 3;
      }
      break;
    case 8:
      finishRound();
      gameMode = 4;
      break;
    default:
      break;
    }
  }

  public static final void startNetGame()
  {
    setupNetPlayers();
  }

  /**
   * Returns to local mode. With showNotice set, notice state 41 is shown.
   */
  public static final void setNetReady(boolean showNotice)
  {
    gameMode = 0;
    if (showNotice)
      state = 41;
  }

  /**
   * Replaces any earlier link with a new NetLink whose parameter includes the active course
   * variant flag. It opens as host or joiner and shows the matching waiting text in state 40.
   */
  public static final void openNetConnection(boolean host)
  {
    if (linkConn != null)
    {
      linkConn = null;
      System.gc();
    }
    connectParam = new StringBuffer().append("").append(useAltCourses ? "1" : "0").toString();
    linkConn = new NetLink(connectParam);
    linkConn.open(host);
    messageText = textFrom(host ? 3 : 2, 2);
    state = 40;
  }

  /**
   * Tells the peer the game is over: 253 when quitting, 255 otherwise. Without a link it does
   * nothing.
   */
  public static final void sendNetCancel(boolean quit)
  {
    if (linkConn != null)
      linkConn.send(quit ? 253 : 255, new byte[0]);
  }

  /**
   * Marks the link closed before closing its connection, ignoring any failure. The link object
   * itself stays set.
   */
  public static final void closeNetConnection()
  {
    if (linkConn != null)
    {
      linkConn.closed = true;
      try
      {
        ((Connection)linkConn.connection).close();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static final void showNetError()
  {
    state = 42;
  }

  /**
   * True only while a linked game is being set up (mode 1).
   */
  public static final boolean isNetMode()
  {
    return gameMode == 1;
  }
}
