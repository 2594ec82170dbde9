/*
 * Finds devices on the local network by UDP broadcast and sends them network settings, passwords
 * and reset requests, with a small Swing entry point that opens the assistant dialog.
 * searchDevices broadcasts a discovery request once per header version, from local port 5001 to
 * port 5000, and parses each reply into a DeviceInfo. The send methods rebuild a request from a
 * DeviceInfo: the header is chosen by prot_version and the raw MAC names the target. They
 * broadcast it through sendToAllInterfaces and wait for an ACK or NACK from the same MAC. Every
 * packet is a run of big-endian fields closed by a CRC-32 over all bytes before it, computed with
 * the shared CRC_TABLE. Passwords stay in the encoded form handled by encode_pw and decode_pw.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class NTSConfig {
	/**
	 * Number of one-second receive timeouts searchDevices waits through per header version; each
	 * timeout starts another broadcast round. The send methods use their own literal count of
	 * three.
	 */
	static final int NUM_BROADCASTS = 2;
	/**
	 * Values of the 16-bit type field that follows the header. Discovery sends 0, replies to it
	 * carry 1 to 3, configuration requests send 6, 7, 10, 11 or 12, and the device answers those
	 * with 13 (accept) or 14 (reject).
	 */
	static final int NTS_DISCOVER =			0;	// 0
	static final int NTS_REQ_NOCONF = 		1;	// 1
	static final int NTS_REQ_TCPIP = 		2;	// 2
	static final int NTS_REQ_DHCP = 		3;	// 3
	static final int NTS_REQ_BOOTP = 		4;	// 4
	static final int NTS_REQ_RARP = 		5;	// 5
	static final int NTS_OFFER_TCPIP = 		6;	// 6
	static final int NTS_OFFER_DHCP = 		7;	// 7
	static final int NTS_OFFER_BOOTP = 		8;	// 8
	static final int NTS_OFFER_RARP = 		9;	// 9
	static final int NTS_OFFER_PWD_SYSTEM =	10;	// 10
	static final int NTS_OFFER_PWD_MASTER =	11;	// 11
	static final int NTS_OFFER_RESET =		12;	// 12
	static final int NTS_ACK =				13; // 13
	static final int NTS_NACK =				14; // 14
	
	/**
	 * Both headers are 16 bytes, 15 characters plus the terminating NUL, so every packet's fixed
	 * fields start at byte 16. Which one is used is recorded per device as prot_version (0 for
	 * this one, 1 for the next).
	 */
	static final byte[] NTSID_DEFAULT = "****HOPF EC****\0".getBytes();
	static final byte[] NTSID_VER01 =	"****HOPF EC01**\0".getBytes();
	/**
	 * Version pair written into every request right after the type field.
	 */
	static final short FW_MAJOR = 1;
	static final short FW_MINOR = 11;

	/**
	 * Stand-alone entry point: starts the main application, then opens the assistant once the main
	 * frame exists.
	 */
	public static void main(String[] args) {
		HMCMain.main(args);
		// Polls every 10 ms until MainFrame.getInstance() is non-null, because showDialog uses
		// that frame as the dialog's owner and icon source.
		while(true)
			synchronized (MainFrame.class) {
				if (MainFrame.getInstance() != null)
					break;
				else
					Helper.sleep(10);
			}
		
		showDialog();		
	}
	
	/**
	 * Opens a non-modal dialog owned by the main frame. Its size is pinned to its preferred size,
	 * NTSConfigDialogSetup receives its component events, and closing the window disposes it.
	 */
	public static void showDialog()
	{
		final JDialog jdialog = new JDialog(MainFrame.getInstance(), Localizer.localize("@STR_NCA_HMC_Network_Configuration_Assistant"));
		jdialog.setIconImage(MainFrame.IMAGE_HMCICON);
		jdialog.setModal(false);
		
		// Snaps the dialog back to its preferred size after every resize, so the user cannot
		// shrink or stretch it.
		class PrefSizeFixer extends ComponentAdapter {
			JDialog jdialog;
			
			public PrefSizeFixer(JDialog jdialog)
			{
				this.jdialog = jdialog;
			}
			
			public void componentResized(ComponentEvent e) {
				Dimension size = jdialog.getSize();
				// getSize returns a copy, so changing size below does not touch the dialog until
				// setSize is called.
				if (size.width != jdialog.getPreferredSize().width
					|| size.height != jdialog.getPreferredSize().height) {
					// The listener is detached around its own setSize call. Even if that resize is
					// reported to it later, the sizes then match and nothing happens, so the
					// correction cannot loop.
					jdialog.removeComponentListener(this);
					size.width = jdialog.getPreferredSize().width;
					size.height = jdialog.getPreferredSize().height;
					jdialog.setSize(size);
					jdialog.addComponentListener(this);
				}
			}
		}
		
		jdialog.addComponentListener(new PrefSizeFixer(jdialog));
		jdialog.addComponentListener(new NTSConfigDialogSetup(jdialog));
		
		// Disposes the dialog on close, freeing its native resources rather than just hiding it.
		jdialog.addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				jdialog.dispose();
			}});		
		
		jdialog.setVisible(true);
	}
	
	/**
	 * Keeps only the low 8 bits, e.g. 0x1FF is stored as 0xFF.
	 */
	static void write_u8(byte[] data, int idx, int value) {
		data[idx] = (byte) ((value) & 0xFF);				
	}
	
	static int read_u8(byte[] data, int idx) {
		return Helper.ubyte(data[idx]);
	}
	
	/**
	 * Big-endian: 0x010B is stored as 0x01 at idx and 0x0B at idx+1.
	 */
	static void write_u16(byte[] data, int idx, int value) {
		data[idx] = (byte)((value >> 8) & 0xFF);
		data[idx + 1] = (byte)((value) & 0xFF);
	}
	
	/**
	 * Inverse of write_u16; bytes 0x01 0x0B give 267. Helper.ubyte keeps bytes above 0x7F from
	 * sign-extending.
	 */
	static int read_u16(byte[] data, int idx) {
		return Helper.ubyte(data[idx]) << 8 
			| Helper.ubyte(data[idx + 1]);
	}
	
	/**
	 * Builds the unsigned big-endian value in a long, so bytes FF FF FF FF give 4294967295 rather
	 * than -1. Received CRCs are read this way so they compare equal to getCRC32Checksum's result.
	 */
	static long read_u32(byte[] buffer, int pos) {
		long result = ((long)Helper.ubyte(buffer[pos])) << 24;
		result += ((long)Helper.ubyte(buffer[pos + 1])) << 16;
		result += ((long)Helper.ubyte(buffer[pos + 2])) << 8;
		result += ((long)Helper.ubyte(buffer[pos + 3]));
		return result;
	}
	
	
    /**
     * Writes the low 32 bits of value big-endian; any higher bits are dropped.
     */
    static void write_u32(byte[] data, int idx, long value)
    {
    	data[idx] 		= (byte)((value >> 24) & 0xFF);
    	data[idx + 1] 	= (byte)((value >> 16) & 0xFF);
    	data[idx + 2] 	= (byte)((value >>  8) & 0xFF);
    	data[idx + 3] 	= (byte)((value)       & 0xFF);
    }
	
	// CRC in C und Java with ethernet polynom
	static final long POLYNOMIAL = 0x04C11DB7;
	/**
	 * Built once at class load. POLYNOMIAL is a compile-time constant, so it is already set when
	 * genCRCTable runs.
	 */
	static long[] CRC_TABLE = genCRCTable();
	/**
	 * Used only to turn packet bytes into strings for the log output, one char per byte.
	 */
	static final String CHARSET = "ISO8859-1";
	/**
	 * Table-driven CRC-32 over data[0..size), most significant bit first, starting from 0xFFFFFFFF
	 * with no final inversion. size 0 returns 0xFFFFFFFF. Callers pass the packet length before
	 * the checksum field, so the CRC never covers itself.
	 */
	static long getCRC32Checksum(byte[] data, int size) {
		long crc_accum = 0xffffffffL;
		for (int j = 0; j< size; j++) {
			// The top byte of the running CRC, XORed with the next data byte, selects the table
			// entry. The 0xff mask keeps the index in 0..255.
			int i = (int)(crc_accum >> 24) ^ Helper.ubyte(data[j]);
			i = i & 0xff;
			crc_accum = ((crc_accum << 8)&0xffffffffL) ^ 
						CRC_TABLE[i];
			crc_accum = crc_accum & 0xffffffffL;
		}
		return crc_accum;
	}

	/**
	 * Entry i is byte i placed in the top 8 bits and run through eight shift-and-XOR steps. For i
	 * = 1, 0x01000000 shifts seven times without a carry to 0x80000000, and the eighth shift
	 * pushes that bit out and XORs in the polynomial, so table[1] = 0x04C11DB7.
	 */
	static long[] genCRCTable() {
		long[] table = new long[256];
		for (int i = 0; i < (int)256; i++) {
			long crc_accum = ((long)i<<24);
			crc_accum = crc_accum & 0xffffffffL;// emulate C behaviour
			for (int j = 0; j < 8; j++) {
				if ((crc_accum & 0x80000000L) > 0) {
					crc_accum = ((crc_accum << 1) & 0xffffffffL) ^ POLYNOMIAL;
					crc_accum = crc_accum & 0xffffffffL; // emulate C behaviour
				} else {
					crc_accum = ((crc_accum << 1) & 0xffffffffL);
					crc_accum = crc_accum & 0xffffffffL; // emulate C behaviour
				}
			}
			table[i] = crc_accum & 0xffffffffL; // emulate C behaviour
		}
		
		return table;
	}
	
	/**
	 * Immutable description of one discovered device, built by searchDevices and read by the send
	 * methods. Two instances are equal when their hw_addr strings match, so a set keeps one entry
	 * per MAC.
	 */
	static class DeviceInfo
	{
		final String	dev_name;
		final String	hw_addr;		// identifies the device
		/**
		 * The six MAC bytes as they appeared on the wire; the send methods copy them into requests
		 * to address the device.
		 */
		final byte[]	hw_addr_raw;
		
		final String	ser_nr;			// string[32]
		final int		fw_major;
		final int		fw_minor;
		final String	host_name;		// string[32]
		final int		conf_type;		// 	(-1, 0, 1) 	-1: not configured
						    	    //				 0: tcpip, 
						            //				 1: dhcp 
		final String	ip_addr;		// tcp/ip only! (32 bit ipv4)
		final String	net_mask;		// tcp/ip only! (32 bit ipv4)
		final String	gateway;		// tcp/ip only! (32 bit ipv4)

		/**
		 * Held in encoded form: searchDevices decodes the received bytes, zeroes everything after
		 * the terminator and encodes them again before storing.
		 */
		final byte[]	pw_device;		// string[16]
		final byte[]	pw_master; 		// string[16]
		final int		prot_version;	// 0: NTSID_DEFAULT, 1: NTSID_VER01
		/**
		 * Only version-01 replies carry these two flag bytes; for legacy devices both stay 0.
		 */
		final int		dhcp_enabled;
		final int		bonding_enabled;

		DeviceInfo(String	i_dev_name,	
				String	i_hw_addr,
				byte[]	i_hw_addr_raw,	
				String	i_ser_nr,	
				int		i_fw_major,	
				int		i_fw_minor,	
				String	i_host_name, 
				int		i_conf_type,		
				String	i_ip_addr,
				String	i_net_mask, 			
				String	i_gateway, 			
				byte[]	i_pw_device,		
				byte[]	i_pw_master,
				int		i_prot_version,	
				int		i_dhcp_enabled,
				int		i_bonding_enabled)
		{
			dev_name = i_dev_name;
			hw_addr = i_hw_addr;
			// The arrays are cloned so later changes to the caller's buffers cannot alter this
			// record. A null array therefore fails here with a NullPointerException.
			hw_addr_raw = (byte[])i_hw_addr_raw.clone();
			ser_nr = i_ser_nr;
			fw_major = i_fw_major;
			fw_minor = i_fw_minor;
			host_name = i_host_name;
			conf_type = i_conf_type;
			ip_addr = i_ip_addr;
			net_mask = i_net_mask;
			gateway = i_gateway;
			pw_device = (byte[])i_pw_device.clone();
			pw_master = (byte[])i_pw_master.clone();
			prot_version = i_prot_version;
			dhcp_enabled = i_dhcp_enabled;
			bonding_enabled = i_bonding_enabled;
		}
		/**
		 * Equality uses only hw_addr. Subclasses never compare equal, because the runtime class
		 * must be exactly DeviceInfo.
		 */
		public boolean equals(Object other) {
			if(other.getClass() == DeviceInfo.class) {
				return hw_addr.equals(((DeviceInfo)other).hw_addr);
			} else {
				return false;
			}
		}
		public int hashCode() {
			return hw_addr.hashCode();
		}
		/**
		 * Multi-line summary for logging; it leaves out both passwords and the raw MAC bytes.
		 */
		public String toString() {
			String str = "";
			str += "device name: " + dev_name;
			str += "\r\n" + "hw addr: " + hw_addr;	
			str += "\r\n" + "serial: " + ser_nr;		
			str += "\r\n" + "fw: " + fw_major + "." + fw_minor;		
			str += "\r\n" + "hostname: " + host_name;		
			str += "\r\n" + "conf type: " + conf_type;		
			str += "\r\n" + "ip: " + ip_addr;	
			str += "\r\n" + "netmask: " + net_mask;
			str += "\r\n" + "gateway: " + gateway;
			str += "\r\n" + "prot_version: " + prot_version;
			str += "\r\n" + "dhcp enabled: " + dhcp_enabled;
			str += "\r\n" + "bonding enabled: " + bonding_enabled;
			return str;
		}
	}
	

	/**
	 * 20-pixel row that paints one device's name, shaded when selected and underlined by a
	 * separator line.
	 */
	static class LCRComponent extends JComponent 
	{
		private DeviceInfo	m_value;
		private boolean		m_selected;

		LCRComponent()
		{
			setPreferredSize(new Dimension(20,20));
		}
		
		/**
		 * Must be called before the first paint, because paint reads m_value without a null check.
		 */
		public void setState(DeviceInfo i_value, boolean i_selected) 
		{
			m_value = i_value;
			m_selected = i_selected;
		}
		
		/**
		 * Fills the whole area (light grey when selected, white otherwise), draws dev_name at x 9
		 * with baseline 14, then draws the frame-coloured separator on the bottom pixel row.
		 */
		public void paint(Graphics g)
		{
			// clear component area
			g.setColor(m_selected ? ViewDriver.COLOR_EEEEEE : Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());

			// draw text
			g.setColor(ViewDriver.COLOR_333333);
			g.setFont(Fonts.FONT);		

			int x = 9;
			g.drawString(m_value.dev_name, x, 14);
			x += 130;

			g.setColor(ViewDriver.COLOR_FRAME);
			// y = 19 is the last row of the 20-pixel preferred height.
			g.drawLine(0, 20 - 1, getWidth() - 1, 20 - 1);
		}
	}
	
	/**
	 * Compares n bytes starting at the two offsets and stops at the first difference; n = 0
	 * returns true. In development mode each compared pair is printed to stderr as characters.
	 */
	static boolean eq(byte[] lhs, int idx_lhs, byte[] rhs, int idx_rhs, int n) {
		if(HMCMain.DEVELOPMENT_MODE)
			System.err.println("exp <-> rcv");
		for(int i = 0; i < n; i++)
		{
			if(HMCMain.DEVELOPMENT_MODE)
				System.err.println("\"" + (char)Helper.ubyte(lhs[i + idx_lhs]) + "\" <-> \"" + (char)Helper.ubyte(rhs[i + idx_rhs]) + "\"");
			if(lhs[i + idx_lhs] != rhs[i + idx_rhs])
				return false;
		}
		return true;
	}
	
	/**
	 * Reads at most n bytes, stopping at the first NUL, and maps each byte to the char with the
	 * same code. For example, bytes 'a' 'b' 0 'c' with n = 4 give "ab". If no NUL occurs, all n
	 * bytes are read.
	 */
	static String read_string(byte[] text, int idx, int n)
	{
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n && text[idx + i] != 0; i++)
			sb.append((char)Helper.ubyte(text[idx + i]));
		return sb.toString();
	}
	
	static void read_ipv4_dec(String i_ip, byte[] o_buf) {
		Errors._assert(o_buf.length == 4);
		
		String[] split = i_ip.split("\\.");
		System.out.println("ipv4 string: '" + i_ip + "', split.length: " + split.length);
		for(int i = 0; i < split.length; i++)
		{
			System.out.println("'" + split[i] + "'");
		}
		
		Errors._assert(split.length == 4);
		for(int i = 0; i < 4; i++)
			o_buf[i] = (byte)Integer.parseInt(split[i]);
	}
	
	
	/**
	 * Sends the same packet once per broadcast address it derives from each non-loopback IPv4
	 * address, instead of relying on the limited broadcast 255.255.255.255. This reaches every
	 * attached subnet.
	 */
	static void sendToAllInterfaces(DatagramSocket sock, DatagramPacket pack_send) {
		try {
		    Enumeration<NetworkInterface> interfaces  = 
		        NetworkInterface.getNetworkInterfaces();

		    while(interfaces.hasMoreElements()){
		        NetworkInterface ni = interfaces.nextElement();
		        Enumeration<InetAddress> addr  = ni.getInetAddresses();
		        
		        while(addr.hasMoreElements()){
		            InetAddress inAddr = addr.nextElement();
		            // Loopback and IPv6 addresses are skipped; only IPv4 directed broadcasts are
		            // sent.
		            if(!inAddr.isLoopbackAddress() && !(inAddr instanceof Inet6Address)){
		            	byte[] baddr = inAddr.getAddress();
		            	
		            	for(InterfaceAddress ad : ni.getInterfaceAddresses()) {
		            		// Prefix length becomes a mask, e.g. /24 gives 0xFFFFFF00, and its
		            		// complement 0x000000FF marks the host bits.
		            		int netmask = 0xFFFFFFFF << (32 - ad.getNetworkPrefixLength());
		            		int broadcastAddr = ~netmask;
		            		for(int i = 3; i >= 0; i--) {
		            			baddr[i] |= (byte)(broadcastAddr >>> (3 - i) * 8);
		            		}
		            		InetAddress bcInAddr = InetAddress.getByAddress(baddr);
				        	// Overwrites the packet's destination; the port set at construction is
				        	// kept.
				        	pack_send.setAddress(bcInAddr);
				        	
				        	/// DEBUG
				        	System.out.println("\r\nsending broadcast to " + bcInAddr.toString());
				        	
				        	System.out.println("to String: " + new String(pack_send.getData(), 0, pack_send.getLength(), CHARSET));
				        	String str = new String(pack_send.getData(), 0, pack_send.getLength(), CHARSET);
				        	System.out.println("beautified: " + StringConnection.beautify_w(str));
				        	System.out.println("numerified: " + StringConnection.numerify_w(str));
				        	
				        	sock.send(pack_send);
		            	}
		            }
		        }
		    }
		} catch (Exception exc) {
			// Any exception ends the sweep over the remaining interfaces and is only printed, so
			// the caller still goes on to wait for replies.
			exc.printStackTrace();
		}	
	}
	
	/**
	 * Broadcasts a discovery request for legacy devices, then for version-01 devices, and collects
	 * every valid reply. Each pass runs NUM_BROADCASTS rounds: a broadcast followed by receiving
	 * until a one-second timeout. Replies with a wrong header are skipped, and replies with a
	 * wrong length are logged and dropped. Returns the set, which may be empty.
	 */
	static Set searchDevices() 
	{
		// A HashSet keyed by MAC (see DeviceInfo.equals) merges repeated answers from several
		// rounds, interfaces and header versions into one entry per device.
		Set devs = new HashSet();
		
		final int protocolTypes = 2;
		
        DatagramSocket sock = null;
     
        try {
	        // Replies come back to local port 5001, so the socket is bound to that port rather
	        // than an ephemeral one.
	        sock = new DatagramSocket(5001);
	        sock.setReuseAddress(true);
     
	     	/**
	     	 * we need to look for legacy and v01 devices
	     	 */
	        for(int idx_protType = 0; idx_protType < protocolTypes; idx_protType++) {
	        	try {
		        	DatagramPacket pack_send = new DatagramPacket(new byte[1024], 0, InetAddress.getByName("255.255.255.255"), 5000);
		        	DatagramPacket pack_receive = new DatagramPacket(new byte[1024], 1024);
		        	
		        	byte[] data = pack_send.getData();
		        	int len = 0;
		        	int size; 
		        	
		        	byte[] NTSID;
		        	
		        	// Pass 0 uses the legacy header and pass 1 the version-01 header. The pass
		        	// index is stored as prot_version, so later requests use the same header the
		        	// device answered.
		        	if(idx_protType == 1) {
		        		System.out.println("searching for devices with protocol version 01...");
		        		NTSID = NTSID_VER01;
		        	} else { // legacy
		        		System.out.println("searching for legacy devices...");
		        		NTSID = NTSID_DEFAULT;
		        	}
		        	
		        	// build msg
		        	size = NTSID.length; System.arraycopy(NTSID, 0, data, len, size); len += size;
		
		        	// Type 0 (NTS_DISCOVER) followed by the version pair, each 2 bytes big-endian.
		        	size = 2; write_u16(data, len, 0x0000); len += size;
		        	size = 2; write_u16(data, len, FW_MAJOR); len += size;
		        	size = 2; write_u16(data, len, FW_MINOR); len += size;
	
		        	// CRC over the first 22 bytes makes a 26-byte request.
		        	size = 4; write_u32(data, len, getCRC32Checksum(data, len)); len += size;
		        	
		        	// Each receive waits at most one second; the timeout is what ends a round.
		        	sock.setSoTimeout(1000);
		        	// receive
		        	Exception first_exc = null;
		        	
		        	// idx_broadcast only advances on a SocketTimeoutException, so a round lasts as
		        	// long as replies keep arriving less than a second apart.
		        	for (int idx_broadcast = 0; idx_broadcast < NUM_BROADCASTS; ) {
		        		pack_send.setLength(len);
		        		sendToAllInterfaces(sock, pack_send);
		        		try {
		        			// receive until timeout
		        			while(true)
		        			try {
				            	// Blocks for up to one second and fills pack_receive with the next
				            	// datagram from any sender.
				            	sock.receive(pack_receive);
				        		/// DEBUG
			                	System.out.println("\r\nreceived in searchDevices:");
			                	String str = new String(pack_receive.getData(), 0, pack_receive.getLength(), CHARSET);
			                	System.out.println("str: " + str);
			                	System.out.println("beautified " + StringConnection.beautify_w(str));
			                	System.out.println("numerified: " + StringConnection.numerify_w(str));
			                	System.out.println();
			                	
			                	byte[] text = pack_receive.getData();
		
			                	int idx = 0;
				        		{ // Kopf pruefen
				        			size = NTSID.length; 
				        			// Datagrams whose first 16 bytes do not match the current
				        			// header are ignored and the next one is awaited.
				        			if(!eq(NTSID, 0, text, idx, size)) 
					                	continue;
				        				
				        			idx += size;
		
				        			size = 2; int pkg_type = read_u16(text, idx); idx += size;  
				        			// Reply type maps to conf_type: 1 (not configured) gives -1, 2
				        			// (TCP/IP) gives 0, 3 (DHCP) gives 1.
				        			Errors._assert(pkg_type == 1 || pkg_type == 2 || pkg_type == 3);
				        			
				        			int cfg_type = 0;
				        			switch(pkg_type) { // NTS_REQ_NOCONF=1, NTS_REQ_TCPIP=2, NTS_REQ_DHCP=3
				        			case 1: cfg_type = -1; 	break;
				        			case 2: cfg_type =  0; 	break;
				        			case 3: cfg_type =  1; 	break;
				        			default: Errors._assert(false); break;
				        			}
				        			
				        			size = 2; int ver_major = read_u16(text, idx); idx += size;		        				
				        			size = 2; int ver_minor = read_u16(text, idx); idx += size;
				        			
				        			String ser_nr;
				        			// The 32-byte serial field is present for version-01 replies
				        			// and for firmware 1.4 or newer. A legacy reply from firmware
				        			// 1.3 has no serial and is shown as N/A.
				        			if(NTSID == NTSID_VER01 || ver_major > 1 || (ver_major == 1
				        				&& ver_minor >= 4)) {
					        			size = 32; ser_nr = read_string(text, idx, 32); idx += size;
				        			} else {
				        				ser_nr = "N/A";
				        			}
				        			
				        			// CRC pruefen --> zum schluss
				        			size = 6; 
				        			StringBuilder sb = new StringBuilder(12);
				        			byte[] hw_addr_raw = new byte[6];
				        			for(int i = 0; i < 6; i++) {
				        				if(i>0)
				        					sb.append(':');
				        				// Formats the MAC as two hex digits per byte joined by
				        				// colons; this string is the device's identity in the set.
				        				sb.append(Helper.two_digits_hex(Helper.ubyte(text[idx + i])));
				        				hw_addr_raw[i] = text[idx + i];
				        			}
				        			String hw_addr = sb.toString();
				        			idx += size;
				        									
				        			size = 16; String dev_name = read_string(text, idx, 16); idx += size;
				        			
				        			String host_name;
				        			// Only configured devices (conf_type 0 or 1) send the 32-byte
				        			// host name field.
				        			if(cfg_type >= 0) {
					        			size = 32; host_name = read_string(text, idx, 32); idx += size;
				        			} else {
				        				host_name = "";
				        			}
				                    	
				        			// passwords: decode, cut at the terminator, encode again
				        			
				        			size = 16;
				        			// Decoding, cutting at the first NUL and re-encoding leaves
				        			// every byte after the password's terminator zero inside the
				        			// encoded block. The cleartext copies are zero-filled once
				        			// copied back.
				        			byte[] pw_device = new byte[16];
				        			System.arraycopy(text, idx, pw_device, 0, 16);
				        			decode_pw(pw_device);
				        			String pw_dev_str = read_string(pw_device, 0, pw_device.length);
				        			byte[] pw_dev_dec = pw_dev_str.getBytes();
				        			Arrays.fill(pw_device, (byte)0);
				        			Errors._assert(pw_dev_dec.length <= pw_device.length);
				        			System.arraycopy(pw_dev_dec, 0, pw_device, 0, pw_dev_dec.length);
				        			Arrays.fill(pw_dev_dec, (byte)0);
				        			encode_pw(pw_device);
				        			idx += size;
				        			
				        			size = 16;
				        			byte[] pw_master = new byte[16];
				        			System.arraycopy(text, idx, pw_master, 0, 16);
				        			decode_pw(pw_master);
				        			String pw_mas_str = read_string(pw_master, 0, pw_master.length);
				        			byte[] pw_mas_dec = pw_mas_str.getBytes();
				        			Arrays.fill(pw_master, (byte)0);
				        			Errors._assert(pw_mas_dec.length <= pw_master.length);
				        			System.arraycopy(pw_mas_dec, 0, pw_master, 0, pw_mas_dec.length);
				        			Arrays.fill(pw_mas_dec, (byte)0);
				        			encode_pw(pw_master);
				        			idx += size;
				
				        			String ip_addr = "", net_mask = "", gateway = "";
				        			// Address, mask and gateway, 4 bytes each, are present only
				        			// for TCP/IP-configured devices and are formatted as dotted
				        			// decimal.
				        			if (cfg_type == 0)
				        			{
		
				        				size = 4; ip_addr = Integer.toString(Helper.ubyte(text[idx])) + '.' + Integer.toString(Helper.ubyte(text[idx+1])) + '.' + Integer.toString(Helper.ubyte(text[idx + 2])) + '.' + Integer.toString(Helper.ubyte(text[idx+3])); idx += size;
				        				
				        				size = 4; net_mask = Integer.toString(Helper.ubyte(text[idx])) + '.' + Integer.toString(Helper.ubyte(text[idx+1])) + '.' + Integer.toString(Helper.ubyte(text[idx + 2])) + '.' + Integer.toString(Helper.ubyte(text[idx+3])); idx += size;
				        				
				        				size = 4; gateway = Integer.toString(Helper.ubyte(text[idx])) + '.' + Integer.toString(Helper.ubyte(text[idx+1])) + '.' + Integer.toString(Helper.ubyte(text[idx + 2])) + '.' + Integer.toString(Helper.ubyte(text[idx+3])); idx += size;
				        				
				        			}
				        			
		
				        			int dhcp_enabled = 0;
				        			int bonding_enabled = 0;				        			
				        			
				        			try {
				        				// The two single-byte flags exist only in version-01
				        				// replies. A parse failure here is logged, and parsing
				        				// then goes on to the checksum.
				        				if(NTSID == NTSID_VER01) {
				        					size = 1; dhcp_enabled = read_u8(text, idx); idx += size;
				        					size = 1; bonding_enabled = read_u8(text, idx); idx += size;
				        				}
				        			} catch (Exception exc) {
				        				System.err.println("Exception try parsing flags: " + exc.getMessage());
				        				exc.printStackTrace();
				        			}
				        			
				        			// check checksum
				        			size = 4; long checksum = read_u32(text, idx); idx += size;
				        			
				        			// The computed end must equal the datagram length. A legacy
				        			// firmware-1.3 unconfigured reply ends at 16+6+6+16+16+16+4 =
				        			// 80 bytes, and a version-01 TCP/IP reply ends at 158. Any
				        			// other length is logged and the reply dropped.
				        			if(idx != pack_receive.getLength()) {
				        				System.out.println("Wrong packet length! received: "
				        					+ pack_receive.getLength() + " <-> expected: "
				        					+ idx);
				        				System.out.flush();
				        			} else {
				        				// The CRC covers everything except its own trailing 4
				        				// bytes.
				        				long calc = getCRC32Checksum(text, idx-4);
					        			if(checksum != calc) {
					        				System.out.println("Checksum check failed!!!");
					        				System.out.println("calc: " + calc + ", recvd: " + checksum);
					        				System.out.flush();
					        				Errors._assert(false);
					        			}
					        			
					        			// The pass index (0 legacy, 1 version 01) becomes
					        			// prot_version.
					        			DeviceInfo info = new DeviceInfo(dev_name, hw_addr, hw_addr_raw, ser_nr, ver_major, ver_minor, host_name, cfg_type, ip_addr, net_mask, gateway, pw_device, pw_master, idx_protType, dhcp_enabled, bonding_enabled);
					        			/// DEBUG
					        			System.out.println("adding deviceInfo: " + info.toString());
					        			// HashSet.add keeps the existing entry for a MAC, so a
					        			// device that answers both passes stays recorded with the
					        			// legacy header found first.
					        			devs.add(info);
				        			}
				    			}
			        		} catch (RuntimeException exc) {
			                	System.out.println("Runtime Exception:");
			                	System.out.print("\t");
			                	exc.printStackTrace();
			                	// Each runtime exception is logged and overwrites this variable,
			                	// so it ends up holding the latest one. Receiving then restarts in
			                	// the same round.
			                	first_exc = exc;
			                }
		        		}
		                catch (SocketTimeoutException exc) {
		                	// One quiet second ends the round; the outer loop then broadcasts
		                	// again or finishes the pass.
		                	idx_broadcast++;
		                }
		        	}
	        	
		        	System.out.println("finished.");
		        	
		        	// Shown once per pass, after all rounds, so a failing reply does not cut
		        	// discovery short.
		        	if(first_exc != null)
		        		ErrorDialog.showUnexpectedError(first_exc);
	        	
	        	} catch (Exception exc) {
	        		System.out.println("catched Exception:");
	        		exc.printStackTrace();
	        	}
	        }
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if(sock != null)
        		sock.close();
        	// Runs after the socket is closed, on success and on failure alike, delaying the
        	// return by one second.
        	Helper.sleep(1000);
        }
        
		return devs;
	}		
	
	/**
	 * Accepts 1 to 63 characters of letters, digits and hyphens that neither start nor end with a
	 * hyphen: "ntp-1" matches, "-ntp" and "ntp-" do not.
	 */
	static Pattern pattern_hostname = Pattern.compile("[a-zA-Z0-9]([-a-zA-Z0-9]{0,61}[a-zA-Z0-9])?");
	static final int C_LONG_SIZE = 4;
	
	/**
	 * Sends the host name and either a static IPv4 setup (conf_type 0) or DHCP (conf_type 1) to
	 * the device with config's MAC. The device's serial is not part of the request. Returns true
	 * on ACK and false on NACK. No answer after three timeouts, an invalid host name or any other
	 * exception ends in a RuntimeException.
	 */
	static boolean sendConfig(DeviceInfo config, String pwd) 
	{
		
		DatagramSocket sock = null;
		
        try {
        	DatagramPacket pack_send = new DatagramPacket(new byte[1024], 0, InetAddress.getByName("255.255.255.255"), 5000);
        	DatagramPacket pack_receive = new DatagramPacket(new byte[1024], 1024);
	       
        	sock = new DatagramSocket(5001);
        	
        	// create packet request answer
        	byte[] NTSID;
        	// Uses the header version the device answered during discovery.
        	if(config.prot_version == 1)
        		NTSID = NTSID_VER01;
        	else
        		NTSID = NTSID_DEFAULT;
        	
    		int len = 0;
        	byte[] data = pack_send.getData();

        	int size;
        	
        	size = NTSID.length; System.arraycopy(NTSID, 0, data, len, size); len += size;
        	
        	
        	int pkg_type = 0;
        	// conf_type 0 is sent as NTS_OFFER_TCPIP (6) and 1 as NTS_OFFER_DHCP (7); any other
        	// value fails the assertion.
        	switch(config.conf_type) { 
        	case  0:	pkg_type = NTS_OFFER_TCPIP; break;
        	case  1:	pkg_type = NTS_OFFER_DHCP; break;
        	default: 	Errors._assert(false);	break;
        	}
        	
        	size = 2; write_u16(data, len, pkg_type); len += size;
        	size = 2; write_u16(data, len, FW_MAJOR); len += size;
        	size = 2; write_u16(data, len, FW_MINOR); len += size;
        	
        	// The raw MAC follows the version pair and selects which device acts on this
        	// broadcast.
        	size = 6; System.arraycopy(config.hw_addr_raw, 0, data, len, 6); len += size;
        	
        	// SERIAL UEBERGEHEN!
        	
        	if(!pattern_hostname.matcher(config.host_name).matches())
        		throw new HMCException_IllegalValue(config.host_name);
        	
        	size = 32; 
        	// The 32-byte field is zeroed first, so names shorter than 32 bytes are NUL-padded and
        	// no bytes from earlier contents remain.
        	Arrays.fill(data, len, len + 32, (byte)0);
        	byte[] host_name = config.host_name.getBytes();
        	System.arraycopy(host_name, 0, data, len, host_name.length);
        	len += size;

        	// Only static configuration carries address, mask and gateway, 4 bytes each in network
        	// order.
        	if(config.conf_type == 0)
        	{
        		byte[] buf = new byte[4];
        		size = 4; read_ipv4_dec(config.ip_addr, buf); System.arraycopy(buf, 0, data, len, 4); len += size;
        		size = 4; read_ipv4_dec(config.net_mask, buf); System.arraycopy(buf, 0, data, len, 4); len += size;
        		size = 4; read_ipv4_dec(config.gateway, buf); System.arraycopy(buf, 0, data, len, 4); len += size;
        	}
        	
        	// CRC over everything before it; a TCP/IP request is 16+6+6+32+12+4 = 76 bytes and a
        	// DHCP request 64.
        	size = 4; write_u32(data, len, getCRC32Checksum(data, len)); len += size;

        	sock.setSoTimeout(1000);
        	// receive
        	Exception first_exc = null;
        	
        	// Three broadcast rounds. Like searchDevices, the counter advances only when a second
        	// passes without any reply.
        	for (int idx_broadcast = 0; idx_broadcast < 3; )
        	{
        		pack_send.setLength(len);
        		sendToAllInterfaces(sock, pack_send);
        		/// DEBUG
        		String str = new String(pack_send.getData(), 0, pack_send.getLength(), CHARSET);
        		System.out.println(StringConnection.beautify_w(str));
        		System.out.println(StringConnection.numerify_w(str));
        		System.out.println();
        		System.out.println("receiving...");
        		
        		try {
	        		while(true)
	        		try {
	        			// receive block
	        			sock.receive(pack_receive);
	        			
	                	/// DEBUG
	                	System.out.println("\r\nreceived in sendConfig:");
	                	str = new String(pack_receive.getData(), 0, pack_receive.getLength(), CHARSET);
	                	System.out.println("str: " + str);
	                	System.out.println("beautified " + StringConnection.beautify_w(str));
	                	System.out.println("numerified: " + StringConnection.numerify_w(str));
	                	System.out.println();
	                	
	        			byte[] text = pack_receive.getData();
	
	        			int idx = 0;
	        			{ // Kopf pruefen
	        				// Replies are 16-byte header, type, two version fields, MAC and CRC,
	        				// 32 bytes in all. The version fields are read only to step past them.
	        				size = NTSID.length; Errors._assert(eq(NTSID, 0, text, idx, size)); idx += size;
	        				size = 2; 
	        				int reply_pkg_type = read_u16(text, idx); idx += size;  
	        				size = 2; 
	        				read_u16(text, idx); idx += size;		        				
	        				size = 2; 
	        				read_u16(text, idx); idx += size;
	
	        				// CRC pruefen --> zum schluss
	        				size = 6; byte[] hw_addr_raw = new byte[6]; 
	        				for(int i = 0; i < 6; i++)
	        					hw_addr_raw[i] = text[idx + i];
	        				idx += size;
	
	        				// check checksum
	        				size = 4; 
	        				long checksum = read_u32(text, idx); 
	        				idx += size;
	        				
	        				// The reply must end exactly after the CRC, with no extra fields.
	        				Errors._assert(idx == pack_receive.getLength());
	        				if(checksum != getCRC32Checksum(text, idx-4)) {
		        				System.out.println("Checksum check failed!!!");
		        				System.out.flush();
	        				}
	        				Errors._assert(checksum == getCRC32Checksum(text, idx-4));
	
	        				// if this message is from another device, try again
	        				if(!(eq(hw_addr_raw, 0, config.hw_addr_raw, 0, 6)))
	        					continue;
	        				
	        				// Only ACK and NACK end the exchange; any other type from the target
	        				// MAC is ignored and receiving continues.
	        				if(reply_pkg_type == NTS_ACK)
	        					return true;
	        				else if (reply_pkg_type == NTS_NACK)
	        					return false;
	        			}
	        		} catch (RuntimeException exc) {
	        			// A failing reply is logged and receiving restarts; it does not end the
	        			// round.
	        			exc.printStackTrace();
	        			first_exc = exc;
	        		}
        		}
	            catch (SocketTimeoutException exc) {
	            	idx_broadcast++;
	            }
        	}
        	
			// Reached after three timeouts without an ACK or NACK. The outer catch wraps this
			// exception again, so callers see a RuntimeException whose cause is a
			// RuntimeException.
			throw new RuntimeException();
        } catch (Exception exc) {
        	exc.printStackTrace();
        	// Every failure, including an invalid host name or a socket error, reaches the caller
        	// as a RuntimeException with the original as its cause.
        	throw new RuntimeException(exc);
        } finally {
        	if(sock != null)
        		sock.close();
        }
	}
	
	
	/**
	 * Sends an already encoded 16-byte system password (type NTS_OFFER_PWD_SYSTEM) to the device
	 * with config's MAC. It uses the same round, reply and error handling as sendConfig: true on
	 * ACK, false on NACK, RuntimeException otherwise.
	 */
	static boolean sendPassword_device(DeviceInfo config, byte[] passwd_enc) 
	{
		DatagramSocket sock = null;
		
        try {
        	DatagramPacket pack_send = new DatagramPacket(new byte[1024], 0, InetAddress.getByName("255.255.255.255"), 5000);
        	DatagramPacket pack_receive = new DatagramPacket(new byte[1024], 1024);
	       
        	sock = new DatagramSocket(5001);
        	
        	// create packet request answer
        	byte[] NTSID;
        	if(config.prot_version == 1)
        		NTSID = NTSID_VER01;
        	else
        		NTSID = NTSID_DEFAULT;
        	
    		int len = 0;
        	byte[] data = pack_send.getData();

        	int size;
        	
        	size = NTSID.length; System.arraycopy(NTSID, 0, data, len, size); len += size;
        	
        	int pkg_type = NTS_OFFER_PWD_SYSTEM;
        	
        	size = 2; write_u16(data, len, pkg_type); len += size;
        	size = 2; write_u16(data, len, FW_MAJOR); len += size;
        	size = 2; write_u16(data, len, FW_MINOR); len += size;
        	
        	size = 6; System.arraycopy(config.hw_addr_raw, 0, data, len, 6); len += size;

        	// Passwort einfuegen
        	size = 16; 
        	// The password block is copied as given; it must already be exactly 16 encoded bytes,
        	// as produced by encode_pw.
        	Errors._assert(passwd_enc.length == 16);
        	System.arraycopy(passwd_enc, 0, data, len, 16);
        	len += size;

        	// Request length is 16+6+6+16+4 = 48 bytes.
        	size = 4; write_u32(data, len, getCRC32Checksum(data, len)); len += size;

        	sock.setSoTimeout(1000);
        	// receive
        	Exception first_exc = null;
        	
        	for (int idx_broadcast = 0; idx_broadcast < 3; )
        	{
        		pack_send.setLength(len);
        		sendToAllInterfaces(sock, pack_send);
        		/// DEBUG
        		String str = new String(pack_send.getData(), 0, pack_send.getLength(), CHARSET);
        		System.out.println(StringConnection.beautify_w(str));
        		System.out.println(StringConnection.numerify_w(str));
        		System.out.println();
        		System.out.println("receiving...");
        		
        		try {
	        		while(true)
	        		try {
	        			// receive block
	        			sock.receive(pack_receive);
	        			
	                	/// DEBUG
	                	System.out.println("\r\nreceived in sendPassword:");
	                	str = new String(pack_receive.getData(), 0, pack_receive.getLength(), CHARSET);
	                	System.out.println("str: " + str);
	                	System.out.println("beautified " + StringConnection.beautify_w(str));
	                	System.out.println("numerified: " + StringConnection.numerify_w(str));
	                	System.out.println();
	                	
	        			byte[] text = pack_receive.getData();
	
	        			int idx = 0;
	        			{ // Kopf pruefen
	        				size = NTSID.length; Errors._assert(eq(NTSID, 0, text, idx, size)); idx += size;
	        				size = 2; 
	        				int reply_pkg_type = read_u16(text, idx); idx += size;  
	        				size = 2; 
	        				read_u16(text, idx); idx += size;		        				
	        				size = 2; 
	        				read_u16(text, idx); idx += size;
	
	        				// CRC pruefen --> zum schluss
	        				size = 6; byte[] hw_addr_raw = new byte[6]; 
	        				for(int i = 0; i < 6; i++)
	        					hw_addr_raw[i] = text[idx + i];
	        				idx += size;
	
	        				// check checksum
	        				size = 4; 
	        				long checksum = read_u32(text, idx); 
	        				idx += size;
	        				
	        				Errors._assert(idx == pack_receive.getLength());
	        				if(checksum != getCRC32Checksum(text, idx-4)) {
		        				System.out.println("Checksum check failed!!!");
		        				System.out.flush();
	        				}
	        				Errors._assert(checksum == getCRC32Checksum(text, idx-4));
	
	        				// if this message is from another device, try again
	        				if(!(eq(hw_addr_raw, 0, config.hw_addr_raw, 0, 6)))
	        					continue;
	        				
	        				if(reply_pkg_type == NTS_ACK)
	        					return true;
	        				else if (reply_pkg_type == NTS_NACK)
	        					return false;
	        			}
	        		} catch (RuntimeException exc) {
	        			exc.printStackTrace();
	        			first_exc = exc;
	        		}
        		}
	            catch (SocketTimeoutException exc) {
	            	idx_broadcast++;
	            }
        	}
        	
			throw new RuntimeException();
        } catch (Exception exc) {
        	exc.printStackTrace();
        	throw new RuntimeException(exc);
        } finally {
        	if(sock != null)
        		sock.close();
        }
	}

	/**
	 * Same exchange as sendPassword_device but carries the master password as type
	 * NTS_OFFER_PWD_MASTER (11).
	 */
	static boolean sendPassword_master(DeviceInfo config, byte[] passwd_enc) 
	{
		DatagramSocket sock = null;
		
        try {
        	DatagramPacket pack_send = new DatagramPacket(new byte[1024], 0, InetAddress.getByName("255.255.255.255"), 5000);
        	DatagramPacket pack_receive = new DatagramPacket(new byte[1024], 1024);
	       
        	sock = new DatagramSocket(5001);
        	
        	// create packet request answer
        	byte[] NTSID;
        	if(config.prot_version == 1)
        		NTSID = NTSID_VER01;
        	else
        		NTSID = NTSID_DEFAULT;
        	
    		int len = 0;
        	byte[] data = pack_send.getData();

        	int size;
        	
        	size = NTSID.length; System.arraycopy(NTSID, 0, data, len, size); len += size;
        	
        	int pkg_type = NTS_OFFER_PWD_MASTER;
        	
        	size = 2; write_u16(data, len, pkg_type); len += size;
        	size = 2; write_u16(data, len, FW_MAJOR); len += size;
        	size = 2; write_u16(data, len, FW_MINOR); len += size;
        	
        	size = 6; System.arraycopy(config.hw_addr_raw, 0, data, len, 6); len += size;

        	// Passwort einfuegen
        	size = 16; 
        	// Exactly 16 bytes, already encoded; they are not re-encoded here.
        	Errors._assert(passwd_enc.length == 16);
        	System.arraycopy(passwd_enc, 0, data, len, 16);
        	len += size;

        	size = 4; write_u32(data, len, getCRC32Checksum(data, len)); len += size;

        	sock.setSoTimeout(1000);
        	// receive
        	Exception first_exc = null;
        	
        	for (int idx_broadcast = 0; idx_broadcast < 3; )
        	{
        		pack_send.setLength(len);
        		sendToAllInterfaces(sock, pack_send);
        		/// DEBUG
        		String str = new String(pack_send.getData(), 0, pack_send.getLength(), CHARSET);
        		System.out.println(StringConnection.beautify_w(str));
        		System.out.println(StringConnection.numerify_w(str));
        		System.out.println();
        		System.out.println("receiving...");
        		
        		try {
	        		while(true)
	        		try {
	        			// receive block
	        			sock.receive(pack_receive);
	        			
	                	/// DEBUG
	                	System.out.println("\r\nreceived in sendMasterPassword:");
	                	str = new String(pack_receive.getData(), 0, pack_receive.getLength(), CHARSET);
	                	System.out.println("str: " + str);
	                	System.out.println("beautified " + StringConnection.beautify_w(str));
	                	System.out.println("numerified: " + StringConnection.numerify_w(str));
	                	System.out.println();
	                	
	        			byte[] text = pack_receive.getData();
	
	        			int idx = 0;
	        			{ // Kopf pruefen
	        				size = NTSID.length; Errors._assert(eq(NTSID, 0, text, idx, size)); idx += size;
	        				size = 2; 
	        				int reply_pkg_type = read_u16(text, idx); idx += size;  
	        				size = 2; 
	        				read_u16(text, idx); idx += size;		        				
	        				size = 2; 
	        				read_u16(text, idx); idx += size;
	
	        				// CRC pruefen --> zum schluss
	        				size = 6; byte[] hw_addr_raw = new byte[6]; 
	        				for(int i = 0; i < 6; i++)
	        					hw_addr_raw[i] = text[idx + i];
	        				idx += size;
	
	        				// check checksum
	        				size = 4; 
	        				long checksum = read_u32(text, idx); 
	        				idx += size;
	        				
	        				Errors._assert(idx == pack_receive.getLength());
	        				if(checksum != getCRC32Checksum(text, idx-4)) {
		        				System.out.println("Checksum check failed!!!");
		        				System.out.flush();
	        				}
	        				Errors._assert(checksum == getCRC32Checksum(text, idx-4));
	
	        				// if this message is from another device, try again
	        				if(!(eq(hw_addr_raw, 0, config.hw_addr_raw, 0, 6)))
	        					continue;
	        				
	        				if(reply_pkg_type == NTS_ACK)
	        					return true;
	        				else if (reply_pkg_type == NTS_NACK)
	        					return false;
	        			}
	        		} catch (RuntimeException exc) {
	        			exc.printStackTrace();
	        			first_exc = exc;
	        		}
        		}
	            catch (SocketTimeoutException exc) {
	            	idx_broadcast++;
	            }
        	}
        	
			throw new RuntimeException();
        } catch (Exception exc) {
        	exc.printStackTrace();
        	throw new RuntimeException(exc);
        } finally {
        	if(sock != null)
        		sock.close();
        }
	}
	
	/**
	 * Asks the device with config's MAC to return to its defaults (type 12). The request carries
	 * no payload beyond header, versions and MAC. It uses the same reply and error handling as
	 * sendConfig.
	 */
	static boolean sendResetToDefaults(DeviceInfo config) 
	{
		DatagramSocket sock = null;
		
        try {
        	DatagramPacket pack_send = new DatagramPacket(new byte[1024], 0, InetAddress.getByName("255.255.255.255"), 5000);
        	DatagramPacket pack_receive = new DatagramPacket(new byte[1024], 1024);
	       
        	sock = new DatagramSocket(5001);
        	
        	// create packet request answer
        	byte[] NTSID;
        	if(config.prot_version == 1)
        		NTSID = NTSID_VER01;
        	else
        		NTSID = NTSID_DEFAULT;
        	
    		int len = 0;
        	byte[] data = pack_send.getData();

        	int size;
        	
        	size = NTSID.length; System.arraycopy(NTSID, 0, data, len, size); len += size;
        	
        	int pkg_type = NTS_OFFER_RESET;
        	
        	size = 2; write_u16(data, len, pkg_type); len += size;
        	size = 2; write_u16(data, len, FW_MAJOR); len += size;
        	size = 2; write_u16(data, len, FW_MINOR); len += size;
        	
        	size = 6; System.arraycopy(config.hw_addr_raw, 0, data, len, 6); len += size;

        	// The request is 16+6+6+4 = 32 bytes.
        	size = 4; write_u32(data, len, getCRC32Checksum(data, len)); len += size;

        	sock.setSoTimeout(1000);
        	// receive
        	Exception first_exc = null;
        	
        	for (int idx_broadcast = 0; idx_broadcast < 3; )
        	{
        		pack_send.setLength(len);
        		sendToAllInterfaces(sock, pack_send);
        		/// DEBUG
        		String str = new String(pack_send.getData(), 0, pack_send.getLength(), CHARSET);
        		System.out.println(StringConnection.beautify_w(str));
        		System.out.println(StringConnection.numerify_w(str));
        		System.out.println();
        		System.out.println("receiving...");
        		
        		try {
	        		while(true)
	        		try {
	        			// receive block
	        			sock.receive(pack_receive);
	        			
	                	/// DEBUG
	                	System.out.println("\r\nreceived in resetDefault:");
	                	str = new String(pack_receive.getData(), 0, pack_receive.getLength(), CHARSET);
	                	System.out.println("str: " + str);
	                	System.out.println("beautified " + StringConnection.beautify_w(str));
	                	System.out.println("numerified: " + StringConnection.numerify_w(str));
	                	System.out.println();
	                	
	        			byte[] text = pack_receive.getData();
	
	        			int idx = 0;
	        			{ // Kopf pruefen
	        				size = NTSID.length; Errors._assert(eq(NTSID, 0, text, idx, size)); idx += size;
	        				size = 2; 
	        				int reply_pkg_type = read_u16(text, idx); idx += size;  
	        				size = 2; 
	        				read_u16(text, idx); idx += size;		        				
	        				size = 2; 
	        				read_u16(text, idx); idx += size;
	
	        				// CRC pruefen --> zum schluss
	        				size = 6; byte[] hw_addr_raw = new byte[6]; 
	        				for(int i = 0; i < 6; i++)
	        					hw_addr_raw[i] = text[idx + i];
	        				idx += size;
	
	        				// check checksum
	        				size = 4; 
	        				long checksum = read_u32(text, idx); 
	        				idx += size;
	        				
	        				Errors._assert(idx == pack_receive.getLength());
	        				if(checksum != getCRC32Checksum(text, idx-4)) {
		        				System.out.println("Checksum check failed!!!");
		        				System.out.flush();
	        				}
	        				Errors._assert(checksum == getCRC32Checksum(text, idx-4));
	
	        				// if this message is from another device, try again
	        				if(!(eq(hw_addr_raw, 0, config.hw_addr_raw, 0, 6)))
	        					continue;
	        				
	        				if(reply_pkg_type == NTS_ACK)
	        					return true;
	        				else if (reply_pkg_type == NTS_NACK)
	        					return false;
	        			}
	        		} catch (RuntimeException exc) {
	        			exc.printStackTrace();
	        			first_exc = exc;
	        		}
        		}
	            catch (SocketTimeoutException exc) {
	            	idx_broadcast++;
	            }
        	}
        	
			throw new RuntimeException();
        } catch (Exception exc) {
        	exc.printStackTrace();
        	throw new RuntimeException(exc);
        } finally {
        	if(sock != null)
        		sock.close();
        }
	}
	
	/**
	 * Mutable holder for a single int value.
	 */
	static class long_ref
	{
		public int value;
	}
	
	// TEA block cipher on 32 bit words held in longs
	static void pw_decipher( long[] v, int idx_v, long[] w, int idx_w, long[] k)
	{
		long	y = v[idx_v + 0];
	    long	z = v[idx_v + 1];
	    // Decryption starts from the sum encryption ends with: 0x9E3779B9 × 32 = 0x13C6EF3720,
	    // whose low 32 bits are 0xC6EF3720.
	    long	sum = 0xc6ef3720L;
	    long	delta = 0x9e3779b9L; /* a key schedule constant */
		long	n = 32;
	               
		// Runs exactly 32 rounds: the post-decrement tests 32 down to 1.
		while(n --> 0)
		{
	    	// Undoes one encryption round in reverse order: z with the round's final sum, then
	    	// step sum back, then y with the earlier sum. Masking after each step keeps every
	    	// value a 32-bit unsigned number inside the long.
	    	z -= (((y << 4) ^ (y >> 5)) + (y ^ sum) + k[(int)((sum>>11) & 3L)]); z &= 0xffffffffL; sum -= delta; sum &= 0xffffffffL;
	    	y -= (((z << 4) ^ (z >> 5)) + (z ^ sum) + k[(int)(sum&3L)]);    y &= 0xffffffffL;
		}
	
		w[idx_w + 0] = y;
		w[idx_w + 1] = z;
	}
	
	/**
	 * Encrypts one 64-bit block, two 32-bit words held in longs, from v into w over 32 rounds.
	 * pw_decipher inverts it exactly.
	 */
	static void pw_encipher(long[] v, int idx_v, long[] w, int idx_w, long[] k)
	{
		long	y = v[idx_v + 0];
		long 	z = v[idx_v + 1];
	    long		sum = 0x00000000L;
	    long		delta = 0x9e3779b9L; /* a key schedule constant */
		long		n = 32;
	               
		
		while(n --> 0)
	    {
			// y is updated with the old sum, sum advances by delta, then z uses the new sum.
			// pw_decipher depends on this exact order to reverse the round.
			y += ((z << 4) ^ (z >> 5)) + (z ^ sum) + k[(int)(sum & 3L)]; y &= 0xffffffffL;  sum += delta; sum &= 0xffffffffL;
	    	z += ((y << 4) ^ (y >> 5)) + (y ^ sum) + k[(int)((sum>>11) & 3L)]; z &= 0xffffffffL;
		}
		
		w[idx_w + 0] = y;
		w[idx_w + 1] = z;
	 }
	
	/**
	 * Key passed to every pw_encipher and pw_decipher call, so encode_pw and decode_pw are
	 * inverses of each other.
	 */
	static final long[] TEA_KEY = new long[] {0L, 0L, 0L, 0L};
	
	/**
	 * Decrypts pwd in place in 8-byte blocks; a 16-byte password is two blocks. Lengths that are
	 * not a multiple of 8 throw IllegalArgumentException before anything is changed.
	 */
	static void decode_pw(byte[] pwd)
	{	
		int len = pwd.length, blocksize = 8;
		int numblocks = len / blocksize;
		
		if (len % blocksize != 0)
			throw new IllegalArgumentException();
		
		long[] enc = new long[len / 4];
		long[] dec = new long[len / 4];
		
		// Bytes are packed little-endian into 32-bit words, four per word; the result is unpacked
		// the same way.
		memcpy_le(enc, pwd, len);
		
		// Block i is words 2i and 2i+1, i.e. bytes 8i to 8i+7.
		for(int i = 0; i < numblocks; i++) {
			pw_decipher(enc, i * 2, dec, i * 2, TEA_KEY);
		}
		
		memcpy_le(pwd, dec, len);
	}

	/**
	 * Encrypts pwd in place; inverse of decode_pw under the same block and byte-order rules.
	 */
	static void encode_pw(byte[] pwd)
	{
		int len = pwd.length, blocksize = 8;
		int numblocks = len / blocksize;
		
		if (len % blocksize != 0)
			throw new IllegalArgumentException();
		
		long[] dec = new long[len / 4];
		long[] enc = new long[len / 4];
		
		memcpy_le(dec, pwd, len);
		
		for(int i = 0; i < numblocks; i++) {
			pw_encipher(dec, i * 2, enc, i * 2, TEA_KEY);
		}
		
		memcpy_le(pwd, enc, len);		
	}
	
	/**
	 * Packs n bytes little-endian into 32-bit words: byte i goes to word i/4 at bit (i%4)*8. Bytes
	 * 01 02 03 04 give 0x04030201.
	 */
	static void memcpy_le(long[] target, byte[] src, int n)
	{
		for(int i = 0; i < n; i++) {
			// Clears the byte slot before ORing the new byte in, so whatever target already held
			// there cannot mix into the result.
			target[i / 4] &= ~((long)0xFF << (i % 4) * 8);
			target[i / 4] |= ((long)Helper.ubyte(src[i])) << (i % 4) * 8;
		}
	}
	/**
	 * Big-endian variant of the packing: bytes 01 02 03 04 give 0x01020304.
	 */
	static void memcpy_be(long[] target, byte[] src, int n)
	{
		for(int i = 0; i < n; i++) {
			target[i / 4] &= ~((long)0xFF << (3 - i % 4) * 8);
			target[i / 4] |= ((long)Helper.ubyte(src[i])) << (3 - i % 4) * 8;
		}
	}
	/**
	 * Inverse of the little-endian packing: byte i is taken from word i/4 at bit (i%4)*8.
	 */
	static void memcpy_le(byte[] target, long[] src, int n)
	{
		for(int i = 0; i < n; i++)
			target[i] = (byte)((src[i / 4] >> (i % 4) * 8) & 0xFF);
	}
	/**
	 * Inverse of the big-endian packing: byte i is taken from word i/4 at bit (3-i%4)*8.
	 */
	static void memcpy_be(byte[] target, long[] src, int n)
	{
		for(int i = 0; i < n; i++)
			target[i] = (byte)((src[i / 4] >> (3 - i % 4) * 8) & 0xFF);
	}

}
