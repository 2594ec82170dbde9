package at.ixtenia.lib.hopf6039;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The library over the native stand-in (stubs/hopf6039, built into java.library.path): devices
 * are listed, the licence is refused, and calls on the unopened card report its Error.
 */
class Hopf6039Test
{
	@Test
	void listOpenAndUnopenedCall() throws Exception
	{
		Vector names = new Vector();
		Hopf6039.getDeviceNames( names );
		assertTrue( names.contains( "hopf6039_0" ) );

		Hopf6039 card = new Hopf6039();
		// Any key is refused here, so the card stays unopened for the call below.
		Hopf6039Exception refused = assertThrows( Hopf6039Exception.class, () -> card.open( "any key", "hopf6039_0" ) );
		assertEquals( Hopf6039.ERROR_ID_INVALID_LICENSE, refused.error.error_id );

		Hopf6039Exception unopened = assertThrows( Hopf6039Exception.class, () -> card.getTimeAndDateUTC( new SDateTime() ) );
		assertEquals( Hopf6039.ERROR_ID_SYSTEM, unopened.error.error_id );
		// The exception message carries the system error string of its Error.
		assertTrue( unopened.getMessage().contains( unopened.error.system_error_string ) );
	}
}
