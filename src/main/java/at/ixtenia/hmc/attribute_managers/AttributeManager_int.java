/*
 * Converts an integer attribute between one digit string and a long stored through the IntData
 * proxy. The format's prefix selects the radix, and an optional "int64", "int32", "int16" or
 * "int8" suffix selects a fixed width. pass_vars parses in that radix, narrows to the width and
 * remembers the input length. retrieve_vars prints two's-complement digits cut to that length or
 * to the width, uppercased and zero-padded.
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.utilities.Errors;

public final class AttributeManager_int
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_int.class;
	final static String type_name = "int";

	final static int
		TYPE_NONE = 0,
		TYPE_INT64 = 1,
		TYPE_INT32 = 2,
		TYPE_INT16 = 3,
		TYPE_INT8 = 4;
	
	private int m_type = TYPE_NONE;
	
	private final int radix;
	private int m_strlen = 0;
	
	public AttributeManager_int(
		AttributeContainer.Proxy i_acont,
		Context i_context)
	{
		super(i_acont, i_context);
		
		String format = i_acont.getMetaData().format;
		
		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_int expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
		
		// A width suffix survives only after a "hex" or "bin" prefix, because any other non-empty
		// text except "dec" throws here; sized types are therefore always hexadecimal or binary.
		if (format.equals("") || format.equals("dec"))
		{
			radix = 10;
		} else if (format.startsWith("hex"))
		{
			radix = 16;
		} else if (format.startsWith("bin"))
		{
			radix = 2;
		} else
		{
			throw new RuntimeException("Unsupported format for " + this_class + ": " + m_metadata.format);
		}
		
		if (format.endsWith("int64"))
		{
			m_type = TYPE_INT64;
		} else
		if (format.endsWith("int32"))
		{
			m_type = TYPE_INT32;
		} else
		if (format.endsWith("int16"))
		{
			m_type = TYPE_INT16;
		} else
		if (format.endsWith("int8"))
		{
			m_type = TYPE_INT8;
		}
	}
	
	private IntData.Proxy dobp() { return (IntData.Proxy)m_proxy; }
	
	/**
	 * Gives the digit count of the declared width: 64, 32, 16 or 8 in binary, or a quarter of that
	 * in hex, such as 2 for hexint8.
	 */
	private int typeDigits()
	{
		int bits = m_type == TYPE_INT64 ? 64 : m_type == TYPE_INT32 ? 32 : m_type == TYPE_INT16 ? 16 : 8;
		return radix == 16 ? bits / 4 : bits;
	}
	
	public void pass_vars(String[] vars)
	{
		Errors._assert(vars.length==1);
		
		String s = vars[0];
		
		m_strlen = s.length();
		
		// For example "FF" in hex gives 255, which the int8 narrowing below turns into -1.
		long i = Long.parseLong(s, radix);
		
		// sign-extend according to the declared width
		if (m_type == TYPE_INT32) i = (int)i;
		else
		if (m_type == TYPE_INT16) i = (short)i;
		else
		if (m_type == TYPE_INT8) i = (byte)i;
		
		dobp().setValue(i);
		
	}
	
	public String[] retrieve_vars()
	{
		long i = dobp().getValue();
		
		String[] result = new String[1];
		
		String s;
		
		if (m_type == TYPE_NONE)
		{
			// Without a width, a negative value prints with a minus sign rather than as two's
			// complement.
			s = Long.toString(i, radix);
		} else
		{
			if (radix == 16)
			{
				// toHexString and toBinaryString print the full 64-bit two's-complement pattern,
				// so a negative value relies on the truncation below.
				s = Long.toHexString(i);
			} else
			if (radix == 2)
			{
				s = Long.toBinaryString(i);
			} else
			{
				throw new RuntimeException("illegal radix: " + radix + " for type " + m_type);
			}
			int width = m_strlen > 0 ? m_strlen : typeDigits();
			if (s.length() > width)
			{
				// Keep only the low m_strlen digits, so -1 as hexint8 with input "FF" returns
				// "FF"; if m_strlen is still 0 the declared width applies.
				s = s.substring(s.length()-width, s.length());
			}
		}

		StringBuffer sb = new StringBuffer(m_strlen);
		
		int nullslen = m_strlen - s.length();
		while (sb.length() < nullslen)
		{
			sb.append("0");
		}

		sb.append(s.toUpperCase());
			
		result[0] = sb.toString();

		return result;
	}

	public static DataObject createDataObject()
	{
		return new IntData(0L);
	}
}
