/*
 * Handles an attribute of type "sat" as one opaque string. The constructor only verifies the
 * metadata type. pass_vars stores the single passed element through the StringData proxy, and
 * retrieve_vars wraps the stored text in a new one-element array. The text is never parsed, so its
 * content is not checked.
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.utilities.Errors;

public final class AttributeManager_sat
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_sat.class;
	final static String type_name = "sat";

	public AttributeManager_sat(AttributeContainer.Proxy i_acont, Context i_context)
	{
		super(i_acont, i_context);
		
		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_sat expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");

	}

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

	/**
	 * The value is an empty string until pass_vars stores one.
	 */
	public static DataObject createDataObject()
	{
		return new StringData("");
	}
}
