/*
 * Periodically gathers server status from a fixed list of collectors, publishes it on the status
 * channel and hands it to the ServerStatusManager's observers. run builds the collectors and keeps
 * calling task, which loops in 100 ms steps and counts elapsed milliseconds in counter until the
 * broadcast interval is reached. Between broadcasts task stores the last id in the shared fMap and
 * registers snoop streams queued by sendInitialStatus. At each broadcast it derives byte and event
 * rates from counter. close and run share the volatile close and isRunning flags and this object's
 * monitor.
 */
package com.zalvavio.nirvana.server.status;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fMap;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.cConnectionByteRates;
import com.zalvavio.nirvana.server.cServerEventRates;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupAdminHandler;
import com.zalvavio.nirvana.server.status.collectors.ChannelStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.ClusterStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.ConnectionStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.DataGroupStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.DurableStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.InterfaceCollector;
import com.zalvavio.nirvana.server.status.collectors.RealmStatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusCollector;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;
import com.zalvavio.nirvana.server.status.collectors.ThreadPoolCollector;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.util.ArrayList;
import java.util.Iterator;

public class StatusUpdateThread implements Runnable
{
    /**
     * These are fixed positions in collectors. run inserts each collector at its index, and task
     * uses REALM to pick out the realm collector on its own.
     */
    private final static int REALM = 0;
    private final static int THREADS = 1;
    private final static int CHANNELS = 2;
    private final static int DATAGROUPS = 3;
    private final static int CONNECTIONS = 4;
    private final static int INTERFACES = 5;
    private final static int DURABLES = 6;
    private final static int CLUSTER = 7;
    
    private final ArrayList <StatusCollector> collectors;
 
    /**
     * Snoop streams waiting to be registered with every collector. The list is guarded by its own
     * monitor, filled by sendInitialStatus and drained by addWaitingConnections.
     */
    private final ArrayList<nDataStream> sIncomingQueue;
    private final cChannelList myStatusChannel;
    private final ServerStatusManager myManager;
    private final fMap myMap;
    private volatile boolean close;
    /**
     * Count of published results, seeded from the stored id and written back to myMap on every
     * pass of task.
     */
    private long myLastId;
    /**
     * Event totals seen at the previous updateTriggers call, used to turn running totals into
     * deltas. Both start at 0.
     */
    private long eventsSent;
    private long eventsRecd;
    /**
     * Milliseconds since the last broadcast. It grows by 100 after each sleep in task and is reset
     * to 0 after each broadcast.
     */
    private long counter;
    private volatile boolean isRunning;

    public StatusUpdateThread(ServerStatusManager manager,fMap map,long lastId, cChannelList channelList)
    {
        collectors = new ArrayList<StatusCollector>();
        sIncomingQueue = new ArrayList<nDataStream>();
        myManager = manager;
        myMap = map;
        myLastId = lastId;
        myStatusChannel = channelList;
        close = false;
        isRunning =true;
    }

    public void close()
    {
        // close is set before notifyAll so that the woken run loop sees it and exits instead of
        // waiting again.
        close = true;
        synchronized (this)
        {
            notifyAll();
        }
        
        // Polls isRunning every 100 ms for at most 100 tries, so close blocks for about 10 seconds
        // at most and returns even if run has not finished.
        int count = 0;
        while(isRunning && count < 100)
        {   //wait until it finishes
        	try
			{
				Thread.sleep(100);
			} 
        	catch (InterruptedException e)
			{
			}
        	count++;
        }
    }

    public void run()
    {
        try
        {
        	// If any constructor throws, the remaining collectors are not added, and the loop
        	// below runs with only those created so far.
        	collectors.add(REALM,new RealmStatusCollector());
        	collectors.add(THREADS, new ThreadPoolCollector());
        	collectors.add(CHANNELS,new ChannelStatusCollector());
        	collectors.add(DATAGROUPS, new DataGroupStatusCollector());
        	collectors.add(CONNECTIONS, new ConnectionStatusCollector());
        	collectors.add(INTERFACES, new InterfaceCollector());
        	collectors.add(DURABLES, new DurableStatusCollector());
        	collectors.add(CLUSTER, new ClusterStatusCollector());
        }
        catch(Exception e)
        {
        	Constants.log(e);
        }
        try
        {
            // task normally returns only when shutdown is requested. If it throws, the error is
            // logged and task is started again after the 10 second wait.
            while (cConstants.sCanRunFlag && !close)
            {
                try
                {
                   task();
                }
                catch (OutOfMemoryError e)
                {
                    fBaseApplication.getApplication().memoryError("OutOfMemoryException in StatusUpdateThread");
                    fMemoryManager.getInstance().handleOutOfMemoryException(e);
                }
                catch (Throwable e)
                {
                	
                    if (cConstants.sCanRunFlag)
                    {
                        Constants.log(fLogLevel.LOG, "RealmUpdate Thread exited....");
                        Constants.log(fLogLevel.LOG, e);
                    }
                }
                if (cConstants.sCanRunFlag && !close)
                {
                    synchronized (this)
                    {
                        try
                        {
                            wait(10000);
                        }
                        catch (InterruptedException i)
                        {
                        }
                    }
                }
            }
        	
        }
        finally
        {
        	isRunning = false;
        }
    }

    protected void task()
    {
        Constants.log(fLogLevel.LOG, "Startup: Starting Realm status monitoring");
        long lastMessageTime = System.currentTimeMillis();
        try
        {
			while (cConstants.sCanRunFlag && !close)
			{
				int size = myStatusChannel.getConnectionSize();
			    if (counter >= cConstants.getStatusBroadcastTime())
			    {
				    // Stats are gathered only when someone is listening, either a connection on
				    // the status channel or a registered observer.
				    if (size > 0 || myManager.countObservers()>0)
				    {
				    	StatusResult [] result = new StatusResult[collectors.size()];
				    	for (int i = 0; i < collectors.size() ; i++ )
				    	{
				    		StatusCollector coll = collectors.get(i);
				    		coll.validateDataGroup();
				    		result[i] = coll.collectStats(true);
						    // Results are published, and myLastId advanced once per collector,
						    // only when the channel has connections or snoop streams are still
						    // queued. Observers get the full array either way, indexed like
						    // collectors.
						    if (size > 0 || sIncomingQueue.size() != 0)
						    {
						    	result[i].publish();
						        myLastId++;
						    }
						}
				        myManager.updateObservers(result);
					}
				    // updateTriggers works its rates out from counter, so it runs before the reset.
				    updateTriggers();
				    counter = 0;
				}
			    else if (size > 0 && cConstants.sendTopLevelStats && counter%1000 == 0){
			    	collectors.get(REALM).collectStats(true).publish();
			    }
				// Resets the map and rewrites the id on every pass. StatusWatcher.initialize reads
				// this value back as the starting id. A failed write is only logged.
				myMap.reset();
				try
				{
				    myMap.writeLong(myLastId);
				}
				catch (Exception e)
				{
				    Constants.log(fLogLevel.ERROR, e);
				}
	
				if ((lastMessageTime + 600000L) < System.currentTimeMillis())
				{
				    // Every 10 mins log the monitor state
				    lastMessageTime = System.currentTimeMillis();
				    Constants.log(fLogLevel.LOG, "RealmMonitor: Monitor state validation completed with status : " + Server.productString());
				}
	
				/*
				 * If we have snoop streams waiting, add them to the
				 * collectors' data groups
				 */
				try
				{
				    addWaitingConnections();
				}
				catch (Exception e)
				{
				    Constants.log(fLogLevel.LOG, e);
				}
	
				try
				{
				    // If the sleep is interrupted, counter is not advanced for that pass.
				    Thread.sleep(100L);
				    counter += 100;
				}
				catch (Exception e)
				{
				}
			}
        }
        finally
		{
        	Constants.log(fLogLevel.LOG, "Shutdown: Status updates shutting down");
	    }
        
    }

    /**
     * Moves all queued streams out under the queue lock and keeps only those whose user object has
     * a live connection. It then registers them outside the lock, so sendInitialStatus is not
     * blocked while snapshots are sent. Each collector in turn adds every stream to its data group
     * and sends it a snapshot; a failure for one stream is logged and the rest continue.
     */
    private void addWaitingConnections()
    {
        nDataStream[] newstreams;
        synchronized (sIncomingQueue)
        {
			// create a new list as some streams may be inactive
			ArrayList <nDataStream> tmp = new ArrayList<nDataStream>();
			while (sIncomingQueue.size() != 0)
			{
			    nDataStream xStream = sIncomingQueue.remove(0);
			    if (xStream != null && xStream.getUserObject() != null)
			    {
					// check if the connection is alive
					fBaseConnection con = ((cUserRequestHandler)xStream.getUserObject()).getConnection();
					if (con != null && con.isAlive())
					{
					    tmp.add(xStream);
					}
			    }
			}
			newstreams = new nDataStream[tmp.size()];
			int i = 0;
			Iterator <nDataStream> it = tmp.iterator();
			while (it.hasNext())
			{
			    newstreams[i] = it.next();
			    i++;
			}
        }
	    for (StatusCollector coll : collectors){
    	    for (nDataStream stream: newstreams){
    	    	// Checked again because a stream may have disconnected since the liveness check
    	    	// made under the lock.
    	    	if (!stream.isDisconnected() && stream.getUserObject() != null){
    		         // Add the stream to the collector's data group and send it a snapshot
    		        try {
    		        	nDataGroupAdminHandler.addStream(stream,coll.getDataGroup(),true);  
    		        	coll.sendSnapshot(new nDataStream[]{stream});
    				} 
    		        catch (Exception e) {
    		    		Constants.log(e);
    				}
    	    	}
    	    }
    	}
    }

    /**
     * Called only at a broadcast and before counter is reset, so counter holds the milliseconds
     * the deltas cover. Connections without a handler are removed through the iterator. Dead
     * connections are closed, with errors ignored, but still report their last deltas.
     */
    private void updateTriggers()
    {

        /*
         * Check the sent bytes and recd bytes on all connections
         */
        long totalRESecd = cChannelList.getTotalEventsConsumed();
        long totalRESent = cChannelList.getTotalEventsPublished();
        Iterator <cUserRequestManager> it = cUserRequestHandler.getActiveConnections();
        while (it.hasNext())
        {
            cUserRequestManager manager = it.next();
            if (manager.getHandler() != null)
            {
                fBaseConnection connection = manager.getHandler().getConnection();
                if (!connection.isAlive())
                {
                    try
                    {
                        manager.getHandler().closeHandler();
                    }
                    catch (Throwable e)
                    {
                    }
                }
                long previousOutput = connection.getLastOutputByteCount();
                long previousInput = connection.getLastInputByteCount();
                long totalOutput = connection.getOutputByteCount();
                long totalInput = connection.getInputByteCount();

                // Byte deltas since the connection's last recorded counts. An observer is notified
                // only when either delta is positive.
                long outBytes = totalOutput - previousOutput;
                long inBytes = totalInput - previousInput;
                if (outBytes > 0 || inBytes > 0)
                {
                    // Rates are per second. With counter at 5000 and 10000 output bytes, secs is 5
                    // and the first rate is 2000. If counter is below 1000, secs is 0 and both
                    // rates stay 0.
                    long secs = counter / 1000;
                    long recdPerSec = 0;
                    long sentPerSec = 0;
                    if (secs > 0)
                    {
                        recdPerSec = outBytes / secs;
                        sentPerSec = inBytes / secs;
                    }
                    cConnectionByteRates rates = new cConnectionByteRates(recdPerSec, sentPerSec);
                    myManager.updateObservers(rates);
                }
            }
            else{
            	it.remove();
            }
        }

        // Deltas against the totals from the previous call. On the first call both fields are 0,
        // so the whole totals count as the delta.
        long resent = totalRESecd - eventsSent;
        long recd = totalRESent - eventsRecd;
        if (resent > 0 || recd > 0)
        {
            long secs = counter / 1000;
            long recdPerSec = 0;
            long sentPerSec = 0;
            if (secs > 0)
            {
                recdPerSec = resent / secs;
                sentPerSec = recd / secs;
            }
            cServerEventRates rates = new cServerEventRates(recdPerSec, sentPerSec);
            myManager.updateObservers(rates);
        }
        eventsSent = totalRESecd;
        eventsRecd = totalRESent;
    }

    public void sendInitialStatus(String streamId)
    {
        // Looks up the snoop stream in the default data group. A stream that is found is queued
        // and registered on task's next pass; an unknown id is only logged.
        nDataStream xStream = cDataGroupManager.getInstance().getDefaultGroup().getSnoop(streamId);
        if (xStream != null)
        {
            synchronized (sIncomingQueue)
            {
                sIncomingQueue.add(xStream);
            }
        }
        else
        {
            Constants.log(fLogLevel.WARN, "StatusUpdate: Failed to add stream with ID " + streamId + " to receive updates");
        }

    }
}
