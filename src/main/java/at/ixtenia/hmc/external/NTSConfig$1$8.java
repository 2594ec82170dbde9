package at.ixtenia.hmc.external;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class NTSConfig$1$8
    implements ActionListener
{
    final NTSConfig$1 this$1;
    private final JDialog jdialog;

    NTSConfig$1$8( NTSConfig$1 outer, JDialog dialog )
    {
        this$1 = outer;
        jdialog = dialog;
    }

    public void actionPerformed( ActionEvent evt )
    {
        jdialog.setVisible( false );
        jdialog.dispose();
    }
}
