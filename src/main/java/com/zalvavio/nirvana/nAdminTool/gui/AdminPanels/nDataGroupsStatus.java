/*
 * Shows event totals, rates, group and stream counts and a published/consumed event history chart
 * for a data groups container. register finds the realm node above the container and observes it.
 * Each notification with a null argument runs update, which reads the published and consumed
 * totals on the calling thread and then refreshes labels and chart on the event dispatch thread.
 * The chart is fed the change in each total since the previous refresh, not the totals themselves.
 * deregister stops observing and clears the chart.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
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

/**
 * Shows totals, rates and the event history of a data groups container.
 */
public class nDataGroupsStatus extends nBaseAdminPanel
{
    private final JLabel myEventsConsumed = new JLabel("0");
    private final JLabel myEventsPublished = new JLabel("0");
    private final JLabel myConsumedRate = new JLabel("0");
    private final JLabel myPublishedRate = new JLabel("0");
    private final JLabel myGroupCount = new JLabel("0");
    private final JLabel myStreamCount = new JLabel("0");
    private final JLabel myTotalStreamCount = new JLabel("0");
    private nDataGroupsContainer myNode = null;
    /**
     * Totals at the previous refresh; updateLabelsAndChart subtracts them from the current totals
     * to get each chart point.
     */
    private long myLastPub = 0;
    private long myLastCon = 0;
    /**
     * Written by updateCounters on the notifying thread and read on the event dispatch thread,
     * hence volatile.
     */
    private volatile long myTotalPub = 0;
    private volatile long myTotalCon = 0;
    private nRealmNode myParent;
    /**
     * Suppresses the first chart point, which would otherwise be measured from the starting zeros.
     */
    private boolean firstUpdate = true;

    private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
    private final JPanel status_panel = new JPanel();
    private final fStatusPanel myDetailPanel = new fStatusPanel("Totals");
    private final JPanel graph_panel = new JPanel();
    private final CardLayout cardLayout1 = new CardLayout();
    private final JPanel myMemoryChartPanel = new JPanel();
    private final CardLayout cardLayout2 = new CardLayout();
    /**
     * Its two series are published and consumed counts per refresh, not running totals.
     */
    private final fDualChart myEventChart = new fDualChart("Event History","Published","Consumed",100,true);
    private final JPanel myEventChartPanel = new JPanel();
    private final GridLayout gridLayout2 = new GridLayout();
    private final GridLayout gridLayout3 = new GridLayout();
    private final BorderLayout borderLayout1 = new BorderLayout();

    @Override
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("information.png");
    }

    public nDataGroupsStatus()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            
            e.printStackTrace();
        }
    }

    @Override
    public String getName()
    {
        return "Status";
    }

    public nNode getNode()
    {
        return myNode;
    }

    @Override
    public void deregister()
    {
        myNode.deleteObserver(this);
        // With myNode null, any label refresh still queued on the event dispatch thread returns
        // early.
        myNode = null;
        myParent.deleteObserver(this);
        nMainFrame.getChartUpdater().delChart(myEventChart);
        myEventChart.reset();

    }

    @Override
    public void register(nNode node)
    {
        // The observer sits on the realm node, so a re-register detaches from the previous realm
        // before a new one is found.
        if (myNode != null)
        {
            myParent.deleteObserver(this);
        }
        myNode = (nDataGroupsContainer) node;
        // Reset so the parent walk below runs for the new container; the local myNode shadows the
        // field and starts at the container.
        myParent = null;
        nNode myNode = this.myNode;
        if (this.myNode.getParent() == null)
        {
            myParent = this.myNode.getRealmNode();
        }
        else
        {
            // Climb the parent chain to the first nRealmNode, which becomes the observed node.
            while (myParent == null)
            {
                myNode = myNode.getParent();

                if (myNode instanceof nRealmNode)
                {
                    myParent = (nRealmNode) myNode;
                }
            }
        }
        // we need to ensure we have an update before continuing
        update();
        myParent.addObserver(this);
        // Seeding myLastPub and myLastCon with the totals just read means later chart points count
        // only events after registration.
        myEventsConsumed.setText(""+myTotalCon);
        myEventsPublished.setText(""+myTotalPub);
        myLastPub = myTotalPub;
        myLastCon = myTotalCon;

        // we need to force update with the counters as it is new
        update();

    }

    @Override
    public void update(Observable observable, Object o)
    {
        // Only notifications with a null argument trigger a refresh; any other argument is
        // ignored.
        if (o == null)
            update();
    }

    private void updateLabelsAndChart()
    {
        if (myNode == null)
        {
            return;
        }
        myGroupCount.setText(""+myNode.getGroupCount());
        myStreamCount.setText(""+myNode.getStreamCount());
        myTotalStreamCount.setText(""+myNode.getTotalStreamCount());
        myEventsConsumed.setText(""+myTotalCon);
        myEventsPublished.setText(""+myTotalPub);
        // Rates are shown to one decimal place; for example, 12.345 shows as 12.3.
        myConsumedRate.setText(""+String.format("%.1f", myNode.getConsumedRate()));
        myPublishedRate.setText(""+String.format("%.1f", myNode.getPublishRate()));
        // Example: myLastPub 5000 and myTotalPub 5030 give a published point of 30; the very first
        // run only records the baseline.
        if (!firstUpdate)
        {
            myEventChart.addData(myTotalPub - myLastPub, myTotalCon - myLastCon);
        }
        else
        {
            // ignore the first one
            firstUpdate = false;
        }
        // The current totals become the baseline for the next point whether or not a point was
        // added.
        myLastCon = myTotalCon;
        myLastPub = myTotalPub;

    }

    private void update()
    {
        // Counters are read before posting, so the posted refresh uses whatever values the
        // volatile fields hold when it runs.
        updateCounters();
        SwingUtils.runOnEventDispatchThread( new Runnable()
        {

            @Override
            public void run()
            {
                updateLabelsAndChart();
            }
        });

    }

    /**
     * Runs on the caller's thread, not the event dispatch thread. The totals are read fresh
     * from the node.
     */
    private void updateCounters()
    {
            myTotalPub = myNode.getTotalPublished();
            myTotalCon = myNode.getTotalConsumed();

    }

    void jbInit()
    {
        this.setLayout(borderLayout1);
        this
                .setToolTipText("This panel shows the status of the selected Universal Messaging Realm Server");
        myMemoryChartPanel.setLayout(cardLayout1);
        myMemoryChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
                fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),
                "Storage Usage History"));
        myEventChartPanel.setLayout(cardLayout2);
        myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
                fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),
                "Event History"));
        status_panel.setLayout(gridLayout2);
        // With rows fixed at 2, GridLayout ignores the column count, so the two status panels
        // stack one above the other.
        gridLayout2.setRows(2);
        gridLayout2.setColumns(2);
        graph_panel.setLayout(gridLayout3);

        // Add the stats
        myEventPanel.addStatus(new JLabel("Total Consumed"), myEventsConsumed);
        myEventPanel.addStatus(new JLabel("Total Published"), myEventsPublished);
        myEventPanel.addStatus(new JLabel("Consumed/Sec"), myConsumedRate);
        myEventPanel.addStatus(new JLabel("Published/Sec"), myPublishedRate);

        myDetailPanel.addStatus(new JLabel("Current Groups"), myGroupCount);
        myDetailPanel.addStatus(new JLabel("Current Streams"), myStreamCount);
        myDetailPanel.addStatus(new JLabel("Total Streams"), myTotalStreamCount);

        status_panel.add(myEventPanel, null);
        status_panel.add(myDetailPanel, null);

        // The chart is the only card in a card layout, so it fills the bordered Event History
        // panel.
        myEventChartPanel.add(myEventChart, "myEventChart");

        graph_panel.add(myEventChartPanel, null);

        this.add(graph_panel, BorderLayout.CENTER);
        this.add(status_panel, BorderLayout.SOUTH);

        // In order for the charts to update, they need to be added to the
        // updater thread
        nMainFrame.getChartUpdater().addChart(myEventChart);

    }
}
