/*
 * Delivers queue events to a transactional subscriber, recording each written event in an
 * nQueueCommitManager that the channel keeps per connection. A negative window selects auto-ack:
 * the window size is its absolute value, and nQueueTransactionStatus replies carrying lastEID are
 * dispatched on the common thread pool. When the commit manager's window is exceeded, the delivery
 * leaves the channel's active deliveries and is parked as a recovery connection. commit and
 * rollback put it back once the window has room again.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;

public final class nAsyncTransactionQueueDelivery extends nQueueDelivery
{
	/**
	 * Shared by every delivery on the same connection and channel; taken from the channel or
	 * created in the constructor.
	 */
	private nQueueCommitManager myTransMgr;
	private boolean autoAck;
	/**
	 * EID of the last event counted in auto-ack mode, read by nAsyncReply when it builds the
	 * status reply.
	 */
	private long lastEID;
	private nRequestHandler myHandler;
	/**
	 * Once set, write sends nothing more but still checks the window and sends auto-ack replies.
	 */
	private boolean isClosed = false;
	
	/**
	 * Constructor
	 * @param handler - request handler for delivers for this subscription
	 * @param chan - channel 
	 * @param con - connection
	 * @param req - request 
	 * @param window - ack window
	 * @param largeTransactionEvents - passed to the commit manager
	 */
	public nAsyncTransactionQueueDelivery(final nRequestHandler handler, final cChannelList chan, final fBaseConnection con, 
			final nEvent req, final int window, final boolean largeTransactionEvents)
	{
		super(chan,con,req);
		myHandler = handler;
		autoAck = ( window < 0 );
		
		int w = window;
		if (window < 0 )
		{
			// Example: a window of -10 gives auto-ack with a commit window of 10.
			w = w * -1;
		}
		// Lookup and add run under the channel's lock, so two constructors synchronizing on the
		// same channel cannot both create a manager for one connection.
		synchronized(chan) 
		{
			myTransMgr = chan.getCommitManager(con);
			if ( myTransMgr == null )
			{
				myTransMgr = new nQueueCommitManager(chan,this,w,autoAck,largeTransactionEvents);
				chan.addCommitManager(myTransMgr);
			}
		}
		
		// Applied after the manager is built, so the manager may still have been created with
		// auto-ack true.
		if ( con instanceof nQueueRequestConnection )
			autoAck = false;		
	}
	
	public nQueueCommitManager getCommitManager()
	{
		return myTransMgr;
	}
	
	public void close()
	{
		isClosed = true;
	}
	
	public boolean isClosed()
	{
		return isClosed;
	}
	
	public int write(final nPublished event, final nFilterEvent filterEvent, final int window)
	{
		int ret = 0;
		// Checked before sending; if the window is already full, nothing is written and only the
		// auto-ack reply path runs.
		boolean blocked = myTransMgr.exceededWindow();
		if ( blocked == false ) 
		{
			try
			{
				// A connection that would block triggers queueFull but is not written to, so ret
				// stays 0.
				final boolean writable = !myConnection.wouldBlock();
				
				if ( writable == false ) 
					queueFull(window);
				
				if ( event != null && writable && canSend(event, filterEvent) && isClosed == false)
				{
					try
					{	
						ret = send(myConnection, event);
						
						if ( cConstants.debug && event.getDictionary() != null)
						{
							fLogger.println("QTXAsyncDelivery:Writing event EID:" + event.getEID() + " "+event.getDictionary().toString()+ " for store " 
									+ myChannel.getName() + " to "+myConnection.toString());
						}
						
						// A failed write on a non-master cluster node is still counted, so the
						// event enters the transaction.
						if ( ret == 0 && nClusterManager.isStarted())
						{
							if (!nClusterManager.getInstance().isMaster())
							{
								// Not the master, so count the event as written so the transaction proceeds
								ret = 1;
							}
						}
						
						// Only counted events are tracked, so commit and rollback see exactly what
						// was delivered.
						if ( ret > 0 )
							myTransMgr.addEvent(event);
						
						if ( window >=0 ) //not autoack
						{	
							if ( myChannel.getQueueRequestsSize() > 1 )
							{	
								boolean requeue = true;
								if ( nRuntime.sSupportQueuePriority )
								{
									final nEvent n = getRequest();
									if ( n instanceof nPopQueue )
									{
										requeue = !((nPopQueue)n).isMaintainPriority();
									}
								}
								if ( requeue )
								{
									myChannel.delQueueDelivery(this);
									myChannel.addQueueRequest(this);
								}
							}
						}
						
						// Rechecked after adding the event, so the delivery is parked as soon as
						// this write fills the window.
						blocked = myTransMgr.exceededWindow(); 
						if ( blocked && cConstants.debug )
						{
							fLogger.println(fLogger.sLog,"QTXAsyncDelivery:Writing event EID:" + event.getEID() + " "+event.getDictionary()+ " for store " 
									+ myChannel.getName() + " to "+myConnection+ " Exceeded window" );
						}
					}
					catch (fQueueFullException fe)
					{
						fLogger.println(fLogger.sLog, fe);
						// The event is counted and tracked even though the queue was full; for
						// cluster-wide channels only the master applies queueFull.
						ret++;
						myTransMgr.addEvent(event);
						if ( myChannel.getAttributes().isClusterWide() )
						{
							if ( nClusterManager.getInstance().isMaster() )
								queueFull(window);
						}
						else
						{
							queueFull(window);
						}
					}
				}
			}
			catch (Exception e)
			{
				fLogger.log.report(fLogger.sFailure, e);
			}
			
			// When ret is non-zero the event was non-null, so its EID can be read; a reply goes
			// out each time the manager reaches its window.
			if (ret != 0 && autoAck )
			{
				lastEID = event.getEID();
				if ( myTransMgr.atWindow() )
				{
					fThreadPool.getCommonThreadPool().addTask(new nAsyncReply());
				}
			}
			
			// Parking moves the delivery from active deliveries to recovery connections and pauses
			// any recovery in progress for this connection.
			if ( blocked )
			{
				if ( window >=0 ) //not autoack
				{	
					myChannel.delQueueDelivery(this);
					myChannel.putRecoveryConnection(this);
				}
				if ( cRecoveryDaemon.getDaemon().inRecovery(myConnection, myChannel) )
					cRecoveryDaemon.getDaemon().pauseRecovery(myConnection, myChannel);
				if ( autoAck )
					fThreadPool.getCommonThreadPool().addTask(new nAsyncReply());
			}
		}
		else 
		{
			// Even while blocked, an auto-ack subscriber is sent a status reply so it can
			// acknowledge and free the window.
			if ( autoAck )
				fThreadPool.getCommonThreadPool().addTask(new nAsyncReply());
		}
		return ret;
	}
	
	private int send(final fBaseConnection connection, final nEvent event) throws fQueueFullException
	{
		int ret = 0;
		try
		{
			if ( connection.write(event,false) )
				ret++;
		}
		catch (fQueueFullException ae)
		{
			throw ae;
		}
		catch (final Exception ex)
		{
			fLogger.println(fLogger.sInformative, "Error while writing to queue subscriber connection");
			fLogger.println(fLogger.sInformative,ex);
			handleDisconnect(myChannel,connection);
		}
		return ret;
	}
	
	public class nAsyncReply implements fTask
	{
		
		/**
		 * Queue a transaction reply event to the sender
		 */
		public void execute()
		{
			// Built from the channel id and lastEID at the time the task runs, which may be later
			// than the write that queued it.
			final nQueueTransactionStatus evt = new nQueueTransactionStatus(myChannel.getAttributes().getUniqueId(),lastEID,true);
			long sessionId = 0;
			if ( myHandler instanceof cUserRequestHandler )
				sessionId = ((cUserRequestHandler)myHandler).getSessionId();
			nEventDispatcher.getInstance().dispachEvent(myHandler,evt,sessionId);
		}
		
		/**
		 * No need to requeue
		 */
		public boolean reQueue()
		{
			// Returning false runs the reply once.
			return false;
		}
	
	}
	
	/**
	 * After committing, the delivery rejoins active deliveries if the window has room, and
	 * auto-ack subscribers get a reply at the window boundary.
	 */
	public void commit(final long eid)
	{
		myTransMgr.commit(eid);
		if ( myTransMgr.exceededWindow() == false )
		{
			if ( !myChannel.containsQueueDelivery(this) )
				myChannel.addQueueDelivery(this);
		}
		if ( autoAck && myTransMgr.atWindow() )
			fThreadPool.getCommonThreadPool().addTask(new nAsyncReply());
	}
	
	public void rollback(final long eid)
	{
		// A negative EID rolls back from 0 and returns without re-adding the delivery to the
		// active list.
		if ( eid < 0 )
		{
			myTransMgr.rollback(0);
			return;
		}
		
		myTransMgr.rollback(eid);
		if ( myTransMgr.exceededWindow() == false )
		{
			if ( !myChannel.containsQueueDelivery(this) )
				myChannel.addQueueDelivery(this);
		}
	}
}
