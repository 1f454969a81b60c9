/*
 * Routes server status events for one realm node to per-type handlers, which copy the reported
 * figures onto that node, its connections, its leaf nodes, its interface manager or its cluster.
 * The constructor registers the listener for the node's close notification and then builds the
 * handler list in status-id order. processStatusEvents picks the handler at the event's id and
 * runs it under the listener's lock. All handlers share one AtomicBoolean. Events are dropped with
 * a warning until start sets it, and again after closed clears it and drops the node reference.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.nAdmin.events.ChannelStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.ClusterStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.ConnectionStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.DurableStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.InterfaceStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.RealmStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.ServerStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.ThreadPoolStatusEvent;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.nAdmin.nStatusListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

final class nPkgStatusListener implements nStatusListener, nPkgCloseListener
{
    /**
     * Base for the per-type handlers. The realm node and the gate flag are fixed at construction
     * and shared with the outer listener, so each subclass checks the flag before touching the
     * node. Dispatch goes by position in the listener's list, not by the key.
     */
    private static abstract class StatusHandler
    {
        private final String myKey;
        protected final nRealmNode myRealm;
        protected final AtomicBoolean process;

        StatusHandler(String key, nRealmNode realm, AtomicBoolean ab)
        {
            myKey = key;
            myRealm = realm;
            process = ab;
        }

        public String getKey()
        {
            return myKey;
        }

        /**
         * Receives an event already matched by status id, so each subclass casts it to its own
         * event type. A mismatched type throws ClassCastException, which processStatusEvents logs
         * as a warning.
         */
        public abstract void processEvent(ServerStatusEvent stat) throws Exception;
    }

    private static final class ClusterStatusHandler extends StatusHandler
    {
        ClusterStatusHandler(nRealmNode realm, AtomicBoolean ab)
        {
            super("ClusterStatus", realm, ab);
        }

        @Override
        public void processEvent(ServerStatusEvent stat)
        {
            // Every handler applies the same gate. Before start, or after close, the event is
            // logged and discarded rather than applied to the node.
            if (!process.get())
            {
                nConstants.logger.warn("[nPkgStatusListener.ClusterStatusHandler] " + "Received event: " + stat.getClass().getCanonicalName()
                                + " before the realm node is being initialized!");
                return;
            }
            // A realm that is not clustered ignores cluster status. Otherwise the whole event goes
            // to the cluster object, keyed by this realm's name.
            if (myRealm.isClustered())
            {
                myRealm.getCluster().updateStatus(myRealm.getName(), (ClusterStatusEvent) stat);
            }
        }
    }

    private static final class ConnectionStatusHandler extends StatusHandler
    {
        ConnectionStatusHandler(nRealmNode realm, AtomicBoolean ab)
        {
            super("ConnectionStatus", realm, ab);
        }

        @Override
        public void processEvent(ServerStatusEvent stat)
        {
            if (!process.get())
            {
                nConstants.logger.warn("[nPkgStatusListener.ConnectionStatusHandler] " + "Received event: "
                                + stat.getClass().getCanonicalName() + " before the realm node is being initialized!");
                return;
            }
            ConnectionStatusEvent e = (ConnectionStatusEvent) stat;
            Iterator<nConnectionStatus> i = e.getStatuses();
            while (i.hasNext())
            {
                nConnectionStatus s = i.next();
                // Each status is matched to a tracked connection by its id, and statuses for
                // unknown ids are skipped. The event can therefore update existing connection
                // entries but never add new ones.
                nConnectionDetails details = myRealm.myConnections.get(s.getId());
                if (details != null)
                {
                    details.myData.update(s);
                }
            }
        }
    }

    private static final class DurableStatusHandler extends StatusHandler
    {
        DurableStatusHandler(nRealmNode realm, AtomicBoolean ab)
        {
            super("DurableStatus", realm, ab);
        }

        @Override
        public void processEvent(ServerStatusEvent stat)
        {
            if (!process.get())
            {
                nConstants.logger.warn("[nPkgStatusListener.DurableStatusHandler] " + "Received event: " + stat.getClass().getCanonicalName()
                                + " before the realm node is being initialized!");
                return;
            }
            nPkgLeafNodeIndex index;
            
            DurableStatusEvent e = (DurableStatusEvent) stat;
            // Locks this handler instance, in addition to the listener lock that
            // processStatusEvents already holds.
            synchronized (this)
            {
                Iterator<nDurableStatus> i = e.getDurableStatuses();
                while (i.hasNext())
                {
                    nDurableStatus s = i.next();
                    // Durable statuses are looked up by channel id, and the indexed leaf decides
                    // the update. Topics take statusUpdate and queues take updateQueueStats. Any
                    // other leaf type, or an id missing from the index, is skipped.
                    index = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.get(s.getChannelId());
                    if (index != null)
                    {
                        nLeafNode node = index.myNode;
                        if (node instanceof nTopicNode)
                        {
                            ((nTopicNode) node).statusUpdate(s);
                        }
                        else if (node instanceof nQueueNode)
                        {
                            ((nQueueNode) node).updateQueueStats(s);
                        }
                    }
                }
            }
        }
    }

    private static final class InterfaceStatusHandler extends StatusHandler
    {
        InterfaceStatusHandler(nRealmNode realm, AtomicBoolean ab) throws IOException
        {
            super("InterfaceStatus", realm, ab);
        }

        @Override
        public void processEvent(ServerStatusEvent stat)
        {
            if (!process.get())
            {
                nConstants.logger.warn("[nPkgStatusListener.InterfaceStatusHandler] " + "Received event: " + stat.getClass().getCanonicalName()
                                + " before the realm node is being initialized!");
                return;
            }
            // The statuses are copied into a Vector because the interface manager's update takes a
            // collection. The copy is made even when that update is skipped below.
            Vector<com.zalvavio.nirvana.nAdmin.nInterfaceStatus> v = new Vector<com.zalvavio.nirvana.nAdmin.nInterfaceStatus>();
            InterfaceStatusEvent e = (InterfaceStatusEvent) stat;
            Iterator<com.zalvavio.nirvana.nAdmin.nInterfaceStatus> i = e.getInterfaceStatuses();
            while (i.hasNext())
            {
                v.add(i.next());
            }
            // The list reaches the interface manager only when the node has one and asynchronous
            // updates are switched on. Otherwise the event has no effect.
            if (myRealm.myInterfaceManager != null)
            {
                if (nRealmNode.getAsyncUpdateFlag())
                {
                    myRealm.myInterfaceManager.update(v);
                }
            }
        }
    }

    private static final class RealmStatusHandler extends StatusHandler
    {
        RealmStatusHandler(nRealmNode realm, AtomicBoolean ab)
        {
            super("RealmStatus", realm, ab);
        }

        @Override
        public void processEvent(ServerStatusEvent stat)
        {
            if (!process.get())
            {
                nConstants.logger.warn("[nPkgStatusListener.RealmStatusHandler] " + "Received event: " + stat.getClass().getCanonicalName()
                                + " before the realm node is being initialized!");
                return;
            }
            RealmStatusEvent event = (RealmStatusEvent) stat;
            myRealm.myTotalSubscribed = event.getTotalEventsConsumed();
            myRealm.myTotalPublished = event.getTotalEventsPublished();
            myRealm.myTotalMemory = event.getTotalMemory();
            myRealm.physicalMemory = event.getPhysicalMemory();
            myRealm.myTotalConnection = event.getTotalConnections();
            myRealm.myCurrentConnections = event.getCurrentConnections();
            myRealm.myFreeMemory = event.getFreeMemory();
            myRealm.myNoThreads = event.getActiveThreadCount();
            myRealm.isPausedPublishing = event.isPauseServerPublishing();
            myRealm.myTotalDirectMemory = event.getMaxDirectMemory();
            // Free direct memory is derived, not reported: with a maximum of 512 MB and 200 MB in
            // use it becomes 312 MB.
            myRealm.myFreeDirectMemory = myRealm.myTotalDirectMemory - event.getUsedDirectMemory();
            myRealm.myStartTime = new Date(event.getStartTime());
            myRealm.myServerTime = new Date(event.getCurrentTime());
            // Any difference in the realm count, up or down, starts a daemon thread, so a slow
            // updateRealms does not block dispatch and does not keep the JVM alive. Each event
            // with a differing count starts its own thread.
            if (myRealm.myNoOfRealms != event.getNumberOfRealms())
            {
                // Refresh the realm list off the status thread
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        myRealm.updateRealms();
                    }
                });
                t.setDaemon(true);
                t.start();
            }
            myRealm.gc_count = event.getTotalGC();
            myRealm.gc_time = event.getTotalGCTime();
            double cpuUsage = event.getCPUTime();
            // A CPU time of -1 is stored as 0.0, so readers never see a negative usage. Any other
            // value, including 0, is kept as reported.
            if (cpuUsage == -1)
            {
                myRealm.cpuUsage = 0.0;
            }
            else
            {
                myRealm.cpuUsage = cpuUsage;
            }
            myRealm.myUsedEventMemory = event.getUsedEventMemory();
            myRealm.myMaxCacheMemory = event.getMaxEventMemory();
            // Listeners are notified once every field above holds this event's values.
            myRealm.triggerUpdates(null, false);
        }
    }

    private static final class StoreStatusHandler extends StatusHandler
    {
        StoreStatusHandler(nRealmNode realm, AtomicBoolean ab) throws IOException
        {
            super("ChannelStatus", realm, ab);
        }

        @Override
        public void processEvent(ServerStatusEvent stat)
        {
            nPkgLeafNodeIndex node;
            if (!process.get())
            {
                nConstants.logger.warn("[nPkgStatusListener.StoreStatusHandler] " + "Received event: " + stat.getClass().getCanonicalName()
                                + " before the realm node is being initialized!");
                return;
            }
            ChannelStatusEvent event = (ChannelStatusEvent) stat;
            Iterator<nChannelStatus> i = event.getChannelStatuses();
            while (i.hasNext())
            {
                nChannelStatus s = i.next();
                // Channel statuses are looked up in the leaf index by unique id. A missing index
                // entry and an entry without a node are both skipped.
                node = (nPkgLeafNodeIndex) myRealm.myLeafNodeIndex.get(s.getUniqueId());
                if (node != null)
                {
                    nLeafNode leaf = node.myNode;
                    if (leaf != null)
                    {
                        leaf.statusUpdate(s);
                    }
                }
            }
        }
    }

    private static final class ThreadPoolStatusHandler extends StatusHandler
    {
        ThreadPoolStatusHandler(nRealmNode realm, AtomicBoolean ab)
        {
            super("ThreadPool", realm, ab);
        }

        @Override
        public void processEvent(ServerStatusEvent stat)
        {
            if (!process.get())
            {
                nConstants.logger.warn("[nPkgStatusListener.ThreadPoolStatusHandler] " + "Received event: "
                                + stat.getClass().getCanonicalName() + " before the realm node is being initialized!");
                return;
            }
            // The whole event object is kept on the node, replacing the previous one, rather than
            // having its fields copied out.
            myRealm.myThreadDetails = (ThreadPoolStatusEvent) stat;
        }
    }

    /**
     * Starts false and is shared by reference with every handler, so start and closed switch all
     * of them at once.
     */
    private AtomicBoolean process = new AtomicBoolean(false);
    private nRealmNode myRealm;
    private final ArrayList<StatusHandler> myHandlers;

    /**
     * Must be called after construction before any event is applied; until then every handler
     * drops events with a warning.
     */
    public void start()
    {
        process.set(true);
    }

    @Override
    public synchronized void closed(nRealmNode aNode)
    {
        if (aNode.equals(myRealm))
        {
            process.set(false);
            myRealm.delCloseListener(this);
            myRealm = null;
        }
    }

    nPkgStatusListener(nRealmNode n)
    {
        myRealm = n;
        // The listener registers for close before the handlers are built, so closed still reaches
        // it if handler construction fails part-way.
        myRealm.addCloseListener(this);

        // Handlers are indexed by the status id of the events they process
        myHandlers = new ArrayList<StatusHandler>(7);
        // The add order sets the id mapping: 0 realm, 1 thread pool, 2 channel, 3 connection, 4
        // interface, 5 durable, 6 cluster. If a constructor throws, the Throwable is logged and
        // the later handlers are missing. Their ids then fall outside the list and are only
        // traced.
        try
        {
            myHandlers.add(new RealmStatusHandler(myRealm, process));
            myHandlers.add(new ThreadPoolStatusHandler(myRealm, process));
            myHandlers.add(new StoreStatusHandler(myRealm, process));
            myHandlers.add(new ConnectionStatusHandler(myRealm, process));
            myHandlers.add(new InterfaceStatusHandler(myRealm, process));
            myHandlers.add(new DurableStatusHandler(myRealm, process));
            myHandlers.add(new ClusterStatusHandler(myRealm, process));
        }
        catch (Throwable e)
        {
            nConstants.logger.warn(e);
        }
    }

    @Override
    public void processStatusEvents(ServerStatusEvent stat)
    {
        synchronized (this)
        {
            // A null node means closed has already run, so the event is dropped with a warning.
            if (myRealm == null)
            {
                nConstants.logger.warn("[nPkgStatusListener] " + "Received event: " + stat.getClass().getCanonicalName()
                                + " after the listener is being closed!");
                return;
            }
            
            int id = stat.getStatusID();
            // Ids outside 0 to size-1 give no handler. With all seven handlers present, id 3 runs
            // the connection handler, while id 7 or -1 reaches only the trace log below.
            StatusHandler h = (id >= 0 && id < myHandlers.size()) ? myHandlers.get(id) : null;
            
            // Handler exceptions, including a failed cast, are logged as warnings and not passed
            // back to the caller.
            try
            {
                if (h != null)
                {
                    h.processEvent(stat);
                    return;
                }
                if (nConstants.logger.isTraceEnabled())
                {
                    nConstants.logger.trace("[nPkgStatusListener] " + "Received event specifies a handler which is not available, cannot process it: "
                                    + stat.getStatusID());
                }
            }
            catch (Exception e)
            {
                nConstants.logger.warn(e);
            }
        }
    }
}
