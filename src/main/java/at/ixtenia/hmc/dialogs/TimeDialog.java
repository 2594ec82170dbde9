/*
 * Lets the user edit a UTC date and time in a modal dialog and converts the result to epoch
 * milliseconds. The constructor wraps the given values in a TimeData and a DD.MM.YYYY StringData,
 * and exposes each through an AttributeContainer. Two control managers bind these to separate
 * hour/minute/second and day/month/year text fields. On OK the managers commit the field contents
 * into the data proxies, and the handler reads them back to build the timestamp. show blocks on
 * the modal setVisible and returns that timestamp, or null if the dialog was not confirmed.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.control_managers.ControlManager_date_separated;
import at.ixtenia.hmc.control_managers.ControlManager_time_separated;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.dataclasses.TimeData;
import at.ixtenia.tools.errors.HMCException_ConfigurationErrors;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Helper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TimeDialog extends javax.swing.JDialog {
	
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	boolean ok = false;
	
	long                timestamp;
	
	StringData.Proxy m_dataDate;
	TimeData.Proxy m_dataTime;
	
	private TimeDialog(int hour,int minute,int second,int day,int month,int year) {
		super(MainFrame.getInstance(),Localizer.localize("@STR_SetTime"),true);
		
		TimeData dataTime = new TimeData(hour,minute,second);
		// The year is split into its century and the rest, so 2024 gives 20 and 24. This keeps the
		// fixed DD.MM.YYYY positions that the OK handler slices by offset.
		StringData dataDate = new StringData(
			Helper.two_digits_dec(day)+"."+
			Helper.two_digits_dec(month)+"."+
			Helper.two_digits_dec(year/100)+Helper.two_digits_dec(year%100)
		);
		
		setSize(290,210);
		Point point = MainFrame.getInstance().getLocation();
		Dimension dim = MainFrame.getInstance().getSize();
		int x = point.x + dim.width / 2 - getWidth() / 2;
		int y = point.y + dim.height / 2 - getHeight() / 2;
		setLocation(x,y);
		
		JPanel jpanel = new JPanel();
		jpanel.setBackground(Color.white);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel,BorderLayout.CENTER);
		jpanel.setLayout(null);
		
		JTextField[] hms = ViewDriver.paintHMS(jpanel,40,25,60,10);
		JTextField[] dmy = ViewDriver.paintDMY(jpanel,40,80,60,10,60);
		final AttributeContainer attconTime = new AttributeContainer("TimeDialog","time","time","HMS","",false,dataTime);
		// The proxies held in m_dataTime and m_dataDate are what the OK handler reads after the
		// control managers have committed into them.
		m_dataTime = (TimeData.Proxy)attconTime.aquireDataProxy();
		final AttributeContainer attconDate = new AttributeContainer("TimeDialog","time","date","DMY","",false,dataDate);
		m_dataDate = (StringData.Proxy)attconDate.aquireDataProxy();
		final ControlManager_time_separated ctlmanTime = new ControlManager_time_separated(
			(AttributeContainer.Proxy)attconTime.getProxy(),
			hms,
			"TimeDialog.time"
		);
		final ControlManager_date_separated ctlmanDate = new ControlManager_date_separated(
			(AttributeContainer.Proxy)attconDate.getProxy(),
			dmy,
			"TimeDialog.date"
		);
		
		JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(40,140);
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width + 20,20);
		jpanel.add(jbuttonOK);

		JButton jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setLocation(40 + jbuttonOK.getWidth() + 10,140);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width,20);
		jpanel.add(jbuttonCancel);
		
		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Both managers must commit before the proxies are read. If either throws
					// HMCException_IllegalValue, an error dialog is shown, ok stays false and the
					// dialog stays open.
					ctlmanTime.beforeCommit();
					ctlmanDate.beforeCommit();
					String date = m_dataDate.getValue(); // DD.MM.YYYY
					int d = Integer.parseInt(date.substring( 0, 2));
					int m = Integer.parseInt(date.substring( 3, 5));
					int y = Integer.parseInt(date.substring( 6,10));
					System.out.println("TimeDialog: "+m_dataTime);
					GregorianCalendar cal = new GregorianCalendar(UTC);
					// Starting from epoch 0 in UTC leaves milliseconds at zero, so only the fields
					// set below contribute; for example, 01.01.1970 00:00:00 yields 0.
					cal.setTimeInMillis(0L);
					cal.set(Calendar.YEAR,y);
					// Calendar months are zero-based, so month 12 becomes 11.
					cal.set(Calendar.MONTH,m-1);
					cal.set(Calendar.DATE,d);
					cal.set(Calendar.HOUR_OF_DAY,m_dataTime.getHour());
					cal.set(Calendar.MINUTE,m_dataTime.getMinute());
					cal.set(Calendar.SECOND,m_dataTime.getSecond());
					timestamp = cal.getTimeInMillis();
					ok = true;
					setVisible(false);
				} catch (HMCException_IllegalValue exc) {
					// error
					exc.printStackTrace();
					ErrorDialog.show(new HMCException_ConfigurationErrors().getError());
				}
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
	 * show a TimeDialog
	 * 
	 * @param hour the hour in UTC
	 * @param minute the minute
	 * @param second the second
	 * @param day the day of month
	 * @param month the month (1-12)
	 * @param year the year
	 * @return milli-seconds since 1.1.1970 UTC or null if cancelled
	 */
	public static Long show(int hour,int minute,int second,int day,int month,int year) {
		TimeDialog td = new TimeDialog(hour,minute,second,day,month,year);
		td.setVisible(true);
		// ok is set only by a successful OK, so Cancel or closing the window returns null;
		// otherwise the long is boxed.
		return td.ok?td.timestamp:null;
	}
	
}
