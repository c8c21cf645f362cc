/*
 * Points BlueCove at a free port with no emulator server behind it and checks that the stack fails
 * to start. It then checks that the Bluetooth submenu's host row and join row each show screen
 * mode 13 and return to the submenu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

import org.junit.Test;

/** Host and join when the Bluetooth stack cannot start (no emulator server runs). */
public class NoBluetoothTest {
  @Test
  public void noBluetooth() throws Exception {
    RemotePhone.useServer(RemotePhone.freePort());
    try {
      LocalDevice.getLocalDevice();
      fail("BlueCove started without its emulator server");
    } catch (BluetoothStateException e) {
      assertTrue(e instanceof IOException);                 // what startServer catches
    }
    Phone phone = GameJobsTest.atMenu();
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitFor("Bluetooth submenu", () -> phone.i("screenMode") == 1);
    for (int row = 0; row < 2; row++) {
      phone.press(Phone.FIRE);
      phone.waitFor("no Bluetooth screen", () -> phone.i("screenMode") == 13);
      phone.press(Phone.SOFT_RIGHT);
      phone.waitFor("menu", () -> phone.i("screenMode") == 1);
      // DOWN moves from row 0 to row 1 for the second pass.
      phone.press(Phone.DOWN);
    }
  }
}
