/*
 * Decides whether a durable acknowledgement is processed locally or replicated across the cluster,
 * and for joined shared-queue durables turns it into a queue transaction first. handleEvent
 * resolves the channel and durable from the ack's ids. Only when both are cluster-wide does the
 * ack go to the cluster manager, after waitForClusterState succeeds; otherwise it is passed
 * straight to the wrapped handler. For joined queues, handleSharedQueue dispatches a queue
 * transaction status locally through a request handler built on a connection proxy that drops
 * events. It then returns a rebuilt ack, which is sent on in place of the original.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseProxyConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

public class nDurableAckHandler extends nBaseClusterHandler
{
	
	  nDurableAckHandler(nHandler myHandler)
	  {
	    this.myHandler = myHandler;
	  }

	  public void registerForEvents(nEventDispatcher dispatcher)
	  {
	    nClusterLogger.println(fLogLevel.DEBUG,"Registering User Durable Ack event handling");
	  }

	  public boolean handleEvent(nRequestHandler handler,nEvent event, long timestamp)
	  {
		nEvent event2handle = event;
	    boolean sendToCluster = false;
	    // Any event that is not an nAckEvent fails this cast with a ClassCastException.
	    nAckEvent ackRequest = (nAckEvent) event;
	   
	    // If the channel is not found, sendToCluster stays false and the ack is handed to the
	    // local handler unchanged.
	    cChannelList list = aTlr.get_nChannel(ackRequest.getChannelAttributesId());
	    if (list != null)
	    {
	      nDurableImpl dimpl = list.getDurableManager().find(ackRequest.getNameId());
	      if (dimpl!=null)
	      { 
	        if (dimpl.isClusterWide() && list.getAttributes().isClusterWide())
	        {
	          sendToCluster = true;
	          //Make sure the name is set
	          ackRequest.setName(dimpl.getName());
	          if (dimpl.isJoinedQueue()){
	        	  event2handle = handleSharedQueue(dimpl, list, ackRequest, handler, timestamp);
	        	  if (event2handle == null){
	        		  // A null rebuilt ack, which results from an exception in handleSharedQueue,
	        		  // stops the ack here without forwarding it anywhere.
	        		  return false;
	        	  }
	          }
	        }
	        else if (dimpl.isClusterWide())
	        {
	          // A durable marked cluster-wide on a channel that is not cluster-wide loses the flag
	          // on the durable itself, so later requests for it also stay local.
	          dimpl.setClusterWide(false);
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
	    // Every path returns false, whether the ack was routed, dropped or handled locally.
	    return false;
	  }
	  
	  private nEvent handleSharedQueue(nDurableImpl dimpl, cChannelList list, nAckEvent ackRequest, nRequestHandler handler, long ts){
		  long id = dimpl.getSharedQueueID();
		  if (id == -1){
			  nConstants.logger.log("Durable: Channel "+list.getName()+ " Durable: "+dimpl.getName()+ "shared queue attributes ID not found or not set" );  
		  }
		  nAckEvent newEvt = null;
		  try{

			  nQueueTransactionStatus status = null;
			 
			  // A batch of event ids carries the individual-ack flag, while a single-id ack uses
			  // the constructor without it.
			  if (ackRequest.getEIDs() != null){
				  status = new nQueueTransactionStatus(dimpl.getSharedQueueID(),ackRequest.getEIDs(),ackRequest.isCommit(),ackRequest.isAckIndividual());
			  }else{
				  status = new nQueueTransactionStatus(dimpl.getSharedQueueID(), ackRequest.getEID(), ackRequest.isCommit()); 
			  }
			  // The status is dispatched on behalf of the client's connection, but through a proxy
			  // whose processEvent discards whatever it is given.
			  AckRequestHandler reqHandler = new AckRequestHandler(new AckConnectionProxy(handler.getConnection()));
			  nEventDispatcher.getInstance().dispachEvent(reqHandler, status, ts);
			
			 // The replacement ack is keyed to the channel's attributes and unique id, and it
			 // keeps the original ack's name and request id.
			 newEvt = new nAckEvent(list.getAttributes(),ackRequest.getEID(), list.getAttributes().getUniqueId(), ackRequest.getEIDs(),ackRequest.isAckIndividual(),ackRequest.isCommit());
			 newEvt.setName(ackRequest.getName());
			 newEvt.setRequestId(ackRequest.getRequestId());
		  }catch(Exception e){
			nConstants.logger.warn(e); 
		  }
		return newEvt;  
	}
	  
	  private final class AckConnectionProxy extends fBaseProxyConnection{
		  AckConnectionProxy(fBaseConnection proxy){
			  super(proxy);
		  }

		@Override
		public void processEvent(fBaseEvent evt) throws Exception {}
	  }
	  
	  private final class AckRequestHandler extends nRequestHandler
		{
			AckRequestHandler(fBaseConnection con){
				super(con);
			}
		}

}
