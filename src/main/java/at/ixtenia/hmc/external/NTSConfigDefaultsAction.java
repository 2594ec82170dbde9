/*
 * Resets the selected device to its defaults once the user enters the matching master password,
 * then rebuilds the device list from a fresh search. The password is packed into a 16-byte
 * zero-terminated buffer, encoded with NTSConfig.encode_pw and compared over all 16 bytes with the
 * stored encoded master password. After an acknowledged reset, the list is cleared and refilled
 * from NTSConfig.searchDevices under a wait cursor. Selection returns to the reset device if the
 * search finds it again, and to the first entry otherwise.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.PasswordDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Errors;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;

class NTSConfigDefaultsAction
    implements ActionListener
{
    final NTSConfigDialogSetup parent;
    private final JList jlist;
    private final DefaultListModel lmodel;
    private final JDialog jdialog;

    NTSConfigDefaultsAction( NTSConfigDialogSetup outer, JList list, DefaultListModel model, JDialog dialog )
    {
        parent = outer;
        jlist = list;
        lmodel = model;
        jdialog = dialog;
    }

    public void actionPerformed( ActionEvent evt )
    {
        NTSConfig.DeviceInfo devinfo = (NTSConfig.DeviceInfo)jlist.getSelectedValue();
        if( devinfo == null )
            return;
        char user_mas_pwd[] = PasswordDialog.showDialog( Localizer.localize( "@STR_NCA_Master_Password" ) );
        if( user_mas_pwd == null )
            return ;
        // The limit of 15 leaves index 15 free for the zero terminator written after the loop.
        if( user_mas_pwd.length > 15 )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Error" ), Localizer.localize( "@STR_NCA_Password_too_long_max_15_chars" ), null, MainFrame.getInstance() );
            return ;
        }
        int size = user_mas_pwd.length;
        byte user_mas_pwd_b[] = new byte[16];
        for( int i = 0; i < size; i++ )
        {
            // Each char must fit in one byte before the narrowing cast.
            Errors._assert( user_mas_pwd[i] < '\u0100' );
            user_mas_pwd_b[i] = (byte)user_mas_pwd[i];
        }

        user_mas_pwd_b[size] = 0;
        NTSConfig.encode_pw( user_mas_pwd_b );
        if( !NTSConfig.eq( user_mas_pwd_b, 0, devinfo.pw_master, 0, 16 ) )
        {
            ErrorDialog.show( Localizer.localize( "@STR_NCA_Password_Error" ), Localizer.localize( "@STR_NCA_Wrong_master_password" ), null, MainFrame.getInstance() );
            return ;
        }
        try
        {
            if( !NTSConfig.sendResetToDefaults( devinfo ) )
            {
                ErrorDialog.show( Localizer.localize( "@STR_NCA_Not_Acknowledged" ), Localizer.localize( "@STR_NCA_The_device_did_not_acknowledge_the_sent_configuration_data" ), null, MainFrame.getInstance() );
                return ;
            }
            // The list is cleared only after the device has acknowledged; a refused reset returns
            // before this point and leaves the list as it was.
            lmodel.removeAllElements();
            // The previous cursor is saved so the finally block can restore it even when the
            // search throws.
            Cursor cursor = jdialog.getCursor();
            try
            {
                jdialog.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                for( Iterator iter = NTSConfig.searchDevices().iterator(); iter.hasNext(); )
                    lmodel.addElement( iter.next() );

                // size is reused here to hold the number of devices found.
                size = lmodel.getSize();
                if( size > 0 )
                {
                    // Selecting index 0 first keeps a selection when the reset device is not
                    // found. The loop then moves the selection to the first entry equal to
                    // devinfo; with devinfo at position 2, the selection ends at index 2.
                    jlist.setSelectedIndex( 0 );
                    for( int i = 0; i < size; i++ )
                    {
                        NTSConfig.DeviceInfo t = (NTSConfig.DeviceInfo)lmodel.get( i );
                        if( devinfo.equals( t ) )
                        {
                            jlist.setSelectedIndex( i );
                            break;
                        }
                    }

                }
            }
            finally
            {
                jdialog.setCursor( cursor );
            }
        }
        catch( Exception exc )
        {
            // Exceptions from the reset or from the search end up in the unexpected-error dialog.
            ErrorDialog.showUnexpectedError( exc );
        }
    }
}
