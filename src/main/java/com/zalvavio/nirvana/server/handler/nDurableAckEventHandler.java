/*
 * Acknowledges or rolls back events for a named subscriber on a channel and replies to the client.
 * handleEvent finds the channel, then the durable by name or numeric id, and takes the commit path
 * only for a commit with a non-negative event id; anything else is treated as a rollback. For a
 * joined shared queue that is not cluster-wide, the work is dispatched as a queue transaction
 * status event whose replies pass through a proxy connection back to the client. Otherwise the
 * durable's position is updated under the channel's lock, with indexed durables handled per
 * consumer on the requesting connection. When no earlier return is taken, the ack event itself is
 * echoed back as the reply.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseProxyConnection;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.channelIterator.IndexedDurableHandler;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class nDurableAckEventHandler extends nHandler
{
    @Override
    public void registerForEvents(nEventDispatcher eventDispatch) {
        nConstants.logger.debug("Registering Named Object management event handler");
        // Only ACK_NAMEDSUB events are routed here, which is what makes the unchecked cast to
        // nAckEvent in handleEvent hold.
        eventDispatch.addEventHandler(nEventFactory.ACK_NAMEDSUB, this, "Ack a named subscriber event");
    }
    
    @Override
    public boolean handleEvent(nRequestHandler Handler, nEvent evt ,long sessionId)
    {
        final nAckEvent e = (nAckEvent) evt;
        final fBaseConnection conn = Handler.getConnection();
                
        try
        {
            //Locate My Channel
            cChannelList myChannel = aTlr.get_nChannel(e.getChannelAttributesId());
            // A missing channel skips every state change but still reaches the echo of the ack at
            // the end.
            if (myChannel != null)
            {
                nChannelQueueTask.checkRestarted(myChannel);
                nDurableNameManager nm = myChannel.getDurableManager();
                
                // With no durable manager the client gets a channel-not-found exception tagged
                // "DurableClosed" instead of the echoed ack; a failure to send it is only logged.
                if (nm == null)
                {
                    try
                    {
                        sendReply(Handler.getConnection(), nChannelNotFoundExceptionEventFactory.getEvent(Handler.getConnection(), e.getChannelAttributesId(), "DurableClosed", evt.getId()));
                        return false;
                    }
                    catch (Exception e2)
                    {
                        cConstants.logger.info(e2);
                        return false;
                    }
                }
                
                nDurableImpl myDurableEvent = null;
                
                // A name, when present, takes precedence over the numeric id.
                if (e.getName() != null)
                {
                    myDurableEvent = nm.find(e.getName());
                }
                else
                {
                    myDurableEvent = nm.find(e.getNameId());
                }
                
                if (myDurableEvent != null)
                {
                    // Both conditions are needed, so a commit carrying an EID of -1 falls into the
                    // rollback branch.
                    if(e.isCommit() && e.getEID() >= 0)
                    {
                        if (com.zalvavio.nirvana.server.config.cConstants.debug)
                            nConstants.logger.info("Ack rec'd for event "+e.getEID()+" on "+myChannel.getName()+" from "+conn.getID());

                        if(myDurableEvent.isJoinedQueue())
                        {
                        	// A false result means the ack was handed to the queue transaction
                        	// path, whose proxy sends the reply, so returning here avoids a second
                        	// reply; cluster-wide queues return true and continue to the local
                        	// update.
                        	if (!handleSharedQueueAck(myDurableEvent, e, conn, Handler)) return false;
                        }
                        
                        // Locking the channel serialises this position change with other code that
                        // locks the same channel object.
                        synchronized(myChannel)
                        {
                        	if(myDurableEvent.isIndexBased())
                        	{
                        		handleIndexedAck(myDurableEvent,e,Handler);
                        	}
                        	else
                        	{
                        		myDurableEvent.setLastAck(e.getEID());
                        	}
                        }
                    }
                    else
                    {
                        // Rollback
                        if (com.zalvavio.nirvana.server.config.cConstants.debug)
                            nConstants.logger.info("Rollback rec'd for event "+e.getEID()+" on "+myChannel.getName()+" from "+conn.getID());

                        synchronized(myChannel)
                        {
                            // The read position is moved back to the last acknowledged event
                            // before any queue or index handling.
                            myDurableEvent.setCurrentEID(myDurableEvent.getLastAck());
                        }

                        if(myDurableEvent.isJoinedQueue())
                        {
                        	if (!handleSharedQueueRollback(myDurableEvent, e, conn, Handler)) return false;
                        }
                        
                        synchronized(myChannel)
                        {
                        	if(myDurableEvent.isIndexBased())
                        	{
                        		handleIndexedRollback(myDurableEvent,e,Handler);
                        	}
                        	else if(myDurableEvent.getStatus() != null)
                            {
                                myDurableEvent.getStatus().setLastRead(fTimer.currentTimeMillis()); 
                            }
                        }
                        
                    }
                }
            }
            // Also reached when the channel or durable was not found, so the client always gets
            // its ack back on those paths.
            sendReply(conn, e);
        }
        catch (Exception e1)
        { 
            // Every exception, including a failed reply, is logged and swallowed; the method
            // returns false on every path.
            nConstants.logger.fatal(e1);
        }
        return false;
    }
    
	/**
	 * Records the last ack, then for a non-cluster-wide queue builds a committing status, using
	 * the single EID when no EID list is present and the list plus the ack-individual flag
	 * otherwise. Returns false once the event is dispatched, true when the caller must continue.
	 */
	private static boolean handleSharedQueueAck(nDurableImpl myDurableEvent, nAckEvent e, fBaseConnection conn, nRequestHandler Handler) throws IOException 
	{
		myDurableEvent.setLastAck(e.getEID());

		if(!myDurableEvent.isClusterWide())
		{
			nQueueTransactionStatus event;
			if (e.getEIDs() == null)
			{
				event = new nQueueTransactionStatus(myDurableEvent.getSharedQueueID(), e.getEID(), true);
			}
	    	else
	    	{
	    		event = new nQueueTransactionStatus(myDurableEvent.getSharedQueueID(), e.getEIDs(), true, e.isAckIndividual());
	    	}
	    	
	    	TransactionConnectionProxy proxy = new TransactionConnectionProxy(conn, e);
	    	QueueTransactionRequestHandler reqHandler = new QueueTransactionRequestHandler(proxy);
	    	// The cast requires the caller's handler to be a cUserRequestHandler; otherwise the
	    	// ClassCastException ends in handleEvent's catch and no reply is sent.
	    	nEventDispatcher.getInstance().dispachEvent(reqHandler, event, ((cUserRequestHandler) Handler).getSessionId());
	
	    	return false;
		}
		
		return true;
	}
	
	/**
	 * Refreshes the durable's last-read time, then for a non-cluster-wide queue dispatches a
	 * non-committing status and returns false; returns true when it is cluster-wide or no event
	 * was built.
	 */
	private static boolean handleSharedQueueRollback(nDurableImpl myDurableEvent, nAckEvent e, fBaseConnection conn, nRequestHandler Handler) 
	{
		nDurableStatus myDStatus = myDurableEvent.getStatus();
        if(myDStatus != null)
        {
        	myDStatus.setLastRead(fTimer.currentTimeMillis()); 
        }
        
		if(!myDurableEvent.isClusterWide())
		{
			nQueueTransactionStatus event = null;
			if (e.getEIDs() == null)
			{
				event = new nQueueTransactionStatus(myDurableEvent.getSharedQueueID(), e.getEID(), false);
			}
			else
	    	{
				// An EID list with a negative single EID builds no event, e.g. EIDs present and
				// EID -1 leaves event null, so the method returns true and handleEvent performs
				// the local rollback.
				if (e.getEID() >= 0)
				{
					event = new nQueueTransactionStatus(myDurableEvent.getSharedQueueID(), e.getEIDs(), false, e.isAckIndividual());
				}
	    	}
			
			if (event != null)
			{
				TransactionConnectionProxy proxy = new TransactionConnectionProxy(conn, e);
				QueueTransactionRequestHandler reqHandler = new QueueTransactionRequestHandler(proxy);
				nEventDispatcher.getInstance().dispachEvent(reqHandler, event, ((cUserRequestHandler) Handler).getSessionId());
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Tries each consumer on this connection in turn, summing how many of the EIDs it
	 * acknowledged, and stops once the total equals the array length: with three EIDs, two
	 * acknowledged by the first consumer and one by the second, the loop ends after the second.
	 */
	private static void handleIndexedAck(nDurableImpl myDurableEvent, nAckEvent e, nRequestHandler Handler) 
	{
		long[] eids = e.getEIDs();
		if(eids == null)
		{
			eids = new long[]{e.getEID()};
		}
		
		// These casts assume an index-based durable is always an nIndexedDurableImpl whose
		// iterator handler is an IndexedDurableHandler.
		nIndexedDurableImpl idEvent = ((nIndexedDurableImpl)myDurableEvent);
		IndexedDurableHandler durHandler = ((IndexedDurableHandler)idEvent.getIteratorHandler());
		List<String> consumerIds = durHandler.getConsumerIdsForConnection(Handler.getConnection().getID());

		int retCount = 0;
		for(String consumerId : consumerIds)
		{
			retCount += idEvent.acknowledgeEvents(consumerId, eids);
			if(retCount == eids.length)
			{
				break;
			}
		}
	}
	
	/**
	 * Same consumer walk as handleIndexedAck, summing rolled-back counts and stopping once all
	 * requested EIDs are covered.
	 */
	private static void handleIndexedRollback(nDurableImpl myDurableEvent, nAckEvent e, nRequestHandler Handler) 
	{
		long[] eids = e.getEIDs();
		if(eids == null)
		{
			eids = new long[]{e.getEID()};
		}
		
		nIndexedDurableImpl idEvent = ((nIndexedDurableImpl)myDurableEvent);
		IndexedDurableHandler durHandler = ((IndexedDurableHandler)idEvent.getIteratorHandler());
		List<String> consumerIds = durHandler.getConsumerIdsForConnection(Handler.getConnection().getID());
		
		int retCount = 0;
		for(String consumerId : consumerIds)
		{
			retCount += idEvent.rollbackEvents(consumerId, eids);
			if(retCount == eids.length)
			{
				break;
			}
		}
	}
	
	/**
	 * Stands in for the client connection while the queue transaction runs and turns its replies
	 * into replies to the original ack request.
	 */
	private static final class TransactionConnectionProxy extends fBaseProxyConnection
	{		
		private final nAckEvent request;

		TransactionConnectionProxy(fBaseConnection conn, nAckEvent request)
		{
			super(conn);
			
			this.request = request;
		}
		
		@Override
		public void processEvent(fBaseEvent event) throws Exception
		{
			nEvent replyEvent;
			// A transaction status is answered with the original ack event; exception and security
			// events are stamped with the ack's request id and forwarded; a synchronous event is
			// stamped but the ack itself is sent; any other event is forwarded unchanged.
			if(event instanceof nQueueTransactionStatus)
			{
				replyEvent = request;
			}
			else if(event instanceof nExceptionEvent)
			{
				((nExceptionEvent)event).setRequestId(request.getRequestId());
				replyEvent = (nEvent)event;
			}
			else if(event instanceof nSecurity)
			{
				((nSecurity)event).setRequestId(request.getRequestId());
				replyEvent = (nEvent)event;
			}
			else if(event instanceof nSynchronous)
			{
				((nSynchronous)event).setRequestId(request.getRequestId());
				replyEvent = request;
			}
			else
			{				
				replyEvent = (nEvent)event;
			}
				
			if(replyEvent != null)
			{	
				nHandler.sendReply(super.getBaseConnection(), replyEvent);
			}
		}
	}
	
	/**
	 * Minimal request handler built over the proxy so replies from the dispatched transaction
	 * reach processEvent above.
	 */
	private static final class QueueTransactionRequestHandler extends nRequestHandler
	{		
		QueueTransactionRequestHandler(fBaseConnection baseConn)
		{
			super(baseConn);
		}
	}
}
