/*
 * Tests the history behind a line-input box and the clipboard key bindings for text fields.
 * HistoryListModel keeps entered lines in order with a cursor. Re-adding a line moves it to the
 * end, a size limit drops the oldest lines, and edits keep the cursor on the same line.
 * HistoryInputBox exposes that model through a HistoryTextField editor. Utilities installs copy,
 * cut and paste keys on a field, and an input-context wrapper routes key presses to a static
 * handler.
 */
package org.obtetra.visuals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

import org.obtetra.nfmca.ClientFixture;

public class VisualsTest extends ClientFixture {

  private static HistoryListModel model(String... items) {
    return new HistoryListModel(items);
  }

  @Test
  public void aHistoryInputBoxKeepsRecalledLinesMovedAndWithinItsSize() throws Exception {
    HistoryInputBox box = new HistoryInputBox(4);
    box.setEditable(true);
    HistoryTextField field = (HistoryTextField) box.getEditor();
    enter(field, "a");
    enter(field, "b");
    enter(field, "c");
    // Entering a line selects it, so after entering c one step up recalls b.
    onEdt(field::historyAscend);
    assertEquals("b", field.getText());
    // Re-entering the recalled b moves it to the end instead of adding a duplicate.
    enter(field, field.getText());
    assertArrayEquals(new Object[] {"a", "c", "b"}, field.getHistory().toArray());
    // A size of 4 holds at most three lines here, so entering d drops a, the oldest.
    enter(field, "d");
    assertArrayEquals(new Object[] {"c", "b", "d"}, field.getHistory().toArray());
    assertEquals(3, box.getItemCount());
    assertEquals(2, box.getSelectedIndex());
    // Other combo boxes keep their own keyboard navigation.
    assertNotNull(new JComboBox().getActionMap().get("selectNext"));
  }

  @Test
  public void ascendAndDescendStopAtBothEnds() {
    HistoryListModel m = model("a", "b", "c");
    // An index past the end leaves nothing selected, the position of a fresh line.
    m.setSelectedIndex(Integer.MAX_VALUE);
    assertNull(m.getSelectedItem());
    String got = "";
    for (int i = 0; i < 4; i++) {
      m.ascend();
      got += m.getSelectedItem();
    }
    for (int i = 0; i < 3; i++) {
      m.descend();
      got += m.getSelectedItem();
    }
    // Four ascents from past the end give c, b, a and then stay on a; three descents give b, c and
    // then null once past the last line.
    assertEquals("cbaabcnull", got);
    HistoryListModel empty = new HistoryListModel();
    empty.ascend();
    empty.descend();
    assertNull(empty.getSelectedItem());
  }

  @Test
  public void addElementMovesARecalledLineAndDropsTheOldestAtTheLimit() {
    HistoryListModel m = model("a", "b", "c");
    m.setSelectedIndex(1);
    m.addElement("b");
    assertArrayEquals(new Object[] {"a", "c", "b"}, m.toArray());
    assertEquals("b", m.getSelectedItem());
    m.ascend();
    m.ascend();
    // Two ascents from b reach a, which then moves to the end like b did.
    m.addElement("a");
    assertArrayEquals(new Object[] {"c", "b", "a"}, m.toArray());

    // A limit of 3 holds two lines: adding c drops a, and the added line becomes selected.
    HistoryListModel limited = new HistoryListModel(3);
    limited.addElement("a");
    limited.addElement("b");
    limited.addElement("c");
    assertArrayEquals(new Object[] {"b", "c"}, limited.toArray());
    assertEquals("c", limited.getSelectedItem());
  }

  @Test
  public void insertRemoveAndSetKeepTheCursorOnItsLine() {
    HistoryListModel m = model("a", "b", "c");
    m.setSelectedIndex(1);
    m.insertElementAt("x", 0);
    assertEquals("b", m.getSelectedItem());
    m.insertElementAt("y", 4);
    assertEquals("b", m.getSelectedItem());
    m.removeElementAt(0);
    assertEquals("b", m.getSelectedItem());
    m.removeElement("y");
    m.setElementAt("z", 0);
    assertArrayEquals(new Object[] {"z", "b", "c"}, m.toArray());
    assertEquals("b", m.getSelectedItem());

    // Built from an array, this model starts with three lines at limit 3, and each insert then
    // drops the first line.
    HistoryListModel limited = new HistoryListModel(new Object[] {"a", "b", "c"}, 3);
    limited.setSelectedIndex(2);
    // a, x, b, c loses a while the cursor stays on c.
    limited.insertElementAt("x", 1);
    assertArrayEquals(new Object[] {"x", "b", "c"}, limited.toArray());
    assertEquals("c", limited.getSelectedItem());
    limited.setSelectedIndex(0);
    // x, y, b, c loses x, the selected line, so the cursor falls on y, which is now first.
    limited.insertElementAt("y", 1);
    assertArrayEquals(new Object[] {"y", "b", "c"}, limited.toArray());
    assertEquals("y", limited.getSelectedItem());
  }

  @Test
  public void internationalizedBindingsGiveTheClipboardKeys() throws Exception {
    JTextField field = new JTextField("hello");
    // Drops the look and feel's clipboard keys and keeps the keymap that types characters.
    field.getInputMap().getParent().setParent(null);
    Utilities.setInternationalizedBindingsOn(field);
    onEdt(() -> {
      JFrame frame = new JFrame();
      frame.add(field);
      frame.pack();
      frame.setVisible(true);
      field.selectAll();
    });
    // With the look and feel's keys gone, each clipboard key below works only through the bindings
    // just installed.
    press(field, KeyEvent.VK_C, InputEvent.CTRL_MASK);
    assertEquals("hello", clipboard());
    press(field, KeyEvent.VK_X, InputEvent.CTRL_MASK);
    assertEquals("", field.getText());
    press(field, KeyEvent.VK_V, InputEvent.CTRL_MASK);
    // Ctrl+V and Shift+Insert each paste hello, giving hellohello.
    press(field, KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK);
    assertEquals("hellohello", field.getText());
    onEdt(field::selectAll);
    press(field, KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK);
    key(field, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, InputEvent.SHIFT_MASK, '\u007f');
    // Neither the typed DEL nor Ctrl+Shift+Insert changes the empty field or the clipboard.
    press(field, KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK);
    assertEquals("", field.getText());
    assertEquals("hellohello", clipboard());
    // Plain typing still reaches the kept keymap on both sides of a Shift+Insert paste.
    key(field, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, 'x');
    press(field, KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK);
    key(field, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 0, 'y');
    assertEquals("xhellohelloy", field.getText());

    // The wrapper passes key presses to the static handler, which consumes them when it acts on
    // them.
    InputContext context = new Utilities.InternationalizedBindingsInputContext(InputContext.getInstance());
    onEdt(() -> {
      field.setText("abc");
      field.selectAll();
    });
    KeyEvent copy = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_MASK, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED);
    onEdt(() -> context.dispatchEvent(copy));
    assertTrue(copy.isConsumed());
    assertEquals("abc", clipboard());
    KeyListener handler = Utilities.internationalized_text_bindings_handler;
    // With the static handler cleared, the context leaves the press unconsumed; the finally block
    // restores the handler so later tests keep the bindings.
    Utilities.internationalized_text_bindings_handler = null;
    try {
      KeyEvent unbound = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_MASK, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED);
      onEdt(() -> context.dispatchEvent(unbound));
      assertFalse(unbound.isConsumed());
    } finally {
      Utilities.internationalized_text_bindings_handler = handler;
    }
  }
}
