/*
 * Runs HMCMain in a child JVM, the way a user starts it, and judges the result only by exit codes
 * and by the hmc_*.log files the child writes under <home>/HMC. start launches a java process with
 * this JVM's class path and a temporary user.home. logs joins the text of every log file, and
 * waitForLog polls that text until a string appears. One test checks that a second start finds the
 * lock while the first instance keeps running. The other runs Child twice to check that a language
 * picked before File > Exit is still active on the next start.
 */
package at.ixtenia.hmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HMCMain started as its users start it, each time in a child JVM with its own user.home (the
 * single-instance lock and System.exit stay out of the test JVM).
 */
public class HMCMainTest {

	@TempDir
	Path home;

	/**
	 * Uses the same java binary and class path as the test JVM so the child loads the same
	 * classes. stdout and stderr are merged into a temp file inside home, so no unread pipe can
	 * block the child.
	 */
	Process start(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, main));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true)
			.redirectOutput(File.createTempFile("child", ".out", home.toFile())).start();
	}

	/** the text of every log file in ~/HMC */
	String logs() throws Exception {
		StringBuilder sb = new StringBuilder();
		// listFiles returns null until the child has created the HMC directory; the loop below
		// then reads nothing.
		File[] files = home.resolve("HMC").toFile().listFiles((dir, name) -> name.startsWith("hmc_") && name.endsWith(".log"));
		for (File f : files == null ? new File[0] : files)
			sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return sb.toString();
	}

	String waitForLog(String text) throws Exception {
		// Polls at most 300 times at 100 ms, about 30 seconds. The assertion's message is the
		// whole log text, so a timeout shows what was actually logged.
		for (int i = 0; i < 300 && !logs().contains(text); i++)
			Thread.sleep(100);
		assertTrue(logs().contains(text), logs());
		return logs();
	}

	@Test
	void secondStartSeesTheLock() throws Exception {
		Process first = start(HMCMain.class.getName());
		try {
			waitForLog("Starting");
			Thread.sleep(1100); // the log file is named by the second of the start
			Process second = start(HMCMain.class.getName());
			try {
				waitForLog("lock == null"); // then it shows the "already running" warning
			} finally {
				second.destroy();
			}
			// The refused second start must not have disturbed the first instance.
			assertTrue(first.isAlive());
			// One log per start, so the second instance got far enough to write its own file.
			assertEquals(2, home.resolve("HMC").toFile().list((dir, name) -> name.endsWith(".log")).length);
		} finally {
			// waitFor makes sure the child has ended before the temporary home is removed.
			first.destroy();
			first.waitFor();
		}
	}

	@Test
	void exitSavesAndTheNextStartKeepsTheLanguage() throws Exception {
		// First run in a fresh home: Child prints the menu text, switches to German, prints it
		// again and exits.
		Process p = start(Child.class.getName(), "de-DE");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		// "menu: File" proves a fresh start is English; "menu: Datei" is the line printed after
		// the switch.
		assertTrue(waitForLog("menu: File").contains("menu: Datei"));
		assertTrue(Files.exists(home.resolve("HMC/startupLoader.cfg")));
		assertTrue(Files.exists(home.resolve("HMC/database.cfg")));

		// Old logs are deleted so the checks below only see the second run's output.
		for (File log : home.resolve("HMC").toFile().listFiles((dir, name) -> name.endsWith(".log")))
			assertTrue(log.delete());
		// No argument this time, so Child does not switch languages; any German text must come
		// from what the first run saved.
		p = start(Child.class.getName());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(waitForLog("menu: ").contains("menu: Datei"), logs());
		assertTrue(waitForLog("database: ").contains("database: {language=de-DE}"), logs());
	}

	/** Starts the program, logs the File menu's text, picks the language given, then File > Exit. */
	public static class Child {
		/**
		 * The loop polls until MainFrame has an instance that is showing, and only then touches
		 * the frame.
		 */
		public static void main(String[] args) throws Exception {
			HMCMain.main(new String[0]);
			while (MainFrame.getInstance() == null || !MainFrame.getInstance().isShowing())
				Thread.sleep(100);
			// All Swing access happens on the event thread. The test finds these printed lines in
			// the hmc_ log files, so standard output must reach them.
			EventQueue.invokeAndWait(() -> {
				MainFrame f = MainFrame.getInstance();
				System.out.println("menu: " + f.getJMenuBar().getMenu(0).getText());
				System.out.println("database: " + Database.map.get(HMCMainTest.class.getName()));
				if (args.length > 0) {
					// Stores the language under this test class's key. The second run must print
					// it back as {language=de-DE}, proving Database.map was saved and loaded
					// again.
					Database.map.put(HMCMainTest.class.getName(), new HashMap<>(Map.of("language", args[0])));
					JComboBox combo = ViewTestSupport.find(f.status_bar, JComboBox.class, 0);
					for (int i = 0; i < combo.getItemCount(); i++)
						if (((MainFrame.LangItem) combo.getItemAt(i)).langID.equals(args[0]))
							combo.setSelectedIndex(i);
					System.out.println("menu: " + f.getJMenuBar().getMenu(0).getText());
				}
				JMenu file = f.getJMenuBar().getMenu(0);
				// Menu 0, item 0 is File > Exit; the test expects it to end the child with exit
				// code 0.
				file.getItem(0).doClick();
			});
		}
	}
}
