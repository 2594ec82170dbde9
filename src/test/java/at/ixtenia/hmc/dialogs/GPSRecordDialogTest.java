/*
 * Checks the GPS record viewer by writing a small record file with a header and one data line,
 * opening it as the tool does and rendering the list's first cell into an image. view() runs
 * showDialog on its own thread and polls all windows for up to about 10 s until the dialog shows.
 * It then reads the row count, paints row 0 and clicks OK on the event thread, and joins the
 * opener thread. One test checks pixel colours of that row; the other feeds a line without seven
 * fields and reads the message the dialog prints to System.err.
 */
package at.ixtenia.hmc.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (xvfb-run). */
class GPSRecordDialogTest {
	/**
	 * Seven tab-separated fields, one for each column name in the header line; the wrong-line test
	 * depends on exactly this count.
	 */
	static final String ROW = "1700000000000\t2024-01-02\t03:04:05\tR *\t9\t7 *\t0A400B28";

	@TempDir
	Path dir;

	/** Opens the file as Tools > View GPS record does, paints the first row, closes the dialog. */
	private BufferedImage view(String data_line, int[] rows) throws Exception {
		Path file = Files.writeString(dir.resolve("rec.gps"), "gps reception record\n4:1.0\n"
				+ "Clock - hopf6870_0102_RS232_v0003:/dev/ttyS0\nID\nsystime,date,time,status,vis,rec,raw\n"
				+ "data: " + data_line + "\n");
		// showDialog runs on its own thread because it may not return until the dialog closes;
		// checked exceptions are wrapped because a Runnable cannot throw them.
		Thread t = new Thread(() -> {
			try {
				GPSRecordDialog.showDialog(file.toString());
			} catch (Exception exc) {
				throw new RuntimeException(exc);
			}
		});
		t.start();
		GPSRecordDialog d = null;
		for (int i = 0; d == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof GPSRecordDialog && w.isShowing())
					d = (GPSRecordDialog)w;
		}
		// Copied into a final local so the lambda can use it; if no dialog showed in time, d stays
		// null and the next line fails.
		final GPSRecordDialog dialog = d;
		// 500 × 24 pixels, wide enough to reach x 365 in the Tracked column.
		BufferedImage img = new BufferedImage(500, 24, BufferedImage.TYPE_INT_RGB);
		rows[0] = dialog.m_model.getSize();
		EventQueue.invokeAndWait(() -> {
			// The list's own renderer is asked for row 0, unselected and unfocused, then sized to
			// the image and painted into it, so no screen capture is needed.
			Component c = dialog.m_jlist.getCellRenderer().getListCellRendererComponent(
					dialog.m_jlist, dialog.m_model.get(0), 0, false, false);
			c.setSize(img.getWidth(), img.getHeight());
			c.paint(img.getGraphics());
			// Closing the dialog lets showDialog return and ends the opener thread.
			dialog.m_jbuttonOK.doClick();
		});
		t.join(5000);
		return img;
	}

	@Test
	void showsARecordFile() throws Exception {
		int[] rows = new int[1];
		BufferedImage img = view(ROW, rows);
		assertEquals(1, rows[0]);
		// 7 tracked satellites, a changed count: the Tracked column (from x 360) is green
		assertEquals(GPSRecordDialog.COLOR_BG_GREEN.getRGB(), img.getRGB(365, 2));
		// two satellites: two quality bars in the Quality column, the stronger one (green) first
		assertEquals(0xff008600, img.getRGB(211, 10));
		// The weaker second bar starts a few pixels to the right, at x 216, in a different colour.
		assertEquals(0xffe29141, img.getRGB(216, 10));
	}

	@Test
	void aWrongDataLineIsReported() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			// Space-separated and without tabs, so the line does not split into the seven fields.
			view("2024-01-02 03:04:05 R", new int[1]);
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().contains("illegal data line, split len != 7:\n2024-01-02 03:04:05 R"), buf.toString());
	}
}
