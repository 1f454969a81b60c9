package com.zalvavio.nirvana.nAdminAPI;

/**
 * Told when the realm node it belongs to is closed, so it can let go of what it holds.
 */
interface nPkgCloseListener
{
    void closed(nRealmNode aRealm);
}
