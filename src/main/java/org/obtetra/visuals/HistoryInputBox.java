/*
 * A combo box whose data model is a HistoryInputBoxModel and whose editor is a HistoryFieldEditor
 * text field built on that same model. Typing, Up and Down browsing and the drop-down list
 * therefore all share one history. Each model-taking constructor runs the private boolean
 * constructor. Its argument, registerUI(), is evaluated before super() and stores the UI class
 * name under this class's ID in the UIManager defaults, so the lookup through getUIClassID finds
 * MetalHistoryInputBoxUI.
 */
package org.obtetra.visuals;

import java.awt.Component;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.UIManager;

public class HistoryInputBox extends JComboBox {
    private static final String uiClassID = "HistoryInputBoxUI";
    HistoryFieldEditor edt;
    
    public String getUIClassID() { return uiClassID; }
    private static boolean registerUI() { UIManager.getDefaults().put(uiClassID, "org.obtetra.ui.metal.MetalHistoryInputBoxUI"); return true; }
    
    public HistoryInputBox() { this(new HistoryInputBoxModel()); }
    
    public HistoryInputBox(Vector items) { this(items.toArray()); }
    public HistoryInputBox(Object[] items) { this(new HistoryInputBoxModel(items)); }
    
    public HistoryInputBox(int size) { this(new HistoryInputBoxModel(size)); }
    /**
     * The editor is created before setModel, over the same model object, so both views move one
     * cursor.
     */
    public HistoryInputBox(HistoryInputBoxModel model) { this(registerUI()); edt = new HistoryFieldEditor(model); setModel(model); }
    private HistoryInputBox(boolean fakeArg) {
        super();
    }

    /* Added methods..*/
    public ComboBoxEditor getEditor() { return edt; }
    public int getSelectedIndex() {
        // A history model answers from its cursor position; any other model is searched for the
        // selected object by identity, not equals, and a null selection or no match gives -1.
        if (dataModel instanceof HistoryListModel) return ((HistoryListModel)dataModel).getSelectedIndex();
        else {
            Object sObject = dataModel.getSelectedItem();
            int i=0; int elems=dataModel.getSize();
            while (i<elems) {
                Object eObject=dataModel.getElementAt(i);
                if ((eObject != null) && (eObject == sObject)) return i;
                i++;
            } return -1;
        }
    }
    
    public static class HistoryFieldEditor extends HistoryTextField implements ComboBoxEditor {
        public HistoryFieldEditor(HistoryListModel model) { super(model); }
        
        public Component getEditorComponent() { return this; }
        
        /**
         * Items are cast to String, so a non-String item throws ClassCastException.
         */
        public void setItem(Object anObject) { setText((String)anObject); }
        public Object getItem() { return getText(); }
    }
}
