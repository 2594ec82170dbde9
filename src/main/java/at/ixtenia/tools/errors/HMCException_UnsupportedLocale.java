package at.ixtenia.tools.errors;

/**
 * A HMCException_UnsupportedLocale exception indicates that the requested
 * Locale is not supported.
 */
public class HMCException_UnsupportedLocale extends HMCException {

	/**
	 * Error id; also selects the localized name and text keys.
	 */
	public static final int ID = 20006;

	public HMCException_UnsupportedLocale(String locale){
		super(new HMCExternalError(ID, locale));
	}
}
