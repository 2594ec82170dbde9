/*
 * Checked exception that carries the native Error, or carries null with a plain message for
 * failures detected in Java.
 */
package at.ixtenia.lib.hopf6039;

public class Hopf6039Exception extends Exception 
{
	// error which caused the exception
	public final Hopf6039.Error error;
	
	Hopf6039Exception( Hopf6039.Error error ) 
	{ 
		super( error.toString() );
		this.error = error;
	}
	
	Hopf6039Exception( String msg )
	{
		super( msg );
		this.error = null;
	}
	
}
