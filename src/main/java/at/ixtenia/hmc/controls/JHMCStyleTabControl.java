/*
 * A Swing panel that draws a strip of slanted, image-based tabs above a content area and keeps one
 * component per tab, handing the selected tab's component to an inner multi-pane as its visible
 * component. addTab, removeTab and setVisible keep m_tabs, m_visibleTabs, m_map and minsize in
 * step, and then call setSelected, which switches the shown component. TabPanel paints the strip
 * from m_visibleTabs and m_selected. When minsize exceeds the strip width, it paints only the tabs
 * that fit, plus a "more" tab that opens a popup. Mouse presses are mapped back to tab indexes
 * using the same widths and the state recorded at the last paint, so painting and hit testing must
 * change together. Optional new and remove buttons notify the registered TabListeners.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class JHMCStyleTabControl
	extends JPanel
{
	/**
	 * Evaluated once when the class loads, from the current Errors.DEBUG_LEVEL.
	 */
	private static final boolean PRINTOUT_DEVICE_STATUS_BEFORE_COMMIT = Errors.DEBUG_LEVEL < 70;
	
	private static final String GRADIENT_FILENAME = "gradient.png";
	
	/**
	 * Starting values of the x and y fields below.
	 */
	private static final int X_OFFSET = 16;
	private static final int Y_OFFSET = 20;
	
	/**
	 * Added on both sides of each label width in the minsize bookkeeping; for example, a 60-pixel
	 * label adds 60 + 30 + 30 = 120 to minsize.
	 */
	private static final int SLANT_WIDTH = 30;
	private static final int MIN_TAB_WIDTH = 30;
	private static final int PULLDOWN_TAB_WIDTH = 70;
	
	/**
	 * Starting value of minsize before any tab is added; TabPanel compares minsize with its own
	 * width to decide whether every visible tab fits.
	 */
	private static final int MINIMUM_SIZE = 180;
	
	/**
	 * Index into m_visibleTabs, not into m_tabs; -1 means no tab is selected.
	 */
	int m_selected = -1;
	
	private boolean m_paintBackgroundOnly = false;
	
	public static final Color COLOR_BACKGROUND = new Color(224, 232, 240);
	public static final Color COLOR_E6E6E6 = new Color(230, 230, 230);
	public static final Color COLOR_767676 = new Color(118, 118, 118);
	public static final Color COLOR_F4F4F4 = new Color(244, 244, 244);
	public static final Color COLOR_EEEEEE = new Color(238, 238, 238);
	public static final Color COLOR_CCCCCC = new Color(204, 204, 204);
	public static final Color COLOR_333333 = new Color(51, 51, 51);
	public static final Color COLOR_666666 = new Color(102, 102, 102);
	public static final Color COLOR_999999 = new Color(153, 153, 153);
	public static final Color COLOR_FAFAFA = new Color(250, 250, 250);
	public static final Color COLOR_ERROR = new Color(156, 21, 21);
	
	public static final Color COLOR_FRAME = new Color(118, 118, 118);
	public static final Color COLOR_AREA = COLOR_F4F4F4;
	
	public static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);
	
	/**
	 * CLEAR erases destination pixels whatever the source is, while SrcOver is ordinary painting
	 * over the destination.
	 */
	public static final Composite COMPOSITE_CLEAR = AlphaComposite.getInstance(AlphaComposite.CLEAR, 0f);
	public static final Composite COMPOSITE_PAINT = AlphaComposite.SrcOver;
	
	private static final Image IMG_MORE = ImageLoader.loadImageFromResource(
			"pics/buttons/more.png"
			);
	
	public static final Font FONT = Fonts.FONT;
	public static final Font FONT_BOLD = Fonts.FONT_BOLD;
	public static final Font FONT_BIG = Fonts.FONT_BIG;
	public static final Font FONT_BIG_BOLD = Fonts.FONT_BIG_BOLD;
	public static final Font FONT_HEADING = Fonts.FONT_HEADING;
	public static final Font STERNFONT = Fonts.STERNFONT;
	
	/**
	 * Identity transform with no antialiasing and no fractional metrics, so label widths are
	 * measured once and independently of any Graphics.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(new AffineTransform(), false, false);
	
	private static final Image imageButtonLeft
		= ImageLoader.loadImageFromResource("pics/buttons/veraTab_left.gif");
	private static final Image imageButtonRight
		= ImageLoader.loadImageFromResource("pics/buttons/veraTab_right.gif");
	private static final Image imageButtonLeftActive
		= ImageLoader.loadImageFromResource("pics/buttons/veraTab_left_active.gif");
	private static final Image imageButtonRightActive
		= ImageLoader.loadImageFromResource("pics/buttons/veraTab_right_active.gif");
	
	private static final Image imageCloseActiveTab
		= ImageLoader.loadImageFromResource("pics/buttons/close_active_tab.gif");
	private static final Image imageCloseInactiveTab
		= ImageLoader.loadImageFromResource("pics/buttons/close_inactive_tab.gif");
	
	/**
	 * Stretched to the full size of the control in paintComponent rather than drawn at its own
	 * size.
	 */
	public static final Image imageGradient
		= ImageLoader.loadImageFromResource("pics/gradient.png", false);
	
	public static final Image imageNewTab
		= ImageLoader.loadImageFromResource("pics/toolbar/new.png");
	
	public static final Image imageRemove
		= ImageLoader.loadImageFromResource("pics/toolbar/close.png");
	
	private JPanel m_jpanelTop;
	private TabPanel m_jpanelTabs;
	private JMultiPane m_jmultiPane;
	private JComponent m_activeComponent;
	private JPanel m_jpanelContent;
	private JMultiPane m_jmultiBase;
	private final boolean m_buttons;
	
	private int x = X_OFFSET;
	private int y = Y_OFFSET;
	
	private int newx;
	
	private boolean m_suppressDirtyFlagging = false;
	
	/**
	 * The gradient scaled to this control's current size; the resize listener sets it back to null
	 * so that the next paint picks or builds a matching image.
	 */
	private Image m_imageGradientBig;
	
	/**
	 * Maps each tab component to its Tab; used to reject adding the same component twice and to
	 * find the Tab again on removal.
	 */
	private HashMap<JComponent,Tab> m_map = new HashMap<JComponent,Tab>();
	
	/**
	 * Static and shared by all instances, so another control of exactly the same width and height
	 * reuses the scaled image instead of scaling again.
	 */
	private static Image lastCreatedGradientBig = null;
	
	private static Image IMG_ALLBUTTONS = ImageLoader.loadImageFromResource(
			"pics/helpers/all_buttons.png"
			);
	
	public JHMCStyleTabControl()
	{
		this(false);
	}
	
	public JHMCStyleTabControl(boolean i_buttons)
	{
		this(i_buttons, null, null);
	}
	
	/**
	 * Builds the nesting control > m_jmultiBase > m_jpanelContent, where the content panel holds
	 * the top panel (a white area above the 26-pixel tab strip) at NORTH and m_jmultiPane, which
	 * holds the tab components, at CENTER.
	 */
	public JHMCStyleTabControl(boolean i_buttons, String i_tooltip_new, String i_tooltip_remove)
	{
		m_buttons = i_buttons;
		
		setLayout(null);
		setBackground(Color.PINK);
		
		// The control is not laid out yet here, so these sizes are normally zero; the second
		// resize listener sets the real content size later.
		int w = getWidth();
		int h = getHeight();
		
		m_jmultiBase = new JMultiPane();
		m_jmultiBase.setOpaque(false);
		setLayout(new BorderLayout());
		add(m_jmultiBase, BorderLayout.CENTER);

		m_jpanelContent = new JPanel();
		m_jpanelContent.setOpaque(false);
		m_jpanelContent.setLayout(new BorderLayout());
		m_jpanelContent.setSize(w, h);
		m_jpanelContent.setLocation(0, 0);
		m_jmultiBase.add(m_jpanelContent);
		m_jmultiBase.setVisibleComponent(m_jpanelContent);

		// m_buttons must already be set at this point, because the TabPanel constructor reads it
		// to decide whether to add the button panel.
		m_jpanelTabs = new TabPanel(i_tooltip_new, i_tooltip_remove);
		m_jpanelTabs.setPreferredSize(new Dimension(400, 26));
		m_jpanelTabs.setBackground(COLOR_AREA);
		m_jpanelTabs.setBorder(null);
		
		m_jpanelTop = new JPanel();
		m_jpanelTop.setOpaque(false);
		m_jpanelTop.setLayout(new BorderLayout());
		m_jpanelTop.setPreferredSize(new Dimension(10, 36));
		
		m_jpanelTop.add(m_jpanelTabs, BorderLayout.SOUTH);
		
		{
			JPanel jpanelWhite = new JPanel();
			jpanelWhite.setBackground(Color.white);
			m_jpanelTop.add(jpanelWhite, BorderLayout.CENTER);
		}
		
		m_jpanelContent.add(m_jpanelTop, BorderLayout.NORTH);
		
		m_jmultiPane = new JMultiPane();
		m_jmultiPane.setLayout(new BorderLayout());
		m_jmultiPane.setBorder(null);
		m_jmultiPane.setOpaque(false);
		m_jpanelContent.add(m_jmultiPane, BorderLayout.CENTER);
		
		// Dropping the cached gradient makes the next paintComponent reuse or rebuild an image of
		// the new size before the strip is repainted.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent evt)
			{
				m_imageGradientBig = null;
				doLayout();
				m_jmultiPane.doLayout();
				m_jpanelTabs.repaint();
			}
		});
		
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent evt)
			{
				int w = getWidth();
				int h = getHeight();
				m_jpanelContent.setSize(w, h);
			}
			
			@Override
			public void componentShown(ComponentEvent evt)
			{
				// When the control is first shown without a selection, the first visible tab is
				// selected.
				m_shown = true;
				if(m_selected < 0 && m_visibleTabs.size() > 0)
				{
					setSelected(0);
				}
			}
		});
	}
	
	/**
	 * Fills the background colour, then draws the stretched gradient. The gradient is taken from
	 * the per-instance cache, else from the shared static image if its size matches, else from a
	 * new ABGR image of the control's width and height scaled from imageGradient.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		int w = getWidth();
		int h = getHeight();
		
		g.setColor(COLOR_BACKGROUND);
		g.fillRect(0, 0, w, h);

		if(m_imageGradientBig == null)
		{
			if(
				lastCreatedGradientBig != null &&
				lastCreatedGradientBig.getWidth(null) == w &&
				lastCreatedGradientBig.getHeight(null) == h
			)
			{
				m_imageGradientBig = lastCreatedGradientBig;
			}
			else
			{
				m_imageGradientBig = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
				m_imageGradientBig.getGraphics().drawImage(imageGradient, 0, 0, w, h, null);
				lastCreatedGradientBig = m_imageGradientBig;
			}
		}
		g.drawImage(m_imageGradientBig, 0, 0, null);
	}

	/**
	 * A tab's label, its bold-font pixel width, a visibility flag and the component it shows.
	 */
	private class Tab
	{
		final String text;
		final int width;
		private boolean m_visible = true;
		private JComponent m_jcomponent = null;
		Tab(String i_text, JComponent i_jcomponent)
		{
			text = i_text;
			m_jcomponent = i_jcomponent;
			// Rounded up, so a measured 57.2 becomes 58; the strip layout, minsize and click
			// mapping all use this value.
			width = (int)Math.ceil(FONT_BOLD.getStringBounds(i_text, FRC).getWidth());
		}
		public void setVisible(boolean i_visible)
		{
			m_visible = i_visible;
		}
		public boolean isVisible()
		{
			return m_visible;
		}
		public JComponent getJComponent()
		{
			return m_jcomponent;
		}
	}

	private List<Tab> m_tabs = new ArrayList<Tab>();
	private List<Tab> m_visibleTabs = new ArrayList<Tab>();
	private int minsize = MINIMUM_SIZE;
	
	private boolean m_shown = false;
	private JButton m_jbuttonNewTab;
	private JButton m_jbuttonRemove;

	/**
	 * Handle returned by addTab; its constructor is private, so only this control creates one, and
	 * it is passed back to setVisible.
	 */
	public static class TabID
	{
		private final Tab tab;
		private TabID(Tab i_tab) { tab = i_tab; }
	}
	
	/**
	 * newTab fires when the new button is pressed; closeTab fires after the remove button has
	 * already removed the selected tab.
	 */
	public interface TabListener
	{
		void newTab(JHMCStyleTabControl tabControl);
		void closeTab(JHMCStyleTabControl tabControl, JComponent jcomponent);
	}
	
	/**
	 * A component already present throws a RuntimeException. Otherwise the new tab, visible by
	 * default, is appended to both lists, its width plus two slants is added to minsize, the
	 * component is added to the multi-pane, and setSelected is called with the last index of
	 * m_tabs.
	 */
	public TabID addTab(String tabText, JComponent i_jcomponent)
	{
		if(m_map.containsKey(i_jcomponent))
			throw new RuntimeException("Attempt to add component as tab twice");
		Tab tab = new Tab(tabText, i_jcomponent);
		m_tabs.add(tab);
		if(tab.isVisible())
			m_visibleTabs.add(tab);
		
		minsize += tab.width + SLANT_WIDTH + SLANT_WIDTH;
		
		m_jmultiPane.add(i_jcomponent);
		m_map.put(i_jcomponent, tab);
		
		setSelected(m_tabs.size()-1);
		
		repaint();
		
		return new TabID(tab);
	}
	
	/**
	 * The flag changes and m_visibleTabs is rebuilt from m_tabs. minsize keeps the tab as it was.
	 */
	public void setVisible(TabID tabid, boolean i_visible)
	{
		// The selected Tab object is kept so that the selection follows that tab after the visible
		// list is rebuilt; if this tab was just hidden, indexOf gives -1 and the first visible tab
		// is selected instead.
		Tab selectedTab = m_selected >= 0 && m_selected < m_visibleTabs.size() ? m_visibleTabs.get(m_selected) : null;
		tabid.tab.setVisible(i_visible);
		m_visibleTabs.clear();
		for(Tab tab : m_tabs)
			if(tab.isVisible())
				m_visibleTabs.add(tab);
		m_selected = m_visibleTabs.indexOf(selectedTab);
		if(m_selected < 0 && m_visibleTabs.size() > 0)
			setSelected(0);
		repaint();
	}
	
	public void removeTab(JComponent jcomponent)
	{
		Tab tab = m_map.get(jcomponent);
		// The visible index is taken before removal, because the selection adjustment below
		// compares it with m_selected.
		int visibleTabIdx = m_visibleTabs.indexOf(tab);
		m_tabs.remove(tab);
		if(visibleTabIdx >= 0)
			m_visibleTabs.remove(tab);
		System.out.println(m_tabs);
		m_map.remove(jcomponent);

		// Subtracts exactly what addTab added for this tab.
		minsize -= tab.width + SLANT_WIDTH + SLANT_WIDTH;
		
		m_jmultiPane.remove(jcomponent);
		
		if(m_activeComponent == jcomponent)
			m_activeComponent = (JComponent)m_jmultiPane.getVisibleComponent();

		// Example with visible [A, B, C]: removing A while C (2) is selected calls setSelected(1),
		// which keeps C; removing a selected B leaves [A, C] and reselects index 1 (C); removing a
		// selected C leaves [A, B] and selects 1 (B).
		if(visibleTabIdx >= 0)
		{
			if(visibleTabIdx == m_selected)
				// selected item removed, select a neighbour
			{
				if(m_selected < m_visibleTabs.size())
					// if its not the last one, select the folllowing tab
				{
					// The same index now refers to a different tab, so m_selected is cleared first
					// to get past the early return for an unchanged index in setSelected.
					m_selected = -1;
					setSelected(visibleTabIdx);
				}
				else
					// if it is the last one, select the one before
				{
					setSelected(m_selected - 1);
				}
			}
			else
				// item before selected removed, switch to the one before
			if(m_selected > visibleTabIdx)
			{
				setSelected(m_selected - 1);
			}
		}
		
		repaint();
	}
	
	/**
	 * An index past the end wraps to 0 if any tab is visible, or prints a stack trace and returns
	 * if none is. An unchanged index returns without touching the component. A negative index sets
	 * m_selected to the last visible index but shows no component; with an empty list that gives
	 * -1, which is how removing the only tab clears the selection.
	 */
	public void setSelected(int idx)
	{
		if(idx >= m_visibleTabs.size())
			if(m_visibleTabs.size() <= 0)
			{
				(new Exception(
					"setSelected("+idx+") called width m_visibleTabs.size() == "+m_visibleTabs.size()+
					" and m_tabs.size() == "+m_tabs.size()
				)).printStackTrace();
				return;
			}
			else
			{
				idx = 0;
			}
		if(idx == m_selected)
			return;
		
		if(idx >= 0 && idx < m_visibleTabs.size())
			m_selected = idx;
		else
			m_selected = m_visibleTabs.size()-1;
		
		repaint();
		
		JComponent jcomponent;
		if(idx >= 0)
		{
			Tab tab = m_visibleTabs.get(idx);
			jcomponent = tab.getJComponent();
		}
		else
		{
			jcomponent = null;
		}
		if(m_activeComponent != jcomponent)
		{
			m_activeComponent = jcomponent;
		}
		
		m_jmultiPane.setVisibleComponent(jcomponent);
		m_jmultiPane.repaint();
	}
	
	public int getSelected()
	{
		return m_selected;
	}
	
	
	/**
	 * Paints the tab strip and turns left-button presses into selections. active, pulldownIndex
	 * and visibleTabs are recomputed on every paint and read by the mouse handler, so each click
	 * is judged against the last painted layout.
	 */
	private class TabPanel extends JPanel
	{
		/**
		 * false when the strip was too narrow to paint tabs, so presses are ignored.
		 */
		boolean active = true;
		/**
		 * -1 when all tabs fit; otherwise the slot index of the "more" tab.
		 */
		int pulldownIndex = -1;
		int visibleTabs = 0;
		
		@Override
		public void paintComponent(Graphics g)
		{
			int w = getWidth();
			
			paintComponent(g, w);
		}
		
		public void paintComponent(Graphics g, int w)
		{
			((Graphics2D)g).setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON
					);
			
			active = true;
			pulldownIndex = -1;
			
			super.paintComponent(g);
			
			g.setColor(COLOR_333333);
			
			if(m_buttons)
			{
				g.drawLine(w - 5, 25, w - 1, 25);
				// w - 125 + 120 - 54 is w - 59; for w = 400 the button frame spans x 341 to 395.
				g.drawLine(w - 125 + 120 - 54, 0, w - 125 + 120 - 54, 25);
				g.drawLine(w - 5, 0, w - 5, 25);
				g.drawLine(w - 125 + 120 - 54, 0, w - 5, 0);
			}
			else
			{
				g.drawLine(w - 125, 25, w - 1, 25);
				g.setColor(Color.white);
				g.fillRect(w - 125, 0, 130, 25);
				g.setColor(COLOR_333333);
			}
			
			// Overflow layout: the 250-pixel allowance plus width + 60 per tab is counted while it
			// fits. With w = 500 and widths 40, 50 and 60, the running total goes 350, 460, 580,
			// so n = 2 tabs are painted, followed by the "more" tab. Below 250 pixels no tabs are
			// painted.
			if(minsize > w + 7)
			{
				int min = 250;
				if(min > w)
				{
					active = false;
					return;
				}
				
				int tabs_sz = m_visibleTabs.size();
				int n = 0;
				for(int idx = 0; idx < tabs_sz; idx++)
				{
					Tab tab = m_visibleTabs.get(idx);
					min += SLANT_WIDTH + tab.width + SLANT_WIDTH;
					if(min <= w)
						n++;
				}
				
				pulldownIndex = n;
				paintFirstN(g, w, n);
				visibleTabs = n;
			}
			else
			{
				paintNormally(g, w);
				visibleTabs = m_visibleTabs.size();
			}
		}
		
		/**
		 * x starts at 10, the first tab adds an 8-pixel left edge, and each tab adds width + 35
		 * for its body and 30 for the joint. For a first label of width 50, the body spans 18 to
		 * 103 and the joint 103 to 133. The selected tab uses the active images and has no bottom
		 * line, so it opens onto the content.
		 */
		private void paintNormally(Graphics g, int w) {
			
			int size = m_visibleTabs.size();
			int x = 10;

			g.setColor(Color.white);
			g.fillRect(0, 0, 10, 25);
			g.setColor(COLOR_333333);
			g.drawLine(0, 25, 10, 25);


			// all tabs
			for(int i = 0; i < size; i++)
			{
				boolean isSelected = i == m_selected;

				Image imgLeft = isSelected
				? imageButtonLeftActive
						: imageButtonLeft;
				Image imgRight = isSelected
				? imageButtonRightActive
						: imageButtonRight;

				Tab tab = m_visibleTabs.get(i);

				if(i == 0)
				{
					g.drawImage(imgLeft, x, 0, null);
					if (!isSelected) {
						g.setColor(i == m_selected ? COLOR_AREA : Color.white);
						g.fillRect(x + 3, 1, 5, 24);
					}
					g.setColor(COLOR_333333);
					g.drawLine(x + 3, 0, x + 7, 0);
					if (i != m_selected)
						g.drawLine(x + 3, 25, x + 7, 25);

					x += 8;
				}

				if (!isSelected) {
					g.setColor(i == m_selected ? COLOR_AREA : Color.white);
					g.fillRect(x, 1, tab.width + 30 + 5, 24);
				}

				g.setFont(FONT_BOLD);
				g.setColor(i == m_selected ? Color.black : COLOR_333333);

				g.drawString(tab.text, x + 23, 18);

				// framing
				{
					g.setColor(COLOR_333333);
					g.drawLine(x, 0, x + tab.width + 30 + 5, 0);
					if (!isSelected)
						g.drawLine(x, 25, x + tab.width + 30 + 5, 25);
				}

				x += tab.width + 30 + 5;

				// Between two tabs where the current one is not selected, the joint is filled
				// white and the next tab's left image is drawn 16 pixels in; a selected or last
				// tab draws its own right image instead.
				if (i != m_selected && i != size-1) {
					if (!isSelected) {
						g.setColor(i == m_selected ? COLOR_AREA : Color.white);
						g.fillRect(x, 1, 16, 24);
					}
					g.setColor(COLOR_333333);
					g.drawLine(x, 0, x + 16, 0);
					g.drawLine(x, 25, x + 16, 25);

					Image image = i + 1 == m_selected ? imageButtonLeftActive : imageButtonLeft;
					g.drawImage(image, x + 16, 0, null);

					if (i + 1 != m_selected) {
						g.setColor(Color.white);
						g.fillRect(x + 19, 1, 12, 24);
					}
					g.setColor(COLOR_333333);
					g.drawLine(x + 19, 0, x + 30, 0);
					if (i + 1 != m_selected)
						g.drawLine(x + 19, 25, x + 30, 25);

				} else {
					if (i < size - 1) {
						if (i + 1 != m_selected) {
							if (!isSelected) {
								g.setColor(Color.white);
								g.fillRect(x, 1, 30, 24);
							}
							g.setColor(COLOR_333333);
							g.drawLine(x, 0, x + 30, 0);
							if (!isSelected)
								g.drawLine(x, 25, x + 30, 25);
						}
					}

					if (i == size-1) {
						if (!isSelected) {
							g.setColor(Color.white);
							g.fillRect(x, 0, 30, 25);
						} else {
							g.setColor(Color.white);
							g.drawLine(x + 4, 0, x+30, 0);
						}
					}
					g.drawImage(imgRight, x, 0, null);
				}

				x += 30;
			}


			// blanks
			g.setColor(Color.white);
			// Fills up to w - 59, where the button frame starts.
			g.fillRect(x, 0, w - x - 125 + 120 - 54, 25);
			g.setColor(COLOR_333333);
			g.drawLine(x, 25, w - 125 + 120 - 54, 25);

		}

		/**
		 * Like paintNormally, but the loop runs to n inclusive: slot n is the "more" tab, drawn
		 * with IMG_MORE and a 45-pixel body, and it looks active when the selected tab is one of
		 * those not painted.
		 */
		private void paintFirstN(Graphics g, int w, int n)
		{
			int size = m_visibleTabs.size();
			int x = 10;

			g.setColor(Color.white);
			g.fillRect(0, 0, 10, 25);
			g.setColor(COLOR_333333);
			g.drawLine(0, 25, 10, 25);

			// all tabs
			for (int i = 0; i <= n; i++) {

				boolean isSelected;
				Tab tab;

				if (i < n) {
					tab = m_visibleTabs.get(i);
					isSelected = i == m_selected;
				} else {
					tab = null;
					// The "more" slot counts as selected when m_selected is n or later.
					isSelected = m_selected >= n;
					for(int _i = n;_i < size; _i++)
					{
						Tab tab1 = m_visibleTabs.get(_i);
					}
					for(int _i = n;_i < size; _i++)
					{
						Tab tab1 = m_visibleTabs.get(_i);
					}
				}

				Image imgLeft = isSelected
				? imageButtonLeftActive
						: imageButtonLeft;
				Image imgRight = isSelected
				? imageButtonRightActive
						: imageButtonRight;

				if(i == 0)
				{
					g.drawImage(imgLeft, x, 0, null);

					if (!isSelected) {
						g.setColor(isSelected ? COLOR_AREA : Color.white);
						g.fillRect(x + 3, 1, 5, 24);
					}
					g.setColor(COLOR_333333);
					g.drawLine(x + 3, 0, x + 7, 0);
					if (!isSelected)
						g.drawLine(x + 3, 25, x + 7, 25);

					x += 8;
				}

				if (!isSelected) {
					g.setColor(isSelected ? COLOR_AREA : Color.white);
					if (i < n)
						g.fillRect(x, 1, tab.width + 30 + 5, 24);
					else
						g.fillRect(x, 1, 45, 24);
				}

				if (i < n) {
					g.setColor(isSelected ? Color.black : COLOR_333333);
					g.setFont(FONT_BOLD);
					g.drawString(tab.text, x + 23, 18);

					g.setColor(COLOR_333333);
					g.drawLine(x, 0, x + tab.width + SLANT_WIDTH + 5, 0);
					if (!isSelected)
						g.drawLine(x, 25, x + tab.width + SLANT_WIDTH + 5, 25);

					// Together with the 35 below, this gives the same width + 35 body as
					// paintNormally; the "more" slot gets 10 + 35 = 45.
					x += tab.width;
				} else {
					g.drawImage(IMG_MORE, x + 21, 4, null);
					g.setColor(COLOR_333333);
					g.drawLine(x, 0, x + 10 + 35, 0);
					if (!isSelected)
						g.drawLine(x, 25, x + 10 + 35, 25);

					x += 10;
				}

				x += 35;

				if (!isSelected && i != n) {

					boolean nextSelected;

					if (i+1 < n)
						nextSelected = i+1 == m_selected;
					else
						nextSelected = m_selected >= n;

					g.setColor(isSelected ? COLOR_AREA : Color.white);
					g.fillRect(x, 1, 16, 24);
					g.setColor(COLOR_333333);
					g.drawLine(x, 0, x + 16, 0);
					g.drawLine(x, 25, x + 16, 25);

					Image image = nextSelected ? imageButtonLeftActive : imageButtonLeft;
					g.drawImage(image, x + 16, 0, null);
					if (!nextSelected) {
						g.setColor(nextSelected ? COLOR_AREA : Color.white);
						g.fillRect(x + 19, 1, 12, 24);
					}
					g.setColor(COLOR_333333);
					g.drawLine(x + 19, 0, x + 30, 0);
					if (!nextSelected)
						g.drawLine(x + 19, 25, x + 30, 25);

				} else {

					if (i < n) {
						if (i+1 != m_selected) {
							if (!isSelected) {
								g.setColor(Color.white);
								g.fillRect(x, 1, 30, 24);
							}
							g.setColor(COLOR_333333);
							g.drawLine(x, 0, x + 30, 0);
							if (i+1 == m_selected)
								g.setColor(COLOR_AREA);
							if (!isSelected)
								g.drawLine(x, 25, x + 30, 25);
						}
					}

					if(i == n)
					{
						if(!isSelected)
						{
							g.setColor(Color.white);
							g.fillRect(x, 0, 30, 25);
						}
						else
						{
							g.setColor(Color.white);
							g.drawLine(x + 4, 0, x + 30, 0);
						}
					}

					g.drawImage(imgRight, x, 0, null);

				}

				x += 30;

			}

			// blanks
			g.setColor(Color.white);
			g.fillRect(x, 0, w - x - 125 + 120 - 54, 25);
			g.setColor(COLOR_333333);
			g.drawLine(x, 25, w - 125 + 120 - 54, 25);

		}

		
		TabPanel(String i_tooltip_new, String i_tooltip_remove)
		{
			setOpaque(false);
			
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent evt)
				{
					if(active && evt.getButton() == MouseEvent.BUTTON1)
					{
						action(evt);
					}
				}
				
				private void action(MouseEvent evt)
				{
					int x = evt.getX();
					int y = evt.getY();
					// Presses outside the 25-pixel strip height or in the 10-pixel left margin are
					// ignored.
					if(y < 0 || y > 25 || x < 10)
						return;
					
					int xnow = 10;
					
					int size = m_visibleTabs.size();
					// Each painted tab widens the hit range by width + 35 + 30, and the "more"
					// slot by 75. For widths 50 and 40, the bounds are 125 and 230, so x = 150
					// selects index 1.
					for(int i = 0; i < size && i <= visibleTabs; i++)
					{
						Tab tab = m_visibleTabs.get(i);
						if(i < visibleTabs)
							xnow += tab.width + 35 + SLANT_WIDTH;
						else
							xnow += 75;
						if(x < xnow)
						{
							if(i == pulldownIndex)
							{
								// Subtracting 75 gives the left edge of the "more" slot, where the
								// popup opens.
								showPulldownMenu(i, xnow - 10 - 35 - SLANT_WIDTH);
							}
							else
							{
								setSelected(i);
							}
							return;
						}
					}
				}
			});
			
			setLayout(new BorderLayout());
			
			// A 54-pixel east panel with the new button at x 0 and the remove button at x 22; the
			// remove button removes the selected visible tab before telling listeners which
			// component was closed.
			if(m_buttons)
			{
				JPanel jpanelButtons = new JPanel();
				jpanelButtons.setOpaque(false);
				jpanelButtons.setPreferredSize(new Dimension(54, 20));
				jpanelButtons.setLayout(null);
				add(jpanelButtons, BorderLayout.EAST);
				
				m_jbuttonNewTab = new JHMCToolbarButton(
					i_tooltip_new == null ?
					"" :
					i_tooltip_new,
					imageNewTab
				);
				m_jbuttonNewTab.setLocation(0, 3);
				jpanelButtons.add(m_jbuttonNewTab);
				
				m_jbuttonNewTab.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						fire_newTab();
					}
				});
				
				m_jbuttonRemove = new JHMCToolbarButton(
					i_tooltip_remove == null ?
					"" :
					i_tooltip_remove,
					imageRemove
				);
				m_jbuttonRemove.setLocation(22, 3);
				jpanelButtons.add(m_jbuttonRemove);
				
				m_jbuttonRemove.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if(m_selected >= 0)
						{
							JComponent jcomp = m_visibleTabs.get(m_selected).getJComponent();
							removeTab(jcomp);
							fire_remove(jcomp);
						}
					}
				});
				
			}
		}
	}

	/**
	 * Builds one menu item per entry of m_tabs from pulldownTabIndex onward; each item passes its
	 * loop index to setSelected. The menu opens just below the 25-pixel strip, relative to the
	 * control.
	 */
	private void showPulldownMenu(int pulldownTabIndex, int x)
	{
		JPopupMenu jmenu = new JPopupMenu();
		for(int i = pulldownTabIndex; i < m_tabs.size(); i++)
		{
			final int idx = i;
			Tab tab = m_tabs.get(i);
			JMenuItem jmenuItem = new JMenuItem(tab.text);
			jmenu.add(jmenuItem);
			jmenuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					setSelected(idx);
				}
			});
		}
		jmenu.show(this, x, 25);
	}
	
	/**
	 * Registering the same listener twice has no effect, and the order of notification is not
	 * defined.
	 */
	HashSet<TabListener> m_listeners = new HashSet<TabListener>();
	
	/**
	 * An exception from one listener is printed and swallowed, so the remaining listeners are
	 * still notified.
	 */
	private void fire_newTab() {
		for(TabListener listener : m_listeners) {
			try {
				listener.newTab(this);
			} catch(Exception exc) {
				exc.printStackTrace();
			}
		}
	}
	
	private void fire_remove(JComponent jcomp) {
		for(TabListener listener : m_listeners) {
			try {
				listener.closeTab(this, jcomp);
			} catch(Exception exc) {
				exc.printStackTrace();
			}
		}
	}
	
	public void addTabListener(TabListener i_listener) {
		m_listeners.add(i_listener);
	}
	
	public void removeTabListener(TabListener i_listener) {
		m_listeners.remove(i_listener);
	}

	/**
	 * Accepts names ending in ".cfg" regardless of case, so "A.CFG" matches.
	 */
	private static FilenameFilter filenameFilter = new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String name)
		{
			return name.toLowerCase().endsWith(".cfg");
		}
	};
}
