/*
 * Record passed, together with an optocoupler number, to the native get and set calls.
 */
package at.ixtenia.lib.hopf6039;

public class SOptocoupler
{
	public	int			 year;
	public	int			 month;
	public	int			 day;
	public	int			len;
	public	int 		second;
	public	int			minute;
	public	int			hour;
	public	int		status;
}
