/*
 * Drives ConfigurationTool.main as a command-line program: run swaps System.out and System.err for
 * buffers, calls main, restores both in finally and returns the two texts. One test serializes a
 * format string, a DeviceDescriptor, a key string, an Integer and a newline string into a temp
 * file and checks the printed dump; the other passes no arguments and expects the syntax message
 * on stderr.
 */
package at.ixtenia.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.DeviceDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationToolTest {
	@TempDir
	Path dir;

	/** Runs main and gives back what it printed on stdout and stderr. */
	private static String[] run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bufOut = new ByteArrayOutputStream(), bufErr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bufOut, true));
		System.setErr(new PrintStream(bufErr, true));
		try {
			ConfigurationTool.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {bufOut.toString(), bufErr.toString()};
	}

	@Test
	void printsAConfigurationFile() throws Exception {
		File f = dir.resolve("device.cfg").toFile();
		// The objects are written one after another with writeObject, and the expected dump lists
		// them in the same order.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
			oos.writeObject("hmc device status v00.01");
			oos.writeObject(new DeviceDescriptor(1.0, "Clock", "hopf6870_0102_RS232_v0003", "/dev/ttyS0", false));
			oos.writeObject("_time.offset");
			oos.writeObject(Integer.valueOf(5));
			oos.writeObject("\n");
		}
		String[] printed = run(f.getPath());
		assertTrue(printed[0].contains("file format: \"hmc device status v00.01\""), printed[0]);
		assertTrue(printed[0].contains("device descriptor: \"Clock - hopf6870_0102_RS232_v0003:/dev/ttyS0\""), printed[0]);
		// The Integer is printed as its class name, then its value on the next line after a tab.
		assertTrue(printed[0].contains("string: \"_time.offset\"\njava.lang.Integer\n\t5\n"), printed[0]);
		assertTrue(printed[1].isEmpty(), printed[1]);
	}

	@Test
	void wrongArgumentCountPrintsTheSyntax() {
		String[] printed = run();
		assertTrue(printed[1].contains("Illegal number of arguments: 0\nsyntax: ConfigurationTool <path>"), printed[1]);
		// No "Exception" in stderr means the bad count is reported as text, not as a stack trace.
		assertFalse(printed[1].contains("Exception"), printed[1]);
	}
}
