package at.ixtenia.hmc.external;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.FileDialog;
import at.ixtenia.hmc.internals.Localizer;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public final class NTPStatView extends JPanel{

	//----------------------------------------------------

        private static final class TemporalCollisionException extends RuntimeException{
        }

	//----------------------------------------------------

	static JPanel createLoadPanel(final JFrame jframe, final NTPStatView lsv_loop, final NTPStatView lsv_peer, final OverviewPanel overviewPanel){
		JPanel jpanel = new JPanel();
		// The null layout means every child is placed with explicit size and location below.
		jpanel.setLayout(null);
		jpanel.setOpaque(false);

		//############################################################################
		//####  PUT THE LOAD PANEL TOGETHER
		//############################################################################

		int x_loop = 40;
		int x_peer = 520;
		int w_list = 360;
		int w_button = 80;
		int h_list = 570;
		int y = 20;

		JLabel jlabel;
		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Loop_Statistics_Files"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_loop, y);
		jpanel.add(jlabel);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Peer_Statistics_Files"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_peer, y);
		jpanel.add(jlabel);

		y += 20;

		final int y_list_top = y;
	
		final DefaultListModel model_loop = new DefaultListModel();
		final JList jlist_loop = new JList(model_loop);
		jlist_loop.setFont(FONT);
		jpanel.add(create_xy_scroll_pane(jlist_loop, x_loop, y, w_list, h_list));
	
		final DefaultListModel model_peer = new DefaultListModel();
		final JList jlist_peer = new JList(model_peer);
		jlist_peer.setFont(FONT);
		jpanel.add(create_xy_scroll_pane(jlist_peer, x_peer, y, w_list, h_list));

		final JButton jbutton_load_loop = new JHMCButton(Localizer.localize("@STR_NTPStatView_Add") + "...");
		jbutton_load_loop.setFont(FONT);
		jbutton_load_loop.setSize(w_button, 20);
		// Buttons sit 10 pixels right of their list: 40 + 360 + 10 = 410 for the loop column and
		// 520 + 360 + 10 = 890 for the peer column.
		jbutton_load_loop.setLocation(x_loop + w_list + 10, y);
		jpanel.add(jbutton_load_loop);

		final JButton jbutton_load_peer = new JHMCButton(Localizer.localize("@STR_NTPStatView_Add") + "...");
		jbutton_load_peer.setFont(FONT);
		jbutton_load_peer.setSize(w_button, 20);
		jbutton_load_peer.setLocation(x_peer + w_list + 10, y);
		jpanel.add(jbutton_load_peer);

		y += 45;

		final JButton jbutton_remove_loop = new JHMCButton(Localizer.localize("@STR_NTPStatView_Remove"));
		jbutton_remove_loop.setEnabled(false);
		jbutton_remove_loop.setFont(FONT);
		jbutton_remove_loop.setSize(w_button, 20);
		jbutton_remove_loop.setLocation(x_loop + w_list + 10, y);
		jpanel.add(jbutton_remove_loop);

		final JButton jbutton_remove_peer = new JHMCButton(Localizer.localize("@STR_NTPStatView_Remove"));
		jbutton_remove_peer.setEnabled(false);
		jbutton_remove_peer.setFont(FONT);
		jbutton_remove_peer.setSize(w_button, 20);
		jbutton_remove_peer.setLocation(x_peer + w_list + 10, y);
		jpanel.add(jbutton_remove_peer);

		y += 45;

		final JButton jbutton_clear_loop = new JHMCButton(Localizer.localize("@STR_NTPStatView_Clear"));
		jbutton_clear_loop.setEnabled(false);
		jbutton_clear_loop.setFont(FONT);
		jbutton_clear_loop.setSize(w_button, 20);
		jbutton_clear_loop.setLocation(x_loop + w_list + 10, y);
		jpanel.add(jbutton_clear_loop);

		final JButton jbutton_clear_peer = new JHMCButton(Localizer.localize("@STR_NTPStatView_Clear"));
		jbutton_clear_peer.setEnabled(false);
		jbutton_clear_peer.setFont(FONT);
		jbutton_clear_peer.setSize(w_button, 20);
		jbutton_clear_peer.setLocation(x_peer + w_list + 10, y);
		jpanel.add(jbutton_clear_peer);

		// The period labels sit 10 pixels below the lists regardless of how far the button column
		// advanced: with y_list_top 40 and h_list 570 that is y = 620.
		y = y_list_top + h_list + 10;

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Overall_Period"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_loop, y);
		jpanel.add(jlabel);

		final JLabel jlabel_loop_range_period = new JLabel();
		jlabel_loop_range_period.setFont(FONT);
		jlabel_loop_range_period.setSize(w_list, 20);
		jlabel_loop_range_period.setLocation(x_loop, y + 20);
		jpanel.add(jlabel_loop_range_period);

		jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_Overall_Period"));
		jlabel.setFont(FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(x_peer, y);
		jpanel.add(jlabel);

		final JLabel jlabel_peer_range_start = new JLabel();
		jlabel_peer_range_start.setFont(FONT);
		jlabel_peer_range_start.setSize(w_list, 20);
		jlabel_peer_range_start.setLocation(x_peer, y + 20);
		jpanel.add(jlabel_peer_range_start);

		//############################################################################
		//####  CREATE THE EVENT LISTENERS
		//############################################################################

		final Runnable runnable_set_labels = new Runnable(){
			@Override
			public void run(){
				// A range is shown only when the first timestamp is non-zero; an all-zero start is
				// treated as "no data loaded" and blanks the label.
				if ((lsv_loop.first_mjd > 0) || (lsv_loop.first_day_millis > 0)){
					jlabel_loop_range_period.setText(time_string(lsv_loop.first_mjd, lsv_loop.first_day_millis) + " - " + time_string(lsv_loop.last_mjd, lsv_loop.last_day_millis));
				} else {
					jlabel_loop_range_period.setText("");
				}
				if ((lsv_peer.first_mjd > 0) || (lsv_peer.first_day_millis > 0)){
					jlabel_peer_range_start.setText(time_string(lsv_peer.first_mjd, lsv_peer.first_day_millis) + " - " + time_string(lsv_peer.last_mjd, lsv_peer.last_day_millis));
				} else {
					jlabel_peer_range_start.setText("");
				}
			}
		};

		jlist_loop.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent evt){
				// Remove is enabled only while a list entry is selected.
				jbutton_remove_loop.setEnabled(jlist_loop.getSelectedIndex() >= 0);
			}
		});

		jlist_peer.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent evt){
				jbutton_remove_peer.setEnabled(jlist_peer.getSelectedIndex() >= 0);
			}
		});

		jbutton_load_loop.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				File[] files = FileDialog.showDialog();
				boolean must_repaint = false;
				for (int idx_files = 0; idx_files < files.length; idx_files++){
					File file = files[idx_files];
					String filename;
					try{
						// A canonical path is used for both the duplicate check and the sort key;
						// if it cannot be resolved the file is reported as corrupt and skipped
						// without touching the model.
						filename = file.getCanonicalPath();
					} catch (IOException exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + file);
						continue;
					}
					int size = model_loop.size();
					// check for duplicates
					boolean alreadyLoaded = false;
					for (int idx_model = 0; idx_model < size; idx_model++){
						// Duplicates are detected on the canonical path, so the same file reached
						// through a different relative path or link is still skipped.
						if (filename.equals((String)model_loop.getElementAt(idx_model))){
							alreadyLoaded = true;
							break;
						}
					}
					if (alreadyLoaded){
						continue;
					}
					try{
						// Data is acquired before the name is added to the list, so a file that
						// throws here never appears in the list and cannot be re-read by a later
						// remove.
						lsv_loop.aquire_loopstat_data(new FileLineReader(filename));
						// re_order
						must_repaint = true;
						// Walks the sorted model and inserts before the first entry that compares
						// greater, so the list stays in ascending path order. The extra pass at
						// idx_model == size appends when no entry is greater, which also covers an
						// empty list.
						for (int idx_model = 0; idx_model <= size; idx_model++){
							if (idx_model == size){
								model_loop.addElement(filename);
								break;
							}
							if (filename.compareTo((String)model_loop.getElementAt(idx_model)) < 0){
								model_loop.insertElementAt(filename, idx_model);
								break;
							}
						}
						jbutton_clear_loop.setEnabled(true);
						// Both range labels are refreshed on every change, even though only one
						// view changed.
						runnable_set_labels.run();
					} catch (TemporalCollisionException exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + filename);
					} catch (Exception exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + filename);
					}
				}
				// Scroll bar, table and repaint are refreshed once after the whole batch, and only
				// when at least one file was actually acquired.
				if (must_repaint){
					lsv_loop.initScrollBar();
					lsv_loop.draw_table();
					lsv_loop.repaint();
				}
			}
		});

		jbutton_load_peer.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				File[] files = FileDialog.showDialog();
				boolean must_repaint = false;
				for (int idx_files = 0; idx_files < files.length; idx_files++){
					File file = files[idx_files];
					String filename;
					try{
						filename = file.getCanonicalPath();
					} catch (IOException exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_peer_stat_file") + file);
						continue;
					}
					int size = model_peer.size();
					// check for duplicates
					boolean alreadyLoaded = false;
					for (int idx_model = 0; idx_model < size; idx_model++){
						if (filename.equals((String)model_peer.getElementAt(idx_model))){
							alreadyLoaded = true;
							break;
						}
					}
					if (alreadyLoaded){
						continue;
					}
					try{
						lsv_peer.aquire_peerstat_data(new FileLineReader(filename));
						// re_order
						must_repaint = true;
						for (int idx_model = 0; idx_model <= size; idx_model++){
							if (idx_model == size){
								model_peer.addElement(filename);
								break;
							}
							if (filename.compareTo((String)model_peer.getElementAt(idx_model)) < 0){
								model_peer.insertElementAt(filename, idx_model);
								break;
							}
						}
						jbutton_clear_peer.setEnabled(true);
						// Both range labels are refreshed here as well.
						runnable_set_labels.run();
					} catch (TemporalCollisionException exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + filename);
					} catch (Exception exc){
						exc.printStackTrace();
						ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_peer_stat_file") + filename);
					}
				}
				if (must_repaint){
					lsv_peer.initScrollBar();
					lsv_peer.draw_table();
					lsv_peer.repaint();
				}
			}
		});

		jbutton_remove_loop.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				Object[] idx = jlist_loop.getSelectedValues();
				int size_index = idx.length;
				if (size_index <= 0){
					// nothing to do
				} else {
					for (int i = 0; i < size_index; i++){
						// Selected values are removed by value, which is exact because the
						// duplicate check keeps each path in the model only once.
						model_loop.removeElement(idx[i]);
					}
					// Removing a file cannot subtract its data, so the view is cleared and every
					// file still listed is re-read in list order; a file that now fails only shows
					// an error and stays in the list.
					lsv_loop.clear();
					int size = model_loop.size();
					for (int i = 0; i < size; i++){
						try{
							lsv_loop.aquire_loopstat_data(new FileLineReader((String)model_loop.get(i)));
						} catch (TemporalCollisionException exc) {
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + (String)model_loop.get(i));
						} catch (Exception exc){
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + (String)model_loop.get(i));
						}
					}
					lsv_loop.re_init();
					runnable_set_labels.run();
				}
				// Clear is enabled only while the list still holds entries, so an empty selection
				// still leaves the button in the right state.
				jbutton_clear_loop.setEnabled(model_loop.size() > 0);
			}
		});

		jbutton_remove_peer.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				Object[] idx = jlist_peer.getSelectedValues();
				int size_index = idx.length;
				if (size_index <= 0){
					// nothing to do
				} else {
					for (int i = 0; i < idx.length; i++){
						model_peer.removeElement(idx[i]);
					}
					lsv_peer.clear();
					int size = model_peer.size();
					for (int i = 0; i < size; i++){
						try{
							lsv_peer.aquire_peerstat_data(new FileLineReader((String)model_peer.get(i)));
						} catch (TemporalCollisionException exc) {
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Temporal_Collision") + ": " + (String)model_peer.get(i));
						} catch (Exception exc){
							exc.printStackTrace();
							ErrorDialog.show(jframe, Localizer.localize("@STR_NTPStatView_Corrupt_loop_stat_file") + ": " + (String)model_peer.get(i));
						}
					}
					lsv_peer.re_init();
					runnable_set_labels.run();
				}
				// Clear is enabled only while the peer list still holds entries.
				jbutton_clear_peer.setEnabled(model_peer.size() > 0);
			}
		});

		jbutton_clear_loop.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				// The view is cleared before the model so the data and the file list are emptied
				// together; after this the range label goes blank.
				lsv_loop.clear();
				model_loop.clear();
				jbutton_clear_loop.setEnabled(false);
				runnable_set_labels.run();
			}
		});

		jbutton_clear_peer.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				lsv_peer.clear();
				model_peer.clear();
				jbutton_clear_peer.setEnabled(false);
				runnable_set_labels.run();
			}
		});

		return jpanel;
	}

	//----------------------------------------------------
	// fields
	//----------------------------------------------------

	final JFrame m_jframe;
	final boolean m_peerstat_mode;

	int first_mjd, first_day_millis;
	int last_mjd, last_day_millis;

	int m_zoomidx_time;
	double m_zoom_time;

	//----

	int m_zoomidx_ppm;
	double m_zoom_ppm;

	//----------------------------------------------------

	static final Font FONT;

	//----------------------------------------------------

	NTPStatView(final JFrame i_jframe, final boolean i_peerstat_mode){
		super();

		init_colors();

		m_jframe = i_jframe;
		m_peerstat_mode = i_peerstat_mode;

		// Peer and loop views start at different time zoom indices; the ppm zoom starts at index 0
		// in both modes.
		if (m_peerstat_mode){
			m_zoomidx_time = (12);
			m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
			m_zoomidx_ppm = 0;
			m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
		} else {
			m_zoomidx_time = (22);
			m_zoom_time = zoomidx_to_zoom(m_zoomidx_time);
			m_zoomidx_ppm = 0;
			m_zoom_ppm = zoomidx_to_zoom(m_zoomidx_ppm);
		}

		int RGB_FREQ = 1618359158;
		int RGB_FREQ_LEGEND = -9030794;
		int RGB_JITTER = 1077097334;
		int RGB_JITTER_LEGEND = -13421706;
		int RGB_STABILITY = -2131855821;
		int RGB_STABILITY_LEGEND = -1149389;
	}

	//####################################################

	static class DataContainer<E>{

		private E m_data;
		/**
		 * A HashSet keeps each listener registered once, so adding the same listener twice still
		 * yields a single notification.
		 */
		private Set<ChangeListener> m_listeners = new HashSet<ChangeListener>();

		public E getData(){
			return m_data;
		}

		/**
		 * Every registered listener is notified on each set, even when the new value equals the
		 * old one; HashSet order means no notification order is guaranteed.
		 */
		public void setData(E i_data){
			m_data = i_data;
			Iterator<ChangeListener> itt = m_listeners.iterator();
			while (itt.hasNext()){
				ChangeListener lis = itt.next();
				lis.changed();
			}
		}

		public void addChangeListener(ChangeListener i_listener){
			m_listeners.add(i_listener);
		}

		public void removeChangeListener(ChangeListener i_listener){
			m_listeners.remove(i_listener);
		}

		public interface ChangeListener{
			public void changed();
		}

	}

	//----------------------------------------------------

	static class Interval{

		/**
		 * toString returns the text, so an Interval shows its label when placed in a list or combo
		 * box.
		 */
		final String text;
		final int millis;
		Interval(String i_text, int i_millis){
			super();
			text = i_text;
			millis = i_millis;
		}

		@Override
		public String toString(){
			return text;
		}

	}

	//--------------------

	static class FileLineReader extends LineReader{
		final BufferedReader br;
		FileLineReader(String f_name){
			try{
				this.br = new BufferedReader(new FileReader(f_name));
			} catch (Exception exc){
				// Open and read failures are rethrown unchecked, so the load and remove handlers
				// report them through their generic catch as a corrupt file.
				throw new RuntimeException(exc);
			}
		}
		@Override
		String readLine(){
			try{
				// Reading stops as soon as the reader reports not ready, and the file is closed
				// then; returning null signals the end to the caller.
				if (br.ready()){
					return br.readLine();
				} else {
					br.close();
					return null;
				}
			} catch (Exception exc){
				throw new RuntimeException(exc);
			}
		}
	}

	//----------------------------------------------------

	static class DNSInfo{
		final InetAddress addr;
		final String hostname;
		final long timestamp;
		DNSInfo(InetAddress i_addr, String i_hostname, long i_timestamp){
			super();
			addr = i_addr;
			hostname = i_hostname;
			timestamp = i_timestamp;
		}
	}

	//----------------------------------------------------

	static class PeerInfo{
		final NTPManagement.PeerData_ntpq data;
		final NTPManagement.PeerDetails details;
		PeerInfo(NTPManagement.PeerData_ntpq i_data, NTPManagement.PeerDetails i_details){
			super();
			data = i_data;
			details = i_details;
		}
	}

	//----------------------------------------------------
	// extensions
	//----------------------------------------------------

	static class JRealtimePanel extends JPanel{

		/**
		 * A HashSet holds each dispose listener once; the order in which they are notified is not
		 * defined.
		 */
		HashSet<DisposeListener> m_listeners = new HashSet<DisposeListener>();

		//------------------------------------------------

		public void dispose(){
			Iterator<DisposeListener> itt = m_listeners.iterator();
			while (itt.hasNext()){
				DisposeListener listener = itt.next();
				try{
					listener.disposed(this);
				} catch (Exception exc){
					exc.printStackTrace();
				}
			}
		}

		public void addDisposeListener(DisposeListener i_listener){
			m_listeners.add(i_listener);
		}

		public void removeDisposeListener(DisposeListener i_listener){
			m_listeners.remove(i_listener);
		}

		public static interface DisposeListener{
			public void disposed(JRealtimePanel container);
		}

	}

}
