package at.ixtenia.tools.errors;

/**
 * A HMCException_CorruptFile exception indicates that a configuration file
 * is corrupted.
 */
public class HMCException_CorruptFile extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20005;

	public HMCException_CorruptFile(String path){
		super(new HMCExternalError(ID, path));
	}
}
