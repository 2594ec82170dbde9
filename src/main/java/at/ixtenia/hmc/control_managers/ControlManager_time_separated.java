/*
 * Splits a time across separate hour, minute and optional second text fields, chosen by the
 * metadata format. Edits are parsed into the ints m_hour, m_minute and m_second. refresh copies
 * the model values into the fields while m_blockListener is set, so its own setText calls do not
 * trigger value_changed. User edits parse every field, validate the whole time, recolour all
 * fields together and notify listeners. beforeCommit writes the three ints to the proxy only when
 * m_valid holds.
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

public final class ControlManager_time_separated extends ControlManager
{
	// model
	private final TimeData.Proxy m_data;
	
	// view
	private final JTextField m_jtextHour;
	private final JTextField m_jtextMinute;
	private final JTextField m_jtextSecond;
	
	// controller stuff

	// format constants
	static final int FORMAT_HMS	= 1;	//	hh:mm:ss
	static final int FORMAT_HM	= 2;	//	hh:mm
	
	private final int m_format;

	// temporary controller stuff
	private int m_hour;
	private int m_minute;
	private int m_second;
	private boolean m_valid;
	/**
	 * True only while refresh is writing the fields, so value_changed ignores the document events
	 * those writes fire.
	 */
	private boolean m_blockListener = false;
	
	
	public ControlManager_time_separated(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name)
	{
		super(i_attcon, i_name);
		
		String format = i_attcon.getMetaData().format;
		if (format.length() == 0 || format.equals("HMS")) {
			m_format = FORMAT_HMS;
			// The number of controls must match the format: three for HMS and two for HM. In HM
			// mode m_jtextSecond stays null, and every later use checks for that.
			Errors._assert(i_controls.length == 3);
			m_jtextHour = (JTextField)i_controls[0];
			m_jtextMinute = (JTextField)i_controls[1];
			m_jtextSecond = (JTextField)i_controls[2];
			m_jtextHour.setHorizontalAlignment(JTextField. RIGHT);
			m_jtextMinute.setHorizontalAlignment(JTextField. RIGHT);
			m_jtextSecond.setHorizontalAlignment(JTextField. RIGHT);
		} else if (format.equals("HM")) {
			m_format = FORMAT_HM;
			Errors._assert(i_controls.length == 2);
			m_jtextHour = (JTextField)i_controls[0];
			m_jtextMinute = (JTextField)i_controls[1];
			m_jtextSecond = null;
			m_jtextHour.setHorizontalAlignment(JTextField. RIGHT);
			m_jtextMinute.setHorizontalAlignment(JTextField. RIGHT);
		} else {
			throw new IllegalArgumentException("illegal format: " + format);
		}
		
		m_data = (TimeData.Proxy)i_attcon.aquireDataProxy();

		if (readonly) {
			m_jtextHour.setEditable(false);
			m_jtextMinute.setEditable(false);
			if (m_jtextSecond != null) m_jtextSecond.setEditable(false);
		} else {
			// One listener instance serves all fields, so an edit in any field re-validates the
			// whole time.
			DocumentListener doclistener = new DocumentListener() {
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
				};
			m_jtextHour.getDocument().addDocumentListener(doclistener);
			m_jtextMinute.getDocument().addDocumentListener(doclistener);
			if (m_jtextSecond != null) m_jtextSecond.getDocument().addDocumentListener(doclistener);
		}
		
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
		
		// Seconds are written as well, and in HM mode m_second is 0 after refresh or after a valid
		// edit.
		m_data.setValue(m_hour, m_minute, m_second);
	}

	public void after_commit(boolean success)
	{
	}
	
	public void refresh()
	{
		if (m_format == FORMAT_HMS) {
			m_hour = m_data.getHour();
			m_minute = m_data.getMinute();
			m_second = m_data.getSecond();
			m_valid = TimeData.isValidTime(m_hour, m_minute, m_second);
		} else if (m_format == FORMAT_HM) {
			m_hour = m_data.getHour();
			m_minute = m_data.getMinute();
			m_second = m_data.getSecond();
			// A stored nonzero second in HM mode is reported with a stack trace and forced to 0.
			// refresh then carries on, so that value is neither shown nor committed.
			if (m_second != 0) {
				new RuntimeException("illegal value for m_second: " + m_second).printStackTrace();
			    m_second = 0;
			}
			m_valid = TimeData.isValidTime(m_hour, m_minute, 0);
		} else {
			throw new RuntimeException("unknown format constant: " + m_format);
		}

		// Without the flag, each setText would call value_changed while the fields are half
		// updated, for example a new hour with the old minute, and would notify listeners
		// mid-refresh. The finally block clears the flag even if a setter throws.
		m_blockListener = true;
		try {
			m_jtextHour.setText(Helper.two_digits_dec(m_hour));
			m_jtextHour.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
			m_jtextMinute.setText(Helper.two_digits_dec(m_minute));
			m_jtextMinute.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
			if (m_jtextSecond != null) {
				m_jtextSecond.setText(Helper.two_digits_dec(m_second));
				m_jtextSecond.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
			}
		} finally {
			m_blockListener = false;
		}
	}

	protected boolean isCommittableImpl()
	{
		return m_valid;
	}
	
	private void value_changed()
	{
		if (m_blockListener) return;
		
		try {
			// Each field must hold exactly two characters, so "9" in the hour field is invalid
			// until it becomes "09". Two characters that are not digits fail in parseInt and reach
			// the catch.
			if (!(m_jtextHour.getText().length() == 2 && m_jtextMinute.getText().length() == 2 && (m_jtextSecond == null || m_jtextSecond.getText().length() == 2))) {
				m_valid = false;
			} else {
				int h = Integer.parseInt(m_jtextHour.getText());
				int m = Integer.parseInt(m_jtextMinute.getText());
				int s;
				if (m_jtextSecond != null)
					s = Integer.parseInt(m_jtextSecond.getText());
				else
					s = 0;
				
				// The ints are stored before the range check, so they can hold values such as hour
				// 25 while m_valid is false. beforeCommit refuses to write them in that state.
				m_hour = h; m_minute = m; m_second = s;
				if (TimeData.isValidTime(h, m, s)) {
					if (m_format == FORMAT_HMS) {
						m_valid = true;
					} else if (m_format == FORMAT_HM) {
						// Validity in HM mode also requires the model's stored seconds to be zero,
						// not just the parsed s.
						m_valid = m_data.getSecond() == 0;
					} else {
						throw new RuntimeException("unkntown format constant: " + m_format);
					}
				} else {
					m_valid = false;
				}
			}
		} catch (NumberFormatException exc) {
			// A field that fails to parse leaves the last parsed ints in place, and only m_valid
			// marks them stale.
			m_valid = false;
		}

		// All fields are coloured together because validity belongs to the whole time, not to each
		// field.
		m_jtextHour.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
		m_jtextMinute.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
		if (m_jtextSecond != null) m_jtextSecond.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
		notifyChangeListeners();
	}
	
	public void dispose()
	{
		return;
	}
}
