/*
 * Binds one text field to a string data proxy and checks the text length against an inclusive
 * range parsed from the attribute's metadata value range. The constructor parses the range,
 * acquires the proxy and attaches a document listener unless the field is read-only. It then calls
 * refresh to load the stored value. Each edit recomputes m_valid, recolours the field and notifies
 * change listeners, but leaves the model alone. beforeCommit alone writes the edited text back,
 * and only when it is valid.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ControlManager_string extends ControlManager
{
	/**
	 * Inclusive length bounds set by calc_min_max_len; a blank range gives 0 to Integer.MAX_VALUE,
	 * which is no limit.
	 */
	private int min_len;
	private int max_len;
	
	// model
	private final StringData.Proxy m_data;
	
	// view
	private final JTextField m_jtextfield;
	
	// temporary controller stuff
	private String m_value;
	private boolean m_valid;
	
	
	public ControlManager_string(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name)
	{
		super(i_attcon, i_name);

		// This must run before refresh at the end of the constructor, since refresh checks the
		// length against these bounds; a range that fails the pattern throws RuntimeException
		// here.
		calc_min_max_len(i_attcon.getMetaData().valueRange);

		m_data = (StringData.Proxy)i_attcon.aquireDataProxy();

		Errors._assert(i_controls.length == 1);
		m_jtextfield = (JTextField)i_controls[0];
		
		// Read-only fields get no listener, so m_value and m_valid change only through refresh.
		if (readonly)
			m_jtextfield.setEditable(false);
		else 
			m_jtextfield.getDocument().addDocumentListener(new DocumentListener()
				{
					public void changedUpdate(DocumentEvent doce)
					{
						value_changed();
					}
	
					public void insertUpdate(DocumentEvent doce)
					{
						value_changed();
					}
					
					public void removeUpdate(DocumentEvent doce)
					{
						value_changed();
					}
				});
		
		refresh();
	}

	public void beforeCommit() throws HMCException_IllegalValue
	{
		if (readonly) return;

		// Leaves the model untouched and raises HMCException_IllegalValue with the attribute name,
		// so the commit can be refused.
		if (!m_valid) {
			System.err.println("Illegal Value in ControlManager_choice's beforeCommit method.");
			throw new HMCException_IllegalValue(m_attcon.getMetaData().name);
		}
		
		m_data.setValue(m_value);
	}

	public void after_commit(boolean success)
	{
	}
	
	public void refresh()
	{
		m_value = m_data.getValue();
		int len = m_value.length();
		// For range "2-5", lengths 2 to 5 pass and lengths 1 and 6 fail.
		m_valid = (len >= min_len && len <= max_len);
		
		m_jtextfield.setText(m_value);
		m_jtextfield.setBackground(m_valid ? Color.white : INVALID_COLOR);
	}

	protected boolean isCommittableImpl()
	{
		return m_valid;
	}
	
	private void value_changed()
	{
		// Only controller state changes here; the model is written in beforeCommit.
		m_value = m_jtextfield.getText();
		int len = m_value.length();
		m_valid = (len >= min_len && len <= max_len);
		m_jtextfield.setBackground(m_valid ? Color.white : INVALID_COLOR);
		notifyChangeListeners();
	}
	
	/**
	 * Accepts one number or two joined by '-', each with an optional minus sign and optional 0x
	 * prefix. Groups 1 to 3 hold the first number's sign, prefix and digits, and group 4 holds the
	 * whole second part. Groups 5 to 7 hold its sign, prefix and digits.
	 */
	private static Pattern pattern = Pattern.compile("(-?)(0x)?([0-9a-fA-F]+)(-(-?)(0x)?([0-9a-fA-F]+))?");

	private void calc_min_max_len(String s)
	{
		int min;
		int max;

		if (s.trim().length() == 0) {
			min_len = 0;
			max_len = Integer.MAX_VALUE;
			return;
		}
		
		Matcher m = pattern.matcher(s);
		if (!m.matches()) throw new RuntimeException("string doesn't match pattern: " + s);

		// The sign group always takes part because it can match empty, so only the optional prefix
		// group needs the -1 test.
		String sign_1 = s.substring(m.start(1), m.end(1));
		String number_1 = s.substring(m.start(3), m.end(3));
		String hex_prefix_1;
		if (m.start(2) > -1) hex_prefix_1 = s.substring(m.start(2), m.end(2));
		else hex_prefix_1 = "";
		// For "0x10-0x20", the first part gives "10" with prefix "0x", which is 16, and the second
		// gives 32. So lengths 16 to 32 are allowed.
		min = parse_number(sign_1 + number_1, hex_prefix_1);

		if (m.start(4) > -1) {
			// second part matches (range)
			String sign_2 = s.substring(m.start(5), m.end(5));
			String number_2 = s.substring(m.start(7), m.end(7));
			String hex_prefix_2;
			if (m.start(6) > -1) hex_prefix_2 = s.substring(m.start(6), m.end(6));
			else hex_prefix_2 = "";

			// A lone value such as "8" skips this branch and sets min and max to 8, which fixes
			// the length exactly.
			max = parse_number(sign_2 + number_2, hex_prefix_2);
		} else {
			// second part doesn't match (fix value, min = max)
			max = min;
		}
		
		min_len = min;
		max_len = max;
	}

	/**
	 * The sign is passed inside number, so "-1F" with prefix "0x" parses as -31. Any prefix other
	 * than empty or "0x" throws.
	 */
	static int parse_number(String number, String hex_prefix)
	{
		if (hex_prefix.length() == 0) {
			return Integer.parseInt(number, 10);
		} else if (hex_prefix.equals("0x")) {
			return Integer.parseInt(number, 16);
		} else {
			throw new RuntimeException("invalid prefix: " + hex_prefix);
		}
	}

	public void dispose()
	{
		return;
	}
}
