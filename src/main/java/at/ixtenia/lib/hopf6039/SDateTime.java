package at.ixtenia.lib.hopf6039;

/**
 * Filled by native getters or read by the setter. The ranges below follow the device format, and
 * dayOfWeek 0 means none.
 */
public class SDateTime
{
	public	int			msec;               ///< 0 ... 999 [milliseconds]
	public	int			second;             ///< 0 ...  59 [second]
	public	int			minute;             ///< 0 ...  59 [minute]
	public	int			hour;               ///< 0 ...  23 [hour of day]
	public	int			day;                ///< 1 ...  31 [day of month]
	public	int			month;              ///< 1 ...  12 [month]
	public	int			year;               ///<           [annum]
	public	int			dayOfWeek;          ///< None [0] Sun [1] Mon [2] Tue [3] Wed [4] Thu [5] Fri [6] Sat [7]
	public	int			status;             ///< OK[0] Fail[1]
}
