/*
 * Shows cluster-wide connection and event totals, per-second rates and a moving-average event
 * chart for the clusters node passed to register. register seeds one counter entry per realm in
 * every cluster and observes the node and each realm, and update refreshes those entries as
 * notifications arrive. Once a second a statsUpdate task sums the entries into eStats and then, on
 * the event dispatch thread, refreshes the labels, works out rates against the previous tick's
 * baselines and plots ten-tick averages. The mutex serialises the observer callbacks, the
 * scheduler thread and the event dispatch thread over the shared counters.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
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

public class nClusterSummaryInfoPanel extends nBaseAdminPanel
{

	private final JLabel myTotalConnections		= new JLabel("0");
	private final JLabel myCurrentConnections	= new JLabel("0");
	private final JLabel myConnectionRate		= new JLabel("0");
	private final JLabel	myEventsConsumed		= new JLabel("0");
	private final JLabel myEventsPublished		= new JLabel("0");
	private final JLabel myConsumedRate			= new JLabel("0");
	private final JLabel myPublishedRate			= new JLabel("0");
	private nConfigEntry myEntry					= null;
	private nClusters myNode					= null;
	/**
	 * Baselines from the previous tick: the published, consumed and total-connection counts, plus
	 * the wall-clock time they were taken. Each tick's rates are the change since these values
	 * divided by the elapsed seconds.
	 */
	private long myLastPub						= 0;
	private long myLastCon						= 0;
	private long myLastTime						= 0;
	private long myLastConnection				= 0;
	/**
	 * Server time of the last realm notification that came with a null argument.
	 */
	private long myLastUpdateTime				= 0;
	private final fStatusPanel myEventPanel		= new fStatusPanel("Event Status");
	private final JPanel status_panel			= new JPanel();
	private final fStatusPanel myConnectionPanel	= new fStatusPanel("Connection Status");
	private final JPanel graph_panel			= new JPanel();
	private final CardLayout cardLayout2		= new CardLayout();
	private final fDualChart myEventChart		= new fDualChart("Event History", "Published", "Consumed", 100f, true);
	private final JPanel myEventChartPanel		= new JPanel();
	private final GridLayout gridLayout2		= new GridLayout();
	private final GridLayout gridLayout3		= new GridLayout();
	private final BorderLayout borderLayout1	= new BorderLayout();
	/**
	 * Lets the first tick after construction set baselines without plotting. It is a panel field,
	 * so a later register does not reset it.
	 */
	private boolean isFirstData					= true;
	private final nMultipleRealmTotalsPanel myTotals	= new nMultipleRealmTotalsPanel();
	/**
	 * Last known counters per realm, keyed by realm name, so realms that share a name share one
	 * entry.
	 */
	private final Hashtable<String, realmStats> stats =new  Hashtable<String, realmStats>();
	/**
	 * Cluster-wide sums; each tick rebuilds them from the per-realm entries in stats.
	 */
	private final enterpriseStats eStats			= new enterpriseStats();
	/**
	 * Guards stats, eStats and the baselines, which the observer callbacks, the scheduler thread
	 * and the event dispatch thread all touch.
	 */
	private final Object mutex = new Object();
	/**
	 * The repeating task of the current registration; deregister clears it, which ends the task.
	 */
	private volatile statsUpdate myTask = null;

	@Override
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("information.png");
	}

	public nClusterSummaryInfoPanel()
	{
		// An exception here is only printed, which leaves the panel partly built.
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
	 * Places the event chart in the center and a one-row, three-column strip of totals, event
	 * status and connection status along the bottom. It then hands the chart to the main frame's
	 * chart updater.
	 */
	void jbInit()
	{
		setLayout(borderLayout1);
		myEventChartPanel.setLayout(cardLayout2);
		myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor() ,fIconLoader.getBorderShadowColor() ),"Event History"));
		status_panel.setLayout(gridLayout2);
		gridLayout2.setRows(1);
		gridLayout2.setColumns(3);
		graph_panel.setLayout(gridLayout3);
		add(graph_panel,  BorderLayout.CENTER);
		graph_panel.add(myEventChartPanel, null);
		myEventChartPanel.add(myEventChart, "myEventChart");
		status_panel.add(myTotals, null);
		status_panel.add(myEventPanel, null);
		status_panel.add(myConnectionPanel, null);
		add(status_panel, BorderLayout.SOUTH);
		myEventPanel.addStatus(new JLabel("Consumed"), myEventsConsumed);
		myEventPanel.addStatus(new JLabel("Published"), myEventsPublished);
		myEventPanel.addStatus(new JLabel("Consumed/Sec"), myConsumedRate);
		myEventPanel.addStatus(new JLabel("Published/Sec"), myPublishedRate);
		myConnectionPanel.addStatus(new JLabel("Total"), myTotalConnections);
		myConnectionPanel.addStatus(new JLabel("Current"), myCurrentConnections);
		myConnectionPanel.addStatus(new JLabel("Rate"), myConnectionRate);
		nMainFrame.getChartUpdater().addChart(myEventChart);
	}

	@Override
	public String getName()
	{
		// Sets the tooltip as a side effect each time the name is read.
		setToolTipText("This panels shows the summary status of the managed clusters");
		return("Clusters Summary");
	}

	public nNode getNode()
	{
		return(myNode);
	}

	@Override
	public void deregister()
	{
		// Stops observing the clusters node and every realm in its clusters. Clearing myTask
		// afterwards makes the running task stop rescheduling.
		if (myNode != null)
		{
			myNode.deleteObserver(this);
			Enumeration en = myNode.getClusters();
			while(en.hasMoreElements())
			{
				Enumeration en2 = ((nClusterNode)en.nextElement()).getNodes();
				while(en2.hasMoreElements())
					((nRealmNode)en2.nextElement()).deleteObserver(this);
			}
			myNode = null;
		}
		if(myEntry!=null)
		{
			myEntry.deleteObserver(this);
			myEntry = null;
		}
		myTask = null;
		myTotals.deregister();
		myEventChart.reset();

	}

	@Override
	public void register(nNode node)
	{
		myLastTime = System.currentTimeMillis();
		if(myNode!=null)
			myNode.deleteObserver(this);
		// The node must be an nClusters, or this cast throws ClassCastException.
		myNode = (nClusters)node;
		myNode.addObserver(this);
		myTotals.register(myNode);
		// Seeds one stats entry per realm across all clusters and adds its counters into eStats.
		// Each realm is also observed, so later changes reach update.
		Enumeration en = myNode.getClusters();
		while(en.hasMoreElements())
		{
			nClusterNode cluster = (nClusterNode)en.nextElement();
			Enumeration en2  = cluster.getNodes();
			while(en2.hasMoreElements())
			{
				nRealmNode realm = (nRealmNode)en2.nextElement();
				realmStats stats = new realmStats();
				stats.connections = realm.getCurrentConnections();
				stats.totalConnections = realm.getTotalConnections();
				stats.consumed = realm.getTotalSubscribed();
				stats.published = realm.getTotalPublished();
				eStats.connections+=stats.connections;
				eStats.totalConnections+=stats.totalConnections;
				eStats.consumed+=stats.consumed;
				eStats.published+=stats.published;
				realm.addObserver(this);
				this.stats.put(realm.getName(), stats);
			}
		}
		updateCounts();
		myEventsConsumed.setText(""+eStats.consumed);
		myEventsPublished.setText(""+eStats.published);
		// Baselines for the first published, consumed and connection rates.
		myLastPub = eStats.published;
		myLastCon = eStats.consumed;
		myLastConnection = eStats.totalConnections;

		// First run comes after 1000 ms; reSchedule keeps it repeating every second until
		// deregister or the next register replaces it.
		myTask = new statsUpdate();
		fThreadScheduler.getInstance().addTask(myTask, 1000);

	}

	void updateCounts()
	{
		myCurrentConnections.setText(""+eStats.connections);
		myEventsConsumed.setText(""+eStats.consumed);
		myEventsPublished.setText(""+eStats.published);
		myTotalConnections.setText(""+eStats.totalConnections);
	}

	public void update(Observable o, Object arg)
	{
		// Runs on whichever thread notifies and only changes stored counters; the labels change on
		// the next tick.
		synchronized(mutex)
		{
			// A notification from an nRealms observable with a realm argument walks all clusters.
			// Any realm not yet in stats starts being tracked, and its counters are added to the
			// totals.
			if(o instanceof nRealms)
			{
				if(arg instanceof nRealmNode)
				{
					Enumeration en = myNode.getClusters();
					while(en.hasMoreElements())
					{
						nClusterNode cluster = (nClusterNode)en.nextElement();
						Enumeration en2 = cluster.getNodes();
						while(en2.hasMoreElements())
						{
							nRealmNode realm = (nRealmNode)en2.nextElement();
							realmStats stats = this.stats.get(realm.getName());
							if(stats == null)
							{
								stats = new realmStats();
								updateRealmStats(stats, realm);
								eStats.connections+=stats.connections;
								eStats.totalConnections+=stats.totalConnections;
								eStats.consumed+=stats.consumed;
								eStats.published+=stats.published;
								realm.addObserver(this);
								this.stats.put(realm.getName(), stats);
							}
						}
					}
				}
			}
			else
			{
				// A notification from a realm overwrites that realm's stored counters with its
				// current ones.
				if(o instanceof nRealmNode)
				{
					nRealmNode realm = (nRealmNode)o;
					realmStats stats = this.stats.get(realm.getName());
					updateRealmStats(stats, realm);
					// With a null argument, the realm's server time is kept in myLastUpdateTime.
					if(arg==null)
					{
						long t = realm.getServerTime().getTime();
						if(myLastUpdateTime == t) return; //no change on this node
						myLastUpdateTime = t;
					}
				}
			}
		}
	}

	/**
	 * Copies the four counters from the realm into the entry; the entry must not be null.
	 */
	private void updateRealmStats(realmStats stats, nRealmNode realm)
	{
			stats.connections = realm.getCurrentConnections();
			stats.totalConnections = realm.getTotalConnections();
			stats.consumed = realm.getTotalSubscribed();
			stats.published = realm.getTotalPublished();
	}

	private static class realmStats
	{
		long totalConnections;
		long connections;
		long consumed;
		long published;
	}

	/**
	 * Same fields as realmStats, but each holds the sum across all tracked realms.
	 */
	private static class enterpriseStats
	{
		long totalConnections;
		long connections;
		long consumed;
		long published;
	}

	private class statsUpdate extends fScheduledTask
	{
		/**
		 * Sets the length of the moving-average window and also the scaling factor that keeps one
		 * decimal in the rates.
		 */
		static final int avg = 10;
		final long[] avgPub = new long[avg];
		final long[] avgSub = new long[avg];

		public statsUpdate()
		{
			// -1 marks an unfilled slot, so the averages skip that slot until ten ticks have
			// filled the window.
			for(int i=0;i<avg;i++)
			{
				avgPub[i] = -1;
				avgSub[i] = -1;
			}
		}

		@Override
		public long reSchedule()
		{
			if (myTask == this) return(1000);
			return -1;
		}

		@Override
		public void execute()
		{
			// A task that a later register replaced, or that deregister cleared, does nothing on
			// its last run.
			if (myTask != this) return;
			synchronized(mutex)
			{
				// Totals are rebuilt from zero each tick, so they match the current per-realm
				// entries instead of adding up over time.
				eStats.totalConnections=0;
				eStats.consumed=0;
				eStats.published=0;
				eStats.connections=0;
				Enumeration en = stats.keys();
				while(en.hasMoreElements())
				{
					final String name = (String)en.nextElement();
					final realmStats pStats = stats.get(name);
					eStats.totalConnections+=pStats.totalConnections;
					eStats.consumed+=pStats.consumed;
					eStats.published+=pStats.published;
					eStats.connections+=pStats.connections;
				}
			}
			// Label and chart updates run on the event dispatch thread, still under the mutex.
			SwingUtils.runOnEventDispatchThread(new Runnable()
			{
				public void run()
				{
					synchronized(mutex)
					{
					updateCounts();
					// Elapsed seconds since the baselines were last taken.
					float time_diff = (float)(System.currentTimeMillis() - myLastTime);
					time_diff = time_diff/1000;
					//Subscribed
					long diff = eStats.consumed - myLastCon;
					// Scaling by avg before the long truncation keeps one decimal. For example, 25
					// events over 2.0 s gives 250 / 2 = 125, shown as 12.5, and subRate is 12.
					diff*=avg;
					diff =(long)(diff/time_diff);
					myConsumedRate.setText(""+(diff/(float)avg));
					long subRate = diff/avg;

					//Published
					diff = eStats.published - myLastPub;
					diff*=avg;
					diff =(long)(diff/time_diff);
					myPublishedRate.setText(""+(diff/(float)avg));
					long pubRate = diff/avg;

					//Connections
					diff = eStats.totalConnections - myLastConnection;
					diff *=avg;
					diff =(long)(diff/time_diff);
					// The connection rate is only shown; it is neither averaged nor charted.
					myConnectionRate.setText(""+(diff/(float)avg));

					// The first tick after construction only sets baselines.
					if(!isFirstData)
					{
						// Shifts both windows left by one, dropping the oldest rate, and puts the
						// newest whole-number rate in the last slot.
						for(int i=1;i<avgPub.length;i++)
						{
							avgPub[i-1] = avgPub[i];
							avgSub[i-1] = avgSub[i];
						}
						avgPub[avgPub.length-1] = pubRate;
						avgSub[avgSub.length-1] = subRate;
						// count and countSub add up the filled slots of each window, and each sum
						// is divided by its own count. With 10 filled slots in a window, its count
						// is 10.
						int count = 0;
						int countSub = 0;
						long lSub =0;
						long lPub= 0;
						for(int i=0;i<avgPub.length;i++)
						{
							if(avgPub[i]!=-1)
							{
								count ++;
								lPub+=avgPub[i];
							}
							if(avgSub[i]!=-1)
							{
								countSub ++;
								lSub+=avgSub[i];
							}
						}
						// For example, three filled published slots holding 10, 20 and 30 give 60
						// / 3 = 20 as the plotted value.
						if(count !=0)
						{
							lPub = lPub/count;
						}
						if(countSub !=0)
						{
							lSub = lSub / countSub;
						}
						myEventChart.addData(lPub, lSub);
					}
					else	isFirstData = false;
					// Baselines for the next tick's deltas, taken once the rates above used them.
					myLastCon = eStats.consumed;
					myLastPub = eStats.published;
					myLastConnection = eStats.totalConnections;
					myLastTime = System.currentTimeMillis();
					}
				}
			});
		}
	}

}
