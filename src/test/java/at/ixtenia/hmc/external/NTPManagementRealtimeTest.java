/*
 * Runs the realtime queries of NTPManagement against a local ntpd started through a shell script,
 * and checks that the peer list, system info, peer details and kernel info agree with one another.
 * The script is stopped afterwards only when this class started it.
 */
package at.ixtenia.hmc.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.ixtenia.tools.errors.HMCException;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The realtime pages' queries (modes 6 and 7) against a local ntpd (ntpsec) behind
 * stubs/ntp_mode7.py on 127.0.0.2; stubs/ntpd_start.sh starts both unless they run already.
 */
class NTPManagementRealtimeTest {

	static final String HOST = "127.0.0.2";
	static final File PIDFILE = new File("/tmp/hmc-ntpsec/mode7.pid");
	static boolean started;

	/**
	 * Runs the start script with start or stop and fails the test unless it exits with 0.
	 */
	static void script(String arg) throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/ntpd_start.sh", arg).inheritIO().start();
		assertEquals(0, p.waitFor(), "stubs/ntpd_start.sh " + arg);
	}

	@BeforeAll
	static void startNtpd() throws Exception {
		// An existing pid file means the daemons already run, so started stays false and stopNtpd
		// leaves them running.
		started = !PIDFILE.exists();
		script("start");
	}

	@AfterAll
	static void stopNtpd() throws Exception {
		if (started) {
			script("stop");
		}
	}

	@Test
	void peersSysinfoKerninfoAndDetails() throws Exception {
		NTPManagement.PeerData_ntpq peer = null;
		for (NTPManagement.PeerData_ntpq p : NTPManagement.get_peers_ntpq(HOST)) {
			// In ntpq's peer list '*' marks the selected system peer; the loop keeps the last such
			// entry.
			if (p.status_char == '*') {
				peer = p;
			}
		}
		assertEquals("127.127.1.0", peer.src_addr_string);

		NTPManagement.SysInfo sys = NTPManagement.get_sysinfo(HOST);
		assertEquals(peer.src_addr_string, sys.peer_string);
		// The server's own stratum is one more than that of the peer it follows.
		assertEquals(peer.stratum + 1, sys.stratum);

		NTPManagement.PeerDetails details = NTPManagement.get_peer_details(HOST, peer.src_addr_string);
		assertEquals(peer.src_addr_string, details.src_addr_string);
		assertEquals(peer.stratum, details.stratum);
		assertEquals(peer.hmode, details.hmode);
		assertEquals(peer.precision, details.precision, 0.0);

		// the kernel's frequency tolerance, 500 ppm on Linux
		assertEquals(500.0, NTPManagement.get_kerninfo(HOST).frequency_tolerance, 0.0);
	}

	@Test
	void peerUnknownToNtpdIsAnError() {
		assertThrows(HMCException.class, () -> NTPManagement.get_peer_details(HOST, "127.0.0.9"));
	}
}
