package at.ixtenia.tools.errors;

/**
 * A HMCException_IllegalValue exception indicates that an illegal value was
 * obtained from the HMC.
 */
public class HMCException_IllegalValue extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20007;

	public HMCException_IllegalValue(String context){
		super(new HMCExternalError(ID, context));
	}
}
