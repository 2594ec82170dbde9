package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.HMCListener;
import at.ixtenia.tools.errors.HMCException_IllegalValue;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Warns you about invalid Attribute values before the user even tries to commit 
 * 
 * Puts the id of invalid Attributes to a List
 * 
 */

public final class ControlManagerHMCListenerAdapter implements HMCListener
{
	public interface Condition {
		boolean isTrue();
	}
	/**
	 * The default condition keeps the adapter always active.
	 */
	private static final Condition CONDITION_TRUE = new Condition(){
		public boolean isTrue() {return true;}
	};
	
	private final ControlManager m_controlManager;
	private final Condition m_condition;
	
	/** attaches Errorlisteners for complete Attribute Control */
	public ControlManagerHMCListenerAdapter(final ControlManager i_controlManager)
	{
		m_controlManager = i_controlManager;
		m_condition = CONDITION_TRUE;
	}
	/** @param i_condition If the condition is true, this ErrorListener is active */
	public ControlManagerHMCListenerAdapter(
		final ControlManager i_controlManager,
		final Condition i_condition)
	{
		m_controlManager = i_controlManager;
		m_condition = i_condition;
	}
	
	// ######################
	// ### HMCListener methods ####
	// ######################
	
	public void refresh() {
		if (m_condition.isTrue()) 
			m_controlManager.refresh();
	}
	public boolean isCommittable() {
		if (m_condition.isTrue())
			return m_controlManager.isCommittable();
		// An inactive adapter never blocks a commit.
		return true;
	}

	public List getErrors() {	
		if (m_condition.isTrue()) {
			final List list = new LinkedList();
			// Each call returns a new list holding at most this attribute's id.
			if (!isCommittable())
					list.add(m_controlManager.getMetaData().id);
			return list;
		}
		return new LinkedList();
	}

	public void beforeCommit() throws HMCException_IllegalValue {
		if (m_condition.isTrue()) 
			m_controlManager.beforeCommit();
	}
}
