/*
 * Converts a choice value between a single digit string and an integer stored through the IntData
 * proxy. The constructor picks the radix once from the format: decimal, hexadecimal or binary.
 * pass_vars parses the string in that radix and remembers its length. retrieve_vars prints the
 * stored number in the same radix, uppercased and left-padded with zeros to that remembered
 * length.
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.utilities.Errors;

/**
	implements a choice attribute whose value is stored as an integer
*/
public final class AttributeManager_choice
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_choice.class;
	final static String type_name = "choice";
	
	private final int radix;
	
	/**
	 * Set only by pass_vars and zero until then, in which case retrieve_vars adds no padding.
	 */
	private int m_strlen;
	
	public AttributeManager_choice(AttributeContainer.Proxy i_acont, Context i_context) {
		super(i_acont, i_context);
		
		String format = i_acont.getMetaData().format;
		
		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_choice expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
		if (format.equals("") || format.equals("dec"))
		{
			radix = 10;
		} else if (format.equals("hex"))
		{
			radix = 16;
		} else if (format.equals("bin"))
		{
			radix = 2;
		} else
		{
			throw new RuntimeException("Unsupported format for " + this_class + ": " + m_metadata.format);
		}
	}
	
	private IntData.Proxy dobp() { return (IntData.Proxy)m_proxy; }
	
	// overriding AttributeManager methods
	// -----------------------------------
	
	public void pass_vars(String[] vars) 
	{
		Errors._assert(vars.length==1);
		String s = vars[0];
		
		m_strlen = s.length();
		// Parsed as a long and then narrowed, so in hex "FFFFFFFF" stores -1, and a longer value
		// keeps only its low 32 bits.
		int i = (int)Long.parseLong(s, radix);
		dobp().setValue(i);
	}
	
	public String[] retrieve_vars()
	{
		long i = dobp().getValue();
		
		String[] result = new String[1];
		
			String s = Long.toString(i, radix);

			// Example: radix 16 and last input "0A" with stored value 10 give s = "a", one zero of
			// padding and the result "0A".
			StringBuffer sb = new StringBuffer(m_strlen);
			
			// pad with leading zeros to the length of the last passed string
			int nullslen = m_strlen - s.length();
			while (sb.length() < nullslen)
			{
				sb.append("0");
			}

			sb.append(s.toUpperCase());
			
			result[0] = sb.toString();
			if (m_metadata.id.equals("_serial_port_3._transmission_time") && result[0].length() != 2)
			{
				new Exception("retrieve_vars").printStackTrace();
			}
		
		return result;
	}
	
	public static DataObject createDataObject() {
		return new IntData(0L);
	}
}
