package at.ixtenia.hmc.external;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

class NTSConfig$1$12
    implements ListCellRenderer
{
    final NTSConfig$1 this$1;
    private final NTSConfig.LCRComponent lcrComp;

    NTSConfig$1$12( NTSConfig$1 outer, NTSConfig.LCRComponent component )
    {
        this$1 = outer;
        lcrComp = component;
    }

    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        lcrComp.setState( (NTSConfig.DeviceInfo)value, isSelected );
        return lcrComp;
    }
}
