package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/**
 * Event view of a service. Each event written is delivered whole, with its tag, properties and
 * data, to the other end, where read() hands the events back in the order they were written.
 *
 * @deprecated This class has been deprecated and may be removed in a future release.
 */
@Deprecated
public final class nEventService extends nService
{
	/**
	 * Events received and not yet read, guarded by itself.
	 */
	private final LinkedList<nConsumeEvent> myEvents = new LinkedList<nConsumeEvent>();

	/**
	 * Constructs a new nEventService on its own session, made from the service information.
	 */
	nEventService(nServiceInfo aInfo, boolean isClient, String aSessionName, boolean isTransacted) throws IOException, nBaseClientException
	{
		init(aInfo, isClient, aSessionName, isTransacted);
	}

	/**
	 * Constructs a new nEventService on the given session.
	 */
	nEventService(nServiceInfo aInfo, boolean isClient, String aSessionName, nSession aSession, boolean isTransacted) throws IOException, nBaseClientException
	{
		super(aSession);
		init(aInfo, isClient, aSessionName, isTransacted);
	}

	/**
	 * Constructs the server side of a connection accepted by the given server service.
	 */
	nEventService(nServiceInfo aInfo, nServerService aServer, String aSessionName, boolean isTransacted) throws IOException, nBaseClientException
	{
		init(aInfo, aServer, aSessionName, isTransacted);
	}

	/**
	 * Sends an event to the other end of the service.
	 *
	 * @param aEvent the event to send; its tag, properties and data are sent
	 * @exception IOException if the service has been closed
	 */
	public void write(nConsumeEvent aEvent) throws IOException
	{
		sendEvent(wrap(aEvent, createProperties(), 199, createHeader()));
	}

	/**
	 * Waits for the next event from the other end of the service.
	 *
	 * @return the next event received
	 * @exception IOException if the service is closed and no event is left to read
	 */
	public nConsumeEvent read() throws IOException
	{
		return take(this, myEvents);
	}

	protected void handleEvent(nConsumeEvent aEvent)
	{
		synchronized (myEvents)
		{
			myEvents.addLast(aEvent);
			myEvents.notifyAll();
		}
	}

	/**
	 * Builds the event that carries aEvent: the service properties, then the user's properties
	 * (the service ones win), the command, and the user's tag and data (no data sends an empty
	 * buffer).
	 */
	static nConsumeEvent wrap(nConsumeEvent aEvent, nEventProperties aProps, int aCommand, nEventAttributes aHeader)
	{
		if (aEvent.getProperties() != null)
		{
			aProps.merge(aEvent.getProperties(), false);
		}
		aProps.put("nrvP2P.cmd", aCommand);
		byte[] data = aEvent.getEventData();
		if (data == null)
		{
			data = new byte[0];
		}
		nConsumeEvent ev = new nConsumeEvent(aEvent.getEventTag(), aProps, data);
		ev.setAttributes(aHeader);
		return ev;
	}

	/**
	 * Takes the oldest event of aEvents, waiting while there is none. Events received before a
	 * close can still be read; after that an IOException is thrown. The wait wakes every second to
	 * see whether aService has closed, since a shutdown does not notify aEvents.
	 */
	static nConsumeEvent take(nService aService, LinkedList<nConsumeEvent> aEvents) throws IOException
	{
		synchronized (aEvents)
		{
			while (aEvents.isEmpty())
			{
				if (aService.isClosed())
				{
					throw new IOException("Service has been closed");
				}
				try
				{
					aEvents.wait(1000);
				}
				catch (InterruptedException e)
				{
					throw new InterruptedIOException("Interrupted while waiting for an event");
				}
			}
			return aEvents.removeFirst();
		}
	}
}
