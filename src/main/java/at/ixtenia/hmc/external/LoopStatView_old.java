/*
 * Parses text records (a day number, seconds of day, four measurements and a poll exponent) into a
 * time-sorted LoopData array, and plots the selected measurements over a movable time window in a
 * fixed-layout Swing panel. init builds the off-screen image and the controls, loads data through
 * aquire_data and draws the first image. Every button, the scroll bar and the mouse handlers
 * change the shared window state (start_mjd, start_day_millis, the time_range index and the two
 * zoom indexes), then resync the scroll bar with initScrollBar, rebuild the image with draw_table
 * and call repaint. draw_table also fills m_values_shown with the records in each pixel column,
 * and paint reads it to print the values under the cursor line beside whole-data statistics from
 * calc_statistics. main shows a frame and creates and initialises the panel once the frame is
 * shown.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.tools.utilities.ImageLoader;
import at.ixtenia.tools.utilities.MyChangeListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

public class LoopStatView_old extends JPanel
{
  /**
   * Plot rectangle in panel pixels. Data columns run 0..PLOT_W-1 and are offset by PLOT_X when
   * drawn, and every conversion from time to column divides the window length by PLOT_W.
   */
  static final int PLOT_X = 100;
  static final int PLOT_Y = 40;
  static final int PLOT_W = 800;
  static final int PLOT_H = 400;
  static final int PLOT_END_X = PLOT_X + PLOT_W; // == 900
  static final int PLOT_END_Y = PLOT_Y + PLOT_H; // == 440
  /**
   * Size of the off-screen image and of the frame content area; main adds the frame insets to
   * these when sizing the window.
   */
  static final int CONTENT_W = 1000;
  static final int CONTENT_H = 700;

  /**
   * 86,400,000 fits in an int and is used to normalise day_millis; the long copy is used wherever
   * a day count is multiplied, so that products such as 7000 days times a day cannot overflow int.
   */
  static final int MILLIS_PER_DAY = 24*60*60*1000;
  static final long LONG_MILLIS_PER_DAY = 24*60*60*1000L;

  JScrollBar m_jsbar;
  JLabel m_jlabelTimeRange;
  JLabel m_jlabelTime;
  /**
   * Plus and Minus step the time_range index down (narrower window) or up (wider window); the 24h
   * button jumps to index 14 and is disabled while the index is already there.
   */
  JButton m_jbuttonPlus;
  JButton m_jbutton24h;
  JButton m_jbuttonMinus;
  JButton m_jbuttonLoad;
  /**
   * The time buttons change m_zoomidx_time and the PPM buttons change m_zoomidx_ppm; each Default
   * button is disabled while its index sits at its default.
   */
  JButton m_jbuttonTimeZoomIn;
  JButton m_jbuttonTimeDefault;
  JButton m_jbuttonTimeZoomOut;
  JButton m_jbuttonPPMZoomIn;
  JButton m_jbuttonPPMDefault;
  JButton m_jbuttonPPMZoomOut;
  /**
   * The two toggle buttons act as a pair: each listener selects itself, deselects the other and
   * sets m_mouseMode.
   */
  JToggleButton m_jbuttonModeDrag;
  JToggleButton m_jbuttonModeMark;
  /**
   * These checkboxes decide which fields draw_table passes to draw_data; all four start selected.
   */
  JCheckBox m_jcheckTimeOffset;
  JCheckBox m_jcheckFreqOffset;
  JCheckBox m_jcheckRMSJitter;
  JCheckBox m_jcheckAllanDeviation;

  /**
   * Selects one of the four plotted measurements; the getField methods map it to the record value,
   * the vertical zoom and the colour. Poll interval has no entry here and is only printed as text
   * by paint.
   */
  enum LoopDataField {
    TIME_OFFSET,
    FREQ_OFFSET,
    RMS_JITTER,
    ALLAN_DEVIATION
  }

  /**
   * Chooses what a primary-button press in the plot does; m_mouseMode starts in DRAG_MODE.
   */
  private enum MouseMode {
    NONE,
    DRAG_MODE,
    MARK_MODE
  }

  /**
   * True only while initScrollBar or a drag sets the scroll bar value, so that the adjustment
   * listener returns at once instead of recomputing the start from a value the code has just
   * derived from that start.
   */
  boolean m_overriding_scrollbar = false;

  /**
   * Cursor crosshair state; m_line_x and m_line_y are relative to the plot corner, and paint draws
   * the horizontal line only when m_h_line_shown is set and no drag or mark is active.
   */
  boolean m_line_shown = false;
  boolean m_h_line_shown = false;
  int m_line_x;
  int m_line_y;

  /**
   * draw_table renders into this image and paint copies it to the screen; plot and drawline write
   * pixels into m_image directly, while the other drawing goes through m_g.
   */
  BufferedImage m_image;
  Graphics2D m_g;

  /**
   * One record: a day number, milliseconds within that day, four measurements, and the poll
   * interval in seconds (aquire_data stores 2 raised to the exponent it reads). Instances with
   * zero measurements also serve as time-only probes and window limits.
   */
  class LoopData {
    final int mjd;
    final int day_millis;
    final double time_offset;
    final double freq_offset;
    final double rms_jitter;
    final double allan_deviation;
    final double poll_interval;

    LoopData(int i_mjd, int i_day_millis, double i_time_offset, double i_freq_offset, double i_rms_jitter, double i_allan_deviation, double i_poll_interval) {
      mjd = i_mjd;
      day_millis = i_day_millis;
      time_offset = i_time_offset;
      freq_offset = i_freq_offset;
      rms_jitter = i_rms_jitter;
      allan_deviation = i_allan_deviation;
      poll_interval = i_poll_interval;
    }

    /**
     *
     * @param other
     * @return -1, 0, 1 if this comes before, at equal time, after comparing element
     */
    public int compareTime(LoopData other) {
      // Orders by day first, then by milliseconds within the day; this equals true time order only
      // while day_millis stays within 0..86,399,999, which every caller keeps by normalising with
      // the day length.
      if (mjd < other.mjd) return -1;
      else if (mjd > other.mjd) return 1;
      else {
        if (day_millis < other.day_millis) return -1;
        else if (day_millis > other.day_millis) return 1;
        else return 0;
      }
    }
  }

  /**
   * All loaded records in ascending time order, replaced as a whole by aquire_data. It starts as
   * an empty array so the length checks in the handlers work before any data is loaded.
   */
  LoopData m_data[] = new LoopData[0];

  // statistics

  double m_avg_time_offset;
  /**
   * Whole-data statistics written by calc_statistics and printed by print_statistics; they do not
   * depend on the visible window.
   */
  double m_min_time_offset;
  double m_max_time_offset;

  double m_avg_freq_offset;
  double m_min_freq_offset;
  double m_max_freq_offset;

  double m_avg_rms_jitter;
  double m_min_rms_jitter;
  double m_max_rms_jitter;

  double m_avg_allan_deviation;
  double m_min_allan_deviation;
  double m_max_allan_deviation;

  // values currently shown

  ArrayList<LoopData> m_values_shown[] = createLooopDataArrayListArray();

  /**
   * Creates one list per plot column. draw_data clears and refills the lists with the records that
   * land in each column, and paint reads them to show the values under the cursor line. The array
   * is created raw because Java cannot create generic arrays directly.
   */
  ArrayList<LoopData>[] createLooopDataArrayListArray() {
    ArrayList<LoopData>[] ldala = new ArrayList[PLOT_W];
    for (int i=0; i<PLOT_W; i++) {
      ldala[i] = new ArrayList<LoopData>();
    }
    return ldala;
  }

  /**
   * Zoom indexes go through zoomidx_to_zoom to a factor of pixels per unit of value: the time
   * index starts at 22, giving 2e7 pixels per second, and the ppm index starts at 0, giving 1
   * pixel per ppm. These are also the targets of the Default buttons.
   */
  int m_zoomidx_time = 22;
  double m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);

  int m_zoomidx_ppm = 0;
  double m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);

  /**
   * Produces a 1-2-5 sequence: the factors x2, x2.5, x2 repeat, so every three steps multiply by
   * ten. Example: index 1 gives 2, 2 gives 5, 3 gives 10 and 22 gives 2e7; negative indexes run
   * the inverse cycle, so -1 gives 0.5, -2 gives 0.2 and -3 gives 0.1.
   */
  double zoomidx_to_zoom(int zoomidx) { // zoomidx == 3n: 10^(n)
    double zoom = 1.0;
    if (zoomidx > 0) {
      for (int i=0; i<zoomidx; i++) {
        switch (i%3) {
          case 0:
          case 2:
            zoom *= 2.0;
            break;
          case 1:
            zoom /= 2.0;
            zoom *= 5.0;
            break;
          default:
            throw new RuntimeException();
        }
      }
    } else if (zoomidx < 0) {
      for (int i=0, max=-zoomidx; i<max; i++) {
        switch (i%3) {
          case 0:
          case 2:
            zoom /= 2.0;
            break;
          case 1:
            zoom *= 2.0;
            zoom /= 5.0;
            break;
          default:
            throw new RuntimeException();
        }
      }
    }
    return zoom;
  }

  /**
   * Every lookup here compares the enum against each constant in turn and throws
   * IllegalArgumentException for anything else, including null.
   */
  double getFieldValue(LoopData data, LoopDataField field) {
    if (field == LoopDataField.TIME_OFFSET) return data.time_offset;
    else if (field == LoopDataField.FREQ_OFFSET) return data.freq_offset;
    else if (field == LoopDataField.RMS_JITTER) return data.rms_jitter;
    else if (field == LoopDataField.ALLAN_DEVIATION) return data.allan_deviation;
    else throw new IllegalArgumentException();
  }

  /**
   * Time offset and rms jitter share the time zoom and the left scale; frequency offset and allan
   * deviation share the ppm zoom and the right scale.
   */
  double getFieldZoom(LoopDataField field) {
    if (field == LoopDataField.TIME_OFFSET) return m_zoom_time;
    else if (field == LoopDataField.FREQ_OFFSET) return m_zoom_ppm;
    else if (field == LoopDataField.RMS_JITTER) return m_zoom_time;
    else if (field == LoopDataField.ALLAN_DEVIATION) return m_zoom_ppm;
    else throw new IllegalArgumentException();
  }

  Color getFieldColor(LoopDataField field) {
    if (field == LoopDataField.TIME_OFFSET) return COLOR_TIME;
    else if (field == LoopDataField.FREQ_OFFSET) return COLOR_FREQ;
    else if (field == LoopDataField.RMS_JITTER) return COLOR_JITTER;
    else if (field == LoopDataField.ALLAN_DEVIATION) return COLOR_ALLAN;
    else throw new IllegalArgumentException();
  }

  /**
   * Returns the packed ARGB value that plot blends by its top byte.
   */
  int getFieldRGB(LoopDataField field) {
    if (field == LoopDataField.TIME_OFFSET) return RGB_TIME;
    else if (field == LoopDataField.FREQ_OFFSET) return RGB_FREQ;
    else if (field == LoopDataField.RMS_JITTER) return RGB_JITTER;
    else if (field == LoopDataField.ALLAN_DEVIATION) return RGB_ALLAN;
    else throw new IllegalArgumentException();
  }

  /**
   * A source of text lines for aquire_data; readLine returns null once the input is exhausted.
   */
  abstract class LineReader {
    abstract String readLine();
  }

  /**
   * Writes one pixel into m_image, ignoring anything outside the plot rectangle, and blends the
   * colour over the existing pixel by its alpha byte.
   */
  void plot(int x, int y, int rgb) {
    if (x<PLOT_X || y<PLOT_Y || x>=PLOT_END_X || y>=PLOT_END_Y)
      return;
    // The shift keeps the sign, so alpha values 128..255 come out as -128..-1 and 256 is added
    // back. Example: alpha 0x80 shifts to -128 and becomes 128. An alpha of 0, which includes any
    // colour written without an alpha byte, draws nothing.
    int a = rgb>>24;
    if (a == 0)
      return;
    if (a < 0)
      a += 256;
    if (a == 255) { // no transparency
      m_image.setRGB(x, y, rgb);
    } else { // some transparency
      // Each 8-bit channel becomes (new*a + old*(255-a)) >> 8. Example with a = 0x60 = 96, a new
      // channel of 0x33 = 51 over an old channel of 255: (4896 + 40545) >> 8 = 177.
      int old = m_image.getRGB(x, y);
      int r, g, b;
      r = rgb & 0xff;
      g = (rgb>>8) & 0xff;
      b = (rgb>>16) & 0xff;
      r *= a;
      g *= a;
      b *= a;
      int old_r, old_g, old_b;
      old_r = old & 0xff;
      old_g = (old>>8) & 0xff;
      old_b = (old>>16) & 0xff;
      int q = (255 - a);
      old_r *= q;
      old_g *= q;
      old_b *= q;
      r += old_r;
      g += old_g;
      b += old_b;
      r >>= 8;
      g >>= 8;
      b >>= 8;
      int new_rgb = r + (g<<8) + (b<<16);
      m_image.setRGB(x, y, new_rgb);
    }
  }

  /**
   * Fills the inclusive rectangle x1..x2 by y1..y2 one pixel at a time through plot, so clipping
   * and blending apply; draw_data uses it for 3x3 dots.
   */
  void fl(int x1, int y1, int x2, int y2, int rgb) {
    for (int x=x1; x<=x2; x++) {
      for (int y=y1; y<=y2; y++) {
        plot(x, y, rgb);
      }
    }
  }

  /**
   * Draws an integer line through plot. Vertical, horizontal and 45-degree lines are stepped
   * directly. Other slopes walk the longer axis and advance the shorter one with an error counter.
   * Endpoints are swapped first so each walk runs in increasing order along its main axis.
   */
  void drawline(int x1, int y1, int x2, int y2, int rgb) {
    if (x1 == x2) {
      if (y1 != y2) {
        if (y1>y2) {
          int h;
          h=x1; x1=x2; x2=h;
          h=y1; y1=y2; y2=h;
        }
        for (int y=y1; y<=y2; y++) {
          plot(x1, y, rgb);
        }
      } else {
        plot(x1, y1, rgb);
      }
    } else if (y1 == y2) {
      if (x1>x2) {
        int h;
        h=x1; x1=x2; x2=h;
        h=y1; y1=y2; y2=h;
      }
      for (int x=x1; x<=x2; x++) {
        plot(x, y1, rgb);
      }
    } else if (Math.abs(x2-x1) == Math.abs(y2-y1)) {
      if (x1>x2) {
        int h;
        h=x1; x1=x2; x2=h;
        h=y1; y1=y2; y2=h;
      }
      if (y2>y1) {
        for (int x=x1, y=y1; x<=x2; x++, y++) {
          plot(x, y, rgb);
        }
      } else {
        for (int x=x1, y=y1; x<=x2; x++, y--) {
          plot(x, y, rgb);
        }
      }
    } else {
      // not same step width for x and y
      if (Math.abs(x2-x1) > Math.abs(y2-y1)) {
        if (x1 > x2) {
          int h;
          h=x1; x1=x2; x2=h;
          h=y1; y1=y2; y2=h;
        }
        // Shallow case. Example from (0,0) to (4,2): delta_x 4, delta_y 2. The counter reaches 2,
        // 4, 6, 4, 6; whenever it exceeds 4, y steps and 4 is subtracted. The plotted points are
        // (0,0), (1,0), (2,1), (3,1), (4,2).
        int delta_x = x2-x1;
        int delta_y = Math.abs(y2-y1);
        int a=0;
        int y=y1;
        if (y2>y1) {
          for (int x=x1; x<=x2; x++) {
            a += delta_y;
            if (a>delta_x) {
              y++;
              a -= delta_x;
            }
            plot(x, y, rgb);
          }
        } else {
          for (int x=x1; x<=x2; x++) {
            a += delta_y;
            if (a>delta_x) {
              y--;
              a -= delta_x;
            }
            plot(x, y, rgb);
          }
        }
      } else {
        if (y1 > y2) {
          int h;
          h=x1; x1=x2; x2=h;
          h=y1; y1=y2; y2=h;
        }
        // Steep case mirrors the shallow one with the axes exchanged; the loop visits rows from y1
        // while y is below y2.
        int delta_y = y2-y1;
        int delta_x = Math.abs(x2-x1);
        int a=0;
        int x=x1;
        if (x2>x1) {
          for (int y=y1; y<y2; y++) {
            a += delta_x;
            if (a>delta_y) {
              x++;
              a -= delta_y;
            }
            plot(x, y, rgb);
          }
        } else {
          for (int y=y1; y<y2; y++) {
            a += delta_x;
            if (a>delta_y) {
              x--;
              a -= delta_y;
            }
            plot(x, y, rgb);
          }
        }
      }
    }
  }

  /**
   * Must run once the panel is displayable, because createImage returns null before that; main
   * calls it from componentShown after making the panel the content pane. The layout is null, so
   * every control below is placed by absolute pixel coordinates.
   */
  public void init() {
    m_image = (BufferedImage)createImage(CONTENT_W, CONTENT_H);
    m_g = (Graphics2D)m_image.getGraphics();

    setLayout(null);

    m_jbuttonPlus = new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/lupe_gross.png", true)));
    m_jbuttonPlus.setFont(FONT);
    m_jbuttonPlus.setSize(20, 20);
    m_jbuttonPlus.setLocation(100, 515);
    add(m_jbuttonPlus);

    m_jbutton24h = new JButton();
    // The 24h and Default buttons start disabled because the initial time_range of 14 and the
    // initial zoom indexes already equal their defaults.
    m_jbutton24h.setEnabled(false);
    m_jbutton24h.setFont(FONT);
    m_jbutton24h.setSize(20, 20);
    m_jbutton24h.setLocation(125, 515);
    add(m_jbutton24h);

    m_jbuttonMinus = new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/lupe_klein.png", true)));
    m_jbuttonMinus.setFont(FONT);
    m_jbuttonMinus.setSize(20, 20);
    m_jbuttonMinus.setLocation(150, 515);
    add(m_jbuttonMinus);

    // These labels read time_range and the start fields while they still hold their initial
    // values; aquire_data later replaces the time label text.
    m_jlabelTimeRange = new JLabel(time_range_string(time_range));
    m_jlabelTimeRange.setFont(FONT);
    m_jlabelTimeRange.setSize(100, 20);
    m_jlabelTimeRange.setLocation(200, 515);
    add(m_jlabelTimeRange);

    m_jlabelTime = new JLabel(time_string(start_mjd, start_day_millis));
    m_jlabelTime.setFont(FONT);
    m_jlabelTime.setSize(600, 20);
    m_jlabelTime.setLocation(300, 515);
    add(m_jlabelTime);

    m_jbuttonTimeZoomIn = new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/lupe_gross.png", true)));
    m_jbuttonTimeZoomIn.setSize(20, 20);
    m_jbuttonTimeZoomIn.setLocation(PLOT_X - 70, 5);
    add(m_jbuttonTimeZoomIn);

    m_jbuttonTimeDefault = new JButton();
    m_jbuttonTimeDefault.setEnabled(false);
    m_jbuttonTimeDefault.setSize(20, 20);
    m_jbuttonTimeDefault.setLocation(PLOT_X - 45, 5);
    add(m_jbuttonTimeDefault);

    m_jbuttonTimeZoomOut = new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/lupe_klein.png", true)));
    m_jbuttonTimeZoomOut.setSize(20, 20);
    m_jbuttonTimeZoomOut.setLocation(PLOT_X - 20, 5);
    add(m_jbuttonTimeZoomOut);

    m_jbuttonPPMZoomIn = new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/lupe_gross.png", true)));
    m_jbuttonPPMZoomIn.setSize(20, 20);
    m_jbuttonPPMZoomIn.setLocation(PLOT_END_X, 5);
    add(m_jbuttonPPMZoomIn);

    m_jbuttonPPMDefault = new JButton();
    m_jbuttonPPMDefault.setEnabled(false);
    m_jbuttonPPMDefault.setSize(20, 20);
    m_jbuttonPPMDefault.setLocation(PLOT_END_X + 25, 5);
    add(m_jbuttonPPMDefault);

    m_jbuttonPPMZoomOut = new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/lupe_klein.png", true)));
    m_jbuttonPPMZoomOut.setSize(20, 20);
    m_jbuttonPPMZoomOut.setLocation(PLOT_END_X + 50, 5);
    add(m_jbuttonPPMZoomOut);

    m_jbuttonModeDrag = new JToggleButton("Drag");
    m_jbuttonModeDrag.setFont(FONT);
    m_jbuttonModeDrag.setSize(m_jbuttonModeDrag.getPreferredSize().width, 20);
    m_jbuttonModeDrag.setLocation(CONTENT_W/2 - m_jbuttonModeDrag.getPreferredSize().width - 5, 5);
    m_jbuttonModeDrag.setSelected(true);
    add(m_jbuttonModeDrag);

    m_jbuttonModeMark = new JToggleButton("Mark");
    m_jbuttonModeMark.setFont(FONT);
    m_jbuttonModeMark.setSize(m_jbuttonModeMark.getPreferredSize().width, 20);
    m_jbuttonModeMark.setLocation(CONTENT_W/2 + 5, 5);
    add(m_jbuttonModeMark);

    m_jbuttonLoad = new JButton("Load");
    m_jbuttonLoad.setFont(FONT);
    m_jbuttonLoad.setBackground(COLOR_GRID);
    // slightly reduced height
    m_jbuttonLoad.setSize(m_jbuttonLoad.getPreferredSize().width, 16); // 16 instead of 20
    m_jbuttonLoad.setLocation(m_jbuttonModeMark.getX()+m_jbuttonModeMark.getWidth()+20, m_jbuttonModeMark.getY()+2);
    add(m_jbuttonLoad);

    // The scroll model spans 0..1000 over the whole data span; initScrollBar sets the extent to
    // the window's share of that span and the value to the start's position.
    m_jsbar = new JScrollBar(JScrollBar.HORIZONTAL);
    m_jsbar.setMinimum(0);
    m_jsbar.setMaximum(1000);
    initScrollBar();
    m_jsbar.setSize(PLOT_W, 20);
    m_jsbar.setLocation(PLOT_X, PLOT_END_Y + 45);
    add(m_jsbar);

    m_jcheckTimeOffset = new JCheckBox("time offset");
    m_jcheckTimeOffset.setFont(FONT);
    m_jcheckTimeOffset.setForeground(COLOR_TIME_LEGEND);
    m_jcheckTimeOffset.setBackground(Color.white);
    m_jcheckTimeOffset.setSelected(true);
    m_jcheckTimeOffset.setSize(120, 20);
    m_jcheckTimeOffset.setLocation(PLOT_X, PLOT_END_Y + 190);
    add(m_jcheckTimeOffset);

    m_jcheckFreqOffset = new JCheckBox("frequency offset");
    m_jcheckFreqOffset.setFont(FONT);
    m_jcheckFreqOffset.setForeground(COLOR_FREQ_LEGEND);
    m_jcheckFreqOffset.setBackground(Color.white);
    m_jcheckFreqOffset.setSelected(true);
    m_jcheckFreqOffset.setSize(120, 20);
    m_jcheckFreqOffset.setLocation(PLOT_X, PLOT_END_Y + 190 + 25);
    add(m_jcheckFreqOffset);

    m_jcheckRMSJitter = new JCheckBox("rms jitter");
    m_jcheckRMSJitter.setFont(FONT);
    m_jcheckRMSJitter.setForeground(COLOR_JITTER_LEGEND);
    m_jcheckRMSJitter.setBackground(Color.white);
    m_jcheckRMSJitter.setSelected(true);
    m_jcheckRMSJitter.setSize(120, 20);
    m_jcheckRMSJitter.setLocation(PLOT_X + 120, PLOT_END_Y + 190);
    add(m_jcheckRMSJitter);

    m_jcheckAllanDeviation = new JCheckBox("allan deviation");
    m_jcheckAllanDeviation.setFont(FONT);
    m_jcheckAllanDeviation.setForeground(COLOR_ALLAN_LEGEND);
    m_jcheckAllanDeviation.setBackground(Color.white);
    m_jcheckAllanDeviation.setSelected(true);
    m_jcheckAllanDeviation.setSize(120, 20);
    m_jcheckAllanDeviation.setLocation(PLOT_X + 120, PLOT_END_Y + 190 + 25);
    add(m_jcheckAllanDeviation);

    m_jbuttonPlus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Narrows the window by one step while keeping its centre, moving the start forward by
        // half the shrink. Example: going from 14 to 13 shrinks 86,400,000 ms to 43,200,000 ms, so
        // the start advances 21,600,000 ms (6 h).
        long old_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
        time_range--;
        long new_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
        long diff = old_time_delta - new_time_delta;
        long start_millis = start_mjd*LONG_MILLIS_PER_DAY + start_day_millis;
        start_millis += diff / 2;
        start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
        start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);
        int end_mjd = start_mjd + time_range_days(time_range);
        int end_day_millis = start_day_millis + time_range_day_millis(time_range);
        end_mjd += end_day_millis / MILLIS_PER_DAY;
        end_day_millis = end_day_millis % MILLIS_PER_DAY;
        // try to ensure we have a limit to right in case we
        // already were at the end.
        if (m_data != null && m_data.length > 0) {
          // If the new end lies past the last record, the window is moved back to end exactly on
          // it. The start is then clamped to the first record, which wins when the data span is
          // shorter than the window.
          final int idx = m_data.length - 1;
          if (end_mjd > m_data[idx].mjd ||
              end_mjd == m_data[idx].mjd && end_day_millis > m_data[idx].day_millis) {
            end_mjd = m_data[idx].mjd;
            end_day_millis = m_data[idx].day_millis;
            // calculate start as well
            long end_millis = end_mjd*LONG_MILLIS_PER_DAY + end_day_millis;
            start_millis = end_millis - new_time_delta;
            start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
            start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);
          }
          // also check that we are not left of first data point
          if (start_mjd < m_data[0].mjd ||
              (start_mjd == m_data[0].mjd && start_day_millis < m_data[0].day_millis)) {
            start_mjd = m_data[0].mjd;
            start_day_millis = m_data[0].day_millis;
          }
        }
        // Button states follow the index limits 0 and 25 of the range tables; since the range
        // methods throw outside 0..25, only the disabled state keeps Plus at 0 and Minus at 25
        // from going further.
        m_jbuttonPlus.setEnabled(time_range > 0);
        m_jbutton24h.setEnabled(time_range != 14);
        m_jbuttonMinus.setEnabled(time_range < 25);

        initScrollBar();
        m_jlabelTimeRange.setText(time_range_string(time_range));
        draw_table();
        repaint();
      }
    });

    m_jbutton24h.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Jumps to the one-day range without moving the start.
        time_range = 14;

        m_jbuttonPlus.setEnabled(time_range > 0);
        m_jbutton24h.setEnabled(time_range != 14);
        m_jbuttonMinus.setEnabled(time_range < 25);

        initScrollBar();

        m_jlabelTimeRange.setText(time_range_string(time_range));
        draw_table();
        repaint();
      }
    });

    m_jbuttonMinus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Widens by one step, moving the start back by half the growth so that the centre stays.
        // Only the left edge is clamped, so the window may extend past the last record.
        long old_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
        time_range++;
        long new_time_delta = time_range_days(time_range)*LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
        long diff = new_time_delta - old_time_delta;
        long start_millis = start_mjd*LONG_MILLIS_PER_DAY + start_day_millis;
        start_millis -= diff / 2;
        start_mjd = (int)(start_millis / LONG_MILLIS_PER_DAY);
        start_day_millis = (int)(start_millis % LONG_MILLIS_PER_DAY);
        // check that we are not left of first data point
        if (m_data != null && m_data.length > 0) {
          if (start_mjd < m_data[0].mjd ||
              (start_mjd == m_data[0].mjd && start_day_millis < m_data[0].day_millis)) {
            start_mjd = m_data[0].mjd;
            start_day_millis = m_data[0].day_millis;
          }
        }
        m_jbuttonPlus.setEnabled(time_range > 0);
        m_jbutton24h.setEnabled(time_range != 14);
        m_jbuttonMinus.setEnabled(time_range < 25);

        initScrollBar();

        m_jlabelTimeRange.setText(time_range_string(time_range));
        draw_table();
        repaint();
      }
    });

    m_jbuttonLoad.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
          // Merges another file into m_data. aquire_data resets the start to the first record, so
          // the scroll bar and the image are rebuilt afterwards.
          aquire_data(new FileLineReader("m:/ntpstatistic/loops.20051211"));
          m_jlabelTimeRange.setText(time_range_string(time_range));

          initScrollBar();

          draw_table();
          repaint();
      }
    });

    m_jbuttonTimeZoomIn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The time zoom is limited to indexes -4..30 and the ppm zoom below to -10..20. Each zoom
        // handler recomputes all three button states whether or not the index changed.
        if (m_zoomidx_time < 30) {
          m_zoomidx_time++;
          m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
          draw_table();
          repaint();
        }
        m_jbuttonTimeZoomIn.setEnabled(m_zoomidx_time < 30);
        m_jbuttonTimeDefault.setEnabled(m_zoomidx_time != 22);
        m_jbuttonTimeZoomOut.setEnabled(m_zoomidx_time > -4);
      }
    });

    m_jbuttonTimeDefault.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (m_zoomidx_time != 22) {
          m_zoomidx_time = 22;
          m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
          draw_table();
          repaint();
        }
        m_jbuttonTimeZoomIn.setEnabled(m_zoomidx_time < 30);
        m_jbuttonTimeDefault.setEnabled(m_zoomidx_time != 22);
        m_jbuttonTimeZoomOut.setEnabled(m_zoomidx_time > -4);
      }
    });

    m_jbuttonTimeZoomOut.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (m_zoomidx_time > -4) {
          m_zoomidx_time--;
          m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
          draw_table();
          repaint();
        }
        m_jbuttonTimeZoomIn.setEnabled(m_zoomidx_time < 30);
        m_jbuttonTimeDefault.setEnabled(m_zoomidx_time != 22);
        m_jbuttonTimeZoomOut.setEnabled(m_zoomidx_time > -4);
      }
    });

    m_jbuttonPPMZoomIn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (m_zoomidx_ppm < 20) {
          m_zoomidx_ppm++;
          m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
          draw_table();
          repaint();
        }
        m_jbuttonPPMZoomIn.setEnabled(m_zoomidx_ppm < 20);
        m_jbuttonPPMDefault.setEnabled(m_zoomidx_ppm != 0);
        m_jbuttonPPMZoomOut.setEnabled(m_zoomidx_ppm > -10);
      }
    });

    m_jbuttonPPMDefault.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (m_zoomidx_ppm != 0) {
          m_zoomidx_ppm = 0;
          m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
          draw_table();
          repaint();
        }
        m_jbuttonPPMZoomIn.setEnabled(m_zoomidx_ppm < 20);
        m_jbuttonPPMDefault.setEnabled(m_zoomidx_ppm != 0);
        m_jbuttonPPMZoomOut.setEnabled(m_zoomidx_ppm > -10);
      }
    });

    m_jbuttonPPMZoomOut.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        if (m_zoomidx_ppm > -10) {
          m_zoomidx_ppm--;
          m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
          draw_table();
          repaint();
        }
        m_jbuttonPPMZoomIn.setEnabled(m_zoomidx_ppm < 20);
        m_jbuttonPPMDefault.setEnabled(m_zoomidx_ppm != 0);
        m_jbuttonPPMZoomOut.setEnabled(m_zoomidx_ppm > -10);
      }
    });

    m_jbuttonModeDrag.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Switching mode cancels any drag or mark in progress, so no half-finished gesture carries
        // over into the other mode.
        dragging = false;
        marking = false;
        m_jbuttonModeDrag.setSelected(true);
        m_jbuttonModeMark.setSelected(false);
        m_mouseMode = MouseMode.DRAG_MODE;
      }
    });

    m_jbuttonModeMark.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        dragging = false;
        marking = false;
        m_jbuttonModeDrag.setSelected(false);
        m_jbuttonModeMark.setSelected(true);
        m_mouseMode = MouseMode.MARK_MODE;
      }
    });

    m_jsbar.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent evt) {
        // Turns a scroll position into a window start. It ignores changes made by the code itself,
        // and it ignores data sets of fewer than two records, which have no span to scroll over.
        if (m_overriding_scrollbar) {
          // change was caused by ourselves
          return;
        }
        if (m_data == null || m_data.length <= 1) {
          // nothing to scroll
          return;
        }
        int size = m_data.length;
        int end_mjd = start_mjd + time_range_days(time_range);
        int end_day_millis = start_day_millis + time_range_day_millis(time_range);
        end_mjd += end_day_millis / MILLIS_PER_DAY;
        end_day_millis %= MILLIS_PER_DAY;
        // At the right end the start is computed back from the last record, so the window ends
        // exactly on it, borrowing whole days while the millisecond part is negative.
        if (evt.getValue() + m_jsbar.getModel().getExtent() == 1000) {
          // set start_mjd and start_millis so that end_mjd, end_millis is at end of graph
          final long delta = (end_mjd - start_mjd) * LONG_MILLIS_PER_DAY +
                             (end_day_millis - start_day_millis);
          long max_mjd = m_data[size-1].mjd;
          long max_day_millis = m_data[size-1].day_millis;
          max_day_millis -= delta;
          while (max_day_millis < 0L) {
            max_mjd--;
            max_day_millis += LONG_MILLIS_PER_DAY;
          }
          max_mjd += max_day_millis / LONG_MILLIS_PER_DAY;
          max_day_millis %= LONG_MILLIS_PER_DAY;
          // found the maximum date. let's set it.
          start_mjd = (int)max_mjd;
          start_day_millis = (int)max_day_millis;
        } else {
          // Otherwise the value is a fraction of the data span, rounded to a whole number of
          // window pixels so the plot moves by full columns. Example: a 3-day span at value 500
          // gives 129,600,000 ms; a 1-day window has 108,000 ms per pixel, so the offset is
          // exactly 1200 pixels and stays unchanged.
          long diff =
              (m_data[size-1].mjd - m_data[0].mjd) * LONG_MILLIS_PER_DAY +
              m_data[size-1].day_millis - m_data[0].day_millis;
          long offset = (long)(diff * (evt.getValue()/1000.0));
          // round offset to next pixel
          final LoopData limit = new LoopData(end_mjd, end_day_millis, 0.0, 0.0, 0.0, 0.0, 0.0);

          double step =
              (
                  (limit.mjd - start_mjd) * LONG_MILLIS_PER_DAY +
                      (limit.day_millis - start_day_millis)
              ) / (double)PLOT_W;

          double d_rel = offset / step;
          long rel = (long)(d_rel + 0.5);
          offset = (long)(rel * step + 0.5);
          long new_start_mjd = m_data[0].mjd;
          long new_start_day_millis = m_data[0].day_millis + offset;
          new_start_mjd += new_start_day_millis / LONG_MILLIS_PER_DAY;
          new_start_day_millis %= LONG_MILLIS_PER_DAY;
          new_start_mjd += new_start_day_millis / LONG_MILLIS_PER_DAY;
          new_start_day_millis %= LONG_MILLIS_PER_DAY;
          start_mjd = (int)new_start_mjd;
          start_day_millis = (int)new_start_day_millis;
        }
        final long end_millis = (start_mjd+time_range_days(time_range))*LONG_MILLIS_PER_DAY + start_day_millis + time_range_day_millis(time_range);
        m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_millis));
        draw_table();
        repaint();
      }
    });

    // Each checkbox change rebuilds the image; draw_table reads the checkbox selections directly,
    // so the listener needs no state of its own.
    m_jcheckTimeOffset.addChangeListener(new MyChangeListener(m_jcheckTimeOffset.isSelected()) {
      public void realChange(ChangeEvent evt) {
        draw_table();
        repaint();
      }
    });

    m_jcheckFreqOffset.addChangeListener(new MyChangeListener(m_jcheckFreqOffset.isSelected()) {
      public void realChange(ChangeEvent evt) {
        draw_table();
        repaint();
      }
    });

    m_jcheckRMSJitter.addChangeListener(new MyChangeListener(m_jcheckRMSJitter.isSelected()) {
      public void realChange(ChangeEvent evt) {
        draw_table();
        repaint();
      }
    });

    m_jcheckAllanDeviation.addChangeListener(new MyChangeListener(m_jcheckAllanDeviation.isSelected()) {
      public void realChange(ChangeEvent evt) {
        draw_table();
        repaint();
      }
    });

    // Press, release, move and drag events all go to the handler methods below, which share the
    // dragging, marking and crosshair fields.
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        onMousePressed(evt);
      }
      public void mouseReleased(MouseEvent evt) {
        onMouseReleased(evt);
      }
    });

    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent evt) {
        onMouseMovedOrDragged(evt);
      }
      @Override
      public void mouseDragged(MouseEvent evt) {
        onMouseMovedOrDragged(evt);
      }
    });

    // Each load merges into m_data and resets the start to the first record; the image is drawn
    // after all loads so the first picture shows the merged data.
    aquire_data(new FileLineReader("m:/ntpstatistic/loops.20051209"));
    aquire_data(new FileLineReader("m:/ntpstatistic/loops.20051210"));
    aquire_data(new FileLineReader("m:/ntpstatistic/loops.20051212"));

    draw_table();
    initScrollBar();

    // Runs after the current event so that the crosshair appears at once if the pointer already
    // lies over the panel.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Point p = getMousePosition();
        if (p != null) {
          onMouseMovedOrDragged(p.x, p.y);
        }
      }
    });

  }

  /**
   * Composes the screen from the image, three framed info boxes, the mark overlay, the cursor line
   * with its values, and the whole-data statistics, then draws the child controls on top because
   * the panel paints itself in full.
   */
  public void paint(Graphics g) {
    g.drawImage(m_image, 0, 0, null);
    g.setColor(Color.white);
    g.fillRect(PLOT_X, PLOT_END_Y+100, PLOT_W, 70);
    g.setColor(frame_color);
    g.drawRect(PLOT_X-1, PLOT_END_Y+100-1, PLOT_W+1, 71);
    g.setColor(Color.white);
    g.fillRect(PLOT_X, PLOT_END_Y+180, 245, 70);
    g.setColor(frame_color);
    g.drawRect(PLOT_X-1, PLOT_END_Y+180-1, 245+1, 70+1);
    g.setColor(Color.white);
    g.fillRect(PLOT_X+250, PLOT_END_Y+180, 550, 70);
    g.setColor(frame_color);
    g.drawRect(PLOT_X+250-1, PLOT_END_Y+180-1, 550+1, 70+1);

    if (marking) {
      g.setColor(COLOR_MARK);
      // The shaded overlay covers the marked columns inclusively, while the line stays at the
      // column where the press happened.
      int left = Math.min(m_mark_start, m_mark_end);
      int right = Math.max(m_mark_start, m_mark_end);
      g.fillRect(PLOT_X + left, PLOT_Y, right-left+1, PLOT_H);
      g.setColor(COLOR_MARK_LINE);
      g.drawLine(PLOT_X+m_mark_start, PLOT_Y, PLOT_X+m_mark_start, PLOT_Y+PLOT_H-1);
    }

        // snap the line to the nearest column with values
        int next_line_x = m_line_x;
        // When the cursor column is empty, the search tries distances 0 to 9, checking to the
        // right before the left at each distance, and takes the first non-empty column; if none is
        // found, the original column stays and no values are printed.
        if (!marking && m_values_shown[next_line_x].size() == 0) {
        for (int i=0; i<10; i++) {
          if (m_line_x+i < PLOT_W && m_values_shown[next_line_x + i].size() > 0) {
            next_line_x = m_line_x + i;
            break;
          } else if (m_line_x-i > 0 && m_values_shown[next_line_x - i].size() > 0) {
            next_line_x = m_line_x - i;
            break;
          }
        }
        }
      if (m_line_shown) {
      g.setColor(COLOR_LINE);
      g.drawLine(PLOT_X+next_line_x, PLOT_Y, PLOT_X+next_line_x, PLOT_Y+PLOT_H-1);
      if (!dragging && !marking && m_h_line_shown) {
      g.drawLine(PLOT_X, PLOT_Y+m_line_y, PLOT_END_X-1, PLOT_Y+m_line_y);
      }

      // print values at line_x

      int x = 105;
      // Values box: for a column with one record its values are printed; for several, the average,
      // minimum and maximum of each field. Five blocks are placed 140 pixels apart.
      int y = 555;
      int size;

      size = m_values_shown[next_line_x].size();
      if (size == 1) {
        double value = m_values_shown[next_line_x].get(0).time_offset;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("time offset", x, y);
        g.drawString("value: " + seconds_to_string(value), x, y+15);
      } else if (size > 1) {
        // The i==0 tests seed min and max from the first record, so the zero start values never
        // count.
        double avg=0.0; double min=0.0; double max=0.0;
        for (int i=0; i<size; i++) {
          final double to = m_values_shown[next_line_x].get(i).time_offset;
          if (i==0 || to < min) min = to;
          if (i==0 || to > max) max = to;
          avg += to;
        }
        avg /= (double)size;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("time offset", x, y);
        g.drawString("avg: " + seconds_to_string(avg), x, y+15);
        g.drawString("min: " + seconds_to_string(min), x, y+30);
        g.drawString("max: " + seconds_to_string(max), x, y+45);
      }
      x+=140;
      size = m_values_shown[next_line_x].size();
      if (size == 1) {
        final double value = m_values_shown[next_line_x].get(0).freq_offset;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("frequency offset", x, y);
        g.drawString("value: " + double_to_string(value) + " ppm", x, y+15);
      } else if (size > 1) {
        double avg=0.0; double min=0.0; double max=0.0;
        for (int i=0; i<size; i++) {
          final double to = m_values_shown[next_line_x].get(i).freq_offset;
          if (i==0 || to < min) min = to;
          if (i==0 || to > max) max = to;
          avg += to;
        }
        avg /= (double)size;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("frequency offset", x, y);
        g.drawString("avg: " + double_to_string(avg) + " ppm", x, y+15);
        g.drawString("min: " + double_to_string(min) + " ppm", x, y+30);
        g.drawString("max: " + double_to_string(max) + " ppm", x, y+45);
      }
      x+=140;
      size = m_values_shown[next_line_x].size();
      if (size == 1) {
        final double value = m_values_shown[next_line_x].get(0).rms_jitter;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("rms jitter", x, y);
        g.drawString("value: " + seconds_to_string(value), x, y+15);
      } else if (size > 1) {
        double avg=0.0; double min=0.0; double max=0.0;
        for (int i=0; i<size; i++) {
          final double to = m_values_shown[next_line_x].get(i).rms_jitter;
          if (i==0 || to < min) min = to;
          if (i==0 || to > max) max = to;
          avg += to;
        }
        avg /= (double)size;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("rms jitter", x, y);
        g.drawString("avg: " + seconds_to_string(avg), x, y+15);
        g.drawString("min: " + seconds_to_string(min), x, y+30);
        g.drawString("max: " + seconds_to_string(max), x, y+45);
      }
      x+=140;
      size = m_values_shown[next_line_x].size();
      if (size == 1) {
        final double value = m_values_shown[next_line_x].get(0).allan_deviation;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("allan deviation", x, y);
        g.drawString("value: " + double_to_string(value) + " ppm", x, y+15);
      } else if (size > 1) {
        double avg=0.0; double min=0.0; double max=0.0;
        for (int i=0; i<size; i++) {
          final double to = m_values_shown[next_line_x].get(i).allan_deviation;
          if (i==0 || to < min) min = to;
          if (i==0 || to > max) max = to;
          avg += to;
        }
        avg /= (double)size;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("allan deviation", x, y);
        g.drawString("avg: " + double_to_string(avg) + " ppm", x, y+15);
        g.drawString("min: " + double_to_string(min) + " ppm", x, y+30);
        g.drawString("max: " + double_to_string(max) + " ppm", x, y+45);
      }
      x+=140;
      size = m_values_shown[next_line_x].size();
      if (size == 1) {
        final double value = m_values_shown[next_line_x].get(0).poll_interval;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("poll interval", x, y);
        g.drawString("value: " + seconds_to_string(value), x, y+15);
      } else if (size > 1) {
        double avg=0.0; double min=0.0; double max=0.0;
        for (int i=0; i<size; i++) {
          final double to = m_values_shown[next_line_x].get(i).poll_interval;
          if (i==0 || to < min) min = to;
          if (i==0 || to > max) max = to;
          avg += to;
        }
        avg /= (double)size;
        g.setColor(Color.black);
        g.setFont(FONT);
        g.drawString("poll interval", x, y);
        g.drawString("avg: " + seconds_to_string(avg), x, y+15);
        g.drawString("min: " + seconds_to_string(min), x, y+30);
        g.drawString("max: " + seconds_to_string(max), x, y+45);
      }

      }

    // Whole-data statistics are printed on every paint, whether or not the cursor line is shown.
    print_statistics(g);

    paintComponents(g);
  }

  /**
   * Both update and print route to paint, so every output comes from the same image-plus-overlay
   * composition.
   */
  @Override
  public void update(Graphics g) {
    paint(g);
  }

  @Override
  public void print(Graphics g) {
    paint(g);
  }

  Font FONT = new Font("Lucida Sans Regular", Font.PLAIN, 11);

  /**
   * Plot colours carry partial alpha so that overlapping fields and dense columns blend in plot;
   * the legend variants are opaque versions used for the checkbox text.
   */
  Color COLOR_TIME = new Color(0x33, 0x76, 0x76, 0x60);
  Color COLOR_TIME_LEGEND = new Color(0x33, 0x76, 0x76, 255);
  Color COLOR_FREQ = new Color(0x76, 0x33, 0x76, 0x60);
  Color COLOR_FREQ_LEGEND = new Color(0x76, 0x33, 0x76, 255);
  Color COLOR_JITTER = new Color(0x33, 0x33, 0x76, 0x40);
  Color COLOR_JITTER_LEGEND = new Color(0x33, 0x33, 0x76, 255);
  Color COLOR_ALLAN = new Color(0xee, 0x76, 0x33, 0x80);
  Color COLOR_ALLAN_LEGEND = new Color(0xaa, 0x76, 0x33, 255);

  int RGB_TIME = COLOR_TIME.getRGB();
  int RGB_TIME_LEGEND = COLOR_TIME_LEGEND.getRGB();
  int RGB_FREQ = COLOR_FREQ.getRGB();
  int RGB_FREQ_LEGEND = COLOR_FREQ_LEGEND.getRGB();
  int RGB_JITTER = COLOR_JITTER.getRGB();
  int RGB_JITTER_LEGEND = COLOR_JITTER_LEGEND.getRGB();
  int RGB_ALLAN = COLOR_ALLAN.getRGB();
  int RGB_ALLAN_LEGEND = 0xffee7633;

  /**
   * back_color fills everything outside the plot; frame_color draws borders and scale ticks.
   */
  Color back_color = new Color(0xf4, 0xf4, 0xf4);
  Color frame_color = new Color(0xaa, 0xaa, 0xaa, 0xff);
  /**
   * Cursor and mark colours are translucent and drawn by paint through Graphics over the copied
   * image, so they never touch m_image.
   */
  Color COLOR_LINE = new Color(0xf4, 0x33, 0x33, 0x80);

  Color COLOR_MARK = new Color(0x33, 0x33, 0x33, 0x40);
  Color COLOR_MARK_LINE = new Color(0x00, 0x33, 0xf4, 0x80);

  Color COLOR_GRID = new Color(0xee, 0xee, 0xee, 255);

  /**
   * Start of visible range
   */
  int start_mjd = 0;
  /**
   * The window starts at day start_mjd plus start_day_millis, which every update keeps within
   * 0..86,399,999. time_range indexes the range tables (0..25), and 14 is one day.
   */
  int start_day_millis = 0;
  int time_range = 14;

  /**
   * Codes for time_string_reduced naming the finest unit that the tick labels show, so the date
   * line beneath leaves that part and anything smaller out.
   */
  static final int UNIT_MILLIS = 0;
  static final int UNIT_SECONDS = 1;
  static final int UNIT_MINUTES = 2;
  static final int UNIT_HOURS = 3;
  static final int UNIT_DAYS = 4;
  static final int UNIT_WEEKS = 5;

  /**
   * Rebuilds the whole image from the current state; every change of window, zoom, data or field
   * selection calls this before repaint.
   */
  void draw_table() {

    m_g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    m_g.setColor(back_color);
    m_g.fillRect(0, 0, CONTENT_W, CONTENT_H);

    m_g.setColor(Color.white);
    m_g.fillRect(PLOT_X, PLOT_Y, PLOT_W, PLOT_H);

    m_g.setColor(frame_color);
    m_g.drawRect(PLOT_X-1, PLOT_Y-1, PLOT_W+1, PLOT_H+1);

    // zero line
    m_g.drawLine(PLOT_X, 240, PLOT_END_X-1, 240);

    draw_time_range_scale();
    draw_scale_time();
    draw_scale_ppm();

    // Fields are collected in a fixed order, so later fields draw over earlier ones where they
    // meet.
    LinkedList<LoopDataField> loop_data_fields = new LinkedList<LoopDataField>();
    if (m_jcheckTimeOffset.isSelected()) loop_data_fields.add(LoopDataField.TIME_OFFSET);
    if (m_jcheckFreqOffset.isSelected()) loop_data_fields.add(LoopDataField.FREQ_OFFSET);
    if (m_jcheckRMSJitter.isSelected()) loop_data_fields.add(LoopDataField.RMS_JITTER);
    if (m_jcheckAllanDeviation.isSelected()) loop_data_fields.add(LoopDataField.ALLAN_DEVIATION);

    draw_data(loop_data_fields.toArray(new LoopDataField[loop_data_fields.size()]));

  }

  /**
   * Picks the coarsest grid unit that gives more than two and at most twenty ticks across the
   * window, then draws those ticks, their labels and one date line.
   */
  void draw_time_range_scale() {

    // A unit with more crossings than max_pos is blocked and can no longer be chosen.
    final int max_pos=20;

    final int num_units = scale_units.length;
    final int x_pos[][] = new int[num_units][max_pos];
    final String text[][] = new String[num_units][max_pos];
    final int x_pos_n[] = new int[num_units];

    final String date_first_zero[] = new String[num_units];
    final int x_pos_first_zero[] = new int[num_units];
    for (int i=0; i<num_units; i++) x_pos_first_zero[i]=-1;

    final boolean blocked[] = new boolean[num_units];

    getFirstIndexFromTime(start_mjd, start_day_millis);

    int end_mjd = start_mjd + time_range_days(time_range);
    int end_day_millis = start_day_millis + time_range_day_millis(time_range);
    end_mjd += end_day_millis / MILLIS_PER_DAY;
    end_day_millis = end_day_millis % MILLIS_PER_DAY;
    final LoopData limit = new LoopData(end_mjd, end_day_millis, 0.0, 0.0, 0.0, 0.0, 0.0);

    // Milliseconds per pixel column; example: a one-day window gives 86,400,000 / 800 = 108,000.
    final double step =
        (
            (limit.mjd - start_mjd) * LONG_MILLIS_PER_DAY +
                (limit.day_millis - start_day_millis)
        ) / (double)PLOT_W;
    long long_t = start_mjd * LONG_MILLIS_PER_DAY + start_day_millis;
    double t = long_t;
    // long_at holds the previous column's time. Starting it one step before the window start lets
    // a unit boundary exactly at the start count as a crossing.
    long long_at = (long)(t - step + 0.5);
    final double start_t = t;

    // Default date line per unit: the window start truncated to that unit, used when no label in
    // the window has the value zero.
    for (int i=0; i<num_units; i++) {
      long timestamp = (long_t / scale_units[i]) * scale_units[i];
      date_first_zero[i] = time_string_reduced((int)(timestamp / LONG_MILLIS_PER_DAY), (int)(timestamp % LONG_MILLIS_PER_DAY), scale_units_unit_shown[i]);
    }

    for (int x=0; x<PLOT_W; ) {
      for (int i=0; i<num_units; i++) {
        // A multiple of the unit falls between two columns when the remainder drops. Example for
        // the hour unit: a remainder of 3,599,000 at one column and 59,000 at the next.
        if (!blocked[i] && long_t % scale_units[i] < long_at % scale_units[i]) {
          if (x_pos_n[i] < max_pos) {
            x_pos[i][x_pos_n[i]] = x;
            // The label is the count of whole units since day 0, times the unit's step, wrapped by
            // its modulus. Example for the 30-minute unit: count times 30, mod 60, gives 0 or 30.
            long value = long_t / scale_units[i] * scale_units_rel[i];
            final int mod = scale_units_mod[i];
            if (mod > 0) value %= (long)mod;
            text[i][x_pos_n[i]] = "" + value + scale_units_abbrev[i];
            // The first label with value zero marks a wrap of the next larger unit, so its date
            // replaces the default date line.
            if (x_pos_first_zero[i] < 0 && value == 0) {
              x_pos_first_zero[i] = x;
              final long timestamp = (long_t / scale_units[i]) * scale_units[i];
              date_first_zero[i] = time_string_reduced((int)(timestamp / LONG_MILLIS_PER_DAY), (int)(timestamp % LONG_MILLIS_PER_DAY), scale_units_unit_shown[i]);
            }
            x_pos_n[i]++;
          } else {
            blocked[i] = true;
          }
        }
      }
      long_at = long_t;
      t = start_t + x * step;
      long_t = (long)(t + 0.5);
      x++;
    }

    // Units are tried from the coarsest, and the loop stops after drawing the first unit that
    // never overflowed and has more than two ticks.
    for (int idx_unit=0; idx_unit<num_units; idx_unit++) {
      if (!blocked[idx_unit] && 2 < x_pos_n[idx_unit]) { // unit fits, use it!
        int size = x_pos_n[idx_unit];
        // display text on x axis
        for (int idx_pos=0; idx_pos < size; idx_pos++) {
          final int x = x_pos[idx_unit][idx_pos];
          m_g.setColor(COLOR_GRID);
          m_g.drawLine(PLOT_X + x, PLOT_Y, PLOT_X+x, PLOT_END_Y);
          m_g.setColor(Color.black);
          m_g.drawLine(PLOT_X + x, PLOT_Y+PLOT_H, PLOT_X+x, PLOT_Y+PLOT_H+5);
          m_g.setFont(FONT);
          m_g.drawString(text[idx_unit][idx_pos], PLOT_X + x, PLOT_Y+PLOT_H+20);

        }

        // The date text starts 70 pixels left of the first zero tick, or of column 0 when there is
        // none, and is kept within 0..PLOT_W-140 so it stays under the plot.
        int x_date = x_pos_first_zero[idx_unit];
        if (x_date < 0) x_date = 0;
        x_date -= 70;
        if (x_date > PLOT_W - 140) x_date = PLOT_W - 140;
        if (x_date < 0) x_date = 0;

        // display date below
        m_g.setColor(Color.black);
        m_g.setFont(FONT);
        m_g.drawString(date_first_zero[idx_unit], PLOT_X + x_date, PLOT_Y+PLOT_H+35);
        break;
      }
    }
  }

  /**
   * Plots each selected field across the window and refills m_values_shown. Records are walked
   * from the first one at or after the start, and each maps to column x = (t - start) / window *
   * PLOT_W.
   */
  void draw_data(LoopDataField fields[]) {
    final int num_fields = fields.length;

    if (num_fields == 0) {
      return;
    }

    drawline(PLOT_X, PLOT_Y, 200, 140, 0x000000);
    drawline(PLOT_X, PLOT_Y, 200, 180, 0x0000ff);
    drawline(PLOT_X, PLOT_Y, 200, 100, 0x00ff00);
    drawline(PLOT_X, 140, 200, 0, 0x000000);
    drawline(PLOT_X, 180, 200, 0, 0x0000ff);
    drawline(PLOT_X, 100, 200, 0, 0x00ff00);

    if (m_data == null || m_data.length <= 0) {
      return;
    }

    int index_first = getFirstIndexFromTime(start_mjd, start_day_millis);
    int end_mjd = start_mjd + time_range_days(time_range);
    int end_day_millis = start_day_millis + time_range_day_millis(time_range);
    end_mjd += end_day_millis / MILLIS_PER_DAY;
    end_day_millis = end_day_millis % MILLIS_PER_DAY;
    final LoopData limit = new LoopData(end_mjd, end_day_millis, 0.0, 0.0, 0.0, 0.0, 0.0);

    final long delta =
        (limit.mjd - start_mjd)* LONG_MILLIS_PER_DAY +
            (limit.day_millis - start_day_millis);
    // Nothing is plotted when the start lies after the last record or the window ends at or before
    // the first record.
    if (index_first < 0 || limit.compareTime(m_data[0]) <= 0) {
      return;
    }

    // The clip limits drawing through m_g and is restored in finally; pixels written through plot
    // are bounded by plot's own check.
    final Shape old_clip = m_g.getClip();
    m_g.setClip(PLOT_X, PLOT_Y, PLOT_W, PLOT_H);
    try {

    // Per-field state: n and sum count and add the y values in the current column, ax and ay hold
    // the previous point (ax -1 means none yet), and min and max hold the column's vertical
    // extent.
    int idx = index_first;
    final int n[] = new int[num_fields];
    for (int idx_field=0; idx_field<num_fields; idx_field++) n[idx_field] = 0;
    final long sum[] = new long[num_fields];
    for (int idx_field=0; idx_field<num_fields; idx_field++) sum[idx_field] = 0L;
    final int ax[] = new int[num_fields];
    for (int idx_field=0; idx_field<num_fields; idx_field++) ax[idx_field] = -1;
    final int ay[] = new int[num_fields];
    for (int idx_field=0; idx_field<num_fields; idx_field++) ay[idx_field] = 0;
    final int min[] = new int[num_fields];
    for (int idx_field=0; idx_field<num_fields; idx_field++) min[idx_field] = 0;
    final int max[] = new int[num_fields];
    for (int idx_field=0; idx_field<num_fields; idx_field++) max[idx_field] = 0;

    boolean finished = false;

    // empty list of values shown
    for (int i=0; i<PLOT_W; i++) m_values_shown[i].clear();

    while (!finished && idx<m_data.length) {

      final double dbl_x =
          (double)((m_data[idx].mjd - start_mjd)* LONG_MILLIS_PER_DAY +
              (m_data[idx].day_millis - start_day_millis)) / delta * (double)PLOT_W;

      // The first record at or past the right edge ends the walk after this pass, so the last
      // column's bar is still flushed, but no connecting line is drawn towards that record.
      if (dbl_x >= (double)PLOT_W) {
        finished = true;
      }
      final int x = (int)dbl_x;

      if (x>=0 && x<PLOT_W) m_values_shown[x].add(m_data[idx]);

      for (int idx_field=0; idx_field<num_fields; idx_field++) {
        final LoopDataField field = fields[idx_field];
        final int rgb = getFieldRGB(field);

        // Screen y grows downward, so a larger value gives a smaller y; the value times the
        // field's zoom is rounded to whole pixels.
        final int y = PLOT_Y + 160 - (int)(getFieldZoom(field) * getFieldValue(m_data[idx], field) + 0.5);

        // A change of column flushes the previous column: a vertical bar from its min to its max,
        // plus a 3x3 dot when it held only one record.
        if (x != ax[idx_field]) {

          if (n[idx_field] > 0) {
            drawline(PLOT_X + ax[idx_field], PLOT_Y + min[idx_field], PLOT_X + ax[idx_field], PLOT_Y + max[idx_field], rgb);
            if (n[idx_field] == 1) {
              final int avg = (int)(sum[idx_field] / n[idx_field]);
              final int fl_x = PLOT_X + ax[idx_field] -1;
              final int fl_y = PLOT_Y + avg -1;
              fl(fl_x, fl_y, fl_x+2, fl_y+2, rgb);
            }
          }

          n[idx_field] = 0;
          sum[idx_field] = 0L;

        }

        // Connects the previous point to the current one only when a previous point exists and the
        // walk has moved to the right.
        if (!finished && x > ax[idx_field] && ax[idx_field] >= 0) {
          drawline(PLOT_X + ax[idx_field], PLOT_Y + ay[idx_field], PLOT_X + x, PLOT_Y + y, rgb);
        }

        if (n[idx_field] == 0 || y < min[idx_field]) min[idx_field] = y;
        if (n[idx_field] == 0 || y > max[idx_field]) max[idx_field] = y;

        n[idx_field]++;
        sum[idx_field] += y;

        ax[idx_field] = x;
        ay[idx_field] = y;

      } // end of loop over fields

      idx++;

    } // end of loop over data

    } finally {
      m_g.setClip(old_clip);
    }
  }

  /**
   * Single-field variant that draws through m_g with the field's Color instead of plot, using a
   * baseline of 200; it aggregates columns, flushes bars and dots, and refills m_values_shown by
   * the same rules as the array variant.
   */
  void draw_data(LoopDataField field) {
    if (m_data == null || m_data.length <= 0) {
      return;
    }

    int index_first = getFirstIndexFromTime(start_mjd, start_day_millis);
    int end_mjd = start_mjd + time_range_days(time_range);
    int end_day_millis = start_day_millis + time_range_day_millis(time_range);
    end_mjd += end_day_millis / MILLIS_PER_DAY;
    end_day_millis = end_day_millis % MILLIS_PER_DAY;
    final LoopData limit = new LoopData(end_mjd, end_day_millis, 0.0, 0.0, 0.0, 0.0, 0.0);

    final long delta =
        (limit.mjd - start_mjd)* LONG_MILLIS_PER_DAY +
            (limit.day_millis - start_day_millis);
    if (index_first < 0 || limit.compareTime(m_data[0]) <= 0) {
      return;
    }

    final Shape old_clip = m_g.getClip();
    m_g.setClip(PLOT_X, PLOT_Y, PLOT_W, PLOT_H);
    try {

    int idx = index_first;
    int n=0;
    long sum=0;
    int ax=-1, ay=0;
    int min=0, max=0;

    boolean finished = false;

    // empty list of values shown
    for (int i=0; i<PLOT_W; i++) m_values_shown[i].clear();

    while (!finished && idx<m_data.length) {

      final double dbl_x =
          (double)((m_data[idx].mjd - start_mjd)* LONG_MILLIS_PER_DAY +
              (m_data[idx].day_millis - start_day_millis)) / delta * (double)PLOT_W;

      if (dbl_x >= (double)PLOT_W) {
        finished = true;
      }
      final int x = (int)dbl_x;

      final int y = 200 - (int)(getFieldZoom(field) * getFieldValue(m_data[idx], field) + 0.5);

      if (x != ax) {

        if (n > 0) {
          m_g.setColor(getFieldColor(field));
          m_g.drawLine(PLOT_X + ax, PLOT_Y + min, PLOT_X + ax, PLOT_Y + max);
          if (n == 1) {
            m_g.setColor(getFieldColor(field));
            final int avg = (int)(sum / n);
            m_g.fillRect(PLOT_X + ax -1, PLOT_Y + avg -1, 3, 3);
          }
        }

        n=0;
        sum=0;

      }

      if (x>=0 && x<PLOT_W) m_values_shown[x].add(m_data[idx]);

      if (!finished && x > ax && ax >= 0) {
        m_g.setColor(getFieldColor(field));
        m_g.drawLine(PLOT_X + ax, PLOT_Y + ay, PLOT_X + x, PLOT_Y + y);
      }

      if (n == 0 || y < min) min = y;
      if (n == 0 || y > max) max = y;
      n++;
      sum += y;
      ax = x;
      ay = y;

      idx++;

    } // end of loop over data

    } finally {
      m_g.setClip(old_clip);
    }
  }

  /**
   * Left scale: the tick spacing comes from step_for_zoom, and each label is i/zoom seconds,
   * switched to ms or to the third, smaller unit while the largest label is below 1. Example: zoom
   * 2e7 gives a step of 20 and ticks at 20..180, so the largest label is 9e-6 s and becomes 9 in
   * the third unit, with labels 1..9.
   */
  void draw_scale_time() {

    m_g.setColor(Color.black);

    final int half_height=200;

    int step = step_for_zoom(m_zoom_time);
    double max=0.0;
    String unit="s";
    for (int i=step; i<half_height; i+=step) {
      max = Math.max(max, Math.abs(i/m_zoom_time));
      max = Math.max(max, Math.abs(-i/m_zoom_time));
    }
    double factor = 1.0;
    if (max < 1) {
      max *= 1000.0;
      factor *= 1000.0;
      unit = "ms";
      if (max < 1) {
        max *= 1000.0;
        factor *= 1000.0;
        unit = "Âµs";
      }
    }

    drawStringRightBounded(m_g, "t[" + unit + "]", PLOT_X - 15, PLOT_Y);

    // len is the widest label, counting digits without a minus sign; every label is padded with
    // zeros to that length so the column lines up.
    int len=0;
    for (int i=step; i<half_height; i+=step) {
      double value;
      value = factor * (i / m_zoom_time);
      len=Math.max(len, len_without_minus(double_to_string(value)));
      value = factor * (-i / m_zoom_time);
      len=Math.max(len, len_without_minus(double_to_string(value)));
    }

    // The zero label sits on row PLOT_Y+200 = 240, the same row as the zero line drawn by
    // draw_table.
    drawStringRightBounded(m_g, double_to_string(0.00000, len), PLOT_X - 15, PLOT_Y + half_height + 5);
    for (int i=step; i<half_height; i+=step) {
      int y;
      y = PLOT_Y + half_height - i;
      double value = factor * (i / m_zoom_time);
      drawStringRightBounded(m_g, double_to_string(value, len), PLOT_X - 15, y + 5);
      y = PLOT_Y + half_height + i;
      value = factor * (-i / m_zoom_time);
      drawStringRightBounded(m_g, double_to_string(value, len), PLOT_X - 15, y + 5);
    }

    m_g.setColor(frame_color);
    for (int i=step; i<half_height; i+=step) {
      m_g.drawLine(PLOT_X - 5, PLOT_Y + half_height - i, PLOT_X - 1, PLOT_Y + half_height - i);
      m_g.drawLine(PLOT_X - 5, PLOT_Y + half_height + i, PLOT_X - 1, PLOT_Y + half_height + i);
    }
  }

  /**
   * Right scale built the same way for ppm, without unit switching; labels are left-aligned at
   * PLOT_END_X+15, and negative ones start 5 pixels further left to make room for the minus sign.
   * Example: zoom 1 gives a step of 100, so one tick pair at plus and minus 100.
   */
  void draw_scale_ppm() {

    m_g.setColor(Color.black);

    final int half_height=200;

    m_g.setFont(FONT);
    m_g.drawString("ppm", PLOT_END_X + 15, PLOT_Y);

    int len=0;
    int step = step_for_zoom(m_zoom_ppm);
    for (int i=step; i<half_height; i+=step) {
      double value;
      value = i / m_zoom_ppm;
      len=Math.max(len, len_without_minus(double_to_string(value)));
      value = -i / m_zoom_ppm;
      len=Math.max(len, len_without_minus(double_to_string(value)));
    }

    m_g.setFont(FONT);
    m_g.drawString(double_to_string(0, len), PLOT_END_X + 15, PLOT_Y + half_height + 5);
    for (int i=step; i<half_height; i+=step) {
      int y;
      y = PLOT_Y + half_height - i;
      double value = i / m_zoom_ppm;
      m_g.setFont(FONT);
      m_g.drawString(double_to_string(value, len), PLOT_END_X + 15, y + 5);
      y = PLOT_Y + half_height + i;
      value = -i / m_zoom_ppm;
      m_g.setFont(FONT);
      m_g.drawString(double_to_string(value, len), PLOT_END_X + 10, y + 5);
    }

    m_g.setColor(frame_color);
    for (int i=step; i<half_height; i+=step) {
      m_g.drawLine(PLOT_END_X, PLOT_Y + half_height - i, PLOT_END_X + 4, PLOT_Y + half_height - i);
      m_g.drawLine(PLOT_END_X, PLOT_Y + half_height + i, PLOT_END_X + 4, PLOT_Y + half_height + i);
    }
  }

  /**
   * Holds the three results of calc_avgminmax.
   */
  class avg_min_max {
    double avg;
    double min;
    double max;
  }

  /**
   * Aggregates block idx of num consecutive entries, indexes idx*num to idx*num+num-1; example:
   * idx 2 with num 4 covers entries 8..11. It throws for num 0, since the average divides by num.
   */
  void calc_avgminmax(int idx, int num, double offsets[], avg_min_max result) {
    if (num == 0) throw new RuntimeException("Empty interval in calc_avgminmax!");
    double avg=0.0; double min=0.0; double max=0.0;
    idx *= num;
    for (int i=0; i<num; i++) {
      double val = offsets[idx + i];
      avg += val;
      if (i==0 || val < min) min = val;
      if (i==0 || val > max) max = val;
    }
    avg /= (double)num;
    result.avg = avg;
    result.min = min;
    result.max = max;
  }

  /**
   * Rounds to six decimals, keeps at most seven characters after the point, pads a single decimal
   * with a zero and prefixes '+' to non-negative values. Example: 1.5 becomes "1.50" and then
   * "+1.50".
   */
  String double_to_2_digits_after(double d) {
    String s = Double.toString(Math.round(d * 1000000.0) / 1000000.0);
    int i=0;
    while (s.charAt(i) != '.') i++;
    if (s.length() >= i+8) s = s.substring(0, i+8);
    if (s.charAt(s.length()-2) == '.') s = s + '0';
    if (s.charAt(0) != '-') s = '+' + s;
    return s;
  }

  class DMY {
    int day;
    int month;
    int year;
  }

  /**
   * Adds mjd days to the base date set in the fields below, in UTC, so the result is a calendar
   * date free of any time-zone shift.
   */
  DMY mjd_to_dmy(int mjd) {
    int year = 1858;
    int month = 11;
    int day = 17;
    int hour = 0;
    int minute = 0;
    int second = 0;
    GregorianCalendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );
    cal.setTimeInMillis( 0 ); // So all fields are 0
    cal.set( Calendar.YEAR, 1858 );
    cal.set( Calendar.MONTH, Calendar.NOVEMBER);
    cal.set( Calendar.DAY_OF_MONTH, 17 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.add(Calendar.DATE, mjd);
    DMY dmy = new DMY();
    dmy.day = cal.get(Calendar.DAY_OF_MONTH);
    dmy.month = cal.get(Calendar.MONTH)+1;
    dmy.year = cal.get(Calendar.YEAR);
    return dmy;
  }

  /**
   * Formats as "dd.mm.yyyy, hh:mm:ss.mmm" in UTC; Calendar.add carries milliseconds past one day
   * into the date.
   */
  String time_string(int mjd, int day_millis) {
    int year = 1858;
    int month = 11;
    int day = 17;
    int hour = 0;
    int minute = 0;
    int second = 0;
    GregorianCalendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );
    cal.setTimeInMillis( 0 ); // So all fields are 0
    cal.set( Calendar.YEAR, 1858 );
    cal.set( Calendar.MONTH, Calendar.NOVEMBER);
    cal.set( Calendar.DAY_OF_MONTH, 17 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.add(Calendar.DATE, mjd);
    cal.add(Calendar.MILLISECOND, day_millis);
    int day1   = cal.get(Calendar.DAY_OF_MONTH);
    int month1 = cal.get(Calendar.MONTH)+1;
    int year1  = cal.get(Calendar.YEAR);
    int hour1  = cal.get(Calendar.HOUR_OF_DAY);
    int minute1 = cal.get(Calendar.MINUTE);
    int second1 = cal.get(Calendar.SECOND);
    int millis  = cal.get(Calendar.MILLISECOND);
    String s = two_digits_dec(day1) + "." + two_digits_dec(month1) + "." + year1 + ", " + two_digits_dec(hour1) + ":" + two_digits_dec(minute1) + ":" + two_digits_dec(second1) + "." + three_digits_dec(millis);
    return s;
  }

  /**
   * Same output from one millisecond count since day 0, which is split into days and milliseconds
   * of day first.
   */
  String time_string(long mjd_millis) {
    int mjd = (int)(mjd_millis / MILLIS_PER_DAY);
    int day_millis = (int)(mjd_millis % MILLIS_PER_DAY);
    int year = 1858;
    int month = 11;
    int day = 17;
    int hour = 0;
    int minute = 0;
    int second = 0;
    GregorianCalendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );
    cal.setTimeInMillis( 0 ); // So all fields are 0
    cal.set( Calendar.YEAR, 1858 );
    cal.set( Calendar.MONTH, Calendar.NOVEMBER);
    cal.set( Calendar.DAY_OF_MONTH, 17 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.add(Calendar.DATE, mjd);
    cal.add(Calendar.MILLISECOND, day_millis);
    int day1   = cal.get(Calendar.DAY_OF_MONTH);
    int month1 = cal.get(Calendar.MONTH)+1;
    int year1  = cal.get(Calendar.YEAR);
    int hour1  = cal.get(Calendar.HOUR_OF_DAY);
    int minute1 = cal.get(Calendar.MINUTE);
    int second1 = cal.get(Calendar.SECOND);
    int millis  = cal.get(Calendar.MILLISECOND);
    String s = two_digits_dec(day1) + "." + two_digits_dec(month1) + "." + year1 + ", " + two_digits_dec(hour1) + ":" + two_digits_dec(minute1) + ":" + two_digits_dec(second1) + "." + three_digits_dec(millis);
    return s;
  }

  /**
   * Same calendar computation, but the parts already shown by the tick labels are dropped:
   * UNIT_HOURS prints only the date, UNIT_DAYS month and year, UNIT_WEEKS only the year. Unknown
   * codes throw.
   */
  String time_string_reduced(int mjd, int day_millis, int unit_shown) {
    int year = 1858;
    int month = 11;
    int day = 17;
    int hour = 0;
    int minute = 0;
    int second = 0;
    GregorianCalendar cal = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );
    cal.setTimeInMillis( 0 ); // So all fields are 0
    cal.set( Calendar.YEAR, 1858 );
    cal.set( Calendar.MONTH, Calendar.NOVEMBER);
    cal.set( Calendar.DAY_OF_MONTH, 17 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.add(Calendar.DATE, mjd);
    cal.add(Calendar.MILLISECOND, day_millis);
    int day1   = cal.get(Calendar.DAY_OF_MONTH);
    int month1 = cal.get(Calendar.MONTH)+1;
    int year1  = cal.get(Calendar.YEAR);
    int hour1  = cal.get(Calendar.HOUR_OF_DAY);
    int minute1 = cal.get(Calendar.MINUTE);
    int second1 = cal.get(Calendar.SECOND);
    int millis  = cal.get(Calendar.MILLISECOND);
    String s;
    if (unit_shown == UNIT_MILLIS) {
      s = two_digits_dec(day1) + "." + two_digits_dec(month1) + "." + year1 + ", " + two_digits_dec(hour1) + ":" + two_digits_dec(minute1) + ":" + two_digits_dec(second1);
    } else if (unit_shown == UNIT_SECONDS) {
      s = two_digits_dec(day1) + "." + two_digits_dec(month1) + "." + year1 + ", " + two_digits_dec(hour1) + ":" + two_digits_dec(minute1);
    } else if (unit_shown == UNIT_MINUTES) {
      s = two_digits_dec(day1) + "." + two_digits_dec(month1) + "." + year1 + ", " + two_digits_dec(hour1) + 'h';
    } else if (unit_shown == UNIT_HOURS) {
      s = two_digits_dec(day1) + "." + two_digits_dec(month1) + "." + year1;
    } else if (unit_shown == UNIT_DAYS) {
      s = two_digits_dec(month1) + "/" + year1;
    } else if (unit_shown == UNIT_WEEKS) {
      s = Integer.toString(year1);
    } else {
      throw new IllegalArgumentException();
    }
    return s;
  }

  /**
   * Orders records by compareTime for sorting and binary search; it is declared with the raw
   * Comparator type.
   */
  final Comparator loopDataComparator_byTime = new Comparator<LoopData>() {
    public int compare(final LoopData lhs, final LoopData rhs) {
      return lhs.compareTime(rhs);
    }
  };

  /**
   * Reads every line, checks that the input's timestamps never decrease, merges the result into
   * m_data, resets the window start to the first record, and updates the time label and the
   * statistics. It must run after init has created m_jlabelTime.
   */
  void aquire_data(LineReader lr) {
    // aquire all new data into local list
    ArrayList<LoopData> loopData = new ArrayList<LoopData>();
    LoopData lastRead = null;
    String line;
    while ((line = lr.readLine()) != null) {
      // Fields are the day number, seconds of day, four measurements and a poll exponent. split("
      // ") yields an empty token for each extra space, and parsing that token throws.
      String[] values = line.split(" ");
      int mjd = Integer.parseInt(values[0]);
      // Seconds are rounded to whole seconds before scaling; example: 3600.4 becomes 3600 and then
      // 3,600,000 ms.
      int day_millis = (int)(1000.0 * Math.round(Double.parseDouble(values[1])));
      double time_offset = Double.parseDouble(values[2]);
      double freq_offset = Double.parseDouble(values[3]);
      double rms_jitter = Double.parseDouble(values[4]);
      double allan_deviation = Double.parseDouble(values[5]);
      // The poll value is an exponent of two; example: 6 gives 64 seconds.
      double poll_interval = Math.pow(2.0, Integer.parseInt(values[6]));
      // temporal ordering condition:
      // mjd ascending and day_millis ascending
      if (lastRead != null) {
        // Equal timestamps within one input pass this check; only the overlap branch below rejects
        // duplicates.
        if (mjd < lastRead.mjd || (mjd == lastRead.mjd && day_millis < lastRead.day_millis))
          throw new RuntimeException("Illegal Data");
      }
      loopData.add(new LoopData(mjd, day_millis, time_offset, freq_offset, rms_jitter, allan_deviation, poll_interval));
      lastRead = loopData.get(loopData.size()-1);
    }
    // An empty input leaves m_data and the view unchanged.
    if (loopData.size() == 0) return; // nothing to do
    // merge list if others exist
    if (m_data != null && m_data.length > 0) {
      // check temporal order
      if (loopData.get(0).compareTime(m_data[m_data.length-1]) > 0) {
        // new data starts after old data
        // create new ArrayList
        final ArrayList<LoopData> combined = new ArrayList<LoopData>(m_data.length + loopData.size());
        // New data wholly after the old is appended without sorting.
        final int size = m_data.length;
        for (int i=0; i<size; i++) combined.add(m_data[i]);
        combined.addAll(loopData);
        loopData = combined;
      } else if (loopData.get(loopData.size()-1).compareTime(m_data[0]) < 0) {
        // new data ends before old data
        // create new ArrayList
        final ArrayList<LoopData> combined = new ArrayList<LoopData>(m_data.length + loopData.size());
        // New data wholly before the old is placed in front.
        final int size = m_data.length;
        combined.addAll(loopData);
        for (int i=0; i<size; i++) combined.add(m_data[i]);
        loopData = combined;
      } else {
        // new data overlaps old data
        // create new ArrayList
        // check for merge
        final ArrayList<LoopData> combined = new ArrayList<LoopData>(m_data.length + loopData.size());
        // Overlapping data is concatenated and sorted by time, and any two equal adjacent
        // timestamps throw; m_data keeps its old content then, because it is assigned only after
        // this check.
        int size = m_data.length;
        for (int i=0; i<size; i++) combined.add(m_data[i]);
        combined.addAll(loopData);
        Collections.sort(combined, loopDataComparator_byTime);
        // search for temporal collisions
        size = combined.size();
        LoopData last = combined.get(0);
        for (int i=1; i<size; i++) {
          LoopData current = combined.get(i);
          // checks whether temporal order is strictly ascending
          if (last.compareTime(current) >= 0)
            throw new RuntimeException("Temporal Collision");
          last = current;
        }
        loopData = combined;
      }
    }
    // Publishes the merged array and moves the view to its first record; the end computed for the
    // label may lie past the data.
    m_data = loopData.toArray(new LoopData[loopData.size()]);
    start_mjd = m_data[0].mjd;
    start_day_millis = m_data[0].day_millis;
    int end_mjd = start_mjd + time_range_days(time_range);
    int end_day_millis = start_day_millis + time_range_day_millis(time_range);
    end_mjd += end_day_millis / MILLIS_PER_DAY;
    end_day_millis = end_day_millis % MILLIS_PER_DAY;
    m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
    calc_statistics();
  }

  /**
   * Computes the average, minimum and maximum of each measurement over all records; with no
   * records every value becomes zero.
   */
  void calc_statistics() {
    final int size = m_data.length;
    if (size == 0) {
      m_avg_time_offset = 0.0;
      m_min_time_offset = 0.0;
      m_max_time_offset = 0.0;

      m_avg_freq_offset = 0.0;
      m_min_freq_offset = 0.0;
      m_max_freq_offset = 0.0;

      m_avg_rms_jitter = 0.0;
      m_min_rms_jitter = 0.0;
      m_max_rms_jitter = 0.0;

      m_avg_allan_deviation = 0.0;
      m_min_allan_deviation = 0.0;
      m_max_allan_deviation = 0.0;
    } else {
      double avg_time_offset=0.0; double min_time_offset=0.0; double max_time_offset=0.0;
      double avg_freq_offset=0.0; double min_freq_offset=0.0; double max_freq_offset=0.0;
      double avg_rms_jitter=0.0; double min_rms_jitter=0.0; double max_rms_jitter=0.0;
      double avg_allan_deviation=0.0; double min_allan_deviation=0.0; double max_allan_deviation=0.0;
      for (int i=0; i<size; i++) {
        final double time_offset = m_data[i].time_offset;
        avg_time_offset += time_offset;
        if (i==0 || time_offset < min_time_offset) min_time_offset = time_offset;
        if (i==0 || time_offset > max_time_offset) max_time_offset = time_offset;
        final double freq_offset = m_data[i].freq_offset;
        avg_freq_offset += freq_offset;
        if (i==0 || freq_offset < min_freq_offset) min_freq_offset = freq_offset;
        if (i==0 || freq_offset > max_freq_offset) max_freq_offset = freq_offset;
        final double rms_jitter = m_data[i].rms_jitter;
        avg_rms_jitter += rms_jitter;
        if (i==0 || rms_jitter < min_rms_jitter) min_rms_jitter = rms_jitter;
        if (i==0 || rms_jitter > max_rms_jitter) max_rms_jitter = rms_jitter;
        final double allan_deviation = m_data[i].allan_deviation;
        avg_allan_deviation += allan_deviation;
        if (i==0 || allan_deviation < min_allan_deviation) min_allan_deviation = allan_deviation;
        if (i==0 || allan_deviation > max_allan_deviation) max_allan_deviation = allan_deviation;
      }
      avg_time_offset /= (double)size;
      avg_freq_offset /= (double)size;
      avg_rms_jitter /= (double)size;
      avg_allan_deviation /= (double)size;

      m_avg_time_offset = avg_time_offset;
      m_min_time_offset = min_time_offset;
      m_max_time_offset = max_time_offset;

      m_avg_freq_offset = avg_freq_offset;
      m_min_freq_offset = min_freq_offset;
      m_max_freq_offset = max_freq_offset;

      m_avg_rms_jitter = avg_rms_jitter;
      m_min_rms_jitter = min_rms_jitter;
      m_max_rms_jitter = max_rms_jitter;

      m_avg_allan_deviation = avg_allan_deviation;
      m_min_allan_deviation = min_allan_deviation;
      m_max_allan_deviation = max_allan_deviation;
    }
  }

  /**
   * 
   * @param mjd
   * @param day_millis
   * @return -1 if time point is beyond the last element or no data exists, otherwise index of
   *   the first element with time >= desired time
   */
  int getFirstIndexFromTime(int mjd, int day_millis) {
    // The binary search relies on m_data being sorted by time, which aquire_data keeps. Example
    // with times 10, 20, 30: probe 15 yields -2, so index 1; probe 35 yields -4, index 3 equals
    // the length, and -1 is returned.
    if (m_data == null || m_data.length == 0) return -1;
    LoopData probe = new LoopData(mjd, day_millis, 0.0, 0.0, 0.0, 0.0, 0.0);
    int result = Arrays.binarySearch(m_data, probe, loopDataComparator_byTime);
    if (result >= 0) {
      // exact match, return
      return result;
    }
    int index = -result - 1;
    if (index == m_data.length) {
      // time beyond end of data, return.
      return -1;
    }
    // insertion point: first element after the desired time
    return index;
  }

  /**
   * The three range tables share the index 0..25: the window length is days times a day plus the
   * millisecond part, and time_range_string gives its label. Example: index 13 is 0 days plus
   * 43,200,000 ms; index 16 is 7 days plus 0 ms. Any other index throws.
   */
  int time_range_days(int range) {
    switch (range) {
      case 0: return 0; // 1 sec
      case 1: return 0; // 2 sec
      case 2: return 0; // 5 sec
      case 3: return 0; // 10 sec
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
      case 14: return 1; // 1 day; Default
      case 15: return 2; // 2 days
      case 16: return 7; // 7 days (1 week)
      case 17: return 14; // 14 days (2 weeks)
      case 18: return 35; // 35 days (5 weeks)
      case 19: return 70; // 70 days (10 weeks)
      case 20: return 140;
      case 21: return 350; // 50 weeks
      case 22: return 700; // 100 weeks
      case 23: return 1400;
      case 24: return 3500;
      case 25: return 7000;
      default: throw new RuntimeException();
    }
  }

  int time_range_day_millis(int range) {
    switch (range) {
      case 0: return 1000; // 1 sec
      case 1: return 2000; // 2 sec
      case 2: return 5000; // 5 sec
      case 3: return 10000; // 10 sec
      case 4: return 30000; // 30 seconds
      case 5: return 60000; // 1 minute
      case 6: return 120000;
      case 7: return 300000;
      case 8: return 600000;
      case 9: return 1800000;
      case 10: return 3600000;
      case 11: return 7200000;
      case 12: return 21600000; // 6 hours
      case 13: return 43200000; // 12 hours
      case 14: return 0; // 1 day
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
    switch (range) {
      case 0: return "1 second"; // 1 sec
      case 1: return "2 seconds"; // 2 sec
      case 2: return "5 seconds"; // 5 sec
      case 3: return "10 seconds"; // 10 sec
      case 4: return "30 seconds";
      case 5: return "60 seconds";
      case 6: return "2 minutes";
      case 7: return "5 minutes"; // 5 minutes
      case 8: return "10 minutes";
      case 9: return "30 minutes";
      case 10: return "60 minutes";
      case 11: return "2 hours";
      case 12: return "6 hours";
      case 13: return "12 hours";
      case 14: return "24 hours"; // 1 day; Default
      case 15: return "2 days";
      case 16: return "7 days";
      case 17: return "2 weeks";
      case 18: return "5 weeks";
      case 19: return "10 weeks";
      case 20: return "20 weeks";
      case 21: return "50 weeks";
      case 22: return "100 weeks";
      case 23: return "200 weeks";
      case 24: return "500 weeks";
      case 25: return "1000 weeks";
      default: throw new RuntimeException();
    }
  }

  /**
   * Opens the file when constructed and wraps any failure in a RuntimeException; readLine closes
   * the reader and returns null once ready() reports no buffered input.
   */
  class FileLineReader extends LineReader {
    final BufferedReader br;
    FileLineReader(String f_name) {
      try {
        br = new BufferedReader(new FileReader(f_name));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    String readLine() {
      try {
        if (br.ready()) {
          return br.readLine();
        } else {
          br.close();
          return null;
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Zero-pads to two digits, so 7 becomes "07"; values outside 0..99 throw.
   */
  public static String two_digits_dec(long i) {
    if (i < 0 || i > 99) {
      throw new IllegalArgumentException("not a 2 decimal digit displayable value: " + i);
    }
    return "" + (i<10? "0" : "") + i;
  }

  /**
   * Zero-pads to three digits, so 7 becomes "007" and 42 becomes "042"; values outside 0..999
   * throw.
   */
  public static String three_digits_dec(long i) {
    if (i < 0 || i > 999) {
      throw new IllegalArgumentException("not a 3 decimal digit displayable value: " + i);
    }
    return "" + (i<100? "0" : "") + (i<10? "0" : "") + i;
  }

  /**
   * Sets the extent to window length / data span * 1000 and the value to (start - first record) /
   * span * 1000, clamped to 0..1000-extent. Example: a 3-day span with a 1-day window gives extent
   * 333; a start one day after the first record gives value 333, with 667 as the maximum.
   */
  private void initScrollBar() {
    if (m_data == null || m_data.length <= 1) {
      m_jsbar.getModel().setExtent(1000);
      return;
    }
    final int size = m_data.length;
    final long diff =
        (m_data[size-1].mjd - m_data[0].mjd) * LONG_MILLIS_PER_DAY +
            m_data[size-1].day_millis - m_data[0].day_millis;
    final long delta = time_range_days(time_range)* LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);
    int extent = (int)((((double)delta)/diff * 1000.0) + 0.5);
    extent = Math.min(extent, 1000);
    final int max_value = 1000 - extent;
    long offset =
        ((long)start_mjd - (long)m_data[0].mjd) * LONG_MILLIS_PER_DAY + start_day_millis - m_data[0].day_millis;
    int value = (int)(offset/(double)diff * 1000.0 + 0.5);
    if (value > max_value) value = max_value;
    if (value < 0) value = 0;
    try {
      // The guard is cleared in finally, so a failing model call cannot leave the scroll listener
      // switched off.
      m_overriding_scrollbar = true;
      m_jsbar.getModel().setExtent(extent);
      m_jsbar.setValue(value);
    } finally {
      m_overriding_scrollbar = false;
    }
  }

  /**
   * Drag state keeps the last pointer position; mark state keeps the press column and the current
   * end column, both relative to the plot.
   */
  private MouseMode m_mouseMode = MouseMode.DRAG_MODE;

  private boolean dragging = false;
  private int drag_ax;
  private int drag_ay;

  private boolean marking = false;
  private int m_mark_start;
  private int m_mark_end;

  /**
   * A drag starts only with the primary button inside the plot; it hides the crosshair and shows
   * the move cursor. In mark mode a press inside the plot starts a mark one column wide.
   */
  private void onMousePressed(MouseEvent evt) {
    if (m_mouseMode == MouseMode.DRAG_MODE && evt.getButton() == MouseEvent.BUTTON1 && evt.getX() >= PLOT_X && evt.getY() >= PLOT_Y && evt.getX() < PLOT_END_X && evt.getY() < PLOT_END_Y) {
      dragging = true;
      drag_ax = evt.getX();
      drag_ay = evt.getY();
      m_line_shown = false;
      repaint();
      setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }
    if (m_mouseMode == MouseMode.MARK_MODE && evt.getButton() == MouseEvent.BUTTON1) {
      int x = evt.getX() - PLOT_X;
      int y = evt.getY() - PLOT_Y;
      if (x >= 0 && x < PLOT_W && y >= 0 && y < PLOT_H) {
        marking = true;
        m_mark_start = x;
        m_mark_end = x;
      }
    }
  }

  /**
   * Ending a drag inside the plot places the crosshair at the release point; the cursor is
   * restored wherever the release happens.
   */
  private void onMouseReleased(MouseEvent evt) {
    if (m_mouseMode == MouseMode.DRAG_MODE && evt.getButton() == MouseEvent.BUTTON1 && dragging) {
      dragging = false;
      int x = evt.getX() - PLOT_X;
      int y = evt.getY() - PLOT_Y;
      if (x >= 0 && x < PLOT_W && y >= 0 && y < PLOT_H) {
        m_line_x = x; m_line_y = y;
        m_line_shown = true;
        m_h_line_shown = true;
        repaint();
      }
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // On a mark release, the end is clamped to column 0 or PLOT_W-1 when the pointer is left or
    // right of the plot; a release above or below the plot only cancels the mark without changing
    // the window.
    if (m_mouseMode == MouseMode.MARK_MODE && evt.getButton() == MouseEvent.BUTTON1 && marking) {
      int x = evt.getX() - PLOT_X;
      int y = evt.getY() - PLOT_Y;
      m_line_shown = false;
      if (x >= 0 && x < PLOT_W && y >= 0 && y < PLOT_H) {
        m_mark_end = x;
        int left = Math.min(m_mark_start, m_mark_end);
        int right = Math.max(m_mark_start, m_mark_end);
        time_fit_marking(left, right);
        m_line_shown = true;
        m_h_line_shown = true;
      } else if (x >= PLOT_W && y >= 0 && y < PLOT_H) {
        m_mark_end = PLOT_W-1;
        int left = Math.min(m_mark_start, m_mark_end);
        int right = Math.max(m_mark_start, m_mark_end);
        time_fit_marking(left, right);
      } else if (x < 0 && y >= 0 && y < PLOT_H) {
        m_mark_end = 0;
        int left = Math.min(m_mark_start, m_mark_end);
        int right = Math.max(m_mark_start, m_mark_end);
        time_fit_marking(left, right);
      }
      marking = false;
      repaint();
    }
  }

  private void onMouseMovedOrDragged(MouseEvent evt) {
    onMouseMovedOrDragged(evt.getX(), evt.getY());
  }

  /**
   * Shared by motion events and the deferred call in init, which passes a plain position.
   */
  private void onMouseMovedOrDragged(int mouse_x, int mouse_y) {
    if (m_mouseMode == MouseMode.DRAG_MODE && dragging) {
      // handle dragging event, adjust scroll bar accordingly ...
      int pixels;
      // m_data is never null here, since it starts as an empty array and aquire_data only ever
      // assigns arrays.
      if (m_data.length < 2) {
        return;
      }

      int x;

      int size = m_data.length;
      long diff =
          (m_data[size-1].mjd - m_data[0].mjd) * LONG_MILLIS_PER_DAY +
              m_data[size-1].day_millis - m_data[0].day_millis;

      x = mouse_x;
      // pixels is positive when the pointer moves left, which moves the window later in time so
      // the data follows the pointer. Example: in a one-day window a move of 8 pixels left shifts
      // the start 8 * 86,400,000 / 800 = 864,000 ms later.
      pixels = drag_ax - x;

      int end_mjd = start_mjd + time_range_days(time_range);
      int end_day_millis = start_day_millis + time_range_day_millis(time_range);
      end_mjd += end_day_millis / MILLIS_PER_DAY;
      end_day_millis %= MILLIS_PER_DAY;
      final LoopData limit = new LoopData(end_mjd, end_day_millis, 0.0, 0.0, 0.0, 0.0, 0.0);

      final long delta =
          (limit.mjd - start_mjd)* LONG_MILLIS_PER_DAY +
              (limit.day_millis - start_day_millis);

      int value = m_jsbar.getValue();
      int extent = m_jsbar.getModel().getExtent();

      double dbl_time_diff_millis = pixels * delta / (double)PLOT_W;
      // The scroll value moves by the same share of the whole data span and is clamped to
      // 0..1000-extent; example: 864,000 ms on a 3-day span adds 3.
      value += (int)(dbl_time_diff_millis/diff * 1000.0);

      if (value < 0) value = 0;
      if (value > 1000-extent) value = 1000-extent;

      long time_diff_days = 0;
      long time_diff_millis = (long)(dbl_time_diff_millis + 0.5);

      long new_start_mjd = start_mjd;
      long new_start_day_millis;

      new_start_day_millis = start_day_millis + time_diff_millis;

      while (new_start_day_millis < 0L) {
        new_start_mjd--;
        new_start_day_millis += LONG_MILLIS_PER_DAY;
      }

      new_start_mjd += new_start_day_millis / LONG_MILLIS_PER_DAY;
      new_start_day_millis %= LONG_MILLIS_PER_DAY;

      // fix to not go beyond data end
      long max_mjd = m_data[size-1].mjd;
      // The latest allowed start is the last record minus the window length, borrowing whole days
      // while the millisecond part is negative.
      long max_day_millis = m_data[size-1].day_millis;
      max_day_millis -= delta;
      while (max_day_millis < 0L) {
        max_mjd--;
        max_day_millis += LONG_MILLIS_PER_DAY;
      }
      max_mjd += max_day_millis / LONG_MILLIS_PER_DAY;
      max_day_millis %= LONG_MILLIS_PER_DAY;
      // we found it. let's fix it.
      if (new_start_mjd > max_mjd ||
          (new_start_mjd == max_mjd && new_start_day_millis > max_day_millis)) {
        new_start_mjd = max_mjd;
        new_start_day_millis = max_day_millis;
      }
      // also check that we are not left of first data point
      if (new_start_mjd < m_data[0].mjd ||
          (new_start_mjd == m_data[0].mjd && new_start_day_millis < m_data[0].day_millis)) {
        new_start_mjd = m_data[0].mjd;
        new_start_day_millis = m_data[0].day_millis;
      }

      // The guard keeps the scroll listener from recomputing the start from the value set here.
      try {
        m_overriding_scrollbar = true;
        start_mjd = (int)new_start_mjd;
        start_day_millis = (int)new_start_day_millis;
        m_jsbar.setValue(value);
        // drag_ax is moved to the current pointer, so each event applies only the movement since
        // the previous one.
        drag_ax = x;
        m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string((start_mjd+time_range_days(time_range))*LONG_MILLIS_PER_DAY + start_day_millis + time_range_day_millis(time_range)));
        draw_table();
        repaint();
      } finally {
        m_overriding_scrollbar = false;
      }

    }

    // While marking, the end follows the pointer, clamped to the edge columns when the pointer is
    // beside the plot.
    if (m_mouseMode == MouseMode.MARK_MODE && marking) {
      int x = mouse_x - PLOT_X;
      int y = mouse_y - PLOT_Y;
      if (x >= 0 && x < PLOT_W && y >= 0 && y < PLOT_H) {
        if (marking) {
          m_mark_end = x;
          repaint();
        }
      } else if (x >= PLOT_W && y >= 0 && y < PLOT_H) {
        if (marking) {
          m_mark_end = PLOT_W-1;
          repaint();
        }
      } else if (x < 0 && y >= 0 && y < PLOT_H) {
        if (marking) {
          m_mark_end = 0;
          repaint();
        }
      }
    }

    // Outside a drag the crosshair follows the pointer; during a mark it pins to the edge column
    // beside the plot, otherwise leaving the plot hides it.
    if (!dragging) {

      int x = mouse_x - PLOT_X;
      int y = mouse_y - PLOT_Y;
      if (x >= 0 && x < PLOT_W && y >= 0 && y < PLOT_H) {
        m_line_x = x; m_line_y = y;
        m_line_shown = true;
        if (!marking) m_h_line_shown = true;
        repaint();
      } else if (marking) {
        if (x >= PLOT_W && y >= 0 && y < PLOT_H) {
          m_line_x = PLOT_W-1;
          m_line_shown = true;
          m_h_line_shown = false;
          repaint();
        } else if (x < 0 && y >= 0 && y < PLOT_H) {
          m_line_x = 0;
          m_line_shown = true;
          m_h_line_shown = false;
          repaint();
        }
      } else {
        // if line shown, hide line.
        if (m_line_shown) {
          m_line_shown = false;
          repaint();
        }
      }

    } else {

      // dragging is active, don't show line...

      if (m_line_shown) {
        repaint();
      }
      m_line_shown = false;

    }

  }

  /**
   * Converts the marked columns to timestamps, picks the smallest range strictly longer than the
   * marked span and centres the span in it. Example: a one-day window marked from column 100 to
   * 300 spans 3 h to 9 h, 6 h in all; index 12 is exactly 6 h and not longer, so 12 h is chosen
   * and the start moves 3 h before 3 h, back to the old start.
   */
  void time_fit_marking(int left, int right) {

    // calc times
    int end_mjd = start_mjd + time_range_days(time_range);
    int end_day_millis = start_day_millis + time_range_day_millis(time_range);
    end_mjd += end_day_millis / MILLIS_PER_DAY;
    end_day_millis = end_day_millis % MILLIS_PER_DAY;
    final long ts_start = start_mjd*LONG_MILLIS_PER_DAY + start_day_millis;
    final long ts_end = end_mjd*LONG_MILLIS_PER_DAY + end_day_millis;
    final LoopData limit = new LoopData(end_mjd, end_day_millis, 0.0, 0.0, 0.0, 0.0, 0.0);
    long delta =
        (limit.mjd - start_mjd) * LONG_MILLIS_PER_DAY +
            (limit.day_millis - start_day_millis);
    long ts_left = ts_start + (long)((double)delta * left / PLOT_W + 0.5);
    long ts_right = ts_start + (long)((double)delta * right / PLOT_W + 0.5);

    // now find next time range which is larger than ts_left to ts_right

    long diff = ts_right - ts_left;

    // Stays -1 only when the span is at least the longest range, which throws below.
    int new_time_range = -1;

    for (int i=0; i<=25; i++) {
      long range_size = time_range_days(i) * LONG_MILLIS_PER_DAY + time_range_day_millis(i);
      if (range_size > diff) {
        new_time_range = i;
        break;
      }
    }

    if (new_time_range == -1) {
      throw new RuntimeException();
    }

    time_range = new_time_range;

    // adjust start so the marked interval is centered

    delta = time_range_days(time_range) * LONG_MILLIS_PER_DAY + time_range_day_millis(time_range);

    // Half of the extra length is placed before the marked span.
    long new_start_ts = ts_left - (delta - diff) / 2;

    start_mjd = (int)(new_start_ts / LONG_MILLIS_PER_DAY);
    start_day_millis = (int)(new_start_ts % LONG_MILLIS_PER_DAY);

    // adjust all buttons and then draw table

    m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(new_start_ts + delta));
    // The Plus and Minus states follow the new index.
    m_jbuttonPlus.setEnabled(time_range > 0);
    m_jbuttonMinus.setEnabled(time_range < 25);

    initScrollBar();

    m_jlabelTimeRange.setText(time_range_string(time_range));
    draw_table();
    repaint();
  }

  /**
   * Length of a number string ignoring a leading minus sign; a single-character string counts as
   * 0. Example: "-1.5" gives 3.
   */
  int len_without_minus(String s) {
    if (s.length()==1) return 0;
    final int len=s.length();
    if (s.charAt(0) == '-') {
      return len-1;
    } else {
      return len;
    }
  }

  /**
   * Appends zeros until the length without the minus sign reaches len; example: "1.5" with len 4
   * becomes "1.50".
   */
  String double_to_string(double d, int len) {
    String s=double_to_string(d);
    int s_len = len_without_minus(s);
    if (s_len >= len) return s;
    StringBuilder sb = new StringBuilder(s);
    for (int i=s_len; i<len; i++) sb.append('0');
    return sb.toString();
  }

  /**
   * Values below 1 are multiplied by 1000 and shown in ms, and again by 1000 into the third unit
   * if still below 1. Example: 0.0025 becomes "2.5 ms".
   */
  String seconds_to_string(double sec) {
    String unit = "s";
    if (sec < 1.0) {
      // ms or even smaller
      sec *= 1000.0;
      unit = "ms";
      if (sec < 1.0) {
        sec *= 1000.0;
        unit = "Âµs";
      }
    }
    return double_to_string(sec) + ' ' + unit;
  }

  /**
   * Keeps three digits after the leading zeros of the fraction, then drops trailing zeros unless
   * the fraction is all zeros. Example: 0.0123 gives 4 digits and "0.0123"; 1.5 gives "1.5"; 2.0
   * gives "2.000". Zero and magnitudes below 1e-10 return "0.0".
   */
  String double_to_string(double d) {
    StringBuilder sb = new StringBuilder();
    int sign = d < 0 ? -1 : 1;
    d*=sign;
    double d_digits = -Math.log10(d);
    int digits = (int)d_digits;
    if (d_digits > 10.0) {
      // too small, display 0
      return "0.0";
    }
    if (digits < 0) digits=0;
    digits += 3;
    long converted = (long)(d * Math.pow(10.0,digits) + 0.5);
    long part = 1;
    for (int i=0; i<digits; i++) part *= 10;
    if (sign == -1) sb.append('-');
    sb.append(Long.toString(converted/part));
    sb.append('.');
    long mod = converted % part;
    while (mod > 0 && mod % 10 == 0) { mod /= 10; part /= 10; }
    mod += part;
    String s_mod = Long.toString(mod);
    if (s_mod.length() > 1) sb.append(s_mod.substring(1));
    return sb.toString();
  }

  /**
   * Normalises the zoom into a tick spacing of roughly 15..100 pixels by powers of ten, doubling
   * once more if it fell below 15. Example: 2e7 becomes 20; 1 becomes 100; 1200 becomes 12 and
   * then 24.
   */
  int step_for_zoom(double zoom) {
    double step = zoom;
    while (step < 20) step *= 10.0;
    while (step > 100) step /= 10.0;
    while (step < 15) step *= 2.0;
    return (int)(step + 0.5);
  }

  /**
   * Right-aligns the text so it ends at x, measuring it with the font currently set on g.
   */
  void drawStringRightBounded(Graphics g, String s, int x, int y) {
    Rectangle2D rect = g.getFont().getStringBounds(s, ((Graphics2D)g).getFontRenderContext());
    int w = (int)Math.ceil(rect.getWidth());

    g.setFont(FONT);
    g.drawString(s, x - w, y);
  }

  /**
   * Whole-data statistics box at fixed positions, four blocks 140 pixels apart, using the same
   * formatting as the cursor values.
   */
  void print_statistics(Graphics g) {
    int x = 360;
    int y = 635;
    g.setColor(Color.black);
    g.setFont(FONT);
    g.drawString("time offset", x, y);
    g.drawString("avg: " + seconds_to_string(m_avg_time_offset), x, y + 15);
    g.drawString("min: " + seconds_to_string(m_min_time_offset), x, y + 30);
    g.drawString("max: " + seconds_to_string(m_max_time_offset), x, y + 45);
    x+=140;
    g.setColor(Color.black);
    g.setFont(FONT);
    g.drawString("frequency offset", x, y);
    g.drawString("avg: " + double_to_string(m_avg_freq_offset) + " ppm", x, y + 15);
    g.drawString("min: " + double_to_string(m_min_freq_offset) + " ppm", x, y + 30);
    g.drawString("max: " + double_to_string(m_max_freq_offset) + " ppm", x, y + 45);
    x+=140;
    g.setColor(Color.black);
    g.setFont(FONT);
    g.drawString("rms jitter", x, y);
    g.drawString("avg: " + seconds_to_string(m_avg_rms_jitter), x, y + 15);
    g.drawString("min: " + seconds_to_string(m_min_rms_jitter), x, y + 30);
    g.drawString("max: " + seconds_to_string(m_max_rms_jitter), x, y + 45);
    x+=140;
    g.setColor(Color.black);
    g.setFont(FONT);
    g.drawString("allan deviation", x, y);
    g.drawString("avg: " + double_to_string(m_avg_allan_deviation) + " ppm", x, y + 15);
    g.drawString("min: " + double_to_string(m_min_allan_deviation) + " ppm", x, y + 30);
    g.drawString("max: " + double_to_string(m_max_allan_deviation) + " ppm", x, y + 45);
  }

  /**
   * The panel is created and initialised in componentShown, once the frame is shown and its insets
   * are known, so the window can be centred and sized to the content plus its borders.
   */
  public static void main(String argv[]) {
    final JFrame jframe = new JFrame();
    jframe.addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent evt) {
        Insets insets = jframe.getInsets();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        jframe.setLocation(
            (screenSize.width - (CONTENT_W + insets.left + insets.right)) / 2,
            (screenSize.height - (CONTENT_H + insets.top + insets.bottom)) / 2
        );
        jframe.setSize(CONTENT_W + insets.left + insets.right, CONTENT_H + insets.top + insets.bottom);
        LoopStatView_old lsv = new LoopStatView_old();
        jframe.setContentPane(lsv);
        lsv.init();
      }
    });
    jframe.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent arg0) {
        jframe.setVisible(false);
        jframe.dispose();
      }
    });
    jframe.setVisible(true);
  }

  // grid units for the time axis, from coarsest to finest

  private static final long scale_units[] = {
    (24*60*60*1000L) * 7 * 10, // 10 weeks
    (24*60*60*1000L) * 7 * 5, // 5 weeks
    (24*60*60*1000L) * 7 * 2, // 2 weeks
    (24*60*60*1000L) * 7, // week
    (24*60*60*1000L), // day
    (60*60*1000L) * 12, // 12 hours
    (60*60*1000L) * 6, // 6 hours
    (60*60*1000L) * 2, // 2 hours
    (60*60*1000L), // hour
    (60*1000L) * 30, // 30 minutes
    (60*1000L) * 10, // 10 minutes
    (60*1000L) *  5, // 5 minutes
    (60*1000L) *  2, // 2 minutes
    (60*1000L), // minute
    (1000L) * 30, // 30 seconds
    (1000L) * 10, // 10 seconds
    (1000L) *  5, // 5 seconds
    (1000L) *  2, // 2 seconds
    (1000L),
    (100L) * 5, // 500 ms
    (100L) * 2, // 200 ms
    (100L),
    (10L) * 5,
    (10L) * 2,
    (10L),
    (5L),
    (2L),
    (1L),
  };

  /**
   * Parallel to scale_units, indexed alike, with 28 entries in each array: the step multiplied
   * onto the count of whole units to form a tick label. Example: 2 hours counts units of 7,200,000
   * ms and multiplies by 2.
   */
  private static final int scale_units_rel[] = {
    10, 5, 2, 1, 1, 12, 6, 2, 1, 30, 10, 5, 2, 1, 30, 10, 5, 2, 1, 500, 200, 100, 50, 20, 10, 5, 2, 1
  };

  /**
   * Modulus wrapping each label, so hours run 0..23, minutes and seconds 0..59, milliseconds
   * 0..999 and weeks 0..51.
   */
  private static final int scale_units_mod[] = {
    52, 52, 52, 52, 7, 24, 24, 24, 24, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000
  };

  /**
   * For each unit, the finest part its tick labels already show, which time_string_reduced then
   * leaves out of the date line.
   */
  private static final int scale_units_unit_shown[] = {
      UNIT_WEEKS,
      UNIT_WEEKS,
      UNIT_WEEKS,
      UNIT_WEEKS,
      UNIT_DAYS,
      UNIT_HOURS,
      UNIT_HOURS,
      UNIT_HOURS,
      UNIT_HOURS,
      UNIT_MINUTES,
      UNIT_MINUTES,
      UNIT_MINUTES,
      UNIT_MINUTES,
      UNIT_MINUTES,
      UNIT_SECONDS,
      UNIT_SECONDS,
      UNIT_SECONDS,
      UNIT_SECONDS,
      UNIT_SECONDS,
      UNIT_MILLIS,
      UNIT_MILLIS,
      UNIT_MILLIS,
      UNIT_MILLIS,
      UNIT_MILLIS,
      UNIT_MILLIS,
      UNIT_MILLIS,
      UNIT_MILLIS,
      UNIT_MILLIS
  };

  /**
   * Unit suffix appended to each tick label, one per grid unit in the same order.
   */
  private static final String scale_units_abbrev[] = {
    "w", "w", "w", "w", "d", "h", "h", "h", "h", "min", "min", "min", "min", "min", "s", "s", "s", "s", "s",
    "ms", "ms", "ms", "ms", "ms", "ms", "ms", "ms", "ms"
  };

}
