/*
 * Drives the SRC.mid MIDlet through Phone one user action at a time: moving through the menu, both
 * kinds of round, the help, about and quit screens, pausing, and loading an image record. Each
 * action is a key press followed by waitFor on GameScreen's public static fields, because the game
 * thread changes them asynchronously. atMenu, open and play chain these steps, so each case starts
 * from a known screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing a user does on one phone, through the real MIDlet in MicroEmulator. */
public class GameJobsTest {
  /** Starts the game and waits for the menu to finish fading in. */
  static Phone atMenu() throws Exception {
    Phone phone = Phone.start();
    phone.waitFor("menu", () -> phone.i("state") == 1 && phone.i("screenMode") == 1);
    return phone;
  }

  /** Picks a main menu row: moves down from row 0 and confirms; waits for the fade to end. */
  static void open(Phone phone, int row, int screen) throws Exception {
    // Rows count from 0 at the top: open(phone, 2, 5) presses DOWN twice to reach the help row,
    // then waits for screen mode 5.
    for (int i = 0; i < row; i++) phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitFor("screen " + screen, () -> phone.i("screenMode") == screen);
  }

  /** Starts a round from the Play submenu: row 0 the challenge, row 1 against the computer. */
  static Phone play(int row) throws Exception {
    Phone phone = atMenu();
    // FIRE on row 0 opens the Play submenu, and this waits for its fade to end before a row is
    // chosen.
    phone.press(Phone.FIRE);
    phone.waitFor("submenu", () -> phone.i("screenMode") == 1);
    if (row == 1) phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    return phone;
  }

  static void waitPlaying(Phone phone) throws Exception {
    phone.waitFor("round intro to end", () -> phone.i("roundState") == -1);
  }

  @Test
  public void startAndLoad() throws Exception {
    Phone phone = Phone.start();
    // Right after start the state is -1; state 1 comes once loading has finished.
    assertEquals(-1, phone.i("state"));
    phone.waitFor("menu", () -> phone.i("state") == 1);
    Object[] sprites = (Object[]) phone.get("sprites");
    for (int i = 0; i < sprites.length; i++) assertNotNull("sprite " + i, sprites[i]);
    Object[] images = (Object[]) phone.get("image");
    for (int i = 1; i < images.length; i++) assertNotNull("image " + i, images[i]);
    byte[][] texts = (byte[][]) phone.get("frameData");
    int[] sizes = (int[]) phone.get("sourceSizes");
    assertEquals(40, texts.length);
    // Each of the 40 text entries must be as long as its recorded source size.
    for (int i = 0; i < texts.length; i++) assertEquals("text " + i, sizes[i], texts[i].length);
    phone.waitFor("menu faded in", () -> phone.i("screenMode") == 1);

    // A resource stream may hand over fewer bytes a read than asked: an image is still read whole.
    ByteArrayOutputStream png = new ByteArrayOutputStream(), record = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
    DataOutputStream out = new DataOutputStream(record);
    out.write(new byte[6]);                             // lead byte, layout length 0, no frame list
    // writeInt is big-endian, so reversing the bytes first stores the PNG length least significant
    // byte first.
    out.writeInt(Integer.reverseBytes(png.size()));
    png.writeTo(out);
    out.write(0);
    phone.call("openResource", "/r", 1, 0);
    phone.set("dataStream", new DataInputStream(new SppBluetoothConnectionTest.Trickle(record.toByteArray())));
    // The array is built from the image table's own component type, so loadAssets accepts it as
    // its first argument.
    Object[] loaded = (Object[]) Array.newInstance(images.getClass().getComponentType(), 1);
    phone.call("loadAssets", loaded, sprites, 1);
    assertNotNull(loaded[0]);
  }

  @Test
  public void menu() throws Exception {
    Phone phone = atMenu();
    phone.press(Phone.UP);
    // UP from row 0 wraps to the last of five rows, and DOWN wraps back to row 0.
    assertEquals(4, phone.i("selectedIndex"));
    phone.press(Phone.DOWN);
    assertEquals(0, phone.i("selectedIndex"));
    phone.press(Phone.FIRE);
    assertTrue((Boolean) phone.get("inSubLayout"));
    // The submenu layout is chosen at once, while screenMode returns to 1 only when the fade-in
    // ends.
    assertSame(((Object[]) phone.get("layouts"))[1], phone.get("currentLayout"));
    phone.waitFor("submenu", () -> phone.i("screenMode") == 1);
    phone.press(Phone.SOFT_RIGHT);
    assertFalse((Boolean) phone.get("inSubLayout"));
    assertSame(((Object[]) phone.get("layouts"))[0], phone.get("currentLayout"));
    assertEquals(0, phone.i("screenMode"));
    phone.waitFor("top menu faded in", () -> phone.i("screenMode") == 1);
  }

  @Test
  public void challengeRound() throws Exception {
    Phone phone = play(0);
    assertEquals(6, phone.i("state"));
    assertEquals(6, phone.i("actionCount"));
    waitPlaying(phone);
    // The newest action names the target box (5, top) or the own box (4, bottom).
    int side = ((int[][]) phone.get("actionLog"))[5][0];
    // Moving toward the named box and hitting it pops that action, which leaves five in the log.
    phone.press(side == 5 ? Phone.UP : Phone.DOWN);
    phone.waitFor("the newest action popped", () -> phone.i("actionIndex") == 5);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(1, phone.i("state"));
  }

  /** A Random that always answers 1: no computer combos, no items, sideways pushes one way. */
  static final class Fixed extends Random {
    public int nextInt() {
      return 1;
    }
  }

  @Test
  public void roundAgainstTheComputer() throws Exception {
    Phone phone = play(1);
    assertEquals(13, phone.i("state"));
    // Both random sources are replaced before the intro ends, so the computer's moves are fixed
    // from the first played frame.
    phone.set("aiRandom", new Fixed());
    phone.set("random", new Fixed());
    waitPlaying(phone);
    phone.press('1');
    assertTrue((Boolean) phone.get("comboPending"));
    assertEquals(-1, phone.i("comboDir"));
    // The computer pushes the ball into the player's own box (and the player helps it along): the
    // computer's point, with round state 4.
    for (int i = 0; i < 50 && phone.i("roundState") == -1; i++) phone.press(Phone.DOWN);
    assertEquals(4, phone.i("roundState"));
    assertEquals(1, phone.i("hitCountB"));
    assertEquals(0, phone.i("hitCountA"));
    assertTrue((Long) phone.get("aiTime") > 0);
    waitPlaying(phone);
    phone.press(Phone.SOFT_RIGHT);
    assertEquals(1, phone.i("state"));
  }

  @Test
  public void help() throws Exception {
    Phone phone = atMenu();
    open(phone, 2, 5);
    phone.waitFor("help text measured", () -> phone.i("helpScrollMax") > 0);
    // Each press moves the target by helpScrollMax / 9: with a maximum of 900, two DOWN presses
    // set it to 200.
    int step = phone.i("helpScrollMax") / 9;
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    assertEquals(2 * step, phone.i("helpScrollTarget"));
    // helpScroll follows helpScrollTarget over several frames, so this waits until it has passed
    // the first step.
    phone.waitFor("text scrolled", () -> phone.i("helpScroll") > step);
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    // Three UP presses from two steps down clamp the target at 0 rather than going to -step.
    assertEquals(0, phone.i("helpScrollTarget"));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("menu", () -> phone.i("screenMode") == 1);
  }

  static short[][] particles(Phone phone) throws Exception {
    short[][] now = (short[][]) phone.get("particles");
    short[][] copy = new short[now.length][];
    // Rows are cloned so that a snapshot keeps its values while the game writes to the live
    // arrays; comparing the live arrays with themselves could never show a difference.
    for (int i = 0; i < now.length; i++) copy[i] = now[i].clone();
    return copy;
  }

  @Test
  public void about() throws Exception {
    Phone phone = atMenu();
    open(phone, 3, 6);
    short[][] before = particles(phone);
    phone.waitFor("smoke moving", () -> !java.util.Arrays.deepEquals(before, particles(phone)));
    assertNotNull(phone.get("offscreenImage"));
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("menu", () -> phone.i("screenMode") == 1);
  }

  @Test
  public void quit() throws Exception {
    Phone phone = atMenu();
    open(phone, 4, 11);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("menu", () -> phone.i("screenMode") == 1);
    // The selection stays on the quit row after cancelling, so FIRE alone reopens the question.
    phone.press(Phone.FIRE);
    phone.waitFor("quit question", () -> phone.i("screenMode") == 11);
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    assertEquals(-2, phone.i("state"));
    assertNull(phone.midlet.getClass().getField("engine").get(null));
  }

  @Test
  public void pauseAndResume() throws Exception {
    Phone phone = atMenu();
    open(phone, 3, 6);
    phone.access().pauseApp();
    // The 100 ms lets a frame already under way finish before the snapshot, so the 300 ms
    // comparison sees only what runs while paused.
    Thread.sleep(100);
    short[][] paused = particles(phone);
    Thread.sleep(300);
    assertTrue(java.util.Arrays.deepEquals(paused, particles(phone)));
    phone.access().startApp();
    Thread.sleep(300);
    short[][] resumed = particles(phone);
    phone.waitFor("smoke moving again", () -> !java.util.Arrays.deepEquals(resumed, particles(phone)));
  }
}
