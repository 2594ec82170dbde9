package at.ixtenia.lib.hopf6039;

/**
 * Serial port settings for one port number. Baud uses codes 0..7, and data, stop, parity and
 * handshake use 8..16. The codes are distinct, so a value placed in the wrong field can be
 * recognised by the native layer. The constants below match SSerialCompound's.
 */
public class SSerialParam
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
	
	public int		baudrate;		///< 0: 150 [baud] ; 1: 300 [baud] ; 2: 600 [baud] ; 3: 1200 [baud] ; 4: 2400 [baud] ; 5: 4800 [baud] ; 6: 9600 [baud] ; 7: 19200 [baud] 
	public int		dataBits;		///< 8: 7 Bits; 9: 8Bits
	public int		stopBits;		///< 10: 1 StopBit; 11: 2 StopBits
	public int		parity;			///< 12: None; 13:EVEN; 14:ODD
	public int		handshake;		///< 15: handshake, 16: no handshake
	
	public SSerialParam() {}
}
