package at.ixtenia.hmc.external;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class NTSConfig$1$4
    implements ItemListener
{
    final NTSConfig$1 this$1;
    private final Runnable runnableIPctls;

    NTSConfig$1$4( NTSConfig$1 outer, Runnable runnable )
    {
        this$1 = outer;
        runnableIPctls = runnable;
    }

    public void itemStateChanged( ItemEvent evt )
    {
        runnableIPctls.run();
    }
}
