package at.ixtenia.hmc.external;

import at.ixtenia.hmc.internals.Localizer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Plot panel for NTP statistics; a fixed 800x400 data area at (100,40) is painted into m_image and
 * copied in paint(), with the cursor line, selection mark and value summary drawn on top.
 */
public final class NTPStatView extends JPanel {

    final boolean m_peerstat_mode;
    JCheckBox m_jcheckTimeOffset;
    JCheckBox m_jcheckFreqOffset;
    JCheckBox m_jcheckJitter;
    JCheckBox m_jcheckStability;
    JCheckBox m_jcheckColumn_time_offset;
    JCheckBox m_jcheckColumn_delay;
    JCheckBox m_jcheckColumn_dispersion;
    JCheckBox m_jcheckColumn_jitter;
    HashMap<String, JCheckBox> m_jcheck_peer_all = new HashMap<>();
    HashMap<String, JCheckBox> m_jcheck_peer_time_offset = new HashMap<>();
    HashMap<String, JCheckBox> m_jcheck_peer_delay = new HashMap<>();
    HashMap<String, JCheckBox> m_jcheck_peer_dispersion = new HashMap<>();
    HashMap<String, JCheckBox> m_jcheck_peer_jitter = new HashMap<>();
    boolean m_line_shown = false;
    boolean m_h_line_shown = false;
    int m_line_x;
    int m_line_y;
    BufferedImage m_image;
    Graphics2D m_g;
    HashMap<String, Data[]> m_data = new HashMap<>();
    /**
     * One list per pixel column of the 800-wide plot area; paint() indexes it with cursor x
     * positions, so it must hold at least 800 entries.
     */
    ArrayList<Data>[] m_values_shown = createLooopDataArrayListArray();
    static final Font FONT;
    private boolean m_dragging = false;
    private double m_y_offset = 0.0;
    private boolean marking = false;
    private int m_mark_start;
    private int m_mark_end;

    enum DataField {
	TIME_OFFSET, FREQ_OFFSET, JITTER, STABILITY, DELAY, DISPERSION
    }

    @Override
    public void paint(Graphics g) {
	g.drawImage(m_image, 0, 0, null);
	if (!m_peerstat_mode) {
	    g.setColor(Color.white);
	    g.fillRect(100, 540, 800, 120);
	    g.setColor(frame_color);
	    g.drawRect(99, 539, 801, 121);
	}
	// Markierungen optional, vor den Linien zeichnen
	if (marking) {
	    g.setColor(COLOR_MARK);
	    int left = Math.min(m_mark_start, m_mark_end);
	    int right = Math.max(m_mark_start, m_mark_end);
	    g.fillRect(100 + left, 40, right - left + 1, 400);
	    g.setColor(COLOR_MARK_LINE);
	    g.drawLine(100 + m_mark_start, 40, 100 + m_mark_start, 439);
	}
	// nächstliegende Linie bestimmen
	int next_line_x = m_line_x;
	// When the cursor column holds no data, search up to 9 columns to the right first and then to
	// the left, and snap to the first non-empty one; if none is found the cursor stays where it is
	// and no values are printed.
	if (!marking && m_values_shown[next_line_x].size() == 0) {
	    // vor und zurückspringen, bis in einer der Listen Elemente vorhanden sind:
	    for (int i = 0; i < 10; i++) {
		// The bounds check uses m_line_x while the index uses next_line_x; both are equal here
		// because next_line_x only changes right before the break.
		if (m_line_x + i < 800 && m_values_shown[next_line_x + i].size() > 0) {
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
	    g.setColor(COLOR_LINE);
	    g.drawLine(100 + next_line_x, 40, 100 + next_line_x, 439);
	    // The horizontal cursor line is hidden while dragging or marking, so only the vertical
	    // position is shown in those states.
	    if (!m_dragging && !marking && m_h_line_shown) {
		g.drawLine(100, 40 + m_line_y, 899, 40 + m_line_y);
	    }
	    // Zeit(en)
	    int x = 100 + 15;
	    int y = 585;
	    {
		int size = m_values_shown[next_line_x].size();
		// One sample prints its value alone; several print average, minimum and maximum, and an
		// empty column prints nothing.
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
			// The i == 0 test seeds min and max from the first sample, so the starting value 0
			// cannot become the result when every sample is positive or every sample is negative.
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
	// Children are painted last so the check boxes stay on top of the image and overlays.
	paintChildren(g);
    }

    @Override
    public void update(Graphics g) {
	// update() skips the default background clear, because paint() already covers the area with
	// the image, which avoids flicker.
	paint(g);
    }

    @Override
    public void print(Graphics g) {
	paint(g);
    }

    /**
     * The plot colours are translucent so overlapping curves stay visible, and each legend colour
     * is the same shade at full alpha.
     */
    Color m_color_time = new Color(51, 118, 118, 96);
    Color m_color_time_legend = new Color(51, 118, 118, 255);
    Color m_color_freq = new Color(118, 51, 118, 96);
    Color m_color_freq_legend = new Color(118, 51, 118, 255);
    Color m_color_jitter = new Color(51, 51, 118, 64);
    Color m_color_jitter_legend = new Color(51, 51, 118, 255);
    Color m_color_stability = new Color(238, 118, 51, 128);
    Color m_color_stability_legend = new Color(170, 118, 51, 255);
    /**
     * Peer delay and dispersion reuse the frequency and stability colours, since those loop fields
     * are not plotted in peer mode.
     */
    Color m_color_delay = m_color_freq;
    Color m_color_delay_legend = m_color_freq_legend;
    Color m_color_dispersion = m_color_stability;
    Color m_color_dispersion_legend = m_color_stability_legend;

    final int m_rgb_loop_time_default = 1077114486;
    final int m_rgb_loop_freq_default = 1081488246;
    final int m_rgb_loop_jitter_default = 1077097334;
    final int m_rgb_loop_stability_default = 1089369651;

    /**
     * These defaults have the same values as the frequency and stability defaults, matching the
     * colour aliasing above.
     */
    final int m_rgb_loop_delay_default = 1081488246;
    final int m_rgb_loop_dispersion_default = 1089369651;
    int m_rgb_loop_time = m_rgb_loop_time_default;
    int m_rgb_loop_freq = m_rgb_loop_freq_default;
    int m_rgb_loop_jitter = m_rgb_loop_jitter_default;
    int m_rgb_loop_stability = m_rgb_loop_stability_default;
    HashMap<String, Integer> m_rgb_time = new HashMap<>();
    HashMap<String, Integer> m_rgb_jitter = new HashMap<>();
    HashMap<String, Integer> m_rgb_delay = new HashMap<>();
    HashMap<String, Integer> m_rgb_dispersion = new HashMap<>();

    static Color back_color;
    static Color frame_color;
    static Color brighter_frame_color;
    static Color COLOR_LINE;
    static Color COLOR_MARK;
    static Color COLOR_MARK_LINE;
    static Color COLOR_GRID;

    int start_mjd = 0;
    int start_day_millis = 0;
    int time_range = 14;

    // Skaleneinheiten in Millisekunden
    private static final long[] scale_units;
    private static final int[] scale_units_rel;
    // 0 = kein Maximum
    private static final int[] scale_units_mod;
    static final int UNIT_MILLIS = 0, UNIT_SECONDS = 1, UNIT_MINUTES = 2, UNIT_HOURS = 3, UNIT_DAYS = 4, UNIT_WEEKS = 5;
    private static final int[] scale_units_unit_shown;
    private static final String[] scale_units_abbrev;
    
    /**
     * Redraws the whole background image in order: background, plot area, zero lines, time grid
     * and then the data, so the curves lie above the grid.
     */
    void draw_table() {
	int y_offset = (int)m_y_offset;
	m_g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	m_g.setColor(back_color);
	m_g.fillRect(0, 0, 1000, 700);
	// Hintergrund weiß
	m_g.setColor(Color.white);
	m_g.fillRect(100, 40, 800, 400);
	// Rahmen
	m_g.setColor(frame_color);
	m_g.drawRect(99, 39, 801, 401);
	// Nulllinie
	m_g.setColor(brighter_frame_color);
	m_g.drawLine(100, 240, 899, 240);
	// A second line is drawn at the vertical offset, beside the fixed zero line at y=240.
	int hline_y = 240 + y_offset;
	m_g.setColor(frame_color);
	m_g.drawLine(100, hline_y, 899, hline_y);
	// Zeitskala vor Daten malen, damit Datenlinien über der Skala
	draw_time_range_scale();
	draw_scale_time();
	LinkedList<DataField> loop_data_fields = new LinkedList<>();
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
		// The entry with the empty name uses loop_data_fields, which is always empty in peer mode,
		// so draw_data is called for it with no fields.
		if ("".equals(name)) {
		    draw_data(loop_data_fields.toArray(new DataField[loop_data_fields.size()]), name);
		} else {
		    draw_data(peer_data_fields.toArray(new DataField[peer_data_fields.size()]), name);
		}
	    }
	} else {
	    draw_scale_ppm();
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
     * Collects up to 20 tick positions per time unit and draws the grid for the first unit that
     * yields more than two ticks and was not blocked by overflow.
     */
    void draw_time_range_scale() {
	// alle Linien
	final int max_pos = 20;
	final int num_units = scale_units.length;
	int[][] x_pos = new int[num_units][max_pos];
	String[][] text = new String[num_units][max_pos];
	int[] x_pos_n = new int[num_units];
	String[] date_first_zero = new String[num_units];
	int[] x_pos_first_zero = new int[num_units];
	for (int i = 0; i < num_units; i++) {
	    x_pos_first_zero[i] = -1; // gibt an, ob 0-Striche vorhanden sind
	}
	boolean[] blocked = new boolean[num_units];
	// The end time is normalised to 86400000 ms per day; for example start_day_millis 80000000
	// plus a range of 10000000 carries one day and leaves 3600000.
	int end_mjd = start_mjd + time_range_days(time_range);
	int end_day_millis = start_day_millis + time_range_day_millis(time_range);
	end_mjd += end_day_millis / 86400000;
	end_day_millis %= 86400000;
	Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
	// The sum is divided with long arithmetic before it becomes a double, so each step of the 800
	// columns is a whole number of milliseconds.
	double step = (((limit.mjd - start_mjd) * 86400000L) + (limit.day_millis - start_day_millis)) / 800L;
	long long_t = (start_mjd * 86400000L) + start_day_millis;
	double t = long_t;
	// This starts one step before the start time, so a unit boundary that falls exactly on column
	// 0 is still detected.
	long long_at = (long)(t - step + 0.5);
	double start_t = t;
	// compute date for first_zero
	for (int i = 0; i < num_units; i++) {
	    long timestamp = long_t / scale_units[i] * scale_units[i] ;
	    date_first_zero[i] = time_string_reduced((int)(timestamp / 86400000), (int)(timestamp % 86400000), scale_units_unit_shown[i]);
	}
	for (int x = 0; x < 800; x++) {
	    for (int i = 0; i < num_units; i++) {
		// A tick falls in a column when the remainder modulo the unit wraps around, meaning a
		// boundary was crossed since the previous column.
		if (!blocked[i] && long_t % scale_units[i] < long_at % scale_units[i]) {
		    if (x_pos_n[i] < max_pos) {
			x_pos[i][x_pos_n[i]] = x;
			long value = long_t / scale_units[i] * scale_units_rel[i];
			int module = scale_units_mod[i];
			if (module > 0) {
			    value %= module;
			}
			text[i][x_pos_n[i]] = value + scale_units_abbrev[i];
			if (x_pos_first_zero[i] < 0 && value == 0) {
			    x_pos_first_zero[i] = x;
			    long timestamp = long_t / scale_units[i] * scale_units[i] ;
			    date_first_zero[i] = time_string_reduced((int)(timestamp / 86400000), (int)(timestamp % 86400000), scale_units_unit_shown[i]);
			}
			x_pos_n[i]++;
		    } else {
		    	// A unit with more than 20 boundaries is too dense to label, so it is dropped
		    	// entirely.
		    	blocked[i] = true;
		    } 
		}
	    }
	    long_at = long_t;
	    t = start_t + x * step;
	    long_t = (long)(t + .5);
	}
	// wenige Linien
	for (int idx_unit = 0; idx_unit < num_units; idx_unit++) {
	    if (blocked[idx_unit]) {
		continue;
	    }
	    if (x_pos_n[idx_unit] > 2) {
		int size = x_pos_n[idx_unit];
		for (int idx_pos = 0; idx_pos < size; idx_pos++) {
		    int x = x_pos[idx_unit][idx_pos];
		    m_g.setColor(COLOR_GRID);
		    m_g.drawLine(100 + x, 40, 100 + x, 440);
		    m_g.setColor(Color.black);
		    m_g.drawLine(100 + x, 440, 100 + x, 445);
		    m_g.setFont(FONT);
		    m_g.drawString(text[idx_unit][idx_pos], 100 + x, 460);
		}
		int x_date = x_pos_first_zero[idx_unit];
		// Clamped to 0..700 so the date label stays inside the plot; a unit with no zero tick puts
		// its label at the left edge.
		if (x_date < 0) 
		    x_date = 0;
		if (x_date > 700) 
		    x_date = 700;
		if (x_date < 0) 
		    x_date = 0;
		m_g.setColor(Color.black);
		// The date label is only drawn once a start time has been set.
		if (start_mjd > 0 || start_day_millis > 0) {
		    m_g.setFont(FONT);
		    m_g.drawString(date_first_zero[idx_unit], 100 + x_date, 475);
		}
		return;
	    }
	}
    }
}
