/*
 * Lets the formatter accept or reject strings before sending and after receiving.
 */
package at.ixtenia.hmc.drivers.hopf_string;

public interface StringChecker
{
	public boolean sendingStringOK(final String i_text);
	
	public boolean receivedStringOK(final String i_text);
}
