/*
 * Shared steps for the data group publish helpers: access checks, resolution of group ids, event
 * stamping and delivery of one event to one group. Subclasses call doDeliveryCheckArray first,
 * then setupPublishEvent on each event, then the publish methods. The handler passed in supplies
 * the data group engine and the EID counter shared by every helper built on that handler, while
 * each helper allocates its own cache creator.
 */
package com.zalvavio.nirvana.server.handler.dataGroups;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.conflation.nConflationEngine;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cEventCacheCreator;
import com.zalvavio.nirvana.server.store.cEventCacheFactory;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.nirvana.server.tlr;

public class nDataGroupPublishBase
{
    protected cEventCacheCreator myCacheCreator;
    protected nDataGroupPublisher myHandler;
    
    public nDataGroupPublishBase(nDataGroupPublisher aHandler)
    {
        myHandler = aHandler;
        myCacheCreator = cEventCacheFactory.allocateCacheCreator();
    }
    
    /**
     * Both conditions must hold: the group is global or lists the caller's subject as a publisher,
     * and the realm grants the caller the global data group publish permission; failing either
     * refuses the group.
     */
    protected boolean canWriteToGroup(nRequestHandler requestObj, nDataGroup myDataGroup)
    {
        fSubject s = requestObj.getConnection().getSubject();
        return (myDataGroup.isGlobal() || myDataGroup.containsPublisher(s)) && tlr.getInstance().getLocalRealmNode().check(requestObj.getConnection().getSubject(), nSecureRealm.REALM_PUBLISH_GLOBAL_DATA_GROUPS);
    }
  
    /**
     * The events parameter is an output array, filled in place with the group for each id in
     * groups, so it must be at least as long as groups. Example: ids for a group with 3 streams, a
     * conflated group and a group the caller may not write to give [g1, g2, null] and a count of
     * 4.
     */
    protected int doDeliveryCheckArray(nRequestHandler requestObj, long[] groups, nDataGroup[] events)
    {
        int count = 0;
        for (int i = 0; i < events.length; i++)
        {
            events[i] = cDataGroupManager.getGroup(groups[i]);
            if (events[i] != null )
            {
                if(canWriteToGroup(requestObj, events[i]))
                {
                    if(events[i].getConflationEngine() == null)
                    {
                        // A group with a null or empty stream list adds nothing to the count but
                        // stays in the array.
                        nDataStream[] strs = events[i].getAllStreams();
                        if (strs != null && strs.length != 0)
                        {
                            count += strs.length;
                        }
                    }
                    else
                    {
                        count ++;
                    }
                }
                else
                {
                    if(fLogger.canLog(fLogger.sSecurity))
                        fLogger.println(fLogger.sSecurity, "DataGroup> " + requestObj.getConnection().getSubject() + " No permissions to publish to DG [" + events[i].getName() + "]");
                    // Nulling the slot makes the caller skip this group while keeping indices
                    // aligned with the ids.
                    events[i] = null;
                }
            }
        }
        return count;
    }

    protected void setupPublishEvent(nRequestHandler requestObj, nPublished event)
    {
        // The EID comes from the handler's counter and is post-incremented, so each call consumes
        // one id and events stamped in order get ascending EIDs.
        event.setEID(myHandler.myDataGroupID++);
        event.setId(10);

        // Host, user and timestamp are stamped only when both the dictionary and time stamping
        // flags are on; with the dictionary flag alone a header is created if missing but left
        // unstamped.
        if(cConstants.sStampDictionary)
        {
            nHeader header = event.getHeader();
            if (null == header)
            {
                header = new nHeader();
                event.setHeader(header);
            }
            
            fSubject sub = requestObj.getConnection().getSubject();

            if(cConstants.sStampTime)
            {
                if(cConstants.sStampHost)
                {
                    header.setPubHost(sub.getHostByte());
                }
                if(cConstants.sStampUser)
                {
                    header.setPubName(sub.getUserByte());
                }

                if(cConstants.sHighPrecisionTimer)
                {
                    // The nanosecond clock is divided by the configured scale to get the timestamp
                    // unit.
                    header.setTimestamp(System.nanoTime()/cConstants.sHPTScale);
                }
                else

                {
                    header.setTimestamp(fTimer.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Returns how many streams the event went to. The direct path uses a directed send and updates
     * published count, subscribed count and last EID; the conflated path hands the event over and
     * reports the group's full stream count.
     */
    protected int publishToSingleDataGroup(nDataGroup aDataGroup, nPublished anEvent, boolean isRegistered)
    {
        if (aDataGroup.getConflationEngine() == null)
        {
            int count = myHandler.myDataGroupEngine.toDirectedGroups(aDataGroup, anEvent, isRegistered);
            
            aDataGroup.incrementPublishedCount(1);

            aDataGroup.incrementSubscribedCount(count);

            aDataGroup.setLastEid(anEvent.getEID());
            return count;
        }
        else
        {
            ((nConflationEngine) aDataGroup.getConflationEngine()).publish(anEvent);
            nDataStream[] myStreams = aDataGroup.getAllStreams();
            if(myStreams != null)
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

}
