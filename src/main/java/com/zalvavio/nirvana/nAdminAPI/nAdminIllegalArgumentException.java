package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when a value given to the admin API is out of range or not accepted by the realm.
 */
public class nAdminIllegalArgumentException extends nBaseAdminException
{
    public nAdminIllegalArgumentException()
    {
        super();
    }

    public nAdminIllegalArgumentException(String aMessage)
    {
        super(aMessage);
    }

    public nAdminIllegalArgumentException(Throwable aCause)
    {
        super(aCause);
    }

    public nAdminIllegalArgumentException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
