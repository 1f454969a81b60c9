/*
 * Routes a user subscribe request to one of three subscriber helpers and then, for user request
 * handlers, records interest in the target channel. registerForEvents binds this handler to
 * USER_SUBSCRIBE events. handleEvent resolves the channel from the event's cached attributes id
 * and picks the durable helper when the event's name id is not -1. Otherwise it picks the queue or
 * the channel helper by channel mode, and it registers interest only when the channel was found.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.handler.utilities.nChannelSubscriber;
import com.zalvavio.nirvana.server.handler.utilities.nDurableSubscriberHelper;
import com.zalvavio.nirvana.server.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 *
 * Handler for Server Events
 */
public class nUserSubscribeHandler extends nHandler
{
	/**
     * Register for subscribe
     */
    public void registerForEvents(nEventDispatcher aDispatcher)
    {
        com.zalvavio.nirvana.base.nConstants.logger.debug("Registering User Subscriber event handler");
        aDispatcher.addEventHandler(nEventFactory.USER_SUBSCRIBE, this, "Subscribe");
    }

    /**
     * {@inheritDoc}
     */
    public boolean handleEvent(nRequestHandler aHandler, nEvent anEvent, long aRequestId)
    {
    	fBaseConnection aConnection = aHandler.getConnection();

        // The subject is read from the requesting connection before the possible swap below, so
        // the helpers get the requester's subject even when the subscription uses the event's own
        // sub connection.
        fSubject aSubject = aConnection.getSubject();
        cChannelList aChan= aTlr.get_nChannel(((nCachedChannelAttributes)anEvent).getChannelAttributesId());

        boolean isQueue = false;
        if(aChan != null)
        {
            // A channel that is not found leaves isQueue false, so a non-durable subscribe to an
            // unknown channel goes to the channel subscriber.
            isQueue = (aChan.getAttributes().getChannelMode() == 101);
        }	

        nChannelQueueTask.checkRestarted(aChan);

        if(((nUserSubscribe)anEvent).getSubConnection() != null)
        {
            aConnection = ((nUserSubscribe)anEvent).getSubConnection();
        }

        // The durable check comes first, so a named subscription takes the durable helper whatever
        // the channel mode.
        if(((nUserSubscribe)anEvent).getNameId() != -1)
        {
            nDurableSubscriberHelper.addUser(aHandler, aConnection, (nUserSubscribe)anEvent, aSubject);
        }			
        else
        {
            if(isQueue)
            {
                nQueueSubscriber.addUser(aHandler, aConnection, (nUserSubscribe)anEvent, aSubject);
            }
            else
            {
                nChannelSubscriber.addUser(aHandler, aConnection, (nUserSubscribe)anEvent, aSubject);
            }
        }
        
        if(aChan!=null && aHandler instanceof cUserRequestHandler)
        {
			((cUserRequestHandler)aHandler).getClientStoreMapping().registerInterest(aChan);
        }
        return false;
    }
}
