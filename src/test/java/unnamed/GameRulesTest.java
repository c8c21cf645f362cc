/*
 * Checks GameScreen's round rules by calling its static methods through Phone.call while the loop
 * is paused in a challenge round, so no frame runs between setup and check. freshRound resets a
 * challenge round before each case. log and cursor write the action log and the two box cursors
 * directly, and packet and link build the network input and the connection for the snapshot cases.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the rounds rest on, called in the real GameScreen (loaded by MicroEmulator) while its
 * loop is paused, so that nothing else moves between the calls.
 */
public class GameRulesTest {
  static Phone phone;
  /**
   * These sizes are read once from imageSizes; the wall and box cases multiply them by 100 to set
   * playerX and playerY, since positions are kept at that scale.
   */
  static int left, top;

  @BeforeClass
  public static void startRound() throws Exception {
    phone = GameJobsTest.play(0);
    GameJobsTest.waitPlaying(phone);
    phone.set("paused", true);
    Thread.sleep(100);
    int[][] sizes = (int[][]) phone.get("imageSizes");
    left = sizes[3][0];
    top = sizes[1][1];
  }

  @Before
  public void freshRound() throws Exception {
    phone.set("state", 6);
    // Every case starts from state 6 with the round reset by startRoundState, and then roundState
    // -1, the state the intro ends in.
    phone.call("startRoundState", 6);
    phone.set("roundState", -1);
  }

  void log(int... sidesAndEffects) throws Exception {
    int[][] log = (int[][]) phone.get("actionLog");
    for (int i = 0; i < sidesAndEffects.length / 2; i++) {
      log[i][0] = sidesAndEffects[2 * i];
      log[i][1] = sidesAndEffects[2 * i + 1];
    }
    phone.set("actionIndex", sidesAndEffects.length / 2);
  }

  void cursor(int x, int y) throws Exception {
    phone.set("cursorX", x);
    phone.set("cursorY", y);
  }

  void assertCursor(int x, int y) throws Exception {
    assertEquals("target side", x, phone.i("cursorX"));
    assertEquals("own side", y, phone.i("cursorY"));
  }

  @Test
  public void challengePopsOnlyTheNewestActionAndItsEffectTurnsTheBoxes() throws Exception {
    cursor(0, 3);
    log(5, 0, 4, 2, 5, 1);
    // popAction returns 1 when the side differs from the newest entry (nothing is popped and
    // actionIndex stays 3), -1 when it pops and actions remain, and 0 when it pops the last one.
    assertEquals(1, phone.call("popAction", 4));
    assertEquals(3, phone.i("actionIndex"));
    assertEquals(-1, phone.call("popAction", 5));
    assertCursor(3, 2);                                 // effect 1 turns back one, 0 wraps to 3
    assertEquals(-1, phone.call("popAction", 4));
    assertCursor(3, 2);                                 // no turn with one action left
    assertEquals(0, phone.call("popAction", 5));
    cursor(3, 2);
    log(5, 0, 5, 0, 5, 3);
    phone.call("popAction", 5);
    // With four positions, 3 + 2 = 5 wraps to 1 and 2 + 2 = 4 wraps to 0.
    assertCursor(1, 0);                                 // effect 3 turns forward two, 3 wraps to 0
  }

  @Test
  public void clearingTheLogLevelsUpAndAWrongBoxDropsToLevelZero() throws Exception {
    phone.set("waveLevel", 2);
    phone.set("secondsLeft", 9);
    log(4, 0);
    phone.call("handleChallengeHit", 4);
    // A right hit sets roundState 1; completeRoundAction then raises the level by one and deals a
    // new log.
    assertEquals(1, phone.i("roundState"));
    phone.call("completeRoundAction");
    assertEquals(3, phone.i("waveLevel"));
    // At level 3 the log holds 9 actions and the clock restarts at 30 seconds; level 0 holds 6.
    assertEquals(9, phone.i("actionCount"));
    assertEquals(9, phone.i("actionIndex"));
    assertEquals(30, phone.i("secondsLeft"));
    assertEquals(-1, phone.i("roundState"));

    int[][] log = (int[][]) phone.get("actionLog");
    // log[8] is the newest of the nine, so hitting the other box is a wrong hit, which gives
    // roundState 2.
    phone.call("handleChallengeHit", log[8][0] == 5 ? 4 : 5);
    assertEquals(2, phone.i("roundState"));
    phone.call("completeRoundAction");
    assertEquals(0, phone.i("waveLevel"));
    assertEquals(6, phone.i("actionCount"));
  }

  @Test
  public void runningOutOfTimeDropsToLevelZeroAndHighLevelsGiveTimeBack() throws Exception {
    phone.set("secondsLeft", 1);
    // With lastSecondTime 1.5 s back one second is due; it takes the last second, giving the same
    // roundState 2 as a wrong box.
    phone.set("lastSecondTime", System.currentTimeMillis() - 1500);
    phone.call("updateTimeLeft");
    assertEquals(0, phone.i("secondsLeft"));
    assertEquals(2, phone.i("roundState"));

    phone.set("waveLevel", 13);
    phone.set("secondsLeft", 5);
    log(5, 0, 5, 0);
    phone.call("popAction", 5);
    // At level 13 each popped action adds one second, so 5 becomes 6.
    assertEquals(6, phone.i("secondsLeft"));
  }

  @Test
  public void theBallBouncesOffAWallAtHalfSpeed() throws Exception {
    cursor(1, 3);
    // One pixel from the left limit at -500, the ball would cross it; it is put back on left * 100
    // and bounces at 500 / 2 = 250.
    phone.set("playerX", (left + 1) * 100);
    phone.set("velocityX", -500);
    phone.call("updatePlayer");
    assertEquals(left * 100, phone.i("playerX"));
    assertEquals(250, phone.i("velocityX"));
    assertEquals(10, phone.i("shakeMagnitude"));
  }

  @Test
  public void aBoxCountsOncePerContact() throws Exception {
    phone.set("state", 13);
    cursor(1, 3);
    // One pixel below the top limit and moving up, the ball touches the top box: player A's hit,
    // roundState 3.
    phone.set("playerY", (top + 1) * 100);
    phone.set("velocityY", -100);
    phone.call("updatePlayer");
    assertEquals(1, phone.i("hitCountA"));
    assertEquals(3, phone.i("roundState"));
    phone.set("roundState", -1);
    phone.set("velocityY", 0);
    // Still touching with no speed, the same contact adds no second hit.
    phone.call("updatePlayer");
    assertEquals(1, phone.i("hitCountA"));
  }

  @Test
  public void itemsAreTakenOnceSettledAndTheirEffectsUndo() throws Exception {
    phone.set("state", 13);
    int[][] items = (int[][]) phone.get("items");
    // The item sits three pixels right of and below the ball; its last field of 40 keeps
    // checkItemHit at -1 until that field drops to 31.
    items[0] = new int[] { 5, phone.i("playerX") / 100 + 3, phone.i("playerY") / 100 + 3, 40 };
    phone.set("itemCount", 1);
    assertEquals(-1, phone.call("checkItemHit"));
    items[0][3] = 31;
    phone.call("updatePlayer");
    assertEquals(0, phone.i("itemCount"));
    assertEquals(2, phone.i("effectKind"));               // slower ball, label frameData[2]
    assertEquals(21, phone.i("speed"));
    phone.call("triggerEffect", -1);
    phone.call("triggerEffect", 4);
    assertEquals(1, phone.i("effectKind"));
    assertEquals(40, phone.i("speed"));
    phone.set("effectTimer", 99);
    // With effectTimer at 99 the effect runs out in this update, and speed returns to the base of
    // 25.
    phone.call("updateItems");
    assertEquals(-1, phone.i("effectKind"));
    assertEquals(25, phone.i("speed"));

    phone.call("triggerEffect", 7);                     // reversed keys
    phone.set("velocityY", 0);
    phone.call("applyMoveForce", 0, -1);
    // With keys reversed, the up force of -1 becomes +25, the base speed.
    assertEquals(25, phone.i("velocityY"));
  }

  @Test
  public void combosTurnTheBoxesAfterTwentyTicksButNotInTheChallenge() throws Exception {
    cursor(1, 3);
    phone.set("keyPressed", 8);                         // '3'
    phone.call("readInput");
    assertEquals(-1, phone.i("comboTimer"));
    phone.set("state", 13);
    phone.set("keyPressed", 8);
    phone.call("readInput");
    assertEquals(20, phone.i("comboTimer"));
    for (int i = 0; i < 19; i++) phone.call("updateCooldowns");
    assertCursor(1, 3);
    phone.call("updateCooldowns");
    // The twentieth tick turns both cursors forward one, 3 wrapping to 0, and clears the timer.
    assertCursor(2, 0);
    assertEquals(-1, phone.i("comboTimer"));
  }

  @Test
  public void textIsEncodedAsFontCells() throws Exception {
    byte[] cells = (byte[]) phone.call("encodeText", (Object) "Az 09-?.".getBytes());
    assertArrayEquals(new byte[] { 58, 57, 84, 22, 31, 17, 19, 0 }, cells);
  }

  @Test(timeout = 10000)
  public void aRunWithoutSpacesWiderThanTheLineBreaksInsideTheRun() throws Exception {
    byte[] name = new byte[40];
    Arrays.fill(name, (byte) 58);
    // Called without the class lock, so that a wrap that never ends fails only this test.
    for (Method m : phone.game.getDeclaredMethods()) {
      if (m.getName().equals("drawWrapText")) {
        m.setAccessible(true);
        // lineStart at 40 after the call shows the wrap reached the end of the run.
        m.invoke(null, Image.createImage(176, 208).getGraphics(), 0, 0, 60, 0, name);
      }
    }
    assertEquals(40, phone.i("lineStart"));
  }

  static byte[] packet(int... ints) {
    byte[] data = new byte[128];
    for (int i = 0; i < ints.length; i++)
      for (int b = 0; b < 4; b++) data[4 * i + b] = (byte) (ints[i] >> (8 * b));
    return data;
  }

  /** A link of the MIDlet's own class; what receiveSnapshot answers stays in its send queue. */
  Object link(boolean serverMode) throws Exception {
    // The class is loaded through the game's class loader so that the object matches the type of
    // GameScreen's connection field; a copy loaded by the test's loader would be a different type.
    Class<?> type = phone.game.getClassLoader().loadClass("unnamed.SppBluetoothConnection");
    Object link = type.getConstructor(String.class).newInstance("12121212121212121212121212121212");
    type.getField("serverMode").setBoolean(link, serverMode);
    phone.set("connection", link);
    return link;
  }

  @Test
  public void theHostAppliesTheJoinersInputAndAnswersWithItsState() throws Exception {
    Object link = link(true);
    cursor(1, 3);
    phone.set("lastSentX", 1);
    phone.set("lastSentY", 3);
    phone.set("velocityX", 100);
    phone.call("receiveSnapshot", (Object) packet(0, 50, -20, 2, 0));
    assertEquals(150, phone.i("velocityX"));
    assertEquals(-20, phone.i("velocityY"));
    assertCursor(2, 0);                                 // unchanged here since the sync: theirs
    assertEquals(0, SppBluetoothConnectionTest.field(link, "queueIndex", null));
    byte[] answer = java.util.Arrays.copyOfRange(((byte[][]) SppBluetoothConnectionTest.field(link, "sendQueue", null))[0], 4, 28);
    // The answer starts at byte 4 of the queued packet as six ints: 20, 1, the velocities 150 and
    // -20, and the cursors 2 and 0.
    assertArrayEquals(java.util.Arrays.copyOf(packet(20, 1, 150, -20, 2, 0), 24), answer);

    cursor(0, 2);                                       // turned here, not there: ours stay
    phone.call("receiveSnapshot", (Object) packet(0, 0, 0, 1, 3));
    assertCursor(0, 2);
  }

  @Test
  public void theJoinerTakesTheHostsStateAndRunsOneFrame() throws Exception {
    link(false);
    phone.set("sendPending", false);
    // Holding the class lock keeps the game thread out while the loop is briefly unpaused.
    synchronized (phone.game) {
      phone.set("paused", false);                       // tickFrame would end a paused round
      phone.call("receiveSnapshot", (Object) packet(1, 300, 0, 3, 1));
      assertEquals(300, phone.i("velocityX"));
      assertEquals(8800 + 3000, phone.i("playerX"));
      assertCursor(3, 1);
      assertTrue((Boolean) phone.get("sendPending"));
      phone.set("paused", true);
    }
  }

  @Test
  public void theSearchProgressBarStaysInsideItsFrame() throws Exception {
    javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 208);
    javax.microedition.lcdui.Graphics g = screen.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    phone.set("subPhase", 4);
    phone.set("progressShown", 100);
    phone.set("progressTarget", 100);
    phone.call("drawProgress", g);
    int width = phone.i("barWidth");
    int x = 176 - width >> 1;
    int y = (208 - (65 + 6) >> 1) + 15;                 // 6: the height of sprites[28]
    assertEquals(0x333333, AnimatedSpriteTest.pixel(screen, x + width - 2, y));
    // Two pixels inside the right end show the bar's grey and two pixels outside stay black, so a
    // full bar ends within its frame.
    assertEquals(0, AnimatedSpriteTest.pixel(screen, x + width + 2, y));
  }
}
