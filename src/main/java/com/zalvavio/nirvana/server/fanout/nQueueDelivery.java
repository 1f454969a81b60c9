/*
 * Base for queue deliveries. A delivery never reports itself closed, and close does nothing.
 * canSend combines the semantic filter for the connection with the pop request's own filter.
 * queueFull removes the delivery from the channel and hands the connection a reconnection handler,
 * pausing recovery first when recovery is running for it.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;

public abstract class nQueueDelivery extends nConnectionDelivery
{

    public nQueueDelivery(cChannelList aChannel, fBaseConnection aConnection, nEvent aRequest)
    {
        super(aChannel, aConnection, aRequest);
    }

    public boolean isClosed()
    {
        return false;
    }

    public void close()
    {

    }
    /**
     * A null semantic filter returns true without checking the request's own filter. A filter that
     * rejects the connection returns false.
     */
    public boolean canSend(nPublished event, nFilterEvent semanticFilter)
    {
        boolean display = true;
        if (semanticFilter != null)
        {
            if(semanticFilter.canSend(myConnection))
            {
                // If the request is not an nPopQueue, or the event or its filter is null, the
                // result stays true once the semantic filter accepts.
                if(myRequest instanceof nPopQueue)
                {
                    nPopQueue pcp = (nPopQueue)myRequest;
                    if(event!=null && pcp.getFilter() != null)
                    {
                        // message type 6 is a protobuf event
                        if (event.getHeader()!=null &&
                            event.getHeader().getMessageType() == 6 &&
                            cProtobufConfig.enabled)
                        {
                            ProtobufCacheLookup.getCache(event.getChannelAttributesId()).
                                allocateProtobufDict(event);
                        }
                        
                        // try/finally ensures the dictionary allocated above is released even if
                        // the filter's equals throws.
                        try
                        {
                            display = pcp.getFilter().equals(event);
                        }
                        finally
                        {
                            if (event.getHeader()!=null &&
                                event.getHeader().getMessageType() == 6 &&
                                cProtobufConfig.enabled)
                            {
                                ProtobufCacheLookup.getCache(event.getChannelAttributesId()).
                                    deallocateProtobufDict(event);
                            }
                        }
                    }
                }
            }

            else
                display = false;
        }
        return display;
    }
    /**
     * A negative size keeps the delivery queued, but the reconnection handler is still added
     * below.
     */
    public void queueFull(int aQueueSize)
    {
        // Only remove the delivery for a non-negative queue size
        if (aQueueSize>=0)
        {
            myChannel.delQueueDelivery(this);
        }
        cClientReconnectionHandler recon = new cClientReconnectionHandler(this, myChannel);
        
        // Recovery is paused only when it is running for this connection and channel.
        if (cRecoveryDaemon.getDaemon().inRecovery(
                myConnection, myChannel))
        {
            cRecoveryDaemon.getDaemon().pauseRecovery(
                    myConnection, myChannel);
        }
        
        // The handler is built with this delivery and its channel.
        myConnection.addReconnectionHandler(recon);
    }

}
