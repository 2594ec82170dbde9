/*
 * Handles a plain "string" attribute by copying its one value between the variable array and the
 * StringData proxy with no conversion. The constructor only checks the metadata type. pass_vars
 * expects exactly one element and stores it as given, and retrieve_vars returns a fresh
 * one-element array holding the stored text.
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.utilities.Errors;

public final class AttributeManager_string
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_string.class;
	final static String type_name = "string";
	
	public AttributeManager_string(AttributeContainer.Proxy i_acont, Context i_context)
	{
		super(i_acont, i_context);
		
		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_string expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
	}
	
	/**
	 * Casts the inherited proxy; if it is not a StringData.Proxy, each transfer call fails with
	 * ClassCastException.
	 */
	private StringData.Proxy dobp() { return (StringData.Proxy)m_proxy; }
	
	public void pass_vars(String[] vars)
	{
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
