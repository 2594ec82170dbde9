/*
 * Models one plug-in board under a parent device as its own Device, with a tree icon, a state and
 * a status panel. The static create method loads the driver's XML from DriverManager and parses it
 * with validation. It finds the grouplist and private sections, builds the board, and builds a
 * ContextManager and an optional view driver. Then it calls init, which turns each string-typed
 * context element in the grouplist into a BasicContext. Every BasicContext shares the one
 * RS232Formatter made in the constructor. The integer board state and the error text drive the
 * tree icons and the StatusPanel, which is built on first request and refreshed by the setters.
 */
package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.ContextManager;
import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DeviceState;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.devices.DateTimeInfo;
import at.ixtenia.hmc.devices.DateTimeUnavailableException;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.internals.DeviceDriver;
import at.ixtenia.hmc.internals.DriverManager;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Hopf7001RC_BoardDevice extends Device
{
	// ----------------------------------------------------------------------------------------
	// DATA
	// ---- Static
	// Tree icon and image resources.
	private static final Image IMAGE_TREE = ImageLoader.loadImageFromResource("pics/buttons/tree/modul_c_02.png");
	private static final Icon ICON_TREE = new ImageIcon(IMAGE_TREE);
	private static final Image IMAGE_TREE_MONITORED = ImageLoader.loadImageFromResource("pics/buttons/tree/modul_c_02_monitored.png");
	private static final Icon ICON_TREE_MONITORED = new ImageIcon(IMAGE_TREE_MONITORED);
	private static final Image IMAGE_TREE_STANDBY = ImageLoader.loadImageFromResource("pics/buttons/tree/modul_c_02_standby.png");
	private static final Icon ICON_TREE_STANDBY = new ImageIcon(IMAGE_TREE_STANDBY);
	// ---- General states
	// Reference to the parent device.
	private final Device m_maindev;
	/**
	 * Identifies the board; its type picks m_name and its number appears in the tree text.
	 */
	private final BoardID m_id;
	private final String m_name;
	/**
	 * Caller-supplied label, empty when the shorter constructor or factory overload is used.
	 */
	private final String m_boardName;
	// Top level XML elements.
	private final Node node_grouplist;
	/**
	 * Holds the prefix and postfix definitions read by the constructor, and is handed to every
	 * BasicContext built in parse_node.
	 */
	private final Node privateNode;
	private final StringConnection connection;
	// 1 = idle, 2 = monitored, anything else = standby.
	private int m_boardState = 1;
	/**
	 * Only stored and returned by setRemoved and isRemoved; nothing else in this class reads it.
	 */
	private boolean m_removed = false;
	// Formatter object for string formatting in this board.
	protected RS232Formatter m_formatter;
	// Prefix and postfix string XML nodes.
	protected Node m_prefixNode;
	protected Node m_postfixNode;
	protected Node m_sendPrefixNode;
	protected Node m_sendPostfixNode;
	protected Node m_recvPrefixNode;
	protected Node m_recvPostfixNode;
	// A text representing an error.
	private String m_ErrorText = "";
	// The status panel used in this device.
	private StatusPanel m_statusPanel;
	private DeviceState m_deviceState = DeviceState.UNKNOWN;



	// ----------------------------------------------------------------------------------------
	// CONSTRUCTORS
	private Hopf7001RC_BoardDevice(final DeviceDescriptor i_deviceDescriptor, final Device i_maindev, final BoardID i_id, final DeviceDriver i_driver, final Node i_node_grouplist, final Node i_privateNode, final Object i_param, final StringConnection i_connection)
	{
		// Delegates with an empty board name.
		this(i_deviceDescriptor, i_maindev, i_id, i_driver, i_node_grouplist, i_privateNode, i_param, i_connection, "");
	} // END Hopf7001RC_BoardDevice(DeviceDescriptor, Device, BoardID, DeviceDriver, Node, Node, Object, StringConnection)

	private Hopf7001RC_BoardDevice(final DeviceDescriptor i_deviceDescriptor, final Device i_maindev, final BoardID i_id, final DeviceDriver i_driver, final Node i_node_grouplist, final Node i_privateNode, final Object i_param, final StringConnection i_connection, final String i_boardName)
	{
		super(i_deviceDescriptor, i_driver, i_param);
		this.m_boardName = i_boardName;
		this.m_maindev = i_maindev;
		this.m_id = i_id;
		// Derived from the board type code, e.g. type 6 gives "7245" and an unknown type 23 gives
		// "0x17".
		this.m_name = board_type_name(this.m_id.type);
		this.node_grouplist = i_node_grouplist;
		this.privateNode = i_privateNode;
		this.connection = i_connection;

		// fetch the prefix and postfix nodes
		final NodeList nol = this.privateNode.getChildNodes();
		// prefix and postfix are mandatory: if either child is absent, a RuntimeException aborts
		// construction, and create passes it on unchanged.
		this.m_prefixNode = Helper.get_first(nol, "prefix");
		if (this.m_prefixNode == null)
			throw new RuntimeException("missing prefix node");
		this.m_postfixNode = Helper.get_first(nol, "postfix");
		if (this.m_postfixNode == null)
			throw new RuntimeException("missing postfix node");

		// The four send/receive nodes are optional and stay null when absent; they are passed to
		// the formatter as they are.
		this.m_sendPrefixNode = Helper.get_first(nol, "send_prefix");
		this.m_sendPostfixNode = Helper.get_first(nol, "send_postfix");
		this.m_recvPrefixNode = Helper.get_first(nol, "recv_prefix");
		this.m_recvPostfixNode = Helper.get_first(nol, "recv_postfix");

		// One formatter per board, bound to the board's connection; every context created during
		// init formats through it.
		this.m_formatter = new RS232Formatter(this.deviceDescriptor, this.m_prefixNode, this.m_postfixNode, this.m_sendPrefixNode, this.m_sendPostfixNode, this.m_recvPrefixNode, this.m_recvPostfixNode, i_connection, "");
	}



	// ----------------------------------------------------------------------------------------
	// INIT
	public void init(final Node rootNode, final ContextManager i_contextManager, final ViewDriver i_viewDriver) throws HMCException
	{
		// Contexts are built between pre_init and post_init, so the context manager is filled
		// before post_init runs.
		super.pre_init(rootNode, i_contextManager, i_viewDriver);

		// parse grouplist
		NodeList nol = this.privateNode.getChildNodes();

		nol = this.node_grouplist.getChildNodes();
		// Only direct children are visited here; parse_node recurses until it reaches <context>
		// elements at any depth.
		for (int i = 0; i < nol.getLength(); i++)
		{
			final Node node = nol.item(i);
			this.parse_node(this, node, this.privateNode, this.getContextManager(), this.connection, this.m_id);
		} // END for

		super.post_init();

		// Without a view driver the formatter gets no string checker.
		if (this.getViewDriver() != null)
			this.m_formatter.setStringChecker(this.getViewDriver().getStringChecker());

		// Set the tree text.
		this.setTreeName(this.deviceDescriptor.deviceName + "RC (" + this.getBoardID().number + ')');
	} // END init(Node, ContextManager, ViewDriver)



	// ----------------------------------------------------------------------------------------
	// METHODS
	// ---- Factory
	public static Hopf7001RC_BoardDevice create(final DeviceDescriptor i_deviceDescriptor, final Device i_maindev, final BoardID i_id, final Object i_param, final StringConnection i_connection) throws HMCException
	{
		// Same as the full overload with an empty board name.
		return Hopf7001RC_BoardDevice.create(i_deviceDescriptor, i_maindev, i_id, i_param, i_connection, "");
	} // create(DeviceDescriptor, Device, BoardID, Object, StringConnection)

	public static Hopf7001RC_BoardDevice create(final DeviceDescriptor i_deviceDescriptor, final Device i_maindev, final BoardID i_id, final Object i_param, final StringConnection i_connection, final String i_boardName) throws HMCException
	{
		final String drivername = i_deviceDescriptor.driverID;
		try
		{
			// Build xml documents in the way required by the driver files.
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Validation needs the DTD, which parse_xml locates by giving the parser a base system
			// id.
			factory.setValidating(true);
			final DocumentBuilder docb = factory.newDocumentBuilder();

			final DeviceDriver driver = DriverManager.getDriver(drivername);
			final InputStream source = new ByteArrayInputStream(driver.xml);
			final Document doc = parse_xml(docb, source);
			final NodeList nol = doc.getChildNodes();

			Node rootNode;
			// If there is no <driver> element, rootNode is null and the next line throws
			// NullPointerException, which the RuntimeException handler rethrows.
			rootNode = Helper.get_first(nol, "driver");

			final NodeList nol_sub_root = rootNode.getChildNodes();

			final Node nodeGrouplist = Helper.get_first(nol_sub_root, "grouplist");
			if (nodeGrouplist == null)
				throw new RuntimeException("corrupt driver file: no <grouplist> node");

			final Node privateNode = Helper.get_first(nol_sub_root, "private");
			if (privateNode == null)
				throw new RuntimeException("corrupt driver file: no <private> node");

			final Hopf7001RC_BoardDevice boarddev = new Hopf7001RC_BoardDevice(i_deviceDescriptor, i_maindev, i_id, driver, nodeGrouplist, privateNode, i_param, i_connection, i_boardName);

			// The manager is bound to the board before init, which fills it with contexts.
			final ContextManager conman = new ContextManager(boarddev);

			ViewDriver viewDriver = null;
			// load the viewDriver, if there is one
			if (driver.code_viewDriver != null)
			{
				// Looks up a static create(ContextManager, Device) on the view driver class and
				// calls it with a null target. A missing method or a failing call is a checked
				// exception, which the last handler wraps in a RuntimeException.
				final Method method = driver.code_viewDriver.getMethod("create", new Class [] { ContextManager.class, Device.class });
				viewDriver = (ViewDriver) method.invoke(null, new Object [] { conman, boarddev });
			}

			// Runs after the view driver exists so init can pass its string checker to the
			// formatter.
			boarddev.init(rootNode, conman, viewDriver);

			return boarddev;
		}
		catch (final HMCException exc)
		{
			// HMCException and unchecked exceptions leave unchanged; only other checked exceptions
			// get wrapped below.
			throw exc;
		}
		catch (final RuntimeException exc)
		{
			throw exc;
		}
		catch (final Exception exc)
		{
			throw new RuntimeException(exc);
		}
	} // create(DeviceDescriptor, Device, BoardID, Object, StringConnection, String)

	public Device getMainDevice()
	{
		return this.m_maindev;
	} // getMainDevice()

	private static Document parse_xml(final DocumentBuilder docb, final InputStream source)
	{
		try
		{
			// The base URL is the directory holding driver.dtd, so a relative DTD reference in the
			// driver XML resolves against it. Cutting the 10 characters of "driver.dtd" turns
			// ".../drivers/driver.dtd" into ".../drivers/". If the resource is missing, url is
			// null, and the NullPointerException is wrapped by the generic handler.
			final URL url = MainDevice.class.getResource("/at/ixtenia/hmc/drivers/driver.dtd");
			String path = url.toString();
			// erase 'driver.dtd' at the end of the string
			path = path.substring(0, path.length() - 10);

			return docb.parse(source, path);
		}
		catch (final SAXException exc)
		{
			throw new RuntimeException(exc);
		}
		catch (final Exception exc)
		{
			throw new RuntimeException(exc);
		}
	} // parse_xml(DocumentBuilder, InputStream)

	/**
	 * Walks the DOM depth-first. Anything that is not a <context> element is only descended into,
	 * so text nodes and wrapper elements are passed over. A context element produces a
	 * BasicContext only when its type attribute starts with "string".
	 */
	private void parse_node(final Device i_device, final Node node, final Node privateNode, final ContextManager conman, final StringConnection i_connection, final BoardID id) throws HMCException_ConnectionFailure
	{
		final NodeList nol = node.getChildNodes();
		final NamedNodeMap nnm = node.getAttributes();

		if ((node.getNodeType() != Node.ELEMENT_NODE) || (!node.getNodeName().equals("context")))
		{
			// this is not a <context> node
			final int size = nol.getLength();
			for (int i = 0; i < size; i++)
			{
				final Node subnode = nol.item(i);
				this.parse_node(i_device, subnode, privateNode, conman, i_connection, id);
			} // END for

			return;
		} // END if

		// The group name comes from the name attribute of the context's parent element.
		// getNamedItem returns null for a missing attribute, so a parent without name, or a
		// context without type, ends in NullPointerException.
		final String groupName = node.getParentNode().getAttributes().getNamedItem("name").getNodeValue();
		final String context_type = nnm.getNamedItem("type").getNodeValue();

		if ((context_type != null) && context_type.startsWith("string"))
		{
			// Each context receives the shared formatter, the owning device, its group name and
			// the private section.
			final BasicContext bc = new BasicContext(this.m_formatter, i_device, groupName, node, privateNode);
			bc.init();
			// The context is initialised before it is handed to the manager.
			conman.integrateContext(bc);
		} // END if

		return;
	} // parse_node(Device, Node, Node, ContextManager, StringConnection, BoardID)



	// ---- Names
	@Override
	public String getConnectionName()
	{
		return Localizer.localize("@STR_Subdevice");
	} // getConnectionName()

	public boolean suppliesSubdevices()
	{
		return false;
	} // suppliesSubdevices()

	/**
	 * Maps board type codes 1 to 22 to model numbers. Any other code is rendered as at least two
	 * lowercase hex digits, e.g. 10 is listed but 255 gives "0xff" and -1 gives "0xffffffff".
	 */
	public static String board_type_name(final int type)
	{
		switch (type)
		{
			case 1:
				return "7020";
			case 2:
				return "7112";
			case 3:
				return "7221";
			case 4:
				return "7201";
			case 5:
				return "7221";
			case 6:
				return "7245";
			case 7:
				return "7265";
			case 8:
				return "7270";
			case 9:
				return "7406";
			case 10:
				return "7515";
			case 11:
				return "7530";
			case 12:
				return "7550";
			case 13:
				return "7113";
			case 14:
				return "7122";
			case 15:
				return "7266";
			case 16:
				return "7271";
			case 17:
				return "7272";
			case 18:
				return "7050";
			case 19:
				return "7980";
			case 20:
				return "7278";
			case 21:
				return "7114";
			case 22:
				return "7123";
			default:
			{
				return "0x" + String.format("%02x", type);
			}
		} // END switch

	} // board_type_name(int)

	/**
	 * Decodes pairs of hex digits into one char each, e.g. "4142" gives "AB". An odd trailing
	 * digit is ignored ("414" gives "A"). A non-hex pair throws NumberFormatException.
	 */
	public static String ascii_to_str(final String ascii)
	{
		final int size = ascii.length() / 2;
		String val = "";
		for (int i = 0; i < size; i++)
		{
			final int code = Integer.parseInt(ascii.substring(2 * i, 2 * i + 2), 16);
			val += (char) code;
		} // END for
		return val;
	} // ascii_to_str(String)



	// ----------
	// Represents an unsupported board.
	public static final class UnsupportedBoardException extends Exception
	{
	} // END class UnsupportedBoardException



	// ---- State
	@Override
	public DeviceState getState()
	{
		return this.m_deviceState;
	} // getState()
	
	/**
	 * Listeners are called only when the state actually changes, so setting the same state twice
	 * notifies once.
	 */
	public void setState(final DeviceState i_state)
	{
		if (i_state != this.m_deviceState)
		{
			this.m_deviceState = i_state;
			this.callStateListeners();
		}
	} // setState(DeviceState)

	@Override
	public Icon getTreeIcon()
	{
		// Board state 1 shows the plain icon, 2 the monitored one, and any other value the standby
		// one.
		switch (this.m_boardState)
		{
			case 1:
				return ICON_TREE;
			case 2:
				return ICON_TREE_MONITORED;
			default:
				return ICON_TREE_STANDBY;
		}
	} // getTreeIcon()

	@Override
	public Image getTreeIconImage()
	{
		switch (this.m_boardState)
		{
			case 1:
				return IMAGE_TREE;
			case 2:
				return IMAGE_TREE_MONITORED;
			default:
				return IMAGE_TREE_STANDBY;
		}
	} // getTreeIconImage()



	// ---- Misc
	@Override
	public DateTimeInfo getDateTime() throws DateTimeUnavailableException
	{
		// This board never supplies a time; both date/time calls always throw with the
		// descriptor's text.
		throw new DateTimeUnavailableException(this.deviceDescriptor.toString());
	} // getDateTime()

	@Override
	public void setDateTime(final long utcTimeStamp) throws DateTimeUnavailableException
	{
		throw new DateTimeUnavailableException(this.deviceDescriptor.toString());
	} // setDateTime(long)

	@Override
	public void reset()
	{
		// Only prints a stack trace to mark the call; no command reaches the board.
		new Exception("A reset was attempted on a 7001 RC board device. This is a NO-OP.").printStackTrace();
	} // reset()

	@Override
	public boolean isResettable()
	{
		return false;
	} // isResettable()

	@Override
	public void disposeImpl()
	{
	} // disposeImpl()

	@Override
	public boolean isRemovable()
	{
		return true;
	} // isRemovable()

	@Override
	public boolean isDisconnectable()
	{
		return false;
	} // isDisconnectable()



	// ---- Advanced getter.
	public BoardID getBoardID()
	{
		return this.m_id;
	} // getBoardID()

	public boolean isIdle()
	{
		if (this.m_boardState == 1)
			return true;
		return false;
	} // isIdle()

	public boolean isMonitored()
	{
		if (this.m_boardState == 2)
			return true;
		return false;
	} // isMonitored()

	/**
	 * true moves any state to monitored (2). false only moves monitored back to idle (1), so a
	 * standby value stays as it is. The panel, if already built, is refreshed either way.
	 */
	public void setMonitored(final boolean i_monitored)
	{
		if (i_monitored)
			this.m_boardState = 2;
		else if (this.m_boardState == 2)
			this.m_boardState = 1;
		if (this.m_statusPanel != null)
			this.m_statusPanel.refresh();
	} // setMonitored(boolean)

	public String getErrorText()
	{
		// Only the first space-separated word is localized, through the main device, and the rest
		// is appended unchanged. For example, "@STR_Err 12 3" becomes the localized first word
		// followed by " 12 3".
		final String [] split = this.m_ErrorText.split(" ");
		final StringBuilder sb = new StringBuilder();
		if (split.length > 0)
			sb.append(this.m_maindev.localize(split[0]));
		for (int i = 1; i < split.length; i++)
			sb.append(' ').append(split[i]);
		return sb.toString();
	} // getErrorText()

	public void setErrorText(final String i_ErrorText)
	{
		this.m_ErrorText = i_ErrorText;
		if (this.m_statusPanel != null)
			this.m_statusPanel.refresh();
	} // setErrorText(String)

	@Override
	public StatusPanel getStatusPanel()
	{
		// Built lazily on first use, and refreshed on later calls. localizeImpl drops it, so the
		// next call builds a new panel with freshly localized texts.
		if (this.m_statusPanel == null)
			this.m_statusPanel = new StatusPanel();
		else
			this.m_statusPanel.refresh();
		return this.m_statusPanel;
	} // getStatusPanel()

	public final class StatusPanel extends SubPanel
	{
		// Private data.
		private final Image IMG_RED = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_redfull.gif", true);
		private final Image IMG_RED_GREY = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_red.gif", true);
		private final Image IMG_GREEN = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_greenfull.gif", true);
		private final Image IMG_YELLOW = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_yellowfull.gif", true);
		private final Image IMG_YELLOW_GREY = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_yellow.gif", true);
		
		private final ImageIcon ICO_RED = new ImageIcon(this.IMG_RED);
		private final ImageIcon ICO_RED_GREY = new ImageIcon(this.IMG_RED_GREY);
		private final ImageIcon ICO_GREEN = new ImageIcon(this.IMG_GREEN);
		private final ImageIcon ICO_YELLOW = new ImageIcon(this.IMG_YELLOW);
		private final ImageIcon ICO_YELLOW_GREY = new ImageIcon(this.IMG_YELLOW_GREY);
		
		private JLabel jlabel_red;
		private JLabel jlabel_red_grey;
		private JLabel jlabel_yellow;
		private JLabel jlabel_yellow_grey;
		private JLabel jlabel_green;
		private final JTextArea jtextStatus;
		
		final int x_jlabels = 10;
		final int y_jlabels = 10;
		
		final int x_jtext = 35;
		final int y_jtext = 10;
		final int w_jtext = 365;
		final int h_jtext = 40;
		// Public stuff.
		StatusPanel()
		{
			super(Localizer.localize("@STR_CardStatus"));
			int x = 20;
		    this.jlabel_red = new JLabel(this.ICO_RED);
		    // All five lights share one position; refresh hides them all and then shows at most
		    // one.
		    this.jlabel_red.setLocation(this.x_jlabels, this.y_jlabels);
		    this.jlabel_red.setSize(20, 20);
		    this.add(this.jlabel_red);
		    
		    this.jlabel_red_grey = new JLabel(this.ICO_RED_GREY);
		    this.jlabel_red_grey.setLocation(this.x_jlabels, this.y_jlabels);
		    this.jlabel_red_grey.setSize(20, 20);
		    this.add(this.jlabel_red_grey);
		    
		    this.jlabel_green = new JLabel(this.ICO_GREEN);
		    this.jlabel_green.setLocation(this.x_jlabels, this.y_jlabels);
		    this.jlabel_green.setSize(20, 20);
		    this.add(this.jlabel_green);
		    
		    this.jlabel_yellow = new JLabel(this.ICO_YELLOW);
		    this.jlabel_yellow.setLocation(this.x_jlabels, this.y_jlabels);
		    this.jlabel_yellow.setSize(20, 20);
		    this.add(this.jlabel_yellow);
		    
		    this.jlabel_yellow_grey = new JLabel(this.ICO_YELLOW_GREY);
		    this.jlabel_yellow_grey.setLocation(this.x_jlabels, this.y_jlabels);
		    this.jlabel_yellow_grey.setSize(20, 20);
		    this.add(this.jlabel_yellow_grey);
		    
		    this.jtextStatus = new JTextArea();
			this.jtextStatus.setFont(ViewDriver.FONT_BIG);
			this.jtextStatus.setEditable(false);
			this.jtextStatus.setLineWrap(true);
			this.jtextStatus.setWrapStyleWord(true);
			this.jtextStatus.setLocation(this.x_jtext, this.y_jtext);
			this.jtextStatus.setSize(this.w_jtext, this.h_jtext);
			this.add(this.jtextStatus);
			
			this.setSize(640, 80);
			this.refresh();
		} // END StatusPanel()

		public void refresh()
		{
			this.jlabel_red.setVisible(false);
			this.jlabel_red_grey.setVisible(false);
			this.jlabel_yellow.setVisible(false);
			this.jlabel_yellow_grey.setVisible(false);
			this.jlabel_green.setVisible(false);
			// States without a branch here, such as UNKNOWN, leave every light hidden.
			final DeviceState state = Hopf7001RC_BoardDevice.this.getState();
			if(state == DeviceState.ALERT)
			{
				this.jlabel_red.setVisible(true);
			}
			else if(state == DeviceState.IGNORED_ALERT)
			{
				this.jlabel_red_grey.setVisible(true);
			}
			else if(state == DeviceState.WARNING)
			{				
				this.jlabel_yellow.setVisible(true);
			}
			else if(state == DeviceState.IGNORED_WARNING)
			{				
				this.jlabel_yellow_grey.setVisible(true);
			}
			else if(state == DeviceState.NORMAL)
			{				
				this.jlabel_green.setVisible(true);
			}
			final StringBuilder sb = new StringBuilder();
			// A non-empty error text goes on its own line above the idle/monitored/standby line.
			final String trimmedErrorText = Hopf7001RC_BoardDevice.this.getErrorText().trim();
			if (trimmedErrorText.length() > 0)
				sb.append(trimmedErrorText).append('\n');
			switch (Hopf7001RC_BoardDevice.this.m_boardState)
			{
				case 1:
				{
					sb.append(Localizer.localize("@STR_Idle"));
					break;
				}
				case 2:
				{
					sb.append(Localizer.localize("@STR_Monitored"));
					break;
				}
				default:
				{
					sb.append(Localizer.localize("@STR_Standby"));
					break;
				}
			} // END switch
			this.jtextStatus.setText(sb.toString());
			this.jtextStatus.updateUI();
		} // refresh()
	} // END class StatusPanel



	// ---- Impl.
	@Override
	public StringConnection getConnection()
	{
		// Returns null here; the board's connection is reachable through getStringConnection
		// instead.
		return null;
	} // getConnection()

	public StringConnection getStringConnection()
	{
		return this.connection;
	} // getStringConnection()

	@Override
	protected void localizeImpl()
	{
		// Discards the panel so its localized title and texts are rebuilt on the next
		// getStatusPanel call.
		this.m_statusPanel = null;
	} // localizeImpl()

	public String getBoardName()
	{
		return this.m_boardName;
	} // getBoardName()

	public boolean isRemoved()
	{
		return this.m_removed;
	} // isRemoved()

	public void setRemoved(final boolean i_removed)
	{
		this.m_removed = i_removed;
	} // setRemoved(boolean)
} // END class Hopf7001RC_BoardDevice
