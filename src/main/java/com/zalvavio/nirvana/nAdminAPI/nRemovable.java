package com.zalvavio.nirvana.nAdminAPI;

/**
 * A node that can be removed from its realm.
 */
public interface nRemovable
{
    /**
     * @param aRecursive also remove what the node holds
     */
    void remove(boolean aRecursive) throws nUnsupportedRemoveException, nNodeException;
}
