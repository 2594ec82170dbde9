/*
 * Starts a window holding an OscPanel for the serial port named on the command line. main runs on
 * the Swing event thread, checks for exactly one argument and normalizes a "com" prefix; run
 * builds the frame, and closing the window disposes the panel before the frame. Any startup error
 * is printed and shown in a message box.
 */
package at.ixtenia.tools.utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class Osc
{
	static void run(String port) throws Exception
	{
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		final JFrame jframe = new JFrame("HMC - DevTxtSecOsz");

		final OscPanel jpanelMain = new OscPanel(port);

		jframe.getContentPane().setLayout(new BorderLayout());
		// A 20000 px wide panel inside a 400x400 view with only a horizontal scrollbar gives a
		// long timeline to scroll along.
		jpanelMain.setPreferredSize(new Dimension(20000, 400));
		final JScrollPane jspane = new JScrollPane(jpanelMain,
			JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		jspane.setPreferredSize(new Dimension(400, 400));
		jframe.getContentPane().add(jspane, BorderLayout.CENTER);
		jframe.pack();
		jframe.setLocationRelativeTo(null);
		jframe.setVisible(true);

		jframe.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				jpanelMain.dispose();
				jframe.dispose();
			}
		});
	}

	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					if(args.length != 1)
						throw new Exception("usage:\nOsc COM1\n\nor\n\nOsc COM2:9600-8-n-1\n\nor\n\nOsc /dev/ttyS0\n\nor\n\nOsc /dev/ttyS1:4800-7-p-2");

					String s = args[0];

					// A case-insensitive "com" plus digit is rewritten to upper case, so
					// "com2:9600-8-n-1" becomes "COM2:9600-8-n-1".
					if(s.substring(0, 4).matches("[cC][oO][mM]\\d"))
					{
						s = "COM" + s.substring(3);
					}

					Osc.run(s);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
					MessageBox.show(exc.toString());
				}
			}
		});
	}
}
