/*
 * Keeps long-lived connections to the other cluster realms and carries request/response traffic
 * and broadcasts over them. Outgoing calls (request, write, the broadcast family) register an
 * nRequestResponse under its request id, write the event to each target connection (and, on a
 * multicast-enabled master, to a shared multicast stream), and may block on the nRequestResponse
 * monitor until every target has answered or a timeout passes. Incoming events arrive through
 * process on the monitor engine's thread: responses are matched by id and shrink the pending realm
 * list, while requests are answered inline or queued to nUserRequest worker threads, and the
 * reading thread stalls when those queues grow too long. myOutstandingRequests is guarded by its
 * own monitor, and multicast setup and teardown are driven by cluster state changes.
 */
package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.fMulticastClient;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nClusterStateListener;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.events.nServerEventFactory;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionCallback;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.io.nGenericMonitorEngine;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manages a set of long-lived connections to others cluster realms
 * 
 */
public final class nClusterConnectionManager extends nGenericMonitorEngine implements nConnectionCallback, nClusterStateListener
{
	/**
	 * Pending requests keyed by request id; an entry leaves the map when its last realm answers,
	 * when its realm disconnects, on timeout, or in the periodic sweep in processEvent.
	 */
	private final Long2ObjectOpenAddressingHashMap<nRequestResponse> myOutstandingRequests = new Long2ObjectOpenAddressingHashMap<nRequestResponse>();
	/**
	 * Read only by the constructor to size the worker array, so a change affects only managers
	 * built afterwards; it must be at least 1 because index 0 is always used.
	 */
	private static int sPipelineLength = 1;
	private static int sPipeLineDepth = 1000;
	/**
	 * Both pipeline indexes are 0, so standard requests and commit work are queued to the same
	 * first worker thread.
	 */
	private static final int sStandardPipeline = 0;
	private static final int sCommitPipeline = 0;
	/**
	 * Timeout for waitForRequest, compared against fTimer ticks, used by request and by the
	 * blocking broadcasts.
	 */
	public static int sMasterRequestTimeout = 60000;// 60 seconds

	/**
	 * @param pipelineLength
	 */
	public static void setNodeRequestPipeLineLength(int pipelineLength) 
	{
		// Has no effect on an existing manager, whose worker array is already sized.
		sPipelineLength = pipelineLength;
	}
	/**
	 * @return Length of realm storage pipeline
	 */
	public static int getNodeRequestPipeLineLength() 
	{
		return sPipelineLength;
	}
	/**
	 * @param pipeLineDepth
	 */
	public static void setNodeRequestPipeLineDepth(int pipeLineDepth) 
	{
		sPipeLineDepth = pipeLineDepth;
	}
	/**
	 * @return Depth of realm storage pipeline
	 */
	public static int getNodeRequestPipeLineDepth() 
	{
		return sPipeLineDepth;
	}
	
	/**
	 * Listeners that get connected/disconnected notifications, forwarded only for realms that
	 * myConfigHandler reports as cluster realms.
	 */
	private final LinkedList<nConnectionCallback> myCallbacks;
	private final nRequestListener myListener;
	private final nClusterRealmConfigRequest myConfigHandler;
	/**
	 * Monitor the reading thread waits on in handleRequest while worker queues drain; pop notifies
	 * it when a queue falls below the resume level.
	 */
	private final Object myResume = new Object();
	private final fMulticastConfig myMulticastConfig;
	/**
	 * Tick at which the current broadcast began, reset to -1 when it ends; myLastRequestTime does
	 * the same for request.
	 */
	private long myLastBroadcastTime =-1;
	private long myLastRequestTime =-1;
	/**
	 * Next currentTimeMillis value at which processEvent sweeps expired requests; it starts at 0,
	 * so the first response processed triggers a sweep.
	 */
	private long myTimeToTest;
	
	private boolean isClosing=false;
	/**
	 * Set while the reading thread is blocked on myResume, so pop only notifies when someone is
	 * actually waiting.
	 */
	private boolean waitOnResume=false;
	/**
	 * True while process handles an event, letting closeAll wait briefly for that event to finish.
	 */
	private boolean isProcessing=false;
	/**
	 * True only after every connection has reported sConnectionInSync; while false, each multicast
	 * frame is prefixed with the marker.
	 */
	private boolean allInSync=false;
	private boolean registeredStateListener=false;
    /**
     * Set when the master's sStartMulticast arrives, so stateChange to state 2 can restart the
     * client with the saved config.
     */
    private boolean hasReceivedMulticastStart=false;
	
    
    /**
     * One worker thread per slot; each nUserRequest starts its thread in its constructor.
     */
    private final nUserRequest[] myUserRequestPipeline;
    private fMulticastConfig myMasterConfig;
	private cMulticastReader myMulticastReader;
	private fMulticastServer myMulticastServer;
	private fEventOutputStream myMulticastOutput;
	private byte myUniqueRealmId;
	
	
	
	/**
	 * Constructor
	 * 
	 * @param configHandler Configuration handler
	 * @param listener Request listener
	 */
	public nClusterConnectionManager(nClusterRealmConfigRequest configHandler, nRequestListener listener)
	{
		// Registers on the Cluster channel with a named event-processing thread.
		super(nRegisteredChannels.Cluster, "Cluster Event Processing Thread", true);
		myCallbacks = new LinkedList<nConnectionCallback>();
		// myListener is assigned before the workers are built and started, so their run loops see
		// it set.
		myListener = listener;
		myConfigHandler = configHandler;
	
		// The array length is fixed here from the static pipeline length; later setter calls do
		// not resize it.
		myUserRequestPipeline = new nUserRequest[sPipelineLength];
		for (int i=0; i< myUserRequestPipeline.length; i++)
		{
			myUserRequestPipeline[i]=new nUserRequest();
		}
		
		try
		{
			// Hooks this manager into the global connection manager for accepts and connection
			// events; a failure is logged as fatal and construction still continues.
			nConnectionManager.getInstance().addAcceptHandler(this);
			nConnectionManager.getInstance().addConnectionCallback(this);
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFatal,e);
		}

		// A null multicast config disables multicast handling in connected and stateChange.
		if (nClusterConfig.sEnableMulticast)
		{
			this.myMulticastConfig = cDriverManager.getInstance().getClusterMulticastConfig();
		}
		else
		{
			this.myMulticastConfig=null;
		}
		
	}
	
	
	public long getLastBroadcastTime()
	{
		return myLastBroadcastTime;
	}
	
	public long getLastRequestTime()
	{
		return myLastRequestTime;
	}
	
	public void addConnectionCallback(nConnectionCallback callback)
	{
		myCallbacks.add(callback);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvavio.nirvana.server.io.nConnectionCallback#connected(com.zalvavio
	 * .nirvana.nAdmin.nSecureRealm, com.zalvavio.foundation.security.fSubject,
	 * java.lang.String)
	 */
	public void connected(nSecureRealm realm, fSubject subject, String details)
	{
		// Registers as a cluster state listener once, on the first connect when both runtime and
		// cluster multicast are enabled, so stateChange can manage the multicast stream.
		if (!registeredStateListener && nRuntime.sEnableMulticast && nClusterConfig.sEnableMulticast)
		{
			nClusterManager.getInstance().getEngine().addListener(this);			
			registeredStateListener=true;
		}
		// Connections from realms that are not cluster members are ignored here.
		if (myConfigHandler.isClusterRealm(realm.getName()))
		{
			for (nConnectionCallback cc : myCallbacks)
			{
				cc.connected(realm, subject, details);
			}

			try
			{
				nConnection con = this.getConnection(realm.getName());
				if( con != null )
				{
					// A new connection has not reported in-sync yet, so multicast frames carry the
					// marker again until every connection reports.
					allInSync = false;
					if (myMulticastConfig != null)
					{
						// Only a master that already has a multicast stream adds the new
						// connection to it and sends the peer the multicast config.
						if (nClusterManager.getInstance()!=null && nClusterManager.getInstance().isMaster() && nClusterConfig.sEnableMulticast && myMulticastServer != null)
						{
							myMulticastServer.addConnection((fConnection)con.getConnection());
							con.write(new nClusterEvent(this.myMulticastConfig));
						}
					}
				}
			}
			catch (Exception e)
			{
				fLogger.println(e);
			}
		}
	}

	public int getQueueSize()
	{
		// Total queued items across all worker queues, each read without holding that queue's
		// lock.
		int size=0;
		for (int i=0; i< myUserRequestPipeline.length; i++)
		{
			size+=myUserRequestPipeline[i].size();
		}
		return size;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvavio.nirvana.server.io.nConnectionCallback#disconnected(com.zalvavio
	 * .nirvana.nAdmin.nSecureRealm)
	 */
	public void disconnected(nSecureRealm realm)
	{
		fLogger.println(fLogger.sLog,"Disconnected from " + realm.getName());
		
		nConnection cnn = this.getConnection(realm.getName());
		if( cnn != null )
		{
			// Only the master tracks connections in the multicast server, so only it removes them.
			if (myMulticastServer != null)
			{
				if (nClusterManager.getInstance()!=null && nClusterManager.getInstance().isMaster())
				{
					myMulticastServer.removeConnection(cnn.getConnection().getID());
				}
			}
		}
		try
		{
			// Requests left without pending realms are collected and notified after the map lock
			// is released, so the map monitor is never held while taking a request's monitor.
			LinkedList<nRequestResponse> tidyUp = new LinkedList<nRequestResponse>();
			synchronized (myOutstandingRequests)
			{
				Iterator<nRequestResponse> itt =  myOutstandingRequests.values().iterator();
				while (itt.hasNext())
				{
					nRequestResponse rep = itt.next();
					if (rep.getRealms() != null)
					{
						// The index advances only when nothing is removed, because removal shifts
						// later elements left; realms [A,B,A] with A disconnecting give [B,A],
						// then [B].
						for (int i = 0 ; i < rep.getRealms().size(); )
						{
							if (rep.getRealms().get(i).getRemoteRealm().getName().equals(realm.getName()))
							{
								rep.getRealms().remove(i);
							}
							else
							{
								i++;
							}
							
						}
						
						// The disconnected realm was the last one pending, so the waiter is woken
						// and the entry is dropped from the map.
						if (rep.getRealms().size() == 0)
						{
							tidyUp.add(rep);
							//If its a master node and a completion task is set then its not safe to just release the lock
							//Master already has one response so make up a dummy one
							if (nClusterManager.getInstance().isMaster())
							{
								if (rep.getCompletionTask() != null)
								{
									if (cConstants.clusterDebug) nClusterLogger.println("All other realms already responded- generating dummy response on disconnect");
									rep.getCompletionTask().execute(rep.getRequest(), rep.getResponse());
								}
							}
							itt.remove();
						}
					}
					else
					{
						// Entries without a realm list are removed and woken unconditionally.
						itt.remove();
						tidyUp.add(rep);
					}
				}
			}
			
			if (myConfigHandler.isClusterRealm(realm.getName()))
			{
				for (nConnectionCallback cc : myCallbacks)
				{
					cc.disconnected(realm);
				}
			}
			
			//Unlock all locks which are now free
			for (nRequestResponse rep : tidyUp)
			{
				// notifyAll wakes every thread waiting on this request; waitForRequest then sees
				// an empty realm list and returns.
				synchronized (rep)
				{
					rep.notifyAll();
				}
			}
		}
		catch (Throwable ioex)
		{
			fLogger.println(fLogger.sLog, "Error during cluster node disconnected callback handling ");
			fLogger.println(fLogger.sLog, ioex);
		}
	}

	public nConnection createConnection(String realmName) throws IOException
	{
		
		fLogger.log.report(fLogger.sLog, String.format("nClusterConnectionManager: initiating connection to realm %s", realmName));
		// A null result means the connection failed; it is logged and returned without being
		// registered.
		nConnection con = nConnectionManager.getInstance().connect(realmName,nRegisteredChannels.Cluster);

		if (con == null)
		{
			if (fLogger.canLog(fLogger.sWarning))
			{
				fLogger.log.report(fLogger.sWarning, String.format("nClusterConnectionManager: failed to initialise connection to realm %s, aborting", realmName));
			}
		}
		else
		{
			addConnection(con);
		}

		return con;
	}

	public void closeConnection(String realmName)
	{
		nConnection c = getConnection(realmName);
		if(c != null)
		{
			// Closes the transport, then removes the realm from this engine's connection registry.
			c.close();
			delConnection(realmName);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.nirvana.server.io.nGenericMonitorEngine#closeAll()
	 */
	@Override
	public void closeAll()
	{
		// Set first so process, the broadcasts and waitForRequest stop early while shutdown
		// proceeds.
		isClosing=true;
		int counter=0;
		// Waits at most 10 x 100 ms for an in-flight event to finish and then continues
		// regardless.
		while (isProcessing && counter < 10)
		{
			counter++;
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		try
		{
			// Errors from the engine's own close are logged and ignored so deregistration still
			// happens.
			super.closeAll();
		}
		catch (Throwable t)
		{
			fLogger.println(fLogger.sSuccess, t);
		}
		try
		{
			nConnectionManager.getInstance().delAcceptHandler(this);
			nConnectionManager.getInstance().delConnectionCallback(this);
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFatal,e);
		}
		// Clearing active ends the worker run loops and pop's wait loop within one 1-second wait.
		active = false;
	}

	/**
	 * Test to see if the given realm connection exists
	 * 
	 * @param realmName
	 * 
	 * @return true if the connection exists and is open
	 */
	public static boolean isOnline(String realmName)
	{
		return nConnectionManager.getInstance().isOnline(realmName);
	}

	public int getRequestSize()
	{
		return myOutstandingRequests.size();
	}
	
	/**
	 * Worker thread that drains its own queue of nClusterEvent requests and nRequestResponse
	 * commit work.
	 */
	public final class nUserRequest extends Thread
	{
		private final Queue myProcessQueue;
		/**
		 * Records that a notify has been issued since pop last checked, so a burst of puts
		 * triggers only one notify; pop's timed wait covers any missed wakeup within a second.
		 */
		private boolean notified;


		public nUserRequest()
		{
			myProcessQueue= new Queue();
			this.setDaemon(true);
			this.setName("nUserRequest-execThread");
			notified=false;
			// The thread starts here, so it may run before the enclosing constructor has finished
			// building the rest of the pipeline.
			this.start();
		}
		
		public void pushRequest(Object p)
		{
			synchronized (myProcessQueue)
			{
				myProcessQueue.put(p);
				if (!notified)
				{
					notified=true;
					myProcessQueue.notify();
				}
			}
		}
		public int size()
		{
			return myProcessQueue.size();
		}
		
		private Object pop()
		{
			Object o = null;
			boolean limitExceeded = false;
			long resume=1;
			synchronized (myProcessQueue)
			{
				// Resets the flag: with an empty queue the next push will notify, otherwise no
				// notify is needed.
				notified=myProcessQueue.size()!=0;
				// Waits in 1-second slices so a cleared active flag is noticed even without a
				// push.
				while (myProcessQueue.size()==0 && active)
				{					
					try
					{
						myProcessQueue.wait(1000);
					}
					catch (InterruptedException e)
					{
						nClusterLogger.println(fLogger.sFatal, e);
					}
				}
											
				// Back-pressure applies only when the configured limit exceeds 10 and this queue
				// is above it; the resume level is half the limit with a floor of 10, for example
				// a limit of 100 gives 50 and a limit of 12 gives 6, raised to 10.
				if (myProcessQueue.size() > nClusterConfig.sRequestQueueSize && nClusterConfig.sRequestQueueSize > 10)
				{
					limitExceeded = true;
					resume = (int)nClusterConfig.sRequestQueueSize / 2;
					if (resume < 10)
					{
						resume = 10;
					}
				}
				
				o = myProcessQueue.pop();
							
				// Wakes the reading thread blocked in handleRequest only when this pop started
				// above the limit and left fewer items than the resume level.
				if (limitExceeded == true)
				{
					//Re-open channel if the size of the queue has halved
					if (myProcessQueue.size() < resume)
					{
						if (waitOnResume)
						{
							synchronized (myResume)
							{
								myResume.notify();
								waitOnResume = false;
							}
						}
					}
				}
			}
			return o;
		}
		
		public void run()
		{
			// Runs until active is cleared, catching every Throwable so a failing item never stops
			// the worker.
			while (active == true)
			{
				try
				{					
					Object o=pop();
					
					if (o instanceof nClusterEvent)
					{
						nClusterEvent req = (nClusterEvent)o;
						
						try
						{
							// The listener's return value is not used on this path; the reply for
							// queued data is not written back from here.
							myListener.handleRequest(req.getRequestingRealm(), req);
						}
						catch (Throwable t)
						{
							fLogger.println(fLogger.sFailure, t);
						}					
					}
					else
					if (o instanceof nRequestResponse)
					{
						nRequestResponse req=(nRequestResponse)o;
						// Commit path from processEvent: the completion task runs on this worker,
						// then any thread waiting on the request is woken.
						if (req.getCompletionTask() != null)
						{
							req.getCompletionTask().execute(req.getRequest(), req.getResponse());
						}
						synchronized (req)
						{
							req.notify();
						}
					}
				}
				catch (Throwable t)
				{
					fLogger.println(fLogger.sFailure, t);
				}
			}
		}				
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvavio.nirvana.server.io.nGenericMonitorEngine#process(com.zalvavio
	 * .nirvana.server.io.nConnection,
	 * com.zalvavio.nirvana.base.events.nEvent)
	 */
	@Override
	public void process(nConnection src, nEvent evt)
	{
		// Events are dropped once shutdown has begun, and non-cluster events are ignored.
		if (isClosing)
		{
			return;
		}
		if (evt instanceof nClusterEvent == false)
		{
			return;
		}

		try
		{
			// Cleared in finally so an exception in processEvent cannot leave closeAll waiting on
			// a stale flag.
			isProcessing=true;
			processEvent(src,(nClusterEvent)evt);
		}
		finally
		{
			isProcessing=false;
		}

	}
	
	private void processEvent(nConnection src, nClusterEvent evt)
	{
		nSecureRealm realm = src.getRemoteRealm();
		
		nRequestResponse req = null;
		// Non-broadcast events are responses matched by request id; broadcast events are new
		// requests handled by handleRequest in the else branch.
		if (!evt.isBcast())
		{
		  synchronized (myOutstandingRequests)
		  {
            long now=fTimer.currentTimeMillis();
            
            req = myOutstandingRequests.get(evt.getRequestId() );
		    // At most once every 10 seconds, entries whose own time is below the current tick
		    // count are removed without notifying their waiters, who then rely on their own
		    // timeouts.
		    if (myTimeToTest < now)
		    {
		    	
		    	for (Iterator<nRequestResponse> iterator = myOutstandingRequests.values().iterator(); iterator.hasNext();)
			    {
		    		nRequestResponse o = iterator.next();
					if (o.getTime()<fTimer.getTicks())
					{
						if (o.getRequest().getEvent()!=null)
					    	fLogger.println(fLogger.sFailure,"Cluster> Clearing old request "+ o.getRequest().getEvent().getClass().toString());

						iterator.remove();
					}
				}
			    myTimeToTest = now + 10000;
		     }
		  }
	    }
	    
		// A response whose id is no longer in the map, because it was swept, timed out or already
		// completed, is ignored.
		if (req != null)
		{
			synchronized (req)
			{
				// Each response overwrites the stored one, so with several realms getResponse
				// holds the last to arrive; per-realm results go into getResponses when that list
				// exists.
				req.setResponse(evt);
			    // Slaves adopt the master's cluster request id carried on the response.
			    if (nClusterManager.getInstance().isSlave() && evt.getClusterRequestId() > 0)
		        {
                     ServerStateManager.getInstance().setClusterRequestId(evt.getClusterRequestId());
                }
                boolean removeMe = false;
                if (req.getRealms() != null)
                {
                    // Removes the first pending entry for this peer, matched by connection
                    // identity or by case-insensitive realm name; a name match on a different
                    // connection means the peer reconnected, so replaceConnection is tried and its
                    // errors are ignored.
                    for (int i = 0 ; i < req.getRealms().size(); i ++)
                    {
                        removeMe = false;
                        //If connection is the same
                        if (req.getRealms().get(i) == src)
                        {
                            removeMe = true;
                        }
                        else if (req.getRealms().get(i).getRemoteRealm().getName().equalsIgnoreCase(src.getRemoteRealm().getName()))
                        {
                            removeMe = true;
                            //If the connection is different but the node is not
                            //We have done a reconnect
                            try
                            {
                                replaceConnection(src);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        
                        if (removeMe == true)
                        {
                            if (req.getResponses() != null)
                            {
                                req.getResponses().add(new nClusterMemberResponse(src.getRemoteRealm().getName(), evt.getEvent()));
                            }
                            // The loop breaks right after removal, so the index shift does not
                            // matter.
                            req.getRealms().remove(i);
                            break;
                        }
                    }
                        
                    if (req.getRealms().size() != 0)
                    {
                        // Other realms still owe a response, so the entry stays in the map and the
                        // waiter is not woken.
                        return;
                    }
                    else
                    {
                        synchronized (myOutstandingRequests)
                        {
                            myOutstandingRequests.remove( evt.getRequestId() );
                        }
                    }
                }
                else
                {
                    synchronized (myOutstandingRequests)
                    {
                        myOutstandingRequests.remove( evt.getRequestId() );
                    }
                }
                
                // Chooses where completion runs: an nRemoveSub always goes through the commit
                // worker, other events go there when the task's notifyInSync returns true, and
                // requests without an inner event complete here.
                boolean inSync = false;
                if (req.getRequest().getEvent() != null)
                {
                    if (req.getRequest().getEvent() instanceof nRemoveSub)
                    {
                        inSync = true;
                    }
                    else
                    {
                        if (req.getCompletionTask() != null)
                        {
                            inSync = req.getCompletionTask().notifyInSync();
                        }
                    }
                }
                if (!inSync)
                {
                    // The notify takes effect only when this synchronized block exits, so the
                    // waiter resumes after the completion task below has run on this reading
                    // thread.
                    req.notify();
                    if (req.getCompletionTask() != null)
                    {
                        req.getCompletionTask().execute(req.getRequest(), req.getResponse());
                    }
                }
                else
                {
                    // The commit worker runs the completion task and notifies the waiter later,
                    // off the reading thread.
                    myUserRequestPipeline[sCommitPipeline].pushRequest(req);
                }
			}
		}
		else
		{
			// Any reply from handleRequest is written back to the realm the request came from;
			// write errors are logged.
			nClusterEvent r = handleRequest(realm.getName(), evt);
			if (r != null)
			{
				try
				{
					write(realm.getName(),r);
				}
				catch (Exception e)
				{
					nClusterLogger.println(e);
				}
			}
		}
		
	}

	/**
	 * Asynchronously transmit the event to the given realm
	 * 
	 * @param realmName
	 * @param cevt the event to send
	 * 
	 * @throws Exception
	 */
	public void write(String realmName,nClusterEvent cevt) throws Exception
	{
		// Nothing is sent when there is no connection to the realm.
		nConnection con = getConnection(realmName);
		if (con != null)
		{		
			// A multicast-enabled master sends through the multicast stream, tagged with the
			// target's unique id negated (5 becomes -5); sendMulticast applies the tag only when
			// the event has no id yet.
			if (nClusterConfig.sEnableMulticast && nClusterManager.getInstance().isMaster())
			{
			   if (realmName != null)
			   {
				   nClusterMember nr = nClusterConfiguration.getInstance().find(realmName);
				   byte realmId =  nr.getUniqueRealmId();
				   realmId *= -1;
				   sendMulticast(realmId, cevt);
			   }
			   else
			   {
				   sendMulticast((byte)0, cevt);
			   }			   
			   // Connections not yet in sync also get a direct copy, since they may not be
			   // receiving the multicast stream.
			   if (!con.isInSync())
			   {
				   con.write(cevt);
			   }
			}
			else
			{
				con.write(cevt);  	
			}
		}
	}
	
	/**
	 * Broadcast the given event to all realms on this cluster that have an existing connection
	 * 
	 * @param evt the event to send
	 * 
	 * @return The number of connections that the event was broadcast to
	 */
	public int broadcast(nClusterEvent evt)
	{
		// A null excluding realm means every connected realm is a recipient.
		return broadcast(null,evt);
	}
	/**
	 * Broadcast the given event to all realms on this cluster that have an existing connection.
	 * Excluding the specified realm
	 * 
	 * @param excludingRealm
	 * @param evt the event to send
	 * 
	 * @return The number of connections that the event was broadcast to
	 */
	public int broadcast(String excludingRealm, nClusterEvent evt)
	{
	    if (isClosing == true)
	    {
	        return 0;
	    }
	    // On the master each broadcast stamps a fresh cluster request id, which slaves adopt from
	    // incoming events.
	    if (nClusterManager.getInstance().isMaster())
		{
		    evt.setClusterRequestId(ServerStateManager.getInstance().incrementClusterRequestId());		
		}
	    int count=0;
	    // State events take the blocking path; myLastBroadcastTime marks the broadcast as in
	    // progress and is reset to -1 afterwards.
	    if (evt.isStateEvent())
	    {
	    	myLastBroadcastTime=fTimer.getTicks();
	    	count = broadcastWithWait(excludingRealm, evt);
	    	myLastBroadcastTime=-1;
	    	return count;
	    }
		else
		{
			// Multicast is attempted first; a connection then gets a direct write unless it is in
			// sync and the multicast succeeded.
			boolean isSent=sendMulticast(excludingRealm, evt);
			Iterator<nConnection> citr = getConnectionExcluding(excludingRealm).iterator();
			while(citr.hasNext() )
			{
				if (isClosing == true)
			    {
			        // If shutdown starts mid-loop, the method returns 0 and discards the partial
			        // count.
			        return 0;
			    }
				nConnection c = citr.next();
				
				try
				{	
					if (!c.isInSync() ||!isSent)
					{
						c.write(evt);
					}
					// Counted even when the direct write was skipped because multicast covered the
					// connection.
					count++;
				}
				catch (Exception e)
				{
					fLogger.log.report(fLogger.sFatal,e);
				}
			}
			
		}
		return count;
	}

	/**
	 * Broadcast the given event to all realms on this cluster that have an existing connection.
	 * Excluding the specified realm. Blocks until all recipients have responded to request
	 * 
	 * @param excludingRealm
	 * @param evt
	 * 
	 * @return The number of connections that the event was broadcast to
	 */
	public int broadcastWithWait(String excludingRealm, nClusterEvent evt)
	{	
        if (isClosing == true)
        {
            return 0;
        }
		if (nClusterManager.getInstance().isMaster())
		{
		    evt.setClusterRequestId(ServerStateManager.getInstance().incrementClusterRequestId());		
		}
		
		int count = 0;
		// This list of connections becomes the request's pending set and is shrunk by processEvent
		// and disconnected as realms respond or drop.
		ArrayList realms = getConnectionExcluding(excludingRealm);
		
		try
		{
			nRequestResponse req = new nRequestResponse(evt, null, realms);
			// Registers the request only when there are recipients; with none, waitForRequest
			// returns at once because the list is already empty.
			handleConnections(req, excludingRealm);
		
			// Holding the request monitor before writing means processEvent, which also
			// synchronizes on the request, cannot record a response before wait releases the
			// monitor, so no notify is lost.
			synchronized (req)
			{				
				boolean isSent=sendMulticast(excludingRealm, evt);
				for (int i = 0; i < realms.size(); i ++)
				{
					nConnection c = (nConnection)realms.get(i);
					try
					{						
						if (!c.isInSync() ||!isSent)
						{
							c.write(evt);
						}
						count++;
					}
					catch (Exception e)
					{
						// A failed write closes that connection; its realm stays pending until the
						// disconnect callback removes it or the wait times out.
						try
						{
							c.close();
						}
						catch (Throwable t)
						{
						}
					}
				}
				
				// On timeout with realms still pending, the entry is removed from the map; the
				// count of attempted sends is still returned.
				if(!waitForRequest(req, sMasterRequestTimeout) && req.getRealms().size() != 0)
				{
					if (cConstants.clusterDebug)
					{
						for (int i = 0 ; i < req.getRealms().size(); i ++)
	                    {
	                        try
	                        {
	                            nConnection cnn = req.getRealms().get(i);
	                            nClusterLogger.println("Request: " + req.getRequest().getRequestId() + " Waiting for " + cnn.getRemoteRealm().getName());
	                        }
	                        catch (Throwable ioex)
	                        {
	                            fLogger.println(ioex);
	                        }
	                    }
					}
					synchronized (myOutstandingRequests)
					{
						myOutstandingRequests.remove(req.getRequest().getRequestId());
					}
					nClusterLogger.println("Master timed out waiting on slaves");
				}				
			}
		}
		catch (Exception e)
		{
		    fLogger.log.report(fLogger.sFatal,e);
		}
		return count;	
	}
	
	/**
	 * Broadcast the given event to all realms on this cluster that have an existing connection.
	 * Excluding the specified realm. Blocks until all recipients have responded to request
	 * 
	 * @param excludingRealm
	 * @param evt
	 * 
	 * @return Cluster member responses
	 */
	public ArrayList<nClusterMemberResponse> broadcastWithResponse(String excludingRealm, nClusterEvent evt,  nRequestCompletionTask completionTask)	
	{
		return broadcast(excludingRealm, evt, completionTask, true);
	}
	
	
	/**
	 * Broadcast the given event to all realms on this cluster that have an existing connection.
	 * Excluding the specified realm
	 * 
	 * @param excludingRealm
	 * @param evt
	 * 
	 * @return Cluster member responses
	 */
	public ArrayList<nClusterMemberResponse> broadcast(String excludingRealm, nClusterEvent evt,  nRequestCompletionTask completionTask)
	{
		return broadcast(excludingRealm, evt, completionTask, false);
	}
	
	/**
	 * Unlike the other broadcasts, the id is stamped and the broadcast time is set before the
	 * closing check.
	 */
	private ArrayList<nClusterMemberResponse> broadcast(String excludingRealm, nClusterEvent evt,  nRequestCompletionTask completionTask, boolean withResponse)
	{
		if (nClusterManager.getInstance().isMaster())
		{
		    evt.setClusterRequestId(ServerStateManager.getInstance().incrementClusterRequestId());		
		}
		myLastBroadcastTime=fTimer.getTicks();
		if (isClosing)
		{
			return null;
		}
		ArrayList realms = getConnectionExcluding(excludingRealm);
		try
		{
			boolean isSent=false;
			nRequestResponse req = new nRequestResponse(evt, completionTask, realms);
			// An empty responses list makes processEvent record one nClusterMemberResponse per
			// answering realm.
			req.setResponses(new ArrayList<nClusterMemberResponse>());
			handleConnections(req, excludingRealm);
			isSent=sendMulticast(excludingRealm, evt);
			synchronized (req)
			{								
				for (int i = 0; i < realms.size(); i ++)
				{
					nConnection c = (nConnection)realms.get(i);
					try
					{	
						if (!c.isInSync() ||!isSent)
						{
							c.write(evt);
						}
					}
					catch (Exception e)
					{
						try
						{
							c.close();
						}
						catch (Throwable t)
						{
						}
					}
				}
				
				// Without withResponse the returned list is filled later by processEvent as
				// responses arrive, and the completion task runs when the last one lands.
				if (withResponse)
				{
					if(!waitForRequest(req, sMasterRequestTimeout) && req.getRealms().size() != 0)
					{
						// On timeout, each still-pending connection is reset and the map entry is
						// removed; repeating the removal is harmless.
						for (int i = 0 ; i < req.getRealms().size(); i ++)
						{
							try
							{
								nConnection cnn = req.getRealms().get(i);
								cnn.reset();
								if (cConstants.clusterDebug)
								{
									nClusterLogger.println("Request: " + req.getRequest().getRequestId() + " Waiting for " + cnn.getRemoteRealm().getName());
								}
							}
							catch (Throwable ioex)
							{
								fLogger.println(ioex);
							}
							synchronized (myOutstandingRequests)
							{
								myOutstandingRequests.remove(req.getRequest().getRequestId());
							}
						}
						nClusterLogger.println("Master timed out waiting on slaves");
					}
				}
			}
			myLastBroadcastTime=-1;
			// The list may be partial if the wait timed out.
			return req.getResponses();
		}
		catch (Exception e)
		{
		    fLogger.log.report(fLogger.sFatal,e);
		}
		myLastBroadcastTime=-1;
		// Null is returned only after an exception; the closing check returns null earlier.
		return null;
	}
	
	
	private boolean sendMulticast(String excludingRealm, nClusterEvent evt)
	{
		// Only a multicast-enabled master multicasts; false tells callers to write directly to
		// every connection.
		if (nClusterConfig.sEnableMulticast && nClusterManager.getInstance().isMaster())
		{
		   if (excludingRealm != null)
		   {
			   // The excluded realm's unique id is used unchanged here, whereas write negates a
			   // target's id; 0 marks no exclusion.
			   int realmId =  (int)nClusterConfiguration.getInstance().find(excludingRealm).getUniqueRealmId();
			   return sendMulticast((byte)realmId, evt);
		   }
		   else
		   {
			   return sendMulticast((byte)0, evt);
		   }
		}
		else
		{
			return false;
		}
	}
	
	private void handleConnections(nRequestResponse req, String excludingRealm)
	{
		ArrayList realms = req.getRealms();
		nRequestCompletionTask completionTask = req.getCompletionTask();
		// Only requests with recipients are registered for responses.
		if (realms.size() > 0)
		{
			if (cConstants.clusterDebug)
			{
                nClusterLogger.println("Broadcasting Request: " + req.getRequest().getRequestId() + " excluding " + excludingRealm);
            }
			synchronized (myOutstandingRequests)
    		{
				myOutstandingRequests.put( req.getRequest().getRequestId(), req );
    		}
		}
		else
		{
			if (completionTask != null)
			{
				// With no recipients, the completion task runs at once, receiving the request as
				// both request and response.
				completionTask.execute(req.getRequest(),req.getRequest());
			}
		}
	}
	
	/**
	 * Sends a request to the given cluster realm and blocks until the response has been received
	 * @param realmName
	 * @param evt
	 * @param completionTask
	 * 
	 * @return The response event from the req
	 * 
	 * @throws Exception
	 */
	public nClusterEvent request(String realmName, nClusterEvent evt, nRequestCompletionTask completionTask) throws Exception
	{
		nConnection con = getConnection(realmName);
		myLastRequestTime=fTimer.getTicks();
		if (con != null)
		{
			// Synchronous by default; publishes use the event's own flag, wrapped events use the
			// inner event's flag, and an inner nRemoveSub always waits.
			boolean sync = true;
			if (evt.getCommand() == nClusterEvent.sPublish)
			{
				sync=evt.isSynchronous();
			}
			else
			{
				if (evt.getEvent()!=null)
				{
					sync=evt.getEvent().isSynchronous();

					if (evt.getEvent() instanceof nRemoveSub)
					{
						sync=true;
					}
				}
				else
				{
					sync=evt.isSynchronous();
				}
			}
			if (completionTask != null)
			{
				// A task that does not need the response makes the call asynchronous, but only
				// while fewer than sMaxClusterEvents requests are outstanding; past that, callers
				// are throttled by waiting.
				if(completionTask.waitForResponse() == false && myOutstandingRequests.size() < nClusterConfig.sMaxClusterEvents)
				{
					sync = false;
				}
			}
			
			ArrayList realms = new ArrayList();
			realms.add(con);
			nRequestResponse req = new nRequestResponse(evt, completionTask, realms);
			
			// The request monitor is held across registration and write so the response cannot be
			// processed before waitForRequest starts waiting.
			synchronized (req)
			{				
				synchronized (myOutstandingRequests)
				{
					if ( cConstants.clusterDebug )
					{
						nClusterLogger.println("Requesting ID: " + req.getRequest().getRequestId() + " to realm:" + realmName);
					}
					
					myOutstandingRequests.put( req.getRequest().getRequestId(), req );
				}
				
				con.write(evt);
				// An asynchronous call skips the wait and returns whatever response is stored by
				// the time the monitor is released, often null.
				if (sync)
				{
					try
					{
						waitForRequest(req, sMasterRequestTimeout);
						// No response within the timeout: the entry is removed and the connection
						// is reset.
						if (req.getResponse() == null)
						{
							synchronized (myOutstandingRequests)
							{
								myOutstandingRequests.remove(req.getRequest().getRequestId());
							}
							if (req.getRequest().getEvent() != null)
							{
								nClusterLogger.println("Failed to get a response for " + req.getRequest().getEvent().getClass().toString());
							}
							nClusterLogger.println("No response from " + realmName + " initiating a close on the connection");
							con.reset();
						}
					}
					catch (InterruptedException e)
					{
						nClusterLogger.println(fLogger.sFatal, e);
					}
				}
			}
			
			myLastRequestTime=-1;
			// Slaves adopt the cluster request id carried on the response.
			if (nClusterManager.getInstance().isSlave() && req.getResponse() != null && req.getResponse().getClusterRequestId() > 0)
	        {
	             ServerStateManager.getInstance().setClusterRequestId(req.getResponse().getClusterRequestId());
	        }
			return req.getResponse();
		}

		// A missing connection is logged along with the engine's connection dump, and null is
		// returned.
		nClusterLogger.println("Unable to locate connection to " + realmName + " unable to send request");
		super.dumpConnections();
		myLastRequestTime=-1;
		return null;
	}
		
	/**
	 * The caller must hold the request's monitor, since wait requires it. Returns true only if
	 * every realm answered before the deadline; with timeout 60000 and a start tick of 1000 the
	 * deadline is 61000, and reaching it returns false even if the list just emptied.
	 */
	private boolean waitForRequest(nRequestResponse req, int timeout) throws Exception
	{
		long stopAt = fTimer.getTicks() + timeout;
		while (req.getRealms().size() != 0 && fTimer.getTicks() < stopAt)
		{
			// Shutdown aborts the wait with false, and callers then treat the request as not
			// completed.
			if (isClosing == true)
			{
				return false;
			}
			req.wait(1000);
		}
		if (fTimer.getTicks() >= stopAt)
		{
			return false;
		}
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvavio.nirvana.server.io.nConnectionCallback#accept(java.lang.String,
	 * java.lang.String, com.zalvavio.nirvana.server.io.nConnection)
	 */
	@Override
	public void accept(String realmName, String uniqueId, nConnection con)
	{
	    if (fLogger.canLog(fLogger.sInformative))
	    {
	        fLogger.log.report(fLogger.sInformative, String.format("nClusterConnectionManager: accepted connection from realm %s", realmName));
	    }
		// Only logs the accept before delegating to the engine.
		super.accept(realmName, uniqueId, con);
	}

	private nClusterEvent handleRequest(String realmName, nClusterEvent req)
	{
		nClusterEvent evt = null;
		// Slaves adopt the master's cluster request id from every incoming request.
		if (nClusterManager.getInstance().isSlave() && req != null && req.getClusterRequestId() > 0)
        {
             ServerStateManager.getInstance().setClusterRequestId(req.getClusterRequestId());
        }
		switch (req.getCommand())
		{			
			case nClusterEvent.sConnect:
				// A connect request is echoed back unchanged as its own reply.
				evt = req;
				break;
			case nClusterEvent.sAck:
				return null;
			case nClusterEvent.sPublish:
			case nClusterEvent.sData:
				
				int pipeLineLength = sStandardPipeline;


				if (req.getEvent() != null)
				{
					if (req.getEvent().getId()==nEventFactory.CLUSTER_QUEUE)
					{
						pipeLineLength = sCommitPipeline;
					}
				}

				// The requesting realm is stored on the event because the worker passes it to the
				// listener later.
				req.setRequestingRealm(realmName);
				myUserRequestPipeline[pipeLineLength].pushRequest(req);

				// MAINTAIN_CHANNEL events are queued without the back-pressure check.
				if (req.getEvent() != null && req.getEvent().getId() == nEventFactory.MAINTAIN_CHANNEL)
				{
					break;
				}

				//Block reading new events if we have loads of pending events
				if (size() > nClusterConfig.sRequestQueueSize)
				{				
					try
					{
						long resume = nClusterConfig.sRequestQueueSize / 2;
						if (resume < 10)
						{
							resume = 10;
						}
						
						synchronized (myResume)
						{
							waitOnResume = true;
							while (size() > resume && nClusterConfig.sRequestQueueSize > 10)
							{
								myResume.wait(1000);
							}
							waitOnResume = false;
						}
					}
					catch (InterruptedException e)
					{
						nClusterLogger.println(fLogger.sFatal, e);
					}
				}
				break;
			case nClusterEvent.sPing:
				// The ping is answered with a heartbeat carrying the same request id so the sender
				// can match it.
				evt=new nClusterEvent(nClusterEvent.sHeartBeat,"ping ack");				
				evt.setRequestId(req.getRequestId());
				//Block reading new events if we have loads of pending events
				if (size() > nClusterConfig.sRequestQueueSize && nClusterConfig.sRequestQueueSize > 10)
				{
					try
					{
						fLogger.println("Cluster Connection Manager delaying ping response due to queue size (" + (size ()) + ") exceeding " + nClusterConfig.sRequestQueueSize);
						long resume = nClusterConfig.sRequestQueueSize / 2;
						if (resume < 10)
						{
							resume = 10;
						}
						
						synchronized (myResume)
						{
							waitOnResume = true;
							while (size() > resume && nClusterConfig.sRequestQueueSize > 10)
							{
								myResume.wait(1000);
							}
							waitOnResume = false;
						}
					}
					catch (InterruptedException e)
					{
						nClusterLogger.println(fLogger.sFatal, e);
					}
				}
				break;
				
			case nClusterEvent.sHeartBeat:
				evt = null;
				break;
				
			case nClusterEvent.sStartMulticast:
			    // Saves the master's multicast config so a later change to state 2 can restart the
			    // client with it.
			    hasReceivedMulticastStart=true;
				myMasterConfig = req.getConfig();
			    startClientMulticast(false,this.myMasterConfig);
				evt = null;
				break;	
				
			case nClusterEvent.sConnectionInSync:
			{
				// Marks this peer's connection in sync, then recomputes allInSync over all
				// connections; allInSync becomes true only when none is left out of sync.
				getConnection(realmName).setInSync(true);
				boolean insync = true;
				ArrayList cons = getConnections();
				for (int i =0; i < cons.size(); i++)
				{
					if (((nConnection)cons.get(i)).isInSync() == false)
					{
						insync = false;
					}
				}
				allInSync=insync;
				break;
			}
			default:
				// Other commands go straight to the listener, and processEvent writes back a
				// non-null result.
				evt=myListener.handleRequest(realmName, req);
				break;
		}		
		
		return evt;
	}

	
	public fMulticastClient getMulticastClient()
	{
		
		// No multicast client exists until a reader has been started.
		if( myMulticastReader != null )
		{
			return myMulticastReader.getMulticastClient();
		}
		return null;
	}
	
	public fMulticastServer getMulticastServer()
    {
        return myMulticastServer;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.nClusterStateListener#
	 * stateChange(int, int)
	 */
	public void stateChange(int from, int to)
	{
		// Ignores transitions that do not change the state.
		if (from == to)
		{
			return;// Dont care if its the same state
		}
		if (to == 1)
		{
			try
			{
				// On entering state 1 with multicast configured, any previous multicast setup is
				// torn down and a new server stream is created; every current connection is sent
				// the config and added to the stream.
				if ( this.myMulticastConfig != null)
				{
					cleanUpMulticast();
					// Guards the multicast fields shared with startClientMulticast, which also
					// locks this object.
					synchronized (this)
                    {

						myMulticastServer = fMulticastManager.getInstance().createStream((short) 1, this.myMulticastConfig, "Cluster");
	                    myMulticastOutput = new fEventOutputStream(new BufferedOutputStream(myMulticastServer.getOutputStream()), nServerEventFactory.getDefault());	
	                    // The new stream restarts the in-sync tracking, so frames carry the marker
	                    // until the peers report in sync again.
	                    allInSync=false;
	                    ArrayList cons = getConnections();

	                    for (int i = 0 ; i < cons.size(); i++)
	                    {
	                        nConnection sub = (nConnection)cons.get(i);
	                        sub.write(new nClusterEvent(this.myMulticastConfig));
	                        myMulticastServer.addConnection((fConnection)sub.getConnection());
	                    }
                    }
				}				
			}
			catch (Exception e)
			{
				fLogger.println(e);
			}
		}
		else if (to == 2)
		{
			// On entering state 2, the client is restarted with forceOverwrite only if a master
			// config was received.
			if(this.hasReceivedMulticastStart)
			{
				startClientMulticast(true, this.myMasterConfig);
			}
		}
		else if (to == 3)
		{
			cleanUpMulticast();
		}
	}
	
	protected void cleanUpMulticast()
	{
	    // Resetting the flag means a later state 2 will not restart the client until a new
	    // sStartMulticast arrives.
	    this.hasReceivedMulticastStart=false;
		myMasterConfig = null;		
		if (myMulticastServer != null )
		{
			fMulticastManager.getInstance().deleteStream(myMulticastServer.getStreamId());
		}
		if (myMulticastOutput != null)
		{
			try
            {
                myMulticastOutput.close();
            }
            catch (IOException e)
            {
            }
            // Nulling the output makes sendMulticast return false, so broadcasts fall back to
            // direct writes.
            myMulticastOutput = null;
		}		
		if (myMulticastReader != null )
		{
			myMulticastReader.close();
			myMulticastReader = null;
		}
		
	}
	
	private boolean sendMulticast(byte realmId, nClusterEvent evt)
	{
	    // The original tag is restored on both paths, so the same event object can then be written
	    // directly to connections without the multicast tag.
	    byte existingId=evt.getUniqueRealmId();
	    try
        {
            if (existingId == 0 )
            {
                evt.setUniqueRealmId(realmId);
            }
	        if (myMulticastOutput != null)
            {
                // Locking the output keeps frames from concurrent sends from interleaving on the
                // stream.
                synchronized (myMulticastOutput)
                {
                	// While any connection is out of sync, each frame is preceded by the marker.
                	if (!allInSync)
                	{
                		myMulticastOutput.write(fMulticastConstants.sMyMarker);
                	}
                    myMulticastOutput.writeInt(evt.getId());
                    evt.writeExternal(myMulticastOutput);
                    myMulticastOutput.flush();
                    evt.setUniqueRealmId(existingId);
                }
                // True only when the output exists and the frame was written and flushed without
                // an IOException.
                return true;
            }
        }
        catch (IOException e)
        {
            fLogger.println(e);
        }
        evt.setUniqueRealmId(existingId);
        return false;
	}
	
	private synchronized void startClientMulticast(boolean forceOverwrite, fMulticastConfig multiCastConfig)
	{		
		// Runs only on slaves unless forced, as it is on the change to state 2.
		if (nClusterManager.getInstance().isSlave() || forceOverwrite == true)
		{
			try
			{
			    synchronized (this)
                {
					// Any server-side stream and output from an earlier role are removed before
					// becoming a client.
					if( myMulticastServer != null )
					{
						fMulticastManager.getInstance().deleteStream(myMulticastServer.getStreamId());
						if( myMulticastOutput != null )
						{
							myMulticastOutput.close();
							myMulticastOutput = null;
						}
					}
					
					// An existing reader is kept, so a new config takes effect only after
					// cleanUpMulticast has cleared it.
					if( myMulticastReader == null )
					{
						myMulticastReader = new cMulticastReader(this,multiCastConfig);
					}
	
                }
			}
			catch (Exception e)
			{
				fLogger.println(e);
			}
		}
	}
	
    public void close()
    {
        try
        {
            // Closes the connection to the current master; any exception, including a missing
            // connection, is ignored.
            nConnection con = getConnection(nClusterManager.getInstance().getMasterName());
            con.close();
        }
        catch (Exception e)
        {
            
        }
    }


	/**
	 * @param realmId the myUniqueRealmId to set
	 */
	public void setUniqueRealmId(byte realmId) {
		// Only stored and returned here; no other method in this class reads it.
		myUniqueRealmId = realmId;
	}


	/**
	 * @return the myUniqueRealmId
	 */
	public byte getUniqueRealmId() {
		return myUniqueRealmId;
	}
	
}
