/*
 * Shows a stream of packed samples from a data proxy as a sweeping trace on a 500×300 off-screen
 * image, and can capture one full sweep for a record viewer. Each update event is unpacked into a
 * horizontal time position and a sample height and passed to the inner Screen. Screen draws line
 * segments, fades older traces and can add a low-pass curve. A status field, shared by the button
 * listeners and update(), moves from idle (1) to armed (2) to recording (3). The slider shifts the
 * trace sideways by rotating the image and can be used only while idle.
 */
package at.ixtenia.hmc.control_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.external.DCF77RecordView;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.dataclasses.UpdateListener;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.ImageLoader;
import at.ixtenia.tools.utilities.collections.Deque_long;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public final class ControlManager_plot
	extends ControlManager
	implements UpdateListener
{
	/**
	 * Read on every update; the listener added at the end of the constructor is removed again in
	 * dispose().
	 */
	private final IntData.Proxy m_data;

	private final Screen m_screen;
	private final JPanel m_jpanel;
	private final JSlider m_slider;
	private final JButton m_jbuttonRecord;
	private final JButton m_jbuttonStop;
	private final JCheckBox m_jcheckTiefpass;

	/**
	 * 1 idle, 2 armed by the record button, 3 capturing into deque; only update() moves 2 to 3 and
	 * 3 back to 1.
	 */
	private int status = 1;
	/**
	 * Divisor applied to the time position before wrapping at 500, so larger values give a slower
	 * sweep.
	 */
	private int num_seconds = 1;
	private double zoom = 1D;

	public ControlManager_plot
		( AttributeContainer.Proxy i_attcon
		, JComponent[] i_controls
		, String i_name
		)
	{
		super(i_attcon, i_name);

		m_data = (IntData.Proxy)m_attcon.aquireDataProxy();

		// Exactly one control (the host panel) is expected
		Errors._assert(i_controls.length == 1);
		m_jpanel = (JPanel)i_controls[0];

		// FIXME Hardcoded positions and sizes

		m_jpanel.setLayout(null);

		// Holds the screen at (1,1) inside the 1-pixel border and the slider directly below it at
		// y 301, hence 502×322.
		final JPanel jpanelMain = new JPanel();
		jpanelMain.setLayout(null);
		jpanelMain.setLocation(69, 19);
		jpanelMain.setSize(502, 322);
		jpanelMain.setBorder(new LineBorder(JHMCTabbedPane.COLOR_FRAME, 1));
		jpanelMain.setBackground(JHMCTabbedPane.COLOR_F4F4F4);
		m_jpanel.add(jpanelMain);

		m_screen = new Screen();
		m_screen.setLocation(1, 1);
		m_screen.setSize(500, 300);
		jpanelMain.add(m_screen);

		final JPanel jpanelButtons = new ButtonPanel();
		jpanelButtons.setSize(502, 42);
		jpanelButtons.setLocation(69, 349);
		jpanelButtons.setLayout(null);
		jpanelButtons.setBorder(new LineBorder(JHMCTabbedPane.COLOR_FRAME, 1));
		m_jpanel.add(jpanelButtons);

		// Hardcoded positions have to be replaced with layouts
		int y = 5;
		int x = 100;
		
		m_jbuttonRecord =
		new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/record_on.jpg")));
		m_jbuttonRecord.setBorder(null);
		m_jbuttonRecord.setSize(20, 19);
		m_jbuttonRecord.setLocation(x, y);
		m_jbuttonRecord.setToolTipText(Localizer.localize("@STR_Record"));
		jpanelButtons.add(m_jbuttonRecord);
		
		m_jbuttonRecord.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// The stop button sits at the same location, so the two swap places.
				m_jbuttonRecord.setVisible(false);
				m_jbuttonStop.setVisible(true);

				Errors._assert(status == 1);

				// The slider listener asserts status 1, and an offset change during a capture
				// would move the sweep under the recording.
				m_slider.setEnabled(false);

				// Only armed here; update() starts capturing at the next wrap, so the recording
				// begins at the start of a sweep.
				status = 2;
			}
		});
		
		m_jbuttonStop =
			new JButton(new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/stop_on.png")));
		m_jbuttonStop.setBorder(null);
		m_jbuttonStop.setSize(20, 19);
		m_jbuttonStop.setLocation(x, y);
		m_jbuttonStop.setVisible(false);
		m_jbuttonStop.setToolTipText(Localizer.localize("@STR_Stop"));
		jpanelButtons.add(m_jbuttonStop);

		m_jbuttonStop.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				m_jbuttonRecord.setVisible(true);
				m_jbuttonStop.setVisible(false);

				// From status 1 this only swaps the buttons; from 2 or 3 any partly captured
				// samples are dropped without being shown.
				if (status > 1)
				{
					m_jbuttonRecord.setEnabled(true);
					m_slider.setEnabled(true);
					status = 1;
					deque = null;
					m_screen.setMode(Screen.NORMAL_MODE);
					clearScreen();
				}
			}
		});

		x += 35;

		m_jcheckTiefpass = new JCheckBox();
		m_jcheckTiefpass.setFont(Fonts.FONT);
		m_jcheckTiefpass.setOpaque(false);
		m_jcheckTiefpass.setSize(20, 20);
		m_jcheckTiefpass.setLocation(x, y);
		jpanelButtons.add(m_jcheckTiefpass);
		// Starts in step with the screen's default, which is off.
		m_jcheckTiefpass.setSelected(m_screen.getDrawTiefpass());
		
		m_jcheckTiefpass.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent evt)
			{
				m_screen.setDrawTiefpass(m_jcheckTiefpass.isSelected());
			}
		});

		x += 20;
		
		JLabel jlabel = new JLabel(Localizer.localize("@STR_LowPass"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(60, 20);
		jlabel.setLocation(x, y);
		jpanelButtons.add(jlabel);

		x += 75;
		
		JButton jbutton = new JHMCButton("CLS");
		jbutton.setSize(60, 20);
		jbutton.setLocation(x, y);
		jbutton.setToolTipText(Localizer.localize("@STR_ClearScreen"));
		jpanelButtons.add(jbutton);
		
		jbutton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				clearScreen();
			}
		});
		
		// Each choice divides the time position, e.g. 1 or 300.
		Integer[] integers =
		{
			new Integer(1),
			new Integer(2),
			new Integer(5),
			new Integer(10),
			new Integer(15),
			new Integer(30),
			new Integer(60),
			new Integer(300),
		};

		x += 75;

		JComboBox jcombo = new JComboBox(integers);
		jcombo.setBackground(JHMCTabbedPane.COLOR_F4F4F4);
		jcombo.setFont(Fonts.FONT);
		jcombo.setSize(60, 20); // FIXME: Aus dem maximalen Integerwert holen
		jcombo.setLocation(x, y);
		jpanelButtons.add(jcombo);

		jcombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent evt)
			{
				// Changing the selection also fires a DESELECTED event for the old item, so only
				// the SELECTED event is handled.
				if (evt.getStateChange() != ItemEvent.SELECTED)
				{
					return;
				}

				Integer i = (Integer)jcombo.getSelectedItem();

				if (i != null)
				{
					num_seconds = i.intValue();

					// Clearing also resets the screen's last point, so the first point at the new
					// scale is not joined to an old one.
					m_screen.clear();
				}
			}
		});

		x += 65;

		jlabel = new JLabel(Localizer.localize("@STR_Seconds"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize().width, 20);
		jlabel.setLocation(x, y);
		jpanelButtons.add(jlabel);

		// The range spans one screen width in each direction.
		m_slider = new JSlider(-500, 500);
		m_slider.setBackground(JHMCTabbedPane.COLOR_F4F4F4);
		m_slider.setLocation(1, 301);
		m_slider.setSize(500, 20);
		m_slider.setValue(0);
		jpanelMain.add(m_slider);

		m_slider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent evt)
			{
				Errors._assert(status == 1);

				int value = m_slider.getValue();

				// Wrap the slider value into the range [0, 500)
				while (value < 0)
				{
					value += 500;
				}

				// Example: -120 becomes 380, and 500 becomes 0.
				value = value % 500;

				m_screen.setOffset(value);
			}
		});
		
		m_data.addUpdateListener(this);
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public void beforeCommit()
	{
	}
	
	public void after_commit(boolean i_successful)
	{
	}

	public void reset()
	{
	}

	/**
	 * Last unshifted x from update(), used to detect the wrap; -1 before the first sample.
	 */
	int ax = -1;
	/**
	 * Raw values captured while status is 3; null otherwise.
	 */
	Deque_long deque;

	public void clearScreen()
	{
		m_screen.clear();
	}

	public void update()
	{
		long l = m_data.getValue();

		// Upper bits carry the time position, lower 16 bits the sample value
		int x = ((int)(l >> 17)) / num_seconds;
		// Example: a time position of 1234 with num_seconds 2 gives 617, then 117.
		x = x % 500;

		int value = ((int)(l)) & 0xFFFF;

		// Example with zoom 1: value 1181 gives 299.86, truncated to 299.
		double dbl_y = 130D * (double)value / (double)(512D);

		dbl_y *= zoom;

		int y = (int)dbl_y;

		int offset = m_screen.getOffset();

		// Both positions are compared after adding the offset, as the screen draws them, so the
		// wrap is found where the visible trace restarts at the left.
		int xvis = (x + offset) % 500;
		int axvis = (ax + offset) % 500;

		if (axvis > xvis)
		{
			// Armed: the capture starts exactly at this wrap, on a cleared screen in recording
			// mode.
			if (status == 2)
			{
				m_screen.clear();

				m_screen.setMode(Screen.RECORDING_MODE);
				status = 3;
				deque = new Deque_long();
			}
			else if (status == 3)
			{
				// A second wrap ends the capture after one full sweep; the UI returns to idle and
				// the samples go to the viewer with the frame's id and the current time.
				m_screen.clear();

				m_jbuttonStop.setVisible(false);
				m_jbuttonRecord.setVisible(true);
				m_slider.setEnabled(true);
				m_screen.setMode(Screen.NORMAL_MODE);
				status = 1;

				long[] array = deque.toArray();

				DCF77RecordView.show
				(MainFrame.getInstance().getIDString(), System.currentTimeMillis(), array);

				deque = null;
			}
		}

		// Appended after the wrap check, so the sample that started the capture is stored first
		// and the one that ended it is not stored.
		if (status == 3)
		{
			deque.add_back(l);
		}

		// Screen adds its own offset to x again.
		m_screen.plot(x, y);

		ax = x;
	}
	
	@Override
	protected boolean isCommittableImpl()
	{
		return true;
	}

	@Override
	public void dispose()
	{
		// Stops the proxy from calling updated() on this manager.
		m_data.removeUpdateListener(this);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// CLASS SCREEN
	////////////////////////////////////////////////////////////////////////////////////

	private static final class Screen
		extends JPanel
	{
		/**
		 * Holds the whole picture; all drawing goes through g, and paintComponent only copies the
		 * image.
		 */
		private BufferedImage buffer;
		/**
		 * Scratch image used by setOffset to rotate buffer.
		 */
		private BufferedImage shiftBuffer;
		private Graphics2D g;

		public static final int NORMAL_MODE = 0;
		public static final int RECORDING_MODE = 1;

		private int m_offset = 0;
		private int m_mode = NORMAL_MODE;
		private boolean m_drawTiefpass = false;

		Screen()
		{
			super();

			buffer = new BufferedImage(500, 300,BufferedImage.TYPE_INT_ARGB);
			shiftBuffer = new BufferedImage(500, 300,BufferedImage.TYPE_INT_ARGB);

			g = (Graphics2D)buffer.getGraphics();
			g.setRenderingHint
				( RenderingHints.KEY_ANTIALIASING
				, RenderingHints.VALUE_ANTIALIAS_ON
				);
			g.setRenderingHint
				( RenderingHints.KEY_FRACTIONALMETRICS
				, RenderingHints.VALUE_FRACTIONALMETRICS_ON
				);

			g.setColor(bgcolor);
			g.fillRect(0, 0, 500, 300);
		}

		public void setOffset(int i_offset)
		{
			// Example: an old offset of 400 and a new one of 100 give -300, normalized to 200, a
			// rightward shift of 200.
			int diff = i_offset - m_offset;

			if (diff == 0)
			{
				return;
			}

			while (diff < 0)
			{
				diff += 500;
			}

			// The last point moves with the image so the next segment continues from the shifted
			// trace.
			ax += diff;
			ax = ax % 500;
			Errors._assert(ax >= 0 || ax < 500);

			m_offset = i_offset;

			// Drawing at diff and again at diff-500 brings the part pushed past the right edge
			// back in at the left, a rotation, which is then copied back into buffer.
			shiftBuffer.getGraphics().drawImage(buffer, diff, 0, null);
			shiftBuffer.getGraphics().drawImage(buffer, diff - 500, 0, null);
			g.drawImage(shiftBuffer, 0, 0, null);
			repaint();
		}

		public int getOffset()
		{
			return m_offset;
		}

		public void setDrawTiefpass(boolean i_drawTiefpass)
		{
			m_drawTiefpass = i_drawTiefpass;
		}

		public boolean getDrawTiefpass()
		{
			return m_drawTiefpass;
		}

		public void clear()
		{
			// Makes the next plot see ax > x, so it starts a new sweep with a dot instead of a
			// line from a stale point.
			ax = Integer.MAX_VALUE;

			g.setColor(bgcolor);
			g.fillRect(0, 0, 500, 300);
			repaint();
		}

		public void setMode(int i_mode)
		{
			switch (i_mode)
			{
				case NORMAL_MODE:
				case RECORDING_MODE:
					m_mode = i_mode;
					break;

				default:
					throw new IllegalArgumentException("Illegal mode: " + i_mode);
			}
		}

		@Override
		public void paintComponent(Graphics graphics)
		{
			if (buffer != null)
			{
				graphics.drawImage(buffer, 0, 0, null);
			}
		}

		// 153, 0, 0
		private static final int _R_1 = 153;
		private static final int _G_1 = 0;
		private static final int _B_1 = 0;

		/**
		 * The same red at alphas 100, 30 and 10, for the line, its halo and the dots.
		 */
		private static final Color bright = new Color(_R_1, _G_1, _B_1, 100);
		private static final Color medium = new Color(_R_1, _G_1, _B_1, 30);
		private static final Color dark = new Color(_R_1, _G_1, _B_1, 10);

		private static final Color tiefpass = Color.blue;

		// 244, 244, 244
		private static final int _R_2 = 244;
		private static final int _G_2 = 244;
		private static final int _B_2 = 244;

		private static final Color bgcolor = new Color(_R_2, _G_2, _B_2);
		/**
		 * Translucent background; each fill fades older traces a little, so they disappear over
		 * repeated fills.
		 */
		private static final Color shadow = new Color(_R_2, _G_2, _B_2, 20);

		private static final Color dark_grey = new Color(51, 51, 51);

		/**
		 * Previous point in screen coordinates; ay2 is the previous low-pass y.
		 */
		int ax = Integer.MAX_VALUE;
		int ay = 150;

		int ay2 = 150;

		/**
		 * Number of 15-pixel sectors already faded in the current sweep.
		 */
		int lastsector = 0;

		double avg = 150;
		
		public void plot
		( int x
		, int y
		)
		{
			// Each call moves avg 1/1000 of the way toward y.
			avg = (999D * avg + 1D * (double)y) / 1000D;

			// Maps y to the half-height around the center: 0 gives -1, 150 gives 0, 300 gives 1.
			double dy = ((double)y - 150D) / 150D;

			double sign = dy >= 0D ? 1D : -1D;
			// One-pole low-pass; with a constant dy, u_c settles at 0.5·dy (0.005/0.01).
			u_c = 0.99 * u_c + 0.005 * dy;
			// Example: u_c 0.1 gives 0.4 - 0.00225 = 0.39775, so y2 is 209.
			int y2 = (int)(150D + f_amp_4(u_c) * 150D);

			x = x + m_offset;
			x = x % 500;
			Errors._assert(x >= 0 || x < 500);

			if (buffer != null)
			{
				// ax > x means the sweep wrapped or the screen was just cleared.
				if (ax > x)
				{
					if (m_mode == NORMAL_MODE)
					{
						g.setColor(shadow);
						g.fillRect(0, 0, 500, 300);
					}
					else if(m_mode == RECORDING_MODE)
					{
						// Recording mode greys the area from the left edge up to x.
						g.setColor(dark_grey);
						g.fillRect(0, 0, x + 1, 300);
					}
					lastsector = 0;
				}

				// Consecutive points are joined only while the sweep moves right.
				if (ax <= x)
				{
					// A grey band under each new segment keeps the captured part dark behind the
					// yellow trace.
					if (m_mode == RECORDING_MODE && x > ax)
					{
						g.setColor(dark_grey);
						g.fillRect(ax + 1, 0, x - ax, 300);
					}

					if (m_mode == NORMAL_MODE)
					{
						// Four lines offset diagonally by one pixel form a faint halo under the
						// bright line.
						g.setColor(medium);
						g.drawLine(ax + 1, ay + 1, x + 1, y + 1);
						g.drawLine(ax - 1, ay + 1, x - 1, y + 1);
						g.drawLine(ax + 1, ay - 1, x + 1, y - 1);
						g.drawLine(ax - 1, ay - 1, x - 1, y - 1);

						g.setColor(bright);
						g.drawLine(ax, ay, x, y);
					}
					else
					{
						g.setColor(Color.yellow);
						g.drawLine(ax, ay, x, y);
					}
					
					if (m_mode == NORMAL_MODE && m_drawTiefpass)
					{
						g.setColor(tiefpass);
						g.drawLine(ax, ay2, x, y2);
					}

					// One fade per 15 pixels; lastsector grows by one per call, so a jump over
					// several sectors is caught up on later calls. Example: x 47, lastsector 2
					// gives 3 > 2, one fade and lastsector 3.
					if (x / 15 > lastsector)
					{
						if (m_mode == NORMAL_MODE)
						{
							g.setColor(shadow);
							g.fillRect(0, 0, 500, 300);
						}
						lastsector++;
					}
				}
				else
				{
					// The first point after a wrap has no predecessor to join, so it is marked
					// with nested dots.
					g.setColor(dark);
					g.fillOval(x, y, 4, 4);
					g.setColor(medium);
					g.fillOval(x, y, 3, 3);
					g.setColor(dark);
					g.fillOval(x, y, 2, 2);
				}

				repaint();
				// Kept for the next call's segment.
				ax = x;
				ay = y;
				ay2 = y2;
			}
			else
			{
				System.out.println("ControlManager_plot.plot(...): buffer == null");
			}
		}

		double u_c = 0;
		
		
		private double f_amp_2(double x)
		{
			// 3x³/3 is x³, so this returns 2x - x³.
			return 2D * x - 3D*Math.pow(x, 3D) / 3D;
		}
		
		private double f_amp_4(double x)
		{
			// Returns 4x - 2.25x³: slope 4 near zero, flattening as x grows.
			return 4D * x - 9D*Math.pow(x, 3D) / 4D;
		}
	}

	
	/**
	 * Der Button-Leiste Panel
	 */
	private static class ButtonPanel extends JPanel
	{
	    @Override
		protected void paintComponent(Graphics g)
	    {
	        // The upper part gets the panel color; the bottom 10 pixels are a white strip with a
	        // frame-colored line on its top edge.
	        int w = getWidth();
	        int h = getHeight();
	        g.setColor(JHMCTabbedPane.COLOR_F4F4F4);
	        g.fillRect(0, 0, w, h - 10);
	        g.setColor(Color.white);
	        g.fillRect(0, h - 10, w, 10);
			g.setColor(JHMCTabbedPane.COLOR_FRAME);
			g.drawLine(0, h - 10, w - 1, h - 10);
	    }
	}

	@Override
	public void updated(UpdateEvent evt)
	{
		// Every data update from the proxy is handled by update().
		update();
	}
}
