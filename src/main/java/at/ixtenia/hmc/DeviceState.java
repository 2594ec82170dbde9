/*
 * Defines a fixed set of device-state constants, each with a long name, a short tag, a gravity
 * from 0 to 4 and a nak flag. getDeviceState maps a gravity and nak flag back to one of these
 * constants, and unite combines two states. The constructor is private, so the constants below are
 * the only instances.
 */
package at.ixtenia.hmc;

public class DeviceState
{

///////////////////////////////////////////////////////////////////////////////

  public final String name;
  public final String abbrev;
  /**
   * Ordering of severity from 0 to 4; unite relies on the larger value being the more severe one.
   */
  public final int    gravity;
  /**
   * Only gravities 2 to 4 have separate nak variants.
   */
  public final boolean nak;

///////////////////////////////////////////////////////////////////////////////

  private DeviceState(String i_name,
                      String i_abbrev,
                      int i_gravity,
                      boolean i_nak)
  {
    name    = i_name;
    abbrev  = i_abbrev;
    gravity = i_gravity;
    nak     = i_nak;
  }

///////////////////////////////////////////////////////////////////////////////

public static DeviceState getDeviceState(int i_gravity, boolean i_nak)
  {
    // For gravity 0 or 1 the nak flag is ignored, so the IGNORED_* constants are never returned
    // here. Any value outside 0 to 4 throws.
    switch(i_gravity)
    {
      case 0:
        return NORMAL;
      case 1:
        return UNKNOWN;
      case 2:
        return (i_nak
                ? INFO_NAK
                : INFO);
      case 3:
        return (i_nak
                ? WARNING_NAK
                : WARNING);
      case 4:
        return (i_nak
                ? ALERT_NAK
                : ALERT);
      default:
        throw new RuntimeException("illegal DeviceState gravity value: " +
                                   i_gravity);
    }
  }

///////////////////////////////////////////////////////////////////////////////

  public static DeviceState unite(DeviceState ds1, DeviceState ds2)
  {
    // Both arguments must be non-null. Example: WARNING (3, false) with INFO_NAK (2, true) gives
    // gravity 3 and nak true, which is WARNING_NAK.
    final int gravity = Math.max(ds1.gravity, ds2.gravity);
    final boolean nak = ds1.nak || ds2.nak;

    return getDeviceState(gravity, nak);
  }

///////////////////////////////////////////////////////////////////////////////

  // DeviceState-constants
  public static final DeviceState NORMAL =
    new DeviceState("DEVICESTATE_NORMAL", "NORMAL", 0, false);
  /**
   * Gravity 0 without nak, the same as NORMAL, so unite with these states gives NORMAL or whatever
   * the other state is.
   */
  public static final DeviceState IGNORED_ALERT =
    new DeviceState("DEVICESTATE_IGNORED_ALERT", "IGNORED_ALERT", 0, false);
  public static final DeviceState IGNORED_WARNING =
    new DeviceState("DEVICESTATE_IGNORED_WARNING", "IGNORED_WARNING", 0, false);
  public static final DeviceState UNKNOWN =
    new DeviceState("DEVICESTATE_UNKNOWN", "UNKNOWN", 1, false);
  public static final DeviceState INFO =
    new DeviceState("DEVICESTATE_INFO", "INFO", 2, false);
  public static final DeviceState INFO_NAK =
    new DeviceState("DEVICESTATE_INFO_NAK", "INFO_NAK", 2, true);
  public static final DeviceState WARNING =
    new DeviceState("DEVICESTATE_WARNING", "WARNING", 3, false);
  public static final DeviceState WARNING_NAK =
    new DeviceState("DEVICESTATE_WARNING_NAK", "WARNING_NAK", 3, true);
  public static final DeviceState ALERT =
    new DeviceState("DEVICESTATE_ALERT", "ALERT", 4, false);
  public static final DeviceState ALERT_NAK =
    new DeviceState("DEVICESTATE_ALERT_NAK", "ALERT_NAK", 4, true);

///////////////////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Returns the long name, not abbrev.
    return name;
  }
}
