package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told when a connection is made to or closed on any realm of a cluster.
 */
public interface nClusterConnectionListener
{
    void add(nRealmNode aRealm, nConnectionDetails aDetails);

    void del(nRealmNode aRealm, nConnectionDetails aDetails);
}
