package com.zalvavio.nirvana.nAdminAPI;

/**
 * Unsupported Copy Exception
 * <p>
 * This exception is thrown when a copy operation is attempted on a non-copyable object.
 * 
 */
public class nUnsupportedCopyException extends nBaseAdminException
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";

    /**
     * Constructs a default instance for the nUnsupportedCopyException exception
     */
	public nUnsupportedCopyException()
	{
		super("Copy operation attempted is not supported");
	}

    /**
     * Constructs an instance for the nUnsupportedCopyException exception using the specified message
     * 
     * @param e the exception message
     */
	public nUnsupportedCopyException(String e)
	{
		// The given text is appended after the fixed message. For example, "x" yields "Copy
		// operation attempted is not supported: x".
		super("Copy operation attempted is not supported: " + e);
	}
}
