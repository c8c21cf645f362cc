package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The second phone of the Bluetooth tests: a child JVM that runs the game in MicroEmulator through
 * {@link Phone} and answers one line per command read from stdin ("start", "key N", "get NAME",
 * "wait NAME VALUE"). The parent side also starts and stops BlueCove's emulator server, the radio
 * both phones share on loopback.
 */
public final class RemotePhone implements AutoCloseable {
  public static void main(String[] args) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    Phone phone = null;
    for (String line; (line = in.readLine()) != null;) {
      String[] word = line.split(" ");
      String answer = "ok";
      try {
        if (word[0].equals("start")) phone = GameJobsTest.atMenu();
        if (word[0].equals("key")) phone.press(Integer.parseInt(word[1]));
        if (word[0].equals("get")) answer = text(phone.get(word[1]));
        if (word[0].equals("wait")) {
          Phone p = phone;
          phone.waitFor(line, () -> text(p.get(word[1])).equals(word[2]));
        }
      } catch (Throwable e) {
        answer = "error " + e;
      }
      System.out.println("> " + answer);
    }
    System.exit(0);
  }

  static String text(Object value) {
    return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
  }

  /** Java with this JVM's class path and the Bluetooth settings of a phone on the given server. */
  static List<String> java(int port, String mainClass, String... args) {
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647",
        "-Dbluecove.emulator.properties=bluecove-emu.properties"));
    for (String[] setting : settings(port)) command.add("-D" + setting[0] + "=" + setting[1]);
    command.add(mainClass);
    command.addAll(Arrays.asList(args));
    return command;
  }

  /** The system properties that put a phone's BlueCove on the emulator server on the given port. */
  static String[][] settings(int port) {
    return new String[][] { { "java.rmi.server.hostname", "127.0.0.1" }, { "bluecove.stack", "emulator" },
        { "bluecove.emu.rmiRegistryHost", "127.0.0.1" }, { "bluecove.emu.rmiRegistryPort", String.valueOf(port) } };
  }

  /** Points this JVM's BlueCove at the emulator server on the given port. */
  static void useServer(int port) {
    for (String[] setting : settings(port)) System.setProperty(setting[0], setting[1]);
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Starts BlueCove's emulator server on loopback and waits until it listens. */
  static Process startServer(int port) throws Exception {
    Process server = new ProcessBuilder(java(port, "com.intel.bluetooth.emu.EmuServer", "--port", "" + port))
        .redirectErrorStream(true).redirectOutput(new File("target/emu-server.log")).start();
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return server;
      } catch (java.io.IOException notYet) {
      }
    }
    server.destroy();
    throw new AssertionError("emulator server did not start");
  }

  private final Process process;
  private final PrintWriter out;
  private final BufferedReader in;

  RemotePhone(int port) throws Exception {
    process = new ProcessBuilder(java(port, RemotePhone.class.getName()))
        .redirectError(new File("target/remote-phone.log")).start();
    out = new PrintWriter(process.getOutputStream(), true);
    in = new BufferedReader(new InputStreamReader(process.getInputStream()));
  }

  /** Sends one command and returns its answer; a failed command fails the test. */
  String send(String command) throws Exception {
    out.println(command);
    for (String line; (line = in.readLine()) != null;) {
      if (line.startsWith("> error")) throw new AssertionError("second phone: " + command + ": " + line);
      if (line.startsWith("> ")) return line.substring(2);
    }
    throw new AssertionError("second phone ended");
  }

  int i(String name) throws Exception {
    return Integer.parseInt(send("get " + name));
  }

  void press(int... keys) throws Exception {
    for (int key : keys) send("key " + key);
  }

  public void close() {
    process.destroy();
  }
}
