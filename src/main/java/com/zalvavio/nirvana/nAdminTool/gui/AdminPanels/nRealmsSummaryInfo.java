/*
 * Aggregates connection and event counters across every realm of an nRealms node into totals,
 * per-second rates and an event-history chart. register subscribes to the nRealms node and to each
 * of its realms, seeds a per-realm stats table and the enterprise totals, and schedules a
 * statsUpdate task. Realm notifications refresh that realm's entry in the table, and nRealms
 * notifications carrying an nRealmNode add realms not yet in it. Once a second the task re-sums
 * the table into eStats under mutex, then on the event dispatch thread shows the totals, derives
 * rates against the previous snapshot and feeds the chart. myTask marks the live task, so tasks
 * from earlier registrations stop.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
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
import javax.swing.border.TitledBorder;

public class nRealmsSummaryInfo extends nBaseAdminPanel
{
    
    private final JLabel   myTotalConnections = new JLabel("0");
    private final JLabel   myCurrentConnections = new JLabel("0");
    private final JLabel   myConnectionRate = new JLabel("0");
    private final JLabel   myEventsConsumed = new JLabel("0");
    private final JLabel   myEventsPublished = new JLabel("0");
    private final JLabel   myConsumedRate = new JLabel("0");
    private final JLabel   myPublishedRate = new JLabel("0");
    private nConfigEntry myEntry = null;
    private nRealms myNode = null;
    /**
     * Baseline for the rates: the published and consumed totals at the previous snapshot, and the
     * time that snapshot was taken.
     */
    private long myLastPub=0,myLastCon=0,myLastTime=0;
    
    /**
     * myLastConnection is the connection-total baseline; myLastUpdateTime is the last server time
     * seen in a realm notification with a null argument, shared across all realms.
     */
    private long myLastConnection=0,myLastUpdateTime=0;
    /**
     * Last whole-number per-second rates, kept so a repeated realm notification can plot them
     * again without recomputing.
     */
    private long subRate = 0,pubRate=0;
    private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
    private final GradientPanel status_panel = new GradientPanel();
    private final fStatusPanel myConnectionPanel = new fStatusPanel("Connection Status");
    private final GradientPanel graph_panel = new GradientPanel();
    private final CardLayout cardLayout2 = new CardLayout();
    
    
    /**
     * Plots published against consumed rates; jbInit registers it with the main frame's chart
     * updater and deregister resets it.
     */
    private final fDualChart myEventChart = new fDualChart("Event History", "Published", "Consumed", 100.0f, true);
    private final GradientPanel myEventChartPanel = new GradientPanel();
    private final GridLayout gridLayout2 = new GridLayout();
    private final GridLayout gridLayout3 = new GridLayout();
    private final BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Makes the first task run skip charting; nothing sets it back to true, so only the first run
     * in the panel's lifetime is skipped.
     */
    private boolean isFirstData=true;
    private final nMultipleRealmTotalsPanel myTotals = new nMultipleRealmTotalsPanel();
    /**
     * The repeating task of the current registration; deregister clears it, which ends the task.
     */
    private volatile statsUpdate myTask = null;
    
    
    public nRealmsSummaryInfo()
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
     * Initalises the GUI
     */
    void jbInit()
    {
        
        this.setLayout(borderLayout1);
        myEventChartPanel.setLayout(cardLayout2);
        myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Event History"));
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
        
        // The chart is handed to the shared chart updater once, at construction, not per
        // registration.
        nMainFrame.getChartUpdater().addChart(myEventChart);
    }
    /**
     * Returns the name of the panel
     */
    public String getName()
    {
        // The tooltip is set as a side effect whenever the name is requested.
        this.setToolTipText("This panels shows the summary status of the managed realms");
        return "Realms Summary";
    }
    
    public ImageIcon getTabIcon() {return fIconLoader.loadSmallImageIcon("information.png");}
    
    /**
     * Returns the node which the panel is interested by
     */
    public nNode getNode()
    {
        return myNode;
    }
    
    /**
     * Deregisters from the node and performs cleanup
     */
    public void deregister()
    {
        // Observers are removed from each realm as well as from the nRealms node, because register
        // subscribed to both.
        if (myNode != null)
        {
            Enumeration realms = myNode.getRealms();
            while(realms.hasMoreElements()){
                ((nRealmNode) realms.nextElement()).deleteObserver(this);
            }
            myNode.deleteObserver(this);
            myNode = null;
            
        }
        if (myEntry != null)
        {
            myEntry.deleteObserver(this);
            myEntry = null;
        }
        // Clearing myTask makes the running task's execute return early and its reSchedule return
        // -1, ending the repetition.
        myTask = null;
        myTotals.deregister();
        myEventChart.reset();
    }
    
    /**
     * Registers the panel on the specified node
     */
    
    public void register(nNode node)
    {
        
        
        // Starts the first rate interval at registration time.
        myLastTime  = System.currentTimeMillis();
        // The observers on the previous nRealms and its realms are removed, and the per-realm
        // counters and totals are cleared.
        if (myNode != null)
        {
            myNode.deleteObserver(this);
            Enumeration oldRealms = myNode.getRealms();
            while(oldRealms.hasMoreElements()){
                ((nRealmNode) oldRealms.nextElement()).deleteObserver(this);
            }
        }
        // The table and totals are reset under mutex so a running task or update never sums a
        // half-cleared table.
        synchronized(mutex){
            stats.clear();
            eStats.totalConnections = 0;
            eStats.consumed = 0;
            eStats.published = 0;
            eStats.connections = 0;
        }
        // The node must be an nRealms; any other type throws ClassCastException from this cast.
        myNode = (nRealms) node;
        myNode.addObserver(this);
        myTotals.register(myNode);
        
        Enumeration realms = myNode.getRealms();
        
        // Each realm's current counters seed both its table entry, keyed by realm name, and the
        // running enterprise totals.
        while(realms.hasMoreElements()){
            nRealmNode rNode = (nRealmNode) realms.nextElement();
            realmStats rs = new realmStats();
            
            rs.connections =  rNode.getCurrentConnections();
            rs.totalConnections =  rNode.getTotalConnections();
            rs.consumed = rNode.getTotalSubscribed();
            rs.published = rNode.getTotalPublished();
            
            eStats.connections+=rs.connections;
            eStats.totalConnections+=rs.totalConnections;
            eStats.consumed+=rs.consumed;
            eStats.published+=rs.published;
            
            rNode.addObserver(this);
            stats.put(rNode.getName(), rs);
        }
        updateCounts();
        
        this.myEventsConsumed.setText(""+ eStats.consumed);
        this.myEventsPublished.setText(""+ eStats.published);
        // Baselines start at the seeded totals, so the first rates count only events after
        // registration: with 500 consumed at register and 520 one second later, the rate is 20.0.
        myLastPub = eStats.published;
        myLastCon = eStats.consumed;
        
        // Its reSchedule repeats it every 1000 ms until deregister or the next register replaces it.
        myTask = new statsUpdate();
        fThreadScheduler.getInstance().addTask(myTask, 1000L);
    }
    
    /**
     * Reads eStats without taking mutex; it is called from register and from the task's runnable
     * on the event dispatch thread.
     */
    void updateCounts(){
        myCurrentConnections.setText(""+eStats.connections);
        myEventsConsumed.setText("" + eStats.consumed);
        myEventsPublished.setText("" + eStats.published);
        this.myTotalConnections.setText("" + eStats.totalConnections);
    }
    private final Hashtable<String,realmStats> stats = new Hashtable<String,realmStats>();
    private final enterpriseStats eStats = new enterpriseStats();
    
    private final Object mutex = new Object();
    /**
     * Updates the stats table under mutex; the on-screen totals change only on the task's next
     * run.
     */
    public void update(Observable ob, Object obj)
    {
        synchronized(mutex){
            if(ob instanceof nRealms){
                
                
                // Scans every realm and adds only those whose name is not yet in stats, seeding
                // and subscribing to them; known realms stay untouched and departed realms are not
                // removed here.
                if(obj instanceof nRealmNode){
                    Enumeration realms = myNode.getRealms();
                    
                    while(realms.hasMoreElements()){
                        nRealmNode rNode = (nRealmNode) realms.nextElement();
                        
                        if(stats.get(rNode.getName())==null){
                            realmStats rs = new realmStats();
                            updateRealmStats(rs, rNode);
                            
                            eStats.connections+=rs.connections;
                            eStats.totalConnections+=rs.totalConnections;
                            eStats.consumed+=rs.consumed;
                            eStats.published+=rs.published;
                            
                            rNode.addObserver(this);
                            stats.put(rNode.getName(), rs);
                        }
                    }
                    
                }
            }else if(ob instanceof nRealmNode){
                nRealmNode rNode = (nRealmNode) ob;
                // The realm must already be in stats, added by register or by the nRealms branch
                // above.
                realmStats rs = stats.get(rNode.getName());
                updateRealmStats(rs,rNode);
                
                // For a null argument, a server time equal to the last one seen re-plots the
                // previous rates and returns; a new time is recorded and nothing is plotted.
                if (obj == null)
                {
                    long updT = rNode.getServerTime().getTime();
                    if (myLastUpdateTime == updT){
                        
                        SwingUtils.runOnEventDispatchThread(new Runnable() {
                            
                            public void run(){
                                myEventChart.addData(pubRate,subRate);
                            }
                        });
                        
                        return;
                    }
                    myLastUpdateTime = updT;
                }
                
                
            }
        }
    }
    
    /**
     * Overwrites rs with the realm's absolute counters rather than adding deltas, so re-summing
     * the table yields current totals.
     */
    private void updateRealmStats(realmStats rs,nRealmNode rNode){
        rs.connections =  rNode.getCurrentConnections();
        rs.totalConnections =  rNode.getTotalConnections();
        rs.consumed = rNode.getTotalSubscribed();
        rs.published = rNode.getTotalPublished();
        
    }
    
    /**
     * One realm's counters as last read from it.
     */
    private static class realmStats{
        long totalConnections,connections,consumed,published;
    }
    /**
     * Sum over all stats entries, rebuilt from scratch on each task run.
     */
    private static class enterpriseStats{
        long totalConnections,connections,consumed,published;
    }
    private class statsUpdate extends fScheduledTask{
        
        /**
         * Returns a 1000 ms delay while this is still the registered task, and -1 once deregister
         * cleared myTask or a newer register replaced it.
         */
        public long reSchedule() {
            
            if (myTask == this) return 1000;
            return -1;
        }
        
        public void execute() {
            
            if (myTask != this) return;
            synchronized(mutex){
            // Totals are zeroed and re-summed so each realm's latest values replace, rather than
            // add to, the previous sum.
            eStats.totalConnections = 0;
            eStats.consumed = 0;
            eStats.published = 0;
            eStats.connections = 0;
            
            Enumeration k =  stats.keys();
            while(k.hasMoreElements()){
                String key = (String) k.nextElement();
                realmStats s = stats.get(key);
                
                eStats.totalConnections += s.totalConnections;
                eStats.consumed+=s.consumed;
                eStats.published+=s.published;
                eStats.connections+=s.connections;
            }
            }
                                                                                                                                                        
            SwingUtils.runOnEventDispatchThread(new Runnable(){
                                                    
                public void run() {
                    updateCounts();
                    // Rates are per second since the previous snapshot, scaled by 10, truncated to
                    // long and divided by 10f for one decimal: consumed 1000 to 1255 over 2.0 s
                    // gives (255*10)/2.0 = 1275, shown as 127.5, with subRate 127.
                    float diff = ((System.currentTimeMillis() - myLastTime) / 1000f);
                    long lRate = (long) (((eStats.consumed - myLastCon) * 10) / diff);
                    myConsumedRate.setText("" + (lRate / 10f));
                    // Integer division drops the decimal, so the chart receives whole numbers.
                    subRate = lRate/10;
                    
                    long pRate = (long) (((eStats.published - myLastPub) * 10) / diff);
                    myPublishedRate.setText("" + (pRate / 10f));
                    pubRate = pRate/10;
                    
                    long cRate = (long) (((eStats.totalConnections - myLastConnection) * 10) / diff);
                    myConnectionRate.setText("" + (cRate / 10f));
                    
                    // The first run after construction is shown but not plotted.
                    if (!isFirstData)
                    {
                        myEventChart.addData(pubRate,subRate);
                    }
                    else
                    {
                        isFirstData = false;
                    }
                }
            });
            // The totals and time become the baseline for the next run's rates; these assignments
            // run on the scheduler thread once the runnable is posted.
            myLastCon = eStats.consumed;
            myLastPub = eStats.published;
            myLastConnection=eStats.totalConnections;
            myLastTime = System.currentTimeMillis();
        }
    }
}
