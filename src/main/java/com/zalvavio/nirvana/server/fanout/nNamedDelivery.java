package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;

/**
 * Carries a named subscriber alongside the connection delivery. Its write never sends, so it
 * counts no endpoints.
 */
public final class nNamedDelivery extends nConnectionDelivery
{
	/** Named subscriber instance we are sending to */
	private nNamedSubscriber myNamed;
	/** Durable instance we are sending to, when the request came through a durable */
	private nDurableImpl myDurable;

	/** nNamedDelivery
	* @param aChannel The channel the event was received on
	* @param aConn The client that would like the event
	* @param anEvent The event itself
	* @param named The named subscriber
	*/
	public nNamedDelivery(cChannelList aChannel, fBaseConnection aConn, nEvent anEvent, nNamedSubscriber named)
	{
		super(aChannel, aConn, anEvent);
		myNamed = named;
	}
	/** nNamedDelivery for a durable
	* @param aChannel The channel the event was received on
	* @param aConn The client that would like the event
	* @param anEvent The event itself
	* @param durable The durable the client reads
	*/
	public nNamedDelivery(cChannelList aChannel, fBaseConnection aConn, nEvent anEvent, nDurableImpl durable)
	{
		super(aChannel, aConn, anEvent);
		myDurable = durable;
	}
	/** Does not deliver anything for named subscribers
	* @return always 0
	*/
	@Override
	public int write(nPublished anEvent, nFilterEvent aFilter, int aProxy)
	{
		return 0;
	}
	/** Get the Named subscriber
	* @return Named Subscriber instance
	*/
	public nNamedSubscriber getNamedObject()
	{
		return myNamed;
	}
	/** Get the durable
	* @return the durable, or null when the request came through a named subscriber
	*/
	public nDurableImpl getDurable()
	{
		return myDurable;
	}
}
