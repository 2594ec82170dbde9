package at.ixtenia.hmc.controls;

import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

public class JHMCToolbarButton extends JButton
{
  //
  // constants
  //

  public static final int STATE_DISABLED = 0;
  public static final int STATE_ENABLED = 1;
  public static final int STATE_ACTIVE = 3;

	public static final Color COLOR_TRANSPARENT = new Color(0,0,0,0); // Alpha = 0
	
  private final static Image
          IMAGE_BORDER_NONE = null;
          
  private final static Image
    IMAGE_BORDER_SIMPLE = ImageLoader.loadImageFromResource("pics/toolbar/border_simple.png"),
    IMAGE_BORDER_BRIGHT = ImageLoader.loadImageFromResource("pics/toolbar/border_bright.png"),
    IMAGE_BORDER_SHADOW = IMAGE_BORDER_BRIGHT,
    IMAGE_BORDER_TOGGLED = ImageLoader.loadImageFromResource("pics/toolbar/border_toggled.png");


  //
  // members
  //
  
  private final String m_tooltip_text;
  
  private final Image m_iconImage;
  private final Image m_iconImageDisabled;

  private final boolean m_toggle; // whether or not this is a toggler button
  private boolean m_toggleState = false; // if this is a toggler button, what is it's state (active/inactive)
  
  private Image m_iconBorder = IMAGE_BORDER_SIMPLE; 
  private Image m_iconBorderToggled = IMAGE_BORDER_TOGGLED;
  
  private int m_state = STATE_ENABLED;
  
  private boolean
    mouseOver = false,
    mouseDown = false;


  //
  // constructor
  //

  public JHMCToolbarButton(String i_tooltip_text, Image i_iconImage)
  {
    this(i_tooltip_text, i_iconImage, false); // default = non-toggler button
  }

  public JHMCToolbarButton(String i_tooltip_text, Image i_iconImage, boolean i_toggle)
  {
    this.m_tooltip_text = i_tooltip_text;
    
    // create images + disabled version
    m_iconImage = i_iconImage; 
    m_iconImageDisabled = createDisabledIconImage(i_iconImage);
    
    // set toggler
    m_toggle = i_toggle;
    
    // button settings
    final Dimension btnSize = new Dimension(20, 20);
    
    setPreferredSize(btnSize);
    // setSize as well as setPreferredSize, so the 20x20 size holds even where no layout manager
    // sizes the button.
    setSize(btnSize);
    setBorder(null);
    
    setOpaque(false);
    // With setOpaque(false) and an alpha-0 background, only the border and icon images drawn in
    // paint show.
    setBackground(COLOR_TRANSPARENT); // fully transparent background
    
    // tooltip text
    if(i_tooltip_text != null)
      i_tooltip_text = i_tooltip_text.trim();
    // The tooltip is set only when trimmed text is left; null, empty or blank text gives no
    // tooltip.
    if(i_tooltip_text != null && i_tooltip_text.length() > 0)
      setToolTipText(i_tooltip_text);
    
    // buttons behaves like a hyperlink
    // -> react on mouse press/release/enter/exit by switching the border image while enabled
    addMouseListener(new MouseAdapter() 
    { 
      @Override
      public void mousePressed(MouseEvent evt)
      {
        // The mouseDown and mouseOver flags guard against repeated events, so each transition
        // changes the border once.
        if(!mouseDown)
        {
          mouseDown = true;
          // Border images follow mouse state only while STATE_ENABLED; setState recomputes them
          // from the same flags on entering a state.
          if(m_state == STATE_ENABLED) m_iconBorder = IMAGE_BORDER_BRIGHT;            
        }
      }

      @Override
      public void mouseReleased(MouseEvent evt)
      {
        if(mouseDown)
        {
          mouseDown = false;
          if(m_state == STATE_ENABLED) 
            m_iconBorder = mouseOver ? IMAGE_BORDER_SHADOW : IMAGE_BORDER_SIMPLE; // switch to SHADOW when OVER, SIMPLE when not
        }
      }

      @Override
      public void mouseEntered(MouseEvent evt) 
      { 
        if(!mouseOver)
        {
          mouseOver = true;
          // While the button is held, the pressed border wins over hover changes.
          if(!mouseDown && m_state == STATE_ENABLED) 
            m_iconBorder = IMAGE_BORDER_SHADOW;
        }
      }
      
      @Override
      public void mouseExited(MouseEvent evt)  
      { 
        if(mouseOver)
        {
          mouseOver = false;
          if(!mouseDown && m_state == STATE_ENABLED) 
            m_iconBorder = IMAGE_BORDER_SIMPLE;
        }
      }
    });
    
    // Only toggle buttons flip m_toggleState on each action; for others it stays false unless
    // setToggled is called.
    if(m_toggle)
      addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent evt) {
          m_toggleState = !m_toggleState;
          repaint();
        } });
  }

  
  //
  // methods
  //
  
  public void setState(int i_state)
  {
    // handle new state
    if(m_state != i_state)
    {
      // set new border
      switch(i_state)
      {
        // Unknown state values keep the current border but are still stored in m_state.
        default: break;
        
        case STATE_DISABLED:
          m_iconBorder = IMAGE_BORDER_SIMPLE;
          break;
        
        case STATE_ENABLED:
          // use hyperlink-style to get border, switch to accordingly
          m_iconBorder = mouseDown ? IMAGE_BORDER_BRIGHT : (mouseOver ? IMAGE_BORDER_SHADOW : IMAGE_BORDER_SIMPLE);
          break;
          
        case STATE_ACTIVE:
          // An active button shows BRIGHT and inverts to SIMPLE while pressed.
          m_iconBorder = mouseDown ? IMAGE_BORDER_SIMPLE : IMAGE_BORDER_BRIGHT; // invert BRIGHT -> SIMPLE when mouse is DOWN
          break;
      }
        
      // disabled state - set true, unset false
      if(i_state == STATE_DISABLED)
        setEnabled(false);
      else if(m_state == STATE_DISABLED)
        setEnabled(true);
      
      m_state = i_state;
    }
    
    // Repaints even when the state is unchanged.
    repaint();
  }

  
  //
  // JComponent
  //
  
  @Override
  public void paint(Graphics g)
  {
    // The toggled border replaces the state border whenever m_toggleState is true, whatever
    // m_state is.
    if(m_toggleState || m_iconBorder != null)
          g.drawImage(m_toggleState ? m_iconBorderToggled : m_iconBorder, 0, 0, null);
      
          // The icon is drawn after the border so it sits on top; both are drawn at 0,0 unscaled.
          if(m_state != STATE_DISABLED)
            g.drawImage(m_iconImage, 0, 0, null);
          else
            g.drawImage(m_iconImageDisabled, 0, 0, null);
          
  }

static final private Color STRONG = new Color(238, 238, 238, 255);
static final private Color SOFT = new Color(238, 238, 238, 192);

  //
  // private methods
  //
  private static Image createDisabledIconImage(Image img_orig)
  {
    // create a new image
    Image img = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
    
    // get the "graphics"
    Graphics g = img.getGraphics();

    // fill
    g.setColor(STRONG);
    g.fillRect(0, 0, 20, 20);
    
    // draw original image over that rect
    g.drawImage(img_orig, 0, 0, null);

    // soften that very image with a color FILL again    
    g.setColor(SOFT);
    // The second fill with alpha 192 blends the icon toward the light grey, so it looks faded.
    g.fillRect(0, 0, 20, 20);
    
    // return
    return img;
  }

	public final boolean isToggled()
	{
		return m_toggleState;
	}

	public final void setToggled(boolean i_toogleState)
	{
		// Sets the state directly without firing an action, so no listener sees the change.
		m_toggleState = i_toogleState;
		repaint();
	}

}
