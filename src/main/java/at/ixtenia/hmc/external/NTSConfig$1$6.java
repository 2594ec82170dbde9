package at.ixtenia.hmc.external;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class NTSConfig$1$6
    implements ListSelectionListener
{
    final NTSConfig$1 this$1;
    private final Runnable runnableSetControls;

    NTSConfig$1$6( NTSConfig$1 outer, Runnable runnable )
    {
        this$1 = outer;
        runnableSetControls = runnable;
    }

    public void valueChanged( ListSelectionEvent evt )
    {
        runnableSetControls.run();
    }
}
