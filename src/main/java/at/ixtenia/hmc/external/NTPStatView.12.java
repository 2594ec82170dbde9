package at.ixtenia.hmc.external;

import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.ImageLoader;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public final class NTPStatView extends JPanel {

    // x-position of peers table items
	static final int PEERS_OFFSET_TALLY=4;
	/**
	 * Each column starts where the previous one ends, so changing one width shifts every later
	 * column. For example, REFID starts at 4+20+100 = 124.
	 */
	static final int PEERS_OFFSET_PEER=PEERS_OFFSET_TALLY+20;
	static final int PEERS_OFFSET_REFID=PEERS_OFFSET_PEER+100;
	static final int PEERS_OFFSET_STRATUM=PEERS_OFFSET_REFID+100;
	static final int PEERS_OFFSET_WHEN=PEERS_OFFSET_STRATUM+80;
	static final int PEERS_OFFSET_POLL=PEERS_OFFSET_WHEN+60;
	static final int PEERS_OFFSET_REACH=PEERS_OFFSET_POLL+60;
	static final int PEERS_OFFSET_DELAY=PEERS_OFFSET_REACH+70;
	static final int PEERS_OFFSET_OFFSET=PEERS_OFFSET_DELAY+70;
	static final int PEERS_OFFSET_JITTER=PEERS_OFFSET_OFFSET+70;
	static final int PEERS_OFFSET_DISPERSION=PEERS_OFFSET_JITTER+70;
	
	/**
	 * Keys of m_data are the peer names that update_peer iterates. The per-peer statistic maps
	 * below are looked up with the same keys.
	 */
	HashMap<String,Data[]> m_data=new HashMap<String,Data[]>();
	/**
	 * update_peer shows nothing at all while this is false, whatever m_data holds.
	 */
	boolean m_hasValues=false;
	
	final HashMap<String,Double> m_peer_avg_time_offset=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_time_offset=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_time_offset=new HashMap<String,Double>();
	
	final HashMap<String,Double> m_peer_avg_delay=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_delay=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_delay=new HashMap<String,Double>();
	
	final HashMap<String,Double> m_peer_avg_dispersion=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_dispersion=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_dispersion=new HashMap<String,Double>();
	
	final HashMap<String,Double> m_peer_avg_jitter=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_jitter=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_jitter=new HashMap<String,Double>();
	
	static interface UpdateListener {
		public void updated(NTPStatView which);
	}
	/**
	 * Listeners are held in a set, so adding the same listener twice still notifies it once per
	 * pass.
	 */
	Set<UpdateListener> m_update_listeners=new HashSet<UpdateListener>();
	
	static final Font FONT=new Font("Lucida Sans Regular", Font.PLAIN,11);
	static final Font FONT_BOLD=new Font("Lucida Sans Regular", Font.BOLD, 11);
	
	// colors
	static Color back_color=new Color(242,245,249);
	static Color frame_color=new Color(170,170,170,255);
	static Color brighter_frame_color=new Color(240-2,240-2,240-2,255);
	
	static Color COLOR_LINE=new Color(244,51,51,128);
	static Color COLOR_MARK=new Color(51,51,51,64);
	static Color COLOR_MARK_LINE=new Color(0,51,244,128);
	static Color COLOR_GRID=new Color(240-2,240-2,240-2,255);
	

	static final class OverviewPanel extends JPanel {
		private final JPanel m_jpanelPeers;
		private final NTPStatView m_lsv_peer;
		/**
		 * The inner view's listener rebuilds the peer list on every update. The scroll pane keeps
		 * the list vertical only, with the vertical bar always shown.
		 */
		OverviewPanel() {
			m_lsv_peer=new NTPStatView();
			m_jpanelPeers=new JPanel();
			m_lsv_peer.addUpdateListener(new NTPStatView.UpdateListener() {
				public void updated(NTPStatView which) {
					update_peer();
				}
			});
			this.setLayout(new BorderLayout());
			
			JPanel jpanel_peers=new JPanel();
			jpanel_peers.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "peers"));
			
			jpanel_peers.setLayout(new BorderLayout());
			// The panel that update_peer fills is placed inside this scroll pane.
			JScrollPane jsp=new JScrollPane(m_jpanelPeers,
							    			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
							    			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jpanel_peers.add(jsp, BorderLayout.CENTER);
			
			this.add(jpanel_peers, BorderLayout.CENTER);
		}
		/**
		 * Rebuilds the whole peer panel from the current statistics of m_lsv_peer. It runs on the
		 * Swing event thread through the update listener.
		 */
		final void update_peer() {
			
			final int x_text=10;
			final int x_text2=220;
			int y_text=20;
			final int y_gap=40;
			
			JLabel jlabel;
			
			// Old labels are dropped first, so nothing from a previous update is left behind,
			// including in the empty case below.
			m_jpanelPeers.removeAll();
			
			// With no values, the panel is left empty and kept tiny, so the scroll pane shows
			// nothing to scroll.
			if (!m_lsv_peer.m_hasValues) {
				m_jpanelPeers.setPreferredSize(new Dimension(10, 10));
				return;
			}
			// The null layout means each label's position and size come only from the setLocation
			// and setSize calls below. That is why every label gets its preferred size.
			m_jpanelPeers.setLayout(null);
			
			int y=20;
			// HashMap key order is unspecified, so the order of peers on screen can change between
			// updates.
			Iterator<String> it=m_lsv_peer.m_data.keySet().iterator();
			while (it.hasNext()) {
				// Each peer block is name, then four headings (time offset, delay, dispersion,
				// jitter), each with average, minimum and maximum rows. The block is 400 px tall:
				// 8 steps of 25, 8 of 20 and a final gap of 40.
				String name=it.next();
				jlabel=new JLabel(name); jlabel.setFont(FONT_BOLD);
				jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_time_offset"));
				jlabel.setFont(FONT_BOLD);
				jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_time_offset.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_time_offset.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_time_offset.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_delay"));
				jlabel.setFont(FONT_BOLD); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_delay.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_delay.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_delay.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_dispersion"));
				jlabel.setFont(FONT_BOLD); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_dispersion.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_dispersion.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_dispersion.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_jitter"));
				jlabel.setFont(FONT_BOLD); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y);m_jpanelPeers.add(jlabel);
				y+=25;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_average")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_avg_jitter.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_minimum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_min_jitter.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				y+=20;
				jlabel=new JLabel(Localizer.localize("@STR_NTPStatView_maximum")+":");
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text, y); m_jpanelPeers.add(jlabel);
				jlabel=new JLabel(seconds_to_string(m_lsv_peer.m_peer_max_jitter.get(name)));
				jlabel.setFont(FONT); jlabel.setSize(jlabel.getPreferredSize());
				jlabel.setLocation(x_text2, y); m_jpanelPeers.add(jlabel);
				// This works out to y_gap, i.e. 40 px between peer blocks.
				y+=2*y_gap-y_gap;
			}
			
			// The preferred height follows the content, so the vertical scroll bar covers all
			// peers. For example, starting at 20 with 3 peers gives 20 + 3*400 = 1220. The width
			// of 10 suits the pane, which never scrolls horizontally.
			m_jpanelPeers.setPreferredSize(new Dimension(10,y));
		}
	}
	
	private double m_y_offset=0.0;
	
	// time scale steps in milliseconds, with their value in the shown unit,
	// the modulus within the next bigger unit, the unit level and its abbreviation
	private static final long[] scale_units=new long[]{15724800000L, 6048000000L, 3024000000L, 1209600000L, 604800000L,
			86400000L, 43200000L, 21600000L, 7200000L, 3600000L, 1800000L, 600000L, 300000L, 120000L, 60000L, 30000L,
			10000L, 5000L, 2000L, 1000L, 500L, 200L, 100L, 50L, 20L, 10L, 5L, 2L, 1L};
	/**
	 * The five scale_units arrays are parallel and must keep the same length (29 entries) and
	 * order, largest step first. For each step, rel is the step in its shown unit, mod is how many
	 * of that unit make the next bigger one, and unit_shown is the unit level. For example,
	 * 7200000 ms gives rel 2, mod 24, level 3, "h", and 15724800000 ms gives 26 of 52 weeks.
	 */
	private static final int[] scale_units_rel=new int[]{26, 10, 5, 2, 1, 1, 12, 6, 2, 1, 30, 10, 5, 2, 1, 30, 10, 5, 2,
			1, 500, 200, 100, 50, 20, 10, 5, 2, 1};
	private static final int[] scale_units_mod=new int[]{52, 52, 52, 52, 52, 7, 24, 24, 24, 24, 60, 60, 60, 60, 60, 60,
			60, 60, 60, 60, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
	private static final int[] scale_units_unit_shown=new int[]{5, 5, 5, 5, 5, 4, 3, 3, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1,
			1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static final String[] scale_units_abbrev=new String[]{"w", "w", "w", "w", "w", "d", "h", "h", "h", "h",
			"min", "min", "min", "min", "min", "s", "s", "s", "s", "s", "ms", "ms", "ms", "ms", "ms", "ms", "ms", "ms",
			"ms"};
	
	/**
	 * Clamps the offset to the range of -4E7 to 4E7 inclusive. Values outside are pinned to the
	 * nearest bound, not rejected.
	 */
	private void normalize_y_offset() {
		
		final double max_y_offset=(double)4E7;
		
		if (m_y_offset<-max_y_offset) m_y_offset=-max_y_offset;
		if (m_y_offset>max_y_offset) m_y_offset=max_y_offset;
	}

	
	public void addUpdateListener(UpdateListener ul) {
		m_update_listeners.add(ul);
	}
	
	public void removeUpdateListener(UpdateListener ul) {
		m_update_listeners.remove(ul);
	}
	
	// avoid multiple calls to updated()
	private volatile boolean updatePending=false;
	
	private Runnable m_runnable_ul=new Runnable() {
		public void run() {
			// The flag is cleared before the listeners run, so a change made during a notification
			// queues a fresh pass instead of being lost.
			updatePending=false;
			// The listener set is a plain HashSet iterated here. Adding or removing a listener
			// from inside updated() makes this iterator throw ConcurrentModificationException.
			Iterator<UpdateListener> it=m_update_listeners.iterator();
			while (it.hasNext()) {
				UpdateListener ul=it.next();
				ul.updated(NTPStatView.this);
			}
		}
	};

	/**
	 * Coalesces bursts of changes into one listener pass on the Swing event thread. The flag is
	 * set right after queueing, so further calls before the run add nothing.
	 */
	private void call_update_listeners() {
		if (!updatePending) {
			SwingUtilities.invokeLater(m_runnable_ul);
			updatePending=true;
		}
	}
	
	// Graphical content

	private static final Color COLOR_RED=new Color(0xcc3333);
	private static final Color COLOR_GREEN=new Color(0x33aa33);
	
	// tally view

	static final String TALLY_CHARS=" x.-+#*o";
	static final Color COLOR_TALLY_SPACE=new Color(0xffcccc);
	static final Color COLOR_TALLY_X=new Color(0xffcccc);
	static final Color COLOR_TALLY_DOT=new Color(0xffcccc);
	static final Color COLOR_TALLY_DASH=new Color(0xffcccc);
	static final Color COLOR_TALLY_PLUS=new Color(0xccffcc);
	static final Color COLOR_TALLY_SHARP=new Color(0xffffcc);
	static final Color COLOR_TALLY_ASTERISK=new Color(0x90ff90);
	static final Color COLOR_TALLY_O=new Color(0x90ff90);
	
	/**
	 * The images are loaded once, when the class is initialised.
	 */
	static final Image IMAGE_TALLY_X=ImageLoader.loadImageFromResource("pics/NtpStatView/x_.png");
	static final Image IMAGE_TALLY_DOT=ImageLoader.loadImageFromResource("pics/NtpStatView/dot_.png");
	static final Image IMAGE_TALLY_DASH=ImageLoader.loadImageFromResource("pics/NtpStatView/dash_.png");
	static final Image IMAGE_TALLY_PLUS=ImageLoader.loadImageFromResource("pics/NtpStatView/plus_.png");
	static final Image IMAGE_TALLY_SHARP=ImageLoader.loadImageFromResource("pics/NtpStatView/sharp_.png");
	static final Image IMAGE_TALLY_ASTERISK=ImageLoader.loadImageFromResource("pics/NtpStatView/asterisk_.png");
	static final Image IMAGE_TALLY_O=ImageLoader.loadImageFromResource("pics/NtpStatView/o_.png");
}
