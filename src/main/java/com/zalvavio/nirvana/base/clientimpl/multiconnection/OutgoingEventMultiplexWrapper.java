/*
 * Tracks one outgoing event sent over several connections: the original event, its per-connection
 * wrapper events, the originating thread and, for synchronous requests, a latch the caller can
 * wait on. The EventProcessor constructor sizes the latch to the connection count and counts it
 * down at once for each disconnected connection, leaving a null wrapper slot. After that, only the
 * connected wrappers, which share the latch, still need to count down. clear and paused mark the
 * wrapper complete and drain the latch, which releases any waiter early.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventProcessor;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OutgoingEventMultiplexWrapper {

    private final nEvent originalEvent;

    protected final nEvent[] outgoingEventWrappers;

    private final Thread thread;

    protected final CountDownLatch countDownLatch;

    protected boolean isComplete = false;
    private boolean clear = false;
    private boolean wasPaused = false;

    public OutgoingEventMultiplexWrapper(Thread thread, nEvent originalEvent, nEvent[] outgoingEventWrappers) {
        this.thread = thread;
        this.originalEvent = originalEvent;
        this.countDownLatch = null;
        this.outgoingEventWrappers = outgoingEventWrappers;
    }

    public OutgoingEventMultiplexWrapper(Thread thread, nEvent originalEvent) {
        this.thread = thread;
        this.originalEvent = originalEvent;
        this.countDownLatch = null;
        // Used for events that have no per-connection copies; getOutgoingEventWrappers then
        // returns an empty array, not null.
        this.outgoingEventWrappers = new nEvent[0];
    }

    public OutgoingEventMultiplexWrapper(Thread thread, nSynchronous originalEvent, EventProcessor eventProcessor) {
        this.thread = thread;
        this.originalEvent = originalEvent;
        if (originalEvent.isSynchronous()) {
            // Example: with 3 connections and one down, the latch starts at 3. The loop counts it
            // down to 2 and creates two wrappers, each holding the latch.
            this.countDownLatch = new CountDownLatch(eventProcessor.getCountOfConnections());
        } else {
            this.countDownLatch = null;
        }
        this.outgoingEventWrappers = new nSynchronousCallbackWrapper[eventProcessor.getCountOfConnections()];
        for (int i = 0; i < eventProcessor.getCountOfConnections(); i++) {
            // Wrapper slot i corresponds to connection i in the processor's hidden connection
            // list.
            if (eventProcessor.getClientConnectionsHidden().get(i).isConnected()) {
                this.outgoingEventWrappers[i] = new nSynchronousCallbackWrapper(originalEvent, this.countDownLatch);
            } else {
                if (this.countDownLatch != null) {
                    this.countDownLatch.countDown();
                }
            }
        }
    }

    public OutgoingEventMultiplexWrapper(Thread thread, nSynchronous originalEvent,
            nSynchronousCallbackWrapper[] outgoingEventWrappers, CountDownLatch countDownLatch) {
        this.thread = thread;
        this.originalEvent = originalEvent;
        this.outgoingEventWrappers = outgoingEventWrappers;
        this.countDownLatch = countDownLatch;
        // The shared latch is handed to each non-null wrapper; empty slots are skipped.
        for (nSynchronousCallbackWrapper nSynchronousCallbackWrapper : outgoingEventWrappers) {
            if (nSynchronousCallbackWrapper != null) {
                nSynchronousCallbackWrapper.setCountDownLatch(countDownLatch);
            }
        }
    }

    public long getRequestId() {
        if (this.originalEvent instanceof nSynchronous) {
            return ((nSynchronous) this.originalEvent).getRequestId();
        }
        // Non-synchronous events report -1 as their request id.
        return -1;
    }

    public nEvent getOriginalEvent() {
        return this.originalEvent;
    }

    public nEvent[] getOutgoingEventWrappers() {
        return this.outgoingEventWrappers;
    }

    public Thread getThread() {
        return this.thread;
    }

    synchronized void clear() {
        this.isComplete = true;
        this.clear = true;
        clearCountDownLatch();
    }

    /**
     * Same as clear but also records wasPaused, so a released caller can tell a pause from a plain
     * clear.
     */
    synchronized void paused() {
        this.wasPaused = true;
        this.isComplete = true;
        this.clear = true;
        clearCountDownLatch();
    }

    /**
     * Counts down until zero, whatever count remains, so any thread blocked in waitForComplete
     * returns at once.
     */
    void clearCountDownLatch() {
        if (this.countDownLatch != null) {
            while (this.countDownLatch.getCount() > 0) {
                this.countDownLatch.countDown();
            }
        }
    }

    public boolean wasPaused() {
        return this.wasPaused;
    }

    public boolean isClear() {
        return this.clear;
    }

    public void waitForComplete(long timeout) throws InterruptedException {
        if (this.countDownLatch != null) {
            // The result of await is not kept, so a timeout returns just like completion. A caller
            // tells them apart with isClear and wasPaused, and returns immediately when there is
            // no latch.
            this.countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        }
    }
}
