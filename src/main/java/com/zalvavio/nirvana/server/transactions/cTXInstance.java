/*
 * Represents one open transaction: its id, channel, event count and a lifetime fixed through
 * convertTTL, plus a timeout task scheduled for that lifetime when the instance is built. Unless
 * the owning handler cancels the task through delTimeoutTask first, the task calls timeoutTX,
 * which deletes the transaction from its channel and drops the instance from the handler.
 */
package com.zalvavio.nirvana.server.transactions;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.server.store.cChannelList;

final class cTXInstance
{
	private final cChannelList myNCL;
	private final long myKey;
    private final int mySize;
    private final cTXHandler myManager;
    private final long myTTL;
    private final cTXScheduler myTimeoutTask;

	public cTXInstance(long aKey,cChannelList aChannel, long aTTL,int size, cTXHandler manager)
	{
      // The timer uses the converted value, so a requested 0 runs out after the maximum TTL,
      // 300000 ms by default.
      long timeTTL = cTXConfiguration.convertTTL(aTTL);
      
      this.myManager = manager;
      this.mySize = size;
      this.myKey = aKey;
      this.myNCL = aChannel;
      this.myTTL = timeTTL;
      myTimeoutTask = new cTXScheduler(this);
      fThreadScheduler.getInstance().addTask(myTimeoutTask, timeTTL);
	}
	
    public void delTimeoutTask()
    {
      fThreadScheduler.getInstance().delTask(myTimeoutTask);
    }

	public long getId()
	{
	  return myKey;
	}

	public long getTTL()
	{
	  return myTTL;
	}

    protected void timeoutTX()
    {
      fLogger.log.report(fLogger.sFailure, "TransactionManager: Transaction " + myKey + " timed out");
      // A failed delete is ignored so the instance is still removed from the handler.
      try
      {
        myNCL.deleteTX(myKey);
      }
      catch (Exception r)
      {

      }
      myManager.remove(this);
    }

    public int getSize()
    {
      return mySize;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////
    public static final class cTXScheduler extends fScheduledTask
    {
      private final cTXInstance inner;

      public cTXScheduler(cTXInstance i)
      {
        this.inner = i;
      }

      public long reSchedule()
      {
        return -1;
      }

      public String getName()
      {
        return "Transaction timeout manager";
      }

      @Override
      public void execute()
      {
        inner.timeoutTX();
      }
    }
    /////////////////////////////////////////////////////////////////////////////////////////
}
