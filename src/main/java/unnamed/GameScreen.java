/*
 * Runs a small game on a 176 by 208 canvas: one thread updates about every 33 ms and repaints, and
 * each update and draw is chosen by the static state value (-1 splash and loading, 1 menus, 6, 7
 * and 13 play rounds, -2 quit). All data sits in static fields shared by the loop thread, the key
 * callbacks that turn key codes into bit flags in keyDown and keyPressed, and the connection
 * callbacks at the end of the class. Assets come from two resources read during the splash: "/r"
 * holds images and sprites, and "/t" holds text already stored as font cell indices, cut into
 * frameData. Menu screens are chosen by screenMode and subPhase, and a round moves the player
 * piece in tickFrame and shows banners through roundState. In the networked round, client and
 * server take turns exchanging 20 byte packets, and each side steps the game once per exchange.
 */
package unnamed;

import SRC.mid;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * As a Runnable, its run method is the game loop that startThread launches; the thread field is
 * static, so while it stays set only one loop is started.
 */
public final class GameScreen extends GameCanvas
  implements Runnable
{
  /**
   * Owning MIDlet: it supplies the Display in startThread, and run calls its destroyApp(true) once
   * the loop has ended.
   */
  public static mid midlet;
  /**
   * Written by the display callbacks and read by the loop thread, hence volatile. While it is true
   * run skips updates and repaints, and tickFrame ends the round if it runs at that time.
   */
  public static volatile boolean paused = false;
  /**
   * Top level mode read by dispatchUpdate and dispatchRender: -1 splash and loading, 1 menus, 6
   * the timed challenge, 13 the round against the computer, 7 the networked round; -2 ends the
   * loop. Only setState writes it.
   */
  public static int state;
  public static Thread thread;
  public long lastFrameTime = 0L;
  /**
   * Plain images, filled in the order loadAssets reads them. imageSizes caches each one's width
   * and height at the end of loading, and layouts read imageSizes[1][1] and imageSizes[2][1] (top
   * and bottom frame) and imageSizes[3][0] and imageSizes[4][0] (left and right frame).
   */
  public static final Image[] image = new Image[12];
  public static final int[][] imageSizes = new int[12][2];
  /**
   * Sprite slots filled in load order: 2 is the player piece, 4 to 8 the pickups, 9 and 10 the
   * menu panel caps, 19 the crowd, 20 the debris, 21 to 28 the goal bars, 29 the action arrows and
   * 30 the font.
   */
  public static final AnimatedSprite[] sprites = new AnimatedSprite[31];
  /**
   * Text entries cut from "/t" by sourceOffsets, each a run of font cell indices; the index picks
   * the message, for example 39 for the error screen and 8 and 9 for the hosting and search
   * captions.
   */
  public static byte[][] frameData;
  /**
   * Created when first needed by updateHosting or updateSearch and kept across screens;
   * releaseResources disconnects it.
   */
  public static SppBluetoothConnection connection = null;
  /**
   * Passed to the connection constructor, so hosting and searching use the same service
   * identifier.
   */
  public static String serviceUuid = "12121212121212121212121212121212";
  public static Random random = new Random();
  /**
   * Time the splash image was first shown; phase 1 keeps it up for two seconds unless a key is
   * released first.
   */
  public static long splashTime = 0L;
  /**
   * Loading step of updateSplash, 0 to 3; set back to 0 once loading finishes.
   */
  public static int phase = 0;
  /**
   * Step inside the current menu screen: 1 server started, 2 waiting for a client, 3 join request
   * shown, 4 searching, 5 connecting, 0 idle or list shown.
   */
  public static int subPhase = 0;
  /**
   * Menu screen under state 1: 0 fade in, 1 menu, 3 hosting, 4 searching, 5 help, 6 about, 7 fade
   * out, 8 join request, 10 game list, 11 the prompt whose confirm key ends the program, 13 error.
   * nextScreenMode is where a fade leads.
   */
  public static int screenMode = 0;
  public static int nextScreenMode = 0;
  /**
   * Row of currentLayout under the cursor; it wraps at both ends.
   */
  public static int selectedIndex = 0;
  /**
   * Per row countdown from 10 that drawHighlightFade uses to fade a row that has just lost the
   * highlight.
   */
  public static int[] highlightFades;
  /**
   * Number of caption cells shown so far in the typed lobby captions; each draw adds one until the
   * text is complete.
   */
  public static int animStep = 0;

  /**
   * Each row holds: action code for startTransition (or -1 to open a sub menu), label flag (0
   * draws a sprite label), unselected label sprite, selected label sprite, label cell, and for -1
   * rows the layouts index. Actions 0 and 1 start the challenge and the computer round.
   */
  public static int[][] playMenu = { { 0, 0, 12, 13, 1 }, { 1, 0, 12, 13, 2 } };
  /**
   * Actions 2 and 3 fade out to hosting (screen 3) and to searching (screen 4).
   */
  public static int[][] bluetoothMenu = { { 2, 0, 12, 13, 5 }, { 3, 0, 12, 13, 4 } };
  /**
   * The first two rows open layouts[1] and layouts[2]; actions 4, 5 and 6 lead to help, about and
   * the quit prompt.
   */
  public static int[][] mainMenu = { { -1, 0, 12, 13, 0, 1 }, { -1, 0, 12, 13, 3, 2 }, { 4, 0, 12, 13, 6 }, { 5, 0, 12, 13, 7 }, { 6, 0, 12, 13, 8 } };
  /**
   * Index 0 is the top menu; column 5 of a -1 row indexes into this array.
   */
  public static int[][][] layouts = { mainMenu, playMenu, bluetoothMenu };
  public static int[][] currentLayout = layouts[0];
  /**
   * True while a sub menu is shown; it enables the back key and the back button.
   */
  public static boolean inSubLayout = false;

  /**
   * Join prompt in font cells, built in drawJoinRequest from the peer name.
   */
  public static byte[] joinRequestText = null;

  /**
   * Remote device name from onConnected; resetToScreen clears it.
   */
  public static String peerName = null;
  /**
   * Parallel arrays from onSearchCompleted: gameNames[i] is shown and gameUrls[i] is used to
   * connect.
   */
  public static String[] gameNames = null;
  public static String[] gameUrls = null;
  /**
   * Selected row of the game list, clamped to the list length.
   */
  public static int cursor = 0;
  public static int blinkTick = 0;
  /**
   * progressTarget comes from onServiceFound as a percent; progressShown follows it on screen.
   */
  public static int progressTarget = 0;
  public static int progressShown = 0;
  /**
   * Width of the search progress bar, computed on first draw while still 0.
   */
  public static int barWidth = 0;
  public static boolean searchCancelled = false;
  /**
   * First game list row shown; visibleRows, rowHeight, listX and listY are layout values computed
   * once while still 0.
   */
  public static int listOffset = 0;
  public static int visibleRows = 0;
  public static int rowHeight = 0;
  public static int listX = 0;
  public static int listY = 0;

  /**
   * helpScroll is the current pixel offset of the help text, eased toward helpScrollTarget;
   * helpScrollMax is computed on the first help draw.
   */
  public static int helpScroll = 0;
  public static int helpScrollTarget = 0;
  public static int helpScrollMax = 0;
  public static long helpScrollTime = 0L;
  public static int pulseTick = 0;
  public static int panelX = 0;
  public static int panelY = 0;
  /**
   * About screen layout values, computed once while still 0.
   */
  public static int aboutHeight = 0;
  public static int aboutGap = 0;
  public static int aboutTop = 0;

  /**
   * fadeLevel drives the menu panel animation from 0 (hidden) to 66 (fully shown); fadeTime
   * throttles its steps.
   */
  public static long fadeTime = 0L;
  public static int fadeLevel = 0;
  /**
   * Row pitch of the menu panel, fixed on first draw from the layout current then.
   */
  public static int rowSpacing = 0;

  /**
   * Smoke particles of the about screen: each row holds dirX, dirY, force and age, with age
   * running up to particleLife.
   */
  public static Random rng = new Random();
  public static int particleLife = 20;
  /**
   * A grey with 255 / 20 = 12 in each channel; tintImages[i] uses i times it, so the 15 tints run
   * from black to 168 per channel.
   */
  public static int fadeColor = 255 / particleLife << 16 | 255 / particleLife << 8 | 255 / particleLife;
  public static short[][] particles = new short[100][4];
  public static Image[] tintImages = new Image[15];
  public static Image offscreenImage = null;
  public static Graphics offscreenGraphics;
  /**
   * Guards initParticles so its setup runs only once.
   */
  public static boolean particlesInit = false;

  /**
   * Challenge clock in seconds; lastSecondTime 0 means the count has not started.
   */
  public static long lastSecondTime = 0L;
  public static int secondsLeft = 0;

  /**
   * Challenge actions, oldest first: the bar to hit (5 the cursorX bar, 4 the cursorY bar) and an
   * effect code 0 to 4 that popAction applies.
   */
  public static final int[][] actionLog = new int[25][2];
  /**
   * Sprite 29 frame sequences for actions of side 5 and side 4; their first cell also marks the
   * waiting actions.
   */
  public static final byte[] targetArrowFrames = { 0, 1, 2, 1, 0 };
  public static final byte[] selfArrowFrames = { 3, 4, 2, 4, 3 };
  /**
   * actionCount is how many were generated for the wave and actionIndex how many remain; the last
   * remaining entry is the one to hit next.
   */
  public static int actionCount = 0;
  public static int actionIndex = 0;
  /**
   * Current challenge wave; it sets the action count and, above 12, grants extra seconds.
   */
  public static int waveLevel = 0;
  /**
   * Horizontal pitch of the action icons.
   */
  public static int actionStep = 0;

  /**
   * AI timing: aiTime limits moves to one per 250 ms and aiDecisionTime limits goal move decisions
   * to one per 2 s.
   */
  public static Random aiRandom = null;
  public static long aiTime = 0L;
  public static long aiDecisionTime = 0L;

  /**
   * Last player positions, newest at 0, in hundredths of a pixel; 0 marks an empty slot and stops
   * the scan.
   */
  public static int[] opponentXHistory = new int[3];
  public static int[] opponentYHistory = new int[3];

  /**
   * Push direction of the computer, -1, 0 or 1 on each axis, added times speed to the velocity.
   */
  public static int aiDirX;
  public static int aiDirY;

  /**
   * Outgoing packet: type, two velocity values and both cursors as five little-endian ints.
   */
  public static byte[] packetBuffer = new byte[20];
  /**
   * The client sends a snapshot only while this is true; it is cleared on send and set again when
   * the type 1 reply arrives, so one exchange is in flight at a time.
   */
  public static boolean sendPending = true;
  /**
   * Server cursor as it stood before its last tick; receiveSnapshot compares it to see which side
   * moved the goals.
   */
  public static int lastSentX = -1;
  public static int lastSentY = -1;
  /**
   * Set by startRoundState and cleared when the link is lost; until it is set, updateNetwork ticks
   * locally.
   */
  public static boolean networkReady = false;

  /**
   * Background figures: x, y, current cell of sprite 19 and a tick counter.
   */
  public static final short[][] crowd = new short[8][4];

  /**
   * Screen shake: shakeActive is -1 when idle, shakeMagnitude bounds the random offset and
   * shakeFrames counts down.
   */
  public static int shakeOffX = 0;
  public static int shakeOffY = 0;
  public static int shakeActive = 0;
  public static int shakeMagnitude = 0;
  public static int shakeFrames = 0;
  public static int shakeDx = 0;
  public static int shakeDy = 0;

  /**
   * Debris particles: x and y in hundredths of a pixel, x and y velocity, stage (the sprite 20
   * cell), tick counter, ticks per stage and trail write index. An x of -1 marks a free slot.
   */
  public static final short[][] debris = new short[30][8];
  /**
   * Ten point trail per debris particle, in pixels; an x of -1 marks an empty point.
   */
  public static final short[][][] debrisTrails = new short[30][10][2];

  /**
   * Frames the cursorX and cursorY bars blink after a hit; drawPlayScreen shows them pressed on
   * odd counts.
   */
  public static int cooldownA = 0;
  public static int cooldownB = 0;

  /**
   * Sides 0 left, 1 top, 2 right, 3 bottom where the two goal bars stand: cursorX for sprites 25
   * to 28, cursorY for sprites 21 to 24.
   */
  public static int cursorX = 0;
  public static int cursorY = 0;
  /**
   * comboTimer counts frames until the goals move by comboDir; -1 means no move is queued.
   */
  public static int comboTimer = -1;
  public static int comboDir = 0;

  /**
   * Goal rectangles from the last checkTargetHit, target for cursorX and self for cursorY, in
   * pixels.
   */
  public static int targetX;
  public static int targetY;
  public static int targetW;
  public static int targetH;
  public static int selfX;
  public static int selfY;
  public static int selfW;
  public static int selfH;
  /**
   * True when the queued goal move came from the player's keys, which decides whether its
   * countdown is shown outside the network round.
   */
  public static boolean comboPending = false;

  /**
   * Top left corner of the goal bar on each side, set by layoutButtons.
   */
  public static final int[][] buttonRects = new int[4][2];
  /**
   * Progress 0 to 100 of the running pickup effect, -1 when none; the gauge shows it.
   */
  public static int effectTimer = -1;
  /**
   * Running effect: 1 faster, 2 slower, 3 random push, 4 reversed push, 5 player hidden, -1 none;
   * the value is also the frameData index of its label.
   */
  public static int effectKind = -1;

  /**
   * Per item: sprite index (4..8, also its triggerEffect code), x, y, remaining life in ticks.
   */
  public static final int[][] items = new int[5][4];
  /**
   * Number of live entries at the front of items.
   */
  public static int itemCount = 0;
  /**
   * Label widths measured at each game start, including 10 pixels of padding.
   */
  public static int comboLabelWidth = 0;
  public static int activeLabelWidth = 0;
  public static int timerLabelWidth = 0;
  public static int hudSlotW = 0;
  public static int hudSlotH = 0;

  /**
   * Player position in hundredths of a pixel; 8800 and 10400 put it at the screen centre.
   */
  public static int playerX;
  public static int playerY;
  /**
   * Velocity is added times speedScale each frame; prevVel keeps the value from before the last
   * input.
   */
  public static int velocityX = 0;
  public static int velocityY = 0;
  public static int prevVelX = 0;
  public static int prevVelY = 0;
  /**
   * speed is added to the velocity per key press and speedScale turns velocity into movement; one
   * press at 25 and 10 moves 250 hundredths, 2.5 pixels, per frame.
   */
  public static int speedScale = 1;
  public static int speed = 10;
  /**
   * 0 start animation, 1 idle, 2 bounce after a wall.
   */
  public static int playerState = 0;
  public static byte[] playerStartFrames = { 0, 1, 0, 1, 2, 3, 2, 4 };
  public static byte[] playerIdleFrames = { 4 };
  public static byte[] playerBounceFrames = { 0, 1, 0, 4 };

  /**
   * Recent player positions for the motion trail; trailIndex is the next write slot.
   */
  public static short[][] trailPoints = new short[10][2];
  public static int trailIndex = 0;
  /**
   * True while the player still overlaps a goal, so one contact counts once.
   */
  public static boolean wasCollided = false;
  /**
   * -1 while play runs; 0 start banner, 1 wave cleared, 2 wave failed, 3 and 4 a goal scored, 5
   * link lost. animIndex types the banner and animTimer counts down to completeRoundAction.
   */
  public static int roundState = -1;
  public static int animIndex = 0;
  public static int animTimer = -1;
  public static byte[] bounceFrames = { 0, 1, 0, 1 };

  /**
   * 1 while flag 131072 alone is held during play; drawn as the pressed look of sprite 14.
   */
  public static int shakeFlag = 0;
  /**
   * Scores shown at the top: hitCountB on the left, hitCountA on the right.
   */
  public static int hitCountB = 0;
  public static int hitCountA = 0;
  /**
   * setCursor does nothing while this is true.
   */
  public static boolean inputLocked = false;

  /**
   * Start offsets of the 40 text entries in "/t"; sourceSizes[i] is the distance to the next
   * offset, and the last entry runs from 1003 to 1027.
   */
  public static final int[] sourceOffsets = { 0, 13, 18, 26, 42, 51, 63, 71, 81, 103, 115, 148, 161, 177, 200, 207, 224, 240, 267, 272, 285, 305, 310, 316, 323, 341, 491, 501, 547, 726, 744, 751, 761, 771, 785, 789, 930, 933, 984, 1003 };
  public static final int[] sourceSizes = { 13, 5, 8, 16, 9, 12, 8, 10, 22, 12, 33, 13, 16, 23, 7, 17, 16, 27, 5, 13, 20, 5, 6, 7, 18, 150, 10, 46, 179, 18, 7, 10, 10, 14, 4, 141, 3, 51, 19, 24 };
  /**
   * keyDown is a bit set of held keys; keyPressed holds the flag of the last key released and
   * stays until a handler clears it.
   */
  public static int keyDown = 0;
  public static int keyPressed = 0;
  /**
   * Whole contents of "/t" until splitFrames copies it out; then dropped.
   */
  public static byte[] resourceBuffer;
  /**
   * Font settings from setFontParams: pixels between cells, the space cell (advanced but not
   * drawn) and the cell of digit 0.
   */
  public static byte charSpacing;
  public static byte spaceGlyph;
  public static byte digitBase;
  public static byte minusGlyph = 0;

  /**
   * Digit cells written by writeNumberDigits.
   */
  public static byte[] numberBuffer = new byte[7];
  public static AnimatedSprite font;
  /**
   * Scan state shared by drawWrapText and drawBoxedText.
   */
  public static int textX = 0;
  public static int textY = 0;
  public static int lineWidth = 0;
  public static int wordEnd = 0;
  public static int lineStart = 0;
  public static int lineCount = 0;
  public static int lineEnd = 0;
  public static int lineBreakWidth = 0;
  public static int runningWidth = 0;
  public static boolean hasNewline = false;

  /**
   * Stream over "/r" while loading; the counters track images and sprites read against the
   * expected totals.
   */
  public static DataInputStream dataStream;
  private static int loadedImages = 0;
  private static int loadedSprites = 0;
  private static int expectedImages = 0;
  private static int expectedSprites = 0;
  /**
   * Set by onWaitingForClient; updateMainScreen turns it into subPhase 2.
   */
  public static boolean waitingForClient = false;

  /**
   * Called by the display for each repaint request; all drawing goes through dispatchRender.
   */
  public final void paint(Graphics g)
  {
    dispatchRender(g);
  }

  public GameScreen(mid midlet)
  {
    // false keeps the keyPressed and keyReleased callbacks coming, which is how keys reach the
    // game.
    super(false);

    GameScreen.midlet = midlet;

    // Start on the splash so the first updates load the assets.
    setState(-1);
  }

  public final void startThread()
  {
    // On a resume the canvas is still current: setting it again would end with hideNotify and keep
    // the loop paused, so it is shown anew with showNotify instead.
    if (Display.getDisplay(midlet).getCurrent() == this) {
      showNotify();
    } else {
      Display.getDisplay(midlet).setCurrent(this);
    }
    setFullScreenMode(true);

    // thread is static and never cleared here, so a later call only shows the canvas again.
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * The display calls this when the canvas is hidden; the loop then idles until showNotify.
   */
  public final void hideNotify()
  {
    pause();
  }

  public final void showNotify()
  {
    paused = false;
  }

  public static void pause()
  {
    paused = true;
  }

  public final void keyPressed(int keyCode)
  {
    keyDownFlag(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    keyUpFlag(keyCode);
  }

  public final void run()
  {
    try
    {
      // The loop ends when state becomes -2, from the quit prompt, or when an exception escapes
      // outside the update.
      while (state != -2)
      {
        // While paused the loop neither updates nor waits, so it returns to this check at once.
        if (paused) {
          continue;
        }
        Thread.yield();

        int previousState = state;

        // roughly 30 updates per second
        if (System.currentTimeMillis() - lastFrameTime > 33L)
        {
          try
          {
            // Exceptions from an update are dropped; the next frame runs as usual.
            dispatchUpdate();
          }
          catch (Exception e)
          {
          }
          // skip the repaint when the update switched state
          if ((previousState == state) && (state != -2)) {
            repaint();
            serviceRepaints();
          }

          // Taken after the paint, so the 33 ms gap counts from the end of the frame.
          lastFrameTime = System.currentTimeMillis();
        }

        // wait needs the monitor; nothing in this class calls notify, so this is a 10 ms pause.
        synchronized (this)
        {
          wait(10L);
        }
      }
    } catch (Exception e) {
    }
    // Reached once state is -2 or an exception escapes, and ends the program.
    midlet.destroyApp(true);
  }

  private static void setState(int newState)
  {
    state = newState;
  }

  private static void drawSplash(Graphics g)
  {
    // Phase 1 shows image[0] full screen (anchor 20 is TOP|LEFT).
    if (phase == 1) {
      g.setClip(0, 0, 176, 208);
      g.drawImage(image[0], 0, 0, 20);
      return;
    }
    // Phase 2 shows sprites[0] centred on black while the rest loads.
    if (phase == 2) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      sprites[0].drawWithFlags(g, 88, 104, 3);
    }
  }

  private static void updateSplash()
  {
    // Each call does one step and advances phase by one; an exception leaves phase unchanged, so
    // the step is retried next frame.
    try
    {
      // Final step: set animation defaults for every sprite, set the font, cache image sizes and
      // enter the menu.
      if (phase == 3) {
        for (int i = 0; i < sprites.length; ++i) {
          if (sprites[i] != null) {
            sprites[i].sequenceMode = 1;
            sprites[i].frameDelay = 1;
          }
        }
        // The crowd sprite changes cell only every 11 ticks, since updateCrowd compares its own
        // counter with this.
        sprites[19].frameDelay = 10;

        // The font is sprite 30 with 1 pixel spacing; digits start at cell 22 and the space is
        // cell 84, matching encodeText.
        setFontParams(sprites[30], 1, 22, 84);

        byte[] sequence = { 0, 1, 2, 2, 2, 2, 1 };

        // Pickup sprites 4 to 8 share a 7 step sequence with 5 ticks per frame.
        for (int i = 4; i <= 8; ++i) {
          sprites[i].sequence = sequence;
          sprites[i].frameDelay = 5;
          sprites[i].sequenceMode = 1;
        }

        // Sizes are cached once here; layout code reads imageSizes rather than the images.
        for (int i = 0; i < image.length; ++i) {
          if (image[i] != null) {
            imageSizes[i][0] = image[i].getWidth();
            imageSizes[i][1] = image[i].getHeight();
          }
        }

        setState(1);

        image[0] = null;

        phase = 0;
        return;
      }

      // Loads two entries per frame while the loading sprite animates; once loadAssets reports all
      // loaded, the stream is closed and the text resource is read and split.
      if (phase == 2) {
        sprites[0].advance();

        if (loadAssets(image, sprites, 2)) {
          return;
        }
        closeResource();

        // 1027 bytes is the total length that sourceOffsets and sourceSizes describe.
        loadResource("/t", 1027);
        frameData = splitFrames(resourceBuffer, sourceOffsets, 1027);
        unloadResource();
      }

      if (phase == 1) {
        // A key release cuts the two seconds short.
        if (keyPressed != 0)
        {
          keyPressed = 0;
        }
        else if ((System.currentTimeMillis() - splashTime) / 1000L < 2L) {
          return;
        }
        // Drops the splash image; phase 2 draws sprites[0] instead.
        image[0] = null;

        System.gc();
      }

      if (phase == 0)
      {
        // Expects 12 images and 31 sprites. Phases 1 and 2 draw image[0] and sprites[0], so the
        // first image and first sprite of the stream have to be among the two entries loaded now.
        openResource("/r", 12, 31);

        loadAssets(image, sprites, 2);

        splashTime = System.currentTimeMillis();

        // Three frame loading animation, advanced each frame in phase 2.
        sprites[0].sequence = new byte[] { 0, 1, 2 };
        sprites[0].frameDelay = 1;
        sprites[0].sequenceMode = 1;
      }

      ++phase;
    } catch (Exception e) {
    }
  }

  /**
   * The frame and the menu panel are drawn first each frame, then the switch adds the buttons and
   * overlay of the current screen.
   */
  private static void drawMainScreen(Graphics g) {
    if ((screenMode != 5) || (screenMode != 6)) {
      drawBackdrop(g, true, 10, -1, -1, false, false);
      drawHud(g);
    }

    g.setClip(0, 0, 176, 208);
    g.setColor(16777215);

    switch (screenMode) {
    case 1:
      // Flag 262144 (key code -6) selects and shows on the button in the lower left corner; the
      // back button at the lower right appears only in a sub menu once the panel is nearly open.
      drawRightButton(g, keyDown == 262144);

      if (inSubLayout && (fadeLevel > 60)) {
        drawLeftButton(g, keyDown == 131072);
        return;
      }
      break;
    case 3:
      drawHosting(g);
      return;
    case 4:
      drawProgress(g);
      return;
    case 5:
      drawHelp(g);
      return;
    case 6:
      drawAbout(g);
      return;
    case 8:
      drawJoinRequest(g);
      return;
    case 10:
      drawGameList(g);
      return;
    case 11:
      drawButtons(g, keyDown == 262144, keyDown == 131072);
      // The quit prompt text frameData[17] is wrapped between the side borders at mid height.
      drawWrapText(g, imageSizes[3][0], 104, 176 - imageSizes[3][0] * 2, 0, frameData[17]);
      return;
    case 13:
      drawLeftButton(g, keyDown == 131072);
      // Error text, centred horizontally (anchor 1 is HCENTER).
      drawTextAligned(g, 88, 104, frameData[39], 1);
      break;
    default:
      break;
    }
  }

  /**
   * Runs each frame in state 1: keeps the lobby flags in step, sizes the fade table, then handles
   * the current screen. Each handled key is cleared so it acts only once.
   */
  private static void updateMainScreen()
  {
    // waitingForClient forces subPhase 2 every tick; once it clears, subPhase 2 falls back to 0.
    if (waitingForClient) {
      subPhase = 2;
    }
    else if (subPhase == 2) {
      subPhase = 0;
    }

    // highlightFades only grows; a shorter layout uses its first entries. -1 means no fade.
    if (highlightFades != null) {
      if (highlightFades.length < currentLayout.length) {
        highlightFades = new int[currentLayout.length];
        for (int i = 0; i < currentLayout.length; ++i)
          highlightFades[i] = -1;
      }
    }
    else
    {
      highlightFades = new int[currentLayout.length];
      for (int i = 0; i < currentLayout.length; ++i) {
        highlightFades[i] = -1;
      }
    }

    // Does its work only on the first call; it prepares the about screen smoke.
    initParticles();

    switch (screenMode) {
    // A fade in always leads to the menu screen.
    case 0:
      if (nextScreenMode != 1) {
        nextScreenMode = 1;
      }

      fadeIn();

      return;
    case 1:
      // Up is flag 4096 (key code -1) or 4 (key 2); down is 32768 (key code -2) or 256 (key 8).
      // With 5 rows, moving up from row 0 gives row 4.
      if ((keyPressed == 4096) || (keyPressed == 4)) {
        --selectedIndex;

        if (selectedIndex < 0) {
          selectedIndex = currentLayout.length - 1;
        }

        keyPressed = 0;
        return;
      }
      if ((keyPressed == 32768) || (keyPressed == 256)) {
        ++selectedIndex;

        if (selectedIndex > currentLayout.length - 1) {
          selectedIndex = 0;
        }

        keyPressed = 0;
        return;
      }
      // Select accepts key code -5, key code -6, key 5 or the star key.
      if ((keyPressed == 65536) || (keyPressed == 262144) || (keyPressed == 32) || (keyPressed == 1024)) {
        keyPressed = 0;

        if (currentLayout[selectedIndex][0] == -1)
        {
          // column 1 selects which sub layout index (column 5 or 4) the entry opens
          enterLayout(layouts[currentLayout[selectedIndex][(currentLayout[selectedIndex][1] == 0 ? 5 : 4)]]);
          selectedIndex = 0;
          return;
        }
        startTransition(currentLayout[selectedIndex][0]);
        return;
      }

      // Back (key code -7 or the pound key) works only inside a sub menu and replays the panel
      // fade from 36, which leaves the frame drawn.
      if (((keyPressed == 131072) || (keyPressed == 2048)) && (inSubLayout)) {
        keyPressed = 0;

        currentLayout = layouts[0];
        fadeLevel = 36;
        inSubLayout = false;

        screenMode = 0;
        return;
      }
      break;
    case 3:
      updateHosting();
      return;
    case 4:
      updateSearch();
      return;
    case 5:
      updateHelp();
      return;
    case 6:
      updateAbout();
      return;
    case 7:
      // A fade out ends in nextScreenMode, set by startTransition.
      fadeOut();
      break;
    case 8:
      updateJoinRequest();
      return;
    case 10:
      updateGameList();
      return;
    case 11:
      // Confirming with key code -6 or star sets state -2, which ends the loop in run.
      if ((keyPressed == 262144) || (keyPressed == 1024))
        setState(-2);
      else if ((keyPressed == 131072) || (keyPressed == 2048)) {
        screenMode = 0;
      }

      keyPressed = 0;

      return;
    case 13:
      // Any key other than back stays in keyPressed here.
      if ((keyPressed != 131072) && (keyPressed != 2048)) {
        break;
      }
      screenMode = 0;

      keyPressed = 0;

      return;
    default:
      break;
    }
  }

  /**
   * Maps a menu action to its screen: 0 and 1 start a round at once through resetToScreen (state 6
   * or 13); the others fade the panel out and then open the chosen screen.
   */
  private static void startTransition(int item)
  {
    switch (item)
    {
    case 0:
      resetToScreen(6);
      break;
    case 1:
      resetToScreen(13);

      break;
    case 2:
      screenMode = 7;
      nextScreenMode = 3;

      break;
    case 3:
      screenMode = 7;
      nextScreenMode = 4;

      break;
    case 4:
      screenMode = 7;
      nextScreenMode = 5;

      break;
    case 5:
      screenMode = 7;
      nextScreenMode = 6;

      break;
    case 6:
      screenMode = 7;
      nextScreenMode = 11;
    }
  }

  /**
   * Starting at 36 skips the frame build up: drawHud draws the panel fill above 35, and rows
   * appear again one by one from 42.
   */
  private static void enterLayout(int[][] layout)
  {
    fadeLevel = 36;
    screenMode = 0;
    currentLayout = layout;
    inSubLayout = true;
  }

  private static void drawHosting(Graphics g)
  {
    // Drawn only while waiting for a client. The caption types in one cell per frame; top centres
    // a block 65 pixels plus the bar height, so a bar 13 high gives (208 - 78) >> 1 = 65.
    if (subPhase == 2) {
      drawLeftButton(g, keyDown == 131072);

      int top = 208 - (65 + sprites[28].frameHeight) >> 1;

      if (animStep < frameData[8].length) {
        ++animStep;
      }

      drawSpriteText(g, font, 88, top, frameData[8], animStep, 1);
      drawTextAligned(g, 88, top + 50, frameData[15], 1);

      // Sprite 26 bar, 78 pixels long and horizontal, at x 49 so it is centred: (176 - 78) / 2 =
      // 49.
      drawButtonSprite(g, 26, 78, 49, top + 65, false, true);
    }
  }

  private static void updateHosting()
  {
    // subPhase 0 starts the server; a failure shows the error screen.
    if (subPhase == 0) {
      if (connection == null)
      {
        connection = new SppBluetoothConnection(serviceUuid);

        // updateSearch sets the same listener when it creates the connection.
        connection.listener = mid.engine;
      }

      animStep = 0;
      subPhase = 1;

      try
      {
        // On success subPhase stays 1 until onWaitingForClient sets waitingForClient.
        connection.startServer();
      }
      catch (Exception e) {
        subPhase = 0;
        screenMode = 13;
      }
      return;
    }
    // Back ends the wait only while waitingForClient is set, i.e. while subPhase 2 is shown.
    if (waitingForClient && ((keyPressed == 131072) || (keyPressed == 2048))) {
      keyPressed = 0;
      try
      {
        // Disconnect errors are ignored; the screen goes back to the menu fade in either way.
        connection.disconnect(-1);
      }
      catch (Exception e)
      {
      }
      waitingForClient = false;
      subPhase = 0;
      screenMode = 0;
    }
  }

  private static void drawJoinRequest(Graphics g)
  {
    if (subPhase == 3) {
      // Built once per name: the first 33 bytes of frameData[10] followed by " name?" as font
      // cells. The cancel path in updateJoinRequest clears it.
      if (joinRequestText == null) {
        // peerName is set by onConnected, which is the only way screen 8 is reached.
        byte[] encodedName = encodeText((" " + peerName + "?").getBytes());

        // sourceSizes[10] is 33, the full length of entry 10.
        joinRequestText = new byte[sourceSizes[10] + encodedName.length];

        System.arraycopy(frameData[10], 0, joinRequestText, 0, sourceSizes[10]);
        System.arraycopy(encodedName, 0, joinRequestText, sourceSizes[10], encodedName.length);
      }

      drawButtons(g, keyDown == 262144, keyDown == 131072);

      // Centres two lines of text, each with a 4 pixel gap.
      int top = 208 - 2 * (font.frameHeight + 4) >> 1;

      drawWrapText(g, imageSizes[3][0], top, 176 - imageSizes[3][0] * 2, 0, joinRequestText);
    }
  }

  private static void updateJoinRequest()
  {
    // Forced every frame, so the prompt keeps showing while screenMode is 8.
    animStep = 0;
    subPhase = 3;

    // Accept sends one byte 1 as message 0. The client starts its round on that byte in
    // handleLobbyData, and this side starts when onPacketSent reports message id 0 to
    // handlePacketSent.
    if ((keyPressed == 262144) || (keyPressed == 1024)) {
      keyPressed = 0;

      try {
        connection.send(0, new byte[] { 1 }, 1);
      }
      catch (Exception e)
      {
      }
    }
    else if (keyPressed == 131072) {
      keyPressed = 0;
      try
      {
        connection.disconnect(-1);
        waitingForClient = false;
        subPhase = 0;
        screenMode = 3;

        joinRequestText = null;
      }
      catch (Exception e)
      {
      }
    }
  }

  private static void drawProgress(Graphics g)
  {
    if (subPhase == 4) {
      if (barWidth == 0) {
        // Half the width between the side borders; with 10 pixel borders it is 156 * 5 / 10 = 78.
        barWidth = (176 - imageSizes[3][0] * 2) * 5 / 10;
      }

      drawLeftButton(g, keyDown == 131072);

      int top = 208 - (65 + sprites[28].frameHeight) >> 1;

      g.setClip(0, 0, 176, 208);

      g.setColor(3355443);
      g.drawRect(176 - barWidth >> 1, top + 10, barWidth, 10);

      // Climbs one unit per frame toward progressTarget (set by onServiceFound) and drops to it at
      // once.
      if (progressShown < progressTarget)
        progressShown++;
      else if (progressShown > progressTarget) {
        progressShown = progressTarget;
      }

      // The filled width is the percent shown: a 78 wide bar at 50 fills 39 pixels.
      g.fillRect(176 - barWidth >> 1, top + 10, barWidth * progressShown / 100, 10);

      if (animStep < frameData[9].length) {
        ++animStep;
      }
      drawSpriteText(g, font, 88, top, frameData[9], animStep, 1);
      drawTextAligned(g, 88, top + 50, frameData[16], 1);

      drawButtonSprite(g, 24, 78, 49, top + 65, false, true);
    }
  }

  private static void updateSearch()
  {
    // Reuses the connection created for hosting, if there is one.
    if (connection == null)
    {
      connection = new SppBluetoothConnection(serviceUuid);

      connection.listener = mid.engine;
    }
    try
    {
      // Entering the screen resets progress and the list, then starts discovery; the result
      // arrives in setGameList through onSearchCompleted.
      if (subPhase != 4) {
        progressTarget = 0;

        animStep = 0;
        subPhase = 4;

        searchCancelled = false;

        gameNames = null;
        gameUrls = null;

        connection.startDiscovery();
      } else if ((keyPressed == 131072) || (keyPressed == 2048)) {
        connection.stopDiscovery();
        keyPressed = 0;
        subPhase = 0;
        // searchCancelled true makes setGameList ignore a result that arrives after this cancel.
        searchCancelled = true;
        screenMode = 0;
      }
    }
    catch (Exception e)
    {
      // A failure to start or stop discovery shows the error screen.
      subPhase = 0;
      screenMode = 13;
    }
  }

  private static void drawGameList(Graphics g) {
    // The list shows whenever subPhase is not 5; 5 shows the connecting caption.
    if (subPhase != 5) {
      if (listX == 0) {
        // Works out to the left border plus a tenth of the inner width: a border of 10 gives 176 -
        // (140 + 10) = 26.
        listX = 176 - ((176 - imageSizes[3][0] * 2) * 9 / 10 + imageSizes[3][0]);
      }
      if (listY == 0) {
        listY = imageSizes[1][1] + 18;
      }

      if (rowHeight == 0) {
        rowHeight = font.frameHeight * 2 + 2;
      }
      if (visibleRows == 0) {
        // Rows that fit between the top and bottom borders, less two.
        visibleRows = (208 - imageSizes[2][1] - imageSizes[1][1]) / rowHeight - 2;
      }
      drawLeftButton(g, keyDown == 131072);

      if ((gameNames == null) || (gameNames.length <= 0)) {
        drawTextAligned(g, 88, 104, frameData[12], 3);

        return;
      }

      // blinkTick cycles 0 to 10, and the highlight grey darkens by 0x151515 at each step.
      blinkTick = (blinkTick < 10 ? blinkTick + 1 : 0);

      int highlightColor = 13421772 - blinkTick * 1381653;

      g.setClip(0, 0, 176, 208);

      // Arrow brightness grows with how far the list reaches past the edge: with 5 games shade is
      // 51, so a cursor on row 2 draws the up arrow at 102 per channel.
      int shade = 255 / gameNames.length;

      if (listOffset > 0) {
        g.setColor(cursor * (shade << 16 | shade << 8 | shade));
        drawArrowUp(g, 83, imageSizes[1][1] + 7);
      }

      if (gameNames.length - listOffset - 1 > visibleRows) {
        g.setColor((gameNames.length - cursor) * (shade << 16 | shade << 8 | shade));

        drawArrowDown(g, 83, 208 - imageSizes[2][1] - 7);
      }

      // Scrolls one row per frame until the cursor is among the drawn rows.
      if (cursor - listOffset > visibleRows) {
        ++listOffset;
      }
      else if (cursor - listOffset < 0) {
        --listOffset;
      }

      drawRightButton(g, keyDown == 262144);

      // Draws up to visibleRows + 1 rows starting at listOffset.
      for (int row = listOffset; (row < gameNames.length) && (row - listOffset < visibleRows + 1); ++row) {
        if (row == cursor) {
          g.setClip(0, 0, 176, 208);
          g.setColor(highlightColor);
          g.drawRect(listX - 2, listY - 4 + (row - listOffset) * rowHeight, 176 - (listX - 2) * 2, 15);
        }

        // gameNames are shown; the gameUrls entry at the same index is what connectTo
        // receives.
        drawTextRun(g, listX, listY + (row - listOffset) * rowHeight, encodeText(gameNames[row].getBytes()));
      }
    } else if (subPhase == 5) {
      drawLeftButton(g, keyDown == 131072);

      if (animStep < frameData[11].length) {
        ++animStep;
      }

      drawSpriteText(g, font, 88, 104, frameData[11], animStep, 1);
    }
  }

  private static void updateGameList() {
    if (subPhase == 0) {
      // Up and down stop at the ends instead of wrapping; any key is cleared after this switch.
      switch (keyPressed) {
      case 4096:
      case 4:
        if ((gameUrls != null) && (gameUrls.length > 0)) {
          --cursor;
          if (cursor < 0) {
            cursor = 0;
          }
        }
        break;
      case 32768:
      case 256:
        if ((gameUrls != null) && (gameUrls.length > 0)) {
          ++cursor;
          if (cursor > gameUrls.length - 1) {
            cursor = gameUrls.length - 1;
          }
        }
        break;
      case 131072:
      case 2048:
        subPhase = 0;
        screenMode = 0;

        break;
      case 262144:
      case 65536:
      case 32:
      case 1024:
        if ((gameUrls == null) || (gameUrls.length <= 0)) break;
        try {
          animStep = 0;
          subPhase = 5;

          // On success the connecting caption shows until handleLobbyData resets subPhase or
          // starts the round; an exception is ignored and the caption stays.
          connection.connectTo(gameUrls[cursor]);
        }
        catch (Exception e) {
        }
      }

      if (keyPressed != 0) {
        keyPressed = 0;
      }
    }
    else if (subPhase == 5) {
      if ((keyPressed == 131072) || (keyPressed == 2048))
      {
        // Back while connecting drops the link and returns to the menu.
        subPhase = 0;
        screenMode = 0;

        keyPressed = 0;
        try
        {
          waitingForClient = false;
          connection.disconnect(-1);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Draws the help as one scrolled column: each section starts where the previous drawBoxedText
   * returned, offset by helpScroll. Sprites are drawn only when inRange keeps them on screen, and
   * the frame and button come last so they cover text scrolled beneath them.
   */
  private static void drawHelp(Graphics g)
  {
    // Works out to imageSizes[3][0] + 5, the left border width plus 5, computed once.
    if (panelX == 0)
      panelX = 176 - (176 - imageSizes[3][0] * 2 + imageSizes[3][0] - 5);

    // Text starts 22 pixels below the top border.
    if (panelY == 0) {
      panelY = imageSizes[1][1] + 22;
    }

    g.setColor(0);
    g.fillRect(0, 0, 176, 208);

    // ease the scroll position towards its target
    if ((helpScroll != helpScrollTarget) && (System.currentTimeMillis() - helpScrollTime > 5L)) {
      // The step is a tenth of the gap going back and a seventh going forward; integer division
      // makes it 0 once the gap is below 10 or 7, and the position rests there.
      if (helpScroll > helpScrollTarget)
        helpScroll -= (helpScroll - helpScrollTarget) / 10;
      else if (helpScroll < helpScrollTarget) {
        helpScroll += (helpScrollTarget - helpScroll) / 7;
      }
      helpScrollTime = System.currentTimeMillis();
    }

    // The five pickup sprites animate here because the help shows them as icons.
    sprites[8].advance();
    sprites[4].advance();
    sprites[5].advance();
    sprites[7].advance();
    sprites[6].advance();

    int y = panelY - helpScroll;

    int textWidth = 176 - imageSizes[4][0] * 2 - 2;
    y = drawBoxedText(g, panelX + 5, y, textWidth, 3, frameData[23], 0, 208);

    g.setClip(0, 0, 176, 208);
    g.setColor(5592405);
    g.drawLine(panelX, y, panelX + 88, y);
    y += 10;

    y = drawBoxedText(g, panelX, y, textWidth, 3, frameData[25], 0, 208);

    y += 2;
    // Five cells of sprite 29 in a row, a sixth of its width apart, with panelX moved 10 pixels
    // right for the row and restored after.
    if (inRange(y, sprites[29].frameHeight)) {
      int step = sprites[29].frameWidth / 6;

      sprites[29].cellIndex = 5;
      sprites[29].drawCurrentFrame(g, panelX += 10, y);
      sprites[29].cellIndex = 0;
      sprites[29].drawCurrentFrame(g, panelX + step, y);
      sprites[29].cellIndex = 3;
      sprites[29].drawCurrentFrame(g, panelX + step * 2, y);
      sprites[29].cellIndex = 0;
      sprites[29].drawCurrentFrame(g, panelX + step * 3, y);
      sprites[29].cellIndex = 3;
      sprites[29].drawCurrentFrame(g, panelX + step * 4, y);
      panelX -= 10;
    }

    y += 20;

    y = drawBoxedText(g, panelX + 5, y, textWidth, 3, frameData[26], 0, 208);

    g.setClip(0, 0, 176, 208);
    g.setColor(5592405);
    g.drawLine(panelX, y, panelX + 88, y);

    y += 10;
    y = drawBoxedText(g, panelX, y, textWidth, 3, frameData[27], 0, 208);

    // A sample goal bar (sprite 28, 52 long) between the two sections.
    if (inRange(y + (sprites[28].frameHeight >> 1), 17)) {
      drawButtonSprite(g, 28, 52, panelX + 10, y + (sprites[28].frameHeight >> 1), false, true);
    }

    y += sprites[28].frameHeight + 10 + (sprites[28].frameHeight >> 1);

    y = drawBoxedText(g, panelX, y, textWidth, 3, frameData[28], 0, 208);

    // Each item row centres a text line on the icon height and sits a third of the icon height
    // below the previous text.
    int iconHeight = sprites[8].frameHeight;
    int textOffset = iconHeight - font.frameHeight >> 1;

    int iconY;
    if (inRange(y + iconHeight / 3, iconHeight)) {
      sprites[8].drawCurrentFrame(g, panelX, iconY = y + iconHeight / 3);

      y = drawBoxedText(g, panelX + sprites[8].frameWidth + 5, iconY + textOffset, textWidth, 3, frameData[29], 0, 208);
    }
    else
    {
      // When the icon would leave the screen its row is skipped and y moves on by icon height plus
      // a third, so later rows keep scrolling.
      y += iconHeight + iconHeight / 3;
    }

    if (inRange(y + iconHeight / 3, iconHeight)) {
      sprites[4].drawCurrentFrame(g, panelX, iconY = y + iconHeight / 3);

      y = drawBoxedText(g, panelX + sprites[4].frameWidth + 5, iconY + textOffset, textWidth, 3, frameData[30], 0, 208);
    }
    else
    {
      y += iconHeight + iconHeight / 3;
    }

    if (inRange(y + iconHeight / 3, iconHeight)) {
      sprites[5].drawCurrentFrame(g, panelX, iconY = y + iconHeight / 3);

      y = drawBoxedText(g, panelX + sprites[5].frameWidth + 5, iconY + textOffset, textWidth, 3, frameData[31], 0, 208);
    }
    else
    {
      y += iconHeight + iconHeight / 3;
    }

    if (inRange(y + iconHeight / 3, iconHeight)) {
      sprites[7].drawCurrentFrame(g, panelX, iconY = y + iconHeight / 3);

      y = drawBoxedText(g, panelX + sprites[7].frameWidth + 5, iconY + textOffset, textWidth, 3, frameData[32], 0, 208);
    }
    else
    {
      y += iconHeight + iconHeight / 3;
    }

    if (inRange(y + iconHeight / 3, iconHeight)) {
      sprites[6].drawCurrentFrame(g, panelX, iconY = y + iconHeight / 3);

      y = drawBoxedText(g, panelX + sprites[6].frameWidth + 5, iconY + textOffset, textWidth, 3, frameData[33], 0, 208);
    }
    else
    {
      y += iconHeight + iconHeight / 3;
    }
    y += 20;

    y = drawBoxedText(g, panelX + 5, y, textWidth, 3, frameData[34], 0, 208);
    g.setClip(0, 0, 176, 208);
    g.setColor(5592405);
    g.drawLine(panelX, y, panelX + 88, y);

    y += 10;
    y = drawBoxedText(g, panelX, y, textWidth, 3, frameData[35], 0, 208);

    y += 20;
    y = drawBoxedText(g, panelX + 5, y, textWidth, 3, frameData[36], 0, 208);
    g.setClip(0, 0, 176, 208);
    g.setColor(5592405);
    g.drawLine(panelX, y, panelX + 88, y);

    y += 10;
    y = drawBoxedText(g, panelX, y, textWidth - 10, 3, frameData[37], 0, 208);

    // pulseTick runs 0 to 100 and fills the sample effect gauge.
    pulseTick = (pulseTick < 100 ? pulseTick + 1 : 0);

    if (inRange(y + (sprites[3].frameHeight >> 1), 15)) {
      drawEffectGauge(g, panelX, y + (sprites[3].frameHeight >> 1), 0, pulseTick);
    }

    y = drawBoxedText(g, panelX + sprites[3].frameWidth + 5, y + 7, textWidth - (sprites[3].frameWidth + 5), 3, frameData[38], 0, 208);

    // Computed once on the first draw, while helpScroll is still 0, from where the last text ends.
    if (helpScrollMax == 0) {
      helpScrollMax = y + 20 - (208 - (imageSizes[1][1] + imageSizes[2][1] - 22));
    }

    // Black bands 11 pixels high below the top border and above the bottom border hide text
    // scrolled there, and the frame is then drawn over them.
    g.setClip(0, image[1].getHeight(), 176, 208);

    g.setColor(0);
    g.fillRect(0, image[1].getHeight(), 176, 11);
    g.fillRect(0, 208 - imageSizes[2][1] - 9, 176, 11);

    drawBackdrop(g, false, 10, -1, -1, false, false);
    drawHud(g);

    drawLeftButton(g, keyDown == 131072);
    g.setClip(0, 0, 176, 208);

    // Arrow brightness grows with the distance left to scroll in that direction, in steps of 25
    // pixels.
    int shade = 255 / (helpScrollMax / 25);

    if (helpScrollTarget > 0) {
      g.setColor(helpScroll / 25 * (shade << 16 | shade << 8 | shade));

      drawArrowUp(g, 83, imageSizes[1][1] + 7);
    }

    if (helpScrollTarget < helpScrollMax)
    {
      g.setColor((helpScrollMax - helpScroll) / 25 * (shade << 16 | shade << 8 | shade));

      drawArrowDown(g, 83, 208 - imageSizes[2][1] - 7);
    }
  }

  private static void updateHelp()
  {
    // Each up or down press moves a ninth of the range, clamped to 0..helpScrollMax.
    if ((keyPressed == 131072) || (keyPressed == 2048)) {
      // Leaving keeps helpScroll and helpScrollTarget, so the help reopens where it was left.
      subPhase = 0;
      screenMode = 0;
    }
    else if ((keyPressed == 4096) || (keyPressed == 4))
    {
      helpScrollTarget -= helpScrollMax / 9;
      if (helpScrollTarget < 0) {
        helpScrollTarget = 0;
      }
    }
    else if ((keyPressed == 32768) || (keyPressed == 256))
    {
      helpScrollTarget += helpScrollMax / 9;
      if (helpScrollTarget > helpScrollMax) {
        helpScrollTarget = helpScrollMax;
      }
    }
    if (keyPressed == 0)
      return;
    keyPressed = 0;
  }

  /**
   * Draws the offscreen smoke layer, then images 9, 11 and 10 stacked and centred (anchor 17 is
   * TOP|HCENTER), with the frame and back button on top.
   */
  private static void drawAbout(Graphics g)
  {
    if (aboutHeight == 0) {
      aboutHeight = 208 - imageSizes[1][1] - imageSizes[2][1];
    }
    if (aboutGap == 0) {
      aboutGap = aboutHeight / 5;
    }
    if (aboutTop == 0) {
      // Centres the stack of three images and two gaps between the borders; each gap is a fifth of
      // the free height.
      aboutTop = (aboutHeight - (imageSizes[9][1] + imageSizes[10][1] + imageSizes[11][1] + 2 * aboutGap) >> 1) + imageSizes[1][1];
    }

    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setClip(0, 0, 176, 208);

    drawOffscreen(g);

    g.drawImage(image[9], 88, aboutTop, 17);
    g.drawImage(image[11], 88, aboutTop + aboutGap + imageSizes[9][1], 17);

    g.drawImage(image[10], 88, aboutTop + 2 * aboutGap + imageSizes[9][1] + imageSizes[11][1], 17);

    drawBackdrop(g, false, 10, -1, -1, false, false);
    drawLeftButton(g, keyDown == 131072);
  }

  private static void updateAbout() {
    if ((keyPressed == 131072) || (keyPressed == 2048)) {
      keyPressed = 0;
      subPhase = 0;
      screenMode = 0;
    }

    // The smoke is simulated only while the about screen is open; drawAbout shows the last
    // rendered layer.
    updateParticles();
  }

  private static void setPeerName(String name)
  {
    peerName = name;

    // Only the server side opens the join request (screen 8). The client keeps its screen.
    if (connection.serverMode)
      screenMode = 8;
  }

  private static void handleLinkClosed()
  {
    // A closed link sends the client back to the menu; the server stays on its screen.
    if (!connection.serverMode) {
      subPhase = 0;
      screenMode = 0;
    }
  }

  private static void handlePacketSent(int messageId)
  {
    // Message id 0 starts the networked round directly.
    if (messageId == 0) {
      resetToScreen(7);
    }
  }

  private static void handleLobbyData(byte[] data)
  {
    // Only the client acts: a first byte 1 starts the networked round, any other first byte drops
    // from the connecting caption back to the list. Empty data is ignored.
    if (!connection.serverMode && (data.length > 0)) {
      if (data[0] == 1) {
        resetToScreen(7);
        return;
      }
      subPhase = 0;
    }
  }

  private static void setGameList(int status, String[] names, String[] urls)
  {
    // Progress and cursor are reset whatever the status.
    subPhase = 0;
    progressTarget = 0;

    cursor = 0;
    // Statuses 0 and 5 show the list unless searchCancelled says the search was cancelled. Any other
    // status returns to the menu fade.
    if (((status == 0) || (status == 5)) && (!searchCancelled)) {
      gameNames = names;
      gameUrls = urls;
      screenMode = 10;
    }
    else
    {
      screenMode = 0;
    }
  }

  private static void setProgressTarget(int target)
  {
    progressTarget = target;
  }

  /**
   * Filled triangle 11 pixels wide and 5 high with its tip 4 pixels above y, drawn as shortening
   * lines plus the outline.
   */
  private static void drawArrowUp(Graphics g, int x, int y)
  {
    g.drawLine(x, y, x + 10, y);
    g.drawLine(x + 1, y - 1, x + 9, y - 1);
    g.drawLine(x + 2, y - 2, x + 8, y - 2);
    g.drawLine(x + 3, y - 3, x + 7, y - 3);
    g.drawLine(x + 4, y - 4, x + 6, y - 4);
    g.drawLine(x, y, x + 5, y - 4);
    g.drawLine(x, y, x + 5, y - 4);
    g.drawLine(x + 10, y, x + 5, y - 4);
  }

  /**
   * Mirror of drawArrowUp with the tip 4 pixels below y.
   */
  private static void drawArrowDown(Graphics g, int x, int y)
  {
    g.drawLine(x, y, x + 10, y);
    g.drawLine(x + 1, y + 1, x + 9, y + 1);
    g.drawLine(x + 2, y + 2, x + 8, y + 2);
    g.drawLine(x + 3, y + 3, x + 7, y + 3);
    g.drawLine(x + 4, y + 4, x + 6, y + 4);
    g.drawLine(x, y, x + 5, y + 4);
    g.drawLine(x, y, x + 5, y + 4);
    g.drawLine(x + 10, y, x + 5, y + 4);
  }

  /**
   * Sprite 17 in the lower right corner (x 166, y 195); cell 1 is the pressed look.
   */
  private static void drawLeftButton(Graphics g, boolean pressed)
  {
    sprites[17].cellIndex = (pressed ? 1 : 0);
    sprites[17].drawFlags = 10;
    sprites[17].drawCurrentFrame(g, 166, 195);
  }

  /**
   * Sprite 18 in the lower left corner.
   */
  private static void drawRightButton(Graphics g, boolean pressed)
  {
    sprites[18].cellIndex = (pressed ? 1 : 0);
    sprites[18].drawFlags = 6;
    sprites[18].drawCurrentFrame(g, 10, 195);
  }

  /**
   * Sprites 15 and 16 in the lower left and lower right corners, for two choice prompts.
   */
  private static void drawButtons(Graphics g, boolean leftPressed, boolean rightPressed)
  {
    sprites[15].cellIndex = (leftPressed ? 1 : 0);
    sprites[15].drawFlags = 6;
    sprites[15].drawCurrentFrame(g, 10, 195);
    sprites[16].cellIndex = (rightPressed ? 1 : 0);
    sprites[16].drawFlags = 10;
    sprites[16].drawCurrentFrame(g, 166, 195);
  }

  /**
   * Draws the menu panel as far as fadeLevel allows: caps from 1, side bars from 16, fill from 36
   * and rows from 42, one more row every 2 levels. The selected row gets image[7] brackets and its
   * selected label; the others get image[6] and a fading highlight.
   */
  private static void drawHud(Graphics g)
  {
    int left = 176 - sprites[9].frameWidth >> 1;
    int right = (176 + sprites[9].frameWidth >> 1) - imageSizes[5][0];

    int top = imageSizes[1][1] - sprites[9].frameHeight;
    int bottom = 208 - imageSizes[2][1];

    // Fixed on the first draw, when the top menu is current, so its 5 rows set the pitch that the
    // sub menus use too.
    rowSpacing = rowSpacing == 0 ? (bottom - imageSizes[1][1]) / currentLayout.length : rowSpacing;
    int firstRowY = imageSizes[1][1] + rowSpacing / 2;

    if (fadeLevel > 0) {
      // Cap cells 0 to 3 follow fadeLevel / 5, capped at 15; sprite 10 runs the other way.
      sprites[9].cellIndex = (fadeLevel < 15 ? fadeLevel : 15) / 5;
      sprites[10].cellIndex = 3 - (fadeLevel < 15 ? fadeLevel : 15) / 5;

      sprites[9].drawCurrentFrame(g, left, top);
      sprites[10].drawCurrentFrame(g, left, bottom);
    }

    g.setClip(0, 0, 176, 208);

    if (fadeLevel > 15) {
      g.drawImage(image[5], left, top + sprites[9].frameHeight - 1, 0);
      g.drawImage(image[5], left + sprites[9].frameWidth - 2, top + sprites[9].frameHeight - 1, 0);

      if (fadeLevel < 35) {
        g.setColor(0);
        // A black box covers the middle of the side bars and shrinks as fadeLevel rises from 15 to
        // 35, revealing them.
        int cover = (fadeLevel - 15) * (imageSizes[5][1] / 20);
        g.fillRect(left - 4, top + sprites[9].frameHeight + cover, 5 + sprites[9].frameWidth, imageSizes[5][1] - cover * 2);
      }
    }

    if ((fadeLevel > 35) && (fadeLevel < 38))
    {
      // 65793 adds 1 to each colour channel per level, giving a brief brighter fill at levels 36
      // and 37 before the steady colour.
      g.setColor(14393 + fadeLevel * 65793);
    } else if (fadeLevel > 37) {
      g.setColor(14393);
    }

    g.setClip(0, 0, 176, 208);
    if (fadeLevel > 35) {
      g.fillRect(left + imageSizes[5][0] + 1, top + sprites[9].frameHeight, right - left - 3, bottom - top - sprites[10].frameHeight);
    }

    // Row r appears once fadeLevel is above 40 + 2r, so the fifth row needs more than 48.
    if (fadeLevel > 40)
      for (int row = 0; (row < currentLayout.length) && (fadeLevel > 40 + row * 2); ++row) {
        g.setClip(0, 0, 176, 208);
        if (row == selectedIndex) {
          g.drawImage(image[7], left, firstRowY - 2 + row * rowSpacing, 0);
          g.drawImage(image[7], left + sprites[9].frameWidth - 2, firstRowY - 2 + row * rowSpacing, 0);

          if (currentLayout[row][1] == 0) {
            sprites[currentLayout[row][3]].cellIndex = currentLayout[row][4];
            sprites[currentLayout[row][3]].drawFlags = 17;
            sprites[currentLayout[row][3]].drawCurrentFrame(g, 88, firstRowY + row * rowSpacing);
          }

          // A selected row restarts its fade at 10, which runs once the cursor leaves it.
          highlightFades[row] = 10;
        } else {
          g.drawImage(image[6], left, firstRowY - 2 + row * rowSpacing, 0);
          g.drawImage(image[6], left + sprites[9].frameWidth - 2, firstRowY - 2 + row * rowSpacing, 0);

          if (highlightFades[row] > 0) {
            // Both calls take the same level and only the second result is kept, so the fade drops
            // by one per frame.
            drawHighlightFade(g, left, firstRowY - 2 + row * rowSpacing, highlightFades[row]);

            highlightFades[row] = drawHighlightFade(g, left + sprites[9].frameWidth - 2, firstRowY - 2 + row * rowSpacing, highlightFades[row]);
          }

          if (currentLayout[row][1] == 0) {
            sprites[currentLayout[row][2]].cellIndex = currentLayout[row][4];
            sprites[currentLayout[row][2]].drawFlags = 17;
            sprites[currentLayout[row][2]].drawCurrentFrame(g, 88, firstRowY + row * rowSpacing);
          }
        }
      }
  }

  /**
   * Adds 2 at most once per frame; from 0 it takes 33 steps to reach 66, and the next call
   * switches to nextScreenMode. From enterLayout's 36 it takes 15.
   */
  private static void fadeIn()
  {
    if (fadeLevel < 65) {
      if (System.currentTimeMillis() - fadeTime > 5L) {
        fadeLevel += 2;
        fadeTime = System.currentTimeMillis();
      }
    }
    else
      screenMode = nextScreenMode;
  }

  /**
   * Removes 4 per step and clamps at 0; from 66 that is 17 steps before the switch to
   * nextScreenMode.
   */
  private static void fadeOut()
  {
    if (fadeLevel > 0) {
      if (System.currentTimeMillis() - fadeTime > 5L) {
        fadeLevel -= 4;
        if (fadeLevel < 0) {
          fadeLevel = 0;
        }
        fadeTime = System.currentTimeMillis();
      }
    }
    else
      screenMode = nextScreenMode;
  }

  /**
   * Draws three vertical 9 pixel lines at x, x + 1 and x + 2 in colours scaled by level; returns
   * level less one, or -1 once it reached 0, which stops the caller.
   */
  private static int drawHighlightFade(Graphics g, int x, int y, int level) {
    if (level > 0)
      level--;
    else {
      level = -1;
    }

    g.setColor(2316438 + level * 198410);

    g.drawLine(x, y, x, y + 8);

    g.drawLine(x + 2, y, x + 2, y + 8);

    g.setColor(5475260 + level * 461574);

    g.drawLine(x + 1, y, x + 1, y + 8);

    return level;
  }

  /**
   * Creates the 176 by 208 offscreen image on first use, clears it and draws every live particle;
   * a particle reaching particleLife starts over with a new direction.
   */
  private static void updateParticles() {
    if (offscreenImage == null) {
      offscreenImage = Image.createImage(176, 208);
      offscreenGraphics = offscreenImage.getGraphics();
    }

    offscreenGraphics.setColor(0);
    offscreenGraphics.fillRect(0, 0, 176, 208);

    for (int i = 0; i < particles.length; ++i) {
      if (particles[i][3] < particleLife) {
        particles[i][3]++;
        drawSmoke(offscreenGraphics, 0, 0, particles[i][0], particles[i][1], particles[i][2], 1, particles[i][3]);
      }
      else
      {
        resetParticle(i);
      }
    }
  }

  private static void drawOffscreen(Graphics g)
  {
    if (offscreenImage != null)
      g.drawImage(offscreenImage, 0, 0, 0);
  }

  /**
   * Ages are staggered by i % 30; those at 20 or more restart on the first update, which spreads
   * the restarts over time.
   */
  private static void initParticles()
  {
    if (particlesInit) return;
    particlesInit = true;
    for (int i = 0; i < particles.length; ++i) {
      resetParticle(i);
      particles[i][3] = (short)(i % 30);
    }

    // one pixel images in growing grey levels
    if (tintImages[0] == null)
      for (int i = 0; i < tintImages.length; ++i) {
        tintImages[i] = Image.createImage(1, 1);
        Graphics tintGraphics = tintImages[i].getGraphics();
        tintGraphics.setColor(fadeColor * i);
        tintGraphics.fillRect(0, 0, 1, 1);
      }
  }

  /**
   * Direction parts are remainders of nextInt() by 1000, so -999 to 999, and the * 176 / 176
   * leaves them unchanged. Force starts at 190 and age at 0.
   */
  private static void resetParticle(int index)
  {
    particles[index][0] = (short)(rng.nextInt() % 1000 * 176 / 176);

    particles[index][1] = (short)(rng.nextInt() % 1000 * 176 / 176);

    particles[index][2] = 190;

    particles[index][3] = 0;
  }

  /**
   * Replays age steps from the origin instead of storing a position: each step moves by dir *
   * force / 10000, adds 1 downward (gravity 1 makes force % gravity 0) and decays dir and force by
   * 1%. With dirX 500 and force 190 the first step moves 9. The point drawn is half the offset
   * from the screen centre, tinted by age up to 14.
   */
  private static void drawSmoke(Graphics g, int x, int y, int dirX, int dirY, int force, int gravity, int age)
  {
    for (int i = 0; i < age; ++i) {
      x += dirX * force / 10000;
      y += dirY * force / 10000 + (gravity - force % gravity);

      dirX = dirX * 99 / 100;
      dirY = dirY * 99 / 100;

      force = force * 99 / 100;
    }

    age = (age >= tintImages.length ? tintImages.length - 1 : age);

    g.drawImage(tintImages[age], x + 176 >> 1, y + 208 >> 1, 0);
  }

  // maps ASCII text to font cell indices; unknown characters become 0
  private static byte[] encodeText(byte[] text)
  {
    // Lowercase a to z map to cells 32 to 57, uppercase A to Z to 58 to 83, digits to 22 to 31 so
    // that '0' is digitBase, and space to spaceGlyph (84 after setup).
    byte[] cells = new byte[text.length];

    for (int i = 0; i < text.length; ++i) {
      char c = (char)text[i];
      if ((c >= 'A') && (c <= 'Z'))
        cells[i] = (byte)(c - 39 + 6 + 26);
      else if ((c >= 'a') && (c <= 'z'))
        cells[i] = (byte)(c - 32 - 39 + 6);
      else if ((c >= '0') && (c <= '9'))
        cells[i] = (byte)(c + 4 - 30);
      else if (c == '-')
        cells[i] = 17;
      else if (c == '>')
        cells[i] = 23;
      else if (c == '<')
        cells[i] = 22;
      else if (c == ' ')
        cells[i] = spaceGlyph;
      else if (c == '?')
        cells[i] = 19;
    }
    return cells;
  }

  /**
   * True when a span of height starting at y lies strictly between the top and bottom of the 208
   * pixel screen.
   */
  private static boolean inRange(int y, int height)
  {
    if ((y > 0) && (y + height < 208)) {
      return true;
    }
    return false;
  }

  /**
   * Clears lobby state, prepares the round for newState and only then switches state, so the first
   * frame of the new state already has its round set up.
   */
  private static void resetToScreen(int newState)
  {
    screenMode = 0;
    subPhase = 0;

    peerName = null;

    animStep = 0;

    waitingForClient = false;

    startGame(newState);

    setState(newState);
  }

  /**
   * 30 seconds per wave; the clock starts on the next updateTimeLeft.
   */
  private static void resetTimeLeft()
  {
    secondsLeft = 30;
    lastSecondTime = 0L;
  }

  private static void updateTimeLeft()
  {
    // One second is taken off per full second after the first call.
    if (lastSecondTime != 0L) {
      if (System.currentTimeMillis() - lastSecondTime > 1000L)
      {
        --secondsLeft;

        lastSecondTime = System.currentTimeMillis();
      }
    }
    else {
      lastSecondTime = System.currentTimeMillis();
    }
    // effectTimer doubles as the countdown gauge: 100 - 30 * secondsLeft. For example, 3 left gives
    // 10, and it is drawn only from 3 down, where the value is at least 0.
    effectTimer = 100 - 300 * secondsLeft / 10;

    // Running out of time fails the wave (round state 2).
    if (secondsLeft <= 0)
      setRoundState(2);
  }

  /**
   * actionIndex must be 0 before spawnWaveItems, which appends from it.
   */
  private static void startWave()
  {
    resetTimeLeft();

    actionIndex = 0;
    spawnWaveItems(waveLevel);

    actionStep = sprites[29].cellLayout[3];
  }

  /**
   * Restores the full action list of the current wave without generating new actions.
   */
  private static void replayWave()
  {
    resetTimeLeft();

    actionIndex = actionCount;
  }

  private static void spawnWaveItems(int level)
  {
    int count;
    // level + 6 actions, capped at 25 (the actionLog size): level 0 gives 6, level 19 and above
    // give 25. actionIndex is expected to be 0 here; startWave sets it.
    if ((count = level + 6) > 25) {
      count = 25;
    }
    // Side 5 or 4 about evenly, effect 0 to 4.
    for (int i = 0; i < count; ++i) {
      addAction(random.nextInt() > 0 ? 5 : 4, Math.abs(random.nextInt() % 5));
    }

    waveLevel = level;
    actionCount = actionIndex;
  }

  /**
   * Appends at actionIndex with no bound check; callers keep the count within the 25 slots.
   */
  private static void addAction(int side, int effect)
  {
    actionLog[actionIndex][0] = side;
    actionLog[actionIndex][1] = effect;

    actionIndex += 1;
  }

  /**
   * Sprite 29 animates the arrow of the entry to hit next, choosing the sequence by its side.
   */
  private static void updateActionSprite() {
    if (actionIndex == 0)
      return;
    sprites[29].sequence = (actionLog[actionIndex - 1][0] == 5 ? targetArrowFrames : selfArrowFrames);

    sprites[29].advance();
  }

  /**
   * The entry to hit next is drawn with the animated cell and the others with the first cell of
   * their side's sequence; slot 0 at x 10 holds the overflow marker, so entries start one
   * actionStep to its right.
   */
  private static void drawActions(Graphics g) {
    if (actionIndex == 0) {
      return;
    }
    int first = 0;
    int savedCell = 0;

    // only the last 13 actions fit; a marker shows that more are hidden
    if (actionIndex > 13) {
      first = actionIndex - 13;

      savedCell = sprites[29].cellIndex;

      sprites[29].cellIndex = 5;
      sprites[29].drawWithFlags(g, 10, 195, 2);

      sprites[29].cellIndex = savedCell;
    }

    for (int i = first; i < actionIndex; ++i)
    {
      if (i != actionIndex - 1)
      {
        savedCell = sprites[29].cellIndex;

        sprites[29].cellIndex = ((actionLog[i][0] == 5) ? targetArrowFrames : selfArrowFrames)[0];
      }

      sprites[29].drawWithFlags(g, 10 + (i - first + 1) * actionStep, 195, 2);

      if (i != actionIndex - 1) {
        sprites[29].cellIndex = savedCell;
      }
    }
  }

  /**
   * Compares the hit side with the entry to hit next. A match removes it and applies its effect: 1
   * moves both goals back one side, 2 forward one, 3 forward two, 0 and 4 nothing; the effect is
   * skipped for the last two entries. Returns 0 when the list is empty, -1 to go on and 1 for the
   * wrong side.
   */
  private static int popAction(int side)
  {
    if (actionLog[(actionIndex - 1)][0] == side) {
      if (actionIndex - 1 > 1) {
        switch (actionLog[(actionIndex - 1)][1])
        {
        case 1:
          moveCursorBy(-1);

          break;
        case 2:
          moveCursorBy(1);

          break;
        case 3:
          moveCursorBy(1);

          moveCursorBy(1);
        }
      }
      actionIndex -= 1;
      // From wave 13 on, each correct hit adds a second.
      if (waveLevel > 12) {
        ++secondsLeft;
      }
      return (actionIndex <= 0 ? 0 : -1);
    }

    return 1;
  }

  /**
   * Input is read before the frame step, and the clock runs only while no banner is up.
   */
  private static void updateChallengeRound() {
    readInput();
    tickFrame();

    if (roundState == -1) {
      updateTimeLeft();
    }

    updateActionSprite();
  }

  private static boolean handleChallengeHit(int side) {
    // Acts only in state 6, and returns true so dispatchBoxHit stops here.
    if (state == 6) {
      if (side != -1) {
        startShake(side, 2, 5);

        // Debris bursts from the wall of the bar that was hit.
        spawnDebrisBurst(side == 5 ? cursorX : cursorY, 15);
      }

      int result;
      // 0 clears the wave (banner 1), 1 fails it (banner 2); -1 plays on.
      if ((result = popAction(side)) == 0) {
        setRoundState(1);
      } else if (result == 1) {
        setRoundState(2);
      }
      return true;
    }

    return false;
  }

  /**
   * Same frame order as the challenge, with the computer's move in place of the clock.
   */
  private static void updateComputerRound() {
    readInput();
    tickFrame();

    if (roundState == -1)
      updateAiStep();
  }

  /**
   * Moves at most every 250 ms; applyMoveForce also calls this, but the timer still limits it.
   */
  private static void updateAiStep()
  {
    if (aiRandom == null) {
      aiRandom = new Random();
    }

    if (System.currentTimeMillis() - aiTime > 250L) {
      chooseAiMove();
      aiTime = System.currentTimeMillis();
    }
  }

  /**
   * The computer pushes the same player piece as the keys, through aiDirX and aiDirY. One axis is
   * pushed toward the cursorY side, the other keeps the piece within the 45 pixel goal span;
   * steerToward then adds a push for the cursorX side, and every 2 s a goal move may be queued.
   */
  private static void chooseAiMove()
  {
    aiDirX = 0;
    aiDirY = 0;

    int target = cursorX;
    int side = cursorY;

    // Unit push toward the cursorY side: side 1 gives (0, -1), 2 gives (1, 0), 3 gives (0, 1), and
    // side 0 gives (0, 0).
    int dirX = side == 1 ? 0 : side == 2 ? 1 : side == 3 ? 0 : side == 4 ? -1 : 0;

    int dirY = side == 1 ? -1 : side == 2 ? 0 : side == 3 ? 1 : 0;

    if (dirY == 0) {
      // Keeps y inside the 45 pixel span of the side goals; when already inside, an earlier
      // position above the span gives a push down and one below gives a push up.
      if (playerY / 100 < buttonRects[0][1]) {
        aiDirY = 1;
      } else if (playerY / 100 > buttonRects[0][1] + 45) {
        aiDirY = -1;
      } else {
        for (int i = 0; i < 2; ++i) {
          if (opponentYHistory[i] == 0)
            break;
          if (opponentYHistory[i] / 100 < buttonRects[0][1]) {
            aiDirY = 1;
          }
          else if (opponentYHistory[i] / 100 > buttonRects[0][1] + 45) {
            aiDirY = -1;
          }
        }
      }
      aiDirX = dirX;
    }
    else if (dirX == 0)
    {
      if (playerX / 100 < buttonRects[1][0]) {
        aiDirX = 1;
      }
      else if (playerX / 100 > buttonRects[1][0] + 45) {
        aiDirX = -1;
      }
      else
      {
        // For x the signs run the other way: an earlier position left of the span gives -1.
        for (int i = 0; i < 2; ++i) {
          if (opponentXHistory[i] == 0)
            break;
          if (opponentXHistory[i] / 100 < buttonRects[1][0]) {
            aiDirX = -1;
          }
          else if (opponentXHistory[i] / 100 > buttonRects[1][0] + 45) {
            aiDirX = 1;
          }
        }
      }
      aiDirY = dirY;
    }

    steerToward(target);

    // nextInt() % 50 lies in -49 to 49, so values above 30 come up roughly one time in five; a
    // goal move of 20 frames in a random direction is then queued if none is queued already.
    if (System.currentTimeMillis() - aiDecisionTime > 2000L)
    {
      if ((aiRandom.nextInt() % 50 > 30) && (comboTimer == -1)) {
        int dir = 0;
        // nextInt() % 2 is -1, 0 or 1; the loop draws again until it is not 0.
        while (dir == 0) {
          dir = aiRandom.nextInt() % 2;
        }

        comboTimer = 20;
        comboDir = dir;
      }

      aiDecisionTime = System.currentTimeMillis();
    }

    velocityX += aiDirX * speed;
    velocityY += aiDirY * speed;

    // Shifts the history one place older before storing the current position at 0.
    for (int i = opponentXHistory.length - 2; i >= 0; --i) {
      opponentXHistory[(i + 1)] = opponentXHistory[i];
      opponentYHistory[(i + 1)] = opponentYHistory[i];
    }
    opponentXHistory[0] = playerX;
    opponentYHistory[0] = playerY;
  }

  /**
   * Works in pixels from the screen centre (88, 104). Side 1 acts in the upper half, 3 in the
   * lower half, 2 in the left half and 4 in the right half; within 44 pixels (a quarter of the
   * width) or 52 (a quarter of the height) of the centre line it pushes further the way the piece
   * already lies. Exactly on the line it picks a random direction if none is set.
   */
  private static void steerToward(int side)
  {
    int dx = playerX / 100 - 88;
    int dy = playerY / 100 - 104;
    switch (side) {
    case 1:
      if (dy < 0) {
        if ((dx > 0) && (dx < 44)) {
          aiDirX = 1;
        } else if ((dx < 0) && (dx > -44)) {
          aiDirX = -1;
        } else if (dx == 0) {
          while (aiDirX == 0)
            aiDirX = aiRandom.nextInt() % 2;
        }
      }
      break;
    case 2:
      if (dx < 0) {
        if ((dy > 0) && (dy < 52)) {
          aiDirY = 1;
        } else if ((dy < 0) && (dy > -52)) {
          aiDirY = -1;
        } else if (dy == 0) {
          while (aiDirY == 0)
            aiDirY = aiRandom.nextInt() % 2;
        }
      }
      break;
    case 3:
      if (dy > 0) {
        if ((dx > 0) && (dx < 44)) {
          aiDirX = 1;
        } else if ((dx < 0) && (dx > -44)) {
          aiDirX = -1;
        } else if (dx == 0) {
          while (aiDirX == 0)
            aiDirX = aiRandom.nextInt() % 2;
        }
      }
      break;
    case 4:
      if (dx > 0) {
        if ((dy > 0) && (dy < 52)) {
          aiDirY = 1;
        } else if ((dy < 0) && (dy > -52)) {
          aiDirY = -1;
        } else if (dy == 0) {
          while (aiDirY == 0)
            aiDirY = aiRandom.nextInt() % 2;
        }
      }
      break;
    }
  }

  /**
   * Zeros mark empty slots, where the loops in chooseAiMove stop.
   */
  private static void clearOpponentHistory()
  {
    for (int i = 0; i < opponentXHistory.length; ++i) {
      opponentXHistory[i] = 0;
      opponentYHistory[i] = 0;
    }
  }

  /**
   * Acts only in state 13 and returns true there. A hit on the cursorX bar (5) adds to hitCountA
   * with banner 3, on the cursorY bar (4) to hitCountB with banner 4.
   */
  private static boolean handleComputerRoundHit(int side) {
    if (state == 13) {
      if (side != -1) {
        startShake(side, 5, 20);
        spawnDebrisBurst(side == 5 ? cursorX : cursorY, 15);
      }

      if (side == 5) {
        ++hitCountA;

        setRoundState(3);
      }

      if (side == 4) {
        ++hitCountB;
        setRoundState(4);
      }

      return true;
    }

    return false;
  }

  /**
   * Uses the class lock shared with the other synchronized methods, so calls from the loop and
   * from the connection callbacks run one at a time. Once networkReady, only the client acts here:
   * it reads its keys and sends the velocity change they caused, one snapshot per reply; the
   * server steps in stepServerFrame instead.
   */
  private static synchronized void updateNetwork()
  {
    if (!networkReady) {
      tickFrame();
      return;
    }

    if ((sendPending) && (!connection.serverMode)) {
      readInput();
      // readInput saved the velocity before applying keys, so the difference is this frame's push.
      sendSnapshot(velocityX - prevVelX, velocityY - prevVelY);
    }
  }

  // packet: type, x, y, cursorX, cursorY as little-endian ints
  private static synchronized void sendStateUpdate()
  {
    // Server reply, type 1: absolute velocity and the agreed cursors. A send failure ends the
    // round.
    try
    {
      writeInt(packetBuffer, 0, 1);
      writeInt(packetBuffer, 4, velocityX);
      writeInt(packetBuffer, 8, velocityY);
      writeInt(packetBuffer, 12, cursorX);
      writeInt(packetBuffer, 16, cursorY);

      connection.send(0, packetBuffer, packetBuffer.length);
    } catch (Exception e) {
      abortRound();
    }
  }

  /**
   * Client request, type 0: velocity change and the client's cursors.
   */
  private static synchronized void sendSnapshot(int deltaX, int deltaY)
  {
    try
    {
      sendPending = false;

      writeInt(packetBuffer, 0, 0);
      writeInt(packetBuffer, 4, deltaX);
      writeInt(packetBuffer, 8, deltaY);
      writeInt(packetBuffer, 12, cursorX);
      writeInt(packetBuffer, 16, cursorY);

      connection.send(0, packetBuffer, packetBuffer.length);
    } catch (Exception e) {
      abortRound();
    }
  }

  /**
   * Type 0 arrives at the server: it applies its own keys and the client's push, settles the
   * cursors and replies with type 1. Type 1 arrives at the client: it takes the server's velocity
   * and cursors, steps one frame and may send again. Any failure, such as a packet too short to
   * read, ends the round.
   */
  private static synchronized void receiveSnapshot(byte[] data)
  {
    try
    {
      int offset = 0;
      int type;

      if ((type = readInt(data, 0)) == 0)
      {
        offset += 4;

        int deltaX = readInt(data, 4);

        offset += 4;

        int deltaY = readInt(data, 8);

        offset += 4;

        int remoteCursorX = readInt(data, 12);

        offset += 4;

        int remoteCursorY = readInt(data, 16);

        readInput();

        velocityX += deltaX;
        velocityY += deltaY;

        // The client's cursor is taken unless the server moved its goals in its last tick while
        // the client still reports the server's old position. Example: lastSent (1, 3), server now
        // (2, 0), client reports (1, 3), so the server keeps (2, 0).
        if (((lastSentX == cursorX) && (lastSentY == cursorY)) || (lastSentX != remoteCursorX) || (lastSentY != remoteCursorY)) {
          setCursor(remoteCursorX, remoteCursorY);
        }

        sendStateUpdate();
      }

      if (type == 1)
      {
        offset += 4; int newVelX = readInt(data, offset);

        offset += 4; int newVelY = readInt(data, offset);

        offset += 4; int remoteCursorX = readInt(data, offset);

        offset += 4; int remoteCursorY = readInt(data, offset);

        velocityX = newVelX;
        velocityY = newVelY;

        setCursor(remoteCursorX, remoteCursorY);

        tickFrame();

        sendPending = true;
      }
    } catch (Exception e) {
      abortRound();
    }
  }

  /**
   * Runs when the server's send completes, so the server steps once per reply; it records its
   * cursor first so receiveSnapshot can tell whether the tick moved the goals.
   */
  private static synchronized void stepServerFrame()
  {
    if (connection.serverMode) {
      lastSentX = cursorX;
      lastSentY = cursorY;

      tickFrame();
    }
  }

  /**
   * Stops the exchange and shows banner 5, whose end calls abortRound.
   */
  private static synchronized void showLinkLost()
  {
    networkReady = false;
    setRoundState(5);
  }

  /**
   * Acts only in state 7. The banner depends on role: a side 5 hit shows banner 4 on the server
   * and 3 on the client, and side 4 the reverse, while both devices add to the same counter.
   */
  private static boolean handleNetworkRoundHit(int side)
  {
    if (state == 7) {
      if (side != -1) {
        startShake(side, 5, 20);

        spawnDebrisBurst(side == 5 ? cursorX : cursorY, 15);
      }

      if (side == 5) {
        cooldownB = 15;

        ++hitCountA;

        setRoundState(connection.serverMode ? 4 : 3);
      }

      if (side == 4) {
        cooldownB = 15;

        ++hitCountB;

        setRoundState(connection.serverMode ? 3 : 4);
      }

      return true;
    }

    return false;
  }

  /**
   * Random positions inside the borders and a random starting cell, so the figures do not animate
   * in step.
   */
  private static void initCrowd()
  {
    for (int i = 0; i < crowd.length; ++i) {
      crowd[i][0] = (short)(imageSizes[3][0] + Math.abs(random.nextInt() % (176 - imageSizes[3][0] - imageSizes[4][0])));

      crowd[i][1] = (short)(imageSizes[1][1] + Math.abs(random.nextInt() % (208 - imageSizes[1][1] - imageSizes[2][1])));

      crowd[i][2] = (short)Math.abs(random.nextInt() % sprites[19].cellLayout.length);

      crowd[i][3] = 0;
    }
  }

  /**
   * Each figure keeps its own tick count and moves to its next cell after frameDelay + 1 ticks,
   * wrapping at the end.
   */
  private static void updateCrowd()
  {
    for (int i = 0; i < crowd.length; ++i) {
      crowd[i][3]++;

      if (crowd[i][3] > sprites[19].frameDelay) {
        crowd[i][2]++;

        if (crowd[i][2] >= sprites[19].cellLayout.length) {
          crowd[i][2] = 0;
        }

        crowd[i][3] = 0;
      }
    }
  }

  private static void drawCrowd(Graphics g)
  {
    for (int i = 0; i < crowd.length; ++i) {
      sprites[19].cellIndex = crowd[i][2];
      sprites[19].drawWithFlags(g, crowd[i][0], crowd[i][1], 3);
    }
  }

  /**
   * Marks every point empty and returns the last index, where pushTrailPoint writes first.
   */
  private static int clearTrail(short[][] trail)
  {
    short last = (short)(trail.length - 1);
    for (int i = 0; i < trail.length; ++i) {
      trail[i][0] = -1;
    }

    return last;
  }

  /**
   * Draws a line between each pair of set neighbours, darker toward the end of the array: with 10
   * points the step is 25, so the segment at index 1 has level 205 and at 9 level 5. offset shifts
   * the ends across the direction of motion; drawField draws offsets -2 to 2 for a wider band.
   */
  private static void drawTrail(Graphics g, short[][] trail, int dirX, int dirY, int offset, boolean grey)
  {
    for (int i = trail.length - 1; i > 0; --i) {
      if ((trail[(i - 1)][0] != -1) && (trail[i][0] != -1))
      {
        int level = 255 - (i + 1) * (255 / trail.length);

        if (grey)
        {
          g.setColor(level, level, level);
        } else {
          g.setColor(level, level, 0);
        }

        g.drawLine(trail[i][0] + (dirX < 0 ? offset : -offset), trail[i][1] + (dirY < 0 ? -offset : offset), trail[(i - 1)][0] + (dirX < 0 ? -offset : offset), trail[(i - 1)][1] + (dirY < 0 ? offset : -offset));
      }
    }
  }

  /**
   * Writes the point at index and returns index - 1; when index 0 was written, every entry moves
   * one place toward the end and 1 is returned, so once the trail is full writes stay at indexes 0
   * and 1.
   */
  private static int pushTrailPoint(short[][] trail, int x, int y, int index)
  {
    trail[index][0] = (short)x;
    trail[index][1] = (short)y;

    if (--index < 0)
    {
      for (int i = trail.length - 1; i > 0; --i) {
        trail[i][0] = trail[(i - 1)][0];
        trail[i][1] = trail[(i - 1)][1];
      }

      index = 1;
    }

    return index;
  }

  /**
   * Frees every slot and resets its trail.
   */
  private static void initDebris()
  {
    for (int i = 0; i < debris.length; ++i) {
      debris[i][7] = (short)clearTrail(debrisTrails[i]);

      debris[i][0] = -1;
    }
  }

  /**
   * First free slot, or -1 when all 30 are in use; spawnDebris then drops the particle.
   */
  private static int findFreeDebris()
  {
    for (int i = 0; i < debris.length; ++i) {
      if (debris[i][0] == -1) return i;
    }

    return -1;
  }

  /**
   * Returns 0 to bound - 1; a bound of 0 throws ArithmeticException.
   */
  private static int randomBelow(int bound) {
    return Math.abs(random.nextInt() % bound);
  }

  /**
   * Velocity is the direction times a random 0 to spread - 1; a zero direction becomes a random
   * -100, 0 or 100. Ticks per stage are spread divided by the number of sprite 20 cells, so wider
   * bursts last longer.
   */
  private static void spawnDebris(int x, int y, int spread, int dirX, int dirY)
  {
    int slot;
    if ((slot = findFreeDebris()) == -1) {
      return;
    }

    debris[slot][0] = (short)x;
    debris[slot][1] = (short)y;

    if (dirX == 0) {
      dirX = random.nextInt() % 2 * 100;
    }
    debris[slot][2] = (short)(dirX * randomBelow(spread));

    if (dirY == 0) {
      dirY = random.nextInt() % 2 * 100;
    }
    debris[slot][3] = (short)(dirY * randomBelow(spread));

    debris[slot][4] = 0;

    debris[slot][5] = 0;

    debris[slot][6] = (short)(spread / sprites[20].cellLayout.length);

    debris[slot][7] = (short)clearTrail(debrisTrails[slot]);
  }

  /**
   * Side 0 or 2 mirrors the y velocity, 1 or 3 the x velocity, with spreads of 10 to 19 and 20 to
   * 39; any other value, such as -1 or a pickup code, spawns nothing.
   */
  private static void spawnDebrisBurst(int side, int count)
  {
    switch (side)
    {
    case 0:
    case 2:
      for (int i = 0; i < count; ++i) {
        spawnDebris(playerX, playerY, 10 + Math.abs(random.nextInt() % 10), velocityX, -velocityY);
      }

      break;
    case 1:
    case 3:
      for (int i = 0; i < count; ++i) {
        spawnDebris(playerX, playerY, 20 + Math.abs(random.nextInt() % 20), -velocityX, velocityY);
      }
    }
  }

  /**
   * Each tick slows both velocity parts by stage * 100 toward zero. The two checks run in turn, so
   * a part smaller than that is pushed past zero and straight back, ending unchanged.
   */
  private static void updateDebris()
  {
    for (int i = 0; i < debris.length; ++i) {
      if (debris[i][0] != -1)
      {
        if (debris[i][2] > 0) {
          debris[i][2] -= debris[i][4] * 100;
        }
        if (debris[i][2] < 0) {
          debris[i][2] += debris[i][4] * 100;
        }

        if (debris[i][3] > 0) {
          debris[i][3] -= debris[i][4] * 100;
        }
        if (debris[i][3] < 0) {
          debris[i][3] += debris[i][4] * 100;
        }
        debris[i][0] += debris[i][2];
        debris[i][1] += debris[i][3];

        debris[i][7] = (short)pushTrailPoint(debrisTrails[i], debris[i][0] / 100, debris[i][1] / 100, debris[i][7]);

        debris[i][5]++;

        // After debris[6] + 1 ticks the stage advances; past the last sprite 20 cell, or once off
        // screen, the slot is freed.
        if (debris[i][5] > debris[i][6]) {
          debris[i][5] = 0;

          debris[i][4]++;

          if (debris[i][4] >= sprites[20].cellLayout.length) {
            debris[i][0] = -1;
          }
        }

        if ((debris[i][0] / 100 < 0) || (debris[i][0] / 100 > 176) || (debris[i][1] / 100 < 0) || (debris[i][1] / 100 > 208))
        {
          debris[i][0] = -1;
        }
      }
    }
  }

  /**
   * Sprites first, then the trails in a second pass over the full screen clip.
   */
  private static void drawDebris(Graphics g)
  {
    for (int i = 0; i < debris.length; ++i) {
      if (debris[i][0] != -1)
      {
        sprites[20].cellIndex = debris[i][4];
        sprites[20].drawWithFlags(g, debris[i][0] / 100, debris[i][1] / 100, 3);
      }
    }

    g.setClip(0, 0, 176, 208);
    for (int i = 0; i < debris.length; ++i)
      if (debris[i][0] != -1)
        drawTrail(g, debrisTrails[i], debris[i][2], debris[i][3], 0, false);
  }

  /**
   * Ignored while a shake runs; the shake starts with kind 1.
   */
  private static void requestShake(int magnitude, int frames)
  {
    if (shakeActive != -1)
      return;
    shakeActive = 1;
    shakeMagnitude = magnitude;
    shakeFrames = frames;
  }

  /**
   * Same as requestShake, but the caller chooses the value kept in shakeActive.
   */
  private static void startShake(int kind, int magnitude, int frames)
  {
    if (shakeActive != -1)
      return;
    shakeActive = kind;
    shakeMagnitude = magnitude;
    shakeFrames = frames;
  }

  /**
   * While shaking, clears the screen and shifts all later drawing by this frame's offset; the
   * crowd drawn before this is covered by the fill.
   */
  private static void applyShakeTransform(Graphics g)
  {
    if (shakeActive == -1)
      return;
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);

    g.translate(shakeDx, shakeDy);
  }

  /**
   * Offsets are random in -(magnitude - 1) to magnitude - 1, and the callers pass at least 1. A
   * shake lasts frames + 1 ticks.
   */
  private static void updateShake()
  {
    if (shakeActive == -1) return;

    shakeDx = random.nextInt() % shakeMagnitude;
    shakeDy = random.nextInt() % shakeMagnitude;

    shakeOffX += shakeDx;
    shakeOffY += shakeDy;

    shakeFrames -= 1;
    if (shakeFrames < 0)
      shakeActive = -1;
  }

  /**
   * Goal bars of length 45, the cursorX bar on the top side and the cursorY bar on the bottom.
   */
  private static void resetInputState()
  {
    layoutButtons(45);

    setCursor(1, 3);
  }

  /**
   * -1 leaves that axis unchanged.
   */
  private static void setCursor(int newCursorX, int newCursorY)
  {
    if (inputLocked) {
      return;
    }
    if (newCursorX != -1) {
      cursorX = newCursorX;
    }
    if (newCursorY != -1)
      cursorY = newCursorY;
  }

  // tests one edge of box 1 (chosen by side) against box 2; anchors use Graphics flags
  private static boolean overlapsBox(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int anchor1, int anchor2, int side) {
    // Anchor flags first move each box to its top left corner. For side 0, box 1 counts when its
    // left edge is left of box 2's right edge and its top or bottom edge lies strictly within box
    // 2's height; sides 1 to 3 test the top, right and bottom edges the same way.
    if ((anchor1 & Graphics.RIGHT) != 0) {
      x1 -= w1;
    }
    if ((anchor1 & Graphics.HCENTER) != 0) {
      x1 -= (w1 >> 1);
    }
    if ((anchor1 & Graphics.BOTTOM) != 0) {
      y1 -= h1;
    }
    if ((anchor1 & Graphics.VCENTER) != 0) {
      y1 -= (h1 >> 1);
    }
    if ((anchor2 & Graphics.RIGHT) != 0) {
      x2 -= w2;
    }
    if ((anchor2 & Graphics.HCENTER) != 0) {
      x2 -= (w2 >> 1);
    }
    if ((anchor2 & Graphics.BOTTOM) != 0) {
      y2 -= h2;
    }
    if ((anchor2 & Graphics.VCENTER) != 0) {
      y2 -= (h2 >> 1);
    }

    switch (side) {
    case 0:
      if (x1 < x2 + w2) {
        if ((y1 > y2) && (y1 < y2 + h2)) {
          return true;
        }
        if ((y1 + h1 > y2) && (y1 + h1 < y2 + h2)) {
          return true;
        }
      }
      break;
    case 1:
      if (y1 < y2 + h2) {
        if ((x1 > x2) && (x1 < x2 + w2)) {
          return true;
        }
        if ((x1 + w1 > x2) && (x1 + w1 < x2 + w2)) {
          return true;
        }
      }
      break;
    case 2:
      if (x1 + w1 > x2) {
        if ((y1 > y2) && (y1 < y2 + h2)) {
          return true;
        }
        if ((y1 + h1 > y2) && (y1 + h1 < y2 + h2)) {
          return true;
        }
      }
      break;
    case 3:
      if (y1 + h1 > y2) {
        if ((x1 > x2) && (x1 < x2 + w2)) {
          return true;
        }
        if ((x1 + w1 > x2) && (x1 + w1 < x2 + w2)) {
          return true;
        }
      }
      break;
    default:
      break;
    }
    return false;
  }

  /**
   * Bars on sides 0 and 2 stand upright (sprite width by 45) and on 1 and 3 lie flat (45 by sprite
   * height). The player box is a square half the player sprite width, centred on its position. The
   * cursorY bar is tested first, so touching both reports 4.
   */
  private static int checkTargetHit() {
    selfX = buttonRects[cursorY][0];
    selfY = buttonRects[cursorY][1];
    selfW = (cursorY % 2 == 0 ? sprites[21].frameWidth : 45);
    selfH = (cursorY % 2 == 0 ? 45 : sprites[22].frameHeight);

    targetX = buttonRects[cursorX][0];
    targetY = buttonRects[cursorX][1];
    targetW = (cursorX % 2 == 0 ? sprites[25].frameWidth : 45);
    targetH = (cursorX % 2 == 0 ? 45 : sprites[26].frameHeight);

    if (overlapsBox(playerX / 100, playerY / 100, sprites[2].frameWidth >> 1, sprites[2].frameWidth >> 1, selfX, selfY, selfW, selfH, 3, 0, cursorY))
    {
      return 4;
    }
    if (overlapsBox(playerX / 100, playerY / 100, sprites[2].frameWidth >> 1, sprites[2].frameWidth >> 1, targetX, targetY, targetW, targetH, 3, 0, cursorX))
    {
      return 5;
    }
    return -1;
  }

  /**
   * Moves both goals by step around the four sides: cursorX 3 with step 1 becomes 0, and cursorY 0
   * with step -1 becomes 3.
   */
  private static void moveCursorBy(int step)
  {
    int newCursorX = cursorX;
    int newCursorY = cursorY;

    if ((newCursorX += step) < 0) {
      newCursorX = 3;
    }
    if (newCursorX > 3) {
      newCursorX = 0;
    }

    if ((newCursorY += step) < 0) {
      newCursorY = 3;
    }
    if (newCursorY > 3) {
      newCursorY = 0;
    }

    setCursor(newCursorX, newCursorY);
  }

  /**
   * A queued goal move counts down only during play and moves the goals at 0; 20 frames is about
   * two thirds of a second.
   */
  private static void updateCooldowns()
  {
    if ((comboTimer > 0) && (roundState == -1)) {
      --comboTimer;
      if (comboTimer == 0) {
        comboTimer = -1;
        comboPending = false;
        moveCursorBy(comboDir);
      }
    }
    if (cooldownA > 0) {
      --cooldownA;
    }
    if (cooldownB > 0)
      --cooldownB;
  }

  // draws a three part bar: start cap, repeated middle cells, end cap
  private static void drawButtonSprite(Graphics g, int spriteId, int length, int x, int y, boolean pressed, boolean horizontal)
  {
    // Cells 0, 1 and 2 are start cap, middle piece and end cap; 3, 4 and 5 the pressed set. The
    // size along the bar comes from cellLayout[cell * 2 + 1].
    sprites[spriteId].cellIndex = (pressed ? 3 : 0);
    sprites[spriteId].drawFlags = 0;

    int capSize = sprites[spriteId].cellLayout[sprites[spriteId].cellIndex * 2 + 1];

    sprites[spriteId].drawWithFlags(g, x, y, 0);

    sprites[spriteId].cellIndex++;
    int segment = sprites[spriteId].cellLayout[sprites[spriteId].cellIndex * 2 + 1];

    int span = length - capSize * 2;
    int drawn = 0;

    if (horizontal) {
      x += capSize;
      for (int pos = 0; pos < span; pos += segment) {
        // The last middle piece is pulled back to end exactly at the end cap: length 45, cap 5 and
        // piece 10 give a span of 35, pieces at 5, 15, 25 and 30, and the end cap at 40.
        if ((drawn += segment) > span) {
          x -= (drawn - span);
        }
        sprites[spriteId].drawWithFlags(g, x, y, 0);
        x += segment;
      }
    } else {
      y += capSize;
      for (int pos = 0; pos < span; pos += segment) {
        if ((drawn += segment) > span) {
          y -= (drawn - span);
        }
        sprites[spriteId].drawWithFlags(g, x, y, 0);
        y += segment;
      }
    }
    sprites[spriteId].cellIndex++;
    sprites[spriteId].drawCurrentFrame(g, x, y);
  }

  /**
   * kind 0 uses sprites 25 to 28 and kind 1 sprites 21 to 24, offset by side; sides 1 and 3 draw
   * horizontally.
   */
  private static void drawMenuItem(Graphics g, int side, int kind, boolean pressed, int length)
  {
    drawButtonSprite(g, (kind == 0 ? 25 : 21) + side, length, buttonRects[side][0], buttonRects[side][1], pressed, side % 2 != 0);
  }

  /**
   * Top and bottom bars are centred horizontally and side bars vertically: length 45 gives (176 -
   * 45) >> 1 = 65 and (208 - 45) >> 1 = 81.
   */
  private static void layoutButtons(int length)
  {
    buttonRects[1][0] = 176 - length >> 1;
    buttonRects[1][1] = imageSizes[1][1] - sprites[26].frameHeight;

    buttonRects[2][0] = 176 - imageSizes[4][0];
    buttonRects[2][1] = 208 - length >> 1;

    buttonRects[3][0] = 176 - length >> 1;
    buttonRects[3][1] = 208 - imageSizes[2][1];

    buttonRects[0][0] = imageSizes[3][0] - sprites[25].frameWidth;
    buttonRects[0][1] = 208 - length >> 1;
  }

  /**
   * Widths of the combo and effect labels, used to place what follows them.
   */
  private static void measureLabels()
  {
    comboLabelWidth = measureText(font, frameData[14], frameData[14].length) + 10;

    activeLabelWidth = measureText(font, frameData[18], frameData[18].length) + 10;
  }

  /**
   * Shifts later entries down one place; the caller has to look at the same index again.
   */
  private static void removeItem(int index) {
    for (int i = index; i < itemCount - 1; ++i) {
      for (int j = 0; j < items[i].length; ++j) {
        items[i][j] = items[(i + 1)][j];
      }
    }
    --itemCount;
  }

  /**
   * Keeps at most 4 items alive; picks one of sprites 4 to 8 evenly, restarts its animation,
   * places it inside the borders and gives it 50 ticks.
   */
  private static void spawnItem() {
    if (itemCount + 1 >= items.length) return;

    switch (Math.abs(random.nextInt() % 5))
    {
    case 0:
      items[itemCount][0] = 8;

      break;
    case 1:
      items[itemCount][0] = 7;

      break;
    case 2:
      items[itemCount][0] = 6;

      break;
    case 3:
      items[itemCount][0] = 5;

      break;
    case 4:
    default:
      items[itemCount][0] = 4;
    }

    sprites[items[itemCount][0]].rewind();

    items[itemCount][1] = Math.abs(random.nextInt() % (176 - imageSizes[3][0] - imageSizes[4][0]));

    items[itemCount][1] += imageSizes[3][0];

    items[itemCount][2] = Math.abs(random.nextInt() % (208 - imageSizes[1][1] - imageSizes[2][1]));

    items[itemCount][2] += imageSizes[1][1];

    items[itemCount][3] = 50;

    ++itemCount;
  }

  /**
   * Cell 0 is the gauge; for a percent of 0 or more, cell 1 is drawn over it with trimTop set to
   * that percent of the frame height, 10 for a 20 high frame at 50.
   */
  private static void drawEffectGauge(Graphics g, int x, int y, int anchor, int percent)
  {
    sprites[3].cellIndex = 0;
    sprites[3].drawWithFlags(g, x, y, anchor);

    if (percent > -1) {
      sprites[3].cellIndex = 1;
      sprites[3].trimmed = true;

      sprites[3].trimTop = sprites[3].frameHeight * 100 / 100 * percent / 100;

      sprites[3].drawWithFlags(g, x, y, anchor);

      sprites[3].trimmed = false;
    }
  }

  private static void drawItems(Graphics g)
  {
    for (int i = 0; i < itemCount; ++i) {
      int[] item = items[i];

      sprites[item[0]].drawWithFlags(g, item[1], item[2], 3);
    }
  }

  /**
   * Ages items and animates the rest, spawns on about one tick in eighty (nextInt() % 40 equal to
   * 5), and advances a running effect by 2 per tick, so it ends after 50 ticks.
   */
  private static void updateItems() {
    for (int i = 0; i < itemCount; ++i) {
      items[i][3] -= 1;

      if (items[i][3] < 0) {
        removeItem(i);
        --i;
      } else {
        sprites[items[i][0]].advance();
      }
    }
    if (random.nextInt() % 40 == 5) {
      spawnItem();
    }

    if ((effectTimer != -1) && (effectTimer <= 100)) {
      effectTimer += 2;
    }
    if (effectTimer >= 100)
      triggerEffect(-1);
  }

  // -1 ends the running effect, 4..8 start the effect of the picked up item
  private static void triggerEffect(int item)
  {
    // -1 undoes the speed change of the running effect; codes 4..8 are item sprite indices.
    // effectKind also serves as the frameData index of the effect's label.
    switch (item) {
    case -1:
      switch (effectKind) {
      case 1:
        speed -= 15;

        break;
      case 2:
        speed += 4;
      }

      effectTimer = -1;

      effectKind = -1;

      return;
    case 4:
      speed += 15;
      effectKind = 1;

      break;
    case 5:
      speed -= 4;
      effectKind = 2;

      break;
    case 6:
      effectKind = 5;

      break;
    case 7:
      effectKind = 4;

      break;
    case 8:
      effectKind = 3;

      break;
    default:
      break;
    }

    // Any start, known code or not, restarts the gauge at 0.
    effectTimer = 0;
  }

  /**
   * Items can be picked up only once their life is below 32, about 19 ticks after they appear; the
   * first match is removed and returned as 60 plus its sprite index.
   */
  private static int checkItemHit() {
    for (int i = 0; i < itemCount; ++i) {
      if ((overlapsRect(playerX / 100, playerY / 100, sprites[2].frameWidth, sprites[2].frameHeight, items[i][1], items[i][2], sprites[items[i][0]].frameWidth, sprites[items[i][0]].frameHeight, 3, 3)) && (items[i][3] < 32))
      {
        int kind = items[i][0];

        removeItem(i);

        return 60 + kind;
      }
    }
    return -1;
  }

  /**
   * Tests left, right, top and bottom in that order and returns the first side crossed, in the
   * same side numbers as the goals.
   */
  private static int checkEdgeHit() {
    if (playerX / 100 < imageSizes[3][0])
      return 0;
    if (playerX / 100 > 176 - imageSizes[4][0])
      return 2;
    if (playerY / 100 < imageSizes[1][1])
      return 1;
    if (playerY / 100 > 208 - imageSizes[2][1])
      return 3;
    return -1;
  }

  private static void measureSlots()
  {
    timerLabelWidth = measureText(font, frameData[21], frameData[21].length) + 10;

    hudSlotW = 17;
    hudSlotH = 14;
  }

  /**
   * Frame and goal bars, then the display of the mode: scores and the goal move countdown in
   * states 7 and 13, clock, wave number and actions in state 6; the effect gauge and sprite 14 are
   * always drawn.
   */
  private static void drawPlayScreen(Graphics g, boolean pressed)
  {
    drawBackdrop(g, false, 45, cursorX, cursorY, cooldownA % 2 != 0, cooldownB % 2 != 0);

    if ((state == 7) || (state == 13)) {
      sprites[1].cellIndex = 0;
      sprites[1].drawWithFlags(g, 14, 14, 6);

      sprites[1].cellIndex = 1;
      sprites[1].drawWithFlags(g, 162 - hudSlotW, 14, 10);

      drawNumberAt(g, 14 + (sprites[1].frameWidth + 5), 14, hitCountB, 3, 2);

      drawNumberAt(g, 162, 14, hitCountA, 3, 10);

      // Label frameData[18] and the running effect's name show while no goal move counts down; a
      // move queued by the computer in state 13 shows neither, since only key presses set
      // comboPending.
      if (comboTimer <= 0) {
        drawTextAligned(g, 10, 195, frameData[18], 6);

        if (effectKind != -1)
          drawTextAligned(g, 10 + activeLabelWidth - 10, 195, frameData[effectKind], 2);
      }
      else if ((comboTimer > 0) && ((comboPending) || (state == 7))) {
        drawTextAligned(g, 10, 195, frameData[14], 2);

        drawNumberAt(g, 10 + comboLabelWidth, 195, comboTimer, 2, 6);
      }

    }
    else if (state == 6) {
      drawTextAligned(g, 14, 14, frameData[21], 2);

      drawNumberAt(g, 14 + timerLabelWidth - 7, 14, secondsLeft, 2, 2);

      drawTextAligned(g, 162 - hudSlotH, 14, frameData[22], 10);

      drawNumberAt(g, 162, 14, waveLevel, 2, 10);

      drawActions(g);
    }

    drawEffectGauge(g, 88, 14, 3, effectTimer);

    sprites[14].cellIndex = (pressed ? 1 : 0);
    sprites[14].drawWithFlags(g, 166, 195, 10);
  }

  /**
   * Frame pieces: image 1 top, 3 left, 4 right (anchor 24 is TOP|RIGHT), 2 bottom (anchor 36 is
   * BOTTOM|LEFT). A side of -1 skips that goal bar.
   */
  private static void drawBackdrop(Graphics g, boolean clear, int buttonLength, int firstSide, int secondSide, boolean firstPressed, boolean secondPressed)
  {
    g.setClip(0, 0, 176, 208);
    if (clear) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
    }
    g.drawImage(image[1], 0, 0, 0);
    g.drawImage(image[3], 0, imageSizes[1][1], 0);
    g.drawImage(image[4], 176, imageSizes[1][1], 24);
    g.drawImage(image[2], 0, 208, 36);
    if (firstSide != -1) {
      drawMenuItem(g, firstSide, 0, firstPressed, buttonLength);
    }
    if (secondSide != -1) {
      drawMenuItem(g, secondSide, 1, secondPressed, buttonLength);
    }
  }

  /**
   * Effect 5 hides the player and its trail; drawing is clipped to the area inside the borders.
   */
  private static void drawField(Graphics g)
  {
    if (effectKind == 5) {
      return;
    }
    g.setClip(imageSizes[3][0], imageSizes[1][1], 176 - imageSizes[4][0] - imageSizes[3][0], 208 - imageSizes[2][1] - imageSizes[1][1]);

    for (int offset = -2; offset <= 2; ++offset)
      drawTrail(g, trailPoints, velocityX, velocityY, offset, true);
    sprites[2].drawWithFlags(g, playerX / 100, playerY / 100, 3);
  }

  // returns 4/5 for goal hits, 0..3 for walls, 60+ for items, -1 for nothing
  private static int decideCollision()
  {
    // Goal hits come first and count once per contact through wasCollided; while contact lasts,
    // walls and items are still checked.
    int target;

    if ((target = checkTargetHit()) != -1) {
      if (!wasCollided) {
        wasCollided = true;

        return target;
      }
    }
    else {
      wasCollided = false;
    }

    int edge;
    if ((edge = checkEdgeHit()) != -1) {
      return edge;
    }
    int item;
    if ((item = checkItemHit()) != -1) {
      return item;
    }
    return -1;
  }

  /**
   * Sets the blink of the bar hit, then offers the hit to each mode; only the handler of the
   * current state acts.
   */
  private static void dispatchBoxHit(int side)
  {
    if (side == 5) {
      cooldownA = 15;
    }
    if (side == 4) {
      cooldownB = 15;
    }
    if (handleChallengeHit(side)) {
      return;
    }
    if (handleComputerRoundHit(side)) {
      return;
    }
    if (handleNetworkRoundHit(side))
      return;
  }

  /**
   * Puts the player back on the border of that side, in hundredths.
   */
  private static void clampToEdge(int side)
  {
    switch (side) {
    case 0:
      playerX = imageSizes[3][0] * 100;

      break;
    case 1:
      playerY = imageSizes[1][1] * 100;

      break;
    case 2:
      playerX = (176 - imageSizes[4][0]) * 100;

      break;
    case 3:
      playerY = (208 - imageSizes[2][1]) * 100;
    }
  }

  /**
   * Picks the animation, stores the trail point from before the move, moves, then reacts to the
   * single collision that decideCollision reports.
   */
  private static void updatePlayer()
  {
    if (playerState == 0) {
      sprites[2].sequence = playerStartFrames;
    }
    if (playerState == 2) {
      sprites[2].sequence = playerBounceFrames;
    }
    // When a bounce or start animation ends, the player idles on playerIdleFrames.
    if (sprites[2].isFinished()) {
      playerState = 1;
      sprites[2].rewind();
    }

    if (playerState == 1) {
      sprites[2].sequence = playerIdleFrames;
    }
    sprites[2].advance();

    trailIndex = pushTrailPoint(trailPoints, playerX / 100, playerY / 100, trailIndex);

    // Velocity is not damped between frames.
    playerX += velocityX * speedScale;
    playerY += velocityY * speedScale;

    int hit;
    // A pickup ends the running effect before starting its own, so effects never stack.
    if ((hit = decideCollision()) >= 60) {
      triggerEffect(-1);

      triggerEffect(hit - 60);
    }

    switch (hit) {
    case 0:
      // Bounce: the shake size is 2% of the speed into the wall, at least 1, and the speed is
      // halved and reversed; velocityX -500 into the left wall gives shake 10 and velocity 250.
      requestShake(-velocityX * 2 / 100 < 1 ? 1 : -velocityX * 2 / 100, 5);

      playerState = 2;
      velocityX = -velocityX / 2;

      clampToEdge(0);

      break;
    case 1:
      playerState = 2;
      requestShake(-velocityY * 2 / 100 < 1 ? 1 : -velocityY * 2 / 100, 5);

      velocityY = -velocityY / 2;

      clampToEdge(1);

      break;
    case 2:
      playerState = 2;
      requestShake(velocityX * 2 / 100 < 1 ? 1 : velocityX * 2 / 100, 5);

      velocityX = -velocityX / 2;

      clampToEdge(2);

      break;
    case 3:
      playerState = 2;
      requestShake(velocityY * 2 / 100 < 1 ? 1 : velocityY * 2 / 100, 5);

      velocityY = -velocityY / 2;

      clampToEdge(3);

      break;
    case 4:
    case 5:
      // Goals do not bounce: the player is set on the wall of the bar hit and the mode handles the
      // score.
      clampToEdge(hit == 5 ? cursorX : cursorY);

      dispatchBoxHit(hit);
    }

    // Only wall hits 0 to 3 produce this burst.
    spawnDebrisBurst(hit, 6);
  }

  /**
   * Effect 3 pushes by a random 0 to 2 * speed - 1 and effect 4 the opposite way; otherwise a
   * normal push, after which the computer may respond in state 13.
   */
  private static synchronized void applyMoveForce(int dirX, int dirY)
  {
    switch (effectKind) {
    case 3:
      velocityX += dirX * Math.abs(random.nextInt() % (speed * 2));

      velocityY += dirY * Math.abs(random.nextInt() % (speed * 2));

      break;
    case 4:
      velocityX += -dirX * speed;
      velocityY += -dirY * speed;

      break;
    default:
      velocityX += dirX * speed;
      velocityY += dirY * speed;

      if (state == 13)
        updateAiStep();
    }
  }

  /**
   * Runs when a banner times out: 1 starts the next wave, 2 starts over from wave 0, 3 and 4 reset
   * positions for the next point, 5 leaves the round. Play then resumes with roundState -1.
   */
  private static void completeRoundAction()
  {
    if (roundState != 0) {
      System.gc();
    }

    switch (roundState)
    {
    case 1:
      // resetRound replays the old wave in startRoundState, then startWave replaces it with a new
      // one of waveLevel + 6 actions.
      ++waveLevel;

      resetRound();
      startWave();

      break;
    case 2:
      waveLevel = 0;

      resetRound();
      startWave();

      break;
    case 3:
    case 4:
      resetRound();

      break;
    case 5:
      abortRound();
    }

    setRoundState(-1);
  }

  /**
   * frameData index of each banner's text; -1 for any other value.
   */
  private static int mapAnimIndex(int round)
  {
    switch (round) {
    case 0:
      return 13;
    case 1:
      return 19;
    case 2:
      return 20;
    case 3:
      return 6;
    case 4:
      return 7;
    case 5:
      return 24;
    }
    return -1;
  }

  /**
   * A banner stays for two frames per text cell: the start banner, entry 13 with 23 cells, lasts
   * 46 frames. Banners 3 and 4 both use the length of entry 7.
   */
  private static void setRoundState(int newRoundState)
  {
    roundState = newRoundState;

    animIndex = 0;
    animTimer = (newRoundState != -1
      ? (roundState != 4) && (roundState != 3) ? frameData[mapAnimIndex(roundState)].length * 2 : frameData[mapAnimIndex(4)].length * 2
      : -1);
  }

  /**
   * Types one more banner cell per frame, counts animTimer down and calls completeRoundAction when
   * it reaches 0.
   */
  private static void updateRoundAnim()
  {
    if (roundState == -1) {
      setRoundState(-1);
      return;
    }

    animIndex += 1;
    if (animIndex >= frameData[mapAnimIndex(roundState)].length) {
      animIndex = frameData[mapAnimIndex(roundState)].length;
    }

    if (animTimer > 0) {
      animTimer -= 1;
      if (animTimer <= 0) {
        completeRoundAction();
      }
    }

    sprites[11].sequence = bounceFrames;
    sprites[11].advance();
  }

  /**
   * Panel image 8 centred, the bouncing sprite 11 at its left, and the typed text centred to the
   * right of the icon.
   */
  private static void drawRoundAnim(Graphics g)
  {
    if (roundState == -1) return;

    int panelWidth = imageSizes[8][0] - 10;
    int iconWidth = sprites[11].frameWidth;

    g.setClip(0, 0, 176, 208);

    g.drawImage(image[8], 88, 104, 3);
    sprites[11].drawWithFlags(g, 88 - panelWidth / 2 + 2, 104, 2);

    int textLeft = 88 - panelWidth / 2 + 25 + (panelWidth + 10 - iconWidth) / 2;

    drawSpriteText(g, font, textLeft, 104, frameData[mapAnimIndex(roundState)], animIndex, 3);
  }

  /**
   * After moving both boxes to their top left corners, true when a corner of box 1 lies strictly
   * inside box 2, or when each box spans the other along one axis, as in a cross.
   */
  private static boolean overlapsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int anchor1, int anchor2) {
    if ((anchor1 & Graphics.RIGHT) != 0) {
      x1 -= w1;
    }
    if ((anchor1 & Graphics.HCENTER) != 0) {
      x1 -= (w1 >> 1);
    }
    if ((anchor1 & Graphics.BOTTOM) != 0) {
      y1 -= h1;
    }
    if ((anchor1 & Graphics.VCENTER) != 0) {
      y1 -= (h1 >> 1);
    }
    if ((anchor2 & Graphics.RIGHT) != 0) {
      x2 -= w2;
    }
    if ((anchor2 & Graphics.HCENTER) != 0) {
      x2 -= (w2 >> 1);
    }
    if ((anchor2 & Graphics.BOTTOM) != 0) {
      y2 -= h2;
    }
    if ((anchor2 & Graphics.VCENTER) != 0) {
      y2 -= (h2 >> 1);
    }

    if ((y1 > y2) && (y1 + h1 < y2 + h2) && (x2 > x1) && (x2 + w2 < x1 + w1))
    {
      return true;
    }
    if ((y2 > y1) && (y2 + h2 < y1 + h1) && (x1 > x2) && (x1 + w1 < x2 + w2))
    {
      return true;
    }
    if ((x1 > x2) && (x1 < x2 + w2) && (y1 > y2) && (y1 < y2 + h2))
    {
      return true;
    }
    if ((x1 + w1 > x2) && (x1 + w1 < x2 + w2) && (y1 > y2) && (y1 < y2 + h2))
    {
      return true;
    }
    if ((x1 + w1 > x2) && (x1 + w1 < x2 + w2) && (y1 + h1 > y2) && (y1 + h1 < y2 + h2))
    {
      return true;
    }
    if ((x1 > x2) && (x1 < x2 + w2) && (y1 + h1 > y2) && (y1 + h1 < y2 + h2))
    {
      return true;
    }
    return false;
  }

  /**
   * Leaves any round for the menu; screenMode is not touched here, and resetToScreen left it at 0,
   * so the menu fades in. In the networked round the link is closed first.
   */
  private static synchronized void abortRound()
  {
    if (state == 7) {
      try
      {
        connection.sleepMillis = 50;

        connection.disconnect(-1);
      }
      catch (Exception e) {
      }
    }
    setState(1);
  }

  /**
   * Stops motion and records the cursor, then restores play values through startRoundState for the
   * current state.
   */
  private static synchronized void resetRound()
  {
    speed = 0;
    speedScale = 0;

    velocityX = 0;
    velocityY = 0;

    prevVelX = 0;
    prevVelY = 0;

    lastSentX = cursorX;
    lastSentY = cursorY;

    startRoundState(state);
  }

  /**
   * Restores what a point or wave needs: link flag, AI history, debris, goal layout, centred
   * player, speed 25 and scale 10, no shake, an empty trail and a new crowd. In state 6 it starts
   * the first wave or replays the current one.
   */
  private static synchronized void startRoundState(int mode)
  {
    networkReady = true;

    clearOpponentHistory();

    wasCollided = false;
    inputLocked = false;

    initDebris();

    comboTimer = -1;

    resetInputState();

    playerX = 8800;
    playerY = 10400;

    prevVelX = 0;
    prevVelY = 0;

    velocityX = 0;
    velocityY = 0;

    sprites[2].rewind();

    playerState = 0;

    triggerEffect(-1);

    // Set after triggerEffect(-1), so undoing a speed effect cannot leave speed off 25.
    speed = 25;
    speedScale = 10;

    cooldownA = 0;
    cooldownB = 0;

    shakeFlag = 0;

    shakeActive = -1;
    shakeFrames = 0;

    trailIndex = clearTrail(trailPoints);

    initCrowd();

    if (mode == 6)
    {
      if (waveLevel == 0) {
        startWave();
        return;
      }

      replayWave();
    }
  }

  /**
   * Once per round started from the menu: measures labels (which needs the font and frameData),
   * prepares the round, shows the start banner and clears the scores.
   */
  private static synchronized void startGame(int mode)
  {
    if (mode == 7)
    {
      connection.sleepMillis = 15;
    }

    waveLevel = 0;

    measureLabels();
    measureSlots();
    startRoundState(mode);

    sendPending = true;
    setRoundState(0);

    shakeFlag = 0;
    hitCountB = 0;
    hitCountA = 0;

    // -1 never equals a cursor, so the first snapshot the server receives takes the client's
    // cursor.
    lastSentX = -1;
    lastSentY = -1;
  }

  private static synchronized void tickRound()
  {
    if (state == 7) {
      updateNetwork();
    }
    if (state == 6) {
      updateChallengeRound();
    }
    if (state == 13)
      updateComputerRound();
  }

  /**
   * Crowd, then the shake shift, items (not in state 6), debris, the player, the banner and the
   * display, so the display is drawn last.
   */
  private static synchronized void renderScene(Graphics g) {
    g.setClip(0, 0, 176, 208);

    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    drawCrowd(g);

    applyShakeTransform(g);

    if (state != 6) {
      drawItems(g);
    }
    drawDebris(g);

    drawField(g);
    drawRoundAnim(g);

    drawPlayScreen(g, shakeFlag == 1);
  }

  /**
   * Runs once per frame before the step. During a banner the velocity is kept and the key is
   * dropped, so presses made while a banner shows are lost.
   */
  private static synchronized void readInput()
  {
    prevVelX = velocityX;
    prevVelY = velocityY;

    if (roundState == -1)
    {
      // Works out to keyDown being exactly 131072.
      if (((keyDown != 0) || (keyDown != 2048)) && (keyDown == 131072)) {
        shakeFlag = 1;
      }

      if (keyPressed != 0) {
        switch (keyPressed)
        {
        // Keys 1 and 7 queue a move of the goals back one side and keys 3 and 9 forward, in 20
        // frames; not in the challenge (state 6).
        case 2:
        case 128:
          if ((comboTimer == -1) && (state != 6)) {
            comboTimer = 20;
            comboDir = -1;

            comboPending = true;
          }

          break;
        case 4:
        case 4096:
          applyMoveForce(0, -1);

          break;
        case 8:
        case 512:
          if ((comboTimer == -1) && (state != 6)) {
            comboTimer = 20;
            comboDir = 1;

            comboPending = true;
          }

          break;
        case 16:
        case 8192:
          applyMoveForce(-1, 0);

          break;
        case 64:
        case 16384:
          applyMoveForce(1, 0);

          break;
        case 256:
        case 32768:
          applyMoveForce(0, 1);

          break;
        // Pound or key code -7 leaves the round.
        case 2048:
        case 131072:
          shakeFlag = 0;

          abortRound();

          break;
        default:
          break;
        }
      }
    } else {
      velocityX = prevVelX;
      velocityY = prevVelY;
    }
    keyPressed = 0;
  }

  /**
   * Effects that play during banners run first; items and the player move only while roundState is
   * -1.
   */
  private static synchronized void tickFrame()
  {
    // While paused the loop does not update, so this mainly catches ticks from the connection
    // callbacks; the round then ends.
    if (paused) {
      abortRound();
    }
    updateCrowd();
    updateRoundAnim();
    updateShake();
    updateDebris();
    updateCooldowns();
    if (roundState != -1) {
      return;
    }
    if (state != 6) {
      updateItems();
    }
    updatePlayer();
  }

  private static void onRoundPacketSent(int messageId)
  {
    stepServerFrame();
  }

  private static void onRoundData(byte[] data) {
    receiveSnapshot(data);
  }

  private static void onRoundLinkClosed(int signal)
  {
    showLinkLost();
  }

  /**
   * Runs on the key callback; the class lock keeps it from interleaving with readInput.
   */
  private static synchronized void keyDownFlag(int keyCode)
  {
    keyDown |= keyCodeToFlag(keyCode);
  }

  /**
   * Clears the released key's bit, or every bit if that key was not held, and makes it the pending
   * keyPressed; a later release before a handler reads it replaces it.
   */
  private static synchronized void keyUpFlag(int keyCode)
  {
    keyDown = ((keyCodeToFlag(keyCode) & keyDown) != 0 ? keyDown & ~keyCodeToFlag(keyCode) : 0);

    keyPressed = keyCodeToFlag(keyCode);
  }

  // one bit per key: digits 0..9 use bits 0..9, then '*', '#', directions and soft keys
  private static int keyCodeToFlag(int keyCode) {
    // The negative codes act as up (-1, 4096), down (-2, 32768), left (-3, 8192), right (-4,
    // 16384) and select (-5, 65536); -6 and -7 are the keys shown on the lower left and lower
    // right buttons. Unknown codes give 0.
    switch (keyCode) {
    case -8:
      return 1048576;
    case -7:
      return 131072;
    case -6:
      return 262144;
    case -5:
      return 65536;
    case -4:
      return 16384;
    case -3:
      return 8192;
    case -2:
      return 32768;
    case -1:
      return 4096;
    case KEY_POUND:
      return 2048;
    case KEY_STAR:
      return 1024;
    case KEY_NUM0:
      return 1;
    case KEY_NUM1:
      return 2;
    case KEY_NUM2:
      return 4;
    case KEY_NUM3:
      return 8;
    case KEY_NUM4:
      return 16;
    case KEY_NUM5:
      return 32;
    case KEY_NUM6:
      return 64;
    case KEY_NUM7:
      return 128;
    case KEY_NUM8:
      return 256;
    case KEY_NUM9:
      return 512;
    default:
      return 0;
    }
  }

  /**
   * Reuses the buffer when it is large enough and reads the stream one byte at a time to its end;
   * an error leaves the buffer holding what was read.
   */
  private static void loadResource(String path, int size)
  {
    if (resourceBuffer == null) {
      resourceBuffer = new byte[size];
    }

    if (size > resourceBuffer.length) {
      resourceBuffer = new byte[size];
    }
    try
    {
      // The leading "/" makes the path absolute within the application's resources.
      InputStream in = "".getClass().getResourceAsStream(path);

      int pos = 0;
      int value;
      while ((value = in.read()) != -1) {
        resourceBuffer[(pos++)] = (byte)value;
      }
      in.close();

      System.gc();
    } catch (Exception e) {
    }
  }

  private static void unloadResource() {
    resourceBuffer = null;
    System.gc();
  }

  /**
   * Copies each slice between neighbouring offsets; the last slice runs to totalLength, so with
   * the tables above entry 0 has 13 bytes and entry 39 has 1027 - 1003 = 24.
   */
  private static byte[][] splitFrames(byte[] source, int[] offsets, int totalLength)
  {
    byte[][] parts = new byte[offsets.length][];

    for (int i = 0; i < offsets.length - 1; ++i) {
      byte[] part = new byte[offsets[(i + 1)] - offsets[i]];

      for (int j = 0; j < part.length; ++j) {
        part[j] = source[(offsets[i] + j)];
      }
      parts[i] = part;
    }

    byte[] lastPart = new byte[totalLength - offsets[(offsets.length - 1)]];

    for (int i = 0; i < lastPart.length; ++i) {
      lastPart[i] = source[(offsets[(offsets.length - 1)] + i)];
    }
    parts[(offsets.length - 1)] = lastPart;

    return parts;
  }

  private static int toUnsigned(byte value) {
    return value & 0xFF;
  }

  private static void setFontParams(AnimatedSprite fontSprite, int spacing, int digitCell, int spaceCell)
  {
    charSpacing = (byte)spacing;
    spaceGlyph = (byte)spaceCell;
    digitBase = (byte)digitCell;

    font = fontSprite;
  }

  /**
   * Draws only the first length cells, which the lobby captions and banners use to type text in.
   * Anchor flags shift the start by the measured width or the font height, and each cell advances
   * by cellLayout[cell * 3 + 2] plus charSpacing.
   */
  private static void drawSpriteText(Graphics g, AnimatedSprite fontSprite, int x, int y, byte[] text, int length, int anchor)
  {
    if ((anchor & Graphics.HCENTER) != 0)
      x -= (measureText(fontSprite, text, length) >> 1);
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= measureText(fontSprite, text, length);
    }
    if ((anchor & Graphics.VCENTER) != 0)
      y -= (fontSprite.frameHeight >> 1);
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= fontSprite.frameHeight;
    }
    int penX = x;
    for (int i = 0; i < length; ++i) {
      fontSprite.cellIndex = text[i];

      if (fontSprite.cellIndex != spaceGlyph) {
        fontSprite.drawCell(g, penX, y);
      }
      penX += fontSprite.cellLayout[(text[i] * 3 + 2)] + charSpacing;
    }
  }

  /**
   * Same as drawSpriteText over the whole array with the current font.
   */
  private static void drawTextAligned(Graphics g, int x, int y, byte[] text, int anchor)
  {
    if ((anchor & Graphics.HCENTER) != 0)
      x -= (measureText(font, text, text.length) >> 1);
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= measureText(font, text, text.length);
    }
    if ((anchor & Graphics.VCENTER) != 0)
      y -= (font.frameHeight >> 1);
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= font.frameHeight;
    }
    int penX = x;
    for (int i = 0; i < text.length; ++i) {
      font.cellIndex = text[i];

      if (font.cellIndex != spaceGlyph) {
        font.drawCell(g, penX, y);
      }
      penX += font.cellLayout[(text[i] * 3 + 2)] + charSpacing;
    }
  }

  /**
   * Left aligned, with no anchor handling.
   */
  private static void drawTextRun(Graphics g, int x, int y, byte[] text)
  {
    int penX = x;
    for (int i = 0; i < text.length; ++i) {
      font.cellIndex = text[i];

      if (font.cellIndex != spaceGlyph) {
        font.drawCell(g, penX, y);
      }
      penX += font.cellLayout[(text[i] * 3 + 2)] + charSpacing;
    }
  }

  /**
   * Draws value as exactly digits cells, zero padded.
   */
  private static void drawNumberAt(Graphics g, int x, int y, int value, int digits, int anchor)
  {
    writeNumberDigits(value, digits);

    drawSpriteText(g, font, x, y, numberBuffer, digits, anchor);
  }

  /**
   * Sums the same advances the draw methods use, so alignment matches what is drawn.
   */
  private static int measureText(AnimatedSprite fontSprite, byte[] text, int length) {
    int width = 0;

    for (int i = 0; i < length; ++i) {
      width += fontSprite.cellLayout[(text[i] * 3 + 2)] + charSpacing;
    }

    return width;
  }

  // draws centred lines, breaking at spaces
  private static void drawWrapText(Graphics g, int x, int y, int width, int lineGap, byte[] text)
  {
    // Each line is scanned until the width is reached, remembering the last space as the break;
    // the line is drawn up to that space and centred by its width without the space. With 6 pixel
    // cells and width 30, "ab cd" draws "ab " 12 wide at x + 9, then "cd" on the next line.
    textX = x;
    textY = y;

    wordEnd = 0;
    lineStart = 0;
    lineCount = 0;

    lineEnd = 0;
    lineBreakWidth = 0;
    runningWidth = 0;

    while (lineStart < text.length) {
      wordEnd = lineStart;

      if (wordEnd >= text.length) {
        return;
      }
      lineEnd = lineStart - 1;
      lineBreakWidth = 0;
      runningWidth = 0;

      while (true) {
        if (wordEnd >= text.length) {
          wordEnd = text.length - 1;
          lineEnd = wordEnd;

          lineBreakWidth = runningWidth;

          break;
        }

        if (text[wordEnd] == spaceGlyph) {
          lineEnd = wordEnd;

          lineBreakWidth = runningWidth;
        }

        runningWidth += font.cellLayout[(text[wordEnd] * 3 + 2)] + charSpacing;
        if (runningWidth >= width) {
          break;
        }
        wordEnd += 1;
      }

      // A run without a space that fills the line breaks before the character that overflowed.
      if (lineEnd < lineStart) {
        lineEnd = Math.max(lineStart, wordEnd - 1);
        lineBreakWidth = lineEnd < wordEnd ? runningWidth - font.cellLayout[(text[wordEnd] * 3 + 2)] - charSpacing : runningWidth;
      }

      textX = x + ((width >> 1) - (lineBreakWidth >> 1));

      for (int i = lineStart; i <= lineEnd; ++i) {
        font.cellIndex = text[i];

        if (font.cellIndex != spaceGlyph) {
          font.drawCellAnchored(g, textX, textY, 0);
        }
        textX += font.cellLayout[(text[i] * 3 + 2)] + charSpacing;
      }

      lineStart = lineEnd + 1;
      textY += font.frameHeight + lineGap;
    }
  }

  // draws left aligned wrapped text clipped to [clipTop, clipTop + clipHeight]; -1 is a line break
  private static int drawBoxedText(Graphics g, int x, int y, int width, int lineGap, byte[] text, int clipTop, int clipHeight)
  {
    // Goes word by word, a word ending at a space or where the line fills; a word that would
    // overflow starts a new line first, unless it holds a line break (-1). Only cells whose line
    // fits within clipTop to clipTop + clipHeight are drawn, yet every line advances y, so the
    // result is the y below the text either way.
    textX = x;
    textY = y;

    wordEnd = 0;
    lineStart = 0;
    lineCount = 0;
    lineWidth = 0;

    while (lineStart < text.length) {
      wordEnd = lineStart;
      hasNewline = false;
      while (true)
      {
        if (wordEnd >= text.length) {
          wordEnd = text.length - 1;

          break;
        }

        if (text[wordEnd] != -1) {
          lineWidth += font.cellLayout[(text[wordEnd] * 3 + 2)] + charSpacing;

          if ((text[wordEnd] == spaceGlyph) || (lineWidth >= width)) {
            break;
          }
        }
        else {
          hasNewline = true;
        }
        wordEnd += 1;
      }

      ++lineCount;

      if ((lineWidth >= width) && (!hasNewline)) {
        textY += font.frameHeight + lineGap;
        textX = x;
        lineWidth = 0;
      }

      for (int i = lineStart; i <= wordEnd; ++i) {
        if (text[i] != -1) {
          font.cellIndex = text[i];

          if ((font.cellIndex != spaceGlyph) && (textY >= clipTop) && (textY + font.frameHeight <= clipTop + clipHeight))
          {
            font.drawCellAnchored(g, textX, textY, 0);
          }
          textX += font.cellLayout[(text[i] * 3 + 2)] + charSpacing;
        } else {
          textY += font.frameHeight + lineGap;
          textX = x;
          lineWidth = 0;
        }
      }

      lineWidth = textX - x;

      lineStart += wordEnd - lineStart + 1;
    }

    return textY + font.frameHeight + lineGap;
  }

  /**
   * Little-endian: bytes 2, 1, 0, 0 read as 258.
   */
  private static int readInt(byte[] data, int offset)
  {
    return (data[(offset + 0)] & 0xFF) + ((data[(offset + 1)] & 0xFF) << 8) + ((data[(offset + 2)] & 0xFF) << 16) + ((data[(offset + 3)] & 0xFF) << 24);
  }

  /**
   * Inverse of readInt.
   */
  private static void writeInt(byte[] data, int offset, int value)
  {
    data[(offset + 3)] = (byte)(value >>> 24 & 0xFF);
    data[(offset + 2)] = (byte)(value >>> 16 & 0xFF);
    data[(offset + 1)] = (byte)(value >>> 8 & 0xFF);

    data[(offset + 0)] = (byte)(value >>> 0 & 0xFF);
  }

  // fills numberBuffer right aligned with the digit cells of value
  private static int writeNumberDigits(int value, int digits)
  {
    // Every slot starts as the 0 digit, so shorter values are zero padded: 42 with 3 digits gives
    // the cells for 0, 4 and 2. A negative value puts minusGlyph in slot 0.
    int negative = 0;

    if (value < 0) {
      negative = 1;
      value = -value;
    }

    for (int i = 0; i < numberBuffer.length; ++i) {
      numberBuffer[i] = digitBase;
    }
    if (value / 10 == 0) {
      if (negative != 0) {
        numberBuffer[0] = minusGlyph;
      }
      numberBuffer[(digits - 1)] = (byte)(digitBase + value);
      return digits;
    }
    int pos = digits - 1;
    for (; value / 10 != 0; value /= 10) {
      numberBuffer[pos] = (byte)(value % 10 + digitBase);
      --pos;
    }
    numberBuffer[pos] = (byte)(value % 10 + digitBase);

    if (negative != 0) {
      numberBuffer[0] = minusGlyph;
    }
    return digits;
  }

  /**
   * Starts a counted read of the resource; loadAssets stops once imageCount + spriteCount entries
   * are in.
   */
  private static void openResource(String path, int imageCount, int spriteCount)
  {
    dataStream = new DataInputStream("".getClass().getResourceAsStream(path));

    loadedImages = 0;
    loadedSprites = 0;

    expectedImages = imageCount;
    expectedSprites = spriteCount;
  }

  private static void closeResource()
  {
    try
    {
      dataStream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Little-endian like readInt, read from dataStream.
   */
  private static final int readStreamInt() throws Exception {
    return (dataStream.readByte() & 0xFF) + ((dataStream.readByte() & 0xFF) << 8) + ((dataStream.readByte() & 0xFF) << 16) + ((dataStream.readByte() & 0xFF) << 24);
  }

  // loads up to count entries; returns false once every image and sprite is loaded
  private static boolean loadAssets(Image[] imageSlots, AnimatedSprite[] spriteSlots, int count)
  {
    // Entry layout: a skipped byte, an int layout length (when above 0, a type byte and layout
    // length - 1 unsigned bytes follow), a frame count byte, then that many sized images for a
    // multi image sprite or one sized image, and a closing byte. With a layout the single image
    // becomes a sheet sprite, without one a plain image.
    for (int i = 0; i < count; ++i) {
      if (loadedImages + loadedSprites >= expectedImages + expectedSprites) {
        return false;
      }
      try
      {
        byte layoutType = -1;
        int[] layout = null;
        byte[] buffer = null;

        dataStream.readByte();

        int layoutLength;
        if ((layoutLength = readStreamInt()) > 0) {
          layoutType = dataStream.readByte();
          layoutLength--;
          layout = new int[layoutLength];

          for (int j = 0; j < layoutLength; ++j)
            layout[j] = toUnsigned(dataStream.readByte());
          spriteSlots[loadedSprites] = new AnimatedSprite();

          spriteSlots[loadedSprites].sequenceMode = 1;
        }

        byte frameCount;
        if ((frameCount = dataStream.readByte()) > 0) {
          if (spriteSlots[loadedSprites] == null) {
            spriteSlots[loadedSprites] = new AnimatedSprite();
          }
          spriteSlots[loadedSprites].images = new Image[frameCount];
          for (int j = 0; j < frameCount; ++j) {
            int size = readStreamInt();
            if ((buffer == null) || (buffer.length < size)) {
              buffer = new byte[size];
            }
            dataStream.readFully(buffer, 0, size);

            spriteSlots[loadedSprites].images[j] = Image.createImage(buffer, 0, size);

            spriteSlots[loadedSprites].setImages(spriteSlots[loadedSprites].images);
          }

          spriteSlots[loadedSprites].sequenceMode = 0;

          loadedSprites += 1;
        }
        else {
          int size;
          byte[] imageData = new byte[size = readStreamInt()];

          dataStream.readFully(imageData, 0, size);

          Image loadedImage = Image.createImage(imageData, 0, size);

          if (layoutLength > 0) {
            spriteSlots[loadedSprites].setImage(loadedImage);

            spriteSlots[loadedSprites].setLayout(layout, layoutLength, layoutType);

            loadedSprites += 1;
          } else {
            imageSlots[loadedImages] = loadedImage;

            loadedImages += 1;
          }
        }

        dataStream.readByte();

        System.gc();
      }
      catch (Exception e)
      {
      }
    }
    // true means entries may remain, so the caller loads again next frame.
    return true;
  }

  /**
   * State -2 and unknown states draw nothing.
   */
  private static void dispatchRender(Graphics g)
  {
    switch (state)
    {
    case -2:
      return;
    case -1:
      drawSplash(g);

      return;
    case 1:
      drawMainScreen(g);

      return;
    case 6:
    case 7:
    case 13:
      renderScene(g);

      break;
    default:
      break;
    }
  }

  private static void dispatchUpdate() {
    switch (state)
    {
    case -2:
      return;
    case -1:
      updateSplash();

      return;
    case 1:
      updateMainScreen();

      return;
    case 6:
    case 7:
    case 13:
      tickRound();

      break;
    default:
      break;
    }
  }

  /**
   * Each part has its own try, so a failure while clearing sprites does not keep the connection
   * from closing.
   */
  public static void releaseResources() {
    try {
      for (int i = 0; i < sprites.length; ++i) {
        sprites[i].reset();
        sprites[i] = null;
      }
      for (int i = 0; i < image.length; ++i) {
        image[i] = null;
      }
    } catch (Exception e) {
    }
    try {
      connection.disconnect(-1);

      connection = null;
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * The three connection events route alike: state 7 goes to the round, state 6 ignores them, and
   * anything else goes to the lobby handlers.
   */
  public final void onPacketSent(int messageId)
  {
    if (state == 7)
    {
      onRoundPacketSent(messageId);
      return;
    }
    if (state == 6)
    {
      return;
    }
    handlePacketSent(messageId);
  }

  public final void onNetworkData(byte[] data)
  {
    if (state == 7)
    {
      onRoundData(data);
      return;
    }
    if (state == 6)
    {
      return;
    }
    handleLobbyData(data);
  }

  public final void onNetworkSignal(int signal)
  {
    if (state == 7)
    {
      onRoundLinkClosed(signal);
      return;
    }
    if (state == 6)
    {
      return;
    }
    handleLinkClosed();
  }

  public final void onConnected(String deviceName) {
    setPeerName(deviceName);
  }

  public final void onWaitingForClient()
  {
    waitingForClient = true;
  }

  public final void onSearchCompleted(int status, String[] names, String[] urls)
  {
    setGameList(status, names, urls);
  }

  /**
   * Only the progress value is kept; names and URLs arrive together in onSearchCompleted.
   */
  public final void onServiceFound(int progress, String name, String url) {
    setProgressTarget(progress);
  }
}
