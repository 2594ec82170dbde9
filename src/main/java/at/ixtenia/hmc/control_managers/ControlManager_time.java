/*
 * Binds one text field to a time data proxy and shows the time as hours:minutes:seconds or
 * hours:minutes, by the metadata format. refresh builds the text from the model's hour, minute and
 * second and validates it. Each edit validates the text with TimeData.isValidTime, recolours the
 * field and notifies listeners. beforeCommit passes the text string to the proxy only when it is
 * valid.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.tools.dataclasses.TimeData;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ControlManager_time extends ControlManager
{
	// model
	private final TimeData.Proxy m_data;
	
	// view
	private final JTextField m_jtextfield;
	
	// controller stuff

	// format constants
	static final int FORMAT_HMS	= 1;	//	hh:mm:ss
	static final int FORMAT_HM	= 2;	//	hh:mm
	
	private final int m_format;

	// temporary controller stuff
	private String m_value;
	private boolean m_valid;
	
	
	public ControlManager_time(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name)
	{
		super(i_attcon, i_name);
		
		// An empty format means HMS, and any other unknown format throws, so m_format is always
		// one of the two constants.
		String format = i_attcon.getMetaData().format;
		if (format.length() == 0 || format.equals("HMS")) {
			m_format = FORMAT_HMS;
		} else if (format.equals("HM")) {
			m_format = FORMAT_HM;
		} else {
			throw new IllegalArgumentException("illegal format: " + format);
		}
		
		m_data = (TimeData.Proxy)i_attcon.aquireDataProxy();

		Errors._assert(i_controls.length == 1);
		m_jtextfield = (JTextField)i_controls[0];
		
		// Read-only fields get no listener, so only refresh sets m_value and m_valid.
		if (readonly)
			m_jtextfield.setEditable(false);
		else
			m_jtextfield.getDocument().addDocumentListener(new DocumentListener()
				{
					public void	changedUpdate(DocumentEvent doce)
					{
						value_changed();
					}
	
					public void	insertUpdate(DocumentEvent doce)
					{
						value_changed();
					}
					
					public void	removeUpdate(DocumentEvent doce)
					{
						value_changed();
					}
				});
		
		refresh();
	}

	public void beforeCommit() throws HMCException_IllegalValue
	{
		// Read-only controls never write to the model.
		if (readonly) return;

		if (!m_valid) {
			System.err.println("Illegal Value in ControlManager_choice's beforeCommit method.");
			throw new HMCException_IllegalValue(m_attcon.getMetaData().name);
		}
		
		// The proxy receives the raw text string, not separate numbers.
		m_data.setValue(m_value);
	}

	public void after_commit(boolean success)
	{
	}
	
	public void refresh()
	{
		if (m_format == FORMAT_HMS) {
			// Each component goes through Helper.two_digits_dec, and the parts are joined with
			// ':'.
			m_value = Helper.two_digits_dec(m_data.getHour()) + ':' + Helper.two_digits_dec(m_data.getMinute()) + ':' + Helper.two_digits_dec(m_data.getSecond());
			m_valid = TimeData.isValidTime(m_value);
		} else if (m_format == FORMAT_HM) {
			m_value = Helper.two_digits_dec(m_data.getHour()) + ':' + Helper.two_digits_dec(m_data.getMinute());
			// The HM text cannot show or edit seconds, so a stored nonzero second marks the value
			// invalid rather than being dropped.
			m_valid = TimeData.isValidTime(m_value) && m_data.getSecond() == 0;
		} else {
			throw new RuntimeException("unkntown format constant: " + m_format);
		}

		int len = m_value.length();
		m_jtextfield.setText(m_value);
		m_jtextfield.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
	}

	protected boolean isCommittableImpl()
	{
		return m_valid;
	}
	
	private void value_changed()
	{
		// Runs on every insert or remove, so partly typed text is judged as it stands and marked
		// invalid until it parses.
		m_value = m_jtextfield.getText();
		if (TimeData.isValidTime(m_value)) {
			if (m_format == FORMAT_HMS) {
				m_valid = true;
			} else if (m_format == FORMAT_HM) {
				// In HM mode the text has no seconds, so validity also depends on the seconds
				// still stored in the model.
				m_valid = m_data.getSecond() == 0;
			} else {
				throw new RuntimeException("unkntown format constant: " + m_format);
			}
		} else {
			m_valid = false;
		}
		m_jtextfield.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
		notifyChangeListeners();
	}
	
	/**
	 * Nothing is released, so the document listener stays attached to the text field.
	 */
	public void dispose()
	{
		return;
	}
}
