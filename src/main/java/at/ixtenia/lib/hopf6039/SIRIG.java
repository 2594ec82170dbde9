package at.ixtenia.lib.hopf6039;

/**
 * Holder for the IRIG time base; only LOCAL (0) and UTC (1) are defined.
 */
public class SIRIG
{
	public static final short LOCAL = 0;
	public static final short UTC   = 1;
	
	public short timebase;	// Local(0): Reception ist UTC + UserOffset
							// UTC(1)  : Reception immer im UTC
}
