/*
 * Changes the master password of the selected device through three prompts: the old password is
 * checked against the stored encoded one, and the new password is asked for twice. Old and new
 * passwords go through the same packing into a 16-byte zero-terminated buffer and
 * NTSConfig.encode_pw. Only the encoded new password is sent. When the device acknowledges, the
 * list entry is replaced by a copy that differs only in its stored master password, so later
 * checks in this dialog compare against the new value.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.PasswordDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Errors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JList;

class NTSConfigMasterPasswordAction
    implements ActionListener
{
    final NTSConfigDialogSetup parent;
    private final JList jlist;
    private final DefaultListModel lmodel;

    NTSConfigMasterPasswordAction( NTSConfigDialogSetup outer, JList list, DefaultListModel model )
    {
        parent = outer;
        jlist = list;
        lmodel = model;
    }

    public void actionPerformed( ActionEvent evt )
    {
        NTSConfig.DeviceInfo devinfo = (NTSConfig.DeviceInfo)jlist.getSelectedValue();
        if( devinfo == null )
            return;
        char user_mas_pwd[] = PasswordDialog.showDialog( Localizer.localize( "@STR_NCA_Old_Master_Password" ) );
        if( user_mas_pwd == null )
            return ;
        // At most 15 chars are allowed, so the terminator at index size stays inside the 16-byte
        // buffer.
        if( user_mas_pwd.length > 15 )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Error" ), Localizer.localize( "@STR_NCA_Password_too_long_max_15_chars" ), null, MainFrame.getInstance() );
            return ;
        }
        int size = user_mas_pwd.length;
        byte user_mas_pwd_b[] = new byte[16];
        for( int i = 0; i < size; i++ )
        {
            // A char at 256 or above would lose its high byte in the cast, so the assertion
            // rejects it.
            Errors._assert( user_mas_pwd[i] < '\u0100' );
            user_mas_pwd_b[i] = (byte)user_mas_pwd[i];
        }

        user_mas_pwd_b[size] = 0;
        NTSConfig.encode_pw( user_mas_pwd_b );
        // All 16 bytes are compared, including the zero padding after the terminator.
        if( !NTSConfig.eq( user_mas_pwd_b, 0, devinfo.pw_master, 0, 16 ) )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Password_Error" ), Localizer.localize( "@STR_NCA_Wrong_master_password" ), null, MainFrame.getInstance() );
            return ;
        }
        char user_mas_pwd_new_1[] = PasswordDialog.showDialog( Localizer.localize( "@STR_NCA_New_Master_Password" ) );
        // Cancelling either prompt for the new password aborts without any change.
        if( user_mas_pwd_new_1 == null )
            return ;
        char user_mas_pwd_new_2[] = PasswordDialog.showDialog( Localizer.localize( "@STR_NCA_Confirm_New_Master_Password" ) );
        if( user_mas_pwd_new_2 == null )
            return ;
        // Both entries must match exactly, length included, before the length rules are checked.
        if( !Arrays.equals( user_mas_pwd_new_1, user_mas_pwd_new_2 ) )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Error" ), Localizer.localize( "@STR_NCA_Differing_Master_Passwords" ), null, MainFrame.getInstance() );
            return ;
        }
        // A new password must be 6 to 15 chars long; 5 chars is refused as too short, 16 as too
        // long.
        if( user_mas_pwd_new_1.length > 15 )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Error" ), Localizer.localize( "@STR_NCA_Password_too_long_max_15_chars" ), null, MainFrame.getInstance() );
            return ;
        }
        if( user_mas_pwd_new_1.length < 6 )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Error" ), Localizer.localize( "@STR_NCA_Password_too_short_min_6_chars" ), null, MainFrame.getInstance() );
            return ;
        }
        size = user_mas_pwd_new_1.length;
        byte user_mas_pwd_new_b[] = new byte[16];
        for( int i = 0; i < size; i++ )
        {
            Errors._assert( user_mas_pwd_new_1[i] < '\u0100' );
            user_mas_pwd_new_b[i] = (byte)user_mas_pwd_new_1[i];
        }

        // For a 15-char password this writes index 15, the last byte of the buffer.
        user_mas_pwd_new_b[size] = 0;
        NTSConfig.encode_pw( user_mas_pwd_new_b );
        try
        {
            // The encoded bytes are sent, not the typed chars.
            if( !NTSConfig.sendPassword_master( devinfo, user_mas_pwd_new_b ) )
            {
                ErrorDialog.show( Localizer.localize( "@STR_NCA_Not_Acknowledged" ), Localizer.localize( "@STR_NCA_The_device_did_not_acknowledge_the_sent_configuration_data" ), null, MainFrame.getInstance() );
            } else
            {
                // Every other field, including the device password, is copied unchanged from the
                // selected entry.
                NTSConfig.DeviceInfo modified = new NTSConfig.DeviceInfo( devinfo.dev_name, devinfo.hw_addr, devinfo.hw_addr_raw, devinfo.ser_nr, devinfo.fw_major, devinfo.fw_minor, devinfo.host_name, devinfo.conf_type, devinfo.ip_addr, devinfo.net_mask, devinfo.gateway, devinfo.pw_device, user_mas_pwd_new_b, devinfo.prot_version, devinfo.dhcp_enabled, devinfo.bonding_enabled );
                lmodel.set( jlist.getSelectedIndex(), modified );
            }
        }
        catch( Exception exc )
        {
            // Exceptions during sending are shown in the unexpected-error dialog.
            ErrorDialog.showUnexpectedError( exc );
        }
    }
}
