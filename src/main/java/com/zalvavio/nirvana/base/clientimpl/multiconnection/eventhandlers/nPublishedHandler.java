/*
 * Publishes one event through exactly one of the connections, chosen by the StoreGroup's rotating
 * publish location. The outbound step only wraps the event. The inbound step takes the next slot,
 * skips empty ones, rewrites the event's channel attributes id to the chosen channel's and writes
 * it there; the first successful write's result is returned. Session errors move on to the next
 * slot until as many slots as connections have been consumed.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.ArrayList;

class nPublishedHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	nPublishedHandler(final EventProcessor eventProcessor, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.PUBLISH_REQUEST, eventProcessor);
		this.storeManager = storeManager;
	}

	OutgoingEventMultiplexWrapper processEventOutbound(final nEvent event)
	{
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nPublished) event);
	}

	nEvent processEventInbound(final OutgoingEventMultiplexWrapper outgoingEvent)
	{
		nPublished originalEvent = (nPublished) outgoingEvent.getOriginalEvent();

		StoreGroup storeList = storeManager.getStoreList(originalEvent.getChannelAttributesId());


		// Counts slots consumed, empty or failed, and bounds the attempts by the connection count.
		int i=0;
		nEvent outboundEvent;
		nAbstractChannel channel;
		ArrayList<Exception> errors = new ArrayList<Exception>();
		while(i<eventProcessor.getCountOfConnections())
		{
			channel = null;
			while (channel == null)
			{
				// With 3 connections: the first slot is null (i=1), the second channel fails
				// (i=2), the third succeeds (i=3), so each slot is tried once.
				if (i++ < eventProcessor.getCountOfConnections())
				{
					channel = storeList.getHiddenStoreList()[storeList.allocateNextPublishRequestLocation()];
				}
				else
				{
					break;
				}
			}
			// Remaining slots were all empty, so the loop ends and the exception below is thrown.
			if (channel == null)
			{
				break;
			}
			// The caller's event is changed in place; each retry overwrites the id with the next
			// chosen channel's.
			originalEvent.setChannelAttributesId(storeManager.getStoreManagerHelper().getAttributes(channel).getUniqueId());
			try
			{
				outboundEvent = storeManager.getStoreManagerHelper().getBaseChannel(channel).writeEvent(originalEvent);
				return outboundEvent;
			}
			catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException e)
			{
				errors.add(e);
			}
		}
		// Every attempt failed with a session error or met only empty slots, and each of those
		// errors is attached as suppressed.
		IllegalStateException e =  new IllegalStateException("Unexpected state has occurred event not sent");
		for (Exception err : errors)
		{
			e.addSuppressed(err);
		}
		throw e;
	}
}
