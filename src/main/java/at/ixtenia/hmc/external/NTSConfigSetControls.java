/*
 * Copies the selected DeviceInfo into the form controls and makes the editable ones usable, or
 * clears and locks them all when nothing is selected. The protocol version decides the layout.
 * Below 1, the bonding check box is hidden and the IP controls are shown only for configuration
 * type 0. From version 1 on, the check box is shown and the IP controls stay visible. The enabled
 * state of the IP controls is not set here.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.tools.utilities.Helper;

import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;

class NTSConfigSetControls
    implements Runnable
{
    final NTSConfigDialogSetup parent;
    private final JList jlist;
    private final JCheckBox jcheckBonding;
    private final JTextField jtextDeviceType;
    private final JTextField jtextFirmwareVersion;
    private final JTextField jtextHardwareAddress;
    private final JTextField jtextSerialNumber;
    private final JTextField jtextHostName;
    private final JComboBox jcomboConfType;
    private final JTextField jtextIPAddress;
    private final JTextField jtextNetMask;
    private final JTextField jtextGateway;
    private final List ipCtls;

    NTSConfigSetControls( NTSConfigDialogSetup outer, JList list, JCheckBox bondingBox, JTextField deviceTypeField, JTextField firmwareVersionField, JTextField hardwareAddressField, JTextField serialNumberField, JTextField hostNameField, JComboBox confTypeBox,
                 JTextField ipAddressField, JTextField netMaskField, JTextField gatewayField, List ipControls )
    {
        parent = outer;
        jlist = list;
        jcheckBonding = bondingBox;
        jtextDeviceType = deviceTypeField;
        jtextFirmwareVersion = firmwareVersionField;
        jtextHardwareAddress = hardwareAddressField;
        jtextSerialNumber = serialNumberField;
        jtextHostName = hostNameField;
        jcomboConfType = confTypeBox;
        jtextIPAddress = ipAddressField;
        jtextNetMask = netMaskField;
        jtextGateway = gatewayField;
        ipCtls = ipControls;
    }

    public void run()
    {
        NTSConfig.DeviceInfo devinfo = (NTSConfig.DeviceInfo)jlist.getSelectedValue();
        if( devinfo != null )
        {
            // Protocol versions below 1 hide the bonding check box; all later versions show it.
            if( devinfo.prot_version < 1 )
                jcheckBonding.setVisible( false );
            else
                jcheckBonding.setVisible( true );
            jtextDeviceType.setText( devinfo.dev_name );
            // Firmware is shown as major and minor, each formatted by Helper.two_digits_dec and
            // joined by a dot.
            jtextFirmwareVersion.setText( Helper.two_digits_dec( devinfo.fw_major ) + '.' + Helper.two_digits_dec( devinfo.fw_minor ) );
            jtextHardwareAddress.setText( devinfo.hw_addr );
            jtextSerialNumber.setText( devinfo.ser_nr );
            jtextHostName.setText( devinfo.host_name );
            // The stored configuration type is selected first, then replaced by index 1 when DHCP
            // is flagged; this matches the apply action, which derives the DHCP flag from index 1.
            jcomboConfType.setSelectedIndex( devinfo.conf_type );
            if( devinfo.dhcp_enabled == 1 )
                jcomboConfType.setSelectedIndex( 1 );
            jtextIPAddress.setText( devinfo.ip_addr );
            jtextNetMask.setText( devinfo.net_mask );
            jtextGateway.setText( devinfo.gateway );
            jtextHostName.setEditable( true );
            jcomboConfType.setEnabled( true );
            jtextIPAddress.setEditable( true );
            jtextNetMask.setEditable( true );
            jtextGateway.setEditable( true );
            jcheckBonding.setEnabled( true );
            jcheckBonding.setSelected( devinfo.bonding_enabled == 1 );
            // A version 0 device with type 1 hides the IP controls, while a version 1 device shows
            // them whatever its type.
            boolean vis = true;
            if( devinfo.prot_version < 1 )
                vis = jcomboConfType.getSelectedIndex() == 0;
            for( Iterator<JComponent> iter = ipCtls.iterator(); iter.hasNext(); )
                iter.next().setVisible( vis );

        } else
        {
            jtextDeviceType.setText( "" );
            jtextFirmwareVersion.setText( "" );
            jtextHardwareAddress.setText( "" );
            jtextSerialNumber.setText( "" );
            jtextHostName.setText( "" );
            // Index -1 clears the combo so that no type is shown.
            jcomboConfType.setSelectedIndex( -1 );
            jtextIPAddress.setText( "" );
            jtextNetMask.setText( "" );
            jtextGateway.setText( "" );
            // Bonding is unchecked and disabled, but its visibility stays as the last selected
            // device left it.
            jcheckBonding.setSelected( false );
            jtextHostName.setEditable( false );
            jcomboConfType.setEnabled( false );
            jtextIPAddress.setEditable( false );
            jtextNetMask.setEditable( false );
            jtextGateway.setEditable( false );
            jcheckBonding.setEnabled( false );
        }
    }
}
