/*
 * Feeds small ntpd statistics files, written into a temporary folder, to three loaders: the
 * applet, which reads a list of files from its files parameter; the old loopstats viewer; and the
 * current view's loop and peer parsers, given lines they must refuse. The assertions check what
 * each loader keeps after a success and after a refused file.
 */
package at.ixtenia.hmc.external;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.ixtenia.hmc.internals.Localizer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Statistics files outside the view's load panel: the applet's files parameter, the old loopstats
 * viewer, and lines the parsers refuse. Needs a display (xvfb-run).
 */
class NTPStatFilesTest {

	@TempDir
	Path dir;

	/**
	 * Writes the lines to a file of that name in the temporary folder and returns its path.
	 */
	String file(String name, String... lines) throws Exception {
		return Files.write(dir.resolve(name), List.of(lines)).toString();
	}

	@Test
	void appletLoadsTheFilesOfItsParameters() throws Exception {
		String a = file("loopstats.2", "59001 0.000 0.001 12.5 0.0004 0.012 6", "59001 64.000 0.002 12.0 0.0002 0.030 6");
		String b = file("loopstats.1", "59000 0.000 0.003 12.5 0.0004 0.012 6");
		NTPStatViewApplet applet = new NTPStatViewApplet();
		// The two paths joined with ';' form the files parameter; the later file in the list holds
		// the earlier day.
		applet.setStub(AppletExample.stub(Map.of("mode", "loops", "files", a + ";" + b)));
		SwingUtilities.invokeAndWait(applet::init);
		NTPStatView view = (NTPStatView) applet.getContentPane().getComponent(0);
		// All three lines of both files end up under the single key "" of the loop data; first_mjd
		// 59000 comes from the second file, and last_day_millis is 64000 because the last sample
		// lies 64 seconds into its day.
		assertEquals(3, view.m_data.get("").length);
		assertEquals(59000, view.first_mjd);
		assertEquals(64000, view.last_day_millis);
	}

	@Test
	void oldViewerLoadsFilesAndRefusesUnorderedLines() throws Exception {
		LoopStatView_old lsv = new LoopStatView_old();
		lsv.m_jlabelTime = new JLabel();
		// Loaded in reverse day order, the records still end up sorted: m_data[0] is day 59000,
		// and the average offset is (0.004 + 0.002) / 2 = 0.003.
		lsv.aquire_data(lsv.new FileLineReader(file("day2", "59001 0.000 0.004 12.5 0.0004 0.012 6")));
		lsv.aquire_data(lsv.new FileLineReader(file("day1", "59000 0.000 0.002 12.5 0.0004 0.012 6")));
		assertEquals(59000, lsv.m_data[0].mjd);
		assertEquals(0.003, lsv.m_avg_time_offset, 1e-12);
		String unordered = file("unordered", "59002 64.000 0.002 12.5 0.0004 0.010 6", "59002 0.000 0.001 12.0 0.0002 0.030 6");
		// The second line goes back from second 64 to second 0 within one day, so the file is
		// refused and the two records already held stay.
		assertThrows(RuntimeException.class, () -> lsv.aquire_data(lsv.new FileLineReader(unordered)));
		assertEquals(2, lsv.m_data.length);
	}

	@Test
	void corruptOrUnorderedLinesAreRefused() throws Exception {
		NTPStatView[] views = new NTPStatView[2];
		SwingUtilities.invokeAndWait(() -> {
			views[0] = new NTPStatView(null, false);
			views[1] = new NTPStatView(null, true);
			views[0].init();
			views[1].init();
		});
		NTPStatView loop = views[0], peer = views[1];
		String peerstats = file("peerstats", "59000 10.000 10.0.0.2 9614 0.001 0.020 0.004 0.0010");
		String unordered = file("unordered", "59001 20.000 10.0.0.2 9614 0.001 0.020 0.004 0.0010",
				"59001 10.000 10.0.0.2 9614 0.001 0.020 0.004 0.0010");
		// The corrupt peer line has seven fields instead of eight; the corrupt loop line writes
		// one number with a comma, which fails as a NumberFormatException.
		String corruptPeer = file("corrupt", "59002 10.000 10.0.0.2 9614 0.001 0.020 0.004");
		String corruptLoop = file("corruptloop", "59000 0.000 0.002 12.5 0.0004 0.010 6", "59000 64.000 0,002 12.5 0.0004 0.010 6");
		SwingUtilities.invokeAndWait(() -> {
			peer.aquire_peerstat_data(new NTPStatView.FileLineReader(peerstats));
			RuntimeException exc = assertThrows(RuntimeException.class,
					() -> peer.aquire_peerstat_data(new NTPStatView.FileLineReader(unordered)));
			assertEquals(Localizer.localize("@STR_NTPStatView_Illegal_Data"), exc.getMessage());
			assertThrows(RuntimeException.class, () -> peer.aquire_peerstat_data(new NTPStatView.FileLineReader(corruptPeer)));
			assertThrows(NumberFormatException.class, () -> loop.aquire_loopstat_data(new NTPStatView.FileLineReader(corruptLoop)));
		});
		// After the refused files only the first peerstats sample remains, and the loop data still
		// has no entry, so not even the valid first line of the corrupt loop file was kept.
		assertArrayEquals(new Object[] { "10.0.0.2" }, peer.m_data.keySet().toArray());
		assertEquals(1, peer.m_data.get("10.0.0.2").length);
		assertEquals(59000, peer.last_mjd);
		assertEquals(null, loop.m_data.get(""));
	}
}
