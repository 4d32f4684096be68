/*
 * Checks how the client starts: main() with a good, missing or malformed address, closing the
 * standalone frame in a child JVM, and reading host parameters with their defaults and the
 * messages printed on System.err. stderrOf swaps System.err for a buffer around a step, and
 * runMain uses it while finding the frame main() opened by comparing frame lists taken before and
 * after. The class's own main() is the program the child JVM runs.
 */
package org.obtetra.nfmca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.Test;

public class StartTest extends ClientFixture {

  private interface Step {
    void run() throws Exception;
  }

  /** What the step printed on System.err. */
  private static String stderrOf(Step step) throws Exception {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream old = System.err;
    System.setErr(new PrintStream(err, true));
    try {
      step.run();
    } finally {
      System.setErr(old);
    }
    return err.toString();
  }

  /** Runs main() and returns what it printed and the frame it opened. */
  private Object[] runMain(String... args) throws Exception {
    // A visible frame missing from this snapshot is taken as the one main() opened.
    List<Frame> before = Arrays.asList(Frame.getFrames());
    String err = stderrOf(() -> MUDApplet.main(args));
    for (Frame f : Frame.getFrames()) {
      if (!before.contains(f) && f.isVisible()) {
        // The stderr text comes first and the frame second; callers cast.
        return new Object[] {err, f};
      }
    }
    throw new AssertionError("main() opened no frame");
  }

  @Test
  public void standaloneStartOpensTheConnectScreenForTheGivenAddress() throws Exception {
    JFrame frame = (JFrame) runMain("127.0.0.1:" + server.getLocalPort())[1];
    assertEquals("NFMCA", frame.getTitle());
    assertNotNull(find(frame.getContentPane(), javax.swing.JLabel.class, l -> l.getIcon() != null));
    onEdt(() -> button(frame.getContentPane(), "Connection").doClick());
    accept();
    // The accepted socket's local port is the server's port, which shows the client reached the
    // address given to main().
    assertEquals(server.getLocalPort(), peer.getLocalPort());
  }

  @Test
  public void noOrMalformedAddressPrintsTheUsageAndUsesTheDefault() throws Exception {
    String noArgument = (String) runMain()[0];
    assertTrue(noArgument, noArgument.contains("Usage:"));
    assertTrue(noArgument, noArgument.contains("No remote address provided. Using 127.0.0.1:9000"));
    String malformed = (String) runMain("127.0.0.1:port")[0];
    assertTrue(malformed, malformed.contains("MalformedURLException"));
    assertTrue(malformed, malformed.contains("Usage:"));
    assertTrue(malformed, malformed.contains("Malformed remote address. Using 127.0.0.1:9000"));
  }

  /** Started as its own program, which closes its frame: the program ends. */
  public static void main(String[] args) throws Exception {
    MUDApplet.main(args);
    // Sends a window-closing event to every frame. If that ends the program, the child exits
    // before the sleep; otherwise it exits with 3, which the test treats as a failure.
    for (Frame f : Frame.getFrames()) {
      javax.swing.SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
    }
    Thread.sleep(10000);
    System.exit(3);
  }

  @Test
  public void closingTheStandaloneFrameEndsTheProgram() throws Exception {
    // Runs the same Java installation as the current JVM.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Relative paths, resolved against the working directory, so the project's build output must
    // be under target there.
    String cp = "target/classes" + File.pathSeparator + "target/test-classes";
    Process p = new ProcessBuilder(java, "-cp", cp, StartTest.class.getName(), "127.0.0.1:1")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // The 20 s bound is longer than the child's 10 s fallback, so a child that fails to exit still
    // finishes and reports exit code 3.
    assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
  }

  @Test
  public void hostParametersAreRead() throws Exception {
    applet("PORT", "4321", "CHARSET", "UTF-8", "CHARSETS_START", "[", "CHARSETS_END", "]",
        "CHARSET_SEND", "UTF-8", "FRAME_TITLE", "Far", "BUFFER_LENGTH", "500", "BUFFER_CLIPPING", "100");
    assertEquals(4321, applet.port);
    assertEquals("UTF-8", applet.charset);
    assertEquals("[", applet.charsets_start);
    assertEquals("]", applet.charsets_end);
    assertEquals("UTF-8", applet.charset_send);
    assertEquals("Far", applet.frame_title);
    assertEquals(500, applet.buffer_length);
    assertEquals(100, applet.buffer_clipping);
  }

  private String initMessages(String... params) throws Exception {
    return stderrOf(() -> applet(params));
  }

  @Test
  public void missingParametersFallBackToTheDefaultsWithAMessage() throws Exception {
    // Mapping PORT to null overrides the fixture's server port, so getParameter reports it as
    // missing.
    String err = initMessages("PORT", null);
    assertEquals(MUDApplet.DEFAULT_PORT, applet.port);
    assertEquals("Cp1252", applet.charset);
    assertNull(applet.charsets_start);
    assertEquals("NFMCA", applet.frame_title);
    assertEquals(32000, applet.buffer_length);
    assertEquals(4800, applet.buffer_clipping);
    for (String m : new String[] {"\"port\" parameter not found", "\"Charset\" property not found",
        "Charsets autoselection disabled", "\"Frame_title\" property not found",
        "\"buffer_length\" parameter not found", "\"buffer_clipping\" parameter not found"}) {
      assertTrue(err, err.contains(m));
    }
  }

  @Test
  public void badNumbersKeepTheDefaultsWithAMessage() throws Exception {
    // "x" and "abc" are not integers, while a clipping of "0" is rejected with a separate message.
    String err = initMessages("PORT", "x", "BUFFER_LENGTH", "abc", "BUFFER_CLIPPING", "0");
    assertEquals(9000, applet.port);
    assertEquals(32000, applet.buffer_length);
    assertEquals(4800, applet.buffer_clipping);
    assertTrue(err, err.contains("\"port\" parameter should be set to an integer"));
    assertTrue(err, err.contains("\"buffer_length\" parameter should be set to an integer"));
    assertTrue(err, err.contains("Invalid \"buffer_clipping\" value"));
    // A buffer length of 0 also keeps the default; only the resulting field is checked.
    initMessages("BUFFER_LENGTH", "0");
    assertEquals(32000, applet.buffer_length);
  }

  @Test
  public void anEmptyOrMissingAutoselectionValueTurnsItOff() throws Exception {
    // Each set empties or leaves out one of the three values, and then all three fields must be
    // null: autoselection stays on only when all three are given.
    for (String[] params : new String[][] {
        {"CHARSETS_START", "", "CHARSETS_END", "]", "CHARSET_SEND", "UTF-8"},
        {"CHARSETS_START", "[", "CHARSETS_END", "", "CHARSET_SEND", "UTF-8"},
        {"CHARSETS_START", "[", "CHARSETS_END", "]", "CHARSET_SEND", ""},
        {"CHARSETS_START", "[", "CHARSETS_END", "]"}}) {
      applet(params);
      assertNull(Arrays.toString(params), applet.charsets_start);
      assertNull(Arrays.toString(params), applet.charsets_end);
      assertNull(Arrays.toString(params), applet.charset_send);
    }
  }
}
