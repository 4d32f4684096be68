/*
 * Lets the user pick a font family, style and size from three lists, with a numeric field for the
 * size, and previews the result before writing it to the caller's FontProperty. A private
 * previewProp receives every intermediate choice, and its listener redraws the preview label. The
 * caller's fontProperty changes only through apply(); revert() and cancel() restore the opening
 * font if anything was applied. The style list's order matches Font's style constants, so its
 * index is used directly as the style. The position a dialog had when closed from its window
 * button is kept in a static field and reused by later dialogs.
 */
package org.obtetra.nfmca;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.obtetra.nfmca.event.FontProperty;
import org.obtetra.nfmca.event.PropertyChangeEvent;
import org.obtetra.nfmca.event.PropertyChangeListener;

/**
 * Dialog for choosing a font family, style and size.
 */
public class FontsDiag extends JDialog {

    private JTextField nameChosen = new JTextField();
    private JList namesList;

    private JTextField styleChosen = new JTextField();
    private JList stylesList;

    private JButton applyBut;
    private JButton revertBut;

    private JTextField sizeChosen = new JTextField();
    private JList sizesList;

    /**
     * Set once apply() has pushed a font to fontProperty, telling revert() that it must restore
     * current.
     */
    private boolean changesMade = false;

    private FontProperty fontProperty;
    private FontProperty previewProp;
    /**
     * The font at opening time, or a plain 14-point font of the first available family; revert()
     * returns to it, and apply() never updates it.
     */
    private Font current;
    /**
     * Installed family names in the default locale; namesList shows them in this order, so
     * getChosen() uses the list's selected index straight into this array.
     */
    private String[] familyNames;

    /**
     * Shared by all instances: null until the first dialog is centred, then the position a dialog
     * had when its window was closed. OK and Cancel dispose without storing it.
     */
    private static Point location;

    public FontsDiag(Frame parent, FontProperty fontProperty, ResourceBundle i18n) {

        // title, not modal!
        super(parent, i18n.getString("Choose_Font"), false);

        this.fontProperty = fontProperty;
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

        familyNames = ge.getAvailableFontFamilyNames(Locale.getDefault());
        if (fontProperty.getCurrent() == null) {
            // Relies on at least one installed family name.
            current = new Font(familyNames[0], Font.PLAIN, 14);
        } else {
            current = fontProperty.getCurrent();
        }

        // A separate property seeded with current, so previews never reach the caller's property.
        previewProp = new FontProperty(current);

        JPanel fontPicker = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        fontPicker.setLayout(gridbag);
        GridBagConstraints c= new GridBagConstraints();

        nameChosen = new JTextField();
        namesList = new JList();
        JScrollPane namePane = new JScrollPane(namesList);

        styleChosen = new JTextField();
        stylesList = new JList();
        JScrollPane stylePane = new JScrollPane(stylesList);

        sizeChosen = new JTextField();
        sizesList = new JList();
        JScrollPane sizePane = new JScrollPane(sizesList);

        /***
         *  add the labels
         **/

        c.fill = GridBagConstraints.HORIZONTAL;
        // Column weights set on this label row carry down, because GridBagLayout gives each column
        // its largest weight: most spare width goes to the family column, half as much to style,
        // none to size.
        c.weightx = 1.0f;
        JLabel label = new JLabel(i18n.getString("Font_label"));
        gridbag.setConstraints(label, c);
        fontPicker.add(label);

        c.weightx = 0.5f;
        label = new JLabel(i18n.getString("Style_label"));
        gridbag.setConstraints(label, c);
        fontPicker.add(label);

        c.weightx = 0.0f;
        label = new JLabel(i18n.getString("Size_label"));
        // REMAINDER ends each row, so labels, fields and lists form three rows of three columns.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(label, c);
        fontPicker.add(label);


        // add in the one line fields for holding the selection
        nameChosen.setEnabled(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        gridbag.setConstraints(nameChosen, c);
        fontPicker.add(nameChosen);

        // Like nameChosen, this field only echoes the list selection; the size field is the only
        // editable one.
        styleChosen.setEnabled(false);
        gridbag.setConstraints(styleChosen, c);
        fontPicker.add(styleChosen);

        namesList.setModel(new AbstractListModel() {
            public int getSize() { return familyNames.length; }
            public Object getElementAt(int i) { return familyNames[i]; }
        });

        stylesList.setModel(new AbstractListModel() {
            // The order plain, bold, italic, bold italic matches Font.PLAIN, BOLD, ITALIC and
            // BOLD|ITALIC (0 to 3). getChosen() therefore passes the selected index as the style,
            // and the preview listener looks up the style name by getStyle().
            String[] styles = { i18n.getString("Font_Plain"), i18n.getString("Font_Bold"), i18n.getString("Font_Italic"), i18n.getString("Font_Bold_Italic")};
            public int getSize() { return styles.length; }
            public Object getElementAt(int i) { return styles[i]; }
        });

        sizesList.setModel(new AbstractListModel() {
            // Sizes are strings: selectMatch compares them as text and revert() parses them as
            // ints. Index 5 holds 12, the default when the opening font is not found.
            String[] sizes = { "3","5","8","10","11","12","14","16","18","24","36","48" };
            public int getSize() { return sizes.length; }
            public Object getElementAt(int i) { return sizes[i]; }
        });

        // submit on enter, cancel on escape
        KeyAdapter ka = new KeyAdapter() {
            // Attached to the size field and all three lists, so Enter submits and Escape cancels
            // from any of them.
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    submit();
                    return;
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    cancel();
                    return;
                }
            }
        };

        // submit, close diag on mouse 2 clicks, etc...
        MouseAdapter ma = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click on any list submits, just as OK does.
                if (e.getClickCount() >= 2) {
                    submit();
                }
            }
        };

        // Created before the size document so that its overrides can enable or disable OK.
        final JButton okBut = new JButton(i18n.getString("Okay_label"));

        // size field accepts only numeric input
        sizeChosen.setDocument(new PlainDocument() {
            // A zero-length removal is a no-op. Removing the whole text, which is also the first
            // half of every setText() call, disables Apply and OK so an empty size cannot be
            // submitted; the insert half turns them on again. A partial removal enables Apply,
            // updates the preview and resyncs the size list.
            public void remove(int offs, int len) throws BadLocationException {
                if (len == 0) {
                    return;
                }
                if (offs == 0 && len == getLength()) {
                    applyBut.setEnabled(false);
                    okBut.setEnabled(false);
                    super.remove(offs, len);
                } else {
                    applyBut.setEnabled(true);
                    previewProp.change(getChosen());
                    super.remove(offs, len);
                    previewProp.change(getChosen());
                    selectMatch(sizeChosen.getText());
                }
            }
            // Null or whitespace-only text is ignored. For example, typing 2 after 1 tests 12 and
            // is accepted, while a letter makes the parse fail, so the insert is dropped and the
            // field stays unchanged.
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str == null) {
                    return;
                }
                if (str.trim().equals("")) {
                    return;
                }
                try {
                    // The whole resulting text must parse, not only the inserted part.
                    Integer.parseInt(new StringBuffer(getText(0, getLength())).insert(offs, str).toString());
                } catch (Exception e) {
                    return;
                }
                applyBut.setEnabled(true);
                okBut.setEnabled(true);
                super.insertString(offs, str, a);
                previewProp.change(getChosen());
                selectMatch(sizeChosen.getText());
            }

            // Selects the list entry equal to the field text, e.g. 12 selects index 5. When
            // nothing matches, as for 13, the selection is cleared.
            private void selectMatch(String text) {
                ListModel model = sizesList.getModel();
                for (int i=0; i<model.getSize(); i++) {
                    if (model.getElementAt(i).equals(text)) {
                        sizesList.setSelectedIndex(i);
                        return;
                    }
                }
                sizesList.clearSelection();
            }
        });

        sizeChosen.addKeyListener(ka);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(sizeChosen, c);
        fontPicker.add(sizeChosen);

        /*** lists
         **/
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        // Only the list row gets vertical weight, so any extra height goes to the lists.
        c.weighty = 1.0f;
        gridbag.setConstraints(namePane, c);
        fontPicker.add(namePane);

        gridbag.setConstraints(stylePane, c);
        fontPicker.add(stylePane);

        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(sizePane, c);
        fontPicker.add(sizePane);

        getContentPane().add(fontPicker);

        getContentPane().add(Box.createVerticalStrut(10));

        JPanel p = new JPanel();
        p.setBorder(new TitledBorder(i18n.getString("Preview")));
        final JLabel preLab = new JLabel();
        // Each previewProp change redraws the label in the new font, with text made of the family
        // name, the style name taken from the list at getStyle(), and the point size.
        previewProp.addPropertyChangeListener(new PropertyChangeListener () {
            public void propertyChanged(PropertyChangeEvent e) {
                Font chosen = (Font)e.getNewValue();
                preLab.setFont(chosen);
                preLab.setText(chosen.getFamily(Locale.getDefault())+", "+stylesList.getModel().getElementAt(chosen.getStyle())+", "+chosen.getSize());
            }
        });

        p.add(preLab, BorderLayout.CENTER);
        getContentPane().add(p);

        getContentPane().add(Box.createVerticalStrut(10));

        Box confirmBox = new Box(BoxLayout.X_AXIS);
        confirmBox.add(Box.createHorizontalGlue());
        applyBut = new JButton(i18n.getString("Apply_label"));
        applyBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply();
            }
        });
        // Apply and Revert start disabled, and revert() below leaves them disabled too.
        applyBut.setEnabled(false);

        confirmBox.add(applyBut);
        confirmBox.add(Box.createHorizontalStrut(5));

        revertBut = new JButton(i18n.getString("Revert_label"));
        revertBut.setEnabled(false);
        revertBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                revert();
            }
        });
        confirmBox.add(revertBut);
        confirmBox.add(Box.createHorizontalStrut(5));

        JButton cancelBut = new JButton(i18n.getString("Cancel_label"));
        cancelBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        confirmBox.add(cancelBut);
        confirmBox.add(Box.createHorizontalStrut(5));

        okBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                submit();
            }
        });
        confirmBox.add(okBut);

        getContentPane().add(confirmBox);

        // Must run after all buttons exist, because setting the size text goes through the
        // document above, which calls applyBut and okBut. It sets the initial selections, fields
        // and preview.
        revert();

        /*** add listeners
         **/
        namesList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // A Ctrl-click that clears the selection selects the last choice again.
                if (namesList.isSelectionEmpty()) { namesList.setSelectedValue(nameChosen.getText(), false); return; }
                // Any real selection copies the family into the display field and enables Revert.
                nameChosen.setText((String)namesList.getSelectedValue());
                // With the size field empty, Apply stays off and the preview waits for a size.
                applyBut.setEnabled(sizeChosen.getText().length() > 0);
                revertBut.setEnabled(true);
                if (sizeChosen.getText().length() > 0) previewProp.change(getChosen());
            }
        });
        namesList.addKeyListener(ka);
        namesList.addMouseListener(ma);


        stylesList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // A Ctrl-click that clears the selection selects the last choice again.
                if (stylesList.isSelectionEmpty()) { stylesList.setSelectedValue(styleChosen.getText(), false); return; }
                styleChosen.setText((String)stylesList.getSelectedValue());
                // With the size field empty, Apply stays off and the preview waits for a size.
                applyBut.setEnabled(sizeChosen.getText().length() > 0);
                revertBut.setEnabled(true);
                if (sizeChosen.getText().length() > 0) previewProp.change(getChosen());
            }
        });
        stylesList.addKeyListener(ka);
        stylesList.addMouseListener(ma);


        sizesList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // An empty selection, which selectMatch leaves for a typed size that is not
                // listed, keeps the typed text in the field.
                if (!sizesList.isSelectionEmpty()) {
                    sizeChosen.setText((String)sizesList.getSelectedValue());
                }
                applyBut.setEnabled(true);
                revertBut.setEnabled(true);
                previewProp.change(getChosen());
            }
        });
        sizesList.addKeyListener(ka);
        sizesList.addMouseListener(ma);

        // pack() gives the preferred size, and 80 pixels are then added to the width.
        pack();

        // add some width
        setSize(getSize().width + 80, getSize().height);

        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // The first dialog is centred; later ones reopen where a previous one was closed from its
        // window button.
        if (location == null) {
            location =  new Point((screenDim.width - getSize().width)/2,
                                  (screenDim.height - getSize().height)/2);
        }
        setLocation(location);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                location = getLocation();
                dispose();
            }
        });

    }

    /**
     * Undoes applied changes and resets the controls to current; if apply() ran, fontProperty gets
     * current back unless it holds no font. Families are matched by comparing fonts normalised to
     * plain style and size 1, so only the name decides. For example, a bold 20-point font of a
     * listed family selects that family and style index 1, selects no size entry because 20 is not
     * listed, and shows 20 in the field. With no match it falls back to the first family, plain,
     * 12, and prints the target to standard error.
     */
    protected void revert() {
        if (changesMade) {
            if (fontProperty.getCurrent() != null) {
                fontProperty.change(current);
            }
            changesMade = false;
        }

        if (current == null) {
            current = new Font(familyNames[0], Font.PLAIN, 14);
        }

        boolean found = false;
        Font target = current.deriveFont(Font.PLAIN, 1.0f);
        int i=0;
        for (; i<familyNames.length; i++) {
            if ((found = new Font(familyNames[i],Font.PLAIN,1).equals(target))) {
                break;
            }
        }
        if (found) {
            namesList.setSelectedIndex(i);
            stylesList.setSelectedIndex(current.getStyle());
            i=0;
            boolean foundSize = false;
            ListModel model = sizesList.getModel();
            for (; i<model.getSize(); i++) {
                if ((foundSize=Integer.parseInt((String)model.getElementAt(i)) ==  current.getSize())) {
                    break;
                }
            }
            if (foundSize) {
                sizesList.setSelectedIndex(i);
            } else {
                sizesList.clearSelection();
            }
            sizeChosen.setText(""+current.getSize());
        } else {
            // choose something new
            namesList.setSelectedIndex(0);
            stylesList.setSelectedIndex(0);
            // 12
            sizesList.setSelectedIndex(5);
            sizeChosen.setText((String)sizesList.getSelectedValue());
            System.err.println("Not found: "+target);
        }
        // The display fields are filled from whatever the lists ended up selecting.
        nameChosen.setText((String)namesList.getSelectedValue());
        styleChosen.setText((String)stylesList.getSelectedValue());

        // reset buttons
        revertBut.setEnabled(false);
        // Apply is disabled last because setting the size text has just enabled it through the
        // document.
        applyBut.setEnabled(false);

        previewProp.change(getChosen());
    }

    /**
     * Restores any applied font and then closes; the dialog position is not stored.
     */
    protected void cancel() {
        revert();
        dispose();
    }

    /**
     * Pushes the current choice to the caller and sets changesMade. current is left unchanged, so
     * Revert and Cancel still return to the opening font.
     */
    protected void apply() {
        fontProperty.change(getChosen());
        changesMade = true;

        revertBut.setEnabled(true);
        applyBut.setEnabled(false);
    }

    /**
     * Applies, then closes without storing the dialog position.
     */
    protected void submit() {
        // An empty size field has turned OK off; Enter and double-clicks wait for a size too.
        if (sizeChosen.getText().length() == 0) {
            return;
        }
        apply();
        dispose();
    }

    /**
     * Builds the font from the family at the selected name index, the style list index as the
     * style, and the size field parsed as an int. It requires a selected family and a non-empty
     * numeric size field; otherwise the array lookup or the parse throws.
     */
    protected Font getChosen() {
        return (new Font(familyNames[namesList.getSelectedIndex()], stylesList.getSelectedIndex(), Integer.parseInt(sizeChosen.getText())));
    }
}
