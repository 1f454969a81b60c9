package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when a node cannot be found, added or removed in the admin node tree.
 */
public class nNodeException extends nBaseAdminException
{
    public nNodeException()
    {
        super();
    }

    public nNodeException(String aMessage)
    {
        super(aMessage);
    }

    public nNodeException(Throwable aCause)
    {
        super(aCause);
    }

    public nNodeException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
