/*
 * Holds a date attribute as one "dd.mm.yyyy" string built from three fields. The constructor fixes
 * the format as "ddmmyy" or "ddmmyyyy". pass_vars joins day, month and year with dots and puts a
 * century prefix before a two-digit year. retrieve_vars cuts the stored string back into three
 * fields by fixed character positions, returning only the last two year digits for "ddmmyy".
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.utilities.Errors;

public final class AttributeManager_date
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_date.class;
	final static String type_name = "date";

	final static int FORMAT_DDMMYYYY = 0;
	final static int FORMAT_DDMMYY   = 1;
	
	private final int format;

	public AttributeManager_date(AttributeContainer.Proxy i_acont, Context i_context)
	{
		super(i_acont, i_context);

		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_date expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
		
		if (m_metadata.format.equals("ddmmyy"))
		{
			format = FORMAT_DDMMYY;
		} else if (m_metadata.format.equals("ddmmyyyy"))
		{
			format = FORMAT_DDMMYYYY;
		} else
		{
			throw new RuntimeException("Unsupported format for " + this_class + ": " + m_metadata.format);
		}
	}

	private StringData.Proxy dobp() { return (StringData.Proxy)m_proxy; }

	public void pass_vars(String[] vars)
	{
		Errors._assert(vars.length==3);
		
		String day = vars[0];
		String mon = vars[1];
		
		String yea = vars[2];

		String s;

		// Parsed only to choose the century; the year text itself goes into the stored string, and
		// a non-numeric year throws NumberFormatException.
		int y = Integer.parseInt(yea);

		if (format == FORMAT_DDMMYY)
		{
			// two-digit years above 36 are taken as 19xx, all others as 20xx
			String yea_prefix;
			// For example "99" becomes "1999" and "36" becomes "2036".
			if (y > 36)
				yea_prefix = "19";
			else
				yea_prefix = "20";
			s = day + "." +  mon + "." + yea_prefix + yea;
		} else {
			s = day + "." +  mon + "." + yea;
		}

		dobp().setValue(s);
	}

	public String[] retrieve_vars()
	{
		String s;
		String[] r;
		
		if (format == FORMAT_DDMMYY)
		{
			s = dobp().getValue();
			
			r = new String[3];
			
			// The fixed offsets assume a two-digit day and month and a four-digit year:
			// "24.12.1999" yields "24", "12" and "99". A shorter stored string, such as the
			// initial empty one, throws StringIndexOutOfBoundsException.
			r[0] = s.substring(0, 2);
			r[1] = s.substring(3, 5);
			r[2] = s.substring(8, 10);
		} else {
			s = dobp().getValue();
			
			r = new String[3];
			
			r[0] = s.substring(0, 2);
			r[1] = s.substring(3, 5);
			r[2] = s.substring(6, 10);
		}
		return r;
	}

	public static DataObject createDataObject()
	{
		return new StringData("");
	}
}
