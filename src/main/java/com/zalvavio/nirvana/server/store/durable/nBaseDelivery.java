package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext;

import java.util.List;

/**
 * The Interface nBaseDelivery.
 */
public interface nBaseDelivery 
{
    /**
     * Send event.
     *
     * @param aCursor the a cursor
     * @param aContext the a context
     * @param aIndexManager the a index manager
     * @param aChannel the a channel
     * @return the delivery result
     * @throws Exception the exception
     */
    public int sendEvent(nPublished aCursor, List<nBaseContext> aContext, fEventIndexManager aIndexManager, cChannelList aChannel) throws Exception;
}
