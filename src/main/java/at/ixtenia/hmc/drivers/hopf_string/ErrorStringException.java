package at.ixtenia.hmc.drivers.hopf_string;

/** Exception carrying an error string received from the board.
 */
public
class ErrorStringException extends Exception {
	/** the error string */
public final String err_str;

/**
 * The board's error text is both the message and err_str, so callers can test the text without
 * parsing getMessage.
 */
public ErrorStringException(String i_err_str) {
    super(i_err_str);
    err_str = i_err_str;
}
public ErrorStringException(String i_err_str, Throwable cause) {
	super(i_err_str, cause);
	err_str = i_err_str;
}

/**
 * The quotes around err_str show any whitespace in the board's reply.
 */
public String toString() {
    return super.toString()+": \""+err_str+"\"";
}
}
