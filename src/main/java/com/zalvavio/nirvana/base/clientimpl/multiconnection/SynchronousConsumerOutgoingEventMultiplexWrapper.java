/*
 * A synchronous outgoing wrapper whose wait can end early. If no connection received a callback
 * wrapper, the latch is drained during construction. waitForComplete returns immediately when the
 * consumer manager already has an event ready; otherwise it waits on the latch up to the timeout.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SynchronousConsumerOutgoingEventMultiplexWrapper extends OutgoingEventMultiplexWrapper {

    private final SynchronousEventConsumerManager synchronousEventConsumerManager;

    public SynchronousConsumerOutgoingEventMultiplexWrapper(Thread originatingThread, nSynchronous originalEvent,
            nSynchronousCallbackWrapper[] synchronousCallbackWrappers,
            SynchronousEventConsumerManager synchronousEventConsumerManager, CountDownLatch countDownLatch) {
        super(originatingThread, originalEvent, synchronousCallbackWrappers, countDownLatch);
        this.synchronousEventConsumerManager = synchronousEventConsumerManager;

        // The loop stops at the first non-null wrapper, so the count ends as 0 or 1; only zero
        // matters.
        int nonNullCount = 0;
        for (nSynchronousCallbackWrapper synchronousCallbackWrapper : synchronousCallbackWrappers) {
            if (synchronousCallbackWrapper != null) {
                nonNullCount++;
                break;
            }
        }

        if (nonNullCount == 0) {
            clearCountDownLatch();
        }
    }

    @Override
    public void waitForComplete(long timeout) throws InterruptedException {
        // When an event is already waiting, the latch is drained first, so any other thread
        // blocked on it is released too.
        if(this.synchronousEventConsumerManager.hasEventReady()) {
            clearCountDownLatch();
            return;
        }
        
        // Unlike the superclass there is no null check here, so a latch must have been passed to
        // the constructor.
        this.countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
    }

}
