package at.ixtenia.hmc.external;

import at.ixtenia.hmc.ViewDriver;

import java.awt.Graphics;

import javax.swing.JPanel;

class NTSConfig$1$1
    extends JPanel
{
    final NTSConfig$1 this$1;


    NTSConfig$1$1( NTSConfig$1 outer )
    {
        super();
        this$1 = outer;
    }

    public void paint( Graphics g )
    {
        super.paint( g );
        g.setColor( ViewDriver.COLOR_FRAME );
        g.drawLine( 200, 0, 200, 420 );
        g.drawLine( 0, 420, 749, 420 );
    }
}
