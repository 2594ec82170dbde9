/*
 * Runs the serial tools against a socat pty pair that all tests share: the tools open portA, the
 * tests write raw bytes into portB. startPtyPair must run first, since it also names portA in
 * javax.comm.ports so the javax.comm replacement lists the pty. OscPanel is painted into an image
 * on the event thread, Osc.main's usage dialog is found among the open windows, and SerialSniffer
 * runs in a child JVM whose output goes to files.
 */
package at.ixtenia.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import at.ixtenia.hmc.drivers.SerialPortPtyTest;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Osc and SerialSniffer on one end of a socat pty pair, the test writing into the other end.
 * Needs a display (xvfb-run).
 */
class SerialToolsTest
{
	@TempDir
	static Path dir;
	static Process socat;
	static Path portA, portB;

	@BeforeAll
	static void startPtyPair() throws Exception
	{
		portA = dir.resolve("ttyA");
		portB = dir.resolve("ttyB");
		socat = SerialPortPtyTest.startPtyPair(portA, portB);
		// The javax.comm replacement adds the paths in this property to the ports it lists, since
		// purejavacomm does not list the pty.
		System.setProperty("javax.comm.ports", portA.toString());
	}

	@AfterAll
	static void stopPtyPair() throws Exception
	{
		System.clearProperty("javax.comm.ports");
		socat.destroy();
		socat.waitFor();
	}

	/** sleeps until the given millisecond of the next second */
	static long at(int millis) throws InterruptedException
	{
		// Always sleeps into the next second: at 12345 ms, at(500) sleeps 1000 + 500 - 345 = 1155
		// ms and wakes at 13500.
		Thread.sleep(1000 + millis - System.currentTimeMillis() % 1000);
		return System.currentTimeMillis();
	}

	@Test
	void oscPlotsWhereInTheSecondBytesArrive() throws Exception
	{
		OscPanel panel = new OscPanel(portA + ":9600-8-n-1");
		try(FileOutputStream device = new FileOutputStream(portB.toFile()))
		{
			at(500);
			// Sent 500 ms into the second; the 300 ms wait gives the panel time to receive the
			// bytes before it is painted.
			device.write("\002T\r\n\003".getBytes());
			Thread.sleep(300);
			BufferedImage img = new BufferedImage(1220, 100, BufferedImage.TYPE_INT_RGB);
			// invokeAndWait paints on the event thread and returns only once the image is
			// complete, so the scan below sees every pixel.
			EventQueue.invokeAndWait(() -> {
				panel.setSize(img.getWidth(), img.getHeight());
				Graphics g = img.createGraphics();
				g.setClip(0, 0, img.getWidth(), img.getHeight());
				panel.paint(g);
			});
			// Starts at the image width, so with no non-white pixel left stays 1220 and the
			// assertion fails.
			int left = img.getWidth();
			for(int x = 0; x < img.getWidth(); x++)
				for(int y = 0; y < img.getHeight(); y++)
					if(img.getRGB(x, y) != Color.white.getRGB())
						left = Math.min(left, x);
			// 500 ms into the second: half of the 1000 pixels the panel has for a second
			assertTrue(left >= 505 && left < 545, "text starts at x " + left);
		}
		finally
		{
			panel.dispose();
		}
		// The test expects 9 data bits to be rejected with IllegalArgumentException and a path
		// that does not exist to give "Port not found".
		assertThrows(IllegalArgumentException.class, () -> new OscPanel(portA + ":9600-9-n-1"));
		Exception exc = assertThrows(Exception.class, () -> new OscPanel(dir.resolve("none").toString()));
		assertTrue(exc.getMessage().contains("Port not found"), exc.getMessage());
	}

	@Test
	void oscWithoutPortShowsItsUsage() throws Exception
	{
		Osc.main(new String[0]);
		JDialog box = null;
		// Polls up to 100 times, 50 ms apart, about 5 s in all, for a showing dialog; if none
		// shows, box stays null and the test fails.
		for(int i = 0; box == null && i < 100; i++, Thread.sleep(50))
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing())
					box = (JDialog)w;
		Object message = ((JOptionPane)box.getContentPane().getComponent(0)).getMessage();
		EventQueue.invokeAndWait(box::dispose);
		assertTrue(message.toString().contains("usage:\nOsc COM1"), message.toString());
	}

	static Process sniffer(String arg) throws Exception
	{
		// A separate JVM with the same class path; the port list is passed with -D because
		// System.setProperty does not reach a child process, and each start overwrites the out and
		// err files.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djavax.comm.ports=" + portA,
			"-cp", System.getProperty("java.class.path"), SerialSniffer.class.getName(), arg)
			.redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile()).start();
	}

	@Test
	void snifferPrintsEachFrameOnItsOwnLine() throws Exception
	{
		Process process = sniffer(portA + ":9600-8-N-1");
		try(FileOutputStream device = new FileOutputStream(portB.toFile()))
		{
			// Gives the child JVM 1.5 s to start and open portA before the bytes arrive.
			Thread.sleep(1500);
			// ISO-8859-1 turns \377 into the single byte 0xFF; the expected output shows control
			// bytes as <n>, that byte as <-1>, and a line break before each <2>.
			device.write("\002:T;01\r\n\003\002:T;02\r\n\003\377".getBytes("ISO-8859-1"));
			Thread.sleep(500);
		}
		finally
		{
			process.destroy();
			process.waitFor();
		}
		String out = Files.readString(dir.resolve("out"));
		assertEquals("starting tight loop...\n\n<2>:T;01<13><10><3>\n<2>:T;02<13><10><3><-1>", out);

		// Lower-case n parity is rejected by the sniffer, unlike OscPanel above; the process must
		// then exit on its own within 10 s.
		process = sniffer(portA + ":9600-8-n-1");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		String err = Files.readString(dir.resolve("err"));
		assertTrue(err.contains("illegal parity mode char: n"), err);
	}
}
