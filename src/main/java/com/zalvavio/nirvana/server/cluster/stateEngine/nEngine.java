package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nBasePublishEvent;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.nClusterEngineStateMonitor;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.handler.nBaseClusterHandler;
import com.zalvavio.nirvana.server.cluster.io.nClusterConnectionManager;
import com.zalvavio.nirvana.server.cluster.io.nClusterMemberResponse;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Cluster state engine
 */
public final class nEngine implements nClusterEngineStateMonitor {
	/**
	 * These statics are read only when an engine is constructed. Changing them later does not
	 * resize or rebuild existing pipelines.
	 */
	public static void setClientRequestPipeLineCount(int newSize) {
		myPipelineSize = newSize;
	}
	public static int getClientRequestPipeLineCount() {
		return myPipelineSize;
	}

	public static void setClientRequestPipeLineDepth(int newSize) {
		sMyClientBufferSize = newSize;
	}
	public static int getClientRequestPipeLineDepth() {
		return sMyClientBufferSize;
	}

	/**
	 * Read once at class load. The value "true" selects batched processors; any other value
	 * selects threaded ones.
	 */
	private static final boolean sUseBatchedPipeline = Boolean.parseBoolean(fEnvironment.getProperty("CLUSTER_BATCHED_PIPELINE", "false"));

	/**
	 * The depth of each pipeline queue
	 * The default for this property is 1000
	 */
	private static int sMyClientBufferSize = 1000;

	/**
	 * The currently configured pipeline size
	 */
	private static int myPipelineSize = 2;

	/**
	 * State change listeners
	 */
	private final LinkedList<nClusterStateListener> myListeners = new LinkedList<nClusterStateListener>();

	/**
	 * The current states
	 */
	private final nState[] myStates;

	/**
	 * Cluster communications handler
	 */
	private final nClusterConnectionManager myCommsManager;
	/**
	 * Reference to user publish dispatcher
	 */
	private final nEventDispatcher myDispacher;
	/**
	 * A reference to the cluster manager
	 */
	protected final nClusterManager myManager;
	/**
	 * The local realm reference
	 */
	private final nClusterMember myLocalRealm;

	/**
	 * The pipeline processors used to single thread the processing of authorised requests
	 */
	private final cPipelineProcessor[] myPipelineProcessors;



	/**
	 * Starts blocked. allowUserRequests clears the flag and wakes every thread waiting on this
	 * engine's monitor.
	 */
	private boolean blockUserRequests = true;
	/**
	 * The current state for the engine
	 */
	protected nState myState;
	/**
	 * Used to determine which request queue to use
	 */
	private int myRequestorId;


	/**
	 * Creates with the specified cluster manager
	 * 
	 * @param manager
	 *            the cluster manager
	 */
	nEngine(nClusterManager manager) {
		nClusterLogger.println(fLogger.sAudit,
				"Cluster State Engine being initialised");
		myManager = manager;
		myCommsManager = manager.getConnectionManager();
		myDispacher = cUserRequestHandler.getDispatcher();
		nRecoveryContext.getInstance(this);
		myLocalRealm = tlr.getInstance().getClusterConfig().getLocal();
		// One slot per state, indexed by the value passed to setState.
		myStates = new nState[nState.sMaxStates];

		myStates[nState.sOffLineState] = new nOfflineState(this);
		myStates[nState.sOnlineState] = new nOnlineState(this);

		myStates[nState.sMasterState] = new nMasterState(this);
		myStates[nState.sSlaveState] = new nSlaveState(this);
		myStates[nState.sInitState] = new nInitState(this);
		myStates[nState.sRecoveryState] = new nRecoveryState(this);
		try {
			// The initial state is set before any pipeline exists. A failure is logged and
			// construction continues.
			setState(nState.sInitState);
		} catch (Exception e) {
			nClusterLogger.println(fLogger.sFatal, e);
		}
		// Without pipelining support there is exactly one pipeline, so getRequestorId always
		// returns 0.
		if (nRuntime.sSupportClusterEnginePipelining) {
			myPipelineProcessors = new cPipelineProcessor[myPipelineSize];
		} else {
			myPipelineProcessors = new cPipelineProcessor[1];
		}
		for (int i=0;i<myPipelineProcessors.length;i++) {
			if (sUseBatchedPipeline) {
				myPipelineProcessors[i] = new cBatchedPipelineProcessor(sMyClientBufferSize, this, i);
			}
			else {
				myPipelineProcessors[i] = new cThreadedPipelineProcessor(i, sMyClientBufferSize, this);
			}
		}
		nClusterLogger.println(fLogger.sAudit,
				"Cluster State Engine initialisation complete");
	}

	/**
	 * @return the total number of pending requests across all pipelines
	 */
	public int getClientRequestQueueSize() {
		int size = 0;
		for (cPipelineProcessor p:  myPipelineProcessors) {
			size += p.size();
		}
		return size;
	}

	public final nClusterMember getLocalMember() {
		return myLocalRealm;
	}

	/**
	 * Adds an state event listener
	 * 
	 * @param listener
	 */
	public void addListener(nClusterStateListener listener) {
		synchronized (myListeners) {
			myListeners.add(listener);
		}
	}

	/**
	 * Removed the listener
	 * 
	 * @param listener
	 */
	public void delListener(nClusterStateListener listener) {
		synchronized (myListeners) {
			myListeners.remove(listener);
		}
	}


	/**
	 * Called for an inter cluster join event 
	 * 
	 * @param joinEvent
	 * @param originalHandler
	 */
	public void interClusterJoinEvent(nPublishedJoin joinEvent, nHandler originalHandler) {
		// Join events are queued without waiting for a result.
		cRequestObject object = new cRequestObject(null, joinEvent, 0, originalHandler);
		myPipelineProcessors[getRequestorId(joinEvent)].put(object);
	}

	synchronized void blockUserRequests() {
		blockUserRequests = true;
	}
	
	public synchronized boolean isBlockUserRequests() {
		return blockUserRequests;
	}

	synchronized void allowUserRequests() {
		blockUserRequests = false;
		notifyAll();
	}

	/**
	 * Queue the specified user request and wait for completion
	 * 
	 * @param handler
	 *            the connection request handler
	 * @param event
	 *            the published event
	 * @param sessionId
	 *            the session id
	 * @return true if processing performed
	 */
	public boolean userRequest(nRequestHandler handler, nEvent event,
			long sessionId, final nHandler originalHandler) {
		// On a pipeline thread the request is queued without waiting, since that thread would
		// otherwise block itself.
		if (isPipelineThread(Thread.currentThread())) {
			cRequestObject o = new cRequestObject(handler, event, sessionId, originalHandler);
			myPipelineProcessors[getRequestorId(event)].put(o);
			return true;
		} else {

            // While the master connection reports wouldBlock, the caller polls every 10 ms with no
            // limit, and interrupts are ignored. The connection is looked up again on each check,
            // and the wait ends once it is gone.
            nConnection masterConn;
            if(getConnection(getMaster()) != null && getConnection(getMaster()).wouldBlock()){
                nClusterLogger.println(fLogger.sInformative, "Master connection is currently blocked, delaying user requests");
                while( (masterConn = getConnection(getMaster())) != null && masterConn.wouldBlock() )
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }        
                nClusterLogger.println(fLogger.sInformative, "Master connection is now unblocked, resuming user requests");

            }

		}

		cRequestObject object = new cRequestObject(handler, event, sessionId, originalHandler);

		try {
			// The monitor is held across put, so the pipeline's notify cannot fire before this
			// thread is waiting.
			synchronized (object) {
				myPipelineProcessors[getRequestorId(event)].put(object);

				long start = fTimer.getTicks();
				// Only null and synchronous events wait, for up to 60 seconds. Other events return
				// at once.
				if(event == null) {
					object.wait(60*1000);
				} else if(event.isSynchronous()) {
					object.wait(60*1000);
				}
				long myElapsed = fTimer.getTicks() - start;
				// Only waits longer than 60000 ms are logged, and only when an event is present.
				if (myElapsed > 60000) {
					if (event != null) {
						nClusterLogger.println(fLogger.sInformative, "Local user request exceeded 5 seconds for processing  <"+myElapsed+"ms>"+" ["+event.getClass().toString()+"]");
					}
				}
			}
		} catch (Exception e) {
			nClusterLogger.println(fLogger.sFatal, e);
		}
		// After a timeout or a non-waiting request, this is whatever response holds at that
		// moment; it is false unless processing already finished.
		return object.response;
	}

	/**
	 * Passes a cluster request to the current state
	 * 
	 * @param target
	 *            the nirvana host which sent the message
	 * @param event
	 *            the nclusterevent to send
	 */
	public void clusterRequest(String target, nClusterEvent event) {
		myState.clusterRequest(target, event);
	}

	/**
	 * Queues the user publication request
	 * 
	 * @param targetHostName
	 *            who was the originator
	 * @param rMessage
	 *            the publish request
	 */
	public void queueRequest(String targetHostName, nClusterEvent rMessage) {
		myState.publishRequest(targetHostName, rMessage);
	}

	/**
	 * Dispatches a client published event
	 * 
	 * @param handler
	 *            the client connection
	 * @param event
	 *            the published event
	 * @param id
	 *            the event id
	 * @return true if handled
	 */
	public boolean dispatchEvent(nClusterEventHandler handler, nEvent event, long id) {
		try {
			myDispacher.processEvent(handler, event, id, nBaseClusterHandler.getOriginalHandler(event.getId()));
			return true;
		} catch (Exception e) {
			nClusterLogger.println(fLogger.sWarning, e);
			return false;
		}
	}

	/**
	 * Forces a change of state for this engine
	 * If there is a current state this will be reset before the new state initialises itself
	 * 
	 * @param state
	 *            the index of the new state
	 */
	public synchronized void setState(int state) {
		// state must be an index from 0 to 5, or the array lookup throws.
		nState newState = myStates[state];
		nState oldState = myState;
		if (myState != null) {
			// Moving to a state with the same value does nothing: no listener calls, no broadcast,
			// no reset.
			if (newState.getState() == myState.getState()) {
				return;
			}
			nClusterLogger.println(fLogger.sAudit,
					"Changing  state from " + myState.toString() + " to "
							+ newState.toString());
		} else {
			nClusterLogger
					.println(6,
							"Setting initial state to "
									+ newState.toString());
		}

		// A rejected transition resets every cluster connection and leaves the current state
		// unchanged.
		if (!newState.validateStateChange(oldState)) {
			fLogger.println(fLogger.sLog,
					"Cluster> Illegal state change attempted closing all cluster connections to being reelection of the cluster state, attempted change from "+oldState.getName()+
					" to "+newState.getName());
			nClusterManager.getInstance().getConnectionManager().resetAll();
			return;
		}

		// going offline from slave: wait for the connection queue to drain
		if (state == nState.sOffLineState && myState.getState() == nState.sSlaveState) {
			// Leaving slave state for offline waits until the connection manager's queue is empty,
			// with no overall limit. The RequestProcessor thread skips the wait. wait(100)
			// releases this engine's monitor between checks.
			if (!Thread.currentThread().getName().equals("RequestProcessor")) { //$NON-NLS-1$
				while (nClusterManager.getInstance().getConnectionManager().getQueueSize() != 0) {
					//Queue not empty?
					try {
						this.wait(100);
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		try {
			// Listeners get the old and new values before myState changes. The first listener to
			// throw stops the rest from being called.
			final ArrayList<nClusterStateListener> listeners;
			synchronized (myListeners) {
				listeners = new ArrayList<nClusterStateListener>(myListeners);
			}
			for (final Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				final nClusterStateListener OneListener = (nClusterStateListener) iterator.next();
				if (myState == null) {
					OneListener.stateChange(0, newState.state);
				} else {
					OneListener.stateChange(myState.state, newState.state);
				}
			}
		} catch (Throwable t) {
			fLogger.println(t);
		}
		// Order matters: the new state is made current and announced first, then the old state is
		// reset, then the new one initialises. The old state's reset therefore runs with myState
		// already pointing at the new state.
		myState = newState;
		nClusterEvent s = new nClusterEvent(nClusterEvent.sStateChange, myState.toString());
		if(getLocalMember() != null) {
			s.setSource(getLocalMember().getName());
		}
		if(myManager.getStateManager() != null) {
			myManager.getStateManager().broadcastLattice();
		}
		sendToAdmin(s);
		if (oldState != null) {
			oldState.reset();
		}
		myState.initialiseState();
	}

	/**
	 * @param thread
	 * @return true if the thread belongs to one of the pipeline processors
	 */
	private boolean isPipelineThread(Thread thread) {
		for (cPipelineProcessor pipeline : myPipelineProcessors) {
			if (pipeline.isThread(thread)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param event
	 * @return the index of the pipeline to queue the event on
	 */
	private int getRequestorId(nEvent event) {
		int queueId = 0;
		// With a single pipeline every request uses queue 0.
		if (myPipelineProcessors.length > 1) { 
			cChannelList myChannel = null;
			if (event instanceof nBasePublishEvent) {
				long id = ((nBasePublishEvent)event).getChannelAttributesId();
				myChannel = tlr.getInstance().get_nChannel(id);
			} else if (event instanceof nCachedChannelAttributes) {
				long id = ((nCachedChannelAttributes)event).getChannelAttributesId();
				myChannel = tlr.getInstance().get_nChannel(id);
			} else if (event instanceof nBaseUser) {
				nBaseUser sub = (nBaseUser)event;
				if (sub.getChannelAttributes().getUniqueId() != -1) {
					myChannel = tlr.getInstance().get_nChannel(sub.getChannelAttributes().getUniqueId());
				}
			}
			if (myChannel != null) {
				// A channel keeps its queue id once assigned, so all requests for that channel run
				// through one pipeline in order. Events with no resolvable channel go to queue 0.
				queueId = myChannel.getClusterQueueId();
				if (queueId < 0) {
					// Round robin under a lock on the array, so concurrent first requests get
					// distinct ids. With 3 pipelines and the counter at 0, new channels get 1, 2,
					// then 0.
					synchronized (myPipelineProcessors) {
						queueId = myChannel.getClusterQueueId();
						if (queueId < 0) {
							myRequestorId++;
							if (myRequestorId == myPipelineProcessors.length) {
								myRequestorId = 0;
							}
							queueId = myRequestorId;
							myChannel.setClusterQueueId(queueId);
						}
					}
				}
			}
		}
		return queueId;
	}

	/**
	 * Handles disconnection of a realm
	 * 
	 * @param comms
	 *            the disconnecting realm
	 */
	public void disconnected(nSecureRealm comms) {
		myState.disconnected(comms.getName());
	}

	/**
	 * Handles connection of a realm
	 * 
	 * @param hostName
	 *            the connecting agent
	 */
	public void connected(String hostName) {
		myState.connected(hostName);
	}

	static void sendToAdmin(nClusterEvent event) {
		nEventDispatcher.getInstance().addToAdminQueue(event);
	}

	/**
	 * Sends a cluster event to the master node
	 * 
	 * @param event
	 *            the event to send
	 * @return the response
	 * @throws Exception
	 *             on error
	 */
	public nClusterEvent sendToMaster(final nClusterEvent event) throws Exception {
		return sendToMaster(event,null);
	}
	public nClusterEvent sendToMaster(final nClusterEvent event, nRequestCompletionTask completionTask) throws Exception {
		return myManager.sendToMaster(event,completionTask);
	}

	/**
	 * Sends to all connected cluster nodes
	 * 
	 * @param event
	 *            the event to send
	 */
	public final int broadcast(nClusterEvent event) {
		return myCommsManager.broadcast(event);
	}

	/**
	 * Forwards a cluster event to all connected nodes except the agent which sent the initial event
	 * 
	 * @param event
	 *            the event to forward
	 * @param target
	 *            the initial sender
	 * @param reply
	 *            any reply for the sender
	 */
	public final void broadcast(nClusterEvent event, String target, nClusterEvent reply) {
		// A null event skips the broadcast, and a reply is sent only when both reply and target
		// are set.
		if (event != null) {
			myCommsManager.broadcast(target, event);
		}
		if (reply != null && target != null) {
			try {
				reply(target, reply);
			} catch (Exception e) {
				nClusterLogger.println(fLogger.sFatal, e);
			}
		}
	}

	/**
	 * Forwards a cluster event to all connected nodes except the agent which sent the initial event
	 * 
	 * @param event
	 *            the event to forward
	 * @param target
	 *            the initial sender
	 * @param reply
	 *            any reply for the sender
	 */
	public final ArrayList<nClusterMemberResponse> broadcast(nClusterEvent event, String target, nClusterEvent reply, nRequestCompletionTask completionTask) {
		ArrayList<nClusterMemberResponse> response = myCommsManager.broadcast(target, event, completionTask);
		if (reply != null && target != null) {
			try {
				reply(target, reply);
			} catch (Exception e) {
				nClusterLogger.println(fLogger.sFatal, e);
			}
		}
		return response;
	}

	/**
	 * Forwards a cluster event to all connected nodes except the agent which sent the initial event
	 * 
	 * @param event
	 *            the event to forward
	 * @param target
	 *            the initial sender
	 * @param reply
	 *            any reply for the sender
	 */
	public final ArrayList<nClusterMemberResponse> broadcastWithResponse(nClusterEvent event, String target, nClusterEvent reply) {
		return broadcastWithResponse(event, target, reply, null);
	}
	private ArrayList<nClusterMemberResponse> broadcastWithResponse(nClusterEvent event, String target, nClusterEvent reply, nRequestCompletionTask completionTask) {
		ArrayList<nClusterMemberResponse> responses = null;
		if (event != null) {
			responses = myCommsManager.broadcastWithResponse(target, event, completionTask);
		}
		// Unlike broadcast, the reply is sent even when target is null.
		if (reply != null) {
			try {
				reply(target, reply);
			} catch (Exception e) {
				nClusterLogger.println(fLogger.sFatal, e);
			}
		}
		return responses;
	}

	/**
	 * Replys to the target node
	 * 
	 * @param target
	 *            the client which made the initial request
	 * @param response
	 *            the reply event
	 * @throws Exception
	 *             on error
	 */
	public void reply(String target, nClusterEvent response)
	throws Exception {
		myCommsManager.write(target, response);
	}

	/**
	 * Sends a request to the target node
	 * 
	 * @param target
	 *            the target node
	 * @param response
	 *            the request event
	 */
	public void request(String target, nClusterEvent response) throws Exception {
		myCommsManager.request(target, response, null);
	}

	/**
	 * @return the current state
	 */
	public int getState() {
		return myState.state;
	}

	/**
	 * Gets the specified connection
	 * 
	 * @param hostName
	 *            host name of connection
	 * @return the connection or null
	 */
	public nConnection getConnection(String hostName) {
		return myCommsManager.getConnection(hostName);
	}

	/**
	 * Handles a local event
	 * 
	 * @param channel
	 *            the channel thats affected
	 * @param event
	 *            the event
	 * @param target
	 *            the target node
	 */
	public void handleLocalEvent(cChannelList channel, nPublished event, String target) {
		myState.handleLocalEvent(channel, event, target);
	}

	/**
	 * Handles a local flow control event
	 * 
	 * @param event
	 *            the event
	 */
	public void handleLocalFlowControl(nStreamStatusUpdate event) {
		myState.handleLocalEvent(event);
	}

	/**
	 * @param connection
	 * @param recover
	 * @param allowSSTransport
	 */
	public void clientConnected(nRequestHandler connection, boolean recover,
			boolean allowSSTransport) {
		myState.clientConnected(connection, recover, allowSSTransport);
	}

	/**
	 * @param connection
	 */
	public void clientClosed(nRequestHandler connection) {
		myState.clientClosed(connection);
	}

	/**
	 * @return current master
	 */
	public String getMaster() {
		return myManager.getMasterName();
	}

	public void dumpConnections() {
		myCommsManager.dumpConnections();

	}
}
