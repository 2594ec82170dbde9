package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits one date attribute held as text in a single field; the field turns the invalid color as
 * soon as the text stops being a date.
 */
public final class ControlManager_date extends ControlManager
{
    // the data proxy
    private final StringData.Proxy m_data;

    // the managed text field
    private final JTextField m_jtextfield;

    // the value in the textfield
    private String m_value;
    // flag indicating the validity of the value
    private boolean m_valid;
    
    /**
     * Set from the meta data's value range; only the exact text "allow_0" switches it on.
     */
    private boolean m_allow_0;


    public ControlManager_date(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name)
    {
        super(i_attcon, i_name);

        // we have one option currently; 'allow_0' which signals if '00.00.0000' is allowed, too        
        m_allow_0 = i_attcon.getMetaData().valueRange.equals("allow_0");
        
        m_data = (StringData.Proxy)i_attcon.aquireDataProxy();

        // Exactly one control is expected, and it must be a JTextField or the cast below fails.
        Errors._assert(i_controls.length == 1);
        m_jtextfield = (JTextField)i_controls[0];

        if(readonly)
        {
            m_jtextfield.setEditable(false);
        }
        else
        {
            m_jtextfield.getDocument().addDocumentListener(new DocumentListener()
            {
                public void changedUpdate(DocumentEvent e){value_changed();}
                public void insertUpdate(DocumentEvent e){value_changed();}
                public void removeUpdate(DocumentEvent e){value_changed();}
            });
        }

        // Fills the field at once, so the valid flag and color match the stored value before any
        // edit.
        refresh();
    }


    public void beforeCommit() throws HMCException_IllegalValue
    {
        if(readonly)
            return;

        // A commit only goes through with a value accepted by the last check; otherwise the data
        // proxy is left unchanged.
        if(! m_valid)
            { System.err.println("Illegal Value in ControlManager_choice's beforeCommit method."); throw new HMCException_IllegalValue(m_attcon.getMetaData().id); }
        m_data.setValue(m_value);
    }

    public void after_commit(boolean success)
    {
    }


    public void refresh()
    {
        // get the data 
        m_value = m_data.getValue();
        int n = m_value.length();
        // Only the stored value is checked here; the allow_0 zero date is accepted only while
        // typing.
        m_valid = Helper.isValidEuropeanDate(m_value);
        m_jtextfield.setText(m_value);
        m_jtextfield.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
    }

    // isCommittableImpl(): return the last value of the valid-flag
    protected boolean isCommittableImpl()
    {
        return m_valid;
    }

    private void value_changed()
    {
        // get the value from the managed text field
        m_value = m_jtextfield.getText();
        
        // normalize the value; if this returns null, the input is no valid date,
        // so if 'allow_0' is switched on we check whether it is a zero date
        String n = Helper.normalizeEuropeanDate(m_value);
        if (n != null) {
        	// m_value now holds the normalized value
        	m_value = n;
        }
        else if (m_allow_0) {
        	// normalization failed, so m_value still holds the original text;
        	// check whether it qualifies for allow_0
        	n = null;
        	// Example: "0.00.2000" splits into 0, 00 and 2000; every part is zero modulo 100, so
        	// the text is stored as "00.00.0000".
        	String[] split = m_value.split("\\.");
        	if (split.length == 3) {
        		try {
        			// Non-numeric parts throw NumberFormatException and are caught below, so the
        			// value just stays invalid.
        			if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) == 0 && Integer.parseInt(split[2]) % 100 == 0) {
        				n = "00.00.0000";
        				m_value = n;
        			}
        		}
        		catch (Exception e) {}
        	}
        }
        
        // let the flag be set (valid), if the return value was not NULL.
        m_valid = (n == null) ? false : true;
        m_jtextfield.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
        // Listeners are told on every document event, including edits that leave the value
        // invalid.
        notifyChangeListeners();
    }


    public void dispose()
    {

    }
}
