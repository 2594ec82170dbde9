package at.ixtenia.hmc.external;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.MyChangeListener;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;

/**
 * Panel that plots NTP peer statistics.
 */
public final class NTPStatView extends JPanel {

	static abstract class LineReader {
		abstract String readLine();
	}

	@SuppressWarnings("serial")
		private static final class TemporalCollisionException extends RuntimeException {}

	/**
	 * This method considers, that the data is already sorted and that it does not contain any doubles
	 */
	void aquire_peerstat_data(LineReader lr) {
		{
			HashMap < String, ArrayList < Data > > peerData = new HashMap < String, ArrayList < Data > > ();
			Data lastRead = null;
			String line;
			while ((line = lr.readLine()) != null) {
				// fields used: 0 = date (mjd), 1 = seconds of day, 2 = ip address, 4 = offset, 5 = delay, 6 = dispersion, 7 = jitter
				String[] values = line. split(" ");
				int mjd = Integer.parseInt(values[0]);
				// Seconds of day are rounded to whole seconds before scaling, so day_millis is
				// always a multiple of 1000; for example 3600.4 becomes 3600000.
				int day_millis = (int) (1000.0 * Math.round(Double.parseDouble(values[1])));
				String ipaddr = values[2];
				double time_offset = Double. parseDouble(values[4]);
				double delay = Double. parseDouble(values[5]);
				double dispersion = Double. parseDouble(values[6]);
				double jitter = Double. parseDouble(values[7]);
				// Lines must come in non-decreasing time order across all peers; an earlier
				// timestamp aborts the whole read, and nothing from this call reaches m_data
				// because the merge loop below has not run yet.
				if (lastRead != null && (mjd < lastRead.mjd || (mjd == lastRead.mjd && day_millis < lastRead.day_millis))) {
					throw new RuntimeException(Localizer. localize("@STR_NTPStatView_Illegal_Data"));
				}
				ArrayList < Data > list = peerData.get(ipaddr);
				if (list == null) {
					list = new ArrayList < Data > ();
					peerData.put(ipaddr, list);
					// Controls and colours are created only for a peer not yet in m_data, so a
					// later read of the same peer reuses its existing row and colours.
					if ( ! m_data.keySet(). contains(ipaddr)) {
						Integer rgb = (Integer) m_db_hash.get("rgb_peer_time_" + ipaddr);
						if (rgb != null) {
							m_rgb_time.put(ipaddr, rgb);
						} else {
							// Without a stored colour, one is derived from the address hash so a
							// given address gets the same colour each run; the multiplier differs
							// per series so the four series of one peer differ. The 0x40000000 bit
							// is also set on colours chosen by the user, so every stored value
							// carries it.
							m_rgb_time.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1077114486)));
						}
						rgb = (Integer) m_db_hash.get("rgb_peer_delay_" + ipaddr);
						if (rgb != null) {
							m_rgb_delay.put(ipaddr, rgb);
						} else {
							m_rgb_delay.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1081488246)));
						}
						rgb = (Integer) m_db_hash.get("rgb_peer_dispersion_" + ipaddr);
						if (rgb != null) {
							m_rgb_dispersion.put(ipaddr, rgb);
						} else {
							m_rgb_dispersion.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1089369651)));
						}
						rgb = (Integer) m_db_hash.get("rgb_peer_jitter_" + ipaddr);
						if (rgb != null) {
							m_rgb_jitter.put(ipaddr, rgb);
						} else {
							m_rgb_jitter.put(ipaddr, 0x40000000 | (0xffffff & (ipaddr.hashCode() * 1077097334)));
						}
						// Each new peer grows the panel by 20 pixels and places its row 25 pixels
						// above the new bottom edge; for a panel 100 pixels high the row sits at y
						// = 95.
						int h = m_jpanelPeerControls. getPreferredSize(). height;
						h += 20; {
							m_jpanelPeerControls. setPreferredSize(new Dimension(798, h));
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(10, h - 25);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_all.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									// A series box is enabled only while both the peer's own box
									// and the column box for that series are ticked.
									m_jcheck_peer_time_offset.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_time_offset. isSelected());
									m_jcheck_peer_delay.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_delay. isSelected());
									m_jcheck_peer_dispersion.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_dispersion. isSelected());
									m_jcheck_peer_jitter.get(ipaddr). setEnabled(m_jcheck_peer_all.get(ipaddr). isSelected() && m_jcheckColumn_jitter. isSelected());
									draw_table();
									repaint();
								}
							});

							JLabel jlabel = new JLabel(ipaddr);
							jlabel. setFont(FONT);
							jlabel. setLocation(35, h - 25);
							jlabel. setSize(120, 20);
							m_jpanelPeerControls. add(jlabel);
						} {
							int x_distance = 120;
							int y = h - 25;
							int x = 155;
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_time_offset.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});

							JButton jbuttonColor_time_offset = new JButton();
							jbuttonColor_time_offset. setFocusable(false);
							jbuttonColor_time_offset. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_time_offset. setFont(FONT);
							jbuttonColor_time_offset. setBorder(null);
							jbuttonColor_time_offset. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_time.get(ipaddr)) | 0xff000000));
							jbuttonColor_time_offset. setSize(90, 16);
							jbuttonColor_time_offset. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_time_offset. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_time_offset. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_time_offset);
							jbuttonColor_time_offset. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										// Only the low 24 RGB bits of the chosen colour are kept;
										// the value stored in the map and in m_db_hash gets
										// 0x40000000 added, while the button shows the brightened
										// colour fully opaque.
										int rgb = 0xffffff & rgb_;
										m_rgb_time.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_time_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_time_offset. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});

							x += 120 /* x_distance */;
							jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_delay.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});

							JButton jbuttonColor_delay = new JButton();
							jbuttonColor_delay. setFocusable(false);
							jbuttonColor_delay. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_delay. setFont(FONT);
							jbuttonColor_delay. setBorder(null);
							jbuttonColor_delay. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_delay.get(ipaddr)) | 0xff000000));
							jbuttonColor_delay. setSize(90, 16);
							jbuttonColor_delay. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_delay. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_delay. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_delay);
							jbuttonColor_delay. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										int rgb = 0xffffff & rgb_;
										m_rgb_delay.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_delay_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_delay. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});
						} {
							int x_distance = 120;
							int y = h - 25;
							// The columns are 120 pixels apart starting at x = 155: time offset
							// 155, delay 275, dispersion 395, jitter 515.
							int x = 155 + (120) + x_distance;
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_dispersion.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});
							JButton jbuttonColor_dispersion = new JButton();
							jbuttonColor_dispersion. setFocusable(false);
							jbuttonColor_dispersion. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_dispersion. setFont(FONT);
							jbuttonColor_dispersion. setBorder(null);
							jbuttonColor_dispersion. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_dispersion.get(ipaddr)) | 0xff000000));
							jbuttonColor_dispersion. setSize(90, 16);
							jbuttonColor_dispersion. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_dispersion. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_dispersion. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_dispersion);
							jbuttonColor_dispersion. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										int rgb = 0xffffff & rgb_;
										m_rgb_dispersion.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_dispersion_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_dispersion. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});
						} {
							int x_distance = 120;
							int y = h - 25;
							int x = 155 + (120) + (120) + x_distance;
							JCheckBox jcheck = new JCheckBox();
							jcheck. setSelected(true);
							jcheck. setBackground(Color. white);
							jcheck. setSize(20, 20);
							jcheck. setLocation(x, y);
							m_jpanelPeerControls. add(jcheck);
							m_jcheck_peer_jitter.put(ipaddr, jcheck);
							jcheck. addChangeListener(new MyChangeListener(true) {
								public void realChange(ChangeEvent evt) {
									draw_table();
									repaint();
								}
							});
							JButton jbuttonColor_jitter = new JButton();
							jbuttonColor_jitter. setFocusable(false);
							jbuttonColor_jitter. setHorizontalAlignment(SwingConstants. LEFT);
							jbuttonColor_jitter. setFont(FONT);
							jbuttonColor_jitter. setBorder(null);
							jbuttonColor_jitter. setBackground(new Color(brighten_rgb(0xffffff & m_rgb_jitter.get(ipaddr)) | 0xff000000));
							jbuttonColor_jitter. setSize(90, 16);
							jbuttonColor_jitter. setBorder(new LineBorder(frame_color, 1));
							jbuttonColor_jitter. setCursor(Cursor. getPredefinedCursor(Cursor. HAND_CURSOR));
							jbuttonColor_jitter. setLocation(x + 20, y + 3);
							m_jpanelPeerControls. add(jbuttonColor_jitter);
							jbuttonColor_jitter. addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									Integer rgb_ = show_color_dialog();
									if (rgb_ != null) {
										int rgb = 0xffffff & rgb_;
										m_rgb_jitter.put(ipaddr, rgb | 0x40000000);
										m_db_hash.put("rgb_peer_jitter_" + ipaddr, rgb | 0x40000000);
										jbuttonColor_jitter. setBackground(new Color(brighten_rgb(rgb) | 0xff000000));
										draw_table();
										repaint();
									}
								}
							});
						}
					}
				}
				// Only offset, jitter, delay and dispersion come from the file; the other numeric
				// fields of Data are set to zero.
				Data data = new Data(mjd, day_millis, time_offset, 0, jitter, 0, 0, delay, dispersion);
				list. add(data);
			}
			for (Iterator < String > iter = peerData. keySet(). iterator(); iter. hasNext();) {
				String name = iter. next();
				ArrayList < Data > list = peerData.get(name);
				if (list. size() == 0) {
					// An empty list cannot occur because a list is only created when a line for
					// that peer is added; this return would also skip the statistics and listener
					// calls at the end.
					return; // should not happen
				}
				final Data[] data = m_data.get(name);
				if (data != null && data.length > 0) {
					// The new batch is appended after the stored data only when its first sample
					// is later than last_mjd/last_day_millis, the latest time seen across all
					// peers so far, not just this peer's last sample.
					if (list. get(0).compareTime(last_mjd, last_day_millis) > 0) {
						ArrayList < Data > combined = new ArrayList < Data > (data.length + list. size()); {
							for (int i = 0, size = data.length; i < size; i++) {
								combined. add(data[i]);
							}
							for (Data data_: list) {
								combined. add(data_);
							}
						}
						list = combined;
					} else if (list. get(list. size() - 1).compareTime(data[0]) < 0) {
						ArrayList < Data > combined = new ArrayList < Data > (data.length + list. size()); {
							for (Data data_: list) {
								combined. add(data_);
							}
							for (int i = 0, size = data.length; i < size; i++) {
								combined. add(data[i]);
							}
						}
						list = combined;
					} else {
						// the worst case
						ArrayList < Data > combined = new ArrayList < Data > (data.length + list. size()); {
							for (int i = 0, size = data.length; i < size; i++) {
								combined. add(data[i]);
							}
							for (Data data_: list) {
								combined. add(data_);
							}
						}
						// The batches overlap in time, so they are merged and sorted; any two
						// samples of one peer with equal or out-of-order timestamps then throw
						// TemporalCollisionException, so a file read twice fails here instead of
						// doubling points.
						Collections. sort(combined, loopDataComparator_byTime);
						Data last = combined. get(0);
						for (int i = 1, size = combined. size(); i < size; i++) {
							Data current = combined. get(i);
							if (last. compareTime(current) >= 0) throw new TemporalCollisionException();
							last = current;
						}
						list = combined;
					}
				}
				if (list. size() > 0) {
					// first and last times widen the overall window across all peers; the first
					// peer processed sets both unconditionally.
					if ( ! m_initialized_time_limits || list. get(0).mjd < first_mjd || (list. get(0).mjd == first_mjd && list. get(0).day_millis < first_day_millis)) {
						first_mjd = list. get(0).mjd;
						first_day_millis = list. get(0).day_millis;
					}
					if ( ! m_initialized_time_limits || list. get(list. size() - 1).mjd > last_mjd || (list. get(list. size() - 1).mjd == last_mjd && list. get(list. size() - 1).day_millis > last_day_millis)) {
						last_mjd = list. get(list. size() - 1).mjd;
						last_day_millis = list. get(list. size() - 1).day_millis;
					}
					m_initialized_time_limits = true;
				}
				// time window label //////////
				start_mjd = first_mjd;
				start_day_millis = first_day_millis;
				int end_mjd = start_mjd + time_range_days(time_range);
				int end_day_millis = start_day_millis + time_range_day_millis(time_range);
				end_mjd += end_day_millis / 86400000;
				end_day_millis %= 86400000;
				{
					// A start of day zero at millisecond zero counts as no data, and the label is
					// then cleared.
					if (start_mjd > 0 || start_day_millis > 0) {
						m_jlabelTime. setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
					} else {
						m_jlabelTime. setText("");
					}
				}
				if (list. size() > 0) m_hasValues = true;
				// The stored array replaces the old one for this peer; the merged list already
				// contains the old samples.
				m_data.put(name, list. toArray(new Data[list. size()]));
			}
		}
		calc_peer_statistics();
		call_update_listeners();
	}

	JLabel m_jlabelTime;
	JPanel m_jpanelPeerControls;
	JCheckBox m_jcheckColumn_time_offset;
	JCheckBox m_jcheckColumn_delay;
	JCheckBox m_jcheckColumn_dispersion;
	JCheckBox m_jcheckColumn_jitter;

	HashMap < String, JCheckBox > m_jcheck_peer_all = new HashMap < String, JCheckBox > ();
	HashMap < String, JCheckBox > m_jcheck_peer_time_offset = new HashMap < String, JCheckBox > ();
	HashMap < String, JCheckBox > m_jcheck_peer_delay = new HashMap < String, JCheckBox > ();
	HashMap < String, JCheckBox > m_jcheck_peer_dispersion = new HashMap < String, JCheckBox > ();
	HashMap < String, JCheckBox > m_jcheck_peer_jitter = new HashMap < String, JCheckBox > ();
	HashMap < String, Object > m_db_hash = init_db();

	/**
	 * Per-peer samples in ascending time order, keyed by the address string from the file.
	 */
	HashMap < String, Data[] > m_data = new HashMap < String, Data[] > ();

	int first_mjd;
	int first_day_millis;
	int last_mjd;
	int last_day_millis;
	/**
	 * False until the first non-empty peer list sets first and last times, so the zero defaults
	 * never count as real limits.
	 */
	boolean m_initialized_time_limits = false;
	boolean m_hasValues = false;


	static final Font FONT;

	HashMap < String, Integer > m_rgb_time = new HashMap < String, Integer > ();
	HashMap < String, Integer > m_rgb_jitter = new HashMap < String, Integer > ();
	HashMap < String, Integer > m_rgb_delay = new HashMap < String, Integer > ();
	HashMap < String, Integer > m_rgb_dispersion = new HashMap < String, Integer > ();

	static Color frame_color;

	//////// time slice window

	int start_mjd = 0;
	int start_day_millis = 0;

	int time_range = 14;

	/**
	 * Orders samples by time only; used to sort merged peer data before the duplicate check.
	 */
	final Comparator loopDataComparator_byTime = new Comparator < Data > (){
		public int compare(Data lhs, Data rhs) {
			return lhs. compareTime(rhs);
		}
	};
}
