// Replacement of the javax.comm API over purejavacomm: receives the events of a serial port.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
	void serialEvent(SerialPortEvent evt);
}
