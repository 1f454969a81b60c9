package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when an admin object is used before it is initialised.
 */
public class nAdminIllegalStateException extends nBaseAdminException
{
    public nAdminIllegalStateException()
    {
        super();
    }

    public nAdminIllegalStateException(String aMessage)
    {
        super(aMessage);
    }

    public nAdminIllegalStateException(Throwable aCause)
    {
        super(aCause);
    }

    public nAdminIllegalStateException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
