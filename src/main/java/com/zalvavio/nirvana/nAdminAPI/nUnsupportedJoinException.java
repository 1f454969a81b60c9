package com.zalvavio.nirvana.nAdminAPI;

/**
 * Unsupported Join Exception
 * <p>
 * This exception is thrown when a join operation is attempted on an object that does not support it.
 * 
 */
public class nUnsupportedJoinException extends nBaseAdminException
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";

    /**
     * Constructs a default instance for the nUnsupportedJoinException exception
     */
	public nUnsupportedJoinException()
	{
		super("Join operation attempted is not supported");
	}

    /**
     * Constructs an instance for the nUnsupportedJoinException exception using the specified message
     * 
     * @param e the exception message
     */
	public nUnsupportedJoinException(String e)
	{
		// The given text is appended after the fixed message. For example, "x" yields "Join
		// operation attempted is not supported: x".
		super("Join operation attempted is not supported: " + e);
	}

}
