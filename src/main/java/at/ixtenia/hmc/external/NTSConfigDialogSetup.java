/*
 * Builds the whole device configuration dialog each time the dialog is shown, then fills it by
 * scanning the network. componentShown sizes and centres the window and lays out every control at
 * fixed pixel positions on a null-layout content pane. There is a device list with a rescan
 * button, a configuration panel of read-only and editable fields, and an area of password and
 * factory-reset buttons. Each button and listener gets a separate handler object that receives
 * this setup object plus the controls and list model it needs, so the list model and JList are the
 * state those handlers share. The handlers are wired first, and the device search runs last and
 * selects the first device it finds.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.SubArea;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Listens for the dialog being shown; all of its work happens in componentShown.
 */
class NTSConfigDialogSetup extends ComponentAdapter {
	private final JDialog jdialog;

	NTSConfigDialogSetup(JDialog dialog) {
		super();
		this.jdialog = dialog;
	}

	@Override
	public void componentShown(ComponentEvent evt) {		
		jdialog.setResizable(false);
		
		int CLIENT_WIDTH = 750;
		int CLIENT_HEIGHT = 460;
		Insets insets = jdialog.getInsets();
		// The frame insets are added so that the content area, rather than the outer window,
		// measures 750 by 460.
		jdialog.setSize(CLIENT_WIDTH + insets.left + insets.right, CLIENT_HEIGHT + insets.top + insets.bottom);
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog; on a 1920x1080 screen with a 750x460 window it lands at x 585, y
		// 310.
		jdialog.setLocation((dim.width/2)-(jdialog.getWidth()/2), (dim.height/2)-(jdialog.getHeight()/2));
		
		int SUBPANEL_LIST_WIDTH = 180;
		
		JComponent jcomp = new NTSConfigContentPanel(this);
		jcomp.setBackground(ViewDriver.COLOR_F4F4F4);
		// With no layout manager, every child keeps only the size and location set on it
		// explicitly below.
		jcomp.setLayout(null);
		jcomp.setPreferredSize(new Dimension(CLIENT_WIDTH, CLIENT_HEIGHT));
		jdialog.setContentPane(jcomp);
		
		SubPanel subpanel = new SubPanel(Localizer.localize("@STR_NCA_Device_List"));
		subpanel.setSize(SUBPANEL_LIST_WIDTH, 390);
		subpanel.setLocation(10, 20);
		jcomp.add(subpanel);
		
		final DefaultListModel lmodel = new DefaultListModel();
		final JList jlist = new JList(lmodel);

		jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane jspane = new JScrollPane(jlist, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jspane.setSize(160, 300);
		jspane.setLocation(10, 15);
		subpanel.add(jspane);
		
		final JButton jbuttonRescan = new JHMCButton(Localizer.localize("@STR_NCA_Rescan_Network"));
		// Right-aligns the rescan button 10 pixels inside the 180-pixel list panel, using the
		// button's width as it is at construction.
		jbuttonRescan.setLocation(SUBPANEL_LIST_WIDTH-10-jbuttonRescan.getWidth(), subpanel.getHeight()-55);
		subpanel.add(jbuttonRescan);
		
		jbuttonRescan.addActionListener(new NTSConfigRescanAction(this, lmodel, jdialog, jlist));
		
		SubPanel subpanelConfig = new SubPanel(Localizer.localize("@STR_NCA_Configuration"));
		// Width is 740-180-20-10 = 530 and x is 10+180+20 = 210, so the panel ends at 740, leaving
		// a 10-pixel margin.
		subpanelConfig.setSize(740-subpanel.getWidth()-20-10, 300);
		subpanelConfig.setLocation(subpanel.getX()+subpanel.getWidth()+20, 20);		
		jcomp.add(subpanelConfig);
		
		JTextField jtext;
		JTextField jtextDeviceType;
		JTextField jtextFirmwareVersion;
		JTextField jtextHardwareAddress;

		// y is a running row position, advanced by 20 after each label and 25 after each field;
		// the left column uses x 10 and the right column x 260 plus 10.
		int y=10;
		int x=10;
		
		JLabel jlabel = new JLabel(Localizer.localize("@STR_NCA_Device_Type"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(240, 20);
		jlabel.setLocation(x, y);
		subpanelConfig.add(jlabel);
		
		y+=20;
		jtext = new JTextField();
		jtext.setEditable(false);
		jtext.setFont(Fonts.FONT);
		jtext.setSize(240, 20);
		jtext.setLocation(x, y);
		subpanelConfig.add(jtext);
		jtextDeviceType = jtext;
		
		y+=25;
		jlabel = new JLabel(Localizer.localize("@STR_NCA_Firmware_Version"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(240, 20);
		jlabel.setLocation(x, y);
		subpanelConfig.add(jlabel);
		
		y+=20;
		jtext = new JTextField();
		jtext.setEditable(false);
		jtext.setFont(Fonts.FONT);
		jtext.setSize(240, 20);
		jtext.setLocation(x, y);
		subpanelConfig.add(jtext);
		jtextFirmwareVersion = jtext;

		y+=25;
		jlabel = new JLabel(Localizer.localize("@STR_NCA_Hardware_Address"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(240, 20);
		jlabel.setLocation(x, y);
		subpanelConfig.add(jlabel);

		y+=20;
		jtext = new JTextField();
		jtext.setEditable(false);
		jtext.setFont(Fonts.FONT);
		jtext.setSize(240, 20);
		jtext.setLocation(x, y);
		subpanelConfig.add(jtext);
		jtextHardwareAddress = jtext;

		y+=25;
		final JLabel jlabelSerialNumber = new JLabel(Localizer.localize("@STR_NCA_Serial_Number"));
		jlabelSerialNumber.setFont(Fonts.FONT);
		jlabelSerialNumber.setSize(240, 20);
		jlabelSerialNumber.setLocation(x, y);
		subpanelConfig.add(jlabelSerialNumber);

		y+=20;
		final JTextField jtextSerialNumber = new JTextField();
		jtextSerialNumber.setEditable(false);
		jtextSerialNumber.setFont(Fonts.FONT);
		jtextSerialNumber.setSize(240, 20);
		jtextSerialNumber.setLocation(x, y);
		subpanelConfig.add(jtextSerialNumber);
		
		JTextField jtextHostName;
		JComboBox jcomboConfType;
		JTextField jtextIPAddress;
		JTextField jtextNetMask;
		JTextField jtextGateway;
		
		// The right column restarts at the top row.
		y=10;
		x=260;
		
		jlabel = new JLabel(Localizer.localize("@STR_NCA_Host_Name"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(250, 20);
		jlabel.setLocation(x+10, y);
		subpanelConfig.add(jlabel);
		
		y+=20;
		jtext = new JTextField();
		jtext.setFont(Fonts.FONT);
		jtext.setSize(250, 20);
		jtext.setLocation(x+10, y);
		subpanelConfig.add(jtext);
		jtextHostName = jtext;
		
		y+=25;
		jlabel = new JLabel(Localizer.localize("@STR_NCA_Network_Configuration_Type"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(250, 20);
		jlabel.setLocation(x+10, y);
		subpanelConfig.add(jlabel);
		
		y+=20;
		final JComboBox jcombo = new JComboBox(new Object[] {Localizer.localize("@STR_NCA_Static_IP_Address"), Localizer.localize("@STR_NCA_DHCP")});
		jcombo.setFont(Fonts.FONT);
		jcombo.setSize(250, 20);
		jcombo.setLocation(x+10, y);
		jcombo.setSelectedIndex(0);
		subpanelConfig.add(jcombo);
		jcomboConfType = jcombo;
		
		y+=25;
		// Collects the labels and fields for IP address, netmask and gateway, six components in
		// all, which are handed to the IP-controls update and the set-controls runnables.
		final List<javax.swing.JComponent> ip_ctls = new ArrayList();
		
		jlabel = new JLabel(Localizer.localize("@STR_NCA_IP_Address"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(250, 20);
		jlabel.setLocation(x+10, y);
		subpanelConfig.add(jlabel);
		ip_ctls.add(jlabel);
		
		y+=20;
		jtext = new JTextField();
		jtext.setFont(Fonts.FONT);
		jtext.setSize(250, 20);
		jtext.setLocation(x+10, y);
		subpanelConfig.add(jtext);
		jtextIPAddress = jtext;
		ip_ctls.add(jtextIPAddress);
		
		y+=25;
		jlabel = new JLabel(Localizer.localize("@STR_NCA_Netmask"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(250, 20);
		jlabel.setLocation(x+10, y);
		subpanelConfig.add(jlabel);
		ip_ctls.add(jlabel);
		
		y+=20;
		jtext = new JTextField();
		jtext.setFont(Fonts.FONT);
		jtext.setSize(250, 20);
		jtext.setLocation(x+10, y);
		subpanelConfig.add(jtext);
		jtextNetMask = jtext;
		ip_ctls.add(jtextNetMask);
		
		y+=25;
		jlabel = new JLabel(Localizer.localize("@STR_NCA_Gateway"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(250, 20);
		jlabel.setLocation(x+10, y);
		subpanelConfig.add(jlabel);
		ip_ctls.add(jlabel);
		
		y+=20;
		jtext = new JTextField();
		jtext.setFont(Fonts.FONT);
		jtext.setSize(250, 20);
		jtext.setLocation(x+10, y);
		subpanelConfig.add(jtext);		
		jtextGateway = jtext;
		ip_ctls.add(jtextGateway);
		
		// Placed in the left column at the gateway field's row (y 210), below the serial number
		// field; it starts disabled and hidden and is passed to the IP-controls update and apply
		// handlers.
		final JCheckBox jcheckBonding = new JCheckBox(Localizer.localize("@STR_NCA_BONDING_ENABLED"));
		jcheckBonding.setFont(Fonts.FONT);
		jcheckBonding.setBackground(Color.white);
		jcheckBonding.setSize(250, 20);
		jcheckBonding.setLocation(10, y);
		jcheckBonding.setEnabled(false);
		jcheckBonding.setVisible(false);
		subpanelConfig.add(jcheckBonding);
				
		y+=20;
		
		y+=30;
		
		final Runnable runnableIPctls = new NTSConfigIPControlsUpdate(this, jcomboConfType, ip_ctls, jcheckBonding);
		// Run once now so the controls match the initial combo selection before any change event
		// arrives; the same runnable is handed to the combo's item listener.
		runnableIPctls.run();
		jcombo.addItemListener(new NTSConfigConfTypeListener(this, runnableIPctls));
		
		final Runnable runnableSetControls = new NTSConfigSetControls(this, jlist, jcheckBonding, jtextDeviceType,
				jtextFirmwareVersion, jtextHardwareAddress, jtextSerialNumber, jtextHostName, jcomboConfType,
				jtextIPAddress, jtextNetMask, jtextGateway, ip_ctls);
		// Runs while the list model is still empty, so the fields start from the no-selection
		// state; the selection listener then re-runs it on list changes.
		runnableSetControls.run();
		jlist.addListSelectionListener(new NTSConfigSelectionListener(this, runnableSetControls));
		
		final JButton jbuttonApply = new JHMCButton(Localizer.localize("@STR_NCA_Apply"));
		// Anchored to the config panel's bottom right: x is 530 minus 10 minus the button width, y
		// is 300-55 = 245.
		jbuttonApply.setLocation(subpanelConfig.getWidth()-10-jbuttonApply.getWidth(), subpanelConfig.getHeight()-20-35);
		subpanelConfig.add(jbuttonApply);
		jbuttonApply.addActionListener(new NTSConfigApplyAction(this, jlist, jtextHostName, jcomboConfType, jtextIPAddress,
				jtextNetMask, jtextGateway, jcheckBonding, lmodel));
		
		final JButton jbuttonExit = new JHMCButton(Localizer.localize("@STR_NCA_Exit"));
		// The exit button is widened by 20 and placed 10 pixels from the content's right and
		// bottom edges, at y 460-10-20 = 430.
		jbuttonExit.setSize(jbuttonExit.getWidth()+20, 20);
		jbuttonExit.setLocation(CLIENT_WIDTH-10-jbuttonExit.getWidth(), CLIENT_HEIGHT-10-20);
		jcomp.add(jbuttonExit);
		jbuttonExit.addActionListener(new NTSConfigExitAction(this, jdialog));
		
		SubArea subarea = new SubArea();
		subarea.setSize(subpanelConfig.getWidth(), 80);
		// Sits 10 pixels below the config panel: x 210, y 20+300+10 = 330, size 530 by 80.
		subarea.setLocation(subpanelConfig.getX(), subpanelConfig.getY()+subpanelConfig.getHeight()+10);
		jcomp.add(subarea);
		
		JComponent BUTTON_JCOMP;
		BUTTON_JCOMP = subarea;
	
		final int Y_NEG_OFFSET = 5;
		int BROAD_BUTTON_WIDTH = 220;
		
		JButton jbuttonPassword_device = new JHMCButton(Localizer.localize("@STR_NCA_Set_Device_Password"));
		jbuttonPassword_device.setSize(BROAD_BUTTON_WIDTH, 20);
		// With the area 80 high, the two button rows fall at y 80-60-5 = 15 and 80-30-5 = 45.
		jbuttonPassword_device.setLocation(10, BUTTON_JCOMP.getHeight()-60-Y_NEG_OFFSET);
		BUTTON_JCOMP.add(jbuttonPassword_device);
		
		jbuttonPassword_device.addActionListener(new NTSConfigDevicePasswordAction(this, jlist, lmodel));
		
		JButton jbuttonPassword_master = new JHMCButton(Localizer.localize("@STR_NCA_Set_Master_Password"));
		jbuttonPassword_master.setSize(BROAD_BUTTON_WIDTH, 20);
		jbuttonPassword_master.setLocation(10, BUTTON_JCOMP.getHeight()-30-Y_NEG_OFFSET);
		BUTTON_JCOMP.add(jbuttonPassword_master);
		
		jbuttonPassword_master.addActionListener(new NTSConfigMasterPasswordAction(this, jlist, lmodel));
		
		JButton jbuttonDefaults = new JHMCButton(Localizer.localize("@STR_NCA_Reset_To_Factory_Defaults"));
		jbuttonDefaults.setSize(BROAD_BUTTON_WIDTH, 20);
		// Starts at x 240, one 220-pixel button width plus 10 pixels of gap past the first column
		// at x 10.
		jbuttonDefaults.setLocation(240, BUTTON_JCOMP.getHeight()-60-Y_NEG_OFFSET);
		BUTTON_JCOMP.add(jbuttonDefaults);
		
		jbuttonDefaults.addActionListener(new NTSConfigDefaultsAction(this, jlist, lmodel, jdialog));
		
		NTSConfig.LCRComponent lcr_comp = new NTSConfig.LCRComponent();
		jlist.setCellRenderer(new NTSConfigDeviceRenderer(this, lcr_comp));
		
		lmodel.removeAllElements();
		
		
		Cursor cursor = jdialog.getCursor();
		try {
			jdialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The search runs inside this event callback, so the dialog shows the wait cursor
			// until it returns.
			Iterator iter = NTSConfig.searchDevices().iterator();
			while (iter.hasNext())
				lmodel.addElement(iter.next());
			
			// Selecting the first device fires the selection listener registered above, which
			// fills the configuration fields for it.
			if (lmodel.getSize() > 0)
				jlist.setSelectedIndex(0);
		} catch (Exception exc) {
			// A failed search is only printed; any devices added before the failure stay in the
			// list.
			exc.printStackTrace();
		} finally {
			// Restores the cursor saved before the search whether or not the search throws.
			jdialog.setCursor(cursor);
		}
	}
}
