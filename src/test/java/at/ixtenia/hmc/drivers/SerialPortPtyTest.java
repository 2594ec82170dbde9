package at.ixtenia.hmc.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_PortInUse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The serial connection over a pty pair made by socat: one end is the port that the program
 * opens through javax.comm (named by the javax.comm.ports setting), the other end plays the device.
 */
public class SerialPortPtyTest
{
	/**
	 * Static, so one folder holds the pty links for the whole class.
	 */
	@TempDir
	static Path dir;
	static Process socat;
	static Path portA, portB;

	/** starts socat with a pty pair linked as i_portA and i_portB and waits for both links */
	public static Process startPtyPair(Path i_portA, Path i_portB) throws Exception
	{
		Process process = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + i_portA, "pty,raw,echo=0,link=" + i_portB)
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Waits up to 100 x 50 ms = 5 s for both links. It returns even if they never appear, and
		// opening the port then fails.
		for(int i = 0; i < 100 && !(Files.exists(i_portA) && Files.exists(i_portB)); i++)
			Thread.sleep(50);
		return process;
	}

	@BeforeAll
	static void startPtyPair() throws Exception
	{
		portA = dir.resolve("ttyA");
		portB = dir.resolve("ttyB");
		socat = startPtyPair(portA, portB);
		// Set before any connection is made. The ports the program may open are the two links and
		// a path that does not exist, the last for missingPortIsAConnectionFailure.
		System.setProperty("javax.comm.ports", portA + File.pathSeparator + portB + File.pathSeparator + dir.resolve("missing"));
	}

	@AfterAll
	static void stopPtyPair() throws InterruptedException
	{
		System.clearProperty("javax.comm.ports");
		socat.destroy();
		// Waits until socat has ended, so the ptys are gone before the next class runs.
		socat.waitFor();
	}

	@Test
	void requestIsSentAndAnswerReceived() throws Exception
	{
		SerialStringConnection connection = new SerialStringConnection(portA + ":9600-8-N-1");
		try(final RandomAccessFile device = new RandomAccessFile(portB.toFile(), "rw"))
		{
			final ByteArrayOutputStream received = new ByteArrayOutputStream();
			Thread thread = new Thread(() -> {
				try
				{
					// reads the request up to its ETX, then answers with an STX..CR LF ETX frame
					for(int b; (b = device.read()) != -1 && b != 3; )
						received.write(b);
					device.write("\002:1234\r\n\003".getBytes());
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
			});
			thread.start();
			// decorateString("T") goes out as STX, T, CR LF and an ETX that ends the reader's
			// loop. The answer text is what lies between STX and CR LF, here ":1234".
			StringConnection.Answer answer = connection.request(1, SerialStringConnection.decorateString("T"), 3000);
			// Bounded, so a stuck reader cannot hang the test.
			thread.join(3000);
			assertEquals(":1234", answer.text);
			assertEquals("\002T\r\n", received.toString());

			// a second open of the same port while the first holds it
			assertThrows(HMCException_PortInUse.class, () -> new SerialStringConnection(portA + ":9600-8-N-1"));
		}
		finally
		{
			// Disposed only after the second open was refused while this connection held the port.
			connection.dispose();
		}
	}

	@Test
	void missingPortIsAConnectionFailure()
	{
		assertThrows(HMCException_ConnectionFailure.class,
			() -> new SerialStringConnection(dir.resolve("missing") + ":9600-8-N-1"));
	}
}
