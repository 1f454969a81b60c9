package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nServerEventFactory;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton that keeps one nConnectionMultiplexor per remote realm, groups them by remote cluster
 * name, and hands inbound drivers to them one at a time on the common thread pool.
 */
public final class nConnectionManager implements fTask {

	/**
	 * Created when the class loads. The constructor builds links for the configured realms but
	 * connects none until startCommunications.
	 */
	private static final nConnectionManager myInstance = new nConnectionManager();
	
	private final Queue<fDriver> myAcceptQueue;
	private final String2ObjectOpenAddressingHashMap<nAcceptHandler> myAcceptHandlers;
	private final String2ObjectOpenAddressingHashMap<nConnectionMultiplexor> myLinks;
	private final String2ObjectOpenAddressingHashMap<nRemoteClusterConnection> myRemoteClusters;
	private final Vector<nConnectionCallback> myGlobalCallbacks;
	
	/**
	 * Read and written only while holding myAcceptQueue, so this manager has at most one pending
	 * task in the pool.
	 */
	private boolean isQueued = false;
	/**
	 * Gates accept(). Drivers that arrive before startCommunications or after shutdown are closed
	 * rather than queued.
	 */
	private boolean isStarted = false;
	
	/**
	 * Get the singleton instance of the nConnectionManaer.
	 * 
	 * @return the singleton instance
	 */
	public static nConnectionManager getInstance()
	{
		return myInstance;
	}
	
	/**
	 * Adds a handler for accepting connections for a particular destination.
	 * 
	 * @param anHandler the destination to accept connections for
	 */
	public void addAcceptHandler(nAcceptHandler anHandler)
	{
		// Keyed by the string form of the name, so a second handler with the same name replaces
		// the first.
		myAcceptHandlers.put(anHandler.getName().toString(),anHandler);
	}
	
	/**
	 * Deletes a handler from accepting connections for a particular destination.
	 * 
	 * @param anHandler the destination to delete
	 */
	public void delAcceptHandler(nAcceptHandler anHandler)
	{
		myAcceptHandlers.remove(anHandler.getName().toString());
	}
	
	/**
	 * Adds a connection call back for a particular realm.
	 * 
	 * @param aRealmName the name of the realm to add the callback for
	 * @param aCallback the called back to add
	 */
	public void addConnectionCallback(String aRealmName, nConnectionCallback aCallback)
	{
		// A callback for a realm with no link is dropped. It is not kept for a realm added later.
		nConnectionMultiplexor link = myLinks.get(aRealmName);
		if (link != null)
		{
			link.addConnectionCallback(aCallback);
		}
	}
	
	/**
	 * Adds a global connection call back for all realms.
	 * 
	 * @param aCallback the callback to add
	 */
	public void addConnectionCallback(nConnectionCallback aCallback)
	{
		// Recorded first so add() can attach it to realms added later. A link that is already
		// online calls connected on it at once.
		myGlobalCallbacks.add(aCallback);
		synchronized (myLinks) 
		{
			Iterator<nConnectionMultiplexor> itr = myLinks.values().iterator();
			while(itr.hasNext())
			{
				itr.next().addConnectionCallback(aCallback);
			}
		}
	}
	
	/**
	 * Removes a connection call back for a particular realm.
	 * 
	 * @param aRealmName the name of the realm to add the callback for
	 * @param aCallback the called back to remove
	 */
	public void delConnectionCallback(String aRealmName, nConnectionCallback aCallback)
	{
		nConnectionMultiplexor link = myLinks.get(aRealmName);
		if (link != null)
		{
			link.delConnectionCallback(aCallback);
		}
	}
	
	/**
	 * Removes a global connection call back for all realms.
	 * 
	 * @param aCallback the callback to remove
	 */
	public void delConnectionCallback(nConnectionCallback aCallback)
	{
		myGlobalCallbacks.remove(aCallback);
		synchronized (myLinks) 
		{
			Iterator<nConnectionMultiplexor> itr = myLinks.values().iterator();
			while(itr.hasNext())
			{
				itr.next().delConnectionCallback(aCallback);
			}
		}
	}
	
	/**
	 * Returns whether or not this connection manager is currently connected to a realm.
	 * 
	 * @param aRealmName the name of the realm to test
	 * @return true if connected
	 */
	public boolean isOnline(String aRealmName)
	{
		nConnectionMultiplexor link = myLinks.get(aRealmName);
		return (link != null ? link.isOnline() : false);
	}
	
	/**
	 * Connects to to other realm using a particular identifier for the data this connection is registered with.
	 * 
	 * @param aName the name of the realm to connect to
	 * @param theHandlers the list of client channels that this a connection is allowed access to (aka list of channels this client is registered for)
	 * @return the connection to the realm
	 * @throws IOException if any error occurs or if the other end closes the IP connection during connect
	 */
	public nConnection connect(String aName, nRegisteredChannels theHandlers) throws IOException
	{
		nConnection cn = null;
		// A realm link takes precedence. The name is tried as a remote cluster name only when no
		// such link exists. The result is null if neither matches or the link is offline.
		nConnectionMultiplexor link = get(aName);
		
		if (link == null){
			nRemoteClusterConnection remoteCluster = myRemoteClusters.get(aName);
			if (remoteCluster != null){
				link = remoteCluster.getConnection();
			}
		}
		
		if (link != null)
		{
			// The string form of theHandlers travels as the destination name. The far end looks it
			// up among its accept handlers.
			cn = link.connect(theHandlers.toString());
		}		
		return cn;
	}	
	
	private nConnectionMultiplexor get(String aName)
	{
		return myLinks.get(aName);
	}
	
	/**
	 * Adds a new realm to the connection manager. If started the realm will automatically start.
	 * 
	 * @param aName the name of the realm to add
	 */
	public void add(String aName)
	{
		// Unknown realm names are ignored, and failures while building the link are logged, not
		// thrown.
		tlr realms = tlr.getInstance();
		
		nSecureRealm anRealm = realms.get_nRealm(aName);		
		
		if (anRealm != null)
		{
			try
			{
				nConnectionMultiplexor link = new nConnectionMultiplexor(anRealm);
				
				// Realms with the same remote cluster name share one group. The group is created
				// on first use, and del() removes it once it is empty.
				if (anRealm.getRemoteClusterName() != null) {
				
					nRemoteClusterConnection remoteCluster = myRemoteClusters.get(anRealm.getRemoteClusterName());
					
					if (remoteCluster == null){
						remoteCluster = new nRemoteClusterConnection(anRealm.getRemoteClusterName());
						myRemoteClusters.put(remoteCluster.getClusterName(), remoteCluster);
					}
					
					remoteCluster.addConnection(link);	
					
				}
				
				myLinks.put(aName,link);
				
				
				// Gives the new link every global callback registered before it existed.
				for (int t=0;t<myGlobalCallbacks.size();t++)
				{
					link.addConnectionCallback(myGlobalCallbacks.elementAt(t));
				}
				// A realm added after startCommunications starts connecting at once. Otherwise it
				// waits for startCommunications.
				if (isStarted)
				{
					link.startConnections();
				}
			} catch (Exception e)
			{
				fLogger.log.report(fLogger.sFatal, e);
			}
		}
	}
	
	/**
	 * This method causes all connections to start the realm reconnection process.
	 *
	 */
	public synchronized void startCommunications()
	{	
		// startConnections acts only once per link, so calling this again restarts nothing.
		synchronized (myLinks) 
		{
			Iterator<nConnectionMultiplexor> itr = myLinks.values().iterator();
			while(itr.hasNext())
			{
				itr.next().startConnections();
			}
		}
		// Set only after every link has begun connecting. Until then accept() keeps closing
		// drivers.
		isStarted = true;
	}
	
	/**
	 * This causes all connection managers to drop their connections and initiate a new one.
	 *
	 */
	public synchronized void reset()
	{
		synchronized (myLinks) 
		{
			Iterator<nConnectionMultiplexor> itr = myLinks.values().iterator();
			while(itr.hasNext())
			{
				itr.next().reset();
			}
		}
	}
	
	/**
	 * Removes a realm from the connection manager and closes any exiting connections.
	 * 
	 * @param aName the name of the realm to remove
	 */	
	public synchronized void del(String aName)
	{
		nConnectionMultiplexor link = myLinks.get(aName);
		if (link != null)
		{
			// Each global callback hears of the disconnect before it is detached, even if the link
			// was never online.
			for (int t=0;t<myGlobalCallbacks.size();t++)
			{
				myGlobalCallbacks.elementAt(t).disconnected(link.getRealm());
				link.delConnectionCallback(myGlobalCallbacks.elementAt(t));
			}
			nConnectionMultiplexor removed = myLinks.remove(aName);
			
			// An emptied group is removed so isRemoteCluster stops reporting that cluster.
			if (removed != null && removed.getRemoteRealm().getRemoteClusterName() != null){
				nRemoteClusterConnection remoteCluster = myRemoteClusters.get(removed.getRemoteRealm().getRemoteClusterName());
				remoteCluster.delConnection(removed);
				if (remoteCluster.size() == 0){
					myRemoteClusters.remove(removed.getRemoteRealm().getRemoteClusterName());
				}
			}
			
			link.close();
		}
		// Runs even when no link of that name existed.
		nRemoteInterestManager.getInstance().realmRemoved(aName);
	}
	
	/**
	 * Called when the far end opens a logical connection. With no handler for the destination, the
	 * connection is closed.
	 */
	void handleNewAccept(String aDestName, nConnectionMultiplexor aMultiplexor, nConnection aConnection)
	{
		nAcceptHandler handler = myAcceptHandlers.get(aDestName);
		if (handler != null)
		{
			handler.accept(aMultiplexor.getRealm().getName(), aDestName, aConnection);
		} else
		{
			aConnection.close();
		}
	}
	
	public void handleClose(String aDestName, nConnectionMultiplexor aMultiplexor, nConnection aConnection)
	{
		nAcceptHandler handler = myAcceptHandlers.get(aDestName);
		if (handler != null)
		{
			handler.closed(aMultiplexor.getRealm().getName(), aDestName, aConnection);
		}
	}
	
	private nConnectionManager()
	{
		myLinks = new String2ObjectOpenAddressingHashMap<nConnectionMultiplexor>();
		myRemoteClusters = new String2ObjectOpenAddressingHashMap<nRemoteClusterConnection>();
		myAcceptHandlers = new String2ObjectOpenAddressingHashMap<nAcceptHandler>();
		myAcceptQueue = new Queue<fDriver>();
		myGlobalCallbacks = new Vector<nConnectionCallback>();
	
		// Phase 1, initialize all connections but don't connect to anyone.
		tlr realms = tlr.getInstance();
		Iterator list = realms.get_nRealms();
		
		while (list.hasNext())
		{	
			nSecureRealm anRealm = (nSecureRealm) list.next();
			// The local realm is skipped by a case-insensitive name match, so no link to itself is
			// built.
			if (!anRealm.getName().equalsIgnoreCase(realms.getLocalRealm()))
			{
				nConnectionMultiplexor link = new nConnectionMultiplexor(anRealm);
			
				if (anRealm.getRemoteClusterName() != null) {
					
					nRemoteClusterConnection remoteCluster = myRemoteClusters.get(anRealm.getRemoteClusterName());
					
					if (remoteCluster == null){
						remoteCluster = new nRemoteClusterConnection(anRealm.getRemoteClusterName());
						myRemoteClusters.put(remoteCluster.getClusterName(), remoteCluster);
					}
					
					remoteCluster.addConnection(link);	
					
				}
				
				try
				{
					// Should essentially never catch
					myLinks.put(anRealm.getName(),link);
				} catch (Exception e)
				{
					fLogger.log.report(fLogger.sFatal, e);
				}
			}
		}
	}
	
	/**
	 * Shutdown and close all connections to all realms.
	 *
	 */
	public synchronized void shutdown()
	{
		// Cleared first so accept() rejects new drivers while links are being closed.
		isStarted = false;
		
		synchronized (myLinks) 
		{
			// Keys are copied first because del() removes entries from myLinks during the loop.
			Set<String> keys = myLinks.keySet();
			String[] str = keys.toArray(new String[keys.size()]);
			
			for (int i=0;i<str.length;i++)
			{
				fLogger.println(fLogger.sLog,"Shutdown: Closing Link to "+str[i]);
				del(str[i]);
			}
		}
	}
	
	/**
	 * Accepts a connection to one of the destinations and queues it for processing.
	 * 
	 * @param aDriver the driver that accessed one of the destinations
	 */
	public void accept(fDriver aDriver)
	{
		if (!isStarted)
		{
			fLogger.println(fLogger.sFailure,"Connection Manager not ready to accept remote connections");
			try
			{
				aDriver.close();
			} catch (Exception e)
			{
				fLogger.println(e);
			}
			return;
		}
		
		synchronized (myAcceptQueue) 
		{
			// Only the driver that finds no task pending schedules one. reQueue keeps that task
			// running while drivers remain.
			myAcceptQueue.put(aDriver);
			if (!isQueued)
			{
				isQueued = true;
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}
	}
	
	private void processAccept(fDriver aDriver) throws Exception
	{
		// The buffered stream is handed on with the driver, so bytes read ahead of the destination
		// name are not lost.
		fEventInputStream txeis = new fEventInputStream(new BufferedInputStream(aDriver.getInputStream()), new nServerEventFactory(),
				cConstants.getMaxBufferSize());
		
		// Read the name of the connection they want
		String dest;
		try
		{
			dest = txeis.readString();
		} catch (Exception e)
		{
			try
			{
				aDriver.close();
			} catch (Exception ce)
			{
				fLogger.println(ce);
			}
			throw e;
		}
		// Need to handle this through the interRealm connection specified
		fLogger.println(fLogger.sSecurity,"Connection requested for realm "+ dest);
		tlr realms = tlr.getInstance();
		// A configured realm with no link is logged and closed. An unconfigured one is closed
		// without logging.
		if (realms.get_nRealm(dest) != null)
		{
			nConnectionMultiplexor c = myLinks.get(dest);
			
			if (c != null)
			{
				c.accept(aDriver,txeis);
			} else
			{
				fLogger.println(fLogger.sSecurity,"Realm "+dest +" can not be located within the configuration");
				try
				{
					aDriver.close();
				} catch (IOException e)
				{
					fLogger.println(fLogger.sFatal,e);
				} catch (fException e)
				{
					fLogger.println(fLogger.sFatal,e);
				}
			}					
		} else
		{
			aDriver.close();
		}
	}

	
	/**
	 * Handles one driver per run. reQueue decides whether the pool runs this again.
	 */
	public void execute() {
		fDriver aDriver;
		synchronized (myAcceptQueue) 
		{
			if (myAcceptQueue.size()==0) return;
			aDriver = myAcceptQueue.pop();
		}	
		if (aDriver != null)
		{
			try
			{
				processAccept(aDriver);
			}
			catch (Exception e)
			{
				// An EOF means the peer closed before sending a full request, so it is not logged.
				if (!(e instanceof EOFException))
				{
					fLogger.log.report(fLogger.sFatal, e);
				}
			}
		}
	}
	
	@Override
	public boolean reQueue() {
		synchronized (myAcceptQueue) 
		{
			// Cleared under the same lock accept() uses, so a driver queued after this check
			// schedules a fresh task instead of being stranded.
			isQueued = myAcceptQueue.size() != 0 ? true : false;
			return isQueued;
		}
	}

	public boolean canHandleAccept( String dest ) {
		return myAcceptHandlers.get( dest ) != null;
	}
	
	public boolean isRemoteCluster(String dest){
		return myRemoteClusters.containsKey(dest);
	}
	
	public boolean isStarted(){
		return isStarted;
	}
}
