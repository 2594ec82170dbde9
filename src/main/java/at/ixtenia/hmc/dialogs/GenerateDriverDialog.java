/*
 * Lists the driver definitions kept as .xml files in a relative driver_source directory, shows
 * details parsed from the selected driver's name, and, when development mode shows the Duplicate
 * button, copies a driver under a new ID. Duplication checks the new ID against a fixed pattern,
 * rewrites the XML's id, date and device attributes, copies the driver's .java sources with every
 * occurrence of the old name replaced, and copies its .files directory; the Raw check box limits
 * the copy to the XML. A command-line main runs the same copy steps in bulk, raising the version
 * of each matching driver and writing into a "new" subdirectory. Description texts are built once
 * per name and cached in a map read by the list's selection listener.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.drivers.direct.MainDevice;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateDriverDialog extends JDialog
{
	/**
	 * Size of the inner content area in pixels; the constructor adds the window insets so the
	 * absolutely placed controls (buttons at y 370) fit inside the decorations.
	 */
	private static final int WIDTH  = 600;
	private static final int HEIGHT = 400;
	
	private static final Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;
	
	private static final Font FONT = Fonts.FONT;
	
	private JPanel      m_jpanelMain;
	private JCheckBox   m_jcheckRaw;
	/**
	 * Backing model of the driver list, refilled by refreshDriversInstalled so a fresh duplicate
	 * appears after copying.
	 */
	private DefaultListModel m_modelDriversInstalled;
	private JList      m_jlistDriversInstalled;
	private JTextArea   m_jtextDescription;
	
	/**
	 * Cache from driver name to description text, filled lazily by the selection listener so
	 * createDescription runs at most once per name while the dialog lives.
	 */
	private Map        m_descriptions = new HashMap();
	
	/**
	 * Private so instances come only from showDialog; the dialog is modal on the main frame.
	 */
	private GenerateDriverDialog()
	{
		super(MainFrame.getInstance(), true);
		
		setTitle(Localizer.localize("@STR_GenerateDriver"));
		
		// pack makes the window displayable so getInsets returns real decoration sizes; with
		// insets of 30 top and 4 elsewhere the window becomes 608 by 434.
		pack();
		Insets insets = getInsets();
		setSize(WIDTH + insets.left + insets.right, HEIGHT + insets.top + insets.bottom);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(screenSize.width/2 - getWidth()/2, screenSize.height/2 - getHeight()/2);
		
		m_jpanelMain = new JPanel();
		m_jpanelMain.setBackground(COLOR_F4F4F4);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_jpanelMain, BorderLayout.CENTER);
		int x = 20;
		// With a null layout each component needs an explicit size and location, as set below.
		m_jpanelMain.setLayout(null);
		
		JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setSize(80, 20);
		// x moves past each control plus a 20 px gap: OK at 20, Duplicate at 120, Raw at 220.
		jbuttonOK.setLocation(x, 370); x += jbuttonOK.getWidth() + 20;
		m_jpanelMain.add(jbuttonOK);
		
		JButton jbuttonDuplicate = new JHMCButton(Localizer.localize("@STR_Duplicate"));
		jbuttonDuplicate.setSize(80, 20);
		jbuttonDuplicate.setLocation(x, 370); x += jbuttonDuplicate.getWidth() + 20;
		// Stays disabled until the list has a selection; the selection listener toggles it.
		jbuttonDuplicate.setEnabled(false);
		jbuttonDuplicate.setVisible(HMCMain.DEVELOPMENT_MODE);
		m_jpanelMain.add(jbuttonDuplicate);
		
		/* "Raw" check box */
		{
			m_jcheckRaw = new JCheckBox(Localizer.localize("@STR_Raw"));
			m_jcheckRaw.setFont(FONT);
			m_jcheckRaw.setOpaque(false);
			m_jcheckRaw.setSize(m_jcheckRaw.getPreferredSize());
			m_jcheckRaw.setLocation(x, 370);
			m_jcheckRaw.setSelected(false);
			m_jpanelMain.add(m_jcheckRaw);
		}
		
		jbuttonOK.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Hiding ends the blocking setVisible(true) in showDialog, which then disposes
					// the dialog.
					GenerateDriverDialog.this.setVisible(false);
				}
				
			});
		
		m_modelDriversInstalled = new DefaultListModel();
		m_jlistDriversInstalled = new JList(m_modelDriversInstalled);
		m_jlistDriversInstalled.setFont(FONT);
		
		jbuttonDuplicate.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					try
					{
						String driverName = (String)m_jlistDriversInstalled.getSelectedValue();
						if(driverName == null)
							return;
						// Null when the user cancels; duplicate then returns without writing
						// anything.
						String targetName = askForTargetName(driverName);
						
						duplicate(driverName, targetName);
					}
					catch(Throwable th)
					{
						ErrorDialog.showUnexpectedError(th);
					}
				} // actionPerformed()
				
			});
		
		{
			JScrollPane jspane = new JScrollPane(m_jlistDriversInstalled,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
			jspane.setBorder(null);
			
			SubPanel subpanel = new SubPanel(Localizer.localize("@STR_Drivers"));
			subpanel.setSize(240, 350);
			subpanel.setLocation(10, 10);
			// The scroll pane sits 7 px narrower and 24 px shorter than its titled sub panel.
			jspane.setSize(subpanel.getWidth() - 7, subpanel.getHeight() - 24);
			jspane.setLocation(4, 0);
			subpanel.add(jspane);
			m_jpanelMain.add(subpanel);
		}
		
		SubPanel subpanel;
		subpanel = new SubPanel(Localizer.localize("@STR_Info"));
		subpanel.setSize(330, 350);
		subpanel.setLocation(260, 10);
		m_jpanelMain.add(subpanel);
		{
			m_jtextDescription = new JTextArea();
			m_jtextDescription.setFont(FONT);
			m_jtextDescription.setLineWrap(true);
			m_jtextDescription.setWrapStyleWord(true);
			m_jtextDescription.setSize(subpanel.getWidth() - 7, subpanel.getHeight() - 24);
			m_jtextDescription.setLocation(7, 0);
			m_jtextDescription.setBorder(null);
			subpanel.add(m_jtextDescription);
		}
		
		m_jlistDriversInstalled.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent evt)
				{
					// Null when the selection is cleared, for example while
					// refreshDriversInstalled empties the model, so the button is disabled and the
					// text left as it was.
					Object key = m_jlistDriversInstalled.getSelectedValue();
					if(key == null)
					{
						jbuttonDuplicate.setEnabled(false);
						return;
					}
					else
					{
						jbuttonDuplicate.setEnabled(true);
					}
					String value = (String)m_descriptions.get(key);
					if(value == null)
					{
						value = createDescription((String)key);
						m_descriptions.put(key, value);
					}
					m_jtextDescription.setText(value);
				}
				
			});
		
		refreshDriversInstalled();
	} // Constructor
	
	/**
	 * Copies every entry of driver_source that belongs to driverName, renaming it for targetName;
	 * a declined overwrite aborts the rest and skips the list refresh, leaving files already
	 * copied in place.
	 */
	private void duplicate(String driverName, String targetName) throws IOException
	{
		File dir = new File("../HMC Drivers/driver_source/");
		// The listing is taken once, so files written during the loop are not revisited.
		String[] files = dir.list();
		
		if(targetName == null)
			return;
		
		// An ID that fails the pattern is reported and nothing is written.
		if(!checkTargetName(targetName))
		{
			ErrorDialog.show(
				Localizer.localize("@ERR_IllegalDriverID"),
				targetName,
				null,
				MainFrame.getInstance()
			);
			return;
		}
		
// Each entry is matched against three shapes: the driver's .xml, any .java whose name begins with
// the driver name, and the driver's .files directory.
for(int size = files.length, i = 0; i < size; ++i)
		{
			if(files[i].equals(driverName + ".xml"))
			{
				String target = targetName + ".xml";
				File targetFile = new File("../HMC Drivers/driver_source/" + target);
				if(targetFile.exists())
					if(!askToOverwrite(target))
						return;
				try
				{
					File sourceFile = new File("../HMC Drivers/driver_source/" + driverName + ".xml");
					// The XML is not copied byte for byte; duplicateXML parses it and rewrites its
					// id, date and device attributes.
					duplicateXML(sourceFile, targetFile, targetName);
				}
				catch(HMCException exc)
				{
					exc.printStackTrace();
					ErrorDialog.show(exc.getError());
					return;
				}
			}
			else if(files[i].startsWith(driverName)
			&& files[i].endsWith(".java"))
			{
				// Raw mode copies only the XML and skips sources and the .files directory.
				if(raw())
					continue;
				// The part after the driver name is kept: source "a_0102_c_v0001Impl.java" with
				// target "b_0102_c_v0002" gives "b_0102_c_v0002Impl.java".
				String target = targetName + files[i].substring(driverName.length());
				File targetFile = new File("../HMC Drivers/driver_source/" + target);
				if(targetFile.exists())
					if(!askToOverwrite(target))
						return;
				try
				{
					File sourceFile = new File("../HMC Drivers/driver_source/" + files[i]);
					// Equal paths occur when the target name equals the source name; opening the
					// FileWriter would empty the file before it is read.
					if(!sourceFile.equals(targetFile))
					{
						BufferedReader in  = new BufferedReader(new FileReader(sourceFile));
						PrintWriter    out = new PrintWriter(new FileWriter(targetFile));
						while(in.ready())
						{
							// Every occurrence of the old name in a line, in code or strings, is
							// replaced; readLine drops terminators and println writes the platform
							// separator.
							String line = in.readLine().replace(driverName, targetName);
							out.println(line);
						}
						out.close();
						in.close();
					}
				}
				catch(IOException exc)
				{
					ErrorDialog.showUnexpectedError(exc);
					return;
				}
			}
			else if(files[i].equals(driverName + ".files"))
			{
				if(raw())
					continue;
				File sourceDir = new File("../HMC Drivers/driver_source/" + files[i]);
				// An entry with the .files name that is not a directory is reported and skipped.
				if(!sourceDir.isDirectory())
				{
					System.err.println("Not a directory: " + sourceDir);
					continue;
				}
				File targetDir = new File("../HMC Drivers/driver_source/" + targetName + ".files");
				if(targetDir.exists())
					if(!askToOverwrite(targetName + ".files", true))
						return;
				// Copies into an existing directory, replacing same-named files and leaving any
				// extra files there.
				copyDirectory(sourceDir, targetDir);
			}
		}
		
		// Reached only when no step aborted, so the list shows the new driver.
		refreshDriversInstalled();
	} // duplicate()
	
	/**
	 * Rebuilds the list from the .xml names in driver_source, stripping the four-character
	 * extension and sorting them in String order, which is case-sensitive.
	 */
	private void refreshDriversInstalled()
	{
		File dir = new File("../HMC Drivers/driver_source/");
		File[] drivers = dir.listFiles();
		int size = drivers.length;
		
		ArrayList list = new ArrayList();
		for(int i = 0; i < size; ++i)
		{
			String filename = drivers[i].getName();
			if(filename.endsWith(".xml"))
			{
				// "dev_0512_ch_v0003.xml" becomes "dev_0512_ch_v0003".
				list.add(filename.substring(0, filename.length() - 4));
			}
		}
		Collections.sort(list);
		
		Iterator iter = list.iterator();
		// Clearing fires a selection change with no value, so the listener disables Duplicate.
		m_modelDriversInstalled.clear();
		while(iter.hasNext())
			m_modelDriversInstalled.addElement(iter.next());
	} // refreshDriversInstalled()
	
	/**
	 * setVisible blocks because the dialog is modal; the finally block disposes it even when
	 * showing throws.
	 */
	public static void showDialog()
	{
		GenerateDriverDialog dd = new GenerateDriverDialog();
		try
		{
			dd.setVisible(true);
		}
		finally
		{
			dd.dispose();
		}
	} // showDialog()
	
	/**
	 * Expects four underscore-separated fields: "dev_0512_ch_v0003" gives device "dev", firmware
	 * "05.12", channel "ch" and driver version "v0003" left as written. Any exception while
	 * parsing is printed and its toString becomes the shown text.
	 */
	private String createDescription(String driver_name)
	{
		String[] split = driver_name.split("_");
		try
		{
			Errors._assert(split.length == 4);
			String devname   = split[0];
			Errors._assert(split[1].length() >= 4);
			String fw_ver    = split[1].substring(0, 2) + '.' + split[1].substring(2, 4);
			String channel   = split[2];
			String drv_ver   = split[3];
			
			return "\n" + devname + "\n\n"
				+ Localizer.localize("@STR_Firmware") + ": " + fw_ver + "\n\n"
				+ Localizer.localize("@STR_Channel") + ": " + channel + "\n\n"
				+ Localizer.localize("@STR_DriverVersion") + ": " + drv_ver + "\n\n"
			;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			return exc.toString();
		}
	} // createDescription()
	
	/**
	 * Parses XML bytes with a validating parser; SAX or I/O errors are printed and turned into
	 * HMCException_CorruptFile carrying the given file name.
	 */
	private Document readDocument(byte[] xml, String filename) throws HMCException
	{
		InputStream source = new ByteArrayInputStream(xml);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(true);
			DocumentBuilder docb;
			try
			{
				docb = factory.newDocumentBuilder();
			}
			catch(ParserConfigurationException exc)
			{
				throw new RuntimeException(exc);
			}
			URL url = MainDevice.class.getResource("/at/ixtenia/hmc/drivers/driver.dtd");
			String path = url.toString();
			// Cutting the ten characters of "driver.dtd" leaves the directory URL, so a relative
			// DTD reference in the XML resolves to that resource.
			path = path.substring(0, path.length() - 10); // path to driver.dtd w/o the 'driver.dtd'
			return docb.parse(source, path);
			
		}
		catch(org.xml.sax.SAXException sax_exc)
		{
			sax_exc.printStackTrace();
			throw new HMCException_CorruptFile(filename);
		}
		catch(IOException exc)
		{
			exc.printStackTrace();
			throw new HMCException_CorruptFile(filename);
		}
	}
	
	/**
	 * Four underscore-separated fields: a name without underscores; two pairs that are each two
	 * digits or "xx", optionally followed by "s" and four digits; a field without underscores; and
	 * "v" or "s" with four digits. "dev_0512_ch_v0003" matches, "dev_512_ch_v0003" does not.
	 */
	private static final Pattern pattern = Pattern.compile( "[^_]+_([0-9][0-9]|xx)([0-9][0-9]|xx)(s[0-9]{4})?_[^_]+_[vs][0-9][0-9][0-9][0-9]" );
	
	/**
	 * matches() needs the whole name to fit the pattern; a runtime error during matching is shown
	 * and counted as a failed check.
	 */
	private static final boolean checkTargetName(String targetName)
	{
		try
		{
			Matcher matcher = pattern.matcher(targetName);
			return matcher.matches();
		}
		catch(RuntimeException exc)
		{
			ErrorDialog.showUnexpectedError(exc);
			return false;
		}
	} // checkTargetName()
	
	/**
	 * Shows a small modal prompt prefilled with the current driver name and returns the edited
	 * text, or null on Cancel.
	 */
	private final String askForTargetName(String driverName)
	{
		// A one-element array lets the anonymous listeners change the flag; it starts true, so
		// closing the window without a button returns the text as if OK were pressed.
		final boolean[] result = new boolean[1];
		result[0] = true;
		
		final JDialog jdialog = new JDialog(MainFrame.getInstance());
		jdialog.setModal(true);
		jdialog.pack();
		Insets insets = jdialog.getInsets();
		jdialog.setSize(200 + insets.left + insets.right, 100 + insets.top + insets.bottom);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		jdialog.setLocation(screenSize.width/2 - jdialog.getWidth()/2, screenSize.height/2 - jdialog.getHeight()/2);
		
		JPanel jpanel = new JPanel();
		jpanel.setBackground(JHMCTabbedPane.COLOR_AREA);
		jdialog.getContentPane().add(jpanel);
		jpanel.setLayout(null);
		
		JLabel jlabel = new JLabel(Localizer.localize("@STR_TargetName"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(30, 20);
		jpanel.add(jlabel);
		
		final JTextField jtext = new JTextField(driverName);
		jtext.setFont(Fonts.FONT);
		jtext.setSize(140, 20);
		jtext.setLocation(30, 35);
		jpanel.add(jtext);
		
		int x = 30;
		
		JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width, 20);
		jbuttonOK.setLocation(x, 60); x += jbuttonOK.getWidth() + 20;
		jpanel.add(jbuttonOK);
		
		JButton jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Cancel"));
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
		jbuttonCancel.setLocation(x, 60); x += jbuttonCancel.getWidth() + 20;
		jpanel.add(jbuttonCancel);
		
		jbuttonOK.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					jdialog.setVisible(false);
				}
				
			});
		
		jbuttonCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					result[0] = false;
					jdialog.setVisible(false);
				}
				
			});
		
		jtext.requestFocus();
		// Blocks until a button hides the dialog; the text field is read afterwards.
		jdialog.setVisible(true);
		
		return result[0] ? jtext.getText() : null;
	} // askForTargetName()
	
	private final boolean askToOverwrite(String fileName)
	{
		return askToOverwrite(fileName, false);
	} // askToOverwrite(String)
	
	/**
	 * Shows a modal Yes/No prompt naming the file; the flag starts false, so closing the window
	 * without a button counts as No.
	 */
	private final boolean askToOverwrite(String fileName, boolean isDirectory)
	{
		final JDialog jdialog = new JDialog(MainFrame.getInstance());
		jdialog.setModal(true);
		jdialog.pack();
		Insets insets = jdialog.getInsets();
		jdialog.setSize(200 + insets.left + insets.right, 100 + insets.top + insets.bottom);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		jdialog.setLocation(screenSize.width/2 - jdialog.getWidth()/2, screenSize.height/2 - jdialog.getHeight()/2);
		
		JPanel jpanel = new JPanel();
		jpanel.setBackground(JHMCTabbedPane.COLOR_AREA);
		jdialog.getContentPane().add(jpanel);
		jpanel.setLayout(null);
		
		JLabel jlabel = new JLabel(Localizer.localize("@STR_OverwriteQuestion"));
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(30, 20);
		jpanel.add(jlabel);
		
		jlabel = new JLabel(fileName);
		jlabel.setFont(Fonts.FONT);
		jlabel.setSize(jlabel.getPreferredSize());
		jlabel.setLocation(30, 35);
		jpanel.add(jlabel);
		
		int x = 30;
		
		JButton jbuttonYes = new JHMCButton(Localizer.localize("@STR_Yes"));
		jbuttonYes.setSize(jbuttonYes.getPreferredSize().width, 20);
		jbuttonYes.setLocation(x, 60); x += jbuttonYes.getWidth() + 20;
		jpanel.add(jbuttonYes);
		
		JButton jbuttonNo = new JHMCButton(Localizer.localize("@STR_No"));
		jbuttonNo.setSize(jbuttonNo.getPreferredSize().width, 20);
		jbuttonNo.setLocation(x, 60); x += jbuttonNo.getWidth() + 20;
		jpanel.add(jbuttonNo);
		
		final boolean[] result = new boolean[1];
		
		jbuttonYes.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					result[0] = true;
					jdialog.setVisible(false);
				}
				
			});
		
		jbuttonNo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					result[0] = false;
					jdialog.setVisible(false);
				}
				
			});
		
		jdialog.setVisible(true);
		
		return result[0];
	}
	
	/**
	 * Parses sourceFile with validation, sets the root's date to today as dd.MM.yyyy and its id to
	 * targetID, fills the device attributes from targetID, offers the localization entries for
	 * editing, then writes the document to targetFile.
	 */
	private static final void duplicateXML(File sourceFile, File targetFile, String targetID)
		throws HMCException, IOException
	{
		InputStream source = null;
		try
		{
			source = new FileInputStream(sourceFile);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(true);
			DocumentBuilder docb;
			try
			{
				docb = factory.newDocumentBuilder();
			}
			catch(ParserConfigurationException exc)
			{
				throw new RuntimeException(exc);
			}
			URL url = MainDevice.class.getResource("/at/ixtenia/hmc/drivers/driver.dtd");
			String path = url.toString();
			path = path.substring(0, path.length() - 10); // path to driver.dtd w/o the 'driver.dtd'
			Document document = docb.parse(source, path);
			{
				// The root is looked up by name among the document's children before its
				// attributes are changed.
				Node rootNode = Helper.get_first(document.getChildNodes(), "driver");
				Errors._assert(rootNode.getNodeName().equals("driver"));
				NamedNodeMap nnm = rootNode.getAttributes();
				DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
				Node attribDate = nnm.getNamedItem("date");
				attribDate.setNodeValue(formatter.format(Calendar.getInstance().getTime()));
				Node attribID = nnm.getNamedItem("id");
				attribID.setNodeValue(targetID);
				Node descNode = Helper.get_first(rootNode.getChildNodes(), "desc");
				Node deviceNode = Helper.get_first(descNode.getChildNodes(), "device");
				// For "dev_0512s0001_ch_v0003" the firmware becomes "05.12s0001" and the driver
				// version, from characters 1 to 4 of "v0003", becomes "00.03"; a four-character
				// second field like "0512" gives "05.12".
				String[] split = targetID.split("_");
				try
				{
					Errors._assert(split.length == 4);
					String devname  = split[0];
					String fw_ver;
					if(split[1].length() == 4)
					{
						fw_ver = split[1].substring(0, 2) + '.' + split[1].substring(2, 4);
					}
					else if(split[1].length() == 9 && split[1].charAt(4) == 's')
					{
						fw_ver = split[1].substring(0, 2) + '.' + split[1].substring(2, 4) + split[1].substring(4, 9);
					}
					else
					{
						fw_ver = null;
						Errors._assert(false);
					}
					String channel  = split[2];
					String drv_ver  =      split[3].substring(1, 3) + '.' + split[3].substring(3, 5);
					
					deviceNode.getAttributes().getNamedItem("name").setNodeValue(devname);
					deviceNode.getAttributes().getNamedItem("firmware").setNodeValue(fw_ver);
					deviceNode.getAttributes().getNamedItem("channel").setNodeValue(channel);
					deviceNode.getAttributes().getNamedItem("driver_version").setNodeValue(drv_ver);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
					ErrorDialog.showUnexpectedError(exc);
				}
				// The localization block is optional; without it no editor is shown.
				Node locNode = Helper.get_first(rootNode.getChildNodes(), "localization");
				if(locNode != null)
				{
					NodeList nlLoc = locNode.getChildNodes();
					HashMap hashMap = new HashMap();
					HashSet languages = new HashSet();
// Builds a map from each string key to a map from language id to node, and records every language
// id seen.
for(int size = nlLoc.getLength(), i = 0; i < size; ++i)
					{
						Node node = nlLoc.item(i);
						
						// Skip whitespace
						if(node.getNodeType() != Node.ELEMENT_NODE)
							continue;
						
						Errors._assert(node.getNodeName().equals("language"));
						String langid = node.getAttributes().getNamedItem("id").getNodeValue();
						languages.add(langid);
						integrateLanguage(hashMap, langid, node.getChildNodes());
					}
					// Without a main frame, as in the command-line run, the editor is skipped.
					if(MainFrame.getInstance() != null)
						LocalizationEditorDialog.showDialog(languages, hashMap);
				}
				
			}
			try
			{
				Source domSrc = new DOMSource(document);
				Result result = new StreamResult(targetFile);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				// Keeping the source's DOCTYPE system ID lets the written file validate against
				// the same DTD.
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				
				transformer.transform(domSrc, result);
				
			}
			catch(TransformerConfigurationException exc)
			{
				ErrorDialog.showUnexpectedError(exc);
				return;
			}
			catch(TransformerException exc)
			{
				ErrorDialog.showUnexpectedError(exc);
				return;
			}
		}
		catch(org.xml.sax.SAXException sax_exc)
		{
			sax_exc.printStackTrace();
			throw new HMCException_CorruptFile(sourceFile.getName());
		}
		catch(IOException exc)
		{
			exc.printStackTrace();
			throw new HMCException_CorruptFile(sourceFile.getName());
		}
		finally
		{
			source.close();
		}
	} // duplicateXML()
	
	/**
	 * For each "string" child, stores its first child node under map[key][lang]; a "text" child
	 * stores null, which still records the key for that language. Whitespace nodes are named
	 * "#text" and so match neither case.
	 */
	private static void integrateLanguage(HashMap hashmap, String lang, NodeList nl)
	{
for(int size = nl.getLength(), i = 0; i < size; ++i)
		{
			Node node = nl.item(i);
			if(node.getNodeName().equals("string"))
			{
				subhashmap(hashmap, node.getAttributes().getNamedItem("key").getNodeValue())
					.put(lang, node.getFirstChild());
			}
			else
			if(node.getNodeName().equals("text"))
			{
				subhashmap(hashmap, node.getAttributes().getNamedItem("key").getNodeValue())
					.put(lang, null);
			}
		}
	}
	
	/**
	 * Returns the inner map for key, creating and storing an empty one first; two calls with the
	 * same key return the same map.
	 */
	static HashMap subhashmap(HashMap outer, String key)
	{
		HashMap sub = (HashMap)outer.get(key);
		if(sub == null)
		{
			sub = new HashMap();
			outer.put(key, sub);
		}
		return sub;
	} // subhashmap
	
	/**
	 * Reads one line from standard input as UTF-8 and runs only for the exact upgrade command;
	 * each .xml driver with the fixed name prefix whose version field starts with 'v' is copied to
	 * the next version number in the new subdirectory.
	 */
	public static void main(String[] args)
	{
		try
		{
			BufferedReader sys_in = new BufferedReader(new InputStreamReader(System.in, "utf8"));
			String line = sys_in.readLine();
			if(line.equals("upgrade all driver sources"))
			{
				{
					ArrayList list = new ArrayList();
					File dir = new File("../HMC Drivers/driver_source/");
					String[] files = dir.list();
					if(files.length > 0)
					{
						int size = files.length;
						for(int i = 0; i < size; ++i)
						{
							String filename = files[i];
							if(filename.endsWith(".xml"))
							{
								System.out.println("adding: " + filename);
								list.add(filename.substring(0, filename.length() - 4));
							}
						}
						Collections.sort(list);
					}
					Iterator iter = list.iterator();
					while(iter.hasNext())
					{
						String driverName = (String)iter.next();
						
						if(!driverName.startsWith("hopf"))
							continue;
						
						String[] split = driverName.split("_");
						Errors._assert(split.length == 4);
						
						// The digits after the first character are parsed before the letter is
						// checked; a non-numeric tail throws, and the outer handler prints it and
						// ends the run.
						int dver = Integer.parseInt(split[3].substring(1));
						char start = split[3].charAt(0);
						if(start != 'v')
							continue;
						// "dev_0512_ch_v0003" becomes "dev_0512_ch_v0004", with the number passed
						// to Helper.n_digits_dec at width 4.
						String targetName = split[0] + '_' + split[1] + '_' + split[2] + "_v" + Helper.n_digits_dec(dver + 1, 4);
						
						File   targetXMLFile = new File("../HMC Drivers/driver_source/" + targetName + ".xml");
						// A next version already in driver_source means this driver was upgraded
						// before, so it is skipped.
						if(targetXMLFile.exists())
						{
							continue;
						}
						
						if(!checkTargetName(targetName))
						{
							ErrorDialog.show(
								Localizer.localize("@ERR_IllegalDriverID"),
								targetName,
								null,
								MainFrame.getInstance()
							);
							return;
						}
						
for(int size = files.length, i = 0; i < size; ++i)
						{
							if(files[i].equals(driverName + ".xml"))
							{
								String target = targetName + ".xml";
								// Outputs go to the new subdirectory without overwrite prompts,
								// leaving driver_source untouched.
								File targetFile = new File("../HMC Drivers/driver_source/new/" + target);
								try
								{
									File sourceFile = new File("../HMC Drivers/driver_source/" + driverName + ".xml");
									duplicateXML(sourceFile, targetFile, targetName);
								}
								catch(HMCException exc)
								{
									exc.printStackTrace();
									ErrorDialog.show(exc.getError());
									return;
								}
							}
							else if(files[i].startsWith(driverName)
							&& files[i].endsWith(".java"))
							{
								String target = targetName + files[i].substring(driverName.length());
								File targetFile = new File("../HMC Drivers/driver_source/new/" + target);
								try
								{
									File sourceFile = new File("../HMC Drivers/driver_source/" + files[i]);
									if(!sourceFile.equals(targetFile))
									{
										BufferedReader in  = new BufferedReader(new FileReader(sourceFile));
										PrintWriter    out = new PrintWriter(new FileWriter(targetFile));
										// The finally block closes both streams even when a read
										// or write fails.
										try
										{
											while(in.ready())
											{
												String line2 = in.readLine().replace(driverName, targetName);
												out.println(line2);
											}
										}
										finally
										{
											out.close();
											in.close();
										}
									}
								}
								catch(IOException exc)
								{
									ErrorDialog.showUnexpectedError(exc);
									return;
								}
							}
							else if(files[i].equals(driverName + ".files"))
							{
								File sourceDir = new File("../HMC Drivers/driver_source/" + files[i]);
								if(!sourceDir.isDirectory())
								{
									System.err.println("Not a directory: " + sourceDir);
									continue;
								}
								File targetDir = new File("../HMC Drivers/driver_source/new/" + targetName + ".files");
								copyDirectory(sourceDir, targetDir);
							}
						}

					}
					System.out.println("done.");
				}
			}
			else
			{
				// Any other input is echoed to standard error and nothing is copied.
				System.err.println("misfit: '" + line +'\'');
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	} // main(String[])
	
	/**
	 * Copies bytes in 1024-byte chunks until read reports no more data; equal paths are skipped so
	 * the output stream cannot empty the source.
	 */
	private static void copyFile(File sourceFile, File targetFile) throws IOException
	{
		if(sourceFile.equals(targetFile))
			return;
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(targetFile);
		byte[] buf = new byte[1024];
		int len;
		while((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	/**
	 * Recursively copies a directory tree, creating each missing target directory one level at a
	 * time and delegating plain files to copyFile.
	 */
	private static void copyDirectory(File sourceDir, File targetDir) throws IOException
	{
		if(sourceDir.equals(targetDir))
			return;
		if(sourceDir.isDirectory())
		{
			if(!targetDir.exists())
				targetDir.mkdir();
			String[] children = sourceDir.list();
			for(int i = 0; i < children.length; ++i)
			{
				copyDirectory(
					new File(sourceDir, children[i]),
					new File(targetDir, children[i])
				);
			}
		}
		else
		{
			copyFile(sourceDir, targetDir);
		}
	} // copyDirectory(File, File)
	
	/**
	 * Accepts names ending in ".drv", ignoring case.
	 */
	private static FilenameFilter filenameFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.toLowerCase().endsWith(".drv");
			}
			
		};
	
	/**
	 * Read when duplicate reaches each non-XML entry, so the box's state at that moment decides
	 * what is copied.
	 */
	private boolean raw()
	{
		return m_jcheckRaw.isSelected();
	} // raw()
	
}
