/*
 * Provides an editor for a UTC offset held in minutes: a column of labels, a Set button and a city
 * list on the left, and a clickable world map on the right. The value is read from the IntData
 * proxy in refresh(), kept in m_value while editing, and written back only in beforeCommit(). The
 * map reads the hovered or clicked pixel of a hidden colour mask and looks its hex colour up in
 * colors_and_zones to get an offset. Hovering only previews an offset, while a click or the dialog
 * changes m_value and goes through valueChanged(), which redraws everything and then notifies
 * change listeners.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.dialogs.TimezoneDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;


public final class ControlManager_timezone extends ControlManager
{
	static final Font FONT = Fonts.FONT;
	static final Font FONT_BIG = Fonts.FONT_BIG;
	
	protected static final Image IMAGE_SET = ImageLoader.loadImageFromResource("pics/buttons/settime.png", true);
	static final Color COLOR_333333 = new Color(0x33, 0x33, 0x33);
	static final Color COLOR_E0E0E0 = new Color(0xe0, 0xe0, 0xe0);
	static final Color COLOR_F4F4F4 = new Color(0xf4, 0xf4, 0xf4);

	private int min_len;
	private int max_len;
	
	private final IntData.Proxy m_dataProxy;
	private final boolean readonly;

	private final MapPanel m_mapPanel;
	
	private final JLabel m_jlabelTimezoneOffset;
	private final JLabel m_jlabelTimezone;
	private final JTextField m_jtext;
	private final JTextArea m_jtextCities;
	
	private long m_value;
	private Image selection = null;
	
	/**
	 * Lays out a fixed 620x300 panel with absolute positions: y steps 0, 15, 35, 50, 70 and then
	 * 95 for the city area, whose height 300-95-22 = 183 fills the column to 22px above the
	 * bottom. The map sits at x 120, just right of the 115px-wide left column. refresh() runs last
	 * so that the map panel already exists when refreshDisplay() resets it with the real value.
	 */
	public ControlManager_timezone(AttributeContainer.Proxy attContainer, JComponent[] controls, String name)
	{
		super(attContainer, name);
		m_dataProxy = (IntData.Proxy)attContainer.aquireDataProxy();
		readonly = (boolean)attContainer.getMetaData().readOnly;
		Errors._assert(controls.length == 1);
		
		JPanel jpanel = (JPanel)controls[0];
		jpanel.setLayout(null);
		jpanel.setSize(620, 300);
		jpanel.setOpaque(false);
		
		JLabel jlabel;
		int y = 0;
		
		jlabel = new JLabel(Localizer.localize("@STR_TimezoneOffset"));
		jlabel.setFont(FONT);
		jlabel.setLocation(0, y);
		jlabel.setSize(jlabel.getPreferredSize());
		jpanel.add(jlabel);
		y += 15;

		m_jlabelTimezoneOffset = new JLabel();
		m_jlabelTimezoneOffset.setFont(FONT_BIG);
		m_jlabelTimezoneOffset.setLocation(0, y);
		m_jlabelTimezoneOffset.setSize(115, 20);
		jpanel.add(m_jlabelTimezoneOffset);
		y += 20;
		
		jlabel = new JLabel(Localizer.localize("@STR_Timezone"));
		jlabel.setFont(FONT);
		jlabel.setLocation(0, y);
		jlabel.setSize(jlabel.getPreferredSize());
		jpanel.add(jlabel);
		y += 15;

		m_jlabelTimezone = new JLabel();
		m_jlabelTimezone.setFont(FONT_BIG);
		m_jlabelTimezone.setLocation(0, y);
		m_jlabelTimezone.setSize(115, 20);
		jpanel.add(m_jlabelTimezone);
		y += 20;
		
		JButton jbuttonSet = new JHMCButton(IMAGE_SET, Localizer.localize("@STR_Set"));
		jbuttonSet.setLocation(0, y);
		jpanel.add(jbuttonSet);
		jbuttonSet.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				// The dialog opens on the current offset, and a null result leaves m_value
				// unchanged with no listener notification.
				Integer minutes = TimezoneDialog.show((int)m_value);
				if( minutes != null ){
					m_value = minutes.intValue();
					valueChanged();
				}
			}
		});
		y += 25;
		
		m_jtextCities = new JTextArea();
		m_jtextCities.setFont(FONT);
		m_jtextCities.setOpaque(false);
		m_jtextCities.setEditable(false);
		m_jtextCities.setLineWrap(true);
		m_jtextCities.setWrapStyleWord(false);
		m_jtextCities.setLocation(0, y);
		m_jtextCities.setSize(115, jpanel.getHeight() - y - 22);
		jpanel.add(m_jtextCities);
		y = jpanel.getHeight() - 15 - 20;
		
		m_jtext = new JTextField();
		m_jtext.setBackground(COLOR_F4F4F4);
		m_jtext.setLocation(0, y);
		
		
		m_mapPanel = new MapPanel();
		m_mapPanel.setLocation(120,0);
		jpanel.add(m_mapPanel);
		
		refresh();
	}
	
	public void refresh()
	{
		m_value = (long)m_dataProxy.getValue();
		refreshDisplay();
	}

	/**
	 * Rebuilds the committed overlay first, then clears any hover state. reset(-1, -1) falls into
	 * the outside branch, so minutesNow becomes m_value and the texts show the committed offset.
	 */
	private void refreshDisplay()
	{
		setSelection();
		if( m_mapPanel != null ){
			m_mapPanel.reset(-1, -1);
			m_mapPanel.repaint();
		}
		paintTexts(m_value);
	}

	/**
	 * Only here does the edited value reach the data proxy. Clicks and the dialog change m_value
	 * alone.
	 */
	public void beforeCommit() {
		m_dataProxy.setValue(m_value);
	}

	public void after_commit(boolean success) {}

	protected boolean isCommittableImpl() { return true; }

	public void dispose() {}
	
	// maps the hex color of a mask pixel to its UTC offset in minutes
	private static final HashMap colors_and_zones = new HashMap();

	private static final Image imgCountries = ImageLoader.loadImageFromResource("pics/timezone_mini/countries.png");
	private static final Image imgMaskOrig = ImageLoader.loadImageFromResource("pics/timezone_mini/mask_orig.png");
	private static final BufferedImage mask;
	private static Image[] imgSelection = new Image[51];
	static {
		// The following are all 'timezones' so there is one color base for each
		colors_and_zones.put("C76A2C".toUpperCase(), new Integer(  0));
		colors_and_zones.put("CB9B58".toUpperCase(), new Integer(+60));
		colors_and_zones.put("6F5333".toUpperCase(), new Integer(+120));
		colors_and_zones.put("B39674".toUpperCase(), new Integer(+180));
		colors_and_zones.put("DABF8F".toUpperCase(), new Integer(+210));
		colors_and_zones.put("FFE761".toUpperCase(), new Integer(+240));
		colors_and_zones.put("F68132".toUpperCase(), new Integer(+270));
		colors_and_zones.put("F9CF3E".toUpperCase(), new Integer(+300));
		colors_and_zones.put("AE6351".toUpperCase(), new Integer(+330));
		colors_and_zones.put("E4A66A".toUpperCase(), new Integer(+360));
		colors_and_zones.put("F1D6BC".toUpperCase(), new Integer(+390));
		colors_and_zones.put("BF463A".toUpperCase(), new Integer(+420));
		colors_and_zones.put("E1AEA6".toUpperCase(), new Integer(+480));
		colors_and_zones.put("EC9037".toUpperCase(), new Integer(+510));
		colors_and_zones.put("A23025".toUpperCase(), new Integer(+540));
		colors_and_zones.put("C97951".toUpperCase(), new Integer(+570));
		colors_and_zones.put("762219".toUpperCase(), new Integer(+600));
		colors_and_zones.put("E5897F".toUpperCase(), new Integer(+630));
		colors_and_zones.put("5B484D".toUpperCase(), new Integer(+660));
		colors_and_zones.put("EBDDA6".toUpperCase(), new Integer(+690));
		colors_and_zones.put("7B6B7A".toUpperCase(), new Integer(+720));
		colors_and_zones.put("CEE4F7".toUpperCase(), new Integer(+780));
		
		// negative
		colors_and_zones.put("CEC5CD".toUpperCase(), new Integer(-660));
		colors_and_zones.put("E1E1E1".toUpperCase(), new Integer(-600));
		colors_and_zones.put("CDE1B6".toUpperCase(), new Integer(-570));
		colors_and_zones.put("AFAFAF".toUpperCase(), new Integer(-540));
		colors_and_zones.put("83808B".toUpperCase(), new Integer(-480));
		colors_and_zones.put("B4C0D2".toUpperCase(), new Integer(-420));
		colors_and_zones.put("3C667F".toUpperCase(), new Integer(-360));
		colors_and_zones.put("83A5BB".toUpperCase(), new Integer(-300));
		colors_and_zones.put("778D74".toUpperCase(), new Integer(-240));
		colors_and_zones.put("78AB55".toUpperCase(), new Integer(-210));
		colors_and_zones.put("ACB78F".toUpperCase(), new Integer(-180));
		colors_and_zones.put("C5E07F".toUpperCase(), new Integer(-120));
		colors_and_zones.put("DAD271".toUpperCase(), new Integer( -60));
		
		// Copies the mask into an ARGB BufferedImage so that getRGB can read its pixels. At
		// 737x450 it is larger than the 491x350 map panel, so points inside the panel fall inside
		// the mask.
		mask = new BufferedImage(737, 450, BufferedImage.TYPE_INT_ARGB);
		mask.getGraphics().drawImage(imgMaskOrig, 0, 0, null);
	}
	
	
	static final Image IMAGE_BOTTOMBAR = ImageLoader.loadImageFromResource("pics/timezone_mini/bottombar.gif");

	/**
	 * Double-buffered map that tracks the hovered zone in selectionNow, nameNow, inside and
	 * minutesNow. It draws the hovered overlay on top of the committed one.
	 */
	private class MapPanel extends JPanel
	{
		Image buffer;
		Graphics2D bg;
		
		private static final int y_offset = 0;

		private final JPanel thispanel;

		private Image selectionNow = null;
		private String nameNow = "null";

		private boolean inside = false;
		private int minutesNow = 0;

		
		MapPanel()
		{
			thispanel = this;
			setSize(491,350);
			addMouseMotionListener(new MouseMotionAdapter(){
				public void mouseMoved(MouseEvent evt){
					// The images are drawn 3px down, so 3 is subtracted to line the mouse up with
					// the mask.
					reset(evt.getX(), evt.getY()-3);
				}
			});
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					if( thispanel.contains(evt.getPoint()) ){
						inside = true;
						// The pixel's red, green and blue bytes are joined into a hex key. A
						// colour missing from the table ignores the click, and an unchanged offset
						// repaints without notifying listeners.
						int rgb = mask.getRGB(evt.getX(), evt.getY() - y_offset);
						String colorname =
							Helper.two_digits_hex((rgb>>16)&0xff)
							+
							Helper.two_digits_hex((rgb>>8)&0xff)
							+
							Helper.two_digits_hex((rgb>>0)&0xff)
						;
						Integer iMinutes = (Integer)colors_and_zones.get(colorname);
						if(iMinutes != null){
							long oldValue = m_value;
							m_value = iMinutes.intValue();
							if( m_value != oldValue )
								valueChanged();
							repaint();
						}
					}
				}
				public void mouseExited(MouseEvent evt) { reset(-1, -1); }
			});
			reset(-1, -1);
		}

		/**
		 * Calls paint directly, skipping the default background clear, because paint fills the
		 * full 491x350 area from the buffer.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}
		
		/**
		 * Draws 24 columns of 20px (480px): odd columns get filled boxes at the top and bottom,
		 * even columns outlined ones. Grid lines run from y 15 to 255, and one closing line at x
		 * 480 finishes the grid. Layers then follow in order: committed overlay, hover overlay,
		 * country outlines, the hover label and the bottom bar.
		 */
		public void paint(Graphics g)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if( buffer == null ){
				buffer = createImage(491, 350);
				bg = (Graphics2D)buffer.getGraphics();
			}
			bg.setColor(Color.white);
			bg.fillRect(0, 0, 491, 350);
			
			bg.setColor(JHMCTabbedPane.COLOR_FRAME);
			
			int xofs = 0;
			for( int x=0; x<24; ++x ){
				
				if( x%2 == 1 ){
					bg.fillRect(x*20+xofs,0,20,10);
					bg.fillRect(x*20+xofs,260,20,10);
				}
				else{
					bg.drawRect(x*20+xofs,0,20,9);
					bg.drawRect(x*20+xofs,260,20,9);
				}
				
				bg.drawLine(x*20+xofs,15,x*20+xofs,255);
			}
			bg.drawLine(480+xofs,15,480+xofs,255);
			bg.drawLine(480+xofs,0,480+xofs,9);
			bg.drawLine(480+xofs,260,480+xofs,269);
			
			if( selection != null ) bg.drawImage(selection, 0, 3, null);
			if( selectionNow != null ) bg.drawImage(selectionNow, 0, 3, null);
			bg.drawImage(imgCountries, 0, 3, null);
			if(inside && minutesNow < Integer.MAX_VALUE){
				int x = 200;
				int y = 230;
				bg.setColor(Color.white);
				bg.fillRect(x, y, 70, 20);
				bg.setFont(FONT);
				bg.setColor(Color.black);
				// For example, minutesNow -210 gives hours 3 and minutes 30, followed by the West
				// string.
				int minutesabs = Math.abs(minutesNow);
				int hours = minutesabs / 60;
				int minutes = minutesabs % 60;
				String dir = "";
				if( minutesNow > 0 ) dir = Localizer.localize("@STR_East"); 
				else if( minutesNow < 0 ) dir = Localizer.localize("@STR_West");
				bg.drawString(
					Helper.two_digits_dec(hours)
					+ ':'
					+ Helper.two_digits_dec(minutes)
					+ ' '
					+ dir
					, x + 5,  y + 15
				);
			}
			bg.drawImage(IMAGE_BOTTOMBAR, 0, 275, null);
			g.drawImage(buffer, 0, 0, null);
		}
		
		/**
		 * Updates the hover state for a point (-1, -1 means outside) and refreshes the overlay and
		 * texts. Rows from 261 down are treated as outside the map.
		 */
		private void reset(int x, int y)
		{
			int minutesOld = minutesNow;
			boolean insideOld = inside;

			if( thispanel.contains(x, y) && y >= 0 && y < 261 ){
				inside = true;
				int rgb;
				try{
					rgb = mask.getRGB(x, y - y_offset);
				}catch( ArrayIndexOutOfBoundsException exc ){
					System.err.println("contains() failed:");
					System.err.println("x: "+x+", y: "+y);
					System.err.println("getGraphics(): "+getGraphics());
					return;
				}
				String colorname =
					Helper.two_digits_hex((rgb>>16)&0xff)
					+
					Helper.two_digits_hex((rgb>>8)&0xff)
					+
					Helper.two_digits_hex((rgb>>0)&0xff)
				;

				Integer iMinutes = (Integer)colors_and_zones.get(colorname);
				// An unmapped colour falls back to the committed value. Setting nameNow to "null"
				// makes the later name comparison fail, so the committed overlay is reloaded.
				if(iMinutes == null){
					selectionNow = null;
					nameNow = "null";
					inside = false;
					minutesNow = (int)m_value;
				}else{
					minutesNow = iMinutes.intValue();
				}
			}
			else{
				inside = false;
				minutesNow = (int)m_value;
			}
				
			// Builds the overlay name, e.g. 330 gives "5h30E", -60 gives "1hW" and 0 gives "0h".
			String s;
			if(minutesNow < 0){
				int minutes = -minutesNow;
				int hours = minutes / 60;
				minutes %= 60;
				s = ""+hours+"h"+(minutes > 0? ""+minutes : "")+"W";
			}else if(minutesNow > 0){
				int minutes = minutesNow;
				int hours = minutes / 60;
				minutes %= 60;
				s = ""+hours+"h"+(minutes > 0? ""+minutes : "")+"E";
			}else{
				s = "0h";
			}
			// The same name as last time means the same zone, so the image load, repaint and text
			// update are skipped.
			if(s.equals(nameNow)){
				return;
			}
			nameNow = s;
			
			selectionNow = null;
			// The resource check uses an absolute path while the loader takes the relative one. A
			// missing image leaves selectionNow null and nothing is drawn.
			if(MainFrame.class.getResource("/pics/timezone_mini/selection_"+s+".png") != null){
				try {
					selectionNow = ImageLoader.loadImageFromResource("pics/timezone_mini/selection_"+s+".png", true);
				}catch (RuntimeException exc) {
					System.err.println(exc);
				}
			}
	
			if( minutesOld != minutesNow || inside != insideOld )
			{
				invalidate();
				repaint();
			}
			// While hovering a mapped zone, the left column shows the committed zone plus a
			// preview of the hovered one. Otherwise it shows minutesNow alone.
			if(inside)
				paintDoubleTexts(m_value, minutesNow);
			else
				paintTexts(minutesNow);
		}
	}
	
	/**
	 * Formats a signed offset, e.g. -210 becomes "-" then 3 and 30 through two_digits_dec. Zero
	 * gets "+".
	 */
	private String stringForValue(long value)
	{
		int i = (int)(value / 30 + 24);
		
		String s;
		if(value < 0){
			int minutes = -(int)value;
			int hours = minutes / 60;
			minutes %= 60;
			s = "-"+Helper.two_digits_dec(hours)+':'+Helper.two_digits_dec(minutes);
		}else{
			int minutes = (int)value;
			int hours = minutes / 60;
			minutes %= 60;
			s = "+"+Helper.two_digits_dec(hours)+':'+Helper.two_digits_dec(minutes);
		}
		return s;
	}
	
	private String textForValue(long value)
	{
		int i = (int)(value / 30 + 24);
		
		String s;
		if(value < 0){
			int minutes = -(int)value;
			int hours = minutes / 60;
			minutes %= 60;
			s = "@STR_Timezone_Cities_"+Helper.two_digits_dec(hours)+Helper.two_digits_dec(minutes)+"W";
		}else{
			int minutes = (int)value;
			int hours = minutes / 60;
			minutes %= 60;
			s = "@STR_Timezone_Cities_"+Helper.two_digits_dec(hours)+Helper.two_digits_dec(minutes)+"E";
		}
		String l = Localizer.localize_or_null(s);
		if( l != null ){
			return ' ' + l.replace("\n", "\n ");
		}else{
			return "";
		}
	}
	
	private void valueChanged()
	{
		// The display is brought up to date before listeners are told about the change.
		refreshDisplay();
		notifyChangeListeners();
	}

	
	private void paintTexts(long value)
	{
		m_jlabelTimezoneOffset.setText(stringForValue(value));
		// The zone label takes the first line of the localized text. The cities are the part after
		// the first blank line, which the \s* in the pattern still finds after the one-space
		// indent.
		m_jlabelTimezone.setText(textForValue(value).split("\n")[0]);
		String[] split = textForValue(value).split("\\n\\s*\\n");
		m_jtextCities.setText((split.length > 1 ? split[1] : ""));
		m_jtextCities.updateUI();
	}
	
	private void paintDoubleTexts(long value, long current)
	{
		m_jlabelTimezone.setText(stringForValue(value));
		m_jlabelTimezone.setText(textForValue(value).split("\n")[0]);
		m_jtextCities.setText(Localizer.localize("@STR_CurrentSelection") + '\n' + stringForValue(current) + '\n' + textForValue(current));
		m_jtextCities.updateUI();
	}

	/**
	 * Loads the overlay for the committed value into selection, e.g. 330 gives
	 * "selection_5h30E.png". Negative values get W and all others, including zero, get E.
	 */
	private void setSelection()
	{
		int i = (int)m_value / 30 + 24;
		
		String s;
		if(m_value < 0){
			int minutes = -(int)m_value;
			int hours = minutes / 60;
			minutes %= 60;
			s = ""+hours+"h"+(minutes > 0? ""+minutes : "")+"W";
		}else{
			int minutes = (int)m_value;
			int hours = minutes / 60;
			minutes %= 60;
			s = ""+hours+"h"+(minutes > 0? ""+minutes : "")+"E";
		}
		
		selection = null;
		// A missing resource, or a load that throws, leaves selection null, so paint draws no
		// committed overlay.
		if(MainFrame.class.getResource("/pics/timezone_mini/selection_"+s+".png") != null){
			try {
				selection = ImageLoader.loadImageFromResource("pics/timezone_mini/selection_"+s+".png", true);
			}catch (RuntimeException exc) {
				selection = null;
				System.err.println("no such image: pics/timezone_mini/selection_"+s+".png");
			}
		}
	}
	
}
