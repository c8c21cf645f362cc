/*
 * Tests SppBluetoothConnection without a radio: each test builds a link, injects in-memory streams
 * or stub services into its private fields by reflection, and drives its private startWorkers or
 * its Runnable send loop directly. The send tests read what the loop writes into a
 * ByteArrayOutputStream and decode the length-prefixed frames. The receive and reconnect tests use
 * Trickle and Notifier as the far phone and the service. Fields must be injected before the loop
 * or workers start, because those threads read them as they run.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

/** The link's framing, send queue, disconnect marker and threads, on in-memory streams. */
public class SppBluetoothConnectionTest {
  /**
   * The ten-byte payload that disconnect writes after its length prefix and that
   * isDisconnectPacket accepts, as the disconnect test asserts.
   */
  static final byte[] MARKER = { -1, 9, -1, 8, -1, 7, -1, 6, -1, 5 };

  /** Sets (unless value is null) and reads a private field of the link. */
  static Object field(Object target, String name, Object value) throws Exception {
    // getDeclaredField looks only at the target's own class, so fields inherited from a superclass
    // are not found.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    // A null value means read only, so this helper cannot set a field to null.
    if (value != null) f.set(target, value);
    return f.get(target);
  }

  /** Starts the send loop of an open link that writes to wire; returns the link's flags. */
  static boolean[] sendTo(SppBluetoothConnection link, ByteArrayOutputStream wire) throws Exception {
    field(link, "outputStream", wire);
    field(link, "mode", 1);
    // running is the link's own array, so the returned reference lets a test stop the loop later
    // by clearing running[1].
    boolean[] running = (boolean[]) field(link, "running", null);
    running[0] = true;
    new Thread(link).start();
    return running;
  }

  /** Runs the link's startWorkers, as startServer and connectTo do. */
  static void startWorkers(SppBluetoothConnection link) throws Exception {
    Method start = SppBluetoothConnection.class.getDeclaredMethod("startWorkers");
    start.setAccessible(true);
    start.invoke(link);
  }

  /** Queues the packets, then lets the send loop write them out. */
  static byte[] sent(SppBluetoothConnection link, int packets, int bytes) throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    // Every packet is the two bytes {i, 42}, queued before the loop starts, so the queue alone
    // decides what goes out.
    for (int i = 0; i < packets; i++) link.send(-1, new byte[] { (byte) i, 42 }, 2);
    boolean[] running = sendTo(link, wire);
    // Waits up to five seconds for the expected byte count, then stops the loop so no thread
    // outlives the test.
    for (long end = System.currentTimeMillis() + 5000; wire.size() < bytes && System.currentTimeMillis() < end;) Thread.sleep(10);
    running[1] = false;
    return wire.toByteArray();
  }

  @Test
  public void packetsAreLengthPrefixedNewestFirstAndAFullQueueDropsTheRest() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    // Each frame is a 4-byte little-endian length (2, 0, 0, 0) plus 2 payload bytes, which makes 6
    // bytes. Only packets 0 to 4 fit the queue, 5 and 6 are dropped, and the kept ones leave
    // last-queued first: 4, 3, 2, 1, 0.
    byte[] wire = sent(link, 7, 5 * 6);
    assertArrayEquals(new byte[] {
        2, 0, 0, 0, 4, 42, 2, 0, 0, 0, 3, 42, 2, 0, 0, 0, 2, 42, 2, 0, 0, 0, 1, 42, 2, 0, 0, 0, 0, 42 }, wire);
  }

  @Test
  public void aPacketQueuedWhileTheSendLoopRunsGoesOutWhole() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    link.sleepMillis = 0;
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    boolean[] running = sendTo(link, wire);
    // Each packet holds 1 + v % 5 bytes of one value v; the last one is the single byte 100.
    long end = System.currentTimeMillis() + 1000;
    for (int i = 0; System.currentTimeMillis() < end; i++) {
      // For i = 107, v = 7 gives a 3-byte payload of 7s. v stays below 100, so the closing byte
      // 100 cannot be confused with a queued packet.
      byte[] payload = new byte[1 + i % 100 % 5];
      Arrays.fill(payload, (byte) (i % 100));
      link.send(-1, payload, payload.length);
    }
    // Waits until queueIndex reads -1, which the test takes as a drained queue, so the lone 100
    // packet below is the last one written.
    for (end += 5000; (Integer) field(link, "queueIndex", null) != -1 && System.currentTimeMillis() < end;) Thread.sleep(1);
    link.send(-1, new byte[] { 100 }, 1);
    for (end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
      byte[] bytes = wire.toByteArray();
      if (bytes.length > 0 && bytes[bytes.length - 1] == 100) break;
      Thread.sleep(10);
    }
    running[1] = false;
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
    int last = -1;
    while (in.available() > 0) {
      // The prefix is little-endian, while readInt is big-endian: bytes 2, 0, 0, 0 read as
      // 0x02000000, and reversing them gives 2.
      int length = Integer.reverseBytes(in.readInt());
      byte[] payload = new byte[length];
      in.readFully(payload);
      last = payload[0];
      // A packet that was torn or interleaved with another would break either this length or the
      // uniform fill checked below.
      assertEquals("length of a packet of " + last, 1 + last % 5, length);
      for (byte b : payload) assertEquals(last, b);
    }
    assertEquals(100, last);
  }

  /** A phone's stream that hands over one byte a read, then waits until it is closed. */
  static class Trickle extends InputStream {
    final byte[] bytes;
    int next;
    boolean closed;

    Trickle(byte[] bytes) {
      this.bytes = bytes;
    }

    /**
     * Blocks once every byte has been handed out, until close or an interrupt; it then returns -1,
     * like a stream at its end.
     */
    public synchronized int read() {
      while (next == bytes.length && !closed) {
        try {
          wait();
        } catch (InterruptedException e) {
          break;
        }
      }
      return next < bytes.length ? bytes[next++] & 0xFF : -1;
    }

    /**
     * Returns at most one byte per call, so the link must gather each length prefix and payload
     * across many reads.
     */
    public int read(byte[] buffer, int offset, int length) {
      int b = read();
      if (b < 0) return -1;
      buffer[offset] = (byte) b;
      return 1;
    }

    /**
     * Wakes a read that is blocked on the exhausted stream, so it returns -1.
     */
    public synchronized void close() {
      closed = true;
      notifyAll();
    }
  }

  @Test
  public void aPacketThatArrivesInPiecesIsReadWhole() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    link.serverMode = true;
    // First frame: length 5 at bytes 0 to 3 and five zero bytes. Second frame: length 10 at bytes
    // 9 to 12 and the marker at bytes 13 to 22.
    byte[] wire = new byte[9 + 14];
    wire[0] = 5;
    wire[9] = 10;
    System.arraycopy(MARKER, 0, wire, 13, 10);
    final Trickle in = new Trickle(wire);
    Notifier service = new Notifier();
    service.phone = new StreamConnection() {
      public InputStream openInputStream() {
        return in;
      }

      public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
      }

      public OutputStream openOutputStream() {
        return new ByteArrayOutputStream();
      }

      public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
      }

      public void close() {
      }
    };
    // Injected before startWorkers so the worker's accept returns this stub phone at once.
    field(link, "notifier", service);
    startWorkers(link);
    // The marker, after a 5-byte packet, closes the link only when both are read whole.
    for (long end = System.currentTimeMillis() + 5000; !service.closed && System.currentTimeMillis() < end;) Thread.sleep(10);
    assertTrue(service.closed);
  }

  @Test(timeout = 10000)
  public void aLinkThatCannotOpenReturnsAndLeavesNoThread() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    // The timeout above catches a connectTo that hangs. The loop then scans every thread's stack
    // until no sendLoop frame remains, or until three seconds pass.
    link.connectTo("nothing");
    boolean sending = true;
    for (long end = System.currentTimeMillis() + 3000; sending && System.currentTimeMillis() < end;) {
      Thread.sleep(100);
      sending = false;
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        for (StackTraceElement frame : stack) sending |= frame.getMethodName().equals("sendLoop");
    }
    assertFalse("a send loop still runs", sending);
  }

  @Test
  public void disconnectSendsTheMarkerThatTheReceiverRecognises() throws Exception {
    SppBluetoothConnection link = new SppBluetoothConnection("12121212121212121212121212121212");
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    field(link, "outputStream", wire);
    // With outputStream injected, the 14 bytes are the length 10, little-endian, followed by the
    // marker; the link then drops the stream, as the null check shows.
    link.disconnect(-1);
    byte[] expected = new byte[14];
    expected[0] = 10;
    System.arraycopy(MARKER, 0, expected, 4, 10);
    assertArrayEquals(expected, wire.toByteArray());
    assertNull(field(link, "outputStream", null));

    Method matches = SppBluetoothConnection.class.getDeclaredMethod("isDisconnectPacket", byte[].class, int.class);
    matches.setAccessible(true);
    byte[] buffer = new byte[128];
    System.arraycopy(MARKER, 0, buffer, 0, 10);
    assertEquals(true, matches.invoke(link, buffer, 10));
    // A length of 9, or a changed last byte, must be rejected, so the whole ten bytes are
    // compared.
    assertEquals(false, matches.invoke(link, buffer, 9));
    buffer[9] = 4;
    assertEquals(false, matches.invoke(link, buffer, 10));
  }

  /** A service that waits for a phone until released, as a closed link's accept can outlast its close. */
  static class Notifier implements StreamConnectionNotifier {
    boolean released, closed;
    StreamConnection phone;                             // the phone that connects at once, if any

    /**
     * Returns phone at once when one is set. Otherwise it blocks until released and then fails,
     * like an accept that ends only after its service was closed.
     */
    public synchronized StreamConnection acceptAndOpen() throws IOException {
      if (phone != null) return phone;
      while (!released) {
        try {
          wait();
        } catch (InterruptedException e) {
          break;
        }
      }
      throw new IOException("released");
    }

    /**
     * Only records the close and does not wake accept, which lets a pending accept outlast it.
     */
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
    Notifier first = new Notifier(), next = new Notifier();
    field(link, "notifier", first);
    startWorkers(link);
    link.disconnect(-1);
    assertTrue(first.closed);

    field(link, "notifier", next);
    startWorkers(link);
    // Makes the first link's pending accept fail now, after the second link has started. The
    // half-second sleep gives that old worker time to react, and the asserts check that it did not
    // close or replace the new notifier.
    first.release();
    Thread.sleep(500);
    assertFalse(next.closed);
    assertSame(next, field(link, "notifier", null));
    // Ends the second worker's blocked accept so the test leaves no waiting thread.
    next.release();
  }
}
