/*
 * A text field backed by a HistoryListModel. Enter adds the current text to the history, and a
 * blank line instead moves the cursor past the end. Up and Down step the model's cursor. Each
 * model change fires contentsChanged, which sets the text to the model's selected item, and each
 * addition also selects all of the text. Every constructor ends in initHistory, which installs the
 * listeners. Constructors that take a String seed the history with that text.
 */
package org.obtetra.visuals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Document;

public class HistoryTextField extends JTextField {
    protected HistoryListModel history;
    
    private void initHistory() { initHistory(new HistoryListModel()); }
    /**
     * The initial text becomes the single entry of a new history.
     */
    private void initHistory(String text) { initHistory(new HistoryListModel(new String[] {text})); }
    private void initHistory(HistoryListModel history) {
        this.history=history;
        initKeyBindings();
        
        history.addListDataListener(new HTFListDataListener());
    }
    
    protected void initKeyBindings() {
        addActionListener(new HTFActionListener());
        addKeyListener(new HTFKeyListener());
    }
    
    public HistoryTextField() { super(); initHistory(); }
    public HistoryTextField(String text) { super(text); initHistory(text); }
    public HistoryTextField(int columns) { super(columns); initHistory(); }
    public HistoryTextField(String text, int columns) { super(text, columns); initHistory(text); }
    public HistoryTextField(Document doc, String text, int columns) { super(doc, text, columns); initHistory(text); }
    
    public HistoryTextField(HistoryListModel history) { super(); initHistory(history); }
    public HistoryTextField(HistoryListModel history, int columns) { super(columns); initHistory(history); }
    
    public HistoryListModel getHistory() { return history; }

    public void historyAscend() { history.ascend(); }
    public void historyDescend() { history.descend(); }
    public void historySelect(int index) { history.setSelectedIndex(index); }
    public void addHistoryElement(String line) {
        // the rule is that with a return you save what you do, with an empty string you clean the field.
        if (line.trim().equals("")) history.setSelectedIndex(Integer.MAX_VALUE);
        else history.addElement(line);
    }
    
    protected class HTFListDataListener implements ListDataListener {
        public void intervalAdded(ListDataEvent evtArg) {
            // addElement fires intervalAdded before contentsChanged replaces the text, so
            // selection is deferred until the new text is in place.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    String text = getText(); // we select ALL text..
                    if ((getSelectionStart() != 0) || (getSelectionEnd() != text.length())) {
                        setSelectionStart(0); setSelectionEnd(text.length());
                    }
                }
            });
        }
        
        public void intervalRemoved(ListDataEvent evtArg) { }
        
        /**
         * The cast assumes the history holds Strings, as addHistoryElement stores.
         */
        public void contentsChanged(ListDataEvent evtArg) { setText((String)history.getSelectedItem()); }
    }
    
    protected class HTFActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evtArg) {
            addHistoryElement(getText());
        }
    }
    
    protected class HTFKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent evtArg) {
            // Up moves to older entries and Down to newer ones; the event is not consumed.
            if (evtArg.getKeyCode() == KeyEvent.VK_UP) {
                historyAscend();
                return;
            }
            if (evtArg.getKeyCode() == KeyEvent.VK_DOWN) {
                historyDescend();
                return;
            }
        }
    }
}
