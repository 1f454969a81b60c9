/*
 * Runs after the store has loaded. It snapshots every channel known to tlr and then, outside the
 * channel lock, relinks each channel's dead event handler, starts its event management thread and
 * hands auto delete channels to the delete agent. It then refreshes the uncommitted-event store
 * properties and rolls back uncommitted events for local queues and then for clustered queues.
 * start(long) repeats the relink and thread steps for a single channel.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelDeleteAgent;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.store.nDeadEventHandler;
import com.zalvavio.nirvana.server.store.transaction.cUnCommitManagerConstants;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;
import com.zalvavio.nirvana.server.tlr;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Finalises the channel setup once the store has been loaded.
 * <p>
 * For each known channel this task restores any dead event link, starts the
 * event management thread and registers auto delete channels. Afterwards any
 * uncommitted queue events are rolled back.
 */
public class nFinaliseStoreTask implements fApplicationControl
{
    public void start()
    {
        tlr aTLR = tlr.getInstance();
        fLogger.log.report(fLogger.sLog, "Startup: Recovering any dead event links");
        "/RealmSpecific".substring(1);

        LinkedList aTmpList = null;
        try
        {
            // The channels are copied out while the read lock is held, so the per-channel startup
            // work below runs without holding that lock.
            tlr.getInstance().getChannelLock().allocateReadAccess();
            Iterator aList = aTLR.getChannels();
            aTmpList = new LinkedList();
            while (aList.hasNext()) aTmpList.add((cChannelList) aList.next());

        }
        finally
        {
            tlr.getInstance().getChannelLock().deallocateReadAccess();
        }
        // The snapshot is drained from the front, so channels are handled in iteration order.
        while (aTmpList.size() != 0)
        {
            cChannelList aChannel = (cChannelList) aTmpList.remove(0);
        
            startDeadEventHandler(aChannel);

            startEventManagementThread(aChannel);
            if (aChannel.getAttributes().isAutoDelete())
            {
                cChannelDeleteAgent.getInstance().add(aChannel, null);
            }
        }
        // Store properties are set from the queue delivery persistence policy before either
        // rollback runs.
        cUnCommitManagerConstants.updateStoreProperties(cConstants.sQueueDeliveryPersistencePolicy);
        fLogger.log.report(fLogger.sLog, "Startup: Recovering any uncommitted events from Queues");
        cUnCommittedEventManager.getInstance(false).rollbackAll();
        fLogger.log.report(fLogger.sLog, "Startup: Recovering any uncommitted events from clustered Queues");
        cUnCommittedEventManager.getInstance(true).rollbackAll();
    }

    /**
     * Looks up one channel by id and does not register it with the delete agent. A lookup that
     * returns null is not checked before it is used.
     */
    public void start(long aId)
    {
        cChannelList aChannel = tlr.getInstance().get_nChannel(aId);
        startDeadEventHandler(aChannel);

        startEventManagementThread(aChannel);
    }

    private void startEventManagementThread(cChannelList aChannel)
    {
        fEventManagementThread aEventManager = null;
        
        // Channels without an event manager are skipped. A maintenance threshold of -1 selects the
        // shorter log message, without the automatic maintenance note.
        if ((aChannel.getEventManager() != null))
        {
            aEventManager = cStoreHelper.createEventManagementThread(aChannel);
            if ((aEventManager != null) && (aEventManager.getMaintThreshold() != -1))
            {
                fLogger.log.report(fLogger.sLog, "Startup: Successful restart for channel " + aChannel.getEventManager().getName() + " with automatic maintenance enabled");
            }
            else
            {
                fLogger.log.report(fLogger.sLog, "Startup: Successful restart for channel " + aChannel.getEventManager().getName());
            }
        }
    }

    private void startDeadEventHandler(cChannelList aChannel)
    {
        // A channel with no dead event handler name is left alone. If the name does not resolve to
        // a channel, the loss is only logged.
        String aName = aChannel.getDeadEventHandler();
        
        if (aName != null)
        {
            cChannelList aDead = tlr.getInstance().get_nChannel(aName);
            if (aDead != null)
            {
                // The handler object is created here, but this method keeps no reference to it.
                new nDeadEventHandler(aChannel, aDead);
                fLogger.log.report(fLogger.sLog, "Startup: Recovered link for " + aChannel.getName() + " linked to " + aDead);
            }
            else
            {
                fLogger.log.report(fLogger.sLog, "Startup: Lost dead event store for " + aChannel.getName() + ", can not find " + aName);
            }
        }
    }

    public void stop()
    {
    }
}
