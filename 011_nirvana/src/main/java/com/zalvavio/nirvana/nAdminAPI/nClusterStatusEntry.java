package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.nAdmin.events.ClusterStatusEvent;

import java.util.Observable;

/**
 * Class for detailing remote realm information
 * <p>
 * <b>DO NOT EXTEND THIS CLASS</b>
 * </p>
 */
public class nClusterStatusEntry extends Observable
{
  private String myRealmName;
  private boolean connectionState;
  /**
   * UID starts at -1, the value the three-argument constructor's doc uses for a remote node not
   * configured locally. The two-argument constructor leaves it at -1.
   */
  private byte UID = -1;

  private long myQueueSize;
  private long myClientRequestSize;
  private long myCommsQueueSize;
  private long myBroadcastTime;
  private long myResponseTime;

  /**
   * Returns the remote node name
   * @return returns the remote node name
   */
  public String getName()
  {
    return myRealmName;
  }
  
  /**
   * returns true if the remote realm node is online, false otherwise
   * @return returns true if the remote realm node is online, false otherwise
   */
  public boolean isOnline()
  {
    return connectionState;
  }
  
  /**
   * returns the unique id for the remote realm node
   * @return returns the unique id for the remote realm node
   */
  public byte getUID()
  {
    return UID;
  }
  
  /**
   * Returns the size of the priority queue
   * @return Returns the size of the priority queue
   */
  public long getQueueSize()
  {
    return myQueueSize;
  }

  /**
   * Returns the size of the client request queue
   * @return Returns the size of the client request queue
   */
  public long getClientRequestSize()
  {
    return myClientRequestSize;
  }

  /**
   * Returns the size of the outbound comms queue
   * @return Returns the size of the outbound comms queue
   */
  public long getCommsQueueSize()
  {
    return myCommsQueueSize;
  }

  /**
   * Returns the time of the last broadcast message
   * @return Returns the time of the last broadcast message
   */
  public long getBroadcastTime()
  {
    return myBroadcastTime;
  }

  /**
   * Returns the time of the last response message. i.e. an acknowledgement for a remote node request
   * @return Returns the time of the last response message. i.e. an acknowledgement for a remote node request
   */
  public long getResponseTime()
  {
    return myResponseTime;
  }

  /**
   * Updates the connection state and unique id, notifying observers if either changed
   * @param state the current state of the node
   * @param uid the unique identifier for the remote node
   */
  protected void setState(boolean state, byte uid)
  {
    // Observers are told only when the state or the id really differs, so repeated identical
    // reports produce no notification.
    if (connectionState != state || UID != uid)
    {
      connectionState = state;
      UID = uid;
      // setChanged must come first, or Observable.notifyObservers does nothing.
      setChanged();
      notifyObservers();
    }
  }

  /**
   * Creates a new instance of nClusterStatusEntry
   * @param name the remote realm node name
   * @param state the current state of the node
   */
  protected nClusterStatusEntry(String name, boolean state)
  {
    this.myRealmName = name;
    connectionState= state;
    
  }
  
  /**
   * Creates a new instance of nClusterStatusEntry
   * @param name the remote realm node name
   * @param state the current state of the node
   * @param uid the unique identifier for the remote node, as configured in the local realm. If the remote node is not configured then -1 will be used.
   */
  protected nClusterStatusEntry(String name, boolean state, byte uid)
  {
    this.myRealmName = name;
    connectionState= state;
    UID = uid;
  }
  /**
   * Updates the cluster status details
   * @param event event containing status details for a remote realm
   */
  public void update(ClusterStatusEvent event) {
    // Unlike setState, this always notifies, even when every figure is unchanged. The response
    // time is taken from the event's last request time.
    myQueueSize= event.getQueueSize();
    myClientRequestSize= event.getClientSize();
    myCommsQueueSize= event.getCommQueueSize();
    myBroadcastTime= event.getLastBroadcastTime();
    myResponseTime= event.getLastRequestTime();
    setChanged();
    notifyObservers();
  }
}
