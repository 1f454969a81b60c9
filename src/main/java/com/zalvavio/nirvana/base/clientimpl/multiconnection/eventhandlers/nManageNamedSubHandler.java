/*
 * Handles named-subscription (durable) management requests for a channel spread over several
 * connections. The outbound step only wraps the request, and the inbound step dispatches on its
 * command to create, recover, fetch, delete, unbind or re-select a durable. Each operation
 * resolves the StoreGroup for the event's channel attributes id and walks connection index i,
 * pairing the hidden channel in slot i with the hidden durable in slot i of a DurableGroup; null
 * channel slots are skipped. Created or fetched durables are registered with the group's durable
 * manager, and the group's public named object is put into the event's list as the reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIndexedDurable;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

/**
 * Each private operation below returns the request event itself as the reply, or an
 * nExceptionEvent carrying its request id.
 */
class nManageNamedSubHandler extends EventHandler
{
	/**
	 * Supplies the StoreGroup for a channel attributes id, which holds the per-connection channels
	 * and the durable manager.
	 */
	private final nStoreManagerImpl storeManager;
	/**
	 * Cached once in the constructor and used to reach the base channel behind each hidden
	 * channel.
	 */
	private final nStoreManagerHelper storeManagerHelper;

	nManageNamedSubHandler(final EventProcessor eventProcessor, final nStoreManagerImpl storeManager)
	{
		super(nEventFactory.MGR_NAMEDSUB, eventProcessor);
		this.storeManager = storeManager;
		this.storeManagerHelper = storeManager.getStoreManagerHelper();
	}

	OutgoingEventMultiplexWrapper processEventOutbound(final nEvent event)
	{

		// No per-connection events are built here, because processEventInbound makes the calls on
		// each connection itself.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nManageNamedSub) event);

	}

	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		nManageNamedSub originalEvent = (nManageNamedSub) wrapper.getOriginalEvent();

		switch (originalEvent.getCommand())
		{
			case nManageNamedSub.sAdd:
				return addDurable(originalEvent, false);
			case nManageNamedSub.sDel:
				return deleteDurable(originalEvent);
			case nManageNamedSub.sGet:
				// A get request must carry a name; a get without one is rejected rather than
				// looked up.
				if (originalEvent.getName() != null)
				{
					return getDurable(originalEvent);
				}
				else
				{
					throw new UnsupportedOperationException();
				}
			case nManageNamedSub.sUnbind:
				return unBindDurable(originalEvent);
			// Command value 4 takes the same create path as sAdd but passes recover as true to
			// createDurable.
			case 4:
				return addDurable(originalEvent, true);
			case nManageNamedSub.sRebuild:
				return rebuildSelector(originalEvent);
			case 6:
				throw new UnsupportedOperationException();
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * The durables array is sized to the connection count and slots for null channels stay null,
	 * so index i keeps matching the channel index for later delete, unbind and rebuild calls.
	 */
	private nEvent addDurable(nManageNamedSub event, boolean recover)
	{
		StoreGroup storeList = storeManager.getStoreList(event.getChannelAttributesId());

		nDurable[] durables = new nDurable[eventProcessor.getCountOfConnections()];
		// Named is the default, and the checks run in a fixed precedence: priority, then queued,
		// then shared, then serial; an event flagged both queued and shared becomes SharedQueued.
		nDurableAttributes.nDurableType durableType = nDurableAttributes.nDurableType.Named;
		if(event.isPriorityEnabled())
		{
			durableType = nDurableAttributes.nDurableType.Priority;
		}
		else if(event.isQueued())
		{
			durableType = nDurableAttributes.nDurableType.SharedQueued;
		}
		else if(event.isShared())
		{
			durableType = nDurableAttributes.nDurableType.Shared;
		}
		else if(event.isSerial())
		{
			durableType = nDurableAttributes.nDurableType.Serial;
		}
		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
			if (channel != null)
			{
				try
				{
					// Each connection gets a durable with the same type and name, so the group
					// holds one counterpart per connected channel.
					durables[i] = storeManagerHelper.getBaseChannel(channel).createDurable(nDurableAttributes.create(durableType, event.getName()), recover);
				}
				catch (nNameAlreadyBoundException e)
				{
					// The first connection that reports the name as bound ends the loop and
					// returns exception event 13 instead of the request.
					return new nExceptionEvent(13, e.getMessage(), event.getRequestId());
				}
				catch (nIllegalArgumentException | nUnexpectedResponseException | nSecurityException | nRequestTimedOutException | nChannelNotFoundException | nSelectorParserException | nSessionPausedException | nSessionNotConnectedException e)
				{
					e.printStackTrace();
					// Any other client exception is printed and rethrown unchecked, so it
					// propagates to the caller instead of becoming an exception event.
					throw new IllegalArgumentException(e);
				}
			}
		}
		// The durable manager joins the per-connection durables into one group; its public object
		// is what the caller sees.
		DurableGroup durableGroup = storeList.getDurableManager().createDurable(event, durables);
		event.setList(new nBaseNamedObject[] { durableGroup.getBaseNamedObject() });
		return event;
	}

	/**
	 * Deletion looks up the group by the event's name id, not its name; if no group is found,
	 * nothing is deleted and the request is returned unchanged.
	 */
	private nEvent deleteDurable(nManageNamedSub event)
	{
		StoreGroup storeList = storeManager.getStoreList(event.getChannelAttributesId());

		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
			if (channel != null)
			{
				DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(event.getNameId());
				if (durableGroup != null)
				{
					try
					{
						// Relies on slot i of the durable list belonging to the channel in slot i,
						// as built by addDurable or getDurable.
						storeManagerHelper.getBaseChannel(channel).delNamedObject(durableGroup.getHiddenDurableList()[i]);
					}
					catch (nNameDoesNotExistException e)
					{
						// A missing name on any connection stops the loop with exception event 14;
						// connections already handled stay deleted.
						return new nExceptionEvent(14, e.getMessage(), event.getRequestId());
					}
					catch (nSecurityException | nChannelNotFoundException | nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException | nIllegalArgumentException | nUnexpectedResponseException e)
					{
						e.printStackTrace();
						throw new IllegalArgumentException(e);
					}
				}
			}
		}
		return event;
	}


	/**
	 * Looks up the group by name; a group found there is reused without contacting any connection.
	 */
	private nEvent getDurable(nManageNamedSub event)
	{
		StoreGroup storeList = storeManager.getStoreList(event.getChannelAttributesId());
		DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(event.getName());
		if (durableGroup == null)
		{
			nDurable[] durables = new nDurable[eventProcessor.getCountOfConnections()];
			for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
			{
				nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
				if (channel != null)
				{
					try
					{
						// A group not yet known is built by fetching the named object from each
						// connected channel.
						durables[i] = storeManagerHelper.getBaseChannel(channel).getNamedObject(event.getName());
					}
					catch (nNameDoesNotExistException e)
					{
						return new nExceptionEvent(14, e.getMessage(), event.getRequestId());
					}
					catch (nUnexpectedResponseException | nSecurityException | nRequestTimedOutException | nChannelNotFoundException | nSessionPausedException | nSessionNotConnectedException e)
					{
						e.printStackTrace();
						throw new IllegalArgumentException(e);
					}
				}
			}
			// Registering the fetched durables means a later get for the same name takes the
			// cached branch above.
			durableGroup = storeList.getDurableManager().createDurable(event, durables);
		}

		event.setList(new nBaseNamedObject[] { durableGroup.getBaseNamedObject() });
		return event;
	}

	/**
	 * Same shape as deleteDurable, but each counterpart is unbound on its channel rather than
	 * deleted.
	 */
	private nEvent unBindDurable(nManageNamedSub event)
	{
		StoreGroup storeList = storeManager.getStoreList(event.getChannelAttributesId());

		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
			if (channel != null)
			{
				DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(event.getNameId());
				if (durableGroup != null)
				{
					try
					{
						storeManagerHelper.getBaseChannel(channel).unbindNamedObject(durableGroup.getHiddenDurableList()[i]);
					}
					catch (nNameDoesNotExistException e)
					{
						return new nExceptionEvent(14, e.getMessage(), event.getRequestId());
					}
					catch (nSecurityException | nChannelNotFoundException | nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException | nIllegalArgumentException | nUnexpectedResponseException e)
					{
						e.printStackTrace();
						throw new IllegalArgumentException(e);
					}
				}
			}
		}
		return event;
	}

	/**
	 * Unlike the other operations, this checks the durable slot instead of the channel slot, and
	 * applies the new selector to every non-null counterpart.
	 */
	private nEvent rebuildSelector(nManageNamedSub event)
	{
		StoreGroup storeList = storeManager.getStoreList(event.getChannelAttributesId());

		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(event.getNameId());
			if (durableGroup != null)
			{
				// The cast below requires each stored durable to be an nIndexedDurable.
				if (durableGroup.getHiddenDurableList()[i] != null)
				{
					try
					{
						((nIndexedDurable) durableGroup.getHiddenDurableList()[i]).rebuildSelector(event.getSelector());
					}
					catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException | nIllegalArgumentException e)
					{
						e.printStackTrace();
						throw new IllegalArgumentException(e);
					}
				}
			}
		}
		return event;
	}
}
