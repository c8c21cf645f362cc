package unnamed;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet SRC.mid in MicroEmulator (headless) inside this JVM, through
 * MicroEmulator's own MIDlet class loader, presses keys on its canvas and reads GameScreen's public
 * static fields. Each start destroys the MIDlet before it and loads a fresh GameScreen.
 */
public final class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public final MIDlet midlet;
  public final Class<?> game;

  private Phone(MIDlet midlet) throws Exception {
    this.midlet = midlet;
    game = midlet.getClass().getClassLoader().loadClass("unnamed.GameScreen");
  }

  /** Starts SRC.mid as MicroEmulator does and waits until GameScreen is shown. */
  public static Phone start() throws Exception {
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    if (before != null && before.getClass().getName().equals("SRC.mid")) {
      // Ends the game before: its thread destroys the MIDlet once more on its way out, and
      // MicroEmulator then starts its launcher, which would replace a MIDlet started meanwhile.
      Thread thread = (Thread) new Phone(before).get("thread");
      MIDletBridge.getMIDletAccess(before).destroyApp(true);
      if (thread != null) thread.join(20000);
      before = MIDletBridge.getCurrentMIDlet();
    }
    Headless.main(new String[] { "--quiet", "SRC.mid" });
    long end = System.currentTimeMillis() + 20000;
    MIDlet midlet;
    while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || !midlet.getClass().getName().equals("SRC.mid")) {
      if (System.currentTimeMillis() > end) throw new AssertionError("SRC.mid did not start");
      Thread.sleep(20);
    }
    Phone phone = new Phone(midlet);
    phone.waitFor("GameScreen shown", () -> phone.display() != null && phone.display().getCurrent() != null
        && phone.display().getCurrent().getClass() == phone.game);
    return phone;
  }

  public MIDletAccess access() {
    return MIDletBridge.getMIDletAccess(midlet);
  }

  public DisplayAccess display() {
    return access().getDisplayAccess();
  }

  /**
   * Presses and releases a key on the canvas, waits until MicroEmulator's event queue has handed
   * both to GameScreen, then gives the game thread up to a second to take the key (it acts on
   * release) and to end the frame that took it.
   */
  public void press(int keyCode) throws Exception {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    boolean[] delivered = { false };
    display().getDisplay().callSerially(() -> delivered[0] = true);
    waitFor("key " + keyCode + " delivered", () -> delivered[0]);
    long end = System.currentTimeMillis() + 1000;
    while (i("keyPressed") != 0 && System.currentTimeMillis() < end) Thread.sleep(5);
    Object screen = display().getCurrent();
    long frameEnd = game.getField("lastFrameTime").getLong(screen);
    while (game.getField("lastFrameTime").getLong(screen) == frameEnd && System.currentTimeMillis() < end) Thread.sleep(5);
  }

  public int i(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  public Object get(String name) throws Exception {
    return game.getField(name).get(null);
  }

  public void set(String name, Object value) throws Exception {
    game.getField(name).set(null, value);
  }

  /** Calls one of GameScreen's static methods while the game thread waits on the class lock. */
  public Object call(String name, Object... args) throws Exception {
    for (Method m : game.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        synchronized (game) {
          return m.invoke(null, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  public interface Check {
    boolean ok() throws Exception;
  }

  public void waitFor(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(10);
    }
  }
}
