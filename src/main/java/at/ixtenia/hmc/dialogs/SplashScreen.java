/*
 * Startup frame that shows a splash image, a status label and a coloured progress bar while
 * DeviceManager.Loader loads devices one per Swing Timer tick. Showing the frame starts the timer.
 * Each tick loads the next device, shows its name and updates progress. A failed device is
 * recorded as a false token and skipped. Once loading is finished, the devices (or their virtual
 * parents) and the tokens are passed to MainFrame.init and the splash disposes itself. If no
 * loader could be built, the main frame is opened with empty lists.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DeviceManager;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

// =============================================================================
//
// Class    : SplashScreen
//
// Descr.   : startup screen showing the progress of loading the devices
//
// =============================================================================

public class SplashScreen extends JFrame implements ActionListener
{

	private static final Color COLOR_DEEPBLUE = new Color(213,224,233);

	// - Constructor ---------------------------------------------------------------------------------

	public SplashScreen()
	{
		setIconImage(MainFrame.IMAGE_HMCICON);
		setTitle("HMC");

		try
		{
			// Localisation is initialised first because the error dialogs and labels used later
			// depend on it.
			Localizer.init(null);
		}
		catch(at.ixtenia.tools.errors.HMCException exc)
		{
			System.err.println("In Splashscreen.<init> - theoretically unreachable");
			exc.printStackTrace(); System.exit(1);
		}

		try
		{
			// If this throws HMCException, m_loader stays null, and componentShown then opens the
			// main frame with no devices.
			m_tokens = DeviceManager.getStartupTokens();
			m_loader = new DeviceManager.Loader(m_tokens);
		}
		catch(at.ixtenia.tools.errors.HMCException exc)
		{
			exc.printStackTrace();
			ErrorDialog.show( exc.getError() );
		}
		catch(Exception exc)
		{
			m_loader = new DeviceManager.Loader(new LinkedList());
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();
		// The frame takes the image's size plus 40 px for the 20 px status label and the bar
		// strip, plus 2 px for the border. It is centred on screen and raised by 25 px.
		final int width = image.getWidth(null);
		final int height = image.getHeight(null);
		setLocation(dim.width/2 - width/2,
				dim.height/2 - height/2 - 25);
		setSize(width+2, height+40+2);
		setUndecorated(true);

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SplashScreen splashscreen = this;

		JPanel panel = new JPanel()
		{
			public void paintComponent(Graphics gc)
			{
				((Graphics2D)gc).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				gc.setColor(Color.white);
				gc.fillRect(0, height, width, 20);

				// progress is a percentage mapped to 80 segments. For example, progress 50 gives
				// round(80*0.5)=40 segments.
				final int max_i = (int)Math.round( 80.0 * SplashScreen.this.progress/100.0 );

				for(int i=0; i<max_i; ++i)
				{
					int r;
					int g;
					int b;
					int r1, g1, b1, r2, g2, b2;
					double weight;
					// The first 40 segments blend start to middle and the rest blend middle to
					// end. For example, i=20 gives weight 0.5 and
					// r=0xAB+round((0xF5-0xAB)*0.5)=171+37=208.
					if(i<40)
					{
						r1      = start_r;
						g1      = start_g;
						b1      = start_b;
						r2      = middle_r;
						g2      = middle_g;
						b2      = middle_b;
						weight  = i/40.0;
					}
					else
					{
						r1     = middle_r;
						g1     = middle_g;
						b1     = middle_b;
						r2     = end_r;
						g2     = end_g;
						b2     = end_b;
						weight = (i-40)/40.0;
					}

					r=r1+(int)Math.round((r2-r1)*weight);
					g=g1+(int)Math.round((g2-g1)*weight);
					b=b1+(int)Math.round((b2-b1)*weight);
					// A segment is skipped rather than passed an out-of-range channel, since Color
					// rejects values outside 0..255.
					if(r<0 || r>255 || g<0 || g>255 || b<0 || b>255) continue;

					gc.setColor(new Color(r, g, b));
					// Each segment is 4 px wide on a 5 px pitch, drawn 3 px below the label strip.
					gc.fillRect(i*5, height+20+3, 4, 14);
				}

				gc.setColor(my_yellow);
				// The yellow remainder starts 1 px left of the last segment's end. For example, 40
				// segments give x=199.
				int x = max_i*5;
				if(x>0) --x;
				gc.fillRect(x, height+20+3, width-x, 14);

				// The image is drawn last over the top area, which the bar and label strip below
				// never overlap.
				gc.drawImage(image,0,0,null);

				// paint version number
				gc.setColor(ViewDriver.COLOR_333333);
				gc.setFont(Fonts.FONT_ITALIC);
				String text = "version "+
				Helper.two_digits_dec(HMCMain.VER_MAJOR)+"."+Helper.two_digits_dec(HMCMain.VER_MINOR)+" "+
				"build "+Helper.four_digits_dec(HMCMain.VER_BUILD);
				int w = (int)Math.ceil( Fonts.FONT_ITALIC.getStringBounds(text,((Graphics2D)gc).getFontRenderContext()).getWidth() );
				// The version text is right-aligned so it ends at x=382, using its measured width.
				gc.drawString( text, 382-w, 100 );
			}
		};

		addComponentListener(new ComponentAdapter()
				{
					public void componentShown(ComponentEvent evt)
					{
						// Loading is driven from the timer only after the frame is on screen, so
						// progress is visible from the first tick.
						if(m_loader!=null)
						{
							timer.start();
						}
						else
						{
							// no device loader available
							try
							{
								MainFrame.init(new LinkedList(), new LinkedList());
							}
							catch(Exception exc)
							{
								System.exit(1);
							}
							// Deferred so disposal happens after the current event has finished.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									setVisible(false);
									dispose();
								}
							});
						}
					}
				}
		);

		panel.setLayout(null);
		panel.setBorder(new LineBorder(my_grey,1));
		getContentPane().setLayout(null);
		panel.setSize(width, height+40);
		panel.setPreferredSize( panel.getSize() );
		panel.setLocation(0, 0);
		getContentPane().add(panel);

		m_label = new JLabel("",JLabel.CENTER);
		m_label.setFont( Fonts.FONT_SMALL );
		m_label.setLocation(1,height);
		m_label.setSize(width-2,20);
		m_label.setOpaque(true);
		m_label.setBackground (COLOR_DEEPBLUE);
		m_label.setForeground(JHMCTabbedPane.COLOR_333333);
		panel.add(m_label);

	}

	public void actionPerformed(ActionEvent arg0)
	{
		if(!m_loader.finished())
		{
			try
			{
				 DeviceDescriptor devdesc = m_loader.getNextDeviceDescriptor();
				 if(devdesc!=null)
				 {
				 	String text = devdesc.driverID;
				 	// The connection id is appended only when it is non-empty, giving for example
				 	// "DRIVER - COM1" in upper case.
				 	if(devdesc.connectionID.length()>0)
				 	{
				 		text += " - " + devdesc.connectionID;
				 	}
				 	m_label.setText(text.toUpperCase());
				 	// Paints the label immediately so the name appears before step() occupies the
				 	// same event thread.
				 	m_label.paint(m_label.getGraphics());
				 }
				progress = m_loader.step();
			}
			catch(at.ixtenia.tools.errors.HMCException exc)
			{
				exc.printStackTrace();
				// A token marked false records the failed device, and stepOver advances past it so
				// loading continues.
				m_tokens.add( new DeviceManager.Token(m_loader.getNextDeviceDescriptor(),false) );
				ErrorDialog.show( exc.getError() );
				progress = m_loader.stepOver();
			}
			catch(Throwable exc)
			{
				exc.printStackTrace();
				m_tokens.add( new DeviceManager.Token(m_loader.getNextDeviceDescriptor(),false) );
				ErrorDialog.showUnexpectedError();
				progress = m_loader.stepOver();
			}
			repaint();
		}
		else
		{
			// Guards against a timer tick arriving after the main frame was already initialised.
			if(initialized)
			{
				timer.stop();
				throw new RuntimeException("Broken Invariant: Unreachable code reached.");
			}

			timer.stop();
			try
			{
				// use the virtual parent in place of a device if it has one
				LinkedList list = new LinkedList();
				Iterator iter = m_loader.getDevices().iterator();
				while(iter.hasNext())
				{
					final Device dev = (Device)iter.next();
					// A device with a virtual parent is replaced by that parent in the list handed
					// to the main frame.
					Device vParent = dev.getSubdeviceManager().getVirtualParent();
					if(vParent==null)
					{
						list.add(dev);
						continue;
					}
					list.add(vParent);
				}
				MainFrame.init(list, m_tokens);
			}
			catch(Throwable exc)
			{
				exc.printStackTrace();
				// A failure while opening the main frame ends the program, because there is no
				// window left to continue in.
				System.exit(1);
			}
			finally
			{
				// The splash is disposed later on the event thread, after this tick has returned.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
						dispose();
					}
				});
			}
			initialized = true;
		}
	}

	// - Class Constants ------------------------------------------------------------------------------

	public static final Image image      = ImageLoader.loadImageFromResource("pics/screen.png");

	// - Class Attributes -----------------------------------------------------------------------------

	private Timer timer = new Timer(1,this);
	private static final Color my_yellow = new Color(248,223,69);
	private static final Color my_grey   = new Color(100,100,100);
	private boolean initialized = false;

	private DeviceManager.Loader m_loader;
	private List                 m_tokens;
	final int start_r = 0xAB;
	final int start_g = 0x2F;
	final int start_b = 0x12;
	final int middle_r = 0xF5;
	final int middle_g = 0xBE;
	final int middle_b = 0x15;
	final int end_r = 0;
	final int end_g = 0x86;
	final int end_b = 0;
	double    progress=0;
	JLabel    m_label;
}
