/*
 * Passes an attribute of type "ipv4_addr" through unchanged as a single string. pass_vars stores
 * its one element through the StringData proxy, and retrieve_vars returns the stored text in a
 * one-element array. No address syntax is checked here, so any text, including an empty string, is
 * stored as given.
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.utilities.Errors;

public final class AttributeManager_ipv4_addr
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_ipv4_addr.class;
	final static String type_name = "ipv4_addr";
	
	public AttributeManager_ipv4_addr(AttributeContainer.Proxy i_acont, Context i_context)
	{
		super(i_acont, i_context);
		
		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_ipv4_addr expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
	}
	
	private StringData.Proxy dobp() { return (StringData.Proxy)m_proxy; }
	
	public void pass_vars(String[] vars)
	{
		// Exactly one element is expected, and the count is checked before anything is stored.
		Errors._assert(vars.length==1);
		
		String s = vars[0];
		
		dobp().setValue(s);
	}
	
	public String[] retrieve_vars()
	{
		String s = dobp().getValue();
		
		String[] result = new String[1];
		
		result[0] = s;
		
		return result;
	}
	
	public static DataObject createDataObject()
	{
		return new StringData("");
	}
	
}
