/*
 * Hands events read from a channel to the engine's manager handler, one per processEventQueue
 * call. It first waits for the manager and its handler to exist, because events can arrive while
 * the engine is still starting up. Synchronous events are registered with the engine so the write
 * side can match the response.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;

/**
 * ESF events read from a channel
 */
public class UMEventRead extends QueueProcessor{
    private final ProtonEngine engine;
    

    public UMEventRead(ProtonEngine engine) {
        this.engine = engine;
    }
    
    @Override
    public boolean processEventQueue() {
        int count=0;
        // Waits at most 1000 sleeps of 10 ms, about ten seconds. An interrupt is logged, and the
        // wait continues.
        while ((engine.getManager() == null || engine.getManager().getHandler() == null) && count++ < 1000) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                aConstants.log(e);
            }
        }

        
        // trap for an early message arriving during initialization.
        if (engine.getManager() == null || engine.getManager().getHandler() == null) {
            // If startup never finishes, the transport and the engine are closed, and the queued
            // event is left unread.
            aConstants.log("Timed out creating manager");
            engine.getTransport().close();
            engine.close();
            return false;
        }
        
        nEvent event = poll();
        if (event != null){
            try {
                if (event instanceof nSynchronous) {
                    // The request id stored on the event lets UMEventWrite find the pending
                    // request through completeRequest when the reply comes back.
                    int requestId = engine.startRequest(event);
                    ((nSynchronous) event).setRequestId(requestId);
                }
                eventCount.incrementAndGet();

                engine.getManager().getHandler().readEventHandler(event);
            } catch (Throwable e) {
                aConstants.log(e);
            }
        }
        
        // True whenever an event was taken, even if the handler threw, so the caller keeps
        // draining.
        return event != null;
    }
    
}
