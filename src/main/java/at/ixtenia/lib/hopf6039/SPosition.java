package at.ixtenia.lib.hopf6039;

/**
 * One coordinate axis. getPosition and setPosition take separate west/east and north/south
 * instances.
 */
public class SPosition
{
	public char		direction;			///< N, S, E, W
	public int			degree;
	public int		minute;
	public int			minuteHundr;
}
