/*
 * Gives each test a loopback server socket and a client wired to it, plus helpers that drive the
 * client on the Swing event thread and poll its output. openServer runs before each test and
 * closeAll after it, so a test calls applet(...) first, then connect() or accept() to get the peer
 * socket that send and peerIn use. text() and attributesAt() read the client's document under its
 * render lock. waitFor polls a condition every 20 ms for up to 5 seconds and fails the test on
 * timeout. find walks a component tree depth first and returns the first match.
 */
package org.obtetra.nfmca;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import org.junit.After;
import org.junit.Before;

/** A server socket on this machine for the client to talk to, and the client made as main() or a host makes it. */
public abstract class ClientFixture {
  /**
   * Every helper reads the client's port back from this socket, so it must be open before
   * applet(...) is called.
   */
  protected ServerSocket server;
  protected Socket peer;
  protected BufferedReader peerIn;
  protected MUDApplet applet;

  @Before
  public void openServer() throws IOException {
    // Port 0 lets the system pick a free port, the backlog is 5, and the socket is bound to the
    // loopback address only.
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    // With this timeout, accept() throws after 5 s instead of hanging when the client never
    // connects.
    server.setSoTimeout(5000);
  }

  @After
  public void closeAll() throws Exception {
    if (applet != null) {
      applet.stop();
    }
    // Disposes every window the JVM knows of, not only the applet's, so frames opened by main() or
    // dialogs left open by one test do not carry into the next.
    for (Window w : Window.getWindows()) {
      onEdt(w::dispose);
    }
    if (peer != null) {
      peer.close();
    }
    server.close();
  }

  /** The applet as its host hands it parameters: name, value, name, value... PORT is the server's unless given. */
  protected MUDApplet applet(String... params) throws MalformedURLException {
    // PORT goes in first so that a later pair can override it; a pair such as ("PORT", null) maps
    // it to null, which getParameter then reports as missing. An odd number of arguments makes
    // params[i + 1] throw.
    final Map<String, String> map = new HashMap<>();
    map.put("PORT", String.valueOf(server.getLocalPort()));
    for (int i = 0; i < params.length; i += 2) {
      map.put(params[i], params[i + 1]);
    }
    // The code base carries the server's host and port, the same address that connect() expects to
    // see in the connected message.
    final URL codeBase = new URL("http", "127.0.0.1", server.getLocalPort(), "");
    // Overrides only the two things a host would supply: the code base and the parameter lookup.
    applet = new MUDApplet() {
      public URL getCodeBase() { return codeBase; }
      public String getParameter(String name) { return map.get(name); }
    };
    // The field is assigned before init(), so closeAll can stop the applet even if init() throws.
    applet.init();
    return applet;
  }

  /** Presses Connection and takes the client's socket at the server. */
  protected void connect() throws Exception {
    onEdt(() -> applet.connBut.doClick());
    accept();
    // Tests send commands right after connect(), so it waits for the output writer as well as the
    // message.
    waitForText("Connected to 127.0.0.1:" + server.getLocalPort());
    waitFor(() -> applet.osw != null, "the streams, which are opened after the message");
  }

  protected void accept() throws IOException {
    peer = server.accept();
    peer.setSoTimeout(5000);
    // Decodes what the client sends as Cp1252 lines; tests that use other charsets read raw bytes
    // from the socket instead.
    peerIn = new BufferedReader(new InputStreamReader(peer.getInputStream(), "Cp1252"));
  }

  protected void send(String text, String charset) throws IOException {
    // Writes the bytes exactly as given, with no line ending added, so callers append \r\n
    // themselves when they need one.
    peer.getOutputStream().write(text.getBytes(charset));
    peer.getOutputStream().flush();
  }

  /** Read under the document's read lock, so that text and elements agree. */
  protected String text() {
    // A one-element array lets the lambda hand its result out. BadLocationException cannot occur
    // for 0..getLength() under the lock, but it is a checked exception and has to be wrapped.
    String[] text = new String[1];
    applet.doc.render(() -> {
      try {
        text[0] = applet.doc.getText(0, applet.doc.getLength());
      } catch (BadLocationException e) {
        throw new IllegalStateException(e);
      }
    });
    return text[0];
  }

  protected void waitForText(String part) throws Exception {
    waitFor(() -> text().contains(part), "\"" + part + "\" in the output");
  }

  protected AttributeSet attributesAt(String part) {
    // lastIndexOf picks the newest occurrence, so text that appears more than once is checked
    // where it last appeared.
    int at = text().lastIndexOf(part);
    AttributeSet[] attributes = new AttributeSet[1];
    // copyAttributes keeps the set stable after the lock is released and the document changes
    // again.
    applet.doc.render(() -> attributes[0] = applet.doc.getCharacterElement(at).getAttributes().copyAttributes());
    return attributes[0];
  }

  protected interface Condition {
    boolean holds() throws Exception;
  }

  protected static void waitFor(Condition condition, String what) throws Exception {
    // The condition is checked before any sleep, so a condition that already holds returns at
    // once; fail() throws, which ends the loop.
    for (long end = System.currentTimeMillis() + 5000; !condition.holds();) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  protected static void onEdt(Runnable r) throws Exception {
    // Blocks until r has run; an exception from r comes back wrapped in InvocationTargetException.
    // Calling this from the event thread itself would throw.
    SwingUtilities.invokeAndWait(r);
  }

  /** Types a line into the field and presses Enter. */
  protected static void enter(JTextField field, String line) throws Exception {
    onEdt(() -> {
      field.setText(line);
      // postActionEvent fires the field's action listeners as pressing Enter would.
      field.postActionEvent();
    });
  }

  protected static String clipboard() throws Exception {
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }

  protected static void key(Component c, int id, int code, int modifiers, char ch) throws Exception {
    // The event is dispatched straight to the component, so the component does not need keyboard
    // focus.
    onEdt(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), modifiers, code, ch)));
  }

  protected static void press(Component c, int code, int modifiers) throws Exception {
    // Only KEY_PRESSED is sent, with no KEY_TYPED or KEY_RELEASED, so a typed character has to be
    // sent separately with key(..., KEY_TYPED, ...).
    key(c, KeyEvent.KEY_PRESSED, code, modifiers, KeyEvent.CHAR_UNDEFINED);
  }

  @SuppressWarnings("unchecked")
  protected static <T extends Component> T find(Container in, Class<T> type, Predicate<T> which) {
    // Checks children in pre-order, depth first, and never tests the container passed in. Returns
    // null when nothing matches.
    for (Component c : in.getComponents()) {
      if (type.isInstance(c) && which.test((T) c)) {
        return (T) c;
      }
      if (c instanceof Container) {
        T found = find((Container) c, type, which);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  protected static JButton button(Container in, String text) {
    // Matches the text exactly; a missing button gives null, and calling doClick on that fails
    // with a NullPointerException.
    return find(in, JButton.class, b -> text.equals(b.getText()));
  }
}
