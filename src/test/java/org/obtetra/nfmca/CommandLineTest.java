package org.obtetra.nfmca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import org.junit.Test;

public class CommandLineTest extends ClientFixture {

  private static String lines(int from, int to) {
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < to; i++) {
      sb.append("line ").append(i).append("\r\n");
    }
    return sb.toString();
  }

  /**
   * The client in its own frame, as main() shows it, connected, so that the command line shows:
   * key events reach only a showing component.
   */
  private JScrollBar shownAndConnected(String... params) throws Exception {
    applet(params);
    onEdt(() -> applet.setDetached(true));
    connect();
    return find(applet.contentPane, JScrollPane.class, p -> p.getViewport().getView() == applet.outArea)
        .getVerticalScrollBar();
  }

  /** At the bottom once the layout that the new text asked for is done. */
  private static boolean atBottom(JScrollBar vs) throws Exception {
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
    String[] sent = {"rest", "south", "west", "look", "east", "sleep", "north", "wake", "down", "up"};
    for (int i = 0; i < keys.length; i++) {
      press(applet.inField, keys[i], 0);
      assertEquals(sent[i], peerIn.readLine());
    }
    key(applet.inField, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, '-');
    assertEquals("", applet.inField.getText());
  }

  @Test
  public void theOutputFollowsNewTextUnlessScrolledUp() throws Exception {
    JScrollBar vs = shownAndConnected();
    send(lines(0, 100), "Cp1252");
    waitForText("line 99\r\n");
    waitFor(() -> atBottom(vs), "the view to follow the text");
    onEdt(() -> vs.setValue(0));
    waitFor(() -> applet.scrolling, "following to pause");
    send(lines(100, 120), "Cp1252");
    waitForText("line 119\r\n");
    Thread.sleep(300);
    assertEquals(0, vs.getValue());
    onEdt(() -> vs.setValue(vs.getMaximum()));
    waitFor(() -> !applet.scrolling, "following to resume");
    send(lines(120, 140), "Cp1252");
    waitForText("line 139\r\n");
    waitFor(() -> atBottom(vs), "the view to follow the text again");
  }

  @Test
  public void ctrlZTogglesFollowingAndPageKeysScrollTheOutput() throws Exception {
    JScrollBar vs = shownAndConnected();
    send(lines(0, 100), "Cp1252");
    waitForText("line 99\r\n");
    waitFor(() -> atBottom(vs), "the view to follow the text");
    int bottom = vs.getValue();
    press(applet.inField, KeyEvent.VK_PAGE_UP, 0);
    int page = bottom - vs.getValue();
    assertTrue("scrolled up by " + page, page > vs.getVisibleAmount() / 2 && page < vs.getVisibleAmount());
    press(applet.inField, KeyEvent.VK_PAGE_DOWN, 0);
    assertEquals(bottom, vs.getValue());

    press(applet.inField, KeyEvent.VK_Z, InputEvent.CTRL_MASK);
    assertTrue(applet.scrolling);
    send(lines(100, 120), "Cp1252");
    waitForText("line 119\r\n");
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
    press(applet.inField, KeyEvent.VK_INSERT, InputEvent.CTRL_MASK);
    assertEquals("abc", clipboard());
    press(applet.inField, KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK);
    assertEquals("", applet.inField.getText());
    press(applet.inField, KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK);
    assertEquals("abc", applet.inField.getText());
  }

  @Test
  public void outputPastTheBufferLengthIsClippedFromTheTop() throws Exception {
    JScrollBar vs = shownAndConnected("BUFFER_LENGTH", "300", "BUFFER_CLIPPING", "100");
    send(lines(0, 60), "Cp1252");
    waitForText("line 59\r\n");
    waitFor(() -> applet.doc.getLength() <= 300, "the first clipping");
    StringBuilder last = new StringBuilder("END");
    while (last.length() < 148) {
      last.append('x');
    }
    send(last + "\r\n", "Cp1252");
    waitForText(last + "\r\n");
    waitFor(() -> applet.doc.getLength() == 200, "clipping down to 200: " + applet.doc.getLength());
    assertTrue(text().endsWith("\r\n" + last + "\r\n"));
    waitFor(() -> atBottom(vs), "the view to stay at the bottom");
  }

  private String topLine(JScrollBar vs) throws Exception {
    String[] line = new String[1];
    onEdt(() -> {
      int at = applet.outArea.viewToModel2D(new java.awt.Point(0, vs.getValue() + 2));
      String t = text();
      line[0] = t.substring(t.lastIndexOf('\n', at) + 1, t.indexOf('\r', at));
    });
    return line[0];
  }

  @Test
  public void clippingKeepsAScrolledUpViewOnTheSameText() throws Exception {
    JScrollBar vs = shownAndConnected("BUFFER_LENGTH", "2000", "BUFFER_CLIPPING", "1000");
    send(lines(0, 180), "Cp1252");
    waitForText("line 179\r\n");
    waitFor(() -> atBottom(vs), "the view to follow the text");
    int lineHeight = applet.outArea.getFontMetrics(applet.outArea.getFont()).getHeight();
    onEdt(() -> vs.setValue(vs.getValue() - 20 * lineHeight));
    waitFor(() -> applet.scrolling, "following to pause");
    String top = topLine(vs);
    send(lines(180, 230), "Cp1252");
    waitForText("line 229\r\n");
    waitFor(() -> applet.doc.getLength() < 1500, "the clipping");
    assertFalse(text().contains("line 100\r"));
    assertEquals(top, topLine(vs));
  }
}
