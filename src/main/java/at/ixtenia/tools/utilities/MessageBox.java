package at.ixtenia.tools.utilities;

import javax.swing.JOptionPane;

/**
 * Message boxes of the small tools (Osc): a plain message, or an error that ends the program.
 */
public final class MessageBox
{
	/**
	 * This class is never instantiated.
	 */
	private MessageBox()
	{
	}

	/**
	 * Shows the text in a modal box and returns when it is closed.
	 */
	public static void show(String text)
	{
		JOptionPane.showMessageDialog(null, text, "HMC", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows the error, then ends the program.
	 */
	public static void quit(Exception exc)
	{
		JOptionPane.showMessageDialog(null, exc.toString(), "HMC - Error", JOptionPane.ERROR_MESSAGE);
		// The exit comes only after the modal box is closed, so quit never returns.
		System.exit(1);
	}
}
