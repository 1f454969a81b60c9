package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when the realm refuses an admin operation or connection for lack of permission.
 */
public class nAdminSecurityException extends nBaseAdminException
{
    public nAdminSecurityException()
    {
        super();
    }

    public nAdminSecurityException(String aMessage)
    {
        super(aMessage);
    }

    public nAdminSecurityException(Throwable aCause)
    {
        super(aCause);
    }

    public nAdminSecurityException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
