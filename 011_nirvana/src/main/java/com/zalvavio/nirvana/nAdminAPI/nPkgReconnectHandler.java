/*
 * Keeps a realm node in step with its session's connection state. The handler starts closed, so
 * callbacks do nothing until start is called. Disconnected clears the realm's connection records
 * and tells their listeners; reconnected reloads realm state and starts background cluster and
 * namespace refreshes. When the realm closes, closed detaches the handler and clears myRealm, and
 * later callbacks check closed first.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.Enumeration;
import java.util.Hashtable;

final class nPkgReconnectHandler implements nReconnectHandler, nPkgCloseListener
{
	private boolean closed = true;
	private nRealmNode myRealm;
	
	/**
	 * Constructor for nPkgReconnectHandler
	 *
	 */
	public nPkgReconnectHandler(nRealmNode realm) 
	{
		myRealm=realm;
		myRealm.addCloseListener(this);
	}
	
	/**
	 * Method to set closed to false
	 *
	 */
	public synchronized void start()
	{
		closed=false;
	}
	
	/**
	 * Method to set closed to true
	 *
	 */
	public synchronized void closed(nRealmNode realm)
	{
		if (realm.equals(myRealm))
		{
			closed=true;
			myRealm.delCloseListener(this);
			myRealm=null;
		}
	}
	
	/**
	 * Method to return true
	 * {@inheritDoc}
	 * @return true
	 *
	 */
	public boolean tryAgain(nSession session)
	{
		// Always asks the client to keep trying to reconnect.
		return(true);
	}
	
	/**
	 * Method to cycle through the list of connections for a realm and delete them
	 * {@inheritDoc}
	 * 
	 *
	 */
	public synchronized void disconnected(nSession session)
	{
		if (closed) return;
		if ( myRealm.isClosed) return;
		myRealm.triggerUpdates("update", false);
		if (myRealm.isConnected())
		{
			myRealm.triggerUpdates(null, false);
			myRealm.myNoOfRealms = 0;
		}
		// For each connection, tells the connection listeners and each leaf node that used it,
		// then resets its user table; a failure on one connection is traced and the loop goes on.
		Enumeration e = myRealm.myConnections.elements();
		while(e.hasMoreElements())
		{
			nConnectionDetails locDetails = (nConnectionDetails) e.nextElement();
			try{
				myRealm.myListener.delConnection(locDetails.getId(), locDetails.myData.wasClosedByClient);
				Enumeration e2 = locDetails.myData.myUsers.keys();
				while(e2.hasMoreElements())
				{
					Object ol = e2.nextElement();
					if (ol instanceof nLeafNode)
					{
						nLeafNode leaf = (nLeafNode) ol;
						try
						{
							leaf.myListener.delConnection(locDetails.getId());
						}
						catch (Throwable t2) {nConstants.logger.trace(t2);}
					}
				}
				locDetails.myData.myUsers= new Hashtable<>();
			}
			catch(Throwable t)
			{
				nConstants.logger.trace(t);
			}
		}
		// A fresh table leaves the realm with no connection records before handleDisconnect runs.
		myRealm.myConnections= new Hashtable<>();
		myRealm.handleDisconnect();
	}
	/**
	 * Method to refresh the realm after the session has reconnected.
	 * {@inheritDoc}
	 * 
	 *
	 */
	public synchronized void reconnected(nSession session)
	{
		if ( closed ) return;
		// A realm closed while offline has no use for the restored session, so the session is
		// closed here.
		if ( myRealm.isClosed) {
			try
			{
				nSessionFactory.close(session);
			}
			catch (nIllegalArgumentException e)
			{				
				;
			}
			return;
		}
		if (myRealm.isConnected())	myRealm.triggerUpdates("update", false);
		myRealm.handleReconnect();
		try
		{
			myRealm.getInterfaceManager().reloadInterfaces();
			myRealm.getZoneManager().reconnected();
		} catch (Exception e) {nConstants.logger.error(e);}
		// The constructor starts this daemon thread itself, so no reference to it is kept.
		new nClusterRefresh();
		VMHelper.allocateThread(new nPkgValidateNamespace(myRealm)).start();
	}
	private class nClusterRefresh extends Thread
	{
		/**
		 * Constructor for nClusterRefresh
		 *
		 */
		public nClusterRefresh()
		{
			this.setDaemon(true);
			this.start();
		}
		
		/**
		 * Method to refresh the cluster with the realm
		 *
		 */
		public void run()
		{
			nRealmNode realm;
			// myRealm is read under the handler's lock because closed may set it to null from
			// another thread; a null means the realm has closed, and nothing is refreshed.
			synchronized (nPkgReconnectHandler.this)
			{
				realm = myRealm;
			}
			if (realm == null) return;
			try
			{
				realm.processCluster();
			}
			catch (Exception e) {nConstants.logger.error(e);}
		}
	}
}
