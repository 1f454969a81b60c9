/*
 * Shows totals of clusters, realms, channels, queues and data groups for a container node of the
 * admin tree. register clears the earlier state, starts a ScheduledUpdate task and, depending on
 * the container type, collects the realms it can reach into myNodes and observes each one. The
 * totals are rebuilt from myNodes on every recount. Each realm with a session adds its known data
 * group count and its channels and queues, found by recursing through nested containers. The task
 * collects new realms every 5000 ms until a later register or a deregister replaces myTask;
 * observer updates change nothing.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;

public class nMultipleRealmTotalsPanel  extends GradientPanel implements Observer
{
    /**
     * Each label starts at "0" and is rewritten on the event dispatch thread by updateCounters.
     */
    private final JLabel myClusterCount = new JLabel("0");
    private final JLabel myRealmCount = new JLabel("0");
    private final JLabel myChannelCount = new JLabel("0");
    private final JLabel myQueueCount = new JLabel("0");
    private final JLabel myDataGroupCount = new JLabel("0");
    private nContainer myNode;
    /**
     * Every realm observed since the latest register. Totals are always recomputed from this list.
     */
    private final ArrayList<nRealmNode> myNodes = new ArrayList<nRealmNode>();
    /**
     * Scratch totals for one recount; they are reset and filled only while the myNodes lock is
     * held, then copied to locals for the event dispatch thread.
     */
    private int realmCount = 0;
    private int chanCount = 0;
    private int queueCount = 0;
    private int dataGroupCount = 0;

    public nMultipleRealmTotalsPanel()
    {
        setLayout(new BorderLayout());
        fStatusPanel myPanel = new fStatusPanel("Totals");
        myPanel.addStatus(new JLabel("Clusters"), myClusterCount);
        myPanel.addStatus(new JLabel("Realms"), myRealmCount);
        myPanel.addStatus(new JLabel("Channels"), myChannelCount);
        myPanel.addStatus(new JLabel("Queues"), myQueueCount);
        myPanel.addStatus(new JLabel("Data Groups"), myDataGroupCount);
        add(myPanel, BorderLayout.CENTER);
    }

    /**
     * The rescan task of the latest register; an earlier one, or any after deregister, ends at its
     * next run.
     */
    private volatile ScheduledUpdate myTask = null;

    /**
     * Ends the rescans and stops observing the node, its containers and its realms.
     */
    public void deregister()
    {
        // Clearing myTask makes the running task's reSchedule return -1 and its execute return at
        // once.
        myTask = null;
        if (myNode != null)
        {
            myNode.deleteObserver(this);
            Enumeration myEnumeration = myNode.getNodes();
            while (myEnumeration.hasMoreElements())
            {
                ((nNode) myEnumeration.nextElement()).deleteObserver(this);
            }
        }
        // The realm list is emptied under its lock so that a rescan cannot add to it halfway
        // through the cleanup.
        synchronized (myNodes)
        {
            for (nRealmNode aNode : myNodes)
            {
                aNode.deleteObserver(this);
            }
            myNodes.clear();
        }
    }

    public void register(nNode node)
    {
        // deregister runs first, so the old task stops, the old realms are no longer observed and
        // the totals start from an empty list.
        deregister();
        ScheduledUpdate scheduledTask = new ScheduledUpdate();
        // myTask is set before the task is scheduled, so the task sees itself as current on its
        // first run.
        myTask = scheduledTask;
        // Rescans every 5000 ms, because reSchedule returns the same interval while it is the
        // latest register's task. This picks up realms added after register.
        fThreadScheduler.getInstance().addTask(scheduledTask, 5000);
        myNode = (nContainer) node;
        // The enterprise node is given this panel through setObserver rather than addObserver, and
        // its realms come from its realms container.
        if (node instanceof nEnterprise)
        {
            ((nEnterprise) myNode).setObserver(this);
            Enumeration myEnumeration = ((nEnterprise) myNode).getRealmsContainer().getNodes();
            updateFromRealms(myEnumeration);
        }
        else
        {
            if (node instanceof nClusters)
            {
                // For the clusters container, the nodes of each cluster are collected as realms.
                myNode.addObserver(this);
                Enumeration myEnumeration = ((nClusters) myNode).getClusters();
                while (myEnumeration.hasMoreElements())
                {
                    nClusterNode e = (nClusterNode) myEnumeration.nextElement();
                    updateFromRealms(e.getNodes());
                }
            }
            else
            {
                if (node instanceof nRealms)
                {
                    myNode.addObserver(this);
                    Enumeration myEnumeration = ((nRealms) myNode).getRealms();
                    updateFromRealms(myEnumeration);
                }
                else
                {
                    if (node instanceof nZones)
                    {
                        // For the zones container, each child is cast to a zone node and collected
                        // the same way as a single zone.
                        myNode.addObserver(this);
                        Enumeration myEnumeration = myNode.getNodes();

                        while (myEnumeration.hasMoreElements())
                        {
                            nZoneNode aNode = (nZoneNode) myEnumeration.nextElement();
                            updateZoneNode(aNode);
                        }
                    }
                    else if (node instanceof nZoneNode)
                    {
                        myNode.addObserver(this);
                        updateZoneNode((nZoneNode) myNode);
                    }
                }
            }
        }
    }

    /**
     * A cluster zone holds clusters whose nodes are realms; any other zone holds realms directly.
     */
    private void updateZoneNode(nZoneNode aNode)
    {
        if (aNode.isClusterNode())
        {
            Enumeration myEnumeration1 = aNode.getNodes();
            while (myEnumeration1.hasMoreElements())
            {
                nClusterNode e = (nClusterNode) myEnumeration1.nextElement();
                updateFromRealms(e.getNodes());
            }
        }
        else
        {
            updateFromRealms(aNode.getNodes());
        }
    }

    /**
     * Every element must be a realm node or the cast fails. This path does not check for
     * duplicates, and the totals are recounted after each realm, so three realms cause three full
     * recounts.
     */
    private void updateFromRealms(Enumeration myEnumeration)
    {
        while (myEnumeration.hasMoreElements())
        {
            nRealmNode e = (nRealmNode) myEnumeration.nextElement();
            synchronized (myNodes)
            {
                myNodes.add(e);
            }
            e.addObserver(this);

            updateCounters();
        }
    }

    /**
     * Realm notifications are ignored; the totals change only on register and on the 5000 ms
     * rescans.
     */
    public void update(Observable o, Object arg)
    {
    }

    /**
     * The realm test comes before the container test, so an object that matches both is counted as
     * a realm. A nested realm found this way adds to the realm count but not to the data group
     * count. Each leaf counts as a channel if it is one and as a queue otherwise, and any other
     * type is skipped.
     */
    private void parseNodes(Enumeration myEnumeration)
    {
        while (myEnumeration.hasMoreElements())
        {
            Object o = myEnumeration.nextElement();
            if (o instanceof nRealmNode)
            {
                parseRealm((nRealmNode) o);
            }
            else if (o instanceof nContainer)
            {
                parseNodes(((nContainer) o).getNodes());
            }
            else if (o instanceof nLeafNode)
            {
                if (((nLeafNode) o).isChannel())
                {
                    chanCount++;
                }
                else
                {
                    queueCount++;
                }
            }
        }
    }

    private void parseRealms(ArrayList<nRealmNode> realms)
    {
        for (nRealmNode aNode : realms)
        {
            nSession mySession = aNode.getSession();
            // A realm with no session adds nothing to any total, not even to the realm count.
            if (mySession == null)
            {
                continue;
            }
            dataGroupCount += mySession.getKnownGroupCount();
            parseRealm(aNode);
        }
    }

    private void parseRealm(nRealmNode aNode)
    {
        realmCount++;

        Enumeration myEnumeration = aNode.getNodes();
        parseNodes(myEnumeration);
    }

    public class ScheduledUpdate extends fScheduledTask
    {
        /**
         * Returns 5000 while this is still the latest register's task and -1 once a newer register
         * or a deregister has replaced it.
         */
        @Override
        public long reSchedule()
        {
            if (myTask == this) return 5000;
            return -1;
        }

        @Override
        public void execute()
        {
            if (myTask != this) return;
            Enumeration myEnumeration = null;
            // The enterprise and realms containers give one enumeration of realms here; zones,
            // zone nodes and the clusters container are handled below.
            if (myNode instanceof nEnterprise)
            {
                myEnumeration = ((nEnterprise) myNode).getRealmsContainer().getNodes();
            }
            else
            {
                if (myNode instanceof nRealms)
                {
                    myEnumeration = ((nRealms) myNode).getRealms();
                }
            }
            if (myNode instanceof nZones)
            {
                myEnumeration = myNode.getNodes();
                while (myEnumeration.hasMoreElements())
                {
                    nZoneNode aNode = (nZoneNode) myEnumeration.nextElement();
                    registerForZone(aNode);
                }
            }
            else if (myNode instanceof nZoneNode)
            {
                registerForZone((nZoneNode) myNode);
            }
            else if (!(myNode instanceof nClusters) && myEnumeration != null)
            {
                registerForRealm(myEnumeration);
            }
            else
            {
                // For the clusters container, this branch collects the realms of each cluster.
                myEnumeration = ((nClusters) myNode).getClusters();
                while (myEnumeration.hasMoreElements())
                {
                    nClusterNode e = (nClusterNode) myEnumeration.nextElement();
                    registerForRealm(e.getNodes());
                }
            }

            // A recount runs on every pass, even when no new realm turned up, so changes inside
            // known realms still appear.
            updateCounters();
        }

        private void registerForZone(nZoneNode aNode)
        {
            if (aNode.isClusterNode())
            {
                Enumeration myEnumeration1 = aNode.getNodes();

                while (myEnumeration1.hasMoreElements())
                {
                    nClusterNode e = (nClusterNode) myEnumeration1.nextElement();
                    registerForRealm(e.getNodes());
                }
            }
            else
            {
                registerForRealm(aNode.getNodes());
            }
        }

        /**
         * Unlike updateFromRealms, this skips realms already in myNodes, judged by contains
         * (equals), so rescans do not add duplicate entries or observers. The check, the add and
         * the observe all happen under one lock.
         */
        private void registerForRealm(Enumeration myEnumeration)
        {
            while (myEnumeration.hasMoreElements())
            {
                nRealmNode e = (nRealmNode) myEnumeration.nextElement();
                synchronized (myNodes)
                {
                    if (!myNodes.contains(e))
                    {
                        myNodes.add(e);
                        e.addObserver(nMultipleRealmTotalsPanel.this);
                    }
                }
            }
        }

    }

    private void updateCounters()
    {
        int clusterCount = 0;
        final int realms;
        final int chans;
        final int queues;
        final int dataGroups;
        // Counts are taken under the lock and copied into finals, because the Runnable reads them
        // later on another thread. For example, two realms with sessions, each holding 3 channels
        // and 1 queue, with known group counts of 4 and 0, give realms 2, channels 6, queues 2 and
        // data groups 4.
        synchronized (myNodes)
        {
            realmCount = 0;
            chanCount = 0;
            queueCount = 0;
            dataGroupCount = 0;
            parseRealms(myNodes);
            realms = realmCount;
            chans = chanCount;
            queues = queueCount;
            dataGroups = dataGroupCount;
        }

        SwingUtils.runOnEventDispatchThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The cluster count is read on the event dispatch thread from the container type;
                // for any other type it shows 0.
                int clusterCount = 0;
                if (myNode instanceof nEnterprise)
                {
                    clusterCount = ((nEnterprise) myNode).getClusterCount();
                }
                else if (myNode instanceof nClusters)
                {
                    clusterCount = myNode.getSize();
                }
                else if (myNode instanceof nZones)
                {
                    clusterCount = ((nZones) myNode).getNumberOfClusters();
                }
                else if (myNode instanceof nZoneNode)
                {
                    clusterCount = ((nZoneNode) myNode).getNumberOfClusters();
                }
                else if (myNode instanceof nRealms)
                {
                    clusterCount = ((nRealms) myNode).getNumOfClusters();
                }

                myClusterCount.setText(clusterCount + "");
                myRealmCount.setText(realms + "");
                myChannelCount.setText(chans + "");
                myQueueCount.setText(queues + "");
                myDataGroupCount.setText(dataGroups + "");

            }
        });
    }
}
