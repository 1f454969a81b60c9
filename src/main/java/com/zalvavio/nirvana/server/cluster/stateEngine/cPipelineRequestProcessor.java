/*
 * Runs one cluster request through the engine's current state and wakes any thread waiting on the
 * request object. A request without an event is treated as a ping broadcast. Otherwise the state's
 * userRequest result is stored on the request. A counter of processed requests is reset by pings,
 * by synchronous requests outside master state, and by overflow past the configured limit.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;

/**
 * Base processing logic for cluster requests
 * 
 * 
 */
class cPipelineRequestProcessor {

    private int count = 0;
    protected final nEngine engine;

    protected cPipelineRequestProcessor(nEngine engine) {
        this.engine = engine;
    }

    /**
     * Process a single request through the current engine state and notify
     * any thread waiting on a synchronous request
     * 
     * @param req request to process
     */
    protected void processRequest(cRequestObject req) {
        if (cConstants.sShutdownActive) {
            return;
        }
        // A missing event marks a ping: it broadcasts a state ping under this node's name, then
        // wakes the caller.
        if (req.event == null) {
            count = 0;
            nClusterEvent event = new nClusterEvent(nClusterEvent.sPing, engine.myState.myName);
            event.setStateEvent(true);
            engine.myState.myEngine.broadcastWithResponse(event, null, null);
            synchronized (req) {
                req.notify();
            }
        } else {
            if (req.event.isSynchronous()) {
                if (engine.myState.state != nState.sMasterState) {
                    count = 0;
                }
            }
            // The response is stored before notify so the woken thread reads it.
            req.response = engine.myState.userRequest(req.req, req.event, req.SessionId, req.originalHandler);
            if (req.event.isSynchronous()) {
                synchronized (req) {
                    req.notify();
                }
            }
            count++;
            // With a limit of 10, the eleventh counted request pushes count to 11 and resets it to
            // zero.
            if (count > nClusterConfig.sMaxClusterEvents) {
                count = 0;
            }
        }
    }

}
