/*
 * Records and replays GPS reception quality from a time-signal device in a modal dialog. Each
 * record is one tab-separated line of system time, date, time, sync status, visible count, tracked
 * count and the raw satellite string. The `showDialog(Device, Writer)` path polls the device on a
 * Swing timer, writes each line to a writer with a `data: ` prefix and appends it to the list. The
 * file path reads those lines back, after a five-line header, and shows them without polling. The
 * cell renderer and the timer both decode the raw satellite string through `refresh`, which fills
 * the shared `satNr`/`SNRatio` arrays and `m_num_tracked` that the renderer then paints as bars.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.Context;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.ControlValidator_int;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.devices.DateTimeInfo;
import at.ixtenia.hmc.devices.DateTimeUnavailableException;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.drivers.hopf_string.MainDevice;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.MyChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class GPSRecordDialog extends JDialog
{
	/**
	 * Pixel size of the central panel; the list sits 10 px in from the left and 50 px down,
	 * leaving room for the column headers.
	 */
	static final int LIST_WIDTH = 538;
	static final int LIST_HEIGHT = 410;
	
	/**
	 * Cell background colours for rows where the tracked count or the sync status carries a change
	 * marker.
	 */
	static final Color COLOR_BG_GREEN  = new Color(0xffccffcc);
	static final Color COLOR_BG_YELLOW = new Color(0xffffffcc);
	static final Color COLOR_BG_RED    = new Color(0xffffcccc);

	Timer              m_timer;
	JButton            m_jbuttonOK;
	JButton            m_jbuttonStart;
	JButton            m_jbuttonStop;
	JCheckBox          m_jcheckScrollLock;
	JTextField         m_jtextInterval;
	ControlValidator_int m_validator;
	JList              m_jlist;
	DefaultListModel   m_model;
	JScrollPane        m_jspane;
	JLabel             m_jlabelInterval;
	
	Device        m_device;
	Context       m_context;
	/**
	 * Live attribute proxies read on each timer tick; `m_rec` may be null, and then the tracked
	 * count comes from the decoded satellite string.
	 */
	IntData   .Proxy m_vis;
	IntData   .Proxy m_rec;
	StringData.Proxy m_sat;
	
	/**
	 * Selects the decoder in `refresh`, using one of the `FORMAT_HOPF*` ids; `m_factor` scales
	 * every decoded SNR value.
	 */
	int      m_format;
	double   m_factor;
	
	/**
	 * Column layout: the left x offset and width shared by the header labels and the cell painter,
	 * so both stay aligned.
	 */
	class Category
	{
		final int x;
		final int w;
		final String text;
		
		Category(int i_x, int i_w, String i_text)
		{
			x = i_x;
			w = i_w;
			text = i_text;
		}
	}
	
	class Interval
	{
		final String text;
		final int    millis;
		
		Interval(String i_text, int i_millis)
		{
			text = i_text;
			millis = i_millis;
		}
		
		@Override public String toString()
		{
			return text;
		}
	}
	
	// ==========================================================================
	
	GPSRecordDialog(Frame i_frame, boolean i_modal, List<String> data)
	{
		super(i_frame, i_modal);
		
		try {
			String[] split = data.get(1).split(":");
			m_format = Integer.parseInt(split[0]);
			m_factor = Double.parseDouble(split[1]);
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		
		init(data);
	}
	
	// --------------------------------------------------------------------------
	
	public void dispose()
	{
		// Stops the polling timer so no tick runs against a disposed dialog, then disposes
		// normally.
		if (m_timer != null) {
			m_timer.stop();
			m_timer = null;
		}
		
		super.dispose();
	}
	
	// --------------------------------------------------------------------------
	
	void init(final List<String> i_data)
	{
		// Builds the header labels, the list with its custom row painter and the bottom controls,
		// loads the existing records, and wires the listeners; the timer itself is created by the
		// caller.
		setResizable(false);
		
		final List<Category> categories = new ArrayList<Category>();
		// Columns accumulate left to right: x = 10, 210, 290, 370, 450 with widths 200, 80, 80,
		// 80, 80.
		int x = 10;
		int w = 200;
		categories.add(new Category(x, w, Localizer.localize("@STR_DateTime")));
		x += w;
		w = 80;
		categories.add(new Category(x, w, Localizer.localize("@STR_Quality")));
		x += w;
		w = 80;
		categories.add(new Category(x, w, Localizer.localize("@STR_GPSRecord_Satellites_Visible")));
		x += w;
		w = 80;
		categories.add(new Category(x, w, Localizer.localize("@STR_GPSRecord_Satellites_Tracked")));
		x += w;
		w = 80;
		categories.add(new Category(x, w, Localizer.localize("@STR_GPSRecord_Synchronization_Status")));
		x += w;
		
		setIconImage(MainFrame.IMAGE_HMCICON);
		setTitle(Localizer.localize("@STR_View_GPS_Record"));
		
		// init central part
		{
			getContentPane().setLayout(new BorderLayout());
			
			JPanel jpanelMain = new JPanel();
			jpanelMain.setBackground(Color.white);
			jpanelMain.setLayout(null);
			jpanelMain.setPreferredSize(new Dimension(
					LIST_WIDTH,
					LIST_HEIGHT));
			
			for(Category cat : categories)
			{
				// A localized header containing a newline is drawn as two labels at y 10 and 25; a
				// single-line header goes on the lower row only.
				String[] split = cat.text.split("\\n");
				if (split.length == 2)
				{
					JLabel jlabel = new JLabel(split[0].trim());
					jlabel.setFont(Fonts.FONT);
					jlabel.setSize(jlabel.getPreferredSize().width, 20);
					jlabel.setLocation(10 + cat.x, 10);
					jpanelMain.add(jlabel);

					jlabel = new JLabel(split[1].trim());
					jlabel.setFont(Fonts.FONT);
					jlabel.setSize(jlabel.getPreferredSize().width, 20);
					jlabel.setLocation(10 + cat.x, 25);
					jpanelMain.add(jlabel);
				}
				else
				if (split.length == 1)
				{
					JLabel jlabel = new JLabel(split[0].trim());
					jlabel.setFont(Fonts.FONT);
					jlabel.setSize(jlabel.getPreferredSize().width, 20);
					jlabel.setLocation(10 + cat.x, 25);
					jpanelMain.add(jlabel);
				}
			}
			
			m_model = new DefaultListModel();
			m_jlist = new JList(m_model);
			// The list is disabled so rows cannot be selected; the renderer ignores selection and
			// focus.
			m_jlist.setEnabled(false);
			m_jspane = new JScrollPane(
					m_jlist,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			m_jspane.setBounds(10, 50, LIST_WIDTH - 20, LIST_HEIGHT - 50);
			
			// One shared panel paints every row: `m_value` is swapped in before the panel is
			// returned, and `paint` reparses it on every repaint.
			m_jlist.setCellRenderer(new ListCellRenderer()
					{
						String   m_value;
						JPanel   m_comp = null;
						
						public Component getListCellRendererComponent(
								JList list,
				        		Object value,
				        		int index,
				        		boolean isSelected,
				        		boolean cellHasFocus)
				        {
							if (m_comp == null)
							{
								m_comp = new JPanel() {
									public void paint(Graphics g)
									{
										// The -1 limit keeps trailing empty fields, so a record
										// with an empty raw satellite field still splits into 7
										// parts.
										String[] split = m_value.split("\t", -1);
										int n = split.length;
										if (split.length != 7) {
											System.err.println(
												new StringBuilder("illegal data line, split len != 7:\n")
													.append(m_value).toString());
											return;
										}
										for(int i=0; i<split.length; ++i)
											split[i] = split[i].trim();
										String date         = split[1].trim();
										String time         = split[2].trim();
										String status       = split[3].trim();
										String vis          = split[4].trim();
										String rec          = split[5].trim();
										String sat_raw      = split[6].trim();
										int    idx_cat = 0;
										
										int w = getWidth();
										int h = getHeight();
										g.setColor(Color.white);
										g.fillRect(0, 0, w, h);
										g.setColor(ViewDriver.COLOR_333333);
										g.setFont(Fonts.FONT);
										
										// get the data from the raw string
										refresh(sat_raw);
										
										int y     = 14;
										int x     = categories.get(idx_cat).x;
										g.drawString(new StringBuilder(date).append(", ").append(time).toString(), x, y);
										++idx_cat; x = categories.get(idx_cat).x;
										// The second column has no text; it holds the quality bars
										// drawn further down.
										int x_quality = x;
										
										++idx_cat; x = categories.get(idx_cat).x;
										g.drawString(vis, x, y);
										
										++idx_cat; x = categories.get(idx_cat).x;
										// A trailing "*" marks a row where the tracked count
										// crossed the threshold of 4. Only such rows get a
										// coloured cell: 4 or more is green, 1 to 3 yellow, 0 red.
										if (rec.endsWith("*"))
										{
											rec  = rec.substring(0, rec.length()-1).trim();
											
											final Color color = g.getColor();
											
											final int num_rec = Integer.parseInt(rec);
											if (num_rec >= 4)
												g.setColor(COLOR_BG_GREEN);
											else
											if (num_rec > 0)
												g.setColor(COLOR_BG_YELLOW);
											else
												g.setColor(COLOR_BG_RED);
											
											// The fill starts 10 px left of the text and spans the
											// column width.
											g.fillRect(x-10, 0, categories.get(idx_cat).w, h);
											g.setColor(color);
										}
										g.drawString(rec, x, y);
										
										++idx_cat; x = categories.get(idx_cat).x;
										// The sync status is coloured the same way only on marked
										// rows: "R" is green, "r" yellow, any other character red.
										if (status.endsWith("*"))
										{
											status = status.substring(0, status.length() - 1).trim();
											
											final Color color = g.getColor();
											
											if (status.equals("R"))
												g.setColor(COLOR_BG_GREEN);
											else
											if (status.equals("r"))
												g.setColor(COLOR_BG_YELLOW);
											else
												g.setColor(COLOR_BG_RED);
											
											g.fillRect(x-10, 0, categories.get(idx_cat).w, h);
											g.setColor(color);
										}
										g.drawString(status, x, y);
										
										// draw quality bars
										final Color color = g.getColor();
										
										// The first `m_num_tracked` SNR values are sorted
										// descending. Up to 12 bars are drawn, each 4 px wide with
										// a 1 px gap, coloured by threshold: 128 and above, 64 and
										// above, below 64.
										if (m_num_tracked > 0)
										{
											int[] qual = new int[m_num_tracked];
											for(int i=0; i<m_num_tracked; ++i)
												qual[i] = SNRatio[i];
											java.util.Arrays.sort(qual);
											// reverse the order of the array
											for(int i=0; i<m_num_tracked/2; ++i) {
												int tmp = qual[i];
												qual[i] = qual[m_num_tracked-1-i];
												qual[m_num_tracked-1-i] = tmp;
											}
											
											int x_q = x_quality;
											for(int i=0; i<m_num_tracked; ++i)
											{
												if (i >= 12)
													break;
												if (qual[i] >= 128)
													g.setColor(new Color(0xff008600));
												else
												if (qual[i] >= 64)
													g.setColor(new Color(0xffe29141));
												else
													g.setColor(new Color(0xffab2f12));
												g.fillRect(x_q, 4, 4, 14);
												x_q += 5;
											}
										}
										g.setColor(color);
										
										// draw the lower separating line
										g.drawLine(0, h-1, w-1, h-1);
									}
								};
								// The height of 24 sets the list's row height; the width is
								// overridden by the list.
								m_comp.setPreferredSize(new Dimension(20, 24));
							}
							m_value = (String)value;
							
							return m_comp;
				        }
					});
			
			jpanelMain.add(m_jspane);
			
			getContentPane().add(jpanelMain, "Center");
		}
		
		// init southern part
		{
			JPanel jpanelBottom = new JPanel();
			jpanelBottom.setBackground(Color.white);
			jpanelBottom.setLayout(null);
			jpanelBottom.setPreferredSize(new Dimension(
					40,
					40*2));
			
			{
				x = 10;
				{
	    			m_jbuttonOK = new JHMCButton(Localizer.localize("@STR_Close"));
					m_jbuttonOK.setLocation(10, 45);
					jpanelBottom.add(m_jbuttonOK);
				}
				{
	    			m_jbuttonStart = new JHMCButton(Localizer.localize("@STR_Start"));
					m_jbuttonStart.setLocation(x + m_jbuttonOK.getWidth() + 10, 45);
					jpanelBottom.add(m_jbuttonStart);
				}
				{
	    			m_jbuttonStop = new JHMCButton(Localizer.localize("@STR_Stop"));
					m_jbuttonStop.setLocation(m_jbuttonStart.getX() + m_jbuttonStart.getWidth() + 10, 45);
					m_jbuttonStop.setEnabled(false);
					jpanelBottom.add(m_jbuttonStop);
				}
				{
					m_jlabelInterval = new JLabel(Localizer.localize("@STR_PollingInterval"));
					m_jlabelInterval.setFont(Fonts.FONT);
					m_jlabelInterval.setSize(m_jlabelInterval.getPreferredSize().width, 20);
					m_jlabelInterval.setLocation(10, 10);
					jpanelBottom.add(m_jlabelInterval);
					
					m_jtextInterval = new JTextField("1");
					m_jtextInterval.setFont(Fonts.FONT);
					m_jtextInterval.setBounds(m_jlabelInterval.getX() + m_jlabelInterval.getWidth() + 10, 10, 100, 20);
					jpanelBottom.add(m_jtextInterval);
					
					// Accepts whole seconds from 1 to 3600; Start reads this value as the polling
					// interval.
					m_validator = new ControlValidator_int(m_jtextInterval, 1, 3600, false);
					
					JLabel jlabel = new JLabel("s");
					jlabel.setFont(Fonts.FONT);
					jlabel.setSize(jlabel.getPreferredSize().width, 20);
					jlabel.setLocation(m_jtextInterval.getX() + m_jtextInterval.getWidth() + 10, m_jtextInterval.getY());
					jpanelBottom.add(jlabel);
				}
				{
					m_jcheckScrollLock = new JCheckBox(Localizer.localize("@STR_ScrollLock"));
					m_jcheckScrollLock.setOpaque(false);
					m_jcheckScrollLock.setFont(Fonts.FONT);
					// Placed near the right edge; while checked, new records no longer auto-scroll
					// the list.
					m_jcheckScrollLock.setBounds(LIST_WIDTH - 110, 10, 100, 20);
					jpanelBottom.add(m_jcheckScrollLock);
				}
			}
			
			getContentPane().add(jpanelBottom, "South");
		}
		
		// transfer the data to the internal structure
		for(int i=5; i<i_data.size(); ++i) {
			String s = i_data.get(i);
			m_model.addElement(s);
		}
		
		// add the model listeners to observe the data model
		m_model.addListDataListener(new ListDataListener()
			{
				public void intervalRemoved(ListDataEvent e) {
					changed();
				}
				
				public void intervalAdded(ListDataEvent e) {
					changed();
				}
				
				public void contentsChanged(ListDataEvent e) {
					changed();
				}
				
				void changed()
				{
					if (!m_jcheckScrollLock.isSelected()) {
						scroll_down();
					}
				}
			});
		
		// Unchecking scroll lock jumps straight back to the latest record.
		m_jcheckScrollLock.addChangeListener(new MyChangeListener(m_jcheckScrollLock.isSelected())
				{
					public void realChange(ChangeEvent evt) {
						if (!m_jcheckScrollLock.isSelected()) {
							scroll_down();
						}
					}
				});
		
		// register action listeners
		m_jbuttonOK.addActionListener(new ActionListener() {
				// Stopping the timer before hiding matters: hiding a modal dialog returns control
				// to `showDialog`, which then disposes it.
				public void actionPerformed(ActionEvent evt) {
					if (m_timer != null) {
						m_timer.stop();
						m_timer = null;
					}
					setVisible(false);
				}
			});
			
		m_jbuttonStart.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Ignores the press while the interval text is invalid. With a file-loaded
					// dialog `m_timer` is null, so only the buttons toggle.
					if (!m_validator.isCommittable())
						return;
					
					if (m_timer != null) {
						// Seconds to milliseconds, e.g. 5 gives 5000. The same value is used as
						// the initial delay, so the first record comes one interval after Start.
						int delay = m_validator.getValue() * 1000;
						m_timer.stop();
						m_timer.setDelay(delay);
						m_timer.setInitialDelay(delay);
						m_timer.start();
					}
					m_jbuttonStart.setEnabled(false);
					m_jbuttonStop.setEnabled(true);
				}
			});
		
		m_jbuttonStop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (m_timer != null)
						m_timer.stop();
					m_jbuttonStart.setEnabled(true);
					m_jbuttonStop.setEnabled(false);
				}
			});
	}
	
	// --------------------------------------------------------------------------
	
	void scroll_down()
	{
		// Deferred with `invokeLater` so the scroll runs after the list has processed the model
		// change that triggered it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int n = m_model.getSize();
				m_jlist.ensureIndexIsVisible(n-1);
			}
		});
	}
	
	// --------------------------------------------------------------------------
	
	public static void showDialog(List<String> i_data)
	{
		// Blocks in `setVisible` because the dialog is modal; `finally` disposes it even if
		// showing throws.
		GPSRecordDialog gpsdlg = new GPSRecordDialog(MainFrame.getInstance(), true, i_data);
		try {
			gpsdlg.pack();
			gpsdlg.setLocationRelativeTo(null);
			gpsdlg.setVisible(true);
		} finally {
			gpsdlg.dispose();
		}
	}
	
	public static void showDialog(String filename)
		throws IOException
	{
		// Replays a recorded file: the first five lines are kept verbatim, and later lines count
		// only if they start with "data: ", which is stripped (6 characters).
		FileReader   file_reader                 = null;
		BufferedReader in = null;
		try {
			file_reader = new FileReader(filename);
			in = new BufferedReader(file_reader);
			List<String> data = new ArrayList<String>();
			while (in.ready()) {
				String s = in.readLine();
				if (data.size() < 5)
					data.add(s);
				else {
					if (s.startsWith("data: "))
						data.add(s.substring(6));
				}
			}
			showDialog(data);
		} finally {
			if (in != null)
				in.close();
			if (file_reader != null)
				file_reader.close();
		}
	}
	
	public static void main(String[] args)
	{
		try {
			showDialog("C:\\Documents and Settings\\user\\Desktop\\6875.gps");
		} catch(IOException exc) {
			exc.printStackTrace();
		}
	}
	
	// --------------------------------------------------------------------------
	
	public GPSRecordDialog(final PrintWriter   out,
			               Frame               i_frame,
			  		       boolean             i_modal,
					       Device              i_device,
					       Context             i_context,
					       IntData   .Proxy    i_vis,
					       IntData   .Proxy    i_rec,
					       StringData.Proxy    i_sat,
					       int                 i_format,
					       double              i_factor,
					       final List<String>  i_data)
	{
		// `init` runs before the fields are set; rendering reads `m_format` and `m_factor` only at
		// paint time, after these assignments. `out` receives every new record, and `i_data` grows
		// alongside the list model.
		init(i_data);
		
		m_device   = i_device;
		m_context  = i_context;
		m_vis      = i_vis;
		m_rec      = i_rec;
		m_sat      = i_sat;
		m_format   = i_format;
		m_factor   = i_factor;
		
		// The delay of 10000 is a placeholder; Start replaces it with the validated interval and
		// starts the timer.
		m_timer = new Timer(10000, null);
		
		final ActionListener actionListener = new ActionListener()
				{
					// `fails` counts consecutive failed ticks; `old_status`, `old_rec` and
					// `first_run` let each record flag changes against the previous one.
					int    fails;
					char   old_status;
					int    old_rec;
					boolean first_run = true;
					
					public void actionPerformed(ActionEvent e)
					{
						try {
							
							// get the current dateTime
							m_context.refresh();
							String sat = m_sat.getValue();
							refresh(sat);
							int vis    = (int)m_vis.getValue();
							int rec;
							// Without a received-count attribute, the tracked count is the number
							// of nonzero satellite numbers just decoded.
							if (m_rec != null)
								rec = (int)m_rec.getValue();
							else
								rec = m_num_tracked;
							
							DateTimeInfo dti = null;
							try {
								dti = m_device.getDateTime();
							} catch(DateTimeUnavailableException exc) {
								// no date/time available for this tick, skip the record
								exc.printStackTrace();
								return;
							}
							
							boolean tracked_changed;
							boolean status_changed;
							
							// The first record marks both columns as changed. Later, e.g. old_rec
							// 5 then rec 3 marks tracked; 5 then 6 does not.
							if (first_run) {
								tracked_changed = true;
								status_changed  = true;
							} else {
								tracked_changed = (rec >= 4) && (old_rec < 4) ||
								                  (rec < 4)  && (old_rec >= 4);
								status_changed  = (dti.sync_status_char != old_status);
							}
							
							StringWriter sw = new StringWriter();
							PrintWriter pw  = new PrintWriter(sw);
							// Field order must match the seven columns the renderer splits on tab;
							// the changed flag is appended as " *" to status and rec.
							pw.printf("%d\t%s\t%s\t%s\t%d\t%s\t%s",
									System.currentTimeMillis(),
									new StringBuilder(
											Helper.four_digits_dec(dti.year))
											.append("-")
											.append(Helper.two_digits_dec(dti.month))
											.append("-")
											.append(Helper.two_digits_dec(dti.day))
											.toString(),
											new StringBuilder(
											Helper.two_digits_dec(dti.hour))
											.append(":")
											.append(Helper.two_digits_dec(dti.minute))
											.append(":")
											.append(Helper.two_digits_dec(dti.second))
											.toString(),
											new StringBuilder()
												.append(dti.sync_status_char)
												.append(status_changed ? " *" : "")
												.toString(),
											vis,
											new StringBuilder()
												.append(rec)
												.append(tracked_changed ? " *" : "")
												.toString(),
											sat);
							pw.flush();
							String s = sw.toString();
							// The same line goes to the writer with the "data: " prefix that
							// `showDialog(String)` filters on when reading a file back.
							out.print("data: ");
							out.println(s);
							out.flush();
							
							i_data.add(s);
							// Adding to the model fires the list data listener, which
							// auto-scrolls.
							m_model.addElement(s);
							
							old_status = dti.sync_status_char;
							old_rec    = rec;
							first_run  = false;
							// A success resets the counter, so only 5 consecutive failures end the
							// recording by stopping the timer, hiding the dialog and showing the
							// error.
							fails = 0;
						} catch(HMCException exc) {
							exc.printStackTrace();
							++fails;
							if (fails == 5) {
								m_timer.stop();
								setVisible(false);
								ErrorDialog.show(exc.getError());
							}
						}
					}
				};
		
		m_timer.addActionListener(actionListener);
	}
	
	// --------------------------------------------------------------------------
	
	public static void showDialog(Device i_device, Writer i_writer)
			throws HMCException_ConnectionFailure
	{
		// Claims the device by setting busy, resolves the GPS context and attributes, writes the
		// five header lines to both the writer and the in-memory list, then runs the polling
		// dialog. `finally` detaches the raw writer and releases busy even on failure.
		PrintWriter pw = null;
		if (i_device.isBusy())
			throw new HMCException_ConnectionFailure(Localizer.localize("@STR_DeviceBusy"));
		
		try {
			i_device.setBusy(true);
			
			// ==================================================================
			
			// get context
			Context context_gps;
			// Context lookup order: "_gps.gps" first, then "_gps.sat"; with neither the recording
			// aborts.
			if      (i_device.getContextManager().hasContext("_gps.gps"))
				context_gps    = i_device.getContextManager().getContext("_gps.gps");
			else if (i_device.getContextManager().hasContext("_gps.sat"))
				context_gps    = i_device.getContextManager().getContext("_gps.sat");
			else
				throw new HMCException_ConnectionFailure("No gps context found");
			
			IntData.Proxy data_visible;
			// get _gps._visible attributeProxies
			{
				data_visible = (IntData.Proxy)i_device.
					getContextManager().
						get("_gps._visible").attconProxy.aquireDataProxy();
			}
			// get _gps._quality attributeProxy
			StringData.Proxy data_sat;
			int              format_sat;
			double           factor_sat;
			{
				AttributeContainer.Proxy attcon_sat;
				// The satellite attribute is taken from the first present of "_gps._quality",
				// "_gps._data" and "_gps._sat".
				if      (i_device.getContextManager().hasAttrib("_gps._quality"))
					attcon_sat = i_device.getContextManager().get("_gps._quality").attconProxy;
				else if (i_device.getContextManager().hasAttrib("_gps._data"))
					attcon_sat = i_device.getContextManager().get("_gps._data").attconProxy;
				else if (i_device.getContextManager().hasAttrib("_gps._sat"))
					attcon_sat = i_device.getContextManager().get("_gps._sat").attconProxy;
				else 
					throw new HMCException_ConnectionFailure("No gps quality attrib found");
				
				data_sat = (StringData.Proxy)attcon_sat.aquireDataProxy();
				
				format_sat = -1;
				// The attribute's format metadata is "name[:factor]", e.g. "hopf6875:0.5" gives
				// FORMAT_HOPF6875 and factor 0.5. An empty name selects the new 7001 decoding, and
				// an unknown name aborts.
				final String[] split = attcon_sat.getMetaData().format.split(":");
				if (split.length > 0)
				{
					String device_format = split[0];
					if (device_format.equals("") || device_format.equals("hopf7001_new"))
						format_sat = FORMAT_HOPF7001_NEW;
					else
					if (device_format.equals("hopf7001"))
						format_sat = FORMAT_HOPF7001;
					else
					if (device_format.equals("hopf6875"))
						format_sat = FORMAT_HOPF6875;
					else
					if (device_format.equals("hopf6870"))
						format_sat = FORMAT_HOPF6870;
					else
					if (device_format.equals("hopf8021"))
						format_sat = FORMAT_HOPF8021;
					else
						throw new HMCException_ConnectionFailure(
							new StringBuilder("Illegal Format for attrib type sat: \"")
								.append(device_format)
								.append("\"")
								.toString());
				}
				
				if (split.length > 1)
					factor_sat = Double.parseDouble(split[1]);
				else
					factor_sat = 1.0;
			}
			
			// get _gps._received attributeProxy, maybe not available
			IntData.Proxy data_received = null;
			if (i_device.getContextManager().hasAttrib("_gps._received"))
				data_received = (IntData.Proxy)i_device.
					getContextManager().
						get("_gps._received").attconProxy.aquireDataProxy();
			
			// ==================================================================
			
			pw = new PrintWriter(i_writer);
			final List<String> data = new ArrayList<String>();
			// output dialog info
			{
				String s = "gps reception record";
				pw.println(s);
				data.add(s);
				s = new StringBuilder()
					.append(Integer.toString(format_sat))
					.append(":")
					.append(Double.toString(factor_sat))
					.toString();
				pw.println(s);
				data.add(s);
				
				// dump the device descriptor and id
				s = i_device.getDescriptorString();
				pw.println(s);
				data.add(s);
				s = i_device.getDeviceID();
				pw.println(s);
				data.add(s);
				
				// dump the header line
				s = "systime,date,time,status,vis,rec,raw";
				pw.println(s);
				data.add(s);
				
				pw.flush();
			}
			
			// show the dialog
			if (i_device instanceof MainDevice)
				((MainDevice)i_device).getStringConnection().setRawPrintWriter(pw);
			
			try {
				GPSRecordDialog dialog =
					new GPSRecordDialog(
							pw,
							MainFrame.getInstance(),
							true,
							i_device,
							context_gps,
							data_visible,
							data_received,
							data_sat,
							format_sat,
							factor_sat,
							data);
				dialog.setModal(true);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
				dialog.dispose();
			} catch(Exception exc) {
				exc.printStackTrace();
				// The exception is also written into the record so the saved file shows why
				// recording ended.
				exc.printStackTrace(pw);
				ErrorDialog.showUnexpectedError(exc);
			}
		} finally {
			if (i_device instanceof MainDevice)
				((MainDevice)i_device).getStringConnection().setRawPrintWriter(null);
			
			i_device.setBusy(false);
		}
	}
	
	// ==========================================================================
	
	private static final int FORMAT_HOPF7001     = 0;
	/**
	 * Decoder ids, stored in the record header and switched on in `refresh`.
	 */
	private static final int FORMAT_HOPF6875     = 1;
	private static final int FORMAT_HOPF6870     = 2;
	private static final int FORMAT_HOPF8021     = 3;
	private static final int FORMAT_HOPF7001_NEW = 4;
	
	/**
	 * Scratch state for the record being decoded: satellite number and scaled SNR per slot, filled
	 * from index 0 by each decoder and read by the painter and the timer.
	 */
	private int[]    satNr = new int[64];
	private int[]    SNRatio = new int[64];
	private int      m_num_tracked;
	private String   m_value;
	
	// --------------------------------------------------------------------------
	
	void refresh(String sat)
	{
		// Dispatches to the decoder for `m_format`, then counts nonzero satellite numbers and
		// scales each SNR by `m_factor`. With factor 2.0, 100 becomes 200 and 150 becomes 300,
		// which is clamped to 255.
		switch(m_format)
		{
			case FORMAT_HOPF7001:
				refresh_mode7001(sat);
				break;
			case FORMAT_HOPF6875:
				refresh_mode6875(sat);
				break;
			case FORMAT_HOPF6870:
				refresh_mode6870(sat);
				break;
			case FORMAT_HOPF8021:
				refresh_mode8021(sat);
				break;
			case FORMAT_HOPF7001_NEW:
				refresh_mode7001_new(sat);
				break;
			default:
				throw new RuntimeException(new StringBuilder()
						.append("Unknown Format id: ")
						.append(m_format)
						.toString());
		}
		// adjust the SNR and calculate the num_tracked
		m_num_tracked = 0;
		for(int i=0; i<64; ++i)
		{
			if (satNr[i] != 0)
				++m_num_tracked;
			
			if (m_factor != 1.0) {
				SNRatio[i] = (int)Math.round(SNRatio[i] * m_factor);
			}
			
			if (SNRatio[i] < 0) {
				System.err.println(
					new StringBuilder()
						.append("SNRatio[")
						.append(i)
						.append("] < 0. value: ")
						.append(SNRatio[i])
						.toString());
				SNRatio[i] = 255;
			}
			
			if (SNRatio[i] > 255) {
				System.err.println(
					new StringBuilder()
						.append("SNRatio[")
						.append(i)
						.append("] > 255. value: ")
						.append(SNRatio[i])
						.toString());
				SNRatio[i] = 255;
			}
		}
	}
	
	// --------------------------------------------------------------------------
	
	public void refresh_mode7001(String sat)
	{
		// Decode the binary satellite data into readable data
		m_value = sat;
		// Each satellite is 4 hex characters: 2 for the number and 2 for the quality, e.g. "0A3C"
		// gives satellite 10 with SNR 60. At most 64 entries are read; any length not divisible by
		// 4 throws.
		int len = m_value.length();
		if ((m_value.length() % 4) != 0)
			throw new RuntimeException(
					new StringBuilder()
						.append("Illegal 7001 sat value: '")
						.append(SerialStringConnection.beautify(m_value))
						.append('\'')
						.toString());
		
		for(int i=0; i<64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
		}
		for(int i=0; i<m_value.length(); i+=4) {
			if (i/4 >= 64)
				break;
			String    s_satnum = m_value.substring(i, i+2);
			String    s_quality= m_value.substring(i+2, i+4);
			int       satnum   = Integer.parseInt(s_satnum,   16);
			int       quality  = Integer.parseInt(s_quality,  16);
			satNr[i/4] = satnum;
			SNRatio[i/4] = quality;
		}
	}
	
	public void refresh_mode7001_new(String sat)
	{
		// Decode the binary satellite data into readable data
		m_value = sat;
		// Same 4-hex layout as 7001, but quality is mapped piecewise onto 0..255. 15 gives
		// 64*15/30 = 32; 30 gives 64; 40 gives 64 + 63*10/16 = 103; 48 gives 128; 60 gives 128 +
		// 127*12/60 = 153; larger values are capped at 255.
		int len = m_value.length();
		if ((m_value.length() % 4) != 0)
			throw new RuntimeException(
					new StringBuilder()
						.append("Illegal 7001_new sat value: '")
						.append(SerialStringConnection.beautify(m_value))
						.append('\'')
						.toString());
		
		for(int i=0; i<64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
		}
		for(int i=0; i<m_value.length(); i+=4) {
			if (i/4 >= 64)
				break;
			String    s_satnum = m_value.substring(i, i+2);
			String    s_quality= m_value.substring(i+2, i+4);
			int       satnum   = Integer.parseInt(s_satnum,   16);
			int       quality  = Integer.parseInt(s_quality,  16);
			satNr[i/4] = satnum;
			if (quality <= 30)
				SNRatio[i/4] = 64  * quality        / 30;
			else
			if (quality < 48)
				SNRatio[i/4] = 64  + 63 * (quality - 30) / 16;
			else
				SNRatio[i/4] = 128 + 127 * (quality - 48) / 60;
			
			if (SNRatio[i/4] > 255)
				SNRatio[i/4] =255;
		}
	}
	
	public void refresh_mode6875(String sat)
	{
		// Decode the binary satellite data into readable data
		m_value = sat;
		// Exactly 8 fixed 5-digit decimal records: 2 digits for the satellite and 3 for the
		// quality, doubled. "05123" gives satellite 5 with SNR 246. A string shorter than 40
		// characters makes `substring` throw.
		int len = m_value.length();
		Errors._assert(m_value.length() % 4 == 0);
		
		for(int i=0; i<64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
		}
		for(int idx=0; idx<8; ++idx)
		{
			int i = idx * 5;
			String    s_satnum = m_value.substring(i+0, i+2);
			String    s_quality= m_value.substring(i+2, i+5);
			int       satnum   = Integer.parseInt(s_satnum,   10);
			int       quality  = Integer.parseInt(s_quality,  10);
			satNr[idx] = satnum;
			SNRatio[idx] = quality * 2;
		}
	}
	
	public void refresh_mode6870(String sat)
	{
		// Decode the binary satellite data into readable data
		m_value = sat;
		// 9-character records in the form "S:nn/ddd,". The satellite number is at offsets 2 to 3
		// and the quality at 5 to 7, doubled. "S:07/045," gives satellite 7 with SNR 90.
		int len = m_value.length();
		Errors._assert(m_value.length() % 9 == 0);
		
		for(int i=0; i<64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
		}
		for(int idx=0, size=len/9; idx<size; ++idx)
		{
			if (idx >= 64)
				break;
			int i = idx * 9;
			String    s_satnum = m_value.substring(i+2, i+4);
			String    s_quality= m_value.substring(i+5, i+8);
			int       satnum   = Integer.parseInt(s_satnum,   10);
			int       quality  = Integer.parseInt(s_quality,  10);
			satNr[idx] = satnum;
			SNRatio[idx] = quality * 2;
		}
	}
	
	public void refresh_mode8021(String sat)
	{
		// Decode the binary satellite data into readable data
		m_value = sat;
		// Input is ";"-separated 4-hex-digit entries, so each entry plus its separator takes 5
		// characters.
		int len = m_value.length();
		if ((m_value.length() % 5) != 0)
			throw new RuntimeException(
					new StringBuilder()
						.append("Illegal 8029 sat value: '")
						.append(m_value)
						.append('\'')
						.toString());
		
		for(int i=0; i<64; ++i) {
			satNr[i] = 0;
			SNRatio[i] = 0;
		}
		for(int i=0; i<m_value.length(); i+=5) {
			if (i/5 >= 64)
				break;
			
			// split the data into the satellite records
			try {
				// Each entry is rewritten into the 6870 layout and decoded by `refresh_mode6870`.
				// "0A2D" becomes "S:10/045,"; the satellite number is taken modulo 100 to fit two
				// digits. Parse errors are printed and leave the arrays as the 6870 decoder left
				// them.
				String[] data = sat.split(";");
				
				StringBuilder sb = new StringBuilder();
				for(int i1=0, size=data.length; i1<size; ++i1)
				{
					int length = data[i1].length();
					if (length > 0)
					{
						Errors._assert(length == 4);
						sb.append("S:");
						
						int nr = Integer.parseInt(data[i1].substring(0, 2), 16);
						int db = Integer.parseInt(data[i1].substring(2, 4), 16);
						sb.append(Helper.two_digits_dec(nr % 100));
						sb.append('/');
						sb.append(Helper.n_digits_dec(db, 3));
						sb.append(',');
					}
				}
				refresh_mode6870(sb.toString());
			} catch(Exception exc) {
				exc.printStackTrace();
			}
		}
	}
}
