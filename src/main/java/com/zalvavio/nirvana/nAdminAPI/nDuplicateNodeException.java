package com.zalvavio.nirvana.nAdminAPI;

/**
 * Thrown when a node with the same name already stands in the admin node tree.
 */
public class nDuplicateNodeException extends nNodeException
{
    public nDuplicateNodeException()
    {
        super();
    }

    public nDuplicateNodeException(String aMessage)
    {
        super(aMessage);
    }

    public nDuplicateNodeException(Throwable aCause)
    {
        super(aCause);
    }

    public nDuplicateNodeException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
