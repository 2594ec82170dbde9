/*
 * Changeover day, month, week and time fields, read or written as begin/end pairs.
 */
package at.ixtenia.lib.hopf6039;

public class SChangeover
{
	public int		day;
	public int		month;
	public int		week;
	public int		hour;
	public int		minute;
	public boolean	valid;
}
