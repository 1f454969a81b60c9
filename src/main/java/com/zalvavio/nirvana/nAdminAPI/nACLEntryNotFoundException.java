package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when no ACL entry exists for the given subject.
 */
public class nACLEntryNotFoundException extends nBaseAdminException
{
    public nACLEntryNotFoundException()
    {
        super("ACL Entry not found for the specified object");
    }

    /**
     * @param aSubject the subject that has no entry
     */
    public nACLEntryNotFoundException(String aSubject)
    {
        super("ACL Entry not found for the specified object: " + aSubject);
    }
}
