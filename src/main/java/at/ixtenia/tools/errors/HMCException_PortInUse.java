package at.ixtenia.tools.errors;

/**
 * A HMCException_PortInUse exception indicates that the device port is already
 * acquired.
 */
public class HMCException_PortInUse extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20001;
	
	public HMCException_PortInUse(String comport){
		super(new HMCExternalError(ID, comport));
	}
}
