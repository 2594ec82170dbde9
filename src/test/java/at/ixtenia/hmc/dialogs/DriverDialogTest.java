/*
 * Drives the driver management dialog in this JVM against a drivers folder under the current
 * working directory. drv() builds a driver file from the shared sample source with a chosen id and
 * minimum version, add() answers the Add button's file dialog through
 * ReinitializeDialogTest.choose, and drivers() snapshots the list model. The single test lists one
 * preinstalled driver and checks its details. It then tries three Add cases, of which only the
 * last is accepted, and deletes the added driver through a YesNoDialog. The finally block removes
 * both driver files, and removes the folder only if the test created it.
 */
package at.ixtenia.hmc.dialogs;

import static at.ixtenia.hmc.dialogs.NewDeviceWizardTest.error;
import static at.ixtenia.hmc.dialogs.NewDeviceWizardTest.find;
import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.drivers.MainDeviceTest;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Devices > Driver management: the installed drivers with their details, Add with its checks
 * (file named after the driver id, minimum HMC version), Delete. Needs a display (xvfb-run).
 */
class DriverDialogTest {
	/**
	 * ID is installed before the dialog opens; NEW is the id that Add finally accepts and Delete
	 * removes.
	 */
	static final String ID = "hopf0001_0100_RS232_v0001", NEW = "hopf0001_0100_RS232_v0002";

	@TempDir
	Path dir;

	/**
	 * The id is replaced everywhere in the XML text, while the minimum version is swapped only
	 * where the source holds min_hmc_version="01.00". The result goes through MainDeviceTest.drv
	 * and is written to file, whose name may differ from id.
	 */
	static Path drv(Path file, String id, String minVersion) throws Exception {
		String xml = MainDeviceTest.source(ID).replace(ID, id).replace("min_hmc_version=\"01.00\"", "min_hmc_version=\"" + minVersion + "\"");
		return Files.write(file, MainDeviceTest.drv(xml));
	}

	/** Add, answered in the file dialog with file */
	static void add(DriverDialog dialog, Path file) throws Exception {
		ReinitializeDialogTest.choose(find(dialog, AbstractButton.class, Localizer.localize("@STR_Add"))::doClick, file.toFile());
	}

	/**
	 * Copies the model's elements in order so the list can be compared through Arrays.asList.
	 */
	static Object[] drivers(JList list) {
		Object[] items = new Object[list.getModel().getSize()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getModel().getElementAt(i);
		return items;
	}

	@Test
	void listsAddsAndDeletesDrivers() throws Exception {
		// mkdir returns false when drivers already exists, so made records whether cleanup may
		// remove the folder.
		boolean made = new File("drivers").mkdir();
		drv(Path.of("drivers/" + ID + ".drv"), ID, "01.00");
		EventQueue.invokeLater(DriverDialog::showDialog);
		DriverDialog dialog = window(DriverDialog.class, d -> true);
		try {
			JList list = find(dialog, JList.class, null);
			assertEquals(Arrays.asList(ID), Arrays.asList(drivers(list)));
			EventQueue.invokeAndWait(() -> list.setSelectedIndex(0));
			// Selecting the row fills the details area, which must name the RS232 channel of the
			// sample source.
			String details = find(dialog, JTextArea.class, null).getText();
			assertTrue(details.contains(Localizer.localize("@STR_Channel") + ": RS232"), details);

			// The file name renamed.drv does not match the id inside, so Add is refused with the
			// file-name error.
			add(dialog, drv(dir.resolve("renamed.drv"), NEW, "01.00"));
			assertTrue(error().contains(Localizer.localize("@STR_MisfitDriverFileName")));
			// The name matches but the minimum version 01.14 is refused with the version error,
			// while 01.13 in the next step is accepted.
			add(dialog, drv(dir.resolve("hopf0001_0100_RS232_v0003.drv"), "hopf0001_0100_RS232_v0003", "01.14"));
			assertTrue(error().contains(Localizer.localize("@STR_MisfitHMCVersion")));
			add(dialog, drv(dir.resolve(NEW + ".drv"), NEW, "01.13"));
			// The empty runnable waits until events queued by Add have run, before the list is
			// read.
			EventQueue.invokeAndWait(() -> {});
			assertEquals(Arrays.asList(ID, NEW), Arrays.asList(drivers(list)));
			assertTrue(new File("drivers/" + NEW + ".drv").exists());

			// Delete (shown in development mode) with the question answered yes
			EventQueue.invokeAndWait(() -> list.setSelectedIndex(1));
			// Delete is looked up among the OK button's siblings in the same parent; its click is
			// queued because it opens the YesNoDialog that this thread must answer.
			for (Component c : find(dialog, AbstractButton.class, Localizer.localize("@STR_OK")).getParent().getComponents())
				if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(Localizer.localize("@STR_Delete")))
					EventQueue.invokeLater(((AbstractButton) c)::doClick);
			YesNoDialog question = window(YesNoDialog.class, d -> true);
			EventQueue.invokeAndWait(find(question, AbstractButton.class, Localizer.localize("@STR_Yes"))::doClick);
			EventQueue.invokeAndWait(() -> {});
			assertFalse(new File("drivers/" + NEW + ".drv").exists());
			assertEquals(Arrays.asList(ID), Arrays.asList(drivers(list)));
		} finally {
			// Runs even after a failed assertion; delete on a missing file only returns false, so
			// either driver file may already be gone.
			EventQueue.invokeAndWait(dialog::dispose);
			new File("drivers/" + NEW + ".drv").delete();
			new File("drivers/" + ID + ".drv").delete();
			if (made)
				new File("drivers").delete();
		}
	}
}
