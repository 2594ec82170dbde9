/*
 * Edits an IPv4 address, stored as an eight-character hex string, through four text fields, one
 * for each octet. refresh splits the stored string into four hex pairs and shows each pair as a
 * decimal number. value_changed parses the four fields as decimal integers and joins their
 * two_digits_hex forms into m_value. The shared blocked flag makes each of the two methods return
 * at once while the other is running, so the setText calls in refresh do not re-enter
 * value_changed. beforeCommit stores m_value only if the last check succeeded.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ControlManager_ipv4_addr extends ControlManager
{
	// the data proxy
	private final StringData.Proxy m_data;

	// the managed text fields
	private final JTextField m_jtextfield_1, m_jtextfield_2, m_jtextfield_3, m_jtextfield_4;

	// the value in the textfields
	private String m_value;


	// flag indicating the validity of the value
	private boolean m_valid;




	public ControlManager_ipv4_addr(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name)
	{
		super(i_attcon, i_name);

		m_data = (StringData.Proxy)i_attcon.aquireDataProxy();


		// Four controls are expected, in octet order from first to last.
		Errors._assert(i_controls.length == 4);
		m_jtextfield_1 = (JTextField)i_controls[0];
		m_jtextfield_2 = (JTextField)i_controls[1];
		m_jtextfield_3 = (JTextField)i_controls[2];
		m_jtextfield_4 = (JTextField)i_controls[3];

		// adjust format
		m_jtextfield_1.setHorizontalAlignment(JTextField.RIGHT);
		m_jtextfield_2.setHorizontalAlignment(JTextField.RIGHT);
		m_jtextfield_3.setHorizontalAlignment(JTextField.RIGHT);
		m_jtextfield_4.setHorizontalAlignment(JTextField.RIGHT);

		if(readonly)
		{
			m_jtextfield_1.setEditable(false);
			m_jtextfield_2.setEditable(false);
			m_jtextfield_3.setEditable(false);
			m_jtextfield_4.setEditable(false);
		}
		else
		{
			// Each editable field selects its whole text on focus, so typing replaces the octet.
			setup(m_jtextfield_1);
			setup(m_jtextfield_2);
			setup(m_jtextfield_3);
			setup(m_jtextfield_4);

			DocumentListener doclistener = new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e){value_changed();}
				public void insertUpdate(DocumentEvent e){value_changed();}
				public void removeUpdate(DocumentEvent e){value_changed();}
			};

			m_jtextfield_1.getDocument().addDocumentListener(doclistener);
			m_jtextfield_2.getDocument().addDocumentListener(doclistener);
			m_jtextfield_3.getDocument().addDocumentListener(doclistener);
			m_jtextfield_4.getDocument().addDocumentListener(doclistener);
		}

		refresh();
	}


	public void beforeCommit() throws HMCException_IllegalValue
	{
		if(readonly)
			return;

		if(! m_valid)
		{ System.err.println("Illegal Value in ControlManager_choice's beforeCommit method."); throw new HMCException_IllegalValue(m_attcon.getMetaData().name); }
		m_data.setValue(m_value);
	}

	public void after_commit(boolean success)
	{
	}


	final static Pattern pattern = Pattern.compile("[0-9A-Fa-f]{8}");
	/**
	 * Guard shared by refresh and value_changed; it is reset in finally so an exception cannot
	 * leave both methods disabled.
	 */
	volatile boolean blocked = false;

	public void refresh()
	{
		if (blocked) return;
		blocked = true;
		try {
			// get the data       
			m_value = m_data.getValue();
			// A stored value such as "C0A80001" is shown as 192, 168, 0, 1. Any other stored text,
			// including an empty string, clears the fields and m_value and marks the value
			// invalid.
			if (m_value.length() == 8 && pattern.matcher(m_value).matches()) {    
				m_jtextfield_1.setText(Integer.toString(Integer.parseInt(m_value.substring(0,2), 16)));
				m_jtextfield_2.setText(Integer.toString(Integer.parseInt(m_value.substring(2,4), 16)));
				m_jtextfield_3.setText(Integer.toString(Integer.parseInt(m_value.substring(4,6), 16)));
				m_jtextfield_4.setText(Integer.toString(Integer.parseInt(m_value.substring(6,8), 16)));
				m_valid = true;
			}
			else {
				m_value = "";
				m_jtextfield_1.setText("");
				m_jtextfield_2.setText("");
				m_jtextfield_3.setText("");
				m_jtextfield_4.setText("");        
				m_valid = false;
			}

			setBackgrounds();
		}
		finally {
			blocked = false;
		}
	}

	private void setBackgrounds() {
		// A valid value gives a plain white background here, not VALID_COLOR.
		m_jtextfield_1.setBackground(m_valid ? Color.white : INVALID_COLOR);
		m_jtextfield_2.setBackground(m_valid ? Color.white : INVALID_COLOR);
		m_jtextfield_3.setBackground(m_valid ? Color.white : INVALID_COLOR);
		m_jtextfield_4.setBackground(m_valid ? Color.white : INVALID_COLOR);
	}

	// isCommittableImpl(): return the last value of the valid-flag
	protected boolean isCommittableImpl()
	{
		return m_valid;
	}

	private void value_changed()
	{
		// Document events fired by setText inside refresh end here without notifying listeners.
		if (blocked) return;
		blocked = true;
		try {
			// get the value from the managed text fields
			try {
				// Fields "192", "168", "0", "1" are joined from their two_digits_hex forms. An
				// empty or non-numeric field throws, and the catch block marks the value invalid.
				m_value = Helper.two_digits_hex(Integer.parseInt(m_jtextfield_1.getText().trim())) +
				Helper.two_digits_hex(Integer.parseInt(m_jtextfield_2.getText().trim())) +
				Helper.two_digits_hex(Integer.parseInt(m_jtextfield_3.getText().trim())) + 
				Helper.two_digits_hex(Integer.parseInt(m_jtextfield_4.getText().trim()));
			} catch (Exception exc) {
				m_value = "";
				m_valid = false;
				setBackgrounds();
				return;
			}

			m_valid = true;
			setBackgrounds();
		}
		finally {
			blocked = false;
			// The early return in the catch block still passes through this finally block, so
			// listeners are notified after a failed parse as well.
			notifyChangeListeners();
		}
	}




	public void dispose() {}    





	// selects the whole text when the field gains the focus
	private void setup(final JTextField i_jtext)
	{
		// The listener is attached only to editable fields, from the constructor.
		i_jtext.addFocusListener
		(
				new FocusAdapter()
				{
					public void focusGained(FocusEvent event)
					{
						i_jtext.selectAll();
					}
				}
		);
	}

}
