/*
 * Builds the full set of event handlers for one processor in a single pass. Each handler is
 * created with the processor, and most also get the shared store manager or the connection list.
 * No handler is kept by this class, so anything a handler does with the processor happens in its
 * own constructor. The transaction handlers share one helper that maps identifiers between the
 * combined session and its connections.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;

import java.util.List;

public class EventHandlerInitialiser
{
    public void initialiseEventHandlers(EventProcessor processor, List<ClientConnectionManager> connectionManagers, nStoreManagerImpl storeManager)
    {
        new nClientHeartBeatHandler(processor);
        new nUserFindHandler(processor, storeManager, connectionManagers);
        new nUserSubscribeHandler(processor, storeManager);
        new nManageNamedSubHandler(processor, storeManager);
        new nAckEventHandler(processor, storeManager);
        new nServerDisconnectHandler(processor);
        new nQueueTransactionStatusHandler(processor, storeManager);
        new nMakeChannelHandler(processor, storeManager);
        new nMakeChannelsHandler(processor, storeManager);
        new nDeleteChannelHandler(processor, storeManager);
        new nDeleteChannelsHandler(processor, storeManager);
        new nGetLastEIDHandler(processor, storeManager);
        new nRemoveSubHandler(processor, storeManager);
        new nPopQueueHandler(processor, storeManager);
        new nChannelIterateHandler(processor, storeManager);
        new nPublishedHandler(processor, storeManager);


        // One helper serves all five transaction handlers below, so they share one view of the
        // store manager and of the connection list.
        TransactionalHandlerHelper txHelper = new TransactionalHandlerHelper(storeManager, connectionManagers);

        new nTXPublishCommitHandler(processor, txHelper);
        new nTXAbortHandler(processor, txHelper);
        new nTXCommitHandler(processor, txHelper);
        new nTXIsCommittedHandler(processor, txHelper);
        new nTXPublishRequestHandler(processor, txHelper);

        new nCancelRequestsHandler(processor);

        new nGetChannelListHandler(processor, storeManager);

        new nQueueDetailsHandler(processor);

        new nPeekQueueHandler(processor, storeManager);

    }
}
