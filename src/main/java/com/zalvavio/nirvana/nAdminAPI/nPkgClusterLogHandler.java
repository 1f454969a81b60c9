package com.zalvavio.nirvana.nAdminAPI;

/**
 * Listens to the log of one member of a cluster and passes each line to the cluster's event
 * listeners, with the member's name.
 */
final class nPkgClusterLogHandler implements nLogListener
{
    private final nRealmNode myRealm;

    nPkgClusterLogHandler(nRealmNode aRealm)
    {
        myRealm = aRealm;
    }

    public void report(String aMessage)
    {
        nClusterNode cluster = myRealm.getCluster();
        if (cluster != null)
        {
            cluster.reportToListeners(myRealm.getName(), aMessage);
        }
    }
}
