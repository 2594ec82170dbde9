package at.ixtenia.lib.hopf6039;

/**
 * Ranges shown below are device limits. A value of 0 for either timeout is allowed alongside its
 * range.
 */
public class SDCFSim
{
	public	int				DCFtimeout;			///< 0 or 20...4000 [min]
	public	int				DCFhi;				///< 60 ... 1500 [msec]
	public	int				DCFlo;				///< 60 ... 1500 [msec]
	public	int				SyncTimeout;		///< 0 or 5 ... 120 [min]
}
