/*
 * Converts a time attribute between hour, minute and optional second strings and the TimeData
 * proxy. The constructor fixes the format: empty or "HMS" means three fields, and "HM" means two.
 * pass_vars parses the decimal fields and stores them, using zero seconds for "HM". retrieve_vars
 * reads the fields back through Helper.two_digits_dec and leaves out seconds for "HM".
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.TimeData;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

public final class AttributeManager_time
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_time.class;
	final static String type_name = "time";

	final static int
		FORMAT_HMS = 1,
		FORMAT_HM  = 2;

	private final int m_format;

	public AttributeManager_time(AttributeContainer.Proxy i_acont, Context i_context)
	{
		super(i_acont, i_context);

		String format = i_acont.getMetaData().format;

		// The format is checked before the metadata type, so a container with a wrong type and a
		// bad format reports the format error.
		if (format.length() == 0 || format.equals("HMS"))
			m_format = FORMAT_HMS;
		else if (format.equals("HM"))
			m_format = FORMAT_HM;
		else
			throw new IllegalArgumentException("illegal format: " + format);

		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_time expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
	}

	private TimeData.Proxy dobp() { return (TimeData.Proxy)m_proxy; }

	public void pass_vars(String[] vars)
	{
		// vars[0] and vars[1] are parsed before the count is asserted, so an array with fewer than
		// two elements fails with an index exception first.
		int hour = Integer.parseInt(vars[0]);
		int minute = Integer.parseInt(vars[1]);
		int second;

		if (m_format == FORMAT_HMS)
		{
			Errors._assert(vars.length==3);
			second = Integer.parseInt(vars[2]);
		} else if (m_format == FORMAT_HM)
		{
			Errors._assert(vars.length==2);
			// Seconds are reset, so a time stored earlier with seconds loses them.
			second = 0;
		} else
		{
			throw new RuntimeException("unkntown format constant: " + m_format);
		}

		dobp().setValue(hour, minute, second);
	}

	public String[] retrieve_vars()
	{
		String[] result;

		if (m_format == FORMAT_HMS)
		{
			result = new String[3];
			result[0] = Helper.two_digits_dec(dobp().getHour());
			result[1] = Helper.two_digits_dec(dobp().getMinute());
			result[2] = Helper.two_digits_dec(dobp().getSecond());
		} else if (m_format == FORMAT_HM)
		{
			result = new String[2];
			result[0] = Helper.two_digits_dec(dobp().getHour());
			result[1] = Helper.two_digits_dec(dobp().getMinute());
		} else
		{
			throw new RuntimeException("unkntown format constant: " + m_format);
		}

		return result;
	}

	public static DataObject createDataObject()
	{
		// Starts at 0, 0, 0, which retrieve_vars passes through Helper.two_digits_dec field by
		// field.
		return new TimeData(0,0,0);
	}


}
