/*
 * Asks for a username and password in a modal dialog with a fixed-position layout, a "save"
 * checkbox and OK/Cancel buttons. showDialog blocks in setVisible until a button hides the dialog,
 * then reads the fields set by the listeners and disposes the window. The result is a two-element
 * Object array. Element 0 is a char[][] of {username, password}, or null on Cancel or when the
 * window is closed. Element 1 is a Boolean save flag, which is set only by OK. paintHM builds a
 * labelled hours/minutes field pair.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A dialog where the user can enter a username and a password.
 * 
 */
public class LoginDialog extends JDialog {

	private static final Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;

	/**
	 * Set by OK to {username, password} and by Cancel to null. It stays null if the window is
	 * closed.
	 */
	char[][] m_un_pw;
	/**
	 * Only OK writes this, so Cancel returns false from a fresh dialog.
	 */
	boolean m_save;

	JCheckBox m_jcheckSave;

	private LoginDialog() {

		// Modal, which makes setVisible in showDialog block.
		super(MainFrame.getInstance(), Localizer.localize("Login"), true);

		setSize(280, 220);

		// Centers on the main frame when one exists, otherwise on the screen. For example, a frame
		// at (100, 50) of size 800x600 gives (100+400-140, 50+300-110) = (360, 240).
		if (MainFrame.getInstance() != null) {
			Point point = MainFrame.getInstance().getLocation();
			Dimension dim = MainFrame.getInstance().getSize();
			int x = point.x + dim.width / 2 - getWidth() / 2;
			int y = point.y + dim.height / 2 - getHeight() / 2;

			setLocation(x, y);
		} else {
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation(dim.width / 2 - getWidth() / 2, dim.height / 2 - getHeight() / 2);
		}

		JPanel jpanel = new JPanel();

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel, BorderLayout.CENTER);

		// With a null layout, every child needs an explicit size and location.
		jpanel.setLayout(null);
		jpanel.setBackground(Color.white);

		JLabel jlabel;

		jlabel = new JLabel(Localizer.localize("@STR_Username"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize().width, 20);
		jlabel.setLocation(20, 20);
		jpanel.add(jlabel);

		final JTextField jun = new JTextField();
		jun.setFont(Fonts.FONT);
		jun.setSize(240, 20);
		jun.setLocation(20, 40);
		jpanel.add(jun);

		jlabel = new JLabel(Localizer.localize("@STR_Password"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize().width, 20);
		jlabel.setLocation(20, 65);
		jpanel.add(jlabel);

		final JPasswordField jpwd = new JPasswordField();
		jpwd.setFont(Fonts.FONT);
		jpwd.setSize(240, 20);
		jpwd.setLocation(20, 85);
		jpanel.add(jpwd);

		m_jcheckSave = new JCheckBox(Localizer.localize("@STR_Save"));
		m_jcheckSave.setFont(Fonts.FONT);
		m_jcheckSave.setBackground(Color.white);
		m_jcheckSave.setSize(240, 20);
		m_jcheckSave.setLocation(20, 125);
		jpanel.add(m_jcheckSave);

		JButton jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(20, 150);
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width + 20, 20);
		jpanel.add(jbuttonOK);

		JButton jbuttonCancel = ViewDriver.createNavButton(Localizer.localize("@STR_Cancel"));
		// Cancel sits 10 px to the right of OK, whose width is its preferred width plus 20.
		jbuttonCancel.setLocation(20 + jbuttonOK.getWidth() + 10, 150);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
		jpanel.add(jbuttonCancel);

		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The username is turned into a char array so that both entries share one type in
				// m_un_pw.
				final char[] username = jun.getText().toCharArray();
				final char[] password = jpwd.getPassword();

				m_un_pw = new char[][] { username, password };

				m_save = m_jcheckSave.isSelected();

				// Hiding ends the modal wait in showDialog, which then reads the fields.
				setVisible(false);
			}
		});

		jbuttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				m_un_pw = null;
				setVisible(false);
			}
		});

	}

	public static Object[] showDialog() {

		final LoginDialog td = new LoginDialog();

		td.setVisible(true);

		// The fields must be read before dispose.
		Object[] result = new Object[] { td.m_un_pw, Boolean.valueOf(td.m_save) };

		td.dispose();

		return result;
	}

	public static final Font FONT_SMALL = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * Places an "hours" label over a field at (x, y) and a "minutes" pair one width+gap to the
	 * right. For example, with x=10, width=40 and gap=5, the minutes column starts at 55. Labels
	 * are 15 px high and sit above 20 px fields. Returns {hour, minute}.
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
