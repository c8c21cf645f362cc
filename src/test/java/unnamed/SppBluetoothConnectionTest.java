package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

/** The link's framing, send queue and disconnect marker, on an in-memory stream. */
public class SppBluetoothConnectionTest {
  static final byte[] MARKER = { -1, 9, -1, 8, -1, 7, -1, 6, -1, 5 };

  /** Sets (unless value is null) and reads a private field of the link. */
  static Object field(Object target, String name, Object value) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    if (value != null) f.set(target, value);
    return f.get(target);
  }

  /** Queues the packets, then lets the send loop write them out. */
  static byte[] sent(SppBluetoothConnection link, int packets, int bytes) throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    field(link, "outputStream", wire);
    for (int i = 0; i < packets; i++) link.send(-1, new byte[] { (byte) i, 42 }, 2);
    field(link, "mode", 1);
    new Thread(link).start();
    for (long end = System.currentTimeMillis() + 5000; wire.size() < bytes && System.currentTimeMillis() < end;) Thread.sleep(10);
    ((boolean[]) field(link, "running", null))[1] = false;
    return wire.toByteArray();
  }

  @Test
  public void packetsAreLengthPrefixedNewestFirstAndAFullQueueDropsTheRest() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    byte[] wire = sent(link, 7, 5 * 6);
    assertArrayEquals(new byte[] {
        2, 0, 0, 0, 4, 42, 2, 0, 0, 0, 3, 42, 2, 0, 0, 0, 2, 42, 2, 0, 0, 0, 1, 42, 2, 0, 0, 0, 0, 42 }, wire);
  }

  @Test
  public void disconnectSendsTheMarkerThatTheReceiverRecognises() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    field(link, "outputStream", wire);
    link.disconnect(-1);
    byte[] expected = new byte[14];
    expected[0] = 10;
    System.arraycopy(MARKER, 0, expected, 4, 10);
    assertArrayEquals(expected, wire.toByteArray());
    assertNull(field(link, "outputStream", null));

    Method matches = SppBluetoothConnection.class.getDeclaredMethod("matchesHeader", byte[].class, int.class);
    matches.setAccessible(true);
    byte[] buffer = new byte[128];
    System.arraycopy(MARKER, 0, buffer, 0, 10);
    assertEquals(true, matches.invoke(link, buffer, 10));
    assertEquals(false, matches.invoke(link, buffer, 9));
    buffer[9] = 4;
    assertEquals(false, matches.invoke(link, buffer, 10));
  }

  /** A service that waits for a phone until released, as a closed link's accept can outlast its close. */
  static class Notifier implements StreamConnectionNotifier {
    boolean released, closed;

    public synchronized StreamConnection acceptAndOpen() throws IOException {
      while (!released) {
        try {
          wait();
        } catch (InterruptedException e) {
          break;
        }
      }
      throw new IOException("released");
    }

    public synchronized void close() {
      closed = true;
    }

    synchronized void release() {
      released = true;
      notifyAll();
    }
  }

  @Test
  public void aDroppedLinksLateAcceptLeavesTheNextLinkOpen() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    link.serverMode = true;
    Method start = SppBluetoothConnection.class.getDeclaredMethod("startWorkers");
    start.setAccessible(true);
    Notifier first = new Notifier(), next = new Notifier();
    field(link, "notifier", first);
    start.invoke(link);
    link.disconnect(-1);
    assertTrue(first.closed);

    field(link, "notifier", next);
    start.invoke(link);
    first.release();
    Thread.sleep(500);
    assertFalse(next.closed);
    assertSame(next, field(link, "notifier", null));
    next.release();
  }
}
