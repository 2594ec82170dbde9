/*
 * Exercises two development-mode tools by starting a second JVM with this JVM's java binary and
 * class path, with development mode switched on and its working directory at run/ inside a
 * temporary folder. source() lays out the folder tree and writes one driver XML, and run() starts
 * the child and requires it to end with exit code 0 within 60 seconds. The compile test makes
 * CryptoServices the child's main class and reads back the .drv file it writes. The generate test
 * makes this class's own main the child's entry point; it drives the Generate driver dialog
 * through the event queue and exits with 1 if the copy never appears.
 */
package at.ixtenia.hmc.dialogs;

import static at.ixtenia.hmc.dialogs.NewDeviceWizardTest.find;
import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.internals.CryptoServices;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Development mode's Tools > Compile drivers and Tools > Generate driver, each run in a child JVM
 * whose working directory is run/ beside "HMC Drivers/driver_source/", as the program runs.
 */
class DevelopmentToolsTest {
	/**
	 * Used both as the XML file name and as the expected .drv name; the generate test's target id
	 * differs only in its trailing version, v0005 instead of v0001.
	 */
	static final String ID = "hopf0001_0100_RS232_v0001";

	/**
	 * A fresh folder per test, so the two tests never share driver_source or run/drivers.
	 */
	@TempDir
	Path dir;

	/**
	 * The child resolves these folders against its working directory run/, as ../HMC
	 * Drivers/driver_source and drivers; the XML's path is returned so the compile test can
	 * compare bytes.
	 */
	Path source() throws Exception {
		Path sources = Files.createDirectories(dir.resolve("HMC Drivers/driver_source"));
		Files.createDirectories(dir.resolve("run/drivers"));
		return Files.writeString(sources.resolve(ID + ".xml"), at.ixtenia.hmc.drivers.MainDeviceTest.source(ID));
	}

	void run(String main) throws Exception {
		// The java binary and class path come from this JVM's system properties, so the child
		// loads the same classes; inheritIO puts the child's output into the test log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dat.ixtenia.hmc.development_mode=true",
			"-cp", System.getProperty("java.class.path"), main).directory(dir.resolve("run").toFile()).inheritIO().start();
		// waitFor returns false on timeout, which fails here before exitValue could throw for a
		// process that is still running.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	/** Compile drivers (CryptoServices.generate_drivers, which CryptoServices.main runs) */
	@Test
	void compileDriversWritesTheDriverFiles() throws Exception {
		Path xml = source();
		run(CryptoServices.class.getName());
		File drv = dir.resolve("run/drivers/" + ID + ".drv").toFile();
		// The .drv written by the child is read back through readDriverFile, and its xml field
		// must equal the source file byte for byte.
		assertArrayEquals(Files.readAllBytes(xml), CryptoServices.readDriverFile(new FileInputStream(drv)).xml);
	}

	/** Generate driver: Duplicate the selected source under a new id */
	@Test
	void generateDriverDuplicatesASource() throws Exception {
		source();
		run(DevelopmentToolsTest.class.getName());
		// The child wrote the copy as ../HMC Drivers/... from run/, which is this folder.
		String copy = Files.readString(dir.resolve("HMC Drivers/driver_source/hopf0001_0100_RS232_v0005.xml"));
		// Both the id attribute and driver_version must follow the new id's suffix: v0005 gives
		// 00.05.
		assertTrue(copy.contains("id=\"hopf0001_0100_RS232_v0005\"") && copy.contains("driver_version=\"00.05\""), copy);
	}

	/** the child JVM of generateDriverDuplicatesASource: opens the dialog and duplicates as a user does */
	public static void main(String[] args) throws Exception {
		EventQueue.invokeLater(GenerateDriverDialog::showDialog);
		GenerateDriverDialog dialog = window(GenerateDriverDialog.class, d -> true);
		EventQueue.invokeAndWait(() -> find(dialog, JList.class, null).setSelectedIndex(0));
		// Queued with invokeLater, so this thread can go on to find the id prompt that the click
		// opens while the click's handler is still running.
		EventQueue.invokeLater(find(dialog, AbstractButton.class, Localizer.localize("@STR_Duplicate"))::doClick);
		// The prompt is taken to be any showing JDialog other than the generator itself.
		JDialog ask = window(JDialog.class, d -> d != dialog);
		EventQueue.invokeAndWait(() -> find(ask, JTextField.class, null).setText("hopf0001_0100_RS232_v0005"));
		EventQueue.invokeAndWait(find(ask, AbstractButton.class, Localizer.localize("@STR_OK"))::doClick);
		// Relative to the child's working directory run/.
		File copy = new File("../HMC Drivers/driver_source/hopf0001_0100_RS232_v0005.xml");
		// Polls for at most 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !copy.exists(); i++)
			Thread.sleep(50);
		EventQueue.invokeAndWait(() -> {}); // after the Duplicate action has written the copy
		// The exit code tells the parent test whether the copy exists; System.exit also ends the
		// JVM, which the open Swing dialog would otherwise keep alive.
		System.exit(copy.exists() ? 0 : 1);
	}
}
