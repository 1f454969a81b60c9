/*
 * Recovers each channel's store from the cluster master. Each instance adds its channel to a
 * static sorted set shared by all instances, runs on a shared pool, and sends the master a status
 * built from the local key map. Master replies arrive in a callback: a type 2 reply applies the
 * master's channel state, and a type 3 reply removes the channel from the set. After every reply,
 * complete() checks whether the set is empty and every channel reports recovered; only then does a
 * non-master engine become slave and the monitor stop.
 */
package com.zalvavio.nirvana.server.cluster.recovery;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nRecoveryContext;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nStoreStatus;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Iterator;

public final class nStoreRecovery implements fTask
{
    private static final fThreadPool myRecoveryPool = new fThreadPool("ClusterRecovery", 5);

    /**
     * A channel counts as in recovery while it is in this set. Entries are added in the
     * constructor and removed by a type 3 reply, remove() or resetRecovery().
     */
    private static final SortedVector myRecoveryChannels = new SortedVector();
    private static final RecoveryMonitor myMonitor = new RecoveryMonitor();
    private final nEngine myEngine;
    private final cChannelList myChannel;
    private boolean closed = false;


    public nStoreRecovery(nEngine engine, cChannelList channel)
    {
        myEngine = engine;
        myChannel = channel;

        try
        {
            // Registration happens at construction, before start(), so isInRecovery reports true
            // even for a task that is never started.
            myRecoveryChannels.add(myChannel);
        }
        catch(Exception e)
        {
            // Failures to register the channel are ignored
        }
    }

    public static boolean isInRecovery(nChannelList channel)
    {
        return myRecoveryChannels.find(channel) == null ? false : true;
    }

    /**
     * Runs after every master reply. Unless the set is already empty it only logs the count.
     * Otherwise it scans all channels under read access and restarts store recovery for any that
     * are not recovered. The early return then skips the monitor removal, so the monitor keeps
     * running.
     */
    private void complete()
    {
        if (myRecoveryChannels.size() == 0)
        {
            try
            {
                tlr.getInstance().getChannelLock().allocateReadAccess();
                Iterator myChannels = tlr.getInstance().getChannels();
                boolean allChannelsRecovered = true;

                while (myChannels.hasNext())
                {
                    cChannelList chan = (cChannelList)myChannels.next();
                    if (!chan.isRecovered())
                    {
                        allChannelsRecovered = false;
                        if(cConstants.debug)
                            fLogger.println(fLogger.sLog, ">>>>>>>>>>>>>>>>>>>> Waiting for " + chan.getName());
                        nRecoveryContext.getInstance().startStoreRecovery(chan);
                    }
                }
                // Some channels are still recovering, so the engine state is left as it is
                if (!allChannelsRecovered)
                    return;

                // A master keeps its state; any other state becomes slave once every channel is
                // recovered.
                if (myEngine.getState() != nState.sMasterState)
                    myEngine.setState(nState.sSlaveState);
            }
            catch (Exception e)
            {
                nClusterLogger.println(fLogger.sFatal, e);
            }
            finally
            {
                // Read access is released here on the early return and after an exception alike.
                tlr.getInstance().getChannelLock().deallocateReadAccess();
            }
            // Also reached after a logged exception, so the monitor is removed even when the scan
            // failed.
            fThreadScheduler.getInstance().delTask(myMonitor);
        }
        else
        {
            if(cConstants.debug)
                fLogger.println(fLogger.sLog, "Waiting for " + myRecoveryChannels.size() + " channels to be recovered");
        }
    }

    /**
     * Does nothing after close(). The contains check keeps a single monitor scheduled however many
     * channels start recovery.
     */
    public void start()
    {
        if (!closed)
        {
            myRecoveryPool.addTask(this);
            if (!fThreadScheduler.getInstance().contains(myMonitor))
                fThreadScheduler.getInstance().addTask(myMonitor,60000L); // Every minute check if all channels finished
        }
    }

    public void close()
    {
        closed = true;
    }

    /**
     * Holds the channel write lock only while the request is built and sent. Because the status is
     * sent asynchronously, the finally block releases the lock right after sending, and the
     * callback takes the lock again when the reply arrives.
     */
    public void execute()
    {
        try
        {
            nClusterLogger.println(fLogger.sLog, "Starting Cluster Recovery for " + myChannel.getName());
            myChannel.requestWriteLock();
            myChannel.getFanoutEngine().removeSnapshots();
            // The key map is built from the local store up to its last EID, after snapshots are
            // dropped.
            Vector keyMap = nStoreRecoveryHelper.produceKeyMap(myChannel, myChannel.getLastEID());

			nStoreStatus chanStatus = new nStoreStatus((byte) 4, myChannel, keyMap);

            myChannel.setClusterOverride(true, true);
            // Recovery-started is cleared before sending; a type 2 reply sets it back to true.
            myChannel.setRecoveryStarted(false);
			try
            {
                StoreRecoveryResponseCallback callback = new StoreRecoveryResponseCallback(myChannel);
                chanStatus.setSynchronous(false);
                nClusterEvent ev = new nClusterEvent(nClusterEvent.sData, chanStatus);
                myEngine.sendToMaster(ev, callback);
			}
			catch (Exception e)
            {
                // A failed send is only logged; the channel stays in the recovery set.
                fLogger.log.report(fLogger.sFatal, e);
			}
        }
        catch (Throwable e)
        {
            nClusterLogger.println(fLogger.sLog, e);
        }
        finally
        {
            myChannel.releaseWriteLock();
        }
    }

	/**
	 * Marks the channel not recovered, then copies the master's last EID into the event manager
	 * and validates the channel against the master's update vector and named objects. When the
	 * master reports recovery complete, the channel is enabled and marked recovered at once. A
	 * reply without a status is only logged, leaving the channel not recovered.
	 */
	private void setInitialChannelState(nClusterEvent ev) throws IOException
	{
		if (fLogger.canLog(fLogger.sAudit))
			nClusterLogger.println(fLogger.sAudit, "Processing master reply of channel status map " +
				myChannel.getName());
		myChannel.setRecovered(false);
		nStoreStatus evt = (nStoreStatus) ev.getEvent();
		if (evt != null)
		{
			if (fLogger.canLog(fLogger.sInformative))
				fLogger.println(fLogger.sInformative, "Cluster recovery setting last EID of " + myChannel.getName() +
					" to " + evt.getLastEID() +	" to match master");
			myChannel.getEventManager().setLastEID(evt.getLastEID());
			nStoreRecoveryHelper.validateChannel(evt.getUpdateVector(), evt.getNamedObjects(),myChannel);
			if (evt.isRecoveryComplete())
			{
				if (fLogger.canLog(fLogger.sInformative))
					fLogger.println(fLogger.sInformative,
						"Master state for channel indicates recovery complete, no events to be sent. Setting recovery to complete for " +
						myChannel.getName());
				myChannel.setEnabled(true);
				myChannel.setRecoveryStarted(true);
				myChannel.setRecovered(true, true);
			}
		}
		else
		{
            nClusterLogger.println(fLogger.sLog, "Master reply contains no nStoreStatus " + myChannel.getName());
		}
	}

    public boolean reQueue()
    {
        return false;
    }

    public nChannelList getChannel()
    {
        return myChannel;
    }
    public static void resetRecovery()
    {
        myRecoveryChannels.removeAllElements();
    }

    /**
     * Logs each channel still in the set. reSchedule returns -1 and logs completion once the set
     * is empty; otherwise it returns 60000 for the next run.
     */
    private static class RecoveryMonitor extends fScheduledTask
    {
        @Override
        public long reSchedule()
        {
            if (myRecoveryChannels.size() == 0)
            {
                nClusterLogger.println(fLogger.sLog, "Completed cluster store recovery");
                return -1L;
            }
            return 60000L;
        }

        @Override
        public String getName()
        {
            return "Cluster Recovery monitor";
        }

        public void execute()
        {
            try
            {
                int x=0;
                // Size is read on every pass, so entries removed concurrently shorten the loop; a
                // read that fails is caught and only logged.
                while ( x < myRecoveryChannels.size())
                {
                    cChannelList chan = (cChannelList) myRecoveryChannels.elementAt(x);

                    if (chan != null)
                    {
                        nClusterLogger.println(fLogger.sLog, "Still in recovery for " + chan.getName());
                    }
                    x++;
                }
            }
            catch (Exception e)
            {
                nClusterLogger.println(fLogger.sLog, e);
            }

        }

    }

    public static void remove(cChannelList channel)
	{
		myRecoveryChannels.remove(channel);
	}

	/**
	 * Non-static so that it can call the owning task's setInitialChannelState and complete.
	 */
	private class StoreRecoveryResponseCallback implements nRequestCompletionTask
    {
        private final cChannelList myChannel;

        private StoreRecoveryResponseCallback(cChannelList channel)
        {
            myChannel = channel;
        }

        public boolean waitForResponse()
        {
            return true;
        }

        public boolean notifyInSync()
        {
            return true;
        }

        /**
         * Takes the write lock and then the channel's monitor. Type 2 and type 3 replies are
         * handled by separate checks. The finally block always calls complete(), so every reply,
         * including a failed one, triggers the completion check.
         */
        public void execute(nClusterEvent request, nClusterEvent response)
        {
            try
            {
                myChannel.requestWriteLock();
                synchronized (myChannel)
                {
                    nClusterLogger.println(fLogger.sLog, "Received Store recovery response from master for "
                        + myChannel.getName());
                    nStoreStatus store = (nStoreStatus) response.getEvent();
                    // Request type 2: recovery start response
                    if (store.getReqType() == 2)
                    {
                        if (fLogger.canLog(fLogger.sAudit))
                            fLogger.println(fLogger.sAudit, "Received recovery start response from master for " +
                                myChannel.getName());
                        myChannel.setRecoveryStarted(true);
                        setInitialChannelState(response);
                    }

                    // A failure while removing the channel is logged at audit level and does not
                    // stop the outer handling.
                    try
                    {
                        // Request type 3: recovery finish response
                        if (store.getReqType() == 3)
                        {
                            if (fLogger.canLog(fLogger.sAudit))
                                fLogger.println(fLogger.sAudit, "Received recovery finish response from master for " +
                                    myChannel.getName());
                            myRecoveryChannels.remove(myChannel);
                        }
                    }
                    catch (Throwable e)
                    {
                        nClusterLogger.println(fLogger.sAudit, e);
                    }
                }
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sFailure, e);
            }
            finally
            {
                // The lock is released before complete(), which takes the global channel read
                // lock.
                myChannel.releaseWriteLock();
                complete();
            }
        }
    }

}
