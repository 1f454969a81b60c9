package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;

/**
 * Reaches into the client package for the store managers: the implementation behind a channel or
 * queue, its attributes, and how a store is built.
 */
public interface nStoreManagerHelper
{
    nChannelImpl getBaseChannel(nAbstractChannel store);

    nChannelAttributes getAttributes(nAbstractChannel store);

    boolean isQueue(nAbstractChannel store);

    nChannel createChannel(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
            ClientConnectionManager connectionManager, boolean multiplexStores) throws nIllegalArgumentException;

    nQueue createQueue(nChannelAttributes attributes, nSession session, nThreadManager threadManager,
            nQueueReaderManager queueReaderManager, ClientConnectionManager connectionManager) throws nIllegalArgumentException;
}
