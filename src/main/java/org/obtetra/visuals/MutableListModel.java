/*
 * List model contract with the mutators that HistoryListModel implements: append, remove by value,
 * insert at an index and remove at an index.
 */
package org.obtetra.visuals;

import javax.swing.ListModel;

public interface MutableListModel extends ListModel {
    public abstract void addElement(Object item);
    public abstract void removeElement(Object object);
    
    public abstract void insertElementAt(Object item, int index);
    public abstract void removeElementAt(int index);
}
