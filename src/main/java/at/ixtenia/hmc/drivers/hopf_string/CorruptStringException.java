package at.ixtenia.hmc.drivers.hopf_string;

/** Exception for a string that was distorted between the board and the
 *  controller program.
 */
public
class CorruptStringException extends Exception {
	/** the received erroneous string */
public final String err_str;

/**
 * err_str keeps the received string separately from the message, so handlers can read the raw text
 * even if the message is changed.
 */
public CorruptStringException(String i_err_str) {
    super(i_err_str);
    err_str = i_err_str;
}
public CorruptStringException(String i_err_str, Throwable cause) {
	super(i_err_str, cause);
	err_str = i_err_str;
}

	/** Describes the message */
public String toString() {
    // The received string appears twice, once in the message and once quoted, which makes leading
    // or trailing whitespace visible.
    return super.toString()+": \""+err_str+"\"";
}
}
