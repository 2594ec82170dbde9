/*
 * Asks the user for one line of text in a modal dialog centered over the main frame and returns
 * it. The constructor builds a null-layout panel with a prompt label, a text field, and OK and
 * Cancel buttons. A SourceNameCV bound to the field fires change events that recolor the field and
 * enable or disable OK. showDialog blocks in setVisible until a button hides the dialog, then
 * reads the result field that the button handlers set.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.control_managers.ControlManager;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StringDialog extends javax.swing.JDialog {
	
	private static final Color COLOR_F4F4F4   = JHMCTabbedPane.COLOR_F4F4F4;
	
	String result;
	
	
	private StringDialog(String i_title, String i_text) {
		
		super(MainFrame.getInstance(),i_title,true);
		setSize(280,160);
		Point point = MainFrame.getInstance().getLocation();
		Dimension dim = MainFrame.getInstance().getSize();
		// Centers the dialog over the main frame: with the frame at (100,100) sized 800x600 and
		// this 280x160 dialog, x = 100+400-140 = 360 and y = 100+300-80 = 320.
		int x = point.x + dim.width / 2 - getWidth() / 2;
		int y = point.y + dim.height / 2 - getHeight() / 2;
		setLocation(x,y);
		
		JPanel jpanel = new JPanel();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel,BorderLayout.CENTER);
		jpanel.setLayout(null);
		jpanel.setBackground(Color.white);
		
		// label
		JLabel jlabel = new JLabel(i_text);
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize().width,20);
		jlabel.setLocation(20,20);
		jpanel.add(jlabel);
		
		// text field
		final JTextField jtext = new JTextField();
		jtext.setFont(Fonts.FONT);
		jtext.setSize(240,20);
		jtext.setLocation(20,45);
		jpanel.add(jtext);
		
		final SourceNameCV sncv = new SourceNameCV(jtext);
		
		// OK button
		final JButton jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(20,80);
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width + 20,20);
		jpanel.add(jbuttonOK);

		// Cancel button
		JButton jbuttonCancel = ViewDriver.createNavButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setLocation(20 + jbuttonOK.getWidth() + 10,80);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width,20);
		jpanel.add(jbuttonCancel);
		
		// add listeners
		sncv.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent evt) {
				// After each change, both the field color and the OK state come from the same
				// isCommittable check, so OK is disabled whenever the field shows the invalid
				// color.
				jtext.setBackground(sncv.isCommittable()?Color.white:ControlManager.INVALID_COLOR);
				jbuttonOK.setEnabled(sncv.isCommittable());
			}
		});
		
		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result = jtext.getText();
				setVisible(false);
			}
		});
		jbuttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel clears result so that showDialog returns null.
				result = null;
				setVisible(false);
			}
		});
		
	}
	
	public static String showDialog(String i_title, String i_text) {
		StringDialog td = new StringDialog(i_title,i_text);
		td.setVisible(true);
		// Returns null after Cancel, and also when the window is closed some other way, because
		// result then keeps its default null.
		return td.result;
	}
	
	public static final Font FONT_SMALL = new Font("SansSerif",Font.PLAIN,10);
}
