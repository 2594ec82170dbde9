package at.ixtenia.hmc.external;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.tools.utilities.Helper;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import javax.swing.JPanel;

/**
 * A widget that displays the status of the local NTP server.
 * The view also shows the current reachability and availability
 * (tally) state of the reference sources the NTP server is
 * using to sync its clock.
 */
public final class NTPStatView extends JPanel {

    /**
     * The interface for the update listener.
     */
    interface UpdateListener {
        /**
         * Called with the view that was updated, so one listener can serve several views.
         */
        public void updated(final NTPStatView theView);
    }

    /**
     * local reference for db configuration settings
     */
    HashMap<String,Object> m_db_hash = init_db();
    /**
     * kernel clock loop time constant color in RGB integer representation
     */
    int m_rgb_loop_time = 1077114486;
    /**
     * kernel clock loop frequency offset color in RGB integer representation
     */
    int m_rgb_loop_freq = 1081488246;
    /**
     * kernel clock loop jitter color in RGB integer representation
     */
    int m_rgb_loop_jitter = 1077097334;
    /**
     * kernel clock loop stability color in RGB integer representation
     */
    int m_rgb_loop_stability = 1089369651;
    
    private static final Color COLOR_RED;
    private static final Color COLOR_GREEN;
    
    static final Color COLOR_TALLY_SPACE;
    static final Color COLOR_TALLY_X;
    static final Color COLOR_TALLY_DOT;
    static final Color COLOR_TALLY_DASH;
    static final Color COLOR_TALLY_PLUS;
    static final Color COLOR_TALLY_SHARP;
    static final Color COLOR_TALLY_ASTERISK;
    static final Color COLOR_TALLY_O;
    
    // init the local reference values
    private void init_colors()
    {
        // load values
        Integer rgb = (Integer)m_db_hash.get("rgb_loop_time");
        // Keys missing from the db hash keep the built-in default color; a value present under a
        // key that is not an Integer throws ClassCastException.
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
    
    static void draw_reach_view(final Graphics g,
                            final short reach, final int x)
    {
        // store old color
        Color old_color = g.getColor();
        // paint view
        for (int i=0; i<8; i++)
        {
            // Bit 7 (the most recent poll in the NTP reach register) is drawn leftmost; e.g. reach
            // 0x81 gives green, six red, green.
            g.setColor(((reach>>(7-i))&1)>0?COLOR_GREEN:COLOR_RED);
            // Each of the 8 cells is 4 pixels wide on a 5-pixel pitch, so the view spans 39 pixels
            // starting at x.
            g.fillRect(x+5*i, 4, 4, 14);
        }
        // reset color
        g.setColor(old_color);
    }
    
    // format an NTP timestamp (milliseconds since 1900, UTC) as date and time
    private static String ntp_time_to_string(final long i_ntp_time)
    {
        long ts = i_ntp_time;
        // Peels off units from the smallest up; e.g. 90061001 ms gives 1 day, 01:01:01.001.
        int millis = (int)(ts%1000); ts/=1000;
        int sec = (int)(ts%60); ts/=60;
        int min = (int)(ts%60); ts/=60;
        int hour = (int)(ts%24); ts/=24;
        // The cast to int holds for any non-negative timestamp, since the day count stays far
        // below the int range.
        int days = (int)ts;
        
        // calculate date from days
        GregorianCalendar cal =
            new GregorianCalendar(NTPManagement.TIMEZONE_UTC);
        // Clears every field left from the current time so only the year set next carries a value,
        // giving 1 January 1900 00:00 UTC.
        cal.setTimeInMillis(0);
        cal.set(Calendar.YEAR, 1900);
        // add() rolls the year over as needed, so a day count beyond 365 still lands on the right
        // date.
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
    
    static Color tally_bgcol(final char c)
    {
        // Tally codes are matched without regard to case, so 'X' and 'O' behave like 'x' and 'o'.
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
        // Any unknown tally code gets a white background instead of failing.
        default: return Color.white;
        }
    }
    
    static void draw_tally_code(final Graphics g,
                            final char c, final int x, final int y)
    {
        switch ( Character.toLowerCase(c) )
        {
        case 'x': g.drawImage(IMAGE_TALLY_X, x, y, null); break;
        // A space tally code only has a background color and no image.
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
    
    static final Image IMAGE_TALLY_X;
    static final Image IMAGE_TALLY_DOT;
    static final Image IMAGE_TALLY_DASH;
    static final Image IMAGE_TALLY_PLUS;
    static final Image IMAGE_TALLY_SHARP;
    static final Image IMAGE_TALLY_ASTERISK;
    static final Image IMAGE_TALLY_O;
}
