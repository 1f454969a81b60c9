/*
 * Publishes events on a queue channel. Under the channel's monitor, each event goes to the queue
 * fanout for delivery to one waiting consumer, and it is stored in the channel only when no
 * consumer took it. write assigns or advances the event ID before delivery, counts published and
 * subscribed events, and adds the delivered count to any nDeliveryStats carried as the user
 * object. reWrite resends an already-numbered event: it delivers only on a cluster master or when
 * no cluster runs, and it never stores an EID the event manager already holds.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nDeliveryStats;

import java.io.IOException;

public class nQueueEngine extends nFanoutEngine
{
    /**
     * When true, write holds a publish back while recovery connections exist but no queue request
     * has arrived yet, for at most sSyncDelay fTimer ticks; being static, it applies to every
     * engine.
     */
    public static boolean sSyncPublisher = true;
    public static long sSyncDelay        = 1000;
    
    /**
     * Delivers to the first queue request that accepts the event; its result is the count write
     * returns.
     */
    protected final nQueueFanout myAsyncEngine;
    
    public nQueueEngine(cChannelList chan)
    {
        super(chan);
        myAsyncEngine = new nQueueFanout(chan);
    }
    
    public void reWrite(nPublished event)
    {
        synchronized(myChannel)
        {
            if (myChannel.getQueueRequestsSize() != 0)
            {
                int eventWritten = 0;
                nSubjectFiltering filter = new nSubjectFiltering(event);
                boolean onMaster = true;
                // A started cluster whose node isn't master leaves onMaster false, so the event
                // skips delivery and is only stored below.
                if (nClusterManager.isStarted() && !nClusterManager.getInstance().isMaster())
                {
                    onMaster = false;
                }
                
                if (onMaster)
                {
                    eventWritten = myAsyncEngine.write(event,filter,true);
                }
                // Zero written means no consumer took the event; the EID check keeps a repeated
                // rewrite from storing the same event twice.
                if (eventWritten == 0)
                {
                    if (!myChannel.getEventManager().containsEvent(event.getEID()))
                    {
                        myChannel.storeEvent(event);
                    }
                }
                else
                {
                    myChannel.incrementSubscribedCount();
                }
            }
            else
            {
                if (!myChannel.getEventManager().containsEvent(event.getEID()))
                {
                    myChannel.storeEvent(event);
                }
            }
        }
    }
    
    public int write(nPublished event)
    {
        return write(event, true);
    }
    
    public int write(nPublished event, boolean assignKey)
    {
        int beenWritten = 0;
        synchronized(myChannel)
        {
            // If sync delivery is on and there are
            // recovery connections then wait for queue
            // delivery
            if (sSyncPublisher && !(myChannel.getQueueRequestsSize() != 0) && myChannel.getRecoveryConnectionSize() != 0)
            {
                // Example: with sSyncDelay 1000 the loop gives up 1000 ticks from now. Each
                // wait(1) releases the channel monitor, so other threads can register a queue
                // request meanwhile; an interrupt is swallowed and the loop checks again.
                long endTime = fTimer.getTicks() + sSyncDelay;
                while (!(myChannel.getQueueRequestsSize() != 0) && 
                       myChannel.getRecoveryConnectionSize() != 0 &&
                       endTime > fTimer.getTicks())
                {
                    try
                    {
                        myChannel.wait(1);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            
            
            if (assignKey)
            {
                try
                {
                    // The key comes from the channel's EID sequence; a failure is printed and the
                    // event carries on with whatever key it already had.
                    event.setKey(myChannel.getNewEventId());
                    myChannel.updateStatusWithEid(event.getKey());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // With a caller-supplied EID, the channel's last EID only ever moves forward. A
                // failure to record it is logged.
                if (event.getEID() > myChannel.getLastEID())
                {
                    try
                    {
                        myChannel.getEventManager().setLastEID(event.getEID());
                        myChannel.updateStatusWithEid(event.getEID());
                    }
                    catch (IOException e)
                    {
                        fLogger.log.report(fLogger.sFailure,e);
                    }
                }
            }
            if (myChannel.getQueueRequestsSize() != 0)
            {
                nSubjectFiltering filter = new nSubjectFiltering(event);
                if (cConstants.debug)
                {
                    if (event.getDictionary() != null){
                        fLogger.println("QueueEngine:Writing event EID:"+event.getEID()+" "+event.getDictionary().toString() + " for store " + myChannel.getName());
                    }
                }
                // A non-zero result means a consumer took the event, so it isn't stored; zero
                // falls back to storing it, replicated unless transient.
                beenWritten = myAsyncEngine.write(event, filter, true);
                if (beenWritten == 0)
                {
                    myChannel.storeEvent(event,!event.isTransient());
                }
                else
                {
                    try
                    {
                        // Delivered events are not stored, but the event manager's ID is still
                        // updated and both counters rise; a failure here is logged, not thrown.
                        myChannel.getEventManager().updateEventId();
                    }catch(Exception e)
                    {
                        fLogger.log.report(fLogger.sFailure,e);
                    }
                    myChannel.incrementPublishedCount();
                    myChannel.incrementSubscribedCount();
                }
            }
            else
            {
                myChannel.storeEvent(event,!event.isTransient());
            }
            // Example: an event delivered to one consumer whose stats count is 4 leaves it at 5;
            // undelivered events leave the stats untouched.
            if ((beenWritten != 0) && (event.getUserObject() != null) && (event.getUserObject() instanceof nDeliveryStats))
            {
              nDeliveryStats stats = (nDeliveryStats)event.getUserObject();
              stats.setDeliveryCount(stats.getDeliveryCount() + beenWritten);
            }
        }
        return beenWritten;
    }
    
    /**
     * Ignores both the given filter and onlyActive: it builds its own subject filter and always
     * assigns a new key.
     */
    public int write(nPublished event, nFilterEvent filter, boolean onlyActive)
    {
        return write(event);
    }
    
    public nQueueFanout getFanout()
    {
        return myAsyncEngine;
    }
}
