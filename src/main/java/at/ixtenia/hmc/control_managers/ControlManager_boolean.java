/*
 * Binds a boolean data proxy to a check box, or to a localized yes/no label when the attribute is
 * read-only. The constructor places the label over the check box, then refresh loads the stored
 * value into both; user toggles update m_value and notify listeners, and beforeCommit writes
 * m_value back to the proxy.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.BooleanData;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.MyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;

/**
 * <code>ControlManager</code> for Control: Boolean
 *
 */
public final class ControlManager_boolean extends ControlManager
{
	private final String STR_YES = Localizer.localize("@STR_Yes");
	private final String STR_NO = Localizer.localize("@STR_No");

	private final Border DEFAULT_BORDER;
	private final BooleanData.Proxy m_data;
	private final JCheckBox m_jcheckbox;
	private final JLabel m_jlabel;
	private final JComponent m_jcomponent;
	private boolean m_value;

	/**
	 * Creates new <code>ControlManager</code>.
	 */
	public ControlManager_boolean (
		final AttributeContainer.Proxy i_attcon, final JComponent[] i_controls, final String i_name)
	{
		super(i_attcon, i_name);

		m_data = (BooleanData.Proxy)i_attcon.aquireDataProxy();

		// The first control must be the JCheckBox; the second is the container that receives the
		// label.
		Errors._assert(i_controls.length == 2);
		m_jcheckbox = (JCheckBox)i_controls[0];
		m_jlabel = new JLabel();
		// The label takes the check box's position and size once, so it shows in the same spot.
		m_jlabel.setLocation(m_jcheckbox.getLocation());
		m_jlabel.setSize(m_jcheckbox.getSize());
		m_jlabel.setFont(FONT);
		m_jcomponent = i_controls[1];
		m_jcomponent.add(m_jlabel);

		// Only one widget stays visible: the text label when read-only, the check box otherwise.
		if (readonly) {
			m_jcheckbox.setEnabled(false);
			m_jcheckbox.setVisible(false);
			DEFAULT_BORDER = null;
		}
		else {
			m_jlabel.setVisible(false);
			DEFAULT_BORDER = null;
		}

		m_jcheckbox.addChangeListener(new MyChangeListener(m_jcheckbox.isSelected()){
			public void realChange(ChangeEvent event){
				value_changed();
			}
		});

		refresh();
	}

	public void beforeCommit ()
	{
		if (readonly) return;
		// m_value holds the pending toggle; refresh overwrites it with the stored value, dropping
		// uncommitted changes.
		m_data.setValue(m_value);
	}
	public void after_commit(boolean success)
	{
	}

	/** Refresh the content that was set from the <code>Attributecontainer</code> */
	public void refresh ()
	{
		m_value = m_data.getValue();
		m_jcheckbox.setSelected(m_value);
		m_jlabel.setText(m_value ? STR_YES : STR_NO);
	}

	protected boolean isCommittableImpl ()
	{
		// Every check box state is a legal boolean, so this manager never blocks a commit.
		return true;
	}

	/**
	 * This is called when the content of the <code>JCheckBox</code> this
	 * <code>ControlManager</code> controls is changed.
	 */
	private void value_changed ()
	{
		m_value = m_jcheckbox.isSelected();
		notifyChangeListeners();
	}

	public void dispose()
	{}
}
