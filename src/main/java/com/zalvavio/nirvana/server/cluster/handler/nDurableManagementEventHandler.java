/*
 * Routes a named-subscription management request either through the cluster or to the local
 * handler, depending on whether the channel and its durable are cluster-wide. The durable is
 * looked up under a lock on the channel, first by name id and then by name, and the channel's
 * closed flag is read under the same lock so both reflect one state. A closed channel gets a
 * channel-not-found reply and nothing is forwarded. Cluster routing waits on waitForClusterState,
 * then hands the request, or a copy of it, to the cluster manager together with the wrapped
 * handler.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

final class nDurableManagementEventHandler extends nBaseClusterHandler
{
  nDurableManagementEventHandler(nHandler myHandler)
  {
    this.myHandler = myHandler;
  }

  public void registerForEvents(nEventDispatcher dispatcher)
  {
    nClusterLogger.println(fLogLevel.DEBUG,"Registering User Named Object event handler");
  }

  public boolean handleEvent(nRequestHandler handler,nEvent event, long timestamp)
  {
	nEvent event2handle = event;
    boolean sendToCluster = false;
    nManageNamedSub subRequest = (nManageNamedSub) event;   
    cChannelList list = aTlr.get_nChannel(subRequest.getChannelAttributesId());
    if (list != null)
    {
      nDurableImpl dimpl = null;
      boolean isclosed = false;
      synchronized (list)
      {
        isclosed = list.isClosed();
        if (!isclosed)
        {
          dimpl = list.getDurableManager().find(subRequest.getNameId());
          // The name is only a fallback, used when the id lookup finds nothing and the request has
          // a name.
          if (dimpl==null && subRequest.getName()!=null)
          {
            dimpl = list.getDurableManager().find(subRequest.getName());
          }
        }
      }
      if (isclosed)
      {
        try
        {
          sendReply(handler.getConnection(),nChannelNotFoundExceptionEventFactory.getEvent(handler.getConnection(),subRequest.getChannelAttributesId(),"ManageNamedSub",event2handle.getId()));
        }
        catch (Exception e)
        {
          //Ignore
        }
        // Closed channels end here, even when sending the error reply threw.
        return false;
      }

      if (dimpl!=null)
      { 
        if (dimpl.isClusterWide() && list.getAttributes().isClusterWide())
        {
          sendToCluster = true;
          subRequest.setClusterWide(true);  
          // Get requests are forwarded unchanged. Other commands with a null or empty name are
          // replaced by a copy; for example, a name of "" has length 0, so needs2Change is true.
          if (subRequest.getCommand() != nManageNamedSub.sGet)
          {
            boolean needs2Change = subRequest.getName()==null;
            if (subRequest.getName()!=null)
            {
              needs2Change = subRequest.getName().length()<1;
            }
            if (needs2Change)
            {
              event2handle = (nEvent) new nManageNamedSub(subRequest);
              ((nManageNamedSub) event2handle).setClusterWide(true);
              ((nManageNamedSub) event2handle).setRequestId(subRequest.getRequestId());
            }
          }
        }
        else if (subRequest.isClusterWide())
        {
          // When the durable exists, its own flag and the channel's flag decide the route, and the
          // client's cluster-wide flag is cleared unless both are set.
          subRequest.setClusterWide(false);
        }
      }
      else
      {
        // When no durable is found, the client's cluster-wide request counts only if the channel
        // is cluster-wide too.
        if (subRequest.isClusterWide() && list.getAttributes().isClusterWide())
        {
          sendToCluster = true;
        }
        else if (subRequest.isClusterWide())
        {
          subRequest.setClusterWide(false);
        }
      }
    }
     
    if (sendToCluster)
    {
      if (!waitForClusterState(handler))
      {
        return false;
       }      
      nClusterManager.getInstance().userRequest(handler, event2handle, timestamp, myHandler);
    }
    else
    {
      myHandler.handleEvent(handler, event2handle, timestamp);
    }
    return false;
  }
}
