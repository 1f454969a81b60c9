/*
 * Converts transaction and store identifiers between the combined session and its individual
 * connections, using the shared store manager and the connection list indexed by connection
 * position.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;

import java.util.List;

public class TransactionalHandlerHelper
{
    private final nStoreManagerImpl storeManager;
    private final List<ClientConnectionManager> clientConnectionManagers;

    public TransactionalHandlerHelper(nStoreManagerImpl storeManager, List<ClientConnectionManager> clientConnectionManagers)
    {
        this.storeManager = storeManager;
        this.clientConnectionManagers = clientConnectionManagers;
    }

    public int extractConnectionFromTransaction(long transactionIdentifier)
    {
        // Takes the upper 32 bits, e.g. for 0x0000000500000007 it returns 5.
        return (int)(transactionIdentifier >> 32);
    }

    public long lookUpHiddenStoreIdentifier(long uniqueId, int connectionId)
    {
        StoreGroup storeList = storeManager.getStoreList(uniqueId);
        return this.storeManager.getStoreManagerHelper().getAttributes(storeList.getHiddenStoreList()[connectionId]).getUniqueId();
    }

    public long createTransactionalIdentifier(int connectionId, long userLocalTransactionIdentifier)
    {
        // Adds only the low 32 bits of the local id, e.g. a local id of 0x100000007 contributes 7,
        // so the high half comes from the session id.
        return this.clientConnectionManagers.get(connectionId).getServerProvidedSessionID() + (userLocalTransactionIdentifier & 0xFFFFFFFFL);
    }

}
