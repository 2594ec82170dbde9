package at.ixtenia.hmc.external;

import at.ixtenia.hmc.Database;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCStyleTabControl;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.FileDialog;
import at.ixtenia.hmc.dialogs.QuestionDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;
import at.ixtenia.tools.utilities.MyChangeListener;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One instance is either a loop view or a peer view, fixed by the constructor argument kept in
 * m_peerstat_mode. The constructor only sets colours and zoom; the widgets, the off-screen image
 * and every listener come from init.
 */
@SuppressWarnings("serial")
public final class NTPStatView extends JPanel
{
	/**
	 * Callback for views that mirror this one's statistics. It fires on the event thread through
	 * m_runnable_ul after data is acquired, cleared or re-initialized, and calls made in quick
	 * succession are merged into one.
	 */
	interface UpdateListener
	{
		/**
		 * Receives the view whose data changed, so one listener type can serve both the loop view
		 * and the peer view.
		 */
		void updated(NTPStatView ntpStatView);
	}
	
	/**
	 * Selects one plotted series. getFieldValue, getFieldZoom, getFieldColor and getFieldRGB each
	 * map every constant to the sample member, the vertical scale, the Color and the packed pixel
	 * value used for that series.
	 */
	enum DataField
	{
		TIME_OFFSET,
		FREQ_OFFSET,
		JITTER,
		STABILITY,
		DELAY,
		DISPERSION
	}
	
	/**
	 * The current left-button behaviour in the plot. The two toggle buttons in init switch between
	 * DRAG_MODE, which pans, and MARK_MODE, which selects a span to zoom into; the field
	 * m_mouseMode starts in DRAG_MODE.
	 */
	private enum MouseMode
	{
		NONE,
		DRAG_MODE,
		MARK_MODE,
	}
	
	/**
	 * Loaded once when the class is initialized, so a missing resource affects every instance
	 * alike.
	 */
	protected static final Image IMAGE_HELP = ImageLoader.loadImageFromResource("pics/buttons/fragezeichen.gif");

	// colors for the time and frequency plot
	Color m_color_time = new Color(0x33, 0x76, 0x76, 0x60); // dark grey-green
	/**
	 * These Color objects are what getFieldColor returns. The colour buttons replace them with
	 * opaque versions of the picked colour, while the pixels that are actually plotted come from
	 * the m_rgb_* integers below.
	 */
	Color m_color_freq = new Color(0x76, 0x33, 0x76, 0x60); // violet
	Color m_color_jitter      = new Color(0x33, 0x33, 0x76, 0x40); // a kind of blue
	Color m_color_stability   = new Color(0xEE, 0x76, 0x33, 0x80); // orange
	/**
	 * The delay and dispersion colours take the Color object that the frequency and stability
	 * fields hold at construction. A later colour pick that assigns a new object to m_color_freq
	 * or m_color_stability leaves these two unchanged.
	 */
	Color m_color_delay       = m_color_freq;
	Color m_color_dispersion  = m_color_stability;

	// packed as alpha << 24 | blue << 16 | green << 8 | red, see plot()
	int m_rgb_loop_time       = 0x40337676;
	/**
	 * draw_data blends these loop-series values with plot(), which reads the top byte as alpha. A
	 * colour button keeps only the picked colour's low 24 bits and sets the top byte to 0x40, and
	 * init_colors may replace the defaults with values saved in m_db_hash.
	 */
	int m_rgb_loop_freq       = 0x40763376;
	int m_rgb_loop_jitter     = 0x40333376;
	int m_rgb_loop_stability  = 0x40ee7633;
	/**
	 * Per-peer pixel values keyed by peer address. aquire_peerstat_data fills them when it first
	 * meets an address, either from values saved in m_db_hash or from a value derived from the
	 * address hash; the peer colour buttons overwrite them.
	 */
	HashMap<String,Integer> m_rgb_time        = new HashMap<String,Integer>();
	HashMap<String,Integer> m_rgb_jitter      = new HashMap<String,Integer>();
	HashMap<String,Integer> m_rgb_delay       = new HashMap<String,Integer>();
	HashMap<String,Integer> m_rgb_dispersion  = new HashMap<String,Integer>();


    // x-position of peers table items
	static final int PEERS_OFFSET_TALLY=4;
	/**
	 * Each x position is the previous one plus a fixed width, so changing one width shifts every
	 * column to its right; for example PEER is 24 and REFID is 124. create_realtime_panel adds
	 * x_offset to these values to place the peer table headers.
	 */
	static final int PEERS_OFFSET_PEER=PEERS_OFFSET_TALLY+20;
	static final int PEERS_OFFSET_REFID=PEERS_OFFSET_PEER+100;
	static final int PEERS_OFFSET_STRATUM=PEERS_OFFSET_REFID+100;
	static final int PEERS_OFFSET_WHEN=PEERS_OFFSET_STRATUM+80;
	static final int PEERS_OFFSET_POLL=PEERS_OFFSET_WHEN+60;
	static final int PEERS_OFFSET_REACH=PEERS_OFFSET_POLL+60;
	static final int PEERS_OFFSET_DELAY=PEERS_OFFSET_REACH+70;
	static final int PEERS_OFFSET_OFFSET=PEERS_OFFSET_DELAY+70;
	static final int PEERS_OFFSET_JITTER=PEERS_OFFSET_OFFSET+70;
	static final int PEERS_OFFSET_DISPERSION=PEERS_OFFSET_JITTER+70;

	static final int PEER_DETAILS_HEIGHT = 200;
	
	static final int MENU_W = 160;

	static final boolean SLOW_MODE = false;

	static final int Y_SCREEN_EXTENT = 100000;
	
	/**
	 * The plot rectangle lies inside the off-screen image: 800 by 400 pixels with its top-left
	 * corner at (100,40). CONTENT_W is also the row stride that plot() uses to index the
	 * DataBuffer, so the image must be created exactly CONTENT_W wide.
	 */
	static final int PLOT_X = 100, PLOT_Y = 40, PLOT_W = 800, PLOT_H = 400;
	static final int PLOT_END_X = PLOT_X + PLOT_W;
	static final int PLOT_END_Y = PLOT_Y + PLOT_H;
	static final int CONTENT_W = PLOT_W + 200, CONTENT_H = PLOT_H + 300;
	
	/**
	 * Both forms hold one day in milliseconds. The long form is used wherever a day count is
	 * multiplied, because an int product would overflow beyond about 24 days of milliseconds.
	 */
	static final int MILLIS_PER_DAY = 86400000;
	static final long LONG_MILLIS_PER_DAY = 86400000L;
	/**
	 * m_jframe is the owner of the colour dialog and may be null, as in main and the applet.
	 * m_peerstat_mode decides which widgets init builds and how draw_table collects series.
	 */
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
	
	/**
	 * Set to true while code moves the scrollbar itself. The adjustment listener returns at once
	 * while it is true, so a programmatic setValue does not recompute the window a second time.
	 */
	boolean m_overriding_scrollbar = false;
	
	/**
	 * Cursor overlay state. m_line_x and m_line_y are relative to the plot's top-left corner,
	 * m_line_x indexes m_values_shown for the value readout, and the horizontal line is drawn only
	 * when m_h_line_shown is set as well.
	 */
	boolean m_line_shown = false;
	boolean m_h_line_shown = false;
	int m_line_x, m_line_y;

	/**
	 * m_image is created as TYPE_INT_RGB, so its DataBuffer holds one int per pixel at index
	 * y*CONTENT_W+x, which plot() writes directly. m_g draws grid lines and text into the same
	 * image.
	 */
	BufferedImage m_image;
	DataBuffer m_databuffer;
	Graphics2D m_g;
	
	/**
	 * This initializer runs before the constructor body, so init_colors can already read the saved
	 * colours there. The map is shared by every instance through Database.map under one fixed key,
	 * so a colour picked in one view is stored where the next view reads it.
	 */
	HashMap<String, Object> m_db_hash = init_db(); 
	/**
	 * Returns the shared settings map, creating and registering an empty one the first time, so
	 * later lookups find the same object.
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
		/**
		 * Immutable sample. mjd is the day number that time_string counts from 17 Nov 1858 UTC,
		 * and day_millis is the time within that day. Loop samples leave delay and dispersion at
		 * 0; peer samples leave freq_offset, stability and poll_interval at 0.
		 */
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
		 * Orders by day first and then by time of day. For example (60000, 5000) against (60000,
		 * 3000) returns 1. It returns 0 only for identical times, and the merge code treats that
		 * result as a collision.
		 */
		public int compareTime(Data other)
		{
			if ( mjd < other.mjd ) return -1;
			if ( mjd > other.mjd ) return 1;
			if ( day_millis < other.day_millis ) return -1;
			if ( day_millis > other.day_millis ) return 1;
			return 0;
		}
		/**
		 * The same ordering against a raw day and time pair, which avoids building a Data object.
		 * Data.this separates the fields from the parameters that shadow them.
		 */
		public int compareTime(int mjd, int day_millis)
		{
			if ( Data.this.mjd < mjd ) return -1;
			if ( Data.this.mjd > mjd ) return 1;
			if ( Data.this.day_millis < day_millis ) return -1;
			if ( Data.this.day_millis > day_millis ) return 1;
			return 0;
		}
	}

	/**
	 * Maps a series key to its samples. Each array is sorted by time with no two equal times,
	 * because the acquire methods check or sort before storing; draw_data and
	 * getFirstIndexFromTime rely on that order for binary search.
	 */
	HashMap<String, Data[]> m_data = new HashMap<String, Data[]>();
	/**
	 * first_* and last_* hold the earliest and latest sample over all keys. The window clamps, the
	 * scrollbar fraction and the load panel labels all use them. While m_initialized_time_limits
	 * is false, the next loaded batch sets them without comparing.
	 */
	int first_mjd, first_day_millis;
	int last_mjd, last_day_millis;
	boolean m_initialized_time_limits = false;
	boolean m_hasValues = false;
	/**
	 * Loop summary values written by calc_loop_statistics and zeroed by clear.
	 * OverviewPanel.update_loop reads them only when m_hasValues is true.
	 */
	double m_avg_time_offset, m_avg_abs_time_offset, m_dev_time_offset, m_dev_time;
	double m_min_time_offset, m_max_time_offset, m_avg_freq_offset, m_min_freq_offset, m_max_freq_offset;
	double m_avg_jitter, m_min_jitter, m_max_jitter, m_avg_stability, m_min_stability, m_max_stability;
	/**
	 * Per-peer summaries keyed by peer address, written by calc_peer_statistics. update_peer
	 * unboxes these values, so each key of m_data must have an entry before the overview is
	 * rebuilt.
	 */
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
	 * One list per plot column. draw_data clears and refills them only while drawing the ""
	 * series, and paint reads the column under the cursor to print values. In the peer view no ""
	 * key exists, so the lists stay empty.
	 */
	ArrayList<Data>[] m_values_shown = createLooopDataArrayListArray();
	
	// one list of shown values per plot column
	@SuppressWarnings("unchecked")
	ArrayList<Data>[] createLooopDataArrayListArray()
	{
		// Java cannot create an array of a generic type, hence the raw array and the unchecked
		// annotation. Every slot gets its own empty list, so paint can call size() on any column
		// from 0 to 799.
		ArrayList<Data>[] lists = new ArrayList[PLOT_W];
		for (int i=0; i<PLOT_W; i++)
			lists[i] = new ArrayList<Data>();
		return lists;
	}
	
	/**
	 * HashSet order is unspecified, so listeners are notified in no fixed order.
	 */
	Set<UpdateListener> m_update_listeners = new HashSet<UpdateListener>();
	
	/**
	 * The index selects a step in a 1-2-5 scale and the double is the matching pixels-per-unit
	 * factor. The time index starts at 22 in loop mode and 12 in peer mode; the ppm index starts
	 * at 0. Buttons keep the time index within -4..30 and the ppm index within -10..20.
	 */
	int m_zoomidx_time, m_zoomidx_ppm;
	double m_zoom_time, m_zoom_ppm;

	// zoom steps follow the 1-2-5 sequence
	double zoomidx_to_zoom(int zoomidx)
	{
		// Each whole step of three indices multiplies the factor by 10. Going up: 1→2, 2→5, 3→10,
		// 4→20; going down: -1→0.5, -2→0.2, -3→0.1. So index 22 gives 2×10^7, where one
		// microsecond spans 20 pixels, and index 12 gives 10^4.
		double zoom = 1;
		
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
					// The loop index is never negative, so i%3 is always 0, 1 or 2 and this branch
					// cannot run.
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
	
	
	/**
	 * Every constant is matched, so the exception would only fire for a constant added to
	 * DataField without a branch here.
	 */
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
	 * Time-like series (time offset, jitter, delay, dispersion) share m_zoom_time, and frequency
	 * and stability share m_zoom_ppm. Each zoom button group therefore rescales only its own set
	 * of series.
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
	
	/**
	 * Gives the Color object of a series. The pixels themselves come from getFieldRGB.
	 */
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
	 * An empty name selects the loop value for time offset and jitter. Any other name must already
	 * have an entry in the matching per-peer map, because the Integer is unboxed on return. Delay
	 * and dispersion always use the per-peer maps; frequency and stability always use the loop
	 * value.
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
	
	static final Font FONT=new Font("Lucida Sans Regular", Font.PLAIN,11);
	static final Font FONT_BOLD=new Font("Lucida Sans Regular", Font.BOLD, 11);
	
	/**
	 * Source of text lines for the acquire methods, which read until readLine returns null.
	 * FileLineReader is the file-backed implementation.
	 */
	abstract static class LineReader
	{
		abstract String readLine();
	}
	
	// blends the pixel into the plot area using the alpha in the top byte
	void plot(final int x, final int y, final int rgb)
	{
		// Pixels outside the plot rectangle are dropped here, so callers may pass lines that reach
		// beyond it. The alpha is the top byte; because the shift keeps the sign, values of 128
		// and above come out negative and are corrected by adding 256.
		if (x < PLOT_X || y < PLOT_Y || x >= PLOT_END_X || y >= PLOT_END_Y)
			return;
		
		int a = rgb >> 24;
		if (a == 0) // completely transparent
			return;
		if (a < 0) a += 256;
		
		// Full alpha stores the value as it is; any lower alpha falls through to the blend below.
		if (a == 255) // fast plot
			m_databuffer.setElem(y * CONTENT_W + x, rgb);
		else {
			// Each channel becomes (new*a + old*(255-a)) >> 8. For example, alpha 64 with new
			// channel 118 over white gives (118*64 + 255*191) >> 8 = 219. The shift divides by
			// 256, so even full blending onto white ends one or two steps below 255.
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
			r >>= 8;
			g >>= 8;
			b >>= 8;
			
			final int new_rgb = r + (g << 8) + (b << 16);
			m_databuffer.setElem(y * CONTENT_W + x, new_rgb);
		}
	}
	
	// fills the rectangle, both corners inclusive
	void fl(final int x1, final int y1, final int x2, final int y2, final int rgb)
	{
		// Fills every pixel from (x1,y1) to (x2,y2) inclusive through plot(), so it blends and
		// clips. draw_data passes a 3×3 block to mark a column holding a single sample.
		for (int x=x1; x<=x2; x++)
		for (int y=y1; y<=y2; y++)
			plot(x,y,rgb);
	}
	
	// Bresenham-style line, with special cases for vertical, horizontal and diagonal lines
	void drawline(int x1, int y1, int x2, int y2, final int rgb)
	{
		// A single point or a vertical run. Points are swapped so y increases, and both end points
		// are plotted.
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
		
		// Horizontal run. Points are swapped so x increases, and both end points are plotted.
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
		
		// Exact 45-degree lines step one pixel in x and one in y per pixel, with the y direction
		// taken from the order of the end points after swapping.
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
		
		// Shallow line: x advances every pixel, and a rises by delta_y until it passes delta_x,
		// which moves y one row. For (0,0) to (4,2) a runs 2, 4, 6→2, 4, 6→2, plotting (0,0) (1,0)
		// (2,1) (3,1) (4,2).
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
			// Steep line: the roles of x and y are swapped from the shallow case. The loop stops
			// before y2, so the row y2 itself is not plotted in this case.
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
	/**
	 * Colour of the frame around the plot and of the tick marks and swatch borders.
	 */
	static Color frame_color=new Color(170,170,170,255);
	/**
	 * Left edge of the shown window. Zeros mean no data has been loaded, which the label code
	 * tests to leave the time text empty. time_range indexes time_range_days and
	 * time_range_day_millis; 14 is 24 hours.
	 */
	int start_mjd = 0;
	int start_day_millis = 0;
	int time_range = 14;

	/**
	 * m_dragging is true only between a left press inside the plot in drag mode and its release.
	 * marking is true between a left press in mark mode and its release; paint then shades the
	 * span.
	 */
	private MouseMode m_mouseMode = MouseMode.DRAG_MODE;
	private boolean m_dragging = false;
	private double m_y_offset = 0.0;
	private boolean marking = false;

	public void init()
	{
		// The image has to exist before draw_table runs, and its int raster is what plot() writes
		// into.
		m_image = new BufferedImage(CONTENT_W, CONTENT_H, BufferedImage.TYPE_INT_RGB);
		m_databuffer = m_image.getRaster().getDataBuffer();
		m_g = (Graphics2D)m_image.getGraphics();

		// With no layout manager, every child below needs an explicit size and location, or it
		// stays zero-sized and invisible.
		setLayout(null);

		// The time-range buttons: plus narrows the window, the middle button returns to 24 hours,
		// and minus widens it. Each listener below recenters or clamps start_* and then redraws.
		m_jbuttonPlus = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/plus.png"), "");
		m_jbuttonPlus.setFont(FONT);
		m_jbuttonPlus.setSize(20,20);
		m_jbuttonPlus.setLocation(100,515);
		add(m_jbuttonPlus);

		m_jbutton24h = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/zero.png"), "");
		// Starts disabled because time_range starts at 14; the listeners enable it whenever the
		// index leaves 14.
		m_jbutton24h.setEnabled(false);
		m_jbutton24h.setFont(FONT);
		m_jbutton24h.setSize(20,20);
		m_jbutton24h.setLocation(125,515);
		add(m_jbutton24h);

		m_jbuttonMinus = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/minus.png"), "");
		m_jbuttonMinus.setFont(FONT);
		m_jbuttonMinus.setSize(20,20);
		m_jbuttonMinus.setLocation(150,515);
		add(m_jbuttonMinus);

		// The range label shows the localized length of the current window. m_jlabelTime shows its
		// start and end once data exists.
		m_jlabelTimeRange = new JLabel(time_range_string(time_range));
		m_jlabelTimeRange.setFont(FONT);
		m_jlabelTimeRange.setSize(100,20);
		m_jlabelTimeRange.setLocation(200,515);
		add(m_jlabelTimeRange);

		m_jlabelTime = new JLabel("");
		m_jlabelTime.setFont(FONT);
		m_jlabelTime.setSize(600,20);
		m_jlabelTime.setLocation(300,515);
		add(m_jlabelTime);

		// Vertical zoom for the left, time-like axis. Plus raises m_zoomidx_time and minus lowers
		// it.
		m_jbuttonTimeZoomIn = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/plus.png"), "");
		m_jbuttonTimeZoomIn.setSize(20,20);
		m_jbuttonTimeZoomIn.setLocation(30,5);
		add(m_jbuttonTimeZoomIn);

		m_jbuttonTimeDefault = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/zero.png"), "");
		// Starts disabled; the zoom listeners enable it whenever the time index differs from 22.
		m_jbuttonTimeDefault.setEnabled(false);
		m_jbuttonTimeDefault.setSize(20,20);
		m_jbuttonTimeDefault.setLocation(55,5);
		add(m_jbuttonTimeDefault);

		m_jbuttonTimeZoomOut = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/minus.png"), "");
		m_jbuttonTimeZoomOut.setSize(20,20);
		m_jbuttonTimeZoomOut.setLocation(80,5);
		add(m_jbuttonTimeZoomOut);

		m_jbuttonPPMZoomIn = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/plus.png"), "");
		// The ppm zoom buttons sit beside the right-hand scale and are hidden in the peer view,
		// where no frequency or stability series is drawn.
		m_jbuttonPPMZoomIn.setVisible(!m_peerstat_mode);
		m_jbuttonPPMZoomIn.setSize(20,20);
		m_jbuttonPPMZoomIn.setLocation(900,5);
		add(m_jbuttonPPMZoomIn);

		m_jbuttonPPMDefault = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/zero.png"), "");
		m_jbuttonPPMDefault.setVisible(!m_peerstat_mode);
		m_jbuttonPPMDefault.setEnabled(false);
		m_jbuttonPPMDefault.setSize(20,20);
		m_jbuttonPPMDefault.setLocation(925,5);
		add(m_jbuttonPPMDefault);

		m_jbuttonPPMZoomOut = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/minus.png"), "");
		m_jbuttonPPMZoomOut.setVisible(!m_peerstat_mode);
		m_jbuttonPPMZoomOut.setSize(20,20);
		m_jbuttonPPMZoomOut.setLocation(950,5);
		add(m_jbuttonPPMZoomOut);

		m_jbuttonModeDrag = new JToggleButton(Localizer.localize("@STR_NTPStatView_Drag"));
		m_jbuttonModeDrag.setFocusable(false);
		m_jbuttonModeDrag.setBackground(Color.white);
		m_jbuttonModeDrag.setFont(FONT);
		m_jbuttonModeDrag.setSize(m_jbuttonModeDrag.getPreferredSize().width,20);
		// The Drag button is placed so it ends 5 pixels left of x=500 and Mark starts at 505, so
		// the pair sits around that point whatever width the localized texts need.
		m_jbuttonModeDrag.setLocation(500 - m_jbuttonModeDrag.getPreferredSize().width - 5 ,5);
		m_jbuttonModeDrag.setSelected(true);
		add(m_jbuttonModeDrag);

		m_jbuttonModeMark = new JToggleButton(Localizer.localize("@STR_NTPStatView_Mark"));
		m_jbuttonModeMark.setFocusable(false);
		m_jbuttonModeMark.setBackground(Color.white);
		m_jbuttonModeMark.setFont(FONT);
		m_jbuttonModeMark.setSize(m_jbuttonModeMark.getPreferredSize().width,20);
		m_jbuttonModeMark.setLocation(505,5);
		add(m_jbuttonModeMark);

		// The scrollbar works in thousandths of the whole data span. initScrollBar sets the thumb
		// size and position from the current window, and the listener turns a user-set value back
		// into a start time.
		m_jsbar = new JScrollBar(JScrollBar.HORIZONTAL);
		m_jsbar.setMinimum(0);
		m_jsbar.setMaximum(1000);
		initScrollBar();
		m_jsbar.setSize(800,20);
		m_jsbar.setLocation(100,485);
		add(m_jsbar);

		// The loop view gets one column per loop series: a heading, a visibility checkbox and a
		// colour swatch, 140 pixels apart. A fifth heading for poll interval has no checkbox.
		// paint prints the readout values under these same columns.
		if (!m_peerstat_mode)
		{
			// configure checkboxes
			int x_distance = 140;
			int heading_x_offset = 5;
			int x = 110, y = 570;

			// time offset
			JLabel jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_time_offset"));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x+heading_x_offset,y-20);
			add(jlabel);
			m_jcheckTimeOffset = new JCheckBox();
			m_jcheckTimeOffset.setFont(FONT);
			m_jcheckTimeOffset.setBackground(Color.white);
			m_jcheckTimeOffset.setSelected(true);
			m_jcheckTimeOffset.setSize(20,20);
			m_jcheckTimeOffset.setLocation(x,y);
			add(m_jcheckTimeOffset);
			final JButton jbuttonColor_time_offset = new JButton();
			jbuttonColor_time_offset.setFocusable(false);
			jbuttonColor_time_offset.setHorizontalAlignment(SwingConstants.LEFT);
			jbuttonColor_time_offset.setFont(FONT);
			jbuttonColor_time_offset.setBorder(null);
			// The swatch shows a lighter version of the series colour, because the series itself
			// is drawn mostly transparent (alpha 0x40) over white.
			jbuttonColor_time_offset.setBackground(new Color(brighten_rgb(m_rgb_loop_time&0xffffff)|0xff000000));
			jbuttonColor_time_offset.setSize(90,16);
			jbuttonColor_time_offset.setBorder(new LineBorder(frame_color,1));
			jbuttonColor_time_offset.setLocation(x+20,y+3);
			add(jbuttonColor_time_offset);
			// A picked colour replaces both the Color and the blended pixel value, with alpha set
			// back to 0x40, and is stored under the key that init_colors reads. The plot is then
			// redrawn. Cancelling the dialog returns null and changes nothing.
			jbuttonColor_time_offset.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Integer rgb_ = NTPStatView.this.show_color_dialog();
					if (rgb_ != null)
					{
						int rgb = rgb_.intValue();
						m_color_time = new Color(rgb&0xffffff);
						m_rgb_loop_time = (rgb&0xffffff)|0x40000000;
						m_db_hash.put("rgb_loop_time", m_rgb_loop_time);
						jbuttonColor_time_offset.setBackground(new Color(brighten_rgb(rgb&0xffffff)|0xff000000));
						draw_table();
						repaint();
					}
				}
			});
			// frequency offset
			x += x_distance;
			// Same pattern as the time-offset column, shifted one column to the right; its colour
			// is saved under "rgb_loop_freq".
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_frequency_offset"));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x+heading_x_offset,y-20);
			add(jlabel);
			m_jcheckFreqOffset = new JCheckBox("");
			m_jcheckFreqOffset.setFont(FONT);
			m_jcheckFreqOffset.setBackground(Color.white);
			m_jcheckFreqOffset.setSelected(true);
			m_jcheckFreqOffset.setSize(20,20);
			m_jcheckFreqOffset.setLocation(x,y);
			add(m_jcheckFreqOffset);
			final JButton jbuttonColor_freq_offset = new JButton();
			jbuttonColor_freq_offset.setFocusable(false);
			jbuttonColor_freq_offset.setHorizontalAlignment(SwingConstants.LEFT);
			jbuttonColor_freq_offset.setFont(FONT);
			jbuttonColor_freq_offset.setBorder(null);
			jbuttonColor_freq_offset.setBackground(new Color(brighten_rgb(m_rgb_loop_freq&0xffffff)|0xff000000));
			jbuttonColor_freq_offset.setSize(90,16);
			jbuttonColor_freq_offset.setBorder(new LineBorder(frame_color,1));
			jbuttonColor_freq_offset.setLocation(x+20,y+3);
			add(jbuttonColor_freq_offset);
			jbuttonColor_freq_offset.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Integer rgb_ = NTPStatView.this.show_color_dialog();
					if (rgb_ != null)
					{
						int rgb = rgb_.intValue();
						m_color_freq = new Color(rgb&0xffffff);
						m_rgb_loop_freq = (rgb&0xffffff)|0x40000000;
						m_db_hash.put("rgb_loop_freq", m_rgb_loop_freq);
						jbuttonColor_freq_offset.setBackground(new Color(brighten_rgb(rgb&0xffffff)|0xff000000));
						draw_table();
						repaint();
					}
				}
			});
			// jitter
			x += x_distance;
			// Jitter column, same pattern; its colour is saved under "rgb_loop_jitter".
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_jitter"));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x+heading_x_offset,y-20);
			add(jlabel);
			m_jcheckJitter = new JCheckBox("");
			m_jcheckJitter.setFont(FONT);
			m_jcheckJitter.setBackground(Color.white);
			m_jcheckJitter.setSelected(true);
			m_jcheckJitter.setSize(20,20);
			m_jcheckJitter.setLocation(x,y);
			add(m_jcheckJitter);
			final JButton jbuttonColor_jitter = new JButton();
			jbuttonColor_jitter.setFocusable(false);
			jbuttonColor_jitter.setHorizontalAlignment(SwingConstants.LEFT);
			jbuttonColor_jitter.setFont(FONT);
			jbuttonColor_jitter.setBorder(null);
			jbuttonColor_jitter.setBackground(new Color(brighten_rgb(m_rgb_loop_jitter&0xffffff)|0xff000000));
			jbuttonColor_jitter.setSize(90,16);
			jbuttonColor_jitter.setBorder(new LineBorder(frame_color,1));
			jbuttonColor_jitter.setLocation(x+20,y+3);
			add(jbuttonColor_jitter);
			jbuttonColor_jitter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Integer rgb_ = NTPStatView.this.show_color_dialog();
					if (rgb_ != null)
					{
						int rgb = rgb_.intValue();
						m_color_jitter = new Color(rgb&0xffffff);
						m_rgb_loop_jitter = (rgb&0xffffff)|0x40000000;
						m_db_hash.put("rgb_loop_jitter", m_rgb_loop_jitter);
						jbuttonColor_jitter.setBackground(new Color(brighten_rgb(rgb&0xffffff)|0xff000000));
						draw_table();
						repaint();
					}
				}
			});
			// stability
			x += x_distance;
			// Stability column, same pattern; its colour is saved under "rgb_loop_stability".
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_stability"));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x+heading_x_offset,y-20);
			add(jlabel);
			m_jcheckStability = new JCheckBox("");
			m_jcheckStability.setFont(FONT);
			m_jcheckStability.setBackground(Color.white);
			m_jcheckStability.setSelected(true);
			m_jcheckStability.setSize(20,20);
			m_jcheckStability.setLocation(x,y);
			add(m_jcheckStability);
			final JButton jbuttonColor_stability = new JButton();
			jbuttonColor_stability.setFocusable(false);
			jbuttonColor_stability.setHorizontalAlignment(SwingConstants.LEFT);
			jbuttonColor_stability.setFont(FONT);
			jbuttonColor_stability.setBorder(null);
			jbuttonColor_stability.setBackground(new Color(brighten_rgb(m_rgb_loop_stability&0xffffff)|0xff000000));
			jbuttonColor_stability.setSize(90,16);
			jbuttonColor_stability.setBorder(new LineBorder(frame_color,1));
			jbuttonColor_stability.setLocation(x+20,y+3);
			add(jbuttonColor_stability);
			jbuttonColor_stability.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Integer rgb_ = NTPStatView.this.show_color_dialog();
					if (rgb_ != null)
					{
						int rgb = rgb_.intValue();
						m_color_stability = new Color(rgb&0xffffff);
						m_rgb_loop_stability = (rgb&0xffffff)|0x40000000;
						m_db_hash.put("rgb_loop_stability", m_rgb_loop_stability);
						jbuttonColor_stability.setBackground(new Color(brighten_rgb(rgb&0xffffff)|0xff000000));
						draw_table();
						repaint();
					}
				}
			});
			// poll interval
			x += x_distance;
			// Only a heading: poll interval is not plotted, but paint prints its values beneath
			// this heading.
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_poll_interval"));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x+heading_x_offset,y-20);
			add(jlabel);
		}
		else
		{
			// The peer view puts its controls in a panel inside a scroll pane. The panel starts 28
			// pixels tall with just the four column checkboxes, and aquire_peerstat_data adds a
			// 20-pixel row for each new peer address.
			m_jpanelPeerControls = new JPanel();
			m_jpanelPeerControls.setPreferredSize(new Dimension(798,28));
			m_jpanelPeerControls.setBackground(Color.white);
			m_jpanelPeerControls.setLayout(null);

			// Column checkboxes start at x=155 and step 120. The per-peer checkboxes in
			// aquire_peerstat_data use the same x positions, so each column lines up with its
			// header.
			int x_distance = 120;
			int y = 3, x = 35 + 120;

			m_jcheckColumn_time_offset = new JCheckBox(Localizer.localize(Localizer.localize("@STR_NTPStatView_time_offset")));
			m_jcheckColumn_time_offset.setFont(FONT);
			m_jcheckColumn_time_offset.setSelected(true);
			m_jcheckColumn_time_offset.setBackground(Color.white);
			m_jcheckColumn_time_offset.setSize(x_distance,20);
			m_jcheckColumn_time_offset.setLocation(x,y);
			m_jpanelPeerControls.add(m_jcheckColumn_time_offset);
			// A column checkbox enables a peer's box in that column only while both the column box
			// and that peer's row box are selected. draw_table checks the same three boxes before
			// it draws a series.
			m_jcheckColumn_time_offset.addChangeListener(new MyChangeListener(true) {
				public void realChange(ChangeEvent e) {
					for (String ipaddr: m_jcheck_peer_time_offset.keySet())
						m_jcheck_peer_time_offset.get(ipaddr).setEnabled(m_jcheckColumn_time_offset.isSelected()&&m_jcheck_peer_all.get(ipaddr).isSelected());
					draw_table();
					repaint();
				}
			});

			x += x_distance;
			m_jcheckColumn_delay = new JCheckBox(Localizer.localize(Localizer.localize("@STR_NTPStatView_delay")));
			m_jcheckColumn_delay.setFont(FONT);
			m_jcheckColumn_delay.setSelected(true);
			m_jcheckColumn_delay.setBackground(Color.white);
			m_jcheckColumn_delay.setSize(x_distance,20);
			m_jcheckColumn_delay.setLocation(x,y);
			m_jpanelPeerControls.add(m_jcheckColumn_delay);
			m_jcheckColumn_delay.addChangeListener(new MyChangeListener(true) {
				public void realChange(ChangeEvent e) {
					for (String ipaddr: m_jcheck_peer_delay.keySet())
						m_jcheck_peer_delay.get(ipaddr).setEnabled(m_jcheckColumn_delay.isSelected()&&m_jcheck_peer_all.get(ipaddr).isSelected());
					draw_table();
					repaint();
				}
			});

			x += x_distance;
			m_jcheckColumn_dispersion = new JCheckBox(Localizer.localize(Localizer.localize("@STR_NTPStatView_dispersion")));
			m_jcheckColumn_dispersion.setFont(FONT);
			m_jcheckColumn_dispersion.setSelected(true);
			m_jcheckColumn_dispersion.setBackground(Color.white);
			m_jcheckColumn_dispersion.setSize(x_distance,20);
			m_jcheckColumn_dispersion.setLocation(x,y);
			m_jpanelPeerControls.add(m_jcheckColumn_dispersion);
			m_jcheckColumn_dispersion.addChangeListener(new MyChangeListener(true) {
				public void realChange(ChangeEvent e) {
					for (String ipaddr: m_jcheck_peer_dispersion.keySet())
						m_jcheck_peer_dispersion.get(ipaddr).setEnabled(m_jcheckColumn_dispersion.isSelected()&&m_jcheck_peer_all.get(ipaddr).isSelected());
					draw_table();
					repaint();
				}
			});

			x += x_distance;
			m_jcheckColumn_jitter = new JCheckBox(Localizer.localize(Localizer.localize("@STR_NTPStatView_jitter")));
			m_jcheckColumn_jitter.setFont(FONT);
			m_jcheckColumn_jitter.setSelected(true);
			m_jcheckColumn_jitter.setBackground(Color.white);
			m_jcheckColumn_jitter.setSize(x_distance,20);
			m_jcheckColumn_jitter.setLocation(x,y);
			m_jpanelPeerControls.add(m_jcheckColumn_jitter);
			m_jcheckColumn_jitter.addChangeListener(new MyChangeListener(true) {
				public void realChange(ChangeEvent e) {
					for (String ipaddr: m_jcheck_peer_jitter.keySet())
						m_jcheck_peer_jitter.get(ipaddr).setEnabled(m_jcheckColumn_jitter.isSelected()&&m_jcheck_peer_all.get(ipaddr).isSelected());
					draw_table();
					repaint();
				}
			});

			// The scroll pane takes the same rectangle that paint fills white in the loop view, so
			// in the peer view the peer controls replace the value readout area.
			JScrollPane jspane = new JScrollPane();
			jspane.setBackground(Color.white);
			jspane.setBorder(new LineBorder(frame_color));
			jspane.setLocation(99, 539);
			jspane.setSize(798+3, 121);
			jspane.getViewport().add(m_jpanelPeerControls);
			add(jspane);
		}

		// inits listeners
		m_jbuttonPlus.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// Narrowing keeps the window centred: start moves right by half the removed length.
			// Going from 24 h to 12 h, for example, adds 21,600,000 ms (6 h) to the start.
			long old_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
			time_range--;
			long new_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);

			long diff = old_time_delta - new_time_delta;
			long start_millis = start_mjd*LONG_MILLIS_PER_DAY + start_day_millis;
			start_millis += diff/2;
			start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
			start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);

			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / MILLIS_PER_DAY;
			end_day_millis %= MILLIS_PER_DAY;
			// If the new end would pass the last sample, the window is moved left so it ends
			// exactly there. The start is then clamped to the first sample, which wins when the
			// data is shorter than the window.
			if ((end_mjd>last_mjd) || ((end_mjd==last_mjd) && (end_day_millis>last_day_millis)))
			{
				end_mjd = last_mjd;
				end_day_millis = last_day_millis;
				long end_millis = end_mjd*LONG_MILLIS_PER_DAY + end_day_millis;
				start_millis = end_millis - new_time_delta;
				start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
				start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);
			}
			if ((start_mjd<first_mjd) || ((start_mjd==first_mjd) && (start_day_millis<first_day_millis)))
			{
				start_mjd = first_mjd;
				start_day_millis = first_day_millis;
			}

			// The plus button stops at index 0 (1 second) and the minus button at index 20 (140
			// days), although the range tables go up to 25.
			m_jbuttonPlus.setEnabled(time_range>0);
			m_jbutton24h.setEnabled(time_range!=14);
			m_jbuttonMinus.setEnabled(time_range<20);
			initScrollBar();
			m_jlabelTimeRange.setText(time_range_string(time_range));
			long end_millis = (start_mjd+time_range_days(time_range))*LONG_MILLIS_PER_DAY + start_day_millis + time_range_day_millis(time_range);
			// Start values of zero mean nothing is loaded, so the time label stays empty instead
			// of showing the epoch date.
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});
		m_jbutton24h.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// Jumps straight to index 14 (24 hours). Unlike plus and minus it keeps the current
			// start and does not recentre, then clamps the end and the start the same way.
			time_range = 14; /* 24 h */
			long new_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);

			long start_millis = start_mjd*LONG_MILLIS_PER_DAY + start_day_millis;

			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / MILLIS_PER_DAY;
			end_day_millis %= MILLIS_PER_DAY;
			if ((end_mjd>last_mjd) || ((end_mjd==last_mjd) && (end_day_millis>last_day_millis)))
			{
				end_mjd = last_mjd;
				end_day_millis = last_day_millis;
				long end_millis = end_mjd*LONG_MILLIS_PER_DAY + end_day_millis;
				start_millis = end_millis - new_time_delta;
				start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
				start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);
			}
			if ((start_mjd<first_mjd) || ((start_mjd==first_mjd) && (start_day_millis<first_day_millis)))
			{
				start_mjd = first_mjd;
				start_day_millis = first_day_millis;
			}

			m_jbuttonPlus.setEnabled(time_range>0);
			m_jbutton24h.setEnabled(time_range!=14);
			m_jbuttonMinus.setEnabled(time_range<20);
			initScrollBar();
			m_jlabelTimeRange.setText(time_range_string(time_range));
			long end_millis = (start_mjd+time_range_days(time_range))*LONG_MILLIS_PER_DAY + start_day_millis + time_range_day_millis(time_range);
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});
		m_jbuttonMinus.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// Widening keeps the window centred: start moves left by half the added length. Going
			// from 24 h to 2 days moves it 43,200,000 ms earlier before the clamps are applied.
			long old_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
			time_range++;
			long new_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);

			long diff = new_time_delta - old_time_delta;
			long start_millis = start_mjd*LONG_MILLIS_PER_DAY + start_day_millis;
			start_millis -= diff/2;
			start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
			start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);

			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / MILLIS_PER_DAY;
			end_day_millis %= MILLIS_PER_DAY;
			if ((end_mjd>last_mjd) || ((end_mjd==last_mjd) && (end_day_millis>last_day_millis)))
			{
				end_mjd = last_mjd;
				end_day_millis = last_day_millis;
				long end_millis = end_mjd*LONG_MILLIS_PER_DAY + end_day_millis;
				start_millis = end_millis - new_time_delta;
				start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
				start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);
			}
			if ((start_mjd<first_mjd) || ((start_mjd==first_mjd) && (start_day_millis<first_day_millis)))
			{
				start_mjd = first_mjd;
				start_day_millis = first_day_millis;
			}

			m_jbuttonPlus.setEnabled(time_range>0);
			m_jbutton24h.setEnabled(time_range!=14);
			m_jbuttonMinus.setEnabled(time_range<20);
			initScrollBar();
			m_jlabelTimeRange.setText(time_range_string(time_range));
			long end_millis = (start_mjd+time_range_days(time_range))*LONG_MILLIS_PER_DAY + start_day_millis + time_range_day_millis(time_range);
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});

		m_jbuttonTimeZoomIn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// The vertical pan is stored in pixels, so it is first divided by the old factor and
			// then multiplied by the new one; the value shown at the centre stays the same. For
			// example, a 40-pixel pan at 2×10^7 becomes 100 pixels at 5×10^7.
			if (m_zoomidx_time<30)
			{
				m_zoomidx_time++;
				m_y_offset = m_y_offset/m_zoom_time;
				m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
				m_y_offset = m_y_offset*m_zoom_time;
				normalize_y_offset();
				draw_table();
				repaint();
			}

			m_jbuttonTimeZoomIn.setEnabled(m_zoomidx_time<30);
			// The three button states are refreshed even when the index was already at its limit,
			// so a button cannot stay enabled at the limit.
			m_jbuttonTimeDefault.setEnabled(m_zoomidx_time!=22);
			m_jbuttonTimeZoomOut.setEnabled(m_zoomidx_time>-4);
		}});
		m_jbuttonTimeDefault.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			if (m_zoomidx_time!=22)
			{
				m_zoomidx_time = 22;
				m_y_offset = m_y_offset/m_zoom_time;
				m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
				m_y_offset = m_y_offset*m_zoom_time;
				normalize_y_offset();
				draw_table();
				repaint();
			}

			m_jbuttonTimeZoomIn.setEnabled(m_zoomidx_time<30);
			m_jbuttonTimeDefault.setEnabled(m_zoomidx_time!=22);
			m_jbuttonTimeZoomOut.setEnabled(m_zoomidx_time>-4);
		}});
		m_jbuttonTimeZoomOut.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			if (m_zoomidx_time>-4)
			{
				m_zoomidx_time--;
				m_y_offset = m_y_offset/m_zoom_time;
				m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
				m_y_offset = m_y_offset*m_zoom_time;
				normalize_y_offset();
				draw_table();
				repaint();
			}

			m_jbuttonTimeZoomIn.setEnabled(m_zoomidx_time<30);
			m_jbuttonTimeDefault.setEnabled(m_zoomidx_time!=22);
			m_jbuttonTimeZoomOut.setEnabled(m_zoomidx_time>-4);
		}});

		m_jbuttonPPMZoomIn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// The ppm buttons use the same rescaling but with m_zoom_ppm. Both axes share the
			// single m_y_offset, so a ppm zoom also moves the time series vertically.
			if (m_zoomidx_ppm<20)
			{
				m_zoomidx_ppm++;
				m_y_offset = m_y_offset/m_zoom_ppm;
				m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
				m_y_offset = m_y_offset*m_zoom_ppm;
				normalize_y_offset();
				draw_table();
				repaint();
			}

			m_jbuttonPPMZoomIn.setEnabled(m_zoomidx_ppm<20);
			m_jbuttonPPMDefault.setEnabled(m_zoomidx_ppm!=0);
			m_jbuttonPPMZoomOut.setEnabled(m_zoomidx_ppm>-10);
		}});
		m_jbuttonPPMDefault.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			if (m_zoomidx_ppm!=0)
			{
				m_zoomidx_ppm = 0;
				m_y_offset = m_y_offset/m_zoom_ppm;
				m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
				m_y_offset = m_y_offset*m_zoom_ppm;
				normalize_y_offset();
				draw_table();
				repaint();
			}

			m_jbuttonPPMZoomIn.setEnabled(m_zoomidx_ppm<20);
			m_jbuttonPPMDefault.setEnabled(m_zoomidx_ppm!=0);
			m_jbuttonPPMZoomOut.setEnabled(m_zoomidx_ppm>-10);
		}});
		m_jbuttonPPMZoomOut.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			if (m_zoomidx_ppm>-10)
			{
				m_zoomidx_ppm--;
				m_y_offset = m_y_offset/m_zoom_ppm; 
				m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
				m_y_offset = m_y_offset*m_zoom_ppm;
				normalize_y_offset();
				draw_table();
				repaint();
			}

			m_jbuttonPPMZoomIn.setEnabled(m_zoomidx_ppm<20);
			m_jbuttonPPMDefault.setEnabled(m_zoomidx_ppm!=0);
			m_jbuttonPPMZoomOut.setEnabled(m_zoomidx_ppm>-10);
		}});

		// Switching mode drops any drag or mark in progress. Both toggles are set by hand so that
		// they act as a pair, with exactly one selected.
		m_jbuttonModeDrag.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			m_dragging = false;
			marking = false;
			m_jbuttonModeDrag.setSelected(true);
			m_jbuttonModeMark.setSelected(false);
			m_mouseMode = MouseMode.DRAG_MODE;
		}});
		m_jbuttonModeMark.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			m_dragging = false;
			marking = false;
			m_jbuttonModeDrag.setSelected(false);
			m_jbuttonModeMark.setSelected(true);
			m_mouseMode = MouseMode.MARK_MODE;
		}});

		// Any change the code makes itself runs under m_overriding_scrollbar and is ignored here.
		// Only user changes move the window.
		m_jsbar.addAdjustmentListener(new AdjustmentListener() { public void adjustmentValueChanged(AdjustmentEvent evt) { if (m_overriding_scrollbar) return;
			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / MILLIS_PER_DAY;
			end_day_millis %= MILLIS_PER_DAY;

			// When the thumb touches the right end, the window is set to end exactly at the last
			// sample, which rounding of the thousandths could otherwise miss. Negative
			// milliseconds borrow whole days: last (100, 3,600,000) minus 24 h gives (99,
			// 3,600,000).
			if (evt.getValue() + m_jsbar.getModel().getExtent() == 1000) // right
			{
				long delta = (end_mjd - start_mjd)*LONG_MILLIS_PER_DAY + (end_day_millis - start_day_millis);
				long max_mjd = last_mjd;
				long max_day_millis = last_day_millis;
				max_day_millis -= delta;
				while (max_day_millis < 0)
				{
					max_day_millis += LONG_MILLIS_PER_DAY;
					max_mjd--;
				}
				max_mjd += max_day_millis / LONG_MILLIS_PER_DAY;
				max_day_millis %= LONG_MILLIS_PER_DAY;
				start_mjd = (int)max_mjd;
				start_day_millis = (int)max_day_millis;

				if ((start_mjd<first_mjd) || ((start_mjd==first_mjd) && (start_day_millis<first_day_millis)))
				{
					start_mjd = first_mjd;
					start_day_millis = first_day_millis;
				}
			}
			else
			{
				// Otherwise the value is a fraction of the whole span from the first to the last
				// sample, measured from the first sample.
				long diff = (last_mjd - first_mjd)*LONG_MILLIS_PER_DAY + last_day_millis - first_day_millis;
				long offset = (long)(diff*((double)evt.getValue()/1000));
				Data limit = new Data(end_mjd,end_day_millis, 0,0,0, 0,0,0, 0);
				// step is the time per pixel for an 800-pixel-wide plot, with its fraction kept.
				double step = ((limit.mjd - start_mjd)*LONG_MILLIS_PER_DAY + (limit.day_millis - start_day_millis))/(double)PLOT_W;
				// The offset is rounded to a whole number of pixels of the current window. With a
				// 24-hour window each pixel is 108,000 ms, so an offset of 1,000,000 ms becomes 9
				// pixels, or 972,000 ms, and scrolling moves the data by whole pixels.
				double d_rel = offset / step;
				long rel = (long)(d_rel + 0.5);
				offset = (long)(rel*step + 0.5);
				long new_start_mjd = first_mjd;
				long new_start_day_millis = first_day_millis + offset;

				// Whole days are moved from the milliseconds into the day count. After the first
				// pass the remainder is already below one day, so the second pass changes nothing.
				new_start_mjd += (new_start_day_millis / LONG_MILLIS_PER_DAY);
				new_start_day_millis %= LONG_MILLIS_PER_DAY;

				new_start_mjd += (new_start_day_millis / LONG_MILLIS_PER_DAY);
				new_start_day_millis %= LONG_MILLIS_PER_DAY;

				start_mjd = (int)new_start_mjd;
				start_day_millis = (int)new_start_day_millis;
			}

			long end_millis = (start_mjd+time_range_days(time_range))*LONG_MILLIS_PER_DAY + start_day_millis + time_range_day_millis(time_range);
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});

		// In the loop view the series checkboxes only trigger a redraw, because draw_table reads
		// their state each time it runs.
		if (!m_peerstat_mode)
		{
			m_jcheckTimeOffset.addChangeListener(new MyChangeListener(m_jcheckTimeOffset.isSelected()) {
				public void realChange(ChangeEvent e) {
					draw_table();
					repaint();
				}
			});
			m_jcheckFreqOffset.addChangeListener(new MyChangeListener(m_jcheckFreqOffset.isSelected()) {
				public void realChange(ChangeEvent e) {
					draw_table();
					repaint();
				}
			});
			m_jcheckJitter.addChangeListener(new MyChangeListener(m_jcheckJitter.isSelected()) {
				public void realChange(ChangeEvent e) {
					draw_table();
					repaint();
				}
			});
			m_jcheckStability.addChangeListener(new MyChangeListener(m_jcheckStability.isSelected()) {
				public void realChange(ChangeEvent e) {
					draw_table();
					repaint();
				}
			});
		}

		// Presses, releases, moves and drags all go to private handlers, which test m_mouseMode
		// and the plot bounds themselves.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				NTPStatView.this.onMousePressed(evt);
			}
			@Override
			public void mouseReleased(MouseEvent evt) {
				NTPStatView.this.onMouseReleased(evt);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent evt) {
				NTPStatView.this.onMouseMovedOrDragged(evt);
			}
			@Override
			public void mouseDragged(MouseEvent evt) {
				NTPStatView.this.onMouseMovedOrDragged(evt);
			}
		});

		// Draws the first image before any paint, so paint never copies an empty image. The
		// scrollbar then gets its starting extent.
		draw_table();
		initScrollBar();

		// simulate a mouse move at the current mouse position
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			// getMousePosition returns null unless the pointer is over this panel. When it is, a
			// synthetic move shows the cursor line right away, without waiting for the pointer to
			// move.
			Point p = NTPStatView.this.getMousePosition();
			if (p != null)
				NTPStatView.this.onMouseMovedOrDragged(p.x, p.y);
		}});
	}
    private int m_mark_start;
    private int m_mark_end;

    /**
     * Paints without clearing the background, because the off-screen image covers the whole
     * content area. Overlays that depend on the cursor are drawn on top of it each time, and
     * children are painted last so the widgets stay on top.
     */
    @Override
    public void paint(Graphics g) {
	g.drawImage(m_image, 0, 0, null);
	if (!m_peerstat_mode) {
	    // In the loop view this box is the value readout area. It is blanked on every paint,
	    // because its text depends on the column under the cursor.
	    g.setColor(Color.white);
	    g.fillRect(100, 540, 800, 120);
	    g.setColor(frame_color);
	    g.drawRect(99, 539, 801, 121);
	}
	// Markierungen optional, vor den Linien zeichnen
	if (marking) {
	    // The shading runs from the smaller to the larger column, so dragging leftward works too.
	    // With start 300 and end 120 it covers columns 120..300, 181 pixels wide. The blue line
	    // stays at the column where the mark began.
	    g.setColor(COLOR_MARK);
	    int left = Math.min(m_mark_start, m_mark_end);
	    int right = Math.max(m_mark_start, m_mark_end);
	    g.fillRect(PLOT_X + left, PLOT_Y, right - left + 1, PLOT_H);
	    g.setColor(COLOR_MARK_LINE);
	    g.drawLine(PLOT_X + m_mark_start, PLOT_Y, PLOT_X + m_mark_start, PLOT_END_Y - 1);
	}
	// nächstliegende Linie bestimmen
	int next_line_x = m_line_x;
	// If the column under the cursor has no loop samples, the search looks up to 9 columns to each
	// side, checking right before left at each distance, so the readout snaps to nearby data. With
	// samples at 397 and 403 and the cursor at 400, it picks 403.
	if (!marking && m_values_shown[next_line_x].size() == 0) {
	    // vor und zurückspringen, bis in einer der Listen Elemente vorhanden sind:
	    for (int i = 0; i < 10; i++) {
		if (m_line_x + i < PLOT_W && m_values_shown[next_line_x + i].size() > 0) {
		    next_line_x = m_line_x + i;
		    break;
		} else if (m_line_x - i > 0 && m_values_shown[next_line_x - i].size() > 0) {
		    next_line_x = m_line_x - i;
		    break;
		}
	    }
	}
	// Linien optional
	if (m_line_shown) {
	    // The vertical line uses the snapped column. The horizontal line follows the pointer row
	    // only when no drag or mark is in progress.
	    g.setColor(COLOR_LINE);
	    g.drawLine(PLOT_X + next_line_x, PLOT_Y, PLOT_X + next_line_x, PLOT_END_Y - 1);
	    if (!m_dragging && !marking && m_h_line_shown) {
		g.drawLine(PLOT_X, PLOT_Y + m_line_y, PLOT_END_X - 1, PLOT_Y + m_line_y);
	    }
	    // Zeit(en)
	    int x = 100 + 15;
	    // The first readout starts 5 pixels right of the first checkbox column (x 110), and each
	    // later readout moves 140 pixels, matching the checkbox columns built in init.
	    int y = 585;
	    {
		// A single sample prints its value. Several samples in the column print their average,
		// minimum and maximum; for example, offsets of 1, 2 and 6 µs give 3, 1 and 6 µs.
		int size = m_values_shown[next_line_x].size();
		if (size == 1) {
		    double value = m_values_shown[next_line_x].get(0).time_offset;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_value") + 
				 ": " + seconds_to_string(value), x, y + 20);
		} else if (size > 1) {
		    double avg = 0, min = 0, max = 0;
		    for (int i = 0; i < size; i++) {
			double to = m_values_shown[next_line_x].get(i).time_offset;
			if (i == 0 || to < min) {
			    min = to;
			}
			if (i == 0 || to > max) {
			    max = to;
			}
			avg += to;
		    }
		    avg = avg / size;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				 seconds_to_string(avg), x, y + 20);
		    g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				 seconds_to_string(min), x, y + 40);
		    g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				 seconds_to_string(max), x, y + 60);
		}
		// Frequenzen
		x += 140;
		// The frequency readout uses the same column and the same logic, printed as a plain number
		// with a ppm suffix rather than scaled to time units.
		size = m_values_shown[next_line_x].size();
		if (size == 1) {
		    double value = m_values_shown[next_line_x].get(0).freq_offset;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_value") + 
				 ": " + double_to_string(value) + " ppm", x, y + 20);
		} else if (size > 1) {
		    double avg = 0, min = 0, max = 0;
		    for (int i = 0; i < size; i++) {
			double to = m_values_shown[next_line_x].get(i).freq_offset;
			if (i == 0 || to < min) {
			    min = to;
			}
			if (i == 0 || to > max) {
			    max = to;
			}
			avg += to;
		    }
		    avg = avg / size;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				 double_to_string(avg) + " ppm", x, y + 20);
		    g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				 double_to_string(min) + " ppm", x, y + 40);
		    g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				 double_to_string(max) + " ppm", x, y + 60);
		}
		// Jitters
		x += 140;
		// Jitter readout, scaled to seconds, ms or µs like the time offset.
		size = m_values_shown[next_line_x].size();
		if (size == 1) {
		    double value = m_values_shown[next_line_x].get(0).jitter;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_value") + 
				 ": " + seconds_to_string(value), x, y + 20);
		} else if (size > 1) {
		    double avg = 0, min = 0, max = 0;
		    for (int i = 0; i < size; i++) {
			double to = m_values_shown[next_line_x].get(i).jitter;
			if (i == 0 || to < min) {
			    min = to;
			}
			if (i == 0 || to > max) {
			    max = to;
			}
			avg += to;
		    }
		    avg = avg / size;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				 seconds_to_string(avg), x, y + 20);
		    g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				 seconds_to_string(min), x, y + 40);
		    g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				 seconds_to_string(max), x, y + 60);
		}
		// stabilities
		x += 140;
		// Stability readout, printed with a ppm suffix.
		size = m_values_shown[next_line_x].size();
		if (size == 1) {
		    double value = m_values_shown[next_line_x].get(0).stability;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_value") + 
				 ": " + double_to_string(value) + " ppm", x, y + 20);
		} else if (size > 1) {
		    double avg = 0, min = 0, max = 0;
		    for (int i = 0; i < size; i++) {
			double to = m_values_shown[next_line_x].get(i).stability;
			if (i == 0 || to < min) {
			    min = to;
			}
			if (i == 0 || to > max) {
			    max = to;
			}
			avg += to;
		    }
		    avg = avg / size;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				 double_to_string(avg) + " ppm", x, y + 20);
		    g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				 double_to_string(min) + " ppm", x, y + 40);
		    g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				 double_to_string(max) + " ppm", x, y + 60);
		}
		// poll intervals
		x += 140;
		// Poll interval readout. The values are 2 raised to the logged exponent, so 6 in the file
		// shows as 64 seconds.
		size = m_values_shown[next_line_x].size();
		if (size == 1) {
		    double value = m_values_shown[next_line_x].get(0).poll_interval;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_value") + 
				 ": " + seconds_to_string(value), x, y + 20);
		} else if (size > 1) {
		    double avg = 0, min = 0, max = 0;
		    for (int i = 0; i < size; i++) {
			double to = m_values_shown[next_line_x].get(i).poll_interval;
			if (i == 0 || to < min) {
			    min = to;
			}
			if (i == 0 || to > max) {
			    max = to;
			}
			avg += to;
		    }
		    avg = avg / size;
		    g.setColor(Color.black);
		    g.setFont(FONT);
		    g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				 seconds_to_string(avg), x, y + 20);
		    g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				 seconds_to_string(min), x, y + 40);
		    g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				 seconds_to_string(max), x, y + 60);
		}
	    }
	}
	// Children are painted after the image and overlays, so the buttons and checkboxes are not
	// hidden by them.
	paintChildren(g);
    }

    /**
     * Calls paint directly, which skips any background clear; this works because paint covers the
     * whole area with the image.
     */
    @Override
    public void update(Graphics g) {
	paint(g);
    }

    @Override
    public void print(Graphics g) {
	paint(g);
    }
    Color m_color_time_legend = new Color(51, 118, 118, 255);
    Color m_color_freq_legend = new Color(118, 51, 118, 255);
    Color m_color_jitter_legend = new Color(51, 51, 118, 255);
    Color m_color_stability_legend = new Color(170, 118, 51, 255);
    Color m_color_delay_legend = m_color_freq_legend;
    Color m_color_dispersion_legend = m_color_stability_legend;

    final int m_rgb_loop_time_default = 1077114486;
    final int m_rgb_loop_freq_default = 1081488246;
    final int m_rgb_loop_jitter_default = 1077097334;
    final int m_rgb_loop_stability_default = 1089369651;

    final int m_rgb_loop_delay_default = 1081488246;
    final int m_rgb_loop_dispersion_default = 1089369651;
	
	// colors
	static Color back_color=new Color(242,245,249);
	static Color brighter_frame_color=new Color(240-2,240-2,240-2,255);
	
	/**
	 * The cursor line, the mark shading and the mark's start line are translucent, so the data
	 * stays visible underneath.
	 */
	static Color COLOR_LINE=new Color(244,51,51,128);
	static Color COLOR_MARK=new Color(51,51,51,64);
	static Color COLOR_MARK_LINE=new Color(0,51,244,128);
	static Color COLOR_GRID=new Color(240-2,240-2,240-2,255);
	
	// time scale steps in milliseconds, with their value in the shown unit,
	// the modulus within the next bigger unit, the unit level and its abbreviation
	private static final long[] scale_units=new long[]{15724800000L, 6048000000L, 3024000000L, 1209600000L, 604800000L,
			86400000L, 43200000L, 21600000L, 7200000L, 3600000L, 1800000L, 600000L, 300000L, 120000L, 60000L, 30000L,
			10000L, 5000L, 2000L, 1000L, 500L, 200L, 100L, 50L, 20L, 10L, 5L, 2L, 1L};
	/**
	 * The five scale_units arrays are parallel and ordered from the largest step to the smallest.
	 * A tick label is (t / step * rel) % mod with the given abbreviation. For the 1-hour entry
	 * (rel 1, mod 24), a tick at 13:00 gives "13h"; for the 30-minute entry (rel 30, mod 60) the
	 * labels alternate between 0 and 30 "min".
	 */
	private static final int[] scale_units_rel=new int[]{26, 10, 5, 2, 1, 1, 12, 6, 2, 1, 30, 10, 5, 2, 1, 30, 10, 5, 2,
			1, 500, 200, 100, 50, 20, 10, 5, 2, 1};
	private static final int[] scale_units_mod=new int[]{52, 52, 52, 52, 52, 7, 24, 24, 24, 24, 60, 60, 60, 60, 60, 60,
			60, 60, 60, 60, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
    static final int UNIT_MILLIS = 0, UNIT_SECONDS = 1, UNIT_MINUTES = 2, UNIT_HOURS = 3, UNIT_DAYS = 4, UNIT_WEEKS = 5;
	/**
	 * Chooses the time_string_reduced format for the date shown under the scale: 5 year only, 4
	 * month/year, 3 date, 2 date and hour, 1 date and minutes, 0 date and seconds. Each entry
	 * shows one unit coarser than its ticks.
	 */
	private static final int[] scale_units_unit_shown=new int[]{5, 5, 5, 5, 5, 4, 3, 3, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1,
			1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static final String[] scale_units_abbrev=new String[]{"w", "w", "w", "w", "w", "d", "h", "h", "h", "h",
			"min", "min", "min", "min", "min", "s", "s", "s", "s", "s", "ms", "ms", "ms", "ms", "ms", "ms", "ms", "ms",
			"ms"};
    
    /**
     * Rebuilds the whole off-screen image from nothing. The plot panel and frame come first, then
     * the scales and finally the data series, so the series lie on top. m_values_shown is refilled
     * on the way, so paint's readout is only valid after this runs.
     */
    void draw_table() {
	int y_offset = (int)m_y_offset;
	m_g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	m_g.setColor(back_color);
	m_g.fillRect(0, 0, CONTENT_W, CONTENT_H);
	// Hintergrund weiß
	m_g.setColor(Color.white);
	m_g.fillRect(PLOT_X, PLOT_Y, PLOT_W, PLOT_H);
	// Rahmen
	m_g.setColor(frame_color);
	m_g.drawRect(99, 39, 801, 401);
	// Nulllinie
	m_g.setColor(brighter_frame_color);
	// The light line marks the fixed middle of the plot (PLOT_Y+200). The darker line follows the
	// vertical pan and marks value zero, because draw_data puts a value v at row 200 - zoom*v +
	// offset.
	m_g.drawLine(PLOT_X, 240, PLOT_END_X - 1, 240);
	int hline_y = 240 + y_offset;
	m_g.setColor(frame_color);
	m_g.drawLine(PLOT_X, hline_y, PLOT_END_X - 1, hline_y);
	// Zeitskala vor Daten malen, damit Datenlinien über der Skala
	draw_time_range_scale();
	// The left value scale is drawn in both modes; the right ppm scale only in the loop view.
	draw_scale_time();
	LinkedList<DataField> loop_data_fields = new LinkedList<>();
	// In peer mode each peer's row checkbox gates all of its series, and a single series is drawn
	// only when its per-peer box and its column box are both selected. Peers appear in HashMap
	// order, so where series overlap the order they are blended in is unspecified.
	if (m_peerstat_mode) {
	    for (String name : m_data.keySet()) {
		LinkedList<DataField> peer_data_fields = new LinkedList<>();
		// check data selection flags:
		if (!m_jcheck_peer_all.get(name).isSelected()) {
		    continue;
		}
		// draw data
		JCheckBox jcheck;
		if ((jcheck = m_jcheck_peer_time_offset.get(name)) != null && jcheck.isSelected()
		    && m_jcheckColumn_time_offset.isSelected()) 
		{
		    peer_data_fields.add(DataField.TIME_OFFSET);
		}
		if ((jcheck = m_jcheck_peer_delay.get(name)) != null && jcheck.isSelected()
		    && m_jcheckColumn_delay.isSelected())
		{
		    peer_data_fields.add(DataField.DELAY);
		}
		if ((jcheck = m_jcheck_peer_dispersion.get(name)) != null && jcheck.isSelected()
		    && m_jcheckColumn_dispersion.isSelected())
		{
		    peer_data_fields.add(DataField.DISPERSION);
		}
		if ((jcheck = m_jcheck_peer_jitter.get(name)) != null && jcheck.isSelected()
		    && m_jcheckColumn_jitter.isSelected())
		{
		    peer_data_fields.add(DataField.JITTER);
		}
		if ("".equals(name)) {
		    draw_data(loop_data_fields.toArray(new DataField[loop_data_fields.size()]), name);
		} else {
		    draw_data(peer_data_fields.toArray(new DataField[peer_data_fields.size()]), name);
		}
	    }
	} else {
	    draw_scale_ppm();
	    // In the loop view the four checkboxes pick the series, and all of them are drawn in one
	    // pass over the "" data.
	    if (m_jcheckTimeOffset.isSelected()) {
		loop_data_fields.add(DataField.TIME_OFFSET);
	    }
	    if (m_jcheckFreqOffset.isSelected()) {
		loop_data_fields.add(DataField.FREQ_OFFSET);
	    }
	    if (m_jcheckJitter.isSelected()) {
		loop_data_fields.add(DataField.JITTER);
	    }
	    if (m_jcheckStability.isSelected()) {
		loop_data_fields.add(DataField.STABILITY);
	    }
	    draw_data(loop_data_fields.toArray(new DataField[loop_data_fields.size()]), "");
	}
    }

    /**
     * Chooses one tick unit for the time axis and draws its grid lines, labels and a date. Each
     * unit's candidate positions are found in one pass over the 800 columns, then the coarsest
     * unit giving between 3 and 20 ticks wins.
     */
    void draw_time_range_scale() {
	// alle Linien
	final int max_pos = 20;
	// For each unit up to 20 tick columns and labels are kept. Once a unit would need a 21st tick
	// it is blocked, because its ticks would be too dense.
	final int num_units = scale_units.length;
	int[][] x_pos = new int[num_units][max_pos];
	String[][] text = new String[num_units][max_pos];
	int[] x_pos_n = new int[num_units];
	String[] date_first_zero = new String[num_units];
	int[] x_pos_first_zero = new int[num_units];
	for (int i = 0; i < num_units; i++) {
	    // -1 means this unit has no tick whose label value is 0, so the date falls back to the
	    // precomputed start date.
	    x_pos_first_zero[i] = -1; // gibt an, ob 0-Striche vorhanden sind
	}
	boolean[] blocked = new boolean[num_units];
	int end_mjd = start_mjd + time_range_days(time_range);
	int end_day_millis = start_day_millis + time_range_day_millis(time_range);
	end_mjd += end_day_millis / MILLIS_PER_DAY;
	end_day_millis %= MILLIS_PER_DAY;
	// step is the window length per pixel column and is kept as a double. A 24-hour window gives
	// 108,000 ms per column.
	Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
	// The sum is divided as a double, so each step of the 800 columns keeps its fraction of a
	// millisecond.
	double step = (((limit.mjd - start_mjd) * LONG_MILLIS_PER_DAY) + (limit.day_millis - start_day_millis)) / (double)PLOT_W;
	long long_t = (start_mjd * LONG_MILLIS_PER_DAY) + start_day_millis;
	double t = long_t;
	// Starting long_at one step before the start means a window that begins exactly on a unit
	// boundary gets a tick in column 0: t mod unit is then 0, smaller than the previous remainder.
	long long_at = (long)(t - step + 0.5);
	double start_t = t;
	// compute date for first_zero
	for (int i = 0; i < num_units; i++) {
	    // Default date text for each unit: the window start rounded down to a multiple of that
	    // unit. It is used when no zero-valued tick is found.
	    long timestamp = long_t / scale_units[i] * scale_units[i] ;
	    date_first_zero[i] = time_string_reduced((int)(timestamp / MILLIS_PER_DAY), (int)(timestamp % MILLIS_PER_DAY), scale_units_unit_shown[i]);
	}
	for (int x = 0; x < PLOT_W; x++) {
	    for (int i = 0; i < num_units; i++) {
		// A tick lies between two columns when t's remainder modulo the unit is smaller than the
		// previous column's remainder, which means a multiple of the unit was crossed. Blocked
		// units are skipped.
		if (!blocked[i] && long_t % scale_units[i] < long_at % scale_units[i]) {
		    if (x_pos_n[i] < max_pos) {
			x_pos[i][x_pos_n[i]] = x;
			long value = long_t / scale_units[i] * scale_units_rel[i];
			int module = scale_units_mod[i];
			if (module > 0) {
			    value %= module;
			}
			text[i][x_pos_n[i]] = value + scale_units_abbrev[i];
			// The first tick whose label value is 0, for example "0h" at midnight, marks a
			// crossing of the next larger unit, so the date is taken from there.
			if (x_pos_first_zero[i] < 0 && value == 0) {
			    x_pos_first_zero[i] = x;
			    long timestamp = long_t / scale_units[i] * scale_units[i] ;
			    date_first_zero[i] = time_string_reduced((int)(timestamp / MILLIS_PER_DAY), (int)(timestamp % MILLIS_PER_DAY), scale_units_unit_shown[i]);
			}
			x_pos_n[i]++;
		    } else {
		    	blocked[i] = true;
		    } 
		}
	    }
	    // long_at keeps the time used in this pass. t is recomputed from start_t plus a whole
	    // number of steps, so rounding errors do not pile up over 800 columns.
	    long_at = long_t;
	    t = start_t + x * step;
	    long_t = (long)(t + .5);
	}
	// wenige Linien
	for (int idx_unit = 0; idx_unit < num_units; idx_unit++) {
	    // Units are checked coarsest first, and the method returns after drawing the first one
	    // with more than 2 ticks. For a 24-hour window the 1-day and 12-hour units give only 1 or
	    // 2 ticks, so the 6-hour unit is drawn, usually with 4 ticks.
	    if (blocked[idx_unit]) {
		continue;
	    }
	    if (x_pos_n[idx_unit] > 2) {
		int size = x_pos_n[idx_unit];
		for (int idx_pos = 0; idx_pos < size; idx_pos++) {
		    int x = x_pos[idx_unit][idx_pos];
		    m_g.setColor(COLOR_GRID);
		    m_g.drawLine(PLOT_X + x, PLOT_Y, PLOT_X + x, PLOT_END_Y);
		    m_g.setColor(Color.black);
		    m_g.drawLine(PLOT_X + x, PLOT_END_Y, PLOT_X + x, 445);
		    m_g.setFont(FONT);
		    m_g.drawString(text[idx_unit][idx_pos], PLOT_X + x, 460);
		}
		// The date text is kept between column 0 and 700, so it starts inside the plot and leaves
		// room for its width.
		int x_date = x_pos_first_zero[idx_unit];
		if (x_date < 0) 
		    x_date = 0;
		if (x_date > 700) 
		    x_date = 700;
		if (x_date < 0) 
		    x_date = 0;
		m_g.setColor(Color.black);
		// No date is drawn while nothing is loaded, when the start is still at zero.
		if (start_mjd > 0 || start_day_millis > 0) {
		    m_g.setFont(FONT);
		    m_g.drawString(date_first_zero[idx_unit], PLOT_X + x_date, 475);
		}
		return;
	    }
	}
    }

	/**
	 * Thrown when merging a new batch into stored data meets two samples with equal times. The
	 * load panel catches it separately to report a time overlap instead of a corrupt file.
	 */
	private static final class TemporalCollisionException extends RuntimeException {
	}

	void draw_data(DataField[] fields, final String name) {
		// Draws the series in fields for one key of m_data across the current window. A column
		// with several samples becomes a vertical bar from its minimum to its maximum row, a
		// column with a single sample becomes a 3×3 dot, and consecutive columns are joined by
		// lines.
		final int y_offset = (int) m_y_offset;
		final Data data[] = m_data.get(name);
		final int num_fields = fields.length;
		// Only the "" series fills m_values_shown. Peer series are drawn but never feed paint's
		// readout.
		final boolean update_values_shown = "".equals(name);
		if (num_fields == 0) {
			return;
		}
		if (data != null && data.length > 0) {
			// The scan begins at the first sample at or after the window start. -1 means every
			// sample is earlier, and then nothing is drawn.
			final int index_first = getFirstIndexFromTime(start_mjd, start_day_millis, data);
			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / MILLIS_PER_DAY;
			end_day_millis %= MILLIS_PER_DAY;
			final Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
			final long delta = (limit.mjd - start_mjd) * LONG_MILLIS_PER_DAY + (limit.day_millis - start_day_millis);
			// The second test also skips drawing when the window ends at or before the first
			// sample.
			if (index_first >= 0 && limit.compareTime(data[0]) > 0) {
				final Shape old_clip = m_g.getClip();
				// The clip affects only drawing through m_g. The series pixels go through plot(),
				// which clips to the same rectangle itself.
				m_g.setClip(PLOT_X, PLOT_Y, PLOT_W, PLOT_H);
				try { int size = data.length;
				int index = index_first;
				// Per-field state for the column being built: n counts its samples, sum adds up
				// their rows, min and max bound them, and ax/ay hold the last drawn column and
				// row. ax starts at -1, so the first sample draws no joining line.
				final int n[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					n[idx_field] = 0;
				}
				final long sum[] = new long[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					sum[idx_field] = 0;
				}
				final int ax[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					ax[idx_field] = -1;
				}
				final int ay[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					ay[idx_field] = 0;
				}
				final int min[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					min[idx_field] = 0;
				}
				final int max[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					max[idx_field] = 0;
				}
				boolean finished = false;
				if (update_values_shown) {
					// The readout lists are emptied before the walk, so they hold only samples
					// from this window.
					for (int i = 0; i < PLOT_W; i++) {
						m_values_shown[i].clear();
					}
				}
				loop: while (true) {
					final double dbl_x;
					if (index < data.length) {
						// The column is computed in double, because the day difference times
						// 86,400,000 would overflow an int for long spans. A sample halfway
						// through the window lands at x = 400.
						dbl_x = ((double) (data[index].mjd - start_mjd) * LONG_MILLIS_PER_DAY + (data[index].day_millis - start_day_millis)) / delta * PLOT_W;
					} else {
						dbl_x = 0;
					}
					// The walk stops at the end of the data or at the first sample at or past the
					// right edge. The array is sorted by time, so no later sample can fall inside
					// the window.
					if (index >= data.length || dbl_x >= PLOT_W) { break loop; }
					final int x = (int)dbl_x;
					if (update_values_shown) {
						if (x >= 0 && x < PLOT_W) {
							m_values_shown[x].add(data[index]);
						}
					}
					for (int idx_field = 0; idx_field < num_fields; idx_field++) {
						DataField field = fields[idx_field];
						final int rgb = getFieldRGB(field, name);
						// Maps the value to a row with the middle of the plot as zero. With zoom
						// 2×10^7 and no pan, +5 µs gives 200 - 100.5 = 99.5, which becomes row 99,
						// or pixel row 139 in the image.
						double d_y = 200 - (getFieldZoom(field) * getFieldValue(data[index], field) + 0.5) + y_offset;
						// Rows are clamped to -400..800 so a far-out value still gives a line of
						// bounded length. plot() then drops the parts outside the plot.
						if (d_y < -400) {
							d_y = -400;
						} else if (d_y > 800) {
							d_y = 800;
						}
						final int y = (int)d_y;
						// When the column changes, the finished column is flushed: its min-to-max
						// bar is drawn, plus a dot when it held one sample. The counters are then
						// reset.
						if (x != ax[idx_field]) {
							if (n[idx_field] > 0) {
								drawline(PLOT_X + ax[idx_field], PLOT_Y + min[idx_field], PLOT_X + ax[idx_field], PLOT_Y + max[idx_field], rgb);
								if (n[idx_field] == 1) {
									int avg = (int) (sum[idx_field] / n[idx_field]);
									int fl_x = PLOT_X + ax[idx_field] - 1;
									int fl_y = PLOT_Y + avg - 1;
									fl(fl_x, fl_y, fl_x + 2, fl_y + 2, rgb);
								}
							}
							n[idx_field] = 0;
							sum[idx_field] = 0;
						}
						// Joins the previous column's last row to this sample with a line that
						// only runs forward in x. Samples in the same column are not joined here;
						// the bar covers them.
						if (!finished && x > ax[idx_field] && ax[idx_field] >= 0) {
							drawline(PLOT_X + ax[idx_field], PLOT_Y + ay[idx_field], PLOT_X + x, PLOT_Y + y, rgb);
						}
						if (n[idx_field] == 0 || y < min[idx_field]) {
							min[idx_field] = y;
						}
						if (n[idx_field] == 0 || y > max[idx_field]) {
							max[idx_field] = y;
						}
						n[idx_field]++;
						sum[idx_field] += y;
						ax[idx_field] = x;
						ay[idx_field] = y;
					}
					++index;
				}
				// After the walk the last column is still open, so it is flushed in the same way.
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					final DataField field = fields[idx_field];
					final int rgb = getFieldRGB(field, name);
					if (n[idx_field] > 0) {
						drawline(PLOT_X + ax[idx_field], PLOT_Y + min[idx_field], PLOT_X + ax[idx_field], PLOT_Y + max[idx_field], rgb);
						if (n[idx_field] == 1) {
							int avg = (int) (sum[idx_field] / n[idx_field]);
							int fl_x = PLOT_X + ax[idx_field] - 1;
							int fl_y = PLOT_Y + avg - 1;
							fl(fl_x, fl_y, fl_x + 2, fl_y + 2, rgb);
						}
					}
				}
				} finally {
					// Restores the caller's clip even if drawing throws, so later text and grid
					// drawing on m_g is not cut off.
					m_g.setClip(old_clip);
				}
			}
		}
	}

	/**
	 * Draws the left value scale for m_zoom_time. Ticks are step pixels apart with one at value
	 * zero (row 200 + pan), kept between rows 20 and 389. The unit label is s, ms or µs, chosen
	 * from the largest value the scale shows.
	 */
	void draw_scale_time() {
		final int y_offset = (int) m_y_offset;
		m_g.setColor(Color.black);
		final int zero_height = 200 + y_offset;
		final int step = step_for_zoom(m_zoom_time);
		int y_start;
		// Java's % keeps the sign of zero_height, so a large upward pan can give a negative start.
		// The loop below raises it by whole steps until it is at least 20.
		y_start = zero_height % step;
		while (y_start < 20) {
			y_start += step;
		}
		final int y_end = 390;
		double max = 0;
		String unit = "s";
		// Find largest value:
		for (int i = y_start; i < y_end; i += step) {
			max = Math.max(max, Math.abs((zero_height - i) / m_zoom_time));
		}
		double factor = 1;
		if (max < 1) {
			max *= 1000;
			factor *= 1000;
			unit = "ms";
			if (max < 1) {
				max *= 1000;
				factor *= 1000;
				unit = "\u00b5s";
			}
		}
		drawStringRightBounded(m_g, new StringBuilder().append("t[").append(unit).append("]").toString(), 85, 40);
		// len is the longest label without its minus sign. double_to_string(value, len) pads every
		// label with trailing zeros to that length, so the labels line up.
		int len = 0;
		for (int i = y_start; i < y_end; i += step) {
			double value = (factor * ((zero_height - i) / m_zoom_time));
			len = Math.max(len, len_without_minus(double_to_string(value)));
		}
		setFont(FONT);
		for (int i = y_start; i < y_end; i += step) {
			final int y = PLOT_Y + i;
			double value = (factor * ((zero_height - i) / m_zoom_time));
			drawStringRightBounded(m_g, double_to_string(value, len), 85, y + 5);
		}
		m_g.setColor(frame_color);
		for (int i = y_start; i < y_end; i += step) {
			m_g.drawLine(95, PLOT_Y + i, 99, PLOT_Y + i);
		}
	}

	/**
	 * Right-hand ppm scale, built in the same way from m_zoom_ppm but with no unit scaling. The
	 * labels are drawn left-aligned at x=910, beside the plot's right edge.
	 */
	void draw_scale_ppm() {
		final int y_offset = (int) m_y_offset;
		m_g.setColor(Color.black);
		final int zero_height = 200 + y_offset;
		m_g.setFont(FONT);
		m_g.drawString("ppm", 915, 40);
		final int step = step_for_zoom(m_zoom_ppm);
		int y_start;
		y_start = zero_height % step;
		while (y_start < 20) {
			y_start += step;
		}
		final int y_end = 390;
		int len = 0;
		for (int i = y_start; i < y_end; i += step) {
			double value = ((zero_height - i) / m_zoom_ppm);
			len = Math.max(len, len_without_minus(double_to_string(value)));
		}
		m_g.setFont(FONT);
		for (int i = y_start; i < y_end; i += step) {
			final int y = PLOT_Y + i;
			double value = ((zero_height - i) / m_zoom_ppm);
			m_g.setFont(FONT);
			m_g.drawString(double_to_string(value, len), 910, y + 5);
		}
		m_g.setColor(frame_color);
		for (int i = y_start; i < y_end; i += step) {
			m_g.drawLine(95, PLOT_Y + i, 99, PLOT_Y + i);
		}
	}

	/**
	 * Mutable holder that calc_avgminmax fills, so one call can return three values.
	 */
	class avg_min_max {
		double avg;
		double min;
		double max;
	}

	void calc_avgminmax(int idx, int num, double offsets[], avg_min_max result) {
		// Treats offsets as consecutive blocks of num values and summarizes block idx; idx 2 with
		// num 4 covers elements 8..11. An empty block throws, because the average would divide by
		// zero.
		if (num == 0) {
			throw new RuntimeException("Empty interval in calc_avgminmax!");
		}
		double avg = 0, min = 0, max = 0;
		idx *= num;
		for (int i = 0; i < num; i++) {
			final double val = offsets[idx + i];
			avg += val;
			if (i == 0 || val < min) {
				min = val;
			}
			if (i == 0 || val > max) {
				max = val;
			}
		}
		avg /= num;
		result.avg = avg;
		result.min = min;
		result.max = max;
	}

	String double_to_2_digits_after(double d) {
		// Rounds to six decimals and shortens the text to at most seven characters after the
		// point. A single digit after the point gets a trailing zero, and non-negative values get
		// a "+": 0.5 becomes "+0.50".
		String s = Double.toString(Math.round(d * 1E6) / 1E6);
		int i;
		for (i = 0; s.charAt(i) != '.'; i++) {
			;
		}
		if (s.length() >= i + 8) {
			s = s.substring(0, i + 8);
		}
		if (s.charAt(s.length() - 2) == '.') {
			s += '0';
		}
		if (s.charAt(0) != '-') {
			s = "+" + s;
		}
		return s;
	}

	/**
	 * Plain holder for a calendar date with a 1-based month.
	 */
	class DMY {
		int day;
		int month;
		int year;
	}

	DMY mjd_to_dmy(int mjd) {
		// Counts mjd days from 17 Nov 1858 UTC on a Gregorian calendar. Day 0 is 17.11.1858 and
		// day 51544 is 1.1.2000.
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Clearing to time 0 first leaves the millisecond field at zero, since only year to second
		// are set below.
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		DMY dmy = new DMY();
		dmy.day = cal.get(Calendar.DAY_OF_MONTH);
		dmy.month = cal.get(Calendar.MONTH) + 1;
		dmy.year = cal.get(Calendar.YEAR);
		return dmy;
	}

	static String time_string(int mjd, int day_millis) {
		// Formats as "dd.mm.yyyy, hh:mm:ss.mmm" in UTC. For example (51544, 3,723,004) gives
		// "01.01.2000, 01:02:03.004". Adding the milliseconds through the calendar lets a
		// day_millis beyond one day roll over into the next date.
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		cal.add(Calendar.MILLISECOND, day_millis);

		int d = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH) + 1;
		int y = cal.get(Calendar.YEAR);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y)
				.append(", ").append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).append(':')
				.append(two_digits_dec(s)).append('.').append(three_digits_dec(ms)).toString();
	}

	String time_string(long mjd_millis) {
		// The same format for a single millisecond count since day 0, which callers build as (mjd
		// + days) * 86,400,000 + millis. It is split into days and remainder before the calendar
		// steps.
		int mjd = (int) (mjd_millis / LONG_MILLIS_PER_DAY);
		int day_millis = (int) (mjd_millis % LONG_MILLIS_PER_DAY);
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		cal.add(Calendar.MILLISECOND, day_millis);
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH) + 1;
		int y = cal.get(Calendar.YEAR);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
				.append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).append(':').append(two_digits_dec(s)).append('.')
				.append(three_digits_dec(ms)).toString();
	}

	String time_string_reduced(int mjd, int day_millis, int unit_shown) {
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		cal.add(Calendar.MILLISECOND, day_millis);

		int d = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH) + 1;
		int y = cal.get(Calendar.YEAR);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		// Shortens the text to the coarseness of the chosen scale unit, from full seconds (0) down
		// to the year alone (5). Any other value throws.
		if (unit_shown == 0) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
					.append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).append(':').append(two_digits_dec(s)).toString();
		} else if (unit_shown == 1) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
					.append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).toString();
		} else if (unit_shown == 2) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
					.append(two_digits_dec(h)).append('h').toString();
		} else if (unit_shown == 3) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).toString();
		} else if (unit_shown == 4) {
			return new StringBuilder().append(two_digits_dec(mon)).append('/').append(y).toString();
		} else if (unit_shown == 5) {
			return Integer.toString(y);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Orders by time only. Collections.sort and Arrays.binarySearch use it, so two samples with
	 * the same time compare as equal.
	 */
	@SuppressWarnings("unchecked")
	final Comparator loopDataComparator_byTime = new Comparator<Data>() {
		@Override
		public int compare(Data lhs, Data rhs) {
			return lhs.compareTime(rhs);
		}
	};

	void aquire_loopstat_data(LineReader lr) {
		// Reads one loop statistics file, then merges it into the "" series, updates the overall
		// span, resets the window to the first sample, recomputes the summary and notifies
		// listeners. Any parse error propagates, and m_data is then left as it was.
		String name = "";
		String s;
		ArrayList<Data> loopData = new ArrayList<Data>(); // Currently loaded data
		Data lastRead = null;
		while ((s = lr.readLine()) != null) {
			// Fields are split on single spaces: 0 day number, 1 seconds of day, 2 time offset, 3
			// frequency offset, 4 jitter, 5 stability, 6 poll exponent. A short or malformed line
			// throws an index or number-format exception, which the load panel reports as a
			// corrupt file.
			String v[] = s.split(" ");
			int mjd = Integer.parseInt(v[0]);
			// The seconds are rounded to a whole second before scaling, so 3600.4 becomes
			// 3,600,000 ms and sub-second detail is lost.
			int day_millis = (int) (1000 * Math.round(Double.parseDouble(v[1])));
			double time_offset = Double.parseDouble(v[2]);
			double freq_offset = Double.parseDouble(v[3]);
			double jitter = Double.parseDouble(v[4]);
			double stability = Double.parseDouble(v[5]);
			// The poll interval is stored as 2 to the logged exponent, so 6 becomes 64 seconds.
			double poll_interval = Math.pow(2, Integer.parseInt(v[6]));
			// Check for illegal data:
			if (lastRead != null) {
				// Within one file the times must not go backwards, or the whole file is rejected.
				// Equal neighbouring times pass this check.
				if (mjd < lastRead.mjd || ((mjd == lastRead.mjd) && (day_millis < lastRead.day_millis))) {
					throw new RuntimeException(Localizer.localize("@STR_NTPStatView_Illegal_Data"));
				}
			}
			loopData.add(new Data(mjd, day_millis, time_offset, freq_offset, jitter, stability, poll_interval, 0, 0));
			lastRead = loopData.get(loopData.size() - 1);
		}
		// A file with no lines changes nothing and notifies nobody.
		if (loopData.size() == 0) {
			return;
		}
		final Data data[] = m_data.get("");
		if (data != null && data.length > 0) {
			// A batch that lies entirely after the stored data is appended, one entirely before it
			// is prepended, and only an overlapping batch is sorted and checked.
			if (loopData.get(0).compareTime(last_mjd, last_day_millis) > 0) {
				// Read new data
				ArrayList<Data> combined = new ArrayList<Data>(data.length + loopData.size());
				for (int i = 0, size = data.length; i < size; i++) {
					combined.add(data[i]);
				}
				combined.addAll(loopData);
				loopData = combined;
			} else if (loopData.get(loopData.size() - 1).compareTime(data[0]) < 0) {
				// Read old data
				ArrayList<Data> combined = new ArrayList<Data>(data.length + loopData.size());
				for (int i = 0, size = data.length; i < size; i++) {
					combined.add(data[i]);
				}
				// Inserting at index 0 puts the new, older samples in front of the stored ones.
				combined.addAll(0, loopData);
				loopData = combined;
			} else {
				// Overlapping data: merge, sort and reject duplicate times
				ArrayList<Data> combined = new ArrayList<Data>(data.length + loopData.size());
				for (int i = 0, size = data.length; i < size; i++) {
					combined.add(data[i]);
				}
				combined.addAll(loopData);
				// After sorting, any two neighbours with equal times throw
				// TemporalCollisionException. This happens before m_data is touched, so the stored
				// series stays intact.
				Collections.sort(combined, loopDataComparator_byTime);
				Data last = combined.get(0);
				for (int i = 1, size = combined.size(); i < size; i++) {
					Data current = combined.get(i);
					if (last.compareTime(current) >= 0) {
						throw new TemporalCollisionException();
					}
					last = current;
				}
				loopData = combined;
			}
		}

		// The span only grows: a new first or last sample replaces the limit only when it lies
		// outside it, or when no limit has been set yet.
		if (loopData.size() > 0) {
			if (!m_initialized_time_limits || (loopData.get(0).mjd < first_mjd)
					|| ((loopData.get(0).mjd == first_mjd) && (loopData.get(0).day_millis < first_day_millis))) {
				first_mjd = loopData.get(0).mjd;
				first_day_millis = loopData.get(0).day_millis;
			}
			if (!m_initialized_time_limits || (loopData.get(loopData.size() - 1).mjd > last_mjd)
					|| ((loopData.get(loopData.size() - 1).mjd == last_mjd) && (loopData.get(loopData.size() - 1).day_millis > last_day_millis))) {
				last_mjd = loopData.get(loopData.size() - 1).mjd;
				last_day_millis = loopData.get(loopData.size() - 1).day_millis;
			}

			m_initialized_time_limits = true;
		}
		// Each load moves the window back to the first sample of all data.
		start_mjd = first_mjd;
		start_day_millis = first_day_millis;

		int end_mjd = start_mjd + time_range_days(time_range);
		int end_day_millis = start_day_millis + time_range_day_millis(time_range);
		end_mjd += end_day_millis / MILLIS_PER_DAY;
		end_day_millis %= MILLIS_PER_DAY;
		if (start_mjd > 0 || start_day_millis > 0) {
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
		} else {
			m_jlabelTime.setText("");
		}

		// The merged list replaces the stored array. Statistics are computed from it next, and
		// listeners are queued last.
		m_data.put("", loopData.toArray(new Data[loopData.size()]));

		calc_loop_statistics();
		call_update_listeners();
	}

	/**
	 * This method considers, that the data is already sorted and that it does not contain any doubles
	 */
	void aquire_peerstat_data(LineReader lr) {
		{
			// Collects the samples of one peer statistics file into per-address lists, adding a
			// row of controls and colours for each address the view has not seen before. Only when
			// every list merges without a collision are they stored.
			HashMap < String, ArrayList < Data > > peerData = new HashMap < String, ArrayList < Data > > ();
			Data lastRead = null;
			String line;
			while ((line = lr.readLine()) != null) {
				// fields used: 0 = date (mjd), 1 = seconds of day, 2 = ip address, 4 = offset, 5 = delay, 6 = dispersion, 7 = jitter
				String[] values = line. split(" ");
				// Used fields are 0 day, 1 seconds of day, 2 address, 4 offset, 5 delay, 6
				// dispersion and 7 jitter; field 3 is skipped. The seconds are rounded to a whole
				// second like loop data.
				int mjd = Integer.parseInt(values[0]);
				int day_millis = (int) (1000.0 * Math.round(Double.parseDouble(values[1])));
				String ipaddr = values[2];
				double time_offset = Double. parseDouble(values[4]);
				double delay = Double. parseDouble(values[5]);
				double dispersion = Double. parseDouble(values[6]);
				double jitter = Double. parseDouble(values[7]);
				// The order check covers the whole file across all peers, not each peer's own
				// list.
				if (lastRead != null && (mjd < lastRead.mjd || (mjd == lastRead.mjd && day_millis < lastRead.day_millis))) {
					throw new RuntimeException(Localizer. localize("@STR_NTPStatView_Illegal_Data"));
				}
				ArrayList < Data > list = peerData.get(ipaddr);
				if (list == null) {
					list = new ArrayList < Data > ();
					peerData.put(ipaddr, list);
					// Controls and colours are created only for addresses with no stored series. A
					// peer seen in an earlier file keeps its existing row and colour.
					if ( ! m_data.keySet(). contains(ipaddr)) {
						Integer rgb = (Integer) m_db_hash.get("rgb_peer_time_" + ipaddr);
						if (rgb != null) {
							m_rgb_time.put(ipaddr, rgb);
						} else {
							// Without a saved colour, one is derived from the address's
							// String.hashCode, which is fixed for a given string. The same address
							// therefore gets the same colour each run; the top byte sets the 0x40
							// alpha used for series.
							m_rgb_time.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1077114486)));
						}
						rgb = (Integer) m_db_hash.get("rgb_peer_delay_" + ipaddr);
						if (rgb != null) {
							m_rgb_delay.put(ipaddr, rgb);
						} else {
							m_rgb_delay.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1081488246)));
						}
						rgb = (Integer) m_db_hash.get("rgb_peer_dispersion_" + ipaddr);
						if (rgb != null) {
							m_rgb_dispersion.put(ipaddr, rgb);
						} else {
							m_rgb_dispersion.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1089369651)));
						}
						rgb = (Integer) m_db_hash.get("rgb_peer_jitter_" + ipaddr);
						if (rgb != null) {
							m_rgb_jitter.put(ipaddr, rgb);
						} else {
							m_rgb_jitter.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1077097334)));
						}
						// Each new peer makes the controls panel 20 pixels taller and puts its row
						// 25 pixels above the new bottom. The first peer goes from 28 to 48 and
						// sits at y 23; the next sits at y 43.
						int h = m_jpanelPeerControls. getPreferredSize(). height;
						h += 20; {
							m_jpanelPeerControls. setPreferredSize(new Dimension(798, h));
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(10, h - 25);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_all.put(ipaddr, jcheck);
							// The row checkbox enables this peer's four series boxes only where
							// the matching column box is also selected, then redraws. Deselecting
							// it hides every series of the peer.
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									m_jcheck_peer_time_offset.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_time_offset. isSelected());
									m_jcheck_peer_delay.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_delay. isSelected());
									m_jcheck_peer_dispersion.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_dispersion. isSelected());
									m_jcheck_peer_jitter.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_jitter. isSelected());
									draw_table();
									repaint();
								}
							});

							JLabel jlabel = new JLabel(ipaddr);
							jlabel. setFont(FONT);
							jlabel. setLocation(35, h - 25);
							jlabel. setSize(120, 20);
							m_jpanelPeerControls. add(jlabel);
						} {
							int x_distance = 120;
							int y = h - 25;
							// The four series boxes sit at x 155, 275, 395 and 515, the same
							// columns as the column checkboxes in init. Each colour swatch is 20
							// pixels to the right of its box.
							int x = 155;
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_time_offset.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});

							JButton jbuttonColor_time_offset = new JButton();
							jbuttonColor_time_offset. setFocusable(false);
							jbuttonColor_time_offset. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_time_offset. setFont(FONT);
							jbuttonColor_time_offset. setBorder(null);
							jbuttonColor_time_offset. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_time.get(ipaddr)) | 0xff000000));
							jbuttonColor_time_offset. setSize(90, 16);
							jbuttonColor_time_offset. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_time_offset. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_time_offset. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_time_offset);
							// A picked colour gets alpha 0x40 and is stored both in the per-peer
							// map and in m_db_hash under the address, so the same address gets it
							// again when loaded later.
							jbuttonColor_time_offset. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										int rgb = 0xffffff & rgb_;
										m_rgb_time.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_time_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_time_offset. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});

							x += 120 /* x_distance */;
							jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_delay.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});

							JButton jbuttonColor_delay = new JButton();
							jbuttonColor_delay. setFocusable(false);
							jbuttonColor_delay. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_delay. setFont(FONT);
							jbuttonColor_delay. setBorder(null);
							jbuttonColor_delay. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_delay.get(ipaddr)) | 0xff000000));
							jbuttonColor_delay. setSize(90, 16);
							jbuttonColor_delay. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_delay. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_delay. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_delay);
							jbuttonColor_delay. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										int rgb = 0xffffff & rgb_;
										m_rgb_delay.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_delay_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_delay. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});
						} {
							int x_distance = 120;
							int y = h - 25;
							// The dispersion column is built from literal offsets, two steps of
							// 120 right of 155, because this block has its own local x.
							int x = 155 + (120) + x_distance;
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_dispersion.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});
							JButton jbuttonColor_dispersion = new JButton();
							jbuttonColor_dispersion. setFocusable(false);
							jbuttonColor_dispersion. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_dispersion. setFont(FONT);
							jbuttonColor_dispersion. setBorder(null);
							jbuttonColor_dispersion. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_dispersion.get(ipaddr)) | 0xff000000));
							jbuttonColor_dispersion. setSize(90, 16);
							jbuttonColor_dispersion. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_dispersion. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_dispersion. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_dispersion);
							jbuttonColor_dispersion. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										int rgb = 0xffffff & rgb_;
										m_rgb_dispersion.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_dispersion_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_dispersion. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});
						} {
							int x_distance = 120;
							int y = h - 25;
							int x = 155 + (120) + (120) + x_distance;
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_jitter.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});
							JButton jbuttonColor_jitter = new JButton();
							jbuttonColor_jitter. setFocusable(false);
							jbuttonColor_jitter. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_jitter. setFont(FONT);
							jbuttonColor_jitter. setBorder(null);
							jbuttonColor_jitter. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_jitter.get(ipaddr)) | 0xff000000));
							jbuttonColor_jitter. setSize(90, 16);
							jbuttonColor_jitter. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_jitter. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_jitter. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_jitter);
							jbuttonColor_jitter. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										int rgb = 0xffffff & rgb_;
										m_rgb_jitter.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_jitter_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_jitter. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});
						}
					}
				}
				// Peer samples have no frequency, stability or poll interval, so those members
				// stay 0.
				Data data = new Data(mjd, day_millis, time_offset, 0, jitter, 0, 0, delay, dispersion);
				list. add(data);
				lastRead = data;
			}
			// Each peer's batch is merged with its stored series using the same append, prepend or
			// sort-and-check rules as the loop data.
			for (Iterator < String > iter = peerData. keySet(). iterator(); iter. hasNext();) {
				String name = iter. next();
				ArrayList < Data > list = peerData.get(name);
				if (list. size() == 0) {
					return; // should not happen
				}
				final Data[] data = m_data.get(name);
				if (data != null && data.length > 0) {
					// The new batch is appended after the stored data only when its first sample
					// is later than last_mjd/last_day_millis, the latest time held across all
					// peers before this read, not just this peer's last sample.
					if (list. get(0).compareTime(last_mjd, last_day_millis) > 0) {
						ArrayList < Data > combined = new ArrayList < Data > (data.length + list. size()); {
							for (int i = 0, size = data.length; i < size; i++) {
								combined. add(data[i]);
							}
							for (Data data_: list) {
								combined. add(data_);
							}
						}
						list = combined;
					} else if (list. get(list. size() - 1).compareTime(data[0]) < 0) {
						// A batch that ends before this peer's first stored sample is placed in
						// front of it.
						ArrayList < Data > combined = new ArrayList < Data > (data.length + list. size()); {
							for (Data data_: list) {
								combined. add(data_);
							}
							for (int i = 0, size = data.length; i < size; i++) {
								combined. add(data[i]);
							}
						}
						list = combined;
					} else {
						// the worst case
						ArrayList < Data > combined = new ArrayList < Data > (data.length + list. size()); {
							for (int i = 0, size = data.length; i < size; i++) {
								combined. add(data[i]);
							}
							for (Data data_: list) {
								combined. add(data_);
							}
						}
						// Overlapping batches are sorted and checked for equal times. A collision
						// throws before any series or limit is written.
						Collections. sort(combined, loopDataComparator_byTime);
						Data last = combined. get(0);
						for (int i = 1, size = combined. size(); i < size; i++) {
							Data current = combined. get(i);
							if (last. compareTime(current) >= 0) throw new TemporalCollisionException();
							last = current;
						}
						list = combined;
					}
				}
				// Replacing the value of an existing key while iterating over the key set does not
				// change the set's structure, so the iteration continues normally.
				peerData.put(name, list);
			}
			// Only when every peer merged without a collision are the merged lists and the time
			// limits stored, so a rejected file changes nothing.
			for (Iterator < String > iter = peerData. keySet(). iterator(); iter. hasNext();) {
				String name = iter. next();
				ArrayList < Data > list = peerData.get(name);
				// Each stored list can widen the overall span, which covers all peers together.
				if (list. size() > 0) {
					if ( ! m_initialized_time_limits || list. get(0).mjd < first_mjd || (list. get(0).mjd == first_mjd && list. get(0).day_millis < first_day_millis)) {
						first_mjd = list. get(0).mjd;
						first_day_millis = list. get(0).day_millis;
					}
					if ( ! m_initialized_time_limits || list. get(list. size() - 1).mjd > last_mjd || (list. get(list. size() - 1).mjd == last_mjd && list. get(list. size() - 1).day_millis > last_day_millis)) {
						last_mjd = list. get(list. size() - 1).mjd;
						last_day_millis = list. get(list. size() - 1).day_millis;
					}
					m_initialized_time_limits = true;
				}
				// time window label //////////
				start_mjd = first_mjd;
				// The window start and label are recomputed inside the loop, so the result after
				// the last peer, starting at the overall first sample, is what remains.
				start_day_millis = first_day_millis;
				int end_mjd = start_mjd + time_range_days(time_range);
				int end_day_millis = start_day_millis + time_range_day_millis(time_range);
				end_mjd += end_day_millis / MILLIS_PER_DAY;
				end_day_millis %= MILLIS_PER_DAY;
				{
					if (start_mjd > 0 || start_day_millis > 0) {
						m_jlabelTime. setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
					} else {
						m_jlabelTime. setText("");
					}
				}
				// m_hasValues is set per stored list here, then recomputed by calc_peer_statistics
				// right below.
				if (list. size() > 0) m_hasValues = true;
				m_data.put(name, list. toArray(new Data[list. size()]));
			}
		}
		// Statistics and the listener notice run once for the whole file, after every peer has
		// been stored.
		calc_peer_statistics();
		call_update_listeners();
	}
	// where the drag started
	private int m_drag_ax,m_drag_ay;
	
	void calc_loop_statistics() {
		Data data[]=m_data.get("");
		// Meant for the loop view only: it throws unless m_data holds the "" series and no other
		// key.
		if(data==null || m_data.size()>1) throw new RuntimeException();
		
		int size=data.length;
		// With an empty series every summary is zero and m_hasValues is false, so the overview
		// shows nothing.
		if(size==0) {
			m_hasValues=false;

			m_avg_time_offset=0;
			m_avg_abs_time_offset=0;
			m_dev_time_offset=0;
			m_dev_time=0;
			m_min_time_offset=0;
			m_max_time_offset=0;
			
			m_avg_freq_offset=0;
			m_min_freq_offset=0;
			m_max_freq_offset=0;
			
			m_avg_jitter=0;
			m_min_jitter=0;
			m_max_jitter=0;
			
			m_avg_stability=0;
			m_min_stability=0;
			m_max_stability=0;
			
			return;
		}
		m_hasValues=true;
		
		double avg_time_offset=0;
		double avg_abs_time_offset=0;
		double dev_time_offset=0;
		double var_time_offset=0;
		double var_time=0;
		double dev_time=0;
		double min_time_offset=0;
		double max_time_offset=0;
		
		double avg_freq_offset=0;
		double min_freq_offset=0;
		double max_freq_offset=0;
		
		double avg_jitter=0;
		double min_jitter=0;
		double max_jitter=0;
		
		double avg_stability=0;
		double min_stability=0;
		double max_stability=0;
		
		// The first pass sums values and finds minima and maxima; the i==0 tests start min and max
		// from the first sample rather than from 0.
		for(int i=0;i<size;i++) {
			double time_offset=data[i].time_offset;
			avg_time_offset+=time_offset;
			avg_abs_time_offset+=Math.abs(time_offset);
			if(i==0 || time_offset<min_time_offset) min_time_offset=time_offset;
			if(i==0 || time_offset>max_time_offset) max_time_offset=time_offset;
			
			double freq_offset=data[i].freq_offset;
			avg_freq_offset+=freq_offset;
			if(i==0 || freq_offset<min_freq_offset) min_freq_offset=freq_offset;
			if(i==0 || freq_offset>max_freq_offset) max_freq_offset=freq_offset;

			double jitter=data[i].jitter;
			avg_jitter+=jitter;
			if(i==0 || jitter<min_jitter) min_jitter=jitter;
			if(i==0 || jitter>max_jitter) max_jitter=jitter;

			double stability=data[i].stability;
			avg_stability+=stability;
			if(i==0 || stability<min_stability) min_stability=stability;
			if(i==0 || stability>max_stability) max_stability=stability;
		}
		avg_time_offset/=size;
		avg_abs_time_offset/=size;
		
		avg_freq_offset/=size;
		avg_jitter/=size;
		avg_stability/=size;

		// The second pass needs the mean from the first. dev_time_offset is the standard deviation
		// around the mean and dev_time is the root mean square of the raw offsets, both divided by
		// size. Offsets of 1 and 3 µs give a mean of 2, a deviation of 1 and an RMS of about 2.236
		// µs.
		for(int i=0;i<size;i++) {
			double time_offset=data[i].time_offset;
			double diff=time_offset-avg_time_offset;
			var_time_offset+=diff*diff;
			var_time+=time_offset*time_offset;
		}
		var_time_offset/=size;
		dev_time_offset=Math.sqrt(var_time_offset);
		var_time/=size;
		dev_time=Math.sqrt(var_time);
		
		m_avg_time_offset=avg_time_offset;
		m_avg_abs_time_offset=avg_abs_time_offset;
		m_dev_time_offset=dev_time_offset;
		m_dev_time=dev_time;
		m_min_time_offset=min_time_offset;
		m_max_time_offset=max_time_offset;
		
		m_avg_freq_offset=avg_freq_offset;
		m_min_freq_offset=min_freq_offset;
		m_max_freq_offset=max_freq_offset;
		
		m_avg_jitter=avg_jitter;
		m_min_jitter=min_jitter;
		m_max_jitter=max_jitter;
		
		m_avg_stability=avg_stability;
		m_min_stability=min_stability;
		m_max_stability=max_stability;
	}
	
	void calc_peer_statistics() {
		// Recomputes the per-peer summaries for every non-empty key. m_hasValues ends up true only
		// if no peer array is empty; an empty array stores zeros for that peer.
		boolean has_values=true;
		for(String name:m_data.keySet()) {
			if(name.length()==0) continue;
			
			Data data[]=m_data.get(name);
			if(data==null) throw new RuntimeException();
			
			int size=data.length;
			if(size==0) {
				has_values=false;

				m_peer_avg_time_offset.put(name,Double.valueOf(0));
				m_peer_min_time_offset.put(name,Double.valueOf(0));
				m_peer_max_time_offset.put(name,Double.valueOf(0));

				m_peer_avg_delay.put(name,Double.valueOf(0));
				m_peer_min_delay.put(name,Double.valueOf(0));
				m_peer_max_delay.put(name,Double.valueOf(0));
				
				m_peer_avg_dispersion.put(name,Double.valueOf(0));
				m_peer_min_dispersion.put(name,Double.valueOf(0));
				m_peer_max_dispersion.put(name,Double.valueOf(0));
				
				m_peer_avg_jitter.put(name,Double.valueOf(0));
				m_peer_min_jitter.put(name,Double.valueOf(0));
				m_peer_max_jitter.put(name,Double.valueOf(0));
				continue;
			}
			
			m_hasValues=true;
			
			double avg_time_offset=0;
			double min_time_offset=0;
			double max_time_offset=0;

			double avg_delay=0;
			double min_delay=0;
			double max_delay=0;
			
			double avg_dispersion=0;
			double min_dispersion=0;
			double max_dispersion=0;
			
			double avg_jitter=0;
			double min_jitter=0;
			double max_jitter=0;
			
			// A single pass is enough here, since only averages, minima and maxima are kept.
			for(int i=0;i<size;i++) {
				double time_offset=data[i].time_offset;
				avg_time_offset+=time_offset;
				if(i==0 || time_offset<min_time_offset) min_time_offset=time_offset;
				if(i==0 || time_offset>max_time_offset) max_time_offset=time_offset;

				double delay=data[i].delay;
				avg_delay+=delay;
				if(i==0 || delay<min_delay) min_delay=delay;
				if(i==0 || delay>max_delay) max_delay=delay;
				
				double dispersion=data[i].dispersion;
				avg_dispersion+=dispersion;
				if(i==0 || dispersion<min_dispersion) min_dispersion=dispersion;
				if(i==0 || dispersion>max_dispersion) max_dispersion=dispersion;

				double jitter=data[i].jitter;
				avg_jitter+=jitter;
				if(i==0 || jitter<min_jitter) min_jitter=jitter;
				if(i==0 || jitter>max_jitter) max_jitter=jitter;
			}
			avg_time_offset/=size;
			avg_delay/=size;
			avg_dispersion/=size;
			avg_jitter/=size;
			
			m_peer_avg_time_offset.put(name,Double.valueOf(avg_time_offset));
			m_peer_min_time_offset.put(name,Double.valueOf(min_time_offset));
			m_peer_max_time_offset.put(name,Double.valueOf(max_time_offset));
			
			m_peer_avg_delay.put(name,Double.valueOf(avg_delay));
			m_peer_min_delay.put(name,Double.valueOf(min_delay));
			m_peer_max_delay.put(name,Double.valueOf(max_delay));

			m_peer_avg_dispersion.put(name,Double.valueOf(avg_dispersion));
			m_peer_min_dispersion.put(name,Double.valueOf(min_dispersion));
			m_peer_max_dispersion.put(name,Double.valueOf(max_dispersion));
			
			m_peer_avg_jitter.put(name,Double.valueOf(avg_jitter));
			m_peer_min_jitter.put(name,Double.valueOf(min_jitter));
			m_peer_max_jitter.put(name,Double.valueOf(max_jitter));
		}
		m_hasValues=has_values;
	}
	
	/** getFirstIndexFromTime
	 * get first index belonging to time mjd,t in elems
	 * returns index or -1 if no such element exists */
	int getFirstIndexFromTime(int mjd,int day_millis,Data i_data[]) {
		// Binary search over a sorted array. An exact time returns its index; otherwise the
		// insertion point is the first later sample. For times [10, 20, 30], searching 25 returns
		// index 2. A time after the last sample gives -1.
		if(m_data==null || i_data.length==0) return -1;
		
		// binary search on the data; if the time is not found exactly,
		// the insertion point is the first element after that time
		Data data=new Data(mjd,day_millis,0,0,0,0,0,0,0);
		
		int result=Arrays.binarySearch(i_data,data,loopDataComparator_byTime);
		if(result>=0) return result;
		int index=-result-1;
		
		if(index==i_data.length) return -1; // not in this list
		return index;
	}	

	static int time_range_days(int range) {
		// Whole days of the window for each range index. Indices 0..13 are shorter than a day and
		// return 0 here; 14 upwards return days, from 1 up to 7000. Indices outside 0..25 throw.
		switch(range) {
		case 0: return 0;
		case 1: return 0;
		case 2: return 0;
		case 3: return 0;
		case 4: return 0;
		case 5: return 0;
		case 6: return 0;
		case 7: return 0;
		case 8: return 0;
		case 9: return 0;
		case 10: return 0;
		case 11: return 0;
		case 12: return 0;
		case 13: return 0;
		case 14: return 1;
		case 15: return 2;
		case 16: return 7;
		case 17: return 14;
		case 18: return 35;
		case 19: return 70;
		case 20: return 140;
		case 21: return 350;
		case 22: return 700;
		case 23: return 1400;
		case 24: return 3500;
		case 25: return 7000;
		default: throw new RuntimeException(); 
		}
	}
	
	static int time_range_day_millis(int range) {
		// The sub-day part of the window. The total length is days*86,400,000 plus this value, so
		// index 13 is 43,200,000 ms (12 h) and index 14 is exactly one day. Indices 14..25 return
		// 0.
		switch(range) {
		case 0: return 1000;
		case 1: return 2000;
		case 2: return 5000;
		case 3: return 10000;
		case 4: return 30000;
		case 5: return 60000;
		case 6: return 2*60000;
		case 7: return 5*60000;
		case 8: return 10*60000;
		case 9: return 30*60000;
		case 10: return 60*60000;
		case 11: return 2*60*60000;
		case 12: return 6*60*60000;
		case 13: return 12*60*60000;
		case 14: return 0;
		case 15: return 0;
		case 16: return 0;
		case 17: return 0;
		case 18: return 0;
		case 19: return 0;
		case 20: return 0;
		case 21: return 0;
		case 22: return 0;
		case 23: return 0;
		case 24: return 0;
		case 25: return 0;
		default: throw new RuntimeException(); 
		}
	}	

	String time_range_string(int range) {
		// Localized label for each range index, matching the two tables above. Indices outside
		// 0..25 throw.
		switch(range) {
		case 0: return Localizer.localize("@STR_NTPStatView_1_second");
		case 1: return Localizer.localize("@STR_NTPStatView_2_seconds");
		case 2: return Localizer.localize("@STR_NTPStatView_5_seconds");
		case 3: return Localizer.localize("@STR_NTPStatView_10_seconds");
		case 4: return Localizer.localize("@STR_NTPStatView_30_seconds");
		case 5: return Localizer.localize("@STR_NTPStatView_60_seconds");
		case 6: return Localizer.localize("@STR_NTPStatView_2_minutes");
		case 7: return Localizer.localize("@STR_NTPStatView_5_minutes");
		case 8: return Localizer.localize("@STR_NTPStatView_10_minutes");
		case 9: return Localizer.localize("@STR_NTPStatView_30_minutes");
		case 10: return Localizer.localize("@STR_NTPStatView_60_minutes");
		case 11: return Localizer.localize("@STR_NTPStatView_2_hours");
		case 12: return Localizer.localize("@STR_NTPStatView_6_hours");
		case 13: return Localizer.localize("@STR_NTPStatView_12_hours");
		case 14: return Localizer.localize("@STR_NTPStatView_24_hours");
		case 15: return Localizer.localize("@STR_NTPStatView_2_days");
		case 16: return Localizer.localize("@STR_NTPStatView_7_days");
		case 17: return Localizer.localize("@STR_NTPStatView_2_weeks");
		case 18: return Localizer.localize("@STR_NTPStatView_5_weeks");
		case 19: return Localizer.localize("@STR_NTPStatView_10_weeks");
		case 20: return Localizer.localize("@STR_NTPStatView_20_weeks");
		case 21: return Localizer.localize("@STR_NTPStatView_50_weeks");
		case 22: return Localizer.localize("@STR_NTPStatView_100_weeks");
		case 23: return Localizer.localize("@STR_NTPStatView_200_weeks");
		case 24: return Localizer.localize("@STR_NTPStatView_500_weeks");
		case 25: return Localizer.localize("@STR_NTPStatView_1000_weeks");
		default: throw new RuntimeException(); 
		}
	}
	
	/**
	 * Line source over a text file. Open and read errors are rethrown unchecked, which the load
	 * panel catches as a corrupt file.
	 */
	static class FileLineReader extends LineReader {
		final BufferedReader br;
		
		FileLineReader(String f_name) {
			try {
				br=new BufferedReader(new FileReader(f_name));	
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		String readLine() {
			try {
				// The end is found when ready() turns false. The reader is closed at that point
				// and null returned, which ends the acquire loops.
				if(br.ready()) return br.readLine();
				br.close();
				return null;
			} catch(Exception e) {
				throw new RuntimeException(e);
			}

		}
	}	

	public static String two_digits_dec(long i) {
		// Pads to two digits, so 7 becomes "07". Values outside 0..99 throw rather than printing
		// wider text.
		if(i<0 || i>99) throw new IllegalArgumentException("not a 2 decimal digit displayable value: "+i);
		return (i<10?"0":"")+i;
	}
	
	public static String three_digits_dec(long i) {
		// Pads to three digits: 5 becomes "005" and 42 becomes "042". Values outside 0..999 throw.
		if(i<0 || i>999) throw new IllegalArgumentException("not a 3 decimal digit displayable value: "+i);
		return (i<100?"0":"")+(i<10?"0":"")+i;
	}
	
	private void initScrollBar() {
		// Thumb size and position are both thousandths of the span from first to last sample. A
		// 24-hour window over 10 days gives extent 100, and a start 3 days in gives value 300.
		long diff=(last_mjd-first_mjd)*LONG_MILLIS_PER_DAY+last_day_millis-first_day_millis;
		long delta=time_range_days(time_range)*LONG_MILLIS_PER_DAY+time_range_day_millis(time_range);
		
		// width: 1000
		int extent;
		// With no data the span is 0. The double division then gives infinity, which is capped at
		// 1000 (a full-width thumb), and 0/0 gives NaN, which casts to 0.
		extent=(int)(((double)delta)/((double)diff)*1000.0+0.5);
		extent=Math.min(extent,1000);
		
		int max_value=1000-extent;
		long offset=(start_mjd-first_mjd)*LONG_MILLIS_PER_DAY+start_day_millis-first_day_millis;
		
		int value=(int)(((double)offset)/((double)diff)*1000.0+0.5);
		// The value is clamped so value + extent never passes 1000. The listener's right-end test
		// depends on that sum.
		if(value>max_value) value=max_value;
		if(value<0) value=0;
		
		try {
			m_overriding_scrollbar=true;
			// we don't want a scroll event on this
			m_jsbar.setValue(value);
			m_jsbar.getModel().setExtent(extent);
			// setting the value back again because setting
			// the extent can change the value
			m_jsbar.setValue(value);
		} finally {
			m_overriding_scrollbar=false;
		}
	}
	
	private void onMouseMovedOrDragged(MouseEvent evt) {
		onMouseMovedOrDragged(evt.getX(),evt.getY());
	}
	
	private void onMousePressed(MouseEvent evt) {
		// Drag mode starts a pan only for a left press inside the plot. The cursor line is hidden
		// while panning and the anchor is recorded for onMouseMovedOrDragged.
		if(m_mouseMode==MouseMode.DRAG_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1) {
				if(evt.getX()>=PLOT_X && evt.getY()>=PLOT_Y && evt.getX()<PLOT_END_X && evt.getY()<PLOT_END_Y) {
					m_dragging=true;
					m_drag_ax=evt.getX();
					m_drag_ay=evt.getY();
					
					// hide the line
					m_line_shown=false;
					repaint();
					
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}
		}
		// Mark mode starts a new span at the pressed column. A press outside the plot leaves
		// marking false, so the release does nothing.
		if(m_mouseMode==MouseMode.MARK_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1) {
				int x=evt.getX()-PLOT_X,y=evt.getY()-PLOT_Y;
				if(x>=0 && x<PLOT_W && y>=0 && y<PLOT_H) {
					// begin new marking
					marking=true;
					m_mark_start=x;
					m_mark_end=x;
				}
			}
		}

		// A right click in either mode resets the vertical pan to zero, redrawing only if it was
		// not already zero.
		if(evt.getButton()==MouseEvent.BUTTON3) {
			if(m_y_offset!=0) {
				m_y_offset=0;
				draw_table();
				repaint();
			}
		}
	}
	
	private void onMouseReleased(MouseEvent evt) {
		// Ending a pan inside the plot shows the cursor lines at the release point. The cursor is
		// reset even when the release lands outside.
		if(m_mouseMode==MouseMode.DRAG_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1 && m_dragging) {
				m_dragging=false;
				// set new line, show it
				int x=evt.getX()-PLOT_X,y=evt.getY()-PLOT_Y;
				if(x>=0 && x<PLOT_W && y>=0 && y<PLOT_H) {
					m_line_x=x;
					m_line_y=y;
					m_line_shown=true;
					m_h_line_shown=true;
					
					repaint();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
			
		// Releasing inside, or to the left or right of the plot within its rows, zooms to the
		// marked columns through time_fit_marking. A release above or below the plot only ends the
		// mark.
		if(m_mouseMode==MouseMode.MARK_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1 && marking) {
				// stop marking
				int x=evt.getX()-PLOT_X,y=evt.getY()-PLOT_Y;
				// The line is hidden first and shown again only when the release is inside the
				// plot.
				m_line_shown=false;
				if(x>=0 && x<PLOT_W && y>=0 && y<PLOT_H) {
					// inside
					m_mark_end=x;

					int left=Math.min(m_mark_start,m_mark_end);
					int right=Math.max(m_mark_start,m_mark_end);
					time_fit_marking(left,right);
					
					m_line_shown=true;
					m_h_line_shown=true;
				}
				else if(x>=PLOT_W && y>=0 && y<PLOT_H) {
					// right
					m_mark_end=799;

					// A release past the right edge counts as column 799, the last plot column; a
					// release past the left edge counts as column 0.
					int left=Math.min(m_mark_start,m_mark_end);
					int right=Math.max(m_mark_start,m_mark_end);

					time_fit_marking(left,right);
				}
				else if(x<0 && y>=0 && y<PLOT_H) {
					// left
					m_mark_end=0;
					
					int left=Math.min(m_mark_start,m_mark_end);
					int right=Math.max(m_mark_start,m_mark_end);

					time_fit_marking(left,right);
				}
				marking=false;

				repaint();
			}
		}
	}

	
	private void onMouseMovedOrDragged(int mouse_x, int mouse_y) {
		// Panning only. Horizontal motion shifts the window in time and vertical motion shifts
		// m_y_offset, then everything is redrawn.
		if (m_mouseMode == MouseMode.DRAG_MODE && m_dragging) {
			long diff = (last_mjd - first_mjd)*LONG_MILLIS_PER_DAY + last_day_millis - first_day_millis;
			/*
			 * Adjust x-axis display.
			 */
			int new_x = mouse_x;
			int new_y = mouse_y;
			// Dragging left makes pixels positive and moves the window later, so the data follows
			// the pointer. In a 24-hour window each pixel is 108,000 ms, so 8 pixels shift 864,000
			// ms.
			if (new_x != m_drag_ax) {
				int pixels = m_drag_ax - new_x;
				/*
				 * Implementiere verschieben des Anzeigebereichs. Move for
				 * pixels. 
				 */
				int end_mjd = start_mjd + time_range_days(time_range);
				int end_day_millis = start_day_millis + time_range_day_millis(time_range);
				end_mjd += end_day_millis / MILLIS_PER_DAY;
				end_day_millis %= MILLIS_PER_DAY;
				Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
				long delta = (limit.mjd - start_mjd)*LONG_MILLIS_PER_DAY + (limit.day_millis - start_day_millis);
				int value = m_jsbar.getValue();
				int extent = m_jsbar.getModel().getExtent();
				double dbl_time_diff_millis = pixels*delta/(double)PLOT_W;
				// The scrollbar value moves by the same share of the total span. The cast
				// truncates, so very small drags may leave the thumb where it is while the start
				// still moves.
				value += (int)(dbl_time_diff_millis / diff * 1000);
				if (value < 0) {
					value = 0;
				}
				if (value > 1000 - extent) {
					value = 1000 - extent;
				}
				long time_diff_days = 0;
				long time_diff_millis = (long)(dbl_time_diff_millis + 0.5);
				/*
				 * Addiere time_diff_millis auf [start_mjd, start_day_millis]
				 */
				long new_start_mjd = start_mjd;
				// Negative milliseconds borrow whole days, then any whole days are carried back
				// into the day count, so day_millis ends in 0..86,399,999.
				long new_start_day_millis = start_day_millis + time_diff_millis;
				while (new_start_day_millis < 0) {
					new_start_mjd--;
					new_start_day_millis += LONG_MILLIS_PER_DAY;
				}
				new_start_mjd += new_start_day_millis / LONG_MILLIS_PER_DAY;
				new_start_day_millis %= LONG_MILLIS_PER_DAY;
				/*
				 * Prevent last [mjd,day_millis] from being less than first
				 * displayed screen.
				 */
				long max_mjd = last_mjd, max_day_millis = last_day_millis;
				// The latest allowed start is the last sample minus the window length, so the
				// window never runs past the data. The clamp to the first sample follows and wins
				// when the data is shorter than the window.
				max_day_millis -= delta;
				while (max_day_millis < 0) {
					max_mjd--;
					max_day_millis += LONG_MILLIS_PER_DAY;
				}
				max_mjd += max_day_millis / LONG_MILLIS_PER_DAY;
				max_day_millis %= LONG_MILLIS_PER_DAY;
				if (new_start_mjd > max_mjd || (new_start_mjd == max_mjd && new_start_day_millis > max_day_millis)) {
					new_start_mjd = max_mjd;
					new_start_day_millis = max_day_millis;
				}
				/*
				 * Prevent first [mjd,day_millis] from being less than the
				 * first possible time.
				 */
				if (new_start_mjd < first_mjd || (new_start_mjd == first_mjd && new_start_day_millis < first_day_millis)) {
					new_start_mjd = first_mjd;
					new_start_day_millis = first_day_millis;
				}
				// The new value is set with the override flag raised, because the listener would
				// otherwise recompute start_* from the truncated value. The anchor moves to the
				// current x, so the next event measures only the new motion.
				m_overriding_scrollbar = true;
				try {
					start_mjd     = (int)new_start_mjd;
					start_day_millis = (int)new_start_day_millis;
					m_jsbar.setValue(value);
					m_drag_ax = new_x;
					if (start_mjd > 0 || start_day_millis > 0) {
						m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string((start_mjd+time_range_days(time_range))*LONG_MILLIS_PER_DAY + start_day_millis + time_range_day_millis(time_range)));
					} else {
						m_jlabelTime.setText("");
					}
				} finally {
					m_overriding_scrollbar = false;
				}
			}
			// Vertical motion is added in pixels and then clamped by normalize_y_offset.
			if (new_y != m_drag_ay) {
				m_y_offset += new_y - m_drag_ay;
				m_drag_ay = new_y;
				normalize_y_offset();
			}
			draw_table();
			repaint();
		}
		// While marking, the pointer sets the span's end. Past either side of the plot, within its
		// rows, the end sticks to column 0 or 799; above or below the plot it keeps its last
		// value.
		if (m_mouseMode == MouseMode.MARK_MODE && marking) {
			int x = mouse_x - PLOT_X;
			int y = mouse_y - PLOT_Y;
			if (x >= 0 && x < PLOT_W
					&& y >= 0 && y < PLOT_H) {
				if (marking) {
					m_mark_end = x;
					repaint();
				}
			} else if (x >= PLOT_W
					&& y >= 0 && y < PLOT_H) {
				if (marking) {
					m_mark_end = 799;
					repaint();
				}
			} else if (x < 0
					&& y >= 0 && y < PLOT_H) {
				if (marking) {
					m_mark_end = 0;
					repaint();
				}
			}
		}
		// Outside a pan, the cursor line follows the pointer inside the plot. While marking it
		// also sticks to the edge columns without the horizontal line, and otherwise it is hidden
		// once the pointer leaves.
		if (!m_dragging) {
			int x = mouse_x - PLOT_X;
			int y = mouse_y - PLOT_Y;
			if (x >= 0 && x < PLOT_W
					&& y >= 0 && y < PLOT_H) {
				m_line_x = x;
				m_line_y = y;
				m_line_shown = true;
				if (!marking) {
					m_h_line_shown = true;
				}
				repaint();
			} else if (marking) {
				// When marking and past an edge, the vertical line shows the clamped mark end
				// without a horizontal line, matching the end set above.
				if (x >= PLOT_W
						&& y >= 0 && y < PLOT_H) {
					m_line_x = 799;
					m_line_shown = true;
					m_h_line_shown = false;
					repaint();
				} else if (x < 0
						&& y >= 0 && y < PLOT_H) {
					m_line_x = 0;
					m_line_shown = true;
					m_h_line_shown = false;
					repaint();
				}
			} else {
				// Repaints only when the line was visible, so plain moves outside the plot cost
				// nothing.
				if (m_line_shown) {
					m_line_shown = false;
					repaint();
				}
			}
		} else {
			/*
			 * To hide an existing line.
			 */
			if (m_line_shown) {
				repaint();
			}
			m_line_shown = false;
		}
	}
	
	void time_fit_marking(int left, int right) {
		/*
		 * Hole Start- und Endzeitpunkt der derzeitigen Darstellung als
		 * langen Tageswert.
		 */
		int end_mjd = start_mjd + time_range_days(time_range);
		// Zooms to the marked columns: it picks the shortest range longer than the marked time,
		// centres the marked span in it, then clamps to the data and refreshes labels, buttons,
		// the scrollbar and the image.
		int end_day_millis = start_day_millis + time_range_day_millis(time_range);
		end_mjd += end_day_millis / MILLIS_PER_DAY;
		end_day_millis %= MILLIS_PER_DAY;
		
		/*
		 * Erzeuge Start- und Endzeitpunkt als Timestamp
		 */
		long ts_start = (long)start_mjd*MILLIS_PER_DAY + start_day_millis;
		// ts_start and ts_end are casts-first long products, so large day numbers do not overflow.
		long ts_end = (long)end_mjd*MILLIS_PER_DAY + end_day_millis;
		
		/*
		 * Differenz zwischen Start und Ende des angezeigten Diagrammbereichs.
		 */
		Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
		long delta = (limit.mjd - start_mjd)*LONG_MILLIS_PER_DAY + (limit.day_millis - start_day_millis);

		/*
		 * Hole den linken und rechten Rand des Markierungsbereichs als
		 * Zeitpunkte.
		 */
		
		long ts_left = ts_start + (long)(((double)delta*left) / (double)PLOT_W + 0.5);
		// Columns become times in proportion to the window. In a 24-hour window, columns 200 and
		// 400 map to start + 6 h and start + 12 h, a 6-hour span.
		long ts_right = ts_start + (long)(((double)delta*right) / (double)PLOT_W + 0.5);
		long diff = ts_right - ts_left;
		/*
		 * Suche kleinste passende Timerange
		 */
		int new_time_range = -1;
		// The first range strictly longer than the span wins. A span of exactly 6 h skips index 12
		// (6 h) and takes 13 (12 h). Indices above 20 are never chosen, and a span of 140 days or
		// more throws.
		for (int i = 0; i <= 20; i++) {
			long range_size = time_range_days(i)*LONG_MILLIS_PER_DAY + time_range_day_millis(i);
			if (range_size > diff) {
				new_time_range = i;
				break;
			}
		}
		if (new_time_range == -1) {
			throw new RuntimeException();
		}
		time_range = new_time_range;
		/*
		 * Stelle sicher daß der Markierungsbereich etwa in der Mitte
		 * des neuen Diagrammbereichs liegt.
		 */
		/*
		 * new_start_ts enthält jetzt den Zeitstempel der nötig ist, um
		 * den angezeigten Bereich ungefähr mittig zur Markierung zu setzen.
		 */
		delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
		// The start is moved back by half the spare time. For the 6-hour span in a 12-hour range
		// it moves back 3 h, so start + 6 h becomes start + 3 h and the span sits in the middle.
		long new_start_ts = ts_left - (delta - diff)/2;
		/*
		 * Startdatum setzen...
		 */
		start_mjd = (int)(new_start_ts / MILLIS_PER_DAY);
		start_day_millis = (int)(new_start_ts % MILLIS_PER_DAY);
		/*
		 * Teste ob Enddatum zu weit rechts ist.
		 */
		end_mjd = start_mjd + time_range_days(time_range);
		end_day_millis = start_day_millis + time_range_day_millis(time_range);
		end_mjd += end_day_millis / MILLIS_PER_DAY;
		end_day_millis %= MILLIS_PER_DAY;
		// Same end and start clamps as the range buttons. The end values are set to the last
		// sample only when the end overflowed, so the label can show an end shorter than the range
		// when the start is also clamped.
		if (end_mjd > last_mjd || (end_mjd == last_mjd && end_day_millis > last_day_millis)) {
			end_mjd = last_mjd;
			end_day_millis = last_day_millis;
			long end_millis = end_mjd*LONG_MILLIS_PER_DAY + end_day_millis;
			long new_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
			long start_millis = end_millis - new_time_delta;
			start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
			start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);
		}
		/*
		 * Stelle sicher, daß Startdatum gültig ist.
		 */
		if (start_mjd < first_mjd || (start_mjd == first_mjd && start_day_millis < first_day_millis)) {
			start_mjd = first_mjd;
			start_day_millis = first_day_millis;
		}
		
		if (start_mjd > 0 || start_day_millis > 0) {
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
		} else {
			m_jlabelTime.setText("");
		}
		/*
		 * Aktualisiere ButtonEnabled-Status.
		 */
		m_jbuttonPlus.setEnabled(time_range > 0);
		m_jbutton24h.setEnabled(time_range != 14);
		m_jbuttonMinus.setEnabled(time_range < 20);
		initScrollBar();
		m_jlabelTimeRange.setText(time_range_string(time_range));
		/*
		 * Aktualisiere das Diagramm.
		 */
		draw_table();
		repaint();
	}

	int len_without_minus(String s) {
		// Length of a number string ignoring a leading minus, so "-1.25" counts 4. A one-character
		// string counts as 0.
		if (s.length() == 1) {
			return 0;
		}
		int len = s.length();
		if (s.charAt(0) == '-') {
			return len - 1;
		}
		return len;
	}
	
	String double_to_string(double d, int len) {
		// Pads with trailing zeros until the length without a minus reaches len, so "1.5" with len
		// 5 becomes "1.500". Longer strings are returned unchanged.
		String s = double_to_string(d);
		int s_len = len_without_minus(s);
		if (s_len >= len) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s);
		for (int i = s_len; i < len; i++) {
			sb.append('0');
		}
		return sb.toString();
	}
	
	/**
	 * Takes value in seconds, returns string scaled
	 * to an appropriate unit (s, ms or \u00b5s).
	 *
	 * @param sec Value in seconds.
	 * @return String with double_to_string(double) and time metric.
	 */
	static String seconds_to_string(double sec) {
		// Scales to ms below one second and to µs below one millisecond. For 0.000012 s the value
		// becomes 12 with unit µs, printed as "12.000 µs".
		String unit = "s";
		
		if (Math.abs(sec) < 1) {
			sec *= 1000;
			unit = "ms";
			if (Math.abs(sec) < 1) {
				sec *= 1000;
				unit = "\u00b5s";
			}
		}
		
		return double_to_string(sec) + ' ' + unit;
	}
	
	static String double_to_string(double d) {
		StringBuilder sb = new StringBuilder();
		
		// Works on the magnitude and adds the minus sign at the end. Values below 10^-10, and 0
		// itself (whose log is infinite), print as "0.0".
		int sign = (d < 0) ? -1 : 1;
		d *= sign;
		/*
		 * Calculate number of digits.
		 * log10(0.1) = -1 = number of preceeding zeros
		 */
		double d_digits = -Math.log10(d);
		// digits counts the zeros right after the point (1 for 0.0123, 0 for anything 1 or
		// larger). Three more digits are kept after them, so small values still show three
		// significant digits.
		int digits = (int)d_digits;
		/*
		 * Check for zero value.
		 */
		if (d_digits > 10) {	// --> 0.00..0001 ; 10 0's therefor
			return "0.0";	// --> zero
		}
		/*
		 * Check for value greater than 1 (--> digits < 0).
		 */
		if (digits < 0) {
			digits = 0;
		}
		/*
		 * Allow 3 more digits at last.
		 */
		digits += 3;
		/*
		 * Round value to integer in order to not lose
		 * any information on multiplication.
		 */
		long converted = (long)(d*Math.pow(10, digits) + 0.5);
		// 0.0123 with 4 digits becomes 123 units of 10^-4. Dividing by 10^4 gives the integer part
		// 0, and 123 + 10000 = "10123" with its first digit dropped gives "0123", so the result is
		// "0.0123".
		long e10 = 1;
		for (int i = 0; i < digits; i++) {
			e10 *= 10;
		}
		if (sign == -1) {
			sb.append('-');
		}
		/*
		 * Calculate the parts left and right of
		 * the decimal point.
		 */
		sb.append(Long.toString(converted/e10));
		sb.append('.');
		long mod = converted % e10;
		// Adding 10^digits before converting keeps the leading zeros of the fraction; the extra
		// leading 1 is cut off below.
		mod += e10;		// Now it has one more
					// digit than required.
		String s_mod = Long.toString(mod);
		/*
		 * Remove first digit, which is an 1
		 * due to the addition.
		 */
		if (s_mod.length() > 1) {	// Paranoia...
			sb.append(s_mod.substring(1));
		}
		
		return sb.toString();
	}

	/**
	 * Calculate a step value for the given zoom.
	 */
	int step_for_zoom(double zoom) {
		// Scales the zoom by powers of ten into 20..100 pixels. If dividing takes it below 20 it
		// ends at 15 or more, and doubling then brings it to at least 15. The zoom must be
		// positive or the first loop never ends. A zoom of 0.5 gives 50 and 2×10^7 gives 20.
		double step = zoom;
		while (step < 20) {
			step *= 10;
		}
		while (step > 100) {
			step /= 10;
		}
		
		/*
		 * Make sure the step is at least 15.
		 */
		while (step < 15) {
			step *= 2;
		}
		return (int)(step + 0.5);
	}
		
	/**
	 * Output with right border in x-position.
	 */
	void drawStringRightBounded(Graphics g, String s, int x, int y) {
		// Measures the text with g's current font, then draws it so its right edge falls at x.
		Rectangle2D rect = g.getFont().getStringBounds(s, ((Graphics2D)g).getFontRenderContext());
		int w = (int)Math.ceil(rect.getWidth());
		g.setFont(FONT);
		g.drawString(s, x - w, y);
	}

	
	/**
	 * Draws the loop summaries as four labelled columns, 140 pixels apart, starting at (360, 635)
	 * on the given Graphics.
	 */
	void print_statistics(Graphics g) {
		int x = 360;
		int y = 635;
		
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_time_offset"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + seconds_to_string(m_avg_time_offset), x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + seconds_to_string(m_min_time_offset), x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + seconds_to_string(m_max_time_offset), x, y + 45);
		
		x += 140;
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_frequency_offset"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				double_to_string(m_avg_freq_offset) + " ppm", x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				double_to_string(m_min_freq_offset) + " ppm", x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				double_to_string(m_max_freq_offset) + " ppm", x, y + 45);
		
		x += 140;
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_jitter"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + seconds_to_string(m_avg_jitter), x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + seconds_to_string(m_min_jitter), x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + seconds_to_string(m_max_jitter), x, y + 45);
		
		x += 140;
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_stability"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				double_to_string(m_avg_stability) + " ppm", x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				double_to_string(m_min_stability) + " ppm", x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				double_to_string(m_max_stability) + " ppm", x, y + 45);
	}

	/**
	 * Darkens each colour byte to three quarters, keeping the top byte: 128 becomes 96.
	 */
	int lower_rgb(int rgb) {
		int r = rgb & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = (rgb >> 16) & 0xFF;
		r = r * 3 / 4;
		g = g * 3 / 4;
		b = b * 3 / 4;
		return (rgb & 0xFF000000) | r | (g << 8) | (b << 16);
	}

	/**
	 * Moves each colour byte two thirds of the way toward 255, keeping the top byte: 0x33 (51)
	 * becomes 255 - 204/3 = 187. The colour swatches use it to show the transparent series colours
	 * as lighter opaque colours.
	 */
	int brighten_rgb(int rgb) {
		int r = 255 - (rgb & 0xFF);
		int g = 255 - ((rgb >> 8) & 0xFF);
		int b = 255 - ((rgb >> 16) & 0xFF);
		r /= 3; g /= 3; b /= 3;
		return (rgb & 0xFF000000) | (255 - r) | ((255 - g) << 8) | ((255 - b) << 16);
	}

	//----------------------------------------------------

	static JPanel createLoadPanel(final JFrame jframe, final NTPStatView lsv_loop, final NTPStatView lsv_peer, final OverviewPanel overviewPanel){
		// Builds the Files tab: a loop file list on the left and a peer file list on the right,
		// each with Add, Remove and Clear buttons and an overall-period label. The lists hold
		// canonical paths in sorted order and mirror exactly what the two views have loaded.
		JPanel jpanel = new JPanel();
		jpanel.setLayout(null);
		jpanel.setOpaque(false);

		//############################################################################
		//####  PUT THE LOAD PANEL TOGETHER
		//############################################################################

		int x_loop = 40;
		int x_peer = 520;
		int w_list = 360;
		int w_button = 80;
		int h_list = 570;
		int y = 20;

		JLabel jlabel;
		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Loop_Statistics_Files"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_loop, y);
		jpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Peer_Statistics_Files"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_peer, y);
		jpanel.add(jlabel);

		y += 20;

		// Both lists start at the same y, and the period labels sit 10 pixels below their bottom.
		final int y_list_top = y;
	
		final DefaultListModel model_loop = new DefaultListModel();
		final JList jlist_loop = new JList(model_loop);
		jlist_loop.setFont(FONT);
		jpanel.add(create_xy_scroll_pane(jlist_loop, x_loop, y, w_list, h_list));
	
		final DefaultListModel model_peer = new DefaultListModel();
		final JList jlist_peer = new JList(model_peer);
		jlist_peer.setFont(FONT);
		jpanel.add(create_xy_scroll_pane(jlist_peer, x_peer, y, w_list, h_list));

		final JButton jbutton_load_loop = new JHMCButton(Localizer.localize("@STR_NTPStatView_Add") + "...");
		jbutton_load_loop.setFont(FONT);
		jbutton_load_loop.setSize(w_button, 20);
		jbutton_load_loop.setLocation(x_loop + w_list + 10, y);
		jpanel.add(jbutton_load_loop);

		final JButton jbutton_load_peer = new JHMCButton(Localizer.localize("@STR_NTPStatView_Add") + "...");
		jbutton_load_peer.setFont(FONT);
		jbutton_load_peer.setSize(w_button, 20);
		jbutton_load_peer.setLocation(x_peer + w_list + 10, y);
		jpanel.add(jbutton_load_peer);

		y += 45;

		final JButton jbutton_remove_loop = new JHMCButton(Localizer.localize("@STR_NTPStatView_Remove"));
		jbutton_remove_loop.setEnabled(false);
		jbutton_remove_loop.setFont(FONT);
		jbutton_remove_loop.setSize(w_button, 20);
		jbutton_remove_loop.setLocation(x_loop + w_list + 10, y);
		jpanel.add(jbutton_remove_loop);

		final JButton jbutton_remove_peer = new JHMCButton(Localizer.localize("@STR_NTPStatView_Remove"));
		jbutton_remove_peer.setEnabled(false);
		jbutton_remove_peer.setFont(FONT);
		jbutton_remove_peer.setSize(w_button, 20);
		jbutton_remove_peer.setLocation(x_peer + w_list + 10, y);
		jpanel.add(jbutton_remove_peer);

		y += 45;

		final JButton jbutton_clear_loop = new JHMCButton(Localizer.localize("@STR_NTPStatView_Clear"));
		jbutton_clear_loop.setEnabled(false);
		jbutton_clear_loop.setFont(FONT);
		jbutton_clear_loop.setSize(w_button, 20);
		jbutton_clear_loop.setLocation(x_loop + w_list + 10, y);
		jpanel.add(jbutton_clear_loop);

		final JButton jbutton_clear_peer = new JHMCButton(Localizer.localize("@STR_NTPStatView_Clear"));
		jbutton_clear_peer.setEnabled(false);
		jbutton_clear_peer.setFont(FONT);
		jbutton_clear_peer.setSize(w_button, 20);
		jbutton_clear_peer.setLocation(x_peer + w_list + 10, y);
		jpanel.add(jbutton_clear_peer);

		y = y_list_top + h_list + 10;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Overall_Period"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_loop, y);
		jpanel.add(jlabel);

		final JLabel jlabel_loop_range_period = new JLabel();
		jlabel_loop_range_period.setFont(FONT);
		jlabel_loop_range_period.setSize(w_list, 20);
		jlabel_loop_range_period.setLocation(x_loop, y + 20);
		jpanel.add(jlabel_loop_range_period);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Overall_Period"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_peer, y);
		jpanel.add(jlabel);

		final JLabel jlabel_peer_range_start = new JLabel();
		jlabel_peer_range_start.setFont(FONT);
		jlabel_peer_range_start.setSize(w_list, 20);
		jlabel_peer_range_start.setLocation(x_peer, y + 20);
		jpanel.add(jlabel_peer_range_start);

		//############################################################################
		//####  CREATE THE EVENT LISTENERS
		//############################################################################

		final Runnable runnable_set_labels = new Runnable(){
			// Shows each view's first to last sample, or nothing while its first time is still
			// zero. Every handler that changes data runs it afterwards.
			@Override
			public void run(){
				if ((lsv_loop.first_mjd > 0) || (lsv_loop.first_day_millis > 0)){
					jlabel_loop_range_period.setText(time_string(lsv_loop.first_mjd, lsv_loop.first_day_millis) + " - " + time_string(lsv_loop.last_mjd, lsv_loop.last_day_millis));
				} else {
					jlabel_loop_range_period.setText("");
				}
				if ((lsv_peer.first_mjd > 0) || (lsv_peer.first_day_millis > 0)){
					jlabel_peer_range_start.setText(time_string(lsv_peer.first_mjd, lsv_peer.first_day_millis) + " - " + time_string(lsv_peer.last_mjd, lsv_peer.last_day_millis));
				} else {
					jlabel_peer_range_start.setText("");
				}
			}
		};

		// Remove is enabled only while a list entry is selected.
		jlist_loop.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent evt){
				jbutton_remove_loop.setEnabled(jlist_loop.getSelectedIndex() >= 0);
			}
		});

		jlist_peer.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent evt){
				jbutton_remove_peer.setEnabled(jlist_peer.getSelectedIndex() >= 0);
			}
		});

		jbutton_load_loop.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				// Each chosen file is loaded in turn. A failure is reported and the remaining
				// files are still tried.
				File[] files = FileDialog.showDialog();
				boolean must_repaint = false;
				for (int idx_files = 0; idx_files < files.length; idx_files++){
					File file = files[idx_files];
					String filename;
					try{
						// The canonical path is the duplicate key, so the same file reached by two
						// different paths is loaded only once.
						filename = file.getCanonicalPath();
					} catch (IOException exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + file);
						continue;
					}
					int size = model_loop.size();
					// check for duplicates
					boolean alreadyLoaded = false;
					for (int idx_model = 0; idx_model < size; idx_model++){
						if (filename.equals((String)model_loop.getElementAt(idx_model))){
							alreadyLoaded = true;
							break;
						}
					}
					if (alreadyLoaded){
						continue;
					}
					try{
						// The path is listed only after the file loaded without throwing, so the
						// list never names a file whose data was rejected.
						lsv_loop.aquire_loopstat_data(new FileLineReader(filename));
						// re_order
						must_repaint = true;
						// Inserts the path before the first entry that sorts after it, or appends
						// it, which keeps the list in alphabetical order.
						for (int idx_model = 0; idx_model <= size; idx_model++){
							if (idx_model == size){
								model_loop.addElement(filename);
								break;
							}
							if (filename.compareTo((String)model_loop.getElementAt(idx_model)) < 0){
								model_loop.insertElementAt(filename, idx_model);
								break;
							}
						}
						jbutton_clear_loop.setEnabled(true);
						runnable_set_labels.run();
					} catch (TemporalCollisionException exc){
						// A time overlap with already loaded data gets its own message; any other
						// exception, such as a parse error, is reported as a corrupt file.
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + filename);
					} catch (Exception exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + filename);
					}
				}
				// The scrollbar and image are refreshed once after the whole batch rather than
				// after every file.
				if (must_repaint){
					lsv_loop.initScrollBar();
					lsv_loop.draw_table();
					lsv_loop.repaint();
				}
			}
		});

		jbutton_load_peer.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				File[] files = FileDialog.showDialog();
				boolean must_repaint = false;
				for (int idx_files = 0; idx_files < files.length; idx_files++){
					File file = files[idx_files];
					String filename;
					try{
						filename = file.getCanonicalPath();
					} catch (IOException exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_peer_stat_file") + file);
						continue;
					}
					int size = model_peer.size();
					// check for duplicates
					boolean alreadyLoaded = false;
					for (int idx_model = 0; idx_model < size; idx_model++){
						if (filename.equals((String)model_peer.getElementAt(idx_model))){
							alreadyLoaded = true;
							break;
						}
					}
					if (alreadyLoaded){
						continue;
					}
					try{
						lsv_peer.aquire_peerstat_data(new FileLineReader(filename));
						// re_order
						must_repaint = true;
						for (int idx_model = 0; idx_model <= size; idx_model++){
							if (idx_model == size){
								model_peer.addElement(filename);
								break;
							}
							if (filename.compareTo((String)model_peer.getElementAt(idx_model)) < 0){
								model_peer.insertElementAt(filename, idx_model);
								break;
							}
						}
						jbutton_clear_peer.setEnabled(true);
						runnable_set_labels.run();
					} catch (TemporalCollisionException exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + filename);
					} catch (Exception exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_peer_stat_file") + filename);
					}
				}
				if (must_repaint){
					lsv_peer.initScrollBar();
					lsv_peer.draw_table();
					lsv_peer.repaint();
				}
			}
		});

		jbutton_remove_loop.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				// Removing rebuilds the view from scratch: the selected paths are dropped, the
				// view is cleared, and each remaining file is read again in list order. A file
				// that now fails stays listed but contributes no data.
				Object[] idx = jlist_loop.getSelectedValues();
				int size_index = idx.length;
				if (size_index <= 0){
					// nothing to do
				} else {
					for (int i = 0; i < size_index; i++){
						model_loop.removeElement(idx[i]);
					}
					lsv_loop.clear();
					int size = model_loop.size();
					for (int i = 0; i < size; i++){
						try{
							lsv_loop.aquire_loopstat_data(new FileLineReader((String)model_loop.get(i)));
						} catch (TemporalCollisionException exc) {
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + (String)model_loop.get(i));
						} catch (Exception exc){
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + (String)model_loop.get(i));
						}
					}
					// re_init refreshes the scrollbar, labels and image for the window the reloads
					// left behind and notifies listeners.
					lsv_loop.re_init();
					runnable_set_labels.run();
				}
				jbutton_clear_loop.setEnabled(model_loop.size() > 0);
			}
		});

		jbutton_remove_peer.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				Object[] idx = jlist_peer.getSelectedValues();
				int size_index = idx.length;
				if (size_index <= 0){
					// nothing to do
				} else {
					for (int i = 0; i < idx.length; i++){
						model_peer.removeElement(idx[i]);
					}
					lsv_peer.clear();
					int size = model_peer.size();
					for (int i = 0; i < size; i++){
						try{
							lsv_peer.aquire_peerstat_data(new FileLineReader((String)model_peer.get(i)));
						} catch (TemporalCollisionException exc) {
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + (String)model_peer.get(i));
						} catch (Exception exc){
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + (String)model_peer.get(i));
						}
					}
					lsv_peer.re_init();
					runnable_set_labels.run();
				}
				jbutton_clear_peer.setEnabled(model_peer.size() > 0);
			}
		});

		jbutton_clear_loop.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				// Clears the view's data and its list together, so the two stay in step.
				lsv_loop.clear();
				model_loop.clear();
				jbutton_clear_loop.setEnabled(false);
				runnable_set_labels.run();
			}
		});

		jbutton_clear_peer.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				lsv_peer.clear();
				model_peer.clear();
				jbutton_clear_peer.setEnabled(false);
				runnable_set_labels.run();
			}
		});

		return jpanel;
	}

	//----------------------------------------------------

	NTPStatView(final JFrame i_jframe, final boolean i_peerstat_mode){
		// Only colours and zoom are set here; widgets and the image wait for init. Saved loop
		// colours are read first so that init's swatches show them.
		super();

		init_colors();

		m_jframe = i_jframe;
		m_peerstat_mode = i_peerstat_mode;

		// The peer view starts with a time zoom of 10^4 (index 12) and the loop view with 2×10^7
		// (index 22); both start the ppm zoom at 1 (index 0).
		if (m_peerstat_mode){
			m_zoomidx_time = (12);
			m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
			m_zoomidx_ppm = 0;
			m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
		} else {
			m_zoomidx_time = (22);
			m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
			m_zoomidx_ppm = 0;
			m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
		}

		int RGB_FREQ = 1618359158;
		int RGB_FREQ_LEGEND = -9030794;
		int RGB_JITTER = 1077097334;
		int RGB_JITTER_LEGEND = -13421706;
		int RGB_STABILITY = -2131855821;
		int RGB_STABILITY_LEGEND = -1149389;
	}

	//####################################################

	static class DataContainer<E>{

		/**
		 * Holds the latest polled value. setData calls every listener on the calling thread, even
		 * when the value is the same or null.
		 */
		private E m_data;
		private Set<ChangeListener> m_listeners = new HashSet<ChangeListener>();

		/**
		 * Returns the value set last, which is null before the first poll or after a failed one.
		 */
		public E getData(){
			return m_data;
		}

		/**
		 * Listeners run in HashSet order, and each one reads the new value through getData.
		 */
		public void setData(E i_data){
			m_data = i_data;
			Iterator<ChangeListener> itt = m_listeners.iterator();
			while (itt.hasNext()){
				ChangeListener lis = itt.next();
				lis.changed();
			}
		}

		public void addChangeListener(ChangeListener i_listener){
			m_listeners.add(i_listener);
		}

		public void removeChangeListener(ChangeListener i_listener){
			m_listeners.remove(i_listener);
		}

		public interface ChangeListener{
			public void changed();
		}

	}

	//----------------------------------------------------

	static class Interval{

		/**
		 * A combo-box entry: toString gives the shown text and millis the polling delay, where 0
		 * means manual refresh.
		 */
		final String text;
		final int millis;
		Interval(String i_text, int i_millis){
			super();
			text = i_text;
			millis = i_millis;
		}

		@Override
		public String toString(){
			return text;
		}

	}

	//----------------------------------------------------

	static class DNSInfo{
		/**
		 * Cached reverse lookup for one address. A timestamp of 0 marks a placeholder that still
		 * waits for a lookup, and an empty hostname means the lookup gave no name.
		 */
		final InetAddress addr;
		final String hostname;
		final long timestamp;
		DNSInfo(InetAddress i_addr, String i_hostname, long i_timestamp){
			super();
			addr = i_addr;
			hostname = i_hostname;
			timestamp = i_timestamp;
		}
	}

	//----------------------------------------------------

	static class PeerInfo{
		/**
		 * Pairs a peer's row data with its detail record, so the list renderer and the detail
		 * labels use the same polled snapshot.
		 */
		final NTPManagement.PeerData_ntpq data;
		final NTPManagement.PeerDetails details;
		PeerInfo(NTPManagement.PeerData_ntpq i_data, NTPManagement.PeerDetails i_details){
			super();
			data = i_data;
			details = i_details;
		}
	}

	//----------------------------------------------------
	// extensions
	//----------------------------------------------------

	static class JRealtimePanel extends JPanel{

		/**
		 * A panel that owns background work. dispose tells each listener, so the timer and the
		 * lookup thread can be stopped when the tab or dialog closes.
		 */
		HashSet<DisposeListener> m_listeners = new HashSet<DisposeListener>();

		//------------------------------------------------

		public void dispose(){
			// Each listener runs in its own try block, so one failing listener does not stop the
			// rest.
			Iterator<DisposeListener> itt = m_listeners.iterator();
			while (itt.hasNext()){
				DisposeListener listener = itt.next();
				try{
					listener.disposed(this);
				} catch (Exception exc){
					exc.printStackTrace();
				}
			}
		}

		public void addDisposeListener(DisposeListener i_listener){
			m_listeners.add(i_listener);
		}

		public void removeDisposeListener(DisposeListener i_listener){
			m_listeners.remove(i_listener);
		}

		public static interface DisposeListener{
			public void disposed(JRealtimePanel container);
		}

	}

	/**
	 * Builds a realtime page for one ntpd address: system, kernel and peer panels filled from
	 * DataContainers that a Swing Timer refreshes. A reverse-DNS thread names the peers. Both are
	 * stopped by the dispose listener at the end.
	 */
	static JRealtimePanel create_realtime_panel(final String ntpd_addr) {
		// A one-element array, so the anonymous listeners can change the flag while the local
		// variable stays effectively final.
		boolean[] stopped;

		final DataContainer<NTPManagement.SysInfo> containerSysInfo = new DataContainer<>();
		final DataContainer<NTPManagement.KernInfo> containerKernInfo = new DataContainer<>();
		final DataContainer<List<PeerInfo>> containerPeerData = new DataContainer<>();

		stopped = new boolean[1];
		stopped[0] = false;
		// The 60-second delay matches the combo box's default entry, which is index 3.
		final Timer timer = new Timer(60000, null);
		final Runnable refresh = new Runnable() {
			// The failure count is a field of the runnable, so it persists between timer runs.
			int fails = 0;
			@Override
			public void run() {
				boolean success = false;

				// The three queries are independent: a failing one stores null for its panel, and
				// success of any one counts as a successful poll.
				try {
					containerSysInfo.setData(NTPManagement.get_sysinfo(ntpd_addr));
					success = true;
				}
				catch (Exception exc) {
					exc.printStackTrace();
					containerSysInfo.setData(null);
				}
				// A system without kernel information throws UnsupportedOperationException; that
				// is not printed, and its panel shows the unsupported text.
				try {
					containerKernInfo.setData(NTPManagement.get_kerninfo(ntpd_addr));
					success = true;
				}
				catch (UnsupportedOperationException exc) {
					// This method not supported on this system
					containerKernInfo.setData(null);
				}
				catch (Exception exc) {
					exc.printStackTrace();
					containerKernInfo.setData(null);
				}
				// Peer details are fetched per peer. One failing detail query discards the whole
				// list, which is stored as null.
				try {
					List<NTPManagement.PeerData_ntpq> data_list;
					data_list = NTPManagement.get_peers_ntpq(ntpd_addr);

					List<PeerInfo> info_list = new ArrayList<>();

					for (NTPManagement.PeerData_ntpq data : data_list) {
						NTPManagement.PeerDetails details;
						details = NTPManagement.get_peer_details(ntpd_addr, data.src_addr_string);

						info_list.add(new PeerInfo(data, details));
					}

					containerPeerData.setData(info_list);
					success = true;
				}
				catch (Exception exc) {
					exc.printStackTrace();
					containerPeerData.setData(null);
				}

				// Five failed polls in a row stop the timer for good and report on the main status
				// bar. Before that, each failure schedules a retry after one second.
				if (success) {
					fails = 0;
				}
				else {
					if (++fails == 5) {
						stopped[0] = true;

						timer.stop();

						System.err.println("NTP Communication failure. Host: " + ntpd_addr);
						MainFrame.getInstance().status_bar.setText(Localizer.localize("@STR_NTPCommunicationError")
							+ " - " + Localizer.localize("@STR_Hostname") + ": " + ntpd_addr);
					}
					else {
						// Restarting with a new initial delay makes the next poll run after 1000
						// ms. After that the timer's regular delay applies again.
						timer.stop();
						timer.setInitialDelay(1000);
						timer.start();
					}
				}
			}
		};
		timer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh.run();
			}
		});
		// A short initial delay makes the first poll run almost at once when the page opens.
		timer.setInitialDelay(10);
		timer.start();

		JRealtimePanel rtp = new JRealtimePanel();
		// Hiding the page stops polling.
		rtp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				timer.stop();
			}
		});
		rtp.setLayout(null);

		final int big_x_offset = 20;
		final int big_y_offset = 20;
		final int y_offset = 10;
		final int x_offset = 20;
		int big_x = big_x_offset;
		int big_y = big_y_offset;
		int y = y_offset;
		int x = x_offset;
		JLabel jlabel;
		final SubPanel spPeers;
		final JScrollPane jspanePeers;
		final JList jlistPeers;
		final JPanel jpanelValues;
		final JLabel jlabelDetailsRemote;
		final JLabel jlabelDetailsPrecision;
		final JLabel jlabelDetailsLeap;
		final JLabel jlabelDetailsRootDistance;
		final JLabel jlabelDetailsRootDispersion;
		final JLabel jlabelDetailsRootPeerPoll;
		final JLabel jlabelDetailsRootHostPoll;
		final JLabel jlabelDetailsPeerMode;
		final JLabel jlabelDetailsHostMode;
		final JLabel jlabelDetailsVersion;
		final JLabel jlabelDetailsFlashCode;
		final JLabel jlabelDetailsRefTime;
		final JLabel jlabelDetailsOrgTime;
		final JLabel jlabelDetailsRecTime;
		final JLabel jlabelDetailsTransTime;

		// Interval field
		jlabel = new JLabel(Localizer.localize("@STR_UpdateInterval"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setBounds(big_x + 850, big_y, 100, 20);
		rtp.add(jlabel);

		// Each entry carries its delay in milliseconds; "manual" is 0.
		JComboBox jcomboInterval = new JComboBox(
			new Interval[] {
				new Interval(Localizer.localize("@STR_NTPStatView_Manual"), 0),
				new Interval(Localizer.localize("@STR_NTPStatView_10_seconds"), 10000),
				new Interval(Localizer.localize("@STR_NTPStatView_30_seconds"), 30000),
				new Interval(Localizer.localize("@STR_NTPStatView_60_seconds"), 60000),
				new Interval(Localizer.localize("@STR_NTPStatView_2_minutes"), 120000),
				new Interval(Localizer.localize("@STR_NTPStatView_5_minutes"), 300000)
			}
		);
		jcomboInterval.setFont(Fonts.FONT);
		jcomboInterval.setBounds(big_x + 850, big_y + 20, 100, 20);
		jcomboInterval.setSelectedIndex(3);
		rtp.add(jcomboInterval);
		jcomboInterval.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Once polling has stopped after repeated failures, interval changes are ignored.
				if (stopped[0]) {
					return;
				}
				timer.stop();
				int delay = ((Interval)e.getItem()).millis;
				// In manual mode a refresh polls once and the timer does not repeat.
				timer.setRepeats(delay > 0);
				// A positive interval restarts the timer with that delay for both the first and
				// the repeated runs. Manual mode leaves the timer stopped.
				if (delay > 0) {
					timer.setDelay(delay);
					timer.setInitialDelay(delay);
					timer.start();
				}
			}
		});

		// Refresh Button
		JButton jbuttonRefresh = new JHMCButton(Localizer.localize("@STR_Refresh"));
		jbuttonRefresh.setLocation(big_x + 850, big_y + 50);
		rtp.add(jbuttonRefresh);
		jbuttonRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// After five failures a refresh shows the connection error instead of polling
				// again.
				if (stopped[0]) {
					ErrorDialog.show(new HMCException_ConnectionFailure(
						Localizer.localize("@STR_NTPCommunicationError")
							+ " - " + Localizer.localize("@STR_Hostname") + ": " + ntpd_addr)
						.getError());
					return;
				}

				// Restarting with a 100 ms initial delay polls almost at once. In manual mode
				// repeats are off, so this is a single poll.
				timer.stop();
				timer.setInitialDelay(100);
				timer.start();
			}
		});

		// SysInfo subpanel
		SubPanel subpanel = new SubPanel(Localizer.localize("@STR_NTPStatView_System_Info"));
		// Each row has a 95-pixel caption and a value label 100 pixels further right, sized to end
		// at x 300 within the 315-pixel panel.
		subpanel.setLocation(big_x, big_y);
		subpanel.setSize(315, 180);
		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_System_Peer") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelSystemPeer = new JLabel();
		jlabelSystemPeer.setFont(ViewDriver.FONT);
		jlabelSystemPeer.setSize(300 - x, 20);
		jlabelSystemPeer.setLocation(x, y);
		subpanel.add(jlabelSystemPeer);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Leap_Indicator") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelLeapIndicator = new JLabel();
		jlabelLeapIndicator.setFont(ViewDriver.FONT);
		jlabelLeapIndicator.setSize(300 - x, 20);
		jlabelLeapIndicator.setLocation(x, y);
		subpanel.add(jlabelLeapIndicator);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Stratum") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelStratum = new JLabel();
		jlabelStratum.setFont(ViewDriver.FONT);
		jlabelStratum.setSize(300 - x, 20);
		jlabelStratum.setLocation(x, y);
		subpanel.add(jlabelStratum);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Root_Delay") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelRootDelay = new JLabel();
		jlabelRootDelay.setFont(ViewDriver.FONT);
		jlabelRootDelay.setSize(300 - x, 20);
		jlabelRootDelay.setLocation(x, y);
		subpanel.add(jlabelRootDelay);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Root_Dispersion") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelRootDispersion = new JLabel();
		jlabelRootDispersion.setFont(ViewDriver.FONT);
		jlabelRootDispersion.setSize(300 - x, 20);
		jlabelRootDispersion.setLocation(x, y);
		subpanel.add(jlabelRootDispersion);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Jitter") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelJitter = new JLabel();
		jlabelJitter.setFont(ViewDriver.FONT);
		jlabelJitter.setSize(300 - x, 20);
		jlabelJitter.setLocation(x, y);
		subpanel.add(jlabelJitter);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Stability") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelStability = new JLabel();
		jlabelStability.setFont(ViewDriver.FONT);
		jlabelStability.setSize(300 - x, 20);
		jlabelStability.setLocation(x, y);
		subpanel.add(jlabelStability);
		y += 20;
		x = x_offset;
		rtp.add(subpanel);
		big_x += 325;

		// KernInfo panel
		subpanel = new SubPanel(Localizer.localize("@STR_NTPStatView_Kernel_Info"));
		// The kernel panel is 515 wide, so its value labels end at x 500.
		subpanel.setLocation(big_x, big_y);
		subpanel.setSize(515, 180);
		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Max_Eror") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelMaxError = new JLabel();
		jlabelMaxError.setFont(ViewDriver.FONT);
		jlabelMaxError.setSize(500 - x, 20);
		jlabelMaxError.setLocation(x, y);
		subpanel.add(jlabelMaxError);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Estimated_Error") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelEstError = new JLabel();
		jlabelEstError.setFont(ViewDriver.FONT);
		jlabelEstError.setSize(500 - x, 20);
		jlabelEstError.setLocation(x, y);
		subpanel.add(jlabelEstError);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Status") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelStatus = new JLabel();
		jlabelStatus.setFont(ViewDriver.FONT);
		jlabelStatus.setSize(500 - x, 20);
		jlabelStatus.setLocation(x, y);
		subpanel.add(jlabelStatus);
		y += 20;
		x = x_offset;

		rtp.add(subpanel);
		big_x = x_offset;
		big_y += 200 - y_offset;

		// Peer subpanel
		final int big_y_peers = big_y;
		// The peer panel starts 190 pixels down, below the two info panels. The same value is used
		// again in the resize listener.
		final DefaultListModel listmodelPeers = new DefaultListModel();

		subpanel = new SubPanel(Localizer.localize("@STR_NTPStatView_Peers"));
		subpanel.setLocation(big_x, big_y);
		// These first sizes come from the page's height before it is laid out. The
		// componentResized listener below recomputes them from the real height.
		subpanel.setSize(840, big_y - rtp.getHeight() - 20);
		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Peer"));
		jlabel.setFont(FONT);
		// Header captions use the peer table column offsets shifted by the panel's x_offset.
		jlabel.setLocation(x_offset + PEERS_OFFSET_PEER, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_RefID"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_REFID, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Stratum"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_STRATUM, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_When_s"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_WHEN, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Poll_s"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_POLL, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Reach"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_REACH, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Delay_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_DELAY, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Offset_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_OFFSET, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Jitter_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_JITTER, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Dispersion_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_DISPERSION, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		y += 20;
		final int y_listPeers = y;
		final JList jlist = new JList(listmodelPeers);
		// There is no horizontal scrollbar, so rows are clipped at the list width.
		JScrollPane jspane = new JScrollPane(jlist, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jspane.setSize(subpanel.getWidth() - 2*x, subpanel.getHeight() - 200 - 20);
		jspane.setLocation(x, y);
		jspane.setBorder(new LineBorder(ViewDriver.COLOR_FRAME));
		subpanel.add(jspane);
		x += 100;
		rtp.add(subpanel);
		jlistPeers = jlist;
		// Rows are coloured by their first character, the tally code: '*' green, '#' and 'o'
		// yellow, ' ' and '-' red, '+' blue. Selected rows get a green or blue background instead,
		// and a row equal to the column header string stays black.
		jlist.setCellRenderer(new DefaultListCellRenderer() {
			@Override
		    public Component getListCellRendererComponent(
			        JList list,
			        Object value,
			        int index,
			        boolean isSelected,
			        boolean cellHasFocus)
			{
				Component cm = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// List items must be PeerInfo objects; the shown text is the row string built from
				// the peer data, not the item's toString.
				String data = ((PeerInfo)value).data.gen_row_string();

				// ntpq column header row
				String columnTitles = "    remote           refid      st t when poll reach   delay  ";

				if (isSelected) {
					if (data.startsWith("*")) {
						// PREFER (green)
						cm.setBackground(new Color(0xb9, 0xe8, 0x83));
					}
					else {
						// non PREFER (blue)
						cm.setBackground(new Color(0xa9, 0xd2, 0xff));
					}
					cm.setForeground(Color.BLACK);
				}
				else {
					if (data.startsWith("*")) {
						// PREFER (green)
						cm.setForeground(new Color(0x00, 0x96, 0x00));
					}
					else if (data.startsWith("#") || data.startsWith("o") ) {
						// Candidate (yellow)
						cm.setForeground(new Color(0xff, 0xbb, 0x00));
					}
					else if (data.startsWith(" ") || data.startsWith("-") ) {
						// Rejected (red)
						cm.setForeground(new Color(0xda, 0x00, 0x00));
					}
					else if (data.startsWith("+") ) {
						// OK / Backup (gray-blue)
						cm.setForeground(new Color(0x32, 0x78, 0xb4));
					}
					if (columnTitles.equals(data)) {
						cm.setForeground(Color.BLACK);
					}
				}

				// DefaultListCellRenderer returns a JLabel, so the row string replaces the default
				// text.
				if (cm instanceof JLabel) {
					((JLabel) cm).setText(data);
				}
				return cm;
		  	}
		});
		spPeers = subpanel;
		jspanePeers = jspane;

		// JPanel - Values
		jpanelValues = new JPanel();
		// The detail panel is pinned 225 pixels above the bottom of the peer panel. The resize
		// listener keeps it there.
		jpanelValues.setLocation(5, subpanel.getHeight() - 200 - 25);
		jpanelValues.setSize(830, 185);
		jpanelValues.setOpaque(false);
		jpanelValues.setLayout(null);
		subpanel.add(jpanelValues);

		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Peer") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(800, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRemote = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Precision") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsPrecision = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Leap") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsLeap = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_RootDistance") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootDistance = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_RootDispersion") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootDispersion = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_ReferenceTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRefTime = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_OriginalTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsOrgTime = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_ReceptionTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRecTime = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_TransmissionTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsTransTime = jlabel;

		x += 400;
		// The second detail column starts 400 pixels right of the first and 30 pixels down.
		y  = 30;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_PeerPoll") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootPeerPoll = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_HostPoll") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootHostPoll = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_PeerMode") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsPeerMode = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_HostMode") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsHostMode = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Version") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsVersion = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_FlashCode") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsFlashCode = jlabel;

		rtp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent evt) {
				// The peer panel takes the height left below row 190 minus a 20-pixel margin, but
				// never less than 200. At a page height of 700 it is 490, and the list gets 490 -
				// 10 - 14 - 30 - 200 = 236 pixels.
				int h = rtp.getHeight() - big_y_peers - 20;
				if (h < 200) {
					h = 200;
				}

				spPeers.setSize(840, h);
				jspanePeers.setSize(spPeers.getWidth()-2*x_offset, spPeers.getHeight()-y_offset-14-y_listPeers-200);

				jpanelValues.setLocation(5, spPeers.getHeight() - 200 - 25);
			}
		});

		// Fills the system labels from the latest poll, or blanks them when the poll failed.
		final Runnable setValuesSysInfo = new Runnable() {
			@Override
			public void run() {
				NTPManagement.SysInfo info;
				info = containerSysInfo.getData();
				if (info != null) {
					jlabelSystemPeer.setText(info.peer_string);
					jlabelLeapIndicator.setText(NTPManagement.leap_to_string(info.leap_indicator));
					jlabelStratum.setText(Integer.toString(info.stratum));
					jlabelRootDelay.setText(double_to_string(info.root_distance) + " s");
					jlabelRootDispersion.setText(double_to_string(info.root_dispersion) + " s");
					jlabelJitter.setText(double_to_string(info.jitter) + " s");
					jlabelStability.setText(double_to_string(info.stability) + " ppm");
				}
				else {
					jlabelSystemPeer.setText("");
					jlabelLeapIndicator.setText("");
					jlabelStratum.setText("");
					jlabelRootDelay.setText("");
					jlabelRootDispersion.setText("");
					jlabelJitter.setText("");
					jlabelStability.setText("");
				}
			}
		};
		containerSysInfo.addChangeListener(new DataContainer.ChangeListener() {
			@Override
			public void changed() {
				setValuesSysInfo.run();
			}
		});
		// Fills the kernel labels; a null result, whether unsupported or failed, shows the
		// unsupported text in all three.
		final Runnable setValuesKernInfo = new Runnable() {
			@Override
			public void run() {
				NTPManagement.KernInfo info;
				info = containerKernInfo.getData();
				if (info != null) {
					jlabelMaxError.setText(double_to_string(info.maximum_error) + " s");
					jlabelEstError.setText(double_to_string(info.estimated_error) + " s");
					jlabelStatus.setText(info.create_status_string());
				}
				else {
					jlabelMaxError.setText(Localizer.localize("@STR_NtpStatView_Kernel_INfo_Unsupported"));
					jlabelEstError.setText(Localizer.localize("@STR_NtpStatView_Kernel_INfo_Unsupported"));
					jlabelStatus.setText(Localizer.localize("@STR_NtpStatView_Kernel_INfo_Unsupported"));
				}
			}
		};
		containerKernInfo.addChangeListener(new DataContainer.ChangeListener() {
			@Override
			public void changed() {
				setValuesKernInfo.run();
			}
		});

		// Rebuilds the list from the latest poll and selects again the peer that was selected
		// before.
		final Runnable setPeers = new Runnable() {
			@Override
			public void run() {
				List<PeerInfo> list = containerPeerData.getData();
				// The selection has to be read before clearing, because clearing the model drops
				// it.
				PeerInfo old_info = (PeerInfo)jlistPeers.getSelectedValue();

				listmodelPeers.clear();
				if (list != null) {
					for (PeerInfo info : list) {
						listmodelPeers.addElement(info);
					}
				}
				// Peers are matched by source address, since each poll brings new PeerInfo
				// objects.
				if (old_info != null) {
					int size = listmodelPeers.getSize();

					for (int i = 0; i < size; ++i) {
						PeerInfo info = (PeerInfo)listmodelPeers.getElementAt(i);
						if (info != null) {
							if (info.data.src_addr.equals(old_info.data.src_addr)) {
								jlistPeers.setSelectedIndex(i);
							}
						}
					}
				}
			}
		};

		// Shared between the event thread and the lookup thread, so every access locks the map
		// itself.
		final HashMap<InetAddress, DNSInfo> lookup_table = new HashMap<>();
		// Fills the detail labels for the selected peer. The name part comes from the DNS cache;
		// an address not yet in the cache gets a placeholder, which the lookup thread picks up.
		final Runnable setPeerDetails = new Runnable() {
			@Override
			public void run() {
				PeerInfo info = (PeerInfo)jlistPeers.getSelectedValue();

				if (info != null) {
					String hostname;
					boolean found_entry;
					boolean was_fetched;

					// Only the cache lookup is done under the lock; the labels are set afterwards.
					synchronized (lookup_table) {
						DNSInfo dns = lookup_table.get(info.details.src_addr);
						if (dns != null) {
							hostname = dns.hostname;
							found_entry = true;
							was_fetched = dns.timestamp > 0l;
						}
						else {
							hostname = null;
							found_entry = false;
							was_fetched = false;
						}
					}

					if (was_fetched) {
						if (hostname.length() > 0) {
							jlabelDetailsRemote.setText(info.details.src_addr_string + " - " + hostname);
						}
						else {
							jlabelDetailsRemote.setText(info.details.src_addr_string);
						}
					}
					else {
						jlabelDetailsRemote.setText(info.details.src_addr_string
							+ " - " + Localizer.localize("@STR_NTPStatView_Fetching"));

						// The placeholder, with timestamp 0, is added only if no other entry
						// appeared in the meantime. The second check runs under the lock.
						if (!found_entry) {
							synchronized (lookup_table){
								if (!lookup_table.containsKey(info.details.src_addr)) {
									lookup_table.put(info.details.src_addr,
										new DNSInfo(info.details.src_addr, "", 0l));
								}
							}
						}
					}

					// Precision is a power-of-two exponent in seconds, shown in ms. -20 gives 1000
					// * 2^-20, printed as "0.000954 ms".
					jlabelDetailsPrecision.setText(Byte.toString(info.details.precision)
						+ " (" + double_to_string(1000*Math.pow(2, info.details.precision)) + " ms)");
					jlabelDetailsLeap.setText(NTPManagement.leap_to_string(info.details.leap));
					jlabelDetailsRootDistance.setText(double_to_string(info.details.root_distance) + " s");
					jlabelDetailsRootDispersion.setText(double_to_string(info.details.root_dispersion) + " s");
					// The poll values are exponents too: 6 is shown as 64 s.
					jlabelDetailsRootPeerPoll.setText(Integer.toString(1 << info.details.ppoll) + " s");
					jlabelDetailsRootHostPoll.setText(Integer.toString(1 << info.details.hpoll) + " s");
					jlabelDetailsPeerMode.setText(NTPManagement.modetoa(info.details.pmode));
					jlabelDetailsHostMode.setText(NTPManagement.modetoa(info.details.hmode));
					jlabelDetailsVersion.setText(Integer.toString(info.details.version));
					jlabelDetailsFlashCode.setText("0x" + Helper.n_digits_hex(info.details.flash, 4));
					jlabelDetailsRefTime.setText(ntp_time_to_string(info.details.reftime));
					jlabelDetailsOrgTime.setText(ntp_time_to_string(info.details.orgtime));
					jlabelDetailsRecTime.setText(ntp_time_to_string(info.details.rectime));
					jlabelDetailsTransTime.setText(ntp_time_to_string(info.details.transtime));
				}
				else {
					jlabelDetailsRemote.setText("");
					jlabelDetailsPrecision.setText("");
					jlabelDetailsLeap.setText("");
					jlabelDetailsRootDistance.setText("");
					jlabelDetailsRootDispersion.setText("");
					jlabelDetailsRootPeerPoll.setText("");
					jlabelDetailsRootHostPoll.setText("");
					jlabelDetailsPeerMode.setText("");
					jlabelDetailsHostMode.setText("");
					jlabelDetailsVersion.setText("");
					jlabelDetailsFlashCode.setText("");
					jlabelDetailsRefTime.setText("");
					jlabelDetailsOrgTime.setText("");
					jlabelDetailsRecTime.setText("");
					jlabelDetailsTransTime.setText("");
				}
			}
		};

		// Matches a dotted IPv4 literal. getCanonicalHostName returns the address text when no
		// name is found, and that result, or one containing ':', counts as no name.
		final Pattern pattern_ipv4 = Pattern.compile("(\\d+\\.){3}\\d+");
		// Resolves names in the background, so slow DNS does not block the event thread. Each pass
		// copies the keys under the lock, looks up the ones that are unresolved or older than five
		// minutes, stores the result and queues a detail refresh.
		final Thread lookup_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.interrupted()) {
						Collection<InetAddress> keys;
						// Copying the keys lets the event thread add placeholders while this
						// thread iterates.
						synchronized (lookup_table) {
							Set<InetAddress> keyset = lookup_table.keySet();

							keys = new ArrayList<>(keyset.size());
							keys.addAll(keyset);
						}
						for (InetAddress addr : keys) {
							if (Thread.interrupted()) {
								return;
							}

							long dns_timestamp = 0;
							synchronized (lookup_table) {
								DNSInfo dns = lookup_table.get(addr);
								if (dns!= null) {
									dns_timestamp = dns.timestamp;
								}
							}
							// A timestamp of 0 marks a placeholder; any entry older than 5 minutes
							// is looked up again.
							if (	(dns_timestamp == 0)
								||	(System.currentTimeMillis() - dns_timestamp > (1000 * 60 * 5)))
							{
								String hostname = addr.getCanonicalHostName();
								if (	(hostname.contains(":"))
									||	(pattern_ipv4.matcher(hostname).matches()))
								{
									hostname = "";
								}

								DNSInfo new_dns = new DNSInfo(addr,
									hostname, System.currentTimeMillis());
								synchronized (lookup_table) {
									lookup_table.put(addr, new_dns);
								}
								// The labels are Swing components, so the refresh is queued on the
								// event thread instead of being run here.
								SwingUtilities.invokeLater(setPeerDetails);
							}

							// Sleeping between entries and between passes keeps the loop from
							// spinning. An interrupt during sleep ends the thread through the
							// catch below.
							Thread.sleep(10);
						}
						Thread.sleep(1000);
					}
				}
				catch (InterruptedException exc) {
				}
			}
		});
		lookup_thread.start();

		// A new poll rebuilds the list first, so the detail labels then read the reselected peer.
		containerPeerData.addChangeListener(new DataContainer.ChangeListener() {
			@Override
			public void changed() {
				setPeers.run();
				setPeerDetails.run();
			}
		});
		jlistPeers.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				setPeerDetails.run();
			}
		});

		// Stops polling, then interrupts the lookup thread and waits for it to end, so nothing
		// keeps running for a closed page.
		rtp.addDisposeListener(new JRealtimePanel.DisposeListener(){
			@Override
			public void disposed(JRealtimePanel src) {
				timer.stop();
				lookup_thread.interrupt();
				try {
					lookup_thread.join();
				}
				catch (InterruptedException exc) {
					exc.printStackTrace();
				}
			}
		});

		return rtp;
	}

	/**
	 * Wraps a component in a scroll pane with fixed bounds, for parents that use no layout
	 * manager.
	 */
	static JScrollPane create_xy_scroll_pane(final JComponent comp, final int x, final int y, final int w, final int h)
	{
		final JScrollPane jspane = new JScrollPane(comp);
		jspane.setLocation(x, y);
		jspane.setSize(w, h);
		return jspane;
	}

	/* returns the picked RGB value, or null if the dialog was cancelled */
	Integer show_color_dialog()
	{
		// The dialog is modal, so setVisible(true) blocks until OK or Cancel hides it. The
		// one-element arrays carry the result out of the button listeners.
		final int result[] = new int[1];
		final boolean got_result[] = new boolean[1];
		final JDialog jdialog = new JDialog(m_jframe, Localizer.localize("@STR_NTPStatView_Pick_Color"), true);
		jdialog.getContentPane().setLayout(null);
		final JColorChooser chooser = new JColorChooser(new Color(0xAABBCC));
		chooser.setSize(chooser.getPreferredSize());
		jdialog.getContentPane().add(chooser);
		jdialog.pack();
		final Insets insets = jdialog.getInsets();
		jdialog.setSize(chooser.getWidth() + insets.left + insets.right, chooser.getHeight() + insets.top + insets.bottom + 40);
		final Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// On screens 768 pixels high or less the dialog is placed at the top edge; otherwise it is
		// centred.
		if(dim.height <= 768)
		{
			jdialog.setLocation(dim.width/2 - jdialog.getWidth()/2, 0);
		}
		else
		{
			jdialog.setLocation(dim.width/2 - jdialog.getWidth()/2, dim.height/2 - jdialog.getHeight()/2);
		}
		final JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setSize(100, 20);
		jbuttonOK.setLocation(chooser.getWidth()/2 - 105, chooser.getHeight() + 10);
		jdialog.getContentPane().add(jbuttonOK);
		jbuttonOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jdialog.setVisible(false);
				// getRGB includes an opaque top byte; callers keep only the low 24 bits and add
				// their own alpha.
				result[0] = chooser.getColor().getRGB(); 
				got_result[0] = true;
			}
		});
		final JButton jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setSize(100, 20);
		jbuttonCancel.setLocation(chooser.getWidth()/2 + 5, chooser.getHeight() + 10);
		jdialog.getContentPane().add(jbuttonCancel);
		jbuttonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jdialog.setVisible(false);
			}
		});
		jdialog.setVisible(true);
		// Cancel and closing the window both leave got_result false, so null is returned and
		// callers keep their colour.
		return (got_result[0] ? Integer.valueOf(result[0]) : null);
	}

	void clear()
	{
		// Resets the view to the empty state: no data, a zero window of 24 hours, no span, and
		// only the four column checkboxes in the peer controls. Statistics are zeroed and
		// listeners are notified.
		m_data = new HashMap<String, Data[]>();
		start_mjd = 0;
		start_day_millis = 0;
		time_range = 14;
		first_mjd = 0;
		first_day_millis = 0;
		last_mjd = 0;
		last_day_millis = 0;
		m_initialized_time_limits = false;
		
		// The column checkboxes are put back after removeAll, and the panel height returns to 28
		// pixels, so the next peer row starts at the top again.
		if(m_jpanelPeerControls != null)
		{
			m_jpanelPeerControls.removeAll();
			m_jpanelPeerControls.add(m_jcheckColumn_time_offset);
			m_jpanelPeerControls.add(m_jcheckColumn_delay);
			m_jpanelPeerControls.add(m_jcheckColumn_dispersion);
			m_jpanelPeerControls.add(m_jcheckColumn_jitter);
			m_jpanelPeerControls.setPreferredSize(new Dimension(798, 28));
		}
		m_jcheck_peer_all.clear();
		m_jcheck_peer_time_offset.clear();
		m_jcheck_peer_delay.clear();
		m_jcheck_peer_dispersion.clear();
		m_jcheck_peer_jitter.clear();

		initScrollBar();
		m_jlabelTimeRange.setText(time_range_string(time_range));
		// The long cast comes before the multiplication, so the day count times 86,400,000 does
		// not overflow.
		long end_millis = ((long) (start_mjd + time_range_days(time_range))) * MILLIS_PER_DAY + start_day_millis  + time_range_day_millis(time_range);
		if(start_mjd <= 0 && start_day_millis <= 0)
		{
			m_jlabelTime.setText("");
		}
		else
		{
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_millis));
		}

		m_hasValues = false;
		m_avg_time_offset = 0;
		m_min_time_offset = 0;
		m_max_time_offset = 0;
		m_avg_freq_offset = 0;
		m_min_freq_offset = 0;
		m_max_freq_offset = 0;
		m_avg_jitter = 0;
		m_min_jitter = 0;
		m_max_jitter = 0;
		m_avg_stability = 0;
		m_min_stability = 0;
		m_max_stability = 0;
		m_peer_avg_time_offset.clear();
		m_peer_min_time_offset.clear();
		m_peer_max_time_offset.clear();
		m_peer_avg_delay.clear();
		m_peer_min_delay.clear();
		m_peer_max_delay.clear();
		m_peer_avg_dispersion.clear();
		m_peer_min_dispersion.clear();
		m_peer_max_dispersion.clear();
		m_peer_avg_jitter.clear();
		m_peer_min_jitter.clear();
		m_peer_max_jitter.clear();
		draw_table();
		repaint();
		call_update_listeners();
	}
	
	void re_init()
	{
		// Refreshes the scrollbar, labels and image for the current window without moving it. The
		// load panel and the applet call it after reloading a set of files.
		initScrollBar();
		m_jlabelTimeRange.setText(time_range_string(time_range));
		long end_millis = ((long) (start_mjd + time_range_days(time_range))) * MILLIS_PER_DAY + start_day_millis  + time_range_day_millis(time_range);
		if(start_mjd <= 0 && start_day_millis <= 0)
		{
			m_jlabelTime.setText("");
		}
		else
		{
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_millis));
		}
		draw_table();
		repaint();
		call_update_listeners();
	}

	public static void showDialog(final JFrame jframe, final String title)
	{
		// Builds the main modal dialog: a menu on the left switches between a realtime tab control
		// and a statistics tab control that lie on top of each other. setVisible at the end blocks
		// until the dialog is closed.
		final JDialog jdialog = new JDialog(jframe, title);
		jdialog.setModal(true);
		// One loop view and one peer view are shared by the Files, Overview and statistics tabs.
		final NTPStatView lsv_loop = new NTPStatView(jframe, false);
		final NTPStatView lsv_peer = new NTPStatView(jframe, true);
		final JPanel jpanelMain = new JPanel();
		jpanelMain.setLayout(new BorderLayout());
		jdialog.setContentPane(jpanelMain);
		final JPanel jlayered = new JPanel();
		jlayered.setLayout(null);
		// both tab controls lie on top of each other and always fill the whole panel
		jlayered.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(final ComponentEvent e)
			{
				final Dimension size = jlayered.getSize();
				for(Component comp : jlayered.getComponents())
				{
					comp.setSize(size); 
				}
			}
		});
		jpanelMain.add(jlayered, BorderLayout.CENTER);
		// The realtime tab control offers buttons to add a tab, which asks for an ntpd address,
		// and to close the current tab.
		final JHMCStyleTabControl jhstcRealtime = new JHMCStyleTabControl(true, Localizer.localize("@STR_NtpStatView_AddNewNTPServer"), Localizer.localize("@STR_NtpStatView_RemoveCurrentNTPServer"));
		jhstcRealtime.setBackground(Color.white);
		jhstcRealtime.setForeground(Color.black);
		jhstcRealtime.setFont(FONT);
		jlayered.add(jhstcRealtime);
		// the open realtime pages, disposed when their tab or the dialog closes
		final List<JRealtimePanel> realtimePanels = new ArrayList<JRealtimePanel>();
		// A null answer from the question dialog adds no tab. Any error while creating the page is
		// shown as unexpected.
		jhstcRealtime.addTabListener(new JHMCStyleTabControl.TabListener()
		{
			int i = 0;
			public void newTab(final JHMCStyleTabControl src)
			{
				try
				{
					final String hostname = QuestionDialog.showDialog(Localizer.localize("@STR_NtpStatView_AddNewNTPServer"), Localizer.localize("@STR_Hostname_IPAddress"));
					if(hostname != null)
					{
						final JRealtimePanel jpanel = create_realtime_panel(hostname);
						realtimePanels.add(jpanel);
						jpanel.setOpaque(false);
						jhstcRealtime.addTab(hostname, jpanel);
					}
				}
				catch(Exception exc)
				{
					ErrorDialog.showUnexpectedError(exc);
				}
			}


			// Closing a tab stops its timer and lookup thread and drops it from the list, so
			// closing the dialog does not dispose it twice.
			public void closeTab(final JHMCStyleTabControl src, final JComponent jcomp)
			{
				((JRealtimePanel) jcomp).dispose();
				realtimePanels.remove(jcomp);
			}
		});
		final JHMCStyleTabControl jhstcStatistics = new JHMCStyleTabControl();
		jhstcStatistics.setBackground(Color.white);
		jhstcStatistics.setForeground(Color.black);
		jhstcStatistics.setFont(FONT);
		// The statistics control starts hidden, since the realtime button starts active.
		jhstcStatistics.setVisible(false);
		jlayered.add(jhstcStatistics);
		final JPanel jpanelMainMenu = new JPanel();
		jpanelMainMenu.setBackground(Color.white);
		jpanelMainMenu.setBorder(new LineBorder(Color.black, 1));
		jpanelMainMenu.setPreferredSize(new Dimension(160, 700));
		jpanelMainMenu.setLayout(null);
		final JHMCButton jbuttonRealtime = new JHMCButton(Localizer.localize("@STR_NTPStatView_Realtime"));
		jbuttonRealtime.setLocation(20, 40);
		jbuttonRealtime.setSize(120, 20);
		// The active menu button shows the visible tab control. The two listeners below swap the
		// states together with the visible tab control.
		jbuttonRealtime.setState(JHMCButton.STATE_ACTIVE);
		jpanelMainMenu.add(jbuttonRealtime);
		final JHMCButton jbuttonStatistics = new JHMCButton(Localizer.localize("@STR_NTPStatView_Statistics"));
		jbuttonStatistics.setLocation(20, 80);
		jbuttonStatistics.setSize(120, 20);
		jpanelMainMenu.add(jbuttonStatistics);
		jpanelMain.add(jpanelMainMenu, BorderLayout.WEST);
		jbuttonRealtime.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jhstcStatistics.setVisible(false);
				jhstcRealtime.setVisible(true);
				jbuttonStatistics.setState(JHMCButton.STATE_ENABLED);
				jbuttonRealtime.setState(JHMCButton.STATE_ACTIVE);
			}
		});
		jbuttonStatistics.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jhstcRealtime.setVisible(false);
				jhstcStatistics.setVisible(true);
				jbuttonRealtime.setState(JHMCButton.STATE_ENABLED);
				jbuttonStatistics.setState(JHMCButton.STATE_ACTIVE);
			}
		});
		// Creating the OverviewPanel registers it as an update listener on both views before any
		// file can be loaded.
		final OverviewPanel overviewPanel = new OverviewPanel(lsv_loop, lsv_peer);
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Files"), createLoadPanel(jframe, lsv_loop, lsv_peer, overviewPanel));
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Overview"), overviewPanel);
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Loop_Statistics"), lsv_loop);
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Peer_Statistics"), lsv_peer);
		jhstcStatistics.setSelected(0);
		jdialog.pack();
		final Insets insets = jdialog.getInsets();
		final Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Fixed 1160 by 700 pixel content, plus the window insets, centred on the screen.
		jdialog.setSize(1160 + insets.left + insets.right, 700 + insets.top + insets.bottom);
		jdialog.setLocation((screenSize.width - (1160 + insets.left + insets.right))/2, (screenSize.height - (700 + insets.top + insets.bottom))/2);
		jdialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(final WindowEvent evt)
			{
				// The views are initialized only once the window is open, and init must come
				// before any file is loaded into them.
				lsv_loop.init();
				lsv_peer.init();
			}
			public void windowClosing(final WindowEvent evt)
			{
				jdialog.setVisible(false);
				// Every open realtime page is disposed so its background work stops before the
				// dialog goes away.
				for (JRealtimePanel rtp : realtimePanels)
					rtp.dispose();
				jdialog.dispose();
			}
		});
		jdialog.setVisible(true);			
	}

	/**
	 * showDialog blocks while the modal dialog is open, so exit runs only after it closes.
	 */
	public static void main(final String args[])
	{
		showDialog(null, Localizer.localize("@STR_NTPStatView"));
		System.exit(0);
	}

	public static class AppletImpl extends JApplet
	{
		/**
		 * Reads the parameters "mode" ("loops" or "peers") and "files", a list of file paths
		 * separated by ';'. Each file is loaded in order, and any error propagates out of init. An
		 * unknown mode shows usage text.
		 */
		public AppletImpl() {}

		public void init()
		{
			getContentPane().setLayout(new BorderLayout());
			final String mode_param = getParameter("mode");
			final String files_param = getParameter("files");
			// init is called before loading, because the acquire methods set labels that init
			// creates.
			if("loops".equals(mode_param))
			{
				final NTPStatView lsv = new NTPStatView(null, false);
				getContentPane().add(lsv, BorderLayout.CENTER);
				lsv.init();
				if(files_param != null)
				{
					final String files[] = files_param.split(";");
					for(int i = 0, size = files.length; i < size; i++)
					{
						lsv.aquire_loopstat_data(new FileLineReader(files[i]));
					}
					// re_init runs once after all files so the scrollbar and image match the final
					// data.
					lsv.re_init();
				}
			}
			else if("peers".equals(mode_param))
			{
				final NTPStatView lsv = new NTPStatView(null, true);
				getContentPane().add(lsv, BorderLayout.CENTER);
				lsv.init();
				if(files_param != null)
				{
					final String files[] = getParameter("files").split(";");
					for(int i = 0, size = files.length; i < size; i++)
					{
						lsv.aquire_peerstat_data(new FileLineReader(files[i]));
					}
					lsv.re_init();
				}
			}
			else
			{
				final JTextArea area = new JTextArea();
				area.setLineWrap(true);
				area.setWrapStyleWord(true);
				final JScrollPane jspane = new JScrollPane(area);
				getContentPane().add(jspane);
				area.setText("usage:\nmode=\"loops\"\nor\nmode=\"peers\"\n\nfiles=\"file1;file2;file3\"");
			}
		}
	}

	/**
	 * Side-by-side summary of the loop and peer views, rebuilt from their statistics fields by
	 * update_loop and update_peer. Both views hold this panel through the update listeners
	 * registered in its constructor.
	 */
	static final class OverviewPanel extends JPanel
	{
		private final JPanel m_jpanelLoops;
		private final JPanel m_jpanelPeers;

		private final NTPStatView m_lsv_loop;
		private final NTPStatView m_lsv_peer;

		/**
		 * The peer side is in a scroll pane because its height grows with the number of peers;
		 * update_peer sets the preferred height.
		 */
		OverviewPanel(final NTPStatView i_lsv_loop, final NTPStatView i_lsv_peer) 
		{
			m_lsv_loop = i_lsv_loop;
			m_lsv_peer = i_lsv_peer;

			setBackground(back_color); 
			setLayout(null);
			
			final int x_loop = 40;
			final int x_peer = 520;

			final int w_panel = 440;
			final int h_panel = 640;
			
			final SubPanel subpanelLoops = new SubPanel(Localizer.localize("@STR_NTPStatView_Loop_Statistics"));
			subpanelLoops.setLocation(x_loop, 10);
			subpanelLoops.setSize(w_panel, h_panel);
			subpanelLoops.setLayout(new BorderLayout());
			add(subpanelLoops);

			m_jpanelLoops = new JPanel();
			m_jpanelLoops.setBackground(Color.white);
			m_jpanelLoops.setLayout(new BorderLayout());
			subpanelLoops.add(m_jpanelLoops);

			final SubPanel subpanelPeers = new SubPanel(Localizer.localize("@STR_NTPStatView_Peer_Statistics"));
			subpanelPeers.setLocation(x_peer, 10);
			subpanelPeers.setSize(w_panel, h_panel);
			subpanelPeers.setLayout(new BorderLayout());
			add(subpanelPeers);
			
			m_jpanelPeers = new JPanel();
			m_jpanelPeers.setBackground(Color.white);
			m_jpanelPeers.setLayout(new BorderLayout());
			final JScrollPane jspane = new JScrollPane(m_jpanelPeers);
			jspane.setBorder(null);
			subpanelPeers.add(jspane);
			
			m_lsv_loop.addUpdateListener(new OverviewLoopListener(this));
			
			m_lsv_peer.addUpdateListener(new OverviewPeerListener(this));
		}
		
		/**
		 * Lists loop time offset, frequency, jitter and stability summaries as captions at x 10
		 * and values at x 220. Rows are 20 pixels apart, 25 below each heading and 40 between
		 * groups.
		 */
		final void update_loop() {
			int x = 10;
			int y = 20;
			int x_text  = 10;
			int x_value = 220;
			
			m_jpanelLoops.removeAll();
			
			// With no loop values the panel is left empty after removeAll.
			if(!m_lsv_loop.m_hasValues) return;
			
			m_jpanelLoops.setLayout(null);
			JLabel jlabel;
			final int y_diff = 20;
			
			// TIME OFFSET:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_time_offset"));
			jlabel.setFont(FONT_BOLD);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_avg_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_avg_abs"))).append(", <|\u0394t|>:").toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_avg_abs_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_dev_delta_t"))).append(", \u03c3[\u0394t]:").toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_dev_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_dev_t"))).append(", \u03c3[t]:").toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_dev_time));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_min_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_max_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += 20 * 2;
			
			// FREQUENCY OFFSET:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_frequency_offset"));
			jlabel.setFont(FONT_BOLD);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x, y);
			m_jpanelLoops.add(jlabel);
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_avg_freq_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_min_freq_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_max_freq_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += 20 * 2;
			
			// JITTER:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_jitter"));
			jlabel.setFont(FONT_BOLD);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x, y);
			m_jpanelLoops.add(jlabel);
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_avg_jitter));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_min_jitter));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_max_jitter));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += 20 * 2;
			
			// STABILITY:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_stability"));
			jlabel.setFont(FONT_BOLD);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x, y);
			m_jpanelLoops.add(jlabel);
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_avg_stability));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_min_stability));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_max_stability));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
		}
		/**
		 * Lists each peer's offset, delay, dispersion and jitter summaries in a block 400 pixels
		 * tall, and sizes the panel to the total so the scroll pane can reach every peer.
		 */
		final void update_peer() {
			
			final int x_text=10;
			final int x_text2=220;
			int y_text=20;
			final int y_gap=40;
			
			JLabel jlabel;
			
			m_jpanelPeers.removeAll();
			
			// With no values the preferred size shrinks to 10 by 10, so no empty scroll range
			// remains.
			if (!m_lsv_peer.m_hasValues) {
				m_jpanelPeers.setPreferredSize(new Dimension(10, 10));
				return;
			}
			m_jpanelPeers.setLayout(null);
			
			int y=20;
			// Peers appear in the view's HashMap key order.
			Iterator<String> it=m_lsv_peer.m_data.keySet().iterator();
			while (it.hasNext()) {
				String name=it.next();
				jlabel=new JLabel(name); jlabel.setFont(FONT_BOLD);
				jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_time_offset"));
				jlabel.setFont(FONT_BOLD);
				jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_time_offset.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_time_offset.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_time_offset.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_delay"));
				jlabel.setFont(FONT_BOLD); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_delay.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_delay.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_delay.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_dispersion"));
				jlabel.setFont(FONT_BOLD); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_dispersion.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_dispersion.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_dispersion.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_jitter"));
				jlabel.setFont(FONT_BOLD); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_jitter.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_jitter.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_jitter.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				// Adds the 40-pixel gap between peer blocks.
				y+=2*y_gap-y_gap;
			}
			
			m_jpanelPeers.setPreferredSize(new Dimension(10,y));
		}
	}
	
	/**
	 * Keeps the vertical pan within ±4×10^7 pixels. Every zoom and drag change goes through here.
	 */
	private void normalize_y_offset() {
		
		final double max_y_offset=(double)4E7;
		
		if (m_y_offset<-max_y_offset) m_y_offset=-max_y_offset;
		if (m_y_offset>max_y_offset) m_y_offset=max_y_offset;
	}

	
	/**
	 * Adding the same listener twice has no effect, since a HashSet holds it.
	 */
	public void addUpdateListener(UpdateListener ul) {
		m_update_listeners.add(ul);
	}
	
	public void removeUpdateListener(UpdateListener ul) {
		m_update_listeners.remove(ul);
	}
	
	// avoid multiple calls to updated()
	private volatile boolean updatePending=false;
	
	/**
	 * Clears the pending flag before calling the listeners, so a change made during a callback
	 * queues a fresh notice.
	 */
	private Runnable m_runnable_ul=new Runnable() {
		public void run() {
			updatePending=false;
			Iterator<UpdateListener> it=m_update_listeners.iterator();
			while (it.hasNext()) {
				UpdateListener ul=it.next();
				ul.updated(NTPStatView.this);
			}
		}
	};

	/**
	 * Several calls before the event thread runs the queued task produce a single notice; the flag
	 * is volatile so every thread reads its current value.
	 */
	private void call_update_listeners() {
		if (!updatePending) {
			SwingUtilities.invokeLater(m_runnable_ul);
			updatePending=true;
		}
	}
	
	// Graphical content

	private static final Color COLOR_RED=new Color(0xcc3333);
	/**
	 * Green marks a set reach bit and red a clear one in draw_reach_view.
	 */
	private static final Color COLOR_GREEN=new Color(0x33aa33);
	
	// tally view

	static final String TALLY_CHARS=" x.-+#*o";
	/**
	 * Background colour for each tally character, looked up by tally_bgcol.
	 */
	static final Color COLOR_TALLY_SPACE=new Color(0xffcccc);
	static final Color COLOR_TALLY_X=new Color(0xffcccc);
	static final Color COLOR_TALLY_DOT=new Color(0xffcccc);
	static final Color COLOR_TALLY_DASH=new Color(0xffcccc);
	static final Color COLOR_TALLY_PLUS=new Color(0xccffcc);
	static final Color COLOR_TALLY_SHARP=new Color(0xffffcc);
	static final Color COLOR_TALLY_ASTERISK=new Color(0x90ff90);
	static final Color COLOR_TALLY_O=new Color(0x90ff90);
	
	static final Image IMAGE_TALLY_X=ImageLoader.loadImageFromResource("pics/NtpStatView/x_.png");
	static final Image IMAGE_TALLY_DOT=ImageLoader.loadImageFromResource("pics/NtpStatView/dot_.png");
	static final Image IMAGE_TALLY_DASH=ImageLoader.loadImageFromResource("pics/NtpStatView/dash_.png");
	static final Image IMAGE_TALLY_PLUS=ImageLoader.loadImageFromResource("pics/NtpStatView/plus_.png");
	static final Image IMAGE_TALLY_SHARP=ImageLoader.loadImageFromResource("pics/NtpStatView/sharp_.png");
	static final Image IMAGE_TALLY_ASTERISK=ImageLoader.loadImageFromResource("pics/NtpStatView/asterisk_.png");
	static final Image IMAGE_TALLY_O=ImageLoader.loadImageFromResource("pics/NtpStatView/o_.png");
    
    // init the local reference values
    private void init_colors()
    {
        // load values
        Integer rgb = (Integer)m_db_hash.get("rgb_loop_time");
        // Restores the four loop pixel colours saved by the colour buttons. Keys without a saved
        // value keep the field defaults.
        if ( rgb != null )
            m_rgb_loop_time = rgb.intValue();

        rgb = (Integer)m_db_hash.get("rgb_loop_freq");
        if ( rgb != null )
            m_rgb_loop_freq = rgb.intValue();
        
        rgb = (Integer)m_db_hash.get("rgb_loop_jitter");
        if ( rgb != null )
            m_rgb_loop_jitter = rgb.intValue();
        
        rgb = (Integer)m_db_hash.get("rgb_loop_stability");
        if ( rgb != null )
            m_rgb_loop_stability = rgb.intValue();
    }
    
    /**
     * Draws the eight reach bits, most significant bit on the left, as 4×14 boxes 5 pixels apart,
     * starting at x and 4 pixels from the top. Reach 255 is all green; reach 1 lights only the
     * rightmost box.
     */
    static void draw_reach_view(final Graphics g,
                            final short reach, final int x)
    {
        // store old color
        Color old_color = g.getColor();
        // paint view
        for (int i=0; i<8; i++)
        {
            g.setColor(((reach>>(7-i))&1)>0?COLOR_GREEN:COLOR_RED);
            g.fillRect(x+5*i, 4, 4, 14);
        }
        // reset color
        g.setColor(old_color);
    }
    
    // format an NTP timestamp (milliseconds since 1900, UTC) as date and time
    private static String ntp_time_to_string(final long i_ntp_time)
    {
        // Splits the count into milliseconds, seconds, minutes, hours and whole days. 3,723,004
        // gives 01:02:03.004 on day 0.
        long ts = i_ntp_time;
        int millis = (int)(ts%1000); ts/=1000;
        int sec = (int)(ts%60); ts/=60;
        int min = (int)(ts%60); ts/=60;
        int hour = (int)(ts%24); ts/=24;
        int days = (int)ts;
        
        // calculate date from days
        GregorianCalendar cal =
            new GregorianCalendar(NTPManagement.TIMEZONE_UTC);
        // Starting from time 0 and setting the year gives 1 January 1900 at midnight UTC, to which
        // the days are added.
        cal.setTimeInMillis(0);
        cal.set(Calendar.YEAR, 1900);
        cal.add(Calendar.DAY_OF_YEAR, days);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        
        // shift monday to 1 and sunday to 7
        weekday = (weekday + 5) % 7 + 1;
        
        // build string
        return new StringBuilder(String.valueOf(ViewDriver.
                                 time_to_date(day, month, year, weekday))
                                ).append(' ').
                append(Helper.two_digits_dec(hour)).append(':').
                append(Helper.two_digits_dec(min)).append(':').
                append(Helper.two_digits_dec(sec)).append('.').
                append(Helper.n_digits_dec(millis,3)).toString();
    }
    
    /**
     * Lower-cases the tally character, so 'X' and 'O' match too. Unknown characters get a white
     * background.
     */
    static Color tally_bgcol(final char c)
    {
        switch ( Character.toLowerCase(c) )
        {
        case 'x': return COLOR_TALLY_X;
        case ' ': return COLOR_TALLY_SPACE;
        case '.': return COLOR_TALLY_DOT;
        case '-': return COLOR_TALLY_DASH;
        case '+': return COLOR_TALLY_PLUS;
        case '#': return COLOR_TALLY_SHARP;
        case '*': return COLOR_TALLY_ASTERISK;
        case 'o': return COLOR_TALLY_O;
        default: return Color.white;
        }
    }
    
    /**
     * Draws the image for a tally character at (x, y). A space and unknown characters draw
     * nothing.
     */
    static void draw_tally_code(final Graphics g,
                            final char c, final int x, final int y)
    {
        switch ( Character.toLowerCase(c) )
        {
        case 'x': g.drawImage(IMAGE_TALLY_X, x, y, null); break;
        case ' ': break;
        case '.': g.drawImage(IMAGE_TALLY_DOT, x, y, null); break;
        case '-': g.drawImage(IMAGE_TALLY_DASH, x, y, null); break;
        case '+': g.drawImage(IMAGE_TALLY_PLUS, x, y, null); break;
        case '#': g.drawImage(IMAGE_TALLY_SHARP, x, y, null); break;
        case '*': g.drawImage(IMAGE_TALLY_ASTERISK, x, y, null); break;
        case 'o': g.drawImage(IMAGE_TALLY_O, x, y, null); break;
        default: break;
        }
    }
}
