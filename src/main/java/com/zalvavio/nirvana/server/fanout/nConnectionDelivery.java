package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * Abstract base class for per-connection fanout engines
 * 
 */
public abstract class nConnectionDelivery extends nFanoutBase
 {
	/**
	 * Shared counter; each instance takes the next value at construction, and setId can override
	 * it.
	 */
	static long sIdGenerator = 0;
	protected long myId = sIdGenerator ++;
	protected fBaseConnection myConnection;
	protected cChannelList myChannel;
	protected nEvent myRequest;
	/**
	 *  class constructor
	 * @param channel The channel List
	 * @param conn The driver connection
	 * @param req The event request
	 */
	public nConnectionDelivery(cChannelList channel, fBaseConnection conn, nEvent req)
	{
		super();
		myConnection = conn;
		myChannel = channel;
		myRequest =req;
	}

	public long getId() 
	{
		return myId;
	}

	public void setId(long id) 
	{
		this.myId = id;
	}
	/**
	 * Write method
	 * @param event event to write
	 * @param filterEvent filter to apply to the event or null if no filter to be applied
	 */
	public abstract int write(nPublished event, nFilterEvent filterEvent,int i);
	/**
	 * Get the driver connection
	 * @return the driver connection
	 */
	public final fBaseConnection getConnection()
	{
		return myConnection;
	}

	/**
	 * @return The event request
	 */
	public final nEvent getRequest()
	{
		return myRequest;
	}
}
