/*
 * Shows a modal prompt with a label, a text field and OK/Cancel buttons, and returns the typed
 * text. The static showDialog builds the dialog and blocks in setVisible(true) until a button
 * hides it. It then reads m_answer and disposes the dialog. OK copies the field text into
 * m_answer, while Cancel or closing the window leaves it null.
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
import javax.swing.JTextField;

// =============================================================================
//
// Class    : QuestionDialog
//
// Descr.   : show dialog to question user
//
// =============================================================================

public class QuestionDialog extends JDialog
{
	private QuestionDialog(String i_caption, String i_text, String i_prefill)
	{
		// The true flag makes the dialog modal, so setVisible(true) in showDialog does not return
		// until the dialog is hidden.
		super(MainFrame.getInstance(), i_caption, true);
		setSize(280,170);
		// Centres on the main frame. For example, a frame at (100,50) of size 800x600 puts this
		// 280x170 dialog at x=100+400-140=360 and y=50+300-85=265.
		if(MainFrame.getInstance()!=null)
		{
			Point  point = MainFrame.getInstance().getLocation();
			Dimension dim = MainFrame.getInstance().getSize();
			int x = point.x+(dim.width/2) -(getWidth()/2);
			int y = point.y+(dim.height/2)-(getHeight()/2);
			setLocation(x, y);
		}
		else
		{
			// With no main frame, the dialog is centred on the whole screen instead.
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation(dim.width/2-getWidth()/2, dim.height/2-getHeight()/2);
		}

		final JPanel   jpanel;
		final JButton  jbuttonOK;
		final JButton  jbuttonCancel;

		jpanel = new JPanel();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel,"Center");
		// The panel has no layout manager, so every child below needs an explicit size and
		// location.
		jpanel.setLayout(null);
		jpanel.setBackground(Color.white);

		final JLabel label = new JLabel(i_text);
		label.setFont(Fonts.FONT);
		label.setSize(label.getPreferredSize().width, 20);
		label.setLocation(20, 20);
		jpanel.add(label);

		final JTextField jtextAnswer = new JTextField();
		jtextAnswer.setFont(Fonts.FONT);
		jtextAnswer.setSize(240, 20);
		jtextAnswer.setLocation(20, 40);
		jpanel.add(jtextAnswer);
		jtextAnswer.setText(i_prefill);
		// Selecting the whole prefill means the first keystroke replaces it. i_prefill must not be
		// null, because its length is read here.
		jtextAnswer.setSelectionStart(0);
		jtextAnswer.setSelectionEnd(i_prefill.length());

		jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(20, 90);
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width+20, 20);
		jpanel.add(jbuttonOK);
		// Makes Enter in the text field trigger OK.
		getRootPane().setDefaultButton(jbuttonOK);

		jbuttonCancel = ViewDriver.createNavButton(Localizer.localize("@STR_Cancel"));
		// Cancel sits 10 px right of OK, so OK's size must already be set before this line.
		jbuttonCancel.setLocation(20 + jbuttonOK.getWidth()+10, 90);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
		jpanel.add(jbuttonCancel);

		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The answer is stored before hiding, because hiding is what lets showDialog
				// resume and read m_answer.
				QuestionDialog.this.m_answer = jtextAnswer.getText();
				setVisible(false);
			}
		});

		jbuttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				QuestionDialog.this.m_answer = null;
				setVisible(false);
			}
		});
	}

	/**
	 * Uses an empty prefill, so the field starts blank.
	 */
	public static String showDialog(String i_caption, String i_text) {
		return showDialog(i_caption, i_text, "");
	}

	public static String showDialog(String i_caption, String i_text, String i_prefill)
	{
		QuestionDialog qd = new QuestionDialog(i_caption, i_text, i_prefill);
		qd.setVisible(true);
		// Read only after setVisible returns. It is null unless OK was pressed.
		String result = qd.m_answer;
		qd.dispose();

		return result;
	}
	public static final Font FONT_SMALL = new Font("SansSerif", Font.PLAIN,    10);
	private static final Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;
	/**
	 * Adds an "Hours" caption and field with a "Minutes" caption and field beside them, and
	 * returns the two fields in the order hour, minute. Captions are 15 px tall and sit above 20
	 * px fields. For example, x=0, width=40 and gap=10 put the minutes column at x=50.
	 */
	private static JTextField[] paintHM(JComponent target, int x, int y, final int width, final int gap)
	{
		JLabel jlabel = new JLabel(Localizer.localize("@STR_Hours"));
		jlabel.setFont(FONT_SMALL);
		jlabel.setLocation(x, y);
		jlabel.setSize(width, 15);
		jlabel.setHorizontalAlignment(JLabel.CENTER);
		target.add(jlabel);

		JTextField jtextHour = new JTextField();
		jtextHour.setLocation(x, y+15);
		jtextHour.setSize(width, 20);
		target.add(jtextHour);

		jlabel = new JLabel(Localizer.localize("@STR_Minutes"));
		jlabel.setFont(FONT_SMALL);
		jlabel.setLocation(x+width+gap, y);
		jlabel.setSize(width, 15);
		jlabel.setHorizontalAlignment(JLabel.CENTER);
		target.add(jlabel);

		JTextField jtextMinute = new JTextField();
		jtextMinute.setLocation(x+width+gap, y+15);
		jtextMinute.setSize(width, 20);
		target.add(jtextMinute);

		return new JTextField[]{jtextHour, jtextMinute};
	}


	   /**
	    * Stays null until OK copies the field text into it, so null tells the caller the prompt
	    * was cancelled.
	    */
	   String      m_answer;

   	   JCheckBox m_jcheckSave;

}
