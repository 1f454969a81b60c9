/*
 * Shows a service node's connection counts and its published and consumed totals and rates in a
 * Swing admin panel. register observes an nServiceNode so that update() refreshes the totals. It
 * also schedules an UpdateTask at the realm's update interval, which refreshes the rate labels and
 * feeds the two dual charts. deregister stops observing, removes and resets the charts, and clears
 * run. A task keeps rescheduling only while run is true and it is still myTask, so registering
 * again supersedes the earlier task.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nServiceNode;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class nServiceStatus extends nBaseAdminPanel
{
    /**
     * The update task used to update our labels.
     */

    private class UpdateTask extends fScheduledTask
    {
        /**
         * The time in milliseconds between runs.
         */
        private final long updateTime;

        /**
         * Constructor
         * 
         * @param updateTime The time in milliseconds between runs
         */
        public UpdateTask(long updateTime)
        {
            this.updateTime = updateTime;
        }

        /**
         * Update all our labels.
         */
        @Override
        public void execute()
        {
            // Reads myNode once, so the null check and the calls below use the same reference even
            // if deregister clears the field meanwhile.
            final nServiceNode node = myNode;
            // A superseded task returns without touching the labels, so it cannot overwrite values
            // written by the current task.
            if (node == null || myTask != this) return;

            // "%.1f" rounds to one decimal in the default locale, e.g. a rate of 12.345 shows as
            // "12.3".
            myPublished.setText(""+String.format("%.1f", node.getPublishRate()));
            myConsumed.setText(""+String.format("%.1f", node.getConsumedRate()));

            myConnections.setText("" + String.format("%.1f", node.getConnectionRate()));

            // addToGraph starts false and is only ever set to true here, so only the panel's first
            // run skips the charts and later runs always add a point.
            if (addToGraph)
            {
                // Each point carries the running total and the current rate, matching the "Total"
                // and "Rate" series the charts are built with.
                myPubChart.addData(node.getTotalPublished(), node.getPublishRate());
                mySubChart.addData(node.getTotalConsumed(), node.getConsumedRate());
            }
            else
                addToGraph = true;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long reSchedule()
        {
            // Repeats every updateTime milliseconds while run is true and this is the current
            // task. Returns -1 once deregister has cleared it or register has replaced the task.
            if (run && myTask == this) return updateTime;
            return -1;
        }
    }

    /**
     * The value labels here are written by update() when the observed node changes.
     */
    private final fStatusPanel myTotalsPanel = new fStatusPanel("Totals");
    private final JLabel myTotalConnections = new JLabel("0");
    private final JLabel myTotalConsumed = new JLabel("0");
    private final JLabel myTotalPublished = new JLabel("0");
    private final JLabel myCurrentConnections = new JLabel("0");

    /**
     * The value labels here are written only by UpdateTask.
     */
    private final fStatusPanel myRatesPanel = new fStatusPanel("Rates");
    private final JLabel myConnections = new JLabel("0");
    private final JLabel myConsumed = new JLabel("0");
    private final JLabel myPublished = new JLabel("0");

    /**
     * The constructor captions these "Consumed" and "Published", but jbInit pairs each tx label
     * with a published value and each rx label with a consumed value; register sets the captions
     * to match.
     */
    private final JLabel txLabel1;
    private final JLabel rxLabel1;
    private final JLabel txLabel2;
    private final JLabel rxLabel2;

    /**
     * Stays null until register and again after deregister; update() dereferences it without a
     * check.
     */
    private nServiceNode myNode = null;

    private final JPanel status_panel = new JPanel();
    private final JPanel graph_panel = new JPanel();
    private boolean addToGraph = false;

    private final JPanel myMemoryChartPanel = new JPanel();
    /**
     * Both charts also join the main frame's chart updater, which deregister and register remove
     * them from and add them to.
     */
    private final fDualChart myPubChart = new fDualChart("Published", "Total", "Rate", 100f, true);
    private final fDualChart mySubChart = new fDualChart("Consumed", "Total", "Rate", 100f, true);
    private final FlowLayout flowLayout2 = new FlowLayout();
    private final JPanel myEventChartPanel = new JPanel();

    private final GridLayout gridLayout2;
    private final GridLayout gridLayout3;
    private final BorderLayout borderLayout1;
    private final CardLayout cardLayout3 = new CardLayout();
    private final CardLayout cardLayout4;
    private final FlowLayout flowLayout1 = new FlowLayout();

    /**
     * Volatile because reSchedule reads it on the scheduler thread while register and deregister
     * write it.
     */
    private volatile boolean run = true;

    /**
     * Acts as the identity of the current task: any earlier task fails the myTask == this test and
     * stops rescheduling.
     */
    private volatile UpdateTask myTask = null;

    public nServiceStatus()
    {
        gridLayout2 = new GridLayout();
        gridLayout3 = new GridLayout();
        borderLayout1 = new BorderLayout();
        cardLayout4 = new CardLayout();

        txLabel1 = new JLabel("Consumed");
        rxLabel1 = new JLabel("Published");

        txLabel2 = new JLabel("Consumed");
        rxLabel2 = new JLabel("Published");

        try
        {
            // Any exception is only printed, so the panel may be left partly built.
            jbInit();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("information.png");
    }

    /**
     * Component initialization
     */
    void jbInit()
    {
        setLayout(borderLayout1);
        setToolTipText("This panel shows the status of the selected Universal Messaging resource");

        myMemoryChartPanel.setLayout(flowLayout2);
        myMemoryChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Published Event History"));
        myEventChartPanel.setLayout(flowLayout1);
        myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Consumed Event History"));

        status_panel.setLayout(gridLayout2);
        // Two columns put the totals and rates panels side by side, and the 2x1 grid stacks the
        // published chart above the consumed chart.
        gridLayout2.setColumns(2);
        gridLayout3.setRows(2);
        gridLayout3.setColumns(1);
        graph_panel.setLayout(gridLayout3);
        // These card layouts replace the flow layouts set above, so each titled panel fills with
        // its single named chart.
        myEventChartPanel.setLayout(cardLayout3);
        myMemoryChartPanel.setLayout(cardLayout4);
        add(graph_panel, BorderLayout.CENTER);

        graph_panel.add(myMemoryChartPanel, null);
        myMemoryChartPanel.add(myPubChart, "myPubChart");
        graph_panel.add(myEventChartPanel, null);

        myEventChartPanel.add(mySubChart, "mySubChart");

        status_panel.add(myTotalsPanel, null);
        status_panel.add(myRatesPanel, null);

        add(status_panel, BorderLayout.SOUTH);

        // addStatus pairs a caption label with the value label shown beside it.
        myTotalsPanel.addStatus(txLabel1, myTotalPublished);
        myTotalsPanel.addStatus(rxLabel1, myTotalConsumed);

        myRatesPanel.addStatus(txLabel2, myPublished);
        myRatesPanel.addStatus(rxLabel2, myConsumed);

        myTotalsPanel.addStatus(new JLabel("Connections"), myTotalConnections);
        myTotalsPanel.addStatus(new JLabel("Current"), myCurrentConnections);

        myRatesPanel.addStatus(new JLabel("Connections"), myConnections);

        // Both charts join the shared chart updater here, leave it in deregister and rejoin it
        // in register.
        nMainFrame.getChartUpdater().addChart(myPubChart);
        nMainFrame.getChartUpdater().addChart(mySubChart);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#deregister()
     */

    @Override
    public void deregister()
    {
        if (myNode != null)
        {
            // Stops observing first, so later node notifications no longer reach update() after
            // myNode is nulled.
            myNode.deleteObserver(this);
            myNode = null;
        }

        nMainFrame.getChartUpdater().delChart(myPubChart);
        nMainFrame.getChartUpdater().delChart(mySubChart);
        // Resetting clears the plotted history, so the next registered node starts with empty
        // charts.
        myPubChart.reset();
        mySubChart.reset();
        // The running task returns -1 at its next reSchedule; until then, execute already skips
        // because myNode is null.
        run = false;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getName()
     */

    @Override
    public String getName()
    {
        return "Status";
    }

    public nNode getNode()
    {
        return myNode;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#register(com.zalvavio.nirvana.nAdminAPI.nNode)
     */

    @Override
    public void register(nNode node)
    {
        // Detaches any previous node so that its notifications stop reaching update().
        if (myNode != null) myNode.deleteObserver(this);

        // A node that is not an nServiceNode throws ClassCastException here, before any state
        // beyond the old observer is changed.
        myNode = (nServiceNode) node;
        myNode.addObserver(this);

        txLabel1.setText("Published");
        rxLabel1.setText("Consumed");

        txLabel2.setText("Published");
        rxLabel2.setText("Consumed");

        // Fills the totals at once instead of waiting for the node's first notification.
        update(myNode, null);
        // The interval is used as both the first delay and the repeat period; e.g. 2000 ms gives a
        // first run after 2000 ms and then one every 2000 ms.
        long time = myNode.getRealm().getUpdateInterval();
        final UpdateTask task = new UpdateTask(time);
        // myTask is set before scheduling, so the new task passes its identity check and any
        // earlier task stops.
        myTask = task;
        // Re-adds the charts that deregister removed from the chart updater.
        nMainFrame.getChartUpdater().addChart(myPubChart);
        nMainFrame.getChartUpdater().addChart(mySubChart);
        // Setting run before addTask lets the new task's first reSchedule keep it repeating.
        run = true;
        fThreadScheduler.getInstance().addTask(task, time);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */

    @Override
    public void update(Observable obs, Object arg)
    {
        // Reads from myNode rather than obs, so a call is only valid after register has set
        // myNode.
        myCurrentConnections.setText("" + myNode.getCurrentNoOfConnections());

        myTotalConnections.setText("" + myNode.getTotalNoOfConnections());

        myTotalConsumed.setText("" + myNode.getTotalConsumed());
        myTotalPublished.setText("" + myNode.getTotalPublished());
    }
}
