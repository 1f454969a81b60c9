/*
 * Receives the realm's connection open and close callbacks, keeps the realm's myConnections map in
 * step, and forwards each change to the registered connection listeners. A listener added later is
 * first given every connection already known, so it sees the same set as earlier listeners.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fSubject;

import java.util.Collection;
import java.util.Vector;

final class nPkgListenerMapper implements com.zalvavio.nirvana.nAdmin.nConnectionListener
{
	private final Vector<nConnectionListener> myListener = new Vector<nConnectionListener>();
	protected final nRealmNode myRealm;

	nPkgListenerMapper(nRealmNode realm)
	{
		myRealm = realm;
	}
	
	public void addListener(nConnectionListener c)
	{
		myListener.addElement(c);
		if (myRealm.myConnections.size() != 0)
		{
			Collection<nConnectionDetails> connections = myRealm.myConnections.values();
			for ( nConnectionDetails locDetails : connections )
			{
				c.add(locDetails);
			}
		}
	}

	public int size() {return(myListener.size());}
	
	public void delListener(nConnectionListener c)
	{
		myListener.removeElement(c);
	}

	/**
	 * Unknown ids are ignored. A known connection has its close flag set and its data closed
	 * before listeners hear of it, and it is removed from the map last.
	 */
	public void delConnection(String id, boolean closedByClient)
	{
		nConnectionDetails locDetails= (nConnectionDetails) myRealm.myConnections.get(id);
		if (locDetails!=null)
		{
			locDetails.myData.wasClosedByClient = closedByClient;
			locDetails.myData.close();
			for ( int i=0;i<myListener.size();i++)
			{
				myListener.elementAt(i).del(locDetails);
			}
		}
		if (locDetails!=null)
		{
			myRealm.myConnections.remove(id);
		}
	}

	public void newConnection(String id,
							  fSubject sub,
							  String local,
							  String remote,
							  String protocol, 
							  String clientType,
							  String clientId,
							  String clientLanguage,
							  String clientVersion,
							  boolean isSSL,
							  String clientIp)
	{
		// The principals are turned into strings, in the subject's order, before the connection
		// record is built.
		String sPrinc[] = new String[sub.getPrincipals().size()];
		for ( int i=0;i<sPrinc.length;i++)
		{
			sPrinc[i] = sub.getPrincipals().elementAt(i).toString();
		}
		nConnectionDataContainer locData = new nConnectionDataContainer(id,sPrinc, remote,myRealm, protocol,clientType,clientId,clientLanguage,clientVersion, isSSL,clientIp);
		nConnectionDetails locDetails = new nConnectionDetails(locData);
		// The record is stored in the map before any listener is told, so listeners can already
		// look it up by id.
		myRealm.myConnections.put(id,locDetails);
		for ( int i=0;i<myListener.size();i++)
		{
			myListener.elementAt(i).add(locDetails);
		}
	}
}
