package com.zalvavio.nirvana.nAdminAPI;

/**
 * Stands in a realm's namespace where another realm is mounted, and leads to that realm's node.
 */
public class nLinkNode extends nContainer
{
    private final nRealmNode myLinkedRealm;

    /**
     * @param aLinkedRealm the realm mounted here
     * @param aParent the realm in whose namespace it is mounted
     * @param aMountPoint where it is mounted
     */
    public nLinkNode(nRealmNode aLinkedRealm, nRealmNode aParent, String aMountPoint)
    {
        super(aMountPoint, aParent);
        myLinkedRealm = aLinkedRealm;
    }

    /**
     * @return the realm mounted here
     */
    public nRealmNode getRealmNode()
    {
        return myLinkedRealm;
    }

    /**
     * Closes the connection to the mounted realm.
     */
    public void close()
    {
        myLinkedRealm.close();
    }
}
