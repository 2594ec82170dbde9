package at.ixtenia.tools.errors;

/**
 * A HMCException_ConnectionFailure exception indicates that a connection to the HMC
 * could not be established.
 */
public class HMCException_ConnectionFailure extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20002;
	public final int errorcode;
	
	public HMCException_ConnectionFailure(String reason){
		super(new HMCExternalError(ID, reason));
		// 0 is used when no error code is given.
		errorcode = 0;
	}

	public HMCException_ConnectionFailure(int i_errorcode, String reason){
		super(new HMCExternalError(ID, reason));
		errorcode = i_errorcode;
	}
}
