/*
 * Decodes a readonly string attribute describing satellite reception into three parallel 64-slot
 * arrays and draws them as rows of bars in a double-buffered Swing panel. The three arrays hold
 * the satellite number, a bar value in 0..255 and the value printed next to the bar. The
 * constructor picks one of seven decoders from the attribute's metadata format string, hands the
 * arrays to the panel by reference and subscribes to data updates. Each update calls refresh,
 * which runs the chosen decoder, applies the optional factor, forces out-of-range bar values to
 * 255 and reports the tracked count to the device. dispose must be called to remove the listener.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.dataclasses.UpdateListener;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

//==============================================================================

/**
 *
 * Control manager for the readonly SAT attribute: parses the satellite
 * reception string and shows it in a {@link SatPanel}.
 *
 */

public final
class ControlManager_sat extends ControlManager implements UpdateListener {

	private int min_len;
	private int max_len;


    /**
     * Source of the raw string; the listener added at the end of the constructor stays registered
     * until dispose.
     */
    private final StringData.Proxy m_dataProxy;
    private final SatPanel m_satpanel;

    // format selectors

    private static final int FORMAT_HOPF7001 = 0;
    private static final int FORMAT_HOPF6875 = 1;
    private static final int FORMAT_HOPF6870 = 2;
    private static final int FORMAT_HOPF8021 = 3;
    private static final int FORMAT_HOPF6870_NEW = 4;
    private static final int FORMAT_HOPF7001_NEW = 5;
    private static final int FORMAT_HOPF7980 = 6;

    private static final int FORMAT_FACTOR = 16;

    /**
     * The panel keeps references to these three arrays, so every decoder clears and refills them
     * in place. Assigning new arrays would leave the panel painting stale ones. A slot whose satNr
     * is 0 counts as empty; slot order is the order of entries in the string, not the satellite
     * number.
     */
    private int[] satNr    = new int[64];
    private int[] SNRatio  = new int[64];
    private int[] RecValue = new int[64];

    private final int m_format;
    /**
     * Multiplier applied to SNRatio in refresh after the decoder's own scaling; 1.0 skips the
     * step.
     */
    private final double m_factor;
    /**
     * May be null (four-argument constructor with null, or the three-argument one), in which case
     * no status info is reported.
     */
    private final Device m_device;
    /**
     * Last raw string read by a decoder.
     */
    private String m_value;

    public
    ControlManager_sat(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name) {
    	// Passes a null device, so refresh never reports a tracked count for managers built this
    	// way.
    	this(i_attcon, i_controls, i_name, null);
    }

	public
	ControlManager_sat(AttributeContainer.Proxy i_attcon, JComponent[] i_controls, String i_name, Device i_device) {

        super(i_attcon, i_name);

        // readonly comes from the superclass; isCommittableImpl and the empty commit hooks rely on
        // there never being anything to write back.
        if(!readonly) throw new RuntimeException("A SAT attribute MUST be readonly!");

        m_device = i_device;

        // format string: "<format>[:<factor>]"
        String[] split = i_attcon.getMetaData().format.split(":");

        // With an empty metadata format, split returns a single empty string, which selects the
        // 7001 decoder below. For a format with a factor part such as ":0.5", split[1] is "0.5".
        final String strFormat = split[0];

        if(strFormat.equals("") || strFormat.equals("hopf7001")) {
			m_format = FORMAT_HOPF7001;
        } else if(strFormat.equals("hopf6875")) {
			m_format = FORMAT_HOPF6875;
        } else if(strFormat.equals("hopf6870")) {
			m_format = FORMAT_HOPF6870;
        } else if(strFormat.equals("hopf8021")) {
			m_format = FORMAT_HOPF8021;
        } else if(strFormat.equals("hopf6870_new")) {
			m_format = FORMAT_HOPF6870_NEW;
        } else if(strFormat.equals("hopf7001_new")) {
			m_format = FORMAT_HOPF7001_NEW;
        } else if(strFormat.equals("hopf7980")) {
			m_format = FORMAT_HOPF7980;
        } else throw new RuntimeException("Illegal Format for attrib type sat: \"" + strFormat + "\"");

		// parseDouble throws NumberFormatException for a factor that is not a number, aborting
		// construction.
		if(split.length > 1) {
			m_factor = Double.parseDouble(split[1]);
		} else {
			m_factor = 1.0;
		}

        m_dataProxy = (StringData.Proxy)i_attcon.aquireDataProxy();

        // Exactly one control is expected, and it must be a SatPanel or the cast throws
        // ClassCastException.
        Errors._assert(i_controls.length == 1);
        m_satpanel = (SatPanel)i_controls[0];

        // A panel can be bound to only one manager, because a second binding would replace the
        // array references the first manager fills.
        if(m_satpanel.initialized)
            throw new IllegalArgumentException("Sat Panel already initialized");

        // the panel paints directly from these arrays
        m_satpanel.satNr = satNr;
        m_satpanel.SNRatio = SNRatio;
        m_satpanel.RecValue = RecValue;

        // The arrays are attached before the first refresh so its repaint already draws the
        // current value.
        m_satpanel.initialized = true;

        refresh();

        // Registered last, so no update can arrive while fields are still being set up.
        m_dataProxy.addUpdateListener(this);
    }

    /**
     * Each update re-reads and re-decodes the whole string; no state from the previous value is
     * kept apart from the arrays being reset.
     */
    @Override public void updated(UpdateEvent i_evt) {
        refresh();
    }

    @Override public void beforeCommit() {
    }


    public void after_commit(boolean i_commitSuccessful) {
    }

    @Override public void refresh() {

        switch(m_format) {
        case FORMAT_HOPF7001:
            refresh_mode7001();
            break;
		case FORMAT_HOPF6875 :
			refresh_mode6875();
			break;
		case FORMAT_HOPF6870 :
			refresh_mode6870();
			break;
		case FORMAT_HOPF8021 :
			refresh_mode8021();
			break;
		case FORMAT_HOPF6870_NEW :
			refresh_mode6870_new();
			break;
		case FORMAT_HOPF7001_NEW :
			refresh_mode7001_new();
			break;
		case FORMAT_HOPF7980 :
			refresh_mode7980();
			break;
        default:
            throw new RuntimeException("Unknown Format id: " + m_format);
        }

		// Runs over all 64 slots after decoding. Example with factor 1.5: SNRatio 100 becomes 150,
		// while 200 becomes 300, is logged to stderr and set to 255. Negative values are also
		// logged and set to 255, not to 0.
		int num_tracked = 0;
		for(int i = 0; i < 64; ++i) {
			if (satNr[i] != 0) ++num_tracked;

			if(m_factor != 1.0)
				SNRatio[i] = (int)Math.round(((double)SNRatio[i])*m_factor);

			if(SNRatio[i] < 0) {
				System.err.println("SNRatio[" + i + "] < 0. value: " + SNRatio[i]);
				SNRatio[i] = 255;
			}

			if(SNRatio[i] > 255) {
				System.err.println("SNRatio[" + i + "] > 255. value: " + SNRatio[i]);
				SNRatio[i] = 255;
			}

		}

		// Counts every non-empty slot, including those the panel has no row for.
		if(m_device != null) {
			m_device.setStatusInfo("_gps._received", num_tracked);
		}
    }

    /**
     * Entries of four hex characters: two for the satellite number, two for the quality, which
     * goes unscaled into both SNRatio and RecValue. Example "0A3C" gives satNr 10, SNRatio 60 and
     * RecValue 60. An empty string leaves all slots empty, and non-hex characters make parseInt
     * throw NumberFormatException.
     */
    public
    void refresh_mode7001() {
        m_value = m_dataProxy.getValue();

		int len = m_value.length();
		if( (m_value.length() % 4) != 0 ) {
			throw new RuntimeException("Illegal 7001 sat value: '" + SerialStringConnection.beautify(m_value) + '\'');
		}

		String s_satnum;
		String s_quality;
		int satnum;
		int quality;

		// Clearing first keeps entries from an earlier, longer string from lingering.
		for(int i = 0; i < 64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
			RecValue[i] = 0;
		}

		// 4 hex chars per satellite: 2 for the number, 2 for the quality
		for(int i = 0; i < m_value.length() && (i/4) < 64; i += 4) {
			s_satnum = m_value.substring(i, i+2);
			s_quality = m_value.substring(i+2, i+4);
			satnum = Integer.parseInt(s_satnum, 16);
			quality = Integer.parseInt(s_quality, 16);
			satNr[i/4] = satnum;
			SNRatio[i/4] = quality;
			RecValue[i/4] = quality;
		}
		
		m_satpanel.repaint();
    }

    // 8 entries of 5 decimal chars: 2 for the number, 3 for the quality
    public
    void refresh_mode6875() {
        // Reads exactly eight entries whatever the length, so the value needs at least 40
        // characters or substring throws. Example entry "07123" gives satNr 7, RecValue 123 and
        // SNRatio 246.
        m_value = m_dataProxy.getValue();

		int len = m_value.length();

		if( (m_value.length() % 4) != 0 ) {
			throw new RuntimeException("Illegal 6875 sat value: '" + SerialStringConnection.beautify(m_value) + '\'');
		}

		String s_satnum;
		String s_quality;
		int satnum;
		int quality;

		for(int i = 0; i < 64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
			RecValue[i] = 0;
		}

		for(int idx = 0; idx < 8; ++idx) {
			int i = 5*idx;
			s_satnum = m_value.substring(i, i+2);
			s_quality = m_value.substring(i+2, i+5);
			satnum = Integer.parseInt(s_satnum, 10);
			quality = Integer.parseInt(s_quality, 10);
			satNr[idx] = satnum;
			SNRatio[idx] = quality * 2;
			RecValue[idx] = quality;
		}
		
		m_satpanel.repaint();
    }

    public
    void refresh_mode6870() {
        // Records of nine characters; only positions 2-3 (number) and 5-7 (quality, decimal) are
        // read, the rest are skipped. SNRatio is twice the quality, so quality 45 draws as 90 and
        // prints as 45.
        m_value = m_dataProxy.getValue();

		int len = m_value.length();

		if( (m_value.length() % 9) != 0 ) {
			throw new RuntimeException("Illegal 6870 sat value: '"
				+ SerialStringConnection.beautify(m_value) + '\'');
		}


		String s_satnum;
		String s_quality;
		int satnum;
		int quality;

		for(int i = 0; i < 64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
			RecValue[i] = 0;
		}

		int size = (len/9);
		for(int idx = 0; idx < size && idx < 64; ++idx) {
			int i = 9*idx;
			s_satnum = m_value.substring(i+2, i+4);
			s_quality = m_value.substring(i+5, i+8);
			satnum = Integer.parseInt(s_satnum, 10);
			quality = Integer.parseInt(s_quality, 10);
			satNr[idx] = satnum;
			SNRatio[idx] = quality * 2;
			RecValue[idx] = quality;
		}
		
		m_satpanel.repaint();
    }

    public
    void refresh_mode8021() {
        // Records of five characters; position 0 is skipped, 1-2 hold the number and 3-4 the
        // quality, both decimal. Quality times 4 goes into both SNRatio and RecValue, so 25
        // becomes 100. Qualities above 63 exceed 255 and are capped in refresh.
        m_value = m_dataProxy.getValue();

		int len = m_value.length();

		if( (m_value.length() % 5) != 0 ) {
			throw new RuntimeException("Illegal 8021 sat value: '" + m_value + '\'');
		}

		String s_satnum;
		String s_quality;
		int satnum;
		int quality;

		for(int i = 0; i < 64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
			RecValue[i] = 0;
		}

		for(int i = 0; i < m_value.length() && (i/5) < 64; i += 5) {
			s_satnum = m_value.substring(i+1, i+3);
			s_quality = m_value.substring(i+3, i+5);
			satnum = Integer.parseInt(s_satnum, 10);
			quality = Integer.parseInt(s_quality, 10);

			satNr[i/5] = satnum;
			int scale = 4;
			SNRatio[i/5] = quality  *  scale;
			RecValue[i/5] = quality  *  scale;
		}
		
		m_satpanel.repaint();
    }

    public
    void refresh_mode6870_new() {
        // Same record layout as refresh_mode6870, but the quality is mapped piecewise with
        // truncating integer division. Examples: 20 gives 1280/30 = 42, 40 gives 64 + 630/16 =
        // 103, and 108 gives 128 + 127 = 255. The breakpoints 64 and 128 match the points where
        // the panel's bar colour changes.
        m_value = m_dataProxy.getValue();

		int len = m_value.length();

		if( (m_value.length() % 9) != 0 ) {
			throw new RuntimeException("Illegal 6870_new sat value: '"
				+ SerialStringConnection.beautify(m_value) + '\'');
		}


		String s_satnum;
		String s_quality;
		int satnum;
		int quality;

		for(int i = 0; i < 64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
			RecValue[i] = 0;
		}

		int size = (len/9);
		for(int idx = 0; idx < size && idx < 64; ++idx) {
			int i = 9*idx;
			s_satnum = m_value.substring(i+2, i+4);
			s_quality = m_value.substring(i+5, i+8);
			satnum = Integer.parseInt(s_satnum, 10);
			quality = Integer.parseInt(s_quality, 10);
			satNr[idx] = satnum;
		    // scale SNRatio, assuming average receiver 
			if (quality <= 30)       SNRatio[idx] = (int)(64 * quality / 30);
			else if (quality < 48)   SNRatio[idx] = (int)(64 + 63 * (quality-30) / 16);
			else                     SNRatio[idx] = (int)(128 + 127 * (quality-48) / 60);  
			if (SNRatio[idx] > 255)  SNRatio[idx] = 255;

			RecValue[idx] = quality;
		}
		
		m_satpanel.repaint();
    }

    public
    void refresh_mode7001_new() {
        // Hex layout of refresh_mode7001 combined with the piecewise scaling of
        // refresh_mode6870_new. Example "0A28" gives satNr 10, quality 40, SNRatio 103 and
        // RecValue 40.
        m_value = m_dataProxy.getValue();

		int len = m_value.length();
		if( (m_value.length() % 4) != 0 ) {
			throw new RuntimeException("Illegal 7001_new sat value: '" + SerialStringConnection.beautify(m_value) + '\'');
		}

		String s_satnum;
		String s_quality;
		int satnum;
		int quality;

		for(int i = 0; i < 64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
			RecValue[i] = 0;
		}

		for(int i = 0; i < m_value.length() && (i/4) < 64; i += 4) {
			s_satnum = m_value.substring(i, i+2);
			s_quality = m_value.substring(i+2, i+4);
			satnum = Integer.parseInt(s_satnum, 16);
			quality = Integer.parseInt(s_quality, 16);
			satNr[i/4] = satnum;
		    // scale SNRatio, assuming average receiver
			if (quality <= 30)       SNRatio[i/4] = (int)(64 * quality / 30);
			else if (quality < 48)   SNRatio[i/4] = (int)(64 + 63 * (quality-30) / 16);
			else                     SNRatio[i/4] = (int)(128 + 127 * (quality-48) / 60);
			if (SNRatio[i/4] > 255)  SNRatio[i/4] = 255;

			RecValue[i/4] = quality;
		}
		
		m_satpanel.repaint();
    }

    public
    void refresh_mode7980() {
        // Four-character records; position 0 is skipped, position 1 is a single hex digit number
        // (0..15) and 2-3 a hex quality. Values longer than 256 characters are cut at 64 entries.
        m_value = m_dataProxy.getValue();

		int len = m_value.length();
		if( (m_value.length() % 4) != 0 ) {
			throw new RuntimeException("Illegal 7980 sat value: '" + m_value + '\'');
		}

		String s_satnum;
		String s_quality;
		int satnum;
		int quality;

		for(int i = 0; i < 64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
			RecValue[i] = 0;
		}

		for(int i = 0; i < m_value.length() && (i/4) < 64; i += 4) {
			s_satnum = m_value.substring(i+1, i+2);
			s_quality = m_value.substring(i+2, i+4);
			satnum = Integer.parseInt(s_satnum, 16);
			quality = Integer.parseInt(s_quality, 16);

			satNr[i/4] = satnum;
			// Stored before quality is overwritten below, so RecValue shows the raw reading while
			// SNRatio gets the mapped one.
			RecValue[i/4] = quality;
			
			// map the raw quality piecewise onto 0..255
			if(quality < 0x1f) {
				// Examples: 0x20 (32) falls in the second band, giving 1600/46 = 34; 0x40 (64)
				// falls in the third, giving 16320/108 = 151.
				quality = (25 * quality) / 0x1f;
			} else if(quality < 0x2e) {
				quality = (50 * quality) / 0x2e;
			} else if(quality < 0x6c) {
				quality = (255 * quality) / 0x6c;
			} else {
				quality = 255;
			}

			SNRatio[i/4] = quality;
		}
		
		m_satpanel.repaint();
    }

	@Override protected
	boolean isCommittableImpl() {
		// Nothing is ever edited here, so the manager never blocks a commit.
		return true;
	}

    @Override public
    void dispose() {
        m_dataProxy.removeUpdateListener(this);
    }

    // colors
    public static Color _f1f1f1 = new Color(241, 241, 241);
    public static Color _e7e2e2 = new Color(231, 226, 226);
    public static Color _cecbc2 = new Color(206, 203, 194);
    public static Color _a8b3a8 = new Color(168, 179, 168);

    /**
     * Bar segment, frame and label colours used by SatPanel.
     */
    public static Color _cccccc = new Color(204, 204, 204);
    public static Color _f5f5f5 = new Color(245, 245, 245);
    public static Color _333333 = new Color(51, 51, 51);
    public static Color _008600 = new Color(0, 134, 0);
    public static Color _e29141 = new Color(226, 145, 65);
    public static Color _ab2f12 = new Color(171, 47, 18);
    public static Color _999999 = new Color(153, 153, 153);
    public static Color _666666 = new Color(102, 102, 102);

    // fonts:
    private static Font _font9       = new Font("SansSerif", Font.BOLD, 9);
    private static Font _font11      = new Font("SansSerif", Font.BOLD, 11);

    public static final
    class SatPanel extends JPanel {

        /**
         * Created on first paint at the size current then and never recreated; the size is pinned
         * in the constructors.
         */
        private Image buffImg = null;

        private final int numRows;
        private final int rowSpace;
        private final int width = 600;
        private final int height;

		/**
		 * Filled by the outer constructor; paintVals does nothing while initialized is false, so
		 * the null arrays are never read.
		 */
		private int[] satNr  = null;
		private int[] SNRatio = null;
		private int[] RecValue = null;

		private boolean initialized = false;

        /**
         * Optional label showing the tracked count; null when the one-argument constructor is
         * used.
         */
        private final JLabel m_jlabelTrackedNumber;

        /**
         * Graphics of buffImg, reused across paints.
         */
        private Graphics2D g = null;

        private Color COLOR_TEXT_BG;

		public SatPanel(int i_numRows) {
			m_jlabelTrackedNumber = null;

			COLOR_TEXT_BG = new Color(255, 255, 255, 128);

			numRows = i_numRows;
			// Example: 8 rows give rowSpace 160 and a height of 340. The size is copied into
			// preferred, minimum and maximum size.
			rowSpace = 20  *  numRows;
			height = 180 + rowSpace;

			setSize(width, height);
			setPreferredSize(getSize());
			setMinimumSize(getSize());
			setMaximumSize(getSize());
		}

        public SatPanel(int i_numRows, JLabel i_jlabelTrackedNumber) {
            m_jlabelTrackedNumber = i_jlabelTrackedNumber;

            COLOR_TEXT_BG = new Color(255, 255, 255, 128);

            numRows = i_numRows;
            rowSpace = 20  *  numRows;
            height = 180 + rowSpace;

            setSize(width, height);
            setPreferredSize(getSize());
            setMinimumSize(getSize());
            setMaximumSize(getSize());

        }

        @Override
        public void update(Graphics i_g) {
            // Goes straight to paint, which always redraws the whole buffer.
            paint(i_g);
        }

        @Override
        public void paint(Graphics i_g) {
            if(buffImg == null) {
                buffImg = createImage(getWidth(), getHeight());
                g = ((Graphics2D)buffImg.getGraphics());
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }

            // Background first, so the value bars are drawn over it.
            paintBackground();
            paintVals();

           i_g.drawImage(buffImg, 0, 0, null);
        }

        private
        void paintBackground() {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(getBackground());
            g.fillRect(0, 0, width, height);

            g.setColor(_666666);
            g.drawRect(0, 0, width-1, height-1);
            g.drawRect(0, height-33, width, 25);

            g.setColor(_cccccc);
            g.fillRect(1, height-32, width-2, 24);

            g.setColor(_333333);
            g.setFont(_font11);
  	  		StringBuilder builder = new StringBuilder();
  	  		builder.append(Localizer.localize("@CM_SAT_underline"));
  	  		builder.insert(0, "   ");
  	  		g.drawString(builder.toString(), 65, height-16);

            g.setColor(_999999);
            // Table frame from x 74 to width-39; column lines at 105 and 119 bound the number
            // column, and 231 and 343 split the bar area into three bands of 112 pixels per band
            // step.
            g.drawRect(74, 41, width-113, height-58-40);
            g.drawLine(74, 41+14, width-39, 41+14);
            g.drawLine(74, height-71, width-39, height-71);

            g.drawLine(105, 41, 105, height-58);
            g.drawLine(119, 41, 119, height-58);

            g.drawLine(231, 41, 231, height-58);
            g.drawLine(343, 41, 343, height-58);

            g.setColor(_f1f1f1);
            g.fillRect(75, 56, 30, 20  *  numRows+53);

            g.setColor(_e7e2e2);
            int x =  120;
            g.fillRect(x, 42,        111, 13);
            g.fillRect(x, height-70, 111, 13);
			String s = Localizer.localize("@CM_SAT_BAD");
			// Centres the text in the 111-pixel band: 55 minus half its width. The third band uses
			// the average of the first two offsets rather than measuring its own text.
			int dx1 =  55 - (int)Math.ceil(_font9.getStringBounds(s, g.getFontRenderContext()).getWidth() / 2.0);
			g.setColor(_333333);
			g.setFont(_font9);
            g.drawString(s, x + dx1, 42+10);            
            g.drawString(s, x + dx1, height-70+10);            

            g.setColor(_cecbc2);
            x =  232;
            g.fillRect(x, 42,        111, 13);
            g.fillRect(x, height-70, 111, 13);
			s = Localizer.localize("@CM_SAT_SUFFICIENT");
			int dx2 =  55 - (int)Math.ceil(_font9.getStringBounds(s, g.getFontRenderContext()).getWidth() / 2.0);
			g.setColor(_333333);
			g.setFont(_font9);
            g.drawString(s, x + dx2, 42+10);            
            g.drawString(s, x + dx2, height-70+10);            

            g.setColor(_a8b3a8);
            x =  344;
            g.fillRect(x, 42,        235-18, 13);
            g.fillRect(x, height-70, 235-18, 13);
			s = Localizer.localize("@CM_SAT_GOOD");
			int dx3 =  (dx1+dx2)/2;
			g.setColor(_333333);
			g.setFont(_font9);
            g.drawString(s, x + dx3, 42+10);            
            g.drawString(s, x + dx3, height-70+10);            

            g.setFont(_font11);
		    g.drawString(Localizer.localize("@STR_SatNo"), 75, 41-11);
		    g.drawString(Localizer.localize("@STR_SNRatio"), 200, 41-11);
        }

        private
        void paintVals() {

            // Painted before a manager binds the panel, only the background shows.
            if(!initialized) return;

            int num_tracked = 0;

            for(int i = 0; i < 64; ++i) {
                if(satNr[i] == 0)
                    continue;
                else {
                	++num_tracked;
                	// Slots beyond numRows are still counted, so the label shows every non-empty
                	// slot even when some have no row.
                	if(num_tracked > numRows) continue; // do not paint more than numRows elements
                }

                // Rows are stacked in slot order; the third non-empty slot is drawn at y = 76 + 40
                // = 116.
                int y = 42+34 + (num_tracked-1) * 20;
                g.setColor(_cccccc);
                g.fillRect(74, y, 32, 14);
                g.setColor(_666666);
                g.drawRect(74, y, 31, 13);

                g.setFont(_font11);
                String s = Integer.toString(satNr[i]);        
                double width = _font11.getStringBounds(s, g.getFontRenderContext()).getWidth();
                g.setFont(_font11);
				g.setColor(Color.black);
                // Right-aligns the number against x 96 inside its 32-pixel box.
                g.drawString(s, (int)Math.ceil(96 - width), y+11);

                // Each bar segment is 6 coloured pixels plus a 1-pixel gap, and there are
                // SNRatio/4 segments. SNRatio 100 gives 25 segments, 175 pixels; 255 gives 63
                // segments, ending at 561 where the third band ends.
                int x = 0, snr = SNRatio[i]/4;
                Color col = null;

                while(x < 7  *  snr) {
                    // The colour only changes at x 0, 112 and 224 and carries over in between.
                    // Segments 0-15 use the first colour, 16-31 the second and 32 onward the
                    // third. SNRatio 128 therefore draws 16 segments of each of the first two
                    // colours. With SNRatio below 4 the loop never runs.
                    switch (x) {
                    case 0:
                        col = _ab2f12;
                        break;
                    case 4*28:
                        col = _e29141;
                        break;
                    case 8*28:
                        col = _008600;
                        break;
                    default:
                        break;
                    }
                    g.setColor(col);
                    g.fillRect(120 + x, y, 6, 14);
                    g.setColor(_f5f5f5);
                    g.fillRect(120 + x + 6, y, 1, 14);
                    x += 7;
                }

                // fix placement of value if colored bar gets too long
                x = snr*7;
                // Bars longer than 399 pixels (snr 58 or more) shift the value box 42 pixels left.
                // With snr 63 it starts at 120 + 399 + 7 = 526, inside the table instead of past
                // its right edge.
                if (x > 399)
                	x -= 26 + 4*4;

                g.setColor(COLOR_TEXT_BG);
                g.fillRect(120 + x + 7, y + 2, 28, 10);

                String s_sn = Integer.toString(RecValue[i]);
                g.setColor(JHMCTabbedPane.COLOR_333333);
                int w_sn = (int)(0.4 + _font11.getStringBounds(s_sn, g.getFontRenderContext()).getWidth());
                g.setFont(_font11);
                // The box starts 7 pixels after the bar end and is 28 wide, so 21 is its centre;
                // w_sn is the text width rounded.
                g.drawString(s_sn, 120 + x + 21 - w_sn/2, y + 11);
            }            

            // Shows the total of non-empty slots counted above, including those not drawn.
            if(m_jlabelTrackedNumber != null)
            	m_jlabelTrackedNumber.setText(Helper.two_digits_dec_spaced(num_tracked));
        }
    }
}
