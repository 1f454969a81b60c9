/*
 * Runs cluster requests one at a time on its own daemon thread, fed from a Vector queue. Callers
 * enqueue through put, which wakes the thread; run takes either one request or, once more than 200
 * are waiting, a block of 200, and processes them outside the queue lock. Each request goes to the
 * engine's current state, and synchronous callers blocked on the request object are notified
 * afterwards.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;

import java.util.Vector;

public class cThreadedPipelineProcessor extends fThread implements cPipelineProcessor {
	
	/**
	 * The vector used as a queue
	 */
	protected final Vector<cRequestObject> myPipelineQueue;

	/**
	 * Counter of processed requests, reset when it exceeds the configured maximum
	 */
	private int count = 0;
	/**
	 * Reference to current engine
	 */
	private final nEngine myEngine;
	
	public cThreadedPipelineProcessor(int index, int size, nEngine myEngine) {
		setDaemon(true);
		setName("Cluster: UserThread-RequestManager-"+index);
		myPipelineQueue = new Vector<>(size);
        this.myEngine = myEngine;
		// The thread starts inside the constructor, so myEngine must be assigned first, because
		// run reads myEngine.myManager straight away.
		super.start();
	}
    
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.server.cluster.stateEngine.cPipelineProcessor#size()
     */
    public int size() {
    	return myPipelineQueue.size();
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.server.cluster.stateEngine.cPipelineProcessor#put(com.zalvavio.nirvana.server.cluster.stateEngine.cRequestObject)
     */
    public void put(cRequestObject object) {
    	synchronized(myPipelineQueue) {
    		try {
                // acks jump the queue once it has built up
                if (object.event instanceof nAckEvent && 
                		myPipelineQueue.size() > 100) {
                	// Index 0 lets an acknowledgement overtake every pending request once more
                	// than 100 are queued; below that, arrival order is kept.
                	myPipelineQueue.add(0, object);
                } else {
                    myPipelineQueue.add(object);
                }
    			// Wakes the run loop if it is waiting on an empty queue; the notify must be called
    			// while the queue lock is held.
    			myPipelineQueue.notify();
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFatal, e);
            }
    	}
    }

    /**
     * Processes a queued request and maintains the request counter
     * 
     * @param object
     *            the <code>cRequestObject</code> to process
     */
	private void processRequest(final cRequestObject object) {
		if (cConstants.sShutdownActive) {
			return;
		}

		// A request with no event is a ping: it broadcasts a state ping to the cluster and then
		// wakes the caller, which userRequest leaves waiting on the object.
		if (object.event == null) {
			count = 0;
			nClusterEvent event = new nClusterEvent(nClusterEvent.sPing, myEngine.myState.myName);
			event.setStateEvent(true);
			myEngine.myState.myEngine.broadcastWithResponse(event, null, null);

			synchronized(object) {object.notify();}
		} else {
			if(object.event.isSynchronous() && myEngine.myState.state != nState.sMasterState) {
				count = 0;
			}			
			try {
				object.response = myEngine.myState.userRequest(object.req, object.event,
						object.SessionId, object.originalHandler);
			} finally {
				// The waiting caller is woken even if processing fails.
				if(object.event.isSynchronous()) {
					synchronized (object) {
						object.notify();
					}
				}
			}
			count++;
			if (count > nClusterConfig.sMaxClusterEvents) {
				count = 0;
			}
		}
	}

	@Override
	public void run() {
		// Fixed buffer for batch draining; each slot is cleared after processing so a later pass
		// never runs it again.
		final cRequestObject[] objects = new cRequestObject[200];
		while (myEngine.myManager.isActive()) {
			try {
				cRequestObject o = null;
				synchronized (myPipelineQueue) {
					if (myPipelineQueue.size() == 0) {
						try {
							myPipelineQueue.wait();
						} catch (final InterruptedException e) {
							nClusterLogger.println(fLogger.sFatal, e);
						}
						// The wait can end by notify, interruption or spuriously, so the size is
						// checked again and the loop restarts if it is still empty.
						if (myPipelineQueue.size() == 0) {
							continue;
						}
					}
					// Batching happens only when more than 200 wait: with 250 queued, 200 are
					// moved out under one lock hold and 50 stay; with 200 or fewer, one request is
					// taken.
					if (myPipelineQueue.size() > objects.length) {
						for (int i = 0; i < objects.length; i++) {
							objects[i] = myPipelineQueue.remove(0);
							if (objects[i] == null) {
								fLogger.println("Retrieved a null request, expecting a valid object : index:"+i+" size of queue:"+myPipelineQueue.size());
							}
						}
					} else {
						o = myPipelineQueue.remove(0);
					}
				}
	
				if (o != null) {
					try {
						processRequest(o);
					} catch (final Throwable t) {
						fLogger.println("Failed processing a single request");
						fLogger.println(t);
					}
				} else {
					for (int i = 0; i < objects.length; i++) {
						if (objects[i] != null) {
							try {
								processRequest(objects[i]);
							} catch (final Throwable t) {
								fLogger.println("Failed processing a block of requests : Index:"+i+" of "+objects.length);
								fLogger.println(t);
							}
							objects[i] = null;
						}
					}
				}
			} catch (final Throwable t) {
				fLogger.println(t);
			}
		}
		nClusterLogger.println(fLogger.sLog, "Cluster State Engine shutting down");
	}
}
