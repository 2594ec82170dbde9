package at.ixtenia.hmc.attribute_managers;

import at.ixtenia.hmc.AttributeContainer;
import at.ixtenia.hmc.AttributeManager;
import at.ixtenia.hmc.Context;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

/**
 * An <code>AttributeManager</code> for accessing fields in a
 * <code>HexSnmpDataBuffer</code> as timezone data. This class can exchange the data
 * to/from a <code>IntData</code> unit of the type "timezone".
 *
 * @see		IntData
 * @see HexSnmpDataBuffer
 * @see		AttributeManager
 */
public final class AttributeManager_timezone extends AttributeManager
{
	// #############
	// ### types ###
	// #############

	/** the unique ID of this AttributeManager type */
	final static Class this_class = AttributeManager_timezone.class;

	/** the unique type name of this AttributeManager type */
	final static String type_name = "timezone";

	// ###############
	// ### options ###
	// ###############
	private static final int FORMAT_MINUTES_DEC = 101;
	/**
	 * Format codes are only compared for equality in the switches below; 1xx are decimal, 2xx hex
	 * and 1001+ the hopf layouts.
	 */
	private static final int FORMAT_HOURS_DEC = 102;
	private static final int FORMAT_HALF_HOURS_DEC = 103;
	private static final int FORMAT_MINUTES_HEX = 201;
	private static final int FORMAT_HOURS_HEX = 202;
	private static final int FORMAT_HALF_HOURS_HEX = 203;

	private static final int FORMAT_HOPF_TEXT1 = 1001;
	private static final int FORMAT_HOPF_BIN1 = 1002;

	/**
	 * Fixed once in the constructor. Unknown format names throw there, so the switch defaults
	 * cannot be reached by a constructed instance.
	 */
	private final int m_format;

	/**
	 * Width of the last string given to pass_vars. retrieve_vars pads its output to this width, so
	 * it is 0 until pass_vars has run once.
	 */
	private int m_strlen = 0;

	// ######################################
	// ### construction / parsing / output ###
	// ######################################

	/**
	 * Constructor of AttributeManager_timezone: This extends the params of AttributeManager
	 */
	public AttributeManager_timezone (
		AttributeContainer.Proxy i_acont, Context i_Context)
	{
		super(i_acont, i_Context);

		final String format = i_acont.getMetaData().format;

		// The type is checked before the format is parsed, so a proxy of the wrong type fails with
		// its type in the message.
		if (! i_acont.getMetaData().type.equals(type_name))
		{
			throw new RuntimeException
			(
				"AttributeManager_timezone expects a 'timezone' type "
				+"AttributeContainer.Proxy, not '"
				+i_acont.getMetaData().type+"'");
		}

		// expected/possible formats:

		if (format.equals("") || format.equals("minutes") || format.equals("minutes_bin"))
			m_format = FORMAT_MINUTES_DEC;
		else if (format.equals("hours") || format.equals("hours_bin"))
			m_format = FORMAT_HOURS_DEC;
		else if (format.equals("half_hours") || format.equals("half_hours_bin"))
			m_format = FORMAT_HALF_HOURS_DEC;

		else if (format.equals("minutes_hex"))
			m_format = FORMAT_MINUTES_HEX;
		else if (format.equals("hours_hex"))
			m_format = FORMAT_HOURS_HEX;
		else if (format.equals("half_hours_hex"))
			m_format = FORMAT_HALF_HOURS_HEX;

		else if (format.equals("hopf_text1"))
			m_format = FORMAT_HOPF_TEXT1;
		else if (format.equals("hopf_bin1"))
			m_format = FORMAT_HOPF_BIN1;

		else
			throw new RuntimeException("Unsupported format for "
					+this_class+": "+m_metadata.format);
	}

	// ###############
	// ### methods ###
	// ###############

	/**
	 * Just a convenience method to cast the <code>m_proxy</code> to
	 * the correct proxy type.
	 */
	private IntData.Proxy dobp ()
	{
		// The cast holds because createDataObject always builds an IntData for this manager type.
		return (IntData.Proxy)m_proxy;
	}

	/**
	 * The implementation of <code>pass_vars()</code> interprets the timezone
	 * stored in the parameter according to the format given in the
	 * XML file and stores the resulting minutes (suitable for
	 * <code>IntData</code> containing data type "timezone") in the
	 * <code>DataObject</code> represented by this <code>Manager</code>.
	 *
	 * @param vars	This parameter MUST have exactly 1 element.
	 *
	 * @see	#retrieve_vars
	 */
	public void pass_vars (String[] vars)
	{
		// A timezone attribute carries exactly one field.
		Errors._assert(vars.length == 1);

		final String s = vars[0];
		// Set before parsing, so a string that fails to parse still changes the width used by
		// retrieve_vars.
		m_strlen = s.length();
		// NumberFormatException from Integer.parseInt propagates, and then the stored value is
		// left unchanged.
		final long minutes = getMinutesFromString(s);

		dobp().setValue(minutes);
	}
	/**
	 * The implementation of <code>retrieve_vars()</code> inverses the result
	 * to <code>pass_vars()</code> (see for more details).
	 *
	 * @see	#pass_vars
	 */
	public String[] retrieve_vars ()
	{
		// ### get stored data ###
		final long minutes = dobp().getValue();

		final String[] result = new String[1];

		// #################################
		// ### choose output (see format ###
		// #################################

		final String s = getStringFromMinutes((int)minutes);

		// fill the output buffer:
		final StringBuffer sb = new StringBuffer(m_strlen);
		// Left-pads with '0' up to the remembered width, e.g. width 4 turns "3c" into "003C". A
		// longer string is neither padded nor truncated.
		for (int nullslen = m_strlen - s.length();
				sb.length() < nullslen; sb.append("0"));
		// Upper case keeps hex digits in one style, e.g. "3c" is written as "3C".
		sb.append(s.toUpperCase());
		result[0] = sb.toString();
		return result;
	}

	/**
	 * This method is used by <code>Context.addContextItemByAttributeName()</code>
	 * to create the <code>DataObject</code> used to store the this
	 * <code>AttibuteManager</code>'s <code>HexSnmpDataBuffer</code> into the value
	 * retrieved from the device, resp. the user in the TransferList.
	 *
	 * @see AttributeManager
	 * @see IntData
	 */
	public static DataObject createDataObject() { return new IntData(0L); }

	private int getMinutesFromString(final String s)
	{
		switch (m_format)
		{
			case FORMAT_MINUTES_DEC:
				return Integer.parseInt(s);
			case FORMAT_HOURS_DEC:
				// For example "2" gives 120 minutes and "-1" gives -60.
				return Integer.parseInt(s) * 60;
			case FORMAT_HALF_HOURS_DEC:
				return Integer.parseInt(s) * 30;

			case FORMAT_MINUTES_HEX:
				// Hex is read without a prefix, e.g. "3C" gives 60 minutes and "B" read as half
				// hours gives 330.
				return Integer.parseInt(s, 16);
			case FORMAT_HOURS_HEX:
				return Integer.parseInt(s, 16) * 60;
			case FORMAT_HALF_HOURS_HEX:
				return Integer.parseInt(s, 16) * 30;

			case FORMAT_HOPF_TEXT1:
				return processHopfText1(s);
			case FORMAT_HOPF_BIN1:
				return processHopfBin1(s);

			default:
				throw new RuntimeException("Illegal format: "+m_format);
		}
	}

	private String getStringFromMinutes (final int minutes_in)
	{
		switch (m_format)
		{
			case FORMAT_MINUTES_DEC:
				return Helper.n_digits_dec(minutes_in, m_strlen);
			case FORMAT_HOURS_DEC:
				// Only whole units can be written in this format, so other values throw instead of
				// being rounded.
				if (minutes_in%60 != 0) throw new RuntimeException
					("TimeZone Data incompatible with format 'hours' "+minutes_in+" minutes");
				return Helper.n_digits_dec(minutes_in/60, m_strlen);
			case FORMAT_HALF_HOURS_DEC:
				if (minutes_in%30 != 0) throw new RuntimeException
					("TimeZone Data incompatible with format 'hours' "+minutes_in+" minutes");
				return Helper.n_digits_dec(minutes_in/30, m_strlen);

			case FORMAT_MINUTES_HEX:
				return Helper.n_digits_hex(minutes_in, m_strlen);
			case FORMAT_HOURS_HEX:
				if (minutes_in%60 != 0) throw new RuntimeException
					("TimeZone Data incompatible with format 'hours' "+minutes_in+" minutes");
				return Helper.n_digits_hex(minutes_in/60, m_strlen);
			case FORMAT_HALF_HOURS_HEX:
				if (minutes_in%30 != 0) throw new RuntimeException
					("TimeZone Data incompatible with format 'hours' "+minutes_in+" minutes");
				return Helper.n_digits_hex(minutes_in/30, m_strlen);

			case FORMAT_HOPF_TEXT1:
			{
				// Zero is written with '+', and -90 is written as "-0130".
				final char sign = (minutes_in >= 0) ? '+' : '-';
				final int minutes = Math.abs(minutes_in);
				return String.valueOf(sign) + Helper.two_digits_dec(minutes/60) + Helper.two_digits_dec(minutes%60);
			}

			case FORMAT_HOPF_BIN1:
			{
				System.out.println("format hopf_bin1 generating...");
				// positive offsets are marked by adding 80 to the hours
				final int import_digit = (minutes_in > 0) ? 80 : 0;
				final int minutes = Math.abs(minutes_in);
				return Helper.two_digits_dec(import_digit + minutes/60)
						+ Helper.two_digits_dec(minutes%60);
			}

			default:
				throw new RuntimeException("Unavailable format");
		}
	}

	private int processHopfText1(final String s)
	{
		// The layout is a sign, two hour digits and two minute digits, e.g. "+0530" gives 330.
		Errors._assert(s.length() == 5);

		final char c_sign = s.charAt(0);
		final int sign;
		if (c_sign == '+') sign = 1;
		else if (c_sign == '-') sign = -1;
		else throw new RuntimeException("Illegal HopfText1 Timezone String format: "+s);

		int hours = Integer.parseInt(s.substring(1, 3));
		if (hours < 0 || hours > 60) throw new RuntimeException("Illegal HopfText1 Timezone String format: "+s);

		int minutes = Integer.parseInt(s.substring(3, 5));
		if (minutes < 0 || minutes > 60) throw new RuntimeException("Illegal HopfText1 Timezone String format: "+s);

		return sign*(hours*60 + minutes);
	}
	private int processHopfBin1(final String s)
	{
		// The layout is two hour digits, carrying the +80 marker, followed by two minute digits.
		Errors._assert(s.length() == 4);

		int hours = Integer.parseInt(s.substring(0, 2));
		// An hour field of 80 or more means positive, so "8130" gives +90 and "0130" gives -90.
		// "0000" gives 0.
		final int sign = (hours >= 80) ? 1 : -1;
		hours %= 80;
		if (hours < 0 || hours > 60) throw new RuntimeException("Illegal HopfText1 Timezone String format: "+s);

		final int minutes = Integer.parseInt(s.substring(2, 4));
		if (minutes < 0 || minutes > 60) throw new RuntimeException("Illegal HopfText1 Timezone String format: "+s);

		return sign*(hours*60 + minutes);
	}
}
