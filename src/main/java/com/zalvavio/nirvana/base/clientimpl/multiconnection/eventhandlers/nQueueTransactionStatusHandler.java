/*
 * Commits or rolls back queue transaction events across several connections by mapping public
 * event ids back to each connection's hidden ids. When an explicit id sequence is given, each id
 * is released from the StoreGroup and applied alone on its own channel. Otherwise an id of zero or
 * below clears all mappings and applies the call to every connected channel, while a positive id
 * releases all mappings up to it and applies each connection's own highest hidden id. Client
 * errors are printed and rethrown as UnsupportedOperationException, and the original request is
 * returned as the reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

class nQueueTransactionStatusHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	nQueueTransactionStatusHandler(final EventProcessor eventProcessor, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.QUEUE_TRANSACTION, eventProcessor);
		this.storeManager = storeManager;

	}

	OutgoingEventMultiplexWrapper processEventOutbound(final nEvent event)
	{
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nQueueTransactionStatus) event);
	}

	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEvent)
	{
		nQueueTransactionStatus originalEvent = (nQueueTransactionStatus) outgoingEvent.getOriginalEvent();

		StoreGroup storeGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());

		if (originalEvent.commitEidSeq())
		{
			for (long eid : originalEvent.getEIDSequence())
			{
				try
				{
					// Releasing removes the mapping, so each public id resolves only once here.
					StoreGroup.EventGrouping eventGrouping = storeGroup.getAndReleaseEvent(eid);
					if (originalEvent.isCommitted())
					{
						// A one-element array per id means n ids make n separate calls, each on
						// the channel that holds that event.
						eventGrouping.getEventChannel().commitOnlyTheseEvents(new long[] { eventGrouping.getHiddenEventIdentifier() });
					}
					else
					{
						eventGrouping.getEventChannel().rollbackOnlyTheseEvents(new long[] { eventGrouping.getHiddenEventIdentifier() });
					}
				}
				catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException | nIllegalStateException e)
				{
					e.printStackTrace();
					throw new UnsupportedOperationException(e);
				}
			}
		}
		else
		{
			try
			{
				//if committing or rolling back all events, clear the internal event store mappings
				if (originalEvent.getEid() <= 0)
				{
					// Mappings are cleared before any channel is called, so they are gone even if
					// a later call throws.
					storeGroup.clearEventMappings();
					nAbstractChannel channel;
					for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
					{
						channel = storeGroup.getHiddenStoreList()[i];
						if (channel != null)
						{
							if (originalEvent.isCommitted())
							{
								// The public id, zero or below, is passed unchanged to every
								// connected channel.
								storeManager.getStoreManagerHelper().getBaseChannel(channel).commitAllEventsUpToAndIncluding(originalEvent.getEid());
							}
							else
							{
								storeManager.getStoreManagerHelper().getBaseChannel(channel).rollbackAllEventsUpToAndIncluding(originalEvent.getEid());
							}
						}
					}
				}
				else
				{
					// The result is indexed by connection; a null slot means that connection has
					// no mapped event at or below the id.
					StoreGroup.EventGrouping[] list = storeGroup.getAndReleaseEventEqualAndLesser(originalEvent.getEid());
					if (list != null)
					{
						for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
						{
							if (list[i] != null)
							{
								if (originalEvent.isCommitted())
								{
									// Each connection commits up to its own hidden id: public id
									// 10 mapping to 4 on connection 0 and 7 on connection 1
									// commits up to 4 and 7.
									list[i].getEventChannel().commitAllEventsUpToAndIncluding(list[i].getHiddenEventIdentifier());
								}
								else
								{
									list[i].getEventChannel().rollbackAllEventsUpToAndIncluding(list[i].getHiddenEventIdentifier());
								}
							}
						}
					}
				}
			}
			catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException | nIllegalStateException e)
			{
				e.printStackTrace();
				throw new UnsupportedOperationException(e);
			}
		}

		// The reply is the unmodified request, serving as the acknowledgement.
		return outgoingEvent.getOriginalEvent();
	}

}
