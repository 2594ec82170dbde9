package at.ixtenia.lib.hopf6039;

/**
 * Arrays are fixed at MAX_NUMSAT entries. Native code fills them and must not exceed that length.
 */
public class SSatData
{
	public final static int		MAX_NUMSAT = 8;
	
	public final static short POS_3D = 1;
	public final static short POS_FIXED = 0;
	
	public short	mode;
	public int		visible;
	public int[] 	satNr             = new int[MAX_NUMSAT];   // from 1 to 32 satNr[index] = status, index from 0 ... MAX_NUMSAT
	public int[] 	SNRatio           = new int[MAX_NUMSAT];   // unit 1
}
