/*
 * Exercises the command line and output pane of a detached, connected client: command history,
 * keypad shortcuts, scroll following, clipboard keys and buffer clipping. Each test starts with
 * shownAndConnected, which returns the output's vertical scroll bar. Tests then feed numbered
 * lines through the fixture's socket and poll until the text, the scroll position or the client's
 * scrolling flag reaches the expected state. The client's scrolling flag is true while following
 * is paused.
 */
package org.obtetra.nfmca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.Test;

public class CommandLineTest extends ClientFixture {

  private static String lines(int from, int to) {
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < to; i++) {
      sb.append("line ").append(i).append("\r\n");
    }
    return sb.toString();
  }

  /** Sends the lines from one number up to another and waits until they are shown. */
  private void sendLines(int from, int to) throws Exception {
    send(lines(from, to), "Cp1252");
    waitForText("line " + (to - 1) + "\r\n");
  }

  /** Sends the lines and waits until the view has followed them to the bottom. */
  private void sendAndFollow(JScrollBar vs, int from, int to) throws Exception {
    sendLines(from, to);
    waitFor(() -> atBottom(vs), "the view to follow the text");
  }

  /**
   * The client in its own frame, as main() shows it, connected, so that the command line shows:
   * key events reach only a showing component.
   */
  private JScrollBar shownAndConnected(String... params) throws Exception {
    applet(params);
    onEdt(() -> applet.setDetached(true));
    connect();
    // Picks the scroll pane whose view is the output area, because the client may hold other
    // scroll panes.
    return find(applet.contentPane, JScrollPane.class, p -> p.getViewport().getView() == applet.outArea)
        .getVerticalScrollBar();
  }

  /** At the bottom once the layout that the new text asked for is done. */
  private static boolean atBottom(JScrollBar vs) throws Exception {
    // Two empty round trips on the event thread let work queued by the insert run, and then any
    // work that work queued in turn. The view is at the bottom when value plus extent equals the
    // maximum.
    onEdt(() -> { });
    onEdt(() -> { });
    return vs.getValue() + vs.getVisibleAmount() == vs.getMaximum();
  }

  @Test
  public void upAndDownRecallCommandsAndABlankEnterClearsTheField() throws Exception {
    shownAndConnected();
    enter(applet.inField, "one");
    enter(applet.inField, "two");
    press(applet.inField, KeyEvent.VK_UP, 0);
    assertEquals("one", applet.inField.getText());
    press(applet.inField, KeyEvent.VK_DOWN, 0);
    assertEquals("two", applet.inField.getText());
    // A blank Enter clears the field and adds nothing to the history, which is why the model still
    // holds exactly two entries.
    enter(applet.inField, "");
    assertEquals("", applet.inField.getText());
    ListModel model = applet.comboBox.getModel();
    assertEquals(2, model.getSize());
    assertEquals("one", model.getElementAt(0));
    assertEquals("two", model.getElementAt(1));
  }

  @Test
  public void keypadKeysSendTheirDirections() throws Exception {
    shownAndConnected();
    int[] keys = {KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5,
        KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9,
        KeyEvent.VK_ADD, KeyEvent.VK_SUBTRACT};
    // Paired by index with keys; keypad 3 has no entry.
    String[] sent = {"rest", "south", "west", "look", "east", "sleep", "north", "wake", "down", "up"};
    for (int i = 0; i < keys.length; i++) {
      press(applet.inField, keys[i], 0);
      // readLine blocks for up to the 5 s socket timeout when the client sends nothing.
      assertEquals(sent[i], peerIn.readLine());
    }
    // The '-' typed after Subtract must not land in the field, since that key has already sent
    // "up".
    key(applet.inField, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, '-');
    assertEquals("", applet.inField.getText());
  }

  @Test
  public void theOutputFollowsNewTextUnlessScrolledUp() throws Exception {
    JScrollBar vs = shownAndConnected();
    sendAndFollow(vs, 0, 100);
    onEdt(() -> vs.setValue(0));
    waitFor(() -> applet.scrolling, "following to pause");
    sendLines(100, 120);
    // Gives the client time to scroll if it were going to; the view must still be at 0.
    Thread.sleep(300);
    assertEquals(0, vs.getValue());
    onEdt(() -> vs.setValue(vs.getMaximum()));
    waitFor(() -> !applet.scrolling, "following to resume");
    sendAndFollow(vs, 120, 140);
  }

  @Test
  public void ctrlZTogglesFollowingAndPageKeysScrollTheOutput() throws Exception {
    JScrollBar vs = shownAndConnected();
    sendAndFollow(vs, 0, 100);
    int bottom = vs.getValue();
    press(applet.inField, KeyEvent.VK_PAGE_UP, 0);
    int page = bottom - vs.getValue();
    // A page must move more than half and less than all of the visible amount: with 400 px
    // visible, Page Up must move between 201 and 399 px.
    assertTrue("scrolled up by " + page, page > vs.getVisibleAmount() / 2 && page < vs.getVisibleAmount());
    press(applet.inField, KeyEvent.VK_PAGE_DOWN, 0);
    assertEquals(bottom, vs.getValue());

    // Ctrl+Z pauses following even though the view is at the bottom; the second Ctrl+Z resumes it
    // and brings the view back to the bottom.
    press(applet.inField, KeyEvent.VK_Z, InputEvent.CTRL_MASK);
    assertTrue(applet.scrolling);
    sendLines(100, 120);
    Thread.sleep(300);
    assertEquals(bottom, vs.getValue());
    press(applet.inField, KeyEvent.VK_Z, InputEvent.CTRL_MASK);
    assertTrue(!applet.scrolling && atBottom(vs));
  }

  @Test
  public void aSelectionInTheOutputIsCopiedAndTheCommandLineHasClipboardKeys() throws Exception {
    shownAndConnected();
    send("copy me please\r\n", "Cp1252");
    waitForText("please");
    int start = text().indexOf("copy me");
    onEdt(() -> {
      // Seven characters from the first "copy me" select exactly that text; releasing the mouse is
      // what triggers the copy.
      applet.outArea.select(start, start + 7);
      applet.outArea.dispatchEvent(new MouseEvent(applet.outArea, MouseEvent.MOUSE_RELEASED,
          System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    });
    assertEquals("copy me", clipboard());
    waitFor(() -> applet.inField.isFocusOwner(), "focus back on the command line");

    onEdt(() -> {
      applet.inField.setText("abc");
      applet.inField.selectAll();
    });
    // Ctrl+Insert copies, Shift+Insert pastes at the caret and Shift+Delete cuts.
    press(applet.inField, KeyEvent.VK_INSERT, InputEvent.CTRL_MASK);
    assertEquals("abc", clipboard());
    onEdt(() -> applet.inField.setCaretPosition(3));
    key(applet.inField, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, 'd');
    press(applet.inField, KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK);
    key(applet.inField, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, 'e');
    // Traced: "abc" with the caret at 3, typing 'd' gives "abcd", pasting "abc" gives "abcdabc",
    // and typing 'e' gives "abcdabce".
    assertEquals("abcdabce", applet.inField.getText());
    onEdt(applet.inField::selectAll);
    press(applet.inField, KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK);
    assertEquals("", applet.inField.getText());
    assertEquals("abcdabce", clipboard());
  }

  /** The document's length after each removal, which only clipping makes. */
  private List<Integer> lengthsAfterClipping() {
    // Synchronized because the listener runs on whichever thread writes the document while the
    // test thread reads the list.
    List<Integer> lengths = Collections.synchronizedList(new ArrayList<Integer>());
    applet.doc.addDocumentListener(new DocumentListener() {
      public void removeUpdate(DocumentEvent e) { lengths.add(e.getDocument().getLength()); }
      public void insertUpdate(DocumentEvent e) { }
      public void changedUpdate(DocumentEvent e) { }
    });
    return lengths;
  }

  /**
   * Sends lines ten at a time from the given one until the client has clipped its buffer, and
   * returns the number of the next line. Clipping waits for output that comes while the document
   * is not being written.
   */
  private int feedUntilClipped(int from, List<Integer> lengths) throws Exception {
    // Tries up to 50 batches of ten lines before giving up.
    for (int i = from; i < from + 500; i += 10) {
      sendLines(i, i + 10);
      // Two passes on the event thread let a deferred clip run before the list is checked.
      onEdt(() -> { });
      onEdt(() -> { });
      if (!lengths.isEmpty()) {
        return i + 10;
      }
    }
    throw new AssertionError("no clipping");
  }

  @Test
  public void outputPastTheBufferLengthIsClippedFromTheTop() throws Exception {
    JScrollBar vs = shownAndConnected("BUFFER_LENGTH", "300", "BUFFER_CLIPPING", "100");
    List<Integer> lengths = lengthsAfterClipping();
    int next = feedUntilClipped(0, lengths);
    // With a buffer of 300 and a clipping of 100, the first removal must leave exactly 200
    // characters, that is 300 minus 100.
    assertEquals(200, (int) lengths.get(0));
    // The newest line is still last, so clipping took text only from the top.
    assertTrue(text().endsWith("line " + (next - 1) + "\r\n"));
    waitFor(() -> atBottom(vs), "the view to stay at the bottom");
  }

  private String topLine(JScrollBar vs) throws Exception {
    String[] line = new String[1];
    onEdt(() -> {
      // The model offset 2 px below the top of the viewport falls inside the first visible line.
      int at = applet.outArea.viewToModel2D(new java.awt.Point(0, vs.getValue() + 2));
      String t = text();
      // The line runs from just after the previous '\n' (or from 0 for the first line) to the next
      // '\r', so the result has no line ending.
      line[0] = t.substring(t.lastIndexOf('\n', at) + 1, t.indexOf('\r', at));
    });
    return line[0];
  }

  @Test
  public void clippingKeepsAScrolledUpViewOnTheSameText() throws Exception {
    JScrollBar vs = shownAndConnected("BUFFER_LENGTH", "2000", "BUFFER_CLIPPING", "500");
    List<Integer> lengths = lengthsAfterClipping();
    sendAndFollow(vs, 0, 180);
    int lineHeight = applet.outArea.getFontMetrics(applet.outArea.getFont()).getHeight();
    // Scrolls up twenty lines from the bottom so that later text does not move the view.
    onEdt(() -> vs.setValue(vs.getValue() - 20 * lineHeight));
    waitFor(() -> applet.scrolling, "following to pause");
    String top = topLine(vs);
    feedUntilClipped(180, lengths);
    assertFalse(text().contains("line 10\r"));
    // The same line must still be at the top after the text above it was removed.
    assertEquals(top, topLine(vs));
  }
}
