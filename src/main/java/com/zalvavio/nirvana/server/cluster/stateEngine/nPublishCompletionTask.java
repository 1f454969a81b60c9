/*
 * Applies a publish locally once the cluster has answered it. The channel is looked up from the
 * original publish. The response must carry a queue event whose EID becomes the key of a fresh
 * publish built from the original event and its subject. Queue-mode channels record that EID as
 * the last one and store the event; other channels write it through the fanout engine. Any
 * Throwable, including one from a null response, is logged rather than thrown.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;

public final class nPublishCompletionTask implements nRequestCompletionTask {
    @Override
    public boolean waitForResponse() {
        return true;
    }

    @Override
    public boolean notifyInSync() {
        return true;
    }

    @Override
    public void execute(final nClusterEvent origEvent, final nClusterEvent response) {
        try {
            final nEvent rspEvent = response.getEvent();
            final nPublished e = (nPublished) origEvent.getEvent();
            
            final cChannelList cL = tlr.getInstance().get_nChannel(e.getChannelAttributesId());
            // A missing channel, or a response of another type, makes the call do nothing.
            if (cL != null && rspEvent instanceof nClusterQueueEvent) {
                final nClusterQueueEvent pubRsp = (nClusterQueueEvent) rspEvent;
                final nPublished ncE = nState.createPublishEvent(e,origEvent.getSubject());
                ncE.setKey(pubRsp.getEID());
                processPublishEvent(cL, ncE);

                // Force wait is set only after the event has been stored or written.
                if (pubRsp.waitForConfirm()) {
                    cL.setForceWait(true);
                }
            }
        } catch (final Throwable e) {
            fLogger.println(fLogger.sLog, e);
        }
    }

    private void processPublishEvent(final cChannelList cL, final nPublished e) {
        if (cL.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE) {
            final long eid = e.getEID();
            // Both branches hold the channel list's lock, so the work here is serialized with any
            // other code that locks the same object.
            synchronized (cL) {
                try {
                    {
                        // The last EID is set before the event is stored. An IOException from
                        // setting it is logged, and the event is still stored.
                        cL.getEventManager().setLastEID(eid);
                    }
                } catch (final IOException eio) {
                    // Log the failure and still store the event
                    fLogger.println("Failed to store EID:" + eid + " on queue "
                            + cL.getName());
                    fLogger.println(fLogger.sLog, eio);
                }
                cL.storeEvent(e);
            }
        } else {
            synchronized (cL) {
                cL.getFanoutEngine().write(e, false);
            }
        }
    }
}
