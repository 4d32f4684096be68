package org.obtetra.nfmca.event;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * FontProperty handles the Font changes in the application
 *
 */

public class FontProperty {
	protected ArrayList listeners = new ArrayList();
	protected Font current;

	/**
	 * Constructor
	 *
	 * @param 		font -- initial font
	 */
	public FontProperty(Font font) {
		current = font;
	}

	/**
	 * Method to add the component as a property change listener
	 *
	 * @param 		property change listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		// Duplicates are detected with equals, so a listener is notified once per change.
		if(!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Method to remove the component as a property change listener
	 *
	 * @param 		property change listener
	 */
	public boolean removePropertyChangeListener(PropertyChangeListener l) {
		return listeners.remove(l);
	}

	/**
	 * Sets the font, creates a new PropertyChangeEvent and notifies all observing
	 * listeners
	 *
	 * @param 		font
	 */
	public void change(Font font) {
		// Every listener is notified even if the font is unchanged, with a new event for each. A
		// listener must not add or remove listeners while being notified, or the iterator throws
		// ConcurrentModificationException.
		current = font;
		Iterator it = listeners.iterator();
		while(it.hasNext()) {
			PropertyChangeListener temp = (PropertyChangeListener) it.next();
			temp.propertyChanged(new PropertyChangeEvent("Font", font));
		}
	}

	/**
	 * Return array of listeners
	 */
	public PropertyChangeListener[] getListeners() {
		// The returned array is a snapshot of the listener list.
		return (PropertyChangeListener[])listeners.toArray(new PropertyChangeListener[0]);
	}

	/**
	 * Return current font
	 */
	public Font getCurrent() {
		return current;
	}

}
