package at.ixtenia.hmc.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import at.ixtenia.hmc.drivers.SerialPortPtyTest;
import at.ixtenia.hmc.drivers.StringConnectionTest;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools > Reinitialize device against the device stand-in on one end of a socat pty pair; the
 * dialog opens the other end. Needs a display (xvfb-run).
 */
public class ReinitializeDialogTest
{
	@TempDir
	static Path dir;
	static Process socat, standin;
	static Path portA;

	@BeforeAll
	static void start() throws Exception
	{
		portA = dir.resolve("ttyA");
		Path portB = dir.resolve("ttyB");
		socat = SerialPortPtyTest.startPtyPair(portA, portB);
		standin = StringConnectionTest.startStandin("--serial", portB.toString());
		// Lists portA as a comport, so the dialog's port combo can select it. stop clears it
		// again.
		System.setProperty("javax.comm.ports", portA.toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		System.clearProperty("javax.comm.ports");
		standin.destroy();
		socat.destroy();
		// Waits until socat has ended before the temporary folder with its links is removed.
		socat.waitFor();
	}

	/** the first showing window of the type that passes test; waits up to 10 s for it */
	public static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception
	{
		// The sleep sits in the update part, so the first look is immediate; 200 × 50 ms gives 10
		// s. The error names the type that never showed.
		for(int i = 0; i < 200; i++, Thread.sleep(50))
			for(Window w : Window.getWindows())
				if(type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
					return type.cast(w);
		throw new AssertionError(type.getName());
	}

	public static <T extends Window> T window(Class<T> type) throws Exception
	{
		return window(type, w -> true);
	}

	/** runs action (which opens a file dialog) and answers the dialog with file, as a user would */
	public static void choose(Runnable action, File file) throws Exception
	{
		EventQueue.invokeLater(action);
		FileDialog chooser = window(FileDialog.class);
		Thread.sleep(1000); // GTK lists the folder first: the JDK crashes when its dialog closes during that
		EventQueue.invokeAndWait(() -> {
			// The trailing separator marks a folder. Hiding the dialog ends it as the user's OK
			// would, with directory and file set.
			chooser.setDirectory(file.getParent() + File.separator);
			chooser.setFile(file.getName());
			chooser.setVisible(false);
		});
		// Lets the events caused by the closing run before the caller checks.
		EventQueue.invokeAndWait(() -> {});
	}

	/** the first component of the type in c, with the text unless that is null */
	public static <T> T find(Container c, Class<T> type, String text)
	{
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText())))
				return type.cast(child);
			T t = child instanceof Container ? find((Container)child, type, text) : null;
			if(t != null)
				return t;
		}
		return null;
	}

	static List<Object> log(ReinitializeDialog dialog)
	{
		return Arrays.asList(dialog.m_model.toArray());
	}

	@Test
	void sendsTheCommandFileAndLogsTheAnswers() throws Exception
	{
		String header = "<header><info>test</info><version>1</version><cycle>100</cycle><timeout>1000</timeout></header>\n";
		// Two commands, each framed by <stx> and <etx>.
		Path rdf = Files.writeString(dir.resolve("a.rdf"), header + "<stx>:CFG;Clock 2;0007;1;1<cr><lf><etx>\n<stx>:CFG<cr><lf><etx>\n");
		ReinitializeDialog[] d = new ReinitializeDialog[1];
		// The dialog is built on the event thread, as Swing components must be.
		EventQueue.invokeAndWait(() -> d[0] = new ReinitializeDialog());
		ReinitializeDialog dialog = d[0];
		try
		{
			choose(dialog::openFileDialog, rdf.toFile());
			assertTrue(dialog.m_jbuttonStart.isEnabled());
			EventQueue.invokeAndWait(() -> {
				dialog.jcomboComport.setSelectedItem(portA.toString());
				dialog.m_jbuttonStart.doClick();
			});
			// Start is enabled again when the run ends; waits up to 5 s.
			for(int i = 0; i < 100 && !dialog.m_jbuttonStart.isEnabled(); i++)
				Thread.sleep(50);
			List<Object> log = log(dialog);
			assertTrue(log.contains("establishing connection to " + portA + ":9600-8-N-1"), log.toString());
			// The next-to-last log line is the device's answer to the last :CFG command.
			assertTrue(log.get(log.size() - 2).toString().endsWith(" receiving :CFG;Clock 2;0007;1;1"), log.toString());
			assertEquals("finished successfully.", log.get(log.size() - 1));

			File saved = dir.resolve("saved.log").toFile();
			choose(dialog::saveFile, saved);
			// The saved file holds the log line for line.
			assertEquals(log, Arrays.asList(Files.readAllLines(saved.toPath()).toArray()));

			// a version of 0 is refused: nothing to send, Start stays off
			Files.writeString(rdf, header.replace("<version>1<", "<version>0<") + "<stx>:CFG<cr><lf><etx>\n");
			EventQueue.invokeAndWait(dialog.m_model::clear);
			choose(dialog::openFileDialog, rdf.toFile());
			ErrorDialog error = window(ErrorDialog.class);
			String text = find(error, JTextArea.class, null).getText();
			EventQueue.invokeAndWait(error::dispose);
			// The log line may come after the error dialog, so this polls for it.
			for(int i = 0; i < 100 && !log(dialog).contains("reading 0 commands"); i++)
				Thread.sleep(50);
			assertTrue(text.contains("\"version\""), text);
			assertFalse(dialog.m_jbuttonStart.isEnabled());
			assertTrue(log(dialog).contains("reading 0 commands"), log(dialog).toString());
		}
		finally
		{
			EventQueue.invokeAndWait(dialog::dispose);
		}
	}
}
