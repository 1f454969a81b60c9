/*
 * A timer task run every 50 ms that drains events from the event dispatcher's admin queue. It
 * wraps each event in an nAdminContainer and broadcasts it to the connections of the given status
 * channel.
 */
package com.zalvavio.nirvana.server.status.utils;

import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.TimerTask;

/**
 * This class will get events from the nEventDispatcher and populate a specified status channel with
 * the information relating to the change.
 *
 */
public class QueueReader extends TimerTask
{
    private final cChannelList statusChan;
    private boolean canRun;
    
    public QueueReader(cChannelList realmStatusChannel)
    {
        statusChan = realmStatusChannel;
        this.canRun = true;
        VMHelper.schedule(VMHelper.getTimer("UM Server State Queue Reader"), this, 50, 50);
    }

    public void close()
    {
        // Only clears the flag: later runs exit their loop at once, and a run in progress stops
        // after its current event.
        this.canRun = false;
    }
        
    @Override
    public void run()
    {
        while (nEventDispatcher.getInstance().getEventQueueSize() != 0 && canRun)
        {
            nEvent evt = nEventDispatcher.getInstance().getFromAdminQueue();
            if (evt == null)
            {
                // A null event is skipped, and the loop tests the queue size and the flag again.
                continue;
            }
            nHandler.broadcastEvent(new nAdminContainer(evt), statusChan.getConnections());
        }
    }
}
