/*
 * Opens the DCF77 record view with a few records, saves it through its Save button and file
 * dialog, reopens the saved file and saves it again to compare the bytes. A second test checks the
 * two errors that opening a file can raise. Both tests need a display.
 */
package at.ixtenia.hmc.external;

import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.choose;
import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.internals.Localizer;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (xvfb-run). */
class DCF77RecordViewTest {
	@TempDir
	Path dir;

	/**
	 * Finds the view that show opened by scanning all frames for a visible record view; with none
	 * open the test fails.
	 */
	private static DCF77RecordView openView() {
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f instanceof DCF77RecordView)
				return (DCF77RecordView)f;
		throw new AssertionError("no record view open");
	}

	/** Presses Save and answers the file dialog with f, as a user would. */
	private static void save(DCF77RecordView view, File f) throws Exception {
		JButton jbuttonSave = find(view, JButton.class, Localizer.localize("@STR_Save"));
		// An empty visible rectangle means the button is laid out but cannot be seen, so a user
		// could not press it.
		assertFalse(jbuttonSave.getVisibleRect().isEmpty(), "Save button hidden");
		choose(jbuttonSave::doClick, f);
	}

	@Test
	void savedRecordOpensAgain() throws Exception {
		DCF77RecordView.show("DCF77 clock", 1700000000000L, new long[] {0x10200L, 0x20300L, 0x50100L});
		File first = dir.resolve("first.dcf").toFile(), second = dir.resolve("second.dcf").toFile();
		DCF77RecordView view = openView();
		save(view, first);
		view.dispose();

		DCF77RecordView.show(first.getPath());
		view = openView();
		save(view, second);
		view.dispose();
		assertTrue(first.length() > 0);
		// Saving the loaded file must give the same bytes as saving the records built in memory,
		// so writing and reading keep every field.
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
	}

	/** MainFrame shows "file not found" for the first and "corrupt file" for the second. */
	@Test
	void missingAndCorruptFilesFailDifferently() throws Exception {
		assertThrows(FileNotFoundException.class, () -> DCF77RecordView.show(dir.resolve("none.dcf").toString()));
		Path corrupt = Files.writeString(dir.resolve("corrupt.dcf"), "not a record");
		// A file that exists but does not parse must fail with an IOException other than
		// FileNotFoundException, which keeps the two cases apart for the caller.
		IOException exc = assertThrows(IOException.class, () -> DCF77RecordView.show(corrupt.toString()));
		assertFalse(exc instanceof FileNotFoundException);
	}
}
