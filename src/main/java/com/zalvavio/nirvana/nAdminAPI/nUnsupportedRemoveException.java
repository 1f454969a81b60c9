package com.zalvavio.nirvana.nAdminAPI;

/**
 * Unsupported Remove Exception
 * <p>
 * This exception is thrown when a remove operation is attempted on an object that does not support it.
 * 
 */
public class nUnsupportedRemoveException extends nBaseAdminException
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";

    /**
     * Constructs a default instance for the nUnsupportedRemoveException exception
     */
	public nUnsupportedRemoveException()
	{
		super("Remove operation attempted is not supported");
	}

    /**
     * Constructs an instance for the nUnsupportedRemoveException exception using the specified message
     * 
     * @param e the exception message
     */
	public nUnsupportedRemoveException(String e)
	{
		// The given text is appended after the fixed message. For example, "x" yields "Remove
		// operation attempted is not supported: x".
		super("Remove operation attempted is not supported: " + e);
	}

}
