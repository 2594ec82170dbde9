package at.ixtenia.hmc.external;

import at.ixtenia.hmc.Database;
import at.ixtenia.tools.utilities.ImageLoader;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;

public final class NTPStatView extends JPanel
{
	interface UpdateListener
	{
		void updated(NTPStatView ntpStatView);
	}
	
	enum DataField
	{
		TIME_OFFSET,
		FREQ_OFFSET,
		JITTER,
		STABILITY,
		DELAY,
		DISPERSION
	}
	
	private enum MouseMode
	{
		NONE,
		DRAG_MODE,
		MARK_MODE,
	}
	
	protected static final Image IMAGE_HELP = ImageLoader.loadImageFromResource("pics/buttons/fragezeichen.gif");

	// colors for the time and frequency plot
	Color m_color_time = new Color(0x33, 0x76, 0x76, 0x60); // dark grey-green
	Color m_color_freq = new Color(0x76, 0x33, 0x76, 0x60); // violet
	Color m_color_jitter      = new Color(0x33, 0x33, 0x76, 0x40); // a kind of blue
	Color m_color_stability   = new Color(0xEE, 0x76, 0x33, 0x80); // orange
	/**
	 * Delay and dispersion reuse existing colours rather than defining their own.
	 */
	Color m_color_delay       = m_color_freq;
	Color m_color_dispersion  = m_color_stability;

	// packed as alpha << 24 | blue << 16 | green << 8 | red, see plot()
	int m_rgb_loop_time       = 0x40337676;
	int m_rgb_loop_freq       = 0x40763376;
	int m_rgb_loop_jitter     = 0x40333376;
	int m_rgb_loop_stability  = 0x40ee7633;
	HashMap<String,Integer> m_rgb_time        = new HashMap<String,Integer>();
	HashMap<String,Integer> m_rgb_jitter      = new HashMap<String,Integer>();
	HashMap<String,Integer> m_rgb_delay       = new HashMap<String,Integer>();
	HashMap<String,Integer> m_rgb_dispersion  = new HashMap<String,Integer>();

	static final int PEERS_OFFSET_TALLY;
	static final int PEERS_OFFSET_PEER;
	static final int PEERS_OFFSET_REFID;
	static final int PEERS_OFFSET_STRATUM;
	static final int PEERS_OFFSET_WHEN;
	static final int PEERS_OFFSET_POLL;
	static final int PEERS_OFFSET_REACH;
	static final int PEERS_OFFSET_DELAY;
	static final int PEERS_OFFSET_OFFSET;
	static final int PEERS_OFFSET_JITTER;
	static final int PEERS_OFFSET_DISPERSION;

	static final int PEER_DETAILS_HEIGHT = 200;
	
	static final int MENU_W = 160;

	static final boolean SLOW_MODE = false;

	static final int Y_SCREEN_EXTENT = 100000;
	
	static final int PLOT_X = 100, PLOT_Y = 40, PLOT_W = 800, PLOT_H = 400;
	static final int PLOT_END_X = PLOT_X + PLOT_W;
	static final int PLOT_END_Y = PLOT_Y + PLOT_H;
	static final int CONTENT_W = PLOT_W + 200, CONTENT_H = PLOT_H + 300;
	
	static final int MILLIS_PER_DAY = 86400000;
	static final long LONG_MILLIS_PER_DAY = 86400000L;
	final JFrame m_jframe;
	final boolean m_peerstat_mode;
	
	JScrollBar m_jsbar;
	JLabel m_jlabelTimeRange, m_jlabelTime;
	
	JButton m_jbuttonPlus, m_jbutton24h, m_jbuttonMinus;
	JButton m_jbuttonTimeZoomIn, m_jbuttonTimeDefault, m_jbuttonTimeZoomOut;
	JButton m_jbuttonPPMZoomIn, m_jbuttonPPMDefault, m_jbuttonPPMZoomOut;
	JToggleButton m_jbuttonModeDrag, m_jbuttonModeMark;
	JCheckBox m_jcheckTimeOffset, m_jcheckFreqOffset, m_jcheckJitter, m_jcheckStability;
	
	JPanel m_jpanelPeerControls;
	JCheckBox m_jcheckColumn_time_offset, m_jcheckColumn_delay, m_jcheckColumn_dispersion, m_jcheckColumn_jitter;
	HashMap<String,JCheckBox>
	  m_jcheck_peer_all         = new HashMap<String,JCheckBox>(),
	  m_jcheck_peer_time_offset = new HashMap<String,JCheckBox>(),
	  m_jcheck_peer_delay       = new HashMap<String,JCheckBox>(),
	  m_jcheck_peer_dispersion  = new HashMap<String,JCheckBox>(),
	  m_jcheck_peer_jitter      = new HashMap<String,JCheckBox>();
	
	boolean m_overriding_scrollbar = false;
	
	boolean m_line_shown = false;
	boolean m_h_line_shown = false;
	int m_line_x, m_line_y;

	BufferedImage m_image;
	DataBuffer m_databuffer;
	Graphics2D m_g;
	
	HashMap<String, Object> m_db_hash = init_db(); 
	/**
	 * Shares one map per key in Database.map, so settings stored here are kept across instances
	 * that use the same key.
	 */
	private HashMap<String,Object> init_db()
	{
		HashMap<String,Object>hashmap = Database.map.get( "at.ixtenia.hmc.NTPStatView" );
		if ( hashmap == null )
		{
			hashmap = new HashMap<String,Object>();
			Database.map.put( "at.ixtenia.hmc.NTPStatView", hashmap );
		}
		return hashmap;
	}
	
	// one sample of the NTP statistics
	class Data {
		final int mjd, day_millis;
		final double time_offset, freq_offset, jitter, stability, poll_interval;
		final double delay, dispersion;
		Data(final int i_mjd, final int i_day_millis, final double i_time_offset, final double i_freq_offset, final double i_jitter, final double i_stability, final double i_poll_interval, final double i_delay, final double i_dispersion)
		{
			mjd = i_mjd;
			day_millis = i_day_millis;
			time_offset = i_time_offset;
			freq_offset = i_freq_offset;
			jitter = i_jitter;
			stability = i_stability;
			poll_interval = i_poll_interval;
			delay = i_delay;
			dispersion = i_dispersion;
		}
		
		/**
		 * Orders by day number first, then by milliseconds within the day.
		 */
		public int compareTime(Data other)
		{
			if ( mjd < other.mjd ) return -1;
			if ( mjd > other.mjd ) return 1;
			if ( day_millis < other.day_millis ) return -1;
			if ( day_millis > other.day_millis ) return 1;
			return 0;
		}
		public int compareTime(int mjd, int day_millis)
		{
			if ( Data.this.mjd < mjd ) return -1;
			if ( Data.this.mjd > mjd ) return 1;
			if ( Data.this.day_millis < day_millis ) return -1;
			if ( Data.this.day_millis > day_millis ) return 1;
			return 0;
		}
	}

	HashMap<String, Data[]> m_data = new HashMap<String, Data[]>();
	int first_mjd, first_day_millis;
	int last_mjd, last_day_millis;
	boolean m_initialized_time_limits = false;
	boolean m_hasValues = false;
	double m_avg_time_offset, m_avg_abs_time_offset, m_dev_time_offset, m_dev_time;
	double m_min_time_offset, m_max_time_offset, m_avg_freq_offset, m_min_freq_offset, m_max_freq_offset;
	double m_avg_jitter, m_min_jitter, m_max_jitter, m_avg_stability, m_min_stability, m_max_stability;
	final HashMap<String,Double>
	  m_peer_avg_time_offset = new HashMap<String,Double>(),
	  m_peer_min_time_offset = new HashMap<String,Double>(),
	  m_peer_max_time_offset = new HashMap<String,Double>();

	final HashMap<String,Double>
	  m_peer_avg_delay      = new HashMap<String,Double>(),
	  m_peer_min_delay      = new HashMap<String,Double>(),
	  m_peer_max_delay      = new HashMap<String,Double>(),
	  m_peer_avg_dispersion = new HashMap<String,Double>(),
	  m_peer_min_dispersion = new HashMap<String,Double>(),
	  m_peer_max_dispersion = new HashMap<String,Double>(),
	  m_peer_avg_jitter     = new HashMap<String,Double>(),
	  m_peer_min_jitter     = new HashMap<String,Double>(),
	  m_peer_max_jitter     = new HashMap<String,Double>();
	
	/**
	 * One list per plot column, so the array length must stay equal to PLOT_W.
	 */
	ArrayList<Data>[] m_values_shown = createLooopDataArrayListArray();
	
	// one list of shown values per plot column
	@SuppressWarnings("unchecked")
	ArrayList<Data>[] createLooopDataArrayListArray()
	{
		// Generic arrays cannot be created directly, hence the raw array and the suppressed
		// warning.
		ArrayList<Data>[] lists = new ArrayList[PLOT_W];
		for (int i=0; i<PLOT_W; i++)
			lists[i] = new ArrayList<Data>();
		return lists;
	}
	
	Set<UpdateListener> m_update_listeners = new HashSet<UpdateListener>();
	
	int m_zoomidx_time, m_zoomidx_ppm;
	double m_zoom_time, m_zoom_ppm;

	// zoom steps follow the 1-2-5 sequence
	double zoomidx_to_zoom(int zoomidx)
	{
		double zoom = 1;
		
		// Positive indices cycle x2, x2.5, x2, giving 1, 2, 5, 10, 20, 50, 100 for indices 0
		// through 6.
		if (zoomidx > 0)
		{
			for (int i=0; i<zoomidx; i++)
			{
				switch( i%3 )
				{
					case 0:
					case 2:
					  zoom *= 2;
					  break;
					case 1:
					  zoom /= 2;
					  zoom *= 5;
					  break;
					default:
					  throw new RuntimeException();
				}
			}
			return zoom;
		}
		
		// zoomidx < 0:
		if (zoomidx < 0)
		{
			final int MAX = -zoomidx;
	    for (int i=0; i<MAX; i++)
	    {
	    	switch( i%3 )
	    	{
	    	  case 0:
	    	  case 2:
	    	  	zoom /= 2;
	    	  	break;
	    	  case 1:
	    	  	zoom *= 2;
	    	  	zoom /= 5;
	    	  	break;
	    	  default:
	    	  	throw new RuntimeException();
        }
	    }
	    return zoom;
		}
		
		return 1.;
	}
	
	
	double getFieldValue(Data data, DataField field)
	{
		if (field == DataField.TIME_OFFSET)
			return data.time_offset;
		
		if (field == DataField.FREQ_OFFSET)
			return data.freq_offset;
		
		if (field == DataField.JITTER)
			return data.jitter;
		
		if (field == DataField.STABILITY)
			return data.stability;
		
		if (field == DataField.DELAY)
			return data.delay;
		
		if (field == DataField.DISPERSION)
			return data.dispersion;
		
		throw new IllegalArgumentException();
	}
	
	/**
	 * Time offset, jitter, delay and dispersion share the time zoom; frequency offset and
	 * stability share the ppm zoom.
	 */
	double getFieldZoom(DataField field)
	{
		if (field == DataField.TIME_OFFSET)
			return m_zoom_time;
		
		if (field == DataField.FREQ_OFFSET)
			return m_zoom_ppm;
		
		if (field == DataField.JITTER)
			return m_zoom_time;
		
		if (field == DataField.STABILITY)
			return m_zoom_ppm;
		
		if (field == DataField.DELAY)
			return m_zoom_time;
		
		if (field == DataField.DISPERSION)
			return m_zoom_time;
		
		throw new IllegalArgumentException();
	}
	
	Color getFieldColor(DataField field)
	{
		if (field == DataField.TIME_OFFSET)
			return m_color_time;
		
		if (field == DataField.FREQ_OFFSET)
			return m_color_freq;
		
		if (field == DataField.JITTER)
			return m_color_jitter;
		
		if (field == DataField.STABILITY)
			return m_color_stability;
		
		if (field == DataField.DELAY)
			return m_color_delay;
		
		if (field == DataField.DISPERSION)
			return m_color_dispersion;
		
		throw new IllegalArgumentException();
	}
	
	/**
	 * An empty name selects the loop colour; any other name is looked up per peer, and a name
	 * missing from the map makes the unboxing throw NullPointerException. Frequency offset and
	 * stability have no per-peer colour and ignore the name.
	 */
	int getFieldRGB(DataField field, String name)
	{
		if (field == DataField.TIME_OFFSET)
		{
			if ("".equals(name))
				return m_rgb_loop_time;
			else
				return m_rgb_time.get( name );
		}
		
		if (field == DataField.FREQ_OFFSET)
			return m_rgb_loop_freq;
		
		if (field == DataField.JITTER)
		{
			if ("".equals(name))
				return m_rgb_loop_jitter;
			else
				return m_rgb_jitter.get( name );
		}
		
		if (field == DataField.STABILITY)
			return m_rgb_loop_stability;
		
		if (field == DataField.DELAY)
			return m_rgb_delay.get( name );
		
		if (field == DataField.DISPERSION)
			return m_rgb_dispersion.get( name );
		
		throw new IllegalArgumentException();
	}

	static final Font FONT;
	static final Font FONT_BOLD;
	
	abstract static class LineReader
	{
		abstract String readLine();
	}
	
	// blends the pixel into the plot area using the alpha in the top byte
	void plot(final int x, final int y, final int rgb)
	{
		if (x < PLOT_X || y < PLOT_Y || x >= PLOT_END_X || y >= PLOT_END_Y)
			return;
		
		// The top byte is sign-extended by the shift, so an alpha of 0x80 or more comes out
		// negative and is corrected to 0..255 just below.
		int a = rgb >> 24;
		if (a == 0) // completely transparent
			return;
		if (a < 0) a += 256;
		
		// Full opacity writes the packed value straight into the buffer, keeping the alpha byte;
		// partial alpha writes only the three colour bytes.
		if (a == 255) // fast plot
			m_databuffer.setElem(y * CONTENT_W + x, rgb);
		else {
			// Index assumes a buffer row of CONTENT_W pixels; the bounds check above keeps x and y
			// inside the plot area, so the index stays in range.
			final int old = m_databuffer.getElem(y * CONTENT_W + x);
			int r = rgb       & 255;
			int g = rgb >> 8  & 255;
			int b = rgb >> 16 & 255;
			r *= a;
			g *= a;
			b *= a;
			
			int old_r = old       & 255;
			int old_g = old >> 8  & 255;
			int old_b = old >> 16 & 255;
			final int q = 255 - a;
			old_r *= q;
			old_g *= q;
			old_b *= q;
			
			r += old_r;
			g += old_g;
			b += old_b;
			// Dividing by 256 rather than 255 makes the blend slightly darker; with a = 0x40, red
			// 0x76 over white gives (0x76*64 + 255*191) >> 8 = 219.
			r >>= 8;
			g >>= 8;
			b >>= 8;
			
			// The result has alpha 0, so a blended pixel loses whatever alpha byte it held before.
			final int new_rgb = r + (g << 8) + (b << 16);
			m_databuffer.setElem(y * CONTENT_W + x, new_rgb);
		}
	}
	
	// fills the rectangle, both corners inclusive
	void fl(final int x1, final int y1, final int x2, final int y2, final int rgb)
	{
		for (int x=x1; x<=x2; x++)
		for (int y=y1; y<=y2; y++)
			plot(x,y,rgb);
	}
	
	// Bresenham-style line, with special cases for vertical, horizontal and diagonal lines
	void drawline(int x1, int y1, int x2, int y2, final int rgb)
	{
		// Vertical and horizontal lines are drawn inclusive of both end points after ordering
		// them.
		if (x1 == x2)
		{
			if (y1 == y2) {
				plot(x1, y1, rgb);
				return;
			}
			
			if (y1 > y2) {  // swap
				int h = x1;
				x1 = x2;
				x2 = h;
				h = y1;
				y1 = y2;
				y2 = h;
			}
			for (int y=y1; y<=y2; y++)
				plot(x1, y, rgb);
			return;
		}
		
		if (y1 == y2)
		{
			if (x1 > x2) {  // swap
				int h = x1;
				x1 = x2;
				x2 = h;
				h = y1;
				y1 = y2;
				y2 = h;
			}
			for (int x=x1; x<=x2; x++)
				plot(x, y1, rgb);
			return;
		}
		
		// Exact 45 degree lines step x and y together without an error term.
		if (Math.abs(x2 - x1) == Math.abs(y2 - y1))
		{
			if (x1 > x2) {  // swap
				int h = x1;
				x1 = x2;
				x2 = h;
				h = y1;
				y1 = y2;
				y2 = h;
			}
			if (y2 > y1)
			{
				int x = x1, y = y1;
				while (x <= x2)
				{
					plot(x, y, rgb);
					x+=1;
					y+=1;
				}
				return;
			} else {
				int x = x1, y = y1;
				while (x <= x2)
				{
					plot(x, y, rgb);
					x+=1;
					y-=1;
				}
				return;
			}
		}
		
		// Shallow line: step one pixel in x and advance y when the accumulated error passes
		// delta_x, e.g. (0,0) to (4,1) moves y once, at x = 3.
		if (Math.abs(x2-x1) > Math.abs(y2-y1))
		{
			if (x1 > x2) {  // swap
				int h = x1;
				x1 = x2;
				x2 = h;
				h = y1;
				y1 = y2;
				y2 = h;
			}
			final int delta_x = x2 - x1,
			          delta_y = Math.abs(y2-y1);
			int a = 0, y = y1;
			if (y2 > y1) {
				for (int x=x1; x<=x2; x++) {
					a += delta_y;
					if ( a > delta_x) {
						y++;
						a-=delta_x;
					}
					plot(x,y,rgb);
				}
			} else {
				for (int x=x1; x<=x2; x++) {
					a += delta_y;
					if ( a > delta_x) {
						y--;
						a-=delta_x;
					}
					plot(x,y,rgb);
				}
			}
			return;
		}
		
		// steep line: |y2-y1| > |x2-x1|
		{
			if (y1 > y2) {  // swap
				int h = x1;
				x1 = x2;
				x2 = h;
				h = y1;
				y1 = y2;
				y2 = h;
			}
			final int delta_y = y2-y1,
			          delta_x = Math.abs(x2 - x1);
			int a = 0, x = x1;
			if (x2 > x1) {
				// The loop stops before y2, so the final end point of a steep line is never drawn,
				// unlike the other cases which include both ends.
				for (int y=y1; y<y2; y++) {
					a += delta_x;
					if ( a > delta_y) {
						x++;
						a-=delta_y;
					}
					plot(x,y,rgb);
				}
			} else {
				for (int y=y1; y<y2; y++) {
					a += delta_x;
					if ( a > delta_y) {
						x--;
						a-=delta_y;
					}
					plot(x,y,rgb);
				}
			}
			return;
		}
		
	}
}
