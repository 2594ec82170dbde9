/*
 * Runs GenerateDriverDialog's main in a child JVM from run/ and drives its console mode through
 * standard input. The test prepares driver_source with one XML copied from the project's sample
 * sources, a matching Impl java file and an empty new/ folder. It sends one command line, closes
 * stdin and captures stdout in a log. It then expects version-bumped copies in new/: id and
 * driver_version move from v0001 to v0002 and 00.02, and the Impl class is renamed to match.
 */
package at.ixtenia.hmc.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateDriverDialogTest {
	@TempDir
	Path dir;

	/** Runs main as a user does: from run/, with the sample driver sources in ../HMC Drivers/driver_source/. */
	@Test
	void upgradesAllDriverSources() throws Exception {
		// Creates new/ inside driver_source and keeps driver_source itself as sources.
		Path sources = Files.createDirectories(dir.resolve("HMC Drivers/driver_source/new")).getParent();
		// Resolved against the test's working directory, where the project's sample sources lie.
		Files.copy(Path.of("HMC Drivers/driver_source/hopf0001_0100_RS232_v0001.xml"),
				sources.resolve("hopf0001_0100_RS232_v0001.xml"));
		Files.writeString(sources.resolve("hopf0001_0100_RS232_v0001Impl.java"), "class hopf0001_0100_RS232_v0001Impl {}\n");

		Path log = dir.resolve("out.log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), GenerateDriverDialog.class.getName())
				.directory(Files.createDirectories(dir.resolve("run")).toFile())
				.redirectError(ProcessBuilder.Redirect.INHERIT).redirectOutput(log.toFile()).start();
		// Closing the stream after the command ends the child's input.
		try (OutputStream in = p.getOutputStream()) {
			in.write("upgrade all driver sources\n".getBytes(StandardCharsets.UTF_8));
		}
		// The wait is bounded; destroy is harmless for an ended process and stops a hung one, and
		// the log is read before assertTrue so a timeout shows the captured output.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroy();
		String out = Files.readString(log);
		assertTrue(ended, out);
		assertEquals("adding: hopf0001_0100_RS232_v0001.xml\ndone.\n", out);

		String xml = Files.readString(sources.resolve("new/hopf0001_0100_RS232_v0002.xml"));
		assertTrue(xml.contains("id=\"hopf0001_0100_RS232_v0002\""), xml);
		assertTrue(xml.contains("driver_version=\"00.02\""), xml);
		assertEquals("class hopf0001_0100_RS232_v0002Impl {}\n",
				Files.readString(sources.resolve("new/hopf0001_0100_RS232_v0002Impl.java")));
	}
}
