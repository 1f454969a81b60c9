/*
 * Runs the server's periodic status reporting as a single shared Observable. Creating the instance
 * starts a StatusWatcher thread and an nQueueReader timer. The watcher restores a persisted id,
 * then keeps a StatusUpdateThread running, restarting it 10 s after it returns. That thread finds
 * or creates the status channel and builds the collectors, each tied to one data group. It then
 * loops about once a second: each broadcast period the collectors publish, queued streams get
 * snapshots and join the groups, and rates go to observers. State shared across threads:
 * sIncomingQueue, collectors, statusChan, bcounter and myLastId.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fWriteHandlerFlushManager;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fMap;
import com.zalvavio.foundation.persist.fMapFileManager;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.system.memory.fOffHeapAllocator;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataGroupStatus;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nInterfaceStatus;
import com.zalvavio.nirvana.nAdmin.nMulticastStatus;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nGenericFanoutExecutor;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupAdminHandler;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupPublisher;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

public class cStatusUpdate extends Observable
{
	/**
	 * Depth above which the cluster queues are logged as a warning; the check runs on every pass
	 * of task, so a deep queue is reported about once a second.
	 */
	private static int CLUSTER_QUEUE_SIZE = 10000;
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.151 $";
	/**
	 * Channel totals seen on the previous updateTriggers call, used to turn running totals into
	 * per-interval deltas; eventsSent holds the consumed total and eventsRecd the published total.
	 */
	private static long eventsSent = 0L;
	private static long eventsRecd = 0L;
	/**
	 * Built eagerly at class initialisation, so the first use of the class starts the watcher
	 * thread and the queue-reader timer through the constructor.
	 */
	private final static cStatusUpdate statusUpdate = new cStatusUpdate();
	/**
	 * Streams waiting for their first snapshot; filled by sendInitialStatus and drained by task,
	 * both under this list's own lock.
	 */
	private final static ArrayList<nDataStream> sIncomingQueue = new ArrayList<nDataStream>();

	public static cStatusUpdate getInstance()
	{
		return statusUpdate;
	}

	private final StatusWatcher watcher;
	private final ArrayList<StatusCollector> collectors;	
	/**
	 * One-long map file that stores myLastId across restarts; stays null if loading it fails, and
	 * task then skips persisting.
	 */
	private fMap myMap;
	/**
	 * Incremented once per collector on each broadcast and written to myMap on every pass of task.
	 */
	private long myLastId;

	/**
	 * collectors must be created before the watcher, because the watcher thread starts at once and
	 * its update thread adds to this list; the nQueueReader is not stored because its timer keeps
	 * it scheduled.
	 */
	public cStatusUpdate()
	{
		collectors = new ArrayList<StatusCollector>();		
		watcher = new StatusWatcher();		
		new nQueueReader();
	}
	
	/**
	 * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged must
	 * come first; notifyObservers clears the flag again.
	 */
	public void updateObservers(Object obj)
	{
	    setChanged();
	    notifyObservers(obj);
	}
	
	/**
	 * Milliseconds since the last broadcast, raised by 1000 after each one-second sleep in task
	 * and reset to 0 after updateTriggers; updateTriggers reads it as the elapsed interval.
	 */
	private long bcounter=0L;
	
	/**
	 * Publishes per-second byte rates for each active connection and server-wide event rates, then
	 * stores the event totals for next time; it runs before bcounter is reset, so bcounter still
	 * holds the elapsed time.
	 */
	private void updateTriggers()
	{
		long tec = cChannelList.getTotalEventsConsumed();
		long tep = cChannelList.getTotalEventsPublished();
		Iterator it = cUserRequestHandler.getActiveConnections();
		while (it.hasNext())
		{
			cUserRequestManager rec = (cUserRequestManager)it.next();
			if (rec.getHandler() != null)
			{
				fBaseConnection connection = rec.getHandler().getConnection();				
				// A dead connection is closed here, but its byte counts are still measured on this
				// pass.
				if (!connection.isAlive()) {
					try {
						rec.getHandler().closeHandler();
					} catch (Throwable t) {}
				}
				
				long lastBc = connection.getLastOutputByteCount();
				long lastBr = connection.getLastInputByteCount();
				long obc = connection.getOutputByteCount();
				long obr = connection.getInputByteCount();				
				// Deltas against the connection's last recorded counts; this method itself does
				// not update those recorded counts.
				long dbtc = obc-lastBc;
				long dbtr = obr-lastBr;
				if (dbtc > 0L || dbtr > 0L)
				{
					// Whole seconds elapsed: with bcounter 5000 and 10000 new output bytes, bc is
					// 5 and tbc is 2000 bytes per second; below 1000 ms bc is 0 and the rates are
					// sent as zero.
					long bc = bcounter/1000;
					long tbc = 0;
					long tbr = 0;
					if (bc > 0)
					{
						tbc = dbtc/bc;
						tbr = dbtr/bc;
					}
					updateObservers(new cConnectionByteRates(tbc,tbr));
				}
			} else {
				// A manager with no handler is dropped from the active connection iterator.
				it.remove();
			}
		}
		// On the first call the stored totals are 0, so everything since startup counts as one
		// interval; for example tec 600 against 100 with bcounter 10000 gives bc 10 and tec2 50.
		long dec = tec-eventsSent;
		long dep = tep-eventsRecd;
		if (dec > 0L || dep > 0L)
		{
			long bc = bcounter/1000;
			long tec2 = 0;
			long tep2 = 0;
			if (bc > 0)
			{
				tec2 = dec/bc;
				tep2 = dep/bc;
			}
			updateObservers(new cServerEventRates(tec2,tep2));
		}
		// Stored on every call, even when nothing changed, so the next deltas start from here.
		eventsSent = tec;
		eventsRecd = tep;
	}
	
	
	/**
	 * Returns the named group, creating it on first use with the superuser as owner and publisher
	 * and with multicast on, and nesting it under the "nrv_status" parent, which is created the
	 * same way when absent. Multicast registration runs for new and existing groups. Exceptions go
	 * to the StatusCollector constructor.
	 */
	protected static nDataGroup createDataGroup(String aCategory) throws Exception
	{
		nDataGroup group = cDataGroupManager.getGroup(aCategory);
		if (group == null)
		{
		    fSubject superuser = fDefaultSecureObject.getSuperUser();
		    group = cDataGroupManager.getInstance().addGroup(aCategory, superuser.toString(), false, true);
		    group.setEnableMulticast(true);
		    group.addPublisher(superuser);
		    group.addOwner(superuser);
		    
		    nDataGroup statusCategory = cDataGroupManager.getGroup("nrv_status");
		    if (statusCategory == null)
	        {
	            statusCategory = cDataGroupManager.getInstance().addGroup("nrv_status", superuser.toString(), false, true);
	            statusCategory.setEnableMulticast(true);
                statusCategory.addPublisher(superuser);
                statusCategory.addOwner(superuser);
	        }
		    statusCategory.addStream(group);		    		      
		}
		nDataGroupPublisher.myInstance.getEngine().registerDataGroupForMulticast(group);		
		return group;
	}
		
	/**
	 * Only clears the watcher's flag; the watcher checks it between runs of the update thread, and
	 * that thread keeps looping while cConstants.sCanRunFlag holds.
	 */
	public void close()
	{
		watcher.close();
	}

	/**
	 * Finds the snoop stream in the default group and queues it; on the next broadcast it gets a
	 * snapshot from every collector and joins each collector's group, so delivery waits for the
	 * broadcast period. Unknown ids are only logged.
	 */
	public void sendInitialStatus(String streamID)
	{
		nDataStream ds = cDataGroupManager.getInstance().getDefaultGroup().getSnoop(streamID);
		if (ds != null)
		{
			synchronized(sIncomingQueue)
			{
				sIncomingQueue.add(ds);
			}
		} else
		{
			if (fLogger.canLog(fLogger.sFailure))
			{
				fLogger.println(fLogger.sFailure,"StatusUpdate: Failed to add stream with ID "+streamID+" to receive updates");
			}
		}
	}

	
	/**
	 * Supervising daemon thread: it starts itself in the constructor, loads the persisted id, then
	 * keeps a StatusUpdateThread alive.
	 */
	public class StatusWatcher extends fThread
	{
		private Thread monitor;
		private StatusUpdateThread sut;
		private boolean canRun;

		public StatusWatcher()
		{
			// Set before start(); run later renames the thread to "ServerStatusUpdate".
			super.setDaemon(true);
			super.setName("StatusMonitor");
			canRun = true;
			start();
			// The idle-connection check runs every 30000 ms, matching the value that
			// nConnectionWatcher.reSchedule returns.
			fThreadScheduler.getInstance().addReoccuringTask(new nConnectionWatcher(),30000);
		}

		public void close()
		{
			canRun = false;
		}

		public void run()
		{
			setName("ServerStatusUpdate");
			try
			{
				fMapFileManager manager = new fMapFileManager(fEnvironment.getDataDir() + "/RealmSpecific"
						+ File.separator + "StatusId.map");
				// Keeps the last map the manager lists; with none, an 8-byte map is made and 0
				// written as the starting id.
				Enumeration e = manager.getMaps();
				while (e.hasMoreElements())
				{
					myMap = (fMap) e.nextElement();

				}
				if (myMap == null)
				{
					myMap = manager.allocate(8);
					myLastId = 0;
					myMap.writeLong(myLastId);
					myMap.reset();
				} else
				{
					myLastId = myMap.readLong();
				}
			} catch (Exception ex)
			{
			}
			// Each pass runs a new StatusUpdateThread on a fresh daemon thread and blocks in join
			// until it returns; then memory usage above 80 triggers out-of-memory handling, and
			// the loop waits 10 s before starting another.
			while (cConstants.sCanRunFlag && canRun)
			{      
				sut = new StatusUpdateThread();
				monitor = VMHelper.allocateThread(sut);
				monitor.setName("ServerStatusUpdate");
				monitor.setDaemon(true);
				monitor.start();
				try
				{
					monitor.join();
				} catch (Exception ex)
				{
					fLogger.log.report(fLogger.sAudit, ex);
				}
				if (fMemoryManager.getInstance().currentUsage() > 80) {
				    fMemoryManager.getInstance().handleOutOfMemoryException(null);
				}
				try { Thread.sleep(10000); } catch (Exception ex) {}
			}
		}
	}

	/**
	 * Worker that owns the status channel and the broadcast loop; StatusWatcher runs it on its own
	 * thread.
	 */
	public class StatusUpdateThread implements Runnable
	{
		private cChannelList status = null;
		private tlr aTlr = null;

		public StatusUpdateThread()
		{

		}

		/**
		 * A channel given here skips the lookup loop in run; run always replaces the tlr instance
		 * with tlr.getInstance().
		 */
		public void setUp(cChannelList aChannel, tlr aTlr)
		{
			this.status = aChannel;
			this.aTlr = aTlr;
		}
		
		public void run()
		{
			aTlr = tlr.getInstance();

			// Try and get the channel
			while (status == null)
			{
				// Attempt to locate the status channel
				status = aTlr.get_nChannel("/RealmSpecific/NirvanaStatusChannel");
				if (status == null)
				{
					// If the channel isnt there, try and create it
					try
					{
						status = createStatusChannel();
						if (status==null){
							Thread.sleep(1000);
						}
					} catch (Exception e)
					{
						fLogger.log.report(fLogger.sFailure, e);
					}
				}
			}
			// Shares the channel with nQueueReader; until this is set, admin events taken from the
			// queue are dropped.
			statusChan = status;
			// The order matters: the RealmStatusCollector must be at index 0 because task
			// publishes collectors.get(0) between broadcasts. If a constructor throws, the
			// collectors after it are not added and the error is logged.
			try {
			    collectors.add(new RealmStatusCollector());
			    collectors.add(new ThreadPoolCollector());
			    collectors.add(new ChannelStatusCollector());
			    collectors.add(new DataGroupStatusCollector());
			    collectors.add(new ConnectionStatusCollector());
			    collectors.add(new InterfaceCollector());
			} catch (Throwable t) {
			    fLogger.println(t);
			}
			
			// task returns only on shutdown or by throwing; after a failure it runs again 10 s
			// later, and an OutOfMemoryError is passed to the memory manager first.
			while (cConstants.sCanRunFlag)
			{
				try	{
					task();
				} catch (OutOfMemoryError e) {
					fBaseApplication.getApplication().memoryError("OutOfMemoryException in StatusUpdateThread");
					fMemoryManager.getInstance().handleOutOfMemoryException(e);
				} catch (Throwable t) {
					if (cConstants.sCanRunFlag)
					{
						fLogger.log.report(fLogger.sSecurity, "RealmUpdate Thread exited....");
						fLogger.log.report(fLogger.sSecurity, t);
					}
				}
				try { Thread.sleep(1000 * 10); } catch (Exception ex) {}
			}
		}

		/**
		 * Main loop, one pass per second: cluster queue warnings, a broadcast when bcounter
		 * reaches the broadcast time or else the realm-only update, persisting the id and a
		 * periodic audit line.
		 */
		protected void task()
		{
			long sUpdateTime = cConstants.getStatusUpdateInterval ();
			
			fLogger.log.report(fLogger.sLog, "Startup: Starting Realm status monitoring");
			long lastUpdate = System.currentTimeMillis();
			while (cConstants.sCanRunFlag)
			{
				if (nClusterManager.isStarted())
				{
					long recedQueue = nClusterManager.getInstance().getConnectionManager().getQueueSize();
					long requestQueue = nClusterManager.getInstance().getEngine().getClientRequestQueueSize();
					if (recedQueue > CLUSTER_QUEUE_SIZE)
					{
						fLogger.println(fLogger.sWarning, "Cluster Queue> The depth of the cluster connection queue is " + recedQueue + ", it may impact the time taken to recover");
					}
					if (requestQueue > CLUSTER_QUEUE_SIZE)
					{
						fLogger.println(fLogger.sWarning,"Cluster Queue> The depth of the cluster user request queue is " + requestQueue + ", it may impact the time taken to recover");
					}
				}
				// Number of connections on the status channel; regular publishing is skipped when
				// it is 0 and no stream is queued.
				int activeCount = status.getConnectionSize();
				// With a broadcast time of 5000, bcounter reads 1000 to 4000 on the four passes
				// after a reset and 5000 on the fifth, so broadcasts are five passes apart.
				if (bcounter >= cConstants.getStatusBroadcastTime())
				{
					if (activeCount > 0 || sIncomingQueue.size()!=0)
					{
						// Streams that no longer have a user object are dropped from each group
						// before the group's new stats are published.
						for (StatusCollector sc : collectors){
						    sc.validateDataGroup();
						    sc.publishStats();
						    myLastId++;
						}

						nDataStream requestedQueues[] = null;
						// The queue is drained under its lock; only streams whose handler
						// connection is still alive are kept, and the rest are discarded without a
						// retry.
						synchronized(sIncomingQueue)
						{
							ArrayList<nDataStream> tmpQueues = new ArrayList<nDataStream>();
							while (sIncomingQueue.size()!=0)
							{
								nDataStream ndp = sIncomingQueue.remove(0);
								if (ndp.getUserObject() != null)
								{
									cUserRequestHandler handler = (cUserRequestHandler)ndp.getUserObject();
									if (handler.getConnection().isAlive())
									{
										tmpQueues.add(ndp);
									}
								}
							}
							// The array can be empty, in which case snapshots go to no streams.
							requestedQueues = new nDataStream[tmpQueues.size()];
							int counter = 0;
							for (nDataStream n : tmpQueues)
							{
								requestedQueues[counter++] = n;
							}
						}
						// Each collector first sends its snapshot to the requested streams, then
						// adds each still-connected stream to its group so it also gets later
						// regular updates; a failed add is logged and the next stream is tried.
						for (StatusCollector sc : collectors){
						    sc.sendSnapshot(requestedQueues);
						    for (nDataStream ndp:requestedQueues) {
						        if (!ndp.isDisconnected() && ndp.getUserObject()!=null) {
						            try {
		                                nDataGroupAdminHandler.addStream(ndp,sc.getDataGroup(),true);
		                            } catch (Exception e) {
		                                fLogger.println(e);
		                            }
						        }
						    }
						}						
					}
					// Runs on every broadcast period even when nothing was published, so rates and
					// totals stay current.
					updateTriggers();
					bcounter = 0L;
				} else
				{
					// Between broadcasts only the realm collector publishes, once a pass, and only
					// with listeners on the channel and sendTopLevelStats on.
					if (activeCount > 0 && cConstants.sendTopLevelStats)
					{
					    collectors.get(0).publishStats();
					}
				}
				// myLastId is written back on every pass; a write failure is logged and the loop
				// goes on.
				if (myMap != null) myMap.reset();
				try
				{
					if (myMap != null) myMap.writeLong(myLastId);
				} catch (Exception ex)
				{
					fLogger.println(fLogger.sFailure, ex);
				}
				
				// The audit line is written at most once every 600000 ms, that is ten minutes.
				if (lastUpdate + 1000L * 60L * 10L < System.currentTimeMillis())
				{
					lastUpdate = System.currentTimeMillis();
					fLogger.println(fLogger.sAudit,"RealmMonitor: Monitor state validation completed with status : " + Server.productString());
				}				
				
				
				try {
					Thread.sleep(1000);
					// Increment only after a full sleep; an interrupted sleep leaves bcounter
					// unchanged for that pass.
					bcounter+=1000L;
				} catch (Exception e) {}
				
				if (cConstants.getStatusUpdateInterval() != sUpdateTime)
				{
					sUpdateTime = cConstants.getStatusUpdateInterval();
				}
			}
			fLogger.log.report(fLogger.sLog, "Shutdown: Status updates shutting down");
		}
	}

	/**
	 * Scheduled every 5000 ms as soon as it is built; each run sums collection counts and times
	 * across all garbage collector beans. Beans report -1 when a value is undefined, so such
	 * values are skipped. The totals are cumulative since JVM start and are replaced on every run.
	 */
	public static final class GCStats extends fScheduledTask
    {
	    private long totalGC;
	    private long totalTime;
	    
	    public GCStats() {
	        fThreadScheduler.getInstance().addReoccuringTask(this,5000);
	    }
        @Override
        public long reSchedule()
        {
            return 5000;
        }        
        public long getTotalGC() {
            return totalGC;
        }
        public long getTotalGCTime() {
            return totalTime;
        }
        public void execute()
        {
            long sumGC = 0;
            long sumTime = 0;
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                long g = bean.getCollectionCount();
                if (g>=0) {
                    sumGC += g;
                }
                long t = bean.getCollectionTime();
                if (t>=0) {
                    sumTime += t;
                }
            }
            totalGC = sumGC;
            totalTime = sumTime;
        }
    }
	
	/**
	 * Base for the collectors: the constructor creates or finds the named data group, and
	 * subclasses build an event in collectStats. Snapshots and regular updates share one event id
	 * counter and are both given id 10.
	 */
	private abstract static class StatusCollector {
	    protected nPublished myLastUpdate;
	    protected final nDataGroup myDataGroup;
	    private long id;
	    public StatusCollector(String name) throws Exception {
	        myDataGroup = createDataGroup(name);
	    }
	    public nDataGroup getDataGroup() {
	        return myDataGroup;
	    }
	    public abstract nPublished collectStats(boolean snapshot);
	    protected void sendSnapshot(nDataStream[] streams) {
	        nPublished snapshot = collectStats(true);
	        if (snapshot!=null) {
	            snapshot.setId(10);
	            snapshot.setEID(id++);
	            nDataGroupPublisher.myInstance.getHelper().publishToStreams(streams, snapshot);
	        }
	    }
	    /**
	     * Marks the previous update deleted before the new one is published; a null result still
	     * replaces myLastUpdate, so the next call has nothing to delete. Any Throwable is logged,
	     * not thrown.
	     */
	    protected void publishStats() {
	        try {
	            if (myLastUpdate!=null) {
	                myLastUpdate.setDeleted(true);
	            }
	            nPublished update = collectStats(false);
	            if (update!=null) {
	                update.setId(10);
	                update.setEID(id++);
	                nDataGroupPublisher.myInstance.getHelper().publishToSystemDataGroups(myDataGroup, update, false);
	            }
	            myLastUpdate = update;
	        } catch (Throwable t) {
	            fLogger.println(t);
	        }
	    }
	    /**
	     * Removes, by name, every stream in the group that has no user object attached.
	     */
	    public void validateDataGroup() {
	        nDataStream streams[] = myDataGroup.getAllStreams();
	        for (int i=0;i<streams.length;i++) {
	            if (streams[i].getUserObject()==null) {
	                myDataGroup.delSnoopStream(streams[i].getName());
	            }
	        }
	    }
	}
	
	/**
	 * Publishes a dictionary of realm-wide figures such as memory, threads, connections, event
	 * totals and GC totals; the snapshot flag is ignored, so snapshots and updates carry the same
	 * fields. Building it also starts a GCStats task.
	 */
	private static class RealmStatusCollector extends StatusCollector {	    
	    private final GCStats gcStats;
	    private final long myStartTime;
	    public RealmStatusCollector() throws Exception {
            super("Realm");
            myStartTime = new Date().getTime();
            gcStats = new GCStats();
        }
	    @Override
        public nPublished collectStats(boolean snapshot) {
	        Date now = new Date();
            fEventDictionary ed = new fEventDictionary();
            ed.put("Name","RealmStatus");
            ed.put("Start",myStartTime);
            ed.put("Now",now.getTime());
            ed.put("Total",fMemoryManager.getInstance().getTotalMemory());
            ed.put("Free",fMemoryManager.getInstance().getFreeMemory());
            ed.put("Threads",Thread.activeCount());
            ed.put("Connections",cUserRequestManager.getTotalConnections());
            ed.put("Current",cUserRequestManager.getCurrentConnectionSize());
            ed.put("Published",cChannelList.getTotalEventsPublished());
            ed.put("Consumed",cChannelList.getTotalEventsConsumed());
            ed.put("AclUpd",tlr.getInstance().realmACLChange());
            ed.put("RealmName",tlr.getInstance().getLocalRealm());
            ed.put("Realms",tlr.getInstance().getNumberOfRealms());
            ed.put("GCCount",gcStats.getTotalGC());
            ed.put("GCTime",gcStats.getTotalGCTime());
            ed.put("MaxDirect",fOffHeapAllocator.getAllocator().getTotalDirectMemory());
            ed.put("UsedDirect",fOffHeapAllocator.getAllocator().getUsedDirectMemory());
            return new nPublished(myDataGroup.getID(),null,null,(byte)0,ed,0,false,null);
        }
	}
	
	/**
	 * Writes a count followed by one serialised nConnectionStatus per active handler, and returns
	 * null when there are none so nothing is published. The buffer is reset after copying, so each
	 * call starts empty. Uptime is fTimer ticks minus the handler's start time.
	 */
	private static class ConnectionStatusCollector extends StatusCollector {
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        private final fEventOutputStream myOutputStream = new fEventOutputStream(baos,true);
        public ConnectionStatusCollector() throws Exception {
            super("Connection");
        }
	    @Override
        public nPublished collectStats(boolean snapshot) {
	        ArrayList<nConnectionStatus> list = new ArrayList<nConnectionStatus>();
	        Iterator it = cUserRequestHandler.getActiveConnections();
	        while (it.hasNext()) {
	            cUserRequestManager rec = (cUserRequestManager)it.next();
    	        if (rec.getHandler() != null)
	            {
    	        	fBaseConnection connection = rec.getHandler().getConnection();				
    	        	if (!connection.isAlive()) {
    	        		try {
    	        			rec.getHandler().closeHandler();
    	        		} catch (Throwable t) {}
    	        	}
    	        	int crt = 0;
    	        	if (connection instanceof fConnection) {
    	        		// The response time is read only for fConnection instances; other
    	        		// connections report 0.
    	        		crt = ((fConnection)connection).getCurrentResponseTime();
    	        	}
    	            nConnectionStatus nw = new nConnectionStatus(connection.getID(),
    	                                                         (int)connection.getQueueSize(),
    	                                                         (fTimer.getTicks()-rec.getHandler().myStartTime),
    	                                                         connection.getEventTxCount(),
    	                                                         connection.getLastTxTime(),
    	                                                         connection.getOutputByteCount(),
    	                                                         connection.getLastTxEventId(),
    	                                                         connection.getEventRxCount(),
    	                                                         connection.getLastRxTime(),
    	                                                         connection.getInputByteCount(),
    	                                                         connection.getLastRxEventId(),
    	                                                         crt);
    	            list.add(nw);
    	        } else {
	        		it.remove();
	        	}
	        }
	        if (list.size()!=0)
	        {
	            try {
    	            myOutputStream.writeInt(list.size());
    	            for (nConnectionStatus newConStatus: list) {
    	                newConStatus.writeExternal(myOutputStream);
    	            }
    	            myOutputStream.flush();
    	            fEventDictionary ed = new fEventDictionary();
    	            byte[] data = baos.toByteArray();

    	            baos.reset();
    	            return produceEvent(myDataGroup.getID(), "ConnectionStatus", data,ed);
	            } catch (IOException e) {
	                fLogger.println(e);
	            }
	        }
	        return null;
        }
	}
	
	/**
	 * Reports one status per driver adapter; multicast adapters produce one nMulticastStatus for
	 * each multicast server whose config name matches, so none when no server matches. The
	 * snapshot flag is ignored.
	 */
	private static class InterfaceCollector extends StatusCollector {
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        private final fEventOutputStream myOutputStream = new fEventOutputStream(baos,true);
        public InterfaceCollector() throws Exception {
            super("Interface");
        }
        @Override
        public nPublished collectStats(boolean snapshot) {
            ArrayList<nInterfaceStatus> list = new ArrayList<nInterfaceStatus>();
            Iterator adapters = cDriverManager.getInstance().getAdapters();
            while (adapters.hasNext()) {
                nDriverStatus status = (nDriverStatus)adapters.next();      
                // Multicast adapters are reported once per matching multicast server
                if (status.getConfig() instanceof fMulticastConfig)
                {
                	Iterator servers = fMulticastManager.getInstance().getServers();
                	while (servers.hasNext())
                	{
                		fMulticastServer server = (fMulticastServer)servers.next();
                		if (server.getConfig().getName().equals(status.getConfig().getName()))
                		{
                			nMulticastStatus nw = new nMulticastStatus(status.getConfig().getName(),
		                                                                        status.getStatus(),
		                                                                        0L,
		                                                                        0L,
		                                                                        server);                	
		                    list.add(nw);
                		}
                	}	                
                } else
                {
                	nInterfaceStatus nw = new nInterfaceStatus(status.getConfig().getName(),
                											   status.getStatus(),
                											   0L,
                											   0L,
                											   status.getServerDriver());
                	list.add(nw);
                }
            }
            if (list.size()!=0)
            {
                try {
                    myOutputStream.writeInt(list.size());
                    for (nInterfaceStatus newStatus: list) {
                        newStatus.writeExternal(myOutputStream);
                    }
                    myOutputStream.flush();
                    fEventDictionary ed = new fEventDictionary();
                    byte[] data = baos.toByteArray();

                    baos.reset();
                    return produceEvent(myDataGroup.getID(), "InterfaceStatus", data,ed);
                } catch (IOException e) {
                    fLogger.println(e);
                }
            }
            return null;
        }
	}
	
	/**
	 * Sets Name and Data in the given dictionary; payloads over 1024 bytes are gzip-compressed and
	 * flagged Compressed, so 1024 bytes stay raw and 1025 are compressed. If compression throws,
	 * the uncompressed bytes are sent.
	 */
	public static nPublished produceEvent(long aDGID, String aName, byte[] aText, fEventDictionary aProps)
    {
	    aProps.put("Name",aName);
        if (aText.length>1024) {
            try {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
	            GZIPOutputStream gzip = new GZIPOutputStream(baos);
	            gzip.write(aText);
	            gzip.close();
	            aText = baos.toByteArray();	
	            aProps.put("Compressed",true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        aProps.put("Data",aText);
        return new nPublished(aDGID,null,null,(byte)0,aProps,0,false,null);
    }
	
	
	/**
	 * Builds one nested dictionary per thread pool, keyed by pool name, plus scheduler, thread
	 * reuse and fanout queue figures; the snapshot flag is ignored.
	 */
	private static class ThreadPoolCollector extends StatusCollector {
	    public ThreadPoolCollector() throws Exception {
            super("ThreadPool");
        }
	    @Override
	    public nPublished collectStats(boolean snapshot) {
	        fEventDictionary map = new fEventDictionary();
	        
	        Enumeration e = fMonitor.getInstance().list();
            while (e.hasMoreElements())
            {
                fMonitorable mon = (fMonitorable)e.nextElement();
                if (mon instanceof fThreadPool) {
                    fThreadPool pool = (fThreadPool)mon;
                    fEventDictionary ed = new fEventDictionary();
                    ed.put("Size",pool.getSize());
                    ed.put("Idle",pool.getIdleCount());
                    ed.put("Queue",pool.getTaskQueue());
                    ed.put("Total",pool.getTotalAddedTasks());
                    map.put(pool.getName(),ed);
                } else if (mon instanceof fWriteHandlerFlushManager) {
                    // The flush manager is mapped onto the same four keys as a pool, with Idle
                    // always 0, under the fixed key "Flush-Monitor".
                    fWriteHandlerFlushManager pool = (fWriteHandlerFlushManager)mon;
                    fEventDictionary ed = new fEventDictionary();
                    ed.put("Size",pool.getFlushCount());
                    ed.put("Idle",0);
                    ed.put("Queue",pool.getTotalExceededTime());
                    ed.put("Total",pool.getTotalWork());
                    map.put("Flush-Monitor",ed);
                }
            }
            
            map.put("Scheduler",fThreadScheduler.getInstance().size());
            map.put("Reused",fThread.getReUsedThreads());
            map.put("Vended",fThread.getVendedThreads());
            map.put("Queued",fThread.getStoredThreads());
            
            // Buffer counters are summed over all buffer managers and added only when NIO is
            // available.
            if (fNIOManager.available()) {
                long buffersCreated = 0;
                long buffersReused = 0;
                
                for (fBufferManagement manager : fNIOManager.getBufferManager()){
                    buffersCreated += manager.buffersCreated();
                    buffersReused += manager.buffersReused();
                }
                map.put("BufCre", buffersCreated);
                map.put("BufReused", buffersReused);
            }
            map.put("FanoutQueue",nGenericFanoutExecutor.getInstance().queueSize());
            map.put("Name","ThreadPool");
            return new nPublished(myDataGroup.getID(),null,null,(byte)0,map,0,false,null);
	    }
	}
	
	
	/**
	 * Passes the snapshot flag to the data group manager, which decides which statuses are
	 * returned; null is returned when the list is empty.
	 */
	private static class DataGroupStatusCollector extends StatusCollector {
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        private final fEventOutputStream myOutputStream = new fEventOutputStream(baos,true);
        public DataGroupStatusCollector() throws Exception {
            super("DataGroup");
        }
        @Override
        public nPublished collectStats(boolean snapshot) {
	        Collection<nDataGroupStatus> list = cDataGroupManager.getInstance().getDataGroupStatuses(snapshot);
            if (list.size()!=0)
            {
                try {
                    myOutputStream.writeInt(list.size());
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        nDataGroupStatus ns = (nDataGroupStatus)it.next();
                        ns.writeExternal(myOutputStream);
                    }
                    myOutputStream.flush();
                    fEventDictionary ed = new fEventDictionary();
                    byte[] data = baos.toByteArray();

                    baos.reset();
                    return produceEvent(myDataGroup.getID(), "DataGroupStatus", data,ed);
                } catch (IOException e) {
                    fLogger.println(e);
                }
            }
            return null;
        }
	}
	
	
	/**
	 * Collects non-hidden channels whose status has changed, or every channel with a status on a
	 * snapshot, while holding the channel read lock; the finally block releases the lock even if
	 * iteration throws. Each included channel also gets a getStatus(true) call, while the list
	 * keeps the object from getStatus(false).
	 */
	private static class ChannelStatusCollector extends StatusCollector {
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        private final fEventOutputStream myOutputStream = new fEventOutputStream(baos,true);
        public ChannelStatusCollector() throws Exception {
            super("Channel");
        }
	    @Override
	    public nPublished collectStats(boolean snapshot) {
	        ArrayList<nChannelStatus> list = new ArrayList<nChannelStatus>();
	        try {
	            tlr.getInstance().getChannelLock().allocateReadAccess();
	            Iterator it = tlr.getInstance().getChannels();
                while (it.hasNext())
                {
                    nChannelList c = (nChannelList) it.next();
                    if (c.isHidden() == false)
                    {
                        nChannelStatus status = c.getStatus(false);
                        if (status != null && (status.hasChanged() || snapshot))
                        {
                            c.getStatus(true);
    	                    list.add(status);
                        }
                    }
                }
	        } finally {
	            tlr.getInstance().getChannelLock().deallocateReadAccess();
	        }
            if (list.size()!=0)
            {
                try {
                    baos.reset();
                    myOutputStream.writeInt(list.size());
                    for (nChannelStatus ns: list) {
                        ns.writeExternal(myOutputStream);
                    }
                    myOutputStream.flush();
                    fEventDictionary ed = new fEventDictionary();
                    byte[] data = baos.toByteArray();
                    
                    baos.reset();
                    return produceEvent(myDataGroup.getID(), "ChannelStatus", data,ed);
                } catch (IOException e) {
                    fLogger.println(e);
                }
                return null;
            }
            return null;
	    }
	}
	
	/**
	 * Timer task that runs every 50 ms after a 50 ms delay and drains the whole admin event queue
	 * on each run, broadcasting every event, wrapped in an nAdminContainer, to the status
	 * channel's connections.
	 */
	private class nQueueReader extends TimerTask 
	{
		Timer myTimer;
		
		public nQueueReader()
		{
			myTimer = VMHelper.getTimer("Nirvana Admin Queue Reader");
			VMHelper.schedule(myTimer, this, 50, 50);
		}

		public void run()
		{		    
			while(nEventDispatcher.getInstance().getEventQueueSize() != 0)
			{
				nEvent nEvt = nEventDispatcher.getInstance().getFromAdminQueue();
				if (nEvt != null)
				{
					if (statusChan != null) nHandler.broadcastEvent(new nAdminContainer(nEvt), statusChan.getConnections());
				}
			}
		}
	}
	/**
	 * Stays null until StatusUpdateThread finds or creates the status channel.
	 */
	private cChannelList statusChan = null;
	
	/**
	 * Turns any failure into null so the lookup loop in run waits 1 s and tries again.
	 */
	private cChannelList createStatusChannel()
	{
		try {
			return nChannelMgntEventHandler.createStatusChannel();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Scheduled by StatusWatcher every 30 s; for each handler whose protocol does not start with
	 * "loop", closes it when the last receive time is past the receive timeout and the last send
	 * time is past the send timeout.
	 */
	public static class nConnectionWatcher extends fScheduledTask
	{

		public nConnectionWatcher()
		{
			super();
		}

		@Override
		public long reSchedule()
		{
			return 30000;
		}

		@Override
		public String getName()
		{
			return "Realm connection integrity check task";
		}

		public void execute()
		{
			if (fLogger.canLog(fLogger.sSuccess))
				fLogger.println(fLogger.sSuccess,"RealmMonitor: Starting scan of current connections");
			
			// With no active connections the scan stops here, before the finishing log line is
			// written.
			if (cUserRequestHandler.getActiveConnectionCount() == 0) return;
			
			Iterator list = cUserRequestHandler.getActiveConnections();
			try
			{
				while (list.hasNext())
				{
					cUserRequestManager rec = (cUserRequestManager) list.next();
					if (!rec.getHandler().getProtocol().toLowerCase().startsWith("loop"))
					{
						fBaseConnection myConnection = rec.getHandler().getConnection();
		
						if (myConnection.getLastRxTime() > myConnection.getRxTimeOut())
						{
							if (myConnection.getLastTxTime() > myConnection.getTxTimeOut())
							{
								if (fLogger.canLog(fLogger.sSuccess))
									fLogger.println(fLogger.sAudit,"RealmMonitor: Located idle session, requesting session closure");
			
								cUserRequestHandler.closeUserHandler(rec.getHandler());
							}
						}
					}
				}
			} catch (Throwable t)
			{			
			} 
			finally
			{				
				if (fLogger.canLog(fLogger.sSuccess))
					fLogger.println(fLogger.sSuccess,"RealmMonitor: Finished scanning current connections");
			}
		}

	}
}
