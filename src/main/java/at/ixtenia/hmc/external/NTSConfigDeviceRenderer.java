/*
 * Renders each list cell with one shared LCRComponent. Its state is set from the cell's DeviceInfo
 * and selection flag, and the same instance is returned for every cell.
 */
package at.ixtenia.hmc.external;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

class NTSConfigDeviceRenderer
    implements ListCellRenderer
{
    final NTSConfigDialogSetup parent;
    private final NTSConfig.LCRComponent lcrComp;

    NTSConfigDeviceRenderer( NTSConfigDialogSetup outer, NTSConfig.LCRComponent component )
    {
        parent = outer;
        lcrComp = component;
    }

    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        // The cast requires every list value to be a NTSConfig.DeviceInfo.
        lcrComp.setState( (NTSConfig.DeviceInfo)value, isSelected );
        return lcrComp;
    }
}
