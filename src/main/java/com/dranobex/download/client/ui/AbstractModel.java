/*
 * Gives models one PropertyChangeSupport and queues each fire, add and remove call onto the Swing
 * event dispatch thread. Listeners therefore run there, and calls take effect in the order they
 * were made.
 */
package com.dranobex.download.client.ui;

import com.dranobex.download.client.ui.mvc.Model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * Abstract base class providing property change support for models in the MVC pattern.
 */
public abstract class AbstractModel implements Model {
	
	/**
	 * Events name this model as their source; the support is only touched from tasks queued on the
	 * event dispatch thread.
	 */
	private final PropertyChangeSupport propertyChangeSupport;
	
	protected AbstractModel() {
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	/**
	 * Old and new values are captured now, not when the event runs. A listener added just before
	 * this call is queued first, so it still gets this event.
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		SwingUtilities.invokeLater(() -> propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue));
	}
	
	public void addPropertyChangeListener(PropertyChangeListener changeListener) {
		SwingUtilities.invokeLater(() -> propertyChangeSupport.addPropertyChangeListener(changeListener));
	}
	
	public void removePropertyChangeListener(PropertyChangeListener changeListener) {
		SwingUtilities.invokeLater(() -> propertyChangeSupport.removePropertyChangeListener(changeListener));
	}
	
	public abstract void reset();
}
