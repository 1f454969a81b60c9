package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A durable subscription on a channel: a named object the server keeps the position of, so a
 * subscriber can pick up where it left off. Got from nChannel.getDurableManager().
 * <p>
 * A plain (named or priority) durable is acknowledged in order; shared and serial durables are
 * nIndexedDurables, which also acknowledge single events, remove events and can be browsed.
 */
public class nDurable extends nNamedObject
{
	protected final nChannel myChannel;
	protected final long myUniqueId;
	protected final long myInterval;
	protected final boolean isActive;
	protected final long myAckSize;
	protected String mySelector;
	protected boolean isQueued;
	protected boolean isSerial;
	private final List<nDurableViewer> myViewers = new ArrayList<nDurableViewer>();

	/**
	 * @param aChannel the channel the durable is on
	 * @param aName its name
	 * @param aUniqueId its id on the channel
	 * @param anInterval its window (events outstanding before an acknowledgement is needed)
	 * @param anActive whether it is in use
	 * @param aShared whether it is shared
	 * @param anAckSize the number of events acknowledged together
	 * @param aSelector its selector, or null
	 */
	nDurable(nChannel aChannel, String aName, long aUniqueId, long anInterval, boolean anActive, boolean aShared, long anAckSize,
			String aSelector)
	{
		super(aName, -1, aUniqueId, 0, true, false, false, aShared, aChannel.getBaseAttributes().getUniqueId());
		myChannel = aChannel;
		myUniqueId = aUniqueId;
		myInterval = anInterval;
		isActive = anActive;
		myAckSize = anAckSize;
		mySelector = aSelector;
		setChannel(aChannel.myChannel);
	}

	/**
	 * Makes the durable object for a named object the server described: an nSerialDurable, an
	 * nSharedDurable or a plain durable.
	 */
	static nDurable create(nChannel aChannel, nNamedObject anObject)
	{
		boolean serial = false;
		boolean queued = false;
		String selector = null;
		if (anObject instanceof nBaseNamedObject)
		{
			serial = ((nBaseNamedObject) anObject).isSerial();
			queued = ((nBaseNamedObject) anObject).isQueued();
			selector = ((nBaseNamedObject) anObject).getSelector();
		}
		if (selector != null && selector.length() == 0)
		{
			selector = null;
		}
		nDurable durable;
		if (serial)
		{
			durable = new nSerialDurable(aChannel, anObject.getName(), anObject.getID(), 0, true, anObject.isShared(), 0, selector);
		}
		else if (anObject.isShared())
		{
			durable = new nSharedDurable(aChannel, anObject.getName(), anObject.getID(), 0, true, true, 0, selector);
		}
		else
		{
			durable = new nDurable(aChannel, anObject.getName(), anObject.getID(), 0, true, false, 0, selector);
		}
		durable.myEID = anObject.getEID();
		durable.isPersistent = anObject.isPersistent();
		durable.isClusterWide = anObject.isClusterWide();
		durable.isPriorityEnabled = anObject.isPriorityEnabled();
		durable.myLength = anObject.myLength;
		durable.isQueued = queued;
		durable.isSerial = serial;
		// A shared durable keeps the events delivered but not yet acknowledged in the named
		// object's manager, which the channel list fills; an indexed durable checks acks against it.
		nUnAckedEventManager manager = durable.getUnackedEventManager();
		if (manager != null)
		{
			durable.registerUnackedEventManager(manager);
		}
		return durable;
	}

	/**
	 * @return the selector of the durable, or null
	 */
	public String getSelector()
	{
		return mySelector;
	}

	/**
	 * @return true if the events of the durable are kept as a shared queue
	 */
	public boolean isQueued()
	{
		return isQueued;
	}

	/**
	 * @return true for a serial durable
	 */
	public boolean isSerial()
	{
		return isSerial;
	}

	/**
	 * @return the number of events outstanding, as the server last reported
	 */
	public long getOutstandingEvents()
	{
		return getSharedNamedObjectOutstandingEvents();
	}

	/**
	 * @return the channel the durable is on
	 */
	public nChannel getChannel()
	{
		return myChannel;
	}

	/**
	 * Wraps the listener of a subscription to this durable; a plain durable uses it as it is.
	 */
	public nEventListener wrapEventListener(nEventListener aListener, nUnAckedEventManager anUnackedEventManager)
	{
		return aListener;
	}

	protected void registerUnackedEventManager(nUnAckedEventManager aManager)
	{
	}

	protected void unregisterUnackedEventManager(nUnAckedEventManager aManager)
	{
	}

	protected List<nUnAckedEventManager> getUnackedEventManagers()
	{
		return Collections.emptyList();
	}

	/**
	 * Removes one event; only indexed (shared or serial) durables support it.
	 */
	public void remove(long anEID) throws nBaseClientException
	{
		throw new nIllegalArgumentException("Events can only be removed from shared or serial durables");
	}

	public void remove(long aStartEID, long anEndEID) throws nBaseClientException
	{
		throw new nIllegalArgumentException("Events can only be removed from shared or serial durables");
	}

	public void remove(String aSelector) throws nBaseClientException
	{
		throw new nIllegalArgumentException("Events can only be removed from shared or serial durables");
	}

	public void removeAll() throws nBaseClientException
	{
		throw new nIllegalArgumentException("Events can only be removed from shared or serial durables");
	}

	/**
	 * Creates a viewer that browses the events of the durable; only indexed (shared or serial)
	 * durables support it.
	 */
	public nDurableViewer createViewer() throws nBaseClientException
	{
		throw new nIllegalArgumentException("Only shared or serial durables can be viewed");
	}

	void viewerAdded(nDurableViewer aViewer)
	{
		synchronized (myViewers)
		{
			myViewers.add(aViewer);
		}
	}

	void viewerDeleted(nDurableViewer aViewer)
	{
		synchronized (myViewers)
		{
			myViewers.remove(aViewer);
		}
	}

	public String toString()
	{
		return getName();
	}
}
