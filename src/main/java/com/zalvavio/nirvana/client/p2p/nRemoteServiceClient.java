package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nEventProperties;

import java.util.HashSet;

/**
 * Client of a naming service (the "NirvanaP2PNameService" that a service daemon publishes). The
 * constructor connects to that service (and throws if it cannot); its own thread then asks for the
 * list once ("get") and hands every "update" event, which describes a service of some realm, to its
 * factory as a remote service. The service sends its list when it accepts the connection and again
 * for the "get", with no end mark, so the constructor returns once an update repeats one already
 * read (or the connection ends, or the client's event wait has passed): the services of the other
 * realms are then in the factory when the factory's connection callback that made this client
 * returns. A service already known under the same realm and name is not added twice.
 *
 * @deprecated This class has been deprecated and may be removed in a future release.
 */
@Deprecated
final class nRemoteServiceClient extends Thread
{
	private final nServiceInfo myInfo;
	private final nServiceFactory myFactory;
	private nEventService myService = null;
	private final HashSet<String> myRead = new HashSet<String>();
	private boolean isListed = false;
	private boolean isClosed = false;

	/**
	 * Connects to the naming service described by aInfo for aFactory and waits, for at most the
	 * client's event wait, until the list it sends on connecting has been read.
	 */
	nRemoteServiceClient(nServiceInfo aInfo, nServiceFactory aFactory) throws Exception
	{
		myInfo = aInfo;
		myFactory = aFactory;
		myService = (nEventService)aFactory.connectToService(aInfo);
		setDaemon(true);
		setName("P2P Naming Service Client " + aInfo.getName());
		start();
		long end = System.currentTimeMillis() + nConstants.getEVENTWAIT();
		synchronized (this)
		{
			while (!isListed && System.currentTimeMillis() < end)
			{
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
		}
	}

	/**
	 * Stops reading and closes the connection to the naming service.
	 */
	void close()
	{
		nEventService service;
		synchronized (this)
		{
			isClosed = true;
			service = myService;
		}
		if (service != null)
		{
			try
			{
				service.close();
			}
			catch (Exception e)
			{
				fLogger.println(fLogger.sFailure, e);
			}
		}
	}

	public void run()
	{
		try
		{
			myService.write(new nConsumeEvent("get", new byte[0]));
			while (!isClosed)
			{
				handle(myService.read());
			}
		}
		catch (Exception e)
		{
			if (!isClosed)
			{
				fLogger.println(fLogger.sFailure, "nRemoteServiceClient : Naming service " + myInfo.getName() + " lost : " + e.getMessage());
				synchronized (myFactory)
				{
					// Lets the next connection of a naming service start a new client.
					if (myFactory.myRemoteNamingServer == this)
					{
						myFactory.myRemoteNamingServer = null;
					}
				}
			}
		}
		listed();
	}

	private synchronized void listed()
	{
		isListed = true;
		notifyAll();
	}

	private void handle(nConsumeEvent aEvent)
	{
		nEventProperties props = aEvent.getProperties();
		if (props == null || !"update".equalsIgnoreCase(props.getString("Event")))
		{
			return;
		}
		String id = props.getString("RealmName") + "/" + props.getString("Name");
		try
		{
			if (myFactory.myCurrentServices.findId(id).length == 0)
			{
				myFactory.handleRemoteService(props);
			}
		}
		catch (Exception e)
		{
			fLogger.println(fLogger.sFailure, e);
		}
		if (!myRead.add(id))
		{
			listed();
		}
	}
}
