/*
 * Shows a cluster summary in the admin tool: a cluster table panel, a table of cluster connection
 * statuses, and an event history chart above totals, event and connection status panels. register
 * attaches the panel as an observer to the cluster node and to each realm node, keeps per-realm
 * counters keyed by realm name, and schedules a statsUpdate task every 1000 ms. Each run of that
 * task sums the per-realm counters into cluster-wide totals and works out per-second rates. It
 * then updates the labels and feeds a ten-sample moving average to the chart on the event dispatch
 * thread. update keeps the realm counters current from observer callbacks and rebuilds the status
 * table on cluster notifications. deregister detaches the observers, stops the task and drops the
 * components and maps.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatusEntry;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nClusterTablePanel;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nClusterTotalsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nClusterStatusModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

/**
 * Panel that observes one nClusterNode at a time; myNode is null before register and after
 * deregister.
 */
class nClusterStatusPanel extends nBaseAdminPanel {
    
    /**
     * Value labels for the status panels, written by updateCounts, register and the rate code in
     * statsUpdate.execute.
     */
    private final JLabel myTotalConnections = new JLabel("0");
    private final JLabel myCurrentConnections = new JLabel("0");
    private final JLabel myConnectionRate = new JLabel("0");
    private final JLabel myEventsConsumed = new JLabel("0");
    private final JLabel myEventsPublished = new JLabel("0");
    private final JLabel myConsumedRate = new JLabel("0");
    private final JLabel myPublishedRate = new JLabel("0");
    
    private nClusterNode myNode = null;
    /**
     * Published and consumed totals from the previous sample, the baseline for the next per-second
     * rate; register seeds them and execute advances them.
     */
    private long myLastPub = 0;
    private long myLastCon = 0;
    /**
     * Wall-clock time in ms of the previous sample; the rate code divides by the time since it.
     */
    private long myLastTime = 0;
    /**
     * Total-connections baseline for the connection rate; unlike the event baselines, register
     * does not seed it, so it starts at 0.
     */
    private long myLastConnection = 0;
    /**
     * Server time of the last realm update that came with a null argument, used by update to spot
     * repeats.
     */
    private long myLastUpdateTime = 0;
    /**
     * Last per-second rates worked out on the event dispatch thread; update re-adds them to the
     * chart when a realm reports an unchanged server time.
     */
    private long subRate = 0;
    private long pubRate = 0;
    
    
    private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
    
    private final JPanel status_panel = new JPanel();
    private JSplitPane memberDetails = null;
    private final fStatusPanel myConnectionPanel = new fStatusPanel("Connection Status");
    private final JPanel graph_panel = new JPanel();
    private final CardLayout cardLayout2 = new CardLayout();
    private fDualChart myEventChart;
    private final JPanel myEventChartPanel = new JPanel();
    private final GridLayout gridLayout2 = new GridLayout();
    private final GridLayout gridLayout3 = new GridLayout();
    /**
     * Set to false on the first rate run and never reset, so only the first run for this panel
     * leaves the chart and the averaging window alone.
     */
    private boolean isFirstData = true;
    private nClusterTotalsPanel myTotals = new nClusterTotalsPanel();
    private nClusterTablePanel tablePanel = new nClusterTablePanel();
    /**
     * Latest counters per realm, keyed by realm name, filled by register and update and summed by
     * execute; deregister sets it to null.
     */
    private Hashtable<String,realmStats> stats = new Hashtable<String,realmStats>();
    /**
     * Cluster-wide sums, rebuilt from stats on each execute; reSchedule may set it to null once
     * the task is stopped.
     */
    private enterpriseStats eStats = new enterpriseStats();
    /**
     * Lock that serializes the observer callbacks in update.
     */
    private final Object mutex = new Object();
    /**
     * The scheduled task currently running; clearing its canRun flag makes reSchedule end it.
     */
    private statsUpdate myStats;
    private  final JScrollPane ClusterStateScrollPane = new JScrollPane();
    private  final JTable clusterStateTable = new JTable();
    private nClusterStatusModel myClusterStatusModel = new nClusterStatusModel();
    
    @Override
    public ImageIcon getTabIcon() {return fIconLoader.loadSmallImageIcon("information.png");}
    
    nClusterStatusPanel() {
        try {
            // Errors during layout are printed and not rethrown, so the panel is still created,
            // though possibly incomplete.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    //Component initialization
    void jbInit() 
    {
        myEventChartPanel.setLayout(cardLayout2);
        myEventChartPanel.setBorder(new TitledBorder(
                BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor())
                ,"Event History"));
        
        status_panel.setLayout(gridLayout2);
        gridLayout2.setRows(1);
        gridLayout2.setColumns(3);
        graph_panel.setLayout(gridLayout3);
        graph_panel.add(myEventChartPanel, null);
        myEventChart = new fDualChart("Event History","Published","Consumed",100f,true);
        myEventChartPanel.add(myEventChart,"myEventChart");
        // The main frame's chart updater holds the chart until deregister removes it with
        // delChart.
        nMainFrame.getChartUpdater().addChart(myEventChart);
        status_panel.add(myTotals,null);
        status_panel.add(myEventPanel,null);
        status_panel.add(myConnectionPanel,null);     
        myEventPanel.addStatus(new JLabel("Consumed"), myEventsConsumed);
        myEventPanel.addStatus(new JLabel("Published"), myEventsPublished);
        myEventPanel.addStatus(new JLabel("Consumed/Sec"),myConsumedRate);
        myEventPanel.addStatus(new JLabel("Published/Sec"),myPublishedRate);
        myConnectionPanel.addStatus(new JLabel("Total"),myTotalConnections);
        myConnectionPanel.addStatus(new JLabel("Current"),myCurrentConnections);
        myConnectionPanel.addStatus(new JLabel("Rate"),myConnectionRate);
        
        JPanel renderedPane = new JPanel();
        renderedPane.setBorder(new TitledBorder(
                BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),fIconLoader.getBorderShadowColor())
                ,"Cluster Status"));
        renderedPane.setLayout(new BorderLayout());
        clusterStateTable.setModel(myClusterStatusModel);
        // The model keeps the table so that updateClusterStatusTable can read and restore the
        // selected row through it.
        myClusterStatusModel.setTable(clusterStateTable);
        clusterStateTable.setCellSelectionEnabled(false);
        clusterStateTable.setRowSelectionAllowed(true);
        clusterStateTable.setEnabled(true);
        clusterStateTable.setGridColor(fIconLoader.getBorderShadowColor());
        ClusterStateScrollPane.getViewport().add(clusterStateTable);
        // The table header is placed by hand above the scroll pane, at the top of the bordered
        // panel.
        renderedPane.add(clusterStateTable.getTableHeader(),BorderLayout.NORTH);
        renderedPane.add(ClusterStateScrollPane,BorderLayout.CENTER);
        
        
        JPanel graphAndStatsPane = new JPanel();
        graphAndStatsPane.setLayout(new BorderLayout());
        graphAndStatsPane.add(graph_panel,BorderLayout.CENTER);
        graphAndStatsPane.add(status_panel,BorderLayout.SOUTH);
        
        // Three rows of equal height: cluster tables, connection status table, then the chart with
        // the status panels.
        this.setLayout(new GridLayout(3,1));
        this.add(tablePanel);
        this.add(renderedPane);
        this.add(graphAndStatsPane);
  
    }

    @Override
    public String getName() 
    {
        // Sets the tooltip as a side effect each time the name is asked for.
        this.setToolTipText("This panels shows the summary status of the managed clusters");
        return "Cluster Summary"; 
    }

    public nNode getNode() 
    {
        return myNode; 
    }

    @Override
    public void deregister() 
    {
        // Does nothing when the panel was never registered or is already deregistered.
        if(myNode == null)
            return;
        tablePanel.deregister(myNode);
        this.myEventChart.reset();
        nMainFrame.getChartUpdater().delChart(myEventChart);
        this.myTotals.deregister();
        try {
            // Errors while removing realm observers are swallowed so the rest of the teardown
            // still runs.
            Enumeration enm = myNode.getNodes();
            while(enm.hasMoreElements()) 
                ((nRealmNode) enm.nextElement()).deleteObserver(this);
        } catch (Throwable e) {}
        // With canRun false the next reSchedule returns -1, and because myStats is null by then,
        // it also sets eStats to null.
        this.myStats.canRun=false;
        this.myStats=null;
        // The cluster observer is removed on a worker thread, not on the calling thread.
        final nClusterNode node = myNode;
        myNode=null;
        new SwingWorker() {
           @Override
        public Object doTheWork() {
                node.deleteObserver(nClusterStatusPanel.this);
               return null;
           }
        }.startWorker();

        // The model is cleared now and again on the event dispatch thread, after any table rebuild
        // that is already queued.
        myClusterStatusModel.removeAllElements();
        
        this.removeAll();
        myEventChart.close();
        myEventChart=null;
        this.graph_panel.removeAll();
        if(memberDetails!=null)
            memberDetails.removeAll();
        myEventPanel.removeAll();
        status_panel.removeAll();
        myEventChartPanel.removeAll();
        this.myTotals.removeAll();
        this.tablePanel.removeAll();
        this.stats.clear();
        this.stats=null;
        this.myTotals = null;
        this.tablePanel = null;
        SwingUtils.runOnEventDispatchThread(new Runnable() {
            public void run() {
                myClusterStatusModel.removeAllElements();
            }
        });
    }

    @Override
    public void register(nNode node) 
    {
        // Starts the timing baseline at registration, so the first rate covers only the time since
        // then.
        myLastTime = System.currentTimeMillis();
        // Re-registering: detach the old cluster and realm observers, stop the old task and reset
        // the counters; myStats is still non-null, so the old task's reSchedule leaves eStats
        // alone.
        if(myNode!=null) {
            myNode.deleteObserver(this);
            Enumeration old = myNode.getNodes();
            while(old.hasMoreElements())
                ((nRealmNode) old.nextElement()).deleteObserver(this);
            myStats.canRun=false;
            stats.clear();
            eStats = new enterpriseStats();
        }
        myNode = (nClusterNode) node;
        myNode.addObserver(this);
        myTotals.register(myNode);
        tablePanel.register(myNode);
        Enumeration enm = myNode.getNodes();
        // Seeds one counter entry per realm and adds it into eStats; if two realms share a name,
        // the map keeps the later one, but execute rebuilds eStats from the map anyway.
        while(enm.hasMoreElements()) {
            nRealmNode tNode = (nRealmNode) enm.nextElement();
            realmStats subStats = new realmStats();
            subStats.connections = tNode.getCurrentConnections();
            subStats.totalConnections = tNode.getTotalConnections();
            subStats.consumed = tNode.getTotalSubscribed();
            subStats.published = tNode.getTotalPublished();
            this.eStats.connections+=subStats.connections;
            this.eStats.totalConnections+=subStats.totalConnections;
            this.eStats.consumed+=subStats.consumed;
            this.eStats.published+=subStats.published;
            tNode.addObserver(this);
            stats.put(tNode.getName(),subStats);
        }
        updateCounts();
        myEventsConsumed.setText(""+eStats.consumed);
        myEventsPublished.setText(""+eStats.published);
        // Seeding the baselines with the current totals keeps the first rate from counting every
        // event since the realm started.
        myLastPub = eStats.published;
        myLastCon = eStats.consumed;
        myStats = new statsUpdate();
        // Scheduled with a 1000 ms delay; execute then runs about once a second until canRun is
        // cleared.
        fThreadScheduler.getInstance().addTask(myStats,1000);
        updateClusterStatusTable();
    }
    
    
    
    private void updateClusterStatusTable(){
        // The status list is copied on the calling thread, so the later rebuild on the event
        // dispatch thread works from this snapshot.
        List<nClusterStatus> statuses = new ArrayList<nClusterStatus>(myNode.getClusterConnectionStatus().size());
        statuses.addAll(myNode.getClusterConnectionStatus());

        SwingUtils.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                String realmName = null;

                // Remembers the selected row by the realm name in column 0, because the row may
                // move after the model is rebuilt.
                int selectedRow = myClusterStatusModel.getTable().getSelectedRow();
                if (selectedRow != -1) {
                    realmName = (String) (myClusterStatusModel.getTable()).getValueAt(selectedRow, 0);
                }

                myClusterStatusModel.removeAllElements();

                for (nClusterStatus nClusterStatus : statuses) {
                    // Each cluster status is asked for the entry under its own name, which gives
                    // one row per status.
                    nClusterStatusEntry entry = nClusterStatus.getStatus(nClusterStatus.getName());
                    myClusterStatusModel.add(entry);
                }


                // Reselects the realm's new row, or leaves nothing selected if that realm is gone.
                // For example, if realm B sat in row 2 and now sits in row 0, row 0 is selected.
                if (selectedRow != -1) {
                    int newSelected = getNewPositionOfRealm(myClusterStatusModel, realmName);
                    if (newSelected != -1) {
                        myClusterStatusModel.getTable().setRowSelectionInterval(newSelected, newSelected);
                    }
                }
            }
        });

    }

    /**
     * Linear scan for the first row whose column 0 equals realmName, or -1 if none does; the only
     * caller passes myClusterStatusModel, so both models used here are the same object.
     */
    private int getNewPositionOfRealm(nClusterStatusModel currentModel, String realmName) {

        for (int i = 0; i < myClusterStatusModel.getRowCount(); i++) {
            if (currentModel.getTable().getValueAt(i, 0).equals(realmName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the eStats sums into four labels; execute calls it on the event dispatch thread
     * before setting the rate labels.
     */
    private void updateCounts() 
    {
        myCurrentConnections.setText("" + eStats.connections);
        myEventsConsumed.setText(""+eStats.consumed);
        myEventsPublished.setText(""+eStats.published);
        myTotalConnections.setText("" + eStats.totalConnections);
    }

    @Override
    public void update(Observable o, Object arg) 
    {
        // A callback that arrives after deregister removes this panel from whatever sent it and
        // changes nothing.
        if(myNode == null) {
            o.deleteObserver(this);
            return;
        }
        synchronized(mutex) {
            if(o instanceof nClusterNode) {
                // A cluster notification that carries a realm starts tracking every realm whose
                // name is not yet in stats and subscribes to it.
                if(arg instanceof nRealmNode) {
                    Enumeration enm = myNode.getNodes();
                    while(enm.hasMoreElements()) {
                        nRealmNode tNode = (nRealmNode) enm.nextElement();
                        if(stats.get(tNode.getName())==null) {
                            realmStats z = new realmStats();
                            updateRealmStats(z,tNode);
                            eStats.connections+=z.connections;
                            eStats.totalConnections+=z.totalConnections;
                            eStats.consumed+=z.consumed;
                            eStats.published+=z.published;
                            tNode.addObserver(this);
                            stats.put(tNode.getName(),z);
                        }
                    }
                }
                // Any cluster notification rebuilds the status table, whether or not realms were
                // added.
                updateClusterStatusTable();
            } else if(o instanceof nRealmNode) {
                nRealmNode realmNode = (nRealmNode) o;
                try {
                    // A realm that is no longer part of the cluster is unsubscribed and ignored;
                    // errors from the lookup are swallowed and processing goes on.
                    if(this.myNode.findNode(realmNode)==null) {
                        realmNode.deleteObserver(this);
                        return;
                    }
                } catch (Throwable e) { }
                if(stats!=null) updateRealmStats(stats.get(realmNode.getName()),realmNode);
                // A null argument with the same server time as the last one re-adds the last rates
                // to the chart and stops; a new server time is recorded instead.
                if(arg==null) {
                   long serverTime =  realmNode.getServerTime().getTime();
                   if(myLastUpdateTime==serverTime) {
                        SwingUtils.runOnEventDispatchThread(new Runnable() {
                           public void run() {
                               if(myEventChart!=null) myEventChart.addData(pubRate, subRate);
                           }
                       });
                       return;
                   }
                   myLastUpdateTime = serverTime;
                }
            }
        }
    }
    
    /**
     * Overwrites the entry's four counters with the realm's current values; they are cumulative
     * totals, not deltas.
     */
    private void updateRealmStats(realmStats myStat,nRealmNode tNode) {
        myStat.connections = tNode.getCurrentConnections();
        myStat.totalConnections = tNode.getTotalConnections();
        myStat.consumed = tNode.getTotalSubscribed();
        myStat.published = tNode.getTotalPublished();
    }
    
    /**
     * Scheduled job that keeps going while canRun is true; each execute turns counter changes into
     * rates and a moving average for the chart.
     */
    private class statsUpdate extends fScheduledTask {
        boolean canRun = true;
        /**
         * Size of the averaging window; the rate code also multiplies by it and then divides by
         * it, so the labels keep one decimal place.
         */
        static final int avg = 10;
        /**
         * Sliding windows of per-second rates, oldest at index 0 and newest at index avg-1.
         */
        final long[] avgPub = new long[avg];
        final long[] avgSub = new long[avg];
        statsUpdate() {
            // Every slot starts as -1, meaning empty, so only real samples are averaged.
            for (int i = 0; i < avg ; i++) {
                avgPub[i]=-1;
                avgSub[i]=-1;
            }
        }
        /**
         * 1000 reschedules the task in one second. -1 stops it, and eStats is dropped at that
         * point unless a newer task has taken over.
         */
        public long reSchedule() 
        {
            if(canRun)
                return 1000;
            if(myStats==null) eStats=null;
            return -1;
        }
 
        public void execute() 
        {
            // The sums are zeroed and rebuilt from stats on each run, so eStats never drifts from
            // the per-realm counters.
            eStats.totalConnections=0;
            eStats.consumed=0; eStats.published=0; eStats.connections=0;
            if(stats==null) return;
            Enumeration enm = stats.keys();
            while(enm.hasMoreElements()) {
                String key = (String) enm.nextElement();
                realmStats z = stats.get(key);
                eStats.totalConnections+=z.totalConnections;
                eStats.consumed+=z.consumed;
                eStats.published+=z.published;
                eStats.connections+=z.connections;
            }
            
            
            // Values are captured before the runnable is queued, because the baselines below are
            // advanced on this thread before the event dispatch thread runs it.
            final long consumed = eStats.consumed;
            final long published = eStats.published;
            final long totalConnections = eStats.totalConnections;
            final long lastCon = myLastCon;
            final long lastPub = myLastPub;
            final long lastConnection = myLastConnection;
            final long lastTime = myLastTime;
            final long now = System.currentTimeMillis();
            SwingUtils.runOnEventDispatchThread(new Runnable() {
                public void run() {
                    if(myEventChart==null || eStats==null) return;
                    updateCounts();
                    // Elapsed seconds. For example, 2500 more events
                    // consumed over 1250 ms gives 1.25, rate = 2500*10/1.25 = 20000, shown as
                    // "2000.0", and subRate = 2000.
                    float secondsElapsed = (now-lastTime)/1000f;
                    long rate = (long) ((consumed-lastCon)*avg/secondsElapsed);
                    myConsumedRate.setText(""+(rate/(float)avg));
                    subRate = rate/avg;
                    long rate2 = (long) ((published-lastPub)*avg/secondsElapsed);
                    myPublishedRate.setText(""+(rate2/(float)avg));
                    pubRate = rate2/avg;
                    // The connection rate is shown in the label only and is not fed into the
                    // averaging window or the chart.
                    float rate3 = (long) ((totalConnections-lastConnection)*avg/secondsElapsed);
                    myConnectionRate.setText(""+(rate3/avg));
                    // The first run sets the labels but does not touch the window or the chart.
                    if(isFirstData) {
                        isFirstData=false;
                        return;
                    }
                    // Shifts every slot one place left, dropping the oldest, so the newest rates
                    // can go into the last slot.
                    for(int i = 1; i < avgPub.length; i++) {
                        avgPub[i-1] = avgPub[i];
                        avgSub[i-1] = avgSub[i];
                    }
                    avgPub[avg-1] = pubRate;
                    avgSub[avg-1] = subRate;
                    long sub = 0;
                    long pub = 0;
                    int count=0;
                    int subCount=0;
                    // count goes up once for each non-empty publish slot and subCount once for each
                    // non-empty subscribe slot, and each sum is divided by its own count. With all
                    // ten slots of both filled, each count is 10.
                    for(int i=0;i<avgPub.length;i++) {
                        if (avgPub[i]!=-1) {
                            count++;
                            pub+=avgPub[i];
                        }
                        if (avgSub[i]!=-1) {
                            subCount++;
                            sub+=avgSub[i];
                        }
                    }
                    // With every slot of a kind still -1, its count stays 0, and these guards avoid
                    // dividing by zero.
                    if (count!=0) 
                    {
                        pub = pub/count;
                    }
                    if (subCount!=0)
                    {
                        sub = sub/subCount;
                    }
                    // The chart gets the averaged rates, while the labels above show the rate for
                    // this one interval.
                    myEventChart.addData(pub, sub);
                }
            });
            // Advances the baselines to this run's totals, so the next run measures only the
            // change since now.
            myLastCon = eStats.consumed;
            myLastPub = eStats.published;
            myLastConnection = eStats.totalConnections;
            myLastTime=now;
        }
    }
    
    /**
     * Latest cumulative counters for one realm, overwritten in place by updateRealmStats.
     */
    private static class realmStats {
        long totalConnections;
        long connections;
        long consumed;
        long published;
    }
    
    /**
     * Sums of the realmStats fields across all tracked realms.
     */
    private static class enterpriseStats {
        long totalConnections;
        long connections;
        long consumed;
        long published;
    }
}
