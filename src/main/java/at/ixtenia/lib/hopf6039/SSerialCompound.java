package at.ixtenia.lib.hopf6039;

/**
 * Serial parameters and mode bytes combined, sent in one setSerialCompound call. Its constants
 * repeat those of SSerialParam and SModeBytes with the same values, so values copied from either
 * class keep their meaning. The serial codes 0..16 are distinct across baud, data, stop, parity
 * and handshake. The mode fields reuse the SModeBytes codes, with timeBase and forerun overlapping
 * at 0/1 and outputString at 0..4. Unlike setModeBytes, this path does no Java-side validation of
 * the values.
 */
public class SSerialCompound
{
	public static final int BAUD_150				= 0;
	// or
	public static final int BAUD_300				= 1;
	// or
	public static final int BAUD_600				= 2;
	// or
	public static final int BAUD_1200				= 3;
	// or
	public static final int BAUD_2400				= 4;
	// or
	public static final int BAUD_4800				= 5;
	// or
	public static final int BAUD_9600				= 6;
	// or
	public static final int BAUD_19200				= 7;
	
	public static final int DATA_7					= 8;
	// or
	public static final int DATA_8					= 9;
	
	public static final int STOP_1					= 10;
	// or
	public static final int STOP_2					= 11;
	
	public static final int PAR_NONE				= 12;
	// or
	public static final int PAR_EVEN				= 13;
	// or
	public static final int PAR_ODD					= 14;
	
	public static final int HANDSHAKE_YES			= 15;
	// or
	public static final int HANDSHAKE_NO			= 16;
	
	public static final int LOCAL 					= 0;
	// or
	public static final int UTC   					= 1;
	
	public static final int FORERUN_YES				= 0;
	// or
	public static final int FORERUN_NO				= 1;

	public static final int CTLCHAR_SEC_W_DELAY		= 2;
	// or
	public static final int CTLCHAR_SEC_WO_DELAY	= 3;
	// or
	public static final int CTLCHAR_STANDARD		= 4;
	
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
	
	public int		baudrate;		///< 0: 150 [baud] ; 1: 300 [baud] ; 2: 600 [baud] ; 3: 1200 [baud] ; 4: 2400 [baud] ; 5: 4800 [baud] ; 6: 9600 [baud] ; 7: 19200 [baud]
	public int		dataBits;		///< 8: 7 Bits; 9: 8Bits
	public int		stopBits;		///< 10: 1 StopBit; 11: 2 StopBits
	public int		parity;			///< 12: None; 13:EVEN; 14:ODD
	public int		handshake;		///< 15: handshake, 16: no handshake
	
	public int			timeBase;			///< 0: Local, 1: UTC
	public int			forerun;   			///< 0:YES, 1:NO
	public int			ctlChar;			///< 2: secWithDelay, 3:min/hour [sec w/o delay], 4 Standard
	public int			crlf;				///< 5: cr lf, 6: lf cr
	public int			transPoint;			///< 7: transmission during second; 8:minute; 9:hour; 10:on request
	public int			outputString;		///< 0: standard (HDS...) 1:...2000 2:master_slave 3:Sinec H1 4:T_String
	
	/**
	 * Copies field by field from both sources. Neither argument may be null, or a
	 * NullPointerException is thrown.
	 */
	public SSerialCompound ( SSerialParam sparam, SModeBytes modeb )
	{
		baudrate	= sparam.baudrate;	
		dataBits	= sparam.dataBits;
		stopBits	= sparam.stopBits;
		parity		= sparam.parity;
		handshake	= sparam.handshake;
		
		timeBase	= modeb.timeBase;
		forerun     = modeb.forerun;
		ctlChar     = modeb.ctlChar;
		crlf        = modeb.crlf;
		transPoint  = modeb.transPoint;
		outputString= modeb.outputString;
	}
	
	/**
	 * Empty constructor so native code or callers can fill the fields directly.
	 */
	public SSerialCompound() { }
}
