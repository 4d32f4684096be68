/*
 * Lets the history list model serve as an editable combo box model; each constructor forwards to
 * HistoryListModel's.
 */
package org.obtetra.visuals;

import javax.swing.MutableComboBoxModel;

public class HistoryInputBoxModel extends HistoryListModel implements MutableComboBoxModel {
    public HistoryInputBoxModel() { super(); }
    public HistoryInputBoxModel(Object[] objs) { super(objs); }
    public HistoryInputBoxModel(int size) { super(size); }
    public HistoryInputBoxModel(Object[] objs, int size) { super(objs, size); }
}
