package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;
import java.util.BitSet;

/**
 * Request to set all selected flags.
 */
public class nAdminAsyncDataSet  extends nEvent
{
  static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";   //$NON-NLS-1$


  /**
   * These bit positions index the BitSet and the long written on the wire. For example, realm plus
   * connection stats gives 1 | 4 = 5.
   */
  private static final int REALM_STATS       = 0;
  private static final int CHANNEL_STATS     = 1;
  private static final int CONNECTION_STATS  = 2;
  private static final int DATA_GROUP_STATS  = 3;
  private static final int INTERFACE_STATS   = 4;
  private static final int THREADPOOL_STATS  = 5;


  /**
   * New requests add flags unless setIsAdd(false) is called.
   */
  private boolean isAdd = true;
  protected BitSet myBitSet = new BitSet();

  public nEvent createInstance()
  {
    return new nAdminAsyncDataSet();
  }

  /**
   * Create an instance of this object
   */
  public nAdminAsyncDataSet()
  {
    // Event id 45 is the id nAdminEventFactory maps to this class.
    super(nEventFactory.ADMIN_SET_ASYNC_DATA);
  }

  /**
   * Create an instance of this object with the long flag
   * @param aStatsFlag the bit map of stats flags to set
   */
  public nAdminAsyncDataSet(long aStatsFlag)
  {
    super(nEventFactory.ADMIN_SET_ASYNC_DATA);
    // Bits set in the flag are turned on; for example, 3 enables realm and channel stats.
    setStats(aStatsFlag);
  }

  /**
   * Sets whether the flags are being added or removed
   *
   * @param aIsAdd
   */
  public void setIsAdd(boolean aIsAdd)
  {
    isAdd = aIsAdd;
  }

  /**
   * Returns true if these flags are being added, false if removed
   *
   * @return a boolean value indicating whether flags are being added or not
   */
  public boolean isAdd()
  {
    return isAdd;
  }

  /**
   * Enables realm level statistics for this user
   */
  public void enableRealmStats()
  {
    myBitSet.set(REALM_STATS);
  }

  /**
   * Enables channel level statistics for this user
   */
  public void enableChannelStats()
  {
    myBitSet.set(CHANNEL_STATS);
  }

  /**
   * Enables connection level statistics for this user
   */
  public void enableConnectionStats()
  {
    myBitSet.set(CONNECTION_STATS);
  }

  /**
   * Enables datagroup level statistics for this user
   */
  public void enableDataGroupStats()
  {
    myBitSet.set(DATA_GROUP_STATS);
  }

  /**
   * Enables interface level statistics for this user
   */
  public void enableInterfaceStats()
  {
    myBitSet.set(INTERFACE_STATS);
  }

  /**
   * Enables threadpool stats
   */
  public void enableThreadPoolStats()
  {
    myBitSet.set(THREADPOOL_STATS);
  }

  /**
   * Returns true if realm statistics is enabled
   * @return true if realm stats are being published
   */
  public boolean isRealmStats()
  {
    return  myBitSet.get(REALM_STATS);
  }

  /**
   * Returns true if channel statistics is enabled
   * @return true if channel stats are being published
   */
  public boolean isChannelStats()
  {
    return  myBitSet.get(CHANNEL_STATS);
  }

  /**
   * Returns true if connection statistics is enabled
   * @return true if connection stats are being published
   */
  public boolean isConnectionStats()
  {
    return  myBitSet.get(CONNECTION_STATS);
  }

  /**
   * Returns true if datagroup statistics is enabled
   * @return true if datagroup stats are being published
   */
  public boolean isDataGroupStats()
  {
    return  myBitSet.get(DATA_GROUP_STATS);
  }

  /**
   * Returns true if interface statistics is enabled
   * @return true if interface stats are being published
   */
  public boolean isInterfaceStats()
  {
    return  myBitSet.get(INTERFACE_STATS);
  }

  /**
   * Returns true if threadpool statistics is enabled
   * @return true if threadpool stats are being published
   */
  public boolean isThreadPoolStats()
  {
    return  myBitSet.get(THREADPOOL_STATS);
  }

  /**
   * Resets all flags
   */
  public void reset()
  {
    // Clears only the stats bits; the add/remove setting is kept.
    myBitSet.clear();
  }

  /**
   * Packs set bits into a long with bit j at position j. For example, bits 0 and 2 give 5.
   */
  protected long convertBitMap()
  {
    int pos = 1;
    long retval = 0;
    for (int j=0;j<myBitSet.size();j++)
    {
        if ( myBitSet.get(j) == true )
          retval = retval | pos;
        pos *= 2;
    }
    return retval;
  }

  /**
   * ORs the flag's bits into the current set without clearing bits already set.
   */
  protected void setStats(long flag)
  {
    int mask= 1;
    for (int j=0;j<63;j++)
    {
      if ( (flag & mask) != 0)
      {
        myBitSet.set(j);
      }
      mask = mask << 1;
    }
  }

  protected void performRead(fEventInputStream aInStream) throws IOException, ClassNotFoundException
  {
    isAdd = aInStream.readBoolean();
    // A fresh set stops flags from an earlier read of a reused instance from carrying over.
    myBitSet = new BitSet();
    setStats(aInStream.readLong());
  }

  protected void performWrite(fEventOutputStream aOutStream) throws IOException
  {
    aOutStream.writeBoolean(isAdd);
    aOutStream.writeLong(convertBitMap());
  }

}
