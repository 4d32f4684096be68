package org.obtetra.visuals;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractListModel;

/* implemented as a stack, but we don't remove elements that are "popped".
  We have two directions, one dir is where the element at the top is the
 logically "oldest", and the other where the top element is the logically "newest".
*/
public class HistoryListModel extends AbstractListModel implements MutableListModel {
    public static final int DEFAULT_MAX_SIZE = 40;
    protected int max_size=DEFAULT_MAX_SIZE;
    
    /*naming based on the fact that you are browsing the history like you are navigating the text presentation */
    public static final boolean DIRECTION_BACKWARD=true;
    public static final boolean DIRECTION_FORWARD=false;
    /**
     * hIt sits between two elements. With BACKWARD the selection is the element after the cursor;
     * with FORWARD it is the element before. For [a,b,c] with the cursor at 1, BACKWARD selects b
     * and FORWARD selects a.
     */
    protected boolean direction=DIRECTION_BACKWARD;
    
    protected LinkedList history;
    protected ListIterator hIt;
    
    protected int selected=0;
    
    public HistoryListModel() { history=new LinkedList(); hIt=history.listIterator(); }
    public HistoryListModel(Object[] items) { history=new LinkedList(); setHistory(items); } //hIt=history.listIterator() in setHistory()
    
    public HistoryListModel(int size) { this(); max_size=size; }
    public HistoryListModel(Object[] items, int size) { this(items); max_size=size; }
    
    public void setHistory(Object[] items) {
        history.clear();
        for(int i=0; i<items.length; ++i) history.addLast(items[i]);
        hIt=history.listIterator();
    }
    public Object[] toArray() { return history.toArray(); }
    
    /**
     * Moves the selection one step toward the start, to older entries. From FORWARD, the first
     * previous() only steps back over the element already selected, so a second step is needed.
     * Example: [a,b,c], cursor 2 FORWARD selects b; the cursor moves to 0 and selects a. At the
     * start nothing moves.
     */
    public void ascend() {
        if (hIt.hasPrevious()) {
            hIt.previous();
            if (direction==DIRECTION_FORWARD) {
                direction=DIRECTION_BACKWARD; // we must reverse direction, and
                if (hIt.hasPrevious()) hIt.previous(); // jump the "most recent element" (has_previous + previous -> has_next + next)
            }
        }
        direction=DIRECTION_BACKWARD;
        // Index -1,-1 signals a selection change; listeners reread getSelectedItem.
        fireContentsChanged(this,-1,-1);
    }
    
    /**
     * Mirror of ascend. Past the last element the direction becomes BACKWARD at the end, so
     * nothing is selected and the field clears.
     */
    public void descend() {
        if (hIt.hasNext()) {
            hIt.next();
            if (direction==DIRECTION_BACKWARD) {
                if (hIt.hasNext()) {
                    hIt.next();
                    direction=DIRECTION_FORWARD;
                }
            }
        } else direction=DIRECTION_BACKWARD;
        fireContentsChanged(this,-1,-1);
    }
    
    /**
     * Out-of-range indexes select nothing. A negative index puts the cursor at 0 FORWARD; a large
     * index puts it at the end BACKWARD.
     */
    public void setSelectedIndex(int index) {
        if (index<0) {
            hIt=history.listIterator();
            direction=DIRECTION_FORWARD;
        }
        else if (index>=history.size()) {
            hIt=history.listIterator(history.size());
            direction=DIRECTION_BACKWARD;
        }
        else {
            hIt=history.listIterator(index);
            direction=DIRECTION_BACKWARD;
        }
        fireContentsChanged(this,-1,-1);
    }
    public int getSelectedIndex() {
        if (direction==DIRECTION_FORWARD) {
            if (hIt.hasPrevious()) return hIt.previousIndex();
            else return -1;
        } else {
            if (hIt.hasNext()) return hIt.nextIndex();
            else return -1;
        }
    }
    
    /**
     * Compares by identity. The search runs from the cursor to the end, then wraps from the start
     * up to the old position. A match is left just before the cursor and selected with FORWARD. An
     * item that is not found leaves the cursor where it was and fires no event.
     */
    public void setSelectedItem(Object anObject) {
        Object sObject=getSelectedItem(); // with direction we already adjust the iterator
        if (((sObject != null) && (sObject != anObject)) ||
                ((sObject == null) && (anObject != null))) {
            int i=hIt.nextIndex();
            while (hIt.hasNext()) {
                if (hIt.next()==anObject) {
                    direction=DIRECTION_FORWARD;
                    fireContentsChanged(this,-1,-1);
                    return;
                }
            }
            hIt=history.listIterator();
            while (hIt.hasNext() && hIt.nextIndex()<i) {
                if (hIt.next()==anObject) {
                    direction=DIRECTION_FORWARD;
                    fireContentsChanged(this,-1,-1);
                    return;
                }
            }
        }
    }
    
    /**
     * Reads the element and steps back, so the cursor position is unchanged.
     */
    public Object getSelectedItem() {
        if (direction==DIRECTION_FORWARD) {
            if (hIt.hasPrevious()) {
                Object res=hIt.previous();
                hIt.next();
                return res;
            }
            else return null;
        } else {
            if (hIt.hasNext()) {
                Object res=hIt.next();
                hIt.previous();
                return res;
            }
            else return null;
        }
    }
    
    /**
     * Makes anObject the newest entry, at the end, and selects it. An equal entry next to the
     * cursor is removed first, so a recalled line is moved, not duplicated. Comparison uses
     * equals. When the size reaches max_size after an append, the oldest entry is dropped: with
     * 40, the list holds 39.
     */
    public void addElement(Object anObject) {
        boolean removed=false;
        int idx=-1;
        boolean added=true;
        boolean hasNext;

        direction=DIRECTION_BACKWARD;
        if ((hasNext=hIt.hasNext()) && hIt.next().equals(anObject)) { /* REMOVE them up */
            hIt.remove();
            removed=true;
            idx=hIt.nextIndex();
            if (history.size() != 0 && history.getLast().equals(anObject)) added=false;
            else history.addLast(anObject); // which leaves hIt direction bacward
            // Places the cursor before the last element so that BACKWARD selects the newest.
            hIt=history.listIterator(history.size()-1);
        } else { /* REMOVE them down (including the last) */
            // Undoes the peek so that previous() inspects the element before the cursor.
            if (hasNext) hIt.previous();
            if (hIt.hasPrevious() && hIt.previous().equals(anObject)) { /* REMOVE them down */
                hIt.remove();
                removed=true;
                idx=hIt.nextIndex();
                if (history.size() != 0 && history.getLast().equals(anObject)) added=false;
                else history.addLast(anObject); // which leaves hIt direction bacward
                hIt=history.listIterator(history.size()-1);
            } else {
                if (history.size() != 0 && history.getLast().equals(anObject)) added=false;
                else history.addLast(anObject); // which leaves hIt direction backward
                if (history.size()>=max_size) {
                    history.removeFirst();
                    removed=true;
                    idx=0;
                }
                hIt=history.listIterator(history.size()-1);
            }
        }
        if (removed) fireIntervalRemoved(this,idx,idx);
        if (added) {
            idx=history.size()-1;
            fireIntervalAdded(this,idx,idx);
        }
        fireContentsChanged(this,-1,-1);
    }
    
    /**
     * Keeps the same element under the cursor. The cursor shifts right when the insert is at or
     * before it, and shifts back left if the oldest entry is dropped, unless it is at the start.
     */
    public void insertElementAt(Object anObject,int index) {
        int idx=hIt.nextIndex();
        if (idx>=index) idx=idx+1;
        // A structural change through the list invalidates hIt, so every such method rebuilds the
        // iterator afterwards.
        history.add(index,anObject);
        boolean removed=false;
        int removidx=-1;
        if (history.size()>max_size) {
            removed=true;
            removidx=0;
            history.remove(removidx);
            if (idx>0) idx=idx-1;
        }
        hIt=history.listIterator(idx);
        fireIntervalAdded(this,index,index);
        if (removed) fireIntervalRemoved(this,removidx,removidx);
    }
    /**
     * Keeps the cursor position; no event is fired.
     */
    public void setElementAt(Object anObject,int index) {
        int idx=hIt.nextIndex();
        history.set(index,anObject);
        hIt=history.listIterator(idx);
    }
    
    public Object getElementAt(int index) { return history.get(index); }
    public int getSize() { return history.size(); }
    
    /**
     * The cursor shifts left when it was after the removed element. It then selects the element
     * now at that position, with BACKWARD.
     */
    public void removeElementAt(int index) {
        int idx=hIt.nextIndex();
        if (idx>index) idx=idx-1;
        history.remove(index);
        hIt=history.listIterator(idx);
        fireIntervalRemoved(this,index,index);
        setSelectedIndex(idx);
    }
    
    /**
     * Matches with equals, via indexOf.
     */
    public void removeElement(Object anObject) { /* removes THE first element */
        int idx=history.indexOf(anObject);
        if (idx != -1) removeElementAt(idx);
    }
    
    /**
     * An empty list fires nothing. The direction is left unchanged.
     */
    public void clear() {
        int size=getSize();
        if (size > 0) {
            int index0=0;
            int index1=size-1;
            
            history.clear();
            hIt=history.listIterator();
            fireIntervalRemoved(this, index0, index1);
        }
    }

    public int getIndexOf(Object obj) { return history.indexOf(obj); }
}
