/*
 * Draws a framed panel whose top-left edge carries a title tab sized to the bold title text, above
 * a white inner panel that takes the components callers add. Once construction is done, add,
 * setLayout and setBackground are forwarded to the inner panel. The title label and the inner
 * panel are added to the outer panel during construction. getClientSize reports the inner panel's
 * size.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Framed panel with a title tab; added components go into an inner white panel.
 */
public class SubPanel  extends JPanel {

	
  private final static Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;
  private final static Font FONT = Fonts.FONT;
  private final static Font FONT_BOLD = Fonts.FONT_BOLD;
  private final static Color COLOR_666666 = new Color(102, 102, 102);
  private final static Color COLOR_262626 = new Color(38, 38, 38); 
  private final static Color COLOR_999999 = new Color(153, 153, 153); 
  private final static Color COLOR_333333 = new Color(51, 51, 51); 
  
  private static final Image IMAGE_CORNER = ImageLoader.loadImageFromResource("pics/buttons/top_left_corner.png");
  
	private final AIPanel m_jpanelControls;
	private final String m_text;

	private static final int TEXT_X_OFFSET = 12;
	private static final int TEXT_SPACE_RIGHT = 16;
	/**
	 * 3 pixels: the corner image and the top line of the tab start this far down.
	 */
	private static final int Y_MARGIN_TOP = 24 - 21; 
	/**
	 * Preferred width of the title in the bold font; it sets how wide the tab is drawn.
	 */
	private final int m_textWidth;
	public Dimension getClientSize()
	{
		
		// This is the panel's width minus 3 and height minus 24, once a resize has happened.
		return m_jpanelControls.getSize();
	}
	
	private static class AIPanel extends JPanel
	{
		public void addImpl(Component comp, Object constraints, int index )
		{
			super.addImpl(comp,constraints,index);
		}
	}

	private boolean initialized = false;

	public SubPanel(String i_text)
	{
		m_jpanelControls = new AIPanel();
		super.setLayout(null);
		// The inner panel starts just below the tab's bottom line at y=21 and ends at h-3. For
		// example, a height of 200 gives rows 22 to 197, leaving 198 for the frame and 199 for the
		// shadow.
		m_jpanelControls.setLocation(1,22);
		m_jpanelControls.setSize(getWidth()-3,getHeight() - 24);
		m_jpanelControls.setBackground(Color.WHITE);
		m_jpanelControls.setLayout(null);
		add(m_jpanelControls);
		m_text = i_text;
		JLabel jlabel = new JLabel(i_text);
		jlabel.setFont(FONT_BOLD);
		jlabel.setForeground(COLOR_262626);
		m_textWidth = jlabel.getPreferredSize().width; 
		// The label sits at x=12, y=2, 20 pixels high, inside the tab.
		jlabel.setLocation(TEXT_X_OFFSET, (24 - 21) - 1);
		jlabel.setSize(m_textWidth, 20);
		// initialized is still false, so the label lands on the outer panel, not the inner one.
		add(jlabel);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event)
			{
				m_jpanelControls.setSize(getWidth()-3,getHeight()-24);
			}
		});
		setOpaque(false);
		initialized = true;		
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g)
	{
		int w = getWidth(), h = getHeight();
		g.drawImage(IMAGE_CORNER, 0, Y_MARGIN_TOP, null);
		
		g.setColor(COLOR_F4F4F4);
		g.fillRect(1, 6, 2, 15);
		// The tab background reaches x = 28 + m_textWidth; for example, text 50 wide puts the tab
		// edge at x=78.
		g.fillRect(3, 4, TEXT_X_OFFSET + m_textWidth + TEXT_SPACE_RIGHT - 3, 17);
		
		g.setColor(COLOR_666666);
		// Outline: the tab top at y=3, the tab's right side down to y=21, then across at y=21 to
		// the right frame, down the right side, along the bottom and up the left side to y=6.
		g.drawLine(3, Y_MARGIN_TOP + 0, TEXT_X_OFFSET + m_textWidth + TEXT_SPACE_RIGHT, Y_MARGIN_TOP + 0);
		g.drawLine(TEXT_X_OFFSET + m_textWidth + TEXT_SPACE_RIGHT, Y_MARGIN_TOP + 0, TEXT_X_OFFSET + m_textWidth + TEXT_SPACE_RIGHT, Y_MARGIN_TOP + 18);
		g.drawLine(TEXT_X_OFFSET + m_textWidth + TEXT_SPACE_RIGHT, Y_MARGIN_TOP + 18, w - 2, Y_MARGIN_TOP + 18);
		g.drawLine(w - 2, Y_MARGIN_TOP + 18,  w - 2, h - 2);		
		g.drawLine(w - 2, h - 2, 0, h - 2);
		g.drawLine(0, h - 2, 0, 3 + Y_MARGIN_TOP);
		
		g.setColor(COLOR_999999);
		// A lighter line along the tab's bottom at y=21, then the right and bottom shadows in the
		// last column and row.
		g.drawLine(1, Y_MARGIN_TOP + 18, TEXT_X_OFFSET + m_textWidth + TEXT_SPACE_RIGHT - 1, Y_MARGIN_TOP + 18);
		g.drawLine(w - 1, Y_MARGIN_TOP + 21, w - 1, h - 1);
		g.drawLine(w - 1, h - 1, 16, h - 1);
		
	}

	protected void addImpl(Component comp, Object constraints, int index)
	{
		if(initialized)
			m_jpanelControls.addImpl(comp,constraints,index);
		else
			super.addImpl(comp,constraints,index);
	}


	/* (non-Javadoc)
	 * @see java.awt.Container#setLayout(java.awt.LayoutManager)
	 */
	public void setLayout(LayoutManager layout)
	{
		if(initialized)
			m_jpanelControls.setLayout(layout);
		else
			super.setLayout(layout);
	}

	
	/* (non-Javadoc)
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	public void setBackground(Color color)
	{
			// m_jpanelControls is still null if this is called from the superclass constructor, so
			// such a call sets this panel's own background; afterwards the color goes only to the
			// inner panel.
			if(m_jpanelControls != null)
				m_jpanelControls.setBackground(color);
			else
				super.setBackground(color);
	}
}
