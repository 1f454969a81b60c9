package com.zalvavio.nirvana.nAdminAPI;

/**
 * Base of the checked exceptions thrown by the admin API.
 */
public class nBaseAdminException extends Exception
{
    public nBaseAdminException()
    {
        super();
    }

    public nBaseAdminException(String aMessage)
    {
        super(aMessage);
    }

    /**
     * Wraps another exception; its message becomes this one's.
     */
    public nBaseAdminException(Throwable aCause)
    {
        super(aCause == null ? null : aCause.getMessage(), aCause);
    }

    public nBaseAdminException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
