/*
 * Builds a PCI device from a registered driver. create parses and validates the driver's XML and
 * checks its driver/desc/device and private nodes. It then reflectively constructs the driver's
 * DeviceImpl with the new device, gets a context manager from it and initializes the device. Once
 * initialized, the device forwards date/time, reset and resettable calls to that DeviceImpl. The
 * constructor is private, so create is the way to obtain an instance.
 */
package at.ixtenia.hmc.drivers.direct;

import at.ixtenia.hmc.ContextManager;
import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DeviceState;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.devices.DateTimeInfo;
import at.ixtenia.hmc.devices.DateTimeUnavailableException;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.internals.DeviceDriver;
import at.ixtenia.hmc.internals.DriverManager;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class MainDevice extends Device {
	////// Icon
	private static final Image IMAGE_TREE = ImageLoader.loadImageFromResource("pics/buttons/tree/pci_c_02.png");
	private static final Icon ICON_TREE = new ImageIcon(IMAGE_TREE);
	private final String m_name;

	/**
	 * Null until the four-argument init runs; the date/time and reset methods below dereference
	 * it, so they need init to have completed.
	 */
	private DeviceImpl m_deviceImpl;

	///////////////////////////////////////////////////////////////////////// MAIN ////////////////////////////////////////////////////////////////////////

	private MainDevice (DeviceDescriptor i_deviceDescriptor, String i_name, DeviceDriver i_driver, Object i_param) throws HMCException {
		super(i_deviceDescriptor, i_driver, i_param);
		m_deviceImpl = null;
		m_name = i_name;
	}

	/**
	 * The inherited three-argument init is blocked because this device cannot work without a
	 * DeviceImpl.
	 */
	public void init(Node i_node_loc, ContextManager i_conman, ViewDriver i_viewDriver) {
		throw new RuntimeException("DeviceImpl required, so use the other init(...) method.");
	}
	/**
	 * The implementation is stored after pre_init and before post_init. The given view driver is
	 * ignored, and null is passed on instead.
	 */
	public void init(Node i_root_node, ContextManager i_conman, ViewDriver i_viewDriver, DeviceImpl i_deviceImpl) throws HMCException {
		super.pre_init(i_root_node, i_conman, null);
		m_deviceImpl = i_deviceImpl;
		super.post_init();
	}

	public static MainDevice create(DeviceDescriptor i_deviceDescriptor) throws HMCException {
		return create(i_deviceDescriptor, null);
	}
	/**
	 * i_param is handed both to the Device constructor and to the DeviceImpl constructor.
	 */
	public static MainDevice create(DeviceDescriptor i_deviceDescriptor, Object i_param) throws HMCException {

		// get DocumentBuilderFactory
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// set parser configuration
		factory.setValidating(true);

		// create a builder
		final DocumentBuilder docb;
		try {
			docb = factory.newDocumentBuilder();
		} catch (ParserConfigurationException exc) {
			throw new RuntimeException(exc);
		}
		final Document doc;

		// get the document model
		String driver_name = i_deviceDescriptor.driverID;
		DeviceDriver driver = DriverManager.getDriver(driver_name);
		// The driver's XML is parsed from the driver's in-memory bytes, not from a file.
		InputStream source = new ByteArrayInputStream(driver.xml);

		try {
			// base path of the directory holding driver.dtd, used to resolve the DTD reference
			URL url = MainDevice.class.getResource("/at/ixtenia/hmc/drivers/driver.dtd");
			String path = url.toString();
			// Removes the 10 characters of "driver.dtd", so ".../drivers/driver.dtd" becomes
			// ".../drivers/". That directory is the system ID against which a relative DTD
			// reference in the driver XML is resolved.
			path = path.substring(0, path.length()-10);
			doc = docb.parse(source, path);
		} catch (SAXException sax_exc) {
			// A parsing error occurred; the xml input is not valid
			sax_exc.printStackTrace();
			// Parse failures and read failures are both reported as a corrupt file named after the
			// driver ID plus ".drv", after the stack trace is printed.
			throw new HMCException_CorruptFile(driver_name+".drv");
		} catch (IOException exc) {
			exc.printStackTrace();
			throw new HMCException_CorruptFile(driver_name+".drv");
		}

		final NodeList nol = doc.getChildNodes();

		// The required structure is driver > desc > device, with a name attribute on device that
		// becomes the device name, plus a private node under driver. A missing node ends in a
		// RuntimeException.
		final Node rootNode = Helper.get_first(nol, "driver");
		if (rootNode == null) throw new RuntimeException("root node not found");

		final Node descNode = Helper.get_first(rootNode.getChildNodes(), "desc");
		if (descNode == null) throw new RuntimeException("missing node 'desc'");

		final Node deviceNode = Helper.get_first(descNode.getChildNodes(), "device");
		if (deviceNode == null) throw new RuntimeException("missing node 'device'");

		final String devname = deviceNode.getAttributes().getNamedItem("name").getNodeValue();
		if (rootNode.getChildNodes().getLength() == 0)
			throw new RuntimeException("root children not found");

		final Node privateNode = Helper.get_first(rootNode.getChildNodes(), "private");
		if (privateNode == null)
			throw new RuntimeException("private node not found");

		// The device is created before its implementation because the implementation's constructor
		// receives it as its third argument.
		final MainDevice maindev = new MainDevice(i_deviceDescriptor, devname, driver, i_param);

		DeviceImpl deviceImpl = null;

		if (driver.code_deviceImpl != null) {

			// create device impl
			try {
				// The implementation class needs a public constructor taking (DeviceDriver,
				// Object, Device). Any failure to find or run it becomes an
				// HMCException_ConnectionFailure with a localized message, which reports the
				// constructor's own exception when the constructor threw.
				Constructor constructor = driver.code_deviceImpl.getConstructor(new Class[]{DeviceDriver.class, Object.class, Device.class});
				if (constructor != null)
					deviceImpl = (DeviceImpl)constructor.newInstance(new Object[]{driver, i_param, maindev});
				else
					throw new HMCException_ConnectionFailure("No fitting ctor in driver code. ctors:\n" + Helper.toString(driver.code_deviceImpl.getConstructors()));
			} catch (InvocationTargetException exc) {
				exc.printStackTrace();
				throw new HMCException_ConnectionFailure(Localizer.localize("@error_initializing_device_driver") + "\n" + exc.getTargetException());
			} catch (Exception exc) {
				exc.printStackTrace();
				throw new HMCException_ConnectionFailure(Localizer.localize("@error_initializing_device_driver") + "\n" + exc);
			}

			// The context manager comes from the implementation and must exist before init, which
			// receives it.
			ContextManager conman = deviceImpl.createContextManager();

			maindev.init(rootNode, conman, null, deviceImpl);
			return maindev;

		} else {
			// A driver without implementation code cannot be used over this channel.
			throw new RuntimeException("Missing device driver in \"PCI\" channel (direct) driver " + driver_name);
		}
		

	}

	public String getConnectionName() {	return "PCI"; }
	public DeviceState getState() { return DeviceState.NORMAL; }
	public Icon getTreeIcon() {	return ICON_TREE; }
	public Image getTreeIconImage() {	return IMAGE_TREE; }
	public void disposeImpl() { }
	public boolean isRemovable() { return true; }
	public boolean isDisconnectable() { return true; }
	public DeviceImpl getDeviceImpl() {
		return m_deviceImpl;
	}
	/**
	 * No string connection exists for this channel.
	 */
	public StringConnection getConnection() {
		return null;
	}

	public DateTimeInfo getDateTime() throws DateTimeUnavailableException, HMCException_ConnectionFailure {
		DateTimeInfo dateTimeInfo = m_deviceImpl.getDateTime();
		// A null answer from the implementation is turned into a DateTimeUnavailableException
		// naming the device descriptor.
		if (dateTimeInfo == null) throw new DateTimeUnavailableException(deviceDescriptor.toString());
		else return dateTimeInfo;
	}
	public void setDateTime(long utcTimeStamp) throws DateTimeUnavailableException, HMCException_ConnectionFailure {
		m_deviceImpl.setDateTime(utcTimeStamp);
	}

	public void reset() throws HMCException_ConnectionFailure {
		m_deviceImpl.reset();
	}
	public boolean isResettable() {
		return m_deviceImpl.isResettable();
	}

}
