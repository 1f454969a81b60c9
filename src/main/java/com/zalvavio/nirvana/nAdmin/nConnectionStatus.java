package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Status of an active connection
 *
 */
public class nConnectionStatus implements fExternalable
{
  private String myId;
  /**
   * Slots are named by sQSize, sLatency, sRxEvent and sTxEvent. The wire order follows these
   * indexes, so renumbering or resizing changes the format.
   */
  private int[] myIntArray = new int[4];
  private static final int sQSize    = 0;
  private static final int sLatency  = 1;
  private static final int sRxEvent  = 2;
  private static final int sTxEvent  = 3;

  /**
   * Seven long slots, indexed 0 to 6 as below, written in index order after the four ints.
   */
  private long[] myLongArray = new long[7];
  private static final int sTime     = 0;
  private static final int sTxCount  = 1;
  private static final int sTxTime   = 2;
  private static final int sTxByte   = 3;
  private static final int sRxCount  = 4;
  private static final int sRxTime   = 5;
  private static final int sRxByte   = 6;

  /**
   * Default constructor
   */
  public nConnectionStatus()
  {
  }

  /**
   * Creates a new connection status
   * 
   * @param id natural key
   * @param queueSize how many messages in the queue
   * @param time how long has the connection been open
   * @param txCount how many packets have been txd
   * @param txTime time of last tx
   * @param txByte number of bytes sent
   * @param txEvent eid of last tx
   * @param rxCount how many recieved
   * @param rxTime time of last rx
   * @param rxByte number of bytes recieved
   * @param rxEvent eid of last confirmed read
   * @param latency client latency
   */
  public nConnectionStatus( String id,
                            int queueSize,
                            long time,
                            long txCount,
                            long txTime,
                            long txByte,
                            int txEvent,
                            long rxCount,
                            long rxTime,
                            long rxByte,
                            int rxEvent,
                            int latency)
  {
    // Constructor arguments arrive in a different order from the slots, so each one is placed by
    // its named index.
    myId = id;

    myIntArray[sQSize]  = queueSize;
    myIntArray[sLatency] = latency;
    myIntArray[sRxEvent] = rxEvent;
    myIntArray[sTxEvent] = txEvent;

    myLongArray[sTime]   = time;
    myLongArray[sTxCount]= txCount;
    myLongArray[sRxCount]= rxCount;

    myLongArray[sTxTime] = txTime;
    myLongArray[sRxTime] = rxTime;

    myLongArray[sTxByte] = txByte;
    myLongArray[sRxByte] = rxByte;
  }

  /**
   * Gets the unique ID of this connection
   * 
   * @return the id of this connection
   */
  public String getId()
  {
    return (myId);
  }

  public int getQueueSize()
  {
    return (myIntArray[sQSize]);
  }
  public int getSentEventId()
  {
    return myIntArray[sTxEvent];
  }
  public int getReceivedEventId()
  {
    return myIntArray[sRxEvent];
  }
  public int getLatency()
  {
    return myIntArray[sLatency];
  }
  public long getSentCount()
  {
    return myLongArray[sTxCount];
  }
  public long getSentTime()
  {
    return myLongArray[sTxTime];
  }
  public long getSentBytes()
  {
    return myLongArray[sTxByte];
  }
  public long getReceivedCount()
  {
    return myLongArray[sRxCount];
  }
  public long getReceivedTime()
  {
    return myLongArray[sRxTime];
  }
  public long getReceivedBytes()
  {
    return myLongArray[sRxByte];
  }
  public long getUptime()
  {
    return myLongArray[sTime];
  }

  /**
   * No count is sent, so both sides must agree on 4 ints and 7 longs. After the id string the
   * payload is 4*4 + 7*8 = 72 bytes.
   */
  public void readExternal(
      fEventInputStream i_in)
      throws IOException, ClassNotFoundException
  {
    myId = i_in.readString();

    for(int i = 0 ; i < myIntArray.length ; i++)
    {
      myIntArray[i] = i_in.readInt();
    }

    for(int i = 0 ; i < myLongArray.length ; i++)
    {
      myLongArray[i] = i_in.readLong();
    }
  }

  public void writeExternal(
      fEventOutputStream i_out)
      throws IOException
  {
    i_out.writeString(myId);
    for( int i : myIntArray)
    {
      i_out.writeInt(i);
    }
    for( long l : myLongArray)
    {
      i_out.writeLong(l);
    }
  }

  /**
   * Always reports 0, whatever the content.
   */
  public int getSize()
  {
    return 0;
  }

}
