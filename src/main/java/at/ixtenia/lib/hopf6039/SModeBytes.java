package at.ixtenia.lib.hopf6039;

/**
 * Decoded form of the two mode bytes. The groups from ctlChar to transPoint use distinct codes
 * 2..10, so a value from the wrong group is rejected by setModeBytes. timeBase and forerun are not
 * checked and both use 0/1. outputString codes 0..4 are written directly as byte 2.
 */
public class SModeBytes
{
	public static final int LOCAL 				= 0;
	// or
	public static final int UTC   				= 1;
	
	public static final int FORERUN_YES			= 0;
	// or
	public static final int FORERUN_NO			= 1;

	public static final int CTLCHAR_SEC_W_DELAY	= 2;
	// or
	public static final int CTLCHAR_SEC_WO_DELAY	= 3;
	// or
	public static final int CTLCHAR_STANDARD				= 4;
	
	public static final int CRLF					= 5;
	// or
	public static final int LFCR					= 6;
	
	public static final int TRANS_SEC				= 7;
	// or
	public static final int TRANS_MIN				= 8;
	// or
	public static final int TRANS_HOUR				= 9;
	// or
	public static final int TRANS_REQUEST			= 10;
	
	public static final int STANDARD_6021			= 0;
	// or
	public static final int STANDARD_6021_Y2K		= 1;
	// or
	public static final int MASTER_SLAVE			= 2;
	// or
	public static final int SINEC_H1				= 3;
	// or
	public static final int T_STRING				= 4;
	
	
	public int			timeBase;			///< 0: Local, 1: UTC
	public int			forerun;   			///< 0:YES, 1:NO
	public int			ctlChar;			///< 2: secWithDelay, 3:min/hour [sec w/o delay], 4 Standard
	public int			crlf;				///< 5: cr lf, 6: lf cr
	public int			transPoint;			///< 7: transmission during second; 8:minute; 9:hour; 10:on request
	public int			outputString;		///< 0: standard (HDS...) 1:...2000 2:master_slave 3:Sinec H1 4:T_String
}
