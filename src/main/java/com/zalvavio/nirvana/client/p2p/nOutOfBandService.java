package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nQueue;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Out of band events of a service. They travel on the queue of the service they belong to, but
 * outside its sequence and window: each is pushed at once, is never stored for a resend, and may
 * overtake data written to the service before it. The first event written tells the other end to
 * set up its own out of band service, so both ends can then write and read.
 *
 * @deprecated This class has been deprecated and may be removed in a future release.
 */
@Deprecated
public final class nOutOfBandService extends nService
{
	/**
	 * The service these events belong to.
	 */
	private final nService myParent;

	/**
	 * Events received and not yet read, guarded by itself.
	 */
	private final LinkedList<nConsumeEvent> myEvents = new LinkedList<nConsumeEvent>();

	/**
	 * The queue of the parent service, found on the first write.
	 */
	private nQueue myQueue = null;

	/**
	 * Set once the other end has been told to start its out of band service.
	 */
	private boolean isAnnounced = false;

	/**
	 * Constructs the out of band service of aParent.
	 */
	nOutOfBandService(nService aParent)
	{
		myParent = aParent;
	}

	/**
	 * Sends an event out of band to the other end of the service.
	 *
	 * @param aEvent the event to send; its tag, properties and data are sent
	 * @exception IOException if this or its service has been closed, or the event cannot be pushed
	 */
	public void write(nConsumeEvent aEvent) throws IOException
	{
		if (isClosed() || myParent.isClosed())
		{
			throw new IOException("Service has been closed");
		}
		try
		{
			synchronized (this)
			{
				if (myQueue == null)
				{
					myQueue = myParent.mySession.findQueue(new nChannelAttributes("/-p2p/services/" + myParent.getServiceInfo().getName(), 0, 0L, nChannelAttributes.SIMPLE_TYPE));
				}
				if (!isAnnounced)
				{
					// out of band service start
					nEventProperties p = myParent.createProperties();
					p.put("nrvP2P.cmd", 300);
					nConsumeEvent start = new nConsumeEvent(p, new byte[0]);
					start.setAttributes(myParent.createHeader());
					myQueue.push(start);
					isAnnounced = true;
				}
			}
			// out of band data
			myQueue.push(nEventService.wrap(aEvent, myParent.createProperties(), 299, myParent.createHeader()));
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Waits for the next out of band event from the other end of the service.
	 *
	 * @return the next event received
	 * @exception IOException if this service is closed and no event is left to read
	 */
	public nConsumeEvent read() throws IOException
	{
		return nEventService.take(this, myEvents);
	}

	/**
	 * Closes only the out of band events; the service they belong to stays open.
	 */
	public void close() throws IOException
	{
		isOpen = false;
		synchronized (myEvents)
		{
			myEvents.notifyAll();
		}
	}

	protected void handleEvent(nConsumeEvent aEvent)
	{
		synchronized (myEvents)
		{
			myEvents.addLast(aEvent);
			myEvents.notifyAll();
		}
	}
}
