package org.obtetra.nfmca.event;

/**
 * The PropertyChangeEvent object is used to hold the
 * changed property and notify listeners of a change.
 *
 */

public class PropertyChangeEvent {
	/**
	 * Only the new value is kept; no old value is recorded.
	 */
	protected String property;
	protected Object newValue;

	/**
	 * Constructor
	 */
	public PropertyChangeEvent(String property, Object newValue) {
		this.property = property;
		this.newValue = newValue;
	}

	/**
	 * Method returns new value of property
	 */
	public Object getNewValue() {
		return newValue;
	}
	
	/**
	 * Method returns name of property
	 */
	public String getProperty() {
		return property;
	}
	
}
