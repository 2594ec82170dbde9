package at.ixtenia.hmc.external;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Helper;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for live ntpd status. The peer-table header labels are placed at x_offset plus the
 * PEERS_OFFSET_* column offsets, and the header row uses FONT.
 */
public final class NTPStatView extends JPanel {
	static final int PEERS_OFFSET_PEER;
	static final int PEERS_OFFSET_REFID;
	static final int PEERS_OFFSET_STRATUM;
	static final int PEERS_OFFSET_WHEN;
	static final int PEERS_OFFSET_POLL;
	static final int PEERS_OFFSET_REACH;
	static final int PEERS_OFFSET_DELAY;
	static final int PEERS_OFFSET_OFFSET;
	static final int PEERS_OFFSET_JITTER;
	static final int PEERS_OFFSET_DISPERSION;

	static final Font FONT;


	/**
	 * Holds one value and notifies listeners each time it is set, even when the new value equals
	 * the old one or is null. Listeners run synchronously on the calling thread, in HashSet order,
	 * so registering the same listener twice has no effect.
	 */
	static class DataContainer<E> {
		private E m_data;
		private Set<ChangeListener> m_listeners;

		public static interface ChangeListener {
			public void changed();
		}

		{
			m_listeners = new HashSet<>();
		}

		public E getData() {
			return m_data;
		}

		/**
		 * Notification happens after the field is assigned, so listeners that call getData() see
		 * the new value.
		 */
		public void setData(E i_data) {
			m_data = i_data;

			for (ChangeListener listener : m_listeners) {
				listener.changed();
			}
		}

		public void addChangeListener(ChangeListener i_listener) {
			m_listeners.add(i_listener);
		}

		public void removeChangeListener(ChangeListener i_listener) {
			m_listeners.remove(i_listener);
		}
	}

	/**
	 * Pairs one peer row with the details fetched for the same source address in the same refresh
	 * pass.
	 */
	static class PeerInfo {
		final NTPManagement.PeerData_ntpq data;
		final NTPManagement.PeerDetails details;

		PeerInfo(NTPManagement.PeerData_ntpq i_data,
				NTPManagement.PeerDetails i_details) {
			data = i_data;
			details = i_details;
		}
	}

	/**
	 * Reverse-lookup cache entry. A timestamp of 0 marks an entry queued but not yet resolved. An
	 * empty hostname after a lookup means no name was found.
	 */
	static class DNSInfo {
		final InetAddress addr;
		final String hostname;
		final long timestamp;

		DNSInfo(InetAddress i_addr, String i_hostname, long i_timestamp) {
			addr = i_addr;
			hostname = i_hostname;
			timestamp = i_timestamp;
		}
	}

	/**
	 * Panel whose owner must call dispose() so the refresh timer and the lookup thread are
	 * stopped.
	 */
	static class JRealtimePanel extends JPanel {
		public static interface DisposeListener {
			public void disposed(JRealtimePanel src);
		}

		HashSet<DisposeListener> m_listeners;

		{
			m_listeners = new HashSet<>();
		}

		/**
		 * Each listener is called in its own try block, so one failing listener does not keep the
		 * others from running.
		 */
		public void dispose() {
			for (DisposeListener listener : m_listeners) {
				try {
					listener.disposed(this);
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}

		public void addDisposeListener(DisposeListener i_listener) {
			m_listeners.add(i_listener);
		}

		public void removeDisposeListener(DisposeListener i_listener) {
			m_listeners.remove(i_listener);
		}
	}

	/**
	 * Combo-box entry. toString() supplies the visible text, and millis is the refresh period; 0
	 * means refresh only on demand.
	 */
	static class Interval {
		final String text;
		final int millis;

		Interval(String i_text, int i_millis) {
			text = i_text; millis = i_millis;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Builds the live view for one ntpd address. It starts a Swing timer and a background
	 * reverse-DNS thread right away; both keep running until the returned panel is disposed.
	 */
	static JRealtimePanel create_realtime_panel(final String ntpd_addr) {
		// Held in a one-element array so the anonymous listeners below can change it. It is set to
		// true after 5 failed refreshes in a row, and it then blocks the interval combo and the
		// refresh button from restarting the timer.
		boolean[] stopped;

		final DataContainer<NTPManagement.SysInfo> containerSysInfo = new DataContainer<>();
		final DataContainer<NTPManagement.KernInfo> containerKernInfo = new DataContainer<>();
		final DataContainer<List<PeerInfo>> containerPeerData = new DataContainer<>();

		stopped = new boolean[1];
		stopped[0] = false;
		// javax.swing.Timer fires on the event dispatch thread. The NTP queries and all
		// listener-driven label updates below therefore run there too.
		final Timer timer = new Timer(60000, null);
		// Each of the three queries fails on its own and clears only its own container. A pass
		// counts as successful if any one query succeeds, and then fails is reset to 0.
		final Runnable refresh = new Runnable() {
			int fails = 0;
			@Override
			public void run() {
				boolean success = false;

				try {
					containerSysInfo.setData(NTPManagement.get_sysinfo(ntpd_addr));
					success = true;
				}
				catch (Exception exc) {
					exc.printStackTrace();
					containerSysInfo.setData(null);
				}
				try {
					containerKernInfo.setData(NTPManagement.get_kerninfo(ntpd_addr));
					success = true;
				}
				catch (UnsupportedOperationException exc) {
					// This method not supported on this system
					containerKernInfo.setData(null);
				}
				catch (Exception exc) {
					exc.printStackTrace();
					containerKernInfo.setData(null);
				}
				try {
					List<NTPManagement.PeerData_ntpq> data_list;
					data_list = NTPManagement.get_peers_ntpq(ntpd_addr);

					List<PeerInfo> info_list = new ArrayList<>();

					// One details query per peer. If any single one throws, the whole peer list
					// for this pass is dropped and set to null.
					for (NTPManagement.PeerData_ntpq data : data_list) {
						NTPManagement.PeerDetails details;
						details = NTPManagement.get_peer_details(ntpd_addr, data.src_addr_string);

						info_list.add(new PeerInfo(data, details));
					}

					containerPeerData.setData(info_list);
					success = true;
				}
				catch (Exception exc) {
					exc.printStackTrace();
					containerPeerData.setData(null);
				}

				if (success) {
					fails = 0;
				}
				else {
					// After 5 fully failed passes in a row, polling stops for good and the error
					// goes to the status bar. Before that, the timer is restarted so the next try
					// comes after 1 s.
					if (++fails == 5) {
						stopped[0] = true;

						timer.stop();

						System.err.println("NTP Communication failure. Host: " + ntpd_addr);
						MainFrame.getInstance().status_bar.setText(Localizer.localize("@STR_NTPCommunicationError")
							+ " - " + Localizer.localize("@STR_Hostname") + ": " + ntpd_addr);
					}
					else {
						// setInitialDelay only takes effect on the next start(), so the timer is
						// stopped first. The regular delay is left unchanged for later ticks.
						timer.stop();
						timer.setInitialDelay(1000);
						timer.start();
					}
				}
			}
		};
		timer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh.run();
			}
		});
		// The first refresh runs almost at once; after that, ticks come every 60 s until the combo
		// changes the period.
		timer.setInitialDelay(10);
		timer.start();

		JRealtimePanel rtp = new JRealtimePanel();
		rtp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				timer.stop();
			}
		});
		rtp.setLayout(null);

		final int big_x_offset = 20;
		final int big_y_offset = 20;
		final int y_offset = 10;
		final int x_offset = 20;
		int big_x = big_x_offset;
		int big_y = big_y_offset;
		int y = y_offset;
		int x = x_offset;
		JLabel jlabel;
		final SubPanel spPeers;
		final JScrollPane jspanePeers;
		final JList jlistPeers;
		final JPanel jpanelValues;
		final JLabel jlabelDetailsRemote;
		final JLabel jlabelDetailsPrecision;
		final JLabel jlabelDetailsLeap;
		final JLabel jlabelDetailsRootDistance;
		final JLabel jlabelDetailsRootDispersion;
		final JLabel jlabelDetailsRootPeerPoll;
		final JLabel jlabelDetailsRootHostPoll;
		final JLabel jlabelDetailsPeerMode;
		final JLabel jlabelDetailsHostMode;
		final JLabel jlabelDetailsVersion;
		final JLabel jlabelDetailsFlashCode;
		final JLabel jlabelDetailsRefTime;
		final JLabel jlabelDetailsOrgTime;
		final JLabel jlabelDetailsRecTime;
		final JLabel jlabelDetailsTransTime;

		// Interval field
		jlabel = new JLabel(Localizer.localize("@STR_UpdateInterval"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setBounds(big_x + 850, big_y, 100, 20);
		rtp.add(jlabel);

		JComboBox jcomboInterval = new JComboBox(
			new Interval[] {
				new Interval(Localizer.localize("@STR_NTPStatView_Manual"), 0),
				new Interval(Localizer.localize("@STR_NTPStatView_10_seconds"), 10000),
				new Interval(Localizer.localize("@STR_NTPStatView_30_seconds"), 30000),
				new Interval(Localizer.localize("@STR_NTPStatView_60_seconds"), 60000),
				new Interval(Localizer.localize("@STR_NTPStatView_2_minutes"), 120000),
				new Interval(Localizer.localize("@STR_NTPStatView_5_minutes"), 300000)
			}
		);
		jcomboInterval.setFont(Fonts.FONT);
		jcomboInterval.setBounds(big_x + 850, big_y + 20, 100, 20);
		// The selection is set before the item listener is added, so it fires no event and does
		// not change the timer started above.
		jcomboInterval.setSelectedIndex(2);
		rtp.add(jcomboInterval);
		jcomboInterval.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (stopped[0]) {
					return;
				}
				timer.stop();
				int delay = ((Interval)e.getItem()).millis;
				if (delay > 0) {
					timer.setDelay(delay);
					// The initial delay is set too, so the first tick after a change waits one
					// full period instead of keeping the old initial delay.
					timer.setInitialDelay(delay);
					timer.start();
				}
			}
		});

		// Refresh Button
		JButton jbuttonRefresh = new JHMCButton(Localizer.localize("@STR_Refresh"));
		jbuttonRefresh.setLocation(big_x + 850, big_y + 50);
		rtp.add(jbuttonRefresh);
		jbuttonRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Once polling has given up, a manual refresh only shows the error and does not
				// resume polling.
				if (stopped[0]) {
					ErrorDialog.show(new HMCException_ConnectionFailure(
						Localizer.localize("@STR_NTPCommunicationError")
							+ " - " + Localizer.localize("@STR_Hostname") + ": " + ntpd_addr)
						.getError());
					return;
				}

				// Triggers a refresh in about 100 ms without changing the regular period.
				timer.stop();
				timer.setInitialDelay(100);
				timer.start();
			}
		});

		// SysInfo subpanel
		SubPanel subpanel = new SubPanel(Localizer.localize("@STR_NTPStatView_System_Info"));
		subpanel.setLocation(big_x, big_y);
		subpanel.setSize(315, 180);
		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_System_Peer") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelSystemPeer = new JLabel();
		jlabelSystemPeer.setFont(ViewDriver.FONT);
		jlabelSystemPeer.setSize(300 - x, 20);
		jlabelSystemPeer.setLocation(x, y);
		subpanel.add(jlabelSystemPeer);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Leap_Indicator") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelLeapIndicator = new JLabel();
		jlabelLeapIndicator.setFont(ViewDriver.FONT);
		jlabelLeapIndicator.setSize(300 - x, 20);
		jlabelLeapIndicator.setLocation(x, y);
		subpanel.add(jlabelLeapIndicator);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Stratum") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelStratum = new JLabel();
		jlabelStratum.setFont(ViewDriver.FONT);
		jlabelStratum.setSize(300 - x, 20);
		jlabelStratum.setLocation(x, y);
		subpanel.add(jlabelStratum);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Root_Delay") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelRootDelay = new JLabel();
		jlabelRootDelay.setFont(ViewDriver.FONT);
		jlabelRootDelay.setSize(300 - x, 20);
		jlabelRootDelay.setLocation(x, y);
		subpanel.add(jlabelRootDelay);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Root_Dispersion") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelRootDispersion = new JLabel();
		jlabelRootDispersion.setFont(ViewDriver.FONT);
		jlabelRootDispersion.setSize(300 - x, 20);
		jlabelRootDispersion.setLocation(x, y);
		subpanel.add(jlabelRootDispersion);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Jitter") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelJitter = new JLabel();
		jlabelJitter.setFont(ViewDriver.FONT);
		jlabelJitter.setSize(300 - x, 20);
		jlabelJitter.setLocation(x, y);
		subpanel.add(jlabelJitter);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Stability") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelStability = new JLabel();
		jlabelStability.setFont(ViewDriver.FONT);
		jlabelStability.setSize(300 - x, 20);
		jlabelStability.setLocation(x, y);
		subpanel.add(jlabelStability);
		y += 20;
		x = x_offset;
		rtp.add(subpanel);
		big_x += 325;

		// KernInfo panel
		subpanel = new SubPanel(Localizer.localize("@STR_NTPStatView_Kernel_Info"));
		subpanel.setLocation(big_x, big_y);
		subpanel.setSize(515, 180);
		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Max_Eror") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelMaxError = new JLabel();
		jlabelMaxError.setFont(ViewDriver.FONT);
		jlabelMaxError.setSize(500 - x, 20);
		jlabelMaxError.setLocation(x, y);
		subpanel.add(jlabelMaxError);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Estimated_Error") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelEstError = new JLabel();
		jlabelEstError.setFont(ViewDriver.FONT);
		jlabelEstError.setSize(500 - x, 20);
		jlabelEstError.setLocation(x, y);
		subpanel.add(jlabelEstError);
		y += 20;
		x = x_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Status") + ':');
		jlabel.setFont(ViewDriver.FONT);
		jlabel.setSize(95, 20);
		jlabel.setLocation(x, y);
		subpanel.add(jlabel);
		x += 100;
		final JLabel jlabelStatus = new JLabel();
		jlabelStatus.setFont(ViewDriver.FONT);
		jlabelStatus.setSize(500 - x, 20);
		jlabelStatus.setLocation(x, y);
		subpanel.add(jlabelStatus);
		y += 20;
		x = x_offset;

		rtp.add(subpanel);
		big_x = x_offset;
		// The peers panel starts 190 px lower, just below the two 180 px high info panels.
		big_y += 200 - y_offset;

		// Peer subpanel
		final int big_y_peers = big_y;
		final DefaultListModel listmodelPeers = new DefaultListModel();

		subpanel = new SubPanel(Localizer.localize("@STR_NTPStatView_Peers"));
		subpanel.setLocation(big_x, big_y);
		// This height depends on rtp's height, which can still be 0 here. componentResized sets
		// the real size later.
		subpanel.setSize(840, big_y - rtp.getHeight() - 20);
		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Peer"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_PEER, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_RefID"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_REFID, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Stratum"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_STRATUM, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_When_s"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_WHEN, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Poll_s"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_POLL, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Reach"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_REACH, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Delay_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_DELAY, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Offset_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_OFFSET, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Jitter_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_JITTER, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Dispersion_ms"));
		jlabel.setFont(FONT);
		jlabel.setLocation(x_offset + PEERS_OFFSET_DISPERSION, y);
		jlabel.setSize(jlabel.getPreferredSize());
		subpanel.add(jlabel);

		y += 20;
		final int y_listPeers = y;
		final JList jlist = new JList(listmodelPeers);
		JScrollPane jspane = new JScrollPane(jlist, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The list leaves 200 px plus a 20 px gap at the bottom of the panel for the details
		// block.
		jspane.setSize(subpanel.getWidth() - 2*x, subpanel.getHeight() - 200 - 20);
		jspane.setLocation(x, y);
		jspane.setBorder(new LineBorder(ViewDriver.COLOR_FRAME));
		subpanel.add(jspane);
		x += 100;
		rtp.add(subpanel);
		jlistPeers = jlist;
		jlist.setCellRenderer(new DefaultListCellRenderer() {
			@Override
		    public Component getListCellRendererComponent(
			        JList list,
			        Object value,
			        int index,
			        boolean isSelected,
			        boolean cellHasFocus)
			{
				Component cm = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// gen_row_string is expected to start with the ntpq tally character, which the
				// branches below test to choose the colour.
				String data = (String)((PeerInfo)value).data.gen_row_string();

				// ntpq column header row
				String columnTitles = "    remote           refid      st t when poll reach   delay  ";

				if (isSelected) {
					if (data.startsWith("*")) {
						// PREFER (green)
						cm.setBackground(new Color(0xb9, 0xe8, 0x83));
					}
					else {
						// non PREFER (blue)
						cm.setBackground(new Color(0xa9, 0xd2, 0xff));
					}
					cm.setForeground(Color.BLACK);
				}
				else {
					// Rows starting with '#' or 'o' are shown in yellow, rows starting with a
					// space or '-' in red, and rows starting with '+' in grey-blue. Other leading
					// characters keep the default colour.
					if (data.startsWith("*")) {
						// PREFER (green)
						cm.setForeground(new Color(0x00, 0x96, 0x00));
					}
					else if (data.startsWith("#") || data.startsWith("o") ) {
						// Candidate (yellow)
						cm.setForeground(new Color(0xff, 0xbb, 0x00));
					}
					else if (data.startsWith(" ") || data.startsWith("-") ) {
						// Rejected (red)
						cm.setForeground(new Color(0xda, 0x00, 0x00));
					}
					else if (data.startsWith("+") ) {
						// OK / Backup (gray-blue)
						cm.setForeground(new Color(0x32, 0x78, 0xb4));
					}
					// A row equal to the ntpq header text is always drawn in black, overriding the
					// red chosen for its leading space.
					if (columnTitles.equals(data)) {
						cm.setForeground(Color.BLACK);
					}
				}

				if (cm instanceof JLabel) {
					((JLabel) cm).setText(data);
				}
				return cm;
		  	}
		});
		spPeers = subpanel;
		jspanePeers = jspane;

		// JPanel - Values
		jpanelValues = new JPanel();
		jpanelValues.setLocation(5, subpanel.getHeight() - 200 - 25);
		jpanelValues.setSize(830, 185);
		jpanelValues.setOpaque(false);
		jpanelValues.setLayout(null);
		subpanel.add(jpanelValues);

		x = x_offset;
		y = y_offset;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Peer") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(800, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRemote = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Precision") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsPrecision = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Leap") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsLeap = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_RootDistance") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootDistance = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_RootDispersion") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootDispersion = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_ReferenceTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRefTime = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_OriginalTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsOrgTime = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_ReceptionTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRecTime = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_TransmissionTime") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(630, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsTransTime = jlabel;

		x += 400;
		// The second column of details starts at y 30, so its first row sits next to the Leap row.
		y  = 30;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_PeerPoll") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootPeerPoll = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_HostPoll") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsRootHostPoll = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_PeerMode") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsPeerMode = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_HostMode") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsHostMode = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Version") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsVersion = jlabel;
		y += 20;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_FlashCode") + ": ");
		jlabel.setFont(FONT);
		jlabel.setLocation(x, y);
		jlabel.setSize(150, 20);
		jpanelValues.add(jlabel);
		jlabel = new JLabel("");
		jlabel.setFont(FONT);
		jlabel.setLocation(x + 160, y);
		jlabel.setSize(230, 20);
		jpanelValues.add(jlabel);
		jlabelDetailsFlashCode = jlabel;

		rtp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent evt) {
				// The peers panel fills down to 20 px above rtp's bottom edge, but is never
				// shorter than 200 px. For example, a rtp height of 600 with big_y_peers of 210
				// gives 370.
				int h = rtp.getHeight() - big_y_peers - 20;
				if (h < 200) {
					h = 200;
				}

				spPeers.setSize(840, h);
				// The list height subtracts its own top position and the 200 px details block. The
				// details panel is kept 225 px above the panel's bottom edge.
				jspanePeers.setSize(spPeers.getWidth()-2*x_offset, spPeers.getHeight()-y_offset-14-y_listPeers-200);

				jpanelValues.setLocation(5, spPeers.getHeight() - 200 - 25);
			}
		});

		final Runnable setValuesSysInfo = new Runnable() {
			@Override
			public void run() {
				NTPManagement.SysInfo info;
				info = containerSysInfo.getData();
				// A null value (failed query) clears all fields.
				if (info != null) {
					jlabelSystemPeer.setText(info.peer_string);
					jlabelLeapIndicator.setText(NTPManagement.leap_to_string(info.leap_indicator));
					jlabelStratum.setText(Integer.toString(info.stratum));
					jlabelRootDelay.setText(double_to_string(info.root_distance) + " s");
					jlabelRootDispersion.setText(double_to_string(info.root_dispersion) + " s");
					jlabelJitter.setText(double_to_string(info.jitter) + " s");
					jlabelStability.setText(double_to_string(info.stability) + " ppm");
				}
				else {
					jlabelSystemPeer.setText("");
					jlabelLeapIndicator.setText("");
					jlabelStratum.setText("");
					jlabelRootDelay.setText("");
					jlabelRootDispersion.setText("");
					jlabelJitter.setText("");
					jlabelStability.setText("");
				}
			}
		};
		containerSysInfo.addChangeListener(new DataContainer.ChangeListener() {
			@Override
			public void changed() {
				setValuesSysInfo.run();
			}
		});
		final Runnable setValuesKernInfo = new Runnable() {
			@Override
			public void run() {
				NTPManagement.KernInfo info;
				info = containerKernInfo.getData();
				// A null value covers both an unsupported platform and a failed query, and both
				// show the unsupported text.
				if (info != null) {
					jlabelMaxError.setText(double_to_string(info.maximum_error) + " s");
					jlabelEstError.setText(double_to_string(info.estimated_error) + " s");
					jlabelStatus.setText(info.create_status_string());
				}
				else {
					jlabelMaxError.setText(Localizer.localize("@STR_NtpStatView_Kernel_INfo_Unsupported"));
					jlabelEstError.setText(Localizer.localize("@STR_NtpStatView_Kernel_INfo_Unsupported"));
					jlabelStatus.setText(Localizer.localize("@STR_NtpStatView_Kernel_INfo_Unsupported"));
				}
			}
		};
		containerKernInfo.addChangeListener(new DataContainer.ChangeListener() {
			@Override
			public void changed() {
				setValuesKernInfo.run();
			}
		});

		// The list is rebuilt on each refresh. The earlier selection is found again by src_addr,
		// since the new PeerInfo objects are different instances.
		final Runnable setPeers = new Runnable() {
			@Override
			public void run() {
				List<PeerInfo> list = containerPeerData.getData();
				// The selection is read before clear(), because clearing the model also clears it.
				PeerInfo old_info = (PeerInfo)jlistPeers.getSelectedValue();

				listmodelPeers.clear();
				if (list != null) {
					for (PeerInfo info : list) {
						listmodelPeers.addElement(info);
					}
				}
				if (old_info != null) {
					int size = listmodelPeers.getSize();

					for (int i = 0; i < size; ++i) {
						PeerInfo info = (PeerInfo)listmodelPeers.getElementAt(i);
						if (info != null) {
							if (info.data.src_addr.equals(old_info.data.src_addr)) {
								jlistPeers.setSelectedIndex(i);
							}
						}
					}
				}
			}
		};

		// Shared between the event dispatch thread and lookup_thread. Every access is made while
		// holding its monitor.
		final HashMap<InetAddress, DNSInfo> lookup_table = new HashMap<>();
		final Runnable setPeerDetails = new Runnable() {
			@Override
			public void run() {
				PeerInfo info = (PeerInfo)jlistPeers.getSelectedValue();

				if (info != null) {
					String hostname;
					boolean found_entry;
					boolean was_fetched;

					// The cached name is copied out under the lock, so the slow display code below
					// runs without holding it.
					synchronized (lookup_table) {
						DNSInfo dns = lookup_table.get(info.details.src_addr);
						if (dns != null) {
							hostname = dns.hostname;
							found_entry = true;
							was_fetched = dns.timestamp > 0l;
						}
						else {
							hostname = null;
							found_entry = false;
							was_fetched = false;
						}
					}

					if (was_fetched) {
						// An empty hostname means the lookup found no name, so only the address is
						// shown.
						if (hostname.length() > 0) {
							jlabelDetailsRemote.setText(info.details.src_addr_string + " - " + hostname);
						}
						else {
							jlabelDetailsRemote.setText(info.details.src_addr_string);
						}
					}
					else {
						jlabelDetailsRemote.setText(info.details.src_addr_string
							+ " - " + Localizer.localize("@STR_NTPStatView_Fetching"));

						// Without an entry, a placeholder with timestamp 0 is added. lookup_thread
						// sees it on its next pass and calls setPeerDetails again once the name is
						// resolved.
						if (!found_entry) {
							synchronized (lookup_table){
								// The key is checked again under the lock because the thread may
								// have added it since the first check.
								if (!lookup_table.containsKey(info.details.src_addr)) {
									lookup_table.put(info.details.src_addr,
										new DNSInfo(info.details.src_addr, "", 0l));
								}
							}
						}
					}

					// Precision is a power-of-two exponent in seconds, shown here in ms. For
					// example, -20 gives 1000 * 2^-20 ≈ 0.000954 ms.
					jlabelDetailsPrecision.setText(Byte.toString(info.details.precision)
						+ " (" + double_to_string(1000*Math.pow(2, info.details.precision)) + " ms)");
					jlabelDetailsLeap.setText(NTPManagement.leap_to_string(info.details.leap));
					jlabelDetailsRootDistance.setText(double_to_string(info.details.root_distance) + " s");
					jlabelDetailsRootDispersion.setText(double_to_string(info.details.root_dispersion) + " s");
					// Poll values are exponents of two in seconds; for example, 6 gives 1 << 6 =
					// 64 s.
					jlabelDetailsRootPeerPoll.setText(Integer.toString(1 << info.details.ppoll) + " s");
					jlabelDetailsRootHostPoll.setText(Integer.toString(1 << info.details.hpoll) + " s");
					jlabelDetailsPeerMode.setText(NTPManagement.modetoa(info.details.pmode));
					jlabelDetailsHostMode.setText(NTPManagement.modetoa(info.details.hmode));
					jlabelDetailsVersion.setText(Integer.toString(info.details.version));
					// The flash code is shown as exactly four hex digits.
					jlabelDetailsFlashCode.setText("0x" + Helper.n_digits_hex(info.details.flash, 4));
					jlabelDetailsRefTime.setText(ntp_time_to_string(info.details.reftime));
					jlabelDetailsOrgTime.setText(ntp_time_to_string(info.details.orgtime));
					jlabelDetailsRecTime.setText(ntp_time_to_string(info.details.rectime));
					jlabelDetailsTransTime.setText(ntp_time_to_string(info.details.transtime));
				}
				else {
					jlabelDetailsRemote.setText("");
					jlabelDetailsPrecision.setText("");
					jlabelDetailsLeap.setText("");
					jlabelDetailsRootDistance.setText("");
					jlabelDetailsRootDispersion.setText("");
					jlabelDetailsRootPeerPoll.setText("");
					jlabelDetailsRootHostPoll.setText("");
					jlabelDetailsPeerMode.setText("");
					jlabelDetailsHostMode.setText("");
					jlabelDetailsVersion.setText("");
					jlabelDetailsFlashCode.setText("");
					jlabelDetailsRefTime.setText("");
					jlabelDetailsOrgTime.setText("");
					jlabelDetailsRecTime.setText("");
					jlabelDetailsTransTime.setText("");
				}
			}
		};

		// Matches a plain dotted IPv4 address, which is what getCanonicalHostName returns when no
		// name is found.
		final Pattern pattern_ipv4 = Pattern.compile("(\\d+\\.){3}\\d+");
		// Resolves cached addresses in the background so slow DNS calls never block the event
		// dispatch thread. It runs until interrupted.
		final Thread lookup_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.interrupted()) {
						Collection<InetAddress> keys;
						synchronized (lookup_table) {
							Set<InetAddress> keyset = lookup_table.keySet();

							// The keys are copied under the lock so the lookups below can run
							// without holding it.
							keys = new ArrayList<>(keyset.size());
							keys.addAll(keyset);
						}
						for (InetAddress addr : keys) {
							if (Thread.interrupted()) {
								return;
							}

							long dns_timestamp = 0;
							synchronized (lookup_table) {
								DNSInfo dns = lookup_table.get(addr);
								if (dns!= null) {
									dns_timestamp = dns.timestamp;
								}
							}
							// An entry is resolved when it is still a placeholder (timestamp 0) or
							// older than 5 minutes (300000 ms).
							if (	(dns_timestamp == 0)
								||	(System.currentTimeMillis() - dns_timestamp > (1000 * 60 * 5)))
							{
								String hostname = addr.getCanonicalHostName();
								// A result containing ':' (IPv6) or matching dotted IPv4 is just
								// the address again, so it is stored as "" to mean no name.
								if (	(hostname.contains(":"))
									||	(pattern_ipv4.matcher(hostname).matches()))
								{
									hostname = "";
								}

								DNSInfo new_dns = new DNSInfo(addr,
									hostname, System.currentTimeMillis());
								synchronized (lookup_table) {
									lookup_table.put(addr, new_dns);
								}
								// The UI is updated through invokeLater because this code runs on
								// the lookup thread.
								SwingUtilities.invokeLater(setPeerDetails);
							}

							// The short pause between addresses and the 1 s pause between passes
							// limit CPU use. A sleep interrupted by dispose ends the thread
							// through the catch below.
							Thread.sleep(10);
						}
						Thread.sleep(1000);
					}
				}
				catch (InterruptedException exc) {
				}
			}
		});
		lookup_thread.start();

		// The details are redrawn after the list rebuild because the selection may have moved to a
		// new PeerInfo or been cleared.
		containerPeerData.addChangeListener(new DataContainer.ChangeListener() {
			@Override
			public void changed() {
				setPeers.run();
				setPeerDetails.run();
			}
		});
		jlistPeers.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				setPeerDetails.run();
			}
		});

		rtp.addDisposeListener(new JRealtimePanel.DisposeListener(){
			@Override
			public void disposed(JRealtimePanel src) {
				// The timer stops first so no new refresh starts. join() then waits until
				// lookup_thread has exited, so nothing touches lookup_table after dispose returns.
				timer.stop();
				lookup_thread.interrupt();
				try {
					lookup_thread.join();
				}
				catch (InterruptedException exc) {
					exc.printStackTrace();
				}
			}
		});

		return rtp;
	}

}
