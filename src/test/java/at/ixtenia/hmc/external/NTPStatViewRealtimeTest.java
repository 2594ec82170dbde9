/*
 * Checks the realtime page of the NTP statistics view against a running local ntpd. The daemon is
 * started once before all tests and stopped after them through the management test's helpers. Each
 * test builds a page on the event thread with page(), polls with short sleeps until the page's
 * background work fills in the list or status bar, and reads Swing state on the event thread. Each
 * test that builds a page through page() disposes it in a finally block. all() and labels() walk
 * the component tree recursively so nested labels and lists are found.
 */
package at.ixtenia.hmc.external;

import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.find;
import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.dialogs.QuestionDialog;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The realtime page of the NTP statistics view against a local ntpd (ntpsec) behind
 * stubs/ntp_mode7.py on 127.0.0.2, started by stubs/ntpd_start.sh unless it runs already.
 * Needs a display (xvfb-run).
 */
class NTPStatViewRealtimeTest {

	@BeforeAll
	static void startNtpd() throws Exception {
		NTPManagementRealtimeTest.startNtpd();
	}

	@AfterAll
	static void stopNtpd() throws Exception {
		NTPManagementRealtimeTest.stopNtpd();
	}

	/**
	 * The panel is created on the event thread, and the one-element array carries it out of the
	 * lambda, because a captured local must be effectively final.
	 */
	static NTPStatView.JRealtimePanel page(String host) throws Exception {
		NTPStatView.JRealtimePanel[] rtp = new NTPStatView.JRealtimePanel[1];
		SwingUtilities.invokeAndWait(() -> rtp[0] = NTPStatView.create_realtime_panel(host));
		return rtp[0];
	}

	/**
	 * Depth-first: each component is added before its children, into the caller's list, which is
	 * also returned so calls can be chained.
	 */
	static List<Component> all(Container c, List<Component> list) {
		for (Component comp : c.getComponents()) {
			list.add(comp);
			if (comp instanceof Container)
				all((Container) comp, list);
		}
		return list;
	}

	static List<String> labels(Container c) throws Exception {
		List<String> texts = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Component comp : all(c, new ArrayList<>()))
				if (comp instanceof JLabel)
					texts.add(((JLabel) comp).getText());
		});
		return texts;
	}

	@Test
	void pageShowsPeersSystemKernelAndPeerDetails() throws Exception {
		NTPStatView.JRealtimePanel rtp = page("127.0.0.2");
		try {
			JList jlist = (JList) all(rtp, new ArrayList<>()).stream().filter(c -> c instanceof JList).findFirst().get();
			// Waits at most 100 × 100 ms = 10 s for the first peer row; if none arrives,
			// getElementAt(0) below fails the test.
			for (int i = 0; i < 100 && jlist.getModel().getSize() == 0; i++)
				Thread.sleep(100);
			String[] row = new String[1];
			SwingUtilities.invokeAndWait(() -> {
				jlist.setSelectedIndex(0);
				// Row 0 is rendered through the list's own renderer so the text is what the user
				// sees; this assumes the renderer returns a JLabel.
				row[0] = ((JLabel) jlist.getCellRenderer().getListCellRendererComponent(jlist, jlist.getModel().getElementAt(0), 0, false, false)).getText();
			});
			// the ntpq "peers" row of the local clock, selected as system peer
			assertTrue(row[0].matches("\\*127\\.127\\.1\\.0 +LOCL +5 l .*"), row[0]);
			List<String> shown = labels(rtp);
			assertTrue(shown.contains("127.127.1.0"), "system peer");
			assertFalse(shown.contains(Localizer.localize("@STR_NtpStatView_Kernel_INfo_Unsupported")), "kernel info");
			// details of the selected peer: we poll it as a client, it serves us
			assertTrue(shown.contains("client") && shown.contains("server"), shown.toString());
		} finally {
			SwingUtilities.invokeAndWait(rtp::dispose);
		}
	}

	@Test
	void silentHostEndsInStatusBarError() throws Exception {
		// The error is reported in the main frame's status bar, so the frame is created here if no
		// earlier test made it.
		if (MainFrame.getInstance() == null)
			SwingUtilities.invokeAndWait(() -> MainFrame.init(new ArrayList(), new ArrayList()));
		JLabel status = (JLabel) MainFrame.getInstance().status_bar.getComponent(0);
		String expected = Localizer.localize("@STR_NTPCommunicationError") + " - " + Localizer.localize("@STR_Hostname") + ": 127.0.0.3";
		NTPStatView.JRealtimePanel rtp = page("127.0.0.3");
		try {
			// Up to 300 × 100 ms = 30 s for the poll of the unanswering host to give up and post
			// its message.
			for (int i = 0; i < 300 && !expected.equals(status.getText()); i++)
				Thread.sleep(100);
			assertEquals(expected, status.getText());
		} finally {
			SwingUtilities.invokeAndWait(rtp::dispose);
		}
	}

	@Test
	void refreshInManualModePollsOnce() throws Exception {
		NTPStatView.JRealtimePanel rtp = page("127.0.0.2");
		try {
			JComboBox interval = find(rtp, JComboBox.class, null);
			AbstractButton refresh = find(rtp, AbstractButton.class, Localizer.localize("@STR_Refresh"));
			// Reads the timer captured by the refresh button's anonymous listener through the
			// synthetic field val$timer, so this only works while that listener captures a local
			// named timer.
			Field field = refresh.getActionListeners()[0].getClass().getDeclaredField("val$timer");
			field.setAccessible(true);
			Timer timer = (Timer) field.get(refresh.getActionListeners()[0]);
			SwingUtilities.invokeAndWait(() -> {
				// Index 0 is taken as the manual interval; after one refresh and a 2 s wait the
				// timer must be stopped, not repeating.
				interval.setSelectedIndex(0);
				refresh.doClick();
			});
			Thread.sleep(2000);
			assertFalse(timer.isRunning());
		} finally {
			SwingUtilities.invokeAndWait(rtp::dispose);
		}
	}

	/**
	 * Counts any non-AWT thread whose stack contains a frame in a nested class of NTPStatView.
	 */
	static boolean viewThreadRuns() {
		// a thread of the view's own, not the event thread passing through its code
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> !e.getKey().getName().startsWith("AWT-")
				&& Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().startsWith(NTPStatView.class.getName() + "$")));
	}

	@Test
	void closingTheViewEndsItsRealtimePages() throws Exception {
		EventQueue.invokeLater(() -> NTPStatView.showDialog(null, "NTP"));
		JDialog view = window(JDialog.class, d -> "NTP".equals(d.getTitle()));
		String tip = Localizer.localize("@STR_NtpStatView_AddNewNTPServer");
		AbstractButton add = (AbstractButton) all(view, new ArrayList<>()).stream()
				.filter(c -> c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())).findFirst().get();
		EventQueue.invokeLater(add::doClick);
		QuestionDialog question = window(QuestionDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			find(question, JTextField.class, null).setText("127.0.0.2");
			find(question, AbstractButton.class, Localizer.localize("@STR_OK")).doClick();
		});
		// Waits up to 10 s for the newly added host's page to start its thread.
		for (int i = 0; i < 100 && !viewThreadRuns(); i++)
			Thread.sleep(100);
		assertTrue(viewThreadRuns());
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)));
		// Checked at once with no wait, so closing the dialog must end the page threads before the
		// close event returns.
		assertFalse(viewThreadRuns());
	}
}
