package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the rounds rest on, called in the real GameScreen (loaded by MicroEmulator) while its
 * loop is paused, so that nothing else moves between the calls.
 */
public class GameRulesTest {
  static Phone phone;
  static int left, top;

  @BeforeClass
  public static void startRound() throws Exception {
    phone = GameJobsTest.atMenu();
    phone.press(Phone.FIRE);
    phone.waitFor("submenu", () -> phone.i("screenMode") == 1);
    phone.press(Phone.FIRE);
    GameJobsTest.waitPlaying(phone);
    phone.set("paused", true);
    Thread.sleep(100);
    int[][] sizes = (int[][]) phone.get("res2imgX");
    left = sizes[3][0];
    top = sizes[1][1];
  }

  @Before
  public void freshRound() throws Exception {
    phone.set("state", 6);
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
    assertCursor(1, 0);                                 // effect 3 turns forward two, 3 wraps to 0
  }

  @Test
  public void clearingTheLogLevelsUpAndAWrongBoxDropsToLevelZero() throws Exception {
    phone.set("actionBase", 2);
    phone.set("lives", 9);
    log(4, 0);
    phone.call("handleRoundKey6", 4);
    assertEquals(1, phone.i("roundState"));
    phone.call("completeRoundAction");
    assertEquals(3, phone.i("actionBase"));
    assertEquals(9, phone.i("actionCount"));
    assertEquals(9, phone.i("actionIndex"));
    assertEquals(30, phone.i("lives"));
    assertEquals(-1, phone.i("roundState"));

    int[][] log = (int[][]) phone.get("actionLog");
    phone.call("handleRoundKey6", log[8][0] == 5 ? 4 : 5);
    assertEquals(2, phone.i("roundState"));
    phone.call("completeRoundAction");
    assertEquals(0, phone.i("actionBase"));
    assertEquals(6, phone.i("actionCount"));
  }

  @Test
  public void runningOutOfTimeDropsToLevelZeroAndHighLevelsGiveTimeBack() throws Exception {
    phone.set("lives", 1);
    phone.set("hitTime", System.currentTimeMillis() - 1500);
    phone.call("updateScoreTimer");
    assertEquals(0, phone.i("lives"));
    assertEquals(2, phone.i("roundState"));

    phone.set("actionBase", 13);
    phone.set("lives", 5);
    log(5, 0, 5, 0);
    phone.call("popAction", 5);
    assertEquals(6, phone.i("lives"));
  }

  @Test
  public void theBallBouncesOffAWallAtHalfSpeed() throws Exception {
    cursor(1, 3);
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
    phone.set("playerY", (top + 1) * 100);
    phone.set("velocityY", -100);
    phone.call("updatePlayer");
    assertEquals(1, phone.i("hitCountA"));
    assertEquals(3, phone.i("roundState"));
    phone.set("roundState", -1);
    phone.set("velocityY", 0);
    phone.call("updatePlayer");
    assertEquals(1, phone.i("hitCountA"));
  }

  @Test
  public void itemsAreTakenOnceSettledAndTheirEffectsUndo() throws Exception {
    phone.set("state", 13);
    int[][] items = (int[][]) phone.get("enemies");
    items[0] = new int[] { 5, phone.i("playerX") / 100 + 3, phone.i("playerY") / 100 + 3, 40 };
    phone.set("enemyCount", 1);
    assertEquals(-1, phone.call("checkEnemyHit"));
    items[0][3] = 31;
    phone.call("updatePlayer");
    assertEquals(0, phone.i("enemyCount"));
    assertEquals(2, phone.i("holdKind"));               // slower ball, label frameData[2]
    assertEquals(21, phone.i("speed"));
    phone.call("triggerAction", -1);
    phone.call("triggerAction", 4);
    assertEquals(1, phone.i("holdKind"));
    assertEquals(40, phone.i("speed"));
    phone.set("holdTimer", 99);
    phone.call("updateEnemies");
    assertEquals(-1, phone.i("holdKind"));
    assertEquals(25, phone.i("speed"));

    phone.call("triggerAction", 7);                     // reversed keys
    phone.set("velocityY", 0);
    phone.call("applyMoveForce", 0, -1);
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
    assertCursor(2, 0);
    assertEquals(-1, phone.i("comboTimer"));
  }

  @Test
  public void textIsEncodedAsFontCells() throws Exception {
    byte[] cells = (byte[]) phone.call("encodeText", (Object) "Az 09-?.".getBytes());
    assertArrayEquals(new byte[] { 58, 57, 84, 22, 31, 17, 19, 0 }, cells);
  }
}
