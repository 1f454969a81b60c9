/*
 * Handles a user's unsubscribe request by choosing one of three helpers. A store in channel mode
 * 101 goes to the queue subscriber. Otherwise, name id -1 goes to the channel subscriber, and any
 * other name id goes to the durable unsubscribe helper. For a known store that is not a queue, the
 * store is then dropped from the client's interest mapping when the handler is a
 * cUserRequestHandler. The method always returns false.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.handler.utilities.nChannelSubscriber;
import com.zalvavio.nirvana.server.handler.utilities.nDurableUnSubscribeHelper;
import com.zalvavio.nirvana.server.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.nRequestHandler;

public class nUserUnsubscribeHandler extends nHandler
{
	/**
     * Register for unsubscribe events
     */
    public void registerForEvents(nEventDispatcher aDispatcher)
    {
        com.zalvavio.nirvana.base.nConstants.logger.debug("Registering User Subscriber event handler");
        aDispatcher.addEventHandler(nEventFactory.USER_UNSUBSCRIBE, this, "Unsubscribe");
    }

    /**
     * {@inheritDoc}
     */
    public boolean handleEvent(nRequestHandler aHandler, nEvent anEvent, long aRequestId)
    {
    	fBaseConnection aConnection = aHandler.getConnection();

        fSubject aSubject = aConnection.getSubject();
        // The store is looked up by the cached attributes id. If it is not found, isQueue stays
        // false, so the request takes a non-queue path.
        nChannelList aChan= aTlr.get_nChannel(((nCachedChannelAttributes)anEvent).getChannelAttributesId());

        boolean isQueue = false;
        if(aChan != null)
        {
            isQueue = (aChan.getAttributes().getChannelMode() == 101);
        }

        if(isQueue)
        {
           nQueueSubscriber.delUser(aConnection, (nRemoveSub)anEvent, aHandler);
        }
        else
        {
            // Name id -1 means there is no durable name, so a plain channel subscription is
            // removed; any other id goes through the durable helper.
            if(((nRemoveSub)anEvent).getNameId() == -1)
            {
                nChannelSubscriber.delUser(aConnection, (nRemoveSub)anEvent);
            }
            else
            {
                nDurableUnSubscribeHelper.delUser(aHandler, aConnection, (nRemoveSub)anEvent, aSubject, aRequestId);
            }
        }

        // The interest mapping is changed only when all three hold: the store exists, it is not a
        // queue, and the handler is a cUserRequestHandler.
        if(aChan!=null && !isQueue && aHandler instanceof cUserRequestHandler)
        {
			((cUserRequestHandler)aHandler).getClientStoreMapping().removeInterest(aChan);
        }
        return false;
    }

}
