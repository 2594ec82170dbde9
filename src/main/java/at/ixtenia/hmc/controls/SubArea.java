/*
 * Draws a dark one-pixel frame with a lighter right and bottom shadow, and hosts a white inner
 * panel inset within it. After construction, add and setLayout are forwarded to the inner panel,
 * so callers place their components in the white area. During construction these calls still act
 * on the outer panel, which is how the inner panel itself is added.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Fonts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

/**
 * Framed area whose added components go into an inner white panel.
 */
public class SubArea  extends JPanel {

	
  private final static Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;
  private final static Font FONT = Fonts.FONT;
  private final static Font FONT_BOLD = Fonts.FONT_BOLD;
  private final static Color COLOR_666666 = new Color(102, 102, 102);
  private final static Color COLOR_262626 = new Color(38, 38, 38); 
  private final static Color COLOR_999999 = new Color(153, 153, 153); 
  private final static Color COLOR_333333 = new Color(51, 51, 51); 
  
	private final AIPanel m_jpanelControls;

	/**
	 * Re-declares addImpl as public so the outer class can forward to it, since Container.addImpl
	 * is protected and this class is in another package.
	 */
	private static class AIPanel extends JPanel
	{
		public void addImpl(Component comp, Object constraints, int index )
		{
			super.addImpl(comp,constraints,index);
		}
	}

	/**
	 * Stays false until the end of the constructor, so the superclass constructor and the add
	 * below reach the outer panel itself.
	 */
	private boolean initialized = false;
	
	public SubArea()
	{
		m_jpanelControls = new AIPanel();
		super.setLayout(null);
		m_jpanelControls.setLocation(1,1);
		// Width and height are still 0 here, so the real size comes from the resize listener. The
		// inner panel stops 3 pixels short: a width of 100 gives x 1 to 97, leaving 98 for the
		// frame and 99 for the shadow.
		m_jpanelControls.setSize(getWidth()-3,getHeight()-3);
		m_jpanelControls.setBackground(Color.WHITE);
		m_jpanelControls.setLayout(null);
		add(m_jpanelControls);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event)
			{
				m_jpanelControls.setSize(getWidth()-3,getHeight()-3);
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
	  
	  // placeholder
	  g.setColor(COLOR_F4F4F4);
	  
	  // The frame lies at w-2 and h-2, one pixel inside the right and bottom edges.
	  g.setColor(COLOR_666666);

	  // top line
	  g.drawLine(0, 0, w - 2, 0);
	  // right line
	  g.drawLine(w - 2, 0, w - 2, h - 2);
	  
      // bottom line
	  g.drawLine(w - 2, h - 2, 0, h - 2);
      // left line
	  g.drawLine(0, h - 2, 0, 0);

	  
		// The shadow uses the last column and row; the right one starts at y=3 and the bottom one
		// stops at x=16.
		g.setColor(COLOR_999999);

		// first of 2 shadow lines (right)
		g.drawLine(w - 1, 3, w - 1, h - 1);
		// the second one (bottom)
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

}
