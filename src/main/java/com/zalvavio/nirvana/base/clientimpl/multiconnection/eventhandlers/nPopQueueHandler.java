/*
 * Pops from a queue through the StoreGroup's synchronous event consumer manager instead of
 * building per-connection wrappers here. The outbound step asks the manager to request queue
 * events, passing a latch of one, and wraps the manager and latch together with the request. The
 * inbound step reads the manager's inbound event: a pop reply has its event and events copied into
 * the caller's original request, which is returned; no reply returns the original unchanged; any
 * other event is passed back as is.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousConsumerOutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.SynchronousEventConsumerManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;

import java.util.concurrent.CountDownLatch;

class nPopQueueHandler extends EventHandler
{

	private final nStoreManagerImpl storeManager;

	nPopQueueHandler(final EventProcessor eventProcessor, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.QUEUE_POP, eventProcessor);
		this.storeManager = storeManager;
	}

	OutgoingEventMultiplexWrapper processEventOutbound(final nEvent event)
	{
		nPopQueue outboundEvent = (nPopQueue) event;

		SynchronousEventConsumerManager syncEventC = storeManager.getStoreList(outboundEvent.getChannelAttributesId()).getSynchronousEventConsumerManager();

		// With a count of one, a single countDown releases any await on this latch, unlike peek's
		// one-per-connection count.
		CountDownLatch latch = new CountDownLatch(1);
		return new SynchronousConsumerOutgoingEventMultiplexWrapper(Thread.currentThread(), outboundEvent,
				syncEventC.requestQueueEvents(outboundEvent, latch), syncEventC, latch);
	}

	nEvent processEventInbound(final OutgoingEventMultiplexWrapper outgoingEvent)
	{
		nPopQueue originalEvent = (nPopQueue) outgoingEvent.getOriginalEvent();

		SynchronousEventConsumerManager syncEventManager = storeManager.getStoreList(originalEvent.getChannelAttributesId()).getSynchronousEventConsumerManager();

		nEvent inboundEvent = syncEventManager.getInboundEvent();

		// Only a null reply or a pop reply is folded into the original request; any other event id
		// returns unchanged below.
		if (inboundEvent == null || inboundEvent.getId() == nEventFactory.QUEUE_POP)
		{
			nPopQueue originalQueueEvent;
			if(inboundEvent != null)
			{
				originalQueueEvent = (nPopQueue)inboundEvent;

				// The original request object is returned to the caller, so its own fields must
				// carry the popped data.
				originalEvent.setEvent(originalQueueEvent.getEvent());
				originalEvent.setEvents(originalQueueEvent.getEvents());
			}

			inboundEvent = originalEvent;
		}


		return inboundEvent;

	}
}
