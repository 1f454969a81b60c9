package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.io.fCloseListener;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.events.nJoinFind;
import com.zalvavio.nirvana.nAdmin.events.nServerJoin;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cJoinRecoveryConfig;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionCallback;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.io.nFlowResumeCallback;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A Join daemon is responsible for pushing published events from a local
 * channel across a single Join link to a channel on a remote realm.
 * 
 */
public class nRemoteJoinEventHandler extends nJoinHandler implements
		fCloseListener, nFlowResumeCallback, nConnectionCallback
{
	public final static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.52 $";
	/* Maximum number of events transferred per schedule period */
	private static transient int sMaxEventsPerBlock;
	private static transient int sMyMaxQueueSize;
	/* The thread pool to run tasks on */
	protected static transient fThreadPool myActivePool;
	private static transient fThreadScheduler myIdleScheduler;

	/* The realm that the destination channel is on */
	protected nSecureRealm myRealm;
	/* Source channel attributes */
	protected nChannelAttributes mySource;
	/* Destination channel attributes */
	protected nChannelAttributes myDestination;
	/* The last EID of the source channel */
	protected long myLastEid;
	/* The next EID to be pushed across */
	private long myNextWantedEid;
	/* The last EID acknowledged by the remote side */
	private long myLastAckedEid = -1;
	
	private boolean isRoutable;

	/* Destination channel name and realm, as channel@realm */
	protected String myRemoteKey = null;
	/* Local realm we are remoting from */
	protected String myLocalRealm;
	/* Unique Join key */
	protected String myDestKey;
	/* String that is set on every event that crosses this link */
	protected transient byte[] myJinfoBytes = null;
	/* jinfo string */
	protected transient String myJinfo = null;
	/* flag used to indicate that this join daemon should stop */
	protected transient boolean myMasterFlag = true;
	/* source channel object */
	protected cChannelList myNcl;
	/* Live Connection object to destination realm */
	protected transient nConnection myConnection = null;
	/* Transparant network lookup reference */
	protected transient tlr myTlr = null;
	/* Outbound event queue */
	volatile Queue<nEvent> myQueue = new Queue<nEvent>();
	private transient boolean isUpToDate = false;
	protected transient ActiveTask myActiveTask = null;

	private final Object mySchedulerMutex = new Object();
	private boolean waitingForResume = false;
	private boolean myWriteScheduled = false;
	protected boolean myConnectScheduled = false;
	protected boolean hasConnected = false;
	protected boolean isReconnectQueued = false;
	protected nConnectionTask myConnectionTask;
	protected Collection<nSecureRealm> myDisconnecteds = new ArrayList<nSecureRealm>();
	
	/**
	 * Flag set once the initial connection to the remote realm has been made
	 */
	protected boolean initialConnection = false;
	boolean createdByInterestManager = false;

	/**
	 * Set the maximum events that are forwarded from each channel during a
	 * schedule period
	 * 
	 * @param max
	 *            The maximum number of events per block
	 */
	public static void setMaxEventsPerBlock(int max)
	{
		sMaxEventsPerBlock = max;
	}

	/**
	 * Set the maximum size of the internal event queue used per join
	 * 
	 * @param max
	 *            the number of events that can be queued
	 */
	public static void setMaxQueueSize(int max)
	{
		sMyMaxQueueSize = max;
	}

	/**
	 * Set the pool the join runs on
	 * 
	 * @param size
	 *            the size of the active pool
	 */
	public static void setActivePoolSize(int size)
	{
		// Calls made before initialise() has created the pool have no effect.
		if (myActivePool != null)
			myActivePool.setSize(size);
	}

	/**
	 * Initialise this class statically creating the pools it will use and
	 * sorting out its configuration
	 */
	public static void initialise()
	{
		sMaxEventsPerBlock = cJoinRecoveryConfig.getMaxEventsPerSchedule();
		sMyMaxQueueSize = cJoinRecoveryConfig.getMaxQueueSize();
		myIdleScheduler = fThreadScheduler.getInstance();
		// Memory model 0 gets the default pool; any other model gets a pool with extra arguments
		// 0, 0 and no execute delay.
		if (fMemoryManager.getInstance().getMemoryModel() == 0)
		{
			myActivePool = new fThreadPool("Join Daemon", cJoinRecoveryConfig
					.getActivePoolSize());
		}
		else
		{

			myActivePool = new fThreadPool("Join Daemon", cJoinRecoveryConfig
					.getActivePoolSize(),0,0);
			myActivePool.setExecuteDelay(0);
		}
	}

	/**
	 * Stop the thread pools
	 */
	public static void stop()
	{
		// initialise() must have run first, or both fields are null.
		myActivePool.close();
		myIdleScheduler.close();
	}

	/**
	 * Create an empty join
	 */
	public nRemoteJoinEventHandler()
	{
		super(nRegisteredChannels.Joins, "Remote Join Event Processing Thread",
				true);
	}

	/**
	 * Constructor to create and link two channels
	 * 
	 * @param key
	 *            The unique name
	 * @param nextEid
	 *            The EID to push across
	 * @param src
	 *            Source channel
	 * @param dest
	 *            Destination channel
	 * @param join
	 *            The join contents
	 */
	public nRemoteJoinEventHandler(String key, long nextEid,
			nChannelAttributes src, nChannelAttributes dest, nAddJoin join)
	{
		this(key, nextEid, src, dest, join, true);
	}

	/**
	 * Constructor to create and link two channels
	 * 
	 * @param key
	 *            The unique name
	 * @param nextEid
	 *            The EID to push across
	 * @param src
	 *            Source channel
	 * @param dest
	 *            Destination channel
	 * @param join
	 *            The join contents
	 * @param start
	 *            Whether to start the join immediately
	 */
	public nRemoteJoinEventHandler(String key, long nextEid,
			nChannelAttributes src, nChannelAttributes dest, nAddJoin join,
			boolean start)
	{
		this();
		myConnection = null;
		myKey = key;
		try
		{
			myTlr = tlr.getInstance();
			mySource = src;
			myDestination = dest;
			setSelector(join.getSelector());
			isRoutable = join.canRoute();
			myHopCount = join.getHopCount();
			myNextWantedEid = nextEid;

			if (myDestination.getRealm() != null)
				myRealm = tlr.getInstance().get_nRealm(
						myDestination.getRealm().getName());
			if (start)
				restart();

			if (cConstants.sJoinDebug)
				debugLog("Creating new Join Daemon to remote " + myRemoteKey);
		}
		catch (Exception e)
		{
			if (fLogger.canLog(fLogger.sFatal))
			{
				fLogger.log.report(fLogger.sFatal, "cJoinRecovery: Exception "
						+ "raised during construction of Join Daemon ");
				fLogger.log.report(fLogger.sFatal, e);
			}
		}
	}

	@Override
	public long getLastEID()
	{
		return myLastEid;
	}

	@Override
	public long getLastAck()
	{
		return myLastAckedEid;
	}

	/**
	 * (Re)initialises the join from its source channel and registers for
	 * connection callbacks on the destination realm
	 * 
	 */
	@Override
	public void restart()
	{
		myTlr = tlr.getInstance();
		try
		{
			myMasterFlag = true;
			myNcl = myTlr.get_nChannel(mySource.getName());
			// When the source channel cannot be found, the method returns before the connection
			// callback is registered.
			if (myNcl == null)
				return;
			nHandler.checkRestarted(myNcl);

			myQueue = new Queue<nEvent>();
			if (getSelector() != null)
			{
				myFilter = new MessageFilter(getSelector()).createFilter();
			}
			myLastEid = myNcl.getLastEID();
			myActiveTask = new ActiveTask();

			// For source "a", local realm "r" and destination "b", myJinfo is "a@r" and myDestKey
			// is "a@r:b".
			myJinfo = mySource.getName() + "@" + myTlr.getLocalRealm();
			myJinfoBytes = fStringByteConverter.convert(myJinfo);
			myRemoteKey = myDestination.getName() + "@"
					+ myDestination.getRealm().getName();
			
			myDestKey = mySource.getName() + "@" + myTlr.getLocalRealm() + ":"
					+ myDestination.getName();
			
			/*
			 * If the source has no usable realm, give it a copy of the local
			 * realm node together with its current mount point.
			 */
			try
			{
				// getRealm() throwing is taken to mean the source has no usable realm; the local
				// realm node is then copied in.
				mySource.getRealm();
			}
			catch (Exception e)
			{
				nSecureRealm lRealm = myTlr.getLocalRealmNode();
				mySource.setRealm(new nRealm(lRealm.getName(), lRealm.getConnections()));
				mySource.getRealm().setMountPoint(lRealm.getMountPoint());
			}

		}
		catch (Exception e)
		{
			if (fLogger.canLog(fLogger.sFatal))
			{
				fLogger.log.report(fLogger.sFatal, "cJoinRecovery: Exception "
						+ "raised during restart of Join Daemon ");
				fLogger.log.report(fLogger.sFatal, e);
			}
			return;
		}
		// Setting isReconnectQueued and creating a new connection task come before registering, so
		// a connected() callback finds a task ready to run.
		isReconnectQueued = true;
		myConnectionTask = new nConnectionTask();
		nConnectionManager.getInstance().addConnectionCallback(
				myRealm.getName(), this);
	}

	@Override
	public void destroy() {
		if (cConstants.sJoinDebug)
			debugLog("Destroy join : " + myKey + " EID : " + myNextWantedEid);	
		// Clearing myMasterFlag stops both the active task and the connection task on their next
		// check.
		myMasterFlag = false;
		
	
		if (myConnection != null) {
			myConnection.close();
		}
		nConnectionManager.getInstance().delConnectionCallback(myRealm.getName(), this);
		
		
	}

	@Override
	public void close()
	{
		if (cConstants.sJoinDebug)
			debugLog("Closing join : " + myKey + " EID : " + myNextWantedEid);
		
		myMasterFlag = false;
		if (myConnection != null)
		{
			myConnection.close();
		}
		nConnectionManager.getInstance().delConnectionCallback(myRealm.getName(), this);
	}

	@Override
	public void reset(long to)
	{
		// Closing the connection first means the new start EID takes effect from the next join
		// find.
		if (myConnection != null)
			myConnection.close();

		myNextWantedEid = to;
		if (cConstants.sJoinDebug)
			debugLog("Reset join : " + myKey + " EID : " + myNextWantedEid);
	}

	@Override
	public nChannelAttributes getDestination()
	{
		return myDestination;
	}

	@Override
	public nChannelAttributes getSource()
	{
		return mySource;
	}

	/**
	 * Update this remote join with a new event
	 */
	@Override
	public int write(nEvent o)
	{
		synchronized(mySchedulerMutex)
		{
			// With no connection nothing is queued, and the join is marked not up to date so it
			// reads from the store after reconnecting.
			if (myConnection == null)
			{
				isUpToDate = false;
				return 0;
			}
		
			if (!hasInterest())
				return 0;
		
			// Live events are cloned into the queue only while the join is up to date. Once the
			// queue reaches sMyMaxQueueSize the join drops out of up-to-date mode and later reads
			// come from the channel store instead.
			if (isUpToDate)
			{
				if (myQueue.size() < sMyMaxQueueSize)
				{
					myQueue.put((nEvent)o.getClone());
				
				}
				else
				{
					isUpToDate = false;
				}
			}
		

			if (!myWriteScheduled)
			{
				boolean wouldBlock = myConnection.wouldBlock();
				if (cConstants.sJoinDebug)
					debugLog("Rescheduling Join : " + myKey + " EID : " + myNextWantedEid + " "+wouldBlock+" "+myWriteScheduled+" "+hasConnected+" "+waitingForResume);
				if (!wouldBlock && !myWriteScheduled && hasConnected)
				{
					// The task is queued only when no write is already scheduled, a join find has
					// completed (hasConnected) and the connection can take more data;
					// myWriteScheduled under mySchedulerMutex keeps at most one ActiveTask in the
					// pool per join.
					myWriteScheduled = true;
					myActivePool.addTask(myActiveTask);
				}
				else if (wouldBlock && waitingForResume==false)
				{
					waitingForResume = true;
					myConnection.addResumeCallback(this);
				}
	
				
			}
			return 0;
		}

	}

	/**
	 * Inherited method that needs to be declare for de-serialising
	 */
	public void readExternal(fEventInputStream in) throws IOException,
			ClassNotFoundException
	{
		// The realm and both channel attribute objects are created before they read their own
		// serialised fields.
		myRealm = new nSecureRealm();
		mySource = new nChannelAttributes();
		myDestination = new nChannelAttributes();
		myKey = in.readString();
		setSelector(in.readString());
		myRemoteKey = in.readString();
		isRoutable = in.readBoolean();
		myHopCount = in.readInt();
		myLastEid = in.readLong();
		myNextWantedEid = in.readLong();
		myRealm.readExternal(in);
		mySource.readExternal(in);
		myDestination.readExternal(in);

	}

	/**
	 * Inherited method that needs to be declare for serialising
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		// Fields are written in the same order readExternal reads them; both methods must change
		// together.
		out.writeString(myKey);
		out.writeString(getSelector());
		out.writeString(myRemoteKey);
		out.writeBoolean(isRoutable);
		out.writeInt(myHopCount);
		out.writeLong(myLastEid);
		out.writeLong(myNextWantedEid);
		myRealm.writeExternal(out);
		mySource.writeExternal(out);
		myDestination.writeExternal(out);
	}

	/**
	 * Get the next event from the outbound queue or from the store if the queue
	 * is not yet populated
	 * 
	 * @param nextEid
	 *            The EID to push across
	 * @return the event ready to be pumped across
	 */
	private nPublished getNextEvent(long nextEid)
	{
		nPublished nextEvent=null;
		synchronized (mySchedulerMutex)
		{
			/*
			 * Use the queued data is we can, otherwise go for getting it off
			 * disk
			 */
			if (isUpToDate || myQueue.size() > 0)
			{
				if (myQueue.size() == 0)
				{
					isUpToDate = false;
					nextEvent = (nPublished) myNcl.getEvent(nextEid);
				}
				else
				{

					// Queued events whose key is not the wanted EID are discarded. If the queue
					// runs dry without a match, the join falls back to the store and leaves
					// up-to-date mode.
					while (nextEvent == null && myQueue.size() != 0)
					{
						nextEvent = (nPublished) myQueue.pop();
						if (nextEvent.getKey() != nextEid)
						{
							nextEvent = null;
						}
					}
					if (nextEvent == null)
					{
						isUpToDate = false;
						nextEvent = (nPublished) myNcl.getEvent(nextEid);
					}
				}
			}
			else
			{
				/* Events before the first stored one can no longer be read */
				if (myNextWantedEid < myNcl.getFirstEID())
				{
					myNextWantedEid = myNcl.getFirstEID();
				}
				nextEvent = (nPublished) myNcl.getEvent(myNextWantedEid);
			}
		}
		return nextEvent;
	}

	public synchronized void closed()
	{
		// Only the flag is set here; reconnection is driven by the connection callbacks.
		if (!isReconnectQueued)
		{
			isReconnectQueued = true;
		}
	}

	/**
	 * Called when the connection can accept writes again
	 */
	public void resume()
	{
		synchronized(mySchedulerMutex)
		{
			if (cConstants.sJoinDebug)
				debugLog("resume called "+myWriteScheduled+" "+hasConnected);
			waitingForResume = false;
			if (!myWriteScheduled && hasConnected)
			{
				myWriteScheduled = true;
				myActivePool.addTask(myActiveTask);
			}
		}
		
	}

	/**
	 * Schedules a connection to the destination realm once it is reachable
	 */
	public synchronized void connected(nSecureRealm realm, fSubject subject,String remoteRealm)
	{
		try 
		{
			long cid = getSource().getUniqueId();
			cChannelList chan = tlr.getInstance().get_nChannel(cid);
			if (chan != null)
			{
				debugLog("reconnected so testing for interest");
				chan.testForInterest(false);
				debugLog("interest is now "+chan.hasInterest()+" "+chan.needToStore()+" "+chan.hasLocalInterest());
			}
		}
		catch (Exception e)
		{
			if (fLogger.canLog(fLogger.sFailure))
				fLogger.println(fLogger.sFailure,e);
		}
		// myConnectScheduled keeps a second connection task out of the pool while one is pending.
		if (!myConnectScheduled)
		{
			myDisconnecteds.remove(realm);
			myConnectScheduled = true;
			myActivePool.addTask(myConnectionTask);
		}
		
	}

	/**
	 * Process some incoming control messages from the destination channel
	 */
	@Override
	public void process(nConnection cn, nEvent ev)
	{
		if (ev.getId() == nEventFactory.JOIN_FIND)
		{
			nJoinFind jf = (nJoinFind) ev;
			handleJoinFind(jf);
		}
		else if (ev.getId() == 40) 
		{
			if (cConstants.sJoinDebug)
				debugLog("Remote Channel does not exist:" + myDestination.getName() + " removing from joins");
			// This branch stops the join and removes it from the realm, the source channel and the
			// connection.
			myMasterFlag = false;
			myTlr.removeJoin(myKey);
			if (myNcl!=null)
			{
				myNcl.removeJoin(this);
			}
			if (myConnection!=null)
			{
				myConnection.close();
			}
		}
		else if (ev.getId() == nEventFactory.ACK_NAMEDSUB)
		{
			nAckEvent ack = (nAckEvent)ev;
			// myLastAckedEid stays -1 until the first acknowledgement arrives.
			myLastAckedEid = ack.getEID();
			debugLog("Received ack. Setting last acked to "+myLastAckedEid);
		}
	}

	/**
	 * Handle an incoming join find message (and type of incoming that indicate
	 * its opening a connection)
	 * 
	 * @param jf
	 *            the join find reply from the remote realm
	 */
	private void handleJoinFind(nJoinFind jf)
	{
		if (cConstants.sJoinDebug)
			debugLog("Received join find");
		// The debug text treats -20 as a cluster that is not ready yet; the connection task is
		// retried after 20000 ms and no other state changes.
		if (jf.getLastEID() == -20)
		{
			RescheduleAttempt a = new RescheduleAttempt();
			if (cConstants.sJoinDebug)
				debugLog("Rescheduling connection attempt in 20 seconds because cluster not ready");
			fThreadScheduler.getInstance().addTask(a, 20000);
			return;
		}
		myDestination.setUniqueId(jf.getChannelAttributes().getUniqueId());
		// Pushing resumes from the EID reported by the remote side.
		myNextWantedEid = jf.getLastEID();
		synchronized(mySchedulerMutex)
		{
			// The join is up to date only if that EID equals the local last key. Otherwise the
			// outbound queue is emptied, because queued events no longer follow on from the resume
			// point.
			isUpToDate = myNextWantedEid == myNcl.getEventManager()
				.getLastKey();
		}
		if (!isUpToDate)
		{
			if (cConstants.sJoinDebug)
				debugLog("Clearing outbound queue since join is not up to date : "+myNextWantedEid +" : "+myNcl.getEventManager().getLastKey());
			while (myQueue.size() != 0)
				myQueue.pop();
		}

		if (cConstants.sJoinDebug)
			debugLog("Found remote channel, starting event push to channel "
				+ jf.getChannelAttributes().getName() + " from "
				+ myNextWantedEid);
		isReconnectQueued = false;
		synchronized(mySchedulerMutex)
		{
			// hasConnected is always set; the write task is scheduled only if none is pending.
			hasConnected = true;
			if (!myWriteScheduled)
			{
				myWriteScheduled = true;
				myActivePool.addTask(myActiveTask);
			}
		}
	}

	final class nConnectionTask implements fTask
	{
		/**
		 * Create a new connection socket connection
		 */
		public nConnectionTask()
		{
			// A next EID of -1 means start from the last stored key.
			if (myNextWantedEid == -1)
			{
				myNextWantedEid = myNcl.getEventManager().getLastStoredKey();
			}
		}

		public void execute()
		{
			long qs = myQueue.size();
			nEvent ss = myQueue.top();
			long snum = -1;
			if (ss != null)
				snum = ss.getKey();
			if (cConstants.sJoinDebug)
			{
				debugLog("Executing connection task lastack="+myLastAckedEid+" queue size = " + qs + " first = "
					+ snum);
			}
			
			// Each failure path clears myConnectScheduled so that a later connected() call can
			// schedule this task again. On success the flag stays set.
			if (myConnection == null) {
				try {
					myConnection = nConnectionManager.getInstance().connect(myRealm.getName(), nRegisteredChannels.Joins);
					initialConnection = true;
				} catch (Throwable t) {
					fLogger.println(fLogger.sFailure, t);
				}
				if (myConnection == null){
					myConnectScheduled = false;
					return;
				}
			}
			try
			{
				// This means our parent destroyed this join
				if (!myMasterFlag)
				{
					myConnection.close();
					myConnection = null;
					myConnectScheduled = false;
					return;
				}
				if (!myConnection.isAlive())
				{
					myConnectScheduled = false;
					return;
				}
				if (cConstants.sJoinDebug)
					debugLog("Trying to connect to " + myRealm.getName()
						+ "  Connected to " + myRealm.getName());
				nChannelAttributes ncs = new nChannelAttributes();
				ncs.setName(myDestination.getName());
				nJoinFind find = new nJoinFind(ncs,myDestKey);
				// The find is written before the handler is installed; its reply reaches
				// handleJoinFind through process().
				myConnection.write(find);
				myConnection.setHandler(myHandler);
				
			}
			catch (Exception e)
			{
				myConnectScheduled = false;
				if (fLogger.canLog(fLogger.sFailure))
				{
					fLogger.log.report(fLogger.sFailure,
						"cJoinRecovery: Failed to connect to "
						+ myRealm.getName());
					fLogger.println(fLogger.sFailure,e);
				}
			}
		}

		public boolean reQueue()
		{
			return false;
		}
		
	}

	
	public class RescheduleAttempt extends fScheduledTask {

		@Override
		public long reSchedule() {
			return -1;
		}

		public void execute() {
			myActivePool.addTask(myConnectionTask);								
		}
		
	}
	/**
	 * Called when a server node on the remote realm goes down, at this point
	 * determine if we have to remote this event and if so close the socket. The
	 * restart() method will force a reconnect
	 */
	public void disconnected(nSecureRealm disconn)
	{
		// The connection is dropped and nulled so the next connection task opens a new one;
		// restart() then rebuilds the queue and re-registers the callback.
		if (myConnection!=null)
		{
			myDisconnecteds.add(disconn);
			myConnection.close();
			myConnection = null;
			myConnectScheduled = false;
			hasConnected = false;
		}
		restart();
		try 
		{
			nChannelAttributes src = getSource();
			long cid = src.getUniqueId();
			cChannelList chan = tlr.getInstance().get_nChannel(cid);
			// If the lookup by unique id fails, the channel is looked up by full name before
			// giving up.
			if (chan == null)
			{
				chan = tlr.getInstance().get_nChannel(src.getFullName());
				if (chan == null)
					return;
			}
			if (chan!=null)
				chan.testForInterest(false);
		}
		catch (Exception e)
		{
			if (fLogger.canLog(fLogger.sFailure))
				fLogger.println(fLogger.sFailure,e);
		}
	}

	@Override
	final nPublishedJoin createEvent(nPublished in, String jInfo,
			byte[] jinfoBytes, boolean isRoutable, long eid,
			String localRealm)
	{
		nPublishedJoin e= super.createEvent(in,jInfo,jinfoBytes,isRoutable,eid,localRealm);
		/* we want to check if this remote join was created by interest manager (events published by a previous join), or if it is in fact just a remote join, that is not on a gateway server */
		boolean partOfGatewayNetwork = tlr.getInstance().getServerZoneStore().getLocalZone()!=null;
		// Joins not created by the interest manager on a server with a local zone limit their
		// events to a single hop.
		if (!this.wasCreatedByInterestManager() && partOfGatewayNetwork)
		{
			/* this join is on a gateway, so limit the events it sends to a single hop */
			if (cConstants.sJoinDebug)
				debugLog("Join "+this.getKey()+" has been detected as a gateway, setting hop count for events to 1 for this join");
			e.setHopCount(1);
		}
		return e;
	}
	
	final class ActiveTask implements fTask
	{

		public ActiveTask()
		{
		}

		/**
		 * Returning true keeps the task running for another block. It stops when the join is
		 * stopped, the connection is gone, everything is sent, or the connection would block; in
		 * each of those cases myWriteScheduled is cleared so write() or resume() can schedule it
		 * again.
		 */
		public boolean reQueue()
		{
			if (myMasterFlag == false)
			{
				if (cConstants.sJoinDebug)
					debugLog("Master exit");
				return false;
			}

			synchronized (mySchedulerMutex)
			{

				if (myConnection == null || !myConnection.isAlive())
				{
					isReconnectQueued = true;
					return myWriteScheduled = false;
				}
				// Up to date means the wanted EID is past the channel's last EID, e.g. last EID 50
				// and next wanted 51.
				isUpToDate = myNextWantedEid > myNcl.getLastEID();
				if (isUpToDate && myQueue.size() == 0)
				{
					if (cConstants.sJoinDebug)
						debugLog("Up to date");
					return myWriteScheduled = false;
				}
				if (myConnection.wouldBlock())
				{
					if (cConstants.sJoinDebug)
						debugLog("Would block. waiting for resume = "
							+ waitingForResume);
					myWriteScheduled = false;
					
					if (!waitingForResume)
					{
						waitingForResume = true;
						myConnection.addResumeCallback(nRemoteJoinEventHandler.this);
					}
					return false;
				}
				if (cConstants.sJoinDebug)
					debugLog("Not up to date yet... " + isUpToDate + " QueueSize = " + myQueue.size());
				return myWriteScheduled;
			}
		}

		public void execute()
		{

			if (myConnection == null || !myConnection.isAlive())
			{
				return;
			}
			/* Don't send more events then the block size per schedule */
			int counter = 0;
			while (counter < sMaxEventsPerBlock)
			{
				counter++;
				synchronized (myNcl)
				{
					myLastEid = myNcl.getLastEID();
				}
				// Nothing is sent until the channel holds an EID at or beyond the wanted one.
				if (myNextWantedEid <= myLastEid)
				{
					// A wanted EID of -2 on a channel with no events yet (last EID below 0) starts
					// the push at EID 0.
					if (myNextWantedEid == -2 && myLastEid < 0)
					{
						myNextWantedEid = 0;
					}
					nPublished outBound = getNextEvent(myNextWantedEid);

					// A missing event is skipped: the EID advances by one and this block ends
					// early.
					if (outBound == null)
					{
						myNextWantedEid++;
						return;
					}
					boolean isMatch = true;
					nPublishedJoin eventToSend = null;
					if (myFilter != null)
					{
						// For header message type 6 with protobuf enabled, the protobuf dictionary
						// is allocated only around the filter match and released straight after
						// it.
						if ( (outBound.getHeader() != null) && (outBound.getHeader().getMessageType()==6) && (cProtobufConfig.enabled))
						{
							ProtobufCacheLookup.getCache(mySource.getUniqueId()).allocateProtobufDict(outBound);
						}
						isMatch = myFilter.isMatch(outBound);
						if ( (outBound.getHeader() != null) && (outBound.getHeader().getMessageType()==6) && (cProtobufConfig.enabled))
						{
							ProtobufCacheLookup.getCache(mySource.getUniqueId()).deallocateProtobufDict(outBound);
						}
					}

					// Events that fail the filter, have a negative hop count, or whose join info
					// equals myRemoteKey are still sent as a placeholder carrying only the EID, so
					// the remote side receives an entry for every EID.
					boolean placeholder = !isMatch;
					if (isMatch)
					{
						eventToSend = createEvent(outBound, mySource
								.getName(), myJinfoBytes, isRoutable,
								-1, myLocalRealm);
						if (eventToSend.getHopCount()<0 || myRemoteKey.equals(eventToSend.getJoinInfo())) {//negative hop count, or the event came in over this same link: send a placeholder instead
							if (fLogger.canLog(fLogger.sInformative))
								fLogger.log.report(fLogger.sInformative,"Sending placeholder event across "+myKey+", hop count is "+eventToSend.getHopCount());
							 placeholder = true;
						}
					}
					try
					{

						nServerJoin sJoin = null;
						if (placeholder)
						{
							sJoin = new nServerJoin(myDestination, mySource, myDestKey,
								outBound.getEID());
							myConnection.write(sJoin);
						}
						else
						{
							sJoin = new nServerJoin(myDestination, mySource, myDestKey,
								eventToSend);
							myConnection.write(sJoin);
							synchronized (myNcl)
							{
								myNcl.incrementSubscribedCount();

							}
						}

						if (cConstants.sJoinDebug)
							debugLog(Thread.currentThread().getName()
								+ " Sending event :" + sJoin.getEID()
								+ " last Sent " + myNextWantedEid
								+" placeholder("+placeholder+")");

						// The event just written counts as sent, so the EID is advanced before the
						// task yields to the full connection.
						if (myConnection.wouldBlock())
						{
							if (cConstants.sJoinDebug)
								debugLog("Join has filled queue, being placed in idle queue");
							myNextWantedEid++;
							return;
						}
					}
					catch (Exception e)
					{
						if (cConstants.sJoinDebug)
							debugLog("Join connection has been terminated, awaiting reconnection");
						return;
					}
					myNextWantedEid++;
				}
			}
		}
	}

	@Override
	public boolean isRoutable() {
		return isRoutable;
	}

	/**
	 * @see com.zalvavio.nirvana.server.join.nJoinHandler#setCreatedByInterestManager(boolean)
	 */
	@Override
	public void setCreatedByInterestManager(boolean createdByInterestManager)
	{
		this.createdByInterestManager = createdByInterestManager;
	}

	/**
	 * @see com.zalvavio.nirvana.server.join.nJoinHandler#wasCreatedByInterestManager()
	 */
	@Override
	public boolean wasCreatedByInterestManager()
	{
		return createdByInterestManager;
	}

	protected void debugLog(String msg)
	{
		if (cConstants.sJoinDebug)
			fLogger.println(fLogger.sLog,"Remote_Join_Manager> " + myKey + " > " + msg);
	}

}
