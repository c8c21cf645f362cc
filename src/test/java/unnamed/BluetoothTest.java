package unnamed;

import static org.junit.Assert.*;

import javax.bluetooth.LocalDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hosting, finding and joining, the networked round and pausing in it, between two phones: this JVM
 * and a child JVM, both on one BlueCove emulator server on loopback.
 */
public class BluetoothTest {
  static final int UP = Phone.UP, DOWN = Phone.DOWN, FIRE = Phone.FIRE;
  static Process server;
  static RemotePhone other;

  @BeforeClass
  public static void radio() throws Exception {
    int port = RemotePhone.freePort();
    server = RemotePhone.startServer(port);
    RemotePhone.useServer(port);
    other = new RemotePhone(port);
  }

  @AfterClass
  public static void stop() {
    if (other != null) other.close();
    if (server != null) server.destroy();
  }

  /** Both phones at their menus, this one with the Bluetooth submenu open. */
  static Phone bothAtMenu() throws Exception {
    other.send("start");
    Phone phone = GameJobsTest.atMenu();
    phone.press(DOWN);
    phone.press(FIRE);
    phone.waitFor("Bluetooth submenu", () -> phone.i("screenMode") == 1);
    other.press(DOWN, FIRE);
    other.send("wait screenMode 1");
    return phone;
  }

  static void hostHere(Phone phone) throws Exception {
    phone.press(FIRE);
    phone.waitFor("waiting for a phone", () -> phone.i("screenMode") == 3 && phone.i("subPhase") == 2);
  }

  /** The second phone searches (its join row selected), finds this one and connects. */
  static void joinThere() throws Exception {
    other.press(FIRE);
    other.send("wait screenMode 10");
    assertEquals("[" + LocalDevice.getLocalDevice().getFriendlyName() + "]", other.send("get gameNames"));
    other.press(FIRE);
  }

  /** Hosts here; the second phone finds this one and connects: the confirm screen shows. */
  static Phone hostAndJoin() throws Exception {
    Phone phone = bothAtMenu();
    hostHere(phone);
    other.press(DOWN);
    joinThere();
    phone.waitFor("confirm screen", () -> phone.i("screenMode") == 8);
    return phone;
  }

  static void confirm(Phone phone) throws Exception {
    phone.press(Phone.SOFT_LEFT);
    phone.waitFor("networked round", () -> phone.i("state") == 7);
    other.send("wait state 7");
  }

  /** Both phones play a networked round, past its intro. */
  static Phone networkedRound() throws Exception {
    Phone phone = hostAndJoin();
    confirm(phone);
    phone.waitFor("round intro to end", () -> phone.i("roundState") == -1);
    other.send("wait roundState -1");
    return phone;
  }

  @Test
  public void hostAGame() throws Exception {
    Phone phone = hostAndJoin();
    String joiner = (String) phone.get("peerName");
    assertNotNull(joiner);
    assertNotEquals(LocalDevice.getLocalDevice().getFriendlyName(), joiner);
    // The right soft key drops that phone and waits again; the dropped phone goes back to its menu.
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("waiting again", () -> phone.i("screenMode") == 3 && phone.i("subPhase") == 2);
    other.send("wait screenMode 1");
    joinThere();
    phone.waitFor("confirm screen", () -> phone.i("screenMode") == 8);
    confirm(phone);
  }

  @Test
  public void findAndJoinAGame() throws Exception {
    Phone phone = bothAtMenu();
    phone.press(DOWN);
    phone.press(FIRE);
    phone.waitFor("searching", () -> phone.i("screenMode") == 4 && phone.i("subPhase") == 4);
    phone.press(Phone.SOFT_RIGHT);
    assertTrue((Boolean) phone.get("searchCancelled"));
    phone.waitFor("menu", () -> phone.i("screenMode") == 1);

    // The second phone is found but hosts no game yet: the list is empty (frameData[12]).
    phone.press(FIRE);
    phone.waitFor("list of games", () -> phone.i("screenMode") == 10);
    assertEquals(0, ((String[]) phone.get("gameNames")).length);
    phone.press(Phone.SOFT_RIGHT);
    phone.waitFor("menu", () -> phone.i("screenMode") == 1);

    other.press(FIRE);
    other.send("wait subPhase 2");
    phone.press(FIRE);
    phone.waitFor("list of games", () -> phone.i("screenMode") == 10);
    assertEquals(1, ((String[]) phone.get("gameNames")).length);
    phone.press(FIRE);
    assertEquals(5, phone.i("subPhase"));
    other.send("wait screenMode 8");
  }

  @Test
  public void aNetworkedRoundExchangesInputAndBoxHits() throws Exception {
    Phone phone = networkedRound();
    // The joiner's input moves the ball on both phones, toward the top box.
    other.press(UP);
    phone.waitFor("ball moved up here", () -> phone.i("playerY") < 10000);
    other.send("wait velocityY " + phone.i("velocityY"));
    assertTrue(other.i("playerY") < 10400);

    // One box hit counts on both phones, with round states 3 and 4 swapped.
    for (int i = 0; i < 10 && phone.i("roundState") == -1; i++) other.press(UP);
    phone.waitFor("hit shown here", () -> phone.i("roundState") == 3 || phone.i("roundState") == 4);
    int here = phone.i("roundState");
    other.send("wait roundState " + (7 - here));
    String count = here == 4 ? "hitCountA" : "hitCountB";
    assertEquals(1, phone.i(count));
    assertEquals(1, other.i(count));
    phone.waitFor("playing again", () -> phone.i("roundState") == -1);

    other.send("wait roundState -1");
    other.press(Phone.SOFT_RIGHT);
    assertEquals(1, other.i("state"));
    phone.waitFor("link lost", () -> phone.i("roundState") == 5);
    phone.waitFor("back at the menu", () -> phone.i("state") == 1);
  }

  @Test
  public void pausingInANetworkedRoundEndsIt() throws Exception {
    Phone phone = networkedRound();
    phone.access().pauseApp();
    phone.waitFor("round ended here", () -> phone.i("state") == 1);
    other.send("wait roundState 5");
    other.send("wait state 1");
  }
}
