package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** One test a job of ../shared/JOBS.md, each through the real MIDlet in MicroEmulator. */
public class GameJobsTest {
  @Test
  public void job1StartAndLoad() throws Exception {
    Phone phone = Phone.start();
    assertEquals(-1, phone.i("state"));
  }
}
