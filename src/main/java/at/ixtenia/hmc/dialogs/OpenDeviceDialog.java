/*
 * Presents a modal dialog in which the user picks a device type, a channel, a firmware version and
 * a driver version, plus serial settings for RS232, and then adds the chosen device to the main
 * frame. Selecting a device type refills the channel list. Selecting a channel shows the matching
 * connection panel and resets the version fields. Valid version input refills the driver version
 * list. On OK, MainPanel turns the selections into a DeviceDescriptor, which is either loaded as a
 * connected device or registered as disconnected, and the dialog closes only when that succeeds.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DriverList;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.ControlValidator_int;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.controls.JMultiPane;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.HeadingMaker;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;
import at.ixtenia.tools.utilities.MyChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings(value={"static-access"})
public class OpenDeviceDialog extends JDialog {

private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
// Zero alpha, so a border drawn in this colour only reserves space and paints nothing visible.
private static final Color COLOR_Transparent = new Color(0x00, 0x00, 0x00, 0x00);

private static final Color COLOR_F5F8FC      = new Color(0xf5, 0xf8, 0xfc);
// The constructor checks this logo for null before using it and sizes the top bar without it.
private static final Image IMG_HMCLOGO = ImageLoader.loadImageNoThrow("pics/logos/hmc_logo_small.gif");

// Plain 11 pt is used for labels and lists, bold 14 pt for the version digits, and 18 pt for the
// heading image.
private static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
private static final Font FONT_BIG = new Font("SansSerif", Font.PLAIN, 12);
private static final Font FONT_BIG_BOLD = new Font("SansSerif", Font.BOLD, 14);
private static final Font FONT_TOP = new Font("SansSerif", Font.PLAIN, 18);
private static final Color COLOR_FONT_TOP = JHMCTabbedPane.COLOR_333333;

// A five-pixel line border in the transparent colour, which works as empty padding.
private static final Border BORDER_Margin = new LineBorder(COLOR_Transparent, 5);

// Holds every selection control. It is assigned in the constructor body after all field
// initialisers have run, so MultiListener must not fire before that assignment.
private final MainPanel m_jpanelMain;
// Decides on OK between loading the device now and registering it disconnected. It is checked by
// default.
private final JCheckBox m_jcheckConnect;

private static final int WIDTH = 780;      //width of the whole dialog window
private static final int HEIGHT = 700;     //height of the whole dialog window

private static final int BOX_WIDTH = 240;  //width of list boxes like Device Type
private static final int BOX_HEIGHT = 335; //height of list boxes like Device Type

private static final int CONNECTION_HEIGHT = 345;




// An absolutely positioned panel with three columns at x 10, 260 and 510 and the connection pane
// below them. It reads the current selections to build connection strings, driver version lists
// and the final DeviceDescriptor.
private final class MainPanel extends JPanel {

       /**
        * Created in initValues. It supplies the device types, the channels per type and the
        * available driver versions for a type, version and channel.
        */
       DriverList						m_drvlist;
       JList				      		m_jlistDeviceType;
       JList				      		m_jlistChannel;
       JList				      		m_jlistDriverVersion;
       /**
        * Shared with MultiListener, which clears it on every device type or channel selection
        * change.
        */
       DefaultListModel                m_listmodelDriverVersion = new DefaultListModel();
       /**
        * Shows at most one connection panel: the RS232 panel when channel RS232 is selected, and
        * nothing otherwise.
        */
       JMultiPane                      m_jmultiConnection;
       /**
        * When selected, getDeviceDescriptor picks the highest available driver version itself and
        * ignores the driver list selection.
        */
       JCheckBox					  m_jcheckLatestVersion;
       JTextField					  m_jtextDeviceVersionMajor;
       JTextField					  m_jtextDeviceVersionMinor;
  private static final int WIDTH = 780;        //width of the dialog window
  private static final int HEIGHT = 700;       //height of the dialog window
  /**
   * Both validators limit their field to 0..99. A descriptor or a driver list is built only when
   * both report committable input.
   */
  private final ControlValidator_int m_validatorDeviceVersionMajor;
  private final ControlValidator_int m_validatorDeviceVersionMinor;

  private MainPanel() {
    super();
 
    // Null layout, so every child below is placed by explicit location and size.
    setLayout(null);
    setBackground(COLOR_AREA);
    setBorder(new LineBorder(COLOR_FRAME, 1));

    int x = 10;
    int y = 10;
    JLabel jlabel = new JLabel(Localizer.localize("@STR_DeviceType"));
    jlabel.setFont(FONT);
    jlabel.setLocation(x, y);
    jlabel.setSize(BOX_WIDTH, 20);
    add(jlabel);
    m_jlistDeviceType = new JList(new DefaultListModel());
    m_jlistDeviceType.setFont(FONT);
    m_jlistDeviceType.setSize(BOX_WIDTH, BOX_HEIGHT); //240, 335
    m_jlistDeviceType.setLocation(x, y+20);
    m_jlistDeviceType.setBorder(new LineBorder(COLOR_FRAME, 1));
    add(m_jlistDeviceType);
    // m_listener resets the version fields and the driver list on each change. initValues adds a
    // second listener to this list, and that one rebuilds the channel list.
    m_jlistDeviceType.addListSelectionListener(m_listener);

    y = 10;
    // Second column: 10 + 240 + 10 = 260.
    x += BOX_WIDTH + 10;
    jlabel = new JLabel(Localizer.localize("@STR_Channel"));
    jlabel.setFont(FONT);
    jlabel.setLocation(x, y);
    jlabel.setSize(BOX_WIDTH, 20);
    add(jlabel);
    m_jlistChannel = new JList(new DefaultListModel());
    m_jlistChannel.setFont(FONT);
    m_jlistChannel.setSize(BOX_WIDTH, BOX_HEIGHT);
    m_jlistChannel.setLocation(x, y+20);
    m_jlistChannel.setBorder(new LineBorder(COLOR_FRAME, 1));
    add(m_jlistChannel);
    m_jlistChannel.addListSelectionListener(m_listener);

    y = 10;
    // Third column at 260 + 240 + 10 = 510, holding the firmware version pair and the probe
    // button.
    x += BOX_WIDTH + 10;
    jlabel = new JLabel(Localizer.localize("@STR_FirmwareVersion"));
    jlabel.setFont(FONT);
    jlabel.setLocation(x, y);
    jlabel.setSize(255, 20);
    add(jlabel);
    m_jtextDeviceVersionMajor = new JTextField("--");
    m_jtextDeviceVersionMajor.setForeground(COLOR_FRAME);
    m_jtextDeviceVersionMajor.setFont(FONT_BIG_BOLD);
    m_jtextDeviceVersionMajor.setLocation(x, y+20);
    m_jtextDeviceVersionMajor.setSize(40, 20);
    add(m_jtextDeviceVersionMajor);
    x += 40;
    jlabel = new JLabel(".");
    jlabel.setHorizontalAlignment(JLabel.CENTER);
    jlabel.setFont(FONT_BIG_BOLD);
    jlabel.setSize(20, 20);
    jlabel.setLocation(x, y+20);
    add(jlabel);
    x += 20;
    m_jtextDeviceVersionMinor = new JTextField("--");
    m_jtextDeviceVersionMinor.setForeground(COLOR_FRAME);
    m_jtextDeviceVersionMinor.setFont(FONT_BIG_BOLD);
    m_jtextDeviceVersionMinor.setLocation(x, y+20);
    m_jtextDeviceVersionMinor.setSize(40, 20);
    add(m_jtextDeviceVersionMinor);
    // The probe button sits 15 px after the minor field: 510 + 40 + 20 + 40 + 15 = 625.
    x += 40 + 15;
    m_validatorDeviceVersionMajor = new ControlValidator_int(m_jtextDeviceVersionMajor, 0, 99, true);
    m_validatorDeviceVersionMinor = new ControlValidator_int(m_jtextDeviceVersionMinor, 0, 99, true);
    // Any edit of either version field refills the driver version list, but only once both fields
    // are committable. Partial or out-of-range input is ignored until then.
    ChangeListener changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        if ( m_validatorDeviceVersionMajor.isCommittable() && m_validatorDeviceVersionMinor.isCommittable() ) {
          getDriverVersions();
        }
      }
    };
    m_validatorDeviceVersionMajor.addChangeListener(changeListener);
    m_validatorDeviceVersionMinor.addChangeListener(changeListener);

    JButton jbuttonProbe = new JHMCButton(Localizer.localize("@STR_Probe"));
    jbuttonProbe.setSize(140, 20);
    jbuttonProbe.setLocation(x, y+20);
    add(jbuttonProbe);
    // Probing reads the firmware version from the device and fills it into the two version fields.
    jbuttonProbe.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        String channel = (String)m_jlistChannel.getSelectedValue();
        if ( channel == null ) {
          // With no channel selected, the channel is reported as an illegal value and nothing is
          // probed.
          ErrorDialog.show(new HMCException_IllegalValue(Localizer.localize("@STR_Channel")).getError());
        } else if ( channel.equals("RS232") ) {
          probeSerial();
        } else {
          // Only RS232 is probed. Every other channel simply gets version 00.00.
          m_jtextDeviceVersionMajor.setText("00");
          m_jtextDeviceVersionMinor.setText("00");
        }
      }
      void probeSerial() {
        try {
          // Both getters throw HMCException when a selection is missing. The catch below then
          // shows an error dialog and the probe is skipped.
          String connectionID = getConnectionID();
          String deviceType = getDeviceType();
          StringConnection.HopfDevice hopfdev = SerialStringConnection.probeHopfDevice(connectionID);
          // Check for mismatch between expected and found deviceID.
          if (hopfdev.deviceID.length() == 0) {
            // An empty reported ID means the type could not be checked. The user is told, but the
            // reported version is still taken over.
            JOptionPane.showMessageDialog(
              MainFrame.getInstance(),
              Localizer.localize("@STR_UncheckedDeviceType"));
          } else if (!deviceType.equals(hopfdev.deviceID)) {
            // the device reported a device ID different from the one selected
            JOptionPane.showMessageDialog(
              MainFrame.getInstance(),
              Localizer.localize("@STR_DeviceTypeMismatch")
              + " \""+hopfdev.deviceID+'"'
            );
          }
          // Expects deviceVersion to have at least four characters, major first and then minor; a
          // reported "0312" shows 03 and 12. The fields are filled even after a mismatch message.
          m_jtextDeviceVersionMajor.setText(hopfdev.deviceVersion.substring(0, 2));
          m_jtextDeviceVersionMinor.setText(hopfdev.deviceVersion.substring(2, 4));
        } catch (HMCException exc) {
          exc.printStackTrace();
          ErrorDialog.show(exc.getError());
        }
      }
    });

    // The driver version column starts at x 510, the same as the firmware fields, and sits below
    // them.
    x = 500;
    y = 10;
    x += 10;
    m_jcheckLatestVersion = new JCheckBox(Localizer.localize("@STR_LatestDriverVersion"));
    m_jcheckLatestVersion.setSelected(true);
    m_jcheckLatestVersion.setOpaque(false);
    m_jcheckLatestVersion.setFont(FONT);
    m_jcheckLatestVersion.setLocation(x, y+50);
    m_jcheckLatestVersion.setSize(255, 20);
    add(m_jcheckLatestVersion);
    // The version list can be used only while the user has opted out of the latest version.
    m_jcheckLatestVersion.addChangeListener(new MyChangeListener(m_jcheckLatestVersion.isSelected()) {
      public void realChange(ChangeEvent evt) {
        m_jlistDriverVersion.setEnabled(! m_jcheckLatestVersion.isSelected());
      }
    });
    m_jlistDriverVersion = new JList(m_listmodelDriverVersion);
    m_jlistDriverVersion.setFont(FONT);
    // Starts disabled because the latest-version checkbox starts selected.
    m_jlistDriverVersion.setEnabled(false);
    m_jlistDriverVersion.setSize(255, 285);
    m_jlistDriverVersion.setLocation(x, y+70);
    m_jlistDriverVersion.setBorder(new LineBorder(COLOR_FRAME, 1));
    add(m_jlistDriverVersion);

    m_jmultiConnection = new JMultiPane();
    // Placed below the list boxes at y = 10 + 335 + 30 = 375 and spans the panel width.
    m_jmultiConnection.setLocation(10, 10+BOX_HEIGHT+30);
    m_jmultiConnection.setSize(755, 140);
    m_jmultiConnection.setBorder(null);
    m_jmultiConnection.setBackground(COLOR_AREA);
    m_jmultiConnection.setOpaque(false);
    add(m_jmultiConnection);
    // instance_RS232 is set by a field initialiser, so it already exists here. It stays hidden
    // until channel RS232 is selected.
    m_jmultiConnection.add(instance_RS232);
    m_jmultiConnection.setVisibleComponent(null);

    // Runs last because it fills and wires the lists created above.
    this.initValues();
  }

  /**
   * Loads the driver list, fills the device type list and adds the listeners that chain device
   * type to channel list, and channel to connection panel.
   */
  private void initValues() {
    m_drvlist = DriverList.create();

    Set m_deviceTypes = m_drvlist.getDeviceTypes();
    {
      for (Iterator iter = m_deviceTypes.iterator(); iter.hasNext(); ) {
        DefaultListModel listModel = (DefaultListModel)m_jlistDeviceType.getModel();
        String devtype = (String)iter.next();
        Set channels = m_drvlist.getChannelsForDeviceType(devtype);
        // A type is skipped only when subdevice is its single channel. A type that has subdevice
        // among other channels is still listed, and the subdevice entry is filtered out later.
        if ( (channels.size() == 1) && ((String)channels.iterator().next()).equalsIgnoreCase("subdevice") ) {
          //device type is only from channel subdevice, so this device is not connectable directly
          continue;
        }
        listModel.addElement(devtype);
      }
    }
    // Rebuilds the channel list for the selected device type and then selects the first channel.
    m_jlistDeviceType.addListSelectionListener(new ListSelectionListener() {
      String lastSelection = null;
      public void valueChanged(ListSelectionEvent evt) {
        String devtype = (String)m_jlistDeviceType.getSelectedValue();
        // Exits early when nothing is selected while lastSelection is null, or when the selection
        // equals lastSelection. Otherwise the channel list is cleared and refilled.
        if ( devtype == null ) {
          if ( lastSelection == null ) {
            return;
          }
        } else if ( devtype.equals(lastSelection) ) {
          return;
        }
        DefaultListModel listModel = (DefaultListModel)m_jlistChannel.getModel();
        listModel.clear();
        if ( devtype != null ) {
          Set channels = m_drvlist.getChannelsForDeviceType(devtype);
          for ( Iterator iter = channels.iterator(); iter.hasNext(); ) {
            String channelID = (String)iter.next();
            if ( channelID.equalsIgnoreCase("subdevice") ) {
              //can't be "connected" to this channel
              continue;
            }
            listModel.addElement(channelID);
          }
        }
        // Selecting index 0 triggers the channel listener, which shows the matching connection
        // panel, and m_listener, which resets the version fields.
        if (listModel.getSize() > 0) {
        	try {
            //Select the first channel.
        		m_jlistChannel.setSelectedIndex(0);
        	} catch (Exception exc) {
        		exc.printStackTrace();
        	}
        }
      }
    });

    // Maps the selected channel to the connection panel it needs. Only RS232 has one, so every
    // other case hides the pane.
    m_jlistChannel.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        String channelID = (String)m_jlistChannel.getSelectedValue();
        JComponent visComp;
        if ( channelID == null ) {
          visComp = null;
        } else if ( channelID.equalsIgnoreCase("RS232") ) {
          visComp = instance_RS232;
        } else {
          visComp = null;
        }
        // A failure to switch panels is only printed, so the channel selection itself still
        // stands.
        try {
          m_jmultiConnection.setVisibleComponent(visComp);
        } catch (RuntimeException exc) {
          exc.printStackTrace();
        }
      }
    });
  }

  /**
   * Builds "port:baud-databits-parity-stopbits" for RS232, for example port COM1, 19200 baud, 7
   * data bits, even parity and 2 stop bits gives "COM1:19200-7-E-2". All other channels give an
   * empty string.
   */
  public String getConnectionID() throws HMCException {
    String channelID = (String)m_jlistChannel.getSelectedValue();
    if ( channelID == null ) {
      throw new HMCException_IllegalValue(Localizer.localize("@STR_Channel"));
    }
    String connectionID;
    if ( channelID.equals("RS232") ) {
      connectionID = (String)instance_RS232.m_jcomboComport.getSelectedItem();
      // An empty port list leaves the combo with no selection, so RS232 cannot go further without
      // a port.
      if ( connectionID == null ) {
        throw new HMCException_IllegalValue(Localizer.localize("@STR_Connection"));
      }
      // Null combo values fall back to 9600 baud, 8 data bits and 1 stop bit, the same as the
      // panel defaults.
      Integer baudrate = (Integer)instance_RS232.m_jcomboBaudrate.getSelectedItem();
      if ( baudrate == null ) {
        baudrate = Integer.valueOf(9600);
      }
      connectionID += ":" + baudrate;
      Integer databits = (Integer)instance_RS232.m_jcomboDatabits.getSelectedItem();
      if ( databits == null ) {
        databits = Integer.valueOf(8);
      }
      connectionID += "-" + databits;
      char parity;
      // Maps by index, so the parity combo must keep the order none, even, odd. No selection (-1)
      // counts as none.
      switch ( instance_RS232.m_jcomboParity.getSelectedIndex() ) {
        case 0:  parity = 'N'; break;
        case 1:  parity = 'E'; break;
        case 2:  parity = 'O'; break;
        default: parity = 'N'; break;
      }
      connectionID += "-" + parity;
      Integer stopbits = (Integer)instance_RS232.m_jcomboStopbits.getSelectedItem();
      if ( stopbits == null ) {
        stopbits = Integer.valueOf(1);
      }
      connectionID += "-" + stopbits;
    } else {
      connectionID = "";
    }
    return connectionID;
  }

  /**
   * Throws HMCException_IllegalValue naming the device type field when nothing is selected, so
   * callers never get null.
   */
  public String getDeviceType() throws HMCException {
	  String deviceType = (String)m_jlistDeviceType.getSelectedValue();
	  if ( deviceType == null ) {
		  throw new HMCException_IllegalValue(Localizer.localize("@STR_DeviceType"));
	  }
	  return deviceType;
  }
  
  /**
   * Validates all selections and resolves the firmware and driver versions per channel. Every
   * missing or unresolvable value throws HMCException_IllegalValue naming the field concerned.
   */
  public DeviceDescriptor getDeviceDescriptor(boolean useViewDriver) throws HMCException {
    String deviceType = (String)m_jlistDeviceType.getSelectedValue();
    if ( deviceType == null ) {
      throw new HMCException_IllegalValue(Localizer.localize("@STR_DeviceType"));
    }
    String channelID = (String)m_jlistChannel.getSelectedValue();
    if ( channelID == null ) {
      throw new HMCException_IllegalValue(Localizer.localize("@STR_Channel"));
    }
    if ( ! ( m_validatorDeviceVersionMajor.isCommittable() && m_validatorDeviceVersionMinor.isCommittable() ) ) {
      throw new HMCException_IllegalValue(Localizer.localize("@STR_FirmwareVersion"));
    }
    // Joins the two validated numbers into a four-character version with major first, which the
    // wildcard fallback below relies on.
    String deviceVersion = Helper.two_digits_dec(m_validatorDeviceVersionMajor.getValue())+ Helper.two_digits_dec(m_validatorDeviceVersionMinor.getValue());
    double weight;
    // Called before the channel branch, so a missing COM port fails here even when the versions
    // would match.
    String connectionID = getConnectionID();
    String driverVersion;
    if ( channelID.equalsIgnoreCase("rs232") ) {
      
      // RS232 gets weight 5 and PCI gets weight 1, and both are passed unchanged into the
      // descriptor.
      weight = 5.;
      
      // The lookup falls back from the exact version to major plus "xx" and then to "xxxx"; for
      // example "0312" is tried, then "03xx", then "xxxx". The form that matched replaces
      // deviceVersion and goes into the descriptor.
      Set setVersions = m_drvlist.getAvailableVersions(deviceType, deviceVersion, channelID);
      if ( setVersions == null || setVersions.isEmpty() ) { //no fitting of device version
        // try minor version wildcard xx
        deviceVersion = deviceVersion.substring(0,2) + "xx";
        setVersions = m_drvlist.getAvailableVersions(deviceType, deviceVersion, channelID);
        if ( setVersions == null || setVersions.isEmpty() ) { //no fitting of device version
          // try wildcard xxxx (wildcard for everything)
          deviceVersion = "xxxx";
          setVersions = m_drvlist.getAvailableVersions(deviceType, deviceVersion, channelID);
          if ( setVersions == null || setVersions.isEmpty() ) { //no fitting of device version even with wildcards
            throw new HMCException_IllegalValue(Localizer.localize("@STR_DriverVersion"));
          }
        }
      }

      // Picks the highest version by major first and then minor, so the result does not depend on
      // the set's iteration order.
      if ( m_jcheckLatestVersion.isSelected() ) {
        int majorVersion = -1;
        int minorVersion = -1;
        for ( Iterator iter = setVersions.iterator(); iter.hasNext(); ) {
          String ver = (String)iter.next();
          try {
            // Entries must be "v" plus four digits. Any entry that fails a check or a parse is
            // printed and skipped.
            Errors._assert(ver.length() == 5, "ver.length() == 5");
            Errors._assert(ver.startsWith("v"), "ver.startsWith(\"v\")");
            int _major = Integer.parseInt(ver.substring(1,3));
            int _minor = Integer.parseInt(ver.substring(3,5));
            Errors._assert(_major >= 0, "major >= 0");
            Errors._assert(_minor >= 0, "minor >= 0");
            // For example {v0102, v0201, v0110}: v0102 sets 1.2, v0201 raises it to 2.1, and v0110
            // loses on major, giving "v0201".
            if (_major > majorVersion) {
              majorVersion = _major;
              minorVersion = _minor;
            } else if (_major == majorVersion) {
              if (_minor > minorVersion) {
                minorVersion = _minor;
              }
            }
          } catch (Exception exc) {
            exc.printStackTrace();
          }
        }
        // Both stay at -1 only when no entry parsed, and that ends in the null driverVersion error
        // below.
        if (majorVersion >= 0 && minorVersion >= 0) {
          driverVersion = "v"+Helper.two_digits_dec(majorVersion)+ Helper.two_digits_dec(minorVersion);
        } else {
          driverVersion = null;
        }
      } else {
        // This is null when nothing is selected in the list, which also leads to the error below.
        driverVersion = (String)m_jlistDriverVersion.getSelectedValue();
      }
    } else if ( channelID.equalsIgnoreCase("pci") ) {
      // PCI uses a fixed driver and a wildcard firmware version, so the version fields have no
      // effect here.
      weight = 1.;
      driverVersion = "v0001";
      deviceVersion = "xxxx";
    } else {
      // Channels other than RS232 and PCI have no descriptor rule and are rejected by name.
      throw new HMCException_IllegalValue(Localizer.localize("@STR_Channel") + " " + channelID);
    }
    if ( driverVersion == null ) {
      throw new HMCException_IllegalValue(Localizer.localize("@STR_DriverVersion"));
    }
    // The device type fills two parameters. useViewDriver comes from the OK handler and is false
    // when shift was held.
    return new DeviceDescriptor(weight, deviceType, deviceType, deviceVersion, channelID, driverVersion, connectionID, useViewDriver);
  }
  
  
  /**
   * Refills the driver version list for the current selections and preselects the highest version.
   * Any missing input just leaves the list empty, without an error.
   */
  private void getDriverVersions() {
    m_listmodelDriverVersion.clear();
    String deviceType = (String)m_jlistDeviceType.getSelectedValue();
    if ( deviceType == null ) {
      return;
    }
    String channelID = (String)m_jlistChannel.getSelectedValue();
    if ( channelID == null ) {
      return;
    }
    if ( channelID.equalsIgnoreCase("rs232") ) {
      double weight = 5.;
      // Without a COM port the list stays empty.
      String connectionID = (String)instance_RS232.m_jcomboComport.getSelectedItem();
      if ( connectionID == null ) {
        return;
      }
      Integer baudrate = (Integer)instance_RS232.m_jcomboBaudrate.getSelectedItem();
      if ( baudrate == null ) {
        baudrate = Integer.valueOf(9600);
      }
      connectionID += ":" + baudrate;
      Integer databits = (Integer)instance_RS232.m_jcomboDatabits.getSelectedItem();
      if ( databits == null ) {
        databits = Integer.valueOf(8);
      }
      connectionID += "-" + databits;
      char parity;
      switch ( instance_RS232.m_jcomboParity.getSelectedIndex() ) {
        case 0:  parity = 'N'; break;
        case 1:  parity = 'E'; break;
        case 2:  parity = 'O'; break;
        default: parity = 'N'; break;
      }
      connectionID += "-" + parity;
      Integer stopbits = (Integer)instance_RS232.m_jcomboStopbits.getSelectedItem();
      if ( stopbits == null ) {
        stopbits = Integer.valueOf(1);
      }
      connectionID += "-" + stopbits;
      // Invalid or partial version input also leaves the list empty.
      if ( ! ( m_validatorDeviceVersionMajor.isCommittable() && m_validatorDeviceVersionMinor.isCommittable() ) ) {
        return;
      }
      String deviceVersion = Helper.two_digits_dec(m_validatorDeviceVersionMajor.getValue()) + Helper.two_digits_dec(m_validatorDeviceVersionMinor.getValue());
      Set setVersions;
      // set() turns a null result into an empty set, so each fallback step can test isEmpty
      // directly. The steps match those in getDeviceDescriptor.
      setVersions = set(m_drvlist.getAvailableVersions(deviceType, deviceVersion, channelID));
      if ( setVersions.isEmpty() ) setVersions = set(m_drvlist.getAvailableVersions(deviceType, deviceVersion.substring(0,2)+"xx", channelID));
      if ( setVersions.isEmpty() ) setVersions = set(m_drvlist.getAvailableVersions(deviceType, "xxxx", channelID));
      if ( setVersions == null || setVersions.isEmpty() ) {
        return;
      }

      // Starts at 0 here, so the preselected value is "v" plus the highest parsed major and minor,
      // or v0000 when no entry parsed.
      int majorVersion = 0;
      int minorVersion = 0;
      for ( Iterator iter = setVersions.iterator(); iter.hasNext(); ) {
        String ver = (String)iter.next();
        // Every entry is listed, whether it parses or not.
        m_listmodelDriverVersion.addElement(ver);
        try {
          Errors._assert(ver.length() == 5, "ver.length() == 5");
          Errors._assert(ver.startsWith("v"), "ver.startsWith(\"v\")");
          int _major = Integer.parseInt(ver.substring(1,3));
          int _minor = Integer.parseInt(ver.substring(3,5));
          Errors._assert(_major >= 0, "major >= 0");
          Errors._assert(_minor >= 0, "minor >= 0");
          if (_major > majorVersion) {
            majorVersion = _major;
            minorVersion = _minor;
          } else if (_major == majorVersion) {
            if (_minor > minorVersion) {
              minorVersion = _minor;
            }
          }
        } catch (Exception exc) {
          // malformed version strings are only listed, not considered for selection
        }
      }
      // With {v0102, v0201, v0110} this selects v0201, and the list scrolls so that the selection
      // stays visible.
      m_jlistDriverVersion.setSelectedValue("v" + Helper.two_digits_dec(majorVersion) + Helper.two_digits_dec(minorVersion), true);
    } else if ( channelID.equalsIgnoreCase("pci") ) {
      double weight = 1.;
      String deviceVersion = "xxxx";
      // PCI offers only the fixed driver version that getDeviceDescriptor uses.
      m_listmodelDriverVersion.addElement("v0001");
      String connectionID = "";
    } else {
      // Other channels leave the list empty.
      return;
    }
  }
  
}

// Set along with the other field initialisers before the constructor body runs, so MainPanel's
// constructor can register it on both lists.
MultiListener m_listener = new MultiListener();

// Resets dependent state whenever the device type or channel selection changes. It reads
// m_jpanelMain, so it relies on that field already being assigned.
final class MultiListener implements ListSelectionListener, ItemListener {
  public void valueChanged(ListSelectionEvent evt) {
    react();
  }
  public void itemStateChanged(ItemEvent evt) {
    // Ignores deselection events, so a combo change that fires both DESELECTED and SELECTED causes
    // only one reset.
    if (evt.getStateChange() != ItemEvent.SELECTED) return;
    react();
  }
  /**
   * Clears the driver versions and re-checks the latest-version box. RS232 versions must be probed
   * or typed, so they show "--", while other channels get "00".
   */
  void react() {
    m_jpanelMain.m_listmodelDriverVersion.clear();
    m_jpanelMain.m_jcheckLatestVersion.setSelected(true);
    String channel = (String)m_jpanelMain.m_jlistChannel.getSelectedValue();
    if ( channel != null && channel.equals("RS232") ) {
      m_jpanelMain.m_jtextDeviceVersionMajor.setText("--");
      m_jpanelMain.m_jtextDeviceVersionMinor.setText("--");
    } else {
      m_jpanelMain.m_jtextDeviceVersionMajor.setText("00");
      m_jpanelMain.m_jtextDeviceVersionMinor.setText("00");
    }
  }
}

// Holds the serial settings that getConnectionID and getDriverVersions read directly from the
// combos.
private final class ConnectionPanel_RS232 extends SubPanel {
  final JComboBox m_jcomboComport;
  final JComboBox m_jcomboBaudrate;
  final JComboBox m_jcomboDatabits;
  final JComboBox m_jcomboParity;
  final JComboBox m_jcomboStopbits;

  ConnectionPanel_RS232() {
    super(Localizer.localize("@STR_ConnectionParameters"));
    
    setLayout(null);
    setOpaque(false);

    // Each label sits 15 px above its combo. Port is alone in the first row, and the other four
    // combos share the row at y 75, 170 px apart.
    int x = 20;
    int y = 25;
    JLabel jlabel = new JLabel(Localizer.localize("@STR_PC_Com_Port"));
    jlabel.setFont(FONT);
    jlabel.setSize(150, 15);
    jlabel.setLocation(x, y-15);
    add(jlabel);
    // With no ports found the combo has no selection, and getConnectionID then throws for RS232.
    String[] comports = SerialStringConnection.getComports();
    m_jcomboComport = new JComboBox(comports);
    if (comports.length>0) m_jcomboComport.setSelectedIndex(0);

    m_jcomboComport.setBackground(Color.white);
    m_jcomboComport.setSize(150, 25);
    m_jcomboComport.setLocation(x, y);
    add(m_jcomboComport);

    x = 20;
    y = 75;
    jlabel = new JLabel(Localizer.localize("@STR_Baudrate"));
    jlabel.setFont(FONT);
    jlabel.setSize(150, 15);
    jlabel.setLocation(x, y-15);
    add(jlabel);
    // Baud rates from 150 to 19200, with 9600 preselected to match the fallback in
    // getConnectionID.
    m_jcomboBaudrate = new JComboBox(new Integer[] {
      Integer.valueOf(150),
      Integer.valueOf(300),
      Integer.valueOf(600),
      Integer.valueOf(1200),
      Integer.valueOf(2400),
      Integer.valueOf(4800),
      Integer.valueOf(9600),
      Integer.valueOf(19200)
    });
    m_jcomboBaudrate.setSelectedItem(Integer.valueOf(9600));
    m_jcomboBaudrate.setBackground(Color.white);
    m_jcomboBaudrate.setSize(150, 25);
    m_jcomboBaudrate.setLocation(x, y);
    add(m_jcomboBaudrate);

    x += 150;
    x += 20;
    jlabel = new JLabel(Localizer.localize("@STR_Databits"));
    jlabel.setFont(FONT);
    jlabel.setSize(150, 15);
    jlabel.setLocation(x, y-15);
    add(jlabel);
    m_jcomboDatabits = new JComboBox(new Integer[] {
      Integer.valueOf(7),
      Integer.valueOf(8)
    });
    m_jcomboDatabits.setSelectedItem(Integer.valueOf(8));
    m_jcomboDatabits.setBackground(Color.white);
    m_jcomboDatabits.setSize(150, 25);
    m_jcomboDatabits.setLocation(x, y);
    add(m_jcomboDatabits);

    x += 150;
    x += 20;
    jlabel = new JLabel(Localizer.localize("@STR_Parity"));
    jlabel.setFont(FONT);
    jlabel.setSize(150, 15);
    jlabel.setLocation(x, y-15);
    add(jlabel);
    // Holds localized labels, but getConnectionID reads the index rather than the text, so this
    // order must match its N, E, O mapping.
    m_jcomboParity = new JComboBox(new String[] {
      Localizer.localize("@STR_NoParity"),
      Localizer.localize("@STR_EvenParity"),
      Localizer.localize("@STR_OddParity")
    });
    // Selects by the same localized string that stands at index 0.
    m_jcomboParity.setSelectedItem(Localizer.localize("@STR_NoParity"));
    m_jcomboParity.setBackground(Color.white);
    m_jcomboParity.setSize(150, 25);
    m_jcomboParity.setLocation(x, y);
    add(m_jcomboParity);

    x += 150;
    x += 20;
    jlabel = new JLabel(Localizer.localize("@STR_Stopbits"));
    jlabel.setFont(FONT);
    jlabel.setSize(150, 15);
    jlabel.setLocation(x, y-15);
    add(jlabel);
    m_jcomboStopbits = new JComboBox(new Integer[] {
      Integer.valueOf(1),
      Integer.valueOf(2)
    });
    m_jcomboStopbits.setSelectedItem(Integer.valueOf(1));
    m_jcomboStopbits.setBackground(Color.white);
    m_jcomboStopbits.setSize(150, 25);
    m_jcomboStopbits.setLocation(x, y);
    add(m_jcomboStopbits);
  }

}
// Set by a field initialiser, so it exists before the constructor body creates MainPanel, which
// adds it to the connection pane.
final ConnectionPanel_RS232 instance_RS232 = new ConnectionPanel_RS232();



// Builds a fixed-size modal dialog owned by the main frame, with a heading bar, MainPanel in the
// centre and OK, Cancel and Connect at the bottom.
private OpenDeviceDialog() {
  super(MainFrame.getInstance(), Localizer.localize("@STR_OpenDevice"), true);

  setResizable(false);
  setSize(WIDTH, HEIGHT);
  // Centres on the screen plus the insets, lifted 20 px. On a 1920x1080 screen with zero insets
  // that gives (1920/2 - 390, 1080/2 - 350 - 20) = (570, 170).
  Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
  Insets insets = getInsets();
  dim.width += insets.left + insets.right;
  dim.height += insets.top + insets.bottom;
  setLocation(dim.width/2-WIDTH/2, dim.height/2-HEIGHT/2-20);
  JPanel jpanel = new JPanel();
  jpanel.setLayout(new BorderLayout());
  m_jpanelMain = new MainPanel();

  jpanel.add("Center", m_jpanelMain);

  JPanel jpanelTop = new JPanel();
  jpanelTop.setLayout(new BorderLayout());
  jpanelTop.setMinimumSize(new Dimension(40, 120));
  jpanelTop.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
  // The top bar height follows the logo, or is 120 when the logo did not load.
  jpanelTop.setPreferredSize(new Dimension(40, IMG_HMCLOGO != null ? IMG_HMCLOGO.getHeight(null) : 120));
  jpanelTop.setBackground(Color.white);

  // The title is drawn into an image on a white background, with leading spaces as a left margin.
  Image text_img = HeadingMaker.createImage("   "+Localizer.localize("@STR_OpenDevice"), FONT_TOP, COLOR_FONT_TOP, Color.white);
  JLabel jlabel = new JLabel(new ImageIcon(text_img));
  jpanelTop.add(jlabel, BorderLayout.WEST);

  if ( IMG_HMCLOGO != null ) {
    jlabel = new JLabel(new ImageIcon(IMG_HMCLOGO));
    jpanelTop.add(jlabel, BorderLayout.EAST);
  }
  jpanel.add(jpanelTop, BorderLayout.NORTH);

  JPanel jpanelBottom = new JPanel();
  jpanelBottom.setMinimumSize(new Dimension(60, 60));
  jpanelBottom.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
  jpanelBottom.setPreferredSize(new Dimension(60, 60));
  jpanelBottom.setBackground(COLOR_F5F8FC);
  // Null layout: the x positions of Cancel, the checkbox and its label come from the preferred
  // widths of the buttons.
  jpanelBottom.setLayout(null);
  jpanel.add("South", jpanelBottom);

  JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
  int w_OK = jbuttonOK.getPreferredSize().width;
  jbuttonOK.setSize(w_OK, 20);
  jbuttonOK.setLocation(20, 20);
  jpanelBottom.add(jbuttonOK);
  // Enter triggers OK.
  this.getRootPane().setDefaultButton(jbuttonOK);

  JButton jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Cancel"));
  int w_Cancel = jbuttonCancel.getPreferredSize().width;
  jbuttonCancel.setSize(w_Cancel, 20);
  jbuttonCancel.setLocation(20 + w_OK + 20, 20);
  jpanelBottom.add(jbuttonCancel);

  m_jcheckConnect = new JCheckBox();
  m_jcheckConnect.setSelected(true);
  m_jcheckConnect.setSize(20, 20);
  // For example, an OK 60 px wide and a Cancel 80 px wide put Cancel at 100, the checkbox at 200
  // and its label at 222.
  m_jcheckConnect.setLocation(20+w_OK+20+w_Cancel+20, 20);
  jpanelBottom.add(m_jcheckConnect);
  
  jlabel = new JLabel(Localizer.localize("@STR_Connect"));
  jlabel.setFont(FONT);
  jlabel.setSize(jlabel.getPreferredSize().width, 20);
  jlabel.setLocation(20+w_OK+20+w_Cancel+20+22, 20);
  jpanelBottom.add(jlabel);
  

  this.getContentPane().add(jpanel);

  // The dialog closes only after the device was created. Any exception shows an error and leaves
  // the dialog open with the selections unchanged.
  jbuttonOK.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      try {
        // the shift key state is passed on to the device creation
        if (m_jcheckConnect.isSelected()) {
          createDevice((evt.getModifiers() & ActionEvent.SHIFT_MASK) > 0);
        } else {
          createDisconnectedDevice((evt.getModifiers() & ActionEvent.SHIFT_MASK) > 0);
        }
        OpenDeviceDialog.this.close();
      } catch(HMCException exc) {
        exc.printStackTrace();
        ErrorDialog.show(exc.getError());
      } catch ( Throwable throwable ) {
        throwable.printStackTrace();
        ErrorDialog.showUnexpectedError();
      }
    }
  });

  // Cancel closes the dialog without creating anything.
  jbuttonCancel.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      OpenDeviceDialog.this.close();
    }
  });

  // Closing the window behaves like Cancel.
  this.addWindowListener(new WindowAdapter() {
    public void windowClosing(WindowEvent evt) {
      OpenDeviceDialog.this.close();
    }
  });
}

// The dialog is modal, so setVisible blocks until close() hides it, and dispose afterwards
// releases its resources.
public static void showDialog() throws HMCException {
  OpenDeviceDialog dialog = new OpenDeviceDialog();
  dialog.setVisible(true);
  dialog.dispose();
}


// Builds the descriptor and loads the device while showing wait cursors on both windows.
// Exceptions propagate to the OK handler.
private void createDevice(boolean shiftMask) throws HMCException {
    // The previous cursors of both windows are saved here so the finally block can restore them.
    Cursor cursorMF = MainFrame.getInstance().getCursor();
    MainFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Cursor cursor = getCursor();
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    boolean success = false;
    try {
      MainFrame.getInstance().status_bar.setText(Localizer.localize("@STR_sb_connecting"));
      // use the view driver unless shift is held
      DeviceDescriptor devdesc = m_jpanelMain.getDeviceDescriptor(!shiftMask);
      // Loading may take time or fail. The finally block restores both cursors either way and sets
      // the status bar to empty on success or to an error text on failure.
      MainFrame.getInstance().addDevice(devdesc.load());
      success = true;
    } finally {
      this.setCursor(cursor);
      MainFrame.getInstance().setCursor(cursorMF);
      if (success) {
        MainFrame.getInstance().status_bar.setText("");
      } else {
        MainFrame.getInstance().status_bar.setText(Localizer.localize("@STR_sb_error"));
      }
    }
}


// Builds the same descriptor but hands it over without loading, so neither cursor nor status bar
// changes.
private void createDisconnectedDevice(boolean shiftMask) throws HMCException {
  // use the view driver unless shift is held
  DeviceDescriptor devdesc = m_jpanelMain.getDeviceDescriptor(!shiftMask);
  MainFrame.getInstance().addDisconnectedDevice(devdesc);
}


// Hiding ends the modal wait in showDialog, and dispose releases the window.
private void close() {
  setVisible(false);
  dispose();
}


// Turns a null set into a new empty HashSet, so callers can call isEmpty without a null check.
Set set(Set set) {
  return set != null ? set : new HashSet();
}

}
