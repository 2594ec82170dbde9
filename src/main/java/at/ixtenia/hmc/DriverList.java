package at.ixtenia.hmc;

import at.ixtenia.tools.utilities.Errors;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the contents of the "drivers/" directory (more exactly
 * of the *.drv files in it) if its <i>create()</i> factory method is called.
 * It provides convenient methods to iterate through the contents of the drivers
 * directory.
 */
public class DriverList
{

 //////////////////////////////////////////////////////////////////////////////

  private final Set m_setDeviceTypes;
  /**
   * Keys: device type to channels; "type/channel" to device versions; "type_version_channel" to
   * driver versions; the same key with a 4-character version prefix to special firmwares;
   * "type_firmware_channel" to firmware driver versions.
   */
  private final Map m_mapChannelsForDeviceTypes;
  private final Map m_mapAvailableDeviceVersions;
  private final Map m_mapAvailableVersions;
  private final Map m_mapSpecialFirmwares;
  private final Map m_mapSpecialFirmwareVersions;

 //////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a <i>DriverList</i>-object.
   */
  private DriverList(
    Set i_setDeviceTypes,
    Map i_mapChannelsForDeviceTypes,
    Map i_mapAvailableDeviceVersions,
    Map i_mapAvailableVersions,
    Map i_mapSpecialFirmwares,
    Map i_mapSpecialFirmwareVersions)
  {
    m_setDeviceTypes = Collections.unmodifiableSet(i_setDeviceTypes);
    m_mapChannelsForDeviceTypes =
      Collections.unmodifiableMap(i_mapChannelsForDeviceTypes);
    m_mapAvailableDeviceVersions =
      Collections.unmodifiableMap(i_mapAvailableDeviceVersions);
    m_mapAvailableVersions = Collections.unmodifiableMap(i_mapAvailableVersions);
    m_mapSpecialFirmwares = Collections.unmodifiableMap(i_mapSpecialFirmwares);
    m_mapSpecialFirmwareVersions =
      Collections.unmodifiableMap(i_mapSpecialFirmwareVersions);
  }

 //////////////////////////////////////////////////////////////////////////////

  /**
   * @return the set of available device types
   */
  public Set<String> getDeviceTypes()
  {
    return m_setDeviceTypes;
  }

 //////////////////////////////////////////////////////////////////////////////

  /**
   * @param devtype device type
   * @return returns the set of channels of devices of type <i>devtype</i>
   */
  public Set<String> getChannelsForDeviceType(String devtype)
  {
    // Returns null for a device type with no driver file.
    return (Set) (m_mapChannelsForDeviceTypes.get(devtype));
  }

 //////////////////////////////////////////////////////////////////////////////

  /**
   * @param deviceType device type
   * @param channelID channel of the device
   *
   * @return the set of device versions for a device type
   */
  public Set<String> getAvailableDeviceVersions(String deviceType, String channelID)
  {
    // The separator here is '/', unlike the '_' keys, and must match the key built in create().
    String tc = deviceType + '/' + channelID;
    return (Set) m_mapAvailableDeviceVersions.get(tc);
  }

 //////////////////////////////////////////////////////////////////////////////

  /**
   * @param deviceType device type
   * @param deviceVersion device version
   * @param channelID channelID of the device
   *
   * @return the set of available versions for a device
   */
  public Set<String> getAvailableVersions(String deviceType,
                                  String deviceVersion,
                                  String channelID)
  {
    String tvc = deviceType + '_' + deviceVersion + '_' + channelID;
    return (Set) m_mapAvailableVersions.get(tvc);
  }

 //////////////////////////////////////////////////////////////////////////////

  /**
   * @param deviceType device type
   * @param deviceVersion device version
   * @param channelID channelID of the device
   *
   * @return the set special firmwares for a device
   */
  public Set<String> getSpecialFirmwares(String deviceType,
                                 String deviceVersion,
                                 String channelID)
  {
    String tvc = deviceType + '_' + deviceVersion + '_' + channelID;
    return (Set) m_mapSpecialFirmwares.get(tvc);
  }

 //////////////////////////////////////////////////////////////////////////////

  /**
   * @param deviceType device type
   * @param specialFirmware special firmware version (9 characters)
   * @param channelID channelID of the device
   *
   * @return the set of available versions for a device using a special firmware
   */
  public Set<String> getSpecialFirmwareVersions(String deviceType,
                                        String specialFirmware,
                                        String channelID)
  {
    String stvc = deviceType + '_' + specialFirmware + '_' + channelID;
    return (Set) m_mapSpecialFirmwareVersions.get(stvc);
  }

 //////////////////////////////////////////////////////////////////////////////

  /**
   * Factory method that creates a new <i>DriverList</i>-object.
   */
  public static DriverList create()
  {
    File file = new File("drivers/");
    // listFiles returns null when the path is not a directory, so sorting would then fail.
    Errors._assert(file.isDirectory(),
                   "file.isDirectory()");

    File[] driver_files = file.listFiles(new FileFilter()
      {
        public boolean accept(File file)
        {
          return file.getName().endsWith(".drv");
        }
      }
                                         );

    // Sorted so files are handled and logged in a stable order; the sets themselves do not keep
    // it.
    Arrays.sort(driver_files);

    int size = driver_files.length;
    Set deviceTypes = new HashSet();
    Map channelsForDeviceTypes = new HashMap();
    Map availableDeviceVersions = new HashMap();
    Map availableVersions = new HashMap();
    Map specialFirmwares = new HashMap();
    Map specialFirmwareVersions = new HashMap();
    for(int i = 0; i < size; i++)
    {
      String filename = driver_files[i].getName();

      // Files whose names begin with "common" are not device drivers.
      if(filename.startsWith("common"))
      {
        continue;
      }
      int length     = filename.length();
      // Strips the 4-character ".drv" suffix that the filter guarantees.
      String driverID = filename.substring(0, length - 4);

      final String[] split = driverID.split("_");
      // Names with more or fewer than four underscore-separated parts are skipped; a part holding
      // '_' would shift the rest.
      if(split.length != 4)
      {
        System.err.println("Corrupt driver file name: " + filename);
        continue;
      }

      // file name parts: deviceType, deviceVersion, channelID, driverVersion
      final String deviceType    = split[0];
      final String deviceVersion = split[1];
      final String channelID     = split[2];
      final String driverVersion = split[3];

      // Type and channel are recorded before the version checks, so skipped files still list them.
      deviceTypes.add(deviceType);

      Set channels = (Set) channelsForDeviceTypes.get(deviceType);
      if(channels == null)
      {
        channels = new HashSet();
        channelsForDeviceTypes.put(deviceType, channels);
      }
      channels.add(channelID);

      // A 4-character device version is a normal driver, 9 characters a special firmware.
      if(deviceVersion.length() == 4) // normal driver
      {
        // Only driver versions beginning with "v" are listed.
        if(!driverVersion.startsWith("v"))
        {
          continue;
        }

        final String tc = deviceType + '/' + channelID;
        final String tvc = deviceType + '_' + deviceVersion + '_' + channelID;

        Set device_versions = (Set) (availableDeviceVersions.get(tc));
        Set versions = (Set) (availableVersions.get(tvc));

        if(device_versions == null)
        {
          device_versions = new HashSet();
          availableDeviceVersions.put(tc, device_versions);
        }
        if(versions == null)
        {
          versions = new HashSet();
          availableVersions.put(tvc, versions);
        }

        if(Errors.DEBUG_LEVEL < 100)
        {
          System.out.println("adding " + driverVersion +
                             " for " + tvc);
        }
        System.out.println(
          "DriverList.create: adding device version " + deviceVersion + " to " +
          tc);
        device_versions.add(deviceVersion);
        versions.add(driverVersion);
      }
      else //special firmware
      {
        if(deviceVersion.length() != 9)
        {
          Errors._assert(false,
                         "illegal length of deviceVersion \"" + deviceVersion +
                         "\": " +
                         deviceVersion.length());
          continue;
        }

        // The special firmware is filed under its first 4 characters, so getSpecialFirmwares takes
        // the plain device version.
        final String tvc =
          deviceType +
          '_' +
          deviceVersion.substring(0, 4) +
          '_' +
          channelID;
        Set firmwares = (Set) (specialFirmwares.get(tvc));
        if(firmwares == null)
        {
          firmwares = new HashSet();
          specialFirmwares.put(tvc, firmwares);
        }

        if(Errors.DEBUG_LEVEL < 100)
        {
          System.out.println("adding special firmware " + deviceVersion +
                             " for " + tvc);
        }
        // The firmware is recorded even when its driver version below is skipped.
        firmwares.add(deviceVersion);

        if(!driverVersion.startsWith("v"))
        {
          continue;
        }
        final String stvc =
          deviceType + '_' + deviceVersion + '_' + channelID;

        Set versions = (Set) (specialFirmwareVersions.get(stvc));
        if(versions == null)
        {
          versions = new HashSet();
          specialFirmwareVersions.put(stvc, versions);
        }

        if(Errors.DEBUG_LEVEL < 100)
        {
          System.out.println("adding " + driverVersion +
                             " for " + stvc);
        }
        versions.add(driverVersion);
      }
    }

    return new DriverList(
      deviceTypes,
      channelsForDeviceTypes,
      availableDeviceVersions,
      availableVersions,
      specialFirmwares,
      specialFirmwareVersions);
  }

}
