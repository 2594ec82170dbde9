/*
 * Draws a flat, rounded 20-pixel-high button that shows either a text or a centred image, and
 * whose look depends on a state value plus hover and press flags. Mouse listeners update the flags
 * and choose the border image. Focus listeners switch between the enabled and active states.
 * setState and the overridden setEnabled keep m_state and Swing's enabled flag in step. paint
 * first fills the body to match the state and flags, then draws the two rounded ends from the
 * border image, and finally draws either the image or the normal JButton painting on top.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;



public class JHMCButton extends JButton
{


    /**
     * State values read by setState and paint; an int matching none of them is stored by setState
     * without changing foreground or border, and paint then fills no body for it.
     */
    public static final int STATE_DISABLED = 0;
    public static final int STATE_ENABLED  = 1;
    public static final int STATE_ACTIVE   = 3;


    /**
     * COLOR_STRONG and COLOR_BUTTON hold the same RGB (215,224,231 equals 0xd7,0xe0,0xe7), so the
     * hover and pressed fills differ only by the extra dark line that paintBorderStrong draws.
     */
    public static final Color
        COLOR_STRONG  = new Color (215, 224, 231)
    ,   COLOR_BUTTON  = new Color (0xd7, 0xe0, 0xe7)
    ,   COLOR_B2B2B2  = new Color (0xB2, 0xB2, 0xB2)

    ,   COLOR_TRANSPARENT = new Color (0, 0, 0, 0)
    ;
    


    private static final Font FONT = Fonts.FONT;

    /**
     * IMAGE_BORDER_SHADOW refers to the same image as IMAGE_BORDER_BRIGHT, so choosing between
     * those two changes nothing on screen; a null border image makes paint skip the rounded ends.
     */
    private static final Image IMAGE_BORDER_NONE  = null;
    private static final Image IMAGE_BORDER_SIMPLE  = ImageLoader
       .loadImageFromResource ("pics/toolbar/border_simple.png");
    private static final Image IMAGE_BORDER_BRIGHT  = ImageLoader
       .loadImageFromResource ("pics/toolbar/border_shadow.png");
    private static final Image IMAGE_BORDER_SHADOW  = IMAGE_BORDER_BRIGHT;

    /**
     * Image the rounded ends are cut from; the listeners and setState replace it, and paint reads
     * it.
     */
    private Image m_iconBorder   = IMAGE_BORDER_SIMPLE;

    /**
     * Starts as ENABLED, so the setState(STATE_ENABLED) call at the end of each constructor finds
     * no change and only repaints.
     */
    private int m_state = STATE_ENABLED;
    /**
     * Written by the mouse listeners and read by setState and paint; the listeners' guards ignore
     * a repeated enter or press that arrives without the matching exit or release.
     */
    private boolean mouseOver = false, mouseDown = false;



    /**
     * Null for text buttons, which is how paint decides between drawing the image and calling the
     * JButton painting.
     */
    private final Image m_image;
    /**
     * Top-left corner for drawing the image centred; for example a 40-pixel-wide button with a
     * 16-pixel image gives (40-16)/2 = 12.
     */
    private int m_image_x,  m_image_y;



    public JHMCButton (String i_text)
    {
        m_image = null;
        setFont           (FONT);
        // No border, not opaque, a transparent background and no content-area fill leave the body
        // entirely to this class's paint helpers.
        setBorder         (null);
        setOpaque         (false);
        setBackground     (COLOR_TRANSPARENT);
        setContentAreaFilled(false);
        setText           (i_text);
        // The width adds 20 pixels to the text width to make room for the two 10-pixel ends; the
        // height of 20 matches the strips that paint and its helpers draw. The size is copied into
        // the preferred size so layouts keep it.
        setSize           (getPreferredSize().width + 20, 20);
        setPreferredSize  (getSize());
        addMouseListener  (new MouseAdapter()
        {
            public void mousePressed (MouseEvent event)
            {
                if (! mouseDown)
                {
                    mouseDown = true;

                    // A press leaves both enabled and active buttons with the simple border until
                    // release.
                    if      (m_state == STATE_ENABLED)
                        m_iconBorder = IMAGE_BORDER_SIMPLE;
                    else if (m_state == STATE_ACTIVE)
                        m_iconBorder = IMAGE_BORDER_SIMPLE;

                    repaint();
                }
            }
            public void mouseReleased (MouseEvent event)
            {
                if (mouseDown)
                {
                    mouseDown = false;

                    // Releasing over an enabled button gives the hover border and releasing
                    // outside gives the plain one; an active button returns to the bright border.
                    if      (m_state == STATE_ENABLED)
                        m_iconBorder = (mouseOver) 
                            ? IMAGE_BORDER_SHADOW : IMAGE_BORDER_SIMPLE;
                    else if (m_state == STATE_ACTIVE)
                        m_iconBorder = IMAGE_BORDER_BRIGHT;

                    repaint();
                }
            }
            public void mouseEntered(MouseEvent event)
            {
                if (! mouseOver)
                {
                    mouseOver = true;

                    // While the button is pressed, entering or leaving does not change the border,
                    // so the pressed look stays while the pointer is dragged in and out.
                    if (! mouseDown && m_state == STATE_ENABLED)
                        m_iconBorder = IMAGE_BORDER_SHADOW;

                    repaint();
                }
            }
            public void mouseExited (MouseEvent event)
            {
                if (mouseOver)
                {
                    mouseOver = false;

                    if (! mouseDown && m_state == STATE_ENABLED)
                        m_iconBorder = IMAGE_BORDER_SIMPLE;

                    repaint();
                }
            }
        });
        // The state already equals STATE_ENABLED here, so this call sets no foreground and only
        // repaints.
        setState          (STATE_ENABLED);
        addFocusListener  (new FocusListener()
        {
            public void focusLost     (FocusEvent e)
            {
                // Focus changes the state only while the button is enabled, so a disabled button
                // does not become active when it receives focus.
                if (isEnabled())
                {
                    setState (STATE_ENABLED);
                }
            }
            public void focusGained   (FocusEvent e)
            {
                if (isEnabled())
                {
                    setState (STATE_ACTIVE);
                }
            }
        });
    }



    /**
     * i_image must not be null, since its width and height are read straight away.
     */
    public JHMCButton (Image i_image, String i_tooltipText)
    {
        m_image = i_image;
        // A new component still has a width and height of 0 at this point, so the first offsets
        // come out negative; the resize listener below recomputes them when the size changes.
        m_image_x = (getWidth() - m_image.getWidth (null)) / 2;
        m_image_y = (getHeight()- m_image.getHeight(null)) / 2;

        // keep the image centered when the button is resized
        addComponentListener (new ComponentAdapter()
        {
            public void componentResized (ComponentEvent evt)
            {
                m_image_x = (getWidth() - m_image.getWidth (null)) / 2;
                m_image_y = (getHeight() - m_image.getHeight(null)) / 2;
            }
        });
        setFont           (FONT);
        setBorder         (null);
        setOpaque         (false);
        setBackground     (COLOR_TRANSPARENT);
        setContentAreaFilled(false);
        // A null or empty tooltip text leaves the button without a tooltip.
        if (i_tooltipText != null && i_tooltipText.length() > 0)
            setToolTipText(i_tooltipText);
        // The button takes the image's own size; a 20x20 image therefore gets offsets of (20-20)/2
        // = 0 once they are recomputed.
        setSize           (m_image.getWidth (null), m_image.getHeight (null));
        setPreferredSize  (getSize());
        // These handlers make the same transitions as in the text constructor, except that
        // pressing an enabled button picks the bright border; none of them calls repaint.
        addMouseListener  (new MouseAdapter()
        {
            public void mousePressed (MouseEvent event)
            {
                if (! mouseDown)
                {
                    mouseDown = true;

                    if      (m_state == STATE_ENABLED)
                        m_iconBorder = IMAGE_BORDER_BRIGHT;
                    else if (m_state == STATE_ACTIVE)
                        m_iconBorder = IMAGE_BORDER_SIMPLE;
                }
            }
            public void mouseReleased (MouseEvent event)
            {
                if (mouseDown)
                {
                    mouseDown = false;

                    if      (m_state == STATE_ENABLED)
                        m_iconBorder = (mouseOver) 
                            ? IMAGE_BORDER_SHADOW : IMAGE_BORDER_SIMPLE;
                    else if (m_state == STATE_ACTIVE)
                        m_iconBorder = IMAGE_BORDER_BRIGHT;
                }
            }
            public void mouseEntered(MouseEvent event)
            {
                if (! mouseOver)
                {
                    mouseOver = true;

                    if (! mouseDown && m_state == STATE_ENABLED)
                        m_iconBorder = IMAGE_BORDER_SHADOW;
                }
            }
            public void mouseExited (MouseEvent event)
            {
                if (mouseOver)
                {
                    mouseOver = false;

                    if (! mouseDown && m_state == STATE_ENABLED)
                        m_iconBorder = IMAGE_BORDER_SIMPLE;
                }
            }
        });
        setState          (STATE_ENABLED);
        // As in the text constructor, focus makes the button active and losing it returns it to
        // enabled.
        addFocusListener  (new FocusListener()
        {
            public void focusLost     (FocusEvent e)
            {
                if (isEnabled())
                {
                    setState (STATE_ENABLED);
                }
            }
            public void focusGained   (FocusEvent e)
            {
                if (isEnabled())
                {
                    setState (STATE_ACTIVE);
                }
            }
        });
    }



    /**
     * Acts only when the state changes. It picks the foreground and border from the current press
     * and hover flags, stores the state, and then brings Swing's enabled flag in line. repaint
     * runs even when the state is unchanged.
     */
    public void setState (int i_state)
    {
        if (m_state != i_state)
        {
            switch (i_state)
            {
                case STATE_DISABLED:
                    m_iconBorder = IMAGE_BORDER_SIMPLE;
                    setForeground (JHMCTabbedPane.COLOR_767676);
                    break;
                case STATE_ENABLED:
                    // For example, switching to enabled while pressed gives black text and the
                    // bright border, whereas switching to active while pressed gives dark grey
                    // text and the simple border.
                    setForeground (mouseDown ? Color.black : JHMCTabbedPane.COLOR_333333);
                    m_iconBorder = (mouseDown) ? IMAGE_BORDER_BRIGHT
                                               : ((mouseOver) ? IMAGE_BORDER_SHADOW
                                                              : IMAGE_BORDER_SIMPLE);
                    break;
                case STATE_ACTIVE:
                    setForeground (mouseDown ? JHMCTabbedPane.COLOR_333333 : Color.black);
                    m_iconBorder = (mouseDown) ? IMAGE_BORDER_SIMPLE : IMAGE_BORDER_BRIGHT;
                    break;
            }
            m_state = i_state;

            if (m_state == STATE_DISABLED)
            {
                if (isEnabled())
                {
                    // Calls super.setEnabled rather than the override, which would call setState
                    // again.
                    super.setEnabled (false);
                }
            }
            else
            {
                if (! isEnabled())
                {
                    super.setEnabled (true);
                }
            }
        }
        repaint();
    }



    public void paint (Graphics g)
    {
        final int w = getWidth();

        switch (m_state)
        {
            case STATE_DISABLED:
                paintBorderPale   (g);
                break;
            case STATE_ENABLED:
                // For an enabled button: pressed and inside gives the pressed fill, hovering
                // without a press gives the strong fill, and a press dragged outside falls back to
                // the standard fill.
                if      (mouseDown)
                {
                    if (mouseOver) paintBorderDown (g);
                    else           paintBorderStandard (g);
                }
                else
                {
                    if (mouseOver) paintBorderStrong (g);
                    else           paintBorderStandard (g);
                }
                break;
            case STATE_ACTIVE:
                if (mouseDown) paintBorderDown (g);
                else           paintBorderStrong (g);
                break;
        }

        // left and right halves of the border image form the rounded ends
        if (m_iconBorder != null)
        {
            // The border image is read as 20x20, with its left 10 columns copied to x 0–10 and its
            // right 10 columns to the right end; for w = 80 the right strip covers x 70–79.
            g.drawImage (m_iconBorder, 0,     0, 10, 20, 0,  0, 10, 20, null);
            g.drawImage (m_iconBorder,  w - 10, 0, w-1, 20, 10, 0, 20, 20, null);
        }
        // Image buttons skip super.paint and so get no text or focus painting; text buttons get
        // the JButton painting over the custom body, which shows through because content-area fill
        // is off.
        if (m_image != null)
            g.drawImage (m_image, m_image_x, m_image_y, null);
        else
            super.paint (g);
    }



    /**
     * Two white rectangles make the body: the middle one spans all 20 rows between x 10 and w-10,
     * and the full-width one spans rows 1–18, leaving the end corners clear for the rounded border
     * image. Grey lines then mark the top and bottom edges.
     */
    private void paintBorderStandard (Graphics g)
    {
        final int w = getWidth();

        g.setColor (Color.white);
        g.fillRect           (10, 0, w - 20, 20);
        g.fillRect           (0, 1, w, 18);

        g.setColor (COLOR_B2B2B2);
        g.drawLine (10, 0, w - 10, 0);
        g.drawLine (10, 19, w - 10, 19);
    }




    /**
     * Same shape as the standard body, filled with COLOR_BUTTON for the pressed look.
     */
    private void paintBorderDown (Graphics g)
    {
        final int w = getWidth();

        g.setColor           (COLOR_BUTTON);
        g.fillRect           (10, 0, w - 20, 20);
        g.fillRect           (0, 1, w, 18);

        g.setColor           (COLOR_B2B2B2);
        g.drawLine           (10, 0, w - 10, 0);
        g.drawLine           (10, 19, w - 10, 19);
    }




    /**
     * Same fill colour as the pressed body, plus a darker line on row 18 just above the bottom
     * edge.
     */
    private void paintBorderStrong (Graphics g)
    {
        int w = getWidth();


        g.setColor (COLOR_STRONG);
        g.fillRect           (10, 0, w - 20, 20);
        g.fillRect           (0, 1, w, 18);
        g.setColor (COLOR_B2B2B2);
        g.drawLine           (10, 0, w - 10, 0);
        g.drawLine           (10, 19, w - 10, 19);
        g.setColor (JHMCTabbedPane.COLOR_767676);
        g.drawLine           (10, 18, w - 10, 18);
    }



    /**
     * The disabled look has no fill, only the grey top and bottom lines, so the parent shows
     * through.
     */
    private void paintBorderPale (Graphics g)
    {
        int w = getWidth();

        g.setColor (COLOR_B2B2B2);
        g.drawLine (10, 0, w - 10, 0);
        g.drawLine (10, 19, w - 10, 19);
    }



    private static final Color STRONG = new Color (0xee, 0xee, 0xee, 0xff);
    private static final Color SOFT   = new Color (0xee, 0xee, 0xee, 0xc0);




    /**
     * Clamps the width to at least 60 and fixes the height at 20, so 45 becomes 60 and 100 stays
     * 100; the preferred size is left as it was.
     */
    public void setSize_min60 (int width)
    {
        setSize ((width < 60) ? 60 : width, 20);
    }



    /**
     * Keeps m_state consistent with the enabled flag. Enabling a disabled button moves it to
     * ENABLED even if it has focus, and disabling moves it to DISABLED from any state.
     * super.setEnabled has already run, so setState finds the flag matching and does not set it
     * again.
     */
    public void setEnabled (boolean enabled)
    {
        super.setEnabled (enabled);

        if (enabled)
        {
            if (m_state == STATE_DISABLED)
                setState (STATE_ENABLED);
        }
        else
            if (m_state != STATE_DISABLED)
                setState (STATE_DISABLED);
    }


}
