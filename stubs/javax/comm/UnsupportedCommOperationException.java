// Replacement of the javax.comm API over purejavacomm: the port does not support the operation or
// its parameters.
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException()
	{
	}

	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
