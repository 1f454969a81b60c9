/*
 * Applies a clustered publish on this node once the cluster has replied. Execute takes the publish
 * from the request and the event id from the reply, then rebuilds the event with
 * nState.createPublishEvent. processPublishEvent then either stores the event directly on the
 * channel or writes it to the channel's fanout engine. Any error along the way is logged and
 * swallowed.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler.completionTasks;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;

public final class nPublishCompletionTask implements nRequestCompletionTask
{
    public boolean waitForResponse()
    {
        return true;
    }

    public boolean notifyInSync()
    {
        return true;
    }

    public void execute(nClusterEvent request, nClusterEvent reply)
    {
        try
        {
            // A null reply, or a request event that is not an nPublished, throws here and ends up
            // only logged by the catch below.
            nEvent repEvt = reply.getEvent();
            nPublished pub = (nPublished) request.getEvent();
            cChannelList temp = tlr.getInstance().get_nChannel(pub.getChannelAttributesId());

            // Nothing is applied when the channel is not known locally or the reply is not an
            // nClusterQueueEvent.
            if ((temp != null) && (repEvt instanceof nClusterQueueEvent))
            {
                nClusterQueueEvent cQ = (nClusterQueueEvent) repEvt;
                nPublished pq = nState.createPublishEvent(pub, request.getSubject(), temp);
                // The key comes from the EID carried in the reply, not from the request's own
                // event.
                pq.setKey(cQ.getEID());
                processPublishEvent(temp, pq);
                // The force-wait flag is set only after the event has already been stored or
                // fanned out.
                if (cQ.waitForConfirm())
                {
                    temp.setForceWait(true);
                }
            }
        }
        catch (Throwable e)
        {
            nConstants.logger.log(e);
        }
    }

    private void processPublishEvent(cChannelList list, nPublished sEvent)
    {
        // channel mode 101 is stored directly, others go through the fanout engine
        if (list.getAttributes().getChannelMode() == 101)
        {
            long eid = sEvent.getEID();
            // Both branches lock the cChannelList itself, the same monitor nRollbackCompletionTask
            // takes, so a publish and a rollback on one channel never overlap.
            synchronized (list)
            {
                try
                {
                    // If recording the last EID fails, this is only logged and the event is still
                    // stored on the next line.
                    list.setLastEID(eid);
                }
                catch (IOException iex)
                {
                    nConstants.logger.info("Failed to store EID:" + eid + " on queue " + list.getName());
                    nConstants.logger.log(iex);
                }
                list.storeEvent(sEvent);
            }
        }
        else
        {
            synchronized (list)
            {
                list.getFanoutEngine().write(sEvent, false);
            }
        }
    }
}
