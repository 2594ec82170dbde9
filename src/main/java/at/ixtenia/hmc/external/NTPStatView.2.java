package at.ixtenia.hmc.external;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.ImageLoader;
import at.ixtenia.tools.utilities.MyChangeListener;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;

public final class NTPStatView extends JPanel
{
	/**
	 * The mouse mode decides whether a press pans the plot or marks a range. NONE is never set in
	 * this code.
	 */
	private enum MouseMode { NONE, DRAG_MODE, MARK_MODE }

	final boolean m_peerstat_mode;

	JScrollBar m_jsbar;
	JLabel m_jlabelTimeRange;
	JLabel m_jlabelTime;
	JButton m_jbuttonPlus;
	JButton m_jbutton24h;
	JButton m_jbuttonMinus;
	JButton m_jbuttonTimeZoomIn;
	JButton m_jbuttonTimeDefault;
	JButton m_jbuttonTimeZoomOut;
	JButton m_jbuttonPPMZoomIn;
	JButton m_jbuttonPPMDefault;
	JButton m_jbuttonPPMZoomOut;
	JToggleButton m_jbuttonModeDrag;
	JToggleButton m_jbuttonModeMark;
	JCheckBox m_jcheckTimeOffset;
	JCheckBox m_jcheckFreqOffset;
	JCheckBox m_jcheckJitter;
	JCheckBox m_jcheckStability;
	JPanel m_jpanelPeerControls;
	JCheckBox m_jcheckColumn_time_offset;
	JCheckBox m_jcheckColumn_delay;
	JCheckBox m_jcheckColumn_dispersion;
	JCheckBox m_jcheckColumn_jitter;
	HashMap<String, JCheckBox> m_jcheck_peer_all = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_time_offset = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_delay = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_dispersion = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_jitter = new HashMap<String, JCheckBox>();

	/**
	 * This flag is true while code, not the user, moves the scroll bar.
	 */
	boolean m_overriding_scrollbar = false;

	// img for drawing
	BufferedImage m_image;
	DataBuffer m_databuffer;
	Graphics2D m_g;

	// db
	HashMap<String,Object> m_db_hash = init_db();

	/**
	 * These fields bound the loaded data as a day number plus milliseconds into that day
	 * (0..86399999). Every window start and end is clamped between them.
	 */
	int first_mjd;
	int first_day_millis;
	int last_mjd;
	int last_day_millis;

	int m_zoomidx_time;
	double m_zoom_time;

	int m_zoomidx_ppm;
	double m_zoom_ppm;

	static final Font FONT;

	// colors
	Color m_color_time = new Color(51,118,118,96);
	Color m_color_freq = new Color(118,51,118,96);
	Color m_color_jitter = new Color(51,51,118,64);
	Color m_color_stability = new Color(238,118,51,128);
	/**
	 * These are packed ARGB ints. They are rebuilt with alpha 0x40 whenever a new colour is
	 * chosen.
	 */
	int m_rgb_loop_time = 1077114486;
	int m_rgb_loop_freq = 1081488246;
	int m_rgb_loop_jitter = 1077097334;
	int m_rgb_loop_stability = 1089369651;
	static Color frame_color;
	/**
	 * The start of the visible window, in the same day-plus-millis form.
	 */
	int start_mjd = 0;
	int start_day_millis = 0;
	/**
	 * time_range is an index into the range steps, not a number of days. It runs from 0 to 20, and
	 * 14 means 24 h.
	 */
	int time_range = 14;

	private MouseMode m_mouseMode = MouseMode.DRAG_MODE;
	private boolean m_dragging = false;
	private double m_y_offset = 0.0;
	private boolean marking = false;

	/**
	 * Builds the whole fixed-position UI and wires up its listeners, then does the first draw. It
	 * must run once, after m_peerstat_mode and the data bounds are set.
	 */
	public void init()
	{
		// The drawing buffer has a fixed size of 1000x700, matching the absolute positions used
		// below. The layout is null, so nothing resizes with the panel.
		m_image = new BufferedImage(1000, 700, BufferedImage.TYPE_INT_RGB);
		m_databuffer = m_image.getRaster().getDataBuffer();
		m_g = (Graphics2D)m_image.getGraphics();

		setLayout(null);

		m_jbuttonPlus = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/plus.png"), "");
		m_jbuttonPlus.setFont(FONT);
		m_jbuttonPlus.setSize(20,20);
		m_jbuttonPlus.setLocation(100,515);
		add(m_jbuttonPlus);

		m_jbutton24h = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/zero.png"), "");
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

		m_jbuttonTimeZoomIn = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/plus.png"), "");
		m_jbuttonTimeZoomIn.setSize(20,20);
		m_jbuttonTimeZoomIn.setLocation(30,5);
		add(m_jbuttonTimeZoomIn);

		m_jbuttonTimeDefault = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/zero.png"), "");
		m_jbuttonTimeDefault.setEnabled(false);
		m_jbuttonTimeDefault.setSize(20,20);
		m_jbuttonTimeDefault.setLocation(55,5);
		add(m_jbuttonTimeDefault);

		m_jbuttonTimeZoomOut = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/minus.png"), "");
		m_jbuttonTimeZoomOut.setSize(20,20);
		m_jbuttonTimeZoomOut.setLocation(80,5);
		add(m_jbuttonTimeZoomOut);

		m_jbuttonPPMZoomIn = new JHMCButton(ImageLoader.loadImageFromResource("pics/buttons/plus.png"), "");
		// The ppm zoom controls only apply to the loop statistics view, so they are hidden in peer
		// mode.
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
		// The drag and mark toggles sit on either side of x=500, 5 px from the centre line.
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

		m_jsbar = new JScrollBar(JScrollBar.HORIZONTAL);
		m_jsbar.setMinimum(0);
		m_jsbar.setMaximum(1000);
		initScrollBar();
		m_jsbar.setSize(800,20);
		m_jsbar.setLocation(100,485);
		add(m_jsbar);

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
			// The swatch shows a brightened version of the line colour at full alpha, while the
			// stored loop value keeps its own alpha.
			jbuttonColor_time_offset.setBackground(new Color(brighten_rgb(m_rgb_loop_time&0xffffff)|0xff000000));
			jbuttonColor_time_offset.setSize(90,16);
			jbuttonColor_time_offset.setBorder(new LineBorder(frame_color,1));
			jbuttonColor_time_offset.setLocation(x+20,y+3);
			add(jbuttonColor_time_offset);
			jbuttonColor_time_offset.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					Integer rgb_ = NTPStatView.this.show_color_dialog();
					// A null result means the colour dialog was cancelled, and then nothing
					// changes.
					if (rgb_ != null)
					{
						int rgb = rgb_.intValue();
						m_color_time = new Color(rgb&0xffffff);
						// Only the RGB bits of the chosen colour are kept. Alpha is forced to 0x40
						// for the loop colour, and the value is written to m_db_hash so the choice
						// is stored under this key.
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
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_poll_interval"));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x+heading_x_offset,y-20);
			add(jlabel);
		}
		else
		{
			m_jpanelPeerControls = new JPanel();
			m_jpanelPeerControls.setPreferredSize(new Dimension(798,28));
			m_jpanelPeerControls.setBackground(Color.white);
			m_jpanelPeerControls.setLayout(null);

			int x_distance = 120;
			int y = 3, x = 35 + 120;

			// The text passes through Localizer twice, so an already localized string is looked up
			// once more.
			m_jcheckColumn_time_offset = new JCheckBox(Localizer.localize(Localizer.localize("@STR_NTPStatView_time_offset")));
			m_jcheckColumn_time_offset.setFont(FONT);
			m_jcheckColumn_time_offset.setSelected(true);
			m_jcheckColumn_time_offset.setBackground(Color.white);
			m_jcheckColumn_time_offset.setSize(x_distance,20);
			m_jcheckColumn_time_offset.setLocation(x,y);
			m_jpanelPeerControls.add(m_jcheckColumn_time_offset);
			// A peer's checkbox for this column is enabled only while both the column box and that
			// peer's "all" box are selected. A peer with no entry in m_jcheck_peer_all would throw
			// here.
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
			// Zooming in: the window shrinks by one step, and half the removed span goes to the
			// start so the view stays centered. Example: going from a 2-day to a 1-day range moves
			// the start forward by 12 hours.
			long old_time_delta = time_range_days(time_range)*86400000L + time_range_day_millis(time_range);
			time_range--;
			long new_time_delta = time_range_days(time_range)*86400000L + time_range_day_millis(time_range);

			long diff = old_time_delta - new_time_delta;
			long start_millis = start_mjd*86400000L + start_day_millis;
			start_millis += diff/2;
			// Splits the millisecond count back into day number and millis of day. A negative
			// start_millis would give a negative remainder, but the clamp to first_mjd below pulls
			// such values back into range.
			start_mjd = (int)(start_millis / 86400000L);
			start_day_millis = (int)(start_millis % 86400000L);

			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / 86400000;
			end_day_millis %= 86400000;
			// If the new window runs past the newest data, it is pinned to end at
			// last_mjd/last_day_millis and the start is recomputed from the new width.
			if ((end_mjd>last_mjd) || ((end_mjd==last_mjd) && (end_day_millis>last_day_millis)))
			{
				end_mjd = last_mjd;
				end_day_millis = last_day_millis;
				long end_millis = end_mjd*86400000L + end_day_millis;
				start_millis = end_millis - new_time_delta;
				start_mjd = (int)(start_millis / 86400000L);
				start_day_millis = (int)(start_millis % 86400000L);
			}
			// The start is clamped last, so when the window is wider than all the data, the start
			// edge wins over the end edge.
			if ((start_mjd<first_mjd) || ((start_mjd==first_mjd) && (start_day_millis<first_day_millis)))
			{
				start_mjd = first_mjd;
				start_day_millis = first_day_millis;
			}

			// The valid time_range indices run from 0 to 20, and 14 is the 24-hour default. These
			// enable states keep the buttons from stepping outside that range.
			m_jbuttonPlus.setEnabled(time_range>0);
			m_jbutton24h.setEnabled(time_range!=14);
			m_jbuttonMinus.setEnabled(time_range<20);
			initScrollBar();
			m_jlabelTimeRange.setText(time_range_string(time_range));
			// This end time is derived from the start plus the range only. It can lie past
			// last_mjd when the start clamp above has moved the window.
			long end_millis = (start_mjd+time_range_days(time_range))*86400000L + start_day_millis + time_range_day_millis(time_range);
			// A start at or before day zero means no data has been loaded, so the time label is
			// left blank.
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});
		// Resetting to 24 h keeps the current start, unlike plus and minus, and only pulls back
		// when the end would pass the newest data.
		m_jbutton24h.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			time_range = 14; /* 24 h */
			long new_time_delta = time_range_days(time_range)*86400000L + time_range_day_millis(time_range);

			long start_millis = start_mjd*86400000L + start_day_millis;

			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / 86400000;
			end_day_millis %= 86400000;
			if ((end_mjd>last_mjd) || ((end_mjd==last_mjd) && (end_day_millis>last_day_millis)))
			{
				end_mjd = last_mjd;
				end_day_millis = last_day_millis;
				long end_millis = end_mjd*86400000L + end_day_millis;
				start_millis = end_millis - new_time_delta;
				start_mjd = (int)(start_millis / 86400000L);
				start_day_millis = (int)(start_millis % 86400000L);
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
			long end_millis = (start_mjd+time_range_days(time_range))*86400000L + start_day_millis + time_range_day_millis(time_range);
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});
		m_jbuttonMinus.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// Zooming out: the window grows by one step, and half of the added span is taken from
			// the start so the view stays centered.
			long old_time_delta = time_range_days(time_range)*86400000L + time_range_day_millis(time_range);
			time_range++;
			long new_time_delta = time_range_days(time_range)*86400000L + time_range_day_millis(time_range);

			long diff = new_time_delta - old_time_delta;
			long start_millis = start_mjd*86400000L + start_day_millis;
			start_millis -= diff/2;
			start_mjd = (int)(start_millis / 86400000L);
			start_day_millis = (int)(start_millis % 86400000L);

			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / 86400000;
			end_day_millis %= 86400000;
			if ((end_mjd>last_mjd) || ((end_mjd==last_mjd) && (end_day_millis>last_day_millis)))
			{
				end_mjd = last_mjd;
				end_day_millis = last_day_millis;
				long end_millis = end_mjd*86400000L + end_day_millis;
				start_millis = end_millis - new_time_delta;
				start_mjd = (int)(start_millis / 86400000L);
				start_day_millis = (int)(start_millis % 86400000L);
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
			long end_millis = (start_mjd+time_range_days(time_range))*86400000L + start_day_millis + time_range_day_millis(time_range);
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});

		m_jbuttonTimeZoomIn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// The time zoom index stays within -4..30, with 22 as the default. The button states
			// below are refreshed even when no step was taken.
			if (m_zoomidx_time<30)
			{
				m_zoomidx_time++;
				// The offset is divided by the old zoom and multiplied by the new one. This keeps
				// the same value at the same place on screen, so zooming does not jump the view.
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
			// The ppm zoom index stays within -10..20, with 0 as the default.
			if (m_zoomidx_ppm<20)
			{
				m_zoomidx_ppm++;
				// This uses the same rescale as the time zoom, but divided by m_zoom_ppm.
				// m_y_offset is shared between both axes.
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

		m_jbuttonModeDrag.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
			// Switching mode cancels any drag or mark already in progress, so a press begun in one
			// mode is never finished in the other.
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

		// The flag lets initScrollBar move the bar from code without this handler writing the new
		// value back into the start time.
		m_jsbar.addAdjustmentListener(new AdjustmentListener() { public void adjustmentValueChanged(AdjustmentEvent evt) { if (m_overriding_scrollbar) return;
			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			end_mjd += end_day_millis / 86400000;
			end_day_millis %= 86400000;

			// The bar runs from 0 to 1000. When its value plus the extent reaches 1000, the thumb
			// is at the right edge, and the window is pinned to the newest data instead of being
			// scaled from the bar value.
			if (evt.getValue() + m_jsbar.getModel().getExtent() == 1000) // right
			{
				long delta = (end_mjd - start_mjd)*86400000L + (end_day_millis - start_day_millis);
				long max_mjd = last_mjd;
				long max_day_millis = last_day_millis;
				// Steps back whole days while the millis are negative, so the start is a valid day
				// number with millis in 0..86399999.
				max_day_millis -= delta;
				while (max_day_millis < 0)
				{
					max_day_millis += 86400000L;
					max_mjd--;
				}
				max_mjd += max_day_millis / 86400000L;
				max_day_millis %= 86400000L;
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
				// The bar value is read as a fraction of the whole data span. Example: a value of
				// 250 over 8 days of data gives an offset of 2 days.
				long diff = (last_mjd - first_mjd)*86400000L + last_day_millis - first_day_millis;
				long offset = (long)(diff*((double)evt.getValue()/1000));
				Data limit = new Data(end_mjd,end_day_millis, 0,0,0, 0,0,0, 0);
				// step is the time per pixel for an 800-pixel-wide plot. Note that the division is
				// done on a long, so the fraction is lost before the assignment to double.
				double step = ((limit.mjd - start_mjd)*86400000L + (limit.day_millis - start_day_millis))/800;
				double d_rel = offset / step;
				// The offset is rounded to a whole number of pixel steps, so scrolling moves the
				// plot by whole pixels.
				long rel = (long)(d_rel + 0.5);
				offset = (long)(rel*step + 0.5);
				long new_start_mjd = first_mjd;
				long new_start_day_millis = first_day_millis + offset;

				new_start_mjd += (new_start_day_millis / 86400000L);
				new_start_day_millis %= 86400000L;

				// This second normalisation repeats the one above, so with non-negative millis it
				// changes nothing.
				new_start_mjd += (new_start_day_millis / 86400000L);
				new_start_day_millis %= 86400000L;

				start_mjd = (int)new_start_mjd;
				start_day_millis = (int)new_start_day_millis;
			}

			long end_millis = (start_mjd+time_range_days(time_range))*86400000L + start_day_millis + time_range_day_millis(time_range);
			if ((start_mjd<=0) && (start_day_millis<=0))
				m_jlabelTime.setText("");
			else
				m_jlabelTime.setText(time_string(start_mjd,start_day_millis) + " - " + time_string(end_millis));

			draw_table();
			repaint();
		}});

		if (!m_peerstat_mode)
		{
			// Each listener starts from the box's current state, which means only a real flip of
			// the selection triggers a redraw.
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

		// The table is drawn before the scroll bar is set up, and the first mouse move is posted
		// with invokeLater. By the time it runs the panel is showing and getMousePosition can
		// return a point. It returns null when the pointer is outside the panel.
		draw_table();
		initScrollBar();

		// simulate a mouse move at the current mouse position
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			Point p = NTPStatView.this.getMousePosition();
			if (p != null)
				NTPStatView.this.onMouseMovedOrDragged(p.x, p.y);
		}});
	}
}
