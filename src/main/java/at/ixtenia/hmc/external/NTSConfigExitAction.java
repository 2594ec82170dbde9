/*
 * Closes the dialog passed in at construction: it is hidden first, then disposed, which releases
 * its native window resources.
 */
package at.ixtenia.hmc.external;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class NTSConfigExitAction
    implements ActionListener
{
    final NTSConfigDialogSetup parent;
    private final JDialog jdialog;

    NTSConfigExitAction( NTSConfigDialogSetup outer, JDialog dialog )
    {
        parent = outer;
        jdialog = dialog;
    }

    public void actionPerformed( ActionEvent evt )
    {
        jdialog.setVisible( false );
        jdialog.dispose();
    }
}
