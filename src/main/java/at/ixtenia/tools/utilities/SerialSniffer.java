/*
 * Opens a serial port from the command line and prints every byte it receives to standard output,
 * marking non-printable bytes. main parses a "port:baud-bits-parity-stop" string, finds the port
 * by name, registers a data listener and then keeps the main thread sleeping while the listener
 * prints. The port is closed in finally once anything throws.
 */
package at.ixtenia.tools.utilities;

import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.io.InputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class SerialSniffer
{
	public static void main(String[] args)
	{
		if(args.length < 1)
		{
			System.err.println("Syntax:");
			System.err.println("SerialSniffer COM1");
			System.err.println("or");
			System.err.println("SerialSniffer COM1:9600-8-N-1");
			return;
		}

		String i_connectionID = args[0];

		SerialPort serialPort = null;
		try
		{
			String port_name, port_params;
			int baudrate, databits, parity, stopbits;

			// "COM1:9600-8-N-1" gives 9600 baud, 8 data bits, no parity and one stop bit; without
			// a colon these are the defaults.
			if(i_connectionID.contains(":"))
			{
				String[] split = i_connectionID.split(":");
				Errors._assert(split.length == 2);
				port_name = split[0];
				port_params = split[1];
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
				Errors._assert(split[2].length() == 1);
				char c = split[2].charAt(0);
				// Only upper-case N, O or E is accepted here.
				switch(c)
				{
					case 'N':
						parity = SerialPort.PARITY_NONE;
						break;
					case 'O':
						parity = SerialPort.PARITY_ODD;
						break;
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

			CommPortIdentifier portID = get_portIndentifier(port_name);

			// An unknown name first lists every port the library knows; the exception is caught
			// below, where only its stack trace is printed.
			if(portID == null)
			{
				System.err.println("List of available ports: ");
				for(Enumeration enumeration = CommPortIdentifier.getPortIdentifiers(); enumeration.hasMoreElements(); )
				{
					CommPortIdentifier comid = (CommPortIdentifier) enumeration.nextElement();
					System.err.println(comid);
				}
				System.err.println("\n");
				throw new HMCException_ConnectionFailure("Port not found: " + port_name);
			}

			// 500 is the time in ms to wait if another owner holds the port.
			serialPort = (SerialPort) portID.open("Serial Sniffer", 500);

			final InputStream inputStream = serialPort.getInputStream();
			// The listener is added and notification enabled before the port parameters are set;
			// all reading happens in the listener, not in main.
			serialPort.addEventListener(new SerialPortEventListener()
			{
				final byte[] buffer = new byte[20];

				public void serialEvent(SerialPortEvent evt)
				{
					switch(evt.getEventType())
					{
						case SerialPortEvent.DATA_AVAILABLE:
							try
							{
								// Reads at most 20 bytes at a time until nothing more is
								// available; a read error ends the whole process with status 1.
								while(inputStream.available() > 0)
								{
									int n = inputStream.read(buffer);
									if(n > 0)
										System.out.print(beautify(buffer, n));
								}
							}
							catch(Exception exc)
							{
								exc.printStackTrace();
								System.exit(1);
							}
							break;
					}
				}
			});
			serialPort.notifyOnDataAvailable(true);
			serialPort.setSerialPortParams(baudrate, databits, stopbits, parity);

			System.out.println("starting tight loop...");

			// Only an exception or a killed process leaves this loop, and then finally closes the
			// port.
			while(true)
			{
				Thread.sleep(1000);
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			if(serialPort != null)
			{
				serialPort.close();
			}
		}
	}

	private static CommPortIdentifier get_portIndentifier(String portName)
	{
		Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();
		while(enumeration.hasMoreElements())
		{
			CommPortIdentifier portID = (CommPortIdentifier) enumeration.nextElement();
			if(portID.getName().equals(portName)) return portID;
		}
		return null;
	}

	/**
	 * Prints bytes 32 to 127 as chars and others as signed decimals in angle brackets, so 0x0D
	 * shows as <13> and 0xFF as <-1>. Byte 2 also starts a new line before its <2> marker.
	 */
	private static String beautify(byte[] buffer, int size)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < size; i++)
		{
			byte b = buffer[i];
			if(b == 2)
			{
				sb.append("\n");
			}
			if(b >= 32 && b < 128)
			{
				sb.append((char) b);
			}
			else
			{
				sb.append("<" + b + ">");
			}
		}
		return sb.toString();
	}
}
