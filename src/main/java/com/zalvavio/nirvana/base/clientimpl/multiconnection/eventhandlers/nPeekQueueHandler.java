/*
 * Peeks a queue whose events are spread over several connections and merges the results. The
 * outbound step builds one nPeekQueue per connection, carrying that connection's store attributes
 * and last recorded index, each in a synchronous callback wrapper, with a latch counting one per
 * connection. The inbound step collects each reply's window, allocates every event into the
 * StoreGroup, and records the highest index seen per connection in the group's hidden index map.
 * The merged reply takes the largest window size and ORs the hasMore flags.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

class nPeekQueueHandler extends EventHandler
{
	/**
	 * Source of the StoreGroup holding per-connection stores and the hidden index map.
	 */
	private final nStoreManagerImpl storeManager;

	nPeekQueueHandler(final EventProcessor eventProcessor, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.QUEUE_PEEK, eventProcessor);
		this.storeManager = storeManager;
	}

	OutgoingEventMultiplexWrapper processEventOutbound(final nEvent event)
	{
		final nSynchronousCallbackWrapper[] outgoingEvents = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
		int index;
		nPeekQueue originalEvent = (nPeekQueue) event;
		for (int i = 0; i < outgoingEvents.length; i++)
		{
			try
			{
				// Reads this connection's saved index from the map entry keyed by the event's
				// channel attributes id.
				index = storeManager.getStoreList(originalEvent.getChannelAttributesId()).getHiddenIndexes().get(originalEvent.getChannelAttributesId())[i];
			}
			catch (NullPointerException e)
			{
				// A missing map entry yields a null array, and the peek for every connection then
				// starts from index 0.
				index = 0;
			}
			// Window size, hasMore and selector are copied unchanged from the caller's request to
			// each connection.
			nPeekQueue updateEvent = new nPeekQueue(storeManager.getStoreManagerHelper().getAttributes(storeManager.getStoreList(originalEvent.getChannelAttributesId()).getHiddenStoreList()[i]), index, originalEvent.getWindowSize(), originalEvent.hasMore(), originalEvent.getSelector());
			outgoingEvents[i] = new nSynchronousCallbackWrapper(updateEvent);
		}
		// The latch counts one per connection, matching the number of per-connection requests.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nPeekQueue) event, outgoingEvents, new CountDownLatch(outgoingEvents.length));

	}

	@SuppressWarnings("unchecked")
	nEvent processEventInbound(final OutgoingEventMultiplexWrapper outgoingEvent)
	{
		nPeekQueue originalEvent = (nPeekQueue) outgoingEvent.getOriginalEvent();

		ArrayList<nPublished> allEvents = new ArrayList<nPublished>();
		int[] indexes;
		nPeekQueue peekQueueEvent;
		// Stays -1 when no reply carries window events.
		int windowSize = -1;
		boolean hasMore = false;
		StoreGroup storeGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());
		for (int i = 0; i < outgoingEvent.getOutgoingEventWrappers().length; i++)
		{

			peekQueueEvent = ((nPeekQueue) ((nSynchronousCallbackWrapper) outgoingEvent.getOutgoingEventWrappers()[i]).getInboundEvent());
			if (peekQueueEvent != null)
			{
				// Replies of another event id are left out of the merge.
				if (peekQueueEvent.getId() == nEventFactory.QUEUE_PEEK)
				{
					// Saved indexes are read and written under the public store's unique id.
					indexes = storeGroup.getHiddenIndexes().get(storeGroup.getPublicStore().getStoreAttributes().getUniqueId());

					if(peekQueueEvent.getWindow() != null)
					{
						for (nPublished outboundEvent : peekQueueEvent.getWindow())
						{
							storeGroup.allocateEvent(outboundEvent, 0, -1, false);
							allEvents.add(outboundEvent);
							if (indexes == null)
							{
								indexes = new int[eventProcessor.getCountOfConnections()];
							}
							// The saved index only moves forward: a stored 7 with a reply index of
							// 5 keeps 7.
							if (indexes[i] < peekQueueEvent.getIndex())
							{
								indexes[i] = peekQueueEvent.getIndex();
							}
							// These updates sit inside the event loop, so a reply with an empty
							// window changes neither the index, window size nor hasMore.
							if (windowSize < peekQueueEvent.getWindowSize())
							{
								windowSize = peekQueueEvent.getWindowSize();
							}
							if (peekQueueEvent.hasMore())
							{
								hasMore = true;
							}
						}
					}
					// The array is written back even when no events arrived, in which case it may
					// be null.
					storeGroup.getHiddenIndexes().put(storeGroup.getPublicStore().getStoreAttributes().getUniqueId(), indexes);
				}
			}
		}
		// Merged events are in connection order, each connection's window kept in its own order.
		originalEvent.setWindow(allEvents.toArray(new nPublished[allEvents.size()]));
		originalEvent.setHasMore(hasMore);
		originalEvent.setWindowSize(windowSize);
		return originalEvent;
	}
}
