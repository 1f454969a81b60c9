/*
 * Starts a naming daemon for a realm and, through it, for every realm the session can reach. The
 * constructor records itself in a static table keyed by realm name, opens a naming event service,
 * and starts a thread that passes each accepted connection to a new request handler. It then
 * builds another daemon for each reachable realm not yet in the table. Construction therefore
 * recurses across linked realms until all are registered.
 */
package com.zalvavio.nirvana.client.p2p.Daemon;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.p2p.nEventService;
import com.zalvavio.nirvana.client.p2p.nServerService;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;

public class nServiceDaemon extends nServiceFactory
{
	private nAcceptThread myAcceptThread;
	protected static Hashtable myServices = new Hashtable();
	private nServerService myServer;
	private String[] myRnames;
	private String myName;
	
	public nServiceDaemon(String[] aRnames, String aUname) throws Exception
	{
		super(new nSessionAttributes(aRnames),aUname);
		
		myRnames = aRnames;
		synchronized(myServices)
		{
			myName = mySession.getServerRealmName();
			// Only the first daemon with a given name is kept in the table. A later one with the
			// same name still runs but is not listed.
			if( myServices.get(myName) == null )
			{
				myServices.put(myName,this);
				System.out.println("Added " + myName);			
			}
		}
		myServer = createEventService("NirvanaP2PNameService","Nirvana P2P Naming Service");
		myAcceptThread = new nAcceptThread();
		
		nRealm[] realms = mySession.getRealms();
		for( int i=0;i<realms.length;i++)
		{
			synchronized(myServices)
			{
				if( !myServices.containsKey(realms[i].getName()) )
				{
					String[] rnames = new String[realms[i].getConnections().size()];
					for( int j=0;j<rnames.length;j++)
						rnames[j] = realms[i].getConnections().elementAt(j).toString();
					myServices.put(realms[i].getName(),new nServiceDaemon(rnames,aUname));
				}
			}
		}
	}
	public class nAcceptThread extends Thread
	{
		public nAcceptThread()
		{
			setDaemon(true);
			start();
		}
		public void run()
		{
			try
			{
				while(true)
				{
					// Loops until accept throws, and the exception then ends accepting without any
					// report.
					nRequestService request = new nRequestService(nServiceDaemon.this,(nEventService)myServer.accept());
				}
			}
			catch( Exception E)
			{
			}
		}
	}
	public String getName()
	{
		return myName;
	}
	public String[] getRnames()
	{
		return myRnames;
	}
	public static void main( String[] args )
	{
		try
		{
			nServiceDaemon daemon = new nServiceDaemon(args,null);
		}
		catch( Exception E)
		{
			E.printStackTrace();
		}
	}
	
}
