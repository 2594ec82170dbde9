package at.ixtenia.tools.errors;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Main HMC internal exception class.
 */
public abstract class HMCUncheckedException extends RuntimeException implements HMCExceptionBase{

	/**
	 * Never reassigned after construction; every print method dereferences it and its string
	 * fields.
	 */
	private HMCInternalError m_error;
	/* (non-Javadoc)
	 * @see at.ixtenia.tools.errors.HMCExceptionBase#getError()
	 */
	public final HMCError getError(){return m_error;}

	protected HMCUncheckedException(HMCInternalError i_error){
		m_error = i_error;
	}
	
	/**
	 * Appends the error details to RuntimeException.toString(), with info separated by " - ".
	 */
	public String toString(){
		return
			super.toString() +
			new StringBuilder()
				.append(" - Error ")
				.append(m_error.id)
				.append(": ")
				.append(m_error.name)
				.append(" - ")
				.append(m_error.text)
				.append(" - ")
				.append(m_error.info)
				.toString();
	}
	
	/**
	 * Prints this HMCException's stack trace to System.err. If this HMCException has no 
	 * stack trace, the stack trace of the underlying throwable (if any) will be printed.
	 */
	public void printStackTrace(){
		// Routes through the PrintStream overload.
		printStackTrace(System.err);
	}
	/**
	 * Prints this HMCException's stack trace to the specified print stream. If this 
	 * HMCException has no stack trace, the stack trace of the underlying throwable 
	 * (if any) will be printed.
	 * @param out java.io.PrintStream to use for output.
	 */
	public void printStackTrace(PrintStream out){
		// Name, text and info are printed only when non-empty; a null field throws
		// NullPointerException here.
		out.println("\nError "+m_error.id);
		if(m_error.name.length()>0) out.println(m_error.name);
		if(m_error.text.length()>0) out.println(m_error.text);
		if(m_error.info.length()>0) out.println(m_error.info);
		out.println("Raised at timestamp "+m_error.timestamp);

		// The standard Throwable trace follows the error header.
		super.printStackTrace(out);
	}
	/**
	 * Prints this HMCException's stack trace to the specified print writer. If this 
	 * HMCException has no stack trace, the stack trace of the underlying throwable 
	 * (if any) will be printed.
	 * @param out java.io.PrintWriter to use for output.
	 */
	public void printStackTrace(PrintWriter out){
		// Same layout as the PrintStream overload.
		out.println("\nError "+m_error.id);
		if(m_error.name.length()>0) out.println(m_error.name);
		if(m_error.text.length()>0) out.println(m_error.text);
		if(m_error.info.length()>0) out.println(m_error.info);
		out.println("Raised at timestamp "+m_error.timestamp);

		super.printStackTrace(out);
	}
}
