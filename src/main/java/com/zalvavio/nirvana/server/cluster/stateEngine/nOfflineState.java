/*
 * Handles a cluster member that is offline. Entering the state blocks user requests, clears queued
 * events and switches channel state off, then tears down the priority-queue entries of named
 * subscribers on cluster-wide channels. While in this state, cluster requests are filtered by
 * event id: subscribe and unsubscribe are queued through the base class, transaction commits get a
 * nak, publish requests are dropped, and anything else goes to the base handler. User requests are
 * refused by returning false, and publishRequest does nothing. ConnectionCloser moves connection
 * closing onto the common thread pool so initialiseState does not wait for it.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final public class nOfflineState extends nState
{
	
	/**
	 * Constructor for the clustering state engine
	 * @param nE
	 */
	nOfflineState(nEngine nE)
	{
		super(nE,"OfflineState",3);
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.nState#validateStateChange(com.zalvavio.nirvana.server.cluster.stateEngine.nState)
	 */
	@Override
	public boolean validateStateChange(nState newState)
	{
		// We can change to any state from offline
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.nState#initialiseState()
	 */
	@Override
	public void initialiseState()
	{		
		try{
			// User requests are blocked and queued events cleared before any channel is walked. An
			// exception here or in the loop skips all remaining channels, and only its message is
			// logged.
			myEngine.blockUserRequests();
			clearQueuedEvents();
			setChannelsState(false);
			
			final Iterator it = tlr.getInstance().getChannelsIterator();
			while(it.hasNext())
			{
				final cChannelList cChannel = (cChannelList) it.next();
				
				// Each channel stays locked while its subscribers are processed, so other code
				// synchronizing on the same channel waits until its priority queues are emptied.
				synchronized(cChannel) {
					
				    // Only normal-mode, cluster-wide channels that have named subscribers are
				    // touched; other channels keep their subscribers as they are.
				    if (cChannel.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL && cChannel.hasNamedSubscribers() && cChannel.getAttributes().isClusterWide()) 
				    {
				        
				        if (cConstants.debug) {
				            fLogger.println(fLogger.sLog,"Disconnecting all local named subscribers that have priority queues");
				        }
                        final java.util.Collection nSubs = cChannel.getNamedManager().get();

                        
                        final Iterator it2 = nSubs.iterator();
                        while(it2.hasNext()) 
                        {
                            final nNamedSubscriber sub = (nNamedSubscriber) it2.next();
                            // Subscribers without priority enabled stay bound and untouched.
                            if (sub.isPriorityEnabled()) 
                            {
                            	
                                final Iterator pIt = sub.getPriorityQueue().iterator();
                                final List toRemove = new ArrayList();
                                final List cLClear = new ArrayList();
                                while(pIt.hasNext())
                                {
                                    final nNamedQueueEntry entry = (nNamedQueueEntry) pIt.next();
                                    if (cConstants.sNamedPriorityDebug) {
                                        fLogger.println(fLogger.sLog,"NMDSUB> Found proxy connection in priority queue so closing : "+ entry.getRequestHandler().getConnection().getID());
                                    }
                                    // Every entry is marked for removal, whether its connection is
                                    // a proxy or local. Actual removal waits until the walk ends,
                                    // so the priority queue is not changed while its iterator is
                                    // in use.
                                    toRemove.add(entry);
                                    // Proxy connections are closed at once on this thread, with
                                    // any failure ignored. They get no remove-subscriber event.
                                    if (entry.getRequestHandler().getConnection() instanceof nProxyConnection)
                                    {                                    	
                                        try 
                                        {
                                            entry.getRequestHandler().getConnection().close();
                                        }
                                        catch(final Exception e)
                                        {
                                        }
                                        continue;
                                    }
                                    if (cConstants.sNamedPriorityDebug) {
                                        fLogger.println(fLogger.sLog,"NMDSUB> Found local connection in priority queue so closing : "+ entry.getRequestHandler().getConnection().getID());
                                    }

                                    // For a local connection, an nRemoveSub for this channel and
                                    // subscriber is wrapped in a data cluster event tagged with
                                    // the connection's id and subject. The event is collected for
                                    // sending after the walk, and the connection is closed on the
                                    // thread pool.
                                    final nRemoveSub rs = new nRemoveSub(cChannel.getAttributes().getUniqueId(), sub.getUniqueId());
                                    final nClusterEvent ce = new nClusterEvent(nClusterEvent.sData, rs);
                                    ce.setRemoteId(entry.getRequestHandler().getConnection().getID());
                                    ce.setSubject(entry.getRequestHandler().getConnection().getSubject());
                                    cLClear.add(ce);
                                    new ConnectionCloser(entry.getRequestHandler().getConnection());
                                }
                                // The collected events go in order through this state's own
                                // clusterRequest, with the local member as sender, so they pass
                                // the same event-id filter as requests from other members.
                                while(cLClear.size() != 0)
                                {
                                    final nClusterEvent ce = (nClusterEvent) cLClear.remove(0);
                                    clusterRequest(myEngine.getLocalMember().getName(), ce);
                                }
                                // Removal comes after the events are sent. For example, a queue
                                // with one proxy entry and two local entries yields two events and
                                // then three delPriority calls.
                                while(toRemove.size() > 0)
                                    sub.delPriority((nNamedQueueEntry) toRemove.remove(0));
                                
                                // Once its priority entries are gone, a bound subscriber is
                                // unbound.
                                if (sub.isBound()) {
                                    sub.unBind();
                                }
                            }
                        }
				    }
				}
			}
			
		}catch(final Exception ex)
		{
			fLogger.println(ex.getMessage());
		}
	}

	/**
	 * Closes one connection on the common thread pool. The constructor queues the task itself, so
	 * creating the object is enough and no reference needs to be kept.
	 */
	public static class ConnectionCloser implements fTask
	{
	    private fBaseConnection myConnection;
	    
	    public ConnectionCloser(final fBaseConnection myConnection) {
            this.myConnection = myConnection;
            fThreadPool.getCommonThreadPool().addTask(this);
        }
	    
        public void execute()
        {
            try
            {
                // Any exception from close is swallowed, and nothing is reported.
                myConnection.close();
            }
            catch(Exception e)
            {}
        }

        public boolean reQueue()
        {
            return false;
        }
	    
	}
	
	@Override
	public void clusterRequest(final String memberName, final nClusterEvent clusterRequest)
	{
		// A null event, or an id not matched below, falls through to the base class handler.
		final nEvent event = clusterRequest.getEvent();
		if(event != null)
		{
			switch(event.getId())
			{
				case nEventFactory.USER_SUBSCRIBE :
				case nEventFactory.USER_UNSUBSCRIBE :
				{
					// Queue them for later processing
					super.queueClusterRequest(memberName, clusterRequest);
					return;
				}case nEventFactory.USER_TX_COMMIT :
				case nEventFactory.USER_TX_PUBLISH_COMMIT :
				{
					// Reject them while offline
					sendNak(memberName, clusterRequest, myEngine);
					return;
				}case nEventFactory.PUBLISH_REQUEST	:
                {
                    // drop the event
                    return;
                }
			}
		}	
		super.clusterRequest(memberName,clusterRequest);
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.nState#userRequest(com.zalvavio.nirvana.server.nRequestHandler, com.zalvavio.nirvana.base.events.nEvent, long, com.zalvavio.nirvana.server.handler.nHandler)
	 */
	@Override
	public boolean userRequest(final nRequestHandler requestHandler, final nEvent event, final long seqNo, final nHandler nH)
	{
		//Quietly fail
		return false;
	}

	/**
	 * Overridden with an empty body, so publish requests delivered here never reach the base class
	 * handling.
	 */
	@Override
	public void publishRequest(final String memberName, final nClusterEvent clusterRequest) {
	}
	
	

}
