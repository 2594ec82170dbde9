/*
 * Shows a welcome screen: a plain strip on top and a language-specific background picture below,
 * with rectangular click regions read from an XML file that sits beside the chosen picture. The
 * constructor picks the picture, builds both panels and fills the region list. Mouse listeners on
 * the lower panel then send moves, entries, exits and clicks through getLink, which maps a point
 * to a target. Hovering a region shows its target in the main frame's status bar and sets a hand
 * cursor; clicking opens the target in a browser chosen by operating system.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.dialogs.FallbackBrowser;
import at.ixtenia.hmc.drivers.hopf_string.MainDevice;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WelcomePanel extends JPanel
{
	//-----------------------------------------------------------------
	// static members
	//-----------------------------------------------------------------
	private static final Font      BIG_FONT           = new Font("SansSerif", Font.PLAIN, 20);
	private static final Color     fishermans_friend  = new Color(170, 187, 204);
	private static final Color     COLOR_FRAME        = new Color(118, 118, 118);
	private static final Color     COLOR_E6E6E6       = new Color(230, 230, 230);
	private static final Color     COLOR_F4F4F4       = new Color(244, 244, 244);
	private static final Color     COLOR_333333       = new Color(51, 51, 51);
	private static final Cursor    DEFAULT_CURSOR     = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private static final Cursor    HAND_CURSOR        = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	/**
	 * Background used when neither the full nor the two-character language image can be loaded.
	 */
	private static final Image     IMAGE_BG_EN        = ImageLoader.loadImageFromResource("pics/welcome/startbild_en.png");
	//-----------------------------------------------------------------
	// instance members
	//-----------------------------------------------------------------
    private final ArrayList m_linkinfo = new ArrayList();
	/**
	 * One click region as an inclusive rectangle from (x1,y1) to (x2,y2), plus the target it
	 * opens.
	 */
	class LinkInfo
	{
		public final int x1;
		public final int y1;
		public final int x2;
		public final int y2;
		public final String target;
		
		LinkInfo(int i_x1, int i_y1, int i_x2, int i_y2, String i_target)
		{
			x1 = i_x1;
			y1 = i_y1;
			x2 = i_x2;
			y2 = i_y2;
			target = i_target;
		}
		
		public String toString()
		{
			return "x1: " + x1 + ", y1: " + y1 + ", x2: " + x2 + ", y2: " + y2;
		}
	}
	
	//-----------------------------------------------------------------
	public WelcomePanel() 
	{
		String id = "";
		// background image
		Image loadedImage = null;
		try
		{
			// Hyphens become underscores, so a language id of "de-AT" looks for
			// startbild_de_AT.png.
			String lang = Localizer.getLangID().replace('-', '_');

			// Exceptions from this attempt are swallowed so the two-character fallback still runs;
			// id records the chosen base name, which later also names the XML file.
			try { loadedImage = ImageLoader.loadImageFromResource("pics/welcome/startbild_" + lang + ".png"); id = "pics/welcome/startbild_" + lang; } catch (Throwable t) { }
			if (loadedImage == null)
			{
				// If the id is shorter than two characters, substring throws; the outer catch then
				// leaves loadedImage null and the English default is used.
				lang = lang.substring(0, 2);
				loadedImage = ImageLoader.loadImageFromResource("pics/welcome/startbild_" + lang + ".png");
				id = "pics/welcome/startbild_" + lang;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (loadedImage == null)
		{
			loadedImage = IMAGE_BG_EN;
			id = "pics/welcome/startbild_en";
		}

		// Final copy so the anonymous main panel can capture the chosen image.
		final Image img = loadedImage;
		
		setLayout(new BorderLayout());
		
		// top and main panel
		{
			JPanel jpanelTop = new JPanel()
			{
				public void paintComponent(Graphics g)
				{
					final int w = getWidth();
					final int h = getHeight();

					g.setColor(COLOR_F4F4F4);
					g.fillRect(0, 0, w, h);
					g.setColor(COLOR_FRAME);
					final int y = h - 1;
					final int x = w - 1;
					g.drawLine(0, y, x, y);
					g.drawLine(0, 0, x, 0);
				}
			};
			jpanelTop.setLayout(null);
			jpanelTop.setBorder(null);
			// Under BorderLayout a NORTH component is stretched to full width, so only the
			// preferred height of 36 pixels takes effect.
			jpanelTop.setPreferredSize(new Dimension(10, 36));
			this.add(jpanelTop, BorderLayout.NORTH);
			
			JPanel jpanelMain = new JPanel()
			{
				public void paintComponent(Graphics g)
				{
					super.paintComponent(g);
				
					// The image is drawn unscaled at the panel origin, so link rectangles are
					// given in image pixel coordinates.
					g.drawImage(img, 0, 0, null);
				}
			};
			jpanelMain.setBackground(Color.white);
			this.add(jpanelMain, BorderLayout.CENTER);
			
			jpanelMain.addMouseListener(new MouseAdapter() 
			{
				// Each handler forwards to a method of the enclosing panel, which owns the link
				// list and the cursor.
				public void mouseClicked(final MouseEvent evt) { label_click(evt); }
				public void mouseEntered(final MouseEvent evt) { WelcomePanel.this.onMouseEntered(evt); }
				public void mouseExited(final MouseEvent evt) { WelcomePanel.this.onMouseExited(evt); }
	        });
			jpanelMain.addMouseMotionListener(new MouseMotionAdapter() 
			{
				public void mouseMoved(MouseEvent evt) { onMouseMoved(evt); }	        	
			});
		}
	
		// Any failure while reading links is printed and leaves m_linkinfo holding whatever
		// entries were added before it; the panel still shows without them.
		try 
		{
			// read links from XML
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Validation uses the DTD resolved against the base URI passed to parse below.
			factory.setValidating(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The XML shares the image's base name, e.g. startbild_de.xml; if that resource is
			// missing, getResource returns null and the resulting exception is caught below.
			InputStream xmlStream = MainFrame.class.getResource("/" + id + ".xml").openStream();
			URL url = MainDevice.class.getResource("/pics/welcome/linkinfo.dtd");
			String path = url.toString();
			// base URI against which the DTD reference is resolved
			path = path.substring(0, path.length() - 10);
			
			Document doc = builder.parse(xmlStream, path);
			
			// Only element children named "link" of the first "link-info" element are used; text
			// and comment nodes are skipped by the type check.
			NodeList children = Helper.get_first(doc.getChildNodes(), "link-info").getChildNodes();
			int size = children.getLength();
			for (int i=0; i < size; i++)
			{
				Node node = children.item(i);
				if ((node.getNodeType() == Node.ELEMENT_NODE) && node.getNodeName().equals("link"))
				{
					int x = Integer.parseInt(node.getAttributes().getNamedItem("x").getNodeValue().trim());
					int y = Integer.parseInt(node.getAttributes().getNamedItem("y").getNodeValue().trim());
					int w = Integer.parseInt(node.getAttributes().getNamedItem("w").getNodeValue().trim());
					int h = Integer.parseInt(node.getAttributes().getNamedItem("h").getNodeValue().trim());
					String target = node.getAttributes().getNamedItem("target").getNodeValue().trim();
						
					// Width and height become inclusive corners: x=100, w=50 gives x1=100 and
					// x2=149.
					LinkInfo linkInfo = new LinkInfo(x, y, x + w - 1, y + h - 1, target);
					m_linkinfo.add(linkInfo);
				}
			}
		} 
		catch (Exception exc) { exc.printStackTrace(); }
	}

	//-----------------------------------------------------------------
	boolean once = true;
	/**
	 * The antialiasing hint is set on the Graphics before super.paint, so this panel's own
	 * painting uses it.
	 */
	public void paint(Graphics g)
	{
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
        		 RenderingHints.VALUE_ANTIALIAS_ON);
		super.paint(g);
	}
	
	//-----------------------------------------------------------------
	private void label_click(final MouseEvent evt) 
	{
		// position grabbing
		MainFrame.getInstance().status_bar.setText(evt.getX() + " / " + evt.getY());

		// The click position has already been written to the status bar, so it appears even when
		// no region is hit.
		String link = getLink(evt.getX(), evt.getY());
		if (link != null)
		{
			try
			{
				String osname = System.getProperty("os.name");
				System.out.println(osname);
				// Windows hands the link to the url.dll protocol handler, Linux starts mozilla,
				// and any other system opens a FallbackBrowser window.
				if (osname.startsWith("Windows"))
					java.lang.Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + link);
				else if (osname.startsWith("Linux"))
					java.lang.Runtime.getRuntime().exec("mozilla " + link);
				else
				{
					FallbackBrowser browser = new FallbackBrowser(link);
					browser.setVisible(true);
				}
				
			}
			catch (IOException exc) { exc.printStackTrace(); }
		}
	}
	
	/**
	 * Target last announced in the status bar; the bar is cleared only when this is set, so moving
	 * over empty areas does not keep clearing it.
	 */
	String link_showing = null;
	
	//-----------------------------------------------------------------
	private void onMouseEntered(MouseEvent evt)
	{
		// Entering is treated as a move, so the cursor and status bar update at once.
		onMouseMoved(evt);
	}
	
	//-----------------------------------------------------------------
	private void onMouseExited(MouseEvent evt)
	{
		setCursor(DEFAULT_CURSOR);
		if (link_showing != null)
		{
			MainFrame.getInstance().status_bar.setText("");
			link_showing = null;
		}
	}
	
	//-----------------------------------------------------------------
	private void onMouseMoved(MouseEvent evt)
	{
		String link = getLink(evt.getX(), evt.getY());
		if (link != null)
		{
			setCursor(HAND_CURSOR);
			if (link != null)
			{
				MainFrame.getInstance().status_bar.setText(link.split("\\?")[0]);
				link_showing = link;
			}
		}
		else
		{
			setCursor(DEFAULT_CURSOR);
			if (link_showing != null)
			{
				MainFrame.getInstance().status_bar.setText("");
				link_showing = null;
			}
		}
	}
	
	//-----------------------------------------------------------------
	String getLink(int x, int y)
	{
		// Linear scan in list order with bounds inclusive on both ends; where regions overlap, the
		// first one added wins, and null means no region holds the point.
		final int size = m_linkinfo.size();
		for (int i=0; i<size; i++)
		{
			LinkInfo li = (LinkInfo) m_linkinfo.get(i);
			if ((x >= li.x1) && (y >= li.y1))
				if ((x <= li.x2) && (y <= li.y2))
					return li.target;
		}
		
		return null;
	}
}
