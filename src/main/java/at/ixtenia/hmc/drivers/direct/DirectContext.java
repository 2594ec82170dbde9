/*
 * Commits and refreshes a context through subclass-supplied set() and get() calls, with a
 * configurable repeat count and pause per commit. Only writable attribute proxies passed to init
 * are hooked up, and their updates reach this context's updated handler.
 */
package at.ixtenia.hmc.drivers.direct;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.dataclasses.UpdateListener;
import at.ixtenia.tools.errors.HMCException_CommitFailed;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Helper;

import java.util.Iterator;
import java.util.List;

public abstract class DirectContext extends Context {
	int m_sleep_time = 0;
	int m_num_commits = 1;

	/**
	 * Calls set() m_num_commits times and ORs the results, so one success is enough: results
	 * false, true, false give true and clear the dirty flag. With a count of 0 or less nothing is
	 * sent, the result is false and the flag stays set. A context that is not dirty returns true
	 * without sending.
	 */
	protected final boolean performCommit() throws HMCException_ConnectionFailure, HMCException_CommitFailed {
		if (m_dirtyFlag) {
			boolean success = false;
			for (int i = 0; i < m_num_commits; i++) {
				success |= set();
				if (m_sleep_time > 0) Helper.sleep(m_sleep_time);
			}
			if (success)
				m_dirtyFlag = false;
			return success;
		} else
			return true;
	}
	protected final void refreshImpl() throws HMCException_ConnectionFailure { 
		get();
	}

	protected abstract boolean set() throws HMCException_ConnectionFailure, HMCException_CommitFailed;
	protected abstract void get() throws HMCException_ConnectionFailure;

	private final class UpdateListener_proxyUpdated implements UpdateListener {
		public void updated(UpdateEvent evt) {
			DirectContext.this.updated(evt);
		}
	};
	private final UpdateListener m_proxyUpdated = new UpdateListener_proxyUpdated();

	/**
	 * Read-only proxies get no listener, so only writable attributes report updates to this
	 * context.
	 */
	protected void init (AttributeContainer.Proxy[] i_proxies) {
		int size = i_proxies.length;
		for (int i = 0; i < size; i++) {
			if (!i_proxies[i].getMetaData().readOnly)
				i_proxies[i].addUpdateListener(m_proxyUpdated);
		}
	}
	protected void init (List i_proxies) {
		Iterator iter = i_proxies.iterator();	
		while (iter.hasNext()) {
			AttributeContainer.Proxy proxy = (AttributeContainer.Proxy)iter.next();
			if (!proxy.getMetaData().readOnly)
				proxy.addUpdateListener(m_proxyUpdated);
		}
	}
	
	/**
	 * The sleep value is passed to Helper.sleep after every set() call, including the last one; a
	 * value of 0 or less skips the pause.
	 */
	public void setCommitBehaviour(int i_sleep_time, int i_num_commits) {
		m_sleep_time = i_sleep_time;
		m_num_commits = i_num_commits;
	}
	
	
}
