/*
 * Keeps a named set of open transactions, each a cTXInstance keyed by id, and records their
 * outcome as nTXIsCommitted events on a commit channel that isCommitted later looks up. The commit
 * and delay channels are found or created once in the constructor, after which a reload task is
 * scheduled on the delay channel. createTXManager opens or extends a transaction and arms its
 * timeout, finishedTXManager closes it and writes its state, and commitPublish writes a committed
 * record without a tracked instance. The synchronized methods share the handler's monitor, which
 * isCommitted releases while it waits.
 */
package com.zalvavio.nirvana.server.transactions;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public final class cTXHandler
{
  /**
   * Upper bound in milliseconds on how long a cluster-based lookup polls for a missing commit
   * record; at 100 ms per wait the default allows 50 attempts.
   */
  public static long sMyTXDelay = 5000L;
////////////////////////////////////////////////////////////////////////////////////////////
//
// Private members
//
////////////////////////////////////////////////////////////////////////////////////////////
	private final String myName;
    /**
     * Open transactions by id; entries leave on finish, on timeout, or when a later
     * createTXManager for the same id replaces them.
     */
    private final Long2ObjectOpenAddressingHashMap<cTXInstance> myCurrentTransactions = new Long2ObjectOpenAddressingHashMap<cTXInstance>();
	private cChannelList myTXCommitChannel = null;
	private cChannelList myDelayedChannel = null;
	private boolean isClusterBased;
////////////////////////////////////////////////////////////////////////////////////////////
//
// Initialise the channels on startup.
//
////////////////////////////////////////////////////////////////////////////////////////////
  public cTXHandler(String aName, String aCommitChannel,String aDelayChannel,boolean aIsClusterBased)
  {
    this.myName = aName;
    this.isClusterBased = aIsClusterBased;
    reload(aCommitChannel,aDelayChannel,aIsClusterBased);
	}

	public String getName()
	{
	  return myName;
	}
 
////////////////////////////////////////////////////////////////////////////////////////////
//
//Close the commit and delay channels.
//
////////////////////////////////////////////////////////////////////////////////////////////
  public void close()
  {
	  myTXCommitChannel.close();
	  myDelayedChannel.close();
	  myCurrentTransactions.clear();
	}
//////////////////////////////////////////////////////////////////////////////////////////////
  public synchronized void createTXManager(long aId, cChannelList aChannel, long aTimeOut, int aNoEvents) throws nException
  {
      int myNoEvents = aNoEvents;

      // A repeat call for an id already open folds the earlier event count into the new one and
      // cancels the earlier timeout, so one instance and one timer exist per id. With a limit of
      // 100, an earlier 60 plus a new 50 gives 110 and throws, by which point the earlier instance
      // has already been removed.
      cTXInstance ti = myCurrentTransactions.remove(aId);
      if (ti != null)
      {
        myNoEvents += ti.getSize();
        ti.delTimeoutTask();
      }

      if (cTXConfiguration.getMaxEvents() > 0 && myNoEvents > cTXConfiguration.getMaxEvents())
      {
        throw new nException(Integer.toString(cTXConfiguration.getMaxEvents()));
      }

      ti = new cTXInstance(aId,aChannel, aTimeOut, myNoEvents, this);
      try
      {
        myCurrentTransactions.put(ti.getId(), ti);
      }
      catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure, e);
      }
	}
//////////////////////////////////////////////////////////////////////////////////////////////
//The times the Transaction state has changed we must update the store.
	
  public synchronized void updateStore(nTXIsCommitted result)
  {
    try
    {
      // An existing event with the same key is purged first so the store holds one state record
      // per transaction, then the last EID is raised if this key lies beyond it.
      if (myTXCommitChannel.getEvent(result.getKey()) != null)
      {
        myTXCommitChannel.getEventManager().purgeEvents(result.getKey());
      }
      myTXCommitChannel.getEventManager().putEvent(result);
      if (myTXCommitChannel.getLastEID() < result.getKey())
      {
        myTXCommitChannel.getEventManager().setLastEID(result.getKey());
      }
    }
    catch (Exception e)
    {
      fLogger.log.report(fLogger.sFailure, e);
    }
  }
	
	public synchronized void commitPublish(long aTXID, long aTime, boolean peristent, long aStartEID,long aEndEID,String aChannelName)
	{
      // Negative ids and times at or below the threshold are not stored at all; a time of 500 with
      // the default threshold of 1000 returns here.
      if(aTXID <0)
      {
        return;
      }
      if(aTime <= cTXConfiguration.getTimeThreshold())
      {
        return;
      }
	  nTXIsCommitted tx = new nTXIsCommitted(aTXID);
	  // convertTTL caps the lifetime at the maximum, so a time of 900000 is stored with a TTL of
	  // 300000.
	  long xtime = cTXConfiguration.convertTTL(aTime);
	  
	  tx.setTTL(xtime); 
	  tx.setState(nTXIsCommitted.COMMITTED);
	  tx.setPersistant(peristent);
		if(xtime > cTXConfiguration.getTimeThreshold())
		{
	  
	  try
	  {
	    myTXCommitChannel.getEventManager().putEvent(tx);
	    if(cConstants.debug)
	    {
	      fLogger.println("Committed tx id " + aTXID + " on channel " + aChannelName + " start:" + aStartEID + " end:" + aEndEID);
	    }
	    // Only non-persistent commits move the channel's last EID forward.
	    if(myTXCommitChannel.getLastEID() < aTXID && !peristent)
	    {
	      myTXCommitChannel.getEventManager().setLastEID(aTXID);
	    }
	  }
	  catch (Exception e)
	  {
	    fLogger.log.report(fLogger.sFailure,e);
	  }
		}
	}
	  
//////////////////////////////////////////////////////////////////////////////////////////////
	public void setSync(boolean aSync)
	{
	  myTXCommitChannel.setSync(aSync);
      myDelayedChannel.setSync(aSync);
	}
	
    public void setPercentFree(int aPC)
    {
      myTXCommitChannel.getEventManagementThread().setMaintThreshold(aPC);
      myDelayedChannel.getEventManagementThread().setMaintThreshold(aPC);
    }    
////////////////////////////////////////////////////////////////////////////////////////////
//
//Set the sync batch size on both the commit and delay channels.
//
////////////////////////////////////////////////////////////////////////////////////////////
public void setSyncBatchSize(int aBatchSize)
{
    myTXCommitChannel.setSyncBatchSize(aBatchSize);
    myDelayedChannel.setSyncBatchSize(aBatchSize);
}

////////////////////////////////////////////////////////////////////////////////////////////
//
//Set the sync batch time on both the commit and delay channels.
//
////////////////////////////////////////////////////////////////////////////////////////////
public void setSyncBatchTime(int aBatchTime)
{
    myTXCommitChannel.setSyncBatchTime(aBatchTime);
    myDelayedChannel.setSyncBatchTime(aBatchTime);
}
	
	/**
	 * Ending a transaction cancels its timeout before removing it, so the timeout task cannot
	 * later delete a transaction whose state is written here. An id that is not open is logged and
	 * reported by an nException whose message is the id.
	 */
	public synchronized void finishedTXManager(long aId, int aState) throws nException
	{
		cTXInstance ti = myCurrentTransactions.get(aId);
		if(ti != null)
		{
		  ti.delTimeoutTask();
	      remove(ti);
	      nTXIsCommitted iscom = new nTXIsCommitted(aId);
	      iscom.setTTL(ti.getTTL());      
	      
	      iscom.setState(aState);
	      // The state record is written only when the instance's converted TTL exceeds the
	      // threshold, the same rule commitPublish applies.
	      if(ti.getTTL() > cTXConfiguration.getTimeThreshold())
	      {
	      try
	      {
	        myTXCommitChannel.getEventManager().putEvent(iscom);
	        if(myTXCommitChannel.getLastEID() < aId)
	        {
	          myTXCommitChannel.getEventManager().setLastEID(aId);
	        }
	      }
	      catch (Exception e)
	      {
	        fLogger.log.report(fLogger.sFailure,e);
	      }	      
	      }
		}
		else
		{
		  fLogger.log.report(fLogger.sInformative,"TransactionManager: Transaction " + aId +" Could not be found");
		  throw new nException(Long.toString(aId));
		}
	}

    public synchronized nTXIsCommitted isCommitted(long anEID)
    {
      nTXIsCommitted event = performLookup(anEID);
      long time = 0;

      // When the channels are cluster wide and the commit channel is not yet recovered, the record
      // may still be on its way, so the lookup retries every 100 ms until found, recovered, or
      // sMyTXDelay has passed. wait releases this handler's monitor, letting updateStore and the
      // other synchronized methods run meanwhile; an interrupt is swallowed and the 100 ms is
      // still counted.
      if (isClusterBased && event == null)
      {
        while (event == null && time < sMyTXDelay && !myTXCommitChannel.isRecovered())
        {
          try
          {
            wait(100);
            time = time + 100;
          }
          catch (Throwable e)
          {
          } // Just somthing we can catch and ignore
          event = performLookup(anEID);
        }
      }

      return event;
    }

    private nTXIsCommitted performLookup(long anEID)
    {
      return (nTXIsCommitted)myTXCommitChannel.getEvent(anEID);
    }
	
	public cChannelList getDelayChannel()
	{
	 return myDelayedChannel;
	}
	
	/**
	 * Only fills a channel field that is still null, first reusing an existing channel of that
	 * name and otherwise creating one. Commit records live for the maximum TTL while the delay
	 * channel is created with a TTL of 0; if creation fails the field stays null and the failure
	 * is only logged.
	 */
	private void reload(String aCommitChannel,String aDelayChannel,boolean aIsCluster) 
	{
      if(myTXCommitChannel == null)
      {
        myTXCommitChannel = tlr.getInstance().get_nChannel(aCommitChannel);
        if (myTXCommitChannel == null)
        {
          try
          {
            nChannelAttributes atts = new nChannelAttributes(aCommitChannel, cTXConfiguration.getMaxEvents(), cTXConfiguration.getMaxTTL(), cConstants.sServerStoreType);
            atts.setClusterWide(aIsCluster);
            myTXCommitChannel = nChannelMgntEventHandler.createServerChannel(atts, cConstants.sMyMaintThreshold);
          }
          catch (Exception e)
          {
            fLogger.log.report(fLogger.sFailure, e);
          }
        }
      }
      if(myDelayedChannel == null)
      {
        myDelayedChannel = tlr.getInstance().get_nChannel(aDelayChannel);
        if (myDelayedChannel == null)
        {
          try
          {
            nChannelAttributes atts = new nChannelAttributes(aDelayChannel, cTXConfiguration.getMaxEvents(), 0L, cConstants.sServerStoreType);
            atts.setClusterWide(aIsCluster);
            myDelayedChannel = nChannelMgntEventHandler.createServerChannel(atts, cConstants.sMyMaintThreshold);
          }
          catch (Exception e)
          {
            fLogger.log.report(fLogger.sFailure, e);
          }
        }
      }    
      
      setSync(cConstants.sSyncPrivateStores);
      // Delayed-publishing entries are reloaded by a task run 1000 ms later rather than inline.
      fThreadScheduler.getInstance().addTask(new cTXReloadTask(myDelayedChannel),1000L);
    }
	
	/**
	 * Called both by finishedTXManager and by an instance's own timeout.
	 */
	public void remove(cTXInstance aInstance)
	{
	  myCurrentTransactions.remove(aInstance.getId());
	}
	
   /**Returns whether this handler's channels are cluster wide
    *
    */
   public boolean isClusterWide()
   {
     return isClusterBased;
   }	  
///////////////////////////////////////////////////////////////////////////////////////////////
}
