// Replacement of the javax.comm API over purejavacomm: a port opened through CommPortIdentifier, the
// called members only.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort
{
	final purejavacomm.CommPort m_port;

	CommPort(purejavacomm.CommPort port)
	{
		m_port = port;
	}

	public InputStream getInputStream() throws IOException
	{
		return m_port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return m_port.getOutputStream();
	}

	public void close()
	{
		m_port.close();
	}
}
