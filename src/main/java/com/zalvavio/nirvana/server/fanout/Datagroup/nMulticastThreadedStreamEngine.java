/*
 * Hands multicast sends to a fan-out executor instead of sending on the caller's thread. Like the
 * parent, it skips the send when the server has no connections.
 */
package com.zalvavio.nirvana.server.fanout.Datagroup;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.fanout.nGenericFanoutExecutor;

public class nMulticastThreadedStreamEngine extends nMulticastStreamEngine {

    private final nGenericFanoutExecutor myExecutor;

    public nMulticastThreadedStreamEngine(final nDataGroup group, final fMulticastConfig config, final nGenericFanoutExecutor myExecutor)
            throws Exception {
        super(group, config);

        this.myExecutor = myExecutor;
    }

    @Override
    public void sendEvents(nDataStream[] streams, nPublished[] publisheds, boolean async) {

    }

    @Override
    public void sendEvents(nDataGroup group, nPublished event) {

        if (myServer.getSize() == 0) {
            return;
        }
        // Claims the next executor slot, loads its group task with this engine so that
        // nDataGroupTask.run calls send, then submits the slot. The set must come before submit so
        // that the task is filled when it runs.
        final long dispatchingPosition = myExecutor.next();
        myExecutor.getTask(dispatchingPosition).getGroupTask().set(this, event);

        myExecutor.submit(dispatchingPosition);
    }

    @Override
    public void sendEvents(nDataGroup group, nPublished[] events) {

        if (myServer.getSize() == 0) {
            return;
        }
        final long dispatchingPosition = myExecutor.next();
        myExecutor.getTask(dispatchingPosition).getGroupTask().set(this, events);

        myExecutor.submit(dispatchingPosition);
    }

}
