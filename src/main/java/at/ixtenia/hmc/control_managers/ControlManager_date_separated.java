/*
 * Binds a date string attribute to three text fields for day, month and year. refresh loads the
 * stored string, splits it across the fields and colours them. value_changed rebuilds a dd.mm.yyyy
 * string from the fields on every edit, checks it and notifies change listeners. beforeCommit
 * writes that string back only if the valid flag left by the last refresh or value_changed call is
 * set.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ControlManager_date_separated extends ControlManager
{
	// the data proxy
	private final StringData.Proxy m_data;

	// the managed text fields
	private final JTextField m_jtextDay;
	private final JTextField m_jtextMonth;
	private final JTextField m_jtextYear;

	// the value in the textfields
	private String m_value;

	/**
	 * Parts of the stored date as parsed by refresh; value_changed does not update them.
	 */
	private int m_day, m_month, m_year;
	// flag indicating the validity of the value
	private boolean m_valid;
	private boolean m_allow_0;
	/**
	 * When the attribute format is "ddmmyy", value_changed also limits the year to 2000 through
	 * 2099.
	 */
	private final boolean m_is_ddmmyy;
	private boolean m_blockListener = false;    




	public ControlManager_date_separated(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name)
	{
		super(i_attcon, i_name);
		
		// we have one option currently; 'allow_0' which signals if '00.00.0000' is allowed, too        
		m_allow_0 = i_attcon.getMetaData().valueRange.equals("allow_0");
		
		m_data = (StringData.Proxy)i_attcon.aquireDataProxy();

		// Exactly three controls are expected, in the order day, month, year.
		Errors._assert(i_controls.length == 3);
		m_jtextDay = (JTextField)i_controls[0];
		m_jtextMonth = (JTextField)i_controls[1];
		m_jtextYear = (JTextField)i_controls[2];

		m_is_ddmmyy = i_attcon.getMetaData().format.equals("ddmmyy");

		// adjust format
		m_jtextDay.setHorizontalAlignment(JTextField.RIGHT);
		m_jtextMonth.setHorizontalAlignment(JTextField.RIGHT);
		m_jtextYear.setHorizontalAlignment(JTextField.RIGHT);

		if(readonly)
		{
			m_jtextDay.setEditable(false);
			m_jtextMonth.setEditable(false);
			m_jtextYear.setEditable(false);
		}
		else
		{
			DocumentListener doclistener = new DocumentListener()
			{
				public void changedUpdate(DocumentEvent e){value_changed();}
				public void insertUpdate(DocumentEvent e){value_changed();}
				public void removeUpdate(DocumentEvent e){value_changed();}
			};

			m_jtextDay.getDocument().addDocumentListener(doclistener);
			m_jtextMonth.getDocument().addDocumentListener(doclistener);
			m_jtextYear.getDocument().addDocumentListener(doclistener);

		}

		refresh();
	}


	public void beforeCommit() throws HMCException_IllegalValue
	{
		if(readonly)
			return;

		if(! m_valid)
		{ System.err.println("Illegal Value in ControlManager_choice's beforeCommit method."); throw new HMCException_IllegalValue(m_attcon.getMetaData().id); }
		m_data.setValue(m_value);
	}

	public void after_commit(boolean success)
	{
	}


	public void refresh()
	{
		m_blockListener = true;
		try {
			// get the data       
			m_value = m_data.getValue();
			// A non-null result fills the fields. m_valid is then set because parsing succeeded,
			// while the background colour follows dmy.valid.
			Helper.dmy dmy = Helper.parseEuropeanDate_AllowIllegalDate(m_value);
			if (dmy != null)
			{                

				m_valid = true;
				m_day = dmy.day;
				m_month = dmy.month;
				m_year = dmy.year;

				m_jtextDay.setText(Helper.two_digits_dec(m_day));
				m_jtextMonth.setText(Helper.two_digits_dec(m_month));
				// The year is written as its hundreds and its last two digits, each passed through
				// two_digits_dec, so 2024 gives "20" followed by "24".
				m_jtextYear.setText(Helper.two_digits_dec(m_year/100) + Helper.two_digits_dec(m_year % 100));
				Color color = dmy.valid ? VALID_COLOR : INVALID_COLOR; 
				m_jtextDay.setBackground(color);
				m_jtextMonth.setBackground(color);
				m_jtextYear.setBackground(color);
			}
			else if (m_allow_0 && "00.00.0000".equals(m_value)) {
				m_valid = true;
				m_jtextDay.setText("00");
				m_jtextMonth.setText("00");
				m_jtextYear.setText("0000");
				m_jtextDay.setBackground(VALID_COLOR);
				m_jtextMonth.setBackground(VALID_COLOR);
				m_jtextYear.setBackground(VALID_COLOR);
			}
			else {                 
				// Any other stored text shows placeholders, and isCommittableImpl reports false
				// until a valid edit arrives.
				m_valid = false;                
				m_jtextDay.setText("??");
				m_jtextMonth.setText("??");
				m_jtextYear.setText("????"); 
				m_jtextDay.setBackground(INVALID_COLOR);
				m_jtextMonth.setBackground(INVALID_COLOR);
				m_jtextYear.setBackground(INVALID_COLOR);
			}
		}
		finally {
			m_blockListener = false;
		}
	}

	// isCommittableImpl(): return the last value of the valid-flag
	protected boolean isCommittableImpl()
	{
		return m_valid;
	}

	private void value_changed()
	{
		// A field that is not yet full makes the value invalid at once; typing "5" into the day
		// field fails here before any date check.
		if(m_jtextDay.getText().length() == 2 && m_jtextMonth.getText().length() == 2 && m_jtextYear.getText().length() == 4)
		{
			// get the value from the managed text fields
			m_value = m_jtextDay.getText() + '.' + m_jtextMonth.getText() + '.' + m_jtextYear.getText();

			// normalize the value; a null result means the input is no valid date
			String n = Helper.normalizeEuropeanDate(m_value);
			if (n != null) {
				// m_value now holds the normalized value
				m_value = n;
			}
			
			// Because a failed normalization leaves m_value as the raw joined text, the allow_0
			// case matches only when the fields read exactly "00", "00" and "0000".
			m_valid = (n != null) || (m_allow_0 && "00.00.0000".equals(m_value));
			// the ddmmyy format only accepts years 2000 to 2099
			if (m_is_ddmmyy && n != null) {
				try {
					// The check uses the year field, not the normalized string, so "1999" fails
					// under ddmmyy even though it is a valid date.
					int year = Integer.parseInt(m_jtextYear.getText().trim());
					if (year < 2000 || year > 2099)
						m_valid = false;
				}
				catch (NumberFormatException exc) {
					exc.printStackTrace();
				}
			}
		}
		else m_valid = false;   
		

		m_jtextDay.setBackground(m_valid ?   VALID_COLOR : INVALID_COLOR);
		m_jtextMonth.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
		m_jtextYear.setBackground(m_valid ?  VALID_COLOR : INVALID_COLOR);

		// Listeners are told about every edit, whether or not it made the value valid.
		notifyChangeListeners();
	}


	public void dispose()
	{

	}
}
