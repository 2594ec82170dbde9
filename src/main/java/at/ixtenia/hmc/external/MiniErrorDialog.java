package at.ixtenia.hmc.external;

import at.ixtenia.tools.utilities.HeadingMaker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Small modal dialog for showing error messages.
 */
public class MiniErrorDialog extends JDialog {
	private static final Color COLOR_AREA = new Color(244, 244, 244); // #F4F4F4
	private static final Color COLOR_FRAME = new Color(118, 118, 118); // #767676
	private static final Color COLOR_Transparent = new Color(0, 0, 0, 0); // transparent, for the text margin
	private static final Color COLOR_F5F8FC = new Color(245, 248, 252); // #F5F8FC Bottom background

	private static final Font FONT_MAIN = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font FONT_TOP  = new Font("SansSerif", Font.PLAIN, 18);

	private static final Color COLOR_FONT_TOP  = new Color(51, 51, 51);  // #333333

	private static final Border BORDER_Margin = new LineBorder(COLOR_Transparent, 5);

	/*
	 * Build a modal dialog showing the given message name and
	 * error text.
	 */
	private MiniErrorDialog(String name, String text, Throwable throwable, JFrame jframe)
	{
		super(jframe, "Error", true); // modal dialog
		setSize(480, 420);
		// Place it near the middle of the screen.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The offset of 200 is less than half the 480x420 size, so the dialog sits slightly right
		// of and below the true centre.
		setLocation(dim.width / 2 - 200, dim.height / 2 - 200);

		// Place a container in the dialog with a BorderLayout.
		JPanel jpanel = new JPanel();
		jpanel.setLayout(new BorderLayout());

		//
		// Put the text in a panel with a light background and a small
		// margin, then put this in a scroll pane so that long messages
		// are handled gracefully. The area is non-editable and
		// line-wrapping.
		JPanel jpanelMain = new JPanel();
		jpanelMain.setBackground(COLOR_AREA);
		jpanelMain.setBorder(null);
		// The name and a blank line go first only when the name is non-empty; a null name or text
		// ends here with an exception or the word "null" respectively.
		JTextArea jtextMain = new JTextArea((name.length() > 0 ? name + "\n\n" : "") + text);
		jtextMain.setLineWrap(true);
		jtextMain.setWrapStyleWord(true);
		jtextMain.setFont(FONT_MAIN);
		jtextMain.setEditable(false);
		jtextMain.setBorder(BORDER_Margin);
		jpanelMain.setLayout(new BorderLayout());
		jpanelMain.add(jtextMain);

		// The vertical scroll bar only appears if the text is too long;
		// there is no horizontal scrolling.
		JScrollPane jspane = new JScrollPane();
		jspane.setBorder(new LineBorder(COLOR_FRAME, 1));
		jspane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		jspane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The text area is wrapped in a panel with the light background, so that background also
		// fills the space below short messages.
		jspane.getViewport().add(jpanelMain);
		jpanel.add("Center", jspane);

		JPanel jpanelTop = new JPanel();
		jpanelTop.setLayout(new BorderLayout());
		jpanelTop.setMinimumSize(new Dimension(40, 120));
		jpanelTop.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
		jpanelTop.setPreferredSize(new Dimension(40, 120));
		jpanelTop.setBackground(Color.white);		
		// Text vorbereiten
		Image text_img = HeadingMaker.createImage("   Error", FONT_TOP,
				COLOR_FONT_TOP, Color.white);
		JLabel jlabel = new JLabel(new ImageIcon(text_img));
		jpanelTop.add(jlabel, BorderLayout.WEST);
		jpanel.add(jpanelTop, BorderLayout.NORTH);
		
		// Bottom
		JPanel jpanelBottom = new JPanel();
		jpanelBottom.setMinimumSize(new Dimension(60, 60));
		jpanelBottom.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		jpanelBottom.setPreferredSize(new Dimension(60, 60));
		jpanelBottom.setBackground(COLOR_F5F8FC);
		// A null layout is needed for the explicit size and location given to the OK button below;
		// it is placed 20 pixels in from the top left corner of the 60 pixel high bar.
		jpanelBottom.setLayout(null);
		jpanel.add(jpanelBottom, BorderLayout.SOUTH);

		// Put an OK button at the Bottom.
		JButton jbuttonOK = new JButton("OK");
		int w_OK = jbuttonOK.getPreferredSize().width;
		// The button keeps its natural width but is forced to 20 pixels high.
		jbuttonOK.setSize(w_OK, 20);
		jbuttonOK.setLocation(20, 20);
		jpanelBottom.add(jbuttonOK);

		// Enter activates OK, so the dialog can be closed from the keyboard.
		getRootPane().setDefaultButton(jbuttonOK);
		
		getContentPane().add(jpanel);

		//
		// Process actions for closing the window (the button or clicking the close box).
		jbuttonOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					close();
				}
			});
		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close();
				}
			});
	}

	/*
	 * Show a modal error dialog with the message of the given exception.
	 * With a parent frame it is shown later on the event queue.
	 */
	public static void show(JFrame jframe, Exception exc)
	{
		// The throwable argument is passed as null and the constructor never uses it; only the
		// exception message is shown.
		JDialog jdialog = new MiniErrorDialog("Error", exc.getMessage(), null, jframe);
		jdialog.setModal(true);
		// Without a parent the modal dialog is shown at once, and this call blocks until it is
		// closed; with a parent it is queued and this call returns immediately.
		if (jframe == null)
			jdialog.setVisible(true);
		else
			showLater(jdialog);
	}

	/*
	 * Show a modal error dialog with the given error text.
	 * With a parent frame it is shown later on the event queue.
	 */
	public static void show(JFrame jframe, String text)
	{
		JDialog jdialog = new MiniErrorDialog("Error", text, null, jframe);
		jdialog.setModal(true);
		if (jframe == null)
			jdialog.setVisible(true);
		else
			showLater(jdialog);
	}

	/*
	 * Get rid of the dialog box.
	 */
	private void close()
	{
		setVisible(false);
		// Hiding alone would keep the native window resources alive, so the dialog is also
		// disposed; it cannot be shown again afterwards.
		dispose();
	}

	/*
	 * Show the dialog later on the event dispatch thread.
	 */
	private static void showLater(final JDialog jdialog)
	{
		// The modal setVisible call blocks inside the queued task rather than in the caller.
		EventQueue.invokeLater(new Runnable() {
				public void run() {
					jdialog.setVisible(true);
				}
			});
	}
}
