package at.ixtenia.hmc.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.drivers.hopf_string.TCPIPStringConnection;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Probes the device stand-in (stubs/device_standin.py) through both connection kinds.
 */
public class StringConnectionTest {

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** starts the stand-in as device type hopf0001, firmware 01.00, and waits until it listens */
    public static Process startStandin(String... options) throws Exception {
        // Climbs from the working directory through its parents until one holds the script, so the
        // test runs from the project root or any folder below it.
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/device_standin.py").exists())
            root = root.getParentFile();
        String[] command = {"python3", new File(root, "stubs/device_standin.py").getPath(),
                "--device-type", "hopf0001", "--firmware", "0100", "--value", "CFG=Clock 1;0042;1;2"};
        // The fixed command and the caller's options are joined into one array, with the options
        // last.
        String[] all = new String[command.length + options.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(options, 0, all, command.length, options.length);
        Process process = new ProcessBuilder(all).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        return process;
    }

    @Test
    void probesOverNetcatAndTCPIP() throws Exception {
        int tcp = freePort(), tcpip = freePort();
        Process standin = startStandin("--tcp", "" + tcp, "--tcpip", "" + tcpip, "--user", "admin", "--password", "secret");
        try {
            StringConnection.HopfDevice device = SerialStringConnection.probeHopfDevice("netcat://localhost:" + tcp);
            assertEquals("hopf0001", device.deviceID);
            assertEquals("0100", device.deviceVersion);

            TCPIPStringConnection tcpconn = new TCPIPStringConnection("localhost:" + tcpip);
            try {
                // A wrong password makes login return false rather than throw, and the same
                // connection then accepts the right one.
                assertFalse(tcpconn.login("admin", "wrong"));
                assertTrue(tcpconn.login("admin", "secret"));
                device = tcpconn.probeHopfDeviceVersion("hopf0001");
                assertEquals("hopf0001", device.deviceID);
                assertEquals("0100", device.deviceVersion);
            } finally {
                tcpconn.dispose();
            }
        } finally {
            standin.destroy();
        }
    }

    @Test
    void loginTimesOutWhenNothingAnswers() throws Exception {
        // This socket is never accepted, so nothing ever answers on it; login must end in a
        // connection failure.
        try (ServerSocket silent = new ServerSocket(0)) {
            TCPIPStringConnection tcpconn = new TCPIPStringConnection("localhost:" + silent.getLocalPort());
            try {
                assertThrows(HMCException_ConnectionFailure.class, () -> tcpconn.login("admin", "secret"));
            } finally {
                tcpconn.dispose();
            }
        }
    }
}
