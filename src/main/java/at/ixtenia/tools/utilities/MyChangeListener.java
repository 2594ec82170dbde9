/*
 * Filters button ChangeEvents so realChange runs only when the selected state really flips,
 * compared with the last value seen, seeded by the constructor.
 */
package at.ixtenia.tools.utilities;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class MyChangeListener implements ChangeListener {

	private boolean m_oldValue;

	public MyChangeListener(boolean i_oldValue)
	{
		m_oldValue=i_oldValue;
	}
	
	public void stateChanged(ChangeEvent evt)
	{
		// The event source must be an AbstractButton, or this cast throws.
		AbstractButton ab = (AbstractButton)evt.getSource();
		boolean value=ab.isSelected();
		if(value==m_oldValue) return;

		m_oldValue=value;
		
		realChange(evt);
	}
	
	public abstract void realChange(ChangeEvent evt);
}
