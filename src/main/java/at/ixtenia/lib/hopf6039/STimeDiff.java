package at.ixtenia.lib.hopf6039;

/**
 * Offset applied to produce local time, with direction given as '+' or '-'.
 */
public class STimeDiff
{
	public char		direction;			///< timediff direction is either "-" or "+"
	public int			hour;
	public int		minute;
}
