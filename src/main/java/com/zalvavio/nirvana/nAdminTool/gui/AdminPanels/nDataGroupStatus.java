/*
 * Shows the totals, rates and published/consumed history charts for one data group node. The
 * constructor builds the layout and adds both charts to the shared chart updater. register then
 * makes the panel an observer of the node and starts a repeating UpdateTask timed by the realm's
 * update interval. Node notifications refresh the totals labels on the event dispatch thread, and
 * each task run refreshes the rates and feeds the charts. deregister detaches from the node, shuts
 * the charts down and clears run so the task stops repeating.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class nDataGroupStatus extends nBaseAdminPanel
{
    private final fStatusPanel myTotalsPanel = new fStatusPanel("Totals");
    private final JLabel myTotalConnections = new JLabel("0");
    private final JLabel myCurrentConnections = new JLabel("0");
    private final JLabel myTotalConsumed = new JLabel("0");
    private final JLabel myTotalPublished = new JLabel("0");

    private final fStatusPanel myRatesPanel = new fStatusPanel("Rates");
    private final JLabel myConsumed = new JLabel("0");
    private final JLabel myPublished = new JLabel("0");
    private final JLabel myFanout = new JLabel("0");
    private final JLabel lblFanout = new JLabel("Fanout (ms)");
    private final JLabel myLastEID = new JLabel("0");
    /**
     * Captions for the totals panel (1) and the rates panel (2); the text set here is replaced in
     * register.
     */
    private final JLabel txLabel1 = new JLabel("Consumed");
    private final JLabel rxLabel1 = new JLabel("Published");
    private final JLabel txLabel2 = new JLabel("Consumed");
    private final JLabel rxLabel2 = new JLabel("Published");
    
    /**
     * Null until register and again after deregister; the task's event dispatch thread run checks
     * it, so a run queued after deregister does nothing.
     */
    private nDataGroupNode myNode = null;

    @Override
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("information.png");
    }

    /**
     * An exception from building the layout is printed and swallowed, so construction never fails
     * but the panel may be left partly built.
     */
    public nDataGroupStatus()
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
        // Empties this panel; jbInit, the only code that adds the components, runs only from the
        // constructor.
        removeAll();
        if (myNode != null)
        {
            myNode.deleteObserver(this);
            myNode = null;
        }
        
        // Charts are cleared, taken off the shared updater and closed, then removed from their
        // card panels, undoing what jbInit set up.
        myPubChart.reset();
        mySubChart.reset();
        nMainFrame.getChartUpdater().delChart(myPubChart);
        nMainFrame.getChartUpdater().delChart(mySubChart);
        myPubChart.close();
        mySubChart.close();
        myEventChartPanel.remove(mySubChart);
        myMemoryChartPanel.remove(myPubChart);
        graph_panel.remove(myEventChartPanel);
        graph_panel.remove(myMemoryChartPanel);
        // With run false, the current task's next reSchedule returns -1 and the task is not run
        // again.
        run = false;
    }

    @Override
    public void register(nNode node)
    {
        // Re-registering detaches from the previous node first, so only the new node notifies this
        // panel.
        if (myNode != null)
        {
            myNode.deleteObserver(this);
        }
        // The cast throws ClassCastException for any node that is not an nDataGroupNode.
        myNode = (nDataGroupNode) node;

        myNode.addObserver(this);
        
        // jbInit paired txLabel1/txLabel2 with published values and rxLabel1/rxLabel2 with
        // consumed values, so these captions now match the values beside them.
        txLabel1.setText("Published");
        rxLabel1.setText("Consumed");
        
        txLabel2.setText("Published");
        rxLabel2.setText("Consumed");
        
        // Fills the totals on the calling thread at once, so they show before the first
        // notification or task run.
        monitorUpdate();
        // The realm's update interval is both the first delay and, through reSchedule, the repeat
        // period. Every register call schedules a new UpdateTask, which replaces the previous one.
        long updateInterval = myNode.getRealmNode().getUpdateInterval();
        UpdateTask task = new UpdateTask(updateInterval);
        myTask = task;
        fThreadScheduler.getInstance().addTask(task, updateInterval);

    }

    /**
     * Observer callback from the node; the refresh is posted to the event dispatch thread, where
     * the Swing labels are changed.
     */
    @Override
    public void update(Observable observable, Object o)
    {
        SwingUtils.runOnEventDispatchThread( new Runnable()
        {

            public void run()
            {
                update();
            }
        });
    }

    /**
     * Refreshes totals, stream counts, last event ID and fanout time; if a getter throws, the
     * exception is logged at info level and the labels after it keep their old text.
     */
    private void update()
    {
        try
        {
            myTotalConnections.setText(""+myNode.getTotalStreamCount());
            myCurrentConnections.setText(""+myNode.getStreamCount());
            myTotalConsumed.setText(""+myNode.getTotalConsumed());
            myTotalPublished.setText(""+myNode.getTotalPublished());
            myLastEID.setText(""+myNode.getLastEID());
            myFanout.setText(""+myNode.getFanoutTime());
        }
        catch (Exception e)
        {
            nConstants.logger.info(e);
        }
    }

    /**
     * Same reads as update, but on whichever thread calls it; register calls it directly rather
     * than posting it.
     */
    private void monitorUpdate()
    {
        try
        {
            myTotalConnections.setText(""+myNode.getTotalStreamCount());
            myCurrentConnections.setText(""+myNode.getStreamCount());
            myTotalConsumed.setText(""+myNode.getTotalConsumed());
            myTotalPublished.setText(""+myNode.getTotalPublished());
            myLastEID.setText(""+myNode.getLastEID());
            myFanout.setText(""+myNode.getFanoutTime());
        }
        catch (Exception e)
        {
            nConstants.logger.info(e);
        }
    }

    /**
     * Repeating scheduler task: each execute posts rate and chart updates to the event dispatch
     * thread, and reSchedule decides whether it runs again.
     */
    private class UpdateTask extends fScheduledTask
    {
        private final long updateTime;

        public UpdateTask(long updateTime)
        {
            this.updateTime = updateTime;
        }

        @Override
        public void execute()
        {
            SwingUtils.runOnEventDispatchThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // A task replaced by a later register, or one whose panel has no node, skips
                    // the update, so only the newest task feeds the charts.
                    if (myNode != null && UpdateTask.this == myTask)
                    {
                        myPublished.setText(""+myNode.getPublishRate());
                        myConsumed.setText(""+myNode.getConsumedRate());
                        myFanout.setText(""+myNode.getFanoutTime());
                        // Each chart takes the running total and the current rate, matching the
                        // Total and Rate series named where the chart is built.
                        myPubChart.addData(myNode.getTotalPublished(), myNode.getPublishRate());
                        mySubChart.addData(myNode.getTotalConsumed(), myNode.getConsumedRate());
                    }
                }
            });
        }

        /**
         * A non-negative return repeats the task after updateTime. -1 is returned once deregister
         * has cleared run, or once a later register has replaced this task.
         */
        @Override
        public long reSchedule()
        {
            if (run && this == myTask)
            {
                return updateTime;
            }
            else
            {
                return -1;
            }
        }

    }

    /**
     * Cleared by deregister and read by reSchedule on the scheduler's thread.
     */
    private boolean run = true;

    /**
     * The task from the latest register; volatile because the scheduler thread and the event
     * dispatch thread both compare tasks against it.
     */
    private volatile UpdateTask myTask = null;

    private final JPanel status_panel = new JPanel();
    private final JPanel graph_panel = new JPanel();
    private final JPanel myMemoryChartPanel = new JPanel();
    private final fDualChart myPubChart = new fDualChart("Published","Total","Rate",100,true);
    private final fDualChart mySubChart = new fDualChart("Consumed","Total","Rate",100,true);
    private final FlowLayout flowLayout2 = new FlowLayout();
    private final JPanel myEventChartPanel = new JPanel();
    private final GridLayout gridLayout2 = new GridLayout();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final FlowLayout flowLayout1 = new FlowLayout();
    private final GridLayout gridLayout1 = new GridLayout();
    private final CardLayout cardLayout2 = new CardLayout();
    private final CardLayout cardLayout3 = new CardLayout();

    void jbInit()
    {
        this.setLayout(borderLayout1);
        this.setToolTipText("This panel shows the staus of the selected Universal Messaging resource");

        // setup panels for graphs
        myMemoryChartPanel.setLayout(flowLayout2);
        myMemoryChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
                fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),
                "Published Event History"));
        myMemoryChartPanel.setMinimumSize(new Dimension(0, 0));
        myMemoryChartPanel.setPreferredSize(new Dimension(0, 0));
        myEventChartPanel.setLayout(flowLayout1);
        myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
                fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),
                "Consumed Event History"));
        myEventChartPanel.setMinimumSize(new Dimension(0, 0));
        myEventChartPanel.setPreferredSize(new Dimension(0, 0));
        status_panel.setLayout(gridLayout2);
        gridLayout2.setColumns(3);
        graph_panel.setLayout(gridLayout1);
        // These card layouts replace the flow layouts set above, so each chart panel shows its one
        // chart as its only card.
        myEventChartPanel.setLayout(cardLayout3);
        myMemoryChartPanel.setLayout(cardLayout2);
        this.setMinimumSize(new Dimension(0, 0));
        this.setPreferredSize(new Dimension(0, 0));
        // Two rows and one column: the consumed chart, added first, sits above the published
        // chart.
        gridLayout1.setRows(2);
        gridLayout1.setColumns(1);
        graph_panel.add(myEventChartPanel, null);
        myEventChartPanel.add(mySubChart, "mySubChart");
        graph_panel.add(myMemoryChartPanel, null);
        myMemoryChartPanel.add(myPubChart, "myPubChart");

        status_panel.add(this.myTotalsPanel, null);
        status_panel.add(this.myRatesPanel, null);

        this.add(status_panel, BorderLayout.SOUTH);
        this.add(graph_panel, BorderLayout.CENTER);
        // Each addStatus pairs a caption with a value label, in the order shown from top to
        // bottom.
        myTotalsPanel.addStatus(txLabel1,myTotalPublished);
        myTotalsPanel.addStatus(rxLabel1,myTotalConsumed);
        myTotalsPanel.addStatus(new JLabel("Event ID"),myLastEID);
        myTotalsPanel.addStatus(new JLabel("Current Streams"), myCurrentConnections);
        myTotalsPanel.addStatus(new JLabel("Total Streams"), myTotalConnections);

      myRatesPanel.addStatus(txLabel2,myPublished);
      myRatesPanel.addStatus(rxLabel2,myConsumed);
      myRatesPanel.addStatus(lblFanout,myFanout);
      
      // In order for the charts to update, they need to be added to the updater thread
     nMainFrame.getChartUpdater().addChart(myPubChart);
     nMainFrame.getChartUpdater().addChart(mySubChart);
    }
}
