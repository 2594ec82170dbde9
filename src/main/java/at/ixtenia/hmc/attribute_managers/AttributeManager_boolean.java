/*
 * Maps a boolean attribute to and from a single "1"/"0" string, optionally inverted. The
 * constructor checks the metadata type and reads the format, which sets the inverse flag.
 * pass_vars parses the string and XORs it with that flag before storing it through the BooleanData
 * proxy. retrieve_vars applies the same XOR on the way out, so a value passed in comes back
 * unchanged.
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.BooleanData;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.utilities.Errors;

public final class AttributeManager_boolean
	extends AttributeManager
{
	final static Class this_class = AttributeManager_boolean.class;
	
	final static String type_name = "boolean";
	
	public final boolean inverse;
	
	public AttributeManager_boolean(AttributeContainer.Proxy i_acont, Context i_context)
	{
		super(i_acont, i_context);
		
		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_boolean expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
		
		String format = i_acont.getMetaData().format;
		
		// Only "inverse" or an empty format is accepted; any other text, including "Inverse",
		// throws.
		if (format.equals("inverse"))
		{
			inverse = true;
		} else
		if (format.length() == 0)
		{
			inverse = false;
		} else
		{
			throw new RuntimeException("illegal parameter value for boolean attrib, format: " + format);
		}
		
	}
	
	private BooleanData.Proxy dobp() { return (BooleanData.Proxy)m_proxy; }
	
	public void pass_vars(String[] vars)
	{
		Errors._assert(vars.length==1);
		
		String s = vars[0];
		
		// With inverse set, "1" stores false; retrieve_vars then computes false ^ true and returns
		// "1" again.
		dobp().setValue(string_to_boolean(s) ^ inverse);
	}
	
	public String[] retrieve_vars()
	{
		String[] result = new String[1];
		
		boolean val = dobp().getValue() ^ inverse;
		
		result[0] = boolean_to_string(val);
		
		return result;
	}
	
	public static DataObject createDataObject()
	{
		// New data objects start as true, which retrieve_vars reports as "1", or as "0" when the
		// format is "inverse".
		return new BooleanData(true);
	}
	
	
	// helper functions
	private static boolean string_to_boolean(String s)
	{
		// Only exact matches count, so " 1", "true" or an empty string all throw.
		if (s.equals("1")) return true;
		if (s.equals("0")) return false;
		throw new RuntimeException("invalid one-bit string: " + s);
	}

	private static String boolean_to_string(boolean b)
	{
		return (b ? "1" : "0");
	}
	
}
