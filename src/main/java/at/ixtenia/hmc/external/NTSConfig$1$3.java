package at.ixtenia.hmc.external;

import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

class NTSConfig$1$3
    implements Runnable
{
    final NTSConfig$1 this$1;
    private final JComboBox jcomboConfType;
    private final List ipCtls;
    private final JCheckBox jcheckBonding;

    NTSConfig$1$3( NTSConfig$1 outer, JComboBox confTypeBox, List ipControls, JCheckBox bondingBox )
    {
        this$1 = outer;
        jcomboConfType = confTypeBox;
        ipCtls = ipControls;
        jcheckBonding = bondingBox;
    }

    public void run()
    {
        boolean vis = jcomboConfType.getSelectedIndex() == 0;
        JComponent comp;
        for( Iterator<JComponent> iter = ipCtls.iterator(); iter.hasNext(); )
        {
            comp = iter.next();
            comp.setEnabled( vis );
            if( !jcheckBonding.isVisible() )
                comp.setVisible( vis );
        }

    }
}
