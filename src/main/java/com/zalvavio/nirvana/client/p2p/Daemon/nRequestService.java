/*
 * Serves one accepted naming connection on its own daemon thread and publishes local service
 * details to the peer. At start the thread sends every local service of every daemon in the shared
 * static table. It then blocks on reads and sends that full list again whenever an event tagged
 * "get", in any case, arrives. As an observer of its daemon, it also forwards each local service
 * it is notified about. Each message is an "update" property set with realm name, realm names,
 * service name, description, type and subject. A failed read or write detaches the observer, sets
 * the closed flag and closes the connection.
 */
package com.zalvavio.nirvana.client.p2p.Daemon;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.p2p.nEventService;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

public class nRequestService extends Thread
	implements Observer
{
	private nEventService myService;
	private boolean isClosed = false;
	private nServiceDaemon myDaemon;
	public nRequestService( nServiceDaemon myDaemon, nEventService aService)
	{
		this.myDaemon = myDaemon;
		setDaemon(true);
		myService = aService;
		start();
		this.myDaemon.addObserver(this);
	}
	/**
	 * Runs on the notifying thread, not on this one. Remote services are skipped, so only locally
	 * hosted ones are advertised.
	 */
	public void update( Observable o, Object arg)
	{
		if( !isClosed )
		{
			nServiceInfo info = (nServiceInfo)arg;
			if( !info.isRemote())
			{
				nEventProperties pp = new nEventProperties();
				nServiceDaemon d = (nServiceDaemon)o;
				pp.put("Event","update");
				convert(d,pp);
				convert(info,pp);
				send(pp);
			}
		}
	}
	private void send(nEventProperties pp)
	{
		nConsumeEvent E = new nConsumeEvent(pp, (byte[])null);
		try
		{
			myService.write(E);
		}
		catch( Exception E1)
		{
			// Write errors are not rethrown. Once isClosed is set, update sends nothing and the
			// read loop ends.
			try
			{
				myDaemon.deleteObserver(this);
				isClosed = true;
				myService.close();
			}
			catch( Exception E2)
			{
				
			}
		}
	}
	private void convert( nServiceDaemon aDaemon , nEventProperties pp)
	{
		pp.put("RealmName",aDaemon.getName());
		pp.put("Rname",aDaemon.getRnames());
	}
	private void convert( nServiceInfo aInfo, nEventProperties pp)
	{
		pp.put("Name", aInfo.getName());
		pp.put("Desc",aInfo.getDescription());
		pp.put("Type", aInfo.getType());
		pp.put("Subject", aInfo.getSubject());
	}
	private void handleGet() 
	{
		Hashtable daemons = nServiceDaemon.myServices;
		Enumeration e = daemons.keys();
		while( e.hasMoreElements() )
		{
			nServiceDaemon d = (nServiceDaemon)daemons.get((String)e.nextElement());
			Enumeration services = d.getAllServices();
			while( services.hasMoreElements() )
			{
				nServiceInfo info = (nServiceInfo)services.nextElement();
				if( !info.isRemote() )
				{
					nEventProperties pp = new nEventProperties();
					pp.put("Event","update");
					convert(d,pp);
					convert(info,pp);
					send(pp);
				}
			}
		}
	}
	public void run()
	{
		handleGet();
		while( !isClosed )
		{
			try
			{
				nConsumeEvent E = myService.read();
				if( E.getEventTag().equalsIgnoreCase("get"))
				{
					handleGet();
				}
			}
			catch( Throwable T)
			{
				myDaemon.deleteObserver(this);
				isClosed = true;
				try
				{
					myService.close();
				}
				catch( Exception E)
				{
					
				}
			}
		}
	}
}
