/*
 * Lets the user enter a UTC offset in a modal dialog, as hours and minutes plus an East/West
 * choice, and returns it as signed minutes. The constructor splits the magnitude of the incoming
 * offset into two-digit hour and minute fields laid out by paintHM. It selects East for zero or
 * positive offsets and West for negative ones. A ControlValidator checks both fields, and one
 * shared document listener re-runs it on every edit and recolors them. OK refuses to close while
 * the state is invalid; otherwise it combines the fields and the sign into minutes, which show
 * returns, or null if not confirmed.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.control_managers.ControlManager;
import at.ixtenia.hmc.controls.ControlValidator;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.TimeData;
import at.ixtenia.tools.errors.HMCException_ConfigurationErrors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TimezoneDialog extends javax.swing.JDialog {
	
	private static final Color COLOR_F4F4F4   = JHMCTabbedPane.COLOR_F4F4F4;
	
	boolean ok = false;
	
	final TimeData.Proxy dataTime;
	int minutes;
	
	private TimezoneDialog(int i_minutes) {
		super(MainFrame.getInstance(),Localizer.localize("@STR_TimezoneOffsetInput"),true);
		setSize(280,160);
		Point point = MainFrame.getInstance().getLocation();
		Dimension dim = MainFrame.getInstance().getSize();
		int x = point.x + dim.width / 2 - getWidth() / 2;
		int y = point.y + dim.height / 2 - getHeight() / 2;
		setLocation(x,y);
		
		JPanel jpanel = new JPanel();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel,BorderLayout.CENTER);
		jpanel.setLayout(null);
		jpanel.setBackground(Color.white);
		
		final JTextField[] hms = paintHM(jpanel,20,20,60,10);
		TimeData td = new TimeData(0,0,0);
		try {
			// A value that the TimeData constructor rejects with IllegalArgumentException is
			// reported and replaced by 0:00. The text fields below still show the magnitude of
			// i_minutes.
			td = new TimeData(Math.abs(i_minutes)/60,Math.abs(i_minutes)%60,0);
		} catch(IllegalArgumentException exc) {
			System.err.println("received illegal value for TimeData from device: "+i_minutes);
			exc.printStackTrace();
		}
		final AttributeContainer attconTime = new AttributeContainer("TimezoneDialog","time","time","HM","",false,td);
		dataTime = (TimeData.Proxy)attconTime.aquireDataProxy();
		
		@SuppressWarnings("serial")
		final ControlValidator validator = new ControlValidator() { // validator for text controls
			protected boolean setState() {
				String s_h = hms[0].getText();
				String s_m = hms[1].getText();
				// Each field must be exactly two characters. The accepted range is 00:00 to 13:59
				// plus exactly 14:00, so 14:30 or a one-digit entry is rejected, and a parse
				// failure also returns false.
				if( s_h.length() == 2 && s_m.length() == 2 ) {
					try {
						int h = Integer.parseInt(s_h),
						    m = Integer.parseInt(s_m);
						if( h >= 0 && m >= 0 && (h < 14 && m < 60 || h == 14 && m == 0) )
							 return true;
						else return false;
					} catch( Exception exc ) {
						return false;
					}
				}
				return false;
			}
		};
		DocumentListener doclistener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { update(); }
			public void removeUpdate(DocumentEvent e) { update(); }
			public void changedUpdate(DocumentEvent e) { update(); }
			private void update() {
				validator.valueChanged();
				// Both fields take one shared color because the validator judges them together:
				// the tabbed-pane background when valid, the control manager's invalid color
				// otherwise.
				hms[0].setBackground(validator.isCommittable()?COLOR_F4F4F4:ControlManager.INVALID_COLOR);
				hms[1].setBackground(validator.isCommittable()?COLOR_F4F4F4:ControlManager.INVALID_COLOR);
			}
		};
		hms[0].setHorizontalAlignment(JTextField.RIGHT);
		hms[1].setHorizontalAlignment(JTextField.RIGHT);
		// Fields start with the magnitude of i_minutes as two-digit hours and minutes and are set
		// before the listener is attached.
		hms[0].setText(String.format("%02d",Math.abs(i_minutes)/60));
		hms[1].setText(String.format("%02d",Math.abs(i_minutes)%60));
		hms[0].getDocument().addDocumentListener(doclistener);
		hms[1].getDocument().addDocumentListener(doclistener);
		// Because the listener did not see the initial setText, the validator is run once here to
		// compute the state for the starting values.
		validator.valueChanged();
		
		// combo box to select East and West
		final JComboBox<String> jcomboEastWest = new JComboBox<String>(new String[] {
			Localizer.localize("@STR_East")+"  (+)",
			Localizer.localize("@STR_West")+"  (-)"
		});
		jcomboEastWest.setFont(Fonts.FONT);
		jcomboEastWest.setBackground(JHMCTabbedPane.COLOR_AREA);
		// Index 0 is East (+) and index 1 is West (-); an offset of 0 shows East.
		jcomboEastWest.setSelectedIndex( i_minutes >= 0? 0: 1 );
		jcomboEastWest.setLocation(160,35);
		jcomboEastWest.setSize(80,20);
		jpanel.add(jcomboEastWest);
		
		JButton jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(20,80);
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width + 20,20);
		jpanel.add(jbuttonOK);

		JButton jbuttonCancel = ViewDriver.createNavButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setLocation(20 + jbuttonOK.getWidth() + 10,80);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width,20);
		jpanel.add(jbuttonCancel);
		
		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if( !validator.isCommittable() ) {
					ErrorDialog.show( new HMCException_ConfigurationErrors().getError() );
					return;
				}
				// For example, fields 05 and 30 give 60*5+30 = 330, which becomes -330 when West
				// is selected.
				minutes = 60 * Integer.parseInt(hms[0].getText()) + Integer.parseInt(hms[1].getText());
				minutes *= jcomboEastWest.getSelectedIndex() == 0 ? 1 : -1;
				ok = true;
				setVisible(false);
			}
		});
		jbuttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = false;
				setVisible(false);
			}
		});
		
	}
	
	/**
	 * Show a TimezoneDialog
	 * 
	 * @param minutes the original offset from UTC in minutes; positive for East and negative for West
	 * @return the selected offset from UTC in minutes or null, if cancelled
	 */
	public static Integer show(int minutes) {
		TimezoneDialog td = new TimezoneDialog(minutes);
		td.setVisible(true);
		// Cancel or closing the window leaves ok false, so null is returned.
		return td.ok?td.minutes:null;
	}
	
	
	
	/**
	 * Places two columns, hours then minutes, each a centered 15-pixel label above a 20-pixel
	 * field. The minutes column starts width+gap to the right, so with x=20, width=60 and gap=10
	 * it begins at 90. Returns the hour field then the minute field, which callers index as 0 and
	 * 1.
	 */
	private static JTextField[] paintHM(JComponent target,int x,int y,int width,int gap) {
		
		JTextField jtextHour;
		JTextField jtextMinute;
		
		// hours
		JLabel jlabel = new JLabel(Localizer.localize("@STR_Hours"));
		jlabel.setFont(Fonts.FONT_SMALL);
		jlabel.setLocation(x,y);
		jlabel.setSize(width,15);
		jlabel.setHorizontalAlignment(SwingConstants.CENTER);
		target.add(jlabel);
		
		jtextHour = new JTextField();
		jtextHour.setFont(Fonts.FONT);
		jtextHour.setLocation(x,y + 15);
		jtextHour.setSize(width,20);
		target.add(jtextHour);
		
		// minutes
		jlabel = new JLabel(Localizer.localize("@STR_Minutes"));
		jlabel.setFont(Fonts.FONT_SMALL);
		jlabel.setLocation(x + width + gap,y);
		jlabel.setSize(width,15);
		jlabel.setHorizontalAlignment(SwingConstants.CENTER);
		target.add(jlabel);
		
		jtextMinute = new JTextField();
		jtextMinute.setLocation(x + width + gap,y + 15);
		jtextMinute.setSize(width,20);
		target.add(jtextMinute);
		
		return new JTextField[] {
			jtextHour,
			jtextMinute
		};
	}
	
}
