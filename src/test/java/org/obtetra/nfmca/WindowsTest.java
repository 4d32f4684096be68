/*
 * Tests the client's windows: detaching into its own frame and back, the fonts dialog opened from
 * the toolbar, and the about dialog. openFromToolbar clicks a toolbar button by index and returns
 * the first showing window of the wanted type; index 2 opens the fonts dialog and index 3 the
 * about dialog. Font checks read the fonts of both the output pane and the command line, and the
 * dialog's actions must change both together.
 */
package org.obtetra.nfmca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.Test;

public class WindowsTest extends ClientFixture {

  private <T extends Window> T openFromToolbar(int index, Class<T> type) throws Exception {
    onEdt(() -> ((JButton) applet.toolbar.getComponent(index)).doClick());
    // Closed dialogs are not showing, so a dialog opened again later in the same test is the one
    // returned.
    for (Window w : Window.getWindows()) {
      if (type.isInstance(w) && w.isShowing()) {
        return type.cast(w);
      }
    }
    throw new AssertionError(type.getSimpleName() + " did not open");
  }

  /** The styles (4) or sizes (12) list; the families list, found first, is as long as the machine makes it. */
  private static JList list(FontsDiag d, int size) {
    JList families = find(d, JList.class, l -> true);
    // Families are excluded by identity in case that list happens to have the same length as the
    // one wanted.
    return find(d, JList.class, l -> l != families && l.getModel().getSize() == size);
  }

  private void assertFont(int style, int size) {
    for (Font f : new Font[] {applet.outArea.getFont(), applet.inField.getFont()}) {
      assertEquals(style, f.getStyle());
      assertEquals(size, f.getSize());
    }
  }

  @Test
  public void detachMovesTheClientIntoItsFrameAndAttachOrClosingBringsItBack() throws Exception {
    applet("FRAME_TITLE", "Far away");
    onEdt(() -> applet.detachBut.doClick());
    assertTrue(applet.frame.isVisible());
    assertEquals("Far away", applet.frame.getTitle());
    // The same content pane object moves into the frame.
    assertSame(applet.contentPane, applet.frame.getContentPane());
    // While the client is detached, the applet's own content pane holds an Attach button.
    onEdt(() -> button(applet.getContentPane(), "Attach").doClick());
    assertFalse(applet.frame.isVisible());
    assertSame(applet.contentPane, applet.getContentPane());

    onEdt(() -> applet.detachBut.doClick());
    assertTrue(applet.isDetached());
    // Closing the frame must attach the client again, just as the Attach button does.
    onEdt(() -> applet.frame.dispatchEvent(new WindowEvent(applet.frame, WindowEvent.WINDOW_CLOSING)));
    assertFalse(applet.frame.isVisible());
    assertSame(applet.contentPane, applet.getContentPane());

    // Built with false and without init(), the client already has its content pane in place.
    MUDApplet attached = new MUDApplet(false);
    assertSame(attached.contentPane, attached.getContentPane());
  }

  @Test
  public void theFontsDialogAppliesRevertsAndOkays() throws Exception {
    applet();
    Font original = applet.outArea.getFont();
    FontsDiag d = openFromToolbar(2, FontsDiag.class);
    assertEquals("Choose font", d.getTitle());
    // The style constant doubles as the list index: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3.
    onEdt(() -> list(d, 4).setSelectedIndex(Font.BOLD));
    onEdt(() -> button(d, "Apply").doClick());
    assertFont(Font.BOLD, original.getSize());
    // Revert restores the original font while the dialog stays open.
    onEdt(() -> button(d, "Revert").doClick());
    assertEquals(original, applet.outArea.getFont());
    // Sizes are listed as strings.
    onEdt(() -> list(d, 12).setSelectedValue("24", false));
    onEdt(() -> button(d, "OK").doClick());
    assertFont(original.getStyle(), 24);
    assertFalse(d.isDisplayable());
  }

  @Test
  public void cancelEscapeEnterAndDoubleClickCloseTheFontsDialog() throws Exception {
    applet();
    Font original = applet.outArea.getFont();
    FontsDiag d = openFromToolbar(2, FontsDiag.class);
    onEdt(() -> list(d, 4).setSelectedIndex(Font.ITALIC));
    onEdt(() -> button(d, "Apply").doClick());
    // Cancel undoes the italic style that Apply had already set.
    onEdt(() -> button(d, "Cancel").doClick());
    assertEquals(original, applet.outArea.getFont());
    assertFalse(d.isDisplayable());

    FontsDiag escaped = openFromToolbar(2, FontsDiag.class);
    onEdt(() -> list(escaped, 4).setSelectedIndex(Font.ITALIC));
    // Escape closes the dialog without applying the selection.
    press(list(escaped, 4), KeyEvent.VK_ESCAPE, 0);
    assertEquals(original, applet.outArea.getFont());
    assertFalse(escaped.isDisplayable());

    FontsDiag entered = openFromToolbar(2, FontsDiag.class);
    onEdt(() -> list(entered, 4).setSelectedIndex(Font.ITALIC));
    // Enter applies the selection and closes the dialog.
    press(list(entered, 4), KeyEvent.VK_ENTER, 0);
    assertFont(Font.ITALIC, original.getSize());
    assertFalse(entered.isDisplayable());

    FontsDiag clicked = openFromToolbar(2, FontsDiag.class);
    JList sizes = list(clicked, 12);
    onEdt(() -> {
      sizes.setSelectedValue("10", false);
      // A click count of 2 makes this a double click, which applies the selected size and closes
      // the dialog; the style stays italic from the Enter above.
      sizes.dispatchEvent(new MouseEvent(sizes, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
    });
    assertFont(Font.ITALIC, 10);
    assertFalse(clicked.isDisplayable());
  }

  @Test
  public void theSizeFieldTakesNumbersOnly() throws Exception {
    applet();
    FontsDiag d = openFromToolbar(2, FontsDiag.class);
    // The enabled text field is taken as the size field.
    JTextField size = find(d, JTextField.class, JTextField::isEnabled);
    JButton apply = button(d, "Apply");
    JButton ok = button(d, "OK");
    onEdt(() -> {
      size.setText("1");
      size.replaceSelection("a");
      size.replaceSelection(" ");
      // Traced: "1", then "a" and " " are refused and "8" is kept, giving "18", which the sizes
      // list then selects too.
      size.replaceSelection("8");
    });
    assertEquals("18", size.getText());
    assertEquals("18", list(d, 12).getSelectedValue());
    assertTrue(apply.isEnabled());
    // An empty size disables both Apply and OK.
    onEdt(() -> size.setText(""));
    assertFalse(apply.isEnabled() || ok.isEnabled());
  }

  @Test
  public void theAboutDialogShowsTheBundleTextsAndCloses() throws Exception {
    applet();
    AboutDiag d = openFromToolbar(3, AboutDiag.class);
    // The title is the bundle's About_title text followed by " NFMCA".
    assertEquals(MUDApplet.i18n.getString("About_title") + " NFMCA", d.getTitle());
    assertNotNull(find(d, JLabel.class, l -> MUDApplet.i18n.getString("About_Name").equals(l.getText())));
    String text = find(d, JTextPane.class, t -> true).getText();
    // Each of these bundle texts must appear somewhere in the text pane.
    for (String key : new String[] {"About_Author_label", "About_Author", "About_Version", "About_License_Note", "About_Copyright"}) {
      assertTrue(key, text.contains(MUDApplet.i18n.getString(key)));
    }
    onEdt(() -> button(d, "Close").doClick());
    assertFalse(d.isDisplayable());
  }
}
