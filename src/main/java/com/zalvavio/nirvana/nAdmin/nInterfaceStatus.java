/*
 * Captures a snapshot of one server interface's counters in a dictionary keyed by one-letter byte
 * keys, and sends that dictionary whole across the stream. The full constructor always stores
 * name, status and byte counts, but stores the driver counters only when a driver is given. Most
 * getters turn a failed lookup into 0, so a partly filled snapshot still reads cleanly. The
 * bandwidth getters return -1 instead.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nInterfaceStatus implements fExternalable
{
  /**
   * Stays null after the default constructor until readExternal runs, so getters and writeExternal
   * need one of the two to have filled it first.
   */
  protected fEventDictionary myData;
  /**
   * These keys are the names stored in the serialised dictionary, so the reading and writing sides
   * must agree on them, and each one must be distinct.
   */
  private static final byte[] sName = "a".getBytes();
  private static final byte[] sStatus = "b".getBytes();
  private static final byte[] sRx = "c".getBytes();
  private static final byte[] sTx = "d".getBytes();
  private static final byte[] sTotCon = "e".getBytes();
  private static final byte[] sAuthTime = "f".getBytes();
  private static final byte[] sFailed = "g".getBytes();
  private static final byte[] sExhTime = "h".getBytes();
  private static final byte[] sIdleCount = "i".getBytes();
  private static final byte[] sExhCount = "j".getBytes();
  private static final byte[] sReadTotal = "m".getBytes();
  private static final byte[] sWriteTotal ="n".getBytes();
  private static final byte[] sCurrentVended ="o".getBytes();
  // Returned for the bandwidth totals when they were not recorded
  public static final long BANDWITH_TOTAL_UNINITIALIZED = -1;

  public nInterfaceStatus()
  {
  }

  public nInterfaceStatus(String interfaceName, int status, long rx, long tx, fServerDriver driver)
  {
    myData = new fEventDictionary();
    myData.put(sName, interfaceName);
    myData.put(sStatus, status);
    myData.put(sRx, rx);
    myData.put(sTx, tx);
    
    if (driver != null)
    {
      myData.put(sTotCon, driver.getTotalConnections());
      myData.put(sAuthTime, driver.getAuthTime());
      myData.put(sFailed, driver.getTotalFailedConnections());
      myData.put(sExhTime, driver.getZeroThreadTime());
      myData.put(sIdleCount, driver.getThreadIdleCount());
      myData.put(sExhCount, driver.getZeroThreadCount());
      myData.put(sCurrentVended, driver.getCurrentConnections());
      // Bandwidth totals are copied only when the driver has a usage record and monitoring is
      // switched on; otherwise both are stored as -1 so readers can tell "not recorded" apart from
      // zero traffic.
      if(driver.getUsage() != null && fConnectionDetails.sAllowBandwidthMonitoring) // only populate if bandwidth monitoring is enabled
      {
        myData.put(sReadTotal,driver.getUsage().getReadTotal());
        myData.put(sWriteTotal, driver.getUsage().getWriteTotal());
      }else
      {
        myData.put(sReadTotal,BANDWITH_TOTAL_UNINITIALIZED);
        myData.put(sWriteTotal,BANDWITH_TOTAL_UNINITIALIZED);
      }
      
    }
  }

  public String getName()
  {
    return (myData.getString(sName));
  }
  public int getCurrentVended()
  {
    // Any exception from the lookup, for example when no driver was given, is reported as 0 vended
    // connections.
    try
    {
      return (myData.getInt(sCurrentVended));
    }
    catch (Exception e)
    {
      return 0;
    }
  }
  public long getReadTotal(){
    fStringEntry fe = new fStringEntry(sReadTotal);
    // Checks for the key in its string form through fStringEntry. A snapshot built with a null
    // driver has no bandwidth keys, so it returns -1 rather than failing.
    if (myData.containsKey(fe.getString()))
      return (myData.getLong(sReadTotal));
    else return BANDWITH_TOTAL_UNINITIALIZED; 
  }
  public long getWriteTotal(){
    fStringEntry fe = new fStringEntry(sWriteTotal);
    if (myData.containsKey(fe.getString()))
      return (myData.getLong(sWriteTotal));
    else return BANDWITH_TOTAL_UNINITIALIZED;
    
  }
  
  /**
   * Unlike most getters, this one does not catch exceptions, so a lookup failure reaches the
   * caller, as in getName.
   */
  public int getStatus()
  {
    return (myData.getInt(sStatus));
  }

  public long getExhaustedTime()
  {
    try
    {
      return myData.getLong(sExhTime);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public int getIdleThreads()
  {
    try
    {
      return myData.getInt(sIdleCount);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public int getExhaustedCount()
  {
    try
    {
      return myData.getInt(sExhCount);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public long getByteTX()
  {
    try
    {
      return myData.getLong(sTx);
    }
    catch (Exception e)
    {
      return 0;
    }

  }

  public long getByteRX()
  {
    try
    {
      return myData.getLong(sRx);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public long getTotalConnections()
  {
    try
    {
      return myData.getLong(sTotCon);
    }
    catch (Exception e)
    {
      return 0;
    }

  }

  public long getAuthTime()
  {
    try
    {
      return myData.getLong(sAuthTime);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public long getFailedConnections()
  {
    try
    {
      return myData.getLong(sFailed);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public void readExternal(fEventInputStream i_in) throws IOException, ClassNotFoundException
  {
    // Replaces any existing dictionary with a fresh one, so nothing from an earlier state survives
    // the read.
    myData = new fEventDictionary();
    myData.readExternal(i_in);
  }

  public void writeExternal(fEventOutputStream i_out) throws IOException
  {
    myData.writeExternal(i_out);
  }

}
