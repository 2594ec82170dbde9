/*
 * Runs a modal wizard that gathers the settings for a new device and hands them to the main frame.
 * The pages are JPanels stacked in one shared container, m_jpanel. Forward adds the next page and
 * hides the current one. Back removes the current page and shows again the page passed in as
 * i_previous. Each page passes what it has gathered to the next page through constructor
 * arguments: the channel, the connection string, the device type and the firmware. The last page
 * builds a DeviceDescriptor, either loaded and connected or added disconnected. Hiding the dialog
 * ends the modal wait in showDialog, which reads m_exitViaBack and then disposes the dialog.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DriverList;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.control_managers.ControlManager;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.drivers.hopf_string.TCPIPStringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_FileNotFound;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class NewDeviceWizard
{
	/**
	 * Size of the dialog's client area, not counting window borders. The background takes the left
	 * 130 pixels and the page container the remaining 290, so 130 + 290 = 420 fills the width.
	 */
	private static final int WIDTH = 420;
	private static final int HEIGHT = 170;
	private static final Font FONT = Fonts.FONT;
	private static final Font FONT_BIG = Fonts.FONT_BIG;
	private static final Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;
	/**
	 * Set only by the first page's Back handler. showDialog reads it after the modal dialog has
	 * been hidden.
	 */
	private boolean m_exitViaBack = false;
	/**
	 * Created along with the wizard and owned by the main frame. Every Cancel and Finish handler
	 * hides this dialog, which is what lets showDialog continue.
	 */
	JDialog m_dialog = new JDialog( MainFrame.getInstance(), Localizer.localize( "@STR_NewDevice" ) );
	/**
	 * Holds the wizard pages. Only the current page is visible; earlier pages stay in the
	 * container, hidden, so Back can show them again.
	 */
	JPanel m_jpanel;

	/*
	 * ctor
	 */
	private NewDeviceWizard()
	{
		// Being modal is what makes setVisible(true) in showDialog block until some handler hides
		// the dialog.
		m_dialog.setModal( true );
		// pack() makes the dialog displayable, so the getInsets call below returns the real border
		// sizes before they are added to the fixed client size.
		m_dialog.pack();
		java.awt.Insets insets = m_dialog.getInsets();
		m_dialog.setSize( WIDTH + insets.left + insets.right, HEIGHT + insets.top + insets.bottom );
		m_dialog.setResizable( false );
		m_dialog.setIconImage( MainFrame.IMAGE_HMCICON );
		Dimension screenSize =Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on the screen. For example, a 1920-pixel-wide screen and a
		// 436-pixel-wide dialog give x = 960 - 218 = 742.
		m_dialog.setLocation(screenSize.width/2 - m_dialog.getWidth()/2, 
				screenSize.height/2 - m_dialog.getHeight()/2);

		JPanel bgpanel = new BGPanel();
		m_dialog.getContentPane().setLayout( new BorderLayout() );
		m_dialog.getContentPane().add( bgpanel );
		// The null layout makes the page container keep the absolute bounds set below, so the
		// background image stays visible to its left.
		bgpanel.setLayout( null );

		m_jpanel = new JPanel(); // subpanel switched for the wizards dialogs
		m_jpanel.setLocation( 130,0 );
		m_jpanel.setSize( 290, 170 ); 
		bgpanel.add( m_jpanel );
		m_jpanel.setLayout( new BorderLayout() );

		// Starts on the channel page. All later pages are added by Forward handlers.
		m_jpanel.add( new JPanel_Channel() );

	}

	/*
	 * channel selection page
	 */
	private class JPanel_Channel extends JPanel
	{
		JPanel_Channel()
		{
			setLayout( null );
			setBackground( java.awt.Color.white );
			JLabel jlabelTop = new JLabel( Localizer.localize( "@STR_Select_Channel" ) );
			jlabelTop.setFont( FONT_BIG );
			jlabelTop.setSize( jlabelTop.getPreferredSize() );
			jlabelTop.setForeground( JHMCTabbedPane.COLOR_767676 );
			jlabelTop.setLocation( 20, 20 );
			add( jlabelTop );
			// x and y mark where the combo box goes; each label sits 15 pixels above its control.
			int x = 20, y = 65;
			JLabel jlabelChannel = new JLabel( Localizer.localize( "@STR_Channel" ) );
			jlabelChannel.setFont( FONT);
			jlabelChannel.setLocation( x, y - 15 );
			jlabelChannel.setSize( jlabelChannel.getPreferredSize() );
			add( jlabelChannel );
			// The Forward handler branches on the selected index, not on the text, so the order
			// here decides which page each entry opens.
			String[] channels = {"RS232", "PCI", "TCP/IP", Localizer.localize("@RS232_TCPIP")};
			final JComboBox jcomboChannels = new JComboBox(channels);
			// The array always holds four entries, so index 0 (RS232) is always preselected.
			if ( channels.length > 0 ) jcomboChannels.setSelectedIndex( 0 );


			jcomboChannels.setBackground( java.awt.Color.white );
			jcomboChannels.setFont( FONT );
			jcomboChannels.setSize( 120, 20 );
			jcomboChannels.setLocation( 20, y );
			add( jcomboChannels );

			JHMCButton jbutton_Cancel = new JHMCButton( Localizer.localize( "@STR_Cancel" ) );
			// The button is sized before its position is computed, because the buttons to its left
			// are placed using its width.
			jbutton_Cancel.setSize_min60( jbutton_Cancel.getPreferredSize().width );
			// Buttons are right-aligned against x = 270 with 5-pixel gaps. With widths of 60,
			// Cancel starts at 210, Forward at 145 and Back at 80.
			jbutton_Cancel.setLocation( 270 - jbutton_Cancel.getWidth(), 140 );
			add( jbutton_Cancel );

			JHMCButton jbutton_Forward = new JHMCButton( Localizer.localize( "@STR_Button_Forward" ) );
			jbutton_Forward.setSize_min60( jbutton_Forward.getPreferredSize().width );
			jbutton_Forward.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth(), 140 );
			add( jbutton_Forward );

			JHMCButton jbutton_Back = new JHMCButton( Localizer.localize( "@STR_Button_Back" ) );
			jbutton_Back.setSize_min60( jbutton_Back.getPreferredSize().width );
			jbutton_Back.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth() - 5
					- jbutton_Back.getWidth(), 140 );
			// Disabled on the first page because there is no earlier page to return to.
			jbutton_Back.setEnabled( false );
			add( jbutton_Back );

			jbutton_Back.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent arg0 )
				{
					// This flag is what showDialog returns. Hiding the dialog ends its modal wait.
					m_exitViaBack = true;
					m_dialog.setVisible( false );
				}
			} );
			jbutton_Forward.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					if(jcomboChannels.getSelectedItem() == null)
					{
						ErrorDialog.show( new HMCException_IllegalValue("").getError() );
					}
					else
					{
						int idx = jcomboChannels.getSelectedIndex();
						if ( idx == 0 ) // rs232
						{
							// This page is passed along so the next page's Back button can show it
							// again.
							m_jpanel.add( new JPanel_Comport( JPanel_Channel.this ) );
							JPanel_Channel.this.setVisible( false );
						}
						else if ( idx == 1 ) // PCI
						{
							// PCI skips the connection and firmware pages. An empty device type
							// makes the driver page search every device type that lists the PCI
							// channel.
							String dev_type = "";
							// "00.00" satisfies the driver page's substring slicing and produces
							// the firmware key "0000".
							String fw_ver = "00.00";
							m_jpanel.add( new JPanel_Device_Driver( JPanel_Channel.this, "PCI", dev_type, fw_ver, "" ) );
							JPanel_Channel.this.setVisible( false );
						}
						else if ( idx == 2 ) // TCP/IP
						{
							m_jpanel.add( new JPanel_Hostname( JPanel_Channel.this ) );
							JPanel_Channel.this.setVisible( false );
						}
						else if ( idx == 3 ) // RS232 via TCP/IP
						{
							m_jpanel.add( new JPanel_Hostname( JPanel_Channel.this,true ) );
							JPanel_Channel.this.setVisible( false );
						}
						else 
						{
							// Reached only if the combo box holds more than the four entries
							// handled above.
							ErrorDialog.show( new HMCException_IllegalValue( jcomboChannels.getSelectedItem().toString() )
							  .getError() );
						}
					}
				}
			} );
			jbutton_Cancel.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent arg0 )
				{
					m_dialog.setVisible( false );
				}
			} );
		}
	}

	/*
	 * page for com "port" selection
	 */
	private class JPanel_Comport extends JPanel
	{
		JPanel_Comport( final JPanel i_previous )
		{
			setLayout( null );
			setBackground( java.awt.Color.white );
			int x = 20, y = 30;
			JLabel jlabelComport = new JLabel( Localizer.localize( "@STR_PC_Com_Port" ) );
			jlabelComport.setFont( FONT );
			jlabelComport.setLocation( x, y - 15 );
			jlabelComport.setSize( jlabelComport.getPreferredSize() );
			add( jlabelComport );
			// Starts as an empty array so the combo box can still be built if listing the ports
			// fails.
			String[] comports = new String[] {};
			try {comports = SerialStringConnection.getComports();}
			catch(Throwable th) {
				th.printStackTrace();
				ErrorDialog.show(new HMCException_ConnectionFailure(
						"Unable to fetch list of serial ports - missing commapi?\n\n" + th.toString()
						).getError());
			}
			final JComboBox jcomboComport = new JComboBox( comports );
			// If no ports were found nothing is selected, and Forward then reports an illegal
			// value.
			if ( comports.length > 0 ) jcomboComport.setSelectedIndex( 0 );
			jcomboComport.setBackground( java.awt.Color.white );
			jcomboComport.setFont( FONT );
			jcomboComport.setSize( 120, 20 );
			jcomboComport.setLocation( 20, y );
			add( jcomboComport );

			x = 20;
			y += 40;
			JLabel jlabel = new JLabel( Localizer.localize( "@STR_Baudrate" ) );
			jlabel.setFont( FONT );
			jlabel.setSize( 150, 15 );
			jlabel.setLocation( x, y - 15 );
			add( jlabel );
			final JComboBox jcomboBaudrate = new JComboBox( new Integer[] {new Integer( 150 ), new Integer( 300 ),
					new Integer( 600 ), new Integer( 1200 ), new Integer( 2400 ), new Integer( 4800 ), new Integer( 9600 ),
					new Integer( 19200 )});
			jcomboBaudrate.setFont( FONT );
			// JComboBox matches items with equals, so a new Integer of 9600 selects the existing
			// list entry.
			jcomboBaudrate.setSelectedItem( new Integer( 9600 ) );
			jcomboBaudrate.setBackground( java.awt.Color.white );
			jcomboBaudrate.setSize( 80, 20 );
			jcomboBaudrate.setLocation( x, y );
			add( jcomboBaudrate );

			x += 90;
			jlabel = new JLabel( Localizer.localize( "@STR_Databits" ) );
			jlabel.setFont( FONT );
			jlabel.setSize( 150, 15 );
			jlabel.setLocation( x, y - 15 );
			add( jlabel );
			final JComboBox jcomboDatabits = new JComboBox( new Integer[] {new Integer( 7 ), new Integer( 8 )} );
			jcomboDatabits.setFont( FONT );
			jcomboDatabits.setSelectedItem( new Integer( 8 ) );
			jcomboDatabits.setBackground( java.awt.Color.white );
			jcomboDatabits.setSize( 80, 20 );
			jcomboDatabits.setLocation( x, y );
			add( jcomboDatabits );

			y += 40;
			x = 20;
			jlabel = new JLabel( Localizer.localize( "@STR_Parity" ) );
			jlabel.setFont( FONT );
			jlabel.setSize( 150, 15 );
			jlabel.setLocation( x, y - 15 );
			add( jlabel );
			// The order of these entries must match par_ch in the Forward handler: none, even, odd
			// map to 'N', 'E', 'O'.
			final JComboBox jcomboParity = new JComboBox( new String[] {Localizer.localize( "@STR_NoParity" ),
					Localizer.localize( "@STR_EvenParity" ), Localizer.localize( "@STR_OddParity" )} );
			jcomboParity.setFont( FONT );
			jcomboParity.setSelectedItem( Localizer.localize( "@STR_NoParity" ) );
			jcomboParity.setBackground( java.awt.Color.white );
			jcomboParity.setSize( 80, 20 );
			jcomboParity.setLocation( x, y );
			add( jcomboParity );

			x += 90;
			jlabel = new JLabel( Localizer.localize( "@STR_Stopbits" ) );
			jlabel.setFont( FONT );
			jlabel.setSize( 150, 15 );
			jlabel.setLocation( x, y - 15 );
			add( jlabel );
			final JComboBox jcomboStopbits = new JComboBox( new Integer[] {new Integer( 1 ), new Integer( 2 )} );
			jcomboStopbits.setFont( FONT );
			jcomboStopbits.setSelectedItem( new Integer( 1 ) );
			jcomboStopbits.setBackground( java.awt.Color.white );
			jcomboStopbits.setSize( 80, 20 );
			jcomboStopbits.setLocation( x, y );
			add( jcomboStopbits );

			JHMCButton jbutton_Cancel = new JHMCButton( Localizer.localize( "@STR_Cancel" ) );
			jbutton_Cancel.setSize_min60( jbutton_Cancel.getPreferredSize().width );
			jbutton_Cancel.setLocation( 270 - jbutton_Cancel.getWidth(), 140 );
			add( jbutton_Cancel );

			JHMCButton jbutton_Forward = new JHMCButton( Localizer.localize( "@STR_Button_Forward" ) );
			jbutton_Forward.setSize_min60( jbutton_Forward.getPreferredSize().width );
			jbutton_Forward.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth(), 140 );
			add( jbutton_Forward );

			JHMCButton jbutton_Back = new JHMCButton( Localizer.localize( "@STR_Button_Back" ) );
			jbutton_Back.setSize_min60( jbutton_Back.getPreferredSize().width );
			jbutton_Back.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth() - 5
					- jbutton_Back.getWidth(), 140 );
			add( jbutton_Back );

			jbutton_Back.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					// Removing this page, rather than just hiding it, throws away its entries.
					// Going forward again builds a fresh page.
					m_jpanel.remove( JPanel_Comport.this );
					i_previous.setVisible( true );
				}
			} );
			jbutton_Forward.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					// Any combo box without a selection blocks Forward. Only the port list can
					// really be empty, since the others are built with fixed items and a default
					// selection.
					if ( jcomboComport.getSelectedItem() == null || jcomboBaudrate.getSelectedItem() == null
							|| jcomboDatabits.getSelectedItem() == null || jcomboParity.getSelectedItem() == null 
							|| jcomboStopbits.getSelectedIndex() < 0)
					{
						ErrorDialog.show(new HMCException_IllegalValue("").getError());
					}
					else
					{
						char[] par_ch = {'N', 'E', 'O'};
						// Builds the connection string as port:baud-databits-parity-stopbits. For
						// example, port COM1 with the default settings gives "COM1:9600-8-N-1".
						m_jpanel.add( new JPanel_Device_Firmware( JPanel_Comport.this, "RS232", (String)
								jcomboComport.getSelectedItem() + ':' + jcomboBaudrate.getSelectedItem().toString() + '-'
								+ jcomboDatabits.getSelectedItem().toString() + '-' + par_ch[jcomboParity.getSelectedIndex()]
								+ '-' + jcomboStopbits.getSelectedItem().toString() ) );
						JPanel_Comport.this.setVisible( false );
					}
				}
			} );
			jbutton_Cancel.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent arg0 )
				{
					m_dialog.setVisible( false );
				}
			} );
		}
	}

	/*
	 * page for tcpip hostname and port selection
	 */
	private class JPanel_Hostname extends JPanel
	{
		JPanel_Hostname( final JPanel i_previous )
		{
			// The one-argument form is plain TCP/IP, not serial over TCP/IP.
			this(i_previous, false);
		}
		JPanel_Hostname( final JPanel i_previous, final boolean serilan )
		{
			setLayout( null );
			setBackground( java.awt.Color.white );
			int x = 20, y = 30;
			JLabel jlabelHostname = new JLabel( Localizer.localize( "@STR_Hostname_IPAddress" ) );
			jlabelHostname.setFont( FONT );
			jlabelHostname.setLocation( x, y - 15 );
			jlabelHostname.setSize( jlabelHostname.getPreferredSize() );
			add( jlabelHostname );
			final JTextField jtextHostname = new JTextField();
			jtextHostname.setBackground( java.awt.Color.white );
			jtextHostname.setFont( FONT );
			jtextHostname.setSize( 120, 20 );
			jtextHostname.setLocation( 20, y );
			add( jtextHostname );

			x = 20;
			y += 40;
			JLabel jlabel = new JLabel( Localizer.localize( "@STR_Port" ) );
			jlabel.setFont(FONT );
			jlabel.setSize( 150, 15 );
			jlabel.setLocation( x, y - 15 );
			add( jlabel );
			// The port field starts with 12000 as its default value.
			final JTextField jtextPort = new JTextField("12000");
			jtextPort.setFont( FONT );
			jtextPort.setBackground( java.awt.Color.white );
			jtextPort.setSize( 80, 20 );
			jtextPort.setLocation( x, y );
			add( jtextPort );

			JHMCButton jbutton_Cancel = new JHMCButton( Localizer.localize( "@STR_Cancel" ) );
			jbutton_Cancel.setSize_min60( jbutton_Cancel.getPreferredSize().width );
			jbutton_Cancel.setLocation( 270 - jbutton_Cancel.getWidth(), 140 );
			add( jbutton_Cancel );

			JHMCButton jbutton_Forward = new JHMCButton( Localizer.localize( "@STR_Button_Forward" ) );
			jbutton_Forward.setSize_min60( jbutton_Forward.getPreferredSize().width );
			jbutton_Forward.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth(), 140 );
			add( jbutton_Forward );

			JHMCButton jbutton_Back = new JHMCButton( Localizer.localize( "@STR_Button_Back" ) );
			jbutton_Back.setSize_min60( jbutton_Back.getPreferredSize().width );
			jbutton_Back.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth() - 5
					- jbutton_Back.getWidth(), 140 );
			add( jbutton_Back );

			jbutton_Back.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					m_jpanel.remove( JPanel_Hostname.this );
					i_previous.setVisible( true );
				}
			} );
			jbutton_Forward.addActionListener( new java.awt.event.ActionListener()
			{
				// Compiled once for each host page and reused on every Forward click.
				private Pattern pattern = Pattern.compile( "[\\w-]+(\\.[\\w-]+)*:\\d+" );

				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					String port = jtextPort.getText();
					String conn = jtextHostname.getText() + ':' + jtextPort.getText();
					// Lowercases before matching; host labels accept letters, digits, underscore and
					// hyphen, in dot-separated host labels only.
					conn = conn.toLowerCase();
					// Because of the && order, parseLong runs only after the pattern has matched.
					// The pattern allows exactly one colon, the one added here, so the port text
					// is all digits. For example, "ntp-1.local:123" passes, while port 70000 fails
					// the range check.
					if ( pattern.matcher( conn ).matches() && Long.parseLong( port ) <= 65535 )
					{
						m_jpanel.add( new JPanel_Device_Firmware( JPanel_Hostname.this, serilan ? "RS232" : "TCPIP",
								(serilan ? "netcat://" : "") + conn ) );
						JPanel_Hostname.this.setVisible( false );
					}
					else ErrorDialog.show( new HMCException_IllegalValue( conn ).getError() );
				}
			} );
			jbutton_Cancel.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent arg0 )
				{
					m_dialog.setVisible( false );
				}
			} );
		}
	}

	/**
	 * A full match requires two digits, a dot and two digits, e.g. "01.23". The driver page
	 * depends on this exact five-character shape when it slices the string.
	 */
	private static Pattern patternFirmware = Pattern.compile( "\\d\\d\\.\\d\\d" );

	/**
	 * One or more ASCII letters or digits, with no spaces or punctuation. An empty field fails.
	 */
	private static Pattern patternDevice = Pattern.compile( "[a-zA-Z0-9]+" );

	/*
	 * page for firmware and devicetype selection (and for device probing)
	 */
	private class JPanel_Device_Firmware extends JPanel
	{
		JPanel_Device_Firmware( final JPanel i_previous, final String i_channelID, final String i_connID )
		{
			setLayout( null );
			setBackground( java.awt.Color.white );
			// top title
			JLabel jlabelTop = new JLabel( Localizer.localize( "@STR_Select_Firmware" ) );
			jlabelTop.setFont( FONT_BIG );
			jlabelTop.setSize( jlabelTop.getPreferredSize() );
			jlabelTop.setForeground( JHMCTabbedPane.COLOR_767676 );
			jlabelTop.setLocation( 20, 20 );
			add( jlabelTop );
			if ( i_channelID.equals( "RS232" ) && i_connID.startsWith( "netcat://" ) )
			{
				JLabel jlabelHostname = new JLabel( Localizer.localize( "@STR_Hostname" ) + ':' + i_connID.substring( 9 ) );
				jlabelHostname.setFont( FONT );
				jlabelHostname.setLocation( 20, 40 );
				jlabelHostname.setSize( jlabelHostname.getPreferredSize() );
				add( jlabelHostname );
			}
			else if ( i_channelID.equals( "RS232" ) )
			{
				JLabel jlabelComport = new JLabel( Localizer.localize( "@STR_PC_Com_Port" ) + ':' + i_connID );
				jlabelComport.setFont( FONT );
				jlabelComport.setLocation( 20, 40 );
				jlabelComport.setSize( jlabelComport.getPreferredSize() );
				add( jlabelComport );
			}
			else if ( i_channelID.equals( "TCPIP" ) )
			{
				JLabel jlabelHostname = new JLabel( Localizer.localize( "@STR_Hostname" ) + ':' + i_connID );
				jlabelHostname.setFont( FONT );
				jlabelHostname.setLocation( 20, 40 );
				jlabelHostname.setSize( jlabelHostname.getPreferredSize() );
				add( jlabelHostname );
			}


			// second title line
			JLabel jlabelDevice = new JLabel( Localizer.localize( "@STR_Device" ) );
			jlabelDevice.setFont( FONT );
			jlabelDevice.setLocation( 20, 60 );
			jlabelDevice.setSize( jlabelDevice.getPreferredSize() );
			add( jlabelDevice );
			JLabel jlabelFirmware = new JLabel( Localizer.localize( "@STR_Firmware" ) );
			jlabelFirmware.setFont( FONT );
			jlabelFirmware.setLocation( 120, 60 );
			jlabelFirmware.setSize( jlabelFirmware.getPreferredSize() );
			add( jlabelFirmware );

			// input fields
			final boolean[] valid = new boolean[2];
			final JTextField jtextDevice = new JTextField();
			jtextDevice.setFont( FONT );
			jtextDevice.setBackground( ControlManager.INVALID_COLOR );
			jtextDevice.setLocation( 20, 75 );
			jtextDevice.setSize( 80, 20 );
			add( jtextDevice );
			jtextDevice.getDocument().addDocumentListener( new javax.swing.event.DocumentListener()
			{
				public void insertUpdate( javax.swing.event.DocumentEvent evt )
				{
					valueChanged();
				}

				public void removeUpdate( javax.swing.event.DocumentEvent evt )
				{
					valueChanged();
				}

				public void changedUpdate( javax.swing.event.DocumentEvent evt )
				{
					valueChanged();
				}


				// Runs on every document change, including setText calls from the probe, so probed
				// values are validated and recoloured the same way as typed ones.
				private void valueChanged()
				{
					final String text = jtextDevice.getText();
					valid[0] = patternDevice.matcher( text ).matches();
					jtextDevice.setBackground( valid[0] ? COLOR_F4F4F4 : ControlManager.INVALID_COLOR );
				}
			} );
			final JTextField jtextFirmware = new JTextField();
			jtextFirmware.setFont( FONT );
			jtextFirmware.setBackground( ControlManager.INVALID_COLOR );
			jtextFirmware.setLocation( 120, 75 );
			jtextFirmware.setSize( 60, 20 );
			add( jtextFirmware );
			jtextFirmware.getDocument().addDocumentListener( new javax.swing.event.DocumentListener()
			{
				public void insertUpdate( javax.swing.event.DocumentEvent evt )
				{
					valueChanged();
				}

				public void removeUpdate( javax.swing.event.DocumentEvent evt )
				{
					valueChanged();
				}

				public void changedUpdate( javax.swing.event.DocumentEvent evt )
				{
					valueChanged();
				}


				private void valueChanged()
				{
					final String text = jtextFirmware.getText();
					valid[1] = patternFirmware.matcher( text ).matches();
					jtextFirmware.setBackground( valid[1] ? COLOR_F4F4F4 : ControlManager.INVALID_COLOR );
				}
			} );
			JHMCButton jbuttonProbe = new JHMCButton( Localizer.localize( "@STR_Probe" ) );
			jbuttonProbe.setSize( jbuttonProbe.getPreferredSize().width, 20 );
			jbuttonProbe.setLocation( 200, 75 );
			add( jbuttonProbe );

			// handle probe
			jbuttonProbe.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					try
					{
						StringConnection.HopfDevice hopfdev = null;
						if ( i_channelID.equals( "RS232" ) )
						{
							hopfdev = SerialStringConnection.probeHopfDevice( i_connID );
						}
						else if ( i_channelID.equals( "TCPIP" ) )
						{
							hopfdev = TCPIPStringConnection.probeHopfDevice( i_connID );
						}
						else throw new RuntimeException( "unknown channel id: " + i_channelID );
						// Inserts a dot after the first two characters, so a device version of
						// "0123" becomes "01.23". The firmware field keeps its old text if the
						// version is shorter than four characters.
						if ( hopfdev.deviceVersion.length() >= 4 ) jtextFirmware.setText( hopfdev.deviceVersion.substring( 0,
								2 ) + '.' + hopfdev.deviceVersion.substring( 2 ) );
						System.out.println("NewDevice Probe, receiving hopfdev.deviceID: " + hopfdev.deviceID);
						// A device ID shorter than eight characters leaves the device field as it
						// was.
						if ( hopfdev.deviceID.length() >= 8 ) jtextDevice.setText( hopfdev.deviceID );
					}
					catch (HMCException exc)
					{
						exc.printStackTrace();
						// Probe failures only show an error; both fields keep their current text
						// and validity.
						ErrorDialog.show( exc.getError() );
					}
				}
			} );

			JHMCButton jbutton_Cancel = new JHMCButton( Localizer.localize( "@STR_Cancel" ) );
			jbutton_Cancel.setSize_min60( jbutton_Cancel.getPreferredSize().width );
			jbutton_Cancel.setLocation( 270 - jbutton_Cancel.getWidth(), 140 );
			add( jbutton_Cancel );

			JHMCButton jbutton_Forward = new JHMCButton( Localizer.localize( "@STR_Button_Forward" ) );
			jbutton_Forward.setSize_min60( jbutton_Forward.getPreferredSize().width );
			jbutton_Forward.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth(), 140 );
			add( jbutton_Forward );

			JHMCButton jbutton_Back = new JHMCButton( Localizer.localize( "@STR_Button_Back" ) );
			jbutton_Back.setSize_min60( jbutton_Back.getPreferredSize().width );
			jbutton_Back.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Forward.getWidth() - 5
					- jbutton_Back.getWidth(), 140 );
			add( jbutton_Back );

			jbutton_Forward.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					boolean v = true;
					// Forward proceeds only if every entry in valid is true.
					for (int i = 0; i < valid.length; ++i)
						v &= valid[i];
					if ( v ) // constraints ok
					{
						String devtype = jtextDevice.getText();
						// The four-digit check is a full match, so "12345" or "1230a" are passed
						// on without a prefix.
						if ( pattern_4digits.matcher( devtype ).matches() ) devtype = "hopf" + devtype; // e.g., "1230" --> "hopf1230"
						// The device type and firmware go on as typed or probed; the driver page
						// turns the firmware into its four-character key.
						m_jpanel.add( new JPanel_Device_Driver( JPanel_Device_Firmware.this, i_channelID, devtype,
								jtextFirmware.getText(), i_connID ) );
						JPanel_Device_Firmware.this.setVisible( false );
					}
					else
					{
						ErrorDialog.show( new HMCException_IllegalValue( "" ).getError() );
					}
				}
			} );
			jbutton_Back.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					m_jpanel.remove( JPanel_Device_Firmware.this );
					i_previous.setVisible( true );
				}
			} );
			jbutton_Cancel.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent arg0 )
				{
					m_dialog.setVisible( false );
				}
			} );
		}
	}

	/*
	 * page for driver version selection
	 */
	private class JPanel_Device_Driver extends JPanel
	{
		JPanel_Device_Driver( final JPanel i_previous, final String channelID, final String deviceTypeTemplate,
				final String firmware, final String i_connID )
		{
			setLayout( null );
			setBackground( java.awt.Color.white );

			JLabel jlabelTop = new JLabel( Localizer.localize( "@STR_Select_Driver" ) );
			jlabelTop.setFont( FONT_BIG );
			jlabelTop.setSize( jlabelTop.getPreferredSize() );
			jlabelTop.setForeground( JHMCTabbedPane.COLOR_767676 );
			jlabelTop.setLocation( 20, 20 );
			add( jlabelTop );
			// The model is filled in discovery order. The sorted copy shown to the user replaces
			// it further down.
			final DefaultListModel modelDrivers = new DefaultListModel();
			final JList jlistDrivers = new JList( modelDrivers );
			jlistDrivers.setFont( FONT );
			final JScrollPane jspane = new JScrollPane( jlistDrivers );
			jspane.setLocation( 10, 40 );
			jspane.setSize( 180, 80 );
			add( jspane );
			DriverList dl = DriverList.create();
			// Intended to become the list position of the first driver found by the most specific
			// lookup that has one; it stays -1 if none is found.
			int index = -1;
			int count = 0;
			java.util.Set deviceTypes = new java.util.HashSet();
			// An empty device type comes only from the PCI path. In that case every device type
			// known to the driver list that supports this channel becomes a candidate.
			if ( deviceTypeTemplate.length() <= 0 ) // if devicetype was not known, search for suitable driver for all known
			// devicetypes
			{
				for (java.util.Iterator iter_devtype_candidates = dl.getDeviceTypes().iterator(); iter_devtype_candidates
				.hasNext();)
				{
					String deviceType = (String)iter_devtype_candidates.next();
					if ( dl.getChannelsForDeviceType( deviceType ).contains( channelID ) ) deviceTypes.add( deviceType );
				}
			}
			else deviceTypes.add( deviceTypeTemplate );

			// construct an array of suitable drivers (currently the drivers are put into one list and are not organized into
			// a tree)

			for (java.util.Iterator iter_devtypes = deviceTypes.iterator(); iter_devtypes.hasNext();)
			{
				String deviceType = (String)iter_devtypes.next();
				// Turns the firmware "01.23" into the key "0123" by dropping the dot. This needs
				// at least five characters, which both the firmware pattern and the PCI default
				// provide.
				java.util.Collection coll = dl.getAvailableVersions( deviceType,
						firmware.substring( 0, 2 ) + firmware.substring( 3, 5 ), channelID );
				if ( coll != null )
				{
					count += coll.size();
					// Set only once, at the first lookup that returns a collection. For example,
					// three exact-match versions give count 3 and index 2.
					if ( index < 0 ) index = count - 1;
					for (java.util.Iterator iter = coll.iterator(); iter.hasNext();)
						modelDrivers.addElement( ' ' + deviceType + '_' + firmware.substring( 0, 2 ) + firmware.substring( 3, 5 )
								+ '_' + channelID + '_' + iter.next() );
				}
				// The second lookup keeps only the first two firmware digits, e.g. "01xx", so it
				// finds drivers that cover the whole firmware family.
				coll = dl.getAvailableVersions( deviceType, firmware.substring( 0, 2 ) + "xx", channelID );
				if ( coll != null )
				{
					count += coll.size();
					if ( index < 0 ) index = count - 1;
					for (java.util.Iterator iter = coll.iterator(); iter.hasNext();)
						modelDrivers.addElement( ' ' + deviceType + '_' + firmware.substring( 0, 2 ) + "xx" + '_' + channelID
								+ '_' + iter.next() );
				}
				// The third lookup, "xxxx", finds drivers that work with any firmware of this
				// device type.
				coll = dl.getAvailableVersions( deviceType, "xxxx", channelID );
				if ( coll != null )
				{
					count += coll.size();
					if ( index < 0 ) index = count - 1;
					for (java.util.Iterator iter = coll.iterator(); iter.hasNext();)
						modelDrivers.addElement( ' ' + deviceType + '_' + "xxxx" + '_' + channelID + '_' + iter.next() );
				}
				// Special firmwares are looked up by the exact four-character key. Their versions
				// are listed under the special firmware name instead of that key, and they do not
				// affect index.
				coll = dl.getSpecialFirmwares( deviceType, firmware.substring( 0, 2 ) + firmware.substring( 3, 5 ), channelID );
				if ( coll != null )
				{
					for (java.util.Iterator iter = coll.iterator(); iter.hasNext();)
					{
						String sfw = (String)iter.next();
						java.util.Collection coll2 = dl.getSpecialFirmwareVersions( deviceType, sfw, channelID );
						if ( coll2 != null )
						{
							for (java.util.Iterator iter2 = coll2.iterator(); iter2.hasNext();)
								modelDrivers.addElement( ' ' + deviceType + '_' + sfw + '_' + channelID + '_' + iter2.next() );
						}
						else System.out.println( "no driver versions for special firmware " + deviceType + " " + firmware );
					}
				}
				else System.out.println( "no special firmware versions for " + deviceType + " " + firmware );
			}

			// show the collected drivers sorted
			DefaultListModel model = (DefaultListModel)jlistDrivers.getModel();
			// Copies the collected entries into a string array so they can be shown in sorted
			// order.
			String[] strings = new String[model.getSize()];
			for (int i = 0; i < strings.length; ++i)
				strings[i] = model.getElementAt( i ).toString();
			Arrays.sort( strings );
			// setListData installs a new model holding the sorted strings. The selection set next
			// refers to positions in this sorted list.
			jlistDrivers.setListData( strings );
			jlistDrivers.setSelectedIndex( index );

			final JCheckBox jcheckConnect = new JCheckBox( Localizer.localize( "@STR_Connect" ) );
			jcheckConnect.setBackground( java.awt.Color.white );
			jcheckConnect.setFont( FONT );
			jcheckConnect.setLocation( 192, 40 );
			jcheckConnect.setSize( jcheckConnect.getPreferredSize().width, 20 );
			add( jcheckConnect );
			// Selected by default, so Finish creates a connected device unless the user clears it.
			jcheckConnect.setSelected( true );
			final JCheckBox jcheckRaw = new JCheckBox( Localizer.localize( "@STR_RawMode" ) );
			jcheckRaw.setBackground( java.awt.Color.white );
			jcheckRaw.setFont( FONT );
			jcheckRaw.setLocation( 192, 60 );
			jcheckRaw.setSize( jcheckRaw.getPreferredSize().width, 20 );
			add( jcheckRaw );
			// Raw mode can only be chosen in development mode. Otherwise it stays false and the
			// descriptor gets true for its last flag.
			jcheckRaw.setVisible( HMCMain.DEVELOPMENT_MODE );
			jcheckRaw.setSelected( false );
			JHMCButton jbutton_Cancel = new JHMCButton( Localizer.localize( "@STR_Cancel" ) );
			jbutton_Cancel.setSize_min60( jbutton_Cancel.getPreferredSize().width );
			jbutton_Cancel.setLocation( 270 - jbutton_Cancel.getWidth(), 140 );
			add( jbutton_Cancel );

			JHMCButton jbutton_Finish = new JHMCButton( Localizer.localize( "@STR_Button_Finish" ) );
			jbutton_Finish.setSize_min60( jbutton_Finish.getPreferredSize().width );
			jbutton_Finish.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Finish.getWidth(), 140 );
			add( jbutton_Finish );

			JHMCButton jbutton_Back = new JHMCButton( Localizer.localize( "@STR_Button_Back" ) );
			jbutton_Back.setSize_min60( jbutton_Back.getPreferredSize().width );
			jbutton_Back.setLocation( 270 - jbutton_Cancel.getWidth() - 5 - jbutton_Finish.getWidth() - 5
					- jbutton_Back.getWidth(), 140 );
			add( jbutton_Back );

			jbutton_Finish.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					boolean v = true;
					String driver_id = (String)jlistDrivers.getSelectedValue();
					// Removes the leading space added when the entries were built, giving a driver
					// id such as "hopf1230_0123_TCPIP_" plus the version.
					if ( driver_id != null ) driver_id = driver_id.trim();
					if ( driver_id != null ) // a driver is selected
					{
						try
						{
							if ( jcheckConnect.isSelected() )
								createDevice( jcheckRaw.isSelected(), driver_id, i_connID );
							else
								createDisconnectedDevice( jcheckRaw.isSelected(), driver_id, i_connID );
							// Reached only if device creation did not throw, so after a failure
							// the dialog stays open and the user can pick another driver.
							m_dialog.setVisible( false );
						}
						catch (HMCException exc)
						{
							exc.printStackTrace();
							ErrorDialog.show( exc.getError() );
						}
						catch (Throwable throwable)
						{
							throwable.printStackTrace();
							ErrorDialog.showUnexpectedError();
						}
					}
					else
					{
						ErrorDialog.show( Localizer.localize( "@STR_NoSelection" ), Localizer
								.localize( "@STR_NoSelectionMade" ), null, MainFrame.getInstance() );
					}
				}
			} );
			jbutton_Back.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent evt )
				{
					// Removing the driver page means a later Forward rebuilds the driver list from
					// the driver list's current contents.
					m_jpanel.remove( JPanel_Device_Driver.this );
					i_previous.setVisible( true );
				}
			} );
			jbutton_Cancel.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent arg0 )
				{
					m_dialog.setVisible( false );
				}
			} );
		}
	}

	/**
	 * Loaded once when the class is initialised and shared by every wizard instance.
	 */
	private static java.awt.Image IMG_BG = ImageLoader.loadImageFromResource( "pics/bg/new_device_wizard_bg.png" );

	/*
	 * draw background image
	 */
	private class BGPanel extends JPanel
	{
		/**
		 * Fills white first so the area not covered by the image is white, then draws the image at
		 * its natural size from the top-left corner.
		 */
		public void paintComponent( java.awt.Graphics g )
		{
			int w = this.getWidth();
			int h = this.getHeight();
			g.setColor( java.awt.Color.white );
			g.fillRect( 0, 0, w, h );
			g.drawImage( IMG_BG, 0, 0, null );


		}
	}

	/**
	 * shows the modal wizard dialog
	 * 
	 * @return true if the dialog was left via the back button
	 * @throws HMCException
	 */
	public static boolean showDialog() throws HMCException
	{
		// Returns true only when the first page's Back button was used, and false for Cancel,
		// Finish, or closing the window. The constructor builds the dialog and the first page.
		// setVisible(true) blocks because the dialog is modal, and dispose runs only after a
		// handler has hidden it, so the flag is read once its final value is set.
		NewDeviceWizard ndw = new NewDeviceWizard();
		ndw.m_dialog.setVisible( true ); // (modal)
		boolean result = ndw.m_exitViaBack;
		ndw.m_dialog.dispose();
		return result;
	}

	/*
	 * creates a connected device
	 */
	private void createDevice( boolean rawMode, String driver_id, String connection_id ) throws HMCException
	{
		// Saves the current cursors of the main frame and the dialog so the finally block can
		// restore them after the wait cursor.
		java.awt.Cursor cursorMF = MainFrame.getInstance().getCursor();
		MainFrame.getInstance().setCursor( java.awt.Cursor.getPredefinedCursor( java.awt.Cursor.WAIT_CURSOR ) );
		java.awt.Cursor cursor = m_dialog.getCursor();
		m_dialog.setCursor( java.awt.Cursor.getPredefinedCursor( java.awt.Cursor.WAIT_CURSOR ) );
		boolean success = false;
		try
		{
			MainFrame.getInstance().status_bar.setText( Localizer.localize( "@STR_sb_connecting" ) );
			DeviceDescriptor devdesc = new DeviceDescriptor( 5.0, "", driver_id, connection_id, !rawMode );
			if ( Errors.DEBUG_LEVEL < 90 ) System.out.println( "Creating connected device: " + devdesc );
			try
			{
				// load() builds the device from the descriptor before it is added. Exceptions
				// other than a missing driver file propagate to the Finish handler.
				MainFrame.getInstance().addDevice( devdesc.load() );
			}
			catch (HMCException_FileNotFound exc)
			{
				// A missing driver file is reported here and not rethrown, so execution still
				// reaches success and the caller hides the dialog.
				ErrorDialog.show( Localizer.localize( "@STR_NoDriverAvailable" ), Localizer
						.localize( "@STR_NoDriverAvailable_Text" )
						+ '\n'
						+ Localizer.localize( "@STR_Device" )
						+ ": "
						+ devdesc.deviceType
						+ '\n'
						+ Localizer.localize( "@STR_Firmware" ) + ": " + devdesc.getDeviceVersion_dot(), null, MainFrame
						.getInstance() );
			}
			success = true;
		}
		finally
		{
			// Runs whether or not an exception was thrown, so the wait cursors never stay in
			// place. The status bar is cleared on success and shows the error text otherwise.
			m_dialog.setCursor( cursor );
			MainFrame.getInstance().setCursor( cursorMF );
			if ( success ) MainFrame.getInstance().status_bar.setText( "" );
			else MainFrame.getInstance().status_bar.setText( Localizer.localize( "@STR_sb_error" ) );
		}
	}

	/*
	 * creates a disconnected device
	 */
	private void createDisconnectedDevice( boolean rawMode, String driver_id, String connection_id ) throws HMCException
	{
		// Built like a connected device, but handed to the main frame without load() and without
		// changing the cursor or the status bar.
		DeviceDescriptor devdesc = new DeviceDescriptor( 5.0, "", driver_id, connection_id, !rawMode );
		if ( Errors.DEBUG_LEVEL < 90 ) System.out.println( "Creating disconnected device: " + devdesc );
		MainFrame.getInstance().addDisconnectedDevice( devdesc );
	}

	/**
	 * Used by the firmware page to detect a bare four-digit device type, which then gets the
	 * "hopf" prefix.
	 */
	private static Pattern pattern_4digits = Pattern.compile( "\\d\\d\\d\\d" );
}
