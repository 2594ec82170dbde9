package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Handles interactions between the contents of a <code>JComboBox</code> of an
 * attribute control and an <code>IntData.Proxy</code> (from the same attribute
 * container).
 **/
public final class ControlManager_choice extends ControlManager
{
	// ###############
	// ### options ###
	// ###############
	/** Whether a label is used instead of the combobox in read-only mode. */
	private static final boolean READONLY_LABEL_MODE = false;

	// ################
	// ### variables ###
	// ################
	private final IntData.Proxy m_data;
	private final JComboBox m_jcombo;
	private final JLabel m_jlabel;
	private final Device m_device;
	/**
	 * This HashMap is managed like this:
	 * The IDs (values of content attibute) of the corresponding items are
	 * stored as Longs (keys of the HashMap), and the corresponding combobox
	 * item indices are stored as Integers (values of the HashMap)
	 */
	private final HashMap m_indices = new HashMap();

	private long m_value;
	private boolean m_valid;

	// ######################################
	// ### construction / parsing / output ###
	// ######################################

	/** Creates new <code>ControlManager</code> */
	public ControlManager_choice(
		final AttributeContainer.Proxy i_attcon, final JComponent[] i_controls, final Device i_device, String i_name)
	{
		super(i_attcon, i_name);

		// i_controls[0] is the combobox and [1] the label. The length assertion comes only after
		// these casts.
		m_jcombo = (JComboBox)i_controls[0];
		m_jlabel = (JLabel)i_controls[1];
		m_device = i_device;
		// Items are inserted before the item listener is attached, so filling the combobox does
		// not call value_changed.
		insert_items(i_attcon.getMetaData().valueRange);

		// #### create new IntData and store reference ####
		m_data = (IntData.Proxy)m_attcon.aquireDataProxy();

		Errors._assert(i_controls.length == 2);

		if (readonly)
		{
			m_jcombo.setEnabled(false);
			m_jcombo.getEditor();
		}
		else
		{
			m_jcombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					// The combobox fires both deselect and select events, and only the select is
					// handled.
					if (evt.getStateChange() != ItemEvent.SELECTED) return;
					value_changed();
				}
			});
		}
		// The label is hidden in both modes, because READONLY_LABEL_MODE is not consulted.
		this.m_jlabel.setVisible(false);
		refresh();
	}

	// ###############
	// ### methods ###
	// ###############
	public void beforeCommit() throws
									HMCException_IllegalValue
	{
		if (readonly) return;
		// An invalid selection blocks the commit with an exception naming this manager.
		if (! m_valid)
		{
			System.err.println("Illegal Value in ControlManager_choice's beforeCommit method.");
			throw new HMCException_IllegalValue(m_name);
		}
		m_data.setValue(m_value);
	}
	public void after_commit(boolean success)
	{
	}

	/** Refresh the content that was set from the <code>Attributecontainer</code> */
	public void refresh ()
	{
		m_value = m_data.getValue();
		// An unknown value gives -1. setSelectedIndex(-1) clears the selection, which makes
		// m_valid false and shows "[value]" in the label.
		final int index = value_to_index(m_value);
		m_jcombo.setSelectedIndex(index);
		final String text;
		if (index >= 0) text = m_jcombo.getItemAt(index).toString();
		else text = "["+m_value+"]";
		m_jlabel.setText(text.trim());
		this.m_valid = m_jcombo.getSelectedItem() != null;
		m_jcombo.setBackground(m_valid ? ControlManager_choice.VALID_COLOR : ControlManager_choice.INVALID_COLOR);
		m_jlabel.setBackground(m_valid ? ControlManager_choice.VALID_COLOR : ControlManager_choice.INVALID_COLOR);
		m_jlabel.setOpaque(!m_valid);
	}

	protected boolean isCommittableImpl()
	{
		return m_valid;
	}

	/**
	 * This is called when the content of the JComboBox this ControlManager
	 * controls is changed (contained index of selected item or the user
	 * editable item contains a new String)
	 */
	private void value_changed()
	{
		final ControlManager_choice.Item item = (ControlManager_choice.Item)m_jcombo.getSelectedItem();
		// A null selection keeps the previous m_value.
		this.m_valid = item != null;
		if (m_valid) m_value = item.value;
		m_jcombo.setBackground(m_valid? ControlManager_choice.VALID_COLOR : ControlManager_choice.INVALID_COLOR);
		notifyChangeListeners();
	}

	/** The choice items in the combobox */
	public static final class Item
	{
		public final long value;
		public final String text;
		public final String id;

		Item(final long i_value, final String i_text, final String i_id)
		{
			value = i_value;
			text = i_text;
			id = i_id;
		}

		public java.lang.String toString()
		{
			return text;
		}
	}

	/**
	 * pattern for the combobox range
	 */
	private final static Pattern pattern = Pattern.compile(
		"\\s*(@?[a-zA-Z\u00c3\u00a4\u00c3\u00b6\u00c3\u00bc\u00c3\u201e\u00c3\u2013\u00c3\u0153\u00c3\u01780-9_]+)\\s*=\\s*(-?((0x[0-9a-fA-F]+)|([0-9]+)))\\s*");

	/**
	 * Reseting the contents of the combobox to the ones given in the <code>range</code>
	 * parameter
	 *
	 * @param range the String defining new combobox entries
	 */
	private void insert_items(final String range)
	{
		m_jcombo.removeAllItems();

		Errors._assert(m_jcombo.getItemCount() == 0);

		// Items are separated by commas, so item text cannot contain a comma. Each item is
		// name=value, with a decimal or 0x-prefixed hex value. A name starting with "@" is
		// localized.
		final String[] items = range.split(",");

		int idx = 0;
		for (int i = 0; i < items.length; ++i)
		{
			final Matcher matcher = pattern.matcher(items[i]);
			if (!matcher.matches()) throw new RuntimeException(
				getAttribName()+" - XML file error: the choice range '"+range+"'"
				+" doesn't match the choice range regex pattern!"
				+"\n\t\tProblematic item: "+items[i]+"(a["+i+"])");

			String text = items[i].substring(matcher.start(1), matcher.end(1));
			if (text.startsWith("@")) text = Localizer.localize(text);
			final String value_string = items[i].substring(matcher.start(2), matcher.end(2));
			final long value;

			if (value_string.startsWith("0x"))
				value = Long.parseLong(value_string.substring(2), 16);
			else if (value_string.startsWith("-0x"))
				value = Long.parseLong("-" + value_string.substring(3), 16);
			else
				value = Long.parseLong(value_string);

			// ### test, if all values of the combobox are different ###
			final Long long_value = new Long(value);
			// Each value must map to exactly one combobox index, so duplicates are rejected.
			if (m_indices.get(long_value) != null)
				throw new RuntimeException(
					"The value "+value+" must not occur twice");
			// the index of the item stored as value of the HashMap:
			final Integer index = new Integer(idx++);
			m_indices.put(long_value, index);

			// The text is padded with spaces, and refresh trims them again for the label.
			m_jcombo.addItem(
				new Item(value, " "+m_device.localize(text)+" ", text));
		}
	}

	/**
	 * ID value -> Combobox index
	 * @param value	ID
	 */
	private int value_to_index(long value)
	{
		final Integer index = (Integer)m_indices.get(new Long(value));
		if (index == null)
		{
			// Printed only while DEBUG_LEVEL is below 90.
			if (Errors.DEBUG_LEVEL < 90) System.err.println("The value "
				+value+" is not supported by the CHOICE "+m_attcon.getMetaData().name);
			return -1;
		}
		return index.intValue();
	}

	public void dispose(){}
}
