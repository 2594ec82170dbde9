/*
 * Loads the native sysutil library at class init and exposes its service-control and error-text
 * functions.
 */
package at.ixtenia.tools.utilities;

public class SysUtil
{
	static
	{
		System.loadLibrary("sysutil");
	}

	public static native int startNTService(String serviceName, int argCount, String[] args);
	public static native int stopNTService(String serviceName, int timeout);

	public static native String getWinErrorText(int error_code);

}
