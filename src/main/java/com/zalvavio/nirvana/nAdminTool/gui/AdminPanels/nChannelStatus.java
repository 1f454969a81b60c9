/*
 * Shows live statistics for a channel or queue: label panels for totals, rates and the event
 * store, and two dual charts of published and consumed history. register observes the node, fills
 * the labels at once and schedules an UpdateTask at the realm's update interval. Observer
 * notifications refresh the totals on the Swing event thread, while the task refreshes the rate
 * labels and feeds the charts. deregister stops observing, unhooks and closes the charts, and
 * clears run so the task stops asking to be rescheduled.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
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
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * This panel allows for viewing of the status of a Universal Messaging Channel
 * 
 */
public class nChannelStatus extends nBaseAdminPanel
{
	private final fStatusPanel myTotalsPanel = new fStatusPanel("Totals");
	private final JLabel myTotalConnections = new JLabel("0");
	private final JLabel myCurrentConnections = new JLabel("0");
	private final JLabel myTotalConsumed = new JLabel("0");
	private final JLabel myTotalPublished = new JLabel("0");
	private final JLabel myMemoryUsage = new JLabel("0");
	private final fStatusPanel myRatesPanel = new fStatusPanel("Rates");
	private final JLabel myConnections = new JLabel("0");
	private final JLabel myConsumed = new JLabel("0");
	private final JLabel myPublished = new JLabel("0");
	private final JLabel myFanout = new JLabel("0");
	private final JLabel lblFanout= new JLabel("Fanout (ms)");
	
	private final fStatusPanel myStorePanel = new fStatusPanel("Event Store");
	private final JLabel myCacheHitRatio = new JLabel("0");
	private final JLabel myPercentFree = new JLabel("0");
	private final JLabel myNoOfEvents = new JLabel("0");
	private final JLabel myLastEID = new JLabel("0");
	private final JLabel myUsedSpace = new JLabel("0");

	private final JLabel txLabel1 = new JLabel("Consumed");
	private final JLabel rxLabel1 = new JLabel("Published");
	private final JLabel txLabel2 = new JLabel("Consumed");
	private final JLabel rxLabel2 = new JLabel("Published");

	private final JLabel conxLabel1 = new JLabel("Connections");
	private nLeafNode myNode = null;
	/**
	 * The first task run only sets this, so the charts start receiving samples from the second run
	 * onward.
	 */
	private boolean addToGraph = false;
	private final JPanel status_panel = new JPanel();
	private final JPanel graph_panel = new JPanel();

	private final JPanel myMemoryChartPanel = new JPanel();
	private final fDualChart myPubChart = new fDualChart("Published", "Total", "Rate", 100.0f, true);
	private final fDualChart mySubChart = new fDualChart("Consumed", "Total", "Rate", 100.0f, true);
	private final FlowLayout flowLayout2 = new FlowLayout();
	private final JPanel myEventChartPanel = new JPanel();
	private final GridLayout gridLayout2 = new GridLayout();
	private final BorderLayout borderLayout1 = new BorderLayout();
	private final FlowLayout flowLayout1 = new FlowLayout();
	private final GridLayout gridLayout1 = new GridLayout();
	private final CardLayout cardLayout2 = new CardLayout();
	private final CardLayout cardLayout3 = new CardLayout();
	/**
	 * Cleared by deregister and never set back to true, so a task scheduled by a later register is
	 * not rescheduled after its first run.
	 */
	private boolean run = true;
	/**
	 * The task of the latest register; an earlier one ends at its next run.
	 */
	private volatile UpdateTask myTask = null;


	
	/**
	 * Constructor
	 */
	public nChannelStatus()
	{
		super();
		try
		{
			// Layout errors are printed rather than thrown, so construction always completes.
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	void jbInit()
	{
		this.setLayout(borderLayout1);
		this.setToolTipText("This panel shows the status of the selected Universal Messaging resource");
		myMemoryChartPanel.setLayout(flowLayout2);
		myMemoryChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Published Event History"));
		myMemoryChartPanel.setMinimumSize(new Dimension(0, 0));
		myMemoryChartPanel.setPreferredSize(new Dimension(0, 0));
		myEventChartPanel.setLayout(flowLayout1);
		myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Consumed Event History"));
		myEventChartPanel.setMinimumSize(new Dimension(0, 0));
		myEventChartPanel.setPreferredSize(new Dimension(0, 0));
		status_panel.setLayout(gridLayout2);
		gridLayout2.setColumns(3);
		graph_panel.setLayout(gridLayout1);
		// These CardLayouts replace the FlowLayouts set above, so each chart is the only card and
		// fills its titled panel.
		myEventChartPanel.setLayout(cardLayout3);
		myMemoryChartPanel.setLayout(cardLayout2);
		this.setMinimumSize(new Dimension(0, 0));
		this.setPreferredSize(new Dimension(0, 0));
		// Two rows, one column: the consumed chart on top and the published chart below.
		gridLayout1.setRows(2);
		gridLayout1.setColumns(1);
		graph_panel.add(myEventChartPanel, null);
		myEventChartPanel.add(mySubChart, "mySubChart");
		graph_panel.add(myMemoryChartPanel, null);
		myMemoryChartPanel.add(myPubChart, "myPubChart");
		status_panel.add(myTotalsPanel, null);
		status_panel.add(myRatesPanel, null);
		status_panel.add(myStorePanel, null);
		this.add(status_panel, BorderLayout.SOUTH);
		this.add(graph_panel, BorderLayout.CENTER);
		// The label texts here are placeholders; register rewrites them to Published/Consumed for
		// channels or Pushed/Popped for queues.
		myTotalsPanel.addStatus(txLabel1, myTotalPublished);
		myTotalsPanel.addStatus(rxLabel1, myTotalConsumed);
		myTotalsPanel.addStatus(new JLabel("Event ID"), myLastEID);
		myTotalsPanel.addStatus(new JLabel("Curent Connections"), myCurrentConnections);
		myTotalsPanel.addStatus(new JLabel("Total Connections"), myTotalConnections);
		
		myRatesPanel.addStatus(txLabel2, myPublished);
		myRatesPanel.addStatus(rxLabel2, myConsumed);
		myRatesPanel.addStatus(conxLabel1, myConnections);
		myRatesPanel.addStatus(lblFanout, myFanout);
		
		myStorePanel.addStatus(new JLabel("Used Space"), myUsedSpace);
		myStorePanel.addStatus(new JLabel("Events"), myNoOfEvents);
		myStorePanel.addStatus(new JLabel("Memory Usage"), myMemoryUsage);
		myStorePanel.addStatus(new JLabel("% Free"), myPercentFree);
		myStorePanel.addStatus(new JLabel("Cache Hit"), myCacheHitRatio);

		// The charts are registered with the chart updater once per instance here, and deregister
		// removes them again.
		nMainFrame.getChartUpdater().addChart(myPubChart);
		nMainFrame.getChartUpdater().addChart(mySubChart);
	}

        @Override
	public void deregister()
	{
		this.removeAll();
		// The null check lets deregister run before any register or a second time without failing.
		if (myNode != null){
			myNode.deleteObserver(this);
			myNode = null;
		}
		// Charts are reset and removed from the updater before being closed, so the updater no
		// longer touches them after close.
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
		// Makes reSchedule return -1 so the running UpdateTask is not scheduled again.
		run = false;

	}

	@Override
	public String getName()
	{
		return "Status";
	}

        @Override
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("information.png"); //$NON-NLS-1$
	}

	public nNode getNode()
	{
		return this.myNode;
	}

        @Override
	public void register(nNode node)
	{
		// Stops observing the previous node so only the current one drives updates.
		if (myNode != null) {myNode.deleteObserver(this);}
		myNode = (nLeafNode) node;
		myNode.addObserver(this);
		if (myNode.isChannel())
		{
			txLabel1.setText("Published");
			rxLabel1.setText("Consumed");
			txLabel2.setText("Published");
			rxLabel2.setText("Consumed");
		}
		else
		{
			txLabel1.setText("Pushed");
			rxLabel1.setText("Popped");
			txLabel2.setText("Pushed");
			rxLabel2.setText("Popped");
		}
		// Fills every label at once on the calling thread, including fanout time, which the
		// observer refresh does not set.
		monitorUpdate();

                //Schedule periodic refresh of the rates and charts
                final long updateInterval = myNode.getRealm().getUpdateInterval();
                // Each call schedules a new task; it keeps running until deregister clears run or
                // the next register replaces it.
                final UpdateTask task = new UpdateTask(updateInterval);
                myTask = task;
                fThreadScheduler.getInstance().addTask(task, updateInterval);
	}

        @Override
	public void update(Observable obs, Object obj)
	{
		// Notifications may arrive off the event thread, so the label refresh is handed to the
		// Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                nChannelStatus.this.update();
                        }
                });
	}

	private void update()
	{
				
                // Same values as monitorUpdate except fanout time, which is therefore only
                // refreshed on register.
                myTotalConnections.setText("" + myNode.getTotalNoOfConnections());
                myCurrentConnections.setText("" + myNode.getCurrentNoOfConnections());
                myTotalConsumed.setText("" + myNode.getTotalConsumed());
                myTotalPublished.setText("" + myNode.getTotalPublished());
                // Memory usage is shown in megabytes and used space in kilobytes, by dividing by
                // 1024 × 1024 and by 1024.
                myMemoryUsage.setText("" + (myNode.getMemoryUsage() / (1024 * 1024)) + "M");
                myNoOfEvents.setText("" + myNode.getCurrentNumberOfEvents());
                myPercentFree.setText("" + myNode.getPercentageFreeInStore() + "%");
                myCacheHitRatio.setText("" + myNode.getCacheHitRatio());
                myLastEID.setText("" + myNode.getLastEID());
                myUsedSpace.setText("" + (myNode.getUsedSpace() / 1024) + "K");
		
	}

	private void monitorUpdate()
	{
		myTotalConnections.setText("" + myNode.getTotalNoOfConnections());
		myCurrentConnections.setText("" + myNode.getCurrentNoOfConnections());
		myTotalConsumed.setText("" + myNode.getTotalConsumed());
		myTotalPublished.setText("" + myNode.getTotalPublished());
		myMemoryUsage.setText("" + (myNode.getMemoryUsage() / (1024 * 1024)) + "M");
		myNoOfEvents.setText("" + myNode.getCurrentNumberOfEvents());
		myPercentFree.setText("" + myNode.getPercentageFreeInStore() + "%");
		myCacheHitRatio.setText("" + myNode.getCacheHitRatio());
		myLastEID.setText("" + myNode.getLastEID());
		myUsedSpace.setText("" + (myNode.getUsedSpace() / 1024) + "K");
		myFanout.setText("" + myNode.getFanoutTime());
		
	}

    private class UpdateTask extends fScheduledTask
    {
        private final long updateTime;
    
        public UpdateTask(long updateTime)
        {
            this.updateTime = updateTime;
        }
    
        public void execute()
        {
            // Skips the work once deregister has cleared the node or a later register replaced it.
            if (myNode != null && myTask == this)
            {
                // Label text and chart data are changed on the event dispatch thread, keeping
                // Swing access on one thread.
                SwingUtils.runOnEventDispatchThread(new Runnable()
                {         
                    @Override
                    public void run()
                    {
                        // Rates use one decimal in the default locale; for example a rate of
                        // 12.345 is shown as 12.3.
                        myPublished.setText("" + String.format( "%.1f", myNode.getPublishRate() ));
                        myConsumed.setText("" + String.format( "%.1f", myNode.getConsumedRate() ));
                        myConnections.setText("" + String.format( "%.1f", myNode.getConnectionRate() ));
                        if (addToGraph)
                        {
                            // Each sample adds the running total together with the current rate to
                            // the matching chart.
                            myPubChart.addData(myNode.getTotalPublished(), myNode.getPublishRate());
                            mySubChart.addData(myNode.getTotalConsumed(), myNode.getConsumedRate());
                        }
                        else
                        {
                            addToGraph = true;
                        }
                    }
                });
            }   
        }
            
        public long reSchedule()
        {
            // Returns the same interval while run is set and this is the latest register's task,
            // and -1 otherwise.
            if (run && myTask == this){
                return updateTime;
            }else{
                return -1;
            }
            
        }    
    }
}
