// Replacement of the javax.comm API over purejavacomm: the port is owned by another application.
package javax.comm;

public class PortInUseException extends Exception
{
	/**
	 * javax.comm also keeps the owner in a public currentOwner field; here it is only in the
	 * message.
	 */
	public PortInUseException(String owner)
	{
		super("Port currently owned by " + owner);
	}
}
