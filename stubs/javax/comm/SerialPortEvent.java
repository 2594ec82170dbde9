// Replacement of the javax.comm API over purejavacomm: an event of a serial port, the called members
// only. The event types have javax.comm's values, which purejavacomm shares.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject
{
	public static final int DATA_AVAILABLE = 1;

	private final int m_eventType;

	/**
	 * javax.comm's constructor also takes an old and a new value; this one keeps only the type.
	 */
	public SerialPortEvent(SerialPort source, int eventType)
	{
		super(source);
		m_eventType = eventType;
	}

	public int getEventType()
	{
		return m_eventType;
	}
}
