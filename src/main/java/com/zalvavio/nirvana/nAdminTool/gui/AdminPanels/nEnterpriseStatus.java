/*
 * Shows enterprise-wide connection and event totals, summed over every realm of an nEnterprise
 * node, with a history chart of publish and consume rates. register observes the enterprise node
 * and each realm, seeding one snapshot per realm in a table keyed by realm name and adding it to
 * the enterprise totals. update refreshes a realm's snapshot when it notifies, and adds realms it
 * has not seen yet when the realms container reports one. A scheduled task re-sums the snapshots
 * each second under the shared mutex, then on the event dispatch thread updates the labels and
 * derives per-second rates from the change since its previous run.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nMultipleRealmTotalsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class nEnterpriseStatus extends nBaseAdminPanel
{
    private final JLabel myTotalConnections = new JLabel("0");
    private final JLabel myCurrentConnections = new JLabel("0");
    private final JLabel myConnectionRate = new JLabel("0");
    private final JLabel myEventsConsumed= new JLabel("0");
    private final JLabel myEventsPublished = new JLabel("0");
    private final JLabel myConsumedRate =new JLabel("0");
    private final JLabel myPublishedRate =new JLabel("0");

    private nConfigEntry myEntry = null;
    private nEnterprise myNode=null;

    /**
     * Baselines for the rate math: the totals and the time as of the task's previous run, or as of
     * register before the first run.
     */
    private long myLastPub=0;
    private long myLastCon=0;
    private long myLastTime=0;
    private long myLastConnection=0;
    /**
     * Last server time seen from a realm notification with a null argument, shared across all
     * realms.
     */
    private long myLastUpdateTime=0;

    /**
     * Latest rates from the task, kept so update can add a chart point between task runs.
     */
    private long subRate=0;
    private long pubRate=0;
    private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
    private final JPanel status_panel = new JPanel();

    private final fStatusPanel myConnectionPanel = new fStatusPanel("Connection Status");
    private final JPanel graph_panel = new JPanel();
    private final CardLayout cardLayout2 = new CardLayout();
    private final fDualChart myEventChart = new fDualChart("Event History", "Published", "Consumed",100,true);
    private final JPanel myEventChartPanel = new JPanel();
    private final GridLayout gridLayout2 = new GridLayout();
    private final GridLayout gridLayout3 = new GridLayout();
    private final BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Only the panel's first task run skips the chart point; nothing sets this back to true, so
     * later registrations chart from their first run.
     */
    private boolean isFirstData = true;
    private final nMultipleRealmTotalsPanel myTotals = new nMultipleRealmTotalsPanel();
	/**
	 * Per-realm snapshots keyed by realm name; update and the task read and write them under
	 * mutex.
	 */
	private final Hashtable<String, realmStats> stats = new Hashtable<>();
	private final enterpriseStats eStats = new enterpriseStats();
	/**
	 * Guards stats and eStats between observer callbacks and the scheduled task.
	 */
	private final Object mutex=new Object();
	/**
	 * The repeating task of the current registration; deregister clears it, which ends the task.
	 */
	private volatile statsUpdate myTask = null;
    /**
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getTabIcon()
     */
    public ImageIcon getTabIcon()
    {
        return (fIconLoader.loadSmallImageIcon("information.png"));
    }

    public nEnterpriseStatus()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The chart fills the centre; the three status panels for totals, events and connections sit
     * in a single 1 by 3 row along the bottom.
     */
    void jbInit()
    {
        this.setLayout(borderLayout1);
        myEventChartPanel.setLayout(cardLayout2);
        myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),"Event History"));
        status_panel.setLayout(gridLayout2);
        gridLayout2.setRows(1);
        gridLayout2.setColumns(3);
        graph_panel.setLayout(gridLayout3);
        this.add(graph_panel, BorderLayout.CENTER);
        graph_panel.add(myEventChartPanel, null);
        myEventChartPanel.add(myEventChart, "myEventChart");
        status_panel.add(myTotals, null);
        status_panel.add(myEventPanel, null);
        status_panel.add(myConnectionPanel, null);
        this.add(status_panel, BorderLayout.SOUTH);

        myEventPanel.addStatus(new JLabel("Consumed"), myEventsConsumed);
        myEventPanel.addStatus(new JLabel("Published"), myEventsPublished);
        myEventPanel.addStatus(new JLabel("Consumed/Sec"), myConsumedRate);
        myEventPanel.addStatus(new JLabel("Published/Sec"), myPublishedRate);

        myConnectionPanel.addStatus(new JLabel("Total"), myTotalConnections);
        myConnectionPanel.addStatus(new JLabel("Current"), myCurrentConnections);
        myConnectionPanel.addStatus(new JLabel("Rate"), myConnectionRate);

       // Hands the chart to the main frame's shared chart updater.
       nMainFrame.getChartUpdater().addChart(myEventChart);
    }

    public String getName()
    {
        // Each call also resets the tooltip.
        this.setToolTipText("This panels shows the summary status of the selected Universal Messaging Realm Server");
        return ("Enterprise Summary");
    }
    public nNode getNode()
    {
        return (myNode);
    }

    /**
     * Observers are removed before myNode is cleared, because removeRealmObservers walks myNode's
     * containers and realms.
     */
    public void deregister()
    {
        if (myNode != null)
        {
            removeRealmObservers();
            myNode.deleteObserver(this);
            myNode = null;
        }
        if (myEntry != null)
        {
            myEntry.deleteObserver(this);
            myEntry = null;
        }
        // Once myTask is cleared, the old task's reSchedule returns -1 and execute returns without
        // doing anything.
        myTask = null;
        myTotals.deregister();
        myEventChart.reset();
    }

    /**
     * A previous node is detached here without calling deregister; the old task stops because
     * myTask is replaced below.
     */
    public void register(nNode node)
    {
        // Sets the time base for the first rate calculation.
        myLastTime=System.currentTimeMillis();
        if (myNode != null)
        {
            removeRealmObservers();
            myNode.deleteObserver(this);
        }
        // Reset under mutex so a task run still in progress cannot sum half-cleared totals.
        synchronized(mutex)
        {
            stats.clear();
            eStats.totalConnections=0;
            eStats.consumed=0;
            eStats.published=0;
            eStats.connections=0;
        }
        // The node must be an nEnterprise, otherwise the cast throws.
        myNode = (nEnterprise)node;
        myNode.setObserver(this);

        // register the realm node with the panel...
        Enumeration realms = myNode.getRealms();
        myTotals.register(myNode);

        // Each realm's counters seed its snapshot and are added to the totals; inside the loop the
        // local stats hides the field, so this.stats is used for the put.
        while(realms.hasMoreElements())
        {
		nRealmNode r =(nRealmNode)realms.nextElement();

		realmStats stats=new realmStats();
        	stats.connections=r.getCurrentConnections();
        	stats.totalConnections=r.getTotalConnections();
        	stats.consumed=r.getTotalSubscribed();
        	stats.published=r.getTotalPublished();

        	eStats.connections+=stats.connections;
        	eStats.totalConnections+=stats.totalConnections;
        	eStats.consumed+=stats.consumed;
        	eStats.published+=stats.published;

        	r.addObserver(this);
        	this.stats.put(r.getName(),stats);
        }
        updateCounts();
        myEventsConsumed.setText(""+eStats.consumed);
        myEventsPublished.setText(""+eStats.published);

        // Set the last message counts so that the first update math is accurate...
        myLastPub=eStats.published;
        myLastCon=eStats.consumed;
        // The first run is after 1000 ms, and reSchedule repeats it every 1000 ms until deregister
        // or the next register replaces it.
        myTask = new statsUpdate();
        fThreadScheduler.getInstance().addTask(myTask, 1000);
    }

    /**
     * Copies the totals to the labels; the task calls this on the event dispatch thread and
     * register calls it on the caller's thread.
     */
    void updateCounts()
    {
        myCurrentConnections.setText(""+eStats.connections);
        myEventsConsumed.setText(""+eStats.consumed);
        myEventsPublished.setText(""+eStats.published);
        myTotalConnections.setText(""+eStats.totalConnections);
    }
    /**
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    public void update(Observable who, Object what)
    {
        synchronized(mutex)
        {
            // A realms container that notifies with a realm means realms may have been added:
            // every realm is rescanned and only names missing from stats get a snapshot, so realms
            // already counted are not counted twice.
            if(who instanceof nRealms)
            {
                if(what instanceof nRealmNode)
                {
                    Enumeration realms = myNode.getRealmsContainer().getNodes();
                    while(realms.hasMoreElements())
                    {
                        nRealmNode r =(nRealmNode)realms.nextElement();
                        if(stats.get(r.getName())==null)
                        {
                            realmStats sts=new realmStats();
                            updateRealmStats(sts, r);

                            eStats.connections+=sts.connections;
                            eStats.totalConnections+=sts.totalConnections;
                            eStats.consumed+=sts.consumed;
                            eStats.published+=sts.published;

                            r.addObserver(this);
                            stats.put(r.getName(),sts);
                        }
                    }
                }
            }
            else if (who instanceof nRealmNode)
            {
                // A realm notifying refreshes only its own snapshot; the totals are rebuilt by the
                // next task run.
                nRealmNode r = (nRealmNode)who;
                realmStats sts = stats.get(r.getName());
                updateRealmStats(sts, r);

                // Queue up a runnable to update this node in the AWT thread...
                if(what == null)
                {
                    long time = r.getServerTime().getTime();
                    if (myLastUpdateTime == time)
                    {
                        // No graph has been added so we add one ourselves
                        SwingUtils.runOnEventDispatchThread(new Runnable()
                        {
                            public void run()
                            {
                                myEventChart.addData(pubRate, subRate);
                            }
                        });
                        return;
                    }
                    else
                    {
                        myLastUpdateTime = time;
                    }
                }
            }
        }
    }
    /**
     * Undoes each observer link that register and setObserver made: the realms container, the
     * other child containers and each realm.
     */
    private void removeRealmObservers()
    {
        myNode.getRealmsContainer().deleteObserver(this);
        // setObserver also added this panel to the clusters and zones containers.
        Enumeration containers = myNode.getNodes();
        while(containers.hasMoreElements())
        {
            ((nNode)containers.nextElement()).deleteObserver(this);
        }
        Enumeration realms = myNode.getRealms();
        while(realms.hasMoreElements())
        {
            ((nRealmNode)realms.nextElement()).deleteObserver(this);
        }
    }
    /**
     * Overwrites the snapshot with the realm's current counters and leaves the enterprise totals
     * alone.
     */
    private void updateRealmStats(realmStats stats, nRealmNode r)
    {
        stats.connections=r.getCurrentConnections();
        stats.totalConnections=r.getTotalConnections();
        stats.consumed=r.getTotalSubscribed();
        stats.published=r.getTotalPublished();
    }
    /**
     * Runs every second while it is the panel's current task. It rebuilds the totals from the
     * per-realm snapshots and derives per-second rates from the change since the last run.
     */
    private class statsUpdate extends fScheduledTask
    {
        /**
         * Returning 1000 runs the task again after a second while it is still the current task; -1
         * ends it.
         */
        public long reSchedule()
        {
            if (myTask == this) return 1000;
            return -1;
        }
        public void execute()
        {
            // A task replaced by a later register returns here, so only one task updates the
            // shared totals.
            if (myTask != this) return;
            synchronized(mutex)
            {
            // The totals are rebuilt from the snapshots instead of being incremented, so the
            // increments made in register and update do not pile up.
            eStats.totalConnections=0;
            eStats.consumed=0;
            eStats.published=0;
            eStats.connections=0;
            Enumeration<String> e=stats.keys();
            while(e.hasMoreElements())
            {
            	  String s=e.nextElement();
            	  realmStats sts=stats.get(s);
                eStats.totalConnections+=sts.totalConnections;
                eStats.consumed+=sts.consumed;
                eStats.published+=sts.published;
                eStats.connections+=sts.connections;
            }
            }
            SwingUtils.runOnEventDispatchThread(new Runnable()
            {
                public void run()
                {
                    updateCounts();

                    long rate;

                    // Seconds since the previous run, e.g. 1050 ms gives 1.05.
                    float timeFactor =(System.currentTimeMillis()-myLastTime);
                    timeFactor=timeFactor/1000;

                    // The rate is computed in tenths and truncated, then shown with one decimal,
                    // while the chart gets the whole number: 525 new events over 1.05 s gives 5250
                    // / 1.05 = 5000, shown as 500.0 and charted as 500; 7 over 2.0 s gives 35,
                    // shown as 3.5 and charted as 3.
                    rate = (long)(((eStats.consumed-myLastCon)*10)/timeFactor);
                    myConsumedRate.setText(""+(rate/10f));
                    subRate =(rate/10);

                    rate = (long)(((eStats.published-myLastPub)*10)/timeFactor);
                    myPublishedRate.setText(""+(rate/10f));
                    pubRate= (rate/10);

                    // The connection rate is only shown, never charted.
                    rate =(long)(((eStats.totalConnections-myLastConnection)*10)/timeFactor);
                    myConnectionRate.setText(""+(rate/10f));
                    if(!isFirstData)
                    {
                        myEventChart.addData(pubRate, subRate);
                    }
                    else
                    {
                        isFirstData=false;
                    }
                    // These become the baselines for the next run's deltas.
                    myLastCon=eStats.consumed;
                    myLastPub=eStats.published;
                    myLastConnection=eStats.totalConnections;
                    myLastTime=System.currentTimeMillis();
                }
            });
        }
    }
    /**
     * One realm's counters as of its last notification or scan.
     */
    private static class realmStats
    {
        long totalConnections;
        long connections;
        long consumed;
        long published;
    }
    /**
     * Sum of all realm snapshots, rebuilt by each task run.
     */
    private static class enterpriseStats
    {
        long totalConnections;
        long connections;
        long consumed;
        long published;
    }
}
