/*
 * Shows modal error messages with a text heading, an optional logo, scrollable message text, an OK
 * button and a further-info button. When a throwable is given, further info opens
 * FurtherInfoDialog with the stack trace; otherwise that button is disabled. The static show
 * methods pick an owner, falling back to the splash screen while no main frame exists. Depending
 * on the owner, they either show the dialog at once, blocking the caller, or queue it with
 * EventQueue.invokeLater. Every construction also prints a timestamped stack trace to standard
 * error.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCError;
import at.ixtenia.tools.utilities.HeadingMaker;
import at.ixtenia.tools.utilities.ImageLoader;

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
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class ErrorDialog extends JDialog {

	// ************************************************************************
	//
	// FIELDS
	//
	// ************************************************************************

	private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
	private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
	/**
	 * Fully transparent (alpha 0), so the margin border built from it only adds 5 px of empty
	 * space.
	 */
	private static final Color COLOR_Transparent = new Color(0, 0, 0, 0);
	private static final Color COLOR_F5F8FC = new Color(245, 248, 252);
	/**
	 * May be null; every use below checks for that before touching the image.
	 */
	private static final Image IMG_HMCLOGO = ImageLoader
			.loadImageNoThrow(("pics/logos/hmc_logo_small.gif"));
	private static final Font FONT_MAIN = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font FONT_TOP = new Font("SansSerif", Font.PLAIN, 18);
	private static final Color COLOR_FONT_TOP = JHMCTabbedPane.COLOR_333333;
	private static final Border BORDER_Margin = new LineBorder(COLOR_Transparent, 5);

	// ************************************************************************
	//
	// CONSTRUCTOR
	//
	// ************************************************************************

	private ErrorDialog(String header, String text, final Throwable throwable,
			JFrame jframe) {
		super(jframe, Localizer.localize("@STR_Error"), true);

		// initialize dialog
		setSize(480, 420);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Offsets by a fixed 200 px rather than half the 480x420 size: on a 1920x1080 screen the
		// dialog lands at (760, 340).
		setLocation(((dim.width / 2) - 200), ((dim.height / 2) - 200));

		JPanel jpanel = new JPanel();
		jpanel.setLayout(new BorderLayout());

		// text area
		JPanel jpanelMain = new JPanel();
		jpanelMain.setBackground(COLOR_AREA);
		jpanelMain.setBorder(null);

		// An empty header leaves only the text; otherwise a blank line separates header and text.
		// The header must be non-null because length() is called on it.
		JTextArea jtextMain = new JTextArea(((header.length() > 0 ? header
				+ "\n\n" : "") + text));

		jtextMain.setLineWrap(true);
		jtextMain.setWrapStyleWord(true);
		jtextMain.setFont(FONT_MAIN);
		jtextMain.setEditable(false);
		jtextMain.setBorder(BORDER_Margin);

		jpanelMain.setLayout(new BorderLayout());
		jpanelMain.add(jtextMain);
		JScrollPane jspane = new JScrollPane();
		jspane.setBorder(new LineBorder(COLOR_FRAME, 1));
		jspane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jspane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jspane.getViewport().add(jpanelMain);
		jpanel.add(BorderLayout.CENTER, jspane);

		// top display
		JPanel jpanelTop = new JPanel();
		jpanelTop.setLayout(new BorderLayout());
		jpanelTop.setMinimumSize(new Dimension(40, 120));
		jpanelTop.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
		// The preferred height comes from the logo image, so it is only set when the logo loaded;
		// the null check further down guards the logo label as well.
		if (IMG_HMCLOGO != null) {
			// The top strip takes the logo's own height as its preferred height.
			jpanelTop.setPreferredSize(new Dimension(40, IMG_HMCLOGO.getHeight(null)));
		}
		jpanelTop.setBackground(Color.white);

		// The leading spaces indent the rendered heading from the dialog's left edge.
		Image text_img = HeadingMaker.createImage(
				("   " + Localizer.localize("@STR_Error")), FONT_TOP,
				COLOR_FONT_TOP, Color.white);
		JLabel jlabel = new JLabel(new ImageIcon(text_img));

		jpanelTop.add(jlabel, BorderLayout.WEST);

		if (IMG_HMCLOGO != null) {
			jlabel = new JLabel(new ImageIcon(IMG_HMCLOGO));
			jpanelTop.add(jlabel, BorderLayout.EAST);
		}

		jpanel.add(jpanelTop, BorderLayout.NORTH);

		// bottom display
		JPanel jpanelBottom = new JPanel();
		jpanelBottom.setMinimumSize(new Dimension(60, 60));
		jpanelBottom.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		jpanelBottom.setPreferredSize(new Dimension(60, 60));
		jpanelBottom.setBackground(COLOR_F5F8FC);
		jpanelBottom.setLayout(null);
		jpanel.add(BorderLayout.SOUTH, jpanelBottom);

		int w_OK, w_FI;
		JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
		// Buttons take their preferred widths because the bottom panel has a null layout and sizes
		// nothing itself.
		w_OK = jbuttonOK.getPreferredSize().width;
		jbuttonOK.setSize(w_OK, 20);
		jbuttonOK.setLocation(20, 20);
		jpanelBottom.add(jbuttonOK);
		// Pressing Enter anywhere in the dialog triggers OK.
		this.getRootPane().setDefaultButton(jbuttonOK);

		JButton jbuttonFI = new JHMCButton(Localizer.localize("@STR_FurtherInfo"));
		w_FI = jbuttonFI.getPreferredSize().width;
		jbuttonFI.setSize(w_FI, 20);
		// The further-info button starts 20 px after the OK button, whose width was measured
		// first.
		jbuttonFI.setLocation(20 + w_OK + 20, 20);
		jpanelBottom.add(jbuttonFI);

		this.getContentPane().add(jpanel);

		// create event listeners
		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				close();
			}
		});

		// Without a throwable there is no stack trace to show, so the button is left disabled
		// instead of wired.
		if (throwable != null) {
			jbuttonFI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					FurtherInfoDialog.show(text, throwable);
				}
			});
		} else {
			jbuttonFI.setEnabled(false);
		}

		// Closing from the title bar also goes through close(), so the dialog is disposed and not
		// just hidden.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				close();
			}
		});

		(new Exception("error notification @timestamp "
				+ new Date(System.currentTimeMillis()))).printStackTrace();
	}

	// ************************************************************************
	//
	// METHODS
	//
	// ************************************************************************

	public static void show(String header, String text, Throwable throwable,
			JFrame jframe) {
		JDialog jdialog = new ErrorDialog(header, text, throwable, jframe);
		jdialog.setModal(true);

		// With the main frame as owner, the dialog is queued and show returns at once; for any
		// other owner, this call blocks until the dialog closes.
		if (jframe != null && jframe == MainFrame.getInstance()) {
			showLater(jdialog);
		} else {
			jdialog.setVisible(true);
		}
	}

	public static void show(JFrame jframe, String text) {
		show("", text, null, jframe);
	}

	/**
	 * Formats the error's id, name, text and info into one message; no throwable is passed, so
	 * further info stays disabled.
	 */
	public static void show(HMCError error) {
		JFrame jframe = MainFrame.getInstance();
		if (jframe == null) {
			jframe = MainFrame.getSplashScreen();
		}

		JDialog jdialog = new ErrorDialog("", Localizer.localize("@STR_Error") + " "
				+ error.id + "\n" + error.name + "\n\n" + error.text + "\n\n"
				+ error.info, null, jframe);
		jdialog.setModal(true);

		// Before the main frame exists, the dialog is shown immediately over the splash screen and
		// blocks the caller.
		if (MainFrame.getInstance() == null) {
			jdialog.setVisible(true);
		} else {
			showLater(jdialog);
		}
	}

	public static void showUnexpectedError(Throwable throwable) {
		if (throwable != null) {
			// The trace reaches standard error before the dialog appears.
			throwable.printStackTrace();
		}

		JFrame jframe = MainFrame.getInstance();
		if (jframe == null) {
			jframe = MainFrame.getSplashScreen();
		}

		show(Localizer.localize("@STR_UnexpectedError"),
				Localizer.localize("@STR_UnexpectedError_Text"), throwable, jframe);
	}

	public static void showUnexpectedError() {
		showUnexpectedError(null);
	}

	private void close() {
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * The caller returns at once; the modal wait happens later inside the event dispatch thread.
	 */
	private static void showLater(final JDialog jdialog) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				jdialog.setVisible(true);
			}
		});
	}

}
