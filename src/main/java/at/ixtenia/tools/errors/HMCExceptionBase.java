/*
 * Lets callers read the error record carried by an exception.
 */
package at.ixtenia.tools.errors;

public interface HMCExceptionBase {
	public HMCError getError();
}
