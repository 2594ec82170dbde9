package at.ixtenia.tools.errors;

import at.ixtenia.hmc.internals.Localizer;

public class HMCInternalError extends HMCError {
	HMCInternalError(int i_id, String i_info){
		super(i_id,
			Localizer.localize("@ERR_"+i_id+"_NAME"),
			Localizer.localize("@ERR_"+i_id+"_TEXT"),
			i_info);
	}
	HMCInternalError(int i_id, String i_name, String i_text, String i_info){
		super(i_id, i_name, i_text, i_info);
	}

	/**
	 * creates a new HMCInternalError instance with a given id
	 * @param i_id error id
	 * @return HMCInternalError instance
	 */
	static HMCInternalError createInstance(int i_id){
		// Uses localize_throwing, unlike the external variant, so a missing key can fail creation.
		String name = Localizer.localize_throwing("@ERR_"+i_id+"_NAME");
		String text = Localizer.localize_throwing("@ERR_"+i_id+"_TEXT");

		return new HMCInternalError(i_id, name, text, "");
	}
}
