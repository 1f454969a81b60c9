/*
 * Local join that can take delivery off the writer's thread. Events are accepted only after both
 * channels report recovery. When queued handling is disabled, write clones the event, its
 * dictionary and header, and calls the parent's write synchronously. Otherwise write enqueues the
 * event and a static thread pool, shared by all instances, runs this handler's ActiveTask, which
 * drains the queue, filters, wraps and forwards each event. mutex guards the queue and the
 * addedToQueue flag between writers and the task.
 */
package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cJoinRecoveryConfig;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.io.IOException;

public final class nLocalQueueJoinEventHandler extends nLocalJoinEventHandler {
    /**
     * Created by restart; write treats null as the signal to call restart first.
     */
    private transient Queue myQueue = null;
    private transient ActiveTask myActiveTask = null;
    private static transient fThreadPool myActivePool;
    private final Object mutex = new Object();
    /**
     * True while write has put the task into the pool and it has not yet finished; it stops
     * repeated writes from scheduling it again.
     */
    private transient boolean addedToQueue = false;

    public nLocalQueueJoinEventHandler(fEventInputStream es) throws IOException, ClassNotFoundException {
        super(es);
    }

    public nLocalQueueJoinEventHandler(String joinKey, cChannelList source, cChannelList destination, String selector, int hopCount, boolean routable, boolean allowPurgeRequests, boolean isArchival) {
        super(joinKey, source, destination, selector, hopCount, routable, allowPurgeRequests, isArchival);
    }

    @Override
    public int write(nEvent e) {
        // Until both channels are recovered, events are refused with 0.
        if (mySource.isRecovered() && myDestination.isRecovered()) {
            if (!cJoinRecoveryConfig.useQueuedLocalJoinHandler()) {
                // The parent works on a copy: the dictionary is copied with the true flag, and a
                // cloned header is set whose dictionary's missing-key handler is pointed at the
                // new header.
                nEvent evt = (nEvent) e.getClone();
                if (evt.getDictionary() != null) {
                    fEventDictionary clone = new fEventDictionary();
                    clone.copy(evt.getDictionary(), true);
                    evt.setDictionary(clone);
                }
                if (evt instanceof nPublished) {
                    nPublished p = (nPublished) evt;
                    if (p.getHeader() != null) {
                        nHeader header = p.getHeader().getClone();
                        p.setHeader(header);
                        if (p.getDictionary() != null) {
                            p.getDictionary().setMissingKeyHandler(header);
                        }
                    }
                }
                return super.write(evt);
            }
            if (myQueue == null) {
                restart();
            }
            // notify wakes the task if it is sitting in its 100 ms wait for more events.
            synchronized (mutex) {
                myQueue.put(e);
                mutex.notify();
                if (!addedToQueue) {
                    myActivePool.addTask(myActiveTask);
                    addedToQueue = true;
                }
            }
        } else {
            return 0;
        }
        return 1;
    }

    @Override
    public void restart() {
        if (!cJoinRecoveryConfig.useQueuedLocalJoinHandler()) {
            return;
        }
        if (cConstants.sJoinDebug) {
            debugLog(myJinfo + " using Queued Event Handler");
        }
        myQueue = new Queue();
        myActiveTask = new ActiveTask();
        synchronized (nLocalQueueJoinEventHandler.class) {
            if (myActivePool == null) {
                // The two memory models use different pool constructors; the second also sets the
                // execute delay to zero.
                if (fMemoryManager.getInstance().getMemoryModel() == 0) {
                    // The pool is static, so it is created once and shared by all instances.
                    myActivePool = new fThreadPool("Join Daemon", cJoinRecoveryConfig.getActivePoolSize());
                } else {
                    myActivePool = new fThreadPool("Join Daemon", cJoinRecoveryConfig.getActivePoolSize(), 0, 0);
                    myActivePool.setExecuteDelay(0);
                }
            }
        }
        myActivePool.addTask(myActiveTask);
    }

    final class ActiveTask implements fTask {

        /**
         * Returning false means the pool does not resubmit the task; execute reschedules itself at
         * the end when events remain.
         */
        public boolean reQueue() {
            return false;
        }

        public void execute() {
            boolean publish = true;
            while (myQueue.size() > 0) {
                nPublished join = null;
                // The size is checked again under the lock before popping; if nothing is found,
                // the loop ends.
                synchronized (mutex) {
                    if (myQueue.size() > 0) {
                        join = (nPublished) myQueue.pop();
                    }
                }
                if (join == null) {
                    break;
                }
                publish = true;
                if (myFilter != null) {
                    // tag behaviour event with the Protobuf Dictionary token in
                    // the headers
                    if (join.getHeader() != null) {
                        if ((join.getHeader().getMessageType() == 6) && (cProtobufConfig.enabled)) {
                            // allocate protobuf dictionary
                            ProtobufCacheLookup.getCache(mySource.getAttributes().getUniqueId()).allocateProtobufDict(join);
                        }
                    }
                    publish = getFilter().isMatch(join);
                    if (join.getHeader() != null) {
                        if ((join.getHeader().getMessageType() == 6) && (cProtobufConfig.enabled)) {
                            // deallocate protobuf dictionary
                            ProtobufCacheLookup.getCache(mySource.getAttributes().getUniqueId()).deallocateProtobufDict(join);
                        }
                    }
                }
                if (publish) {
                    nPublishedJoin message = createEvent(join, mySource.getName(), myJinfoBytes, isRoutable, myDestUniqueId);
                    // Unlike the parent's write, only myRemoteKey is checked here, with no
                    // cluster-key check and no named-subscriber override.
                    publish = message.getHopCount() >= 0 && !myRemoteKey.equals(message.getJoinInfo());
                    if (publish) {
                        if (isArchival || (!myDestination.duplicate(message))) {
                            myHandler.handleEvent(message);
                        }
                    }
                }
                // When the queue empties, waits up to 100 ms for write's notify so events arriving
                // shortly after are handled in the same run; interrupts are ignored.
                if (myQueue.size() == 0) {
                    synchronized (mutex) {
                        try {
                            mutex.wait(100);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
            // Lets the next write schedule the task again, or reschedules it if events remain.
            synchronized (mutex) {
                // Done under mutex, so a write racing the loop's exit either finds the flag still
                // true and its event is caught by the size check, or finds it false and schedules
                // the task itself.
                addedToQueue = false;
                if (myQueue.size() > 0) {
                    myActivePool.addTask(myActiveTask);
                    addedToQueue = true;
                }
            }
        }
    }

    protected void debugLog(String msg) {
        if (cConstants.sJoinDebug) {
            fLogger.println(fLogger.sLog, "Local_Join_Manager> " + myKey + " > " + msg);
        }
    }
}
