/*
 * A Swing applet, also runnable on its own through main, that works as a text client for a
 * line-based server. It opens a TCP socket to the code base host, reads server text on a reader
 * thread, skips telnet command sequences, turns ANSI color codes into document styles and appends
 * the styled text to a MUDDocument shown in a scrolling pane. Every change to that document is
 * wrapped in a Runnable operation and handed to a MUDQueueThread, so reader output, user echoes
 * and status messages all pass through one queue. init resolves settings from applet parameters,
 * then the I18n bundle, then built-in defaults. The constructor builds a "connect" card and a
 * "mud" card, and connect spawns a Connector thread that opens the streams, optionally consumes a
 * charset prompt and starts the reader. The whole content pane can move between the applet and a
 * separate frame, and the output buffer is clipped from the top once it passes buffer_length.
 */
package org.obtetra.nfmca;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.obtetra.nfmca.event.FontProperty;
import org.obtetra.nfmca.event.MUDQueueThread;
import org.obtetra.nfmca.event.PropertyChangeEvent;
import org.obtetra.nfmca.event.PropertyChangeListener;
import org.obtetra.visuals.HistoryInputBox;

public class MUDApplet extends JApplet {
  /**
   * Every label, message and fallback setting is looked up in this bundle. getString throws
   * MissingResourceException for an absent key; init catches it only for the charset, charsets and
   * frame title keys, and the other lookups in this class let it propagate.
   */
  public static final ResourceBundle i18n = ResourceBundle.getBundle("org/obtetra/nfmca/I18n");
  public static final int DEFAULT_PORT = 9000;
  /**
   * Maximum document length in characters; the scroll bar listener clips the oldest text once the
   * document grows past it.
   */
  public static final int DEFAULT_BUFFER_LENGTH = 32000;
  /**
   * Extra characters removed below buffer_length on each clip, so clipping does not run again on
   * every new line; init replaces it only with a positive integer.
   */
  public static final int DEFAULT_BUFFER_CLIPPING = 4800;
  public static final String DEFAULT_CHARSET = "Cp1252";
  public static final String DEFAULT_FRAME_TITLE = "NFMCA";

  /**
   * Icons are static and loaded lazily on first use, then shared by every instance.
   */
  protected static ImageIcon discon_icon;
  protected static ImageIcon con_icon;
  protected static ImageIcon detach_icon;
  public static final String DISCON_TEXT = i18n.getString("Disconnect");
  public static final String CON_TEXT = i18n.getString("Connect");
  
  protected int port = DEFAULT_PORT;
  /**
   * Charset used to decode socket input, encode output and decode the telnet escape byte.
   */
  protected String charset;
  protected String frame_title;
  /**
   * After init, either all three are non-null and non-empty, or all three are null and Connector
   * skips prompt handling.
   */
  protected String charsets_start;
  protected String charsets_end;
  protected String charset_send;
  protected int buffer_length = DEFAULT_BUFFER_LENGTH;
  protected int buffer_clipping = DEFAULT_BUFFER_CLIPPING;
  /**
   * Assigned by the Connector thread and read from the Swing thread by fireInputText and
   * disconnect; osw stays null until both streams are open.
   */
  protected InputStreamReader isr;
  protected OutputStreamWriter osw;
  protected Socket sock;
  
    
  
  /**
   * One style context shared by all instances: it holds the named styles "uinput", "system" and
   * "error", plus one anonymous style per Run built in the static block.
   */
  protected static StyleContext styles = new StyleContext();
  protected static Style def = styles.getStyle(StyleContext.DEFAULT_STYLE);

  
      
  private FontProperty fontProperty;
  protected JTextPane outArea;
  protected JTextField inField;
  protected JComboBox comboBox;
  protected JButton connBut;
  protected CardLayout cl;
  protected CompatToolBar toolbar;
  protected JButton detachBut;
  private ConnectAction connectAction = new ConnectAction();
    
  protected MUDDocument doc;
  protected RelaxedCaret caret;
  
  /**
   * Attributes in effect at the end of the last translated batch. updateDocument applies each new
   * code list on top of it, so colors carry over between batches. It starts as the plain run with
   * no color, underline or bold.
   */
  private Run currRun = runs[0][0][0][0][0];
  /**
   * Code list translated last, compared by identity, so a pair holding the very same list skips
   * translation; the fresh empty list here matches no parser list.
   */
  private LinkedList currMapping = new LinkedList();
    
  
  /**
   * Started in initComponents; every change to doc is queued on it as one of the operation objects
   * defined below.
   */
  protected MUDQueueThread queueThread;
  
  /**
   * True while contentPane sits in the separate frame and the applet shows attachPane.
   */
  protected boolean detached = false;
  
  protected JFrame frame = null;
  protected JApplet applet = null;
  protected JPanel contentPane = new JPanel();
  protected JPanel attachPane = null;
  
  private Toolkit toolkit = Toolkit.getDefaultToolkit();
  
  private boolean restoreScroll;
  /**
   * True while the user has scrolled away from the bottom or pressed Ctrl+Z; while it is set, new
   * text does not pull the view down.
   */
  protected boolean scrolling = false;
  
  private boolean scrollProgress = false;
  
  private Object keyLock = new Object();
  
  private JScrollPane outScroll;
  /**
   * Visible rectangle of the output viewport, refreshed on connect and on every resize; Page Up
   * and Page Down pass it to getScrollableBlockIncrement.
   */
  private Rectangle viewRect;
  
  /**
   * Resolves each setting from the applet parameter first, then the I18n bundle, then the constant
   * default, logging each fallback on standard error. For an applet this runs after the
   * constructor, so initComponents has already built the UI with the field defaults; main calls it
   * by hand before detaching.
   */
  public void init() {
    String parameter;

    // A missing or non-numeric PORT keeps DEFAULT_PORT.
    parameter = getParameter("PORT");
    try {
      if (parameter == null) {
        System.err.println("\"port\" parameter not found. Using default " + port + ".");
      } else {
        port = Integer.parseInt(parameter);
      }
    } catch (NumberFormatException e) {
      System.err.println("\"port\" parameter should be set to an integer... Using default " + port + ".");
    }
      
    String typicalNotFoundMessage = " parameter not found. Using I18N's value ";
    
    String typicalI18nNotFoundMessage = " property not found in I18N. ";
    
    // CHARSET falls back to the bundle's Charset key, then to Cp1252.
    charset = getParameter("CHARSET");
    if (charset == null) {
      try {
        charset = i18n.getString("Charset");
        System.err.println("\"charset\"" + typicalNotFoundMessage + "\"" + charset + "\".");
      } catch (MissingResourceException e) {
        charset = DEFAULT_CHARSET;
        System.err.println("\"Charset\"" + typicalI18nNotFoundMessage + "Using default \"" + charset + "\"");
      }
    }
    
    // The three prompt settings are resolved in a chain: end is looked up only if start survived,
    // and send only if both did. A missing bundle key or an empty string at any step nulls all
    // three; for example, CHARSETS_START given but CHARSETS_END set to "" leaves start, end and
    // send null.
    charsets_start = getParameter("CHARSETS_START");
    if (charsets_start == null) {
      try {
        charsets_start = i18n.getString("Charsets_Start");
        System.err.println("\"charsets_start\"" + typicalNotFoundMessage + "\"" + charsets_start + "\".");
      } catch (MissingResourceException e) {
        charsets_end = null;
        charset_send = null;
        System.err.println("\"Charsets_Start\"" + typicalI18nNotFoundMessage + "Charsets autoselection disabled.");
      }
    }
    if ("".equals(charsets_start)) {
      charsets_start = null;
      charsets_end = null;
      charset_send = null;
    }
    
    if (charsets_start != null) {
      charsets_end = getParameter("CHARSETS_END");
      if (charsets_end == null) {
        try {
          charsets_end = i18n.getString("Charsets_End");
          System.err.println("\"charsets_end\"" + typicalNotFoundMessage + "\"" + charsets_end + "\".");
        } catch (MissingResourceException e) {
          charsets_start = null;
          charset_send = null;
          System.err.println("\"Charsets_End\"" + typicalI18nNotFoundMessage + "Charsets autoselection disabled.");
        }
      }
      if ("".equals(charsets_end)) {
        charsets_start = null;
        charsets_end = null;
        charset_send = null;
      }
    }
    
    if (charsets_start != null && charsets_end != null) {
      charset_send = getParameter("CHARSET_SEND");
      if (charset_send == null) {
        try {
          charset_send = i18n.getString("Charset_Send");
          System.err.println("\"charset_send\"" + typicalNotFoundMessage + "\"" + charset_send + "\".");
        } catch (MissingResourceException e) {
          charsets_start = null;
          charsets_end = null;
          System.err.println("\"Charset_Send\"" + typicalI18nNotFoundMessage + "Charsets autoselection disabled.");
        }
      }
      if ("".equals(charset_send)) {
        charsets_start = null;
        charsets_end = null;
        charset_send = null;
      }
    }
    
    frame_title = getParameter("FRAME_TITLE");
    if (frame_title == null) {
      try {
        frame_title = i18n.getString("Frame_title");
        System.err.println("\"frame_title\"" + typicalNotFoundMessage + "\"" + frame_title + "\".");
      } catch (MissingResourceException e) {
        frame_title = DEFAULT_FRAME_TITLE;
        System.err.println("\"Frame_title\"" + typicalI18nNotFoundMessage + "Using default \"" + frame_title + "\".");
      }
    }
      
    // Zero, negative or non-numeric values keep the default; for example, BUFFER_LENGTH=0 logs
    // "Invalid" and leaves 32000.
    parameter = getParameter("BUFFER_LENGTH");
    try {
      if (parameter == null) {
        System.err.println("\"buffer_length\" parameter not found. Using default " + buffer_length + ".");
      } else {
        int tmp;
        if ((tmp = Integer.parseInt(parameter)) <= 0) {
          System.err.println("Invalid \"buffer_length\" value. Using default " + buffer_length + ".");
        } else {
          buffer_length = tmp;
        }
      }
    } catch (NumberFormatException e) {
      System.err.println("\"buffer_length\" parameter should be set to an integer... Using default " + buffer_length + ".");
    }
      
    // Same positive-integer rule as buffer_length.
    parameter = getParameter("BUFFER_CLIPPING");
    try {
      if (parameter == null) {
        System.err.println("\"buffer_clipping\" parameter not found. Using default " + buffer_clipping + ".");
      } else {
        int tmp;
        if ((tmp = Integer.parseInt(parameter)) <= 0) {
          System.err.println("Invalid \"buffer_clipping\" value. Using default " + buffer_clipping + ".");
        } else {
          buffer_clipping = tmp;
        }
      }
    } catch (NumberFormatException e) {
      System.err.println("\"buffer_clipping\" parameter should be set to an integer... Using default " + buffer_clipping + ".");
    }
  
  }
  
  /**
   * The connectAction field initializer has already run, so its icons are loaded before
   * initComponents puts it on the toolbar; setDetached then moves the content pane into a frame if
   * asked.
   */
  public MUDApplet(boolean detachedAtStart) {
    applet = this;
    setContentPane(contentPane);
    initComponents();
    setDetached(detachedAtStart);
  }
  
  /**
   * Leaves the UI attached; main detaches it after init.
   */
  public MUDApplet() {
    applet = this;
    setContentPane(contentPane);
    initComponents();
  }
  
  /**
   * Applet stop hook: disconnect closes the socket and queues the disconnect message.
   */
  public void stop() {
    disconnect();
  }
  
  /**
   * Builds both cards of the CardLayout, creates the document and starts the queue thread, then
   * wires the output pane, scroll bar, input field and font property together. The "connect" card
   * shows first because it is added first.
   */
  protected void initComponents() {
    
    
    cl = new CardLayout();
    contentPane.setLayout(cl);
    
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    
    
    
    ImageIcon icon = null;
    
    try {
    // getResource gives null for a missing logo and ImageIcon then throws, so the label is built
    // with a null icon and shows nothing.
    icon = new ImageIcon(getClass().getResource("/mud_logo.gif"));
    } catch (Exception e) {
      System.err.println("Logo not found. Must be named \"/mud_logo.gif\""); 
    }

    panel.add(new JLabel(icon), BorderLayout.CENTER);
    
    Box box = new Box(BoxLayout.X_AXIS);
    box.add(Box.createHorizontalGlue());
    // This button only connects; disconnecting goes through the toolbar action.
    connBut = new JButton(i18n.getString("Connection")); 
    connBut.setBackground(new Color(0xff, 0xd7, 0x00));
    connBut.addActionListener(
    new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        connect();
      }
    });
    box.add(connBut);
    
    
    panel.add(box, BorderLayout.SOUTH);
    panel.setBackground(Color.black);
    contentPane.add(panel, "connect");
    
        
    
    
    // Block increment is one page minus one line, counted in whole lines of the current font. For
    // a 400-pixel view and 16-pixel lines: 400/16 = 25 lines, minus one gives 24, so 384 pixels
    // and one line of overlap. A view under two lines keeps its count, so under one line gives 0.
    outArea = new JTextPane() {
      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        int rh = getGraphics().getFontMetrics(getFont()).getHeight();
        int vr = (visibleRect.height / rh);
        if (vr > 1) {
          vr--;
        }
        return rh * vr;
      }
    };
    // The document and the queue thread are created before any connection, so status messages can
    // be queued at once.
    doc = new MUDDocument(styles);
    queueThread = new MUDQueueThread(doc);
    queueThread.start();
        
    
    outArea.setDocument(doc);
    // RelaxedCaret scrolls to the caret only during a mouse drag, so text appended at the end does
    // not move the view.
    caret = new RelaxedCaret();
    outArea.setCaret(caret);

    // Background and default text color come from the normal-intensity row of the color table:
    // index 0 for the pane, index 2 for the text.
    outArea.setBackground(colors[0][0]);
    
    outArea.setCursor(new Cursor(Cursor.TEXT_CURSOR));
    outArea.setEditable(false);
    // setDragEnabled is missing from older runtimes; the NoSuchMethodError is caught so the applet
    // still starts.
    try {
      outArea.setDragEnabled(true);
    } catch (NoSuchMethodError e) { System.err.println("DND disabled, mouse wheel disabled, and perfomance will suck: JRE too old... "
                                                       +" ('tis only the beginning)"); };
    
    outArea.copy();
    
    outArea.addMouseListener(
        new MouseAdapter() {
          Cursor tc = new Cursor(Cursor.TEXT_CURSOR);
            
          public void mouseEntered(MouseEvent me) { outArea.setCursor(tc); }
          // Only left-button releases act. A selection reaching the document end is shortened by
          // one character, then copied to the clipboard, and focus returns to the input field, so
          // selecting text copies it without a key press.
          public void mouseReleased(MouseEvent me) {
            if (!SwingUtilities.isLeftMouseButton(me)) {
              return;
            }
            if (Math.max(caret.getMark(), caret.getDot()) == doc.getLength()) {
              outArea.setSelectionEnd(doc.getLength() - 1);
            }
            outArea.copy();
            inField.requestFocus();
          }
          // A multi-click copies the word or line it selected; any click returns focus to the
          // input field.
          public void mouseClicked(MouseEvent me) {
            if (me.getClickCount() > 1) {
              outArea.copy();
            }
            inField.requestFocus();
          }
        });
    
    outArea.setForeground(colors[0][2]);

    // Named styles used by showUserInput, showSystemMessage and showErrorMessage; error shares the
    // system color and adds italics.
    Style uinput = styles.addStyle("uinput", null);
    StyleConstants.setForeground(uinput, colors[1][3]);

    Style system = styles.addStyle("system", null);
    Color sCol = new Color(0xff, 0x00, 0x20);
    StyleConstants.setForeground(system, sCol);
    
    Style error = styles.addStyle("error", null);
    StyleConstants.setForeground(error, sCol);
    StyleConstants.setItalic(error, true);


    
    
    
    
    // The editable combo box keeps the input history; its editor gets Enter, and the typed text is
    // sent unchanged.
    comboBox = new HistoryInputBox();
    comboBox.setEditable(true);
    inField = (JTextField)comboBox.getEditor();
    inField.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            String text = inField.getText();
            fireInputText(text);
          }
        });

    JPanel mudPanel = new JPanel();
    mudPanel.setLayout(new BorderLayout());
    
    JPanel outPanel = new JPanel();
    outPanel.setLayout(new BorderLayout());
    
    outScroll = new JScrollPane(outArea);

    JScrollBar vs = outScroll.getVerticalScrollBar();
    // Clips the buffer when it grows too long and keeps the view pinned to the bottom unless the user scrolled up
    vs.addAdjustmentListener(
        new AdjustmentListener() {
          // oldMax is the last seen scroll maximum and oldVal the last seen bottom edge of the
          // view (value plus visible amount); oldVal == oldMax means the view was at the bottom.
          int oldMax = vs.getMaximum();
          int oldVal = oldMax;
          boolean clipping = false;
          Object lock = new Object();
          
          public void adjustmentValueChanged(AdjustmentEvent ae) {
            // validate and setValue below fire this listener again; the flag makes those nested
            // calls return at once.
            if (clipping) {
              return;
            }
            // Clipping runs only when the document is over the limit and its soft lock is free;
            // the length is checked again once the lock is held.
            if (doc.getLength() > buffer_length && !doc.isSoftlyLocked()) {
              doc.lockSoftly();
              try {
                if (doc.getLength() > buffer_length) {
                  synchronized (lock) {
                    clipping = true;
                  }
                  
                  // When the user is away from the bottom, the pane is validated first, so the
                  // maximum measured next matches the text before removal.
                  if (oldVal != oldMax) {
                    outScroll.validate();
                  }
                  
                    
                  // Measured before removal, so the pixel height of the removed text is
                  // oldScrollMax - newMax.
                  int oldScrollMax = vs.getMaximum();
                  try {
                    // Clipping removes down to buffer_length minus buffer_clipping characters.
                    // With the defaults and 32500 characters, 32500 - 32000 + 4800 = 5300 are
                    // removed, leaving 27200. With buffer_clipping at or above buffer_length,
                    // everything is removed.
                    doc.remove(0, Math.min(doc.getLength(), doc.getLength() - buffer_length + buffer_clipping));
                    outScroll.validate();
                  } catch (BadLocationException e) {
                    showInternalError();
                  }
                  int newMax = vs.getMaximum();
                    
                    
                  // At the bottom, the view stays pinned to the new end. Otherwise the saved
                  // position moves up by the removed height: with oldMax 10000, newMax 8000 and
                  // oldVal 6000, oldVal becomes 4000 and the value becomes 4000 minus the visible
                  // amount, so the same text stays in view.
                  if (oldVal == oldMax) {
                    oldVal = newMax;
                    oldMax = newMax;
                  } else {
                    oldVal -= (oldScrollMax - newMax);
                    oldMax = newMax;
                    vs.setValue(oldVal - vs.getVisibleAmount());
                  }
                    
                    
                  clipping = false;
                }
              } finally {
                doc.unlockSoftly();
              }
            } else {
              // Ordinary change: either the content grew or the user moved the thumb.
              synchronized (lock) {
                if (clipping) {
                  return;
                }
                int newMax = vs.getMaximum();
                int val = vs.getValue() + vs.getVisibleAmount();
                // Content grew. If the last bottom edge was within 7 pixels of the old end and
                // scroll lock is off, the view follows the new end (the model clamps the value to
                // the last page); otherwise only the new maximum and position are remembered.
                if (newMax != oldMax) {
                  if (oldVal >= oldMax - 7 && !scrolling) {
                    oldVal = newMax;
                    oldMax = newMax;
                    vs.setValue(newMax);
                  } else {
                    oldMax = newMax;
                    oldVal = val;
                  }
                } else {
                  // An unchanged maximum means the user scrolled: moving up turns scroll lock on,
                  // and moving back to within 7 pixels of the end turns it off.
                  if (val < oldVal && !scrolling) {
                    scrolling = true;
                  } else if (oldVal < val && val >= newMax - 7 && scrolling) {
                    scrolling = false;
                  }
                  oldVal = val;
                }
              }
            }
          }
        });
    // Keypad keys send fixed command words, Page Up and Page Down scroll the output without
    // leaving the input field, Ctrl+Z toggles scroll lock, and Shift+Delete, Ctrl+Insert and
    // Shift+Insert cut, copy and paste in the field.
    inField.addKeyListener(
        new KeyAdapter() {
          boolean processingKey = false;
          public void keyPressed(KeyEvent ke) {
            String directive = null;
            
            switch (ke.getKeyCode()) {
              case KeyEvent.VK_NUMPAD1: directive = "rest"; break;
              case KeyEvent.VK_NUMPAD2: directive = "south"; break;
              case KeyEvent.VK_NUMPAD4: directive = "west"; break;
              case KeyEvent.VK_NUMPAD5: directive = "look"; break;
              case KeyEvent.VK_NUMPAD6: directive = "east"; break;
              case KeyEvent.VK_NUMPAD7: directive = "sleep"; break;
              case KeyEvent.VK_NUMPAD8: directive = "north"; break;
              case KeyEvent.VK_NUMPAD9: directive = "wake"; break;
              case KeyEvent.VK_ADD: directive = "down"; break;
              case KeyEvent.VK_SUBTRACT: directive = "up"; break;
              case KeyEvent.VK_PAGE_UP: 
                // Moves by one block as computed by the output pane for the cached viewRect; the
                // scroll bar model clamps values past either end.
                int value = vs.getValue() - outArea.getScrollableBlockIncrement(viewRect, 0, 0);
                vs.setValue(value);
                return;
              case KeyEvent.VK_PAGE_DOWN: 
                value = vs.getValue() + outArea.getScrollableBlockIncrement(viewRect, 0, 0);
                vs.setValue(value);
                return;
              // Without Ctrl, Z is typed normally. With Ctrl, scroll lock is released with a jump
              // to the end, or switched on so new text no longer moves the view.
              case KeyEvent.VK_Z:
                if ((ke.getModifiers() & InputEvent.CTRL_MASK) != InputEvent.CTRL_MASK) {
                  return;
                }
                if (scrolling) {
                  scrolling = false;
                  vs.setValue(vs.getMaximum());
                } else {
                  scrolling = true;
                }
                return;
              case KeyEvent.VK_DELETE:
                // Without Shift, Delete keeps its normal action.
                if ((ke.getModifiers() & InputEvent.SHIFT_MASK) != InputEvent.SHIFT_MASK) {
                  return;
                }
                inField.cut();
                ke.consume();
                break;
              case KeyEvent.VK_INSERT:
                if ((ke.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                  inField.copy();
                } else if ((ke.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
                  inField.paste();
                } else {
                  return;
                }
                // Insert gives no keyTyped, so nothing is marked.
                ke.consume();
                return;
              // Any other key is left to the field, and processingKey stays clear.
              default: return;
            }
            
            // Only keypad commands and Shift+Delete reach this point. The flag makes keyTyped
            // swallow the character that follows, so keypad 8 sends "north" without an '8' landing
            // in the field.
            processingKey = true;
            
            if (directive != null) {
              fireInputText(directive);
            }
          }
          
          public void keyTyped(KeyEvent ke) {
            if (processingKey) {
              ke.consume();
              processingKey = false;
            }
          }
        });
        
    
    
    outPanel.add(outScroll, BorderLayout.CENTER);
        
    toolbar = makeToolBar();
    outPanel.add(toolbar, BorderLayout.NORTH);
    
    mudPanel.add(outPanel, BorderLayout.CENTER);
    
    mudPanel.add(comboBox, BorderLayout.SOUTH);
    
    // Font size is 16 on screens larger than 800x600 in both directions, otherwise 14.
    Dimension scrSize = toolkit.getScreenSize();
    
    int size;
    if (scrSize.width > 800 && scrSize.height > 600) {
      size = 16;
    } else {
      size = 14;
    }
    
    contentPane.add(mudPanel, "mud");
    
    
    Font inFont = inField.getFont();
    
    // Output and input share one font; when the requested family resolves to the input field's
    // current family, the logical DialogInput font is used instead.
    Font outFont = new Font("Courier New", Font.PLAIN, size);
    if (outFont.getFamily().equals(inFont.getFamily())) {
      outFont = new Font("DialogInput", Font.PLAIN, size);
    }
    // The font dialog edits this property. Each change is applied to both the output pane and the
    // input field, and the scroll pane is revalidated for the new line height.
    fontProperty = new FontProperty(outFont);
    fontProperty.addPropertyChangeListener(
        new PropertyChangeListener() {
          public void propertyChanged(PropertyChangeEvent pce) {
            outArea.setFont((Font)pce.getNewValue());
            inField.setFont((Font)pce.getNewValue());
            
            outScroll.validate();
          }
        });

    outArea.setFont(outFont);

    inField.setFont(outFont);
    
    inField.paste();
    inField.setText("");
    
    
    // Keeps viewRect current for Page Up and Page Down.
    contentPane.addComponentListener(
        new ComponentAdapter() {
          public void componentResized(ComponentEvent ce) {
            viewRect = outScroll.getViewport().getViewRect();
          }
        });
  }
  
  /**
   * Input is ignored unless the view is connected and the connector has opened the writer. The
   * echo is queued before the write. The length text.length() + 1 covers the appended '\n'.
   */
  protected void fireInputText(String text) {
    if (!connectAction.isConnectedView() || osw == null) {
      return;
    }
    
    // The echo goes through the same queue as server text, so it appears in order after output
    // already queued.
    queueThread.enqueue(new UserInputOperation(text), true);
    try {
      osw.write(text + '\n', 0, text.length() + 1);
      osw.flush();
    } catch (IOException ioe) {
      // A write failure reports the error through the queue and closes the connection.
      prepareErrorMessage("Damn! It's I/O error.");
      disconnect();
    }
  }
  
  /**
   * The toolbar holds the connect action, the detach toggle, and the fonts and about buttons. Each
   * dialog button keeps its last dialog and raises it while visible; otherwise it builds a new one
   * owned by the enclosing frame, which getFrame may return as null.
   */
  private CompatToolBar makeToolBar() {
    CompatToolBar jtb = new CompatToolBar("Tools", JToolBar.HORIZONTAL);
    
    jtb.setRollover(true);
    
    
    jtb.add(connectAction);
    
     
    // Shared static icon; createAttachPane also loads it when needed.
    if (detach_icon == null) {
      detach_icon = new ImageIcon(getClass().getResource("/org/obtetra/nfmca/detach.gif"));
    }
    detachBut = new JButton(detach_icon); 
    detachBut.setToolTipText(i18n.getString("Detach"));
    
    detachBut.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          setDetached(!isDetached());
          
          inField.requestFocus();
        }  
      });
    jtb.add(detachBut);
        
    



    
    ImageIcon font_icon = new ImageIcon(getClass().getResource("/org/obtetra/nfmca/label.gif"));
    JButton fontBut = new JButton(font_icon); 
    fontBut.setToolTipText(i18n.getString("Fonts"));
    fontBut.addActionListener(new ActionListener() {
        FontsDiag diag;
        public void actionPerformed(ActionEvent evt) {
          if (diag != null && diag.isVisible()) {
            diag.toFront();
          } else {
            diag = new FontsDiag(getFrame(contentPane), fontProperty, i18n);
            diag.setVisible(true);
          }
        }  
      });
    jtb.add(fontBut);
    
    
    
    ImageIcon about_icon = new ImageIcon(getClass().getResource("/org/obtetra/nfmca/about.gif"));
    JButton aboutBut = new JButton(about_icon); 
    aboutBut.setToolTipText(i18n.getString("About"));
    aboutBut.addActionListener(new ActionListener() {
        AboutDiag diag;
        public void actionPerformed(ActionEvent evt) {
          if (diag != null && diag.isVisible()) {
            diag.toFront();
          } else {
            diag = new AboutDiag(getFrame(contentPane), i18n);
            diag.setVisible(true);
          }
        }  
      });
    jtb.add(aboutBut);
    
    return jtb;
  }
  
  /**
   * The view switches to connected and the "mud" card shows at once. The socket is opened by a
   * Connector thread so the Swing thread does not block, and each failure path there reverts the
   * view to disconnected.
   */
  protected void connect() {
    
      
    connectAction.connectedView();
    cl.show(contentPane, "mud");
    inField.requestFocus();
    
    viewRect = outScroll.getViewport().getViewRect();
    
    // The last connection's writer is dropped, so input waits for the new one.
    osw = null;
    Connector con = new Connector();
    con.start();
    
    
  }
  
  
  /**
   * Closing the socket makes the reader's blocking read end, which stops the reader thread. The
   * "mud" card stays visible, and the disconnect message is queued after any pending output.
   */
  protected void disconnect() {
    connectAction.disconnectedView();

    if (sock != null) {
      try {
        sock.close();
      } catch (IOException ioe) {}
    }
    
    
    String message = i18n.getString("Disconnect_message");
    queueThread.enqueue(new SystemMessageOperation(message), false);
  }
  
  /**
   * Errors from worker threads are queued rather than drawn directly, so they appear in order with
   * server text.
   */
  protected void prepareErrorMessage(String text) {
    queueThread.enqueue(new ErrorMessageOperation(text), true);
  }
  
  /**
   * Run by a queued ErrorMessageOperation; the text is appended on its own line, framed by
   * newlines, in the "error" style.
   */
  protected void showErrorMessage(String text) {
    try {
      doc.insertString(doc.getLength(), "\n" + text + "\n", styles.getStyle("error"));
    } catch(BadLocationException e) {
      showInternalError();
    }
  }
  
  /**
   * Run by a queued SystemMessageOperation; same framing as error messages, in the "system" style.
   */
  protected void showSystemMessage(String text) {
    try {
      doc.insertString(doc.getLength(), "\n" + text + "\n", styles.getStyle("system"));
    } catch(BadLocationException e) {
      showInternalError();
    }
  }
  
  /**
   * Run by a queued UserInputOperation; only a trailing newline is added, so the echo continues
   * the current line.
   */
  protected void showUserInput(String text) {
    try {
      doc.insertString(doc.getLength(), text + '\n', styles.getStyle("uinput"));
    } catch(BadLocationException e) {
      showInternalError();
    }
  }
   
  /**
   * Modal dialog over the content pane, shown for any BadLocationException from the document calls
   * in this class.
   */
  protected void showInternalError() {
    JOptionPane.showMessageDialog(contentPane, "Hmmm... It reminds me...\n" +
            "C'mon, it's on tip of my tongue..\n" +
            "Oh My Gawd... Its INTERNAL ERROR!", "WTF?!",
        JOptionPane.ERROR_MESSAGE);
  }
  
  // Replaces each (ANSI codes, text) pair with (style, text) and appends them to the document
  protected void updateDocument(LinkedList mappings) {
    
    
    Iterator iterator = mappings.iterator();
      
    while (iterator.hasNext()) {
      Object[] mapPair = (Object[]) iterator.next();
      StringBuffer text = (StringBuffer) mapPair[1];
      LinkedList mapping = (LinkedList) mapPair[0];
      // Consecutive pairs often share one list object; only a new list is translated.
      if (mapping != currMapping) {
        
        
        currMapping = mapping;
        
        // Translation starts from the current run, so codes modify the attributes already in
        // effect. Code 0 resets everything, 1 sets high intensity, 4 sets underline, and 30 to 37
        // pick color value - 30. For example, [1, 32] on the plain run gives override on, high on
        // and color 2, selecting runs[1][1][2][0][0]. Any other code is logged and ignored.
        Iterator currIterator = currMapping.iterator();
        boolean colorOverride = currRun.colorOverride;
        boolean high = currRun.high;
        byte fore = currRun.color;
        boolean underline = currRun.underline;
        boolean bold = currRun.bold;
        
        while (currIterator.hasNext()) {
          int value = ((Integer)currIterator.next()).intValue();
          
          switch (value) {
            case 0:
              colorOverride = false;
              high = false;
              fore = 0;
              underline = false;
              bold = false;
              break;
            case 1: colorOverride = true; high = true; break;
            case 4: underline = true; break;
            case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
              colorOverride = true;
              fore = (byte) (value - 30);
              break;
          default:
            System.err.println("Fixme: Received unimplemented ANSI code: " + value);
        }
      }
        
      // When colorOverride is false, high is false and fore is 0, because only code 0 or a runs[0]
      // starting state leaves the override off; so the index stays inside the 1x1 inner arrays of
      // runs[0].
      currRun = runs[colorOverride ? 1 : 0][high ? 1 : 0][fore][underline ? 1 : 0][bold ? 1 : 0];
      }
      // currRun is always one of the instances in runs, the same objects used as keys in
      // runsStylesMap, so the lookup finds its style. The pair is rewritten in place into the
      // (Style, String) form that doc.insertMappings takes.
      mapPair[0] = runsStylesMap.get(currRun);
      mapPair[1] = text.toString();
    }
    
    
    try {
      doc.insertMappings(doc.getLength(), mappings);
    } catch(BadLocationException e) {
      showInternalError();
    }
  
  }
  
  
  private void connectState() {
    connBut.setEnabled(true);
    connBut.setText(CON_TEXT);
    outArea.setText("");
    inField.setText("");
    cl.show(contentPane, "connect");
  }
  
  /**
   * Moves contentPane between the applet and a lazily created frame; while detached, the applet
   * shows attachPane with a button to bring it back. A call with the current state does nothing.
   */
  public void setDetached(boolean value) {
    if (value == detached) {
      return;
    }
    
    if (frame == null) {
      createFrame();
    }
    
    if (attachPane == null) {
      createAttachPane();
    }
    
    if (value) {
      detached = true;
      frame.setContentPane(contentPane);
      applet.setContentPane(attachPane);
    } else {
      detached = false;
      applet.setContentPane(contentPane);
      // The frame gets an empty panel so contentPane has the applet as its only holder before the
      // frame is hidden.
      frame.setContentPane(new JPanel());
      frame.setVisible(false);
    }
    
    frame.validate();
    applet.validate();
    
    if (value) {
      // Shown only after both containers are validated, so the frame opens already laid out.
      frame.setVisible(true);
    }

    detachBut.setEnabled(false);
    detachBut.setEnabled(true);
  }
  
  public boolean isDetached() {
    return detached;
  }
  
  /**
   * The frame is 800x600, or 640x480 when the screen is narrower or shorter than that, and is
   * centered: on a 1024x768 screen it sits at (112, 84). Closing the window reattaches instead of
   * ending anything.
   */
  protected void createFrame() {
    frame = new JFrame(frame_title);
    
    int width = 800;
    int height = 600;
    Dimension scrSize = toolkit.getScreenSize();
    
    if (scrSize.width < 800 || scrSize.height < 600) {
      width = 640;
      height = 480;
    }
    
    frame.setSize(width, height);
    frame.setLocation((scrSize.width - width) / 2, (scrSize.height - height) / 2);
    
    frame.addWindowListener(
        new WindowAdapter() {
          public void windowClosing(WindowEvent we) {
            setDetached(false);
          }
        });
  }
  
  /**
   * Placeholder shown in the applet while detached: one button, centered by glue on a black
   * background, that calls setDetached(false).
   */
  protected void createAttachPane() {
    attachPane = new JPanel();
    attachPane.setLayout(new BoxLayout(attachPane, BoxLayout.Y_AXIS));
    attachPane.add(Box.createVerticalGlue());
    
    Box box = new Box(BoxLayout.X_AXIS);
    box.add(Box.createHorizontalGlue());
    
    if (detach_icon == null) {
      detach_icon = new ImageIcon(getClass().getResource("/org/obtetra/nfmca/detach.gif"));
    }
    
    JButton button = new JButton(i18n.getString("Attach_label")); 
    button.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            setDetached(false);
          }
        });
    box.add(button);
    box.add(Box.createHorizontalGlue());
    
    attachPane.add(box);
    
    attachPane.add(Box.createVerticalGlue());
    attachPane.setBackground(Color.black);
    box.setBackground(Color.black);
    button.setBackground(new Color(0xff, 0xd7, 0x00));
  }
  
  /**
   * Walks up to the top-level container and returns it when it is a Frame, else null; the dialogs
   * take the result as their owner.
   */
  protected static Frame getFrame(Component comp) {
    while (comp.getParent() != null) {
      comp = comp.getParent();
    }
    if (!(comp instanceof Frame)) {
      return null;
    }
    return (Frame)comp;
  }
  
  
  /**
   * Row 0 holds the normal color and row 1 the high-intensity color for each ANSI index 0 to 7,
   * which is the code value minus 30; Run.toStyle picks the row by high.
   */
  protected static final Color[][] colors = {
    {
      new Color(  0x00, 0x00, 0x00 ), new Color( 0x80, 0x00, 0x00 ),
      new Color( 0x00, 0xb3, 0x00 ), new Color( 0x80, 0x80, 0x00 ),
      new Color( 0x00, 0x00, 0x80 ), new Color( 0x80, 0x00, 0x80 ),
      new Color( 0x00, 0x80, 0x80 ), new Color( 0xc0, 0xc0, 0xc0 ) },
  {new Color( 0x80, 0x80, 0x80 ), new Color( 0xff, 0x00, 0x00 ),
  new Color( 0x00, 0xff, 0x00 ), new Color( 0xff, 0xff, 0x00 ),
  new Color( 0x00, 0x00, 0xff ), new Color( 0xff, 0x00, 0xff ),
  new Color( 0x00, 0xff, 0xff ), new Color( 0xff, 0xff, 0xff ) }
  };
  
  // Indexed by [colorOverride][high][color][underline][bold]
  protected static Run[][][][][] runs = new Run[2][][][][];
  
  /**
   * Maps each Run instance in runs to its Style, built once in the static block; lookups match by
   * instance.
   */
  protected static HashMap runsStylesMap = new HashMap();
  
  static {
    // Builds 64 runs with override, covering every intensity, color, underline and bold, and 4
    // without override, where intensity and color are left out, so the inner arrays of runs[0] are
    // 1x1. Each run gets one style. This block runs after styles and colors are set, because
    // static initializers run in text order.
    runs[1] = new Run[2][8][2][2];
    for (byte high = 0; high < 2; high++) {
      for (byte fore = 0; fore < colors[0].length; fore++) {
        for (byte underline = 0; underline < 2; underline++) {
          for (byte bold = 0; bold < 2; bold++) {
            Run run = new Run(high == 1, fore, underline == 1, bold == 1);
            runs[1][high][fore][underline][bold] = run;
            runsStylesMap.put(run, run.toStyle());
          }
        }
      }
    }
    runs[0] = new Run[1][1][2][2];
    for (byte underline = 0; underline < 2; underline++) {
      for (byte bold = 0; bold < 2; bold++) {
        Run run = new Run(underline == 1, bold == 1);
        runs[0][0][0][underline][bold] = run;
        runsStylesMap.put(run, run.toStyle());
      }
    }
  }
  
  /**
   * One combination of display attributes. With colorOverride false, the text keeps the pane's
   * default foreground, and high and color are not used.
   */
  public static class Run implements Cloneable {
    public static final Run DEFAULT_RUN = new Run(false, false);
    
    public boolean high;
    public boolean colorOverride;
    public byte color;
    public boolean underline;
    public boolean bold;
    
    /**
     * Colored run; the other constructor leaves color at 0.
     */
    public Run(boolean high, byte color, boolean underline, boolean bold) {
      this.high = high;
      this.color = color;
      this.underline = underline;
      this.bold = bold;
      colorOverride = true;
    }
    
    public Run(boolean underline, boolean bold) {
      this.underline = underline;
      this.bold = bold;
      colorOverride = false;
      high = false;
    }
    
    public void setColor(byte color) {
      this.color = color;
      colorOverride = true;
    }
    public void setHigh(boolean high) {
      this.high = high;
    }
    public void setBold(boolean bold) {
      this.bold = bold;
    }
    public void setUnderline(boolean underline) {
      this.underline = underline;
      
    }
    
    /**
     * Adds a new anonymous style to the shared context on each call. Only the attributes that are
     * set are stored, so the rest fall back to the pane's defaults.
     */
    public Style toStyle() {
      Style appStyle = styles.addStyle(null, null);
      
      if (colorOverride) {
        StyleConstants.setForeground(appStyle, colors[high ? 1 : 0][color]);
      }
      if (underline) {
        StyleConstants.setUnderline(appStyle, true);
      }
      if (bold) {
        StyleConstants.setBold(appStyle, true);
      }
      return appStyle;
    }
    
    /**
     * Shallow field copy; null would come back only if cloning were refused, which implementing
     * Cloneable rules out.
     */
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }
    
    /**
     * High and color count only when both runs override the color. This overloads rather than
     * overrides Object.equals, so collections still compare runs by instance.
     */
    public boolean equals(Run other) {
      return other.underline == underline && other.bold == bold
        && other.colorOverride == colorOverride && (!colorOverride 
            || (other.high == high && other.color == color));
    }
  }
  
  /**
   * Reads the socket into cbuf, feeds each character to the parser, and hands the parser's pending
   * (codes, text) pairs to the queue as one DocumentUpdateOperation. That happens whenever the
   * buffer is used up and either it was nearly full or no more input is ready. The thread ends on
   * end of stream or an I/O error; Connector may fill cbuf and read before starting it.
   */
  protected class MUDReaderThread extends Thread {
    public static final int DEFAULT_BUFFER_SIZE = 1024;
    
    protected int bufferSize = DEFAULT_BUFFER_SIZE;
    
    /**
     * Each read takes at most 512 characters; bufferSize only sizes the BufferedReader, at 2048
     * characters.
     */
    char[] cbuf = new char[512];
    
    /**
     * Character that byte 0xFF decodes to in the connection charset; parseNext treats it as the
     * start of a telnet command.
     */
    protected char telesc;
    
    /**
     * Number of valid characters in cbuf; parser.i walks from 0 up to it.
     */
    private int read = 0;
    
    private Parser parser = new Parser();
    
    protected BufferedReader br;
      
    public MUDReaderThread(InputStreamReader in, char telesc) {
      super("MUD reader");
      br = new BufferedReader(in, bufferSize * 2);
      this.telesc = telesc;
    }
    
    public void run() {
      try {
        parser.i = 0;
        
        for (;;) {
          // The nearly-full test is read > 512 - 25 = 487. A full chunk from a busy stream goes to
          // the queue at once, while a smaller one waits for the next read only if more input is
          // ready, so short bursts are batched and a pause flushes them.
          if (parser.i >= read) {
            if (read > cbuf.length - cbuf.length / 20 || !br.ready()) {
              queueThread.enqueue(new DocumentUpdateOperation(parser.mappings), false);
              parser.reset();
            }
            
            // Blocks until data arrives; -1 marks the end of the stream.
            read = br.read(cbuf, 0, cbuf.length);
            if (read == -1) {
              disconnect();
              break;
            }
            parser.i = 0;
          }
          
          // parseNext may itself move i forward inside an escape sequence; the increment after it
          // then steps past the last character it used.
          parser.parseNext();
            
          parser.i++;
        }
          
            
      } catch (IOException ioe) {
        // An exception after the user disconnected, with the view already disconnected, comes from
        // the closed socket and stays silent.
        if (connectAction.isConnectedView()) {
          prepareErrorMessage("Damn! It's I/O error.");
          disconnect();
        }
      } finally {
        
        // Pending text not yet queued is dropped here.
        read = 0;
        parser.reset();
      }
    }
    
    
    
    /**
     * Keeps state between reads, so an escape sequence split across two chunks resumes. currCodes
     * holds the partial sequence (ESC, '[' and the current digits), parsedCodes the numbers parsed
     * so far, readyCodes the code list for the current text, and mappings the pairs of code list
     * and text since the last flush.
     */
    class Parser {
      StringBuffer currCodes = new StringBuffer();
      LinkedList parsedCodes = new LinkedList();
      LinkedList readyCodes = new LinkedList();
      StringBuffer currText;
      LinkedList mappings;
      boolean telcode;
      int i;
      
      public Parser() {
        reset();
      }
      
      /**
       * Starts a new batch whose first pair reuses the last readyCodes, so a color set before a
       * flush still applies; a telnet sequence in progress is forgotten.
       */
      public void reset() {
        currText = new StringBuffer();
        mappings = new LinkedList();
        telcode = false;
        mappings.add(new Object[]{readyCodes, currText});
      }

      /**
       * Handles cbuf[i]. For "ESC[1;32mHi": ESC opens currCodes, '[' is checked and appended, '1'
       * is kept until ';' turns it into 1, "32" becomes 32 at 'm', and [1, 32] becomes readyCodes.
       * "Hi" then goes into the text of a new pair, or, when no text came in between, into the
       * previous pair with the codes merged.
       */
      public void parseNext() {
        // Telnet command sequences are skipped until a 0x01 or 0x00 byte
        if (cbuf[i] == telesc) {
          telcode = true;
          return;
        } 
        if (telcode) {
          if (cbuf[i] == (char)0x01 || cbuf[i] == (char)0x00) {
            telcode = false;
          }
          return;
        }
        
        if (cbuf[i] == (char)0x1b) {
          // An ESC inside a pending sequence drops that sequence and starts a new one.
          if (currCodes.length() != 0) {
            currCodes.setLength(0);
            currCodes.append((char)0x1b);
            System.err.println("Received two overlapping ANSI sequences.");
          } else {
            currCodes.append((char)0x1b);
          }
          return;
        }
        int currLength;
        if ((currLength = currCodes.length()) > 0) {
          if (currLength == 1) {
            parsedCodes = new LinkedList();
            // Anything but '[' after ESC drops the sequence; i-- lets the caller's increment
            // return to this character, so it is handled again as plain input.
            if (cbuf[i] != '[') {
              System.err.println("Unknown ANSI sequence beginning:" + " 0x1b 0x" + Integer.toHexString(cbuf[i]) + ".");
              currCodes.setLength(0);
              i--;
              return;
            } else {
              currCodes.append(cbuf[i++]);
            }
          }
          
          // Consumes digits, ';' and the final 'm' up to the end of the chunk. An empty parameter,
          // as in "ESC[m" or ";;", fails to parse, is logged and adds no code.
          while (i < read) {
            char ch = cbuf[i];
            if ((ch >= '0' && '9' >= ch) || ch == ';' || ch == 'm') {
              if (ch == ';' || ch == 'm') {
                try {
                  currLength = currCodes.length();
                  String digitValue = currCodes.substring(2);
                  currCodes.delete(2, currLength);
                  
                  parsedCodes.addLast(Integer.valueOf(digitValue));
                } catch (NumberFormatException ex) {
                  System.err.println("NumberFormatException while parsing ANSI: " + ex.toString());
                }
                if (ch == 'm') {
                  break;
                }
              } else {
                currCodes.append(cbuf[i]);
              }
            } else {
              break;
            }
            i++;
          }
          // The chunk ended inside the sequence; i == read makes the run loop fetch more, and
          // currCodes and parsedCodes carry on.
          if (i == read) {
            return;
          }
          // With any other terminator, the sequence is discarded and the terminator itself is not
          // shown as text, but for an ESC, which is handled again as the start of the next sequence.
          if (cbuf[i] != 'm') {
            System.err.println("Unimplemented ANSI sequence ending: '" + cbuf[i] + "'.");
            if (cbuf[i] == (char)0x1b) {
              i--;
            }
          } else {
            // With no text since the previous pair, the new codes are appended to a copy of that
            // pair's list instead of adding an empty pair. The copy leaves the old list, which may
            // be shared, unchanged, and as a new object it is translated again by updateDocument.
            readyCodes = parsedCodes;
            if (currText.length() == 0) {
              Object[] lastObjects = (Object[])mappings.getLast();
              LinkedList totalCodes = (LinkedList)((LinkedList)lastObjects[0]).clone();
              totalCodes.addAll(readyCodes);
              lastObjects[0] = totalCodes;
            } else {
              currText = new StringBuffer();
              mappings.addLast(new Object[]{readyCodes, currText});
            }
          }
          currCodes.setLength(0);
          
          return;
        }
        // Printable characters plus CR, LF and tab are kept; other control characters are dropped.
        if ((cbuf[i] > 0x1f)
            || cbuf[i] == '\r' || cbuf[i] == '\n' || cbuf[i] == '\t') {
          currText.append(cbuf[i]);
        }
      }
    }
  }
  
  
  
  /**
   * Runs once per connect: opens the socket to the code base host at port, opens both streams in
   * the configured charset, optionally handles the charset prompt, then starts the reader. Each
   * failure queues an error, reverts the view and closes whatever was opened.
   */
  protected class Connector extends Thread {
    public void run() {
      sock = null;
      
      try {
        sock = new Socket(getCodeBase().getHost(), port);
      } catch (UnknownHostException uhe) {
        prepareErrorMessage("Server's dead, you're disconnected or DNS configuration sux.");
        connectAction.disconnectedView();
        return;
      } catch (IOException ioe) {
        prepareErrorMessage("The server seems to be down or something...");
        connectAction.disconnectedView();
        return;
      }
      String message = i18n.getString("Connected_To_message") + getCodeBase().getHost() + ":" + sock.getPort(); 
      queueThread.enqueue(new SystemMessageOperation(message), false);
      isr = null;
      osw = null;
      
      char telesc;
      try {
        isr = new InputStreamReader(sock.getInputStream(), charset);
        osw = new OutputStreamWriter(sock.getOutputStream(), charset);
        // The reader compares decoded characters, so the escape byte is decoded in the same
        // charset to get the character to match.
        telesc = new String(new byte[]{(byte)0xff}, charset).charAt(0);
      } catch (UnsupportedEncodingException uee) {
        prepareErrorMessage("Fatal! The given charset is not supported: \"" + charset + "\".");
        connectAction.disconnectedView();
        try { sock.close(); } catch (IOException e) {}
        return;
      } catch (IOException ioe) {
        prepareErrorMessage("I/O error while opening streams.");
        connectAction.disconnectedView();
        try { sock.close(); } catch (IOException e) {}
        return;
      }
      
      MUDReaderThread mrt = new MUDReaderThread(isr, telesc);
      
      boolean switchCharset = charsets_start != null && charsets_end != null && charset_send != null;
      if (switchCharset) {
        // Show the text before the charset prompt, drop the prompt itself, and answer it once the reader runs
        StringBuffer sb = new StringBuffer();
        int ch;
        int startIndex = -1;
        try {
          while ((ch = isr.read()) != -1) {
            sb.append((char)ch);
            // One char is read at a time until the start marker appears, then until the end
            // marker. If the stream ends first, startIndex stays -1 and everything read is shown.
            if ((startIndex = sb.toString().indexOf(charsets_start)) != -1) {
              break;
            }
          }
          while ((ch = isr.read()) != -1) {
            sb.append((char)ch);
            // The end marker is searched only after the start marker, so an earlier occurrence of
            // the end string does not match. With start "<<", end ">>" and input "Hi >> <<pick>>",
            // the first ">>" is skipped, reading stops after "pick>>", and only "Hi >> " is kept
            // for display.
            if (sb.toString().indexOf(charsets_end, startIndex + charsets_start.length()) != -1) {
              break;
            }
          }
          
        } catch (IOException ioe) {
          prepareErrorMessage("I/O error while connecting.");
          connectAction.disconnectedView();
          try { sock.close(); } catch (IOException e) {}
          return;
        }
        
        if (startIndex != -1) {
          sb.delete(startIndex, sb.length());
        }
        
        
        // Text read before the prompt goes through the reader's own parser in chunks of at most
        // 512 characters, as if it came from a read, so its colors and telnet bytes are handled;
        // the do loop runs once even for empty text.
        do {
          int chunkLength = Math.min(sb.length(), mrt.cbuf.length);
          sb.getChars(0, chunkLength, mrt.cbuf, 0);
          mrt.read = chunkLength;
          
          mrt.parser.i = 0;
          
          while (mrt.parser.i < mrt.read) {
            mrt.parser.parseNext();
            mrt.parser.i++;
          }
          
          sb.delete(0, chunkLength);
          
        } while (sb.length() > 0);
        
        // Queued as one update before the reader starts; the reader is then reset so it begins
        // with an empty chunk and a fresh batch, keeping the last codes.
        queueThread.enqueue(new DocumentUpdateOperation(mrt.parser.mappings), false);
        mrt.parser.reset();
        mrt.parser.i = 0;
        mrt.read = 0;

      }
      mrt.start();
      
      if (switchCharset) {
        try {
          // The reply is sent as one line in the connection charset.
          osw.write(charset_send + '\n');
          osw.flush();
        } catch (IOException ioe) {
          prepareErrorMessage("I/O error while connecting.");
          connectAction.disconnectedView();
          try { sock.close(); } catch (IOException e) {}
          return;
        }
      }
    }
  }
  
  /**
   * Toolbar whose setRollover stores the flag as the "JToolBar.isRollover" client property instead
   * of calling the JToolBar setter.
   */
  protected class CompatToolBar extends JToolBar {
    public CompatToolBar(String name, int orient) {
      super(name, orient);
    }
    public void setRollover(boolean rollover) {
      putClientProperty("JToolBar.isRollover",
          rollover ? Boolean.TRUE : Boolean.FALSE
      );
    }
  }
  
  
  
  /**
   * Queued wrapper: when the queue thread runs it, the text is appended in the "error" style.
   */
  public class ErrorMessageOperation implements Runnable {
    protected String text;
    public ErrorMessageOperation(String text) {
      this.text = text;
    }
    public void run() {
      showErrorMessage(text);
    }
  }
  
  /**
   * Queued wrapper that appends the text in the "system" style.
   */
  public class SystemMessageOperation implements Runnable {
    protected String text;
    public SystemMessageOperation(String text) {
      this.text = text;
    }
    public void run() {
      showSystemMessage(text);
    }
  }
  
  /**
   * Queued wrapper that echoes sent input in the "uinput" style.
   */
  public class UserInputOperation implements Runnable {
    protected String text;
    public UserInputOperation(String text) {
      this.text = text;
    }
    public void run() {
      showUserInput(text);
    }
  }
  
  /**
   * Carries one batch of parser pairs; running it translates their codes into styles and inserts
   * the batch at the document end.
   */
  public class DocumentUpdateOperation implements Runnable {
    protected LinkedList updates;
    public DocumentUpdateOperation(LinkedList updates) {
      this.updates = updates;
    }
    public void run() {
      updateDocument(updates);
    }
  }
  
  
  
  /**
   * Toolbar action whose connected flag is the view state: fireInputText sends only while it is
   * set, and the reader reports I/O errors only while it is set. Its action connects or
   * disconnects depending on that flag.
   */
  protected class ConnectAction extends AbstractAction {
    boolean connected;
    public ConnectAction() {      
      // The icons are static, so only the first instance loads them.
      if (discon_icon == null) {
        discon_icon = new ImageIcon(getClass().getResource("/org/obtetra/nfmca/disconnect.gif"));
      }
      if (con_icon == null) {
        con_icon = new ImageIcon(getClass().getResource("/org/obtetra/nfmca/connect.gif"));
      }
      
      disconnectedView();
    }
    public void connectedView() {
      connected = true;
      putValue(SMALL_ICON, discon_icon);
      putValue(SHORT_DESCRIPTION, DISCON_TEXT);
    }
    public void disconnectedView() {
      connected = false;
      putValue(SMALL_ICON, con_icon);
      putValue(SHORT_DESCRIPTION, CON_TEXT);
    }
    public boolean isConnectedView() {
      return connected;
    }
    public void actionPerformed(ActionEvent ae) {
      if (connected) {
        disconnect();
      } else {
        connect();
      }
      inField.requestFocus();
    }
  }
  
  
  /**
   * Caret for the output pane that scrolls to itself only while a mouse button is held.
   * mouseReleased clears the flag without the default release handling, and focusLost does
   * nothing, so moving focus to the input field leaves the caret and selection as they are.
   */
  protected static class RelaxedCaret extends DefaultCaret {
    private boolean dragging = false;
    protected void adjustVisibility(Rectangle nloc) {
      if (dragging) {
        super.adjustVisibility(nloc);
      }
    }
    public void mousePressed(MouseEvent e) {
      dragging = true;
      super.mousePressed(e);
    }
    public void mouseReleased(MouseEvent e) {
      dragging = false;
    
    }
    public void focusLost(FocusEvent e) {}
    
  }
  
  public static void main(String[] args) {
    URL codeBase = null;
    
    try {
      codeBase = new URL("http", "127.0.0.1", DEFAULT_PORT, "");
    } catch (MalformedURLException e) {}
    
    if (args.length == 0) {
      usage();
      System.err.println("No remote address provided. Using 127.0.0.1:9000");
    } else {
      try {
        codeBase = new URL("http://" + args[0]);
      } catch (MalformedURLException e) {
        System.err.println(e.toString());
        usage();
        System.err.println("Malformed remote address. Using 127.0.0.1:9000");
      }
    }
    
    final URL cb = codeBase;
    MUDApplet ma = new MUDApplet() {
      // Connector reads the host from this URL.
      public URL getCodeBase() { return cb; }
      public String getParameter(String paramName) {
        // An address without a port gives -1: no parameter, so init() uses the default.
        if (paramName.toLowerCase().equals("port") && cb.getPort() != -1) {
          return String.valueOf(cb.getPort());
        }
        return null;
      }
    };
    // init runs before setDetached, so frame_title is set when the frame is created.
    ma.init();
    ma.setDetached(true);
    // Closing the frame also reattaches through the frame's own listener; this listener then ends
    // the process.
    ma.frame.addWindowListener(
        new WindowAdapter() {
          public void windowClosing(WindowEvent we) {
            System.exit(0);
          }
        });
  }
  
  private static void usage() {
    System.err.println("Usage:\n\t" +
        "MUDApplet <host>:<port>" );
  }
}
