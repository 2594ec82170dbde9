/*
 * Immutable snapshot of a device clock reading: calendar fields, offset in minutes, leap-second
 * and daylight-saving flags, the reception timestamp and a sync status code (constants 1 to 7).
 * The constructor derives a one-character and a four-letter form of that code once, so readers use
 * the public final fields directly. toString builds a one-line text for display or logging.
 */
package at.ixtenia.hmc.devices;

import at.ixtenia.tools.utilities.Helper;

public class DateTimeInfo {
    /**
     * Sync status codes 1 to 7; any other value falls to the default branch of each mapping below.
     */
    public static final int SYNC_STATUS_INVALID = 1;

    public static final int SYNC_STATUS_SIMULATION = 2;

    public static final int SYNC_STATUS_CRYSTAL = 3;

    public static final int SYNC_STATUS_RADIO = 4;

    public static final int SYNC_STATUS_RADIO_CC = 5;

    public static final int SYNC_STATUS_NET = 6;

    public static final int SYNC_STATUS_NET_CC = 7;

    public final int year;

    public final int month;

    public final int day;

    public final int hour;

    public final int minute;

    public final int second;

    public final int millis;

    public final int diff_minutes;

    public final boolean is_leap_second;

    public final boolean is_daylight_saving_time;

    public final boolean pending_leap_second;

    public final boolean pending_daylight_saving_change;

    public final long reception_timestamp;

    public final int sync_status;

    public final char sync_status_char;

    public final String sync_status_string;

    /**
     * Creates a new DateTimeInfo object.
     */
    public DateTimeInfo(int i_year, int i_month, int i_day, int i_hour,
        int i_minute, int i_second, int i_millis, int i_diff_minutes,
        boolean i_is_leap_second, boolean i_is_daylight_saving_time,
        boolean i_pending_leap_second,
        boolean i_pending_daylight_saving_change, long i_reception_timestamp,
        int i_sync_status) {
        year = i_year;
        month = i_month;
        day = i_day;
        hour = i_hour;
        minute = i_minute;
        second = i_second;
        millis = i_millis;
        diff_minutes = i_diff_minutes;
        is_leap_second = i_is_leap_second;
        is_daylight_saving_time = i_is_daylight_saving_time;
        pending_leap_second = i_pending_leap_second;
        pending_daylight_saving_change = i_pending_daylight_saving_change;
        reception_timestamp = i_reception_timestamp;
        sync_status = i_sync_status;
        // Both derived forms are computed from the stored code, so they always agree with
        // sync_status.
        sync_status_char = createSyncStatusChar(sync_status);
        sync_status_string = createSyncStatusString(sync_status);
    }

    public static char createSyncStatusChar(int i_sync_status) {
        switch (i_sync_status) {
        case SYNC_STATUS_INVALID:
            return '-';

        case SYNC_STATUS_SIMULATION:
            return 'S';

        case SYNC_STATUS_CRYSTAL:
            return 'C';

        case SYNC_STATUS_RADIO:
            return 'r';

        case SYNC_STATUS_RADIO_CC:
            return 'R';

        case SYNC_STATUS_NET:
            return 'n';

        case SYNC_STATUS_NET_CC:
            return 'N';

        default:
            // Unknown codes give '-', the same as SYNC_STATUS_INVALID.
            return '-';
        }
    }

    public static String createSyncStatusString(int i_sync_status) {
        // Several codes share a string: INVALID, CRYSTAL and any unknown code all give "INVA", so
        // the string alone cannot tell them apart.
        switch (i_sync_status) {
        case SYNC_STATUS_INVALID:
            return "INVA";

        case SYNC_STATUS_SIMULATION:
            return "QUSE";

        case SYNC_STATUS_CRYSTAL:
            return "INVA";

        case SYNC_STATUS_RADIO:
            return "QUEX";

        case SYNC_STATUS_RADIO_CC:
            return "QUON";

        case SYNC_STATUS_NET:
            return "SYOF";

        case SYNC_STATUS_NET_CC:
            return "SYNC";

        default:
            return "INVA";
        }
    }

    public String toString() {
        // Order is time, date, status letter, offset, DST flag; the year is split into 2024/100 =
        // 20 and 2024%100 = 24 and each half goes through two_digits_dec.
        return (Helper.two_digits_dec(hour) + ':' + Helper.two_digits_dec(minute) + ':'
        + Helper.two_digits_dec(second) + ", " + Helper.two_digits_dec(day) + "."
        + Helper.two_digits_dec(month) + "." + Helper.two_digits_dec(year / 100)
        + Helper.two_digits_dec(year % 100) + "  " + sync_status_to_string() + ", "
        + "diff: " + diff_minutes + ", " + "dst: " + is_daylight_saving_time);
    }

    /**
     * Same letters as createSyncStatusChar, but an unknown code is reported on stderr and shown as
     * "?" instead of "-".
     */
    private static String sync_status_to_string(int syncstatus) {
        switch (syncstatus) {
        case SYNC_STATUS_INVALID:
            return "-";

        case SYNC_STATUS_SIMULATION:
            return "S";

        case SYNC_STATUS_CRYSTAL:
            return "C";

        case SYNC_STATUS_RADIO:
            return "r";

        case SYNC_STATUS_RADIO_CC:
            return "R";

        case SYNC_STATUS_NET:
            return "n";

        case SYNC_STATUS_NET_CC:
            return "N";

        default:
            System.err.println("unknown sync status: " + syncstatus);

            return "?";
        }
    }

    private String sync_status_to_string() {
        return sync_status_to_string(sync_status);
    }
}
