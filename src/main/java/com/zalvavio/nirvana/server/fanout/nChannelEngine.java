package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.base.fStatsManager;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nDeliveryStats;

import java.io.IOException;

/**
 * This class defines a channels Fanout Engine
 * 
 */
public class nChannelEngine extends nFanoutEngine
{
    /**
     * Read once at class load from the UseBatchedFanout property, defaulting to true, and fixed
     * for every instance after that.
     */
    private static final boolean sUseBatchBased = Boolean.parseBoolean(fEnvironment.getProperty("UseBatchedFanout", "true"));
	private final nJoinFanout myJoinEngine;
	private final nFanoutEngine myAsyncEngine;
	private final nNamedSubChannelFanout myNamedEngine;
	/**
	 * Class constructor
	 *
	 * @param list channel
	 */
	public nChannelEngine(cChannelList list)
	{
		this(list,null);
	}
	/**
	 * Class constructor
	 *
	 * @param list channel
	 * @param queueFullHandler handler used when a client queue is full, may be null
	 */
	public nChannelEngine(cChannelList list, nQueueFullHandler queueFullHandler)
	{
		super(list,queueFullHandler);
		myJoinEngine = new nJoinFanout(list);
		// Batched mode builds the parallel fanout and otherwise the async fanout; both get the
		// same queue-full handler as the base engine.
		if(sUseBatchBased) myAsyncEngine = new nParallelChannelFanout(list, queueFullHandler);
		else myAsyncEngine = new nAsyncChannelFanout(list, queueFullHandler);
		myNamedEngine = new nNamedSubChannelFanout(list);
	}
	public static boolean isBatchedFanoutEnabled() {
	    return sUseBatchBased;
	}
	public nFanoutEngine getAsyncEngine() {
	    return myAsyncEngine;
	}
	/**
	 * Write out a message to all relevant subscribers that are interested in
	 * that message and also test to see if the message matches any joined
	 * channels.
	 *
	 * @param event a published event
	 * @return int - The number of subscribers to whom the data was sent
	 */
	@Override
    public int write(nPublished event)
	{
		return write(event,true);
	}

	/**
	 * Write out a message to all relevant subscribers that are interested in
	 * that message and also test to see if the message matches any joined
	 * channels.
	 *
	 * @param event a published event
	 * @param delay If true a new event id is assigned to the event
	 * @return int - The number of subscribers to whom the data was sent
	 */
	@Override
    public int write(nPublished event, boolean delay)
	{
		long t1 = 0;
		// Timing is only taken when stats are on; the elapsed nanoseconds are passed to
		// fStatsManager after the write.
		if(fStatsManager.useStats)
		{
			t1 = System.nanoTime();
		}
		// Joins are always checked on this path.
		int i = write(event, delay, true);
		if(fStatsManager.useStats)
		{
			fStatsManager.update(4, System.nanoTime() - t1);
		}
		return i;
	}

	/**
	 * Write out a message to all relevant subscribers that are interested in
	 * that message and also test to see if the message matches any joined
	 * channels.
	 * @param event event
	 * @param delay if true a new event id is assigned to the event
	 * @param chkJoins check joins
	 * @return number of events sent.
	 */
	public int write(nPublished event, boolean delay, boolean chkJoins)
	{
		long timeStart = fTimer.nanoTime();
		int res = 0;
		int  localFanoutRes = 0;
		boolean joinInterest = false;
		// EID assignment, storing, join fanout and local fanout all run under the channel lock, so
		// events are stored and delivered in the order their EIDs are set.
		synchronized(this.myChannel)//lock channel for store to persist data
		{
			boolean isList = anyInterest();
			joinInterest = (chkJoins && myChannel.hasJoins());
			// With nothing to deliver, store or join, the event is dropped, but the channel's last
			// EID still never falls behind the event's EID.
			if(!isList && (!needToStore())  && !joinInterest)
			{
				if(cConstants.debug)
				{
					fLogger.println("Warning!!! Event EID:"+event.getEID() + " chan : "+this.myChannel.getName() +" will be ignored");
				}
				// A delayed event still takes a fresh id here, even though it is not stored or
				// sent.
				if(event.getEID() > myChannel.getLastEID())
				{
					try
					{
						if(cConstants.debug)
						{
							fLogger.println("Warning!!! Event has eid > channel last EID:"+event.getEID() + " > chan : "+this.myChannel.getLastEID() +" setting channel eid");
						}
						myChannel.getEventManager().setLastEID(event.getEID());
					}
					catch (IOException e)
					{
						fLogger.println("Failed to set channel last EID:"+event.getEID() + " chan : "+this.myChannel.getName()+" "+e.getMessage());
					}
				}
				else if(delay)
				{
					long eid = this.myChannel.getNewEventId();
					if(cConstants.debug)
					{
						fLogger.println("Channel setting new EID: "+eid+" > chan but ignoring event "+this.myChannel.getName());
					}
					event.setKey(eid);
				}
				return res;//No need to go any further if no subscribers, enqueuists and nothing to persist
			}
			// With delay the channel assigns the id; without it the event keeps its own EID and
			// the channel's last EID is raised to match if it lags.
			if(delay)
			{
				long eid = this.myChannel.getNewEventId();
				if(cConstants.debug)
				{
					fLogger.println("Channel setting new EID:"+eid+" > chan "+this.myChannel.getName());
				}
				event.setKey(eid);
			}
			else if(event.getEID() > myChannel.getLastEID())
			{
				try
				{
					if(cConstants.debug)
					{
						fLogger.println("Warning!!! Event has eid > channel last EID:"+event.getEID() + " > chan : "+this.myChannel.getLastEID() +" setting channel eid");
					}
					myChannel.getEventManager().setLastEID(event.getEID());
				}
				catch (IOException e)
				{
					fLogger.println("Failed to set channel last EID:"+event.getEID() + " chan : "+this.myChannel.getName()+" "+e.getMessage());
				}
			}
			if( nRuntime.sEnforceReadOnly )
			{
				event.setReadOnly(true);
			}
			// False for transient events or when this engine need not store.
			boolean timeBasedPersistence = !event.isTransient() && needToStore();
			// Stored before any join or subscriber write takes place.
			storeEvent(event, timeBasedPersistence);
			if(cConstants.debug)
			{
				fLogger.println("nChannelEngine "+this.myChannel.getName()+" Storing ("+timeBasedPersistence+") "+event.getEID()+" "+(event.getDictionary()!=null?event.getDictionary().toString():""));
			}
			//Handle relevant joins
			if(joinInterest)res = myJoinEngine.write(event,(nFilterEvent)null,true);
			// Local fanout runs when there are connections or queue requests with interest, any
			// interceptors, or any queue requests at all.
			if(	( myChannel.getConnectionSize() + myChannel.getQueueRequestsSize()> 0 && isList)
				|| (myInterceptors != null && myInterceptors.size() > 0) 
				|| myChannel.getQueueRequestsSize()!=0)
		    {
				// Events whose header carries a subscriber-name array do not get the shared cache
				// built here.
				if(!(event.getHeader()!=null && event.getHeader().isSubNameArray()))
				{
					myChannel.createCache(event);
			        event.allocateCache();
				}
				// Null means no subject filtering; a filter is only built when the header names a
				// subscriber name or host.
				nSubjectFiltering sub = null;
				if(event.getHeader()!=null && (event.getHeader().getSubName() != null  || event.getHeader().getSubHost() != null))
				{
					sub = new nSubjectFiltering(event);
				} 
				localFanoutRes += this.myAsyncEngine.write(event, sub, true);
				localFanoutRes += this.myNamedEngine.write(event, sub, true);
				// Moves the delay time gathered by the async engine into this engine's counter and
				// zeroes the source.
				this.myDelayTime.addAndGet(this.myAsyncEngine.myDelayTime.getAndSet(0));
			    if( myInterceptors != null)
				{
					for(int i =0; i< myInterceptors.size(); i++)
					{
						nFanoutInterceptor interceptor = (nFanoutInterceptor)myInterceptors.elementAt(i);
						localFanoutRes += interceptor.write(event);
					}
				}
				event.releaseCache();
		    }
			// Only local deliveries are added, and only when the user object is an nDeliveryStats.
			if(localFanoutRes != 0 && event.getUserObject()!= null && (event.getUserObject() instanceof nDeliveryStats))
			{
			    nDeliveryStats deliveryStats = (nDeliveryStats)event.getUserObject();
			    deliveryStats.setDeliveryCount(deliveryStats.getDeliveryCount()+localFanoutRes);
			}
		}
		// Includes any time spent waiting for the channel lock.
		myFanoutTime = (fTimer.nanoTime() - timeStart);
		res = res + localFanoutRes;
		myChannel.updateEventsConsumed(res);
		return res;
	}
	
	/**
	 * For protobuf events, the dictionary is allocated before storing and released after, using
	 * the same cache for the event's channel attributes.
	 */
	protected void storeEvent(nPublished event, boolean timeBasedPersistence) 
	{
		// message type 6 carries a protobuf payload
		if ((event.getHeader() != null) && (event.getHeader().getMessageType() == 6) && (cProtobufConfig.enabled))
		{
			ProtobufCacheLookup.getCache(event.getChannelAttributesId()).allocateProtobufDict(event);
		}
		this.myChannel.storeEvent(event, timeBasedPersistence);
		
		if ((event.getHeader() != null) && (event.getHeader().getMessageType() == 6) && (cProtobufConfig.enabled))
		{
			ProtobufCacheLookup.getCache(event.getChannelAttributesId()).deallocateProtobufDict(event);
		}

	}
	@Override
    public int write(nPublished event, nFilterEvent filterEvent, boolean delay)
	{
		// The filter and delay arguments are ignored; this runs the one-argument write, so delay
		// is true and joins are checked.
		return write(event);
	}

	public boolean anyInterest()
	{
		return true;
	}

	public boolean needToStore()
	{
		return true;
	}
}
