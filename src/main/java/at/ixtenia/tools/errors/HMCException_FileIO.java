package at.ixtenia.tools.errors;

/**
 * A HMCException_FileIO exception indicates an IOException that occured during a I/O
 * operation.
 */
public class HMCException_FileIO extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20008;

	public HMCException_FileIO(String error_text){
		super(new HMCExternalError(ID, error_text));
	}
}
