/*
 * Runs a Runnable given at construction on every list selection change, including intermediate
 * adjusting events.
 */
package at.ixtenia.hmc.external;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class NTSConfigSelectionListener
    implements ListSelectionListener
{
    final NTSConfigDialogSetup parent;
    private final Runnable runnableSetControls;

    NTSConfigSelectionListener( NTSConfigDialogSetup outer, Runnable runnable )
    {
        parent = outer;
        runnableSetControls = runnable;
    }

    public void valueChanged( ListSelectionEvent evt )
    {
        runnableSetControls.run();
    }
}
