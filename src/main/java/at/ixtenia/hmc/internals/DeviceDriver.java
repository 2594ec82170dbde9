package at.ixtenia.hmc.internals;

import java.util.HashMap;

/**
 * this class encapsulates all information of a driver as found in a driver file, it is immutable
 */
public class DeviceDriver {
	public final byte[] xml;
    public final Class code_viewDriver;
    public final Class code_subdeviceManager;
    public final Class code_deviceImpl;
	public final HashMap files;

	/**
	 * The codeDeviceDriver class is stored as code_deviceImpl; callers pass view driver, subdevice
	 * manager, then device driver.
	 */
	DeviceDriver (byte[] xml, Class codeViewDriver, Class codeSubdeviceManager, Class codeDeviceDriver, HashMap files) {
		this.xml = xml;
		code_viewDriver = codeViewDriver;
		code_subdeviceManager = codeSubdeviceManager;
		code_deviceImpl = codeDeviceDriver;
		this.files = files;
	}
}
