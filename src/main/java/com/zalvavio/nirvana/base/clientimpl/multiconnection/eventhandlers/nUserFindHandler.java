/*
 * Resolves a find of a named store across all connections and registers a combined store when it
 * exists. The inbound step walks the per-connection replies. Attributes from successful finds are
 * collected in an array indexed by connection, and the first success becomes the template.
 * Security and other exception replies are logged and leave that connection's slot empty. A
 * channel-not-found reply ends the find at once, and any other reply type throws. With at least
 * one success, a store built from the template with a regenerated unique id is registered and
 * returned inside the original request.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.List;

class nUserFindHandler extends EventHandler
{
    private final nStoreManagerImpl storeManager;
    /**
     * Indexed like the connection slots and used here only to name the server URLs in log
     * messages.
     */
    private final List<ClientConnectionManager> clientConnectionManagers;

    nUserFindHandler(EventProcessor processor, nStoreManagerImpl storeManager, List<ClientConnectionManager> clientConnectionManagers)
    {
        super(nEventFactory.USER_FIND,
              processor);
        this.storeManager = storeManager;
        this.clientConnectionManagers = clientConnectionManagers;
    }
    
    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        // Unlike the other handlers, this wrapper is also given the event processor.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nUserFind)event, this.eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {
        nUserFind originalEvent = (nUserFind) wrapper.getOriginalEvent();
        nSynchronousCallbackWrapper[] wrappers = (nSynchronousCallbackWrapper[])wrapper.getOutgoingEventWrappers();
        // Slots stay null for connections that gave no successful find, so the array records which
        // connections returned attributes for the store.
        nChannelAttributes[] attrsArray = new nChannelAttributes[eventProcessor.getCountOfConnections()];
        nChannelAttributes chanAttrs = null;
        nEvent responseEvent = null;
        for(int i=0; i< wrappers.length; i++)
        {
            if (wrappers[i] != null)
            {
                final nEvent incomingEvent = wrappers[i].getInboundEvent();
                if (incomingEvent.getId() == nEventFactory.USER_FIND)
                {
                    attrsArray[i] = ((nUserFind)incomingEvent).getChannelAttributes();
                    // The first success in index order becomes the template. For example, if
                    // connection 0 reports a security exception and connections 1 and 2 succeed,
                    // the template is connection 1's attributes and attrsArray is {null, a1, a2}.
                    if (chanAttrs == null)
                    {
                        chanAttrs = attrsArray[i]; 
                    }
                }
                else
                {
                    // Each non-find reply overwrites this, so the last one is what the caller gets
                    // if no connection succeeded.
                    responseEvent = incomingEvent;
                    if (incomingEvent.getId() == nEventFactory.SECURITY_EXCEPTION)
                    {
                        nSecurity secEvent = (nSecurity)incomingEvent;
                        Constants.logger.warn("During finding store "+originalEvent.getChannelAttributes().getName()+" a security issue was raised against "+ clientConnectionManagers.get(i).getServerProvidedURLList()+" connection will be excluded from further processing with this store");
                        Constants.logger.debug("Raised issue was "+secEvent.getMessage());
                    }
                    else if (incomingEvent.getId() == nEventFactory.EXCEPTION && ((nExceptionEvent) incomingEvent).getExceptionId() == nExceptionFactory.nChannelNotFound)
                    {
                        nExceptionEvent ne = (nExceptionEvent) incomingEvent;
                        // A missing channel (an exception reply with the channel-not-found id)
                        // aborts the whole find, even if other connections already succeeded: the
                        // reply is returned and becomes nChannelNotFoundException for the caller.
                        Constants.logger.warn("Missing channel on server. Operation "+ne.getMessage()+" failed against "+clientConnectionManagers.get(i).getServerProvidedURLList()+" for  store: "+originalEvent.getChannelAttributes().getName());
                        return ne;
                    }
                    else if (incomingEvent.getId() == nEventFactory.EXCEPTION)
                    {
                        nExceptionEvent exception = (nExceptionEvent) incomingEvent;
                        Constants.logger.warn("During finding store "+originalEvent.getChannelAttributes().getName()+" a exception issue was raised against "+ clientConnectionManagers.get(i).getServerProvidedURLList()+" connection will be excluded from further processing with this store");
                        Constants.logger.debug("Raised issue was "+exception.getMessage());
                    }
                    else
                    {
                        // Any reply that is neither a find nor one of the handled exception kinds
                        // stops processing instead of being skipped.
                        throw new UnsupportedOperationException("We have encountered an unexpected problem processing the find request, was not expecting a response of " +incomingEvent.getClass().toString() + " with toString of "+incomingEvent.toString());
                    }
                }
            }
        }
        // When nothing succeeded, the last error reply is returned, or null when every wrapper
        // slot was null.
        if (chanAttrs == null)
        {
            return responseEvent;
        }
        nChannelAttributes adaptedChanAttrs = new nChannelAttributes(chanAttrs);
        adaptedChanAttrs.regenerateUniqueId();
        // When the found mode differs from the requested mode, nothing is registered, but the
        // request still returns with the adapted attributes.
        if (adaptedChanAttrs.getChannelMode() == originalEvent.getChannelAttributes().getChannelMode())
        {
            // channel mode 101 denotes a queue
            if (adaptedChanAttrs.getChannelMode() == nConstants.CHAN_MODE_QUEUE)
            {
                // The per-connection array goes in alongside the combined attributes, with null in
                // the slots where the find did not succeed.
                storeManager.createAndPutQueue(adaptedChanAttrs, attrsArray);    
            }
            else
            {
                storeManager.createAndPutChannel(adaptedChanAttrs, attrsArray);
            }
        }
        // The caller receives the regenerated attributes rather than those of any single
        // connection.
        originalEvent.setChannelAttributes(adaptedChanAttrs);
        return originalEvent;
    }


}
