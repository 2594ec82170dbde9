package at.ixtenia.hmc.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.ixtenia.hmc.controls.JHMCTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads ntpd loopstats and peerstats files the way the statistics page does (FileLineReader into
 * the loop and peer views that an OverviewPanel listens to) and reads the values the overview shows.
 * Needs a display (xvfb-run).
 */
class NTPStatViewTest {

	@TempDir
	Path dir;

	NTPStatView loop, peer;
	NTPStatView.OverviewPanel overview;

	void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			loop = new NTPStatView(null, false);
			peer = new NTPStatView(null, true);
			overview = new NTPStatView.OverviewPanel(loop, peer);
			loop.init();
			peer.init();
		});
	}

	/** runs the load on the event thread, then lets the queued update listeners run */
	void load(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(() -> {});
	}

	String file(String name, String... lines) throws Exception {
		return Files.write(dir.resolve(name), List.of(lines)).toString();
	}

	/** value labels (column x = 220) of the overview, grouped under the bold name label before them */
	Map<String, List<String>> shownValues() {
		Map<String, List<String>> values = new HashMap<>();
		collect(overview, values, new String[] { "" });
		return values;
	}

	void collect(Container c, Map<String, List<String>> values, String[] group) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof JLabel) {
				JLabel jlabel = (JLabel) comp;
				if (jlabel.getX() == 220)
					values.computeIfAbsent(group[0], k -> new ArrayList<>()).add(jlabel.getText());
				else if (jlabel.getText().matches("[0-9.]+"))
					group[0] = jlabel.getText();
			} else if (comp instanceof Container) {
				collect((Container) comp, values, group);
			}
		}
	}

	@Test
	void overviewShowsLoopAndPeerStatistics() throws Exception {
		open();
		String loopstats = file("loopstats",
				"59000 0.000 0.002 12.5 0.0004 0.012 6",
				"59000 64.000 -0.001 12.0 0.0002 0.030 6",
				"59000 128.000 0.005 13.0 0.0006 0.021 6");
		String peerstats = file("peerstats",
				"59000 10.000 192.168.0.1 9614 0.001 0.020 0.004 0.0010",
				"59000 20.000 10.0.0.2 9014 -0.002 0.050 0.010 0.0030",
				"59000 74.000 192.168.0.1 9614 0.003 0.040 0.006 0.0020");
		load(() -> loop.aquire_loopstat_data(new NTPStatView.FileLineReader(loopstats)));
		load(() -> peer.aquire_peerstat_data(new NTPStatView.FileLineReader(peerstats)));

		Map<String, List<String>> shown = shownValues();
		// time offset: average, average of |dt|, deviation about the mean, root mean square, min, max;
		// frequency, jitter and stability: average, min, max
		assertEquals(List.of("2.000 ms", "2.667 ms", "2.449 ms", "3.162 ms", "-1.000 ms", "5.000 ms",
				"12.500", "12.000", "13.000",
				"400.000 \u00b5s", "200.000 \u00b5s", "600.000 \u00b5s",
				"0.0210", "0.0120", "0.0300"), shown.get(""));
		// per peer: offset, delay, dispersion, jitter, each average, min, max
		assertEquals(List.of("2.000 ms", "1.000 ms", "3.000 ms", "30.000 ms", "20.000 ms", "40.000 ms",
				"5.000 ms", "4.000 ms", "6.000 ms", "1.500 ms", "1.000 ms", "2.000 ms"), shown.get("192.168.0.1"));
		assertEquals(List.of("-2.000 ms", "-2.000 ms", "-2.000 ms", "50.000 ms", "50.000 ms", "50.000 ms",
				"10.000 ms", "10.000 ms", "10.000 ms", "3.000 ms", "3.000 ms", "3.000 ms"), shown.get("10.0.0.2"));
	}

	@Test
	void loopstatsOutOfTimeOrderAreRejected() throws Exception {
		open();
		String loopstats = file("loopstats",
				"59000 64.000 0.002 12.5 0.0004 0.010 6",
				"59000 0.000 -0.001 12.0 0.0002 0.030 6");
		SwingUtilities.invokeAndWait(() -> assertThrows(RuntimeException.class,
				() -> loop.aquire_loopstat_data(new NTPStatView.FileLineReader(loopstats))));
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(false, loop.m_hasValues);
		assertEquals(null, shownValues().get(""));
	}

	@Test
	void peerstatsCollidingForOnePeerChangeNoPeer() throws Exception {
		open();
		String first = file("peerstats.1",
				"59000 10.000 192.168.0.1 9614 0.001 0.020 0.004 0.0010",
				"59000 20.000 10.0.0.2 9014 -0.002 0.050 0.010 0.0030");
		// 192.168.0.1 (merged first) goes on in time, 10.0.0.2 repeats its sample of second 20
		String second = file("peerstats.2",
				"59000 20.000 10.0.0.2 9014 -0.004 0.050 0.010 0.0030",
				"59000 200.000 192.168.0.1 9614 0.009 0.040 0.006 0.0020");
		load(() -> peer.aquire_peerstat_data(new NTPStatView.FileLineReader(first)));
		SwingUtilities.invokeAndWait(() -> assertThrows(RuntimeException.class,
				() -> peer.aquire_peerstat_data(new NTPStatView.FileLineReader(second))));
		assertEquals(1, peer.m_data.get("192.168.0.1").length);
	}

	@Test
	void zoomButtonIsActiveOnlyWhileFocused() throws Exception {
		open();
		JButton plus = loop.m_jbuttonPlus;
		SwingUtilities.invokeAndWait(() -> {
			for (FocusListener l : plus.getFocusListeners())
				l.focusGained(new FocusEvent(plus, FocusEvent.FOCUS_GAINED));
			assertEquals(Color.black, plus.getForeground());
			for (FocusListener l : plus.getFocusListeners())
				l.focusLost(new FocusEvent(plus, FocusEvent.FOCUS_LOST));
			assertEquals(JHMCTabbedPane.COLOR_333333, plus.getForeground());
		});
	}
}
