/*
 * Edits a long integer attribute in one text field and checks it against a range read from the
 * attribute's metadata. The constructor parses the range string once: a blank string accepts all
 * values, one decimal or 0x-prefixed hex number accepts only that value, and two such numbers
 * joined by '-' give an inclusive interval. refresh shows the stored value, value_changed parses
 * each edit and tests it against the range, and beforeCommit stores the last parsed value only if
 * it was accepted. Read-only fields follow later changes of the stored value through an update
 * listener rather than a document listener.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.dataclasses.UpdateListener;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ControlManager_int extends ControlManager
{
    /**
     * Accepts exactly one number, built from a range string such as "42" or "0x2a".
     */
    public static final class SingleValueRange implements ValueRange
    {
        public final long value;

        public SingleValueRange(long i_value)
            { value = i_value; }

        public boolean value_accepted(long i)
        {
            if(i == value)
                return true;
            else
                return false;
        }

        public String toString()
            { return "(( " + value + " ))"; }
    }

    /**
     * Inclusive interval; the constructor rejects min greater than max, so the range "10-5" fails
     * while the control manager is being built.
     */
    public static final class SimpleValueRange implements ValueRange
    {
        public final long min_value, max_value;

        public SimpleValueRange(long i_min_value, long i_max_value)
        {
            if(i_min_value > i_max_value)
                throw new IllegalArgumentException("min_value > max_value");

            min_value = i_min_value;
            max_value = i_max_value;
        }

        public boolean value_accepted(long i)
        {
            if(i >= min_value && i <= max_value)
                return true;
            else
                return false;
        }

        public String toString()
            { return "(( " + min_value + " - " + max_value + " ))"; }
    }

    /**
     * Test that refresh and value_changed apply to each parsed or stored number.
     */
    public interface ValueRange
    {
        boolean value_accepted(long i);
    }

    /**
     * Returned for a blank range string; the constructor recognizes it by identity.
     */
    public static final ValueRange ValueRange_ALL_VALUES = new ValueRange()
    {
        public boolean value_accepted(long i)
            { return true; }

        public String toString()
            { return "(( " + Long.MIN_VALUE + " - " + Long.MAX_VALUE + " ))"; }
    };
    public static final ValueRange ValueRange_NO_VALUE = new ValueRange()
    {
        public boolean value_accepted(long i)
            { return false; }

        public String toString()
            { return "(( ))"; }
    };






    // data members
    private final ValueRange m_valueRange;
    private final IntData.Proxy m_data;
    private final JTextField m_jtextfield;
    private long m_value;
    private boolean m_valid;

    public ControlManager_int(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name)
    {
        super(i_attcon, i_name);

        m_valueRange = create_value_range(i_attcon.getMetaData().valueRange);
        m_data = (IntData.Proxy)m_attcon.aquireDataProxy();

        // At most two controls are accepted, but only the first one is used, as the text field.
        Errors._assert(i_controls.length <= 2);
        m_jtextfield = (JTextField)i_controls[0];

        // for this attribute control manager we support currently SimpleRange; ALL_VALUES and maybe single value
        if(m_valueRange instanceof SingleValueRange ||  m_valueRange instanceof SimpleValueRange ||  m_valueRange == ValueRange_ALL_VALUES)
            { }
        else throw new RuntimeException("unsupported value range: " + m_valueRange.toString());

        // if numeric, right alignment is recommended.
        m_jtextfield.setHorizontalAlignment(JTextField.RIGHT);

        // Read-only fields are not edited here, so they re-read the stored value whenever the data
        // proxy reports an update.
        if(readonly)
        {
            m_jtextfield.setEditable(false); 
            m_jtextfield.setBorder(new LineBorder(ViewDriver.COLOR_DEEPBLUE));
            
            m_data.addUpdateListener(new UpdateListener()
            {
				public void updated(UpdateEvent evt) {
					refresh();
				}
            });
        }
        else
        {
            m_jtextfield.getDocument().addDocumentListener(new DocumentListener()
            {
                public void insertUpdate(DocumentEvent e){value_changed();}
                public void removeUpdate(DocumentEvent e){value_changed();}
                public void changedUpdate(DocumentEvent e){value_changed();}

            });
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

    public void refresh()
    {
        m_value = m_data.getValue();
        // A stored value outside the range is still shown, but the field is coloured invalid and
        // the value cannot be committed.
        m_valid = m_valueRange.value_accepted(m_value);
        m_jtextfield.setText(Long.toString(m_value));
        m_jtextfield.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
    }

    // isCommittableImpl(): return the last value of the valid-flag
    protected boolean isCommittableImpl()
    {
        return m_valid;
    }

    /**
     * Runs on every document change. The finally block notifies listeners on both the success path
     * and the parse-failure path.
     */
    private void value_changed()
    {
        // get the value from the managed text field
        try
        {
            // Empty text, text containing spaces, or numbers beyond the long range throw here;
            // m_value then keeps its previous number, and only the flag marks it invalid.
            m_value = Long.parseLong(m_jtextfield.getText());
            m_valid = m_valueRange.value_accepted(m_value);
            m_jtextfield.setBackground(m_valid ? VALID_COLOR : INVALID_COLOR);
        }
        catch(NumberFormatException exc)
            { m_valid = false; m_jtextfield.setBackground(INVALID_COLOR); }
        finally
            { notifyChangeListeners(); }
    }


    public void dispose()
    {
    }



    /**
     * Examples: "" gives ALL_VALUES, "42" gives a single value, "0x10-0xff" gives 16 to 255, and
     * "abc-" matches neither pattern and throws.
     */
    private static ValueRange create_value_range(String s)
    {
        if(s.trim().length() == 0)
        {
            return ValueRange_ALL_VALUES;
        }
        ValueRange r;
        if((r = createSingleValueRange(s)) != null)
            return r;
        else if((r = createSimpleValueRange(s)) != null)
            return r;
        else
            throw new IllegalArgumentException("invalid int value range: '" + s + "'");
    }

    /**
     * Optional minus sign, optional 0x prefix, then hex digits. Plain hex letters without the
     * prefix still match but fail later in decimal parsing, so "ff" throws a
     * NumberFormatException.
     */
    private static Pattern pattern_single_value_range = Pattern.compile("(-?)(0x)?([0-9a-fA-F]+)");

    private static ValueRange createSingleValueRange(String s)
    {
        Matcher m = pattern_single_value_range.matcher(s);
        if(! m.matches())
            { return null; }

        // The sign is joined directly to the digits, so "-0x10" is parsed as "-10" in radix 16,
        // giving -16.
        String sign = s.substring(m.start(1), m.end(1));
        String number = s.substring(m.start(3), m.end(3));
        String hex_prefix;
        // Group 2 is optional; an unmatched group reports a start of -1, and an empty prefix then
        // means decimal.
        if(m.start(2) > -1)
            hex_prefix = s.substring(m.start(2), m.end(2));
        else
            hex_prefix = "";

        SingleValueRange r = new SingleValueRange(parse_number(sign + number, hex_prefix));
        return r;
    }

    /**
     * Each bound has its own sign and prefix, so "-5--1" gives -5 to -1 and "0-0xff" gives 0 to
     * 255.
     */
    private static Pattern pattern_simple_value_range = Pattern.compile("(-?)(0x)?([0-9a-fA-F]+)-(-?)(0x)?([0-9a-fA-F]+)");

    private static ValueRange createSimpleValueRange(String s)
    {
        Matcher m = pattern_simple_value_range.matcher(s);
        if(! m.matches())
            { return null; }

        String sign_1 = s.substring(m.start(1), m.end(1));
        String number_1 = s.substring(m.start(3), m.end(3));
        String hex_prefix_1;
        if(m.start(2) > -1)
            hex_prefix_1 = s.substring(m.start(2), m.end(2));
        else
            hex_prefix_1 = "";

        long i_1 = parse_number(sign_1 + "" + number_1, hex_prefix_1);

        String sign_2 = s.substring(m.start(4), m.end(4));
        String number_2 = s.substring(m.start(6), m.end(6));
        String hex_prefix_2;
        if(m.start(5) > -1)
            hex_prefix_2 = s.substring(m.start(5), m.end(5));
        else
            hex_prefix_2 = "";

        long i_2 = parse_number(sign_2 + "" + number_2, hex_prefix_2);

        SimpleValueRange r = new SimpleValueRange(i_1, i_2);
        return r;
    }

    /**
     * The radix is chosen by the prefix: "" gives 10 and "0x" gives 16. Digits beyond the long
     * range, such as "ffffffffffffffff" in hex, make Long.parseLong throw.
     */
    static long parse_number(String number, String hex_prefix)
    {
        if(hex_prefix.length() == 0)
        {
            long i = Long.parseLong(number, 10);
            return i;
        }
        else if(hex_prefix.equals("0x"))
        {
            long i = Long.parseLong(number, 16);
            return i;
        }
        else
            throw new RuntimeException("invalid prefix: " + hex_prefix);
    }
}
