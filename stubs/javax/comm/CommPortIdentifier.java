// Replacement of the javax.comm API over purejavacomm (org.opensmarthouse:purejavacomm): the called
// members only. Ports are named as javax.comm names them ("/dev/ttyS0" on Linux, "COM1" on Windows);
// the system property javax.comm.ports adds port paths that purejavacomm does not list, such as ptys
// (e.g. -Djavax.comm.ports=/tmp/ttyA:/tmp/ttyB, separated by File.pathSeparator).
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	private final String m_name;
	private final purejavacomm.CommPortIdentifier m_id;

	private CommPortIdentifier(String name, purejavacomm.CommPortIdentifier id)
	{
		m_name = name;
		m_id = id;
	}

	/**
	 * The ports purejavacomm finds, then the existing paths named by javax.comm.ports.
	 */
	public static Enumeration getPortIdentifiers()
	{
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		Vector<CommPortIdentifier> list = new Vector<CommPortIdentifier>();
		for(Enumeration<purejavacomm.CommPortIdentifier> e = purejavacomm.CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements(); )
		{
			purejavacomm.CommPortIdentifier id = e.nextElement();
			String name = id.getName();
			list.add(new CommPortIdentifier(windows || name.startsWith("/") ? name : "/dev/" + name, id));
		}
		String extra = System.getProperty("javax.comm.ports", "");
		for(String path : extra.split(File.pathSeparator))
		{
			if(path.isEmpty())
				continue;
			try
			{
				// purejavacomm opens a path that it does not list if it is a terminal device.
				list.add(new CommPortIdentifier(path, purejavacomm.CommPortIdentifier.getPortIdentifier(path)));
			}
			catch(purejavacomm.NoSuchPortException exc)
			{
				// a path that is missing or no terminal is not a port
			}
		}
		return list.elements();
	}

	public String getName()
	{
		return m_name;
	}

	public int getPortType()
	{
		return m_id.getPortType();
	}

	/**
	 * Every port opens as a SerialPort here; javax.comm gives a ParallelPort for a parallel port,
	 * where this cast fails.
	 */
	public CommPort open(String appname, int timeout) throws PortInUseException
	{
		try
		{
			return new SerialPort((purejavacomm.SerialPort) m_id.open(appname, timeout));
		}
		catch(purejavacomm.PortInUseException exc)
		{
			throw new PortInUseException(m_id.getCurrentOwner());
		}
	}

	public String toString()
	{
		return m_name;
	}
}
