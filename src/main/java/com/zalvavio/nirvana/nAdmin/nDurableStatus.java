package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.Observable;

/**
 * Status object for a durable subscription on a channel
 *
 */
public class nDurableStatus extends Observable implements fExternalable
{
  /**
   * Slot indexes into myLongData: channel id at 0, name id at 1.
   */
  private static final byte sChannelId = 0;
  private static final byte sNameId    = 1;
  
  private final long[] myLongData=new long[2];
  private final fStoreIndexStatus myIndexStatus = new fStoreIndexStatus();
  /**
   * Starts true, so the first setChanged(false) notifies observers even if nothing was set before.
   */
  private boolean hasChanged=true;
  
  /**
   * Default Constructor
   */
  public nDurableStatus()
  {    
  }  
  
  /**
   * Constructs DurableStatus object
   * 
   * @param channelId The ID of the channel
   * @param nameId the ID of this connection
   */
  public nDurableStatus(long channelId,long nameId)
  {
    myLongData[sChannelId]=channelId;
    myLongData[sNameId]=nameId;
  }

  
  public String toString(){
	  StringBuffer sb = new StringBuffer("DurableStatus ChannelId:");

	  sb.append(myLongData[sChannelId]);
	  sb.append(" NameID:").append(myLongData[sNameId]);
	  sb.append(myIndexStatus.toString()).append("\n");
	  return sb.toString();
  }
  
  /**
   * Clears the map of all connections
   */
  public void clearConnections()
  {
    myIndexStatus.clearConnections();     
  }
  
  /**
   * Adds a connection to the current state of this durable
   * @param nodeId the id of the connection
   * @param connected the connection status
   * @param weight the scheduling weight
   * @return the fStorIndexConnectionStatus added
   */
  public fStoreIndexConnectionStatus addConnection(String nodeId,boolean connected,int weight)
  {
    return myIndexStatus.addConnection(nodeId, connected, weight);
  }
  
  /**
   * Gets a connection from the current state of this durable 
   * @param nodeId the id of the connection to get
   * @return the fStoreIndexConnectionStatus
   */
  public fStoreIndexConnectionStatus getConnection(String nodeId)
  {
    return myIndexStatus.getConnection(nodeId);
  }
  
  /**
   * Removes a connection from the current state of this durable 
   * @param nodeId the id of the connection to remove
   * @return the removed fStoreIndexConnectionStatus
   */
  public fStoreIndexConnectionStatus removeConnection(String nodeId)
  {
    return myIndexStatus.removeConnection(nodeId);     
  }
  
  /**
   * Gets the connection iterator
   * @return an iterator over the status objects
   */
  public Iterator<fStoreIndexConnectionStatus> getConnectionIterator()
  {
    return myIndexStatus.getConnectionIterator();
  }
  
  /**
   * Contains a connection
   * @param nodeId the unique id of the connection
   * @return true if a connection status with this id exists, false otherwise
   */
  public boolean containsConnection(String nodeId)
  {
    // Presence is decided by getConnection returning null.
    return myIndexStatus.getConnection(nodeId)!=null;
  }
  
  /**
   * Gets the event channel Id
   * 
   * @return nChannelId of the channel
   */
  public long getChannelId()
  {
    return myLongData[sChannelId];
  }

  /**
   * Gets the Unique ID of this connection
   * 
   * @return Unique ID
   */
  public long getUniqueID()
  {
    return myLongData[sNameId];
  }

  /**
   * Gets the Uniqu ID (EID) of this connection in the channel
   * 
   * @return Event ID
   */
  public long getEventId()
  {
    return myIndexStatus.getEventId();
  }

  /**
   * Get the last read time
   * 
   * @return Unix time of last read
   */
  public long getLastRead()
  {
    return myIndexStatus.getLastRead();
  }

  /**
   * Get the last write time
   * 
   * @return Unix time of last write
   */
  public long getLastWrite()
  {
    return myIndexStatus.getLastWrite();
  }

  /**
   * Gets the number of messages in the store
   * 
   * @return Message count
   */
  public long getDepth()
  {
    return myIndexStatus.getDepth();
  }

  /**
   * Gets the transaction depth of the store
   * 
   * @return transaction depth
   */
  public long getTransactionDepth()
  {
    return myIndexStatus.getTransactionDepth();
  }

  /**
   * Gets the current size of the durable store
   * 
   * @return current size of the durable store
   */
  public long getStoreSize()
  {
    return myIndexStatus.getStoreSize();
  }
  
  /**
   * @param time LastRead time
   */
  public void setLastRead(long time)
  {
    myIndexStatus.setLastRead(time);
  }
  
  /**
   * @param time LastWrite time
   */
  public void setLastWrite(long time)
  {
    myIndexStatus.setLastWrite(time);
  }
  
  /**
   * @param depth depth of queue
   */
  public void setDepth(long depth)
  { 
    myIndexStatus.setDepth(depth);
  }
  
  /**
   * @param depth transaction depth
   */
  public void setTransactionDepth(long depth)
  {
    myIndexStatus.setTransactionDepth(depth);
  }
  
  /**
   * @param size size of store
   */
  public void setStoreSize(long size)
  {
    myIndexStatus.setStoreSize(size);
  }
  /**
   * Sets the EventId 
   * @param eventId
   */
  public void setEventId(long eventId)
  {
    myIndexStatus.setEventId(eventId);
  }
  
  /**
   * The slot count comes from the stream. A count above 2 throws ArrayIndexOutOfBoundsException. A
   * smaller count leaves the remaining slots at their previous values.
   */
  public void readExternal(
      fEventInputStream i_in)
      throws IOException, ClassNotFoundException
  {
    byte length=i_in.readByte();
    for(int i=0;i<length;i++)
    {
      myLongData[i]=i_in.readLong();
    }
    myIndexStatus.readExternal(i_in);
  }

  public void writeExternal(
      fEventOutputStream i_out)
      throws IOException
  {
    // Writes the count first so the reader knows how many longs follow. Layout: byte 2, then 16
    // bytes of longs, then the index status.
    i_out.writeByte((byte)myLongData.length);
    for(long l:myLongData)
    {
      i_out.writeLong(l);
    }
    myIndexStatus.writeExternal(i_out);
  }

  public int getSize()
  {
    // Always 1, regardless of content.
    return 1;
  }

  /**
   * Returns TRUE if stats have changed
   * @return TRUE if stats have changed
   */  
  public boolean hasChanged()
  {
    return hasChanged;
  }
  
  /**
   * Sets the changed flag; observers are notified when it goes from set to cleared
   * @param changed changed the changed state
   */
  public void setChanged(boolean changed)
  {
    if (hasChanged && !changed)
    {
      // Observable notifies only while its own changed flag is set, so it must be raised before
      // notifyObservers.
      super.setChanged();
      super.notifyObservers();
    }//end if
    hasChanged=changed;
  }
 
  /**
   * get the fStoreIndexStatus
   * @return fStoreIndexStatus
   */
  public fStoreIndexStatus getIndexStatus()
  {
    return myIndexStatus;
  }
  
  
}
