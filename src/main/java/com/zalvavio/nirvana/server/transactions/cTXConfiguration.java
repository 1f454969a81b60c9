/*
 * Holds the transaction limits as static values that every part of the transaction code reads
 * through the static getters. Constructing an instance registers the TransactionManager
 * configuration group with its three settings, seeded from the current static values. It then
 * registers itself as listener and runs configure on the group so the statics pick up any stored
 * values. Later calls to configure overwrite the same statics, so a change is seen by all handlers
 * at once.
 */
package com.zalvavio.nirvana.server.transactions;

import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.logger.fLogger;

public final class cTXConfiguration implements fConfigurationListener
{
    public static final String sName = "TransactionManager";
    /**
     * Zero means no per-transaction event limit; createTXManager only checks the limit when this
     * is above zero.
     */
    private static int sMyMaxEvents = 0;

    private static long sMyTimeThreshold = 1000L;
    private static long sMyMaxTTL = 300000L;
    
    /**Registers the transaction manager configuration group and applies its current values */
    public cTXConfiguration()
    {
      try
      {
        fConfigManager.createGroup(sName,"Nirvana Transaction Management",false, true);
        fConfigManager.addGroupConfig(sName,"MaxTransactionTime",Long.toString(sMyMaxTTL),"Time in milliseconds that a transaction will be kept active","A large number will cause the server to hang on to these transactions in memory",2,1000L,Long.MAX_VALUE);
        fConfigManager.addGroupConfig(sName,"MaxEventsPerTransaction",Long.toString(sMyMaxEvents),"The maximum number of events per transaction, a 0 indicates no limit","",1,0L,Long.MAX_VALUE);
        fConfigManager.addGroupConfig(sName,"TTLThreshold",Long.toString(sMyTimeThreshold),"The minimum time in milliseconds, below which the server will not store the Transaction ID","",1,1000L,60000L);        
      }
      catch(fConfigException e)
      {
        fLogger.log.report(fLogger.sFailure,e);                            
      }
      
      // Kept apart from the block above so that a failure adding the settings still lets the
      // listener register and the current values load.
      try
      {
        fConfigManager.addConfigListener(sName,this);   
        configure(fConfigManager.getGroup(sName));
      }
      catch(fConfigException e)
      {
        fLogger.log.report(fLogger.sFailure,e);                
      }      
    }
    
    public String getName()
    {
      return sName;
    }
    
    public static int getMaxEvents()
    {
      return sMyMaxEvents;
    }
    
    public static long getMaxTTL()
    {
      return sMyMaxTTL;
    }
    
    /**
     * Maps a requested lifetime onto the allowed range: -2, 0 or anything above the maximum become
     * the maximum. With the default 300000, 0 gives 300000, 500000 gives 300000 and 2000 stays
     * 2000; any other negative, such as -1, comes back unchanged.
     */
    public static long convertTTL(long aTTL)
    {
      if(aTTL == -2)
      {
        aTTL=getMaxTTL();
      }
      if(aTTL == 0 || aTTL > getMaxTTL())
      {
        aTTL=getMaxTTL();
      }      
      return aTTL;
    }
    
    public static long getTimeThreshold()
    {
      return sMyTimeThreshold;
    }
    
    public void configure(fConfigObject object)
    {
      java.util.List<fConfigObjectItem> items = object.getObjects();
      for (fConfigObjectItem item : items)
      {
        // Keys match without regard to case, and a value that fails to convert is skipped
        // silently, leaving the previous value in place while the remaining items are still
        // applied.
        try
        {
          if(item.getKey().equalsIgnoreCase("MaxTransactionTime"))
          {
            sMyMaxTTL = item.getValueAsLong();
          }
          else
            if(item.getKey().equalsIgnoreCase("MaxEventsPerTransaction"))
            {
              sMyMaxEvents = item.getValueAsInt();
            }
            else
              if(item.getKey().equalsIgnoreCase("TTLThreshold"))
              {
                sMyTimeThreshold = item.getValueAsInt();
              }
        }
        catch (Exception e)
        {
        }
      }      
    }
}
