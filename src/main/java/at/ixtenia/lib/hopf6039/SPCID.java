/*
 * Plain record of eight int and eight String fields, handed to the native PCID query by
 * Hopf6039.getPCID; the strings stay null until filled.
 */
package at.ixtenia.lib.hopf6039;

public class SPCID
{
	public int			hw_ver;
	public int			modifications;
	public int			gps_receiver;
	public int			emulator_settings;
	public int			mach_prog_ver;
	public int			unlocked_features;
	public int			original_h8_special_prog;
	public int			h8_special_prog;
	
	public String		device;
	public String		serial;
	public String		commission_id;
	public String		h8_ver;
	public String		h8_date;
	public String		h8_checksum;
	public String		original_h8_date;
	public String		original_h8_ver;
}
