package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told when a connection to a realm, channel or queue is made or closed.
 */
public interface nConnectionListener
{
    void add(nConnectionDetails aDetails);

    void del(nConnectionDetails aDetails);
}
