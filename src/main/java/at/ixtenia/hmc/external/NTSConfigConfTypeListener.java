/*
 * Forwards every item-state change to a Runnable given at construction, so the control that fires
 * the event does not need to know what gets updated.
 */
package at.ixtenia.hmc.external;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class NTSConfigConfTypeListener
    implements ItemListener
{
    final NTSConfigDialogSetup parent;
    private final Runnable runnableIPctls;

    NTSConfigConfTypeListener( NTSConfigDialogSetup outer, Runnable runnable )
    {
        parent = outer;
        runnableIPctls = runnable;
    }

    public void itemStateChanged( ItemEvent evt )
    {
        runnableIPctls.run();
    }
}
