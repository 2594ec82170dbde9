package at.ixtenia.tools.utilities;

import at.ixtenia.hmc.HMCMain;

public class Errors{
	public static final int DEVMODE_DL = 60;
	/**
	 * 60 in development mode, otherwise 100.
	 */
	public static int DEBUG_LEVEL = (HMCMain.DEVELOPMENT_MODE)?DEVMODE_DL:100;

	private static boolean debugmode = false;
	
	public static void setVerboseLogMode(boolean i_debugmode){
		debugmode = i_debugmode;
		// Development mode keeps the level at 60 even when verbose logging is turned off.
		DEBUG_LEVEL = debugmode||HMCMain.DEVELOPMENT_MODE?DEVMODE_DL:100;
	}
	public static boolean getDebugMode(){
		return debugmode;
	}
	/**
	 * Prints the trace first because the thrown RuntimeException carries only the message, not the
	 * cause.
	 */
	public static void fail(Throwable exc){
		exc.printStackTrace();
		throw new RuntimeException(exc.toString() + " (see stack trace before)");
	}
	/**
	 * Generates an AssertionException, if i_condition == false.
	 * @param i_condition condition to assert
	 */
	public static void _assert(boolean i_condition){
		// Works independently of the JVM's -ea flag.
		if(!i_condition)throw new AssertionException();
	}
	
	/**
	 * Generates an AssertionException, if i_condition == false. An informational string can be specified.
	 * @param i_condition condition to assert
	 */
	public static void _assert(boolean i_condition, String conditionText){
		if(!i_condition)throw new AssertionException(conditionText);
	}

	
	public static void error(String text){
		throw new RuntimeException(text);
	}
	
	/**
	 * Constructors are package-private, so only this class's _assert methods create it.
	 */
	public static final class AssertionException extends RuntimeException{

		/**
		 * Creates a new AssertionException with default message.
		 */
		AssertionException(){
			super("An Assertion failed");
		}

		/**
		 * Creates a new AssertionException with message.
		 * @param text message
		 */
		AssertionException(String text){
			super("An Assertion failed: " + text);
		}
	}
}
