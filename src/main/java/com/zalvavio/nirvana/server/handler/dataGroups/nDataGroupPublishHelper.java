/*
 * Publishes one event to one or more data groups, with extra paths for system groups and for
 * sending straight to a stream array. processPublish resolves and permission-checks the group ids,
 * stamps the event once, and for each allowed group prepares a copy with that group's priority, id
 * and alias before delivering it either to all streams or as a directed send. When no streams are
 * found but the event is registered, it is still passed to the engine's merge step for each
 * requested group. Stream counts are summed into the global consumed total.
 */
package com.zalvavio.nirvana.server.handler.dataGroups;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * This class is a utility class that publishes a single event to one or more data groups.
 * 
 *
 */
public class nDataGroupPublishHelper extends nDataGroupPublishBase
{
    /**
     * Constructs this instance
     * 
     * @param aHandler the nDataGroupPublisher holding the data group engine
     */
    public nDataGroupPublishHelper(nDataGroupPublisher aHandler)
    {
        super(aHandler);
    }

    /**
     * @param requestObj
     * @param pubToAll
     * @param isRegistered
     * @param grpToPublishToObj
     * @param myEvent
     */
    public void processPublish(nRequestHandler requestObj, boolean pubToAll, boolean isRegistered, long[] grpToPublishToObj, nPublished myEvent)
    {
        nDataGroup myDataGroup[] = new nDataGroup[grpToPublishToObj.length];
        // count sums stream counts over allowed groups, a conflated group counting as one; zero
        // means no stream would receive the event.
        int count = doDeliveryCheckArray(requestObj, grpToPublishToObj, myDataGroup);
        if(count == 0)
        {
            if(isRegistered)
            {
                setupPublishEvent(requestObj, myEvent);

                // Every slot is passed to the merge step, including slots the check left null, and
                // each slot is cleared afterwards.
                for (int i = 0; i < myDataGroup.length; i++)
                {    
                    myHandler.myDataGroupEngine.updateMergeEngine(myDataGroup[i], myEvent, isRegistered);
                    myDataGroup[i] = null;
                }
            }
            if(fLogger.canLog(fLogger.sInformative))
                fLogger.println(fLogger.sInformative, "DataGroup> No streams registered");
        }
        else
        {
            // Stamping before the template clone means every group's copy shares one EID and
            // header.
            setupPublishEvent(requestObj, myEvent);
            // The template is taken before any group settings are applied; the first group gets
            // the caller's own event and later groups get fresh clones of this template, so no
            // group's settings leak into another's copy.
            nPublished template = (nPublished) myEvent.getClone();
            int totalCount = 0;
            for (int i = 0; i < myDataGroup.length; i++)
            {
                if(myDataGroup[i] != null)
                {
                    if(pubToAll)
                    {
                        if(i > 0)
                        {
                            // Each clone is taken from an unmodified copy of the caller's original,
                            // not from the copy already given to the previous group.
                            myEvent = (nPublished) template.getClone();
                        }
                        // A priority outside 0 to 9 is replaced with the group's priority; 3 stays
                        // 3, while 12 becomes the group's value.
                        if(myEvent.getPriority() < 0 || myEvent.getPriority() > 9)
                        {
                            myEvent.setPriority(myDataGroup[i].getPriority());
                        }
                        myEvent.setChannelAttributesId(myDataGroup[i].getID());
                        myEvent.setResourceAlias(myDataGroup[i].getAlias());
                        if(nRuntime.sEnforceReadOnly)
                        {
                            // Read-only marking is applied per copy, after that copy's group
                            // settings have been written.
                            myEvent.setReadOnly(true);
                        }
                        // The threshold compares the total over all groups, not this group's
                        // streams, so either every copy gets a cache or none does.
                        if(count > cDataStreamConfig.sMinimumStreamsForEventFanoutCache)
                        {
                            myCacheCreator.createCache(myEvent, true);
                        }
                        totalCount += publishToAllDataGroups(myDataGroup[i], myEvent, isRegistered);
                    }
                    else
                    {
                        if(i > 0)
                        {
                            myEvent = (nPublished) template.getClone();
                        }
                        if(myEvent.getPriority() < 0 || myEvent.getPriority() > 9)
                        {
                            myEvent.setPriority(myDataGroup[i].getPriority());
                        }
                        myEvent.setChannelAttributesId(myDataGroup[i].getID());
                        myEvent.setResourceAlias(myDataGroup[i].getAlias());
                        if(nRuntime.sEnforceReadOnly)
                        {
                            myEvent.setReadOnly(true);
                        }
                        if(count > cDataStreamConfig.sMinimumStreamsForEventFanoutCache)
                        {
                            myCacheCreator.createCache(myEvent, true);
                        }
                        totalCount += publishToSingleDataGroup(myDataGroup[i], myEvent, isRegistered);
                    }
                }
            }          

            cChannelList.incrementTotalEventsConsumed(totalCount);
        }
    }

    /**
     * Same counting rules as the single-group path, except the direct case sends to all of the
     * group's streams and the conflated case counts streams from getStreams rather than
     * getAllStreams.
     */
    public int publishToAllDataGroups(nDataGroup aDataGroup, nPublished anEvent, boolean isRegistered)
    {
        if (aDataGroup.getConflationEngine() == null)
        {
            int count = myHandler.myDataGroupEngine.toAllGroups(aDataGroup, anEvent, isRegistered);

            aDataGroup.incrementPublishedCount(1);
            aDataGroup.incrementSubscribedCount(count);
            aDataGroup.setLastEid(anEvent.getEID());

            return count;
        }
        else
        {
            aDataGroup.getConflationEngine().publish(anEvent);
            nDataStream[] myStreams = aDataGroup.getStreams();
            if (myStreams != null)
            {
                aDataGroup.incrementSubscribedCount(myStreams.length);

                return myStreams.length;
            }
            else
            {
                aDataGroup.incrementPublishedCount(1);
            }
        }
        return 0;
    }

    /**
     * @param aDataGroup
     * @param anEvent
     * @param isRegistered
     * @return the number of streams the event was delivered to
     */
    public int publishToSystemDataGroups(nDataGroup aDataGroup, nPublished anEvent, boolean isRegistered)
    {
        // The header is created if missing and its timestamp overwritten with wall-clock
        // milliseconds, whatever the stamping flags used by setupPublishEvent.
        if (anEvent.getHeader() == null)
        {
            anEvent.setHeader(new nHeader());
        }
        anEvent.getHeader().setTimestamp(System.currentTimeMillis());
        // Unlike the other publish paths, this one leaves the group's published and subscribed
        // counters unchanged; the direct path only records the last EID.
        if (aDataGroup.getConflationEngine() == null)
        {
            int count = myHandler.myDataGroupEngine.toAllGroups(aDataGroup, anEvent, isRegistered);

            aDataGroup.setLastEid(anEvent.getEID());

            return count;
        }
        else
        {
            aDataGroup.getConflationEngine().publish(anEvent);
            nDataStream[] myStreams = aDataGroup.getStreams();
            if (myStreams != null)
            {
                return  myStreams.length;
            }
            return 0;
        }
    }

    /**
     * Sends one event to an explicit stream array by wrapping it in a one-element array, with no
     * group lookup, permission check or counter update.
     */
    public void publishToStreams(nDataStream[] anArray, nPublished anEvent)
    {
        nPublished[] eArray = new nPublished[1];
        eArray[0] = anEvent;
        myHandler.myDataGroupEngine.sendEvents(anArray, eArray, true);
    }
}
