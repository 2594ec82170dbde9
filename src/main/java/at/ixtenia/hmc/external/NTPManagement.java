/*
 * Queries an NTP daemon over UDP port 123 with two wire formats: mode 7 private requests, sent by
 * doquery_ntpdc, for the peer summary, system info, kernel info and peer details, and mode 6
 * control requests, sent by doquery_ntpq, for association IDs and per-peer variable text. Each
 * mode-7 getter builds an ordered list of CVar fields that mirrors the server's big-endian item
 * layout, wraps it in a CStruct, reads the item bytes returned by doquery_ntpdc and converts the
 * raw fields into PeerData, SysInfo, KernInfo or PeerDetails. The ntpq path reassembles fragmented
 * responses by byte offset and parses comma-separated name=value text into PeerData_ntpq. Each
 * query opens and closes its own socket with a 1000 ms receive timeout; the only state kept
 * between calls is the static ntpq sequence counter.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class NTPManagement {

	static String NTPDADDR = "localhost";

	static final double MAXDISPERSE = 16.0; /* max dispersion */
	static final int NTP_SHIFT = 8; /* 8 suitable for crystal time base */

	/*
	 * Implementation Number
	 */
	static final int IMPL_UNIV = 0; /* universal implementation */
	static final int IMPL_XNTPD_OLD = 2; /* earlier version */
	static final int IMPL_XNTPD = 3; /* this version */
	static final double NTP_FWEIGHT = .5; /* clock frequency weight (now 1/2) */

	/**
	 * Request codes go into the fourth byte of a mode-7 request, and the reply's request byte must
	 * echo the code or the reply is skipped. Of this table, only REQ_PEER_LIST_SUM, REQ_SYS_INFO,
	 * REQ_GET_KERNEL and REQ_PEER_INFO are sent by the methods below.
	 */
	static int REQ_PEER_LIST = 0; /* get raw peer list */
	static int REQ_PEER_LIST_SUM = 1; /* get summary peer list */
	static int REQ_PEER_INFO = 2; /* get standard peer info */
	static int REQ_PEER_STATS = 3; /* get standard peer statistics */
	static int REQ_SYS_INFO = 4; /* get system info */
	static int REQ_SYS_STATS = 5; /* get system stats */
	static int REQ_IO_STATS = 6; /* get i/o stats */
	static int REQ_MEM_STATS = 7; /* get stat counter memory */
	static int REQ_LOOP_INFO = 8; /* get loop filter variables */
	static int REQ_TIMER_STATS = 9; /* get timer stats */
	static int REQ_CONFIG = 10; /* configure a new peer */
	static int REQ_UNCONFIG = 11; /* unconfigure an existing peer */
	static int REQ_SET_SYS_FLAG = 12; /* set system flags */
	static int REQ_CLR_SYS_FLAG = 13; /* clear system flags */
	static int REQ_MONITOR = 14;
	static int REQ_NOMONITOR = 15;
	static int REQ_GET_RESTRICT = 16; /* get restrict list */
	static int REQ_RESADDFLAGS = 17; /* add flags to restrict list entry */
	static int REQ_RESSUBFLAGS = 18; /* remove flags from restrict list entry */
	static int REQ_UNRESTRICT = 19; /* remove entry from restrict list */
	static int REQ_MON_GETLIST = 20;
	static int REQ_RESET_STATS = 21; /* reset stat counters */
	static int REQ_RESET_PEER = 22; /* reset peer stats */
	static int REQ_REREAD_KEYS = 23; /* reread the keys file */
	static int REQ_DO_DIRTY_HACK = 24;
	static int REQ_DONT_DIRTY_HACK = 25;
	static int REQ_TRUSTKEY = 26; /* add a trusted key */
	static int REQ_UNTRUSTKEY = 27; /* remove a trusted key */
	static int REQ_AUTHINFO = 28; /* return authentication info */
	static int REQ_TRAPS = 29; /* return currently set traps */
	static int REQ_ADD_TRAP = 30; /* set a new trap */
	static int REQ_CLR_TRAP = 31; /* clear a trap */
	static int REQ_REQUEST_KEY = 32;
	static int REQ_CONTROL_KEY = 33;
	static int REQ_GET_CTLSTATS = 34; /* get control stats */
	static int REQ_GET_LEAPINFO = 35; /* get leap info */
	static int REQ_GET_CLOCKINFO = 36; /* get clock information */
	static int REQ_SET_CLKFUDGE = 37; /* set clock fudge factors */
	static int REQ_GET_KERNEL = 38; /* get kernel pll/pps information */
	static int REQ_GET_CLKBUGINFO = 39; /* get clock debugging info */
	static int REQ_SET_PRECISION = 41;
	static int REQ_MON_GETLIST_1 = 42;
	static int REQ_HOSTNAME_ASSOCID = 43;

	/**
	 * Maximum length of filenames
	 */
	static int MAXFILENAME = 128; /* max length of file name */

	static int MAXHOSTNAME = 512; /*
								  * max length of hostname
								  */
	static int NTP_MAXSTRLEN = 256; /*
									 * maximum string length
									 */
	static int MAXINTERFACES = 512; /*
									 * maximum interface number
									 */

	static int MIN_MAC_LEN = 12;

	/**
	 * Twenty bytes: the 12-byte minimum plus two four-byte words. doquery_ntpq adds it to 492 to
	 * get its fixed 512-byte request length, and doquery_ntpdc zeroes MAX_MAC_LEN - 4 = 16 bytes
	 * after the key ID.
	 */
	static int MAX_MAC_LEN = 12 + 2 * 4; /*
										 * max length of MAC field
										 */

	static final int impl_ver = 3;

	/*
	 * ntpdc response packet header: rm_vn_mode (response bit, more bit,
	 * version, mode), auth_seq (auth bit, sequence number), implementation,
	 * request, err_nitems (error code, number of items), mbz_itemsize (must be
	 * zero, item size in bytes), followed by the item data.
	 */

	static final int RESP_HEADER_SIZE = 8;
	static final int RESP_DATA_SIZE = (500);

	static final int NTP_UNREACH = 0x000C;
	static final int NTP_MINPOLL = 4;
	static final int NTP_MINDPOLL = 6;
	static final int NTP_MAXDPOLL = 10;
	/**
	 * NTP_MINPOLL and NTP_MAXPOLL clamp the poll exponent in get_peers, so the shown poll interval
	 * always lies between 1 << 4 = 16 and 1 << 17 = 131072 seconds.
	 */
	static final int NTP_MAXPOLL = 17;
	static final int NTP_BURST = 8;
	static final int BURST_DELAY = 2;
	static final int RESP_DELAY = 1;

	/* Error code bits */
	static final int INFO_OKAY = 0; /* no error */
	/**
	 * Compared with the top four bits of a mode-7 reply's err_nitems word (see INFO_ERR). Any
	 * nonzero code makes doquery_ntpdc throw instead of collecting data.
	 */
	static final int INFO_ERR_IMPL = 1; /* incompatible implementation */
	static final int INFO_ERR_REQ = 2; /* unimplemented request code */
	static final int INFO_ERR_FMT = 3; /* format error */
	static final int INFO_ERR_NODATA = 4; /* no data for this request */
	static final int INFO_ERR_AUTH = 7; /* authentication failure */

	/*
	 * Peer flags
	 */
	static final int INFO_FLAG_CONFIG = 0x1;
	/**
	 * Bits of the peer flags byte in mode-7 peer items. get_peers tests INFO_FLAG_SYSPEER to
	 * choose the '*' status character, and pflag_to_string names the bits for PeerDetails.
	 */
	static final int INFO_FLAG_SYSPEER = 0x2;
	static final int INFO_FLAG_BURST = 0x4;
	static final int INFO_FLAG_REFCLOCK = 0x8;
	static final int INFO_FLAG_PREFER = 0x10;
	static final int INFO_FLAG_AUTHENABLE = 0x20;
	static final int INFO_FLAG_SEL_CANDIDATE = 0x40;
	static final int INFO_FLAG_SHORTLIST = 0x80;
	static final int INFO_FLAG_IBURST = 0x100;

	/*
	 * System info flags
	 */
	static final int INFO_FLAG_BCLIENT = 0x1;
	/**
	 * System flag bits reuse the values of the peer flag bits, for example INFO_FLAG_BCLIENT and
	 * INFO_FLAG_CONFIG are both 0x1, so a bit's meaning depends on which field it was read from.
	 */
	static final int INFO_FLAG_AUTHENTICATE = 0x2;
	static final int INFO_FLAG_NTP = 0x4;
	static final int INFO_FLAG_KERNEL = 0x8;
	static final int INFO_FLAG_MONITOR = 0x40;
	static final int INFO_FLAG_FILEGEN = 0x80;
	static final int INFO_FLAG_CAL = 0x10;
	static final int INFO_FLAG_PPS_SYNC = 0x20;

	/*
	 * Month and day names for date strings.
	 */
	static String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
			"Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Both tables are indexed by struct_tm fields in prettydate: days by tm_wday with 0 for
	 * Sunday, months by tm_mon with 0 for January. An index outside the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String[] days = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	/*
	 * Kernel status bits.
	 */
	static final int STA_PLL = 0x0001; /* enable PLL updates (rw) */
	/**
	 * Bits of the 16-bit status word in the REQ_GET_KERNEL item. get_kerninfo copies each bit into
	 * a KernInfo boolean, and STA_NANO also picks nanosecond rather than microsecond scaling for
	 * the offset, precision and PPS jitter.
	 */
	static final int STA_PPSFREQ = 0x0002; /* enable PPS freq discipline (rw) */
	static final int STA_PPSTIME = 0x0004; /* enable PPS time discipline (rw) */
	static final int STA_FLL = 0x0008; /* select frequency-lock mode (rw) */
	static final int STA_INS = 0x0010; /* insert leap (rw) */
	static final int STA_DEL = 0x0020; /* delete leap (rw) */
	static final int STA_UNSYNC = 0x0040; /* clock unsynchronized (rw) */
	static final int STA_FREQHOLD = 0x0080; /* hold frequency (rw) */
	static final int STA_PPSSIGNAL = 0x0100; /* PPS signal present (ro) */
	static final int STA_PPSJITTER = 0x0200; /* PPS signal jitter exceeded (ro) */
	static final int STA_PPSWANDER = 0x0400; /* PPS signal wander exceeded (ro) */
	static final int STA_PPSERROR = 0x0800; /* PPS signal calibration error
											 * (ro)
											 */
	static final int STA_CLOCKERR = 0x1000; /* clock hardware fault (ro) */
	static final int STA_NANO = 0x2000; /* resolution (0 = us, 1 = ns) (ro) */
	static final int STA_MODE = 0x4000; /* mode (0 = PLL, 1 = FLL) (ro) */
	static final int STA_CLK = 0x8000; /* clock source (0 = external, 1 =
										* internal) (ro)
										*/
	/* read-only bits */
	static final int STA_RONLY = (STA_PPSSIGNAL | STA_PPSJITTER
			| STA_PPSWANDER | STA_PPSERROR | STA_CLOCKERR);

	/**
	 * A mode-6 header takes 12 bytes and may carry up to 468 data bytes. doquery_ntpq checks the
	 * request size against CTL_MAX_DATA_LEN and expects response data to begin right after
	 * CTL_HEADER_LEN.
	 */
	static final int CTL_HEADER_LEN = 12;
	static final int CTL_MAX_DATA_LEN = 468;

	/*
	 * Opcode bits
	 */
	static final int CTL_RESPONSE = 0x80;
	/**
	 * Bits of the second mode-6 header byte: the response, error and more-fragments flags share
	 * the byte with a 5-bit opcode, which is why requests mask the opcode with CTL_OP_MASK.
	 */
	static final int CTL_ERROR = 0x40;
	static final int CTL_MORE = 0x20;
	static final int CTL_OP_MASK = 0x1f;

	/*
	 * Error code bits
	 */
	static final int CERR_UNSPEC = 0;
	/**
	 * Server error codes read from the high byte of the 16-bit status word of a mode-6 reply that
	 * has the error bit set; doquery_ntpq maps each known code to its own message.
	 */
	static final int CERR_PERMISSION = 1;
	static final int CERR_BADFMT = 2;
	static final int CERR_BADOP = 3;
	static final int CERR_BADASSOC = 4;
	static final int CERR_UNKNOWNVAR = 5;
	static final int CERR_BADVALUE = 6;
	static final int CERR_RESTRICT = 7;

	/*
	 * Pseudo-error codes used for client-side errors.
	 */
	static final int ERR_UNSPEC = 256; /* return in case of error 0 received */
	/**
	 * These values start at 256 so they cannot clash with the one-byte codes sent by the server.
	 * doquery_ntpq replaces a server code of CERR_UNSPEC with ERR_UNSPEC before its switch.
	 */
	static final int ERR_INCOMPLETE = 257; /* overflow received without eom */
	static final int ERR_TIMEOUT = 258; /* user timeout */
	static final int ERR_TOOMUCH = 259; /* received too much data */

	/*
	 * Fragment limits for control responses.
	 */
	static final int MAXFRAGS = 24;
	/**
	 * At most MAXFRAGS fragments are accepted per mode-6 response. DATASIZE sets the size of the
	 * reassembly buffer, although fragments must end within 2880 bytes of its start.
	 */
	static final int DATASIZE = 11520;

	/*
	 * Peer variable indices.
	 */
	static final int HAVE_SRCADR = 0;
	static final int HAVE_DSTADR = 1;
	static final int HAVE_REFID = 1;
	static final int HAVE_STRATUM = 2;
	static final int HAVE_HPOLL = 3;
	static final int HAVE_PPOLL = 4;
	static final int HAVE_REACH = 5;
	static final int HAVE_DELAY = 6;
	static final int HAVE_OFFSET = 7;
	static final int HAVE_JITTER = 8;
	static final int HAVE_DISPERSION = 9;
	static final int HAVE_REC = 10;
	static final int HAVE_REFTIME = 11;
	static final int HAVE_SRCPORT = 12;
	static final int MAXHAVE = 13;

	/*
	 * Control message opcodes.
	 */
	static final int CTL_OP_UNSPEC = 0; /* unspecified */
	/**
	 * doquery_ntpq sends the opcode in the low five bits of the second header byte; get_assoc_ids
	 * uses CTL_OP_READSTAT and get_peer_ntpq uses CTL_OP_READVAR.
	 */
	static final int CTL_OP_READSTAT = 1; /* read status */
	static final int CTL_OP_READVAR = 2; /* read variables */
	static final int CTL_OP_WRITEVAR = 3; /* write variables */
	static final int CTL_OP_READCLOCK = 4; /* read clock variables */
	static final int CTL_OP_WRITECLOCK = 5; /* write clock variables */
	static final int CTL_OP_SETTRAP = 6; /* set trap address */
	static final int CTL_OP_ASYNCMSG = 7; /* asynchronous message */
	static final int CTL_OP_UNSETTRAP = 31; /* unset trap */
	static final int MAXVARLEN = 256; /* maximum length of a variable name */
	static final int MAXVALLEN = 400; /* maximum length of a variable value */

	/**
	 * base class for all CVar implementations
	 */
	abstract static class CVar {
		/**
		 * Label of the wire type, set once by each subclass constructor, for example "uint32" or
		 * "l_fp".
		 */
		protected final String typeName;

		/**
		 * @param i_typeName
		 */
		protected CVar(String i_typeName) {
			this.typeName = i_typeName;
		}

		/**
		 * read the data from the buffer, starting at the given index into the
		 * buffer.
		 *
		 * @param text
		 * @param idx
		 * @return the number of bytes read
		 */
		public abstract int read(byte[] text, int idx);

		/**
		 * write the data to the buffer, starting at the given index into the
		 * buffer.
		 *
		 * @param text
		 * @param idx
		 * @return the number of bytes written
		 */
		public abstract int write(byte[] text, int idx);

		/**
		 * @return the size of the data packet in bytes.
		 */
		public abstract int size();
	}

	/**
	 * Eight-byte big-endian signed field. read and write go through read_s64 and write_s64 and
	 * both report 8, so CStruct moves its cursor by the fixed field size.
	 */
	static final class CVar_int64 extends CVar {
		long value;

		public CVar_int64() {
			super("int64");
		}

		/**
		 * @return the value
		 */
		public long getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(long i_value) {
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_s64(text, idx));
			return 8;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_s64(text, idx, getValue());
			return 8;
		}

		@Override
		public int size() {
			return 8;
		}
	}

	/**
	 * Unsigned 32-bit field held in a long, because a Java int cannot hold values up to
	 * 4294967295. Addresses, reference IDs and NTP timestamp halves are read through this type.
	 */
	static final class CVar_uint32 extends CVar {
		long value;

		public CVar_uint32() {
			super("uint32");
		}

		/**
		 * @return the value
		 */
		public long getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(long i_value) {
			// The accepted range is 0 to 2^32 - 1. Values from read_u32 always fall in that range,
			// for example bytes FF FF FF FF give 4294967295, while -1 or 4294967296 passed by a
			// caller fail the Errors._assert check.
			Errors._assert(i_value >= 0 && i_value < (1L << 32));
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_u32(text, idx));
			return 4;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_u32(text, idx, getValue());
			return 4;
		}

		@Override
		public int size() {
			return 4;
		}
	}

	/**
	 * Four-byte big-endian signed field. get_kerninfo reads its offsets, errors and counters
	 * through this type, so 0xFFFFFFFE reads as -2 rather than a large positive number.
	 */
	static final class CVar_int32 extends CVar {
		int value;

		public CVar_int32() {
			super("int32");
		}

		public int getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(int i_value) {
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_s32(text, idx));
			return 4;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_s32(text, idx, getValue());
			return 4;
		}

		@Override
		public int size() {
			return 4;
		}
	}

	/**
	 * Unsigned 16-bit field stored in an int, so values above 32767 such as port numbers or status
	 * words stay positive.
	 */
	static final class CVar_uint16 extends CVar {
		int value;

		public CVar_uint16() {
			super("uint16");
		}

		/**
		 * @return the value
		 */
		public int getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(int i_value) {
			// Accepts 0 to 65535; read_u16 can only produce values in this range, so the check
			// matters for values set by callers, such as the port 123 in get_peer_details.
			Errors._assert(i_value >= 0 && i_value < (1 << 16));
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_u16(text, idx));
			return 2;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_u16(text, idx, getValue());
			return 2;
		}

		@Override
		public int size() {
			return 2;
		}
	}

	/**
	 * Two-byte big-endian signed field; read_s16 sign-extends, so bytes FF FE give -2.
	 */
	static final class CVar_int16 extends CVar {
		short value;

		public CVar_int16() {
			super("int16");
		}

		/**
		 * @return the value
		 */
		public short getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(short i_value) {
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_s16(text, idx));
			return 2;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_s16(text, idx, getValue());
			return 2;
		}

		@Override
		public int size() {
			return 2;
		}

	}

	/**
	 * Unsigned byte stored in a short, because Java's byte is signed and could not hold 128 to
	 * 255.
	 */
	static final class CVar_uint8 extends CVar {
		short value;

		public CVar_uint8() {
			super("uint8");
		}

		/**
		 * @return the value
		 */
		public short getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(short i_value) {
			// Accepts 0 to 255; for example get_peer_details copies each byte of an IPv6 address
			// in here after converting it to this range.
			Errors._assert(i_value >= 0 && i_value < (1 << 8));
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			// The byte is read as unsigned, so 0xFF becomes 255 rather than -1.
			setValue((short) Helper.ubyte(text[idx]));
			return 1;
		}

		@Override
		public int write(byte[] text, int idx) {
			text[idx] = (byte) value;
			return 1;
		}

		@Override
		public int size() {
			return 1;
		}
	}

	/**
	 * Signed byte field, used where the server sends signed exponents such as host and peer poll
	 * intervals and precision; 0xFA reads as -6.
	 */
	static final class CVar_int8 extends CVar {
		byte value;

		public CVar_int8() {
			super("int8");
		}

		public byte getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(byte i_value) {
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(text[idx]);
			return 1;
		}

		@Override
		public int write(byte[] text, int idx) {
			text[idx] = getValue();
			return 1;
		}

		@Override
		public int size() {
			return 1;
		}
	}

	/**
	 * Eight-byte NTP long fixed-point value: a signed 32-bit integer part and a 32-bit fraction,
	 * turned into a double by read_ntp_l_fp.
	 */
	static final class CVar_ntp_l_fp extends CVar {
		double value;

		public CVar_ntp_l_fp() {
			super("l_fp");
		}

		/**
		 * @return the value
		 */
		public double getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(double i_value) {
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_ntp_l_fp(text, idx));
			return 8;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_ntp_l_fp(text, idx, getValue());
			return 8;
		}

		@Override
		public int size() {
			return 8;
		}

	}

	/**
	 * Four-byte NTP short fixed-point value: a signed 16-bit integer part and a 16-bit fraction,
	 * turned into a double by read_ntp_s_fp.
	 */
	static final class CVar_ntp_s_fp extends CVar {
		double value;

		public CVar_ntp_s_fp() {
			super("s_fp");
		}

		/**
		 * @return the value
		 */
		public double getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(double i_value) {
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_ntp_s_fp(text, idx));
			return 4;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_ntp_s_fp(text, idx, getValue());
			return 4;
		}

		@Override
		public int size() {
			return 4;
		}
	}

	/**
	 * Four-byte unsigned NTP short fixed-point value with a 16-bit integer part and 16-bit
	 * fraction, turned into a double by read_ntp_u_fp.
	 */
	static final class CVar_ntp_u_fp extends CVar {
		double value;

		public CVar_ntp_u_fp() {
			super("u_fp");
		}

		/**
		 * @return the value
		 */
		public double getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(double i_value) {
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			setValue(read_ntp_u_fp(text, idx));
			return 4;
		}

		@Override
		public int write(byte[] text, int idx) {
			write_ntp_u_fp(text, idx, getValue());
			return 4;
		}

		@Override
		public int size() {
			return 4;
		}
	}

	/**
	 * Text field that always occupies num_chars bytes in the layout, whatever the length of its
	 * text.
	 */
	static final class CVar_cstr extends CVar {
		String value;
		/**
		 * Width of the field in bytes; read and write both return it so neighbouring fields keep
		 * fixed offsets.
		 */
		private final int num_chars;
		/**
		 * When true, the text ends at the first zero byte and a terminating zero must fit inside
		 * the field.
		 */
		private final boolean zero_limited;
		private final String encoding;

		public CVar_cstr(int num_chars, boolean zero_limited, String encoding) {
			// The label records width, zero-termination and encoding, for example
			// "cstr-16-zl-ISO8859-15" for a 16-byte field built with the one-argument constructor.
			super("cstr-" + num_chars + '-' + (zero_limited ? "zl-" : "")
					+ encoding);
			this.num_chars = num_chars;
			this.zero_limited = zero_limited;
			this.encoding = encoding;
			this.value = "";
		}

		public CVar_cstr(int num_chars) {
			// Default is a zero-terminated field in ISO8859-15.
			this(num_chars, true, "ISO8859-15");
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @param i_value
		 *            the value to set
		 */
		public void setValue(String i_value) {
			Errors._assert(i_value != null);
			value = i_value;
		}

		@Override
		public int read(byte[] text, int idx) {
			String str = new String(text, idx, num_chars);
			if (zero_limited) {
				str = str.split("\0")[0];
			}
			// Returning num_chars moves the CStruct cursor over the whole fixed-width field, even
			// when the text ends early.
			return num_chars;
		}

		@Override
		public int write(byte[] text, int idx) {
			if (zero_limited) {
				// With zero-termination, a 16-byte field takes at most 15 characters, as one byte
				// is kept for the terminator; longer text throws IndexOutOfBoundsException.
				if (value.length() + 1 > num_chars) {
					throw new IndexOutOfBoundsException();
				}

				// clear all data
				for (int i = 0; i < num_chars; ++i) {
					text[idx + i] = 0;
				}

				int size = value.length();
				for (int i = 0; i < size; i++) {
					text[idx + i] = 0;
				}
				text[idx + size] = 0;
			} else {
				// Without zero-termination the text may fill every one of the num_chars bytes.
				if (value.length() > num_chars) {
					throw new IndexOutOfBoundsException();
				}

				// clear all data
				for (int i = 0; i < num_chars; ++i) {
					text[idx + i] = 0;
				}

				int size = value.length();
				for (int i = 0; i < size; i++) {
					text[idx + i] = 0;
				}
			}
			return num_chars;
		}

		@Override
		public int size() {
			return num_chars;
		}
	}

	/**
	 * Ordered group of CVar fields read and written back to back with no gaps, so the list order
	 * is the wire layout. Inserting or removing a field moves every later offset and changes
	 * size().
	 */
	static final class CStruct {

		/**
		 * Kept in declaration order; read and write visit the fields in this order.
		 */
		private final CVar[] vars;

		public CStruct(CVar[] i_vars) {
			final int size = i_vars.length;
			{
				for (int i = 0; i < i_vars.length; ++i) {
					Errors._assert(i_vars[i] != null);
				}
			}
			// The array is cloned, so later changes to the caller's array do not change this
			// layout; the CVar objects themselves are shared, which lets the caller read their
			// values after read().
			vars = i_vars.clone();
		}

		public CStruct(Collection<CVar> i_vars) {
			CVar[] template = new CVar[i_vars.size()];
			// toArray fills and returns the array passed in when it is exactly large enough; the
			// assertion checks that this array was used.
			this.vars = i_vars.toArray(template);
			Errors._assert(vars == template);

			// check that no vars are null
			final int size = vars.length;
			{
				for (int i = 0; i < size; ++i) {
					Errors._assert(vars[i] != null);
				}
			}
		}

		/**
		 * Reads all variables in order from the buffer.
		 *
		 * @param text
		 * @param offset
		 * @return the number of bytes read
		 */
		public int read(byte[] text, int offset) {
			int idx = offset;
			final int size = vars.length;
			{
				for (int i = 0; i < size; ++i) {
					// Each field returns its byte count, which moves idx forward: a uint32, a
					// uint16 and a uint8 sit at offsets 0, 4 and 6, and read returns 7.
					idx += vars[i].read(text, idx);
				}
			}

			// Returns the bytes consumed rather than the end position, so callers can add it to
			// their own cursor.
			return idx - offset;
		}

		/**
		 * Writes all variables in order to the buffer.
		 *
		 * @param text
		 * @param offset
		 * @return the number of bytes written
		 */
		public int write(byte[] text, int offset) {
			int idx = offset;
			final int size = vars.length;
			{
				for (int i = 0; i < size; ++i) {
					// Writes the fields in the same order as read, so a layout built once serves
					// for both directions.
					idx += vars[i].write(text, idx);
				}
			}

			return idx - offset;
		}

		/**
		 * @return the total size of all variables in bytes
		 */
		public int size() {
			int idx = 0;
			final int size = vars.length;
			{
				for (int i = 0; i < size; ++i) {
					// Sum of the fixed field widths; for the 72-byte peer summary layout in
					// get_peers this equals the expected item size.
					idx += vars[i].size();
				}
			}

			return idx;
		}
	}

	/**
	 * One row of the mode-7 peer summary filled by get_peers. It implements raw Comparable, so
	 * compareTo casts its argument and throws ClassCastException for any other type.
	 */
	public final static class PeerData implements Comparable {
		boolean is_ipv6;

		String dst_addr_string;
		InetAddress dst_addr;
		String src_addr_string;
		InetAddress src_addr;

		int src_port;
		int stratum;
		long host_polling_interval;
		long peer_polling_interval;
		int poll;
		short reach;
		char status_char;
		double delay;
		double offset;
		double dispersion;

		@Override
		public int compareTo(Object other) {
			// Orders peers by ascending stratum; strata come from an unsigned byte, so the
			// subtraction cannot overflow.
			return Integer.signum(this.stratum - ((PeerData) other).stratum);
		}

		@Override
		public String toString() {
			// Builds a one-line, semicolon-separated description; print writes the same values
			// spread over several lines.
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			{
				pw.printf("%s; ", this.src_addr_string);
				pw.print("source port: " + this.src_port + "; ");
				pw.printf("dst addr: %s; ", this.dst_addr_string);
				pw.print("stratum: " + this.stratum + "; ");
				pw.print("host pollling interval: "
						+ this.host_polling_interval + "; ");
				pw.print("peer pollling interval: "
						+ this.peer_polling_interval + "; ");
				pw.print("poll: " + this.poll + "; ");
				// Reach is printed in octal, so a reach of 255 (all eight recent polls answered)
				// appears as 377.
				pw.printf("reach: %o; ", this.reach);
				pw.printf("status char: '%c'; ", this.status_char);
				pw.printf("delay: %f; ", this.delay);
				pw.printf("offset: %f; ", this.offset);
				pw.printf("dispersion: %f; ", this.dispersion);

				// The writer is flushed and closed before reading the StringWriter; closing a
				// StringWriter does not discard its text.
				pw.flush();
				pw.close();
			}
			return sw.toString();
		}

		/**
		 * Writes to the caller's writer and only flushes it; the caller keeps ownership and must
		 * close it.
		 */
		public void print(final PrintWriter pw) {
			pw.printf("%s:\n ", this.src_addr_string);
			pw.print("\tsource port: " + this.src_port + "; ");
			pw.printf("dst addr: %s; ", this.dst_addr_string);
			pw.print("stratum: " + this.stratum + ";\n");
			pw.print("\thost pollling interval: "
					+ this.host_polling_interval + "; ");
			pw.print("peer pollling interval: "
					+ this.peer_polling_interval + "; ");
			pw.print("poll: " + this.poll + "; ");
			pw.printf("reach: %o;\n", this.reach);
			pw.printf("\tstatus char: '%c'; ", this.status_char);
			pw.printf("delay: %f; ", this.delay);
			pw.printf("offset: %f; ", this.offset);
			pw.printf("dispersion: %f; \n", this.dispersion);

			pw.flush();
		}
	}

	/**
	 * System-wide values from the REQ_SYS_INFO reply, filled by get_sysinfo.
	 */
	public final static class SysInfo {
		boolean is_ipv6;
		InetAddress peer;
		String peer_string;
		String peer_mode; // system peer mode
		int leap_indicator; // leap indicator bits
		int stratum; // stratum
		int precision; // precision (log2 seconds)
		double root_distance; // root distance
		double root_dispersion; // root dispersion
		String reference_id; // reference ID
		long reference_time; // reference time in milliseconds
		String reference_time_string; // reference time (human readable form)
		int system_flags; // raw system flags
		String system_flags_string; // system flags in decoded form
		double jitter; // jitter, in seconds
		double stability; // stability, in parts per million
		double broadcast_delay; // broadcast delay
		double auth_delay; // auth delay

		@Override
		public String toString() {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			{
				{
					pw.printf("System peer: %s; (%s)", this.peer_string,
							this.is_ipv6 ? "IPv6" : "IPv4");
					pw.printf("system peer mode: %s; ", this.peer_mode);
					// The two leap-indicator bits are printed as two binary digits, high bit
					// first: 3 prints "11", 1 prints "01".
					pw.printf(
							"leap indicator: %c%c; ", (this.leap_indicator & 2) != 0
									? '1' : '0', (this.leap_indicator & 1) != 0
									? '1' : '0');
					pw.printf("stratum: %d; ", this.stratum);
					pw.printf("precision: %d; ", this.precision);
					pw.printf("root distance: %f s; ", this.root_distance);
					pw.printf("root dispersion: %f s; ", this.root_dispersion);
					pw.printf("reference ID: [%s]; ", this.reference_id);
					pw.printf("reference time: %s; ", this.reference_time_string);
					pw.printf("system flags: %s; ", this.system_flags_string);
					pw.printf("jitter: %f s; ", this.jitter);
					pw.printf("stability: %f ppm; ", this.stability);
					pw.printf("broadcast delay: %f s; ", this.broadcast_delay);
					pw.printf("auth delay: %f s; ", this.auth_delay);
					pw.flush();
					pw.close();
				}
			}
			return sw.toString();
		}

		/**
		 * Multi-line, column-aligned form of toString; the caller's writer is flushed but not
		 * closed.
		 */
		public void print(final PrintWriter pw) {
			{
				pw.printf("System peer: %s; (%s)", this.peer_string,
						this.is_ipv6 ? "IPv6" : "IPv4");
				pw.printf("system peer mode:     %s\n", this.peer_mode);
				pw.printf(
						"leap indicator:       %c%c\n", (this.leap_indicator & 2) != 0
								? '1' : '0', (this.leap_indicator & 1) != 0
								? '1' : '0');
				pw.printf("stratum:              %d\n", this.stratum);
				pw.printf("precision:            %d\n", this.precision);
				pw.printf("root distance:        %f s\n", this.root_distance);
				pw.printf("root dispersion:      %f s\n", this.root_dispersion);
				pw.printf("reference ID:         [%s]\n", this.reference_id);
				pw.printf("reference time:       %s\n", this.reference_time_string);
				pw.printf("system flags:         %s\n", this.system_flags_string);
				pw.printf("jitter:               %f s\n", this.jitter);
				pw.printf("stability:            %f ppm\n", this.stability);
				pw.printf("broadcast delay:      %f s\n", this.broadcast_delay);
				pw.printf("auth delay:           %f s\n", this.auth_delay);
				pw.flush();
			}
		}
	}

	/**
	 * Kernel clock values from the REQ_GET_KERNEL reply, filled by get_kerninfo; the booleans
	 * mirror single bits of status.
	 */
	public final static class KernInfo {
		double pll_offset; // time offset, in seconds
		double pll_frequency; // PLL frequency, in parts per million
		double maximum_error; // maximum error, in seconds
		double estimated_error; // estimated error, in seconds
		int status; // status bits
		boolean status_pll; // 1 PLL updates
		boolean status_ppsfreq; // 2 PPS frequency discipline
		boolean status_ppstime; // 4 PPS time discipline
		boolean status_fll; // 8 FLL mode
		boolean status_ins; // 16 leap insert
		boolean status_del; // 32 leap delete
		boolean status_unsync; // 64 clock unsynchronized
		boolean status_freqhold; // 128 hold PLL/FLL frequency
		boolean status_ppssignal; // 256 PPS signal present
		boolean status_ppsjitter; // 512 PPS signal jitter exceeded
		boolean status_ppswander; // 1024 PPS signal wander exceeded
		boolean status_ppserror; // 2048 PPS signal calibration error
		boolean status_clockerr; // 4096 clock hardware fault
		boolean status_nano; // 8192 resolution: 0 = us, 1 = ns
		boolean status_fll_mode; // 16384 mode: 0 = PLL, 1 = FLL
		boolean status_src_B; // 32768 clock source
		int pll_time_constant; // PLL time constant
		double precision; // precision, in seconds
		double frequency_tolerance; // frequency tolerance, in parts per
		// million
		String frequency_tolerance_string;
		boolean pps_values_available; // might not be available

		double pps_frequency; // PPS frequency, in parts per million
		String pps_frequency_string;
		double pps_stability; // PPS stability, in parts per million
		String pps_stability_string;
		double pps_jitter; // PPS jitter, in seconds
		int pps_calibration_interval; // calibration interval, in seconds
		int pps_calibration_cycles; // calibration cycles
		int pps_jitter_exceeded; // jitter limit exceeded
		int pps_stability_exceeded; // stability limit exceeded
		int pps_calibration_errors; // calibration errors

		@Override
		public String toString() {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			{
				pw.printf("pll offset: %g s; ", this.pll_offset);
				pw.printf("pll frequency: %f ppm; ", this.pll_frequency);
				pw.printf("maximum error: %g s; ", this.maximum_error);
				pw.printf("estimated error: %g s; ", this.estimated_error);
				pw.printf("status: ");
				pw.printf(create_status_string());
				pw.printf("; ");
				pw.printf("pll time constant: %d; ", this.pll_time_constant);
				pw.printf("precision: %g s; ", this.precision);
				pw.printf("frequency tolerance: %s ppm; ",
						this.frequency_tolerance_string);
				// PPS values are set only when get_kerninfo saw a nonzero calibration shift;
				// otherwise they keep their defaults and are left out here.
				if (this.pps_values_available) { // might not be available
					pw.printf("pps frequency: %f ppm; ", this.pps_frequency);
					pw.printf("pps stability: %s ppm; ", this.pps_stability_string);
					pw.printf("pps jitter: %g s; ", this.pps_jitter);
					pw.printf("calibration interval: %d s; ",
							this.pps_calibration_interval);
					pw.printf("calibration cycles: %d; ",
							this.pps_calibration_cycles);
					pw.printf("jitter exceeded: %d; ", this.pps_jitter_exceeded);
					pw.printf("stability exceeded: %d; ",
							this.pps_stability_exceeded);
					pw.printf("calibration errors: %d; ",
							this.pps_calibration_errors);
				}
				pw.flush();
				pw.close();
			}
			return sw.toString();
		}

		public void print(final PrintWriter pw) {
			{
				pw.printf("pll offset:           %g s\n", this.pll_offset);
				pw.printf("pll frequency:        %f ppm\n", this.pll_frequency);
				pw.printf("maximum error:        %g s\n", this.maximum_error);
				pw.printf("estimated error:      %g s\n", this.estimated_error);
				pw.printf("status:               ");
				pw.printf(create_status_string());
				pw.printf("\n");
				pw.printf("pll time constant:    %d\n", this.pll_time_constant);
				pw.printf("precision:            %g s\n", this.precision);
				pw.printf("frequency tolerance:  %s ppm\n",
						this.frequency_tolerance_string);
				if (this.pps_values_available) { // might not be available
					pw.printf("pps frequency:        %f ppm\n", this.pps_frequency);
					pw.printf("pps stability:        %s ppm\n",
							this.pps_stability_string);
					pw.printf("pps jitter:           %g s\n", this.pps_jitter);
					pw.printf("calibration interval: %d s\n",
							this.pps_calibration_interval);
					pw.printf("calibration cycles:   %d\n",
							this.pps_calibration_cycles);
					pw.printf("jitter exceeded:      %d\n",
							this.pps_jitter_exceeded);
					pw.printf("stability exceeded:   %d\n",
							this.pps_stability_exceeded);
					pw.printf("calibration errors:   %d\n",
							this.pps_calibration_errors);
				}
				pw.flush();
			}
		}

		/**
		 * Names each set status bit in bit order, separated by spaces, then appends the raw word
		 * as four hex digits: with only status_pll and status_nano set and status 0x2001, the
		 * result is "pll nano (2001)".
		 */
		public String create_status_string() {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			{
				if (this.status_pll) { // 1 PLL updates
					pw.printf("pll ");
				}
				if (this.status_ppsfreq) { // 2 PPS frequency discipline
					pw.printf("ppsfreq ");
				}
				if (this.status_ppstime) { // 4 PPS time discipline
					pw.printf("ppstime ");
				}
				if (this.status_fll) { // 8 FLL mode
					pw.printf("fll ");
				}
				if (this.status_ins) { // 16 leap insert
					pw.printf("ins ");
				}
				if (this.status_del) { // 32 leap delete
					pw.printf("del ");
				}
				if (this.status_unsync) { // 64 clock unsynchronized
					pw.printf("unsync ");
				}
				if (this.status_freqhold) { // 128 hold PLL/FLL frequency
					pw.printf("freqhold ");
				}
				if (this.status_ppssignal) { // 256 PPS signal present
					pw.printf("ppssignal ");
				}
				if (this.status_ppsjitter) { // 512 PPS signal jitter exceeded
					pw.printf("ppsjitter ");
				}
				if (this.status_ppswander) { // 1024 PPS signal wander exceeded
					pw.printf("ppswander ");
				}
				if (this.status_ppserror) { // 2048 PPS signal calibration error
					pw.printf("ppserror ");
				}
				if (this.status_clockerr) { // 4096 clock hardware fault
					pw.printf("clockerr ");
				}
				if (this.status_nano) { // 8192 resolution: 0 = us, 1 = ns
					pw.printf("nano ");
				}
				if (this.status_fll_mode) { // 16384 mode: 0 = PLL, 1 = FLL
					pw.printf("mode=fll ");
				}
				if (this.status_src_B) { // 32768 clock source
					pw.printf("src=B ");
				}
				// Printed from the raw status word, not from the booleans, so it shows every bit
				// including any without a name above.
				pw.printf("(%04x)", this.status);
				pw.close();
			}
			return sw.toString();
		}

	}

	/**
	 * Full details of one association from the REQ_PEER_INFO reply, filled by get_peer_details.
	 * Timestamps are kept as milliseconds from the NTP epoch plus prettydate strings, and the
	 * filter arrays each hold eight entries.
	 */
	public final static class PeerDetails {
		boolean is_ipv6;
		InetAddress dst_addr;
		String dst_addr_string;
		InetAddress src_addr;
		String src_addr_string;

		int hmode;
		String hmode_string;
		int pmode;
		String pmode_string;

		int stratum;
		byte precision;
		int leap;
		long refid;
		String refid_string;
		double root_distance;
		double root_dispersion;
		int ppoll;
		int hpoll;
		long keyid;
		int version;
		int associd;
		int reach;
		int unreach;
		int flash;
		double boffset;
		int ttl_mode;
		long timer;

		/**
		 * Raw peer flags byte; flags_string names its bits via pflag_to_string.
		 */
		int flags;
		String flags_string;

		long reftime; /* reference timestamp */
		String reftime_string;
		long orgtime; /* origin timestamp */
		String orgtime_string;
		long rectime; /* receive timestamp */
		String rectime_string;
		long transtime; /* transmit timestamp */
		String transtime_string;

		/**
		 * Eight-stage filter values in wire order; filter_order holds the eight order bytes from
		 * the reply.
		 */
		double[] filter_delay;
		double[] filter_offset;
		short[] filter_order;

		double offset;
		double delay;
		double error_bound;
		double filter_error;
	}

	/**
	 * Lists the associations of the host named in the first argument, or a built-in default, and
	 * prints one ntpq-style row per association. Any exception is printed and the program ends
	 * without rethrowing.
	 */
	public static void main(final String[] args) {
		try {
			final String hostname = args.length > 0 ? args[0] : "192.168.1.210";

			List<AssocID> ids = get_assoc_ids(hostname);
			for (AssocID id : ids) {
				System.out.println(get_peer_ntpq(hostname, id.id).gen_row_string());
			}
		} catch (final Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Queries the summary peer list from ntpd.
	 *
	 * @param i_ntpd_addr
	 * @return the list of peers
	 * @throws HMCException
	 */
	final static List<PeerData> get_peers(final String i_ntpd_addr)
			throws HMCException {
		// The IntRef and Ref holders act as out-parameters filled by doquery_ntpdc; ritems starts
		// at 0 and grows by one for each item received across all reply packets.
		IntRef ritems = new IntRef(); /* Response items, peer count */
		IntRef rsize = new IntRef(); /* Response item size, constant value */
		Ref<byte[]> rdata = new Ref<byte[]>(); /* Response data, peer data */

		// Layout of one 72-byte peer summary item: IPv4 destination and source at 0 and 4, port at
		// 8, six single bytes at 10 to 15, delay, offset and dispersion at 16 to 31, the IPv6 flag
		// at 32, four unused bytes, then 16-byte IPv6 destination and source addresses at 40 and
		// 56.
		final int esize = 72; /* expected item size */

		/*
		 * Sends the REQ_PEER_LIST_SUM request with empty data.
		 */
		doquery_ntpdc(
				i_ntpd_addr,
				NTPManagement.IMPL_XNTPD,
				NTPManagement.REQ_PEER_LIST_SUM,
				0, /* no authentication */
				0, /* no request items */
				0, /* request item size */
				new byte[0], ritems, rsize, rdata,
				0, /* do not quiet any exceptions */
				esize); /* expected item size */

		// doquery_ntpdc stores each item in a slot of esize bytes, so three peers give 216 bytes;
		// a mismatch means the reply was not assembled as expected.
		Errors._assert(rdata.value.length == (long) ritems.value * esize);
		final byte[] text = rdata.value;

		/* peer list item */
		final List<CVar> cvars = new ArrayList<CVar>();
		// The fields are added in wire order; the list order decides each field's offset inside
		// the 72-byte item.
		final CVar_uint32 dstaddr = new CVar_uint32();
		cvars.add(dstaddr);

		final CVar_uint32 srcaddr = new CVar_uint32();
		cvars.add(srcaddr);

		final CVar_uint16 srcport = new CVar_uint16();
		cvars.add(srcport);

		final CVar_uint8 stratum = new CVar_uint8();
		cvars.add(stratum);

		final CVar_int8 hpoll = new CVar_int8();
		cvars.add(hpoll);

		final CVar_int8 ppoll = new CVar_int8();
		cvars.add(ppoll);

		final CVar_uint8 reach = new CVar_uint8();
		cvars.add(reach);

		final CVar_uint8 flags = new CVar_uint8();
		cvars.add(flags);

		final CVar_uint8 hmode = new CVar_uint8();
		cvars.add(hmode);

		final CVar_ntp_s_fp delay = new CVar_ntp_s_fp();
		cvars.add(delay);

		final CVar_ntp_l_fp offset = new CVar_ntp_l_fp();
		cvars.add(offset);

		final CVar_ntp_u_fp dispersion = new CVar_ntp_u_fp();
		cvars.add(dispersion);

		/**
		 * Host order IPv6 flag.
		 */
		final CVar_uint32 v6_flag = new CVar_uint32();
		// A nonzero flag selects the 16-byte addresses at offsets 40 and 56 instead of the 32-bit
		// ones at 0 and 4.
		cvars.add(v6_flag);

		/**
		 * Some unused 32-bit field.
		 */
		final CVar_uint32 unused1 = new CVar_uint32();
		cvars.add(unused1);

		/**
		 * 16- byte destination IPv6 address.
		 */
		final CVar_uint8[] dstaddr6 = new CVar_uint8[16];
		for (int i = 0; i < 16; ++i) {
			dstaddr6[i] = new CVar_uint8();
			cvars.add(dstaddr6[i]);
		}

		final CVar_uint8[] srcaddr6 = new CVar_uint8[16];
		for (int i = 0; i < 16; ++i) {
			srcaddr6[i] = new CVar_uint8();
			cvars.add(srcaddr6[i]);
		}

		// One CStruct serves every item: each read overwrites the same CVar objects, so the values
		// must be copied into a new PeerData before the next item is read.
		final CStruct cstruct = new CStruct(cvars);

		final int num_peers = ritems.value;
		final List<PeerData> peer_data_list = new ArrayList<PeerData>(
				num_peers);
		{
			for (int idx_peers = 0; idx_peers < num_peers; ++idx_peers) {
				// Items start at multiples of 72, so the third peer (index 2) begins at byte 144.
				int idx = 72 * idx_peers;

				/*
				 * Each item has the same fixed size and is read from its own
				 * offset in the data.
				 */
				idx += cstruct.read(text, idx);

				// Uses the smaller of the two poll exponents, clamped to 4..17, then turns it into
				// seconds: hpoll 6 and ppoll 10 give exponent 6 and poll 64; an exponent of 2 is
				// raised to 4, giving 16.
				int poll = Math.min(hpoll.getValue(), ppoll.getValue());
				poll = Math.min(poll, NTP_MAXPOLL);
				poll = Math.max(poll, NTP_MINPOLL);
				poll = 1 << poll;

				// The system-peer flag wins over every mode; otherwise the host mode picks the
				// character, for example MODE_CLIENT (3) gives '=' and an unlisted mode such as
				// MODE_SERVER gives a blank.
				char status_char;
				if ((flags.getValue() & INFO_FLAG_SYSPEER) != 0)
					status_char = '*';
				else if (hmode.getValue() == MODE_ACTIVE)
					status_char = '+';
				else if (hmode.getValue() == MODE_PASSIVE)
					status_char = '-';
				else if (hmode.getValue() == MODE_CLIENT)
					status_char = '=';
				else if (hmode.getValue() == MODE_BROADCAST)
					status_char = '^';
				else if (hmode.getValue() == MODE_BCLIENT)
					status_char = '~';
				else
					status_char = ' ';

				// The flag is read in host order by the server; any nonzero value is taken as
				// IPv6.
				final boolean is_ipv6 = v6_flag.getValue() != 0L;

				final PeerData peer_data = new PeerData();
				peer_data_list.add(peer_data);

				peer_data.is_ipv6 = is_ipv6;
				if (is_ipv6) {
					byte[] signed_ipv6_addr = new byte[16];
					for (int i = 0; i < 16; ++i) {
						signed_ipv6_addr[i] = (byte) dstaddr6[i].getValue();
					}
					try {
						// getByAddress with raw bytes does no name lookup; it throws
						// UnknownHostException only for an illegal array length, which a 16-byte
						// array is not.
						peer_data.dst_addr = Inet6Address
								.getByAddress(signed_ipv6_addr);
						// InetAddress.toString gives "hostname/literal", and with no host name the
						// IPv6 string starts with '/', unlike the dotted IPv4 string built below.
						peer_data.dst_addr_string = peer_data.dst_addr.toString();
					} catch (UnknownHostException exc) {
						throw new RuntimeException(exc);
					}
					for (int i = 0; i < 16; ++i) {
						signed_ipv6_addr[i] = (byte) srcaddr6[i].getValue();
					}
					try {
						peer_data.src_addr = Inet6Address
								.getByAddress(signed_ipv6_addr);
						peer_data.src_addr_string = peer_data.src_addr.toString();
					} catch (UnknownHostException exc) {
						throw new RuntimeException(exc);
					}
				} else {
					byte[] signed_ipv4_addr = new byte[4];
					// The 32-bit value is in network order, so the high byte comes first:
					// 0x0A000001 gives the bytes 10, 0, 0, 1.
					signed_ipv4_addr[0] = (byte) ((dstaddr.getValue() >> 24) & 0xFF);
					signed_ipv4_addr[1] = (byte) ((dstaddr.getValue() >> 16) & 0xFF);
					signed_ipv4_addr[2] = (byte) ((dstaddr.getValue() >> 8) & 0xFF);
					signed_ipv4_addr[3] = (byte) ((dstaddr.getValue() >> 0) & 0xFF);
					try {
						peer_data.dst_addr = Inet4Address
								.getByAddress(signed_ipv4_addr);
						peer_data.dst_addr_string = Integer.toString(Helper
								.ubyte((byte) ((dstaddr.getValue() >> 24) & 0xFF)))
								+ '.'
								+ Integer.toString(Helper
										.ubyte((byte) ((dstaddr.getValue() >> 16) & 0xFF)))
								+ '.'
								+ Integer.toString(Helper
										.ubyte((byte) ((dstaddr.getValue() >> 8) & 0xFF)))
								+ '.'
								+ Integer.toString(Helper
										.ubyte((byte) ((dstaddr.getValue() >> 0) & 0xFF)));
					} catch (UnknownHostException exc) {
						throw new RuntimeException(exc);
					}
					signed_ipv4_addr[0] = (byte) ((srcaddr.getValue() >> 24) & 0xFF);
					signed_ipv4_addr[1] = (byte) ((srcaddr.getValue() >> 16) & 0xFF);
					signed_ipv4_addr[2] = (byte) ((srcaddr.getValue() >> 8) & 0xFF);
					signed_ipv4_addr[3] = (byte) ((srcaddr.getValue() >> 0) & 0xFF);
					try {
						// A four-byte array makes getByAddress return an IPv4 address, the same as
						// the Inet4Address call used for the destination.
						peer_data.src_addr = InetAddress
								.getByAddress(signed_ipv4_addr);
						peer_data.src_addr_string = Integer.toString(Helper
								.ubyte((byte) ((srcaddr.getValue() >> 24) & 0xFF)))
								+ '.'
								+ Integer.toString(Helper
										.ubyte((byte) ((srcaddr.getValue() >> 16) & 0xFF)))
								+ '.'
								+ Integer.toString(Helper
										.ubyte((byte) ((srcaddr.getValue() >> 8) & 0xFF)))
								+ '.'
								+ Integer.toString(Helper
										.ubyte((byte) ((srcaddr.getValue() >> 0) & 0xFF)));
					} catch (UnknownHostException exc) {
						throw new RuntimeException(exc);
					}
				}

				peer_data.src_port = srcport.getValue();
				peer_data.stratum = stratum.getValue();
				// The exponents become seconds: hpoll 6 gives 64 and ppoll 10 gives 1024.
				peer_data.host_polling_interval = ((long) 1) << hpoll.getValue();
				peer_data.peer_polling_interval = ((long) 1) << ppoll.getValue();
				peer_data.poll = poll;
				peer_data.reach = reach.getValue();
				peer_data.status_char = status_char;
				peer_data.delay = delay.getValue();
				peer_data.offset = offset.getValue();
				peer_data.dispersion = dispersion.getValue();

				// Confirms that the CStruct consumed exactly one 72-byte item, so the next item
				// starts at the next slot.
				Errors._assert(idx == 72 * (idx_peers + 1));
			}
		}

		return peer_data_list;
	}

	/**
	 * receive sysinfo from NTP server
	 *
	 * @param i_ntpd_addr
	 * @return the system info
	 * @throws HMCException
	 */
	static final SysInfo get_sysinfo(final String i_ntpd_addr)
			throws HMCException {
		final SysInfo sysinfo = new SysInfo();

		IntRef ritems = new IntRef(); /* Response items */
		IntRef rsize = new IntRef(); /* Response item size, constant value */
		Ref<byte[]> rdata = new Ref<byte[]>(); /* Response data */

		// Layout of the 80-byte system info item: peer address, mode, leap, stratum and precision
		// in bytes 0 to 7, root delay, root dispersion, refid and an 8-byte reference time up to
		// 28, poll, flags plus three pad bytes up to 36, four fixed-point values up to 56, the
		// IPv6 flag at 56, four unused bytes, and the 16-byte IPv6 peer at 64.
		final int esize = 4 + 76; /* expected item size */

		/*
		 * Sends the REQ_SYS_INFO request with empty data.
		 */
		doquery_ntpdc(
				i_ntpd_addr,
				NTPManagement.IMPL_XNTPD,
				NTPManagement.REQ_SYS_INFO,
				0, /* no authentication */
				0, /* no request items */
				0, /* request item size */
				new byte[0], ritems, rsize, rdata,
				0, /* do not quiet any exceptions */
				esize); /* expected item size */

		// Each item takes esize bytes in rdata, so a single-item reply must be exactly 80 bytes
		// long.
		Errors._assert(rdata.value.length == (long) ritems.value * esize);
		final byte[] text = rdata.value;

		/* system info item */
		final List<CVar> cvars = new ArrayList<CVar>();
		final CVar_uint32 peer = new CVar_uint32();
		cvars.add(peer);

		final CVar_uint8 peer_mode = new CVar_uint8();
		cvars.add(peer_mode);

		final CVar_uint8 leap = new CVar_uint8();
		cvars.add(leap);

		final CVar_uint8 stratum = new CVar_uint8();
		cvars.add(stratum);

		final CVar_int8 precision = new CVar_int8();
		cvars.add(precision);

		final CVar_ntp_s_fp rootdelay = new CVar_ntp_s_fp();
		cvars.add(rootdelay);

		final CVar_ntp_u_fp rootdispersion = new CVar_ntp_u_fp();
		cvars.add(rootdispersion);

		final CVar_uint32 refid = new CVar_uint32();
		cvars.add(refid);

		// An NTP timestamp is split into whole seconds since the NTP epoch (upper) and a 32-bit
		// binary fraction (lower).
		final CVar_uint32 reftime_upper = new CVar_uint32();
		cvars.add(reftime_upper);

		final CVar_uint32 reftime_lower = new CVar_uint32();
		cvars.add(reftime_lower);

		/**
		 * poll interval
		 */
		final CVar_uint32 poll = new CVar_uint32();
		// The poll word is read only so that every later field keeps its offset; its value is not
		// copied into SysInfo.
		cvars.add(poll);

		/**
		 * system flags.
		 */
		final CVar_uint8 flags = new CVar_uint8();
		cvars.add(flags);

		/**
		 * Unused 8-bit field.
		 */
		final CVar_uint8 unused1 = new CVar_uint8();
		// The three pad bytes after the flags put the broadcast delay at offset 36, a four-byte
		// boundary.
		cvars.add(unused1);

		/**
		 * Unused 8-bit field.
		 */
		final CVar_uint8 unused2 = new CVar_uint8();
		cvars.add(unused2);

		/**
		 * Unused 8-bit field.
		 */
		final CVar_uint8 unused3 = new CVar_uint8();
		cvars.add(unused3);

		/**
		 * broadcast offset.
		 */
		final CVar_ntp_s_fp bdelay = new CVar_ntp_s_fp();
		cvars.add(bdelay);

		/**
		 * system frequency offset (s_fp).
		 */
		final CVar_ntp_s_fp frequency = new CVar_ntp_s_fp();
		cvars.add(frequency);

		/**
		 * authenticated broadcast offset.
		 */
		final CVar_ntp_l_fp authdelay = new CVar_ntp_l_fp();
		cvars.add(authdelay);

		/**
		 * clock stability (u_fp).
		 */
		final CVar_ntp_u_fp stability = new CVar_ntp_u_fp();
		cvars.add(stability);

		/**
		 * Host order IPv6 flag.
		 */
		final CVar_uint32 v6_flag = new CVar_uint32();
		// Offsets 56 to 63 hold the IPv6 flag and an unused word; with the flag set, the 16 bytes
		// at 64 replace the 32-bit peer address.
		cvars.add(v6_flag);

		/**
		 * Some unused 32-bit field.
		 */
		final CVar_uint32 unused4 = new CVar_uint32();
		cvars.add(unused4);

		final CVar_uint8[] peer6 = new CVar_uint8[16];
		for (int i = 0; i < 16; ++i) {
			peer6[i] = new CVar_uint8();
			cvars.add(peer6[i]);
		}

		final CStruct cstruct_is = new CStruct(cvars);

		// REQ_SYS_INFO returns one item; a reply with a different count fails this check before
		// any field is used.
		Errors._assert(ritems.value == 1); // only one data set expected
		{
			int idx = 0;

			idx += cstruct_is.read(text, idx);

			// Confirms that the layout consumed exactly the 80-byte item.
			Errors._assert(idx == 80);

			final boolean is_ipv6 = v6_flag.getValue() != 0L;

			sysinfo.is_ipv6 = is_ipv6;
			if (is_ipv6) {
				byte[] signed_ipv6_addr = new byte[16];
				for (int i = 0; i < 16; ++i) {
					signed_ipv6_addr[i] = (byte) peer6[i].getValue();
				}
				try {
					sysinfo.peer = Inet6Address.getByAddress(signed_ipv6_addr);
					sysinfo.peer_string = sysinfo.peer.toString();
				} catch (UnknownHostException exc) {
					throw new RuntimeException(exc);
				}
			} else {
				byte[] signed_ipv4_addr = new byte[4];
				signed_ipv4_addr[0] = (byte) ((peer.getValue() >> 24) & 0xFF);
				signed_ipv4_addr[1] = (byte) ((peer.getValue() >> 16) & 0xFF);
				signed_ipv4_addr[2] = (byte) ((peer.getValue() >> 8) & 0xFF);
				signed_ipv4_addr[3] = (byte) ((peer.getValue() >> 0) & 0xFF);
				try {
					sysinfo.peer = Inet4Address.getByAddress(signed_ipv4_addr);
					sysinfo.peer_string = Integer.toString(Helper
							.ubyte((byte) ((peer.getValue() >> 24) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((peer.getValue() >> 16) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((peer.getValue() >> 8) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((peer.getValue() >> 0) & 0xFF)));
				} catch (UnknownHostException exc) {
					throw new RuntimeException(exc);
				}
			}

			// The mode number becomes a name through modetoa, for example 3 gives "client".
			sysinfo.peer_mode = modetoa(peer_mode.getValue());
			sysinfo.leap_indicator = leap.getValue();
			sysinfo.stratum = stratum.getValue();
			sysinfo.precision = precision.getValue();
			sysinfo.root_distance = rootdelay.getValue();
			sysinfo.root_dispersion = rootdispersion.getValue();
			// Stratum decides the format: for stratum 0 or 1 the refid is shown as text, for
			// higher strata as a dotted address.
			sysinfo.reference_id = refid_string(refid.getValue(),
					stratum.getValue());
			// Milliseconds counted from the NTP epoch, not the Unix epoch: the fraction is divided
			// by 4294967 (about 2^32 / 1000), so upper 5 and lower 0x80000000 give 5000 + 500 =
			// 5500.
			sysinfo.reference_time = reftime_upper.getValue() * 1000L
					+ reftime_lower.getValue() / 4294967L;
			sysinfo.reference_time_string = prettydate(reftime_upper.getValue(),
					reftime_lower.getValue());
			sysinfo.system_flags = flags.getValue();
			// The mask 0xfd leaves out bit 0x02, so flags of exactly 0x02 give "none", while 0x06
			// gives "auth ntp ".
			if ((flags.getValue() & 0xfd) == 0) {
				sysinfo.system_flags_string = "none";
			} else {
				StringBuilder sb = new StringBuilder();
				if ((flags.getValue() & INFO_FLAG_BCLIENT) != 0) {
					sb.append("bclient ");
				}
				if ((flags.getValue() & INFO_FLAG_AUTHENTICATE) != 0) {
					sb.append("auth ");
				}
				if ((flags.getValue() & INFO_FLAG_MONITOR) != 0) {
					sb.append("monitor ");
				}
				if ((flags.getValue() & INFO_FLAG_NTP) != 0) {
					sb.append("ntp ");
				}
				if ((flags.getValue() & INFO_FLAG_KERNEL) != 0) {
					sb.append("kernel ");
				}
				if ((flags.getValue() & INFO_FLAG_FILEGEN) != 0) {
					sb.append("stats ");
				}
				if ((flags.getValue() & INFO_FLAG_CAL) != 0) {
					sb.append("calibrate ");
				}
				if ((flags.getValue() & INFO_FLAG_PPS_SYNC) != 0) {
					sb.append("pps ");
				}
				sysinfo.system_flags_string = sb.toString();
			}
			sysinfo.jitter = frequency.getValue();
			sysinfo.stability = stability.getValue();
			sysinfo.broadcast_delay = bdelay.getValue();
			sysinfo.auth_delay = authdelay.getValue();
		}

		return sysinfo;
	}

	// ********************************************************************************
	static final KernInfo get_kerninfo(final String i_ntpd_addr)
			throws HMCException {
		final KernInfo kerninfo = new KernInfo();

		IntRef ritems = new IntRef(); /* Response items */
		IntRef rsize = new IntRef(); /* Response item size, constant value */
		Ref<byte[]> rdata = new Ref<byte[]>(); /* Response data */

		// Layout of the 60-byte kernel item: offset, frequency, maximum and estimated error as
		// four words, then the 16-bit status and calibration shift, time constant, precision,
		// tolerance, PPS frequency, PPS jitter, PPS stability and four 32-bit counters.
		final int esize = 60; /* expected item size */

		/*
		 * Sends the REQ_GET_KERNEL request with empty data.
		 */
		doquery_ntpdc(
				i_ntpd_addr,
				NTPManagement.IMPL_XNTPD,
				NTPManagement.REQ_GET_KERNEL,
				0, /* no authentication */
				0, /* no request items */
				0, /* request item size */
				new byte[0], ritems, rsize, rdata,
				0, /* do not quiet any exceptions */
				esize); /* expected item size */

		Errors._assert(rdata.value.length == (long) ritems.value * esize);
		final byte[] text = rdata.value;

		/* kernel info item */
		final List<CVar> cvars = new ArrayList<CVar>();
		final CVar_int32 offset = new CVar_int32();
		cvars.add(offset);

		final CVar_ntp_s_fp freq = new CVar_ntp_s_fp();
		cvars.add(freq);

		final CVar_int32 maxerror = new CVar_int32();
		cvars.add(maxerror);

		final CVar_int32 esterror = new CVar_int32();
		cvars.add(esterror);

		final CVar_uint16 status = new CVar_uint16();
		cvars.add(status);

		// The calibration shift doubles as the PPS indicator: zero leaves all PPS fields of
		// KernInfo unset.
		final CVar_uint16 shift = new CVar_uint16();
		cvars.add(shift);

		final CVar_int32 constant = new CVar_int32();
		cvars.add(constant);

		final CVar_int32 precision = new CVar_int32();
		cvars.add(precision);

		final CVar_ntp_s_fp tolerance = new CVar_ntp_s_fp();
		cvars.add(tolerance);

		final CVar_ntp_s_fp ppsfreq = new CVar_ntp_s_fp();
		cvars.add(ppsfreq);

		final CVar_int32 jitter = new CVar_int32();
		cvars.add(jitter);

		final CVar_ntp_s_fp stabil = new CVar_ntp_s_fp();
		cvars.add(stabil);

		final CVar_int32 jitcnt = new CVar_int32();
		cvars.add(jitcnt);

		final CVar_int32 calcnt = new CVar_int32();
		cvars.add(calcnt);

		final CVar_int32 errcnt = new CVar_int32();
		cvars.add(errcnt);

		final CVar_int32 stbcnt = new CVar_int32();
		cvars.add(stbcnt);

		final CStruct cstruct_ik = new CStruct(cvars);

		Errors._assert(ritems.value == 1); // only one data set expected
		{
			int idx = 0;

			idx += cstruct_ik.read(text, idx);

			Errors._assert(idx == 60);

			// The kernel reports in microseconds unless STA_NANO is set, in which case values are
			// in nanoseconds; the same scale applies to offset, precision and PPS jitter.
			double tscale = 1e-06;
			if ((status.getValue() & STA_NANO) != 0)
				tscale = 1e-09;

			// An offset of 5000 gives 0.005 s in microsecond mode and 0.000005 s in nanosecond
			// mode.
			kerninfo.pll_offset = offset.getValue() * tscale;
			kerninfo.pll_frequency = freq.getValue();
			// Maximum and estimated error always use microseconds, whatever STA_NANO says.
			kerninfo.maximum_error = maxerror.getValue() * 1e-06;
			kerninfo.estimated_error = esterror.getValue() * 1e-06;
			kerninfo.status = status.getValue();
			kerninfo.status_pll = (status.getValue() & STA_PLL) != 0;
			kerninfo.status_ppsfreq = (status.getValue() & STA_PPSFREQ) != 0;
			kerninfo.status_ppstime = (status.getValue() & STA_PPSTIME) != 0;
			kerninfo.status_fll = (status.getValue() & STA_FLL) != 0;
			kerninfo.status_ins = (status.getValue() & STA_INS) != 0;
			kerninfo.status_del = (status.getValue() & STA_DEL) != 0;
			kerninfo.status_unsync = (status.getValue() & STA_UNSYNC) != 0;
			kerninfo.status_freqhold = (status.getValue() & STA_FREQHOLD) != 0;
			kerninfo.status_ppssignal = (status.getValue() & STA_PPSSIGNAL) != 0;
			kerninfo.status_ppsjitter = (status.getValue() & STA_PPSJITTER) != 0;
			kerninfo.status_ppswander = (status.getValue() & STA_PPSWANDER) != 0;
			kerninfo.status_ppserror = (status.getValue() & STA_PPSERROR) != 0;
			kerninfo.status_clockerr = (status.getValue() & STA_CLOCKERR) != 0;
			kerninfo.status_nano = (status.getValue() & STA_NANO) != 0;
			kerninfo.status_fll_mode = (status.getValue() & STA_MODE) != 0;
			kerninfo.status_src_B = (status.getValue() & STA_CLK) != 0;
			kerninfo.pll_time_constant = constant.getValue();
			// A precision of 1 in microsecond mode gives 1e-06 s.
			kerninfo.precision = precision.getValue() * tscale;
			kerninfo.frequency_tolerance = tolerance.getValue();
			kerninfo.frequency_tolerance_string = tolerance.getValue()
					+ " ppm";

			// A zero shift means no PPS calibration data, so the block below is skipped.
			kerninfo.pps_values_available = shift.getValue() != 0;
			if (kerninfo.pps_values_available) {
				kerninfo.pps_frequency = ppsfreq.getValue();
				kerninfo.pps_frequency_string = ppsfreq.getValue() + " ppm";
				kerninfo.pps_stability = stabil.getValue();
				kerninfo.pps_stability_string = stabil.getValue() + " ppm";
				kerninfo.pps_jitter = jitter.getValue() * tscale;
				// The calibration interval is 2 to the power of the shift: shift 8 gives 256
				// seconds.
				kerninfo.pps_calibration_interval = 1 << shift.getValue();
				kerninfo.pps_calibration_cycles = calcnt.getValue();
				kerninfo.pps_jitter_exceeded = jitcnt.getValue();
				kerninfo.pps_stability_exceeded = stbcnt.getValue();
				kerninfo.pps_calibration_errors = errcnt.getValue();
			}
		}

		return kerninfo;
	}

	// ********************************************************************************
	final static PeerDetails get_peer_details(final String i_ntpd_addr,
			final String i_peer_addr) throws HMCException {
		// REQ_PEER_INFO takes one 32-byte request item naming the peer.
		int qitems = 1;
		int qsize = 32;
		// qdata must be exactly qitems * qsize bytes, which doquery_ntpdc checks.
		byte[] qdata = new byte[qsize * qitems];

		/**
		 * send address
		 */
		final List<CVar> send_cvars = new ArrayList<CVar>();
		// Request item layout: IPv4 address 0 to 3, port 4 to 5, host mode 6, flags 7, IPv6 flag 8
		// to 11, unused 12 to 15, IPv6 address 16 to 31.
		final CVar_uint32 send_addr = new CVar_uint32();
		send_cvars.add(send_addr);

		final CVar_uint16 send_port = new CVar_uint16();
		send_cvars.add(send_port);

		final CVar_uint8 send_hmode = new CVar_uint8();
		send_cvars.add(send_hmode);

		final CVar_uint8 send_flags = new CVar_uint8();
		send_cvars.add(send_flags);

		/**
		 * Host order IPv6 flag.
		 */
		final CVar_uint32 send_v6_flag = new CVar_uint32();
		send_cvars.add(send_v6_flag);

		/**
		 * Some unused 32-bit field.
		 */
		final CVar_uint32 send_unused1 = new CVar_uint32();
		send_cvars.add(send_unused1);

		/**
		 * 16- byte destination IPv6 address.
		 */
		final CVar_uint8[] send_peer6 = new CVar_uint8[16];
		for (int i = 0; i < 16; ++i) {
			send_peer6[i] = new CVar_uint8();
			send_cvars.add(send_peer6[i]);
		}

		final CStruct send_cstruct = new CStruct(send_cvars);

		/**
		 * get ip address as network value
		 */
		{
			final InetAddress addr;
			try {
				// getByName accepts a literal or a host name and may do a name lookup; failure
				// becomes HMCException_ConnectionFailure.
				addr = InetAddress.getByName(i_peer_addr);
			} catch (final UnknownHostException exc) {
				throw new HMCException_ConnectionFailure("Unknown host: "
						+ i_peer_addr);
			}
			// Only one of the two address forms is filled; the other stays zero, and the IPv6 flag
			// tells the server which to use.
			if (addr instanceof Inet4Address) {
				Inet4Address addr4 = (Inet4Address) addr;
				byte[] bytes = addr4.getAddress();
				Errors._assert(bytes.length == 4);

				send_addr.setValue(((long) Helper.ubyte(bytes[0]) << 24)
						| ((long) Helper.ubyte(bytes[1]) << 16)
						| ((long) Helper.ubyte(bytes[2]) << 8)
						| (Helper.ubyte(bytes[3]) << 0));
				send_v6_flag.setValue(0L);
			} else if (addr instanceof Inet6Address) {
				Inet6Address addr6 = (Inet6Address) addr;
				byte[] bytes = addr6.getAddress();
				Errors._assert(bytes.length == 16);
				for (int i = 0; i < 16; ++i) {
					// Each signed address byte is converted to 0..255 before storing, as
					// CVar_uint8 rejects negative values.
					send_peer6[i].setValue((short) Helper.ubyte(bytes[i]));
				}
				send_v6_flag.setValue(1L);
			}
		}

		// Port, host mode and flags are set to 123, 0 and 0 for every request.
		send_port.setValue(123);
		send_hmode.setValue((short) 0);
		send_flags.setValue((short) 0);

		// Serialises the 32-byte item into qdata before it is sent.
		send_cstruct.write(qdata, 0);

		IntRef ritems = new IntRef(); /* Response items */
		IntRef rsize = new IntRef(); /* Response item size, constant value */
		Ref<byte[]> rdata = new Ref<byte[]>(); /* Response data, peer data */

		// Layout of the 280-byte peer info item; the CVar list below follows it in order and ends
		// with the IPv6 flag and both IPv6 addresses.
		final int esize = 280; /* expected item size */

		/*
		 * Sends the REQ_PEER_INFO request with the peer address as data.
		 */
		doquery_ntpdc(
				i_ntpd_addr,
				NTPManagement.IMPL_XNTPD,
				NTPManagement.REQ_PEER_INFO,
				0, /* no authentication */
				qitems, qsize, qdata, ritems, rsize, rdata,
				0, /* do not quiet any exceptions */
				esize); /* expected item size */

		// With one item, rdata must be exactly 280 bytes.
		Errors._assert(rdata.value.length == (long) ritems.value * esize);
		final byte[] text = rdata.value;

		/* peer info item */
		final List<CVar> cvars = new ArrayList<CVar>();
		// Every field, used or not, must stay in this order so later fields keep their offsets
		// within the 280 bytes.
		final CVar_uint32 dstaddr = new CVar_uint32();
		cvars.add(dstaddr);

		final CVar_uint32 srcaddr = new CVar_uint32();
		cvars.add(srcaddr);

		final CVar_uint16 srcport = new CVar_uint16();
		cvars.add(srcport);

		final CVar_uint8 flags = new CVar_uint8();
		cvars.add(flags);

		final CVar_uint8 leap = new CVar_uint8();
		cvars.add(leap);

		final CVar_uint8 hmode = new CVar_uint8();
		cvars.add(hmode);

		final CVar_uint8 pmode = new CVar_uint8();
		cvars.add(pmode);

		final CVar_uint8 stratum = new CVar_uint8();
		cvars.add(stratum);

		final CVar_uint8 ppoll = new CVar_uint8();
		cvars.add(ppoll);

		final CVar_uint8 hpoll = new CVar_uint8();
		cvars.add(hpoll);

		final CVar_int8 precision = new CVar_int8();
		cvars.add(precision);

		final CVar_uint8 version = new CVar_uint8();
		cvars.add(version);

		final CVar_uint8 unused8 = new CVar_uint8();
		cvars.add(unused8);

		final CVar_uint8 reach = new CVar_uint8();
		cvars.add(reach);

		final CVar_uint8 unreach = new CVar_uint8();
		cvars.add(unreach);

		final CVar_uint8 flash = new CVar_uint8();
		cvars.add(flash);

		final CVar_uint8 ttl = new CVar_uint8();
		cvars.add(ttl);

		// The two-byte flash word follows the single-byte ttl field; PeerDetails.flash takes its
		// value from this wider field.
		final CVar_uint16 flash2 = new CVar_uint16();
		cvars.add(flash2);

		final CVar_uint16 associd = new CVar_uint16();
		cvars.add(associd);

		final CVar_uint32 keyid = new CVar_uint32();
		cvars.add(keyid);

		final CVar_uint32 pkeyid = new CVar_uint32();
		cvars.add(pkeyid);

		final CVar_uint32 refid = new CVar_uint32();
		cvars.add(refid);

		final CVar_uint32 timer = new CVar_uint32();
		cvars.add(timer);

		final CVar_ntp_s_fp rootdelay = new CVar_ntp_s_fp();
		cvars.add(rootdelay);

		final CVar_ntp_u_fp rootdispersion = new CVar_ntp_u_fp();
		cvars.add(rootdispersion);

		final CVar_uint32 reftime_upper = new CVar_uint32();
		cvars.add(reftime_upper);
		final CVar_uint32 reftime_lower = new CVar_uint32();
		cvars.add(reftime_lower);

		final CVar_uint32 orgtime_upper = new CVar_uint32();
		cvars.add(orgtime_upper);
		final CVar_uint32 orgtime_lower = new CVar_uint32();
		cvars.add(orgtime_lower);

		final CVar_uint32 rectime_upper = new CVar_uint32();
		cvars.add(rectime_upper);
		final CVar_uint32 rectime_lower = new CVar_uint32();
		cvars.add(rectime_lower);

		final CVar_uint32 transtime_upper = new CVar_uint32();
		cvars.add(transtime_upper);
		final CVar_uint32 transtime_lower = new CVar_uint32();
		cvars.add(transtime_lower);

		// The filter block holds eight 4-byte delays, eight 8-byte offsets and eight order bytes,
		// 104 bytes in all.
		final CVar_ntp_s_fp[] filtdelay = new CVar_ntp_s_fp[8];
		for (int i = 0; i < 8; ++i) {
			filtdelay[i] = new CVar_ntp_s_fp();
			cvars.add(filtdelay[i]);
		}

		final CVar_ntp_l_fp[] filtoffset = new CVar_ntp_l_fp[8];
		for (int i = 0; i < 8; ++i) {
			filtoffset[i] = new CVar_ntp_l_fp();
			cvars.add(filtoffset[i]);
		}

		final CVar_uint8[] order = new CVar_uint8[8];
		for (int i = 0; i < 8; ++i) {
			order[i] = new CVar_uint8();
			cvars.add(order[i]);
		}

		final CVar_ntp_s_fp delay = new CVar_ntp_s_fp();
		cvars.add(delay);

		final CVar_ntp_u_fp dispersion = new CVar_ntp_u_fp();
		cvars.add(dispersion);

		final CVar_ntp_l_fp offset = new CVar_ntp_l_fp();
		cvars.add(offset);

		final CVar_ntp_u_fp selectdisp = new CVar_ntp_u_fp();
		cvars.add(selectdisp);

		// Seven unused 32-bit words (28 bytes) are read only to keep the estimated broadcast delay
		// and the IPv6 fields at their offsets.
		final CVar_int32 unused1 = new CVar_int32();
		cvars.add(unused1);

		final CVar_int32 unused2 = new CVar_int32();
		cvars.add(unused2);

		final CVar_int32 unused3 = new CVar_int32();
		cvars.add(unused3);

		final CVar_int32 unused4 = new CVar_int32();
		cvars.add(unused4);

		final CVar_int32 unused5 = new CVar_int32();
		cvars.add(unused5);

		final CVar_int32 unused6 = new CVar_int32();
		cvars.add(unused6);

		final CVar_int32 unused7 = new CVar_int32();
		cvars.add(unused7);

		final CVar_ntp_s_fp estbdelay = new CVar_ntp_s_fp();
		cvars.add(estbdelay);

		// When this flag is nonzero, the two 16-byte addresses at the end of the item replace the
		// IPv4 source and destination.
		final CVar_uint32 v6_flag = new CVar_uint32();
		cvars.add(v6_flag);

		final CVar_uint32 unused9 = new CVar_uint32();
		cvars.add(unused9);

		final CVar_uint8[] dstaddr6 = new CVar_uint8[16];
		for (int i = 0; i < 16; ++i) {
			dstaddr6[i] = new CVar_uint8();
			cvars.add(dstaddr6[i]);
		}

		final CVar_uint8[] srcaddr6 = new CVar_uint8[16];
		for (int i = 0; i < 16; ++i) {
			srcaddr6[i] = new CVar_uint8();
			cvars.add(srcaddr6[i]);
		}

		final CStruct cstruct_pp = new CStruct(cvars);

		// A REQ_PEER_INFO reply for one address carries a single item.
		Errors._assert(ritems.value == 1); // only one data set expected
		{
			int idx = 0;

			idx += cstruct_pp.read(text, idx);

			// Confirms that the layout consumed the whole 280-byte item.
			Errors._assert(idx == 280);

			final PeerDetails peer_details = new PeerDetails();

			final boolean is_ipv6 = v6_flag.getValue() != 0L;

			peer_details.is_ipv6 = is_ipv6;
			if (is_ipv6) {
				byte[] signed_ipv6_addr = new byte[16];
				for (int i = 0; i < 16; ++i) {
					signed_ipv6_addr[i] = (byte) dstaddr6[i].getValue();
				}
				try {
					peer_details.dst_addr = Inet6Address
							.getByAddress(signed_ipv6_addr);
					peer_details.dst_addr_string = peer_details.dst_addr.toString();
				} catch (UnknownHostException exc) {
					throw new RuntimeException(exc);
				}
				for (int i = 0; i < 16; ++i) {
					signed_ipv6_addr[i] = (byte) srcaddr6[i].getValue();
				}
				try {
					peer_details.src_addr = Inet6Address
							.getByAddress(signed_ipv6_addr);
					peer_details.src_addr_string = peer_details.src_addr.toString();
				} catch (UnknownHostException exc) {
					throw new RuntimeException(exc);
				}
			} else {
				byte[] signed_ipv4_addr = new byte[4];
				signed_ipv4_addr[0] = (byte) ((dstaddr.getValue() >> 24) & 0xFF);
				signed_ipv4_addr[1] = (byte) ((dstaddr.getValue() >> 16) & 0xFF);
				signed_ipv4_addr[2] = (byte) ((dstaddr.getValue() >> 8) & 0xFF);
				signed_ipv4_addr[3] = (byte) ((dstaddr.getValue() >> 0) & 0xFF);
				try {
					peer_details.dst_addr = Inet4Address
							.getByAddress(signed_ipv4_addr);
					peer_details.dst_addr_string = Integer.toString(Helper
							.ubyte((byte) ((dstaddr.getValue() >> 24) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((dstaddr.getValue() >> 16) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((dstaddr.getValue() >> 8) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((dstaddr.getValue() >> 0) & 0xFF)));
				} catch (UnknownHostException exc) {
					throw new RuntimeException(exc);
				}
				signed_ipv4_addr[0] = (byte) ((srcaddr.getValue() >> 24) & 0xFF);
				signed_ipv4_addr[1] = (byte) ((srcaddr.getValue() >> 16) & 0xFF);
				signed_ipv4_addr[2] = (byte) ((srcaddr.getValue() >> 8) & 0xFF);
				signed_ipv4_addr[3] = (byte) ((srcaddr.getValue() >> 0) & 0xFF);
				try {
					peer_details.src_addr = Inet4Address
							.getByAddress(signed_ipv4_addr);
					peer_details.src_addr_string = Integer.toString(Helper
							.ubyte((byte) ((srcaddr.getValue() >> 24) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((srcaddr.getValue() >> 16) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((srcaddr.getValue() >> 8) & 0xFF)))
							+ '.'
							+ Integer.toString(Helper
									.ubyte((byte) ((srcaddr.getValue() >> 0) & 0xFF)));
				} catch (UnknownHostException exc) {
					throw new RuntimeException(exc);
				}
			}

			peer_details.hmode = hmode.getValue();
			peer_details.hmode_string = modetoa(hmode.getValue());
			peer_details.pmode = pmode.getValue();
			peer_details.pmode_string = modetoa(pmode.getValue());
			peer_details.stratum = stratum.getValue();
			peer_details.precision = precision.getValue();
			peer_details.leap = leap.getValue();
			peer_details.refid = refid.getValue();
			// As in get_sysinfo, stratum 0 or 1 turns the refid into text and higher strata into a
			// dotted address.
			peer_details.refid_string = refid_string(refid.getValue(),
					stratum.getValue());
			peer_details.root_distance = rootdelay.getValue();
			peer_details.root_dispersion = rootdispersion.getValue();
			peer_details.ppoll = ppoll.getValue();
			peer_details.hpoll = hpoll.getValue();
			peer_details.keyid = keyid.getValue();
			peer_details.version = version.getValue();
			peer_details.associd = associd.getValue();
			peer_details.reach = reach.getValue();
			peer_details.unreach = unreach.getValue();
			peer_details.flash = flash2.getValue();
			peer_details.boffset = estbdelay.getValue();
			peer_details.ttl_mode = ttl.getValue();
			peer_details.timer = timer.getValue();

			peer_details.flags = flags.getValue();
			peer_details.flags_string = pflag_to_string(flags.getValue());

			// Each of the four timestamps uses the same conversion: seconds × 1000 plus the
			// fraction divided by 4294967, in milliseconds from the NTP epoch.
			peer_details.reftime = reftime_upper.getValue() * 1000L
					+ reftime_lower.getValue() / 4294967L;
			peer_details.reftime_string = prettydate(reftime_upper.getValue(),
					reftime_lower.getValue());

			peer_details.orgtime = orgtime_upper.getValue() * 1000L
					+ orgtime_lower.getValue() / 4294967L;
			peer_details.orgtime_string = prettydate(orgtime_upper.getValue(),
					orgtime_lower.getValue());

			peer_details.rectime = rectime_upper.getValue() * 1000L
					+ rectime_lower.getValue() / 4294967L;
			peer_details.rectime_string = prettydate(rectime_upper.getValue(),
					rectime_lower.getValue());

			peer_details.transtime = transtime_upper.getValue() * 1000L
					+ transtime_lower.getValue() / 4294967L;
			peer_details.transtime_string = prettydate(
					transtime_upper.getValue(), transtime_lower.getValue());

			// Fresh arrays are built here so PeerDetails keeps no reference to the CVar objects.
			peer_details.filter_delay = new double[8];
			for (int i = 0; i < 8; ++i)
				peer_details.filter_delay[i] = filtdelay[i].getValue();

			peer_details.filter_offset = new double[8];
			for (int i = 0; i < 8; ++i)
				peer_details.filter_offset[i] = filtoffset[i].getValue();

			peer_details.filter_order = new short[8];
			for (int i = 0; i < 8; ++i)
				peer_details.filter_order[i] = order[i].getValue();

			peer_details.offset = offset.getValue();
			peer_details.delay = delay.getValue();
			peer_details.error_bound = dispersion.getValue();
			peer_details.filter_error = selectdisp.getValue();

			return peer_details;
		}
	}

	// ********************************************************************************
	/**
	 * Sends an ntpdc (mode 7) request and collects the response items.
	 *
	 * - i_implcode: Implementation to be used; affects the item size in the
	 * response. This class assumes implementation 3 (xntpd)
	 *
	 * - i_reqcode: The code of the request.
	 *
	 * - i_auth: Authentication flag; must be 0, authenticated requests are not
	 * supported.
	 *
	 * - qitems: the number of items sent in the data;
	 *
	 * - qsize: the item size in bytes
	 *
	 * - qdata: the data to be sent. No check is made whether the byte sequence
	 * here is correct.
	 *
	 * - ritems, rsize, rdata: receive the number of response items, the item
	 * size and the response data.
	 */
	static void doquery_ntpdc(final String hostname,
			final int i_implcode, final int i_reqcode, final int i_auth,
			final int qitems, final int qsize, final byte[] qdata,
			final IntRef ritems, final IntRef rsize,
			final Ref<byte[]> rdata, final int quiet_mask, final int esize)
			throws HMCException_ConnectionFailure {
		// The request data must be exactly qitems × qsize bytes; for REQ_PEER_INFO that is 1 × 32.
		Errors._assert(qdata.length == (long) qitems * qsize);
		DatagramSocket sock = null;
		try {
			// The send buffer has 1024 bytes; its length starts at 0 and is set to the real
			// request length just before sending.
			final DatagramPacket pack_send = new DatagramPacket(new byte[1024],
					0);
			final DatagramPacket pack_receive = new DatagramPacket(new byte[1024],
					1024);

			// The unbound socket gets a local port when it connects, and connecting to the
			// daemon's port 123 limits received datagrams to replies from that address.
			sock = new DatagramSocket(null); // unbound; the OS assigns the
			// local port
			sock.connect(InetAddress.getByName(hostname), 123);

			int len = 0;
			try {
				// The 8-byte header is built field by field: mode byte (request, version 2, mode 7
				// = 0x17), auth/sequence byte 0, implementation, request code, then two 16-bit
				// words for item count and item size.
				byte[] data = pack_send.getData();

				/* response bit, more bit, version, mode */
				data[len] = (byte) RM_VN_MODE(0, 0, 0);
				len += 1;

				// Authenticated requests are not supported; the UnsupportedOperationException is
				// caught below and becomes HMCException_ConnectionFailure.
				if (i_auth != 0) {
					/*
					 * authenticate packet
					 */
					throw new UnsupportedOperationException();
				}

				/* authentication bit and sequence number */
				data[len] = (byte) AUTH_SEQ(0, 0);
				// AUTH_SEQ(0, 0) is 0: no auth bit and sequence 0.
				len += 1;

				data[len] = (byte) i_implcode;
				len += 1;

				data[len] = (byte) i_reqcode;
				len += 1;

				// The data area is a fixed 176 bytes (MAXFILENAME + 48) whatever the request size;
				// a 32-byte peer address fills its start and the rest stays zero, and more than
				// 176 bytes of request data would throw.
				final byte[] pkt_data = new byte[MAXFILENAME + 48];
				final int pkt_datasize = qitems * qsize;
				final int err_nitems;
				final int mbz_itemsize;
				// An empty request sends zero items and a zero item size rather than the caller's
				// qsize.
				if (pkt_datasize != 0) {
					System.arraycopy(qdata, 0, pkt_data, 0, pkt_datasize);
					// For one 32-byte item the two words are 0x0001 and 0x0020.
					err_nitems = ERR_NITEMS(0, qitems);
					mbz_itemsize = qsize;
				} else {
					err_nitems = ERR_NITEMS(0, 0);
					mbz_itemsize = 0;
				}

				// The item-count word carries the error code in its top four bits, always 0 in a
				// request.
				write_u16(data, len, err_nitems);
				len += 2;

				write_u16(data, len, mbz_itemsize);
				len += 2;

				// len grows by the full 176 bytes, so every request is 8 + 176 + 8 + 4 = 196 bytes
				// long.
				System.arraycopy(pkt_data, 0, data, len, pkt_data.length);
				len += pkt_data.length;

				/* timestamp and key id, unused without authentication */
				write_u64(data, len, 0L);
				// The 8-byte timestamp and the 4-byte key ID that follow are zero, since no
				// authentication is done.
				len += 8;

				write_u32(data, len, 0L);
				len += 4;

				// the MAC area is cleared but not counted in the packet length
				Arrays.fill(data, len, len + MAX_MAC_LEN - 4, (byte) 0);
			} catch (final RuntimeException exc) {
				// Any runtime failure while building the packet, such as data larger than the
				// 176-byte area, is reported as a connection failure.
				throw new HMCException_ConnectionFailure(exc.getMessage());
			}

			/*
			 * Read a reply packet, with a timeout of 1000ms
			 */
			sock.setSoTimeout(1000);

			Exception first_exc = null;

			pack_send.setLength(len);
			// The request is sent once; replies are then read until complete or until a receive
			// times out.
			sock.send(pack_send);

			boolean finished = false;
			int first_itemsize = 0;
			boolean first_package = true;
			// Both arrays are indexed by the 7-bit sequence number, so they need 128 slots for
			// sequences 0 to 127.
			final boolean received[] = new boolean[128];
			final byte[][] data_block = new byte[128][];
			// 999 means that no final packet (one without the more bit) has arrived yet; it cannot
			// match a real 7-bit sequence.
			int lastseq = 999;
			int num_received = 0;
			while (!finished) {
				// Each receive waits at most 1000 ms; a SocketTimeoutException is an IOException
				// and ends the query through the handler at the bottom.
				sock.receive(pack_receive);
				final byte[] text = pack_receive.getData();
				final int recvd_length = pack_receive.getLength();

				// the response header is 8 bytes long
				if (recvd_length < 8) {
					// Replies shorter than the 8-byte header are reported on stderr and skipped.
					System.err
							.println("too-short package received from ntpd");
					continue;
				}

				int idx = 0;
				// Header fields are read as unsigned values, and the two 16-bit words are
				// big-endian.
				final int rm_vn_mode = Helper.ubyte(text[idx]);
				idx += 1;

				final int auth_seq = Helper.ubyte(text[idx]);
				idx += 1;

				final int implementation = Helper.ubyte(text[idx]);
				idx += 1;

				final int request = Helper.ubyte(text[idx]);
				idx += 1;

				// err_nitems packs a 4-bit error code and a 12-bit item count; mbz_itemsize packs
				// four must-be-zero bits and a 12-bit item size.
				final int err_nitems = read_u16(text, idx);
				idx += 2;

				final int mbz_itemsize = read_u16(text, idx);
				idx += 2;
				Errors._assert(idx == 8);

				// Incorrect version number.
				if (INFO_VERSION(rm_vn_mode) > 3
						|| INFO_VERSION(rm_vn_mode) < 1) {
					// Versions outside 1 to 3 end the whole query with an exception rather than
					// skipping the packet: 0x97 has version 2, 0xA7 version 4.
					throw new HMCException_ConnectionFailure(
							"Wrong NTPD version: " + INFO_VERSION(rm_vn_mode));
				}

				// Packets whose mode is not 7 are logged and skipped.
				if (INFO_MODE(rm_vn_mode) != MODE_PRIVATE) {
					// Not private?
					System.err.printf("Packet received with mode %d\n",
							INFO_MODE(rm_vn_mode));
					continue;
				}

				// A packet with the auth bit set is skipped, as authentication is not supported.
				if (INFO_IS_AUTH(auth_seq)) {
					System.err.println("Encrypted packet received\n");
					continue;
				}

				// Response not set.
				if (!ISRESPONSE(rm_vn_mode)) {
					// The response bit must be set; an echoed request is skipped.
					System.err
							.println("Received request packet, wanted response\n");
					continue;
				}

				// Not zero
				if (INFO_MBZ(mbz_itemsize) != 0) {
					// The four must-be-zero bits of the item-size word must be clear.
					System.err
							.println("Received packet with nonzero MBZ field!\n");
					continue;
				}

				// The implementation and request code must echo those sent, which filters out
				// replies to other queries.
				if (implementation != i_implcode || request != i_reqcode) {
					System.err
							.printf("Received implementation/request of %d/%d, wanted %d/%d",
									implementation, request, i_implcode,
									i_reqcode);
					continue;
				}

				/*
				 * If this is an error packet quit now.
				 */
				if (INFO_ERR(err_nitems) != INFO_OKAY) {
					// Codes 1, 2, 3, 4 and 7 get specific messages; INFO_ERR_REQ throws an
					// unchecked UnsupportedOperationException, which the IOException and
					// HMCException handlers below do not catch.
					switch (INFO_ERR(err_nitems)) {
					case INFO_ERR_IMPL:
						/* Server rejected request due to implementation number */
						throw new HMCException_ConnectionFailure(
								"ntpd error: INFO_ERR_IMPL ("
										+ INFO_ERR(err_nitems) + ')');

					case INFO_ERR_REQ:
						/* Implementation doesn't know this request code. */
						throw new UnsupportedOperationException();

					case INFO_ERR_FMT:
						/* Response has format error */
						throw new HMCException_ConnectionFailure(
								"ntpd error: INFO_ERR_FMT ("
										+ INFO_ERR(err_nitems) + ')');

					case INFO_ERR_NODATA:
						/*
						 * Implementation does not have this data available.
						 */
						throw new HMCException_ConnectionFailure(
								"ntpd error: INFO_ERR_NODATA ("
										+ INFO_ERR(err_nitems) + ')');

					case INFO_ERR_AUTH:
						/*
						 * Authentication failure on receipt of packet.
						 */
						throw new HMCException_ConnectionFailure(
								"ntpd error: INFO_ERR_AUTH ("
										+ INFO_ERR(err_nitems) + ')');

					default:
						throw new HMCException_ConnectionFailure(
								"unknown ntpd error: " + INFO_ERR(err_nitems));
					}
				}

				// Both values are 12-bit fields, so at most 4095 items per packet and items of up
				// to 4095 bytes.
				final int n_items = INFO_NITEMS(err_nitems);
				final int item_size = INFO_ITEMSIZE(mbz_itemsize);

				// Every packet after the first must report the same item size as the first.
				if (!first_package && item_size != first_itemsize) {
					throw new HMCException_ConnectionFailure("Wrong item size: "
							+ item_size + ", previous: " + first_itemsize);
				}

				// The 7-bit sequence tells where this packet's items belong in the final order.
				final int seq = INFO_SEQ(auth_seq);

				// A repeated sequence number is logged and ignored, so a retransmitted packet is
				// not counted twice.
				if (received[seq]) {
					System.err.printf(
							"Received duplicate sequence number %d\n", seq);
					continue;
				}
				// The packet without the more bit marks the last sequence; a second such packet is
				// ignored.
				if (!ISMORE(rm_vn_mode)) {
					if (lastseq != 999) {
						System.err
								.println("Received second end sequence packet\n");
						continue;
					} else {
						lastseq = seq;
					}
				}

				// seems ok - let's set up the buffer stuff
				final int pad_size;
				// A server item may be shorter than esize; the difference is left as zero padding
				// in each slot. Item size 64 with esize 72 leaves 8 zero bytes per item, while a
				// larger item size aborts.
				if (esize > item_size) {
					pad_size = esize - item_size;
				} else if (esize == item_size) {
					pad_size = 0;
				} else {
					throw new HMCException_ConnectionFailure(
							"item_size > esize");
				}
				// Bytes the items claim to occupy, checked against the payload actually received.
				final int datasize = n_items * item_size;

				// Check data size
				if (datasize > recvd_length - 8) {
					// A packet claiming more item data than it carries is logged and skipped, so
					// it does not count toward completion.
					System.err
							.printf("Misfit package size: received items %d, size %d (total %d), data in packet is %d\n",
									n_items, item_size, datasize,
									recvd_length - 8);
					continue;
				}

				final int size = pack_receive.getLength() - 8;

				// each item is copied into a slot of the expected size
				final byte[] resp_data = new byte[esize * n_items];
				// Each item is copied into its own esize-byte slot, so 3 items of 72 bytes go to
				// offsets 0, 72 and 144; ritems counts items across all packets.
				for (int idx_item = 0; idx_item < n_items; ++idx_item) {
					System.arraycopy(text, idx + idx_item * item_size,
							resp_data, idx_item * esize, item_size);
					ritems.value += 1;
				}
				idx += size;

				// Blocks are kept by sequence number, so packets may arrive out of order.
				data_block[seq] = resp_data;

				if (first_package) {
					first_itemsize = item_size;
					// rsize reports the server's item size, not esize. rdata holds esize bytes per
					// item, so callers compare its length with ritems * esize.
					rsize.value = item_size;
				}
				received[seq] = true;
				first_package = false;
				num_received += 1;
				// Completion needs all sequences from 0 to lastseq: with last sequence 2, the
				// query ends after the third distinct packet. Until the last packet is seen,
				// lastseq is 999 and this test cannot succeed.
				if (num_received == lastseq + 1) {
					finished = true;
				}
			}

			// The blocks are joined in sequence order 0..lastseq into one array of esize bytes per
			// item.
			rdata.value = new byte[esize * ritems.value];
			int index = 0;
			for (int i = 0; i <= lastseq; ++i) {
				final byte[] block = data_block[i];
				final int length = block.length;
				System.arraycopy(block, 0, rdata.value, index, length);
				index += length;
			}
		} catch (final HMCException_ConnectionFailure exc) {
			// Failures already reported as connection failures are passed on unchanged.
			throw exc;
		} catch (final IOException exc) {
			// Socket errors and receive timeouts are printed and wrapped as connection failures.
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure(exc.toString());
		} finally {
			// The socket is closed on every exit path, including unchecked exceptions.
			if (sock != null) {
				sock.close();
			}
		}
	}

	// ********************************************************************************

	private static final class IntRef {
		/**
		 * Mutable int holder used as an out-parameter, since Java passes ints by value.
		 */
		public int value;
	}

	private static final class Ref<T> {
		/**
		 * Mutable reference holder; the query methods store the response buffer here.
		 */
		public T value;
	}

	// ********************************************************************************
	/*********************************************************************************
	 * Helper routines to read the data.
	 *
	 ********************************************************************************/

	/**
	 * Builds the first byte of an ntpdc request: response bit, more bit,
	 * version (default 2) and mode 7.
	 */
	private static final int RM_VN_MODE(final int resp, final int more,
			final int version) {
		// With version 0 the default 2 is used, so RM_VN_MODE(0, 0, 0) is (2 << 3) | 7 = 23
		// (0x17); resp and more set RESP_BIT (0x80) and MORE_BIT (0x40).
		return (resp > 0 ? RESP_BIT : 0) | (more > 0 ? MORE_BIT : 0)
				| (version > 0 ? version : 2) << 3 | MODE_PRIVATE;
	}

	// ********************************************************************************
	static int read_u16(final byte[] buffer, final int pos) {
		int result;
		// Big-endian: bytes 0x01 0x02 give 258.
		result = Helper.ubyte(buffer[pos]) << 8;
		result |= Helper.ubyte(buffer[pos + 1]);
		return result;
	}

	// ********************************************************************************
	static void write_u16(final byte[] data, final int idx,
			final int value) {
		// Only the low 16 bits are written, high byte first: 70000 is written as 0x11 0x70.
		data[idx] = (byte) ((value >> 8) & 0xFF);
		data[idx + 1] = (byte) ((value >> 0) & 0xFF);
	}

	// ********************************************************************************
	static short read_s16(final byte[] buffer, final int pos) {
		short result;
		// The high byte is cast to short, so bytes 0xFF 0xFE give -256 | 254 = -2.
		result = (short) (Helper.ubyte(buffer[pos]) << 8);
		result |= (short) Helper.ubyte(buffer[pos + 1]);
		return result;
	}

	// ********************************************************************************
	static void write_s16(final byte[] data, final int idx,
			final long value) {
		// A negative value is written as its two's-complement low 16 bits: -2 becomes 0xFF 0xFE.
		write_u16(data, idx, (int) value);
	}

	// ********************************************************************************
	static long read_u32(final byte[] buffer, final int pos) {
		long result;
		// Built in a long so that 0xFFFFFFFF gives 4294967295 instead of a negative int.
		result = (long) Helper.ubyte(buffer[pos]) << 24;
		result |= (long) Helper.ubyte(buffer[pos + 1]) << 16;
		result |= (long) Helper.ubyte(buffer[pos + 2]) << 8;
		result |= (long) Helper.ubyte(buffer[pos + 3]);
		return result;
	}

	// ********************************************************************************
	static void write_u32(final byte[] data, final int idx,
			final long value) {
		// Writes the low 32 bits, high byte first; higher bits of the long are dropped.
		data[idx] = (byte) ((value >> 24) & 0xFF);
		data[idx + 1] = (byte) ((value >> 16) & 0xFF);
		data[idx + 2] = (byte) ((value >> 8) & 0xFF);
		data[idx + 3] = (byte) ((value >> 0) & 0xFF);

	}

	// ********************************************************************************
	static int read_s32(final byte[] buffer, final int pos) {
		int result;
		// Int arithmetic wraps, so bytes FF FF FF FE give -2.
		result = Helper.ubyte(buffer[pos]) << 24;
		result |= Helper.ubyte(buffer[pos + 1]) << 16;
		result |= Helper.ubyte(buffer[pos + 2]) << 8;
		result |= Helper.ubyte(buffer[pos + 3]);
		return result;
	}

	// ********************************************************************************
	static void write_s32(final byte[] data, final int idx,
			final long value) {
		// Signed and unsigned values share the same low 32 bits, so the unsigned writer serves
		// both.
		NTPManagement.write_u32(data, idx, value);
	}

	// ********************************************************************************
	static long read_s64(final byte[] buffer, final int pos) {
		long result;
		// Eight bytes, high first; the first byte becomes the sign bit.
		result = (long) Helper.ubyte(buffer[pos]) << 56;
		result |= (long) Helper.ubyte(buffer[pos + 1]) << 48;
		result |= (long) Helper.ubyte(buffer[pos + 2]) << 40;
		result |= (long) Helper.ubyte(buffer[pos + 3]) << 32;
		result |= (long) Helper.ubyte(buffer[pos + 4]) << 24;
		result |= (long) Helper.ubyte(buffer[pos + 5]) << 16;
		result |= (long) Helper.ubyte(buffer[pos + 6]) << 8;
		result |= (long) Helper.ubyte(buffer[pos + 7]);
		return result;
	}

	// ********************************************************************************
	static void write_u64(final byte[] data, final int idx,
			final long value) {
		{
			// The high 32 bits are written first, then the low 32, giving big-endian order for the
			// whole 64 bits.
			long upper = value >> 32;
			upper &= (1L << 32) - 1;
			write_u32(data, idx, upper);
		}

		{
			long lower = (value >> 0) & 0xFFFFFFFFL;
			write_u32(data, idx + 4, lower);
		}
	}

	// ********************************************************************************
	static void write_s64(final byte[] data, final int idx,
			final long value) {
		// The 64-bit pattern is the same for signed and unsigned values.
		NTPManagement.write_u64(data, idx, value);
	}

	// ********************************************************************************
	/**
	 * Set auth and sequence from the two parts.
	 *
	 * @param auth
	 * @param seq
	 * @return
	 */
	static int AUTH_SEQ(final int auth, final int seq) {
		// The auth flag sets bit 7 and the sequence fills the low 7 bits: AUTH_SEQ(1, 5) is 0x85 =
		// 133, and sequence 130 wraps to 2.
		return Helper.ubyte((byte) ((auth != 0 ? 0x80 : 0x00) | (seq & 0x7f)));
	}

	// ********************************************************************************
	/**
	 * Combine error code and no. of items.
	 *
	 * @param err
	 * @param nitems
	 * @return
	 */
	static int ERR_NITEMS(final int err, final int nitems) {
		// The error code fills the top four bits and the count the low twelve: ERR_NITEMS(2, 5) is
		// 0x2005; counts above 4095 are cut to their low 12 bits.
		return ((err << 12) & 0xF000) | (nitems & 0x0FFF);
	}

	// ********************************************************************************
	/**
	 * Returns the version of the packet
	 *
	 * @param rm_vn_mode
	 * @return
	 */
	static int INFO_VERSION(final int rm_vn_mode) {
		// Bits 3 to 5: 0x97 gives 2.
		return Helper.ubyte((byte) ((rm_vn_mode >> 3) & 0x07));
	}

	// ********************************************************************************
	/**
	 * Returns the mode of the packet
	 *
	 * @param rm_vn_mode
	 * @return
	 */
	static int INFO_MODE(final int rm_vn_mode) {
		// Low three bits: 0x97 gives 7, the private mode that doquery_ntpdc requires.
		return (rm_vn_mode) & 0x07;
	}

	// ********************************************************************************
	static boolean INFO_IS_AUTH(final int auth_seq) {
		// Bit 7 of the auth/sequence byte is the authentication flag.
		if ((auth_seq & 0x80) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// ********************************************************************************
	static boolean ISRESPONSE(final int rm_vn_mode) {
		// 0x97 has RESP_BIT (0x80) set, so it is a response.
		if ((rm_vn_mode & RESP_BIT) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// ********************************************************************************
	static int INFO_MBZ(final int mbz_itemsize) {
		// Top four bits of the item-size word, which replies must leave at zero.
		return (mbz_itemsize >> 12) & 0x0F;
	}

	// ********************************************************************************
	static int INFO_ERR(final int err_nitems) {
		// 0x4000 gives 4, INFO_ERR_NODATA.
		return Helper.ubyte((byte) ((err_nitems >> 12) & 0x0F));
	}

	// ********************************************************************************
	static int INFO_NITEMS(final int err_nitems) {
		// 0x0003 gives 3 items.
		return (err_nitems) & 0x0FFF;
	}

	// ********************************************************************************
	static int INFO_ITEMSIZE(final int mbz_itemsize) {
		// 0x0048 gives an item size of 72.
		return (mbz_itemsize) & 0x0FFF;
	}

	// ********************************************************************************
	static int INFO_SEQ(final int auth_seq) {
		// 0x85 gives sequence 5.
		return (auth_seq) & 0x7f;
	}

	// ********************************************************************************
	static boolean ISMORE(final int rm_vn_mode) {
		// MORE_BIT (0x40) set means further packets follow.
		if ((rm_vn_mode & MORE_BIT) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// ********************************************************************************
	static final double read_ntp_u_fp(final byte[] text, final int idx) {
		long upper;
		long lower;
		double result;
		// The integer part is unsigned and the fraction is lower / 65536: bytes 00 01 80 00 give
		// 1.5.
		upper = read_u16(text, idx);
		lower = read_u16(text, idx + 2);
		result = lower;
		result /= 65536.0;
		result += upper;
		return result;
	}

	// ********************************************************************************
	static final double read_ntp_s_fp(final byte[] text, final int idx) {
		long upper;
		long lower;
		double result;
		// The integer part is signed but the fraction is still added: bytes FF FF 80 00 give -1 +
		// 0.5 = -0.5.
		upper = read_s16(text, idx);
		lower = read_u16(text, idx + 2);
		result = lower;
		result /= 65536.0;
		result += upper;
		return result;
	}

	// ********************************************************************************
	static final double read_ntp_l_fp(final byte[] text, final int idx) {
		double result;
		// A signed 32-bit integer part plus lower / 2^32: upper -1 and lower 0x40000000 give
		// -0.75.
		long upper = read_s32(text, idx);
		long lower = read_u32(text, idx + 4);
		result = lower;
		result /= 4294967296.0;
		result += upper;
		return result;
	}

	// ********************************************************************************
	static final double write_ntp_u_fp(final byte[] text, final int idx,
			final double value) {
		throw new UnsupportedOperationException();
	}

	// ********************************************************************************
	static final double write_ntp_s_fp(final byte[] text, final int idx,
			final double value) {
		throw new UnsupportedOperationException();
	}

	// ********************************************************************************
	static final double write_ntp_l_fp(final byte[] text, final int idx,
			final double value) {
		throw new UnsupportedOperationException();
	}

	// ********************************************************************************
	/**
	 * Reads a 16-byte IPv6 address as unsigned byte values.
	 *
	 * @param text
	 * @param idx
	 * @return
	 */
	static final int[] read_in6_addr(final byte[] text, final int idx) {
		// Returns the 16 address bytes as ints from 0 to 255.
		final int[] result = new int[16];
		for (int i = 0; i < 16; ++i) {
			result[i] = Helper.ubyte(text[idx + i]);
		}
		return result;
	}

	// ********************************************************************************
	static final String[] modestrings = { "unspec", "sym_active",
		"sym_passive", "client", "server", "broadcast", "control",
		"private", "bclient" };

	// ********************************************************************************
	static String modetoa(final int mode) {
		// Index equals the mode number, so 3 gives "client" and 8 "bclient"; any other value, such
		// as 9 or -1, gives "mode#9" or "mode#-1".
		if (mode >= 0 && mode < modestrings.length)
			return modestrings[mode];
		else
			return "mode#" + mode;
	}

	// ********************************************************************************
	static final String[] leapstrings = { "no warning", "add second",
		"subtract second", "alarm" };

	// ********************************************************************************
	static String leap_to_string(final int leap) {
		// 2 gives "subtract second"; a value outside 0..3, such as 5, gives "unknown (5)".
		if (leap >= 0 && leap < leapstrings.length)
			return leapstrings[leap];
		else
			return "unknown (" + leap + ')';
	}

	// ********************************************************************************
	static String refid_string(final long refid, final int stratum) {
		// Reference IDs of stratum 0 and 1 are four bytes of text, high byte first; all others are
		// shown as a dotted address by numtoa.
		if (stratum <= 1) {
			byte[] junk = new byte[5];
			junk[4] = 0;
			junk[0] = (byte) ((refid >> 24) & 0xFF);
			junk[1] = (byte) ((refid >> 16) & 0xFF);
			junk[2] = (byte) ((refid >> 8) & 0xFF);
			junk[3] = (byte) ((refid >> 0) & 0xFF);
			StringBuilder sb = new StringBuilder(5);
			for (int i = 0; i < 5; ++i) {
				// Stops at the first zero byte, so an ID whose last byte is zero gives three
				// characters; junk[4] is always zero, so at most four are read.
				if (junk[i] == '\0')
					break;
				sb.append((char) junk[i]);
			}
			return sb.toString();
		} else
			return numtoa(refid);
	}

	// ********************************************************************************
	/**
	 * Formats an address as dotted decimal.
	 *
	 * @param num
	 * @return
	 */
	static String numtoa(final long num) {
		StringBuilder sb = new StringBuilder();
		sb.append((num >> 24) & 0xFF);
		sb.append('.');
		sb.append((num >> 16) & 0xFF);
		sb.append('.');
		sb.append((num >> 8) & 0xFF);
		sb.append('.');
		sb.append((num >> 0) & 0xFF);
		return sb.toString();
	}

	// ********************************************************************************
	static class struct_tm {
		/**
		 * Field names and ranges follow C's struct tm, filled here from a Calendar.
		 */
		int tm_sec;
		int tm_min;
		int tm_hour;
		int tm_mday;
		int tm_mon;
		int tm_year;
		int tm_wday;
		int tm_yday;
		boolean tm_isdst;
	}

	// ********************************************************************************
	/**
	 * Splits a unix time in seconds into its fields in the default time zone.
	 *
	 * @param ts
	 * @return
	 */
	static struct_tm localtime(final long ts) {
		// The argument is in Unix seconds; it is scaled to milliseconds for the calendar, using
		// the JVM's default time zone.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(ts * 1000L);

		final struct_tm tm = new struct_tm();
		tm.tm_sec = cal.get(Calendar.SECOND);
		tm.tm_min = cal.get(Calendar.MINUTE);
		tm.tm_hour = cal.get(Calendar.HOUR_OF_DAY);
		tm.tm_mday = cal.get(Calendar.DAY_OF_MONTH);
		tm.tm_mon = cal.get(Calendar.MONTH); // months since January - [0,11]
		tm.tm_year = cal.get(Calendar.YEAR) - 1900; // years since 1900
		tm.tm_wday = cal.get(Calendar.DAY_OF_WEEK) - 1; // days since Sunday -
		// [0,6]
		tm.tm_yday = cal.get(Calendar.DAY_OF_YEAR);
		tm.tm_isdst = cal.getTimeZone().inDaylightTime(cal.getTime());
		return tm;
	}

	// ********************************************************************************
	final static TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");
	/**
	 * 25567 days (70 years including 17 leap days) × 86400 seconds = 2208988800; subtracting it
	 * turns NTP seconds into Unix seconds.
	 */
	final static long JAN_1970 = 2208988800L; // 1970 - 1900 in seconds
	final static int MAX_EPOCH_NR = 1000;

	// ********************************************************************************
	/**
	 * Splits a unix time in seconds into its fields in UTC.
	 *
	 * @param ts
	 * @return
	 */
	static struct_tm gmtime(final long ts) {
		// Same breakdown as localtime, but always in UTC.
		GregorianCalendar cal = new GregorianCalendar(
				NTPManagement.TIMEZONE_UTC);
		cal.setTimeInMillis(ts * 1000L);

		final struct_tm tm = new struct_tm();
		tm.tm_sec = cal.get(Calendar.SECOND);
		tm.tm_min = cal.get(Calendar.MINUTE);
		tm.tm_hour = cal.get(Calendar.HOUR_OF_DAY);
		tm.tm_mday = cal.get(Calendar.DAY_OF_MONTH);
		tm.tm_mon = cal.get(Calendar.MONTH); // months since January - [0,11]
		tm.tm_year = cal.get(Calendar.YEAR) - 1900; // years since 1900
		tm.tm_wday = cal.get(Calendar.DAY_OF_WEEK) - 1; // days since Sunday -
		// [0,6]
		tm.tm_yday = cal.get(Calendar.DAY_OF_YEAR);
		tm.tm_isdst = cal.getTimeZone().inDaylightTime(cal.getTime());
		return tm;
	}

	// ********************************************************************************
	/**
	 * Converts NTP seconds (since 1900) to broken-down time.
	 *
	 * @param ntp
	 * @param local
	 * @return
	 */
	static struct_tm ntp2unix_tm(final long ntp, final boolean local) {
		// curr and curr_year describe the current time and do not affect the returned fields.
		final long curr = System.currentTimeMillis() / 1000L;

		struct_tm tm = (local ? localtime(curr) : gmtime(curr));

		final int curr_year = 1900 + tm.tm_year;

		// NTP seconds become Unix seconds: 2208988800 gives 0, the Unix epoch.
		long t = ntp - NTPManagement.JAN_1970;

		tm = (local ? localtime(t) : gmtime(t));
		return tm;
	}

	// ********************************************************************************
	/**
	 * Prettydate --- print a pretty date in a string
	 *
	 * @param ntp_upper
	 * @param ntp_lower
	 * @return
	 */
	static String prettydate(final long ntp_upper, final long ntp_lower) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		{
			final long sec;
			final long msec;

			// Only the whole seconds go into the calendar conversion; the fraction is printed
			// separately.
			sec = ntp_upper; /* s */
			// Dividing by 4294967 (about 2^32 / 1000) turns the 32-bit fraction into milliseconds:
			// 0x80000000 gives 500.
			msec = ntp_lower / 4294967L; /* ms */

			// The local default time zone is used, so the same timestamp prints differently on
			// hosts in different zones.
			final struct_tm tm = ntp2unix_tm(sec, true);
			// Prints both raw halves in decimal padded to 8 digits, two spaces, then weekday,
			// month, day, year, time and three-digit milliseconds followed by 'u'.
			pw.printf(
					"%08d.%08d  %s, %s %2d %4d %2d:%02d:%02d.%03du",
					ntp_upper,
					ntp_lower,
					days[tm.tm_wday],
					months[tm.tm_mon], tm.tm_mday, 1900 + tm.tm_year, tm.tm_hour,
					tm.tm_min, tm.tm_sec, msec);

			// PrintWriter writes straight through to the StringWriter, so the text is complete
			// before flush is called.
			final String result = sw.toString();
			pw.flush();
			pw.close();
			return result;
		}
	}

	// ********************************************************************************
	static String pflag_to_string(final long flags) {
		// Names are joined with commas in a fixed order: flags 0x3 give "system_peer,config", and
		// bits with no name here, such as 0x40 alone, give an empty string.
		if (flags == 0L) {
			return "none";
		} else {
			final StringBuilder sb = new StringBuilder();
			int n = 0;
			if ((flags & INFO_FLAG_SYSPEER) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("system_peer");
			}
			if ((flags & INFO_FLAG_CONFIG) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("config");
			}
			if ((flags & INFO_FLAG_REFCLOCK) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("refclock");
			}
			if ((flags & INFO_FLAG_AUTHENABLE) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("auth");
			}
			if ((flags & INFO_FLAG_BCLIENT) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("bclient");
			}
			if ((flags & INFO_FLAG_PREFER) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("prefer");
			}
			if ((flags & INFO_FLAG_IBURST) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("iburst");
			}
			if ((flags & INFO_FLAG_BURST) > 0L) {
				if (n++ > 0)
					sb.append(',');
				sb.append("burst");
			}
			return sb.toString();
		}
	}

	// ********************************************************************************
	static byte PKT_LI_VN_MODE(final byte li, final byte vn,
			final byte md) {
		// Leap, version and mode are shifted into bits 6-7, 3-5 and 0-2: PKT_LI_VN_MODE(0, 2, 6)
		// is 0x16.
		return (byte) (((li << 6) & 0xC0) | ((vn << 3) & 0x38) | (md & 0x07));
	}

	// ********************************************************************************
	static byte PKT_MODE(byte li_vn_mode) {
		// Low three bits: 0x16 gives 6, MODE_CONTROL.
		return (byte) (li_vn_mode & 0x07);
	}

	// ********************************************************************************
	static byte PKT_VERSION(byte li_vn_mode) {
		// 0x16 gives version 2.
		return (byte) ((li_vn_mode >> 3) & 0x07);
	}

	// ********************************************************************************
	static byte PKT_LEAP(byte li_vn_mode) {
		// Top two bits of the first byte.
		return (byte) ((li_vn_mode >> 6) & 0x03);
	}

	// ********************************************************************************
	static boolean CTL_ISRESPONSE(final byte r_m_e_op) {
		// The byte is widened to int with sign extension, but masking with 0x80 still tests only
		// bit 7.
		if ((r_m_e_op & CTL_RESPONSE) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// ********************************************************************************
	static boolean CTL_ISMORE(final byte r_m_e_op) {
		// Bit 5 set means more fragments follow.
		if ((r_m_e_op & CTL_MORE) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// ********************************************************************************
	static boolean CTL_ISERROR(final byte r_m_e_op) {
		// Bit 6 set means the status word holds an error code.
		if ((r_m_e_op & CTL_ERROR) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// ********************************************************************************
	static byte CTL_OP(final byte r_m_e_op) {
		// Low five bits: 0x82 gives opcode 2, CTL_OP_READVAR.
		return (byte) (r_m_e_op & CTL_OP_MASK);
	}

	// ********************************************************************************
	/**
	 * Parses an ntpq time string of the form 0xSSSSSSSS.FFFFFFFF into
	 * milliseconds.
	 */
	static long ntpq_timestring_to_millis(final String s)
			throws HMCException_ConnectionFailure {
		// The form is "0x", 8 hex digits, '.', 8 hex digits, 19 characters in all; any other
		// length is rejected before parsing.
		if (s.length() != 19) {
			throw new HMCException_ConnectionFailure(
					"not an ntpq time string: " + s);
		}
		if (!s.startsWith("0x")) {
			throw new HMCException_ConnectionFailure(
					"not an ntpq time string: " + s);
		}
		// The hex part is split at the dot into seconds and fraction, each of which must have
		// exactly 8 digits.
		final String[] split = s.substring(2).split("\\.");
		if (split.length == 2 && split[0].length() == 8
				&& split[1].length() == 8) {
			// Each 8-digit hex part fits in a long, so values up to 0xFFFFFFFF parse as positive.
			long secs = Long.parseLong(split[0], 16);
			long parts = Long.parseLong(split[1], 16);
			// The fraction is scaled to milliseconds and rounded down: "0x00000002.80000000" gives
			// 0x80000000 × 1000 >> 32 = 500, and 2 × 1000 + 500 = 2500, counted from the NTP
			// epoch.
			parts *= 1000L;
			parts >>= 32;
			return 1000L * secs + parts;
		}
		throw new HMCException_ConnectionFailure("not an ntpq time string: "
				+ s);
	}

	// ********************************************************************************
	/**
	 * Seconds since the last receive time, or since the reference time if
	 * nothing was received; 0 if neither is known.
	 */
	static long when(final long ts, final long rec, final long reftime) {
		long lasttime;
		// Receive time takes precedence over reference time; both must be on the same epoch as ts,
		// and with ts 10,000,000 ms and rec 9,936,000 ms the result is 64 seconds.
		if (rec != 0L) {
			lasttime = rec;
		} else {
			if (reftime == 0L) {
				return 0L;
			}
			lasttime = reftime;
		}
		return ts / 1000L - lasttime / 1000L;
	}

	// ********************************************************************************
	/**
	 * Formats an interval in seconds as seconds, minutes, hours or days.
	 */
	static String prettyinterval(long diff) {
		// Zero or negative intervals, including "nothing known" from when, print as "-".
		if (diff <= 0L) {
			return "-";
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// Up to 2048 seconds the value prints as plain seconds: 2048 gives "2048".
		if (diff <= 2048L) {
			pw.printf("%d", diff);
			return sw.toString();
		}
		// Beyond that, minutes rounded to nearest: 3000 gives (3000 + 29) / 60 = 50, printed
		// "50m".
		diff = (diff + 29L) / 60L;
		if (diff <= 300L) {
			pw.printf("%dm", diff);
			return sw.toString();
		}
		// Over 300 minutes, hours: 20000 s gives 333 minutes, then (333 + 29) / 60 = 6, printed
		// "6h".
		diff = (diff + 29L) / 60L;
		if (diff <= 96L) {
			pw.printf("%dh", diff);
			return sw.toString();
		}
		// Over 96 hours, days rounded to nearest: 100 hours gives (100 + 11) / 24 = 4, printed
		// "4d".
		diff = (diff + 11L) / 24L;
		pw.printf("%dd", diff);
		return sw.toString();
	}

	// ********************************************************************************
	static public class PeerData_ntpq {
		/**
		 * One association's values parsed from ntpq variable text by get_peer_ntpq, plus the when
		 * and poll strings it derives.
		 */
		char status_char;
		InetAddress dst_addr;
		String dst_addr_string;
		InetAddress src_addr;
		String src_addr_string;

		int src_port;
		int dst_port;

		int leap;

		int stratum;
		long host_polling_interval; // hpoll
		long peer_polling_interval; // ppoll

		short reach;
		short unreach;
		double delay;
		double offset;
		double dispersion;

		double root_delay;
		double root_dispersion;
		String ref_id;
		double precision;
		double jitter;

		int hmode;
		int pmode;

		int flash;

		int keyid;
		int ttl;

		long ref_time;
		long org_time;
		long rec_time;
		long xmt_time;

		/**
		 * derived display values
		 */
		String when_string;
		String poll_string;

		/**
		 * one row of the ntpq peers list, in the columns of the header
		 * "    remote           refid      st t when poll reach   delay  ", then offset and jitter
		 */
		public String gen_row_string() {
			// Addresses starting with "127.127." are typed 'l'; otherwise the host mode picks a
			// character from "-ssu-B--b", so 3 gives 'u' and 5 gives 'B'; modes outside 0..8 give
			// '-'.
			final char type = src_addr_string != null && src_addr_string.startsWith("127.127.") ? 'l'
					: hmode >= 0 && hmode <= 8 ? "-ssu-B--b".charAt(hmode) : '-';
			// Remote is cut to 14 characters and refid to 15, when and poll to 4; reach prints in
			// octal, so 255 shows as 377.
			return String.format("%c%-14.14s %-15.15s %2d %c %4.4s %4.4s  %3o  %7.3f %8.3f %7.3f",
					status_char, src_addr_string, ref_id, stratum, type, when_string, poll_string,
					reach, delay, offset, jitter);
		}

		/**
		 * for comparing
		 */
		public int compareTo(Object other) {
			return Integer.signum(this.stratum - ((PeerData) other).stratum);
		}
	}

	/**
	 * One entry of the READSTAT list: association ID and its 16-bit status word.
	 */
	static public class AssocID implements Comparable {
		final int id;
		final int status;

		AssocID(int i_id, int i_status) {
			id = i_id;
			status = i_status;
		}

		@Override
		public int compareTo(Object i_other) {
			AssocID other = (AssocID) i_other;
			// Sorts by ascending ID; IDs are 16-bit, so the subtraction cannot overflow.
			return Integer.signum(this.id - other.id);
		}
	}

	static public List<AssocID> get_assoc_ids(String hostname)
			throws HMCException_ConnectionFailure {
		// READSTAT on association 0 returns the list of all associations as packed 4-byte entries.
		IntRef rstatus = new IntRef();
		IntRef dsize = new IntRef();
		Ref<byte[]> datap = new Ref<byte[]>();
		doquery_ntpq(hostname, CTL_OP_READSTAT, 0, 0, 0, new byte[0], rstatus,
				dsize, datap);

		List<AssocID> list = new ArrayList<AssocID>();
		// No data means no associations, and an empty list is returned.
		if (dsize.value == 0)
			return list;

		// Each entry is exactly four bytes, so any other length means the reply cannot be split
		// into entries.
		if (dsize.value % 4 != 0)
			throw new HMCException_ConnectionFailure(
					"Assoc ID list length not a multiple of 4");

		for (int i = 0; i < dsize.value; i += 4) {
			// ID and status are big-endian 16-bit values: bytes 00 01 96 14 give ID 1, status
			// 0x9614.
			int id = (Helper.ubyte(datap.value[i]) << 8)
					+ Helper.ubyte(datap.value[i + 1]);
			int status = (Helper.ubyte(datap.value[i + 2]) << 8)
					+ Helper.ubyte(datap.value[i + 3]);
			list.add(new AssocID(id, status));
		}
		// Sorted by ID, so callers see associations in ascending order whatever the server's
		// order.
		Collections.sort(list);
		return list;
	}

	static public PeerData_ntpq get_peer_ntpq(String hostname, int associd)
			throws HMCException_ConnectionFailure {
		IntRef rstatus = new IntRef();
		IntRef dsize = new IntRef();
		Ref<byte[]> datap = new Ref<byte[]>();
		// READVAR on one association returns its variables as text; rstatus receives the status
		// word of the last fragment.
		doquery_ntpq(hostname, CTL_OP_READVAR, associd, 0, 0, new byte[0],
				rstatus, dsize, datap);
		if (dsize.value == 0) {
			throw new RuntimeException(
					"***No information returned for association %d\n");
		}

		PeerData_ntpq pd = new PeerData_ntpq();
		int size = dsize.value;
		// Only the first dsize bytes of the reassembly buffer are valid; they are decoded with the
		// platform default charset.
		String result = new String(datap.value, 0, size);
		// Fields are separated by commas; each must then contain exactly one '=' or parsing stops
		// with an exception.
		final String[] split = result.split(",");
		for (int i = 0; i < split.length; ++i) {
			split[i] = split[i].trim();
			final String[] nv = split[i].split("=");
			// A field with no '=' or with more than one, such as a value holding '=', aborts the
			// whole parse.
			if (nv.length != 2) {
				throw new HMCException_ConnectionFailure(
						"not a name-value pair: " + split[i]);
			}
			final String name = nv[0].trim();
			final String value = nv[1].trim();

			// Each known name fills one field; names that never appear leave their defaults of 0
			// or null.
			if (name.equals("srcadr")) {
				try {
					pd.src_addr = InetAddress.getByName(value);
					pd.src_addr_string = value;
				} catch (IOException exc) {
					throw new HMCException_ConnectionFailure(exc.toString());
				}
			} else if (name.equals("srcport")) {
				pd.src_port = Integer.parseInt(value);
			} else if (name.equals("dstadr")) {
				try {
					pd.dst_addr = InetAddress.getByName(value);
					pd.dst_addr_string = value;
				} catch (IOException exc) {
					throw new HMCException_ConnectionFailure(exc.toString());
				}
			} else if (name.equals("dstport")) {
				pd.dst_port = Integer.parseInt(value);
			} else if (name.equals("leap")) {
				pd.leap = Integer.parseInt(value);
			} else if (name.equals("stratum")) {
				pd.stratum = Integer.parseInt(value);
			} else if (name.equals("precision")) {
				pd.precision = Double.parseDouble(value);
			} else if (name.equals("rootdelay")) {
				pd.root_delay = Double.parseDouble(value);
			} else if (name.equals("rootdispersion")) {
				pd.root_dispersion = Double.parseDouble(value);
			} else if (name.equals("refid")) {
				pd.ref_id = value;
			} else if (name.equals("reach")) {
				// Reach arrives as hex with a "0x" prefix: "0xff" gives 255.
				pd.reach = (short) Short.parseShort(value.substring(2), 16);
			} else if (name.equals("unreach")) {
				// Unreach is read as plain decimal.
				pd.unreach = Short.parseShort(value);
			} else if (name.equals("hmode")) {
				pd.hmode = Integer.parseInt(value);
			} else if (name.equals("pmode")) {
				pd.pmode = Integer.parseInt(value);
			} else if (name.equals("hpoll")) {
				// Poll values arrive as exponents: hpoll 6 gives 2^6 = 64 seconds.
				pd.host_polling_interval = Math.round(Math.pow(2, Long
						.parseLong(value)));
			} else if (name.equals("ppoll")) {
				pd.peer_polling_interval = Math.round(Math.pow(2, Long
						.parseLong(value)));
			} else if (name.equals("flash")) {
				// Flash arrives as hex with a "0x" prefix.
				pd.flash = Integer.parseInt(value.substring(2), 16);
				// The status character comes from bits 8 to 10 of the association status, not from
				// flash: status 0x9614 gives (0x96 & 7) = 6, that is '*'. It is set only when a
				// flash field is present.
				pd.status_char = " x.-+#*o".charAt((rstatus.value >> 8) & 7);
			} else if (name.equals("keyid")) {
				pd.keyid = Integer.parseInt(value);
			} else if (name.equals("ttl")) {
				pd.ttl = Integer.parseInt(value);
			} else if (name.equals("offset")) {
				pd.offset = Double.parseDouble(value);
			} else if (name.equals("delay")) {
				pd.delay = Double.parseDouble(value);
			} else if (name.equals("dispersion")) {
				pd.dispersion = Double.parseDouble(value);
			} else if (name.equals("jitter")) {
				pd.jitter = Double.parseDouble(value);
			} else if (name.equals("reftime")) {
				// 0xd3228f7d.5c4b75a2
				pd.ref_time = ntpq_timestring_to_millis(value);
			} else if (name.equals("org")) {
				// org, rec and xmt use the same hex time string format as reftime, converted to
				// milliseconds from the NTP epoch.
				pd.org_time = ntpq_timestring_to_millis(value);
			} else if (name.equals("rec")) {
				pd.rec_time = ntpq_timestring_to_millis(value);
			} else if (name.equals("xmt")) {
				pd.xmt_time = ntpq_timestring_to_millis(value);
			} else if (name.equals("filtdelay")) {
				// ignored
			} else if (name.equals("filtoffset")) {
				// ignored
			} else if (name.equals("filtdisp")) {
				// ignored
			} else {
				System.err.println("Unknown ntpq peer data field name: "
						+ name);
			}
		}

		// poll interval clamped to [2^4, 2^17] seconds
		long poll_sec = Math.max(Math.min(Math.min(pd.peer_polling_interval,
				pd.host_polling_interval), 1 << 17), 1 << 4);
		// Current time moved to the NTP epoch in milliseconds so it can be compared with rec and
		// reftime values.
		final long now_ntp_format = System.currentTimeMillis() + JAN_1970
				* 1000;
		// Seconds since the last receive, or since the reference time, shown as for example "64"
		// or "5m".
		pd.when_string = prettyinterval(when(now_ntp_format, pd.rec_time,
				pd.ref_time));
		pd.poll_string = prettyinterval(poll_sec);

		return pd;
	}

	static List<PeerData_ntpq> get_peers_ntpq(String hostname)
			throws HMCException_ConnectionFailure {
		// One READSTAT query, then one READVAR query per association; an exception for any
		// association aborts the whole list.
		List<PeerData_ntpq> list = new ArrayList<PeerData_ntpq>();
		List<AssocID> ids = get_assoc_ids(hostname);
		for (AssocID id : ids)
			list.add(get_peer_ntpq(hostname, id.id));
		return list;
	}

	// ***************************************************
	// ***************************************************
	//                ntpq RELATED METHODS
	// ***************************************************
	// ***************************************************

	static int sequence = 0; // sequence number of request packet
	/**
	 * RESP_BIT and MORE_BIT mark responses and continued packets in the mode-7 first byte.
	 */
	final static int RESP_BIT = 0x80;
	final static int MORE_BIT = 0x40;
	/**
	 * Mode-6 replies with a version outside NTP_OLDVERSION..NTP_VERSION (1 to 3) are skipped.
	 */
	final static int NTP_VERSION = 3; /* current version number */
	final static int NTP_OLDVERSION = 1; /* older version number */

	/**
	 * The mode numbers also index modestrings; doquery_ntpdc sends MODE_PRIVATE and doquery_ntpq
	 * sends MODE_CONTROL.
	 */
	static final int MODE_UNSPEC = (0);
	static final int MODE_ACTIVE = (1); /* symmetric active */
	static final int MODE_PASSIVE = (2); /* symmetric passive */
	static final int MODE_CLIENT = (3); /* client */
	static final int MODE_SERVER = (4); /* server */
	static final int MODE_BROADCAST = (5); /* broadcast */
	static final int MODE_CONTROL = (6);
	static final int MODE_PRIVATE = (7);
	static final int MODE_BCLIENT = (8);

	static void doquery_ntpq(final String hostname, final int i_opcode,
			int i_associd, final int i_auth, final int qsize,
			final byte[] qdata, IntRef rstatus, IntRef rsize,
			Ref<byte[]> rdata) throws HMCException_ConnectionFailure {

		DatagramSocket sock = null;
		// Request data must fit the 468 bytes after the 12-byte header.
		Errors._assert(qsize <= CTL_MAX_DATA_LEN);
		// The static sequence counter is raised on each call and kept to 16 bits, so 65535 wraps
		// to 0; replies must echo it, so a late answer to an earlier request is skipped.
		sequence++;
		sequence &= 0xFFFF;
		try {
			{
				final DatagramPacket pack_send = new DatagramPacket(new byte[1024], 0);
				final DatagramPacket pack_receive = new DatagramPacket(
						new byte[1024], 1024);

				sock = new DatagramSocket(null); // unbound; the OS assigns the
												 // local port
				sock.connect(InetAddress.getByName(hostname), 123);

				// control header, data and MAC area
				final int len = 492 + MAX_MAC_LEN;
				// The 512-byte datagram is 12 header bytes, up to 480 data bytes and the 20-byte
				// MAC area, and is sent at full length whatever qsize is.
				try {
					final byte[] data = pack_send.getData();
					// The whole buffer is cleared, so unused header fields and the padding after
					// the data are zero.
					Arrays.fill(data, (byte) 0);
					{
						// Version 2 with mode 6 gives a first byte of 0x16.
						byte pktversion = 2;
						data[0] = PKT_LI_VN_MODE((byte) 0, pktversion, (byte) MODE_CONTROL);
						// The opcode is masked to five bits, which leaves the response, error and
						// more bits clear and marks a request.
						data[1] = (byte) (i_opcode & CTL_OP_MASK);

						// Sequence high byte first, the same value that replies must echo.
						data[2] = (byte) ((sequence >> 8) & 0xFF);
						data[3] = (byte) ((sequence >> 0) & 0xFF);

						data[4] = (byte) 0;
						data[5] = (byte) 0;

						// Association 0 is used by READSTAT for the list; READVAR names one
						// association here.
						data[6] = (byte) ((i_associd >> 8) & 0xFF);
						data[7] = (byte) ((i_associd >> 0) & 0xFF);

						data[8] = (byte) 0;
						data[9] = (byte) 0;

						// The count field tells the server how many data bytes follow the header.
						data[10] = (byte) ((qsize >> 8) & 0xFF);
						data[11] = (byte) ((qsize >> 0) & 0xFF);

						// qsize bytes are copied in after the 12-byte header.
						System.arraycopy(qdata, 0, data, CTL_HEADER_LEN, qsize);
					}

				} catch (final RuntimeException exc) {
					throw new HMCException_ConnectionFailure(exc.getMessage());
				}

				/*
				 * Read a reply packet, with a timeout of 1000ms
				 */
				sock.setSoTimeout(1000);

				Exception first_exc = null;

				pack_send.setLength(len);
				// Sent once; each later receive waits up to the 1000 ms timeout.
				sock.send(pack_send);

				boolean finished = false;
				int first_itemsize = 0;
				boolean first_package = true;
				final boolean received[] = new boolean[128];
				final byte[][] data_block = new byte[128][];
				int lastseq = 999;
				int numfrags = 0;
				boolean seenlastfrag = false;
				// Offsets and counts of accepted fragments, kept sorted by offset; one spare slot
				// allows shifting during insertion.
				final int[] offsets = new int[MAXFRAGS + 1];
				final int[] counts = new int[MAXFRAGS + 1];
				// Fragments are copied to their offset in this buffer, which is handed to the
				// caller; only the first rsize bytes are valid.
				final byte[] pktdata = new byte[DATASIZE];
				// The loop ends through the return below once all data is present, or through an
				// exception such as a receive timeout.
				while (!finished) {
					sock.receive(pack_receive);
					final byte[] text = pack_receive.getData();
					final int recvd_length = pack_receive.getLength();

					// Replies shorter than the 12-byte header are logged and skipped.
					if (recvd_length < CTL_HEADER_LEN) {
						System.err
								.println("too-short package received from ntpd");
						continue;
					}

					/*
					 * Response header: li_vn_mode, r_m_e_op, sequence, status,
					 * associd, offset, count; followed by the data.
					 */
					int rpkt_li_vn_mode = text[0];
					// The header is read as li_vn_mode, r_m_e_op, then five big-endian 16-bit
					// words: sequence, status, association ID, offset and count.
					int rpkt_r_m_e_op = text[1];
					int rpkt_sequence = (Helper.ubyte(text[2]) << 8) | (Helper.ubyte(text[3]));
					int rpkt_status = (Helper.ubyte(text[4]) << 8) | (Helper.ubyte(text[5]));
					int rpkt_associd = (Helper.ubyte(text[6]) << 8)| (Helper.ubyte(text[7]));
					int rpkt_offset = (Helper.ubyte(text[8]) << 8)| (Helper.ubyte(text[9]));
					int rpkt_count = (Helper.ubyte(text[10]) << 8)| (Helper.ubyte(text[11]));

					// silently skip packets that do not answer this request
					if (PKT_VERSION((byte) rpkt_li_vn_mode) > NTP_VERSION
							|| PKT_VERSION((byte) rpkt_li_vn_mode) < NTP_OLDVERSION
							|| PKT_MODE((byte) rpkt_li_vn_mode) != MODE_CONTROL
							|| !CTL_ISRESPONSE((byte) rpkt_r_m_e_op)
							|| rpkt_sequence != sequence
							|| CTL_OP((byte) rpkt_r_m_e_op) != i_opcode) {
						// Packets of the wrong version or mode, requests, packets with another
						// sequence or opcode are skipped without a message.
						continue;
					}

					// Error replies end the query at once, before the association ID is checked.
					if ( CTL_ISERROR((byte) rpkt_r_m_e_op) ) {
						// The error code is the high byte of the status word: status 0x0400 gives
						// 4, CERR_BADASSOC.
						int errcode = (rpkt_status >> 8) & 0xFF;
						// Code 0 is replaced by 256 so that it reaches the "unspecified error"
						// case.
						if ( errcode == CERR_UNSPEC ) {
							errcode = ERR_UNSPEC;
						}

						// All cases throw RuntimeException, which the handlers below do not catch,
						// so it reaches the caller unwrapped after the socket is closed.
						switch (errcode) {
							case CERR_PERMISSION:
								throw new RuntimeException("***Server disallowed request (authentication?)\n");
							case CERR_BADFMT:
								throw new RuntimeException("***Server reports a bad format request packet\n");
							case CERR_BADOP:
								throw new RuntimeException("***Server reports a bad opcode in request\n");
							case CERR_BADASSOC:
								throw new RuntimeException("***Association ID "
										+ i_associd + " unknown to server\n");
							case CERR_UNKNOWNVAR:
								throw new RuntimeException("***A request variable unknown to the server\n");
							case CERR_BADVALUE:
								throw new RuntimeException("***Server indicates a request variable was bad\n");
							case ERR_UNSPEC:
								throw new RuntimeException("***Server returned an unspecified error\n");
							case ERR_INCOMPLETE:
								throw new RuntimeException("***Response from server was incomplete\n");
							case ERR_TIMEOUT:
								throw new RuntimeException("***Request timed out\n");
							case ERR_TOOMUCH:
								throw new RuntimeException("***Buffer size exceeded for returned data\n");
							default:
								throw new RuntimeException("***Server returns unknown error code "+ errcode +"\n");
						}
					}

					// A reply for another association is skipped.
					if (rpkt_associd != i_associd) {
						continue;
					}

					final int offset = rpkt_offset;
					final int count = rpkt_count;

					// A fragment claiming more data than the datagram carries is logged and
					// skipped.
					if (count > recvd_length - CTL_HEADER_LEN) {
						System.err
								.printf("Received count of %d octets, data in packet is %d\n",
										count, recvd_length - CTL_HEADER_LEN);
						continue;
					}

					// An empty fragment that is not the last adds nothing and is ignored.
					if ((count == 0) && CTL_ISMORE((byte)rpkt_r_m_e_op))
						continue;

					// Fragment data must end within 2880 bytes; a fragment at offset 2500 with 468
					// bytes exceeds it and aborts.
					if (offset + count > 2880) {
						throw new RuntimeException("***Buffer size exceeded for returned data\n");
					}

					// After the final fragment, another final fragment is ignored; fragments with
					// the more bit are still accepted.
					if (seenlastfrag && !CTL_ISMORE((byte)rpkt_r_m_e_op)) {
						continue;
					}

					// A 25th fragment aborts the query.
					if (numfrags == MAXFRAGS) {
						throw new RuntimeException("***Buffer size exceeded for returned data\n");
					}

					/*
					 * Find the position for this fragment in the
					 * offset table. If we've got this offset already,
					 * ignore this packet.
					 */
					int n;
					boolean must_continue = false;
					// Walks the sorted offsets to find the insertion point: with offsets 0, 468
					// and 936, a new fragment at 468 is a duplicate and is skipped, while 1404
					// goes to slot 3.
					for (n = 0; n < numfrags; ++n) {
						if (offset == offsets[n]) {
							must_continue = true;
							break;
						}
						if (offset < offsets[n]) {
							break;
						}
					}
					if (must_continue) {
						continue;
					}

					// The previous fragment must end at or before this offset: with 0 + 468
					// already stored, a fragment at 400 overlaps.
					if (n > 0 && offsets[n - 1] + counts[n - 1] > offset) {
						throw new RuntimeException("Overlap");
					}

					// This fragment must end at or before the next stored offset.
					if ((n < numfrags) && (offset + count) > offsets[n]) {
						throw new RuntimeException("Overlap");
					}

					// Later entries move one slot right to free slot n, keeping the tables sorted.
					for (int i = numfrags ; i > n; --i) {
						offsets[i] = offsets[i - 1];
						counts[i] = counts[i - 1];
					}

					offsets[n] = offset;
					counts[n] = count;

					/*
					 * Got the entry. If this was the last, we mark it and
					 * keep its status.
					 */
					++numfrags;
					// The last fragment's status word is kept, so rstatus reflects the final
					// packet.
					if (!CTL_ISMORE((byte) rpkt_r_m_e_op)) {
						seenlastfrag = true;
						rstatus.value = rpkt_status;
					}

					/*
					 * Copy the new fragment into the overall buffer.
					 */
					System.arraycopy(
							text, 12,
							pktdata, offset,
							count);

					/*
					 * If we've seen the last fragment, look for
					 * holes in the sequence. If there are none, we're
					 * done.
					 */
					if (seenlastfrag && offsets[0] == 0) {
						// With the last fragment seen and data starting at 0, each fragment must
						// end where the next begins; a gap keeps the loop waiting for more
						// packets.
						for (n = 1; n < numfrags; ++n)
							if (offsets[n - 1] + counts[n - 1] != offsets[n])
								break;
						// No gap was found, so the data is complete.
						if (n == numfrags) {
							// The total length is the end of the last fragment: counts 468, 468
							// and 100 give 1036.
							rsize.value = offsets[numfrags - 1] + counts[numfrags - 1];
							// The caller receives the whole reassembly buffer; its valid data ends
							// at rsize.
							rdata.value = pktdata;
							return;
						}
					}
				}
			}
		} catch (final HMCException_ConnectionFailure exc) {
			throw exc;
		} catch (final IOException exc) {
			exc.printStackTrace();
			throw new HMCException_ConnectionFailure(exc.toString());
		} finally {
			if (sock != null) {
				sock.close();
			}
		}
	}

}
