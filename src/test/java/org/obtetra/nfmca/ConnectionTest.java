package org.obtetra.nfmca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.InputStream;
import java.net.ServerSocket;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class ConnectionTest extends ClientFixture {
  static final String ESC = "\u001b[";

  private JButton connectButton() {
    return (JButton) applet.toolbar.getComponent(0);
  }

  private Color colour(String part) throws Exception {
    AttributeSet a = attributesAt(part);
    return a.isDefined(StyleConstants.Foreground) ? StyleConstants.getForeground(a) : null;
  }

  @Test
  public void connectShowsTheAddressAndTurnsTheActionIntoDisconnect() throws Exception {
    applet();
    connect();
    assertEquals(new Color(0xff, 0x00, 0x20), colour("Connected to"));
    assertEquals("Disconnect", connectButton().getAction().getValue(Action.SHORT_DESCRIPTION));
  }

  @Test
  public void aServerNotListeningGivesTheErrorAndTheDisconnectedView() throws Exception {
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    applet("PORT", String.valueOf(closed.getLocalPort()));
    onEdt(() -> applet.connBut.doClick());
    waitForText("The server seems to be down");
    assertTrue(StyleConstants.isItalic(attributesAt("The server seems")));
    waitFor(() -> "Connect".equals(connectButton().getAction().getValue(Action.SHORT_DESCRIPTION)), "the Connect action");
  }

  @Test
  public void serverOutputIsShownInItsColoursWithoutTelnetAndControlCodes() throws Exception {
    applet();
    connect();
    send(ESC + "1;31mred" + ESC + "0m plain\u00ff\u00fb\u0001 \u0007caf\u00e9\t" + ESC + "4;32mline\r\n", "Cp1252");
    waitForText("line\r\n");
    assertTrue(text().endsWith("red plain caf\u00e9\tline\r\n"));
    assertEquals(MUDApplet.colors[1][1], colour("red"));
    assertEquals(null, colour("plain"));
    assertEquals(MUDApplet.colors[0][2], colour("line"));
    assertTrue(StyleConstants.isUnderline(attributesAt("line")));
    assertFalse(StyleConstants.isUnderline(attributesAt("red")));
    assertFalse(StyleConstants.isBold(attributesAt("red")));
  }

  @Test
  public void codesWithNoTextBetweenAreMergedAndKeptForLaterText() throws Exception {
    applet();
    connect();
    send(ESC + "1m" + ESC + "34mhigh blue", "Cp1252");
    waitForText("high blue");
    send(" still", "Cp1252");
    waitForText("still");
    assertEquals(MUDApplet.colors[1][4], colour("high blue"));
    assertEquals(MUDApplet.colors[1][4], colour("still"));
  }

  @Test
  public void aSequenceSplitAcrossTwoReadsIsResumed() throws Exception {
    applet();
    connect();
    send("a" + ESC + "3", "Cp1252");
    waitForText("a");
    Thread.sleep(200);
    send("3myellow", "Cp1252");
    waitForText("yellow");
    assertTrue(text().endsWith("ayellow"));
    assertEquals(MUDApplet.colors[0][3], colour("yellow"));
  }

  @Test
  public void aSecondEscRestartsAndUnknownSequencesAreDropped() throws Exception {
    applet();
    connect();
    send(ESC + "3" + ESC + "35mmagenta " + ESC + "2Jcleared \u001b(B" + ESC + "36mcyan", "Cp1252");
    waitForText("cyan");
    assertTrue(text(), text().endsWith("magenta cleared (Bcyan"));
    assertEquals(MUDApplet.colors[0][5], colour("magenta"));
    assertEquals(MUDApplet.colors[0][5], colour("cleared"));
    assertEquals(MUDApplet.colors[0][6], colour("cyan"));
  }

  @Test
  public void aCommandIsEchoedAndSentWithANewline() throws Exception {
    applet();
    connect();
    enter(applet.inField, "look at me");
    assertEquals("look at me", peerIn.readLine());
    waitForText("look at me\n");
    assertEquals(MUDApplet.colors[1][3], colour("look at me"));
  }

  @Test
  public void nothingIsSentOrEchoedWhileDisconnected() throws Exception {
    applet();
    enter(applet.inField, "look");
    Thread.sleep(200);
    assertEquals("", text());
  }

  @Test
  public void theCharsetDecodesAndEncodes() throws Exception {
    applet("CHARSET", "UTF-8");
    connect();
    send("na\u00efve", "UTF-8");
    waitForText("na\u00efve");
    enter(applet.inField, "th\u00e9");
    byte[] expected = "th\u00e9\n".getBytes("UTF-8");
    InputStream in = peer.getInputStream();
    for (byte b : expected) {
      assertEquals(b, (byte) in.read());
    }
  }

  @Test
  public void anUnsupportedCharsetGivesTheError() throws Exception {
    applet("CHARSET", "No-Such-Charset");
    onEdt(() -> applet.connBut.doClick());
    accept();
    waitForText("Fatal! The given charset is not supported: \"No-Such-Charset\".");
    waitFor(() -> "Connect".equals(connectButton().getAction().getValue(Action.SHORT_DESCRIPTION)), "the Connect action");
  }

  @Test
  public void theCharsetPromptIsHiddenAndAnswered() throws Exception {
    applet("CHARSET", "UTF-8", "CHARSETS_START", "Charset?", "CHARSETS_END", ">", "CHARSET_SEND", "UTF-8");
    connect();
    send("Welcome\r\nCharset? UTF-8 Cp1252 >", "UTF-8");
    assertEquals("UTF-8", peerIn.readLine());
    send("caf\u00e9", "UTF-8");
    waitForText("caf\u00e9");
    assertTrue(text(), text().endsWith("Welcome\r\ncaf\u00e9"));
  }

  @Test
  public void disconnectByTheActionTheServerOrTheHostThenConnectAgain() throws Exception {
    applet();
    connect();
    onEdt(() -> connectButton().doClick());
    waitForText("Disconnected");
    assertEquals(-1, peer.getInputStream().read());
    assertEquals("Connect", connectButton().getAction().getValue(Action.SHORT_DESCRIPTION));

    onEdt(() -> connectButton().doClick());
    accept();
    waitFor(() -> text().split("Connected to").length == 3, "the second connection");
    peer.close();
    waitFor(() -> text().split("Disconnected").length == 3, "the second Disconnected");
    assertEquals("Connect", connectButton().getAction().getValue(Action.SHORT_DESCRIPTION));

    onEdt(() -> connectButton().doClick());
    accept();
    waitFor(() -> text().split("Connected to").length == 4, "the third connection");
    applet.stop();
    assertEquals(-1, peer.getInputStream().read());
    waitFor(() -> text().split("Disconnected").length == 4, "the third Disconnected");
  }
}
