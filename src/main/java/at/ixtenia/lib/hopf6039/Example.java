package at.ixtenia.lib.hopf6039;

import java.util.Vector;

/**
 * Short example of the library: lists the cards and opens one with a licence key.
 * Usage: java -Djava.library.path=DIR at.ixtenia.lib.hopf6039.Example LICENCE_KEY [DEVICE]
 */
public class Example
{
	public static void main( String[] args ) throws Hopf6039Exception
	{
		Vector names = new Vector();
		Hopf6039.getDeviceNames( names );
		System.out.println( "devices: " + names );
		
		// The device is the second argument if one is given, else the first listed card, else an
		// empty string.
		String device = args.length > 1 ? args[1] : names.isEmpty() ? "" : (String)names.get( 0 );
		Hopf6039 card = new Hopf6039();
		try
		{
			// Without arguments the licence key is an empty string.
			card.open( args.length > 0 ? args[0] : "", device );
		}
		catch( Hopf6039Exception exc )
		{
			// A refused open ends the example before any time is read.
			System.out.println( "open " + device + " refused:" + exc.getMessage() );
			return;
		}
		
		SDateTime dt = new SDateTime();
		card.getTimeAndDateUTC( dt );
		System.out.printf( "UTC: %04d-%02d-%02d %02d:%02d:%02d%n", dt.year, dt.month, dt.day, dt.hour, dt.minute, dt.second );
		card.close();
	}
}
