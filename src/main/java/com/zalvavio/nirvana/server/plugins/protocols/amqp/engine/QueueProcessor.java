/*
 * Base for the per-engine event queues: producers call enqueue from any thread into a lock-free
 * FIFO, and a subclass drains it one event at a time in processEventQueue. The subclass returns
 * whether it took an event, and eventCount tracks how many it handled.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine;

import com.zalvavio.nirvana.base.events.nEvent;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Queue mechanism for processing ESF events from queues
 */
public abstract class QueueProcessor {
    private final ConcurrentLinkedQueue<nEvent> nEventQueue = new ConcurrentLinkedQueue<nEvent>();
    /**
     * Incremented by subclasses for each event they take from the queue.
     */
    protected final AtomicLong eventCount = new AtomicLong(0);

    public void close() {
        nEventQueue.clear();
    }

    /**
     * Should handle at most one polled event and return true only if one was taken.
     */
    public abstract boolean processEventQueue();
    public long getEventCount(){return eventCount.get();}

    /**
     * Null events are refused with false, so the queue never holds null and poll returning null
     * always means empty.
     */
    public boolean enqueue(nEvent e) {
        if (e != null) {
            nEventQueue.offer(e);
            return true;
        }
        return false;
    }
    public nEvent poll() {
        return nEventQueue.poll();
    }
    
    public boolean hasData(){
        return !nEventQueue.isEmpty();
    }
}
