package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;

/**
 * Client of a naming service (the "NirvanaP2PNameService" that a service daemon publishes). It
 * connects to that service on its own thread, asks for the list once ("get"), and hands every
 * "update" event, which describes a service of some realm, to its factory as a remote service.
 * A service already known under the same realm and name is not added twice.
 *
 * @deprecated This class has been deprecated and may be removed in a future release.
 */
@Deprecated
final class nRemoteServiceClient extends Thread
{
	private final nServiceInfo myInfo;
	private final nServiceFactory myFactory;
	private nEventService myService = null;
	private boolean isClosed = false;

	/**
	 * Starts connecting to the naming service described by aInfo for aFactory.
	 */
	nRemoteServiceClient(nServiceInfo aInfo, nServiceFactory aFactory)
	{
		myInfo = aInfo;
		myFactory = aFactory;
		setDaemon(true);
		setName("P2P Naming Service Client " + aInfo.getName());
		start();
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
				fLogger.println(3, e);
			}
		}
	}

	public void run()
	{
		try
		{
			nEventService service = (nEventService)myFactory.connectToService(myInfo);
			synchronized (this)
			{
				myService = service;
			}
			if (isClosed)
			{
				service.close();
				return;
			}
			service.write(new nConsumeEvent("get", new byte[0]));
			while (!isClosed)
			{
				handle(service.read());
			}
		}
		catch (Exception e)
		{
			if (!isClosed)
			{
				fLogger.println(3, "nRemoteServiceClient : Naming service " + myInfo.getName() + " lost : " + e.getMessage());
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
	}

	private void handle(nConsumeEvent aEvent)
	{
		nEventProperties props = aEvent.getProperties();
		if (props == null || !"update".equalsIgnoreCase(props.getString("Event")))
		{
			return;
		}
		try
		{
			if (myFactory.myCurrentServices.findId(props.getString("RealmName") + "/" + props.getString("Name")).length == 0)
			{
				myFactory.handleRemoteService(props);
			}
		}
		catch (Exception e)
		{
			fLogger.println(3, e);
		}
	}
}
