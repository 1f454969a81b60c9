package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told of the changes of a cluster: members, quorum, member states and status.
 */
public interface nClusterEventListener
{
    void memberAdded(nRealmNode aRealm);

    void memberDeleted(nRealmNode aRealm);

    void quorumReached(nRealmNode aMaster);

    void quorumLost();

    void stateChange(nRealmNode aRealm, String aNewState);

    void report(String aSource, String aMessage);

    void statusUpdate(nClusterStatus aStatus);
}
