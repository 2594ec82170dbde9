/*
 * Lets the user load a command file, set up a serial port and replay the file's commands to a
 * device one at a time, logging each request and answer. openFileDialog reads the first line as an
 * XML header that sets info, version, cycle and timeout. It turns every later line into a command
 * string in m_data, and enables Start only after a successful read. Start builds a
 * SerialStringConnection from the combo boxes and starts the Swing timer. Each tick calls sendData
 * for the command at m_currentIndex, and after the last command the run stops, the connection is
 * disposed and Start is enabled again. Every log line goes into m_model, which scrolls to its end
 * unless scroll lock is checked and can be cleared or saved to a text file.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.control_managers.ControlManager;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_FileIO;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.errors.HMCException_PortInUse;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.MyChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReinitializeDialog extends JDialog 
	{
		/**
		 * A new connection is created on each Start press and used by sendData. It is disposed
		 * when a run finishes and again in dispose().
		 */
		protected StringConnection m_stringConnection;

		/**
		 * Set when any command of the current run fails or times out, and reset on Start. It picks
		 * the wording of the final "finished" log line.
		 */
		private boolean m_sendingErrors;
		
		private static final Font FONT = Fonts.FONT;

		/**
		 * LIST_WIDTH fixes the main panel width and the right edge against which the Save button
		 * is placed; LIST_HEIGHT only feeds the panel's preferred height.
		 */
		static final int LIST_WIDTH = 538;
		static final int LIST_HEIGHT = 410;
		static final Color COLOR_BG_GREEN = new Color ( 0xCCFFCC );
		static final Color COLOR_BG_YELLOW = new Color ( 0xFFFFCC );
		static final Color COLOR_BG_RED = new Color ( 0xFFCCCC );

		/**
		 * Case-insensitive match on the extension, so "Setup.RDF" and "setup.rdf" are both offered
		 * in the open dialog.
		 */
		private static FilenameFilter filenameFilterRDF = new FilenameFilter()
			{
				public boolean accept(File dir, String name) 
					{
						return name.toLowerCase().endsWith(".rdf");
					}
			};

		/**
		 * Fires sendData every cycle ms while a run is active; it is set to null once Close or
		 * dispose has run.
		 */
		Timer m_timer;
		
		/**
		 * Index into m_data of the next command to send; Start resets it to 0 and so does the end
		 * of a run.
		 */
		int m_currentIndex;

		/**
		 * Only whole seconds are formatted here; sendData appends the millisecond part separately.
		 */
		DateFormat formatter = new SimpleDateFormat("hh:mm:ss");

		/**
		 * Defaults that the file header overwrites. cycle is the delay in ms between two commands
		 * and timeout is the wait in ms for each answer; both keep their previous values when the
		 * header has no matching tag.
		 */
		String info = "";
		int version = 1;
		int cycle = 2000;
		int timeout = 1200;
		
		/**
		 * Command strings from the file in file order, with the <stx>/<cr>/<lf>/<etx> markers
		 * already replaced by control characters.
		 */
		List<String> m_data;
		
		JButton m_jbuttonCancel;
		JButton m_jbuttonStart;
		JTextField m_jtextDevice;
		JCheckBox m_jcheckScrollLock;
		JList m_jlist;
		/**
		 * The selected items of these five combos are joined into the connection string when Start
		 * is pressed.
		 */
		JComboBox jcomboComport, jcomboBaudrate, jcomboDatabits, jcomboParity, jcomboStopbits;

		DefaultListModel m_model;
		JScrollPane m_jspane;

		public ReinitializeDialog ()
			{
				super();

				init();
			}

		/**
		 * Stops the timer first so that no further sendData tick runs, then releases the serial
		 * connection; showDialog calls this in its finally block once the modal dialog closes.
		 */
		public void dispose() 
			{
				if ( m_timer != null )
					{
						m_timer.stop();
						m_timer = null;
					}
				
				if ( m_stringConnection != null )
					{
						m_stringConnection.dispose();
					}
				super.dispose();
			}

		/**
		 * Builds the timer and the whole UI on absolute (null) layouts, with x and y acting as a
		 * cursor that moves down the panel. The timer is created here but not started until Start
		 * is pressed.
		 */
		void init()
			{
				int x = 0;
				int y = 0;

				// The timer's initial delay and its tick spacing both start at the default cycle
				// of 2000 ms.
				m_timer = new Timer( cycle, null );

				m_timer.addActionListener ( new java.awt.event.ActionListener() 
					{
				    	public void actionPerformed ( java.awt.event.ActionEvent evt ) 
				    		{
				    			sendData();
				    		}
					});

				m_data = new ArrayList<String>();
				m_currentIndex = 0;

				setResizable(true);
				getContentPane().setLayout(new BorderLayout());
				setIconImage(MainFrame.IMAGE_HMCICON);
				setTitle(Localizer.localize("@STR_Reinitialize_Device"));

				final JPanel jpanelMain = new JPanel();
				{
					jpanelMain.setBackground(Color.white);
					jpanelMain.setLayout(null);
					// Preferred size is 538 x 610 pixels: the list height plus room for the port
					// and file sections above it.
					jpanelMain.setPreferredSize(new Dimension(LIST_WIDTH, LIST_HEIGHT + 80 + 120));

					x = 10;
					y = 25;

					final JLabel jlabelChannel = new JLabel();
					jlabelChannel.setText(Localizer.localize("@STR_Channel"));
					jlabelChannel.setFont(Fonts.FONT_BIG);
					jlabelChannel.setLocation(x, y - 15);
					jlabelChannel.setSize(jlabelChannel.getPreferredSize());
					
					jpanelMain.add ( jlabelChannel );
					
					x = 20;
					y += 20;
					
					final JLabel jlabelComport = new JLabel();
					jlabelComport.setText(Localizer.localize("@STR_PC_Com_Port"));
					jlabelComport.setFont(FONT);
					jlabelComport.setLocation(x, y - 15);
					jlabelComport.setSize(jlabelComport.getPreferredSize());
					
					jpanelMain.add ( jlabelComport );

					// Starting with an empty array lets the combo be built even when port
					// enumeration throws. Catching Throwable also covers errors such as a missing
					// serial library class.
					String [] comports = new String[0];
					try
						{
							comports = SerialStringConnection.getComports();
						}
					catch ( Throwable th )
						{
							th.printStackTrace();
							ErrorDialog.show( new HMCException_ConnectionFailure ( "Unable to fetch list of serial ports - missing commapi?" + '\n' + '\n' + th.toString() ).getError() );
						}
					
					jcomboComport = new JComboBox ( comports );
					// With no ports found, nothing is selected, so the port's selected item stays
					// null and Start reports an illegal value.
					if ( comports.length > 0 )
						jcomboComport.setSelectedIndex( 0 );
					jcomboComport.setBackground(Color.white);
					jcomboComport.setFont ( FONT );
					jcomboComport.setSize(120, 20);
					jcomboComport.setLocation(20, y);
					jpanelMain.add(jcomboComport);
					
					x = 20;
					y += 40;
					
					JLabel jlabel = new JLabel();
					jlabel.setText(Localizer.localize("@STR_Baudrate"));
					jlabel.setFont ( FONT );
					jlabel.setSize(150, 15);
					jlabel.setLocation(x, y - 15);
					jpanelMain.add ( jlabel );
					
					// Default 9600 baud; the int is autoboxed to an Integer that equals the list
					// entry, so setSelectedItem finds it.
					jcomboBaudrate = new JComboBox ( new Integer[]{ 150, 300, 600, 1200, 2400, 4800, 9600, 19200 } );
					jcomboBaudrate.setFont ( FONT );
					jcomboBaudrate.setSelectedItem ( 9600 );
					jcomboBaudrate.setBackground(Color.white);
					jcomboBaudrate.setSize(80, 20);
					jcomboBaudrate.setLocation(x, y);
					jpanelMain.add ( jcomboBaudrate );
					
					x += 90;
					
					jlabel = new JLabel();
					jlabel.setText(Localizer.localize("@STR_Databits"));
					jlabel.setFont ( FONT );
					jlabel.setSize(150, 15);
					jlabel.setLocation(x, y - 15);
					jpanelMain.add ( jlabel );
					
					jcomboDatabits = new JComboBox ( new Integer[]{ 7, 8 }  ); 
					jcomboDatabits.setFont ( FONT );
					jcomboDatabits.setSelectedItem ( 8 );
					jcomboDatabits.setBackground(Color.white);
					jcomboDatabits.setSize(80, 20);
					jcomboDatabits.setLocation(x, y);
					jpanelMain.add ( jcomboDatabits );
					
					y += 40;
					x = 20;
					jlabel = new JLabel();
					jlabel.setText(Localizer.localize("@STR_Parity"));
					jlabel.setFont ( FONT );
					jlabel.setSize(150, 15);
					jlabel.setLocation(x, y - 15);
					jpanelMain.add ( jlabel );
			
					// The order here must match par_ch in the Start handler: index 0 (none) maps
					// to 'N', 1 (even) to 'E' and 2 (odd) to 'O'.
					jcomboParity = new JComboBox ( new String[]{ Localizer.localize("@STR_NoParity"), Localizer.localize("@STR_EvenParity"), Localizer.localize("@STR_OddParity") } );
					jcomboParity.setFont ( FONT );
					jcomboParity.setSelectedItem ( Localizer.localize("@STR_NoParity") );
					jcomboParity.setBackground(Color.white);
					jcomboParity.setSize(80, 20);
					jcomboParity.setLocation(x, y);
					jpanelMain.add ( jcomboParity );
					
					x += 90;
					jlabel = new JLabel();
					jlabel.setText(Localizer.localize("@STR_Stopbits"));
					jlabel.setFont ( FONT );
					jlabel.setSize(150, 15);
					jlabel.setLocation(x, y - 15);
					jpanelMain.add ( jlabel );
					
					jcomboStopbits = new JComboBox ( new Integer[]{ 1, 2 }  );
					jcomboStopbits.setFont ( FONT );
					jcomboStopbits.setSelectedItem ( 1 );
					jcomboStopbits.setBackground(Color.white);
					jcomboStopbits.setSize(80, 20);
					jcomboStopbits.setLocation(x, y);
					jpanelMain.add ( jcomboStopbits );
					
					x = 10;
					y += 40;

					final JLabel jlabelFile = new JLabel();
					jlabelFile.setText(Localizer.localize("@STR_File"));
					jlabelFile.setFont(Fonts.FONT_BIG);
					jlabelFile.setLocation(x, y);
					jlabelFile.setSize(jlabelFile.getPreferredSize());

					jpanelMain.add ( jlabelFile );
					
					y += 20;

					// The path field is disabled and only for display. Its background stays the
					// invalid color until a file has been read without error.
					m_jtextDevice = new JTextField();
					m_jtextDevice.setEnabled ( false );
					m_jtextDevice.setFont ( FONT );
					m_jtextDevice.setBackground(ControlManager.INVALID_COLOR );
					m_jtextDevice.setLocation(x + 10 , y );
					m_jtextDevice.setSize( new Dimension ( 508, 20 ) );

					jpanelMain.add ( m_jtextDevice );

					final JButton m_jbuttonFile = new JHMCButton( Localizer.localize("@STR_Select_File") );
					m_jbuttonFile.setLocation(x+10, y + 25);
					m_jbuttonFile.addActionListener ( new ActionListener()
						{
							public void actionPerformed( final ActionEvent evt ) 
								{
									openFileDialog();
								}
						});
					
					jpanelMain.add ( m_jbuttonFile );

					y += 60;
					
					// The model is the log itself: every status line is appended here and saveFile
					// writes it out. The list is disabled so entries cannot be selected.
					m_model = new DefaultListModel();
					m_jlist = new JList( m_model );
					m_jlist.setEnabled ( false );

					// With the horizontal scrollbar turned off, long log lines are cut off at the
					// right edge of the view.
					m_jspane = new JScrollPane ( 
							m_jlist,
							ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
							ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );					

					m_jspane.setBounds(x, y, LIST_WIDTH - 20, 360 );

					jpanelMain.add ( m_jspane );

					y += m_jlist.getWidth() + 20;
				}

				getContentPane().add ( jpanelMain, "Center");

				final JPanel jpanelBottom = new JPanel();
				{
					jpanelBottom.setBackground(Color.white);
					jpanelBottom.setLayout(null);
					jpanelBottom.setPreferredSize(new Dimension(40, 80));

					m_jcheckScrollLock = new JCheckBox(Localizer.localize("@STR_ScrollLock"));
					m_jcheckScrollLock.setOpaque(false);
					m_jcheckScrollLock.setFont( FONT );
					m_jcheckScrollLock.setBounds(10, 5, 100, 20);
					jpanelBottom.add(m_jcheckScrollLock);

					m_jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Close"));
					m_jbuttonCancel.setLocation ( 10, 45 );
					m_jbuttonCancel.addActionListener(new ActionListener() 
						{
							public void actionPerformed(final ActionEvent evt) 
								{
									// Stops and drops the timer, then hides the dialog. Because
									// the dialog is modal, hiding it returns control to
									// showDialog, which disposes it.
									if ( m_timer != null )
										{
											m_timer.stop();
											m_timer = null;
										}
									
									setVisible(false);
								}
						});
					jpanelBottom.add(m_jbuttonCancel);

					m_jbuttonStart = new JHMCButton(Localizer.localize("@STR_Start"));
					// Start sits to the right of Close and stays disabled until openFileDialog has
					// read a file successfully.
					m_jbuttonStart.setLocation ( 10 + m_jbuttonCancel.getWidth() + 10, 45 );
					m_jbuttonStart.setEnabled( false );
					m_jbuttonStart.addActionListener(new ActionListener() 
						{
							public void actionPerformed(final ActionEvent evt) 
								{
									try 
										{
											// Every combo needs a selection; the port combo is the
											// one left empty when no ports were found, which leads
											// to the error branch.
											if ( jcomboComport.getSelectedItem() != null &&
												 jcomboBaudrate.getSelectedItem() != null &&
												 jcomboDatabits.getSelectedItem() != null &&
												 jcomboParity.getSelectedItem() != null &&
												 jcomboStopbits.getSelectedIndex() >= 0 )
												{
													// Indexed by the parity combo's selected index, so
													// the combo order decides the letter.
													char [] par_ch = new char[] { 'N', 'E', 'O' };
													
													// Gives
													// "<port>:<baud>-<databits>-<parity>-<stopbits>";
													// for example port COM1, 9600 baud, 8 data bits, no
													// parity and 1 stop bit give "COM1:9600-8-N-1".
													final String stringCon =   (String) jcomboComport.getSelectedItem()
													                         + ':' + jcomboBaudrate.getSelectedItem().toString()
													                         + '-' + jcomboDatabits.getSelectedItem().toString()
													                         + '-' + par_ch[jcomboParity.getSelectedIndex()]
													                         + '-' + jcomboStopbits.getSelectedItem().toString();
													
													// This may throw HMCException_PortInUse or
													// HMCException_ConnectionFailure, which are handled
													// below; Start then stays enabled because the
													// disabling step comes after this.
													m_stringConnection = new SerialStringConnection( stringCon );
													m_model.addElement ( "establishing connection to " + stringCon );
												}
											else
												{
													ErrorDialog.show( new HMCException_IllegalValue ( "" ).getError() );
													return;
												}
											
											// Disabled for the length of the run; sendData enables
											// it again after the last command.
											m_jbuttonStart.setEnabled( false );

											if ( m_timer != null )
												{
													// Stopping before the reset keeps a running sequence
													// from going on after its index has gone back to 0.
													// setDelay sets the spacing between ticks to the
													// file's cycle, while the first tick still follows
													// the initial delay set when the timer was built.
													m_timer.stop();
													
													m_sendingErrors = false;
													m_currentIndex = 0;
													m_model.addElement( "start sending..." );
													m_timer.setDelay ( cycle );
													m_timer.start();
												}
										} 
									catch (HMCException_PortInUse exc) 
										{
											// Port-in-use error, with the selected port name
											// appended to the localized text.
											ErrorDialog.show(
													Localizer.localize("@ERR_20001_NAME"), 
													Localizer.localize("@ERR_20001_TEXT") + " " + jcomboComport.getSelectedItem(), 
													null,
													MainFrame.getInstance());
										} 
									catch (HMCException_ConnectionFailure exc) 
										{
											ErrorDialog.show(
													Localizer.localize("@ERR_20002_NAME"), 
													Localizer.localize("@ERR_20002_TEXT"), 
													null,
													MainFrame.getInstance());
										}
								}
						});
					jpanelBottom.add(m_jbuttonStart);

					final JButton m_jbuttonSave = new JHMCButton(Localizer.localize("@STR_Save_Log"));
					// Right-aligns the Save button 10 pixels inside LIST_WIDTH; this depends on
					// JHMCButton already having its width at this point.
					m_jbuttonSave.setLocation ( LIST_WIDTH - 10 - m_jbuttonSave.getWidth(), 10 );
					m_jbuttonSave.addActionListener(new ActionListener() 
						{
							public void actionPerformed( final ActionEvent evt ) 
								{
									saveFile();
								}
						});
					jpanelBottom.add(m_jbuttonSave);

					final JButton m_jbuttonClear = new JHMCButton(Localizer.localize("@STR_Clear_Log"));
					// Places Clear one button width plus 10 pixels to the left of Save.
					m_jbuttonClear.setLocation ( m_jbuttonSave.getLocation().x - m_jbuttonSave.getWidth() - 10, 10 );
					m_jbuttonClear.addActionListener(new ActionListener() 
						{
							public void actionPerformed(final ActionEvent evt) 
								{
									// Clearing fires intervalRemoved on the model, which goes
									// through the same auto-scroll path as adding entries.
									m_model.clear();
								}
						});
					jpanelBottom.add(m_jbuttonClear);
				}

				getContentPane().add(jpanelBottom, "South");
				
				// Any change to the log scrolls to the newest entry unless the scroll lock box is
				// checked.
				m_model.addListDataListener( new ListDataListener() 
					{
						public void intervalRemoved(ListDataEvent e) { changed(); }
						public void intervalAdded(ListDataEvent e) { changed(); }
						public void contentsChanged(ListDataEvent e) { changed(); }

						void changed () 
							{
								if ( m_jcheckScrollLock.isSelected() == false )
									scroll_down();
							}
					});
				
				// When the scroll lock box ends up unchecked, the view jumps to the last entry so
				// it catches up with lines added while it was locked.
				m_jcheckScrollLock.addChangeListener ( new MyChangeListener( m_jcheckScrollLock.isSelected() ) 
					{
						public void realChange( ChangeEvent evt ) 
							{
								if ( m_jcheckScrollLock.isSelected() == false )
									scroll_down();
							}
					});
			}

		/**
		 * Deferred with invokeLater so the list has taken in the new element before scrolling.
		 * With an empty log the index is -1, and JList then has no cell bounds to scroll to.
		 */
		void scroll_down() 
			{
				SwingUtilities.invokeLater( new Runnable() 
					{
						public void run() 
							{
								final int n = m_model.getSize();
								m_jlist.ensureIndexIsVisible ( n - 1 );
							}
					});
			}

		/**
		 * Asks for confirmation first and creates nothing on cancel. setVisible on the modal
		 * dialog blocks until it is hidden, and the finally block then disposes it, which also
		 * stops the timer and releases the connection.
		 */
		public static void showDialog() 
			{
				if ( JOptionPane.showConfirmDialog ( MainFrame.getInstance(), Localizer.localize("@STR_Warning_Reinit"), Localizer.localize("@STR_Warning"), JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
					return;
					
				final ReinitializeDialog dialog = new ReinitializeDialog();
				try 
					{
						dialog.setModal(true);
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						dialog.setVisible(true);
						return;
					} 
				finally 
					{
						dialog.dispose();
					}
			}

		void openFileDialog() 
			{
				final FileDialog fileDialog = new FileDialog(MainFrame.getInstance(), Localizer.localize("@STR_Reinitialize_Device"), FileDialog.LOAD);

				fileDialog.setFilenameFilter(filenameFilterRDF);
				fileDialog.setFile("*.rdf");
				fileDialog.setVisible(true);
				
				if (fileDialog.getFile() == null) 
					return;

				final String filename = fileDialog.getDirectory() + fileDialog.getFile();
				
				m_model.addElement( "reading fileinfo from " + filename );
				m_jtextDevice.setText( filename );
					
				// The old commands are discarded before reading, so a rejected file leaves only
				// the lines read so far and Start stays disabled.
				m_data.clear();
				
				FileReader file_reader = null;
				BufferedReader in = null;
				String s = "";
				boolean fileIsValid = false;		
				
				try 
					{
						file_reader = new FileReader( filename );
						in = new BufferedReader( file_reader );
						
						int line = 0;
						
						while ( ( in.ready() ) ) 
							{
								s = in.readLine();
												
								// the first line is an XML header, all following lines are commands
								if ( line == 0 )
									{
										final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
										
										try  
											{
												// Rejects DOCTYPE declarations: such a header fails
												// with a SAXException, and a parser without this
												// feature throws ParserConfigurationException; both
												// are reported as invalid XML below.
												dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );

												final DocumentBuilder db = dbf.newDocumentBuilder();
												
												// Only this one line is parsed, so the whole header
												// must fit on the first line, for example
												// "<header><info>x</info><version>1</version><cycle>500</cycle></header>".
												// getElementsByTagName searches every descendant of
												// the root, whatever the root is called.
												final org.xml.sax.InputSource is = new org.xml.sax.InputSource();
												is.setCharacterStream( new StringReader( s ) );
												
												final Document doc = db.parse(is);

												final Element root = doc.getDocumentElement();

												NodeList nodes;
												Node infoNode;
												
												String fileInfo = null;
												nodes = root.getElementsByTagName( "info" );

												// Accepted only when there is exactly one info
												// element with exactly one child node, its text; an
												// empty info element or one holding several nodes
												// counts as missing.
												if ( nodes.getLength() == 1 ) 
													{
														infoNode = nodes.item(0);

														if ( infoNode.getChildNodes().getLength() == 1 )
															{
																infoNode = infoNode.getChildNodes().item(0);
																m_model.addElement( "additional Information: " + infoNode.getNodeValue() );
																fileInfo = infoNode.getNodeValue();
															}
													}

												if ( fileInfo == null )
													{
														ErrorDialog.show( MainFrame.getInstance(), "No \"info\" tag found! Maybe the file is corrupted?" );
														// Returning inside the try still runs the finally
														// block below, which marks the file invalid and
														// disables Start.
														return;
													}
												info = fileInfo;
												

												int fileVersion = 0;
												nodes = root.getElementsByTagName( "version" );

												if ( nodes.getLength() == 1 ) 
													{
														infoNode = nodes.item(0);

														if ( infoNode.getChildNodes().getLength() == 1 )
															{
																infoNode = infoNode.getChildNodes().item(0);
																m_model.addElement( "protocol version: " + infoNode.getNodeValue() );
																fileVersion = Integer.parseInt( infoNode.getNodeValue() );
															}
													}
													
												// Both a missing tag and "<version>0</version>"
												// leave fileVersion at 0 and reject the file.
												if ( fileVersion == 0 )
													{
														ErrorDialog.show( MainFrame.getInstance(), "No \"version\" tag found! Maybe the file is corrupted?" );
														return;
													}
												version = fileVersion;
												
												// cycle is optional. Without the tag it keeps its
												// current value: 2000 ms at first, or whatever the
												// previous file set.
												nodes = root.getElementsByTagName( "cycle" );

												if ( nodes.getLength() == 1 ) 
													{
														infoNode = nodes.item(0);
														
														if ( infoNode.getChildNodes().getLength() == 1 )
															{
																infoNode = infoNode.getChildNodes().item(0);
																cycle = Integer.parseInt( infoNode.getNodeValue() );
															}
													}
												m_model.addElement( "cycle: " + cycle + " ms" );
												
												nodes = root.getElementsByTagName( "timeout" );

												if ( nodes.getLength() == 1 ) 
													{
														infoNode = nodes.item(0);
														
														if ( infoNode.getChildNodes().getLength() == 1 )
															{
																infoNode = infoNode.getChildNodes().item(0);
																timeout = Integer.parseInt( infoNode.getNodeValue() );
															}
													}
												m_model.addElement( "timeout: " + timeout + " ms" );
											} 
										catch ( javax.xml.parsers.ParserConfigurationException exc )
											{
												exc.printStackTrace();
												ErrorDialog.show( MainFrame.getInstance(), "No \"header\" tag found or invalid XML! Maybe the file is corrupted?" );
												return;
											}
										catch ( org.xml.sax.SAXException exc ) 
											{
												exc.printStackTrace();
												ErrorDialog.show( MainFrame.getInstance(), "No \"header\" tag found or invalid XML! Maybe the file is corrupted?" );
												return;
											}
									}
								else
									{
										s = s.replace("<stx>", "\002");
										s = s.replace("<cr>", "\r");
										s = s.replace("<lf>", "\n");
										s = s.replace("<etx>", "\003");
										m_data.add( s );
									}
								
								line++;
							}

						// Reached only when every line has been read and the header was not
						// rejected.
						fileIsValid = true;
					} 
				catch ( FileNotFoundException exc ) 
					{
						exc.printStackTrace();
						ErrorDialog.show ( MainFrame.getInstance(), "File not found found: " + filename );
					} 
				catch ( IOException exc )
					{
						exc.printStackTrace();
						ErrorDialog.show ( MainFrame.getInstance(), "IO Exception: " + exc.toString() );
					}
				finally 
					{
						// The finally block runs on every exit, early header returns included, so
						// the count is the number of commands read up to that point.
						m_model.addElement( "reading " + m_data.size() + " commands" );

						// Path color and Start button both follow fileIsValid: valid color and
						// enabled only after a complete read.
						m_jtextDevice.setBackground( fileIsValid ? ControlManager.VALID_COLOR : ControlManager.INVALID_COLOR );
						m_jbuttonStart.setEnabled( fileIsValid );
						
						try 
							{
								if ( in != null ) 
									in.close();
								
								if ( file_reader != null )
									file_reader.close();
							} 
						catch ( IOException exc )
							{
								exc.printStackTrace();
							}
					}
			}

		/**
		 * Called by the timer on the Swing event thread, sending one command per tick. The request
		 * blocks that thread for up to timeout ms while it waits for the answer.
		 */
		void sendData() 
			{
				long timestamp = System.currentTimeMillis();
				Date date = new Date ( timestamp );

				// The guard skips sending once the index has reached the end of the data.
				if ( m_data.size() > m_currentIndex )
					{
						final String sendString = m_data.get( m_currentIndex );
						
						try
							{
								timestamp = System.currentTimeMillis();
								date = new Date ( timestamp );
								
								String text = formatter.format( date ) + "." + Helper.four_digits_dec ( timestamp % 1000 ) + " sending " + StringConnection.beautify( sendString );
								
								m_model.addElement( text );
								
								// The receive time in the log comes from the answer's own
								// timestamp, not from the time this call returns.
								final StringConnection.Answer answer = m_stringConnection.request( sendString, timeout );
								date = new Date ( answer.timestamp );
								
								text = formatter.format( date ) + "." + Helper.four_digits_dec ( date.getTime() % 1000 ) + " receiving " + answer.text;
								
								m_model.addElement( text );
							}
						catch ( HMCException_ConnectionFailure exc )
							{
								m_sendingErrors = true;
								exc.printStackTrace();
								m_model.addElement( "ConnectionFailure with errorcode: " + exc.errorcode );
							}
						catch ( StringConnection.TimeoutException exc )
							{
								m_sendingErrors = true;
								exc.printStackTrace();
								m_model.addElement ( "timeout after " + timeout + " ms" );
							}
						finally
							{
								// The index advances even when a command failed, so the error is
								// logged and the next tick sends the following command.
								m_currentIndex++;
							}
					}
 
				// For example, with 3 commands, ticks send indices 0, 1 and 2, and after the third
				// the index equals 3 and the run ends. A file with a header only gives 0 commands,
				// so the first tick reports "finished successfully." at once.
				if ( m_currentIndex == m_data.size() )
					{
						m_model.addElement( "finished " + ( m_sendingErrors ? "with Errors!" : "successfully." ) );
						// The connection is released after every run; the next Start creates a new
						// one.
						if ( m_stringConnection != null ) 
							m_stringConnection.dispose();
						m_timer.stop();
						m_currentIndex = 0;
						
						m_jbuttonStart.setEnabled( true );
					}
			}

		/**
		 * Writes every log entry as one line. FileWriter without the append flag replaces any
		 * existing file, and a cancelled dialog writes nothing.
		 */
		void saveFile() 
			{
				final FileDialog fileDialog = new FileDialog(MainFrame.getInstance(), Localizer.localize("@STR_Reinitialize_Device"), FileDialog.SAVE );

				fileDialog.setVisible(true);
				
				if (fileDialog.getFile() == null) 
					return;

				final String filename = fileDialog.getDirectory() + fileDialog.getFile();

				try 
					{
						final FileWriter out = new FileWriter( filename );
						final PrintWriter print = new PrintWriter( out );
					
						try 
							{
								for ( Object o : m_model.toArray() ) 
									{
										// The cast holds because every entry added to m_model in
										// this class is a String.
										final String s = (String) o;
										print.println(s);
										print.flush();
									}
							} 
						finally 
							{
								// Closed in finally so the file handle is released even when a
								// write throws; an IOException is shown in an error dialog.
								print.close();
								out.close();
							}
					} 
				catch (java.io.IOException exc) 
					{
						ErrorDialog.show( new HMCException_FileIO ( exc.toString() ).getError() );
					}
			}
	}
