package com.zalvavio.nirvana.nAdminAPI;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * Class holding status details for a connectable interface
 * <p>
 * <b>DO NOT EXTEND THIS CLASS</b>
 * </p>
 * @see Observer
 * @see Observable
 */
public class nConnectionDetails extends Observable
{
  /**
   * The getters read the shared container directly, so they show its latest update, not a copy
   * taken at construction.
   */
  protected nConnectionDataContainer myData;
 
  /**
   * Returns the last received event
   * @return the last received event
   */
  public String getLastReceivedEvent()
  {
    return myData.myLastRxEvent;
  }

  /**
   * Returns the last transmitted event
   * @return the last transmitted event
   */
  public String getLastTransmittedEvent()
  {
    return myData.myLastTxEvent;
  }
  
  /**
   * Returns the total number of bytes transmitted
   * @return the total number of bytes transmitted
   */
  public long getTransmittedByteCount()
  {
    return myData.myByteTx;
  }

  /**
   * Returns the total number of bytes received
   * @return the total number of bytes received
   */
  public long getReceivedByteCount()
  {
    return myData.myByteRx;
  }

  /**
   * Returns the total number of events received
   * @return the total number of events received
   */
  public long getEventsReceived()
  {
    return myData.myEventRx;
  }

  /**
   * Returns the time of last receive as a java timestamp value
   * @return the time of last receive
   */
  public long getTimeOfLastReceive()
  {
    return myData.myLastRxTime;
  }
  
  /**
   * Returns the total number of events transmitted
   * @return the total number of events transmitted
   */
  public long getEventsTransmitted()
  {
    return myData.myEventTx;
  }

  /**
   * Returns the time of last transmit as a java timestamp value
   * @return the time of last transmit
   */
  public long getTimeOfLastTransmitt()
  {
    return myData.myLastTxTime;
  }

  /**
   * Returns the size of the interfaces priority queue
   * @return the size of the interfaces priority queue
   */
  public int getQueueSize()
  {
    return myData.myQueueSize;
  }

  /**
   * The protocol used to connect to the realm node
   * @return the protocol used to connect to the realm node
   */
  public String getProtocol()
  {
    return myData.myProtocol;
  }

  /**
   * Returns the subjects the interface is subscribed to
   * @return the subjects the interface is subscribed to
   */
  public String[] getSubject()
  {
    return myData.mySubject;
  }

  /**
   * Returns the nAdminAPI generated id for this connection
   * @return the nAdminAPI generated id for this connection
   */
  public String getId()
  {
    return myData.myId;
  }

  /**
   * Returns the java version the client is running
   * @return the java version the client is running
   */
  public String getLanguageVersion()
  {
    return myData.myJavaVersion;
  }

  /**
   * The version of the operating system the client is running on
   * @return the version of the operating system the client is running on
   */
  public String getOSVersion()
  {
    return myData.myOSVersion;
  }

  /**
   * Returns the name of the operating system the client is running
   * @return the name of the operating system the client is running
   */
  public String getOSName()
  {
    return myData.myOSName;
  }

  /**
   * Returns the nirvana API version this client is using
   * @return the nirvana API version this client is using
   */
  public String getBuildNumber()
  {
    return myData.myBuildName;
  }

  /**
   * Returns the nirvana API version date
   * @return the nirvana API version date
   */
  public String getBuildDate()
  {
    return myData.myBuildDate;
  }

  /**
   * Returns the time the connection has been alive for in milliseconds
   * @return the time the connection has been alive for in milliseconds
   */
  public long getUpTime()
  {
    return myData.myUpTime;
  }

  /**
   * Returns the latency of the connection, only valid at time of the notification
   * @return the latency of the connection, only valid at time of the notification
   */
  public int getLatency()
  {
    return myData.myLatency;
  }

  /**
   * Returns and enumeration of the objects or classes that selectors are using has set up for the connection.
   * @return and enumeration of the objects or classes that selectors are using has set up for the connection.
   */
  public Enumeration getBoundNodes()
  {
    // The keys are the nodes in myUsers.
    return myData.myUsers.keys();
  }

  /**
   * Returns the selector bound to the given object or class
   * @param node the object or class
   * @return the selector bound to the given object or class
   * @throws nAdminIllegalArgumentException if node is null
   */
  public String getSelector(nLeafNode node) throws nAdminIllegalArgumentException
  {
    // Hashtable rejects null keys, so a null node is reported as an argument error first.
    if (node == null)
    {
      throw new nAdminIllegalArgumentException("Invalid leaf node. object is null");
    }    
    // Returns null for a node that has no selector bound.
    return (String) myData.myUsers.get(node);
  }
  
  /**
   * Returns true if the client connection was closed by the client. Only valid at disconnect time
   * @return true if the client connection was closed by the client. Only valid at disconnect time
   */
  public boolean wasClosedByClient()
  {
    return myData.wasClosedByClient;
  }
  
  /**
   * Returns the name of the realm node the client is connected to
   * @return the name of the realm that this node belongs to
   */
  public String getRealmName()
  {
    // Throws NullPointerException when the container has no realm: none was given, or closed() has
    // cleared it.
    return myData.myRealm.getName();
  }
  
  /**
   * Returns the client connection name
   * @return the client connection name
   */
  public String getSessionName()
  {
    return myData.mySessionName;
  }
  
  /**
   * Indicates whether a client is multicasting or not
   * @return whether the client connection is multicasting
   */
  public boolean isMulticastEnabled()
  {
    return myData.isMulticastEnabled;
  }
  
  /**
   * Creates a new instance of nConnectionDetails
   */
  protected nConnectionDetails(nConnectionDataContainer myData)
  {
    this.myData= myData; 
    // The mapping registers itself with the container in its constructor, so no field is needed.
    // From then on, every container update is re-sent to this object's observers.
    new nObservableMapping();
  }

  /**
   * The container notifies without an argument, so event arrives here as null and is passed on
   * unchanged.
   */
  protected void update(Observable caller, Object event)
  {
		setChanged();
    notifyObservers(event);    
  }

  /**
   * Using an inner observer keeps this class's update method protected, since an Observer
   * implementation would have to make it public.
   */
  private class nObservableMapping implements Observer
  {
    public nObservableMapping()
    {
      myData.addObserver(this);
    }
    
    public void update(Observable caller, Object event)
    {
      nConnectionDetails.this.update(caller, event);
    }
  }
}
