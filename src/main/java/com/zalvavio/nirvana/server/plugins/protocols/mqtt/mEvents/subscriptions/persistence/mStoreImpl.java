/*
 * Keeps a session's subscriptions in a dictionary, as "topic:QoS" strings under the
 * "Subscriptions" key, and manages per-channel named objects that track delivery position when QoS
 * is above 0. The constructor seeds the dictionary from state held by mSessionStateManager,
 * saveState hands the manager a copy tagged with the client ID, and close hands the working
 * dictionary back once with the session-state TTL. Topic-filter changes are synchronized and
 * replace the whole array each time.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mNamedManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.util.ArrayList;

/**
 * Implementation of the persistent storage of this MQTT driver.
 * Upon close the state is moved into the Session State Manager.
 *
 */
public class mStoreImpl implements mSubscriptionStorage
{
	private final fEventDictionary myPersistentStore;
	private final mEventFactory myFactory;
	/**
	 * True only when earlier state was actually loaded for a session that is not clean.
	 */
	private boolean hasState;
	private boolean closed;
	
	public mStoreImpl(mEventFactory aFactory)
	{
		this.myFactory = aFactory;
		// check to see if we have any persistent state from a previous 
		// connection
		fEventDictionary oldState = null;
		// When created by mSubscriptionStorageFactory the session is not clean, so a load is
		// attempted; a null result still falls through to a fresh dictionary and resets hasState.
		if (!myFactory.isCleanSession())
		{
			oldState = mSessionStateManager.getInstance().loadSubscription(myFactory);
			hasState = true;
		}
		
		if (oldState == null) // create a new empty dictionary
		{
			oldState = new fEventDictionary();
			hasState = false;
			oldState.put("ClientID",myFactory.getClientID());
		}
		
		myPersistentStore = new fEventDictionary();
		// The working store and the dictionary handed to mSessionStateManager are separate
		// dictionary objects.
		myPersistentStore.copy(oldState, true);
		
		// move this into the session state manager
		fEventDictionary tmpState = new fEventDictionary();
		tmpState.copy(oldState, true);
		mSessionStateManager.getInstance().updateSubscriptions(tmpState);
		
		closed = false;
	}
	@Override
	public void close() 
	{
		// The flag makes repeated close calls hand the state over only once.
		if (!closed)
		{			
			closed = true;
			// move the state back into the session state manager
			mSessionStateManager.getInstance().updateSubscriptions(myPersistentStore,mConstants.getSessionStateTTL());			
		}
	}
	@Override
	public boolean hasState() 
	{
		return hasState;
	}
	@Override
	public synchronized void addTopicFilter(String aTopicRegex, int aQoS) 
	{
		String[] previousEntries = myPersistentStore.getStringArray("Subscriptions");
		String[] newEntries;
		int index;
		if (previousEntries == null)
		{
			// no previous entries
			newEntries = new String[1];
			index = 0;
		}
		else
		{
			newEntries = new String[previousEntries.length+1];
			System.arraycopy(previousEntries, 0, newEntries, 0, previousEntries.length);
			index = newEntries.length -1;
			myPersistentStore.remove("Subscriptions");
		}
		// Entries are appended without a duplicate check, e.g. ["a/b:1"] plus ("c/#", 0) gives
		// ["a/b:1", "c/#:0"].
		newEntries[index] = aTopicRegex+":"+aQoS;
		myPersistentStore.put("Subscriptions", newEntries);
	}
	@Override
	public synchronized void updateTopicFilter(String aTopicRegex, int aQoS) 
	{
		String[] previousEntries = myPersistentStore.getStringArray("Subscriptions");
		for(int x=0; x < previousEntries.length; x++)
		{
			// Dropping the last two characters strips ":" and a one-digit QoS, e.g. "a/b:1" gives
			// "a/b"; only the first matching entry is rewritten.
			String topic = previousEntries[x].substring(0,previousEntries[x].length() -2);
			if (topic.equals(aTopicRegex))
			{
				previousEntries[x] = aTopicRegex+":"+aQoS;
				break;
			}
		}
		myPersistentStore.remove("Subscriptions");
		myPersistentStore.put("Subscriptions", previousEntries);
	}
	@Override
	public ArrayList<mTopicFilter> getTopicFilters() 
	{
		ArrayList<mTopicFilter> topics = new ArrayList<mTopicFilter>();
		String[] previousEntries = myPersistentStore.getStringArray("Subscriptions");
		if (previousEntries != null)
			for(String x : previousEntries)
				topics.add(new mTopicFilter(x));
		return topics;	
	}
	@Override
	public synchronized boolean removeTopicFilter(String aTopicRegex) 
	{
		String[] previousEntries = myPersistentStore.getStringArray("Subscriptions");
		if (previousEntries == null)
			return true;
		
		// rebuild the keys
		ArrayList<String> newValues = new ArrayList<String>();
		for(String x : previousEntries)
		{
			// Same two-character strip as updateTopicFilter; every entry for the topic is dropped,
			// duplicates included.
			String topic = x.substring(0,x.length() -2);
			if (!topic.equals(aTopicRegex))
				newValues.add(x);
		}
		
		String[] values = newValues.toArray(new String[newValues.size()]);
		myPersistentStore.remove("Subscriptions");
		myPersistentStore.put("Subscriptions",values);
	
		return true;
	}
	@Override
	public nDurableImpl openNamedObject(cChannelList channel, int aQoS, long aPositionEID) 
	{
		long namedId = -1;
		nDurableImpl namedObject = null;
		

		// QoS 0 needs no stored position, so null is returned and nothing is recorded.
		if(aQoS > 0)
		{
			long eid = channel.getAttributes().getUniqueId();

			// try to recover the position
			mNamedManager manager = myFactory.getContext().getNameManager();
			// Without a name manager nothing is created and null is returned.
			if (manager != null)
			{
				namedObject = manager.lookupNameObject(channel);
						
				if (namedObject != null)
				{
					// if the QoS has changed we need to delete and create a new Named Object at the desired position
					int oldCfgQoS = getQoS(namedObject.getName());
					if (oldCfgQoS != aQoS)
					{
						mConstants.DebugLog("Detected change in QoS",-1L);
						// The replacement starts at the old object's last acknowledged EID, so
						// delivery continues from that point, and it is added before the old
						// object is removed.
						long resumeEid = namedObject.getLastAck();
						manager.addNamedObject(eid, true, aQoS,resumeEid);
						manager.removeNamedObject(eid, namedObject.getUniqueId(), oldCfgQoS);
					}
				}
				
				if (namedObject == null)
				{
					// A new object starts one past the channel's last EID, e.g. 42 when the last
					// is 41, so only later events are delivered.
					manager.addNamedObject(eid, true,aQoS,channel.getLastEID() +1);
					namedObject = manager.lookupNameObject(channel);
										mConstants.DebugLog("Created new Named on topic:"+channel.getName()+" Object EID:"+namedObject.getCurrentEID(),-1L);
				}
				else
				{
					// Compares the QoS as trailing text of the object's name; on a mismatch
					// manager.replace swaps the object and it is looked up again.
					if (namedObject.getName().endsWith(""+aQoS))
						mConstants.DebugLog("Using Named Object EID:"+namedObject.getCurrentEID(),-1L);
					else
					{
						manager.replace(eid, namedObject,aQoS);
						namedObject = manager.lookupNameObject(channel);
					}
				}
				
				// namedId stays -1 when no object could be obtained.
				if (namedObject!=null)
					namedId = namedObject.getUniqueId();
				updateQoS(channel,aQoS,namedId);
			}
		}
		return namedObject;
	}
	
	private void updateQoS(cChannelList channel, int aQoS, long aNamedId) 
	{
		fEventDictionary previousEntries = (fEventDictionary) myPersistentStore.get(channel.getName());
		if (previousEntries == null)
			previousEntries = new fEventDictionary();
		previousEntries.put("QoS", aQoS);
		previousEntries.put("NamedID", aNamedId);
	}
	private void dumpSubscriptionList()
	{
		// Logs only when debug is on; entries are joined with a trailing comma and logged under
		// the session id.
		if (mConstants.sDebug)
		{
			String[] previousEntries = myPersistentStore.getStringArray("Subscriptions");
			StringBuilder result = new StringBuilder();
			if (previousEntries != null)
				for(String x : previousEntries)
					result.append(x).append(",");
			mConstants.DebugLog(result.toString(),myFactory.getSessionId());
		}
	}
	@Override
	public void deleteNamedObject(cChannelList channel, int aQoS) 
	{
		long eid = channel.getAttributes().getUniqueId();

		// try to recover the position
		mNamedManager manager = myFactory.getContext().getNameManager();
		// No-op when there is no manager or no named object for the channel.
		if (manager != null)
		{
			nDurableImpl ns = manager.lookupNameObject(channel);
			if (ns != null)
			{
				manager.removeNamedObject(eid, ns.getUniqueId(), aQoS);
			}
		}
	}
	
	private int getQoS(String aName)
	{
		// Throws NumberFormatException if the name does not end in a digit.
		String value = aName.substring(aName.length() -1);
		return Integer.parseInt(value);
	}
	@Override
	public void saveState() 
	{
		dumpSubscriptionList();
		fEventDictionary tmpState = new fEventDictionary();
		// Hands over a copy with ClientID set again, without the TTL that close passes.
		tmpState.copy(myPersistentStore, true);
		tmpState.put("ClientID",myFactory.getClientID());
		mSessionStateManager.getInstance().updateSubscriptions(tmpState);	
	}
}
