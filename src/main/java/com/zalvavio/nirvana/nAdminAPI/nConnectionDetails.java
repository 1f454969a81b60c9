package com.zalvavio.nirvana.nAdminAPI;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * A class which represents the connection details for a client in the realm
 * 
 *
 */
public class nConnectionDetails extends Observable
{
	/**
	 * Keep the data local to this class
	 */
	protected nConnectionDataContainer myData;

	/**
	 * Get the name of the last event which was received by this client
	 * @return the realm event name
	 */
	public String getLastReceivedEvent()
	{
		return myData.myLastRxEvent;
	}

	/**
	 * Get the name of the last event which was transmitted to this client
	 * @return the realm event name
	 */
	public String getLastTransmittedEvent()
	{
		return myData.myLastTxEvent;
	}

	/**
	 * Get the total bytes transmitted to this client for the connections lifetime
	 * @return the number of bytes sent
	 */
	public long getTransmittedByteCount()
	{
		return myData.myByteTx;
	}

	/**
	 * Get the total bytes received from this client for the connections lifetime
	 * @return the number of bytes received
	 */
	public long getReceivedByteCount()
	{
		return myData.myByteRx;
	}
	
	/**
	 * Get the number of events which have been received from this client since connecting
	 * @return the number of events received
	 */
	public long getEventsReceived()
	{
		return myData.myEventRx;
	}
	
	/**
	 * Get the time of this clients last receive event transaction.
	 * The time is in milliseconds from midnight, January 1, 1970 UTC and is the local time for the realm server
	 * @return the time
	 */
	public long getTimeOfLastReceive()
	{
		return myData.myLastRxTime;
	}
	
	/**
	 * Get the number of events which have been transmitted to this client since connecting
	 * @return the number of events transmitted
	 */	
	public long getEventsTransmitted()
	{
		return myData.myEventTx;
	}
	
	/**
	 * Get the time of this clients last transmit event transaction
	 * The time is in milliseconds from midnight, January 1, 1970 UTC and is the local time for the realm server
	 * @return the time
	 */
	public long getTimeOfLastTransmitt()
	{
		return myData.myLastTxTime;
	}
	
	/**
	 * Get the number of events which are still waiting to be sent to this client.
	 * @return the number of events waiting to be sent.
	 */
	public int getQueueSize()
	{
		return myData.myQueueSize;
	}
	
	/**
	 * Get the connection protocol used by this client to connect to the realm
	 * @return the protocol used
	 */
	public String getProtocol()
	{
		return myData.myProtocol;
	}
	
	/**
	 * Get the subject used by this client to connect to the realm.
	 * @return the subject used to connect
	 */
	public String[] getSubject()
	{
		return myData.mySubject;
	}
	
	/**
	 * Get the unique id which represents this client connection
	 * @return the id
	 */
	public String getId()
	{
		return myData.myId;
	}
	
	/**
	 * Get the language version of Java or C# this connection is using,
	 * @return the language version
	 */
	public String getLanguageVersion()
	{
		return myData.myJavaVersion;
	}
	
	/**
	 * Get the OS version of the machine this client is connecting from.
	 * @return the OS version
	 */
	public String getOSVersion()
	{
		return myData.myOSVersion;
	}
	
	/**
	 * Get the OS name of the machine this client is connecting from.
	 * @return the OS name
	 */
	public String getOSName()
	{
		return myData.myOSName;
	}
	
	/**
	 * Get the build number reported for this connection.
	 * @return the build number
	 */
	public String getBuildNumber()
	{
		return myData.myBuildName;
	}
	
	/**
	 * Get the build date reported for this connection.
	 * @return the build date
	 */
	public String getBuildDate()
	{
		return myData.myBuildDate;
	}
	
	/**
	 * Get the time, in milliseconds, a client has been connected to the Realm.
	 * @return the length of the client connection
	 */
	public long getUpTime()
	{
		return myData.myUpTime;
	}
	
	/**
	 * Get the latency, in milliseconds, between the Realm and the client API
	 * @return the latency time between the Realm and the API
	 */
	public int getLatency()
	{
		return myData.myLatency;
	}
	
    /**
     * Get a list of nodes which have a relationship with this client.
     * @return list of nodes
     */
	public Enumeration getBoundNodes()
	{
		// The keys come straight from the shared Hashtable, so the enumeration reflects the
		// container's current bindings.
		return myData.myUsers.keys();
	}
	
	/**
	 * Get the selector this client uses for the given leaf node
	 * @return the selector, or null if none is held for the node
	 */
	public String getSelector(nLeafNode node) throws nAdminIllegalArgumentException
	{
		// Hashtable.get throws on a null key, so null is rejected here with an API exception. A
		// node with no selector returns null.
		if(node == null)
			throw new nAdminIllegalArgumentException("Invalid leaf node. object is null");
		
		return myData.myUsers.get(node);
	}

    /**
     * Was this connection closed by the client and not realm.
     * @return true if the connection was closed by the client and not realm.
     */
    public boolean wasClosedByClient()
    {
        return myData.wasClosedByClient;
    }
   /**
     * Get the Realm name this client is connected to
     * @return the Realm name
     */
	public String getRealmName()
	{
		// myRealm is cleared when the realm closes, in which case there is no name to return.
		if(myData.myRealm == null)
			return null;
		return myData.myRealm.getName();
	}
	
	/**
	 * Is this connection using multicasting?
	 * @return True if multicast enabled
	 */
	public boolean isMulticastEnabled()
	{
		return myData.isMulticastEnabled;
	}
	
	/**
	 * Does this connection require priority traffic?
	 * @return True if priority traffic required
	 */
	public boolean requirePriorityConnection()
	{
		return myData.requirePriorityConnection;
	}
	/**
	 * @return the name the client gave its session, or null
	 */
	public String getSessionName()
	{
		return myData.mySessionName;
	}

    /**
     * Create a nConnectionDetails with the connection data container specified
     * @param data the connection data
     */
	protected nConnectionDetails(nConnectionDataContainer data)
	{
		myData = data;
		// Created only for its side effect: the constructor registers it as an observer on myData,
		// and the container's observer list keeps it reachable. No field holds it.
		new nObservableMapping();
	}
	   
   protected void update(Observable o, Object arg)
	{
		// Observable drops notifications unless setChanged is called first. The argument from the
		// container is passed through unchanged.
		setChanged();
		notifyObservers(arg);
	}
    
   /**
    * Forwards changes of the connection data to the observers of this object
    */
   private class nObservableMapping implements Observer
   {
       public nObservableMapping() {
          // Getters read the shared container directly. This mapping only re-broadcasts the
          // container's change events to observers of this object.
          myData.addObserver(this);
       }
       
       public void update(Observable o, Object arg) {
    	   nConnectionDetails.this.update(o,arg);
       }
   }    
   
}
