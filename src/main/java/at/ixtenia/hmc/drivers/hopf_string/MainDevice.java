/*
 * Builds and runs a driver-defined device that talks to its hardware by exchanging text strings
 * over a serial line, TCP/IP or a subdevice link. The static create methods open the connection,
 * run a login for TCP/IP, parse the driver's XML and call the constructor, which asks the device
 * for its ID and builds the shared RS232Formatter. init then checks the firmware, turns every
 * string-type context element into a BasicContext and starts an optional keepalive timer. The
 * date-time, board-data and reset methods all reuse the one StringConnection and the formatter.
 * remove_this_device and disposeImpl stop the keepalive, and disposeImpl also closes the
 * connection.
 */
package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.ContextManager;
import at.ixtenia.hmc.Database;
import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DeviceState;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.devices.DateTimeInfo;
import at.ixtenia.hmc.devices.DateTimeUnavailableException;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.LoginDialog;
import at.ixtenia.hmc.internals.DeviceDriver;
import at.ixtenia.hmc.internals.DriverManager;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Callers can only get an instance through the static create methods, because the constructor is
 * private. The instance they receive already has its contexts registered and, where configured,
 * its keepalive running. It must be disposed to stop the timer and release the connection.
 */
public final class MainDevice extends Device {

	/**
	 * Loaded once when the class loads and shared by every instance; getTreeIconImage returns this
	 * image and getTreeIcon returns its icon wrapper.
	 */
	private static final Image	IMAGE_TREE	= ImageLoader.loadImageFromResource("pics/buttons/tree/uhr_c_02.png");
	private static final Icon	ICON_TREE	= new ImageIcon(IMAGE_TREE);
	
	/**
	 * the timeout in ms
	 */
	private int m_timeout=1200;
	
	/**
	 * Returns the same object as getStringConnection; the narrower StringConnection return type
	 * lets driver code use it without a cast.
	 */
	@Override
	public StringConnection getConnection() {
		return m_stringConnection;
	}

	/**
	 * Shared by the formatter, every BasicContext built in parse_node, the keepalive timer and the
	 * date-time and board-data methods. disposeImpl closes it, so the device is its single owner.
	 */
	protected final StringConnection				m_stringConnection;			// driver-side connection for send-out and receive data

	/**
	 * The driver XML's "private" element. The datetime, keepalive, reset and get_device_id
	 * settings and the prefix and postfix settings are all looked up among its direct children.
	 */
	protected final Node							privateNode;

	/**
	 * The "datetime" child of privateNode, or null when the driver defines none. In that case
	 * getDateTime and setDateTime throw DateTimeUnavailableException before sending anything.
	 */
	protected final Node							nodeDateTime;

	public final String								driver_name;

	/**
	 * Built once in the constructor from the prefix and postfix nodes and the device ID. Contexts,
	 * reset and the 6842, 7001 and 8021 date methods use it to build and frame their strings.
	 */
	protected RS232Formatter						m_formatter;

	/**
	 * prefix and postfix are required, and the constructor throws if either is missing. The send
	 * and receive variants below may stay null and are passed to the formatter exactly as found.
	 */
	protected Node									m_prefixNode;
	protected Node									m_postfixNode;
	protected Node									m_sendPrefixNode;
	protected Node									m_sendPostfixNode;
	protected Node									m_recvPrefixNode;
	protected Node									m_recvPostfixNode;

	/**
	 * The top-level child nodes of the parsed driver document. init walks all of them, so context
	 * elements anywhere in the document are found, not only those under privateNode.
	 */
	private final NodeList							allNodes;

	/**
	 * Holds the first seven characters of the device's answer to the ID request, and is left empty
	 * when the driver has no get_device_id node. setDeviceID keeps the formatter's copy in step
	 * with this field.
	 */
	private String									m_deviceID;

	/**
	 * The order of steps matters: the ID request runs before the formatter is created, because the
	 * formatter receives the device ID as a constructor argument.
	 */
	private MainDevice(final DeviceDescriptor i_deviceDescriptor, final String i_driver_name, final NodeList i_allNodes, final Node i_privateNode, final StringConnection serialConnection, final DeviceDriver i_driver) throws HMCException_ConnectionFailure, HMCException_CorruptFile {
		super(i_deviceDescriptor, i_driver, null);

		m_stringConnection = serialConnection;

		privateNode = i_privateNode;
		// Looked up once here; getDateTime and setDateTime read its method attribute again on
		// every call, so that attribute is required whenever this node exists.
		nodeDateTime = Helper.get_first(privateNode.getChildNodes(), "datetime");

		driver_name = i_driver_name;
		allNodes = i_allNodes;

		String devid = "";
		final NodeList nol = privateNode.getChildNodes();

		final Node node_devid = Helper.get_first(nol, "get_device_id");
		if (node_devid != null) {
			final NamedNodeMap nnm = node_devid.getAttributes();
			// A get_device_id node without a method attribute makes getNamedItem return null, and
			// the following getNodeValue call then throws NullPointerException.
			final Node node_method = nnm.getNamedItem("method");
			final String method = node_method.getNodeValue();
			if (!method.equals("")) { throw new HMCException_CorruptFile(driver_name + ""); }

			try {
				getViewDriver().unlockNextString(false);
				// Sends request code 3 with a fixed 1200 ms wait, before any formatter or context
				// exists. A timeout becomes a connection failure that names the descriptor.
				final StringConnection.Answer answer = m_stringConnection.request((byte) 3, "", 1200);
				// An answer shorter than seven characters counts as corrupt, so substring(0, 7)
				// below cannot fail. For example, a five-character reply is rejected here.
				if (answer.text.length() < 7) { throw new HMCException_ConnectionFailure(Localizer.localize("@STR_CorruptAnswer")); }
				devid = answer.text.substring(0, 7);
			} catch (final StringConnection.TimeoutException exc) {
				throw new HMCException_ConnectionFailure(Localizer.localize("@STR_Timeout") + " - " + deviceDescriptor);
			}
		}
		m_deviceID = devid;

		final NodeList private_children = privateNode.getChildNodes();
		m_prefixNode = Helper.get_first(nol, "prefix");
		if (m_prefixNode == null) { throw new RuntimeException("missing prefix node"); }
		m_postfixNode = Helper.get_first(nol, "postfix");
		if (m_postfixNode == null) { throw new RuntimeException("missing postfix node"); }

		m_sendPrefixNode = Helper.get_first(nol, "send_prefix");
		m_sendPostfixNode = Helper.get_first(nol, "send_postfix");
		m_recvPrefixNode = Helper.get_first(nol, "recv_prefix");
		m_recvPostfixNode = Helper.get_first(nol, "recv_postfix");

		// The unlock agent forwards to the view driver only when one is set. Formatter traffic
		// that happens before a view driver exists therefore unlocks nothing and raises no error.
		m_formatter = new RS232Formatter(deviceDescriptor, m_prefixNode, m_postfixNode, m_sendPrefixNode, m_sendPostfixNode, m_recvPrefixNode, m_recvPostfixNode, m_stringConnection, m_deviceID, new RS232Formatter.UnlockAgent() {
			@Override
			public void unlockNextString(final boolean is_set_operation) throws HMCException_ConnectionFailure {
				if (m_viewDriver != null) {
					m_viewDriver.unlockNextString(is_set_operation);
				}
			}
		});
		// Copies the default timeout into the formatter. Any later change has to go through
		// setTimeout to reach the formatter as well.
		m_formatter.setTimeout(m_timeout);
	}

	/**
	 * Non-null only while a keepalive is running; disposeImpl and remove_this_device stop it and
	 * set it back to null.
	 */
	private Timer	m_keepaliveTimer	= null;

	/**
	 * create calls this once, right after construction. The steps run in a fixed order: pre_init,
	 * firmware check, context building, post_init, the formatter's string checker, then the
	 * keepalive timer.
	 */
	public void init(final Node rootNode, final ContextManager i_contextManager, final ViewDriver i_viewDriver) throws HMCException {
		super.pre_init(rootNode, i_contextManager, i_viewDriver);

		// A device whose connection is a SubdeviceStringConnection skips the firmware check; only
		// a directly connected device has its version probed.
		if (!(getStringConnection() instanceof SubdeviceStringConnection)) {
			// In development mode a failed check asks the user whether to continue. Any answer
			// other than Yes, including Cancel or closing the dialog, rethrows the original
			// exception.
			if (HMCMain.DEVELOPMENT_MODE) {
				try {
					check_fw_ver();
				} catch (final HMCException exc) {
					if (JOptionPane.showConfirmDialog(MainFrame.getInstance(), "firmware check failed. ignore and continue?") != JOptionPane.YES_OPTION) { throw exc; }
				}
			} else {
				check_fw_ver();
			}
		}

		// Builds one BasicContext for each matching context element before post_init, so the base
		// class finishes its initialisation with all contexts already registered.
		for (int i = 0; i < allNodes.getLength(); i++) {
			final Node node = allNodes.item(i);
			parse_node(this, node, privateNode, getContextManager(), getStringConnection());
		}

		super.post_init();
		
		// The string checker is taken from the view driver only after post_init has run, and every
		// later formatter exchange uses it.
		m_formatter.setStringChecker(getViewDriver().getStringChecker());

		final Node nodeKA = Helper.get_first(privateNode.getChildNodes(), "keepalive");
		if (nodeKA != null) {
			// Both attributes are required once a keepalive node exists: a missing one throws
			// NullPointerException and a non-numeric timeout throws NumberFormatException. This
			// timeout is the wait for each ping's answer, not the timer period, which is fixed at
			// 1200 ms.
			final int timeout = Integer.parseInt(nodeKA.getAttributes().getNamedItem("timeout").getNodeValue());
			final String s_KA = nodeKA.getAttributes().getNamedItem("string").getNodeValue();
			// Ticks every 1200 ms on the Swing event thread. On each tick the listener checks its
			// own stop flag, the device's suspendKeepalive flag and isBusy.
			m_keepaliveTimer = new Timer(1200, null);
			m_keepaliveTimer.addActionListener(new ActionListener() {
						// stopped ends the keepalive for good once it is set. num_fails counts
						// back-to-back failures and is reset by any success or skipped tick.
						volatile boolean	stopped		= false;
						int					num_fails	= 0;

						@Override
						public void actionPerformed(final ActionEvent evt) {
							if (stopped) { return; }
							if (suspendKeepalive) { return; }
							// A ping goes out only when the device is idle and the connection's
							// blocked state is not 2. A skipped tick also clears the failure
							// count, so only consecutive failed pings count.
							if (!isBusy() && m_stringConnection.getBlockedState() != 2) {
								try {
									getViewDriver().unlockNextString(false);
									// Above debug level 90 the silent request is used, otherwise
									// the normal one. Both send code 3 with the configured
									// keepalive string and timeout.
									if (Errors.DEBUG_LEVEL > 90) {
										m_stringConnection.requestSilently((byte) 3, "" + s_KA + "", timeout);
									} else {
										m_stringConnection.request((byte) 3, "" + s_KA + "", timeout);
									}
									num_fails = 0;
								} catch (final Exception exc) {
									System.err.println("keepalive - num_fails: " + num_fails + "" + exc);

									num_fails++;

									// Restarting the timer with a 100 ms initial delay makes the
									// next attempt follow soon after a failure. After that the
									// regular 1200 ms period applies again.
									m_keepaliveTimer.stop();
									m_keepaliveTimer.setInitialDelay(100);
									m_keepaliveTimer.start();

									// The third consecutive failure ends the keepalive: num_fails
									// goes 1, 2, 3, and at 3 the stop flag blocks all further
									// ticks. The device is then removed, unless invalid tabs are
									// allowed, in which case it stays connected without a
									// keepalive.
									if (num_fails > 2) {
										exc.printStackTrace();
										stopped = true;
										if (HMCMain.ALLOW_INVALID_TAB) {
											System.err.println("-> Allowing invalid tab and also connection!");
										} else {
											remove_this_device();
										}
									}
								}
							} else {
								num_fails = 0;
							}
						}
					});
			m_keepaliveTimer.start();
		}
	} // }}}

	/**
	 * Creates a device for the given descriptor, connected over TCP/IP or a serial line.
	 * @param i_deviceDescriptor - the descriptor used to identify the connection
	 * @return a new MainDevice instance
	 * @throws HMCException
	 */
	public static MainDevice create(final DeviceDescriptor i_deviceDescriptor) throws HMCException { // {{{
		StringConnection stringConnection;

		if (!i_deviceDescriptor.channelID.equals("")) { // TCPIP
			if (!i_deviceDescriptor.channelID.equals("")) { throw new HMCException_ConnectionFailure(Localizer.localize("@STR_UnknownChannel") + "\n" + i_deviceDescriptor.channelID); }

			// The TCP/IP connection is opened on the descriptor's connectionID and must pass a
			// login before any device is built on it.
			final at.ixtenia.hmc.drivers.hopf_string.TCPIPStringConnection tcpconn = new at.ixtenia.hmc.drivers.hopf_string.TCPIPStringConnection(i_deviceDescriptor.connectionID);
			final String devdesc_str = i_deviceDescriptor.toString();

			// Credentials live in the shared Database map under "un_pw_for_conn", keyed by the
			// descriptor's toString. The inner map is created on first use and put back so later
			// connections find it.
			HashMap<String, String[]> un_pw_for_conn = Database.map.get("un_pw_for_conn");
			if (un_pw_for_conn == null) {
				un_pw_for_conn = new HashMap<String, String[]>();
				Database.map.put("un_pw_for_conn", un_pw_for_conn);
			}

			boolean success = false;
			String[] from_db = un_pw_for_conn.get(devdesc_str);
			// stored credentials get one extra attempt on top of the dialog attempts
			int tries = (from_db == null) ? 3 : 4;
			for (int idx = 0; idx < tries; idx++) {
				String username;
				String password;
				boolean save;

				// With no stored pair the login dialog is shown. A null pair from it means the
				// user gave up, so the connection is disposed before the failure is thrown.
				if (from_db == null) {
					final Object[] result = LoginDialog.showDialog();
					final char[][] un_pw = (char[][]) result[0];
					if (un_pw == null) { tcpconn.dispose(); throw new HMCException_ConnectionFailure(Localizer.localize("@STR_NoUsernameAndPassword")); }

					// result[1] is the dialog's save flag. Only a pair typed into the dialog can
					// be saved; a stored pair that is reused is never written back.
					save = (Boolean) result[1];
					username = new String(un_pw[0]);
					password = new String(un_pw[1]);
				} else {
					username = from_db[0];
					password = from_db[1];
					save = false;
				}
				// A rejected login clears from_db, so a stored pair is tried once and every later
				// attempt goes through the dialog. For example, one stored pair plus three dialog
				// entries make up the four tries.
				if (!tcpconn.login(username, password)) {
					from_db = null;
					ErrorDialog.show(Localizer.localize("@STR_Error"), Localizer.localize("@STR_WrongUsernameOrPassword") + "\n\n" + username + "\n*****", null, MainFrame.getInstance());
				} else {
					success = true;
					if (save) {
						un_pw_for_conn.put(devdesc_str, new String[]{username, password});
					}
					break;
				}
			}
			// When every try fails, the TCP connection is disposed here, because the finally block
			// below only covers the device creation step.
			if (!success) { tcpconn.dispose(); throw new HMCException_ConnectionFailure(Localizer.localize("@STR_WrongUsernameOrPassword")); }
			stringConnection = tcpconn;
		} else { // serial
			stringConnection = new at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection(i_deviceDescriptor.connectionID);
		}
		// The finally block disposes the connection whenever create throws, including unchecked
		// exceptions, so a failed device never leaves its port or socket open.
		boolean success = false;
		try {
			final MainDevice mainDev = create(i_deviceDescriptor, stringConnection);
			success = true;
			return mainDev;
		} catch (final HMCException exc) {
			exc.printStackTrace();
			throw exc;
		} finally {
			if (!success) {
				stringConnection.dispose();
			}
		}
	} // }}}

	/**
	 * Create a main device. A {@link SubdeviceStringConnection} should be taken as {@link StringConnection}, whenever a subdevice should be created.
	 * 
	 * @param i_deviceDescriptor
	 *            - the device descriptor for this new device.
	 * @param i_stringCon
	 *            - the string connection for this device. A {@link SubdeviceStringConnection} should be used, whenever a subdevice should be created.
	 * @return the created main device
	 * @throws HMCException
	 */
	public static MainDevice create(final DeviceDescriptor i_deviceDescriptor, final StringConnection i_stringCon) throws HMCException { // {{{
		MainDevice instance;
		boolean success = false;
		try {
			// Validation is switched on for the factory. Malformed XML surfaces as a SAXException,
			// which the catch below turns into HMCException_CorruptFile carrying the driverID.
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(true);

			// The driver's XML is held as a byte array, read from memory and handed to parse_xml.
			final DeviceDriver driver = DriverManager.getDriver(i_deviceDescriptor.driverID);
			final InputStream source = new ByteArrayInputStream(driver.xml);

			final DocumentBuilder docb = factory.newDocumentBuilder();
			Document doc = null;
			doc = parse_xml(docb, source);

			final NodeList nolTop = doc.getChildNodes();
			// Expected layout: a root "driver" element holding desc/device, whose name attribute
			// becomes driver_name, and a "private" element. Each missing piece throws a
			// RuntimeException, which the Throwable branch wraps again.
			final Node driverNode = Helper.get_first(nolTop, "driver");
			if (driverNode == null) { throw new RuntimeException("root node not found"); }

			// extract name - from desc->device->{name}
			final Node descNode = Helper.get_first(driverNode.getChildNodes(), "desc");
			if (descNode == null) { throw new RuntimeException("missing node 'desc'"); }
			final Node deviceNode = Helper.get_first(descNode.getChildNodes(), "device");
			if (deviceNode == null) { throw new RuntimeException("missing node 'device'"); }
			final String device_name = deviceNode.getAttributes().getNamedItem("name").getNodeValue();

			if (driverNode.getChildNodes().getLength() == 0) { throw new RuntimeException("root children not found"); }

			final Node privateNode = Helper.get_first(driverNode.getChildNodes(), "private");
			if (privateNode == null) { throw new RuntimeException("private node not found"); }

			// nolTop, the document's top-level nodes, becomes allNodes, so init searches the whole
			// tree for context elements.
			instance = createInstance(i_deviceDescriptor, device_name, nolTop, privateNode, i_stringCon, driver);

			// create context manager for this device
			final ContextManager conman = new ContextManager(instance);

			// Main device does not have a view driver.
			instance.init(driverNode, conman, null);

			// Ties I/O errors on the connection to removal of this device. For a subdevice the
			// handler is set on the underlying connection that its SubdeviceStringConnection
			// wraps.
			if (i_stringCon instanceof TCPIPStringConnection) {
				final MainDevice instance2 = instance;
				((TCPIPStringConnection) i_stringCon).setIOExceptionHandler(new Runnable() {
					@Override
					public void run() {
						// The removal is queued onto the Swing event thread with invokeLater, so
						// it runs there rather than on the thread that reports the I/O error.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								System.err.println("TCPIPStringConnection IOExceptionHandler removing device...");
								instance2.remove_this_device();
							}
						});
					}
				});
			} else if (i_stringCon instanceof SubdeviceStringConnection) {
				final MainDevice instance2 = instance;
				((SubdeviceStringConnection) i_stringCon).getConnection().setIOExceptionHandler(new Runnable() {
					@Override
					public void run() {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								System.err.println("SubdeviceStringConnection IOExceptionHandler removing device...");
								instance2.remove_this_device();
							}
						});
					}
				});
			}

		} catch (final ParserConfigurationException exc) {
			exc.printStackTrace();
			throw new HMCException_CorruptFile(i_deviceDescriptor.driverID + "");
		} catch (final SAXException exc) {
			exc.printStackTrace();
			throw new HMCException_CorruptFile(i_deviceDescriptor.driverID + "");
		} catch (final HMCException exc) {
			throw exc;
		} catch (final Throwable exc) {
			exc.printStackTrace();
			throw new RuntimeException(exc);
		}
		success = true;
		return instance;
	} // }}}

	/**
	 * Passes the parser a system ID so that relative references in the driver XML, such as an
	 * external DTD, resolve against this class's location. An IOException while reading is
	 * rethrown unchecked.
	 */
	private static Document parse_xml(final DocumentBuilder docb, final InputStream source) throws SAXException {
		try {
			// getResource("") yields the URL of the directory that holds this class.
			final URL url = MainDevice.class.getResource("");
			String path = url.toString();
			path = path.substring(0, path.length() - 10); // cut the package tail; the rest is the base for relative references in the driver XML
			return docb.parse(source, path);
		} catch (final IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Creates a context for all nodes by traversing all nodes recursively. When needed, the node is inserted into the current context, contained in the ContextManager provided.
	 */
	private void parse_node(final MainDevice maindev, final Node node, final Node privateNode, final ContextManager conman, final StringConnection serialConnection) throws HMCException_ConnectionFailure { // {{{

		// Recursive descent from a single node; on the top-level call from init it starts at one
		// of the document's top-level nodes.
		final NodeList nol = node.getChildNodes();
		final NamedNodeMap nnm = node.getAttributes();

		// A node that is not a context element is only descended into. A context element stops the
		// descent, so contexts nested inside another context are never reached.
		if ((node.getNodeType()) != Node.ELEMENT_NODE || (!node.getNodeName().equals("context"))) {

			final int size = nol.getLength();
			for (int i = 0; i < size; i++) {
				final Node subnode = nol.item(i);
				parse_node(maindev, subnode, privateNode, conman, serialConnection);
			}
			return;
		}

		// The group name comes from the parent's name attribute, so every context must sit inside
		// an element that has one; otherwise a NullPointerException escapes.
		final String groupName = node.getParentNode().getAttributes().getNamedItem("name").getNodeValue();

		final String context_type = nnm.getNamedItem("type").getNodeValue();
		// Only type values that begin with "string" produce a context; elements of any other type
		// are skipped without error.
		if ((context_type != null) && (context_type.startsWith("string"))) {
			// Context found, it's a basic context
			// create context, register it and let init do the rest

			final at.ixtenia.hmc.drivers.hopf_string.BasicContext bc = new at.ixtenia.hmc.drivers.hopf_string.BasicContext(m_formatter, maindev, groupName, node, privateNode);
			// The context is initialised before it is integrated, so the ContextManager only ever
			// receives contexts that have finished init.
			bc.init();
			conman.integrateContext(bc);
		}
		else
		{
			System.out.flush();
		}

	} // }}}

	public boolean suppliesSubdevices() {
		return true;
	}

	// Device interface implementation

	@Override
	public String getConnectionName() {
		return m_stringConnection.getConnectionName();
	}

	public String sendBoardData(final BoardID id, final String data) throws HMCException_ConnectionFailure {
		// data is hex text with two characters per byte, checked with Errors._assert; at most 16
		// bytes, which is 32 characters.
		Errors._assert(data.length() % 2 == 0); // no uneven data strings allowed
		final int numbytes = data.length() / 2;
		Errors._assert(numbytes <= 16);

		int tries = 0;
		// true marks this exchange as a set operation for the view driver, while readBoardData
		// passes false.
		getViewDriver().unlockNextString(true);
		// The string is two hex digits of the board type, two of the board number, then the data,
		// with nothing else added here.
		m_stringConnection.sendString(//
				"" //
						+ Helper.two_digits_hex(id.type)//
						+ Helper.two_digits_hex(id.number)//
						+ data//
		);
		String answer;
		// The string is sent only once; after a timeout only the wait for an answer is repeated.
		// Three retries allow four waits, so at 1200 ms the call fails after about 4.8 seconds.
		while (true) {
			try {
				answer = m_stringConnection.getAnswer(m_timeout).text;
				break;
			} catch (final StringConnection.TimeoutException exc) {
				tries++;
				if (tries <= 3) {
					System.err.println("TIMEOUT, trying again...");
					continue;
				} else {
					throw new HMCException_ConnectionFailure(Localizer.localize("@ERR_TOO_MANY_TIMEOUTS_ON_DEVICE") + getName());
				}
			}
		}
		// An answer shorter than eight characters makes this substring throw
		// StringIndexOutOfBoundsException.
		return answer.substring(8); // strip header from answer
	}

	/**
	 * Same framing and retry loop as sendBoardData, but it unlocks as a read and does not check
	 * the data's length.
	 */
	public String readBoardData(final BoardID id, final String data) throws HMCException_ConnectionFailure {
		int tries = 0;
		getViewDriver().unlockNextString(false);
		m_stringConnection.sendString(//
				"" //
						+ Helper.two_digits_hex(id.type)//
						+ Helper.two_digits_hex(id.number)//
						+ data//
		);
		String answer;
		while (true) {
			try {
				answer = m_stringConnection.getAnswer(m_timeout).text;
				break;
			} catch (final StringConnection.TimeoutException exc) {
				tries++;
				if (tries <= 3) {
					System.err.println("TIMEOUT, trying again...");
					continue;
				} else {
					throw new HMCException_ConnectionFailure(Localizer.localize("@ERR_TOO_MANY_TIMEOUTS_ON_DEVICE") + " " + getName());
				}
			}
		}
		return answer.substring(8); // strip header from answer
	}

	@Override
	public DateTimeInfo getDateTime() throws DateTimeUnavailableException, HMCException_ConnectionFailure { // {{{

		if (nodeDateTime == null) { throw new DateTimeUnavailableException(toString()); }

		// The method attribute chooses the reader. If the attribute is missing, getNamedItem
		// returns null and the call throws NullPointerException.
		final Node nodeMethod = nodeDateTime.getAttributes().getNamedItem("method");
		final String method = nodeMethod.getNodeValue();
		System.out.println("choosed method for getTime: " + method);

		if (method.equals("")) {
			return getDateTimeInfo_method_hopf6842(true);
		} else if (method.equals("")) {
			return getDateTimeInfo_method_hopf6875(true);
		} else if (method.equals("hopf_6875_no_forerun")) {
			return getDateTimeInfo_method_hopf6875(false);
		} else if (method.equals("")) {
			return getDateTimeInfo_method_hopf6870();
		} else if (method.equals("")) {
			return getDateTimeInfo_method_hopf7001();
		} else if (method.equals("")) {
			return getDateTimeInfo_method_hopf8021();
		} else {
			// For a method not listed above, the view driver's DateTimeManager answers if there is
			// one; otherwise the call fails with DateTimeUnavailableException.
			if (getViewDriver().getDateTimeManager() != null) { return getViewDriver().getDateTimeManager().getDateTime(); }
			System.err.println("Unsupported date time reception method: " + method);
			throw new DateTimeUnavailableException(toString());
		}

	} // }}}

	/**
	 * Shared zone object that only the 8021 reader uses; the other methods create a fresh UTC zone
	 * each time.
	 */
	private static TimeZone	UTC	= TimeZone.getTimeZone("UTC");

	@Override
	public void setDateTime(final long utcTimeStamp) throws DateTimeUnavailableException, HMCException_ConnectionFailure { // {{{

		if (nodeDateTime == null) { throw new DateTimeUnavailableException(toString()); }

		final Node nodeMethod = nodeDateTime.getAttributes().getNamedItem("method");
		final String method = nodeMethod.getNodeValue();
		System.out.println("choosed method for setTime: " + method);

		if (method.equals("")) {
			setDateTime_method_hopf6875(utcTimeStamp);
		} else if (method.equals("hopf_6875_no_forerun")) {
			setDateTime_method_hopf6875(utcTimeStamp);
		} else if (method.equals("")) {
			setDateTime_method_hopf6870(utcTimeStamp);
		} else if (method.equals("")) {
			setDateTime_method_hopf7001(utcTimeStamp);
		} else if (method.equals("")) {
			setDateTime_method_hopf8021(utcTimeStamp);
		}

		// This check runs on its own, after the chain above: it either calls the 6842 writer or,
		// when the view driver has a DateTimeManager, hands it the timestamp.
		if (method.equals("")) {
			setDateTime_method_hopf6842(utcTimeStamp);
		} else {
			if (getViewDriver().getDateTimeManager() != null) {
				getViewDriver().getDateTimeManager().setDateTime(utcTimeStamp);
			}
		}
	} // }}}

	@Override
	public DeviceState getState() {
		// The state is held by the view driver; this device keeps no state of its own.
		return getViewDriver().getDeviceState();
	}

	@Override
	public Icon getTreeIcon() {
		return ICON_TREE;
	}

	@Override
	public Image getTreeIconImage() {
		return IMAGE_TREE;
	}

	private static MainDevice createInstance(final DeviceDescriptor i_deviceDescriptor, final String i_driver_name, final NodeList i_nodeList, final Node i_privateNode, final StringConnection i_serialConnection, final DeviceDriver i_deviceDriver) throws HMCException { // {{{

		// The only caller of the private constructor; create reaches it through here.
		return new MainDevice(i_deviceDescriptor, i_driver_name, i_nodeList, i_privateNode, i_serialConnection, i_deviceDriver);
	} // }}}

	// Main Device Methods
	// ------------------------------------------------------------------------------------------

	private DateTimeInfo getDateTimeInfo_method_hopf6842(final boolean forerun) throws HMCException_ConnectionFailure { // {{{
		try {
			getViewDriver().unlockNextString(false);
			// Sends code 2 with the formatter's framed query and parses the reply with the 6842
			// layout.
			return getDateTimeInfo_method_hopf6842(m_stringConnection.request((byte) 2, m_formatter.format(""), 1200), forerun);
		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	private DateTimeInfo getDateTimeInfo_method_hopf6875(final boolean forerun)  throws HMCException_ConnectionFailure{ // {{{
		try {
			getViewDriver().unlockNextString(false);
			// The query is passed unformatted, unlike the 6842 reader above.
			return getDateTimeInfo_method_hopf6875(m_stringConnection.request((byte) 2, "", 1200), forerun);
		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	private DateTimeInfo getDateTimeInfo_method_hopf6842(final StringConnection.Answer answer, final boolean forerun) throws HMCException_ConnectionFailure {

		final String timestring = answer.text;
		long reception_timestamp = answer.timestamp;
		int second;
		int minute;
		int hour;
		int day;
		int month;
		int year;
		final int millis = 0;
		final boolean is_leapsec;
		final boolean is_dls;
		final boolean pend_leap;
		final boolean pend_dls;
		final int sync_status;

		// Layout: status in hex at 6..8, then second, minute, hour and day as two-digit decimals
		// at 8..16; characters 16..18 are skipped.
		second = Integer.parseInt(timestring.substring(8, 10));
		minute = Integer.parseInt(timestring.substring(10, 12));
		hour = Integer.parseInt(timestring.substring(12, 14));
		day = Integer.parseInt(timestring.substring(14, 16));

		// Month at 18..20 and year at 20..22; the year is always placed in 2000..2099.
		month = Integer.parseInt(timestring.substring(18, 20));

		year = 2000 + Integer.parseInt(timestring.substring(20, 22));

		// Any character other than '+' makes the offset negative. For example, "+0130" gives 90
		// minutes and "-0130" gives -90.
		final char c_sign = timestring.charAt(22);
		final int sign = (c_sign == '+') ? +1 : -1;

		final int diff_hours = Integer.parseInt(timestring.substring(23, 25));
		final int diff_minutes = sign * (diff_hours * 60 + Integer.parseInt(timestring.substring(25, 27)));

		// Two hex digits of status: bit 8 is DLS, bit 32 a pending leap second and bit 4 a pending
		// DLS change. For example, "C8" is 200, which sets DLS, and 200 >> 6 = 3 gives sync status
		// 5.
		final int status = Integer.parseInt(timestring.substring(6, 8), 16);
		is_dls = (status & 8) > 0;
		pend_leap = (status & 32) > 0;
		pend_dls = (status & 4) > 0;

		// For values 00 to FF the shift leaves 0 to 3, which map to sync statuses 1, 3, 4 and 5.
		switch (status >> 6) {
			case 0:
				sync_status = 1;
				break;
			case 1:
				sync_status = 3;
				break;
			case 2:
				sync_status = 4;
				break;
			case 3:
				sync_status = 5;
				break;
			default:
				throw new HMCException_ConnectionFailure("illegal sync status in 6875 mode");
		}

		// ---------------- convert to UTC
		final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Starting from epoch zero clears milliseconds and the other fields before the set calls.
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);

		cal.add(Calendar.MINUTE, -(diff_minutes) - ((is_dls) ? 60 : 0));

		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH) + 1;
		year = cal.get(Calendar.YEAR);
		// ---------------- END convert to UTC

		is_leapsec = (second == 60);
		// With forerun the reception timestamp is moved 1000 ms earlier, while the decoded time
		// fields stay as they are.
		if (forerun) {
			reception_timestamp -= 1000;
		}
		return new DateTimeInfo(year, month, day, hour, minute, second, millis, diff_minutes, is_leapsec, is_dls, pend_leap, pend_dls, reception_timestamp, sync_status);
	}

	/**
	 * Same decoding as the 6842 parser, except that the date block is one character shorter.
	 */
	private DateTimeInfo getDateTimeInfo_method_hopf6875(final StringConnection.Answer answer, final boolean forerun) throws HMCException_ConnectionFailure {

		final String timestring = answer.text;
		long reception_timestamp = answer.timestamp;
		int second;
		int minute;
		int hour;
		int day;
		int month;
		int year;
		final int millis = 0;
		final boolean is_leapsec;
		final boolean is_dls;
		final boolean pend_leap;
		final boolean pend_dls;
		final int sync_status;

		second = Integer.parseInt(timestring.substring(8, 10));
		minute = Integer.parseInt(timestring.substring(10, 12));
		hour = Integer.parseInt(timestring.substring(12, 14));
		day = Integer.parseInt(timestring.substring(14, 16));

		// Month at 17..19 (only character 16 is skipped), year at 19..21, sign at 21, offset hours
		// at 22..24 and minutes at 24..26.
		month = Integer.parseInt(timestring.substring(17, 19));

		year = 2000 + Integer.parseInt(timestring.substring(19, 21));

		final char c_sign = timestring.charAt(21);
		final int sign = (c_sign == '+') ? +1 : -1;

		final int diff_hours = Integer.parseInt(timestring.substring(22, 24));
		final int diff_minutes = sign * (diff_hours * 60 + Integer.parseInt(timestring.substring(24, 26)));

		final int status = Integer.parseInt(timestring.substring(6, 8), 16);
		is_dls = (status & 8) > 0;
		pend_leap = (status & 32) > 0;
		pend_dls = (status & 4) > 0;

		switch (status >> 6) {
			case 0:
				sync_status = 1;
				break;
			case 1:
				sync_status = 3;
				break;
			case 2:
				sync_status = 4;
				break;
			case 3:
				sync_status = 5;
				break;
			default:
				throw new HMCException_ConnectionFailure("illegal sync status in 6875 mode");
		}

		// ---------------- convert to UTC
		final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);

		cal.add(Calendar.MINUTE, -(diff_minutes) - ((is_dls) ? 60 : 0));

		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH) + 1;
		year = cal.get(Calendar.YEAR);
		// ---------------- END convert to UTC

		is_leapsec = (second == 60);
		if (forerun) {
			reception_timestamp -= 1000; // for 6875
		}
		return new DateTimeInfo(year, month, day, hour, minute, second, millis, diff_minutes, is_leapsec, is_dls, pend_leap, pend_dls,  reception_timestamp, sync_status);
	}

	/**
	 * Uses two code-2 requests: the first reply carries the time and status, and the second
	 * carries the offset. The reception timestamp comes from the first reply only.
	 */
	private DateTimeInfo getDateTimeInfo_method_hopf6870() throws HMCException_ConnectionFailure { // {{{
		final String timestring;
		long reception_timestamp;
		int diff_minutes;
		try {
			getViewDriver().unlockNextString(false);
			StringConnection.Answer answer = m_stringConnection.request((byte) 2, "", 1200);

			timestring = answer.text;
			reception_timestamp = answer.timestamp;

			getViewDriver().unlockNextString(false);
			answer = m_stringConnection.request((byte) 2, "", 1200);

			// After the four header characters: sign at 0, hours at 1..3, and minutes at 4..6,
			// with character 3 skipped. Each part must lie in 0..60, so an unknown sign or an
			// out-of-range value throws RuntimeException.
			final String s = answer.text.substring(4); // chop off header
			final char s_sign = s.charAt(0);
			final int sign;
			if (s_sign == '+') {
				sign = 1;
			} else if (s_sign == '-') {
				sign = -1;
			} else {
				throw new RuntimeException("Illegal HopfText1 Timezone String format: " + s);
			}
			final int hours = Integer.parseInt(s.substring(1, 3));
			if (hours < 0 || hours > 60) { throw new RuntimeException("Illegal HopfText1 Timezone String format: " + s); }
			final int minutes = Integer.parseInt(s.substring(4, 6));
			if (minutes < 0 || minutes > 60) { throw new RuntimeException("Illegal HopfText1 Timezone String format: " + s); }

			diff_minutes = sign * (hours * 60 + minutes);

		} catch (final HMCException_ConnectionFailure exc) {
			throw exc;
		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}

		int millis = 0;
		// Time layout: hour at 7..9, minute at 10..12, second at 13..15, day at 16..18, month at
		// 19..21 and year at 22..24; the single characters between the fields are skipped.
		int hour = Integer.parseInt(timestring.substring(7, 9));
		int minute = Integer.parseInt(timestring.substring(10, 12));
		int second = Integer.parseInt(timestring.substring(13, 15));
		int day = Integer.parseInt(timestring.substring(16, 18));
		int month = Integer.parseInt(timestring.substring(19, 21));
		int year = 2000 + Integer.parseInt(timestring.substring(22, 24));

		// generate leap second info
		final boolean is_leapsec;
		// Computed from the raw second before any conversion, so a reading of 60 is reported as a
		// leap second.
		is_leapsec = (second == 60);

		// generate status info
		final boolean is_dls;
		final boolean pend_leap;
		final boolean pend_dls;
		final int sync_status;

		// Status in hex at 4..6. Besides the bits used by 6842, bit 16 marks that the reading is
		// local time.
		final int status = Integer.parseInt(timestring.substring(4, 6), 16);

		is_dls = (status & 8) > 0;
		final boolean is_loc_time = (status & 16) > 0;

		pend_leap = (status & 32) > 0;
		pend_dls = (status & 4) > 0;

		switch (status >> 6) {
			case 0:
				sync_status = 1;
				break;
			case 1:
				sync_status = 3;
				break;
			case 2:
				sync_status = 4;
				break;
			case 3:
				sync_status = 5;
				break;
			default:
				throw new HMCException_ConnectionFailure("illegal sync status in 6870 mode");
		}

		// ---------------- convert to UTC

		if (is_dls || is_loc_time) {
			final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(0);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);

			cal.add(Calendar.MINUTE, -(diff_minutes) - ((is_dls) ? 60 : 0));

			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);
			day = cal.get(Calendar.DAY_OF_MONTH);
			month = cal.get(Calendar.MONTH) + 1;
			year = cal.get(Calendar.YEAR);
		}
		// ---------------- END convert to UTC

		reception_timestamp -= 1000; // for 6870
		// The reception timestamp has already been moved 1000 ms earlier, and this happens on
		// every 6870 reading.
		return new DateTimeInfo(year, month, day, hour, minute, second, millis, diff_minutes, is_leapsec, is_dls, pend_leap, pend_dls, reception_timestamp, sync_status);
	} // }}}

	private DateTimeInfo getDateTimeInfo_method_hopf7001() throws HMCException_ConnectionFailure { // {{{

		try {
			// Sends the formatter's framed query; this reader applies no forerun correction to the
			// timestamp.
			String text = m_formatter.format("");
			getViewDriver().unlockNextString(false);
			final StringConnection.Answer answer = m_stringConnection.request((byte) 2, text, 1200);

			final String timestring = answer.text;
			long reception_timestamp = answer.timestamp;

			// All positions below are relative to s, which starts after seven header characters.
			String s = timestring.substring(7); // chop off header

			final int millis = 0;
			// Field order in s: status at 6..8, then second, minute, hour and day at 8..16, month
			// at 18..20 and year at 20..22.
			int hour = Integer.parseInt(s.substring(12, 14));
			int minute = Integer.parseInt(s.substring(10, 12));
			int second = Integer.parseInt(s.substring(8, 10));
			int day = Integer.parseInt(s.substring(14, 16));
			int month = Integer.parseInt(s.substring(18, 20));
			int year = 2000 + Integer.parseInt(s.substring(20, 22));
			final int diff_hours = Integer.parseInt(s.substring(22, 24));
			// An offset-hours value of 80 or more means a positive offset. For example, "81" with
			// "30" gives +90 minutes, and "01" with "00" gives -60.
			final int sign = (diff_hours >= 80) ? 1 : -1;
			final int diff_minutes;
			{
				int tmp_hours = diff_hours % 80;
				diff_minutes = sign * (tmp_hours * 60 + Integer.parseInt(s.substring(24, 26)));
			}

			// generate leap second info
			final boolean is_leapsec;
			is_leapsec = (second == 60);

			// generate status info
			final boolean is_dls;
			final boolean pend_leap;
			final boolean pend_dls;
			final int sync_status;

			final int status = Integer.parseInt(s.substring(6, 8), 16);

			is_dls = (status & 8) > 0;
			pend_leap = (status & 32) > 0;
			// Here the pending-DLS flag is bit 2, not bit 4 as in the other readers.
			pend_dls = (status & 2) > 0;

			switch (status >> 6) {
				case 0:
					sync_status = 1;
					break;
				case 1:
					sync_status = 3;
					break;
				case 2:
					sync_status = 4;
					break;
				case 3:
					sync_status = 5;
					break;
				default:
					throw new HMCException_ConnectionFailure("illegal sync status in 6875 mode");
			}

			// ---------------- convert to UTC
			{
				final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.setTimeInMillis(0);
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month - 1);
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, second);

				cal.add(Calendar.MINUTE, -(diff_minutes) - ((is_dls) ? 60 : 0));

				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);
				second = cal.get(Calendar.SECOND);
				day = cal.get(Calendar.DAY_OF_MONTH);
				month = cal.get(Calendar.MONTH) + 1;
				year = cal.get(Calendar.YEAR);
				// ---------------- END convert to UTC
			}
			// now we are in utc time

			return new DateTimeInfo(year, month, day, hour, minute, second, millis, diff_minutes, is_leapsec, is_dls, pend_leap, pend_dls, reception_timestamp, sync_status);

		} catch (final HMCException_ConnectionFailure exc) {
			throw exc;
		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}

	} // }}}

	private DateTimeInfo getDateTimeInfo_method_hopf8021() throws HMCException_ConnectionFailure { // {{{
		try {
			System.out.println("MainDevice_getDateTime...");
			final String text = "";
			int checksum = 0;
			// XOR of every character of the query text. It is sent as two hex digits after '*',
			// followed by CR LF and the character 0x03.
			for (int size = text.length(), i = 0; i < size; i++) {
				checksum ^= text.charAt(i);
			}
			getViewDriver().unlockNextString(false);
			final StringConnection.Answer answer = m_stringConnection.request((byte) 2, text + '*' + Helper.two_digits_hex(checksum) + "\r\n" + (char) 0x03, 1200);

			final String timestring = answer.text;
			long reception_timestamp = answer.timestamp;

			// parse data and convert to millis point
			String s;

			// convert milis since day/year
			s = timestring.substring(9, 19);
			// Ten hex digits at 9..19 give the milliseconds since the start of the year, with day
			// 1 counted as one whole day; four hex digits at 20..24 give the year.
			long millis_year = Long.parseLong(s, 16);

			// convert year
			s = timestring.substring(20, 24);
			int year = Integer.parseInt(s, 16);
			if (year == 0) {
				// fall back to 2000 when the device sends no year
				year = 2000;
			}
			int millis;
			// For example, 86,401,500 decomposes into 500 ms, 1 s, 0 min, 0 h and day_of_year 1,
			// which lands on January 1.
			millis = (int) (millis_year % 1000);

			long raw = millis_year / 1000;
			int second = (int) (raw % 60);

			raw /= 60;
			int minute = (int) (raw % 60);

			raw /= 60;
			int hour = (int) (raw % 24);

			raw /= 24;
			int day_of_year = (int) raw;

			// Epoch zero followed by setting YEAR gives 00:00 UTC on January 1 of that year, and
			// the day offset is counted from there.
			GregorianCalendar cal = new GregorianCalendar(UTC);
			cal.setTimeInMillis(0);
			cal.set(java.util.Calendar.YEAR, year);
			// the device counts the day of the year from 1, as setDateTime_method_hopf8021 sends it
			cal.add(GregorianCalendar.DAY_OF_YEAR, day_of_year - 1);
			int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
			int month = cal.get(java.util.Calendar.MONTH) + 1;

			s = timestring.substring(25, 29);
			int raw_diff = Integer.parseInt(s, 16);
			// high byte is signed
			int diff_minutes = (byte) (raw_diff >> 8) * 256 + (raw_diff % 256);

			boolean is_leapsec = (second == 60);

			s = timestring.substring(30, 38);
			// Only the first status byte, at 30..32, feeds the flags: bit 16 is DLS, bit 2 a
			// pending leap second and bit 8 a pending DLS change.
			int status_b1 = Integer.parseInt(timestring.substring(30, 32), 16);
			Integer.parseInt(timestring.substring(32, 34), 16);
			Integer.parseInt(timestring.substring(34, 36), 16);
			Integer.parseInt(timestring.substring(36, 38), 16);

			boolean is_dls = (status_b1 & 16) > 0;
			boolean pend_leap = (status_b1 & 2) > 0;

			boolean pend_dls = (status_b1 & 8) > 0;

			int sync_status;

			// The top three bits give 0 to 7, which map to sync status 1, then 2 for 1..3, 3 for
			// 4, 4 for 5..6 and 5 for 7.
			switch (status_b1 >> 5) {
				case 0:
					sync_status = 1;
					break;
				case 1:
				case 2:
				case 3:
					sync_status = 2;
					break;
				case 4:
					sync_status = 3;
					break;
				case 5:
				case 6:
					sync_status = 4;
					break;
				case 7:
					sync_status = 5;
					break;
				default:
					throw new HMCException_ConnectionFailure("illegal sync status in 6875 mode");
			}

			// Every 8021 reading has its reception timestamp moved 1000 ms earlier.
			reception_timestamp -= 1000;
			return new DateTimeInfo(year, month, day, hour, minute, second, millis, diff_minutes, is_leapsec, is_dls, pend_leap, pend_dls, reception_timestamp, sync_status);

		} catch (final HMCException_ConnectionFailure exc) {
			throw exc;
		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	/**
	 * Reads the current string to copy its last two characters, reads the offset and DLS through a
	 * second request, then sends the new local time. That makes three code-2 exchanges in total.
	 */
	private void setDateTime_method_hopf6875(long utcTimestamp) throws HMCException_ConnectionFailure { // {{{
		try {

			getViewDriver().unlockNextString(true);
			StringConnection.Answer answer = m_stringConnection.request((byte) 2, "", 1200);

			String timestring = answer.text;
			String s_timeout = timestring.substring(timestring.length() - 2, timestring.length());

			// The local time is the UTC input plus the device offset, plus one hour when DLS is
			// active. For example, 10:00 UTC with +60 and DLS gives 12:00.
			final DateTimeInfo dti = getDateTimeInfo_method_hopf6875(false);
			long ts = utcTimestamp;
			ts += dti.diff_minutes * 60 * 1000;
			if (dti.is_daylight_saving_time) {
				ts += 1000 * 60 * 60;
			}

			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(ts);

			final String s_hou = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.HOUR_OF_DAY));
			final String s_min = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MINUTE));
			final String s_sec = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.SECOND));

			final String s_day = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.DAY_OF_MONTH));
			final String s_mon = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MONTH) + 1);
			final String s_yea = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.YEAR) % 100);

			// Converts Calendar's Sunday=1 to Saturday=7 into Monday=1 to Sunday=7: Sunday becomes
			// 7, Monday 1 and Saturday 6.
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			if (weekday == 1) {
				weekday = 7;
			} else {
				weekday = weekday - 1;
			}
			// ---------------------------------------------------------------

			getViewDriver().unlockNextString(true);
			// The weekday is written as a single digit and the offset as "+0000". CR LF and 0x03
			// are appended directly rather than through the formatter.
			answer = m_stringConnection.request((byte) 2, //
					"" //
							+ s_sec //
							+ s_min //
							+ s_hou //
							+ s_day //
							+ weekday //
							+ s_mon //
							+ s_yea //
							+ "+0000" //
							+ s_timeout
							+ "\r\n" //
							+ (char) 0x03, 1200);

		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	/**
	 * Reads the offset and DLS through getDateTimeInfo_method_hopf6870 (two requests), then sends
	 * the local time.
	 */
	private void setDateTime_method_hopf6870(final long utcTimestamp) throws HMCException_ConnectionFailure { // {{{
		try {

			// ---------------------------------------------------------------
			final DateTimeInfo dti = getDateTimeInfo_method_hopf6870();

			long ts = utcTimestamp;
			ts += dti.diff_minutes * 60 * 1000;
			if (dti.is_daylight_saving_time) {
				ts += 1000 * 60 * 60;
			}

			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(ts);

			final String s_hou = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.HOUR_OF_DAY));
			final String s_min = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MINUTE));
			final String s_sec = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.SECOND));

			final String s_day = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.DAY_OF_MONTH));
			final String s_mon = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MONTH) + 1);
			final String s_yea = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.YEAR) % 100);

			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			if (weekday == 1) {
				weekday = 7;
			} else {
				weekday = weekday - 1;
			}
			// ---------------------------------------------------------------

			getViewDriver().unlockNextString(true);
			// Comma-separated, with the hour first and the weekday last, framed with CR LF and
			// 0x03 without the formatter.
			m_stringConnection.request((byte) 2, //
					"" + s_hou + "," //
							+ s_min + "," //
							+ s_sec + "," //
							+ s_day + "," //
							+ s_mon + "," //
							+ s_yea + "," //
							+ weekday + "\r\n" //
							+ (char) 0x03, 1200);

		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	
	
	/**
	 * Reads the offset and DLS with the 7001 reader, then sends the local time, with a two-digit
	 * weekday, through the formatter.
	 */
	private void setDateTime_method_hopf7001(final long utcTimestamp) throws HMCException_ConnectionFailure { // {{{
		try {
			// ---------------------------------------------------------------
			final DateTimeInfo dti = getDateTimeInfo_method_hopf7001();

			long ts = utcTimestamp;
			ts += dti.diff_minutes * 60 * 1000;
			if (dti.is_daylight_saving_time) {
				ts += 1000 * 60 * 60;
			}

			final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(ts);

			final String s_hou = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.HOUR_OF_DAY));
			final String s_min = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MINUTE));
			final String s_sec = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.SECOND));

			final String s_day = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.DAY_OF_MONTH));
			final String s_mon = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MONTH) + 1);
			final String s_yea = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.YEAR) % 100);

			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			if (weekday == 1) {
				weekday = 7;
			} else {
				weekday = weekday - 1;
			}

			final String s_weekday = at.ixtenia.tools.utilities.Helper.two_digits_dec(weekday);

			// ---------------------------------------------------------------

			final String text = m_formatter.format("" //
					+ s_sec //
					+ s_min //
					+ s_hou //
					+ s_day //
					+ s_weekday //
					+ s_mon //
					+ s_yea //
			);
			getViewDriver().unlockNextString(true);

			m_stringConnection.request((byte) 2, text, 1200);

		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	private void setDateTime_method_hopf8021(final long utcTimestamp) throws HMCException_ConnectionFailure { // {{{
		try {
			// Encodes the UTC timestamp itself; unlike the other writers, no offset or DLS shift
			// is applied.
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(utcTimestamp);

			long doy = cal.get(GregorianCalendar.DAY_OF_YEAR);
			long hod = cal.get(GregorianCalendar.HOUR_OF_DAY);
			long min = cal.get(GregorianCalendar.MINUTE);
			long sec = cal.get(GregorianCalendar.SECOND);
			long mil = cal.get(GregorianCalendar.MILLISECOND);

			// Milliseconds counted with the day of year starting at 1, matching the 8021 reader.
			// For example, January 2 at 00:00:00.000 gives 2 * 86,400,000 = 172,800,000, which is
			// a4cb800 in hex, padded to 10 characters.
			long moy;
			moy = doy;
			moy *= 24;
			moy += hod;
			moy *= 60;
			moy += min;
			moy *= 60;
			moy += sec;
			moy *= 1000;
			moy += mil;
			String s_moy = Long.toString(moy, 16);
			s_moy = Helper.fillup_zero(s_moy, 10);

			// The full year in hex, padded to 4 characters, which matches the four hex digits the
			// reader takes at 20..24.
			long yea = cal.get(GregorianCalendar.YEAR);
			String s_yea = Long.toString(yea, 16);
			s_yea = Helper.fillup_zero(s_yea, 4);

			// The fields are joined with semicolons after the fixed command text, and the
			// formatter frames the result.
			String text = m_formatter.format(":TIME:00;" + s_moy + ";" + s_yea);
			getViewDriver().unlockNextString(true);
			m_stringConnection.request((byte) 2, text, 1200);

		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	private void setDateTime_method_hopf6842(final long utcTimestamp) throws HMCException_ConnectionFailure { // {{{
		try {

			// ---------------------------------------------------------------
			getViewDriver().unlockNextString(true);
			// Uses the formatter's framed query to fetch the current string for the copied
			// characters; getDateTimeInfo_method_hopf6842 below sends a second query for the
			// offset.
			StringConnection.Answer answer = m_stringConnection.request((byte) 2, getFormatter().format(""), 1200);

			final String timestring = answer.text;
			// Characters 27..31 of the current reading, just past the offset field that the 6842
			// reader ends at 27, are copied unchanged into the set string.
			final String s_timeout = timestring.substring(27, 31);

			final DateTimeInfo dti = getDateTimeInfo_method_hopf6842(false);
			long ts = utcTimestamp;
			ts += dti.diff_minutes * 60 * 1000;
			if (dti.is_daylight_saving_time) {
				ts += 1000 * 60 * 60;
			}

			final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(ts);

			final String s_hou = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.HOUR_OF_DAY));
			final String s_min = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MINUTE));
			final String s_sec = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.SECOND));

			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			if (weekday == 1) {
				weekday = 7;
			} else {
				weekday = weekday - 1;
			}
			// The weekday goes out as two digits here, followed by a fixed "+0000" offset and the
			// copied characters.
			final String s_weekday = at.ixtenia.tools.utilities.Helper.two_digits_dec(weekday);

			final String s_day = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.DAY_OF_MONTH));
			final String s_mon = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.MONTH) + 1);
			final String s_yea = at.ixtenia.tools.utilities.Helper.two_digits_dec(cal.get(Calendar.YEAR) % 100);

			// ---------------------------------------------------------------

			getViewDriver().unlockNextString(true);
			m_stringConnection.request((byte) 2, //
					getFormatter().format("" //
							+ s_sec //
							+ s_min //
							+ s_hou //
							+ s_day //
							+ s_weekday //
							+ s_mon //
							+ s_yea //
							+ "+0000"//
							+ s_timeout
					), 1200);

		} catch (final StringConnection.TimeoutException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure("Timeout: " + toString());
		}
	} // }}}

	// ------------------------------------------------------------------------------------------

	@Override
	public void reset() throws HMCException_ConnectionFailure { // {{{

		final Node resetNode = Helper.get_first(privateNode.getChildNodes(), "reset");
		if (resetNode == null) {
			// just NO-OP
			final RuntimeException exc = new RuntimeException("Reset-NO-OP was performed on rs232 main device " + deviceDescriptor);
			exc.printStackTrace();
			return;
		} else {
			final Node sendNode = Helper.get_first(resetNode.getChildNodes(), "send");
			final Node receiveNode = Helper.get_first(resetNode.getChildNodes(), "receive");

			// A reset node needs both a send child and a receive child; otherwise the call fails
			// with RuntimeException before anything is sent.
			if ((sendNode == null) || (receiveNode == null)) { throw new RuntimeException("Invalid reset node."); }

			try {
				// The answer obtained by get_send for the send node is checked by receive against
				// the receive node. Any exception from either call becomes
				// HMCException_ConnectionFailure.
				final String answer = m_formatter.get_send(sendNode);
				m_formatter.receive(receiveNode, answer);
			} catch (final Exception exc) {
				exc.printStackTrace();
				throw new HMCException_ConnectionFailure(exc.toString());
			}
		}
	} // }}}

	@Override
	public boolean isResettable() { // {{{
		// Returns true exactly when reset() would send something rather than only log.
		final Node resetNode = Helper.get_first(privateNode.getChildNodes(), "reset");
		if (resetNode != null) {
			return true;
		} else {
			return false;
		}
	} // }}}

	@Override
	public void disposeImpl() {
		if (m_keepaliveTimer != null) {
			// The listeners are removed before stopping, so the keepalive body cannot run again
			// even if a timer event is already queued.
			Helper.removeActionListeners(m_keepaliveTimer);
			m_keepaliveTimer.stop();
			m_keepaliveTimer = null;
		}

		m_stringConnection.dispose();
	}

	public SerialStringConnection getSerialStringConnection() {
		// The cast throws ClassCastException unless the device was created over a serial line.
		return (SerialStringConnection) m_stringConnection;
	}

	public StringConnection getStringConnection() {
		return m_stringConnection;
	}

	@Override
	public boolean isRemovable() { // {{{
		return true;
	} // }}}

	@Override
	public boolean isDisconnectable() { // {{{
		return true;
	} // }}}

	// Sets the Device ID of this device and passes it on to the formatter.
	public void setDeviceID(final String i_deviceID) {
		m_deviceID = i_deviceID;
		// The formatter keeps its own copy of the ID, so both must be updated together.
		m_formatter.setDeviceID(m_deviceID);
	}

	@Override
	public String getDeviceID() {
		return m_deviceID;
	}

	public RS232Formatter getFormatter() {
		return m_formatter;
	}

	private void check_fw_ver() throws HMCException_ConnectionFailure {
		final StringConnection stringConnection = getStringConnection();
		check_fw_ver(stringConnection);
	}

	private void check_fw_ver(final StringConnection serconn) throws HMCException_ConnectionFailure {
		if (!deviceDescriptor.deviceType.equals("")) {
			final StringConnection.HopfDevice hopfdev = serconn.probeHopfDeviceVersion(deviceDescriptor.deviceType);

			// The descriptor's version must have at least four characters, and only its first four
			// are compared with the probed version.
			final String pure_dev_ver = deviceDescriptor.deviceVersion.substring(0, 4);
			if (!hopfdev.deviceVersion.equals(pure_dev_ver)) { // no exact version match
				// Because && binds tighter than ||, the check passes if the descriptor has four
				// characters ending in "xx" and its first two match the device, or if it is
				// "xxxx". For example, "12xx" accepts a device at "1234" and rejects one at
				// "1334".
				if (deviceDescriptor.deviceVersion.length() == 4 && deviceDescriptor.deviceVersion.endsWith("xx") && hopfdev.deviceVersion.substring(0, 2).equals(deviceDescriptor.deviceVersion.substring(0, 2)) || deviceDescriptor.deviceVersion.equals("xxxx")) {
					// minor device match - let's pass through...
				} else {
					// no match allowed... throw exception
					throw new HMCException_ConnectionFailure(Localizer.localize("@STR_WrongDeviceVersion") + hopfdev.deviceVersion);
				}
			}
		}
	}

	public void remove_this_device() {
		if (m_keepaliveTimer != null) {
			Helper.removeActionListeners(m_keepaliveTimer);
			m_keepaliveTimer.stop();
			m_keepaliveTimer = null;
		}
		// propagate immediately to the root device
		Device device = this;
		// Walks up the virtual parents, so the outermost device is the one disconnected. For
		// example, removing a subdevice disconnects the device at the top of its chain.
		for (Device vParent = device.getSubdeviceManager().getVirtualParent(); vParent != null; vParent = device.getSubdeviceManager().getVirtualParent()) {
			device = vParent;
		}
		MainFrame.getInstance().disconnectDevice(device);
	}

	public final int getTimeout() {
		return m_timeout;
	}

	public final void setTimeout(final int i_timeout) {
		m_timeout = i_timeout;
		// Keeps the formatter's timeout in step with m_timeout; the board-data methods read
		// m_timeout on each call.
		m_formatter.setTimeout(m_timeout);
	}
}
