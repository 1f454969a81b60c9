package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;

import java.util.Observable;

/**
 * Class holding details for events that are currently in transit between a remote node that has 'bound' a TX channel and the realm node.
 * These will be from exclusive store transactions.
 * <p>
 * <b>DO NOT EXTEND THIS CLASS</b>
 * </p>
 * @see java.util.Observer
 */
public class nConnectionNode extends Observable
{
  /**
   * The status object passed in is kept and changed in place by update, not replaced, so every
   * getter reads through to it.
   */
  private fStoreIndexConnectionStatus myStatus;
    
  /**
   * Returns the total depth of the current transaction
   * @return the total depth of the current transaction
   */
  public long getTransactionDepth()
  {
    return myStatus.getTransactionDepth();
  }

  /**
   * Returns the time of the last read from the node connection
   * @return the time of the last read from the node connection
   */
  public long getLastReadTime()
  {
    return myStatus.getLastRead();
  }

  /**
   * Returns the time of the last Acknowledgement on the node connection
   * @return the time of the last Acknowledgement on the node connection
   */
  public long getLastAck()
  {
    return myStatus.getLastAck();
  }
  
  /**
   * Returns the total events acked to this node
   * @return the total events acked to this node
   */
  public long getEventsAcked() 
  {
    return myStatus.getEventsAcked();
  }
  
  /**
   * Returns the total events rolled back to this node
   * @return the total events rolled back to this node
   */
  public long getEventsRolled() 
  {
    return myStatus.getEventsRolled();
  }

  /**
   * Gets the window size the node accepts before expecting an Acknowledgement
   * @return the window size the node accepts before expecting an Acknowledgement
   */
  public int getWindowSize() 
  {
    return myStatus.getWindowSize();
  }

  /**
   * Return whether this node uses Asynchronous Acknowledgements
   * @return true if this node uses Asynchronous Acknowledgements.
   */
  public boolean isAsync() 
  {
    return myStatus.isAsync();
  }
  
  /**
   * Returns the realm node assigned unique id for this node. This id is valid as long as the node has outstanding TX's
   * @return the realm node assigned unique id for this node. This id is valid as long as the node has outstanding TX's
   */
  public String getId()
  {
    return myStatus.getUniqueID();
  }
  
  /**
   * Visually represents the status of this object. This should not be used programmatically since it's format may change between versions
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("ID:").append(getId());
    sb.append(" Outstanding TX:").append(getTransactionDepth());
    // Prints the age of the last read rather than its time. With the current time 4000 and the
    // last read at 1000, it prints 3000.
    sb.append(" Last Read:").append((System.currentTimeMillis() - getLastReadTime()));
    sb.append(" Acked:").append(getEventsAcked());
    sb.append(" RolledBack:").append(getEventsRolled());
    sb.append(" WindowSize:").append(getWindowSize());
    sb.append(" isAsync:").append(isAsync());
    return sb.toString();
  }
  
  /**
   * Creates a new instance of nConnectionNode
   * @param status the status information for the connection
   */
  protected nConnectionNode(fStoreIndexConnectionStatus status)
  {
    myStatus= status;
  }
  
  /**
   * Updates the state of this object
   * @param status the connection status information
   */
  protected void update(fStoreIndexConnectionStatus status)
  {
    // Notifies only when changes() reports a difference, and passes this node as the argument.
    if (myStatus.changes(status))
    {
      myStatus.update(status);
      setChanged();
      notifyObservers(this);
    }
  }  
}
