/*
 * Subscribes a caller to a store that is spread over several connections. The outbound step only
 * wraps the request. The inbound step looks up the store group and builds an
 * EventListenerMultiplexer that supplies one hidden listener per connection. It takes the durable
 * path when the request carries a name id other than -1, and the plain path otherwise. Both paths
 * add a subscriber on each connection's hidden store and keep going past failed connections. The
 * durable path also pairs each connection with its entry in the durable group for that name id.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.EventListenerMultiplexer;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

/**
 * Specific client event handler to process a nUserSubscribe message.
 */
class nUserSubscribeHandler extends EventHandler
{

    private final nStoreManagerImpl storeManager;
    private final nStoreManagerHelper storeManagerHelper;

    nUserSubscribeHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
    {
        super(nEventFactory.USER_SUBSCRIBE,
              eventProcessor);
        this.storeManager = storeManager;
        // Fetched once and used later to map hidden store wrappers to their base channel
        // implementations.
        this.storeManagerHelper = storeManager.getStoreManagerHelper();
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent nEvent)
    {
         // Only the thread and the request are wrapped; subscribing happens in processEventInbound
         // against each hidden store.
         return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nUserSubscribe)nEvent);
    }

    /**
     * Subscribes one hidden listener on each connection's hidden store and returns the original
     * request. Only when no connection could subscribe is the failure thrown as an unchecked
     * exception.
     */
    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nUserSubscribe originalEvent = (nUserSubscribe) wrapper.getOriginalEvent();

        StoreGroup storeList = this.storeManager.getStoreList(originalEvent.getChannelAttributesId());
        // A name id of -1 marks a non-durable subscription.
        if(originalEvent.getNameId() != -1)
        {
          //durable subscribe
            EventListenerMultiplexer multiplexer = new EventListenerMultiplexer(storeList,
                    storeManagerHelper,
                    eventProcessor.getCountOfConnections(),
                    true);
            processDurableSubscription(storeList,
                         multiplexer,
                         originalEvent);
        }
        else
        {
            // The final flag is true only for a queue subscribed with a nonzero EID; a channel, or
            // a queue with EID 0, gets false.
            EventListenerMultiplexer multiplexer = new EventListenerMultiplexer(storeList,
                                                                                storeManagerHelper,
                                                                                eventProcessor.getCountOfConnections(),
                                                                                storeManagerHelper.isQueue(storeList.getPublicStore()) && originalEvent.getEID() != 0);
            processSubscription(storeList,
                         multiplexer,
                         originalEvent);
        }
        // The original request is returned unchanged as the reply on both paths.
        return wrapper.getOriginalEvent();
    }

    private void processSubscription(StoreGroup storeList, EventListenerMultiplexer multiplexer, nUserSubscribe originalEvent)
    {
        Exception failure = null;
        boolean subscribed = false;
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
        {
            nAbstractChannel channel = storeList.getHiddenStoreList()[i];
            if (channel != null)
            {
                nChannelImpl baseChannel = storeManagerHelper.getBaseChannel(channel);
                try
                {
                    // Listener i is paired with hidden store i, so the multiplexer's listener list
                    // needs an entry for every connection slot. The null and false arguments are
                    // the same for all connections.
                    baseChannel.addSubscriber(multiplexer.getHiddenEventListeners().get(i),
                                              originalEvent.getSelector(),
                                              originalEvent.getEID(),
                                              null,
                                              false,
                                              originalEvent.isMaintainPriority(),
                                              originalEvent.isInfiniteWindow());
                    subscribed = true;
                }
                catch (nSecurityException | nChannelNotFoundException |
                                nChannelAlreadySubscribedException |
                                nSessionPausedException |
                                nRequestTimedOutException |
                                nSessionNotConnectedException |
                                nUnexpectedResponseException |
                                nSelectorParserException e)
                {
                    // The failure is logged and the loop goes on, so the other connections
                    // still subscribe. The caller is told only if none of them could.
                    e.printStackTrace();
                    Constants.logger.trace("We have encountered a failure boom");
                    failure = e;
                }
            }
        }
        // If every hidden store slot is null, neither variable is set and the method returns
        // without subscribing anywhere. A success on any connection means nothing is thrown; for
        // example, connection 0 failing while connection 1 succeeds returns normally.
        if (!subscribed && failure != null)
        {
            throw new IllegalStateException(failure);
        }
    }

    private void processDurableSubscription(StoreGroup storeList, EventListenerMultiplexer multiplexer, nUserSubscribe originalEvent)
    {
        // The durable group holds one hidden durable per connection, indexed like the hidden store
        // list.
        DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(originalEvent.getNameId());
        Exception failure = null;
        boolean subscribed = false;
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
        {
            nAbstractChannel channel = storeList.getHiddenStoreList()[i];
            if (channel != null)
            {
                nChannelImpl baseChannel = storeManagerHelper.getBaseChannel(channel);
                // A named priority listener on any connection aborts the whole request at once,
                // even after earlier connections have already subscribed.
                if (baseChannel.getChannelList().getNamedPriorityListener() != null)
                {
                    throw new UnsupportedOperationException();
                }
                else
                {
                    try
                    {
                        // The priority listener argument is always null here, because this branch
                        // is reached only when that listener is null; the EID is narrowed to int
                        // for this call.
                        baseChannel.addSubscriber(multiplexer.getHiddenEventListeners().get(i),
                                                  durableGroup.getHiddenDurableList()[i],
                                                  originalEvent.getSelector(),
                                                  null,
                                                  false,
                                                  (int) originalEvent.getEID(),
                                                  baseChannel.getChannelList().getNamedPriorityListener());
                        subscribed = true;
                    }
                    catch (nSecurityException | nChannelNotFoundException |
                                    nChannelAlreadySubscribedException |
                                    nSessionPausedException |
                                    nRequestTimedOutException |
                                    nSessionNotConnectedException |
                                    nUnexpectedResponseException |
                                    nSelectorParserException |
                                    nNameDoesNotExistException |
                                    nNameAlreadyBoundException |
                                    nIllegalArgumentException e)
                    {
                        // As in the non-durable path, a failed connection is logged and the
                        // remaining connections are still tried.
                        e.printStackTrace();
                        Constants.logger.trace("We have encountered a failure boom");
                        failure = e;
                    }
                }
            }
        }
        // Same rule as the plain path: the last failure is thrown only when no connection
        // subscribed, and a store group with no hidden stores returns quietly.
        if (!subscribed && failure != null)
        {
            throw new IllegalStateException(failure);
        }
    }
}
