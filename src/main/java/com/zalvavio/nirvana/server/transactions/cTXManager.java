/*
 * Single shared registry of transaction handlers by name, filled through createTransactionHandler
 * and reached via getInstance or getManager. isCommitted asks each handler in turn for a commit
 * record, and shutdown closes every handler and empties the registry.
 */
package com.zalvavio.nirvana.server.transactions;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.server.cluster.nClusterManager;

public final class cTXManager
{
 private static final cTXManager myInstance = new cTXManager();
////////////////////////////////////////////////////////////////////////////////////////////
//
// Private members
//
////////////////////////////////////////////////////////////////////////////////////////////
  private final String2ObjectOpenAddressingHashMap<cTXHandler> myTXHandlers = new String2ObjectOpenAddressingHashMap<cTXHandler>();

	public static cTXManager getInstance()
	{
	  return myInstance;
	}
	
	
	public cTXHandler createTransactionHandler(String aName,String aCommitChannel, String aDelayChannel, boolean aIsClusterBased)
	{
	  // An existing handler of the same name is returned as is, and this call's channel names and
	  // cluster flag are then ignored.
	  cTXHandler handler = myTXHandlers.get(aName);
      if(handler == null)
      {
        handler = new cTXHandler(aName,aCommitChannel,aDelayChannel,aIsClusterBased);
        try
        {
          myTXHandlers.put(aName,handler);
        }
        catch (Exception e)
        {
         fLogger.log.report(fLogger.sFatal,e);
        }
      }
      return handler;
	}
	
	public nEvent isCommitted(long anEID)
	{
	  nTXIsCommitted event = null;
	  
	  //We could get more than one handler here if we have multiple channels, but we should bail as soon as we have a match
	  for(cTXHandler handler : myTXHandlers.values())
      {
        // Cluster-wide handlers are only asked once the cluster manager has started; each asked
        // handler may poll for up to sMyTXDelay ms before returning, and the first record found
        // ends the search.
        if((handler.isClusterWide() && nClusterManager.isStarted()) || !handler.isClusterWide())
        {
          event = handler.isCommitted(anEID);
        }
        if(event != null)
        {
          break;
        }
      }
	  return event;
	}
	
	public cTXHandler getManager(String aName)
	{
	  return myTXHandlers.get(aName);
	}
	
	public void shutdown()
	{
	  for(cTXHandler handler : myTXHandlers.values())
	  {
	    handler.close();
	  }
	  myTXHandlers.clear();
	}
}
