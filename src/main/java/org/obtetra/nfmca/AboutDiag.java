package org.obtetra.nfmca;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * The About dialog for NFMCA.
 */
public class AboutDiag extends JDialog {

  public AboutDiag(Frame parent, ResourceBundle i18n) {
    // The title is the bundle's About_title text plus " NFMCA"; false makes the dialog non-modal.
    super(parent, i18n.getString("About_title")+" NFMCA", false);

    DefaultStyledDocument doc;

    // copyright text formatting, etc...
    Style copyAttribs;
    StyleContext sc = new StyleContext();
    Style attribs = sc.addStyle(null, null);
    StyleConstants.setBold(attribs, true);

    copyAttribs = sc.addStyle(null,null);
    StyleConstants.setFontSize(copyAttribs, 10);
    StyleConstants.setBold(copyAttribs, true);
    StyleConstants.setAlignment(copyAttribs, StyleConstants.ALIGN_JUSTIFIED);
    doc = new DefaultStyledDocument(sc);

    try {
      // Every later insert appends at getLength(), so the text appears in call order below this
      // blank first line.
      doc.insertString(0, "\n", null);

      // build multi-styled doc for JTextPane
      doc.insertString(doc.getLength(), i18n.getString("About_Author_label")+": ", attribs);
      doc.insertString(doc.getLength(), i18n.getString("About_Author")+"\n\n", null);
      doc.insertString(doc.getLength(), i18n.getString("About_Version_label")+": ", attribs);
      doc.insertString(doc.getLength(), i18n.getString("About_Version")+"\n\n", null);
      doc.insertString(doc.getLength(), i18n.getString("About_License_Note")+"\n\n", null);
      doc.insertString(doc.getLength(), i18n.getString("About_Copyright"), copyAttribs);
    } catch (BadLocationException x) {}

    JPanel diagPanel = new JPanel();
    diagPanel.setLayout(new BoxLayout(diagPanel, BoxLayout.Y_AXIS));
    setContentPane(diagPanel);
    // Two darker() steps give the panel and button-row colour; the text pane below uses only one
    // step, so it is lighter.
    Color bg = Color.cyan.darker().darker();

    // gold
    Color buttonColor = new Color(0xff, 0xd7, 0x00);

    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
    labelPanel.add(Box.createVerticalStrut(5));

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.X_AXIS));
    topPanel.add(Box.createHorizontalGlue());
    JLabel label = new JLabel(i18n.getString("About_Name"), SwingConstants.CENTER);
    label.setForeground(Color.white);
    topPanel.add(label);
    topPanel.add(Box.createHorizontalGlue());
    topPanel.setBackground(Color.black);
    labelPanel.add(topPanel);

    labelPanel.add(Box.createVerticalStrut(5));

    labelPanel.setBackground(Color.black);
    diagPanel.add(labelPanel);

    // Any exception while reading or parsing the version counts as old, as do a missing property
    // and a string without a dot. Only the part up to the second dot is parsed: 1.8.0_292 becomes
    // 1.8, which is not below 1.4, while 1.3.1 becomes 1.3 and counts as old.
    boolean oldJava = false;
    try {
      String version = System.getProperty("java.version", null);
      if (version == null) {
        oldJava = true;
      } else {
        int firstDot = version.indexOf('.');
        if (firstDot == -1) {
          oldJava = true;
        } else {
          int secondDot = version.indexOf('.', firstDot + 1);
          if (secondDot != -1) {
            version = version.substring(0,secondDot);
          }
          if (Float.parseFloat(version) < 1.4f) {
            oldJava = true;
          }
        }
      }
    } catch (Exception e) {
      oldJava = true;
    }

    // separator only on Java 1.4 and later
    if (!oldJava) {
      diagPanel.add(new JSeparator());
    }

    JTextPane text = new JTextPane(doc);
    text.setEditable(false);
    text.setBackground(Color.cyan.darker());

    diagPanel.add(new JScrollPane(text));

    diagPanel.add(Box.createVerticalStrut(10));
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
    buttonPanel.add(Box.createHorizontalGlue());

    JButton close = new JButton(i18n.getString("Close_label"));
    close.setBackground(buttonColor);
    // Clicking Close and closing the window both just dispose the dialog.
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });
    buttonPanel.add(close);
    buttonPanel.setBackground(bg);
    diagPanel.add(buttonPanel);

    diagPanel.setBackground(bg);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });

    // full screen size
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dim;

    // Newer runtimes use the packed preferred size; older ones get a fixed 550 by 350. dim keeps
    // that size for centring, so a 550 by 350 dialog on a 1920 by 1080 screen lands at 685, 365.
    if (!oldJava) {
      pack();
      dim = getSize();
    } else {
      dim = new Dimension(550,350);
      setSize(dim);
    }

    // center on screen
    setLocation((screenDim.width - dim.width)/2,
                (screenDim.height - dim.height)/2);
    setResizable(false);

  }
}
