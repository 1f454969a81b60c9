/*
 * Carries one fan-out job that delivers published events either through a multicast engine or by
 * writing them straight to each stream's client connection. A caller fills a pooled task with one
 * of the set overloads, the fan-out machinery uses getTargetListSize and hands run a stream index,
 * and reset clears the task for reuse. When the task knows the group, a stream whose connection
 * would block or whose write throws goes to a shared static queue. A single scheduled executor
 * drains that queue and removes each such stream from its group.
 */
package com.zalvavio.nirvana.server.fanout.Datagroup;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.ManyToOneConcurrentQueue;
import com.zalvavio.foundation.concurrent.fanout.FanOutTask;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupAdminHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

import java.io.IOException;

final public class nDataGroupTask implements FanOutTask {

    /**
     * Capacity of the shared flow-control queue, read once at class load from the
     * FlowControlQueueSize property.
     */
    private static final int sFlowControlQueueSize;
    private static final ManyToOneConcurrentQueue<Runnable> myFlowControlQueue;
    private static final FlowControlExecutor myFlowControlExecutor;
    static {
        // Kept only if the property value fails to parse; otherwise the property, or its default
        // of 1024, sets the size.
        int myQueueSize = 8192;
        final String sysProp = fEnvironment.getProperty("FlowControlQueueSize", "1024");

        try {
            myQueueSize = Integer.parseInt(sysProp);
        } catch (final Throwable e) {
        }
        sFlowControlQueueSize = myQueueSize;

        // Shared by every task instance: fan-out threads add removal jobs and the executor below
        // takes them off.
        myFlowControlQueue = new ManyToOneConcurrentQueue<Runnable>(sFlowControlQueueSize);
        // Creating the executor registers it with the thread scheduler, so the queue is drained on
        // a recurring schedule from class load onward.
        myFlowControlExecutor = new nDataGroupTask.FlowControlExecutor();
    }

    private nPublished[] myEvents;
    private nPublished myEvent;

    private nDataStream[] myStreams;
    private nDataGroup myGroup;
    private nMulticastStreamEngine myEngine;
    /**
     * Time the task was last filled by a set overload; reset sets it to -1.
     */
    private long age;

    /**
     * Each set overload clears the fields it does not use, so a reused task never carries a group,
     * streams, engine or event from an earlier job. The engine variants leave streams null, which
     * sends run down the multicast branch.
     */
    public void set(final nMulticastStreamEngine myEngine, final nPublished[] myEvents) {
        this.myEvents = myEvents;
        this.myGroup = null;
        this.myStreams = null;
        this.myEvent = null;
        this.myEngine = myEngine;
        age = fTimer.currentTimeMillis();
    }

    public void set(final nMulticastStreamEngine myEngine, final nPublished myEvent) {
        this.myEvent = myEvent;
        this.myGroup = null;
        this.myStreams = null;
        this.myEvents = null;
        this.myEngine = myEngine;
        age = fTimer.currentTimeMillis();
    }

    /**
     * The group variants copy the group's stream array at set time, so streams added to the group
     * later are not reached by this job. myGroup is kept so that failing streams can be removed
     * from the group.
     */
    public void set(final nDataGroup myGroup, final nPublished[] myEvents) {
        this.myEvents = myEvents;
        this.myGroup = myGroup;
        this.myStreams = myGroup.getAllStreams();
        this.myEvent = null;
        this.myEngine = null;
        age = fTimer.currentTimeMillis();
    }

    public void set(final nDataGroup myGroup, final nPublished myEvent) {
        this.myEvent = myEvent;
        this.myGroup = myGroup;
        this.myStreams = myGroup.getAllStreams();
        this.myEvents = null;
        this.myEngine = null;
        age = fTimer.currentTimeMillis();
    }

    /**
     * The stream-array variants have no group, so run still skips blocked or failing streams but
     * queues no removal for them.
     */
    public void set(final nDataStream[] myStreams, final nPublished[] myEvents) {
        this.myEvents = myEvents;
        this.myStreams = myStreams;
        this.myEvent = null;
        this.myGroup = null;
        this.myEngine = null;
        age = fTimer.currentTimeMillis();
    }

    public void set(final nDataStream[] myStreams, final nPublished myEvent) {
        this.myEvent = myEvent;
        this.myStreams = myStreams;
        this.myEvents = null;
        this.myGroup = null;
        this.myEngine = null;
        age = fTimer.currentTimeMillis();
    }

    @Override
    public void reset() {
        myEvent = null;
        myStreams = null;
        myEvents = null;
        myGroup = null;
        myEngine = null;
        age = -1;
    }

    @Override
    public long age() {
        return age;
    }

    @Override
    public int getTargetListSize() {
        // Gives one target per stream for direct writes, so five streams and no engine give 5. An
        // engine job, or one without streams, counts as a single target, because the engine sends
        // to all its connections at once.
        return (myEngine == null && myStreams != null) ? myStreams.length : 1;
    }

    @Override
    public void run(final int index) {
        // The engine path ignores index, sends the single event or the array through the multicast
        // server, and logs any IOException.
        if (myEngine != null) {
            if (myEvent != null) {
                try {
                    myEngine.send(myEvent);
                } catch (final IOException e) {
                    fLogger.println(e);
                }
            } else {
                try {
                    myEngine.send(myEvents);
                } catch (final IOException e) {
                    fLogger.println(e);
                }
            }

            return;
        }

        // Streams marked in sync are served by multicast, so they get no direct write;
        // nMulticastStreamEngine marks a stream this way once its connection catches up.
        if (myStreams[index].isInSync()) {
            return;
        }

        final nRequestHandler cuser = (nRequestHandler) myStreams[index].getUserObject();
        if (cuser == null) {
            return;
        }

        final fBaseConnection aConnection = cuser.getConnection();
        // A connection that would block is not written to. Its stream is queued for removal from
        // the group, when the task has one, instead.
        if (aConnection.wouldBlock()) {
            if (myGroup != null) {
                myFlowControlQueue.put(new FlowControlTask(myGroup, myStreams[index]));
            }
            return;
        }

        // With an event array, the first failing write queues the stream's removal and returns, so
        // the later events in the array are not written to that stream.
        if (myEvent == null) {
            for (final nPublished anEvent : myEvents) {
                try {
                    aConnection.write(anEvent);
                } catch (final Exception e) {
                    if (myGroup != null) {
                        myFlowControlQueue.put(new FlowControlTask(myGroup, myStreams[index]));
                    }
                    fLogger.println(e);
                    return;
                }
            }
        } else {
            try {
                aConnection.write(myEvent);
            } catch (final Exception e) {
                if (myGroup != null) {
                    myFlowControlQueue.put(new FlowControlTask(myGroup, myStreams[index]));
                }
                fLogger.println(e);
            }
        }
    }

    /**
     * Drains the shared flow-control queue on the thread scheduler; its constructor registers it
     * as a recurring task with an interval argument of 100.
     */
    public static final class FlowControlExecutor extends fScheduledTask {

        public FlowControlExecutor() {
            fThreadScheduler.getInstance().addReoccuringTask(this, 100);
        }

        @Override
        public long reSchedule() {
            return 0L;
        }

        /**
         * Runs queued jobs until the queue reports empty. A Throwable from any job is logged and
         * ends this pass, leaving the remaining jobs for the next pass.
         */
        @Override
        public void execute() {
            try {
                while (myFlowControlQueue.getSize() != 0) {
                    myFlowControlQueue.take().run();
                }
            } catch (final Throwable e) {
                fLogger.println(e);
            }
        }
    }

    /**
     * Removes one stream from one group on the executor thread, not on the fan-out thread that
     * found the blocked or failed connection.
     */
    public static final class FlowControlTask implements Runnable {

        private final nDataGroup group;
        private final nDataStream stream;

        public FlowControlTask(final nDataGroup group, final nDataStream stream) {
            this.group = group;
            this.stream = stream;

        }

        public void run() {

            // When clustering is running, the stream and its snoop entry are dropped from the
            // group here, and a server-induced deleted status update goes to the cluster engine.
            // The admin handler's delStream then runs in either case.
            if (nClusterManager.isStarted()) {
                final int CHANGE_TYPE_DELETED = 2;

                group.delStream(stream.getName());
                group.delSnoopStream(stream.getName());
                final nStreamStatusUpdate event = new nStreamStatusUpdate(CHANGE_TYPE_DELETED, group.getID(), stream.getName(),
                        stream.getSubject());

                event.setServerInduced(true);
                nClusterManager.getInstance().getEngine().handleLocalFlowControl(event);
            }

            nDataGroupAdminHandler.delStream(stream, group, true, false);
        }
    }
}
