/*
 * Paints its children normally, then draws two lines in ViewDriver.COLOR_FRAME: a vertical one at
 * x=200 down to y=420 and a horizontal one at y=420 across to x=749.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.ViewDriver;

import java.awt.Graphics;

import javax.swing.JPanel;

class NTSConfigContentPanel
    extends JPanel
{
    final NTSConfigDialogSetup parent;


    NTSConfigContentPanel( NTSConfigDialogSetup outer )
    {
        super();
        parent = outer;
    }

    public void paint( Graphics g )
    {
        // Children are painted first so the lines end up on top of them.
        super.paint( g );
        g.setColor( ViewDriver.COLOR_FRAME );
        g.drawLine( 200, 0, 200, 420 );
        g.drawLine( 0, 420, 749, 420 );
    }
}
