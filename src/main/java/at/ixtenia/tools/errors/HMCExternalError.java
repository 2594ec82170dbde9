package at.ixtenia.tools.errors;

import at.ixtenia.hmc.internals.Localizer;

public class HMCExternalError extends HMCError {
	HMCExternalError(int i_id, String i_info){
		super(i_id,
			Localizer.localize("@ERR_"+i_id+"_NAME"),
			Localizer.localize("@ERR_"+i_id+"_TEXT"),
			i_info);
	}
	HMCExternalError(int i_id, String i_name, String i_text, String i_info){
		super(i_id, i_name, i_text, i_info);
	}

	/**
	 * creates a new HMCExternalError instance with a given id
	 * @param i_id error id
	 * @return HMCExternalError instance
	 */
	static HMCExternalError createInstance(int i_id){
		// Uses the non-throwing lookup, unlike HMCInternalError.createInstance.
		String name = Localizer.localize("@ERR_"+i_id+"_NAME");
		String text = Localizer.localize("@ERR_"+i_id+"_TEXT");

		return new HMCExternalError(i_id, name, text, "");
	}
}
