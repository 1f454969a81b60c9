package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when attempting to create an ACL entry for an object that already has one.
 */
public class nDuplicateACLEntryException extends nBaseAdminException
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";

	/**
	 * Create a new instance
	 */
    public nDuplicateACLEntryException()
    {
        super("ACL Entry already exists for the specified object");
    }

	/**
	 * Create a new instance
	 * @param msg the message to associate with the exception
	 */
    public nDuplicateACLEntryException(String msg)
    {
        // The message is appended after the fixed text and a colon, so a null msg appears as the
        // text "null".
        super("ACL Entry already exists for the specified object: " +msg);
    }
}
