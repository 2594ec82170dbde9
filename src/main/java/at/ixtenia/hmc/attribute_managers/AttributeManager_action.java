/*
 * Binds an attribute of type "action" that carries no values. The constructor rejects any
 * container whose metadata type differs. pass_vars expects an empty array, and retrieve_vars hands
 * back an empty one. Its data object is an empty StringData that neither transfer method reads or
 * writes.
 */
package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.utilities.Errors;

public final class AttributeManager_action
	extends		AttributeManager
{
	final static Class this_class = AttributeManager_action.class;
	final static String type_name = "action";

	public AttributeManager_action(AttributeContainer.Proxy i_acont, Context i_context) {
		super(i_acont, i_context);
		// Checked after super has run, so a wrong type fails here with both the expected and the
		// actual type name in the message.
		if (!i_acont.getMetaData().type.equals(type_name))
			throw new RuntimeException("AttributeManager_action expects a '" + type_name + "' type AttributeContainer.Proxy, not '" + i_acont.getMetaData().type + "'");
	}

	private StringData.Proxy dobp() { return (StringData.Proxy)m_proxy; }

	public void pass_vars(String[] vars) {
		Errors._assert(vars.length == 0);
	}

	/**
	 * Shared by every instance and returned as is; with length zero a caller has nothing it could
	 * write into.
	 */
	private static String[] empty_array = {};

	public String[] retrieve_vars() {
		return empty_array;
	}

	public static DataObject createDataObject() {
		return new StringData("");
	}
}
