/*
 * Replaces the list contents with the result of a fresh NTSConfig.searchDevices call and shows a
 * wait cursor on the dialog during the search. The previous cursor is restored in a finally block,
 * even if the search throws. When any device is found the first one is selected; an empty result
 * leaves no selection.
 */
package at.ixtenia.hmc.external;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;

class NTSConfigRescanAction
    implements ActionListener
{
    final NTSConfigDialogSetup parent;
    private final DefaultListModel lmodel;
    private final JDialog jdialog;
    private final JList jlist;

    NTSConfigRescanAction( NTSConfigDialogSetup outer, DefaultListModel model, JDialog dialog, JList list )
    {
        parent = outer;
        lmodel = model;
        jdialog = dialog;
        jlist = list;
    }

    public void actionPerformed( ActionEvent evt )
    {
        // The list is cleared before the search, so a search that throws leaves it empty.
        lmodel.removeAllElements();
        Cursor cursor = jdialog.getCursor();
        try
        {
            jdialog.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            for( Iterator iter = NTSConfig.searchDevices().iterator(); iter.hasNext(); )
                lmodel.addElement( iter.next() );

            if( lmodel.getSize() > 0 )
                jlist.setSelectedIndex( 0 );
        }
        finally
        {
            jdialog.setCursor( cursor );
        }
    }
}
