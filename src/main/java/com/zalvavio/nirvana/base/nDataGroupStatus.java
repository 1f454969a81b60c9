/*
 * Holds a data group's counters in one long array, indexed by the byte constants, and reads or
 * writes it as a count byte followed by that many longs. Setters add to or replace slots and raise
 * the changed flag. Observers are told only when setChanged(false) clears a raised flag.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Observable;

public class nDataGroupStatus extends Observable
  implements fExternalable
{
  public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";

  public static final byte sId = 0;
  public static final byte sCurCon = 1;
  public static final byte sTotCon = 2;
  public static final byte sEvtPub = 3;
  public static final byte sNoEvt = 4;
  public static final byte sNotUsed = 5;
  public static final byte sEvtCon = 6;
  public static final byte sLastEID = 7;
  public static final byte sFanout = 8;
  /**
   * Nine slots, one per index constant 0 to 8; no setter here writes slot 5 (sNotUsed).
   */
  public long[] myLongData = new long[9];

  private boolean hasChanged = true;

  public nDataGroupStatus() {
  }

  public nDataGroupStatus(nDataGroup group) {
    this(group, true);
  }

  /**
   * The full flag is not used; only the ID slot is filled, the rest stay zero.
   */
  public nDataGroupStatus(nDataGroup group, boolean full) {
    this.myLongData[sId] = group.getID();
  }

  public void setUniqueID(long l)
  {
    this.myLongData[sId] = l;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    return buffer.toString();
  }

  public long getCurrentNoOfConnections() {
    return this.myLongData[sCurCon];
  }

  public long getTotalNoOfConnections() {
    return this.myLongData[sTotCon];
  }

  public long getUniqueId() {
    return this.myLongData[sId];
  }

  public long getTotalPublished() {
    return this.myLongData[sEvtPub];
  }

  public long getTotalConsumed() {
    return this.myLongData[sEvtCon];
  }

  public long getLastEID() {
    return this.myLongData[sLastEID];
  }

  public long getCurrentNumberOfEvents() {
    return this.myLongData[sNoEvt];
  }

  public synchronized void updateEventsConsumed(long consumed)
  {
    this.myLongData[sEvtCon] += consumed;
    // Only marks the status dirty; observers hear of it later, when setChanged(false) is called.
    setChanged(true);
  }

  public void incrementConnectionCount()
  {
    this.myLongData[sTotCon] += 1L;
    setChanged(true);
  }

  public void incrementPublishCount(int noOfEvents)
  {
    this.myLongData[sEvtPub] += noOfEvents;
    setChanged(true);
  }

  public void incrementSubscribedCount(int queueSize)
  {
    this.myLongData[sEvtCon] += queueSize;
    setChanged(true);
  }

  public void setLastEid(long eid) {
    // Unchanged values do not raise the changed flag, so repeated identical updates trigger no
    // notification.
    if (this.myLongData[sLastEID] != eid)
    {
      this.myLongData[sLastEID] = eid;
      setChanged(true);
    }
  }

  public void setFanoutLatency(long l)
  {
    if (this.myLongData[sFanout] != l)
    {
      this.myLongData[sFanout] = l;
      setChanged(true);
    }
  }

  public long getFanoutLatency() {
    return this.myLongData[sFanout];
  }

  public void readExternal(fEventInputStream in)
    throws IOException, ClassNotFoundException
  {
    byte size = in.readByte();

    // Tolerates a writer with a different slot count: for a count of 11 it fills all 9 slots and
    // reads and drops 2 longs; for a count of 7 slots 7 and 8 keep their old values.
    if (size > this.myLongData.length) {
      int i = 0;
      for (; i < this.myLongData.length; i++) {
        this.myLongData[i] = in.readLong();
      }
      for (; i < size; i++)
        in.readLong();
    }
    else
    {
      for (int i = 0; i < size; i++)
        this.myLongData[i] = in.readLong();
    }
  }

  public void writeExternal(fEventOutputStream out)
    throws IOException
  {
    // The slot count goes first so readers with a different array length can skip or stop.
    out.writeByte((byte)this.myLongData.length);
    for (int i = 0; i < this.myLongData.length; i++)
      out.writeLong(this.myLongData[i]);
  }

  public int getSize()
  {
    return 1;
  }

  public boolean hasChanged()
  {
    return this.hasChanged;
  }

  /**
   * Notifies only on a true-to-false change: after an increment, setChanged(false) runs
   * Observable's setChanged and notifyObservers, then clears the flag, so a second
   * setChanged(false) does nothing.
   */
  public void setChanged(boolean changed) {
    if ((this.hasChanged) && (!changed)) {
      super.setChanged();
      super.notifyObservers();
    }
    this.hasChanged = changed;
  }
}
