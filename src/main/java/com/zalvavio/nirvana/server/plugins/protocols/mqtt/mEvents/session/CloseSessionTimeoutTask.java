/*
 * Holds client sessions that have closed and, on each scheduled run, ends those whose close time
 * is older than the session state TTL. Ending a session drops the client's named subscriber,
 * purges its state events and removes its subscriptions. Entries arrive through put when a local
 * or remote client disconnects, or when named subscribers are found on store load. They leave
 * through remove when the client reconnects. Only the cluster master, or a node outside a cluster,
 * does this work.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mNamedManager;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class CloseSessionTimeoutTask extends fScheduledTask
{

	/**
	 * Keyed by client id, so a later put for the same id replaces the earlier session; every
	 * access holds this map's lock.
	 */
	private final LinkedHashMap<String, MQTTSession> myInactiveSessions = new LinkedHashMap<String, MQTTSession>();
	
	public boolean isOwner()
	{
		/*
		 *  Master node is responsible.
		 */
		if (ProtocolHelper.isClustered() == true && ProtocolHelper.isMaster() == false)
		{
			/*
			 *  Slave Node, do not run .
			 */
			return false;
		}
		return true;
		
	}
	
	public long reSchedule()
	{
		if (isOwner() == false)
		{
			// A node that is not the owner gets 10000 rather than 1000, and execute does no work
			// there either.
			return 10000;
		}
		return 1000;
	}

    public void execute()
    {
    	if (isOwner() == false)
		{
    		return;
		}
    	LinkedList<MQTTSession> expired = new LinkedList<MQTTSession>();
    	synchronized(myInactiveSessions)
    	{
	 		for(MQTTSession representative : myInactiveSessions.values())
	 		{
	 			// Strictly older than the TTL: closed at 1000 with a TTL of 5000, the entry
	 			// expires only once the time passes 6000.
	 			if (representative.getClosedTime() + mConstants.getSessionStateTTL() < fTimer.currentTimeMillis())
	 			{
	 				expired.push(representative);
	 			}
	 		}
    	}
    	
 		mSessionStateManager sessionStateManager = mSessionStateManager.getInstance();
    		
 		for(MQTTSession representative : expired)
 		{
	 		synchronized(myInactiveSessions)
	     	{
		 		// Skipped when the client came back since the gathering, or closed again: a remote
		 		// session puts the same entry back with a new close time.
		 		if (myInactiveSessions.get(representative.getClientId()) != representative
		 			|| representative.getClosedTime() + mConstants.getSessionStateTTL() >= fTimer.currentTimeMillis())
		 		{
		 			continue;
		 		}
		 		myInactiveSessions.remove(representative.getClientId());
	     	}
    		// The store calls run outside the lock, so put and remove from other threads are not
    		// held up by them.
    		sessionStateManager.deleteClientId(representative.getClientId(), -1);
    		sessionStateManager.resetSession(representative.getClientId());
    		mNamedManager.removeAllSubscriptions(representative.getClientId());
    		mConstants.DebugLog("Closing MQTT Session for " + representative.getClientId() + " due to MQTT Timeout configuration, currently:" + mConstants.getTimeOut(), -1);
			fLogger.println(fLogger.sWarning,"MQTT> Closing MQTT Session for " + representative.getClientId() + " due to MQTT Timeout configuration, currently:" + mConstants.getTimeOut());
 		}
 		expired.clear();
    }
    
    public void clear()
    {
    	synchronized(myInactiveSessions)
    	{
	 		myInactiveSessions.clear();
    	}
    }
    
    public void put(String aClientID, MQTTSession representative)
    {
    	synchronized(myInactiveSessions)
    	{
	 		myInactiveSessions.put(aClientID, representative);
    	}
    }
    
    public void remove(String aClientID)
    {
    	synchronized(myInactiveSessions)
    	{
	 		myInactiveSessions.remove(aClientID);
    	}
    }

}
