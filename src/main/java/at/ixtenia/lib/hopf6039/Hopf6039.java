/*
 * Java front end to a native time-receiver driver library that is loaded when the class is
 * initialised. Each public method hands the handle m_fd and a caller-supplied holder object to a
 * private native call, which fills or reads that holder. The natives return an Error: evalHopfErr
 * treats null as success and otherwise throws a Hopf6039Exception that carries the Error. Every
 * public setter first goes through a wrapper_ method, which captures its arguments in a Functor
 * that performSetOperation runs. Mode bytes are the only values converted in Java, between
 * SModeBytes constants and the two raw bytes of SRawModeBytes. getDeviceNames is static; the other
 * device calls except open pass m_fd.
 */
package at.ixtenia.lib.hopf6039;

import java.util.Vector;

public class Hopf6039
{

	public static final int ERROR_ID_OK                      = 0;				///< no error
	public static final int ERROR_ID_SYSTEM                  = 1;				///< system error occured
	public static final int ERROR_ID_DRIVER                  = 2;				///< driver error occured
	public static final int ERROR_ID_UNSPECIFIED             = 3;				///< unspecified error occured
	public static final int ERROR_ID_FILE_NOT_FOUND          = 4;				///< specified file not found
	public static final int ERROR_ID_INVALID_ARG             = 5;				///< invalid function arguments
	public static final int ERROR_ID_INVALID_LICENSE         = 6;				///< hopf-license invalid
	public static final int ERROR_ID_ILLEGAL_VALUE           = 7;				///< hopf-device returned illegal values
	public static final int ERROR_ID_UNSUPPORTED_OPERATION   = 8;				///< operation not supported

	/**
	 * Same values as SDeviceVersion.CLOCK_TYPE_DCF77 and CLOCK_TYPE_GPS, so either pair can be
	 * compared with a reported clock type.
	 */
	public static final int CLOCK_TYPE_DCF77				 = 1;
	public static final int CLOCK_TYPE_GPS					 = 2;
	
	/**
	 * Native handle given as the first argument to each instance call except open; it starts at
	 * -1.
	 */
	private long 					m_fd	= -1;
	
	///////////////////////////////////////////////////////////
	//// NATIVE METHODS OF THE LIBRARY //////////////////////// 
	private native	Error  	jni_open                       ( String licenseKey, String deviceName 							);
	/**
	 * A null Error from any of these natives counts as success wherever the result is passed to
	 * evalHopfErr; a non-null one becomes a Hopf6039Exception.
	 */
	private native 	Error 	jni_close                      ( long fd 														);
	private native	Error 	jni_getTimeAndDate             ( long fd, SDateTime dt, boolean utc 							);
	private native	Error 	jni_setTimeAndDate             ( long fd, SDateTime dt 											);
	private native	Error 	jni_getDiff                    ( long fd, STimeDiff diff 										);
	private native	Error 	jni_setDiff                    ( long fd, STimeDiff diff 										);
	private native	Error 	jni_getChangeover              ( long fd, SChangeover begin, SChangeover end 					);
	private native	Error 	jni_setChangeover              ( long fd, SChangeover begin, SChangeover end 					);
	private native	Error 	jni_getPosition                ( long fd, SPosition we, SPosition ns			 				);
	private native	Error 	jni_setPosition                ( long fd, SPosition we, SPosition ns			 				);
	private native	Error 	jni_getDCFQualData             ( long fd, int[] qualData 										);
	private native	Error 	jni_getSatellites              ( long fd, SSatData sat 											);
	private native	Error 	jni_getAntenna                 ( long fd, SAntenna antenna 										);
	private native	Error 	jni_setReceptionMode           ( long fd, short mode											);
	private native	Error 	jni_getSerialParams	           ( long fd, SSerialParam param, short com							);
	private native	Error 	jni_setSerialParams	           ( long fd, SSerialParam param, short com							);
	private native	Error 	jni_getModeBytes               ( long fd, SRawModeBytes mb, short com							);
	private native	Error 	jni_setModeBytes               ( long fd, SRawModeBytes mb, short com							);
	private native	Error 	jni_setSerialCompound          ( long fd, SSerialCompound sc, short com						);
	private native	Error 	jni_getOptocoupler             ( long fd, SOptocoupler oc, short ocNr							);
	private native	Error 	jni_setOptocoupler             ( long fd, SOptocoupler oc, short ocNr							);
	private native	Error 	jni_getDCFSim                  ( long fd, SDCFSim dcfsim 										);
	private native	Error 	jni_setDCFSim                  ( long fd, SDCFSim dcfsim 										);
	private native	Error 	jni_getSysByte                 ( long fd, SSysByte sb											);
	private native	Error 	jni_setSysByte                 ( long fd, SSysByte sb											);
	private native	Error   jni_resetHardware              ( long fd														);
	private native	Error   jni_resetSoftware              ( long fd														);
	private native	Error	jni_getIRIG					   ( long fd, SIRIG irig 									    	);
	private native	Error	jni_setIRIG					   ( long fd, SIRIG irig											);
	private native	Error   jni_getDeviceVersion 		   ( long fd, SDeviceVersion version	                      			);
	private native	Error   jni_getDriverVersion 		   ( long fd, U8 driverVersion	                  					);
	private native	Error   jni_getClockType	 		   ( long fd, S32 clockType										);
	private native	Error   jni_getPCID		 		       ( long fd, SPCID pcid	                  						);
	
	/**
	 * Static, so it runs without a handle and adds names to the caller's Vector; the raw Vector
	 * leaves the element type unchecked.
	 */
	private static 	native 	Error 	jni_getDeviceNames     ( Vector names 													);
	
	// load the native lib
	static
	{
		// Runs once at class initialisation; if the library cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary( "hopf6039_jni" );
	}

	// UTILITY METHODS
	private static void evalHopfErr( Error error ) throws Hopf6039Exception
	{
		// Null means the native call succeeded and nothing happens; any other Error is wrapped so
		// callers see one checked exception type.
		if ( error != null )
			throw new Hopf6039Exception( error );
	}
	////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////
	//// DATA-TYPES OF THE LIBRARY ////////////////////////////////
	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	public final static class Error
	{
		/**
		 * Three id/text pairs: the library's own error, the underlying system error and the driver
		 * error, all final once built.
		 */
		public final int	  error_id;
		public final String	  error_string;
		public final int	  system_error_id;
		public final String	  system_error_string;
		public final int	  driver_error_id;
		public final String	  driver_error_string;
		
		/**
		 * Package-private; instances are immutable because all six fields are final.
		 */
		Error ( int i_error_id,
				String i_error_string,
				int i_system_error_id,
				String i_system_error_string,
				int i_driver_error_id,
				String i_driver_error_string )
		{
			error_id				 = i_error_id;
			error_string			 = i_error_string;
  			system_error_id			 = i_system_error_id;
  			system_error_string		 = i_system_error_string;
  			driver_error_id			 = i_driver_error_id;
  			driver_error_string		 = i_driver_error_string;
		}
		
		public String toString()
		{
			// Each of the three parts starts with a newline, then the id and the text; for
			// example, id 5 with text "x" gives "\nerror id:  5 - x", with two spaces after the
			// colon.
			StringBuilder sb = new StringBuilder();
			
			sb.append( "\nerror id:  " ).append( error_id ).append( " - " ).append( error_string );
			sb.append( "\nsystem error id:  " ).append( system_error_id ).append( " - " ).append( system_error_string );
			sb.append( "\ndriver error id:  " ).append( driver_error_id ).append( " - " ).append( driver_error_string );
			
			return sb.toString();
		}
	}
	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////
	//// Public interface /////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////
	public void open( String licenseKey, String deviceName ) throws Hopf6039Exception
	{
		// Any non-null Error returned by jni_open is thrown here as a Hopf6039Exception.
		evalHopfErr( jni_open( licenseKey, deviceName ) );
	}
	
	public void close()
	{
		jni_close( m_fd );
	}
		
	public void getTimeAndDateLocal( SDateTime dt ) throws Hopf6039Exception
	{
		// Local and UTC readings share one native call; only the utc flag differs (false here,
		// true below).
		evalHopfErr( jni_getTimeAndDate( m_fd, dt, false ) );
	}
		
	public void getTimeAndDateUTC( SDateTime dt ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getTimeAndDate( m_fd, dt, true ) );
	}
	
	public void setTimeAndDateLocal( SDateTime dt ) throws Hopf6039Exception
	{
		// Like every public setter, it goes through a wrapper_ method and performSetOperation
		// instead of calling the native directly.
		evalHopfErr( wrapper_setTimeAndDate( m_fd, dt ) );
	}
	
	public void getChangeover( SChangeover begin, SChangeover end ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getChangeover( m_fd, begin, end ) );
	}
	
	public void setChangeover( SChangeover begin, SChangeover end ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setChangeover( m_fd, begin, end ) );
	}
	
	public void getDiff( STimeDiff diff ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getDiff( m_fd, diff ) );
	}
	
	public void setDiff( STimeDiff diff ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setDiff( m_fd, diff ) );
	}
	
	public void getSerialParams( SSerialParam param, short com ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getSerialParams( m_fd, param, com ) );
	}
	
	public void setSerialParams( SSerialParam param, short com ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setSerialParams( m_fd, param, com ) );
	}
	
	public void getModeBytes( SModeBytes mb, short com ) throws Hopf6039Exception
	{
		SRawModeBytes raw = new SRawModeBytes();
		
		// Checked before the native read, so a null target never triggers device I/O.
		if ( mb == null )
			throw new IllegalArgumentException();
		
		// Fills raw with the two device bytes; mb1 is decoded bit by bit below, while mb2 is
		// copied into outputString without a range check.
		evalHopfErr( jni_getModeBytes( m_fd, raw, com ) );
		
		// MB1 Byte
		short val = raw.mb1;
		// Bit 0x80 set means LOCAL and clear means UTC; bit 0x40 set means FORERUN_NO. For
		// example, mb1 = 0x9D (bits 0x80, 0x10, 0x08, 0x04, 0x01) decodes to LOCAL, FORERUN_YES,
		// CTLCHAR_STANDARD, CRLF, TRANS_MIN.
		if ( (val & 0x80) == 0x80 ) mb.timeBase = SModeBytes.LOCAL; else mb.timeBase = SModeBytes.UTC;
		if ( (val & 0x40) == 0x40 ) mb.forerun  = SModeBytes.FORERUN_NO; else mb.forerun = SModeBytes.FORERUN_YES;

		// The control-character mode uses two bits: 0x10 with 0x04 is standard, 0x04 alone is
		// seconds without delay, and neither is seconds with delay. 0x10 without 0x04 is rejected
		// with a message-only exception whose error field is null.
		if ( (val & 0x10) == 0x10 )
		{
			if ( (val & 0x04) == 0x04 ) mb.ctlChar = SModeBytes.CTLCHAR_STANDARD;
			else throw new Hopf6039Exception( "Illegal Values from Device" );
		}
		else if ( (val & 0x04) == 0x04 ) mb.ctlChar = SModeBytes.CTLCHAR_SEC_WO_DELAY;
		else mb.ctlChar = SModeBytes.CTLCHAR_SEC_W_DELAY;
		
		// Bit 0x08 selects CRLF; a clear bit selects LFCR.
		if ( (val & 0x08) == 0x08 ) mb.crlf = SModeBytes.CRLF; else mb.crlf = SModeBytes.LFCR;
		
		// Only the low two bits remain, so val is 0 to 3, and the switch maps 0 to second, 1 to
		// minute, 2 to hour and 3 to on request.
		val &= 0x03;
		
		switch ( val )
		{
		case 0: mb.transPoint = SModeBytes.TRANS_SEC; break;
		case 1: mb.transPoint = SModeBytes.TRANS_MIN; break;
		case 2: mb.transPoint = SModeBytes.TRANS_HOUR; break;
		case 3: mb.transPoint = SModeBytes.TRANS_REQUEST; break;
		default: throw new Hopf6039Exception( "Device error" );
		}
		
		// MB2 Byte
		mb.outputString = raw.mb2;
	}
	
	public void setModeBytes( SModeBytes mb, short com ) throws Hopf6039Exception
	{
		SRawModeBytes raw = new SRawModeBytes();
		
		short val;
		
		// Builds mb1 as the inverse of getModeBytes, starting with the low two bits; an unknown
		// transPoint is rejected before anything is sent, and a null mb throws
		// NullPointerException here.
		switch ( mb.transPoint )
		{
		case SModeBytes.TRANS_SEC: val = 0; break;
		case SModeBytes.TRANS_MIN: val = 1; break;
		case SModeBytes.TRANS_HOUR: val = 2; break;
		case SModeBytes.TRANS_REQUEST: val = 3; break;
		default: throw new Hopf6039Exception("Invalid argument");
		}
		
		// standard sets both 0x10 and 0x04, so the cases fall through
		switch ( mb.ctlChar )
		{
		case SModeBytes.CTLCHAR_STANDARD:
			val |= 0x10;
		case SModeBytes.CTLCHAR_SEC_WO_DELAY:
			val |= 0x04;
		// Seconds with delay leaves both bits clear, which matches the neither-bit case in
		// getModeBytes.
		case SModeBytes.CTLCHAR_SEC_W_DELAY:
			break;
		default:
			throw new Hopf6039Exception("Invalid argument");
		}
		
		// Only the exact CRLF constant sets 0x08; LFCR or any other value leaves the bit clear, so
		// crlf itself is not validated.
		if ( mb.crlf == SModeBytes.CRLF )
			val |= 0x08;
		
		// Likewise, only FORERUN_NO and LOCAL set their bits; any other value reads back as
		// FORERUN_YES or UTC.
		if ( mb.forerun == SModeBytes.FORERUN_NO ) val |= 0x40;
		
		if ( mb.timeBase == SModeBytes.LOCAL ) val |= 0x80;

		// Example: TRANS_MIN gives 0x01, CTLCHAR_STANDARD adds 0x14, CRLF adds 0x08 and LOCAL adds
		// 0x80, so with FORERUN_YES mb1 is 0x9D, which getModeBytes decodes back to the same
		// settings.
		raw.mb1 = val;
		
		// outputString must be one of the five constants 0 to 4; it is stored as a short in mb2.
		if ( mb.outputString == SModeBytes.STANDARD_6021 || mb.outputString == SModeBytes.STANDARD_6021_Y2K
				|| mb.outputString == SModeBytes.MASTER_SLAVE || mb.outputString == SModeBytes.SINEC_H1 
				|| mb.outputString == SModeBytes.T_STRING )
			raw.mb2 = (short)mb.outputString;
		else
			throw new Hopf6039Exception("Invalid argument");
		
		// Reached only after both bytes are validated, so a rejected argument never reaches the
		// device.
		evalHopfErr( wrapper_setModeBytes( m_fd, raw, com ) );
		
	}
	
	/**
	 * Passes sc straight through; unlike setModeBytes, no field is checked in Java.
	 */
	public void setSerialCompound( SSerialCompound sc, short com ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setSerialCompound( m_fd, sc, com ) );
	}
	
	public void getOptocoupler( SOptocoupler oc, short ocNr ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getOptocoupler( m_fd, oc, ocNr ) );
	}
	
	public void setOptocoupler( SOptocoupler oc, short ocNr ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setOptocoupler( m_fd, oc, ocNr ) );
	}
	
	public void getDCFSim( SDCFSim dcfsim ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getDCFSim( m_fd, dcfsim ) );
	}
	
	public void setDCFSim( SDCFSim dcfsim ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setDCFSim( m_fd, dcfsim ) );
	}
	
	public void getSysByte( SSysByte sb ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getSysByte( m_fd, sb ) );
	}
	
	public void setSysByte( SSysByte sb ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setSysByte( m_fd, sb ) );
	}
	
	public void resetHard()
	{
		jni_resetHardware( m_fd );
	}
	
	public void resetSoft()
	{
		jni_resetSoftware( m_fd );
	}
	
	public void getPosition( SPosition we, SPosition ns ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getPosition( m_fd, we, ns ) );
	}
	
	public void setPosition( SPosition we, SPosition ns ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setPosition( m_fd, we, ns ) );
	}
	
	public void getSatellites( SSatData sat) throws Hopf6039Exception
	{
		evalHopfErr( jni_getSatellites( m_fd, sat ) );
	}
	
	public void getAntenna( SAntenna antenna ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getAntenna( m_fd, antenna ) );
	}
	
	public void setReceptionMode( short mode ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setReceptionMode( m_fd, mode ) );
	}
	
	public void getIRIG( SIRIG irig ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getIRIG( m_fd, irig ) );
	}
	
	public void setIRIG( SIRIG irig ) throws Hopf6039Exception
	{
		evalHopfErr( wrapper_setIRIG( m_fd, irig ) );
	}
	
	public void getDeviceVersion( SDeviceVersion version ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getDeviceVersion( m_fd, version ) );
	}
	
	public void getDriverVersion( U8 driverVersion ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getDriverVersion( m_fd, driverVersion ) );
	}
	
	/**
	 * The native call writes into the caller's S32, whose value can be compared with
	 * CLOCK_TYPE_DCF77 or CLOCK_TYPE_GPS.
	 */
	public void getClockType( S32 clockType ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getClockType( m_fd, clockType ) );
	}
	
	public void getPCID( SPCID pcid ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getPCID( m_fd, pcid ) );
	}
	
	/**
	 * Callable before open, since it is static and needs no handle.
	 */
	public static void getDeviceNames( Vector vector ) throws Hopf6039Exception
	{
		evalHopfErr( jni_getDeviceNames( vector ) );
	}
	
	////////////////////////////////////////////////////////////////
	private Error		wrapper_setTimeAndDate( final long fd, final SDateTime dt )
	{
		// The parameters are final so the anonymous Functor can capture them; the native call runs
		// only when performSetOperation invokes call(), and the other wrappers follow the same
		// pattern.
		return performSetOperation( new Functor() { public Error call() { return jni_setTimeAndDate( fd, dt ); } } );
	}
	
	private Error		wrapper_setDiff( final long fd, final STimeDiff diff )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setDiff( fd, diff ); } } );
	}
	
	private Error		wrapper_setChangeover( final long fd, final SChangeover begin, final SChangeover end )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setChangeover( fd, begin, end ); } } );
	}
	
	private Error		wrapper_setPosition( final long fd, final SPosition we, final SPosition ns )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setPosition( fd, we, ns ); } } );
	}
	
	private Error		wrapper_setReceptionMode( final long fd, final short mode )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setReceptionMode( fd, mode ); } } );
	}
	
	private Error		wrapper_setSerialParams( final long fd, final SSerialParam param, final short com )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setSerialParams( fd, param, com ); } } );
	}
	
	private Error		wrapper_setModeBytes( final long fd, final SRawModeBytes mb, final short com )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setModeBytes( fd, mb, com ); } } );
	}
	
	private Error		wrapper_setSerialCompound( final long fd, final SSerialCompound sc, final short com )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setSerialCompound( fd, sc, com ); } } );
	}
	
	private Error		wrapper_setOptocoupler( final long fd, final SOptocoupler oc, final short ocNr )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setOptocoupler( fd, oc, ocNr ); } } );
	}
	
	private Error		wrapper_setDCFSim( final long fd, final SDCFSim dcfsim )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setDCFSim( fd, dcfsim ); } } );
	}
	
	private Error		wrapper_setSysByte( final long fd, final SSysByte sb )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setSysByte( fd, sb ); } } );
	}
	
	private Error		wrapper_setIRIG( final long fd, final SIRIG irig )
	{
		return performSetOperation( new Functor() { public Error call() { return jni_setIRIG( fd, irig ); } } );
	}
	
	/**
	 * One-method callback that defers a native set call until performSetOperation runs it.
	 */
	private interface Functor
	{
		public Error call();
	}
	
	/**
	 * Common path for every setter: runs the functor once and returns its Error unchanged, so
	 * evalHopfErr in the caller still decides success.
	 */
	private Error performSetOperation( Functor functor )
	{
		Error result;
		
		result = functor.call();
		
		return result;
	}
	
	private void sleep( int millis )
	{
		try
		{
			// Blocks the calling thread; an InterruptedException is rethrown unchecked, wrapped in
			// a RuntimeException.
			Thread.sleep( millis );
		}
		catch( InterruptedException exc )
		{
			throw new RuntimeException( exc );	// this should never happen
		}
		
	}
	
};
