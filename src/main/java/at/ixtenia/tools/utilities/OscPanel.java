/*
 * Opens a serial port, polls it from a Swing timer and draws each received chunk as a timeline:
 * one text row per second of arrival, with the chunk's horizontal place set by its millisecond
 * within that second. The constructor parses the connection string, saves the Linux tty mode via
 * stty, switches it to raw, opens and configures the port, then starts the timer. Each tick runs
 * avail, read, beautify and process, which pushes the text into a 100-entry history and repaints.
 * dispose stops polling, closes the port and restores the saved mode.
 */
package at.ixtenia.tools.utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.JPanel;
import javax.swing.Timer;

class OscPanel extends JPanel
{
	/**
	 * Length of the display history; process drops the oldest entry once this many chunks are
	 * held.
	 */
	private static final int NUM_STRINGS = 100;

	private SerialPort m_serialPort;
	private InputStream m_inputStream;
	private OutputStream m_outputStream;


	/*
	***********************************************************************
	constant properties
	*/

	public final String port_name;
	public final int baudrate;
	public final int databits;
	public final int parity;
	public final int stopbits;
	/**
	 * The full string passed in, such as "COM2:9600-8-n-1", kept unparsed for getConnectionID.
	 */
	private final String m_connectionID;
	/**
	 * stty -g output captured before raw mode so dispose and the failure paths can put the tty
	 * back; empty on systems other than Linux.
	 */
	private final String m_oldMode;
	/**
	 * A Swing timer fires on the event thread, so polling, process and paint never run at once.
	 */
	private final Timer m_timer;
	private final Font m_font = new Font("monospace", Font.PLAIN, 10);

	public String getConnectionID()
	{
		return m_connectionID;
	}

	/**
	 * Collects the names of serial ports only, skipping any other port type, in the order the comm
	 * library reports them.
	 */
	public static String[] getComports()
	{
		Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();
		ArrayList<String> list = new ArrayList<String>();
		while(enumeration.hasMoreElements())
		{
			CommPortIdentifier portID = (CommPortIdentifier) enumeration.nextElement();
			if(portID.getPortType() != CommPortIdentifier.PORT_SERIAL) continue;
			list.add(portID.getName());
		}
		String[] array = new String[list.size()];
		for(int i = 0; i < array.length; i++)
		{
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Exact, case-sensitive name match; null when nothing matches, which the constructor turns
	 * into a "Port not found" error.
	 */
	private CommPortIdentifier get_portIndentifier(String portName)
	{
		Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();
		while(enumeration.hasMoreElements())
		{
			CommPortIdentifier portID = (CommPortIdentifier) enumeration.nextElement();
			if(portID.getName().equals(portName))
				return portID;
		}
		return null;
	}

	/**
	 * Runs only on Linux; it waits for stty and just logs its exit status, so a failing stty does
	 * not throw.
	 */
	private static void setSerialMode(String port_name, String mode) throws IOException, InterruptedException
	{
		if(!System.getProperty("os.name").toLowerCase().startsWith("linux")) return;
		System.out.println("setting serial mode on " + port_name + ": " + mode);
		Process process = Runtime.getRuntime().exec("stty -F " + port_name + " " + mode);
		System.out.println("process exit value: " + process.waitFor());
	}

	/**
	 * Returns the single line printed by stty -g, the form setSerialMode can feed back later; on
	 * other systems it returns an empty string.
	 */
	private String getSerialMode(String port_name) throws IOException, InterruptedException
	{
		if(!System.getProperty("os.name").toLowerCase().startsWith("linux")) return "";
		Process process = Runtime.getRuntime().exec("stty -F " + port_name + " -g");
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String mode = reader.readLine();
		reader.close();
		System.out.println("got serial mode on " + port_name + ": " + mode);
		System.out.println("process exit value: " + process.waitFor());
		return mode;
	}

	private static void setRawMode(String port_name) throws IOException, InterruptedException
	{
		if(!System.getProperty("os.name").toLowerCase().startsWith("linux")) return;
		System.out.println("setting raw mode on " + port_name);
		Process process = Runtime.getRuntime().exec("stty -F " + port_name + " raw");
		System.out.println("process exit value: " + process.waitFor());
	}

	/**
	 * Builds the owner name passed to open: each char that cannot appear in a Java identifier
	 * becomes '_', so "/dev/ttyS0" gives "_dev_ttyS0".
	 */
	private static String to_id(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0, size = s.length(); i < size; i++)
		{
			char c = s.charAt(i);
			if(Character.isJavaIdentifierPart(c))
			{
				sb.append(c);
			}
			else
			{
				sb.append('_');
			}
		}
		return sb.toString();
	}

	private final class PortListener implements SerialPortEventListener
	{
		public void serialEvent(SerialPortEvent evt)
		{
		}
	}

	int CAPACITY = 200;

	/**
	 * Reused by every read call, which fills at most CAPACITY bytes of it at a time.
	 */
	byte[] m_read_buffer = new byte[CAPACITY];
	int nbytes = 0;

	private void read_data()
	{
		boolean debug = Errors.DEBUG_LEVEL > 0;
		int state = 0;
		long _t1 = System.currentTimeMillis();
	}

	OscPanel(String i_connectionID) throws Exception
	{
		setPreferredSize(new Dimension(800, 600));

		m_connectionID = i_connectionID;

		// Parses "port:baud-databits-parity-stopbits"; "COM2:9600-8-n-1" gives COM2, 9600 baud,
		// DATABITS_8, PARITY_NONE and STOPBITS_1, the same settings used when there is no colon.
		if(i_connectionID.contains(":"))
		{
			String[] split = i_connectionID.split(":");
			Errors._assert(split.length == 2);
			port_name = split[0];
			String port_params = split[1];
			split = port_params.split("-");
			Errors._assert(split.length == 4);
			baudrate = Integer.parseInt(split[0]);
			int value = Integer.parseInt(split[1]);
			switch(value)
			{
				case 7:
					databits = SerialPort.DATABITS_7;
					break;
				case 8:
					databits = SerialPort.DATABITS_8;
					break;
				default:
					throw new IllegalArgumentException("illegal #databits: " + value);
			}
			// Parity is one letter, n, o or e in either case; any other letter throws.
			Errors._assert(split[2].length() == 1);
			char c = split[2].charAt(0);
			switch(c)
			{
				case 'n':
				case 'N':
					parity = SerialPort.PARITY_NONE;
					break;
				case 'o':
				case 'O':
					parity = SerialPort.PARITY_ODD;
					break;
				case 'e':
				case 'E':
					parity = SerialPort.PARITY_EVEN;
					break;
				default:
					throw new IllegalArgumentException("illegal parity mode char: " + c);
			}
			value = Integer.parseInt(split[3]);
			switch(value)
			{
				case 1:
					stopbits = SerialPort.STOPBITS_1;
					break;
				case 2:
					stopbits = SerialPort.STOPBITS_2;
					break;
				default:
					throw new IllegalArgumentException("illegal #stopbits: " + value);
			}
		}
		else
		{
			port_name = i_connectionID;
			baudrate = 9600;
			databits = SerialPort.DATABITS_8;
			parity = SerialPort.PARITY_NONE;
			stopbits = SerialPort.STOPBITS_1;
		}

		try
		{
			CommPortIdentifier portID = get_portIndentifier(port_name);
			if(portID == null)
			{
				// get available ports

				Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();

				while(enumeration.hasMoreElements())
				{
					CommPortIdentifier id = (CommPortIdentifier) enumeration.nextElement();
				}

				throw new Exception("Port not found: " + port_name);
			}

			// The old mode must be read before raw mode is set, or the restore paths would put
			// back raw instead of the original settings.
			m_oldMode = getSerialMode(port_name);
			setRawMode(port_name);

			try
			{
				m_serialPort = (SerialPort) portID.open("hmc_rs232_" + to_id(port_name), 500);
			}
			catch(Exception exc)
			{
				// If open fails, including after its 500 ms wait for another owner, the tty mode
				// is restored before the exception is rethrown.
				setSerialMode(port_name, m_oldMode);
				throw exc;
			}

			// success stays false if getting the streams or setting the parameters throws, so
			// finally closes the port and restores the mode while the exception still propagates.
			boolean success = false;
			try
			{
				m_inputStream = m_serialPort.getInputStream();
				m_outputStream = m_serialPort.getOutputStream();

				Helper.sleep(10);

				m_serialPort.setSerialPortParams(baudrate, databits, stopbits, parity);

				Helper.sleep(10);

				success = true;
			}
			finally
			{
				if(!success)
				{
					m_serialPort.close();
					setSerialMode(port_name, m_oldMode);
				}
			}

			// poll the port for new data every millisecond
			m_timer = new Timer(1, new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Taken before reading, so the time marks when this tick first saw data, not
					// when the read finished.
					long time = System.currentTimeMillis();
					if(avail())
					{
						String s = beautify(read());
						// beautify returns an empty string only for empty input, so empty reads
						// never enter the history.
						if(s.length() > 0)
						{
							process(time, s);
						}
					}
				}
			});
			m_timer.start();
		}
		catch(PortInUseException exc)
		{
			exc.printStackTrace();
			// For a port already in use the caller gets only the port name as the message.
			throw new Exception(port_name);
		}
		catch(RuntimeException exc)
		{
			exc.printStackTrace();
			// The cause, when present, is reported instead of the wrapper so the user sees the
			// underlying error.
			if(exc.getCause() != null)
			{
				throw new Exception(exc.getCause().toString());
			}
			else
			{
				throw new Exception(exc.toString());
			}
		}
		catch(Exception exc)
		{
			// Other failures, such as "Port not found", are rewrapped with their toString as the
			// message.
			exc.printStackTrace();
			throw new Exception(exc.toString());
		}
	}

	/**
	 * Keeps printable chars and shows each control char below space as its decimal code in angle
	 * brackets, so "OK\r\n" becomes "OK<13><10>"; null gives "<null>".
	 */
	public static String beautify(String s)
	{
		if(s == null)
			return "<null>";
		StringBuffer b = new StringBuffer();
		for(int i = 0, size = s.length(); i < size; i++)
		{
			char c = s.charAt(i);
			if(c >= ' ')
			{
				b.append(c);
			}
			else
			{
				b.append("<" + (int) c + ">");
			}
		}
		return b.toString();
	}

	/**
	 * Each char above space is followed by two spaces, while space and control chars go through
	 * Helper.two_digits_hex plus one space.
	 */
	public static String beautify_w(String s)
	{
		if(s == null)
			return "<null>";
		StringBuffer b = new StringBuffer();
		for(int i = 0, size = s.length(); i < size; i++)
		{
			char c = s.charAt(i);
			if(c > ' ')
			{
				b.append("" + c + "  ");
			}
			else
			{
				b.append(Helper.two_digits_hex(c) + ' ');
			}
		}
		return b.toString();
	}

	/**
	 * The timer is stopped first so no tick touches the stream after close; 100 ms pauses separate
	 * stop, close and the stty restore, and a restore failure goes to MessageBox.quit.
	 */
	public void dispose()
	{
		synchronized(this)
		{
			m_timer.stop();
			Helper.sleep(100);
			m_serialPort.close();
			Helper.sleep(100);
			try
			{
				setSerialMode(port_name, m_oldMode);
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				MessageBox.quit(exc);
			}
		}
	}

	/**
	 * Any stream error goes to MessageBox.quit; the throw that follows ends the method without a
	 * value.
	 */
	private boolean avail()
	{
		try
		{
			if(m_inputStream.available() > 0)
				return true;
			return false;
		}
		catch(Exception exc)
		{
			MessageBox.quit(exc);
			throw null;
		}
	}

	/**
	 * Drains everything available in CAPACITY-sized reads and joins them into one string, decoding
	 * the bytes with the platform default charset.
	 */
	private String read()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			do
			{
				int n = m_inputStream.read(m_read_buffer, 0, CAPACITY);
				sb.append(new String(m_read_buffer, 0, n));
			}
			while(m_inputStream.available() > 0);
		}
		catch(Exception exc)
		{
			MessageBox.quit(exc);
			throw null;
		}
		return sb.toString();
	}

	private final String[] m_strings = new String[NUM_STRINGS];
	private final long[] m_times = new long[NUM_STRINGS];

	/**
	 * Shifts both arrays down one slot, dropping index 0, and puts the new chunk at index 99, so
	 * entries run oldest to newest and nulls sit only at the front until 100 chunks have arrived.
	 */
	void process(long time, String s)
	{
		int num = NUM_STRINGS - 1;
		for(int i = 0; i < num; i++)
		{
			m_strings[i] = m_strings[i + 1];
			m_times[i] = m_times[i + 1];
		}
		m_strings[num] = s;
		m_times[num] = time;
		repaint();
	}

	/**
	 * Added to each stored time before paint lays it out.
	 */
	int m_offset = 0;

	/**
	 * Skips the default clear, since paint fills its own clip with white.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		Rectangle clip = g.getClipBounds();

		g.setColor(Color.white);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		g.setColor(Color.black);

		// First pass: first_time is the oldest chunk's time, and num_lines becomes the largest
		// whole-second gap from it, at least 1.
		int num_lines = 0;
		boolean first = true;
		long first_time = 0;

		for(int i = 0; i < NUM_STRINGS; i++)
		{
			long time = m_times[i] + m_offset;
			if(m_strings[i] != null)
			{
				if(first)
				{
					first = false;
					num_lines = 1;
					first_time = time;
				}
				else
				{
					int min_n = (int) (time / 1000 - first_time / 1000);
					if(min_n > num_lines)
						num_lines = min_n;
				}
			}
		}

		// x below maps 0 to 999 ms across w_used, leaving 10 px on the left and 210 px on the
		// right.
		int w_used = getWidth() - 20 - 200;

		// Rows are 20 px apart and bottom-aligned: at height 400 with the newest chunk 3 seconds
		// after the oldest, num_lines is 3, y_start is 330 and rows fall at 330, 350, 370 and 390.
		int y_start = getHeight() - 10 - num_lines * 20;

		for(int i = 0; i < NUM_STRINGS; i++)
		{
			if(m_strings[i] != null)
			{
				long time = m_times[i] + m_offset;

				String s = m_strings[i];
				// With width 1220, w_used is 1000, so a chunk at ms 500 of its second is drawn at
				// x 510.
				int x = 10 + ((int) (time % 1000)) * w_used / 1000;
				int y = y_start + ((int) (time / 1000 - first_time / 1000)) * 20;

				g.setFont(m_font);
				g.drawString(s, x, y);
			}
		}
	}
}
