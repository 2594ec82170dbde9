/*
 * Coordinates the control managers for one attribute group. Each attribute id is checked against
 * the group name and resolved through the ContextManager to a token holding a proxy and a context.
 * The id is then paired with a ControlManager, kept in insertion order. Writable contexts that
 * need a manual commit get a dirty listener that forwards to this object's own listeners. Callers
 * query isCommittable or getErrors, call beforeCommit ahead of a commit, and call refresh to
 * reload the controls.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.Context;
import at.ixtenia.hmc.ContextManager;
import at.ixtenia.hmc.HMCListener;
import at.ixtenia.hmc.controls.JHMCPanel;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_IllegalValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewManager
implements HMCListener
{

	// - name of the attribute group
	// - the contextmanager
	// - the controlmanagers
	// - the contexts
	// - the attributes (including contextref) that are to be managed
	private final String m_groupname;
	/**
	 * Source of the token for every attribute id passed to addControlManager, and of the device.
	 */
	private final ContextManager m_contextManager;
	/**
	 * Raw list of ControlManager in the order added; every loop below walks it by index and casts
	 * each entry.
	 */
	private final ArrayList /*<ControlManager>*/ m_controlManagers;
	/**
	 * A set, so several attributes sharing one context store it only once.
	 */
	private final Set /*<Context>*/ m_contexts;
	private final HashMap /*
	                         * <String(attrid),
	                         * Pair<AttributeContainer.Proxy,Context> >
	                         */m_attribs;
	/**
	 * Receivers of the dirty flags relayed from writable, manually committed contexts.
	 */
	private final ArrayList /*<DirtyListeners>*/ m_dirtyListeners;
	
	private final Device m_device;

	public ViewManager( String i_groupname,
	                    ContextManager i_contextMan ) {
		
		m_controlManagers = new ArrayList/*<ControlManager>*/();
		m_contexts = new HashSet/*<Context>*/();
		m_attribs = new HashMap/*<String,Pair<AttributeContainer,Context>>*/();
		m_dirtyListeners = new ArrayList();
		
		m_groupname = i_groupname;
		m_contextManager = i_contextMan;
		// The device is read once here and handed to every ControlManager built by the first
		// addControlManager.
		m_device = i_contextMan.getDevice();
	}

	/**
	 * Builds a ControlManager from the token for i_attrib_id, hands it to the panel for disposal,
	 * and relays its change events to the panel's notifyOfChange.
	 */
	public void addControlManager( String i_attrib_id,
	                               JComponent[] i_controls,
	                               final JHMCPanel jhmcpanel ) {
		// The group is the text before the first dot, so "motor.speed" gives "motor"; an id
		// without a dot is compared as a whole.
		String group = i_attrib_id.split( "\\." )[0];
		if( !group.equals( m_groupname ) ) {
			throw new IllegalArgumentException(
				"This ViewManager controls the group " + m_groupname
					+ ", not " + group
			);
		}
		
		ContextManager.Token token = m_contextManager.get( i_attrib_id );
		
		AttributeContainer.Proxy acon = token.attconProxy;
		
		Context context = token.contextRef;
			
		ControlManager controlMan =
			ControlManager.create(
				acon,
				context,
				i_controls,
				m_device,
				i_attrib_id
			);


		m_controlManagers.add( controlMan );
		
		jhmcpanel.addDisposable(controlMan);
		
		m_contexts.add( context );

		// Only writable, manually committed contexts get a relay, so read-only or otherwise
		// committed contexts never reach this object's dirty listeners.
		if( context.isManuallyCommitted() && !context.isReadonly() ) {
			// Inside the anonymous listener "this" would mean the listener itself, so the outer
			// instance is captured here.
			final ViewManager this_vm = this;
			context.addDirtyListener(
				new Context.DirtyListener() {
					public void dirtyFlagged( Context context ) {
						this_vm.dirtyFlagged( context );
					}
				}
			);
		}
		
		controlMan.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jhmcpanel.notifyOfChange();
			}
		});
		
		
	}

	/**
	 * Runs the same group check and context registration for a ControlManager built elsewhere; no
	 * disposal registration or change relay is set up here.
	 */
	public void addControlManager( String i_attrib_id,
	                               ControlManager i_controlMan ) {
		
		String group = i_attrib_id.split( "\\." )[0];
		if( !group.equals( m_groupname ) ) {
			throw new IllegalArgumentException(
				"This ViewManager controls the group " + m_groupname
					+ ", not " + group
			);
		}
		
		ContextManager.Token token = m_contextManager.get( i_attrib_id );
		
		AttributeContainer.Proxy acon = token.attconProxy;
		
		Context context = token.contextRef;
			
		

		m_controlManagers.add( i_controlMan );

		m_contexts.add( context );

		if( context.isManuallyCommitted() && !context.isReadonly() ) {
			final ViewManager this_vm = this;
			context.addDirtyListener(
				new Context.DirtyListener() {
					public void dirtyFlagged( Context context ) {
						this_vm.dirtyFlagged( context );
					}
				}
			);
		}
	}

	/**
	 * True when every writable manager is committable; read-only attributes are skipped, and an
	 * empty view returns true.
	 */
	public boolean isCommittable() {
		int size = m_controlManagers.size();
		for( int i = 0; i < size; i++ ) {
			ControlManager controlManager =
				(ControlManager) m_controlManagers.get( i );
			if( !controlManager.m_attcon.getMetaData().readOnly && !controlManager
				.isCommittable() ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ids of the writable managers that fail isCommittable, in the order added; empty exactly when
	 * isCommittable returns true.
	 */
	public List getErrors() {
		List list = new LinkedList();
		int size = m_controlManagers.size();
		for( int i = 0; i < size; i++ ) {
			ControlManager controlManager =
				(ControlManager) m_controlManagers.get( i );
			if( !controlManager.m_attcon.getMetaData().readOnly && !controlManager
				.isCommittable() ) {
				list.add( controlManager.getMetaData().id );
			}
		}
		return list;
	}

	/**
	 * Lets each writable manager prepare for a commit, in insertion order; the first
	 * HMCException_IllegalValue ends the loop, so later managers are not prepared.
	 */
	public void beforeCommit()
	throws HMCException_IllegalValue {
		int size = m_controlManagers.size();
		for( int i = 0; i < size; i++ ) {
			ControlManager controlManager =
				(ControlManager) m_controlManagers.get( i );
			if( !controlManager.m_attcon.getMetaData().readOnly ) {
				controlManager.beforeCommit();
			}
		}
	}



	/**
	 * Unlike the commit checks, this also reloads read-only managers.
	 */
	public void refresh() {
		int size = m_controlManagers.size();
		for( int i = 0; i < size; i++ ) {
			ControlManager controlManager =
				(ControlManager) m_controlManagers.get( i );
			controlManager.refresh();
		}
	}
	
	private void rollback()
	throws HMCException_ConnectionFailure {
	}

	/**
	 * Passes the flag to every registered listener in the order they were added.
	 */
	public void dirtyFlagged( Context context ) {
		int size = m_dirtyListeners.size();
		for( int i = 0; i < size; i++ ) {
			Context.DirtyListener listener =
				(Context.DirtyListener) m_dirtyListeners.get( i );
			listener.dirtyFlagged( context );
		}
	}

	public void addDirtyListener( Context.DirtyListener listener ) {
		m_dirtyListeners.add( listener );
	}
}
