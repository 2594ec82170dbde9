/*
 * Enables the IP-related controls only while the configuration-type combo has index 0 selected.
 * When the bonding check box is hidden, the same flag also drives visibility, so the controls
 * disappear instead of only greying out. While the check box is visible, their visibility is left
 * unchanged.
 */
package at.ixtenia.hmc.external;

import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

class NTSConfigIPControlsUpdate
    implements Runnable
{
    final NTSConfigDialogSetup parent;
    private final JComboBox jcomboConfType;
    private final List ipCtls;
    private final JCheckBox jcheckBonding;

    NTSConfigIPControlsUpdate( NTSConfigDialogSetup outer, JComboBox confTypeBox, List ipControls, JCheckBox bondingBox )
    {
        parent = outer;
        jcomboConfType = confTypeBox;
        ipCtls = ipControls;
        jcheckBonding = bondingBox;
    }

    public void run()
    {
        // Index 0 is the only choice that enables the controls; index 1, for example, disables all
        // of them.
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
