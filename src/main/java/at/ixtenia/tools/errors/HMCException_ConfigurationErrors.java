package at.ixtenia.tools.errors;

import java.util.Iterator;
import java.util.List;

/**
 * A HMCException_ConfigurationErrors exception indicates that some layers in
 * the configuration file could not be read correctly.
 */
public class HMCException_ConfigurationErrors extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20009;

	public HMCException_ConfigurationErrors(){
		super(HMCExternalError.createInstance(ID));
	}
	public HMCException_ConfigurationErrors(List i_listErrors){
		// A null list yields empty info.
		super(new HMCExternalError(ID, i_listErrors == null ? "" : createInfo(i_listErrors)));
	}
	
	/**
	 * Joins the elements' string forms, each followed by a newline; an empty list gives "".
	 */
	static String createInfo(List i_listErrors){
		String info = "";
		
		Iterator iter = i_listErrors.iterator();
		while(iter.hasNext()){
			info += iter.next() + "\n";
		}
		
		return info;
	}
}
