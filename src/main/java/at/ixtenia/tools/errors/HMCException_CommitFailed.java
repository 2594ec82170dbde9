package at.ixtenia.tools.errors;

/**
 * A HMCException_CommitFailed exception indicates that a commit to the HMC failed.
 */
public class HMCException_CommitFailed extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20003;
	
	public HMCException_CommitFailed(String context){
		super(new HMCExternalError(ID, context));
	}
}
