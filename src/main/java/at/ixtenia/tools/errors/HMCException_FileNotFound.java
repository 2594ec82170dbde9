package at.ixtenia.tools.errors;

/**
 * A HMCException_FileNotFound exception indicates that a configuration file was
 * not found.
 */
public class HMCException_FileNotFound extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20004;

	public HMCException_FileNotFound(String path){
		super(new HMCExternalError(ID, path));
	}
}
