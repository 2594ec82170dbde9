/*
 * Shows a status bar with a text label on the left and a 20x20 clock animation near the right
 * edge. setText and move repaint synchronously with paintImmediately. move advances an index over
 * 18 frames and, on its first call, starts a zero-delay Timer; when that timer fires it discards
 * itself and sets the index back to -1. paintComponent draws the first frame under a pale overlay
 * while the index is -1, and otherwise draws the frame for the current index.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;



public class JHMCStatusBar
extends JPanel
{

    private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
    private static final Color COLOR_AREA  = JHMCTabbedPane.COLOR_AREA;
    private static final Color COLOR_SOFTEN = new Color (0xf4, 0xf4, 0xf4, 0xc0);

    private static final Font FONT = Fonts.FONT;

    private final JLabel m_jlabel;

    public JHMCStatusBar()
    {
        setPreferredSize (new Dimension (26, 26));
        // With no layout manager the label is placed by hand; the resize listener keeps its width
        // at w-40, which leaves room for the clock drawn at x = w-40.
        setLayout (null);

        m_jlabel = new JLabel();
        m_jlabel.setLocation (10, 4);
        m_jlabel.setSize (60, 16);
        m_jlabel.setFont (FONT);
        add (m_jlabel);
        
        Image img_still = ImageLoader.loadImageFromResource ("pics/clock/bild6.gif");

        // Frames 0–5 repeat the still image, frames 6–11 load bild7 to bild12, and frames 12–17
        // load bild1 to bild6 (for example, i = 12 gives 12-11 = 1).
        for (int i = 0; i < 6; i++)
            m_images [i] = img_still;
        for (int i = 6; i < 12; i++)
            m_images [i] = ImageLoader.loadImageFromResource
                ("pics/clock/bild" + Integer.toString (i + 1) + ".gif");
        for (int i = 12; i < 18; i++)
            m_images [i] = ImageLoader.loadImageFromResource
                ("pics/clock/bild" + Integer.toString (i - 11) + ".gif");

        addComponentListener (new ComponentAdapter()
        {
            public void componentResized (ComponentEvent event)
            {
                m_jlabel.setSize (JHMCStatusBar.this.getWidth() - 40, 16);
            }
        });
    }

    public void setText (String i_text)
    {
        m_jlabel.setText (i_text);
        // Paints at once instead of queueing a repaint.
        paintImmediately (0, 0, getWidth(), getHeight());
    }

    private final Image [] m_images = new Image [18];
    /**
     * -1 means idle, which paintComponent draws as the dimmed first frame.
     */
    private int m_idx = -1;
    private Timer m_timer = null;

    public void move()
    {
        // each of the 18 images is shown for six steps
        m_idx ++;
        // 18 frames times 6 steps gives 108, so 107 wraps to 0; an index of 13 shows frame 13/6 =
        // 2.
        m_idx %= 108;
        paintImmediately (0, 0, getWidth(), getHeight());
        
        // Only one reset timer exists at a time; it stops itself and clears the field, so the next
        // move after it fires creates a new one.
        if (m_timer == null)
        {
            m_timer = new Timer (0, new ActionListener()
            {
                public void actionPerformed (ActionEvent event)
                {
                    if (m_timer != null)
                    {
                        m_timer.stop();
                        m_timer = null;
                    }
                    m_idx = -1;
                    paintImmediately (0, 0, getWidth(), getHeight());
                }
            });
            m_timer.start();
        }
    }

    public void paintComponent (Graphics g)
    {
        final int w = getWidth();
        final int h = getHeight();

        g.setColor (COLOR_AREA);
        g.fillRect (0, 0, w, h);
        g.setColor (COLOR_FRAME);
        g.drawLine (0, 0, w-1, 0);

        // The clock box at (w-40, 4) is cleared first so that no earlier frame shows through a
        // frame's transparent parts.
        final int x = w - 40;
        final int y = 4;

        g.setColor (COLOR_AREA);
        g.fillRect (x, y, 20, 20);

        // When idle, the first frame is drawn and dimmed by the translucent COLOR_SOFTEN overlay
        // (alpha 0xc0).
        if (m_idx < 0)
        {
            g.drawImage (m_images [0], x, y, null);
            g.setColor (COLOR_SOFTEN);
            g.fillRect (x, y, 20, 20);
        } 
        else
        {
            g.drawImage (m_images [m_idx / 6], x, y, null);
        }
    }

}
