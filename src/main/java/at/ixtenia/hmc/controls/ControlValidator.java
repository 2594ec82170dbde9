package at.ixtenia.hmc.controls;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class validates the state of the subcomponents of the individual controls like JTextField (number).
 * Errors are not handled via Exceptions, but
 * <code>isCommittable()</code> returns a boolean; change listeners are notified whenever
 * the state is re-evaluated.
 *
 */


public abstract class ControlValidator {

	/**
	 * Starts valid until init() or valueChanged() evaluates the control.
	 */
	private boolean m_isValid;
	private List m_changeListeners;



	public ControlValidator() {
		m_isValid = true;
		m_changeListeners = new LinkedList();
	}

	
	/**
	 * @return boolean: true=valid, false=invalid
	 */
	public final boolean isCommittable() {
		return m_isValid;
	}

	
	/**
	 * determines the internal state from the control
	 * 
	 * @return true if the current value is valid
	 */
	protected abstract boolean setState();



	/**
	 * Re-evaluates the state from the view, e.g. JTextField.getText(), and notifies the change listeners
	 */
	public final void valueChanged() {
		// Listeners are notified on every re-evaluation, even if validity did not change.
		m_isValid = setState();
		notifyChangeListeners();
	}



	/**
	 * setState has to be called once, after the control has been created
	 */
	protected final void init() {		
		// Unlike valueChanged(), this does not notify listeners, since none are registered yet
		// during construction.
		m_isValid = setState();

	}
	
	

	/*
		addChangeListener.
	
		Listeners are notified each time the state has been re-evaluated.
	
	*/
	
	public void addChangeListener( ChangeListener i_changeListener ) {
		m_changeListeners.add( i_changeListener );
	}



	public void removeChangeListener( ChangeListener i_changeListener ) {
		m_changeListeners.remove( i_changeListener );
	}



	private void notifyChangeListeners() {
		ChangeEvent changeEvent = new ChangeEvent( this );
		for( Iterator iter = m_changeListeners.iterator(); iter.hasNext(); ) {
			ChangeListener changeListener = (ChangeListener) iter.next();
			try {
				changeListener.stateChanged( changeEvent );
			} catch( Exception exc ) {
				// Any listener exception is wrapped and rethrown, so later listeners are not
				// notified.
				throw new RuntimeException( "Change Listener threw exception in "
					+ ControlValidator.class.getName(), exc );
			}
		}
	}



}
