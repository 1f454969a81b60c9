package com.zalvavio.nirvana.nAdminAPI;

/**
 * A node that can be joined to another, so that its events are copied there.
 */
public interface nJoinable
{
    void join(nNode aDest, boolean aCopy, int aHops, String aSelector) throws nUnsupportedJoinException, nBaseAdminException;

    void join(nNode aDest, String aSelector) throws nUnsupportedJoinException, nBaseAdminException;
}
