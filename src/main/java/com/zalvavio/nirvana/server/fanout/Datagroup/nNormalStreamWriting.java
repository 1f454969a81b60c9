/*
 * Routes group and stream event delivery to a fan-out executor, one job per call, with a
 * synchronous option for stream arrays.
 */
package com.zalvavio.nirvana.server.fanout.Datagroup;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.fanout.nGenericFanoutExecutor;

public class nNormalStreamWriting extends nStreamWriting {

    private final nGenericFanoutExecutor myExecutor;

    public nNormalStreamWriting(final nGenericFanoutExecutor myExecutor) {
        this.myExecutor = myExecutor;
    }

    @Override
    public void sendEvents(nDataGroup group, nPublished[] events) {

        // Claims a slot and loads its group task with the group, so that failing streams can be
        // removed from it, then submits the slot.
        final long dispatchingPosition = myExecutor.next();
        myExecutor.getTask(dispatchingPosition).getGroupTask().set(group, events);
        myExecutor.submit(dispatchingPosition);
    }

    @Override
    public void sendEvents(final nDataStream[] streams, final nPublished[] events , final boolean async) {

        // The async path hands both whole arrays to one job. The sync path writes on this thread,
        // pairing stream i with event i, so events needs at least as many entries as streams. It
        // passes no back-pressure queue.
        if (async) {
            final long dispatchingPosition = myExecutor.next();
            myExecutor.getTask(dispatchingPosition).getGroupTask().set(streams, events);
            myExecutor.submit(dispatchingPosition);
        } else {
            for (int i = 0; i < streams.length; i++) {
                sendToStream(streams[i], events[i], null );
            }
        }
    }
    
    @Override
    public void sendEvents(nDataGroup group, nPublished event) {
        final long dispatchingPosition = myExecutor.next();
        myExecutor.getTask(dispatchingPosition).getGroupTask().set(group, event);
        myExecutor.submit(dispatchingPosition);
    }

    public void shutdown() {
        myExecutor.shutdown();
    }   
}
