/*
 * Displays a realm node's live status: event and connection counts, per-second rates, the allowed
 * connection limit, an event history chart and memory charts. register binds the panel to a node
 * and to its "MaxNoOfConnections" entry in the "Global Values" group as an observer, and takes a
 * baseline snapshot of the counters. Notifications go through update to doUpdate on the event
 * dispatch thread. A change to the config entry refreshes the limit label. A node notification
 * with a null argument recomputes the rates against the last snapshot and feeds the chart.
 * deregister removes both observers and takes the chart off the main frame's chart updater.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nDirectMemoryUsageChart;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nMemoryUsageChart;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nRealmMemoryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nRealmTotalsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class nRealmStatus extends nBaseAdminPanel
{
    @Override
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("information.png");
    }
    
    private final JLabel myTotalConnections = new JLabel("0");
    private final JLabel myCurrentConnections = new JLabel("0");
    private final JLabel myConnectionRate = new JLabel("0");
    /**
     * Shows "Unlimited" whenever the configured limit is negative or not a number.
     */
    private final JLabel myMaxConnections = new JLabel("Unlimited");
    
    private final JLabel myEventsConsumed = new JLabel("0");
    private final JLabel myEventsPublished = new JLabel("0");
    private final JLabel myConsumedRate = new JLabel("0");
    private final JLabel myPublishedRate = new JLabel("0");
    
    /**
     * The observed "MaxNoOfConnections" entry; null when the group or the entry was not found.
     */
    private nConfigEntry myEntry = null;
    private nRealmNode myNode = null;
    /**
     * myLastPub, myLastCon, myLastConnection and myLastTime form the snapshot that each rate is
     * measured against.
     */
    private long myLastPub = 0;
    private long myLastCon = 0;
    private long myLastTime = 0;
    private long myLastConnection = 0;
    /**
     * Server time of the last processed node update; an equal value on the next update means the
     * counters have not moved on.
     */
    private long myLastUpdateTime = 0;
    /**
     * Last whole per-second rates, replayed to the chart when the server time has not advanced.
     */
    private long subRate = 0;
    private long pubRate = 0;
    
    private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
    private final GradientPanel status_panel = new GradientPanel();
    private final fStatusPanel myConnectionPanel = new fStatusPanel("Connection Status");
    private final GradientPanel graph_panel = new GradientPanel();
    private final nMemoryUsageChart myMemoryChartPanel = new nMemoryUsageChart();
    private final nDirectMemoryUsageChart myDirectMemoryChartPanel = new nDirectMemoryUsageChart();
    private final CardLayout cardLayout2 = new CardLayout();
    private final fDualChart myEventChart = new fDualChart("Event History", "Published", "Consumed", 100, true);
    private final GradientPanel myEventChartPanel = new GradientPanel();
    private final GridLayout gridLayout2 = new GridLayout();
    private final GridLayout gridLayout3 = new GridLayout();
    private final BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Set by register so that the first computed sample after it updates the labels but is not
     * plotted.
     */
    private boolean isFirstData = true;
    private final nRealmTotalsPanel myTotals = new nRealmTotalsPanel();
    private final nRealmMemoryPanel myMemoryUsage = new nRealmMemoryPanel();
    
    /**
     * Exceptions from jbInit are swallowed without any output.
     */
    public nRealmStatus()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            
        }
    }

    
    /**
     * The centre holds two rows: the event chart, and below it the heap and direct memory charts
     * side by side. The south area is a 2x2 grid with event status, totals, connection status and
     * memory usage.
     */
    void jbInit() 
    {
        this.setLayout(borderLayout1);
        
        myEventChartPanel.setLayout(cardLayout2);
        myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Event History"));
        status_panel.setLayout(gridLayout2);
        gridLayout2.setRows(2);
        gridLayout2.setColumns(2);
        graph_panel.setLayout(gridLayout3);

        this.add(graph_panel, BorderLayout.CENTER);
        
        myEventChartPanel.add(myEventChart, "myEventChart");

        gridLayout3.setColumns(1);
        gridLayout3.setRows(2);

        graph_panel.add(myEventChartPanel);
        
        JPanel p = new JPanel();
        p.setLayout(new GridLayout(1,2));
        p.add(myMemoryChartPanel);
        p.add(myDirectMemoryChartPanel);
        graph_panel.add(p);
        
        status_panel.add(myEventPanel, null);
        status_panel.add(myTotals, null);

        status_panel.add(myConnectionPanel, null);
        status_panel.add(myMemoryUsage, null);

        this.add(status_panel, BorderLayout.SOUTH);
        
        
        myEventPanel.addStatus(new JLabel("Consumed"), myEventsConsumed);
        myEventPanel.addStatus(new JLabel("Published"), myEventsPublished);
        
        myEventPanel.addStatus(new JLabel("Consumed/Sec"), myConsumedRate);
        myEventPanel.addStatus(new JLabel("Published/Sec"), myPublishedRate);
        
        
        myConnectionPanel.addStatus(new JLabel("Total"), myTotalConnections);
        myConnectionPanel.addStatus(new JLabel("Current"), myCurrentConnections);
        myConnectionPanel.addStatus(new JLabel("Rate"), myConnectionRate);
        myConnectionPanel.addStatus(new JLabel("Allowed"), myMaxConnections);
        
        // The chart joins the main frame's updater at construction; register removes it and adds
        // it again, and deregister removes it.
        nMainFrame.getChartUpdater().addChart(myEventChart);
        
    }
    
    /**
     * Sets the tooltip as a side effect each time it is called.
     */
    public String getName()
    {
        this.setToolTipText("This panels shows the summary status of the selected Universal Messaging Realm Server");
        return "Status";
    }
    
    public nNode getNode()
    {
        return myNode;
    }

    /**
     * Detaches from the node and the config entry, takes the chart off the updater, resets it and
     * deregisters both memory charts.
     */
    public void deregister()
    {
        if (myNode != null)
        {
            myNode.deleteObserver(this);
            myNode = null;
        }
        if (myEntry != null)
        {
            myEntry.deleteObserver(this);
            myEntry = null;
        }
        
        nMainFrame.getChartUpdater().delChart(myEventChart);
        myEventChart.reset();
        myMemoryChartPanel.deregister();
        myDirectMemoryChartPanel.deregister();
    }


    /**
     * Resets the timing baseline, then moves the observer from any previous node and entry to the
     * new ones. The node must be an nRealmNode, or the cast throws ClassCastException.
     * myLastConnection starts at 0, so the first connection rate counts all connections up to that
     * point.
     */
    public void register(nNode n)
    {
        myLastTime = System.currentTimeMillis();
        myLastConnection = 0;
        isFirstData = true;
        nMainFrame.getChartUpdater().delChart(myEventChart);
        nMainFrame.getChartUpdater().addChart(myEventChart);
        // Registering again moves the observers from the previous node and entry to the new ones.
        if (myNode != null)
        {
            myNode.deleteObserver(this);
        }
        if (myEntry != null)
        {
            myEntry.deleteObserver(this);
            myEntry = null;
        }

        myNode = (nRealmNode) n;
        myNode.addObserver(this);
        myTotals.register(myNode);
        myMemoryChartPanel.register(myNode);
        myDirectMemoryChartPanel.register(myNode);
        myMemoryUsage.register(myNode);   
        
        // The labels and the publish and consume baselines all come from the node's current
        // totals, so the first rates count only activity after registration.
        myEventsConsumed.setText(""+myNode.getTotalSubscribed());
        myEventsPublished.setText(""+myNode.getTotalPublished());
        myLastPub = myNode.getTotalPublished();
        myLastCon = myNode.getTotalSubscribed();
        
        updateCounts();
        
        // If the group or the entry is missing, the allowed label keeps its previous text.
        nConfigGroup g = myNode.findConfigGroup("Global Values");
        if (g != null)
        {
            try
            {
                myEntry = g.find("MaxNoOfConnections");
            }
            catch (Exception e)
            {
            }
            if (myEntry != null)
            {
                myEntry.addObserver(this);
                try
                {
                    if (Integer.parseInt(myEntry.getValue()) < 0)
                    {
                        myMaxConnections.setText("Unlimited");
                    }
                    else
                    {
                        myMaxConnections.setText(myEntry.getValue());
                    }
                }
                catch (Exception e)
                {
                    myMaxConnections.setText("Unlimited");
                }
            }
        }
    }

    void updateCounts()
    {
        myCurrentConnections.setText(String.valueOf(myNode.getCurrentConnections()));
        myEventsConsumed.setText("" + myNode.getTotalSubscribed());
        myEventsPublished.setText("" + myNode.getTotalPublished());
        myTotalConnections.setText("" + myNode.getTotalConnections());
    }

    /**
     * Swing labels are changed only in doUpdate, which this hands to the event dispatch thread.
     */
    public void update(final Observable obs, final Object obj)
    {
        SwingUtils.runOnEventDispatchThread(new Runnable(){

            public void run()
            {
                doUpdate(obs, obj);
            }} );

    }

    /**
     * Ignores notifications after deregister has cleared myNode. Node notifications with a
     * non-null argument are ignored.
     */
    private void doUpdate(Observable o,  Object arg)
    {
        if (myNode == null)
        {
            return;
        }
        if (o instanceof nConfigEntry)
        {
            try
            {
                // Re-parses the limit on each change; a negative value or text that is not a
                // number shows "Unlimited".
                if (Integer.parseInt(myEntry.getValue()) < 0)
                {
                    myMaxConnections.setText("Unlimited");
                }
                else
                {
                    myMaxConnections.setText(myEntry.getValue());
                }
            }
            catch (Exception e)
            {
                myMaxConnections.setText("Unlimited");
            }
        }
        else if (arg == null)
        {
            // Same server time as last time means no new figures, so the previous rates are
            // plotted again to keep the chart moving.
            long current = myNode.getServerTime().getTime();
            if (myLastUpdateTime == current)
            {
                myEventChart.addData(pubRate, subRate);
                return;
            }
            updateCounts();
            myLastUpdateTime = current;
            // Seconds since the last snapshot, as a float so that the division keeps its fraction.
            float time = (System.currentTimeMillis() - myLastTime) / 1000f;
            
            // The rate is kept in tenths per second. For example, 25 new events over 2.0 s gives
            // 25*10/2 = 125, which is shown as 12.5, while subRate becomes 12 through integer
            // division.
            long rate = (long) (((myNode.getTotalSubscribed() - myLastCon) * 10) / (time));
            myConsumedRate.setText("" + (((float)rate) / 10f));
            subRate = rate/10;

            rate = (long) (((myNode.getTotalPublished() - myLastPub) * 10) / (time));
            myPublishedRate.setText("" + (((float)rate) / 10f));
            pubRate = rate/10;

            // The connection rate is only shown in the label and is never plotted.
            rate = (long) (((myNode.getTotalConnections() - myLastConnection) * 10) / (time));
            myConnectionRate.setText("" + (((float)rate) / 10f));
            if (!isFirstData)
            {
                myEventChart.addData(pubRate, subRate);
            }
            else
            {
                isFirstData = false;
            }
            // The snapshot is retaken after the rates, so the next interval starts here.
            myLastCon = myNode.getTotalSubscribed();
            myLastPub = myNode.getTotalPublished();
            myLastConnection = myNode.getTotalConnections();
            myLastTime = System.currentTimeMillis();
        }
    }
}
