/*
 * Publishes a batch of events to several data groups in one request. processPublish first resolves
 * and permission-checks the group ids through doDeliveryCheckArray, then stamps every event with
 * setupPublishEvent, then for each surviving group either sends clones of the whole batch
 * (publish-to-all mode) or sends the event at the same index as the group. Delivery goes through
 * the shared data group engine or the group's conflation engine, and the summed stream counts are
 * added to the global consumed total.
 */
package com.zalvavio.nirvana.server.handler.dataGroups;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nDataStreamPublish;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nDataGroupPublishArrayHelper extends nDataGroupPublishBase
{
    public nDataGroupPublishArrayHelper(nDataGroupPublisher aHandler)
    {
        super(aHandler);
    }

    public void processPublish(nRequestHandler requestObj, nDataStreamPublish anEvent, long[] groups, nPublished[] events)
    {
        nDataGroup myDataGroup[] = new nDataGroup[groups.length];
        // Slots for unknown or forbidden groups come back null and are skipped below; myCount is
        // the total stream count over allowed groups (a conflated group counts as one) and decides
        // whether fanout caches are built.
        int myCount = doDeliveryCheckArray(requestObj, groups, myDataGroup);
        if(myCount == 0)
        {
            if(fLogger.canLog(fLogger.sSuccess))
                fLogger.println(fLogger.sSuccess, "DataGroup> No streams registered");
        }
        else
        {
            // Stamping happens once, before any cloning, so every clone inherits the same EID and
            // header.
            for (nPublished event : events)
            {
                setupPublishEvent(requestObj, event);
            }
            int totalCount = 0;
            
            for (int i = 0; i < myDataGroup.length; i++)
            {
                if(myDataGroup[i] != null)
                {
                    if(anEvent.publishToAllGroups())
                    {
                        // Every index sends fresh clones of the original events, so per-group
                        // settings never reach the originals or another group's copies.
                        nPublished[] toPublish = new nPublished[events.length];
                        for (int k = 0; k < toPublish.length; k++)
                        {
                            toPublish[k] = (nPublished) events[k].getClone();
                            // Priorities outside 0 to 9 are treated as unset and take the group's
                            // priority; for example -1 becomes the group's value, while 5 is kept.
                            if(toPublish[k].getPriority() < 0 || toPublish[k].getPriority() > 9)
                            {
                                toPublish[k].setPriority(myDataGroup[i].getPriority());
                            }
                            toPublish[k].setChannelAttributesId(myDataGroup[i].getID());
                            toPublish[k].setResourceAlias(myDataGroup[i].getAlias());
                            // A cache is built only when more streams than the configured minimum
                            // will receive the event; with a minimum of 10 and myCount 12, every
                            // clone gets one.
                            if(myCount > cDataStreamConfig.sMinimumStreamsForEventFanoutCache)
                            {
                                myCacheCreator.createCache(toPublish[k], true);
                            }
                        }
						totalCount += publishToAllDataGroups(myDataGroup[i], toPublish, anEvent.isRegistered());
                    }
                    else
                    {
                        // In this mode the i-th event is paired with the i-th group id, so the
                        // events array is read by the group index rather than looped over.
                        if(events[i].getPriority() < 0 || events[i].getPriority() > 9)
                        {
                            events[i].setPriority(myDataGroup[i].getPriority());
                        }
                        events[i].setChannelAttributesId(myDataGroup[i].getID());
                        events[i].setResourceAlias(myDataGroup[i].getAlias());
                        if(myCount > cDataStreamConfig.sMinimumStreamsForEventFanoutCache)
                        {
                            myCacheCreator.createCache(events[i], true);
                        }
						totalCount += publishToSingleDataGroup(myDataGroup[i], events[i], anEvent.isRegistered());
                    }
                }
            }

            cChannelList.incrementTotalEventsConsumed(totalCount);
        }
    }

	/**
	 * Without a conflation engine the batch goes to the engine in one call and the group's
	 * counters and last EID advance by the batch; with one, the whole batch goes to the conflation
	 * engine and the returned count is the group's stream count, or zero when it has no stream
	 * array.
	 */
	private int publishToAllDataGroups(nDataGroup aDataGroup, nPublished[] anEvents, boolean isSticky)
	{
		if (aDataGroup.getConflationEngine() == null)
		{
			int count = myHandler.myDataGroupEngine.toAllGroups(aDataGroup, anEvents, isSticky);

			aDataGroup.incrementPublishedCount(anEvents.length);
			aDataGroup.incrementSubscribedCount(count);
			aDataGroup.setLastEid(anEvents[anEvents.length - 1].getEID());

			return count;
		}
		else
		{
			aDataGroup.getConflationEngine().publish(anEvents);
			nDataStream[] myStreams = aDataGroup.getStreams();
			if (myStreams != null)
			{
				aDataGroup.incrementSubscribedCount(myStreams.length);

				return  myStreams.length;
			}
			else
			{
				aDataGroup.incrementPublishedCount(1);
			}
			return 0;
		}
	}

}
