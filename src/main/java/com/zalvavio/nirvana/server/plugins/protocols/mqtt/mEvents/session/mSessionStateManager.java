/*
 * Keeps MQTT client session state in one persistent store, found or created on first use, where
 * each client id is a named subscriber and its state events carry a ClientID key. Local sessions
 * register and deregister here, and remote clients on other cluster nodes are counted through
 * listener callbacks. A closed session is handed to the close task, which later calls
 * deleteClientId, resetSession and subscription removal. Store deletion, named subscriber
 * deletion, other stores' changes and cluster changes all arrive through listener objects this
 * class creates, each holding a reference back to the single instance.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.nClientConnectionStateManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventRetainManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mServerRequestManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nIndexManagement;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.store.nNamedSubscriberMgr;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;

public class mSessionStateManager
{
	
    /**
     * Both listeners are attached to the session store only once findOrCreateStore has found it.
     */
    private final NamedObjectListener myNamedObjectListener = new NamedObjectListener(this);
    private final StoreDeleteListener myStoreListener = new StoreDeleteListener(this);
	private final mServerRequestManager mySystemRequestManager;
	/**
	 * Scheduled in the constructor; it receives closed sessions and is asked about cluster
	 * ownership.
	 */
	private final CloseSessionTimeoutTask myCloseTask;
	/*
	 * Local List of all active client sessions
	 */
	private final LinkedHashMap<String, mEventFactory> myActiveSessions = new LinkedHashMap<String, mEventFactory>();
	/*
	 * Used for tracking remote clients in a CLUSTER only.
	 */
	private final LinkedHashMap<String, MQTTSession> myRemoteActiveSessions =  new LinkedHashMap<String, MQTTSession>();
	private final ClusterStateListener myClusterListener = new ClusterStateListener(this);
	private final RemoteStateListener remoteListener;
	/**
	 * Cached store, null until found, after a rejected lookup, or after the store is deleted; each
	 * null state makes the next call look again.
	 */
	private cChannelList myStaticStore;
	private boolean isAddedToCluster;

   /**
     * Returns the singleton instance of this class.
     */
    public static mSessionStateManager getInstance()
    {
        // The holder class below is loaded on the first call, so the instance, with the task and
        // listeners its constructor registers, is created once, lazily, under the class loading
        // lock.
        return InstanceLoader.myInstance;
    }

    private static class InstanceLoader {
        private static final mSessionStateManager myInstance = new mSessionStateManager();
    }
    
    /**
     * Private constructor for singleton pattern
     */
    private mSessionStateManager()
    {
    	mySystemRequestManager = new mServerRequestManager();
    	myCloseTask = new CloseSessionTimeoutTask();
    	tlr.getInstance().addStoreDeleteListener(new ServerDeleteListener(this));
    	fThreadScheduler.getInstance().addTask(myCloseTask,10000);
    	remoteListener = new RemoteStateListener(this);
    	// Remote client connects and disconnects feed remoteConnected and remoteDisconnected; on a
    	// cluster the same listener also hears lost realm connections.
    	nClientConnectionStateManager.getsInstance().addRemoteStateListener(remoteListener);
    	if (ProtocolHelper.isClustered() == true)
    	{
    		nClusterManager.getInstance().getConnectionManager().addConnectionCallback(remoteListener);
			/*
			 *  MQTT State is only applicable to the master member of a cluster, changes in state will trigger 
			 *  either a resync or a clean of all state information.
			 */
	        nClusterManager.getInstance().getEngine().addListener(myClusterListener);
        	isAddedToCluster = true;
    	}
    	else
    	{
    		/*
    		 * Non clustered, clean all sessions on start-up.
    		 */
    		clearAllActiveSessions();
    	}
    }
    
    public boolean allocateClientId(String aClientID,long aSession, int QoS)
    {
    	mConstants.DebugLog("Allocating MQTT ClientID " + aClientID + " with QoS:" + QoS, aSession);
    	// Any named subscriber already held for this id is deleted first, before a new one is
    	// requested.
    	deleteClientId(aClientID,aSession);
    	boolean lReturns = false;
		cChannelList store = findOrCreateStore();
		// With no store, for example when its publish keys are wrong, allocation returns false.
		if (store == null)
		{
			return lReturns;
		}
		nManageNamedSub systemevent = new nManageNamedSub(store.getAttributes().getUniqueId(), (byte) 0, aClientID, aSession, true,ProtocolHelper.isClustered(), 0L, false, false);
		Object result = mySystemRequestManager.systemDispatchEvent(systemevent);
		// Only a reply of the same event type counts as success; null or any other reply gives
		// false.
		if (result instanceof nManageNamedSub)
		{
			lReturns = true;
		}
		return lReturns;
    }
    /**
     * Remove all MQTT CID's from the store so we start from a clean state.
     */
    public void clearAllActiveSessions()
    {
		// Does not create the store: with none there is nothing to clear.
		cChannelList channel = findOrCreateStore(false);
		if (channel != null)
		{
			nManageNamedSub systemevent = new nManageNamedSub(channel.getAttributes(), (byte) 4, null, 0, true);
			mySystemRequestManager.systemDispatchEvent(systemevent);
		}
    }
    
    public void releaseClientId(String aClientID,long aSession)
    {
    	deleteClientId(aClientID,aSession);
    }
    
    /*
     * Delete all state based events but DO NOT touch named subscription
     */
    public void resetSession(String aClientID)
    {
		cChannelList channel = findOrCreateStore(false);
		if (channel != null)
		{
			/*
			 * We purge ALL events in the store whose ClientID property is this one, quotes in the id are escaped
			 */
			String escapedClientID = aClientID == null ? null : aClientID.replace("'", "''");
			String filter = "ClientID = '" + escapedClientID + "'";
			nPurge systemevent = new nPurge(channel.getAttributes(),0,Long.MAX_VALUE,filter, true); 
			mySystemRequestManager.systemDispatchEvent(systemevent);
		}
    }
    
    public void register(mEventFactory aFactory)
    {
    	synchronized(myActiveSessions)
    	{
    		// A second registration for the same client id replaces the first in the map.
    		myActiveSessions.put(aFactory.getClientID(), aFactory);
    	}
    	// Taking the id off the close task stops a pending expiry from wiping state this session
    	// now uses.
    	myCloseTask.remove(aFactory.getClientID());
    	mConstants.DebugLog("MQTT Client ID registered in persistent store, MQTT session for " + aFactory.getClientID() + " Active Sessions:" + myActiveSessions.size(), aFactory.getSessionId());
    }
    
    public void deregister(mEventFactory aFactory)
    {
    	mConstants.DebugLog("MQTT Client ID deregistered in persistent store, MQTT session for " + aFactory.getClientID() + " Active Sessions:" + myActiveSessions.size(), aFactory.getSessionId());
    	synchronized(myActiveSessions)
    	{
    		myActiveSessions.remove(aFactory.getClientID());
    	}
    	// A new MQTTSession stamped with the current time is queued; it replaces any earlier entry
    	// for this id and restarts its TTL countdown.
    	myCloseTask.put(aFactory.getClientID(), new MQTTSession(aFactory.getClientID(), null));
    }
    
    /*
     * Updates the Subscriptions dictionary with the subscription for the Client ID
     */
    public void updateSubscriptions(fEventDictionary subscriptions)
    {
    	// A ttl of -1, like any value not above zero, leaves the event without a TTL.
    	updateSubscriptions(subscriptions,-1);
    }

    /*
     * Updates the Subscriptions dictionary with the subscription for the Client ID
     */
    public void updateSubscriptions(fEventDictionary subscriptions,long ttl)
    {
    	cChannelList store = findOrCreateStore();
    	if (store == null)
    	{
    		return;
    	}
    	// The dictionary is stored as a persistent event in the session store, where
    	// loadSubscription later finds it through the ClientID index.
    	nPublished subEvent = new nPublished(store.getAttributes().getUniqueId(), null, null, (byte) 0, subscriptions, 0l, true, null);
		subEvent.setPersistant(true);
		if (ttl > 0)
		{
			subEvent.setTTL(ttl);
		}
    	mySystemRequestManager.systemDispatchEvent(subEvent);
    }
    
    /*
     * Loads the subscription dictionary for the given factory if it is reloaded from disk
     */
    public fEventDictionary loadSubscription(mEventFactory aFactory)
    {
    	// Creates the store if needed. Returns null when there is no store or no index, when the
    	// lookup gives -1 for the client id, or when the event is gone.
    	cChannelList store = findOrCreateStore();
    	nIndexManagement indexMgr = store == null ? null : store.getEventIndexManager();
		
    	fEventDictionary dic = null;
		if (indexMgr != null)
		{
			long evid = indexMgr.lookup("ClientID", aFactory.getClientID());
			if (evid != -1)
			{
				nPublished sub = (nPublished)findOrCreateStore().getEvent(evid);
				if (sub != null)
				{
					dic = sub.getDictionary();
				}
			}
		}
		return dic;
    }
    
    public ArrayList<String> getCurrentList()
    {

    	cChannelList store = findOrCreateStore();
    	nIndexManagement indexMgr = store == null ? null : store.getEventIndexManager();
		
		if (indexMgr != null)
		{
			// Every ClientID value in the store's index; null when the store or its index is
			// missing.
			return indexMgr.getAllValues("ClientID");
		}
		return null;
    }

    public void deleteClientId(String aClientID, long sessionId)
    {
    	// Creates the store if absent, so even a delete can trigger creation and its wait.
    	cChannelList store = findOrCreateStore();
    	nNamedSubscriberMgr namedMgr = store == null ? null : store.getNamedManager();
 
    	if (namedMgr != null)
    	{
    		nNamedSubscriber nns = namedMgr.find(aClientID);
    		
    		// Nothing is dispatched when the id has no named subscriber.
    		if (nns != null)
    		{
    			// delete 
    			long nameId = nns.getUniqueId();
        		nManageNamedSub systemevent = new nManageNamedSub(findOrCreateStore().getAttributes().getUniqueId(), (byte) 1, aClientID, sessionId, true,ProtocolHelper.isClustered(), 0L, false, false);
        		systemevent.setNameId(nameId);
        		mySystemRequestManager.systemDispatchEvent(systemevent);
    		}
    	}
    }
    
    public boolean isReloaded()
    {
    	return myStaticStore != null;
    }
    
    private cChannelList findOrCreateStore()
    {
    	return findOrCreateStore(true);
    }
    
    private cChannelList findStore()
    {
    	return findOrCreateStore(false);
    }
    
    /**
     * Looks the store up by name, optionally creates it, then checks and caches it. Later calls
     * return the cached value, so the checks and listener setup happen once per cached store.
     */
    private cChannelList findOrCreateStore(boolean create)
    {
    	if (myStaticStore == null)
    	{
        	cChannelList store = tlr.getInstance().get_nChannel("/com/softwareag/um/mqtt/session_status");
        	if (store == null && create == true)
			{
    			try
    			{
                    // The store is cluster wide when the node is clustered, carries a PerformMaint
                    // flag in its metadata, and has one publish key named ClientID that the index
                    // lookups rely on.
                    nChannelAttributes state = new nChannelAttributes("/com/softwareag/um/mqtt/session_status", 0, 0l, nConstants.CHAN_MIXED);
					state.setChannelMode(nConstants.CHAN_MODE_NORMAL);
					state.setClusterWide(ProtocolHelper.isClustered());
					nChannelPublishKeys t = new nChannelPublishKeys("ClientID", 1);
					state.setPublishKeys(new nChannelPublishKeys[] { t });
					state.getMetaData().put("PerformMaint", true);
					nMakeChannel channelEvent = new nMakeChannel(state);
					channelEvent.setSynchronous(false);
					mySystemRequestManager.systemDispatchEvent(channelEvent);
					store = tlr.getInstance().get_nChannel("/com/softwareag/um/mqtt/session_status");
					
					/*
					 * Wait for the store to appear
					 */
					int counter = 0;
					// Up to 100 polls of 100 ms, about 10 seconds, before giving up with null. An
					// interrupt ends the wait and keeps the thread's interrupt flag set.
					while (store == null && counter < 100)
					{
						counter++;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
						store = tlr.getInstance().get_nChannel("/com/softwareag/um/mqtt/session_status");
					}
    			} catch (nIllegalArgumentException e)
    			{
    				
    			}
			}

        	/*
        	 * Make sure that the store has a single publish key, which MUST be named ClientID
        	 */
            if (store != null)
    		{
    			synchronized(store)
    			{
                	nChannelPublishKeys[] keys = store.getAttributes().getPublishKeys();
                	// Any key layout other than exactly one key named ClientID rejects the store:
                	// the cache stays null and the next call checks again.
                	if (keys == null || keys.length == 0 || keys.length > 1 || keys[0].getName().equals("ClientID") == false)
					{
                		fLogger.println(fLogger.sLog,"MQTT> Fatal configuration detected, The store /com/softwareag/um/mqtt/retain_store is not configured correctly for Publish Keys, please delete this store and allow UM to recreate it. Until this happens no Retain events can be used");
                		store = null;
					}

    				if (store != null && store.getNamedManager() != null)
    				{
    					/*
    					 * We need to track all durables that are still hanging around and eventually (timeout) tidy
    					 * them up to remove outstanding state.
    					 */
    					for(nNamedSubscriber nns : (Collection<nNamedSubscriber>) (Collection) store.getNamedManager().get())
    					{
    						// Each named subscriber already in the store is queued with the
    						// current time, so a client that never reconnects is cleaned up after
    						// the TTL; one that registers removes its entry first.
    						myCloseTask.put(nns.getName(), new MQTTSession(nns.getName(), null));
    					}
    				}
    			}
    		}
    		
            if (store != null)
    		{
    			store.getNamedManager().addListener(myNamedObjectListener);
    	    	store.addDeleteListener(myStoreListener);
    		}
    		myStaticStore = store;
    	}
    	return myStaticStore;
    }

	public mServerRequestManager getRequestManager() 
	{
		return mySystemRequestManager;
	}

	public void namedDeleted(nNamedSubscriber aSubscription) 
	{
		mEventFactory factory;
		synchronized(myActiveSessions)
		{
			// Removing under the lock means concurrent deletions for one name close the factory
			// only once.
			factory = myActiveSessions.remove(aSubscription.getName());
		}
		if (factory != null)
		{
			mConstants.DebugLog("MQTT Client ID removed from persistent store, closing active MQTT session for " + factory.getClientID() + "[MQTT-3.1.4-2].", factory.getSessionId());
			factory.close(); 
		}
	}

	public void storeDeleted(cChannelList aStaticStore) 
	{
		// Clearing the cache makes the next store access look up or recreate the store.
		myStaticStore = null;
		// Pending expiries are dropped, since their store state went with the store.
		myCloseTask.clear();
		mConstants.DebugLog("MQTT Persistent Store has been deleted, closing ALL MQTT clients and resetting all sessions " + myActiveSessions.size(),-1);
    	// Works on a snapshot, so the map can change while factories are closed.
    	Queue<mEventFactory> factories = new LinkedList<mEventFactory>(activeSessions());
    	while(factories.size() != 0)
    	{
    		mEventFactory factory = factories.poll();
    		if (factory != null)
    		{
    			factory.close(true);
    		}
		}
		
		// Cluster listeners are added here if the constructor ran before the node was clustered.
		if (isAddedToCluster == false && ProtocolHelper.isClustered() == true)
		{
    		isAddedToCluster = true;
    		nClusterManager.getInstance().getConnectionManager().addConnectionCallback(remoteListener);
			/*
			 *  MQTT State is only applicable to the master member of a cluster, changes in state will trigger 
			 *  either a resync or a clean of all state information.
			 */
	        nClusterManager.getInstance().getEngine().addListener(myClusterListener);
		}
	}
	
	/**
	 * Copies the active sessions under the map's lock, so callers can work on them while the map
	 * changes.
	 */
	private ArrayList<mEventFactory> activeSessions()
	{
		synchronized(myActiveSessions)
		{
			return new ArrayList<mEventFactory>(myActiveSessions.values());
		}
	}

	/* 
	 * A Store has been destroyed, remove the interest of all active sessions in it.
	 */
	public void serverStoreDeleted(cChannelList aChannelList)
	{
		// Iterates a snapshot, so sessions can register or deregister meanwhile.
		Iterator<mEventFactory> iter = activeSessions().iterator();
    	while(iter.hasNext() == true)
		{
    		mEventFactory factory = iter.next();
    		factory.removeInterest(aChannelList);
		}
	}

	/*
	 * A Store has been added, let all active sessions check for interest in it if it is usable.
	 */
	public void serverStoreAdded(cChannelList aChannelList)
	{
		// Stores that mConstants.isUsable rejects are not offered to any session.
		if (mConstants.isUsable(aChannelList) == true)
		{
			Iterator<mEventFactory> iter = activeSessions().iterator();
    		while(iter.hasNext() == true)
    		{
    			mEventFactory factory = iter.next();
    			factory.checkForInterest(aChannelList);
    		}
		}
	}

	public void remoteConnected(fEventDictionary d)
	{
		// Only the owner tracks remote clients; other nodes ignore the event.
		if (myCloseTask.isOwner() == false)
		{
		   	return;
		}

		String cid = d.getString("ClientID");
		if (cid != null)
		{
			synchronized(myRemoteActiveSessions)
	    	{
	    		// The first connect keeps its dictionary; later connects for the same id only
	    		// raise the count, so the realm and will data stay those of the first.
	    		MQTTSession representative = myRemoteActiveSessions.get(cid);
	    		if (representative == null)
	    		{
	    			representative = new MQTTSession(cid,d);
	    			myRemoteActiveSessions.put(cid, representative); 
	    		}
	    		representative.increment();
	    		/*
	    		 * The client is connected again, so remove it from the close process
	    		 */
	    		myCloseTask.remove(cid);
	    	}
		}
	}

	public void remoteDisconnected(fEventDictionary d)
	{
		if (myCloseTask.isOwner() == false)
		{
		   	return;
		}

		String cid = d.getString("ClientID");
		if (cid != null)
		{
			synchronized(myRemoteActiveSessions)
	    	{
				MQTTSession representative = myRemoteActiveSessions.get(cid);
				if (representative != null)
				{
					representative.decrement();
					// Non-zero only when the count just fell to zero. Connected on two nodes gives
					// count 2; the first disconnect leaves 1 with close time 0, and the second
					// gives 0 and stamps the time.
					if (representative.getClosedTime() != 0)
					{
						// The same object stays in the remote map, so a reconnect increments it
						// and takes it off the close task.
						myCloseTask.put(cid,representative);
					}
				}
			}
		}
	}
	
	public void remoteNodeDisconnected(String aRealmName)
	{
		// Matching sessions are gathered under the lock and handled after it, so the disconnect
		// handling and will publishing run without it.
		LinkedList<MQTTSession> disconnected = new LinkedList<MQTTSession>();
		synchronized(myRemoteActiveSessions)
    	{
		 	Iterator<MQTTSession> iter = myRemoteActiveSessions.values().iterator();
		 	while(iter.hasNext() == true)
		 	{
		 		MQTTSession session = iter.next();
		 		fEventDictionary d = session.getDictionary();
		 		// Only sessions whose connect dictionary names the lost realm are taken.
		 		if (d != null && d.getString("Realm").equals(aRealmName) == true)
		 		{
		 			disconnected.push(session);
		 		}
		 	}
    	}
    	while(disconnected.size() != 0)
    	{
    		MQTTSession representative = disconnected.remove();
    		if (representative != null)
    		{
    			// Each lost client is counted down once, as if it had disconnected.
    			remoteDisconnected(representative.getDictionary());
	    		
	    		fEventDictionary d = representative.getDictionary();
	    		String topic = d.getString("WillTopic");
	    		byte[] payload = d.getByteArray("WillMessage");
	    		boolean retain = d.getBoolean("WillRetain");
	    		int qos = d.getInt("WillQoS");
	    		
				// The will is published only when both topic and payload are present in the stored
				// connect dictionary.
				if (topic != null && payload != null)
				{
					sendLastWill(topic, payload, retain, qos);
				}
    		}
    	}
	 }
	
	public void clusterFailed()
	{
    	// Drops all remote counts when the node stops being master; entries already on the close
    	// task stay there.
    	synchronized(myRemoteActiveSessions)
    	{
    		myRemoteActiveSessions.clear();
    	}

	}
	
	private void sendLastWill(String topic,byte[] payload,boolean retain,int qos)
	{
		// Finds or creates the will topic's store as super user; with no store nothing is sent.
		cChannelList channel = mConstants.findOrCreate(topic, -1, cChannelList.getSuperUser());
		if (channel != null)
		{
			nPublished willEvent = mConstants.convertToUM(channel.getAttributes().getUniqueId(), mConstants.mqttWill, payload, retain);
			willEvent.setId(9);
			nHeader header = willEvent.getHeader();
			if (header == null)
			{
				header = new nHeader();
				willEvent.setHeader(header);
			}
			// A retained will is also stored with the retain manager under its topic and QoS
			// before it is dispatched.
			if (retain == true)
			{
				mEventRetainManager.getInstance().setEvent(topic, willEvent, qos);
			}
			willEvent.setHeader(header);
			mySystemRequestManager.systemDispatchEvent(willEvent);
		}
	}

}
