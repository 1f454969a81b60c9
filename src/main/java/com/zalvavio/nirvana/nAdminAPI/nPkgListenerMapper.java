/*
 * Keeps the realm's table of client connections and passes connection events on to the registered
 * nConnectionListeners. newConnection builds a details record from the subject's principals and
 * the connection's attributes and stores it under the connection id. It then tells each listener
 * and has every service node of the realm look it up. delConnection records whether the client
 * closed it, closes its data, tells each listener and removes it from the map. A listener added
 * later is first given every connection already stored.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fSubject;

import java.util.Enumeration;
import java.util.Vector;

final class nPkgListenerMapper implements com.zalvavio.nirvana.nAdmin.nConnectionListener
{

	public nPkgListenerMapper(nRealmNode realm)
	{
		this.myListener = new Vector<nConnectionListener>();
		this.myRealm = realm;
	}

	/**
	 * Each new listener gets one add call per stored connection, so it starts with the full set.
	 */
	public void addListener(nConnectionListener l)
	{
		this.myListener.addElement(l);
		
		if (this.myRealm.myConnections.size() != 0)
			for(nConnectionDetails dets: myRealm.myConnections.values())
				l.add(dets);
	}

	public int size()
	{
		return this.myListener.size();
	}

	public void delListener(nConnectionListener l)
	{
		this.myListener.removeElement(l);
	}

	/**
	 * An unknown cid changes nothing. A listener that throws is skipped, so the others are still
	 * told.
	 */
	public void delConnection(String cid, boolean closed)
	{
		nConnectionDetails cd = myRealm.myConnections.get(cid);
		if (this.myListener != null && cd != null)
		{
			cd.myData.wasClosedByClient = closed;
			cd.myData.close();
			for (int i = 0; i < this.myListener.size(); i++)
			{
				nConnectionListener base = this.myListener.elementAt(i);
				try
				{
					base.del(cd);
				} catch (Throwable e)
				{
				}
			}
		}

		if (cd != null)
		{
			myRealm.myConnections.remove(cid);
		}
	}

	public void newConnection(String cid, fSubject connectionActions, String userName, String userHost, String userProtocol, String sdkId, String version, String userAgent, String color, boolean useLocking, boolean sdkConn)
	{
   	// Each principal of the subject becomes one string, in the subject's order.
   	String[] templsPrinciples = new String[connectionActions.getPrincipals().size()];
   	for(int i=0;i<templsPrinciples.length;i++)
   		templsPrinciples[i] = connectionActions.getPrincipals().elementAt(i).toString();
   		
   	nConnectionDataContainer data = new nConnectionDataContainer(cid, templsPrinciples, userHost, myRealm, userProtocol, sdkId, version, userAgent, color, useLocking, sdkConn);
      // The session name is the name the client gave its session.
      data.mySessionName = userName;
      nConnectionDetails details = new nConnectionDetails(data);
      myRealm.myConnections.put(cid, details);
      if (this.myListener != null)
      {
        	for (int i = 0; i < this.myListener.size(); i++)
        	{
        		nConnectionListener base = this.myListener.elementAt(i);
        		try
        		{
        			base.add(details);
        		} catch (Throwable e)
        		{
        		}
        	}
      }
		Enumeration nodes = this.myRealm.getNodes();
		while (nodes.hasMoreElements())
		{
			nNode n2 = (nNode)nodes.nextElement();
			if ((n2 instanceof nServiceNode))
			{
				((nServiceNode)n2).lookupConnection(details);
			}
		}
	}

	protected final nRealmNode myRealm;
	private final Vector<nConnectionListener> myListener;
}
