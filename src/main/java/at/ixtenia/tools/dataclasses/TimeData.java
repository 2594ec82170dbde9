/*
 * Holds a time of day as hour, minute and second, kept within 0-23, 0-59 and 0-59 by the range
 * check run in the setters and the value constructor. Text enters two ways: setValue(String) and
 * the static helpers parse through HMS, which accepts h:mm or hh:mm with optional :ss, while
 * readValue(String) only takes the strict hh:mm:ss that writeValue prints. Every set notifies
 * listeners, flagging whether any field changed.
 */
package at.ixtenia.tools.dataclasses;

import at.ixtenia.tools.utilities.Helper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeData extends DataObject
{
    public static final class Proxy extends LocalProxy
    {
        private TimeData dob_() {
            return (TimeData) dob();
        }

        public int getHour() {
            return dob_().getHour();
        }

        public int getMinute() {
            return dob_().getMinute();
        }

        public int getSecond() {
            return dob_().getSecond();
        }

        public String getValue() {
            return dob_().getValue();
        }

        public void setValue(int i_hour, int i_minute, int i_second) {
            dob_().setValue(i_hour, i_minute, i_second);
        }

        public void setValue(String time) {
            dob_().setValue(time);
        }
    
        private Proxy(TimeData i_dob) {
            super(i_dob);
        }
    }

    public int getHour() {return m_hour;}
    public int getMinute() {return m_minute;}
    public int getSecond() {return m_second;}

    /**
     * Formats through Helper.two_digits_dec, whereas toString and writeValue pad locally; keep the
     * three in step when changing the format.
     */
    public String getValue() {
        return new StringBuilder().append(Helper.two_digits_dec(m_hour)).append(':').append(Helper.two_digits_dec(m_minute)).append(':').append(Helper.two_digits_dec(m_second)).toString();
    }

    public void setValue(int i_hour, int i_minute, int i_second) {
        // Validation runs before anything changes, so an out-of-range argument leaves the old time
        // and notifies no one.
        assert_validity(i_hour, i_minute, i_second);
	boolean value_changed = ( !((m_hour == i_hour) && (m_minute == i_minute) && (m_second == i_second)) );
        if ( value_changed ) {
            m_hour = i_hour;
            m_minute = i_minute;
            m_second = i_second;
        }
	notifyOfUpdate(value_changed);
    }

    /**
     * Seconds default to 0, so "7:05" sets 07:05:00; an out-of-range time such as "25:00" passes
     * the pattern but fails the range check with IllegalArgumentException.
     */
    public void setValue(String time) {
        HMS hms = new HMS(time);
        setValue(hms.h, hms.m, hms.s);
    }

    public TimeData(int i_hour, int i_minute, int i_second) {
        assert_validity(i_hour, i_minute, i_second);
        m_hour   = i_hour;
        m_minute = i_minute;
        m_second = i_second;
    }

    public TimeData(TimeData i_other) { 
        m_hour   = i_other.m_hour;
        m_minute = i_other.m_minute;
        m_second = i_other.m_second;
    }

    @Override
    public DeeplyCloneable createDeepCopy() {
        return new TimeData(this);
    };

    @Override
    public void assignData(DataObject i_other) {
        TimeData other = (TimeData) i_other;
	setValue( other.m_hour, other.m_minute, other.m_second );
    }

    public void assignData(DataObject.Proxy i_other) {
        TimeData.Proxy other = (TimeData.Proxy) i_other;
	setValue( other.getHour(), other.getMinute(), other.getSecond() );
    }

    @Override
    protected LocalProxy createNewProxy() {
	return new TimeData.Proxy(this);
    }

    @Override
    public boolean isEquallyTyped(DataObject i_other) {
	boolean ret = true;
	if ( i_other.getClass() != this.getClass() ) ret = false;
	return ret;
    }

    @Override
    public String toString() {
        return two_digits(m_hour) + ":" + two_digits(m_minute) + ":" + two_digits(m_second);
    }

    public static boolean isValidTime(int h, int m, int s) {
        if ( (h >= 0) && (h <24) && (m >= 0) && (m <60) && (s >= 0) && (s <60) ) return true;
        else return false;
    }

    /**
     * Any parse failure, including a null or badly formed string, gives false rather than an
     * exception.
     */
    public static boolean isValidTime(String str) {
        try {
            HMS hms = new HMS(str);
            return isValidTime(hms.h, hms.m, hms.s);
        }
        catch ( RuntimeException exc ) {
            return false;
        }
    }

    // Returns true, if the two strings specify the same time,
    // i.e. time_1 and time_2 can be successfully interpreted as
    // hh:mm or hh:mm:ss times, and these times are equal.
    public static boolean equal(String time_1, String time_2) {
        // Compares after parsing, so "7:05" and "07:05:00" are equal; ranges are not checked, and
        // a parse failure prints its stack trace and returns false.
        try {
            HMS hms1 = new HMS(time_1);
            HMS hms2 = new HMS(time_2);
            if ( (hms1.h == hms2.h) && (hms1.m == hms2.m) && (hms1.s == hms2.s) ) return true;
            else return false;
        }
        catch ( RuntimeException exc ) {
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Pads single digits, so 7 becomes "07".
     */
    private static String two_digits(int i) {
        return (i <10 ? "0" : "") + i;
    }

    private void assert_validity(int h, int m, int s) {
        if ( isValidTime(h, m, s) ) return;
        else throw new IllegalArgumentException("Not a valid time: " + two_digits(h) + ":" + two_digits(m) + ":" + two_digits(s));
    }

    private static final class HMS
    {
        public int h;
        public int m;
        public int s;

        /**
         * Hour takes one or two digits, minute and second exactly two, with the seconds group
         * optional.
         */
        private static Pattern pattern  = Pattern.compile("(\\d\\d?):(\\d\\d)(:(\\d\\d))?");

        HMS(String str) {
            Matcher matcher = pattern.matcher(str);
            if ( ! matcher.matches() ) throw new IllegalArgumentException("not a valid hh:mm or hh:mm:ss string: " + str);
            String sh = str.substring(matcher.start(1), matcher.end(1));
            String sm = str.substring(matcher.start(2), matcher.end(2));
            // Group 4 reports start -1 when the optional seconds were absent, and the seconds then
            // default to 0.
            String ss = (matcher.start(4) >= 0) ? str.substring(matcher.start(4), matcher.end(4)) : "0";
            h = Integer.parseInt(sh);
            m = Integer.parseInt(sm);
            s = Integer.parseInt(ss);
        }
    }

    public void writeValue(PrintWriter pw) throws IOException {
        pw.printf("%02d:%02d:%02d", m_hour, m_minute, m_second);
    };

    /**
     * Reads three ints in hour, minute, second order; setValue rejects out-of-range values.
     */
    public void readValue(ObjectInputStream iis) throws IOException {
        int hour   = iis.readInt();
        int minute = iis.readInt();
        int second = iis.readInt();
        setValue(hour, minute, second);
    }

    final static java.util.regex.Pattern pattern 
        = java.util.regex.Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d)");
    /**
     * Accepts only the exact hh:mm:ss form that writeValue prints, throwing IOException otherwise;
     * digits that match but are out of range, such as 24:00:00, fail in setValue with
     * IllegalArgumentException.
     */
    public void readValue(String str) throws IOException {
        Matcher matcher = pattern.matcher(str);
        if ( ! matcher.matches() ) throw new IOException("Illegal TimeData value: " + str);
        int hour   = Integer.parseInt(str.substring(matcher.start(1), matcher.end(1)));
        int minute = Integer.parseInt(str.substring(matcher.start(2), matcher.end(2)));
        int second = Integer.parseInt(str.substring(matcher.start(3), matcher.end(3)));
        setValue(hour, minute, second);
    }

    @Override
    public boolean equals(Object other) {
        if ( other instanceof TimeData ) {
            TimeData _other = (TimeData) other;
            if (     (this.m_hour   == _other.m_hour)
                  && (this.m_minute == _other.m_minute)
                  && (this.m_second == _other.m_second) 
               ) 
                return true;
            else return false;
        } else return false;
    }

    @Override
    public int hashCode() {
        // For 01:02:03 this gives 1 + 7*(13 + 2 + 7*(13 + 3)) = 1 + 7*127 = 890.
        return ( m_hour + 7*(13+m_minute + 7*(13+m_second )) );
    }

    private int m_hour;
    private int m_minute;
    private int m_second;
}
