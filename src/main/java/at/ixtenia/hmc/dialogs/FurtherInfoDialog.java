/*
 * Modal dialog, owned by the main frame, that shows the caller's text followed by a separator and
 * the full stack trace of a throwable. ErrorDialog opens it from its further-info button and only
 * wires that button when it has a throwable. The throwable must be non-null, because the
 * constructor prints its trace. The OK button, Enter and the title-bar close all dispose the
 * dialog.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class FurtherInfoDialog extends JDialog {

	// ************************************************************************
	//
	// FIELDS
	//
	// ************************************************************************

	private static String STR_ContactOurSupport = Localizer.localize("@STR_ContactOurSupport");
	/**
	 * These labels are localized once, when the class loads, not per dialog.
	 */
	private static String STR_Error = Localizer.localize("@STR_Error");
	private static String STR_OK = Localizer.localize("@STR_OK");
	private static String STR_FurtherInfo = Localizer.localize("@STR_FurtherInfo");
	private static final Color COLOR_beige = new Color(220, 190, 120);
	private static final Color COLOR_Transparent = new Color(0, 0, 0, 0);
	private static final Font FONT_Main = new Font(
			"SansSerif,SansSerif", Font.PLAIN, 12);
	private static final Border BORDER_Margin = new LineBorder(COLOR_Transparent, 5);

	// ************************************************************************
	//
	// CONSTRUCTOR
	//
	// ************************************************************************

	private FurtherInfoDialog(String i_text, Throwable throwable) {
		super(MainFrame.getInstance(), STR_Error, true);

		// set dialog size
		this.setSize(700, 600);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Fixed offsets from the screen centre: on 1920x1080 the 700x600 dialog is placed at (860,
		// 320).
		setLocation(((dim.width / 2) - 100), ((dim.height / 2) - 220));

		JPanel jpanel = new JPanel();
		jpanel.setLayout(new BorderLayout());

		String text;

		text = i_text;
		{
			// Renders the stack trace into a string by printing it through a PrintWriter onto a
			// StringWriter.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			throwable.printStackTrace(pw);
			// Flushed before toString so that all printed output is in the buffer.
			pw.flush();
			sw.flush();
			text += "\n\n==========\ncaused by the following exception:\n==========\n\n";
			text += sw.toString();
			pw.close();

			try {
				// StringWriter.close declares IOException, hence the catch, though closing it has
				// no effect on the text already read.
				sw.close();
			} catch (IOException ioexc) {
				System.err
						.println("failed to close a string writer in at.ixtenia.hmc.FurtherInfoDialog");
				ioexc.printStackTrace();
			}
		}

		// text area
		JPanel jpanelMain = new JPanel();
		jpanelMain.setBackground(Color.white);
		jpanelMain.setBorder(null);

		// Long lines wrap at word boundaries because the scroll pane below never scrolls
		// horizontally.
		JTextArea jtextMain = new JTextArea(text);

		jtextMain.setLineWrap(true);
		jtextMain.setWrapStyleWord(true);
		jtextMain.setFont(FONT_Main);
		jtextMain.setEditable(false);
		jtextMain.setBorder(BORDER_Margin);

		jpanelMain.setLayout(new BorderLayout());
		jpanelMain.add(jtextMain);
		JScrollPane jspane = new JScrollPane();
		jspane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jspane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jspane.getViewport().add(jpanelMain);
		jpanel.add(BorderLayout.CENTER, jspane);

		// bottom display
		JPanel jpanelBottom = new JPanel();
		jpanelBottom.setMinimumSize(new Dimension(60, 60));
		jpanelBottom.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		jpanelBottom.setPreferredSize(new Dimension(60, 60));
		jpanelBottom.setBackground(Color.black);
		jpanelBottom.setLayout(null);
		jpanel.add(BorderLayout.SOUTH, jpanelBottom);

		int w_OK;
		JButton jbuttonOK = new JButton(STR_OK);
		w_OK = jbuttonOK.getPreferredSize().width;
		jbuttonOK.setSize(w_OK, 20);
		jbuttonOK.setLocation(20, 20);
		jpanelBottom.add(jbuttonOK);
		// Enter closes the dialog through the OK button.
		this.getRootPane().setDefaultButton(jbuttonOK);

		this.getContentPane().add(jpanel);

		// add event listeners
		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				close();
			}
		});

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				close();
			}
		});
	}

	// ************************************************************************
	//
	// METHODS
	//
	// ************************************************************************

	public static void show(String text, Throwable throwable) {
		// Blocks the caller until the dialog is closed, because it is modal.
		new FurtherInfoDialog(text, throwable).setVisible(true);
	}

	private void close() {
		this.setVisible(false);
		this.dispose();
	}

}
