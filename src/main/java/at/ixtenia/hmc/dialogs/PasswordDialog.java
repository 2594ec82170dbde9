/*
 * Asks for a password in a modal dialog, with optional live validation and an optional third
 * button. showDialog builds the dialog, blocks in setVisible until a button hides it, and returns
 * the typed chars on OK. It returns null on Cancel, on the option button or when the window is
 * closed. Because the option button also yields null, callers tell it apart through the Option's
 * was_chosen flag. With a Validator, each document edit calls the ControlValidator, whose setState
 * colours the field and enables or disables OK.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.control_managers.ControlManager;
import at.ixtenia.hmc.controls.ControlValidator;
import at.ixtenia.hmc.controls.DocumentAdapter;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;

/**
 * A password dialog that can optionally have one parameter which can be a
 * JButton with a string parameter.
 * 
 */
public class PasswordDialog extends JDialog {

	private static final Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;

	/**
	 * Set by OK to the typed chars, and set to null by Cancel and by the option button.
	 */
	char[] passwd;

	/**
	 * Caller-owned descriptor for the third button. Check was_chosen after showDialog returns,
	 * since the returned value is then null, just as on Cancel.
	 */
	public static class Option {
		public final String text;
		public boolean was_chosen = false;

		public Option(String i_text) {
			text = i_text;
		}
	}

	/**
	 * Receives the whole current password as a String on each edit. Returning false disables OK.
	 */
	public static interface Validator {
		boolean isValid(String text);
	}

	private PasswordDialog(String text, Validator i_validator, Option i_option) {
		super(MainFrame.getInstance(), Localizer.localize("Password"), true);

		setSize(280, 160);

		// MainFrame.getInstance() must be non-null here, because there is no screen fallback.
		Point point = MainFrame.getInstance().getLocation();
		Dimension dim = MainFrame.getInstance().getSize();

		// Centers the 280x160 dialog on the main frame.
		int x = point.x + dim.width / 2 - getWidth() / 2;
		int y = point.y + dim.height / 2 - getHeight() / 2;

		setLocation(x, y);

		JPanel jpanel = new JPanel();

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel, BorderLayout.CENTER);

		jpanel.setLayout(null);
		jpanel.setBackground(Color.white);

		JLabel jlabel;

		jlabel = new JLabel(text);
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize().width, 20);
		jlabel.setLocation(20, 20);
		jpanel.add(jlabel);

		final JPasswordField jpwd = new JPasswordField();
		jpwd.setFont(Fonts.FONT);
		jpwd.setSize(240, 20);
		jpwd.setLocation(20, 20 + 25);
		jpanel.add(jpwd);

		JButton jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(20, 80);
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width + 20, 20);
		jpanel.add(jbuttonOK);

		JButton jbuttonCancel = ViewDriver.createNavButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setLocation(20 + jbuttonOK.getWidth() + 10, 80);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
		jpanel.add(jbuttonCancel);

		if (i_option != null) {
			JButton jbuttonOption = ViewDriver.createNavButton(i_option.text);
			// Placed 10 px to the right of Cancel.
			jbuttonOption.setLocation(jbuttonCancel.getX() + jbuttonCancel.getWidth() + 10, 80);

			jbuttonOption.setSize(jbuttonOption.getPreferredSize().width, 20);
			jpanel.add(jbuttonOption);

			jbuttonOption.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Cleared so the return value matches Cancel, and the flag records the choice.
					passwd = null;
					i_option.was_chosen = true;
					setVisible(false);
				}
			});
		}

		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				passwd = jpwd.getPassword();
				setVisible(false);
			}
		});

		jbuttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				passwd = null;
				setVisible(false);
			}
		});

		if (i_validator != null) {
			final ControlValidator cv = new ControlValidator() {

				// Paints the field in ControlManager's valid or invalid colour and enables OK only
				// for a valid password. The result is returned as the state.
				protected boolean setState() {
					if (i_validator.isValid(new String(jpwd.getPassword()))) {
						jpwd.setBackground(ControlManager.VALID_COLOR);
						jbuttonOK.setEnabled(true);
						return true;
					} else {
						jpwd.setBackground(ControlManager.INVALID_COLOR);
						jbuttonOK.setEnabled(false);
						return false;
					}
				}
			};

			// Re-validates on every insert or removal in the password field.
			jpwd.getDocument().addDocumentListener(new DocumentAdapter() {

				protected void textChanged(DocumentEvent evt) {
					cv.valueChanged();
				}
			});

			// Runs once before the dialog shows, so an empty password the validator rejects starts
			// with OK disabled.
			cv.valueChanged();
		}
	}

	/**
	 * If the user hit cancel, it returns null.
	 */
	public static char[] showDialog(String text) {
		// No validation and no option button.
		return showDialog(text, null, null);
	}

	public static char[] showDialog(String text, Validator i_validator) {
		return showDialog(text, i_validator, null);
	}

	public static char[] showDialog(String text, Validator i_validator, Option i_option) {

		final PasswordDialog td = new PasswordDialog(text, i_validator, i_option);

		// Blocks until a button hides the modal dialog.
		td.setVisible(true);

		// Read before dispose.
		char[] result = td.passwd;

		td.dispose();

		return result;
	}

	public static final Font FONT_SMALL = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * Same hours/minutes builder as in LoginDialog: label over field at (x, y), second pair one
	 * width+gap to the right. Returns {hour, minute}.
	 */
	private static JTextField[] paintHM(JComponent target, int x, int y, int width, int gap) {
		JLabel jlabel;

		jlabel = new JLabel(Localizer.localize("@STR_Hours"));
		jlabel.setFont(FONT_SMALL);
		jlabel.setLocation(x, y);
		jlabel.setSize(width, 15);
		jlabel.setHorizontalAlignment(SwingConstants.CENTER);

		target.add(jlabel);

		JTextField jtextHour = new JTextField();
		jtextHour.setLocation(x, y + 15);
		jtextHour.setSize(width, 20);

		target.add(jtextHour);

		jlabel = new JLabel(Localizer.localize("@STR_Minutes"));
		jlabel.setFont(FONT_SMALL);
		jlabel.setLocation(x + width + gap, y);
		jlabel.setSize(width, 15);
		jlabel.setHorizontalAlignment(SwingConstants.CENTER);

		target.add(jlabel);

		JTextField jtextMinute = new JTextField();
		jtextMinute.setLocation(x + width + gap, y + 15);
		jtextMinute.setSize(width, 20);

		target.add(jtextMinute);

		return new JTextField[] { jtextHour, jtextMinute };
	}

}
