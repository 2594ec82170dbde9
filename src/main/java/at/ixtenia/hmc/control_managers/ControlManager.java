package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.Context;
import at.ixtenia.hmc.Disposable;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the base class of all ControlManager classes which
 * handle interaction between <code>AttributeControl</code>s
 * (<code>AC</code>s) and <code>CATI</code>s ("managed"
 * <code>AttributeContainer</code>s).
 *
 * @see		ControlManager_string
 */
public abstract class ControlManager implements Disposable
{
	/** convenience error level constant */
	public static final int ERRORLEVEL_NOT_ISCOMMITTABLE = 10;

	/**
	 * Reference to the <code>AttributeContainer.Proxy</code> which will be
	 * managed by the sub-class (= all interactions with the underlying
	 * communication will happen through this object).
	 *
	 * @see		AttributeContainer.Proxy
	 */
	protected final AttributeContainer.Proxy m_attcon;
	/**
	 * Indicates, whether the managed <code>AttributeContainer</code> instance
	 * is allowed to be changed or not. */
	protected final boolean readonly;
	/**
	 * These borders are static, so one instance is shared by all managers.
	 */
	protected static final Border NORMAL_BORDER = new LineBorder(Color.black, 2);
	protected static final Border CRAZY_BORDER = new LineBorder(Color.yellow, 2);
	protected static final Border RED_BORDER = new LineBorder(Color.red, 2);

	/**
	 * Listeners are notified in the order they were added, and a listener added twice is called
	 * twice.
	 */
	private final List m_changeListeners = new LinkedList();

	/** The label of this <code>ControlManager</code>, shown on the upper end of th AC */
	protected final String m_name;
	static final Font FONT = Fonts.FONT;

	/** Light red. This color is used for <code>ControlManager</code>
	 * instances to indicate illegal content in the controlled
	 * <code>AttributeContainer</code> instance. */
	public static final Color INVALID_COLOR = new Color(0xFF, 0xCC, 0xCC);
	/** The default background color for <code>ControlManager</code>s */
	public static final Color VALID_COLOR = JHMCTabbedPane.COLOR_AREA;

	/** Returns correct value if called from a sub-class of <code>ControlManager</code>*/
	public java.lang.String toString()
	{
		return "ControlManager "+m_name+" ("+getClass()+"): "+m_attcon.getMetaData().id;
	}

	/**
	 * Constructor.
	 *
	 * @param i_name	the label of this <code>ControlManager</code>, shown on the upper end of the <code>AC</code>
	 */
	public ControlManager (final AttributeContainer.Proxy i_attcon, final String i_name)
	{
		m_attcon = i_attcon;
		// The read-only flag is taken once from the metadata and never changes afterwards.
		readonly = m_attcon.getMetaData().readOnly;
		m_name = i_name;
	}
	/**
	 * Returns the {@link AttributeContainer.Proxy}'s name.
	 *
	 * @see #m_attcon
	 * @see AttributeContainer.Proxy
	 */
	public String getAttribName () { return m_attcon.getMetaData().name; }

	/**
	 * Returns <code>m_attcon</code>'s MetaData.
	 *
	 * @see #m_attcon
	 * @see AttributeContainer.Proxy#m_metadata
	 */
	public AttributeContainer.MetaData getMetaData () {
		return m_attcon.getMetaData();
	}

	/** This method creates the right kind of ControlManager Object
	 * for the <code>Attribute</code> given in <code>i_attcon</code> */
	public static ControlManager create(final AttributeContainer.Proxy i_attcon,
					    final Context i_context,
					    final JComponent[] i_controls,
					    final Device i_device,
					    final String id)
	{
		// Dispatch is on the metadata type string, and any type not listed here throws. "timezone"
		// is the same name AttributeManager_timezone requires.
		if (i_attcon.getMetaData().type.equals("string"))
			return new ControlManager_string(i_attcon, i_controls, id);

		else  if (i_attcon.getMetaData().type.equals("int"))
			return new ControlManager_int(i_attcon, i_controls, id);

		else if (i_attcon.getMetaData().type.equals("boolean"))
			return new ControlManager_boolean(i_attcon, i_controls, id);

		else if (i_attcon.getMetaData().type.equals("date"))
			return new ControlManager_date(i_attcon, i_controls, id);

		else if (i_attcon.getMetaData().type.equals("time"))
			return new ControlManager_time(i_attcon, i_controls, id);

		else if (i_attcon.getMetaData().type.equals("choice"))
			return new ControlManager_choice(i_attcon, i_controls, i_device, id);

		else if (i_attcon.getMetaData().type.equals("sat"))
			return new ControlManager_sat(i_attcon, i_controls, id);

 		else if (i_attcon.getMetaData().type.equals("plot"))
			return new ControlManager_plot(i_attcon, i_controls, id);

 		else if (i_attcon.getMetaData().type.equals("timezone"))
			return new ControlManager_timezone(i_attcon, i_controls, id);

		else if (i_attcon.getMetaData().type.equals("ipv4_addr"))
			return new ControlManager_ipv4_addr(i_attcon, i_controls, id);

		else
			throw new RuntimeException
				("unsupported ControlManager type: "+i_attcon.getMetaData().type);
	}

	// ###########################################
	// ### to be implemented by sub-classes ######
	// ###########################################

	/** This method is called when <code>commit()</code> issued */
	public abstract void beforeCommit() throws HMCException_IllegalValue;

	/** Refreshes the content of this <code>ControlManager</code>. The source of the
	 * new content is the managed <code>AttributeContainer.Proxy</code> instance.  */
	public abstract void refresh();

	/**
	 * Returns <code>true</code>, iff (only iff) the content of this
	 * <code>ControlManager</code>'s managed <code>AttributeContainer</code>
	 * - which is identical to our own content - is valid.
	 */
	protected abstract boolean isCommittableImpl();
	/**
	 * This method is final so the debug trace always wraps the subclass check.
	 */
	public final boolean isCommittable()
	{
		final boolean valid = isCommittableImpl();

		// Debug Info: Show a java stack trace:
		if (Errors.DEBUG_LEVEL < ERRORLEVEL_NOT_ISCOMMITTABLE && ! valid)
		{
			// Printed only for an invalid result while DEBUG_LEVEL is below 10. The exception is
			// created for its stack trace and is not thrown.
			System.err.println("In "+getClass()+":");
			new java.lang.RuntimeException().printStackTrace();
		}
		return valid;
	}

	public abstract void dispose();

	// ###########################
	// ### event stuff ###########
	// ###########################

	protected void notifyChangeListeners ()
	{
		// One event object, with this manager as source, is shared by all listeners.
		final ChangeEvent ce = new ChangeEvent(this);
		// Adding or removing a listener from inside stateChanged makes the LinkedList iterator
		// throw ConcurrentModificationException.
		final Iterator i = m_changeListeners.iterator();
		while (i.hasNext())
		{
			final ChangeListener changeListsner = (ChangeListener)i.next();
			changeListsner.stateChanged(ce);
		}
	}

	public void addChangeListener (ChangeListener changeListsner)
	{
		m_changeListeners.add(changeListsner);
	}
	public void removeChangeListener (ChangeListener changeListsner)
	{
		m_changeListeners.remove(changeListsner);
	}
}
