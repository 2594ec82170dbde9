/*
 * Describes a device by type, version, channel, driver version and connection, and converts it to
 * and from the one-line text form "name - type_version_channel_driver:connection". Whichever
 * constructor is used, driverID holds the four parts joined by '_', and a weight below 1.0 is
 * replaced by an estimate from the channel. load picks a driver factory by channelID, and
 * isCompatible compares two descriptors field by field, returning an empty string when they match
 * and a localized reason for the first difference otherwise.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.drivers.hopf_string.MainDevice;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bundles all neccessary informations for loading a device.
 */
public final class DeviceDescriptor implements Serializable
{
	/**
	 * Fixed so that serialized descriptors read back by ObjectInputStream keep a stable class
	 * version.
	 */
	public static final long serialVersionUID = 6987788884792155601L;

	/** Weightfactor; estimated from the channel if given below 1.0. */
	public final double weight;
	
	/** deviceName is a descriptive name only; it defaults to deviceType if empty. */
	public final String deviceName;

	public final String deviceType;

	/** deviceVersion is like "0101". */
	public final String deviceVersion;
	
	/**
	 * load recognizes "RS232", "TCPIP" and "PCI"; estWeight also depends on it.
	 */
	public final String channelID;
	
	/** driverVersion is like "v0101". */
	public final String driverVersion;
	
	/** connectionID depends on channel. */
	public final String connectionID;

	/** driverID is just: deviceType + '_' + deviceVersion + '_' + channelID + '_' + driverVersion */
	public final String driverID;
	
	/**
	 * fromString always sets this to true.
	 */
	public final boolean useViewDriver;

	/**
	 * Takes the parts separately and derives driverID; e.g. version "0101", channel "RS232" and
	 * driver "v0101" give "<type>_0101_RS232_v0101". deviceName is kept as given here, and a
	 * weight of 0.5 on "RS232" becomes 5.0.
	 */
	public DeviceDescriptor (
			double i_weight, String i_deviceName, String i_deviceType, String i_deviceVersion,
			String i_channelID, String i_driverVersion, String i_connectionID, boolean i_useViewDriver)
	{
		deviceName = i_deviceName;
		deviceType = i_deviceType;
		deviceVersion = i_deviceVersion;
		channelID = i_channelID;
		driverVersion = i_driverVersion;
		connectionID = i_connectionID;
		useViewDriver = i_useViewDriver;

		driverID = deviceType + '_' + deviceVersion + '_' + channelID + '_' + driverVersion;
		
		if (i_weight < 1.0)
			weight = estWeight (channelID);
		else
			weight = i_weight;
	}

	/**
	 * Splits driverID on '_' and asserts exactly four parts, so no part may contain '_'. An empty
	 * deviceName falls back to deviceType.
	 */
	public DeviceDescriptor (double i_weight, String i_deviceName, String i_driverID, String i_connectionID,
			boolean i_useViewDriver)
	{
		driverID = i_driverID;
		useViewDriver = i_useViewDriver;
		String[] split = driverID.split ("_");
		Errors._assert (split.length == 4, "split.length == 4");
		deviceType = split[0];
		deviceVersion = split[1];
		channelID = split[2];
		driverVersion = split[3];
		
		if (i_deviceName.equals (""))
			deviceName = deviceType;
		else
			deviceName = i_deviceName;
		connectionID = i_connectionID;
		
		if (i_weight < 1.0)
			weight = estWeight (channelID);
		else
			weight = i_weight;
	}
	
	/**
	 * Name up to the first " - ", four '_'-separated word parts, a colon, then the rest as the
	 * connection ID, which may be empty.
	 */
	static final Pattern pattern = Pattern.compile ("(.*?) - (\\w+)_(\\w+)_(\\w+)_(\\w+):(.*)");
	
	/**
	 * Inverse of toString: "Dev - T_0101_RS232_v0101:COM1" yields name "Dev" and connection
	 * "COM1". The weight is re-estimated from the channel, and a non-matching string throws a
	 * RuntimeException.
	 */
	public static DeviceDescriptor fromString (String str)
	{
		Matcher matcher = pattern.matcher (str);
		if (matcher.matches ()) {
			
			String deviceName = str.substring (matcher.start (1), matcher.end (1));
			String deviceType = str.substring (matcher.start (2), matcher.end (2));
			String deviceVersion = str.substring (matcher.start (3), matcher.end (3));
			String channelID = str.substring (matcher.start (4), matcher.end (4));
			String driverVersion = str.substring (matcher.start (5), matcher.end (5));
			String connectionID = str.substring (matcher.start (6), matcher.end (6));
			
			return new DeviceDescriptor (
					estWeight (channelID), deviceName, deviceType, deviceVersion, channelID, driverVersion,
					connectionID, true);
		} else {
			throw new RuntimeException ("Illegal DeviceDescriptor string: \"" + str + '\"');
		}
	}
	
	/**
	 * For example "Dev - T_0101_RS232_v0101:COM1".
	 */
	public String toString ()
	{
		return deviceName + " - " + driverID + ':' + connectionID;
	}
	
	/**
	 * Creates the device with the driver matching the channel.
	 */
	public Device load () throws HMCException
	{
		// RS232 and TCPIP share the same factory; PCI uses the direct driver, and any other
		// channel fails with a connection failure.
		if (channelID.equals ("RS232")) {
			return MainDevice.create (this);
		}
		if (channelID.equals("TCPIP")) {
			return MainDevice.create (this);
		}
		if (channelID.equals ("PCI")) {
			return at.ixtenia.hmc.drivers.direct.MainDevice.create (this);
		}
		throw new HMCException_ConnectionFailure (Localizer.localize ("@STR_UnsupportedChannel") + ": " + channelID);
	}

	/**
	 * "0101" becomes "01.01"; needs at least four characters.
	 */
	public String getDeviceVersion_dot ()
	{
		return deviceVersion.substring (0, 2) + '.' + deviceVersion.substring (2, 4);
	}
	
	/**
	 * Asserts the form 'v' plus four characters, so "v0101" becomes "01.01".
	 */
	public String getDriverVersion_dot ()
	{
		Errors._assert (driverVersion.startsWith ("v")  &&  driverVersion.length () == 5);
		return driverVersion.substring (1, 3) + '.' + driverVersion.substring (3, 5);
	}
	
	/**
	 * Drops a leading "hopf" prefix, e.g. "hopf1234" becomes "1234"; other types are returned
	 * unchanged.
	 */
	public String getDeviceType_reduced ()
	{
		if (deviceType.startsWith ("hopf"))
			return deviceType.substring (4);
		else
			return deviceType;
	}
	
	/**
	 * "PCI" gives 1.0, "RS232" gives 5.0, and any other channel 1.0.
	 */
	private static double estWeight (String i_channelID)
	{
		if (i_channelID.equals ("PCI"))
			return 1.0;
		if (i_channelID.equals ("RS232"))
			return 5.0;
		return 1.0;
	}
	
	/**
	 * The localized messages are resolved once, when the class is initialized.
	 */
	private static final String WRONG_DEVICE_TYPE = Localizer.localize ("@STR_WrongDeviceType");
	private static final String WRONG_DEVICE_VERSION = Localizer.localize ("@STR_WrongDeviceVersion");
	private static final String WRONG_CHANNEL_ID = Localizer.localize ("@STR_WrongChannelID");
	private static final String WRONG_DRIVER_VERSION = Localizer.localize ("@STR_WrongDriverVersion");

	public String isCompatible (DeviceDescriptor other)
	{
		return isCompatible (other, false);
	}

	/**
	 * Checks type, then version, channel and driver version, and returns the first mismatch;
	 * sloppy_mode compares only the type. Callers treat a non-empty result as incompatible.
	 */
	public String isCompatible (DeviceDescriptor other, boolean sloppy_mode)
	{
		if (!deviceType.equals (other.deviceType))
			return WRONG_DEVICE_TYPE;
		if (!sloppy_mode && !deviceVersion.equals (other.deviceVersion))
			return WRONG_DEVICE_VERSION;
		if (!sloppy_mode && !channelID.equals (other.channelID))
			return WRONG_CHANNEL_ID;
		if (!sloppy_mode && !driverVersion.equals (other.driverVersion))
			return WRONG_DRIVER_VERSION;
		return "";
	}
}
