package com.zalvavio.nirvana.server.handler.dataGroups;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;
import com.zalvavio.nirvana.server.conflation.nConflationFanout;
import com.zalvavio.nirvana.server.fanout.nDataGroupEngine;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cEventCacheCreator;
import com.zalvavio.nirvana.server.store.cEventCacheFactory;

/**
 * This class is a utility class that fans out conflated events to all the streams of a data group
 * and updates the group's statistics.
 * 
 *
 */
public class nDataGroupConflationFanout implements nConflationFanout
{
    private final nDataGroup dataGroup;
    private final nDataGroupEngine myEngine;
    private final cEventCacheCreator myCacheCreator;
    
    /**
     * Constructs this instance
     * 
     * @param aDataGroup the nDataGroup in question
     * @param anEngine the nDataGroupEngine to use for fanout
     */
    public nDataGroupConflationFanout(nDataGroup aDataGroup, nDataGroupEngine anEngine)
    {
        dataGroup = aDataGroup;
        myEngine = anEngine;
        myCacheCreator = cEventCacheFactory.allocateCacheCreator();
    }
    
    /**
     * Sends a published event for conflation
     * 
     * @param anEvent
     */
    public void write(nPublished anEvent)
    {
        // With no streams, nothing is sent and no counters or last EID change.
        int myCount = dataGroup.getAllStreamsLength();
        if(myCount == 0)
        {
            return;
        }
        // A fanout cache is built only when the stream count exceeds the configured minimum, and
        // it is built before the send.
        if(myCount > cDataStreamConfig.sMinimumStreamsForEventFanoutCache)
        {
            myCacheCreator.createCache(anEvent, true);
        }
        myEngine.sendEvents(dataGroup, anEvent);

        // Published is counted once per event and subscribed once per stream. For example, 5
        // streams add 1 to published, 5 to subscribed and 5 to the global consumed total.
        dataGroup.incrementPublishedCount(1);
        dataGroup.incrementSubscribedCount(myCount);
        dataGroup.setLastEid(anEvent.getEID());
        
        cChannelList.incrementTotalEventsConsumed(myCount);
    }
}
