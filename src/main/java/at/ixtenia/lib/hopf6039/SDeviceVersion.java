/*
 * Record passed to the native version query; clock_type_id can be compared with CLOCK_TYPE_DCF77
 * or CLOCK_TYPE_GPS, which match the Hopf6039 constants.
 */
package at.ixtenia.lib.hopf6039;

public class SDeviceVersion
{
	public final static int CLOCK_TYPE_DCF77 = 1;
	public final static int CLOCK_TYPE_GPS	 = 2;
	
	public int			 fw_major;
	public int			 fw_minor;
	public String		 fw_version;
	public int			 date_year;
	public int			 date_month;
	public int			 date_day;
	public String		 date;
	public	int			 clock_type_id;
	public String		 clock_type;
}
