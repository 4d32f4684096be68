package org.obtetra.nfmca.event;

/**
 * The PropertyChangeListener interface describes the Observer part of the traditional
 * Observer Pattern
 *
 */

public interface PropertyChangeListener {

	/**
	 * Property Changed event fired, perform specified task
	 *
	 */
	public void propertyChanged(PropertyChangeEvent e);

}
