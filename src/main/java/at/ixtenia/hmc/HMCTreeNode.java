/*
 * Abstract Swing tree node that passes itself to each registered status listener, in registration
 * order, when a subclass calls fireStatusChanged. It runs the subclass hook selectionStateChanged
 * only when setSelected really flips the selection flag.
 */
package at.ixtenia.hmc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public abstract class HMCTreeNode implements TreeNode {
	
	public interface StatusListener {
		void statusChanged(final HMCTreeNode node);
	}
	
	private List m_statusListeners = new LinkedList();

	abstract public DeviceState getState();

	public void addStatusListener(final StatusListener sl) {
		m_statusListeners.add(sl);
	}

	public void removeStatusListener(final StatusListener sl) {
		// List.remove drops only the first match, so looping until it returns false also removes a
		// listener that was added more than once.
		while (m_statusListeners.remove(sl)) {
			// remove all occurences
		}
	}

	public abstract Icon getIcon();
	protected void fireStatusChanged() {
		final Iterator iter=m_statusListeners.iterator();
		while (iter.hasNext()) {
			final StatusListener sl=(StatusListener)iter.next();
			sl.statusChanged(this);
		}
	}
	
	protected abstract void selectionStateChanged();
	
	protected boolean m_selected=false;
	public void setSelected(final boolean i_selected) {
		if (i_selected != m_selected) {
			m_selected = i_selected;
			selectionStateChanged();
		}
	}
	
}
