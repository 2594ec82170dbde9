/*
 * Asks the user a yes/no question in a modal dialog centred over the main frame and returns the
 * answer. showDialog builds the dialog and blocks in setVisible(true) until a button hides it. It
 * then reads the flag that the button listeners set and disposes the dialog. Closing the window
 * from the title bar hides it through JDialog's default close operation, leaving the flag at
 * false, so that counts as No.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class EnforceLoadingDialog extends JDialog {

	/**
	 * Written by the two button listeners and read by showDialog after the modal call returns; it
	 * starts as false.
	 */
	private boolean result;

	// ************************************************************************
	//
	// CONSTRUCTOR
	//
	// ************************************************************************

	private EnforceLoadingDialog() {
		super(MainFrame.getInstance(), Localizer.localize("@STR_Error"), true);

		// initialize dialog
		setSize(290, 240);
		Point point = MainFrame.getInstance().getLocation();
		Dimension dim = MainFrame.getInstance().getSize();
		// Centres the dialog over the main frame: a frame at x=100 that is 800 wide gives 100 +
		// (400 - 145) = 355.
		int x = point.x + ((dim.width / 2) - (getWidth() / 2));
		int y = point.y + ((dim.height / 2) - (getHeight() / 2));
		setLocation(x, y);

		// create
		JPanel jpanel = new JPanel();
		// With a null layout, every child below is placed with explicit setLocation and setSize
		// pixel values.
		jpanel.setLayout(null);
		jpanel.setBackground(JHMCTabbedPane.COLOR_F4F4F4);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel, BorderLayout.CENTER);

		// create text
		JTextArea area = new JTextArea();
		area.setBackground(Color.white);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setBorder(null);
		area.setLocation(20, 20);
		area.setSize(240, 140);
		area.setText(Localizer.localize("@STR_EnforceLoadingQuestion"));
		jpanel.add(area);

		// create buttons
		JButton jbuttonYes = new JHMCButton(Localizer.localize("@STR_Yes"));
		jbuttonYes.setLocation(40, 170);
		jbuttonYes.setSize(jbuttonYes.getPreferredSize().width + 20, 20);
		jpanel.add(jbuttonYes);
		JButton jbuttonNo = new JHMCButton(Localizer.localize("@STR_No"));
		// Placed 10 px to the right of Yes, so the Yes button must already be sized before this
		// line.
		jbuttonNo.setLocation(40 + jbuttonYes.getWidth() + 10, 170);
		jbuttonNo.setSize(jbuttonNo.getPreferredSize().width, 20);
		jpanel.add(jbuttonNo);

		// add eventlisteners
		jbuttonYes.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				result = true;

				// Hiding a modal dialog lets setVisible(true) in showDialog return.
				EnforceLoadingDialog.this.setVisible(false);
			}
		});

		jbuttonNo.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				result = false;

				EnforceLoadingDialog.this.setVisible(false);
			}
		});
	}

	public static boolean showDialog() {
		EnforceLoadingDialog dialog = new EnforceLoadingDialog();
		// Blocks here because the dialog is modal; execution continues once a button or the window
		// close hides it.
		dialog.setVisible(true);
		boolean result = dialog.result;
		// The result was copied out before dispose, which releases the window resources.
		dialog.dispose();

		return result;
	}

}
