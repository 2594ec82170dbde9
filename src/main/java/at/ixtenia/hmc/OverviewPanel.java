/*
 * Shows one framed summary box per node: state icon, device type, sync status, connection state,
 * driver, channel settings and, where available, satellite count. The boxes are drawn over a
 * localized background image, with a thin grey header strip on top. The constructor picks the
 * image and calls update, which caches each device's date/time in m_dti and repaints. Painting
 * only reads these caches through drawDeviceinfo.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.devices.DateTimeInfo;
import at.ixtenia.hmc.devices.DateTimeUnavailableException;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.devices.DeviceNode;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class OverviewPanel extends JPanel {

	private static final java.awt.Font BIG_FONT=new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 20);
	
	private static final java.awt.Color fishermans_friend=new java.awt.Color(170,187,204);
								
	private static final Color COLOR_FRAME = new Color(118, 118, 118);
	private static final Color COLOR_E6E6E6 = new Color(230, 230, 230);
	private static final Color COLOR_F4F4F4 = new Color(244, 244, 244);
	private static final Color COLOR_333333 = new Color(51, 51, 51);
	private static final Color COLOR_CDCDCD = new Color(205, 205, 205);
	private static final java.awt.Cursor DEFAULT_CURSOR = java.awt.Cursor
			.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR);
	private static final java.awt.Cursor HAND_CURSOR = java.awt.Cursor
											.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);

	/**
	 * Fallback background, used when neither the region image nor the language image can be
	 * loaded.
	 */
	private static final Image IMAGE_BG_EN = ImageLoader.loadImageFromResource("pics/welcome/startbild_en.png");
	private static final Image IMAGE_BUTTON_NEWDEV = ImageLoader.loadImageFromResource("pics/welcome/button_newdevice.png");
	
	private static final ImageIcon ICON_NEWDEV = new ImageIcon(IMAGE_BUTTON_NEWDEV);
	/**
	 * The caller's array itself, not a copy; update overwrites entries in place, so the caller
	 * sees any node replaced by its child.
	 */
	private final Object[] m_nodes;
	/**
	 * Date/time snapshots indexed like m_nodes; an entry stays null until update reads it, and it
	 * keeps its last value when a later read is skipped or fails.
	 */
	private final DateTimeInfo m_dti[];
	
	class LinkInfo {
		public final int x1, y1, x2, y2;
		public final String target;
		LinkInfo(final int i_x1, final int i_y1, 
				final int i_x2, final int i_y2,
				final String i_target) {
			x1 = i_x1;
			y1 = i_y1;
			x2 = i_x2;
			y2 = i_y2;
			target = i_target;
		}
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("x1: ").append(x1).append(", ");
			sb.append("y1: ").append(y1).append(", ");
			sb.append("x2: ").append(x2).append(", ");
			sb.append("y2: ").append(y2);
			return sb.toString();
		}
	}
	public OverviewPanel(final Object[] i_nodes) {
		m_nodes=i_nodes;
		m_dti=new DateTimeInfo[m_nodes.length];

		String id = "";
		Image temp_icon = null;
		try {
			// load the background for the current language and region
			String subtype = Localizer.getLangID().replace('-','_');
			// A language ID such as de-AT becomes de_AT, so back_de_AT.png is tried first, then
			// back_de.png, then the English image; a null result and a thrown error both count as
			// not found.
			try {
				temp_icon = ImageLoader.loadImageFromResource("pics/overview/back_" + subtype + ".png");
				id = "pics/overview/back_" + subtype;
			} catch (Throwable e) { /* ignore */ }
			if (temp_icon == null) { // region not available, fall back to the language only
				// Keeps the two-letter language code; an ID shorter than two characters throws
				// here and the outer catch leads to the English fallback.
				subtype = subtype.substring(0, 2);
				try {
					temp_icon=ImageLoader.loadImageFromResource("pics/overview/back_" + subtype + ".png");
					id = "pics/overview/back_" + subtype;
				} catch (Throwable e) { /* ignore */ }
			}
		} catch (Throwable e) { /* ignore */ }
		if (temp_icon == null) { // language not available, fall back to the English background
			temp_icon = IMAGE_BG_EN;
			id = "pics/overview/back_en";
		}
		// Final copy so the anonymous paint panel can capture it, since temp_icon is reassigned.
		final Image img = temp_icon;

		this.setLayout(new java.awt.BorderLayout());

		// Header strip, 36 pixels tall, light grey with frame-coloured lines on its top and bottom
		// edges; NORTH placement stretches it to full width.
		javax.swing.JPanel jpanelTop = new javax.swing.JPanel()
		  {

			public void paintComponent(java.awt.Graphics g) {
				final int w = this.getWidth();
				final int h = this.getHeight();
				g.setColor(COLOR_F4F4F4);
				g.fillRect(0, 0, w, h);
				
				g.setColor(COLOR_FRAME);
				g.drawLine(0, h - 1, w - 1, h - 1);
				g.drawLine(0, 0, w - 1, 0);
			}
		};
		jpanelTop.setLayout(null);
		jpanelTop.setBorder(null);
		jpanelTop.setPreferredSize(new Dimension(10, 36));
		this.add(jpanelTop, java.awt.BorderLayout.NORTH);
		
		// Draws the background unscaled at the origin, then the device boxes from (80,120), using
		// only cached data on every paint.
		JPanel jpanelMain = new JPanel() {
	    	public void paintComponent(java.awt.Graphics g) {
		    	super.paintComponent(g);
		        g.drawImage(img,0,0,null);
		        drawDeviceinfo(80,120,g);
			  }
		};
		jpanelMain.setBackground(Color.white);

		this.add(jpanelMain, BorderLayout.CENTER);
	  
		update();
	}
	
	/**
	 * Turns on antialiasing before Swing paints this panel and its children; the cast assumes a
	 * Graphics2D context.
	 */
	public void paint(final java.awt.Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		super.paint(g);
	}
	
    private static final Image	IMG_ALERT = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_redfull_small.gif"); 
    private static final Image 	IMG_WARNING = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_yellowfull_small.gif");
    private static final Image	IMG_UNKNOWN = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_bluefull_small.gif");
    private static final Image IMG_IGNORED_ALERT = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_red_small.gif");
    private static final Image IMG_IGNORED_WARNING = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_yellow_small.gif");
    private static final Image	IMG_NORMAL = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_greenfull_small.gif");
   
	
	/**
	 * Draws the boxes top-down from (x,y), advancing y after each one, then sets the preferred
	 * height from where the last box ended.
	 */
	private void drawDeviceinfo(int x,int y,final Graphics g){
		g.setFont(Fonts.FONT);
		final int size = m_nodes.length;
		int bigy=0;

		for (int i = 0; i < size; ++i) {
			
			
			// Non-device entries get a plain 100-pixel box labelled with their class name and a
			// 115-pixel step.
			if(!(m_nodes[i] instanceof DeviceNode)){
				g.setColor(COLOR_CDCDCD);
				g.drawRect(x, y, 600, 100);
				g.setColor(COLOR_FRAME);
				g.drawString(m_nodes[i].getClass().toString(),x,y);
				y += 115;
				bigy=y;
				continue;
			}
			final DeviceNode devnode=(DeviceNode)m_nodes[i];

			final Device device = devnode.getDevice();
			final boolean sat_info_available = (device != null) &&
				device.getContextManager().hasGroupName("_gps");
			
			final int height=130;
			g.setColor(COLOR_CDCDCD);
			g.drawRect(x, y, 600, height);

			if(device != null){
				final DeviceState devState = device.getState();
			    // Gravity 4 alert, 3 warning, 1 unknown; at 0 the two ignored states get their own
			    // icons and anything else the normal icon. Other gravity values draw no icon.
			    if (devState.gravity == 4) {
			        g.drawImage(IMG_ALERT, x+10, y+10, null);
				}
			    else if (devState.gravity == 3) {
			        g.drawImage(IMG_WARNING, x+10, y+10, null);
			      }
			    else if (devState.gravity == 1) {
			      g.drawImage(IMG_UNKNOWN, x+10, y+10, null);
			    }
			    else if(devState.gravity == 0){
			    	if (devState == DeviceState.IGNORED_ALERT) {
			    		g.drawImage(IMG_IGNORED_ALERT, x+10, y+10, null);
			    	}
			    	else if (devState == DeviceState.IGNORED_WARNING) {
			    		g.drawImage(IMG_IGNORED_WARNING, x+10, y+10, null);
			    	}
			    	else
			    		g.drawImage(IMG_NORMAL, x+10, y+10, null);
			    }
			}else {
				g.drawImage(IMG_UNKNOWN, x+10, y+10, null);
		    }
			
			g.setColor(COLOR_FRAME);
			g.setFont(Fonts.FONT_BIG_BOLD);
			// The reduced types 7020 and 7050 are shown with an RC suffix, e.g. 7050 becomes
			// 7050RC.
			String devname=devnode.getDeviceDescriptor().getDeviceType_reduced();
			if(devname.equals("7020")||devname.equals("7050"))
				devname+="RC";
			g.drawString(devname,x+10+20,y+21);		
			
			g.setFont(Fonts.FONT);
			
			final DateTimeInfo dti=m_dti[i];
			g.drawString(Localizer.localize("@STR_SYNC_STATUS"),x+10,y+16+35);
			if(m_dti[i]!=null){
				g.setFont(Fonts.FONT_BIG_BOLD);
				g.drawString(Character.toString(dti.sync_status_char),x+40,y+16+55);
				g.setFont(Fonts.FONT);
			}

			
			g.setFont(Fonts.FONT);
			g.drawString(Localizer.localize("@STR_STATUS"),x+10+110,y+50);
			g.setFont(Fonts.FONT_BIG_BOLD);
			g.drawString((device==null)?Localizer.localize("@STR_Disconnected"):Localizer.localize("@STR_Connected"),x+10+110,y+70);
			g.setFont(Fonts.FONT);
			g.drawString(Localizer.localize("@STR_HMCDriver")+": "+devnode.getDeviceDescriptor().driverID,x+10+280,y+20);
			
			// Values are drawn at py with their label 20 pixels above; a second row sits 50 pixels
			// lower, at y+120, still inside the 130-pixel box.
			int px=x+10+280;
			int py=y+20+40+10;
			String channelID=devnode.getDeviceDescriptor().channelID;
			if (channelID.equals("RS232")) {
				if (devnode.getDeviceDescriptor().connectionID.startsWith("netcat://")) {
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_CHANNEL"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString(Localizer.localize("@RS232_TCPIP"),px,py);
					px+=80;
					px=x+10+280;
					py+=50;
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_ADDRESS"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString(devnode.getDeviceDescriptor().connectionID.substring(9),px,py);
				}
				else {
					// Needs at least five fields split on '-' or ':', read as interface, baud
					// rate, data bits, parity and stop bits; e.g. COM1:9600-8-N-1 gives COM1,
					// 9600, 8, N, 1.
					final String conn[]=
						devnode.getDeviceDescriptor().connectionID.split("[-:]");
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_CHANNEL"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString("RS232",px,py);
					px+=80;
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_INTERFACE"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString(conn[0],px,py);
					px=x+10+280;
					py+=50;
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_BAUDRATE"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString(conn[1],px,py);
					px+=80;
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_DATABITS"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString("   "+conn[2],px,py);
					px+=80;
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_PARITY"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString("   "+conn[3],px,py);
					px+=80;
					g.setFont(Fonts.FONT);		
					g.drawString(Localizer.localize("@STR_STOPBITS"),px,py-20);
					g.setFont(Fonts.FONT_BIG_BOLD);		
					g.drawString("   "+conn[4],px,py);
				}
			} else if (channelID.equals("TCPIP")) {
				g.setFont(Fonts.FONT);
				g.drawString(Localizer.localize("@STR_CHANNEL"),px,py-20);
				g.setFont(Fonts.FONT_BIG_BOLD);
				g.drawString("TCP/IP",px,py);
				px+=80;
				px=x+10+280;
				py+=50;
				g.setFont(Fonts.FONT);
				g.drawString(Localizer.localize("@STR_ADDRESS"),px,py-20);
				g.setFont(Fonts.FONT_BIG_BOLD);
				g.drawString(devnode.getDeviceDescriptor().connectionID,px,py);
			} else {
				g.setFont(Fonts.FONT);
				g.drawString(Localizer.localize("@STR_CHANNEL"),px,py-20);
				g.setFont(Fonts.FONT_BIG_BOLD);
				g.drawString(channelID,px,py);

			}
			if (sat_info_available) {
				px=x+10;
				py=y+100;
				final int received;
				// Prefers the live _gps._received attribute. It falls back to the status info if
				// that is an Integer, and otherwise to -1, which hides the count.
				if (device.getContextManager().hasAttrib("_gps._received")) {
					final IntData.Proxy att_received = (IntData.Proxy)device.getContextManager().get("_gps._received").attconProxy.aquireDataProxy();
					received = (int) att_received.getValue();
				} else {
					final Object obj=device.getStatusInfo("_gps._received");
					if (obj instanceof Integer) {
						received = ((Integer) obj).intValue();
					} else {
						received = -1;
					}
				}
				if (received >= 0) {
					g.setFont(Fonts.FONT);
					g.drawString(Localizer.localize("@STR_SATELLITES"),px,py);
					g.setFont(Fonts.FONT_BIG_BOLD);
					g.drawString(Integer.toString(received),px+30,py+20);				
				}
			}
			y+=height+15;
			bigy=y;
		}
		// With two device nodes starting at y=120, y ends at 410 and the preferred height is 450;
		// with no nodes bigy stays 0, giving 40.
		this.setPreferredSize(new Dimension(700,bigy+40));
		this.setSize(this.getWidth(), 1200);
	}

	public void update() {
		final int sizeNodes=m_nodes.length;
		for(int i=0;i<sizeNodes;i++){
			if(!(m_nodes[i] instanceof DeviceNode))
				continue;
			DeviceNode devnode=(DeviceNode)m_nodes[i];
			// Nodes with this device name are replaced by their first child, written back into
			// m_nodes so refresh and drawing both use it; if the lookup fails, the original node
			// is kept.
			if(devnode.getDeviceDescriptor().deviceName.equals("hopf7001RC")){
				try{
					devnode=(DeviceNode)devnode.children().nextElement();
				}catch (Exception exc){
					exc.printStackTrace();
				}
			}
			m_nodes[i]=devnode;
			final Device device=devnode.getDevice();
			// Disconnected or busy devices are skipped, leaving any earlier snapshot in m_dti
			// untouched.
			if(device==null||device.isBusy())
				continue;
			try{
				final DateTimeInfo dti=device.getDateTime();
				m_dti[i]=dti;
				// Runs after the snapshot is stored, so a failure here keeps the new value; every
				// exception is printed and the loop goes on.
				if(device.getContextManager().hasGroupName("_gps"))
					devnode.getTabbedPane().initializeTab("_gps");
			}catch (DateTimeUnavailableException exc){
				exc.printStackTrace();
			}catch (Exception exc){
				exc.printStackTrace();
			}
		}
		
		this.repaint();
		
	}

}
