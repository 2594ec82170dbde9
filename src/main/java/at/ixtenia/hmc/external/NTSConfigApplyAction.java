/*
 * Applies the edited network settings to the device selected in the list, but only after the user
 * enters its device password. The typed password is packed into a 16-byte zero-terminated buffer,
 * passed through NTSConfig.encode_pw and compared with the stored encoded device password. Only on
 * a match is a new DeviceInfo built from the selected entry plus the form fields, then sent. When
 * the device acknowledges, the list entry is replaced so the list shows what was sent; every
 * failure shows an error dialog and leaves the list as it was.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.PasswordDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Errors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

class NTSConfigApplyAction
    implements ActionListener
{
    final NTSConfigDialogSetup parent;
    private final JList jlist;
    private final JTextField jtextHostName;
    private final JComboBox jcomboConfType;
    private final JTextField jtextIPAddress;
    private final JTextField jtextNetMask;
    private final JTextField jtextGateway;
    private final JCheckBox jcheckBonding;
    private final DefaultListModel lmodel;

    NTSConfigApplyAction( NTSConfigDialogSetup outer, JList list, JTextField hostNameField, JComboBox confTypeBox, JTextField ipAddressField, JTextField netMaskField, JTextField gatewayField, JCheckBox bondingBox, 
                 DefaultListModel model )
    {
        parent = outer;
        jlist = list;
        jtextHostName = hostNameField;
        jcomboConfType = confTypeBox;
        jtextIPAddress = ipAddressField;
        jtextNetMask = netMaskField;
        jtextGateway = gatewayField;
        jcheckBonding = bondingBox;
        lmodel = model;
    }

    public void actionPerformed( ActionEvent evt )
    {
        NTSConfig.DeviceInfo devinfo = (NTSConfig.DeviceInfo)jlist.getSelectedValue();
        // With no selection there is nothing to apply, so the action quietly does nothing.
        if( devinfo == null )
            return;
        char user_dev_pwd[] = PasswordDialog.showDialog( Localizer.localize( "@STR_NCA_Device_Password" ) );
        // A null result means the password dialog was cancelled.
        if( user_dev_pwd == null )
            return ;
        // Fifteen characters is the limit because the buffer holds 16 bytes and index size must
        // stay free for the zero terminator.
        if( user_dev_pwd.length > 15 )
        {
            ErrorDialog.show( Localizer.localize( Localizer.localize( "@STR_NCA_Error" ) ), Localizer.localize( "@STR_NCA_Password_too_long_max_15_chars" ), null, MainFrame.getInstance() );
            return ;
        }
        int size = user_dev_pwd.length;
        // Bytes past the password stay zero; a 3-character password fills bytes 0 to 2, and bytes
        // 3 to 15 stay zero.
        byte user_dev_pwd_b[] = new byte[16];
        for( int i = 0; i < size; i++ )
        {
            // Each char must fit in one byte, since the cast below keeps only the low 8 bits.
            Errors._assert( user_dev_pwd[i] < '\u0100' );
            user_dev_pwd_b[i] = (byte)user_dev_pwd[i];
        }

        user_dev_pwd_b[size] = 0;
        NTSConfig.encode_pw( user_dev_pwd_b );
        // All 16 encoded bytes are compared, so the zero padding after the terminator counts as
        // well.
        if( !NTSConfig.eq( user_dev_pwd_b, 0, devinfo.pw_device, 0, 16 ) )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Password_Error" ), Localizer.localize( "@STR_NCA_Wrong_device_password" ), null, MainFrame.getInstance() );
            return ;
        }
        // Identity, firmware, protocol version and both stored passwords are copied from the
        // selected entry; only host name, configuration type, addresses and bonding come from the
        // form. The DHCP flag comes from the combo: index 1 gives 1, any other index gives 0.
        NTSConfig.DeviceInfo modified = new NTSConfig.DeviceInfo( devinfo.dev_name, devinfo.hw_addr, devinfo.hw_addr_raw, devinfo.ser_nr, devinfo.fw_major, devinfo.fw_minor, jtextHostName.getText(), jcomboConfType.getSelectedIndex(), jtextIPAddress.getText(), jtextNetMask.getText(), jtextGateway.getText(), devinfo.pw_device, devinfo.pw_master, devinfo.prot_version, jcomboConfType.getSelectedIndex() != 1 ? 0 : 1, jcheckBonding.isSelected() ? 1 : 0 );
        try
        {
            // On acknowledgement the selected list slot is overwritten with the modified info; on
            // refusal the old entry stays.
            if( !NTSConfig.sendConfig( modified, "<DEVICE_PASSWORD>" ) )
                ErrorDialog.show( Localizer.localize( "@STR_NCA_Not_Acknowledged" ), Localizer.localize( "@STR_NCA_The_device_did_not_acknowledge_the_sent_configuration_data" ), null, MainFrame.getInstance() );
            else
                lmodel.set( jlist.getSelectedIndex(), modified );
        }
        catch( Exception exc )
        {
            // Any exception thrown while sending is reported in a dialog instead of leaving the
            // listener.
            ErrorDialog.showUnexpectedError( exc );
        }
    }
}
