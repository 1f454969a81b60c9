/*
 * Handles subscribe and unsubscribe requests for channels and queues. handleEvent looks up the
 * target channel from the event's channel attributes id, decides whether it is a queue, and routes
 * the request to the queue, plain channel or named subscriber utility. Afterwards it records or
 * drops the channel interest on the client's store mapping when the request handler is a user
 * request handler. It always returns false.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.handler.utilities.nChannelNamedSubscriber;
import com.zalvavio.nirvana.server.handler.utilities.nChannelSubscriber;
import com.zalvavio.nirvana.server.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.nRequestHandler;

public final class nSubscriberHandler extends nHandler
{
    public nSubscriberHandler(){};

    public void registerForEvents(nEventDispatcher a_dispatcher)
    {
        fLogger.log.report(fLogger.sSuccess, "Registering User Subscriber event handler");
        // Both event ids are routed to this one handler, which tells them apart by the event id in
        // handleEvent.
        a_dispatcher.addEventHandler(nEventFactory.USER_SUBSCRIBE, this, "Subscribe");
        a_dispatcher.addEventHandler(nEventFactory.USER_UNSUBSCRIBE, this, "Unsubscribe");
    }

    public boolean handleEvent(nRequestHandler requestObj, nEvent event, long sequence)
    {
        int id = event.getId();

        fBaseConnection conn = requestObj.getConnection();

        // The subject comes from the request's own connection and is kept even when a subscribe
        // below switches conn to the event's sub-connection.
        fSubject subject = conn.getSubject();
        // Every event reaching here is cast to the cached attributes type; an unknown channel
        // yields null, which leaves queue false.
        nChannelList channel = aTlr.get_nChannel(((nCachedChannelAttributes) event).getChannelAttributesId());
        boolean queue = false;
        if (channel != null)
        {
            // channel mode 101 marks a queue
            queue = channel.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE;
        }

        switch (id)
        {
            case nEventFactory.USER_SUBSCRIBE:
                checkRestarted(channel);
                nUserSubscribe subEvent = (nUserSubscribe) event;
                // A sub-connection on the event, when present, replaces the request connection as
                // the one the subscription is attached to.
                if(subEvent.getSubConnection() != null)
                {
                    conn = subEvent.getSubConnection();
                }
                // A name id of -1 means an unnamed subscription; any other value goes to the named
                // subscriber path whether or not the channel is a queue.
                if (((nUserSubscribe) event).getNameId() == -1)
                {
                    if(queue)
                    {
                        nQueueSubscriber.addUser(requestObj, conn, (nUserSubscribe) event, subject);
                    }
                    else
                    {
                        nChannelSubscriber.addUser(requestObj, conn, (nUserSubscribe) event, subject);
                    }
                }
                else
                {
                    nChannelNamedSubscriber.addUser(requestObj, conn, (nUserSubscribe) event, subject);
                }

                // Interest is recorded only when the channel was found and the handler is a user
                // request handler.
                if (channel != null && requestObj instanceof cUserRequestHandler) {
                    ((cUserRequestHandler)requestObj).getClientStoreMapping().registerInterest(channel);
                }
                break;
            case nEventFactory.USER_UNSUBSCRIBE:
                // On unsubscribe the queue check comes first, so a queue removal ignores the name
                // id, unlike subscribe.
                if(queue)
                {
                    nQueueSubscriber.delUser(conn, (nRemoveSub) event, requestObj);
                }
                else
                {
                    if (((nRemoveSub) event).getNameId() == -1)
                    {
                        nChannelSubscriber.delUser(conn, (nRemoveSub) event);
                    }
                    else
                    {
                        nChannelNamedSubscriber.delUser(requestObj, conn, (nRemoveSub) event, subject, sequence);
                    }
                }
                // Queue unsubscribes leave the store interest in place, while channel unsubscribes
                // remove it.
                if (channel != null && !queue && requestObj instanceof cUserRequestHandler) {
                    ((cUserRequestHandler)requestObj).getClientStoreMapping().removeInterest(channel);
                }
                break;
        }
        return false;
    }
}
