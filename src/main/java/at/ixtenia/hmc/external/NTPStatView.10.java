package at.ixtenia.hmc.external;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCStyleTabControl;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.QuestionDialog;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

public final class NTPStatView extends JPanel
{
	final JFrame m_jframe;

	private static final class TemporalCollisionException extends RuntimeException {}

	JLabel m_jlabelTimeRange;
	JLabel m_jlabelTime;
	JPanel m_jpanelPeerControls;
	JCheckBox m_jcheckColumn_time_offset;
	JCheckBox m_jcheckColumn_delay;
	JCheckBox m_jcheckColumn_dispersion;
	JCheckBox m_jcheckColumn_jitter;
	
	HashMap<String, JCheckBox> m_jcheck_peer_all = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_time_offset = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_delay = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_dispersion = new HashMap<String, JCheckBox>();
	HashMap<String, JCheckBox> m_jcheck_peer_jitter = new HashMap<String, JCheckBox>();

	HashMap<String, Data[]> m_data = new HashMap<String, Data[]>();
	
	int first_mjd, first_day_millis;
	int last_mjd, last_day_millis;
	boolean m_initialized_time_limits = false;
	
	boolean m_hasValues = false;
	double m_avg_time_offset, m_min_time_offset, m_max_time_offset;
	double m_avg_freq_offset, m_min_freq_offset, m_max_freq_offset;
	double m_avg_jitter, m_min_jitter, m_max_jitter;
	double m_avg_stability, m_min_stability, m_max_stability;

	final HashMap<String, Double> m_peer_avg_time_offset = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_min_time_offset = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_max_time_offset = new HashMap<String, Double>();

	final HashMap<String, Double> m_peer_avg_delay = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_min_delay = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_max_delay = new HashMap<String, Double>();

	final HashMap<String, Double> m_peer_avg_dispersion = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_min_dispersion = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_max_dispersion = new HashMap<String, Double>();
	
	final HashMap<String, Double> m_peer_avg_jitter = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_min_jitter = new HashMap<String, Double>();
	final HashMap<String, Double> m_peer_max_jitter = new HashMap<String, Double>();

	static final Font FONT = new Font("Monospace", Font.PLAIN, 12);
	
	static Color back_color = (Color) UIManager.getLookAndFeelDefaults().get("Panel.background");
	
	int start_mjd = 0; 
	int start_day_millis = 0;
	int time_range = 14;
	
	static class FileLineReader extends LineReader
	{
		final BufferedReader br;
		FileLineReader(String f_name)
		{
			try
			{
				br = new BufferedReader(new FileReader(f_name));
			}
			catch(Exception e)
			{
				// Checked I/O errors are rethrown unchecked, so callers see a missing file as a
				// RuntimeException from the constructor.
				throw new RuntimeException(e);
			}
		}
		String readLine()
		{
			try
			{
				// ready() is false both at end of file and when no input is buffered yet, so a
				// reader that blocks could end the file early. The reader closes itself on the
				// first null and must not be read again after that.
				if(br.ready())
				{
					return br.readLine();
				}
				br.close();
				return null;
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	static class JRealtimePanel extends JPanel
	{
		public static interface DisposeListener
		{
			public void disposed(final JRealtimePanel jrtp);
		}
		
		HashSet<DisposeListener> m_listeners = new HashSet<DisposeListener>();
		
		public void dispose()
		{
			// Each listener runs in its own try block, so one failing listener does not stop the
			// rest. The set is iterated directly, so a listener must not remove itself from inside
			// disposed().
			for(DisposeListener listener : m_listeners)
			{
				try
				{
					listener.disposed(this);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
			}
		}
		
	    public void addDisposeListener(final DisposeListener i_listener)
	    {
	        m_listeners.add(i_listener);
	    }
	   
	    public void removeDisposeListener(final DisposeListener i_listener)
	    {
	        m_listeners.remove(i_listener);
	    }
	}

	/**
	 * Sets bounds explicitly, so this is meant for containers with a null layout. Under a layout
	 * manager the bounds may be overridden.
	 */
	static JScrollPane create_xy_scroll_pane(final JComponent comp, final int x, final int y, final int w, final int h)
	{
		final JScrollPane jspane = new JScrollPane(comp);
		jspane.setLocation(x, y);
		jspane.setSize(w, h);
		return jspane;
	}

	/* returns the picked RGB value, or null if the dialog was cancelled */
	Integer show_color_dialog()
	{
		// One-element arrays give the anonymous listeners a value they can write back. A local
		// variable captured by them would have to be final.
		final int result[] = new int[1];
		final boolean got_result[] = new boolean[1];
		final JDialog jdialog = new JDialog(m_jframe, Localizer.localize("@STR_NTPStatView_Pick_Color"), true);
		jdialog.getContentPane().setLayout(null);
		final JColorChooser chooser = new JColorChooser(new Color(0xAABBCC));
		chooser.setSize(chooser.getPreferredSize());
		jdialog.getContentPane().add(chooser);
		jdialog.pack();
		final Insets insets = jdialog.getInsets();
		// The extra 40 pixels below the chooser hold the OK and Cancel buttons, placed at chooser
		// height plus 10 and 20 high.
		jdialog.setSize(chooser.getWidth() + insets.left + insets.right, chooser.getHeight() + insets.top + insets.bottom + 40);
		final Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// On screens 768 pixels high or less the dialog is pinned to the top edge so the buttons
		// stay on screen. Taller screens center it.
		if(dim.height <= 768)
		{
			jdialog.setLocation(dim.width/2 - jdialog.getWidth()/2, 0);
		}
		else
		{
			jdialog.setLocation(dim.width/2 - jdialog.getWidth()/2, dim.height/2 - jdialog.getHeight()/2);
		}
		final JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setSize(100, 20);
		// Both buttons are 100 wide with a 10-pixel gap centered under the chooser. OK spans
		// center-105 to center-5, and Cancel spans center+5 to center+105.
		jbuttonOK.setLocation(chooser.getWidth()/2 - 105, chooser.getHeight() + 10);
		jdialog.getContentPane().add(jbuttonOK);
		jbuttonOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jdialog.setVisible(false);
				// Read the color before signalling success; the caller sees it only after
				// setVisible(true) in show_color_dialog returns, because the dialog is modal.
				result[0] = chooser.getColor().getRGB(); 
				got_result[0] = true;
			}
		});
		final JButton jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setSize(100, 20);
		jbuttonCancel.setLocation(chooser.getWidth()/2 + 5, chooser.getHeight() + 10);
		jdialog.getContentPane().add(jbuttonCancel);
		jbuttonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jdialog.setVisible(false);
			}
		});
		jdialog.setVisible(true);
		// Returns null when the dialog was closed by Cancel or by the window frame, because
		// got_result stays false on both paths.
		return (got_result[0] ? Integer.valueOf(result[0]) : null);
	}

	/**
	 * Resets the time window, the data, the peer controls and every statistic to their starting
	 * values, then redraws and notifies update listeners. Listeners then see hasValues false and
	 * empty peer maps.
	 */
	void clear()
	{
		m_data = new HashMap<String, Data[]>();
		start_mjd = 0;
		start_day_millis = 0;
		time_range = 14;
		first_mjd = 0;
		first_day_millis = 0;
		last_mjd = 0;
		last_day_millis = 0;
		m_initialized_time_limits = false;
		
		if(m_jpanelPeerControls != null)
		{
			m_jpanelPeerControls.removeAll();
			m_jpanelPeerControls.add(m_jcheckColumn_time_offset);
			m_jpanelPeerControls.add(m_jcheckColumn_delay);
			m_jpanelPeerControls.add(m_jcheckColumn_dispersion);
			m_jpanelPeerControls.add(m_jcheckColumn_jitter);
			// The peer panel goes back to the four column checkboxes only. Per-peer checkboxes are
			// dropped here and from the maps below.
			m_jpanelPeerControls.setPreferredSize(new Dimension(798, 28));
		}
		m_jcheck_peer_all.clear();
		m_jcheck_peer_time_offset.clear();
		m_jcheck_peer_delay.clear();
		m_jcheck_peer_dispersion.clear();
		m_jcheck_peer_jitter.clear();

		initScrollBar();
		m_jlabelTimeRange.setText(time_range_string(time_range));
		// Day numbers are widened to long before multiplying by 86400000 milliseconds per day,
		// which avoids int overflow. For example, day 60000 gives 5,184,000,000,000 ms, far above
		// the int limit.
		long end_millis = ((long) (start_mjd + time_range_days(time_range))) * 86400000 + (long) start_day_millis  + (long) time_range_day_millis(time_range);
		// A start of zero means no time window is set yet, so the time label is left blank instead
		// of showing a range.
		if(start_mjd <= 0 && start_day_millis <= 0)
		{
			m_jlabelTime.setText("");
		}
		else
		{
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_millis));
		}

		m_hasValues = false;
		m_avg_time_offset = 0;
		m_min_time_offset = 0;
		m_max_time_offset = 0;
		m_avg_freq_offset = 0;
		m_min_freq_offset = 0;
		m_max_freq_offset = 0;
		m_avg_jitter = 0;
		m_min_jitter = 0;
		m_max_jitter = 0;
		m_avg_stability = 0;
		m_min_stability = 0;
		m_max_stability = 0;
		m_peer_avg_time_offset.clear();
		m_peer_min_time_offset.clear();
		m_peer_max_time_offset.clear();
		m_peer_avg_delay.clear();
		m_peer_min_delay.clear();
		m_peer_max_delay.clear();
		m_peer_avg_dispersion.clear();
		m_peer_min_dispersion.clear();
		m_peer_max_dispersion.clear();
		m_peer_avg_jitter.clear();
		m_peer_min_jitter.clear();
		m_peer_max_jitter.clear();
		draw_table();
		repaint();
		call_update_listeners();
	}
	
	/**
	 * Refreshes the labels and table for the current window without touching data or statistics.
	 * Unlike clear(), it keeps the loaded state.
	 */
	void re_init()
	{
		initScrollBar();
		m_jlabelTimeRange.setText(time_range_string(time_range));
		long end_millis = ((long) (start_mjd + time_range_days(time_range))) * 86400000 + (long) start_day_millis  + (long) time_range_day_millis(time_range);
		if(start_mjd <= 0 && start_day_millis <= 0)
		{
			m_jlabelTime.setText("");
		}
		else
		{
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_millis));
		}
		draw_table();
		repaint();
		call_update_listeners();
	}

	public static void showDialog(final JFrame jframe, final String title)
	{
		final JDialog jdialog = new JDialog(jframe, title);
		jdialog.setModal(true);
		// One view shows loop statistics (false) and one shows peer statistics (true). Both are
		// shared by the load panel, the overview and their own tabs.
		final NTPStatView lsv_loop = new NTPStatView(jframe, false);
		final NTPStatView lsv_peer = new NTPStatView(jframe, true);
		final JPanel jpanelMain = new JPanel();
		jpanelMain.setLayout(new BorderLayout());
		jdialog.setContentPane(jpanelMain);
		// jlayered has a null layout, so the resize listener below is the only thing that sizes
		// the realtime and statistics tab controls. Only one of them is visible at a time.
		final JPanel jlayered = new JPanel();
		jlayered.setLayout(null);
		// both tab controls lie on top of each other and always fill the whole panel
		jlayered.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(final ComponentEvent e)
			{
				final Dimension size = jlayered.getSize();
				for(Component comp : jlayered.getComponents())
				{
					comp.setSize(size); 
				}
			}
		});
		jpanelMain.add(jlayered, BorderLayout.CENTER);
		final JHMCStyleTabControl jhstcRealtime = new JHMCStyleTabControl(true, Localizer.localize("@STR_NtpStatView_AddNewNTPServer"), Localizer.localize("@STR_NtpStatView_RemoveCurrentNTPServer"));
		jhstcRealtime.setBackground(Color.white);
		jhstcRealtime.setForeground(Color.black);
		jhstcRealtime.setFont(FONT);
		jlayered.add(jhstcRealtime);
		jhstcRealtime.addTabListener(new JHMCStyleTabControl.TabListener()
		{
			int i = 0;
			public void newTab(final JHMCStyleTabControl src)
			{
				try
				{
					final String hostname = QuestionDialog.showDialog(Localizer.localize("@STR_NtpStatView_AddNewNTPServer"), Localizer.localize("@STR_Hostname_IPAddress"));
					if(hostname != null)
					{
						// A cancelled question dialog returns null and adds no tab. Any error
						// while building the panel is reported instead of escaping the listener.
						final JPanel jpanel = create_realtime_panel(hostname);
						jpanel.setOpaque(false);
						jhstcRealtime.addTab(hostname, jpanel);
					}
				}
				catch(Exception exc)
				{
					ErrorDialog.showUnexpectedError(exc);
				}
			}


			// The cast assumes every realtime tab holds a JRealtimePanel. Disposing it notifies
			// its dispose listeners when the tab closes.
			public void closeTab(final JHMCStyleTabControl src, final JComponent jcomp)
			{
				((JRealtimePanel) jcomp).dispose();
			}
		});
		final JHMCStyleTabControl jhstcStatistics = new JHMCStyleTabControl();
		jhstcStatistics.setBackground(Color.white);
		jhstcStatistics.setForeground(Color.black);
		jhstcStatistics.setFont(FONT);
		jhstcStatistics.setVisible(false);
		jlayered.add(jhstcStatistics);
		final JPanel jpanelMainMenu = new JPanel();
		jpanelMainMenu.setBackground(Color.white);
		jpanelMainMenu.setBorder(new LineBorder(Color.black, 1));
		jpanelMainMenu.setPreferredSize(new Dimension(160, 700));
		jpanelMainMenu.setLayout(null);
		final JHMCButton jbuttonRealtime = new JHMCButton(Localizer.localize("@STR_NTPStatView_Realtime"));
		jbuttonRealtime.setLocation(20, 40);
		jbuttonRealtime.setSize(120, 20);
		// State 3 marks the active menu button and state 1 the inactive one. The two listeners
		// below swap them together with the visible tab control.
		jbuttonRealtime.setState(3);
		jpanelMainMenu.add(jbuttonRealtime);
		final JHMCButton jbuttonStatistics = new JHMCButton(Localizer.localize("@STR_NTPStatView_Statistics"));
		jbuttonStatistics.setLocation(20, 80);
		jbuttonStatistics.setSize(120, 20);
		jpanelMainMenu.add(jbuttonStatistics);
		jpanelMain.add(jpanelMainMenu, BorderLayout.WEST);
		jbuttonRealtime.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jhstcStatistics.setVisible(false);
				jhstcRealtime.setVisible(true);
				jbuttonStatistics.setState(1);
				jbuttonRealtime.setState(3);
			}
		});
		jbuttonStatistics.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent evt)
			{
				jhstcRealtime.setVisible(false);
				jhstcStatistics.setVisible(true);
				jbuttonRealtime.setState(1);
				jbuttonStatistics.setState(3);
			}
		});
		final OverviewPanel overviewPanel = new OverviewPanel(lsv_loop, lsv_peer);
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Files"), createLoadPanel(jframe, lsv_loop, lsv_peer, overviewPanel));
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Overview"), overviewPanel);
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Loop_Statistics"), lsv_loop);
		jhstcStatistics.addTab(Localizer.localize("@STR_NTPStatView_Peer_Statistics"), lsv_peer);
		jhstcStatistics.setSelected(0);
		jdialog.pack();
		final Insets insets = jdialog.getInsets();
		final Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// The dialog is fixed at 1160x700 of content plus the window insets, then centered on
		// screen using the same totals.
		jdialog.setSize(1160 + insets.left + insets.right, 700 + insets.top + insets.bottom);
		jdialog.setLocation((screenSize.width - (1160 + insets.left + insets.right))/2, (screenSize.height - (700 + insets.top + insets.bottom))/2);
		// The views are initialized only after the window opens, which is presumably when their
		// components have real sizes.
		jdialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(final WindowEvent evt)
			{
				lsv_loop.init();
				lsv_peer.init();
			}
			public void windowClosing(final WindowEvent evt)
			{
				jdialog.setVisible(false);
				jdialog.dispose();
			}
		});
		// The dialog is modal, so this call blocks until it closes. main relies on this and exits
		// right afterwards.
		jdialog.setVisible(true);			
	}

	public static void main(final String args[])
	{
		showDialog(null, Localizer.localize("@STR_NTPStatView"));
		System.exit(0);
	}

	public static class AppletImpl extends JApplet
	{
		public AppletImpl() {}

		public void init()
		{
			getContentPane().setLayout(new BorderLayout());
			final String mode_param = getParameter("mode");
			final String files_param = getParameter("files");
			// Unknown or missing modes show usage text instead of a view. Files are given as a
			// semicolon-separated list and read in order into the same view.
			if("loops".equals(mode_param))
			{
				final NTPStatView lsv = new NTPStatView(null, false);
				getContentPane().add(lsv, BorderLayout.CENTER);
				if(files_param != null)
				{
					final String files[] = files_param.split(";");
					for(int i = 0, size = files.length; i < size; i++)
					{
						lsv.aquire_loopstat_data(new FileLineReader(files[i]));
					}
				}
			}
			else if("peers".equals(mode_param))
			{
				final NTPStatView lsv = new NTPStatView(null, true);
				getContentPane().add(lsv, BorderLayout.CENTER);
				if(files_param != null)
				{
					// Reads the parameter again instead of using files_param. The value is the
					// same one already checked for null.
					final String files[] = getParameter("files").split(";");
					for(int i = 0, size = files.length; i < size; i++)
					{
						lsv.aquire_peerstat_data(new FileLineReader(files[i]));
					}
				}
			}
			else
			{
				final JTextArea area = new JTextArea();
				area.setLineWrap(true);
				area.setWrapStyleWord(true);
				final JScrollPane jspane = new JScrollPane(area);
				getContentPane().add(jspane);
				area.setText("usage:\nmode=\"loops\"\nor\nmode=\"peers\"\n\nfiles=\"file1;file2;file3\"");
			}
		}
	}

	static final class OverviewPanel extends JPanel
	{
		private final JPanel m_jpanelLoops;
		private final JPanel m_jpanelPeers;

		private final NTPStatView m_lsv_loop;
		private final NTPStatView m_lsv_peer;

		OverviewPanel(final NTPStatView i_lsv_loop, final NTPStatView i_lsv_peer) 
		{
			m_lsv_loop = i_lsv_loop;
			m_lsv_peer = i_lsv_peer;

			setBackground(back_color); 
			setLayout(null);
			
			final int x_loop = 40;
			final int x_peer = 520;

			final int w_panel = 440;
			final int h_panel = 640;
			
			final SubPanel subpanelLoops = new SubPanel(Localizer.localize("@STR_NTPStatView_Loop_Statistics"));
			subpanelLoops.setLocation(x_loop, 10);
			subpanelLoops.setSize(w_panel, h_panel);
			subpanelLoops.setLayout(new BorderLayout());
			add(subpanelLoops);

			m_jpanelLoops = new JPanel();
			m_jpanelLoops.setBackground(Color.white);
			m_jpanelLoops.setLayout(new BorderLayout());
			subpanelLoops.add(m_jpanelLoops);

			final SubPanel subpanelPeers = new SubPanel(Localizer.localize("@STR_NTPStatView_Peer_Statistics"));
			subpanelPeers.setLocation(x_peer, 10);
			subpanelPeers.setSize(w_panel, h_panel);
			subpanelPeers.setLayout(new BorderLayout());
			add(subpanelPeers);
			
			m_jpanelPeers = new JPanel();
			m_jpanelPeers.setBackground(Color.white);
			m_jpanelPeers.setLayout(new BorderLayout());
			final JScrollPane jspane = new JScrollPane(m_jpanelPeers);
			jspane.setBorder(null);
			subpanelPeers.add(jspane);
			
			m_lsv_loop.addUpdateListener(new UpdateListener()
			{
				private JPanel get_loops_content(final boolean ul_hasValues, final double ul_avg, final double ul_min, final double ul_max, final String ul_unit)
				{
					final JPanel jpanelContent_loops = new JPanel();
					jpanelContent_loops.setLayout(new BoxLayout(jpanelContent_loops, BoxLayout.Y_AXIS));
									
					// The ratio is the spread above the average divided by the spread below it.
					// For avg 2, min 1 and max 5 it gives (5-2)/(2-1) = 3. When avg equals min,
					// the division gives infinity or NaN.
					final double uncertainty_factor = (ul_hasValues ? ((ul_max - ul_avg) / (ul_avg - ul_min)) : Double.NaN);
					final JLabel jlabel_avg = new JLabel("<html><font color=\"#0000cc\"><b>" + Localizer.localize("@STR_NTPStatView_Average") + ": " + (float) ul_avg + "</b></font></html>"); jlabel_avg.setPreferredSize(new Dimension(420, 20)); jpanelContent_loops.add(jlabel_avg);
					final JLabel jlabel_min = new JLabel("<html><font color=\"#cc0000\"><b>" + Localizer.localize("@STR_Minimum") + ": " + (float) ul_min + "</b></font></html>"); jlabel_min.setPreferredSize(new Dimension(420, 20)); jpanelContent_loops.add(jlabel_min);
					final JLabel jlabel_max = new JLabel("<html><font color=\"#00cc00\"><b>" + Localizer.localize("@STR_Maximum") + ": " + (float) ul_max + "</b></font></html>"); jlabel_max.setPreferredSize(new Dimension(420, 20)); jpanelContent_loops.add(jlabel_max);
					final JLabel jlabel_unc = new JLabel("<html>" + Localizer.localize("@STR_NTPStatView_Uncertainty_Factor") + ": " + (float) uncertainty_factor + "</html>"); jlabel_unc.setPreferredSize(new Dimension(420, 20)); jpanelContent_loops.add(jlabel_unc);
					return jpanelContent_loops;
				}
				
				public void updated(final boolean ul_hasValues, final double ul_avg_time_offset, final double ul_min_time_offset, final double ul_max_time_offset, final String ul_unit)
				{
					m_jpanelLoops.removeAll();
					if(ul_hasValues)
					{
						// Values are read from the loop view's fields, not from the listener
						// arguments. Only the hasValues flag from the event is used.
						m_jpanelLoops.add(create_xy_scroll_pane(
								get_loops_content(true, m_lsv_loop.m_avg_time_offset, m_lsv_loop.m_min_time_offset, m_lsv_loop.m_max_time_offset, "ms"),
								0, 0, 420, 560));
					}
					m_jpanelLoops.revalidate();
					m_jpanelLoops.repaint();
				}
			});
			
			m_lsv_peer.addUpdateListener(new UpdateListener()
			{
				private JPanel get_peers_content(final HashMap<String, Double> m_peer_avg, final HashMap<String, Double> m_peer_min, final HashMap<String, Double> m_peer_max, final String unit, final String col_avg, final String col_min, final String col_max)
				{
					final JPanel jpanelContent = new JPanel();
					jpanelContent.setLayout(new BoxLayout(jpanelContent, BoxLayout.Y_AXIS)); 

					// Peers are listed in name order taken from the min map. The avg and max maps
					// must hold the same keys, or unboxing the missing entry throws.
					final ArrayList<String> list = new ArrayList<String>(m_peer_min.keySet());
					Collections.sort(list);

					for(String peer_name : list)
					{
						final double avg = m_peer_avg.get(peer_name);
						final double min = m_peer_min.get(peer_name);
						final double max = m_peer_max.get(peer_name);
						final JPanel jpanelPeer = new JPanel();						
						jpanelPeer.setLayout(new GridBagLayout());
						jpanelPeer.setBorder(new LineBorder(Color.black, 1));
						jpanelPeer.setPreferredSize(new Dimension(400, 80));
						jpanelPeer.setBackground(Color.white);
						final JLabel jlabel = new JLabel(peer_name);
						jlabel.setFont(new Font("Monospace", Font.BOLD, 13));
						jpanelPeer.add(jlabel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
						jpanelPeer.add(new JLabel(col_avg + ":"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
						jpanelPeer.add(new JLabel(col_min + ":"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
						jpanelPeer.add(new JLabel(col_max + ":"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
						// Value labels use fixed grid rows 1 to 3 to line up with the
						// RELATIVE-placed caption labels in column 0 under the name row.
						jpanelPeer.add(new JLabel((float) avg + " " + unit), new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
						jpanelPeer.add(new JLabel((float) min + " " + unit), new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
						jpanelPeer.add(new JLabel((float) max + " " + unit), new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
	
						jpanelContent.add(jpanelPeer);
					}
					return jpanelContent;
				}

				public void updated(final boolean ul_hasValues, final double ul_avg, final double ul_min, final double ul_max, final String ul_unit) 
				{
					// The old content is removed on every update, so the panel is empty whenever
					// hasValues is false. revalidate and repaint are needed after changing
					// children.
					m_jpanelPeers.removeAll();
					if(ul_hasValues)
					{
						m_jpanelPeers.add(create_xy_scroll_pane(
								get_peers_content(m_lsv_peer.m_peer_avg_time_offset, m_lsv_peer.m_peer_min_time_offset, m_lsv_peer.m_peer_max_time_offset, "ms", Localizer.localize("@STR_NTPStatView_Average"), Localizer.localize("@STR_Minimum"), Localizer.localize("@STR_Maximum")),
								0, 0, 420, 560));
					}
					m_jpanelPeers.revalidate();
					m_jpanelPeers.repaint();
				}
			});
		}
	}
}
