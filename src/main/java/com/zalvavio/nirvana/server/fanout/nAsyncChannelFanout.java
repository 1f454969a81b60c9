/*
 * Sends one published event to a channel's connections, using the grouped connection arrays, the
 * per-user connection lists or the flat connection list depending on connection grouping and the
 * filter type. Writes that hit a full queue or throw are not handled inline: they are put on two
 * bounded many-to-one queues and drained after the fan-out, queue-full events first and
 * disconnects second. The aveQueueSize field is reset at the start of each write, summed by fanOut
 * and directFanOut, and divided by the sent count to decide whether to add publish delay. When
 * protobuf is enabled and the header's message type is 6, a dictionary is allocated before a batch
 * and deallocated after it.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.concurrent.ManyToOneConcurrentQueue;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConnectionArray;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nAsyncChannelFanout extends nFanoutEngine
{
	/**
	 * Connections whose write threw anything other than fQueueFullException, held with a capacity
	 * of 1024 until handleDisconnected drains them at the end of write.
	 */
	protected final ManyToOneConcurrentQueue<fBaseConnection> myDisconnected = new ManyToOneConcurrentQueue<fBaseConnection>(1024);
	/**
	 * Connection and event pairs whose write threw fQueueFullException, drained by handleQueueFull
	 * once the fan-out finishes.
	 */
	protected final ManyToOneConcurrentQueue<QueuFullConnectionEvent> myQueueFull = new ManyToOneConcurrentQueue<QueuFullConnectionEvent>(1024);
	
	/**
	 * Sum of getQueueSize over every connection visited in the current write, including ones the
	 * filter rejects, which write then divides by the sent count.
	 */
	protected int aveQueueSize;
	/**
	 * Constructor
	 * @param list channel list
	 * @param handler queue full handler
	 */
	public nAsyncChannelFanout(final cChannelList list, final nQueueFullHandler handler)
	{
		super(list, handler);
	}
	/**
	 * writes an event to the channel
	 * @param async - not used 
	 * @param event - published event for writing
	 * @param filterEvent - wraps the event - uses evaluate method to ensure we only send what is appropriate
	 * @return the number of connections that were sent the event
	 */
	@Override
	public int write(final nPublished event, final nFilterEvent filterEvent, final boolean async) 
	{
		int sent = 0;
		// The field is reset here because fanOut and directFanOut add to it across every group and
		// user visited in this call.
		aveQueueSize = 0;
		if ( cChannelList.sEnableConnectionGrouping )
		{
			// For non-subject filters every non-empty group is fanned out; group 0 is passed
			// chkFilter false, so its filter connections are not unwrapped and no protobuf
			// dictionary is allocated for it.
			if ( !(filterEvent instanceof nSubjectFiltering) )
			{
				final nConnectionArray[] groupedConnections = myChannel.getGroupedConnections();
				for ( int i = 0 ; groupedConnections != null && i < groupedConnections.length; i++ )
				{
					if ( groupedConnections[i] != null && groupedConnections[i].size() > 0 )
						sent += fanOut(groupedConnections[i].getArray(), event, filterEvent, i != 0);	
				}
			}
			else
			{
				// User-only subject filters skip filterEvent.canSend and write directly to the
				// connections registered for the named user or users.
				if ( ((nSubjectFiltering)filterEvent).isUserOnly() )
				{
					if ( ((nSubjectFiltering)filterEvent).isMultipleUser() )
					{
						// Create an event cache before fanning out to each user
						myChannel.createCache(event);			
						
						// The sent count is summed over users, so a connection listed under two
						// users is counted twice.
						for (int i = 0; i < ((nSubjectFiltering)filterEvent).getUsers().length; i++) 
						{
							final fBaseConnection[] con = myChannel.getConnectionsForUser(((nSubjectFiltering)filterEvent).getUsers()[i]);
							sent += directFanOut(con, event, true);
						}
					}
					else
						sent += directFanOut(myChannel.getConnectionsForUser(((nSubjectFiltering)filterEvent).getUser()), event, true);
				}
				else
				{
					// Subject filters that are not user-only take the same grouped path, with
					// filterEvent deciding per connection.
					final nConnectionArray[] groupedConnections = myChannel.getGroupedConnections();
					for ( int i = 0 ; groupedConnections != null && i < groupedConnections.length; i++ )
					{
						if ( groupedConnections[i] != null && groupedConnections[i].size() > 0 ) 
							sent += fanOut(groupedConnections[i].getArray(), event, filterEvent, i != 0);	
					}
				}
			}
		}
		else
			sent += fanOut(myChannel.getConnections(), event, filterEvent, true);
		
		
		// Runs after all fan-out, so every failure deferred during this write is handled before
		// the method returns.
		handleQueueFull();
		handleDisconnected();

		boolean sendToMaster = true;
		// On a started cluster, a non-master node does not apply publish-delay throttling to
		// cluster-wide channels.
		if ((myChannel.getAttributes().isClusterWide()) && (nClusterManager.isStarted()) && (!nClusterManager.getInstance().isMaster()))
			sendToMaster = false;

		if (sent != 0 && sendToMaster)
		{			
			// Example: queue sizes 10, 20 and 30 with sent 3 give 20; if 20 exceeds the low-water
			// mark and myPublishDelay is non-zero, myDelayTime grows by myPublishDelay.
			aveQueueSize /= sent;
			if ((aveQueueSize > fConnectionSettings.getLWMark()) & (cConstants.myPublishDelay != 0))
				myDelayTime.addAndGet(cConstants.myPublishDelay);	
		}
		return sent;
	}
	
	protected void handleDisconnected() 
	{
		// takeNoWait can still return null, so a null result is skipped rather than handled.
		while (myDisconnected.getSize() != 0)
		{
			final fBaseConnection connection = myDisconnected.takeNoWait();
			if ( connection != null ) 
				handleDisconnect(myChannel, connection);
		}
	}
	
	protected void handleQueueFull() {
		// Drains until takeNoWait returns null, handling each deferred queue-full in arrival
		// order.
		QueuFullConnectionEvent queueFull = myQueueFull.takeNoWait();
		while (queueFull!=null)
		{
			handleQueueFull(queueFull.connection, queueFull.event);
			queueFull = myQueueFull.takeNoWait();
		}
	}	
	
	/**
	 * Returns how many connections accepted the event, counting queue-full writes as sent. When
	 * chkFilter is set, the first fFilterConnection's checkEvent decides for the whole array, and
	 * a false result ends the call with 0.
	 */
	protected int fanOut(fBaseConnection[] connections, final nPublished event,nFilterEvent filterEvent , boolean chkFilter)
	{
		int ret = 0;
		
		// The dictionary is only allocated when chkFilter is set, but the finally block
		// deallocates it whenever the type and config match.
		if ( chkFilter && event.getHeader() != null && event.getHeader().getMessageType() == 6 && cProtobufConfig.enabled )
			ProtobufCacheLookup.getCache(event.getChannelAttributesId()).allocateProtobufDict(event);
		
		try
		{
			// The loopback clone is made at most once per call, on the first fLoopConnection
			// reached.
			nPublished cev = null;
			boolean checkedFilter = false;
			for (fBaseConnection connection : connections)
			{
				if ( connection instanceof fFilterConnection && chkFilter)
				{
					final fFilterConnection fc = (fFilterConnection)connection;
					if ( !checkedFilter )
					{
						checkedFilter = true;
						if ( !fc.checkEvent(event) )
							return 0;
					}
					// Filter connections are unwrapped, so the queue size and write apply to the
					// inner connection.
					connection = fc.getConnection();
				}
				aveQueueSize += connection.getQueueSize();
				try
				{
					// A null filterEvent sends to every connection.
					if ( filterEvent == null || filterEvent.canSend(connection))
					{
						if ( connection instanceof fLoopConnection )
						{
							if ( cev == null )
							{
								cev = (nPublished)event.getClone();
								cev.processLoopback();
							}
						}
						else
						{
							event.allocateCache();
						}
						
						// A write that returns false is not counted but is still archived when
						// fanout archiving is on.
						if ( connection.write(event,false, cConstants.mySendPubEventsImmediately) )
							ret++;
						
						if ( isFanoutArchive())
							sendToArchive(connection, event);	
					}
				}
				catch (final fQueueFullException ae)
				{
					// A full queue still counts as sent; the connection is handled later by
					// handleQueueFull.
					ret ++;
					myQueueFull.put(new QueuFullConnectionEvent(connection, event));
				}
				catch (final Exception e)
				{
					myDisconnected.put(connection);
				}
			}
		}
		catch (Exception ex)
		{
			fLogger.println(ex);
		}
		finally
		{
			// Runs even after the early return of 0, so an allocated dictionary is released on
			// every path.
			if ( event.getHeader() != null && event.getHeader().getMessageType() == 6 && cProtobufConfig.enabled ) 
				ProtobufCacheLookup.getCache(myChannel.getAttributes().getUniqueId()).deallocateProtobufDict(event);
		}
		
		return ret;
	}
	
	/**
	 * Works like fanOut with no filterEvent: every connection that passes the first checkEvent is
	 * written to.
	 */
	protected int directFanOut(final fBaseConnection[] connections, nPublished event, boolean chkFilter)
	{
		int ret = 0;
		
		if ( chkFilter && event.getHeader() != null && event.getHeader().getMessageType() == 6 && cProtobufConfig.enabled )
			ProtobufCacheLookup.getCache(event.getChannelAttributesId()).allocateProtobufDict(event);
		
		try
		{
			nPublished cev = null;
			boolean checkedFilter = false;
			for (fBaseConnection connection : connections)
			{
				if ( connection instanceof fFilterConnection && chkFilter)
				{
					final fFilterConnection fc = (fFilterConnection)connection;
					if ( !checkedFilter )
					{
						checkedFilter = true;
						if ( !fc.checkEvent(event) )
							return 0;
					}
					connection = fc.getConnection();
				}
				aveQueueSize += connection.getQueueSize();
				try
				{
					if ( connection instanceof fLoopConnection )
					{
						if ( cev == null )
						{
							cev = (nPublished)event.getClone();
							cev.processLoopback();
						}
					}
					else
					{
						event.allocateCache();
					}
					
					if ( connection.write(event,false, cConstants.mySendPubEventsImmediately) )
						ret++;
					
					if ( isFanoutArchive())
						sendToArchive(connection, event);
				}
				catch (fQueueFullException ae)
				{
					ret ++;
					myQueueFull.put(new QueuFullConnectionEvent(connection, event));
				}
				catch (Exception ex)
				{
					myDisconnected.put(connection);
				}
			}
		}
		catch (Exception ex)
		{
			fLogger.println(fLogger.sInformative,ex);
		}
		finally
		{
			if ( event.getHeader() != null && event.getHeader().getMessageType() == 6 && cProtobufConfig.enabled )
				ProtobufCacheLookup.getCache(myChannel.getAttributes().getUniqueId()).deallocateProtobufDict(event);
		}
		
		return ret;
	}
	
	/**
	 * Forwards the archive copy to the archive target's async engine, only when fanoutArchive
	 * returns non-null and the target engine is an nChannelEngine.
	 */
	protected void sendToArchive(final fBaseConnection connection, final nPublished pub)
	{
		final nPublished fpub = fanoutArchive(connection, pub, myChannel);
		if ( fpub != null && getFanoutArchiveTarget().getFanoutEngine() instanceof nChannelEngine )
		{
			((nChannelEngine)getFanoutArchiveTarget().getFanoutEngine()).getAsyncEngine().write(fpub, null, false);
		}
	}
	
	/**
	 * Holds a connection and the event whose write found its queue full, for handling after the
	 * fan-out.
	 */
	public static class QueuFullConnectionEvent
	{
		final fBaseConnection connection;
		final nPublished event;
		
		public QueuFullConnectionEvent(final fBaseConnection connection, final nPublished event)
		{
			this.connection = connection;
			this.event = event;
		}
	}
}
