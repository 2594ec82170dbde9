/*
 * Immutable record of a device's identification: device string, major and minor version, version
 * date and serial, all set once in the constructor.
 */
package at.ixtenia.hmc;

public final class PCIDInfo {

  public final String device;

  public final int ver_major, ver_minor;

  public final String ver_date;

  public final String serial;

  public PCIDInfo(String i_device , int i_ver_major , int i_ver_minor ,
                  String i_ver_date , String i_serial) {
    device = i_device;
    ver_major = i_ver_major;
    ver_minor = i_ver_minor;
    ver_date = i_ver_date;
    serial = i_serial;
  }

}
