package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when attempting to create a channel with a name that already exists.
 */
public class nDuplicateChannelNameException extends nBaseAdminException
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";

	/**
	 * Create a new instance
	 */
    public nDuplicateChannelNameException()
    {
        super("Local channel name already exists on cluster");
    }

	/**
	 * Create a new instance
	 * @param msg the message to associate with the exception
	 */
    public nDuplicateChannelNameException(String msg)
    {
        // The message follows the fixed text and ": ", and a null msg appears as "null".
        super("Local channel name already exists on cluster" +": "+msg);
    }

	/**
	 * Create a new instance
	 * @param throwable the underlying cause of the exception
	 */
    public nDuplicateChannelNameException(Throwable throwable)
    {
        // Only this constructor leaves out the fixed duplicate-name text and passes just the
        // cause.
        super(throwable);
    }
}
