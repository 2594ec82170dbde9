// Replacement of the javax.comm API over purejavacomm: an open serial port, the called members only.
// The constants have javax.comm's values, which purejavacomm shares.
package javax.comm;

import java.util.TooManyListenersException;

public class SerialPort extends CommPort
{
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;

	private final purejavacomm.SerialPort m_serial;

	SerialPort(purejavacomm.SerialPort port)
	{
		super(port);
		m_serial = port;
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
	{
		try
		{
			m_serial.setSerialPortParams(baudrate, dataBits, stopBits, parity);
		}
		catch(purejavacomm.UnsupportedCommOperationException exc)
		{
			throw new UnsupportedCommOperationException(exc.getMessage());
		}
	}

	public int getBaudRate()
	{
		return m_serial.getBaudRate();
	}

	public void addEventListener(final SerialPortEventListener listener) throws TooManyListenersException
	{
		m_serial.addEventListener(new purejavacomm.SerialPortEventListener()
		{
			public void serialEvent(purejavacomm.SerialPortEvent evt)
			{
				// The forwarded event keeps only source and type; javax.comm's SerialPortEvent
				// also carries old and new values, which are dropped here.
				listener.serialEvent(new SerialPortEvent(SerialPort.this, evt.getEventType()));
			}
		});
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		m_serial.notifyOnDataAvailable(enable);
	}
}
