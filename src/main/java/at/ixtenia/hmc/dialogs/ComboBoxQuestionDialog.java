/*
 * Asks the user to pick one of the given items from a combo box in a small modal dialog and
 * returns the choice, or null on cancel or window close. showDialog builds the dialog and blocks
 * in setVisible. It then reads m_answer, which the OK or Cancel listener set before hiding the
 * dialog, and disposes it. Controls sit at fixed pixel positions on a null-layout panel.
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Ein modaler Dialog, der eine Auswahl aus einer ComboBox abfragt.
 */
@SuppressWarnings("all")
public class ComboBoxQuestionDialog extends JDialog
{
	private final static Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;

	/**
	 * Stays null unless OK is pressed. Cancel sets it back to null explicitly, and closing the
	 * window leaves it untouched.
	 */
	Object m_answer;
	JCheckBox m_jcheckSave;


	private ComboBoxQuestionDialog(String i_caption, String i_text, Object [] items)
	{
		super(MainFrame.getInstance(), i_caption, true);

		this.setSize(280, 170);

		// zentrieren
		if (MainFrame.getInstance() != null)
		{
			// Centres the dialog on the main frame when one exists, else on the screen. For
			// example, a 1000x800 frame at (100, 50) puts this 280x170 dialog at (460, 365).
			final Point point = MainFrame.getInstance().getLocation();
			final Dimension dim = MainFrame.getInstance().getSize();
			final int x = point.x + dim.width/2 - this.getWidth()/2;
			final int y = point.y + dim.height/2 - this.getHeight()/2;
			this.setLocation(x, y);
		}
		else
		{
			final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			this.setLocation(dim.width/2 - this.getWidth()/2, dim.height/2 - this.getHeight()/2);
		}


		// Unten
		final JPanel jpanel = new JPanel();
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(jpanel, "Center");
		jpanel.setLayout(null);

		// Hintergrundfarbe
		jpanel.setBackground(Color.white);

		final JLabel jlabel = new JLabel(i_text);
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize().width, 20);
		jlabel.setLocation(20, 20);
		jpanel.add(jlabel);


		// Combo
		final JComboBox jcombo = new JComboBox(items);
		jcombo.setFont(Fonts.FONT);
		jcombo.setSize(240, 20);
		jcombo.setLocation(20, 40);
		jpanel.add(jcombo);

		final JButton jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(20, 90);
		// OK gets 20 extra pixels over its preferred width, and Cancel is placed 10 pixels to its
		// right using that widened width.
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width + 20, 20);
		jpanel.add(jbuttonOK);
		this.getRootPane().setDefaultButton(jbuttonOK);

		final JButton jbuttonCancel = ViewDriver.createNavButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setLocation(20+jbuttonOK.getWidth()+10, 90);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
		jpanel.add(jbuttonCancel);

		// Listener
		jbuttonOK.addActionListener(new ActionListener()
	   {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// getSelectedItem returns null when the item list is empty, so OK then returns
				// null just like Cancel.
				m_answer = jcombo.getSelectedItem();
				ComboBoxQuestionDialog.this.setVisible(false);
			}
		});

		jbuttonCancel.addActionListener(new ActionListener()
	   {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				m_answer = null;
				ComboBoxQuestionDialog.this.setVisible(false);
			}
		});
	}

	public static Object showDialog(String i_caption, String i_text, Object... i_items)
	{
		final ComboBoxQuestionDialog qd = new ComboBoxQuestionDialog(i_caption, i_text, i_items);
		// The dialog is modal, so this call returns only after a listener or the window close
		// hides it.
		qd.setVisible(true);

		final Object result = qd.m_answer;

		// speicher freigeben
		qd.dispose();

		return result;
	}


	public final static Font FONT_SMALL = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * Lays out an hours column and a minutes column on target, each a 15-pixel centred label above
	 * a 20-pixel text field. The minutes column starts width+gap to the right; for example, x=10,
	 * width=40, gap=5 puts it at 55. The fields are returned as {hour, minute}, and their set
	 * positions hold only if target has no layout manager.
	 */
	private static JTextField[] paintHM(JComponent target, int x, int y, int width, int gap)
	{
		// ** Stunden
		JLabel jlabel = new JLabel(Localizer.localize("@STR_Hours"));
		jlabel.setFont(FONT_SMALL);
		jlabel.setLocation(x, y);
		jlabel.setSize(width, 15);
		jlabel.setHorizontalAlignment(JLabel.CENTER);
		target.add(jlabel);

		final JTextField jtextHour = new JTextField();
		jtextHour.setLocation(x, y+15);
		jtextHour.setSize(width, 20);
		target.add(jtextHour);

		// ** Minuten
		jlabel = new JLabel(Localizer.localize("@STR_Minutes"));
		jlabel.setFont(FONT_SMALL);
		jlabel.setLocation(x+width+gap, y);
		jlabel.setSize(width, 15);
		jlabel.setHorizontalAlignment(JLabel.CENTER);
		target.add(jlabel);

		final JTextField jtextMinute = new JTextField();
		jtextMinute.setLocation(x+width+gap, y+15);
		jtextMinute.setSize(width, 20);
		target.add(jtextMinute);

		return new JTextField [] {jtextHour, jtextMinute};
	}
}
