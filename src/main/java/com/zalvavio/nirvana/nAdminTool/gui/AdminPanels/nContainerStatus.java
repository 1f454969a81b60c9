package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fBoundChart;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel to display the status totals of the selected container.
 */
public class nContainerStatus extends nBaseAdminPanel 
{

	/** The total number of connections */
	private final JLabel myTotalConnections = new JLabel("0");
	
	/** The current number of connections */
	private final JLabel myCurrentConnections = new JLabel("0");
	
	/** The number of new connections per second */
	private final JLabel myConnectionRate = new JLabel("0");
	
	/** The total number of events consumed */
	private final JLabel myEventsConsumed = new JLabel("0");
	
	/** The total number of events published */
	private final JLabel myEventsPublished = new JLabel("0");
	
	/** The rate (in events per second) at which events are being consumed */
	private final JLabel myConsumedRate = new JLabel("0");
	
	/** The rate (in events per second) at which events are being published */
	private final JLabel myPublishedRate = new JLabel("0");
	
	/** The number of realms found under this container */
	private final JLabel myRealmCount = new JLabel("0");
	
	/** The number of channels found under this container */
	private final JLabel myChannelCount = new JLabel("0");
	
	/** The number of queues found under this container */
	private final JLabel myQueueCount = new JLabel("0");
	
	/** The total amount of storage space in use */
	private final JLabel myTotalMemory = new JLabel("0");
	
	/** The amount of free storage space */
	private final JLabel myAvailableMemory = new JLabel("0");
	
	/** The amount of used storage space */
	private final JLabel myUsedMemory = new JLabel("0");
	
	/** The rate (in K per second) at which space is being consumed */
	private final JLabel myConsumption = new JLabel("0");
	
	/** The container whose status is being shown in this panel */
	private nContainer myNode = null;
	
	/**
	 * The number of events published as recorded by the last update 
	 * of this panel.
	 */
	private long myLastPub = 0;
	
	/**
	 * The number of events consumed as recorded by the last update
	 * of this panel.
	 */
	private long myLastCon = 0;
	
	/**
	 * The time that this panel was last updated.
	 */
	private long myLastTime = 0;
	
	/** The total number of connections, as recorded by the last update
	 * of this panel.
	 */
	private long myLastConnection = 0;
	/**
	 * Used storage space (bytes) at the last update; the Used/Sec rate is the difference from this
	 * value.
	 */
	private long myLastMemory = 0;
	
	/**
	 * Running total of events published, as calculated from the 
	 * sum of events published on all channels and queues under this nContainer.
	 */
	private long myTotalPub = 0;
	/**
	 * The totals below are zeroed and rebuilt by each updateCounters walk, so they never carry
	 * over between updates.
	 */
	private long myTotalCon = 0;
	private long myTotalConns = 0;
	private long myCurrentConns = 0;
	private long myTotalSpaceUsed = 0;
	private long myFreeSpace = 0;
	private long myUsedSpace = 0;
	private int realmCount = 0;
	private int chanCount = 0;
	private int queueCount = 0;
	private nRealmNode myParent;
	/**
	 * The first update adds no point to the event chart; every later update adds the published and
	 * consumed counts since the previous update.
	 */
	private boolean firstUpdate = true;
	private final fStatusPanel myMemoryPanel = new fStatusPanel("Storage Usage (K)");
	private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
	private final JPanel status_panel = new JPanel();
	private final fStatusPanel myDetailPanel = new fStatusPanel("Totals");
	private final fStatusPanel myConnectionPanel = new fStatusPanel("Connection Status");
	private final JPanel graph_panel = new JPanel();
	private final CardLayout cardLayout1 = new CardLayout();
	private final JPanel myMemoryChartPanel = new JPanel();
	private final fBoundChart myMemoryChart = new fBoundChart("Storage Usage History",true,true,true);
	private final CardLayout cardLayout2 = new CardLayout();
	private final fDualChart myEventChart = new fDualChart("Event History","Published","Consumed",100f,true);
	private final JPanel myEventChartPanel = new JPanel();
	private final GridLayout gridLayout2 = new GridLayout();
	private final GridLayout gridLayout3 = new GridLayout();
	private final BorderLayout borderLayout1 = new BorderLayout();
	
	@Override
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("information.png");
	}

	/**
	 * Creates a new nContainerStatus and sets up its GUI.
	 */
	public nContainerStatus()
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

	/**
	 * Sets up the base GUI.
	 */
	void jbInit()
	{
		setLayout(borderLayout1);
		setToolTipText("This panel shows the status of the selected Universal Messaging Realm Server");
		myMemoryChartPanel.setLayout(cardLayout1);
		myMemoryChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Storage Usage History"));
		myEventChartPanel.setLayout(cardLayout2);
		myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Event History"));
		status_panel.setLayout(gridLayout2);
		gridLayout2.setRows(2);
		gridLayout2.setColumns(2);
		graph_panel.setLayout(gridLayout3);
		myEventPanel.addStatus(new JLabel("Consumed"),myEventsConsumed);
		myEventPanel.addStatus(new JLabel("Published"),myEventsPublished);
		myEventPanel.addStatus(new JLabel("Consumed/Sec"), myConsumedRate);
		myEventPanel.addStatus(new JLabel("Published/Sec"), myPublishedRate);
		myDetailPanel.addStatus(new JLabel("Realms"),myRealmCount);
		myDetailPanel.addStatus(new JLabel("Channels"),myChannelCount);
		myDetailPanel.addStatus(new JLabel("Queues"),myQueueCount);
		myConnectionPanel.addStatus(new JLabel("Total"),myTotalConnections);
		myConnectionPanel.addStatus(new JLabel("Current"),myCurrentConnections);
		myConnectionPanel.addStatus(new JLabel("Rate"),myConnectionRate);
		myMemoryPanel.addStatus(new JLabel("Total"),myTotalMemory);
		myMemoryPanel.addStatus(new JLabel("Free"),myAvailableMemory);
		myMemoryPanel.addStatus(new JLabel("Used"),myUsedMemory);
		myMemoryPanel.addStatus(new JLabel("Used/Sec"),myConsumption);
		status_panel.add(myEventPanel,null);
		status_panel.add(myDetailPanel,null);
		status_panel.add(myConnectionPanel,null);
		status_panel.add(myMemoryPanel,null);
		myEventChartPanel.add(myEventChart,"myEventChart");
		myMemoryChartPanel.add(myMemoryChart,"myMemoryChart");
		graph_panel.add(myEventChartPanel,null);
		graph_panel.add(myMemoryChartPanel,null);
		add(graph_panel,BorderLayout.CENTER);
		add(status_panel,BorderLayout.SOUTH);
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#getName()
	 */
	public String getName()
	{
		return "Totals";
	}

	public nNode getNode()
	{
		return myNode;
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#deregister()
	 */
	public void deregister()
	{
		// Assumes register has been called; otherwise myNode and myParent are null.
		myNode.deleteObserver(this);
		myNode = null;
		myParent.deleteObserver(this);
		nMainFrame.getChartUpdater().delChart(myMemoryChart);
		nMainFrame.getChartUpdater().delChart(myEventChart);
		myEventChart.reset();
		myMemoryChart.reset();
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel#register(com.zalvavio.nirvana.nAdminAPI.nNode)
	 */
	public void register(nNode n)
	{
		// Starts the first rate interval at registration time.
		myLastTime = System.currentTimeMillis();
		if( myNode != null )
		{
			myNode.deleteObserver(this);
		}
		else
		{
			// Both charts join the shared chart updater here; deregister removes them again.
			nMainFrame.getChartUpdater().addChart(myMemoryChart);
			nMainFrame.getChartUpdater().addChart(myEventChart);
		}
		myNode = (nContainer)n;
		myParent = null;
		// Finds the nearest nRealmNode ancestor. A container with no parent is cast to nRealmNode
		// itself, so a parentless node must be a realm.
		nNode parent = myNode;
		if (myNode.getParent() == null)
		{
			myParent = (nRealmNode) myNode;
		}
		else
		{
			while (myParent == null)
			{
				parent = parent.getParent();
				if (parent instanceof nRealmNode)
				{
					myParent = (nRealmNode) parent;
				}
			}
		}
		// The first update fills the totals. The labels and last-seen counts are then seeded from
		// them, so the second update reports rates over only the short gap between the two calls.
		update(null,null);
		// Observes the enclosing realm, not the container, so refreshes follow the realm's
		// notifications.
		myParent.addObserver(this);
		myEventsConsumed.setText(""+myTotalCon);
		myEventsPublished.setText(""+myTotalPub);
		myTotalConnections.setText(""+myTotalConns);
		myLastPub = myTotalPub;
		myLastCon = myTotalCon;
		update(null,null);
	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable arg0, Object arg1)
	{
		// Only notifications with a null argument cause a recount; all others are ignored.
		if (arg1 == null)
		{
			// Counters are rebuilt on the calling thread, while labels and charts are changed on
			// the event dispatch thread.
			updateCounters();
			SwingUtils.runOnEventDispatchThread(new Runnable() {
				public void run() {
					updateLabelsAndChart();
				}});
		}
	}
	
	private synchronized void updateLabelsAndChart()
	{
		myRealmCount.setText(""+realmCount);
		myChannelCount.setText(""+chanCount);
		myQueueCount.setText(""+queueCount);
		// Bytes to K by integer division, e.g. 5000 bytes shows as 4.
		myTotalMemory.setText(""+(myTotalSpaceUsed/1024));
		myAvailableMemory.setText(""+(myFreeSpace/1024));
		myUsedMemory.setText(""+(myUsedSpace/1024));
		myEventsConsumed.setText(""+myTotalCon);
		myEventsPublished.setText(""+myTotalPub);
		myTotalConnections.setText(""+myTotalConns);
		myCurrentConnections.setText(""+myCurrentConns);
		// Seconds since the last update. Rates keep one decimal place: 123 events over 5 s gives
		// 123*10/5 = 246, shown as 24.6.
		float scale = (System.currentTimeMillis() - myLastTime) / 1000f;
		float rate = (long)(((myTotalCon-myLastCon) * 10) / (scale));
		myConsumedRate.setText(""+(rate/10f));
		rate = (long)(((myTotalPub-myLastPub) * 10) / (scale));
		myPublishedRate.setText(""+(rate/10f));
		rate = (long)(((myTotalConns-myLastConnection) * 10) / (scale));
		myConnectionRate.setText(""+(rate/10f));
		// Adds 0.5 before the long cast, then divides by 1024 for K. E.g. 51200 bytes over 2 s
		// gives 256000, then 250, shown as 25.0 K/sec.
		rate = (long)((((myUsedSpace-myLastMemory) * 10) / (scale))+ .5f)/1024;
		myConsumption.setText(""+(rate/10f));
		myLastMemory=myUsedSpace;
		// The chart's upper bound is the realm's total memory, not this container's.
		myMemoryChart.setMax(myParent.getTotalMemory());
		// Total minus free equals the summed used part of each store.
		myMemoryChart.addData(myTotalSpaceUsed-myFreeSpace,System.currentTimeMillis());
		if( !firstUpdate)
		{
			myEventChart.addData(myTotalPub-myLastPub,myTotalCon-myLastCon);
		}
		else
		{
			firstUpdate = false;
		}
		// These must be stored after the rates and chart data are computed, since both use the old
		// values.
		myLastCon = myTotalCon;
		myLastPub = myTotalPub;
		myLastConnection = myTotalConns;
		myLastTime = System.currentTimeMillis();
	}

	private void parseNodes(Enumeration<?> enu)
	{
		while (enu.hasMoreElements())
		{
			Object obj = enu.nextElement();
			// Nested realms are counted and walked; plain containers are walked without being
			// counted.
			if (obj instanceof nRealmNode)
			{
				parseRealm((nRealmNode) obj);
			}
			else if (obj instanceof nContainer)
			{
				parseNodes(((nContainer) obj).getNodes());
			}
			else if (obj instanceof nLeafNode)
			{
				nLeafNode leaf = (nLeafNode) obj;
				myTotalPub += leaf.getTotalPublished();
				myTotalCon += leaf.getTotalConsumed();
				myTotalConns += leaf.getTotalNoOfConnections();
				myCurrentConns += leaf.getCurrentNoOfConnections();
				myTotalSpaceUsed += leaf.getUsedSpace();
				// Used part of the store, e.g. 1000 bytes with 25% free gives 1000 - 250 = 750
				// used and 250 free. Integer division truncates the free share, so any remainder
				// counts as used.
				long part = (leaf.getUsedSpace() - ((leaf.getUsedSpace()*leaf.getPercentageFreeInStore())/100));
				myUsedSpace+=part;
				myFreeSpace+=leaf.getUsedSpace() - part;
				// Any leaf that is not a channel is counted as a queue.
				if (leaf.isChannel())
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

	private void parseRealm(nRealmNode realm)
	{
		realmCount++;
		parseNodes(realm.getNodes());
	}

	/**
	 * Reset before every walk; without it each update would add to the previous totals.
	 */
	private synchronized void updateCounters()
	{
		realmCount = 0;
		chanCount = 0;
		queueCount = 0;
		myTotalPub = 0;
		myTotalCon = 0;
		myTotalConns = 0;
		myCurrentConns = 0;
		myFreeSpace = 0;
		myUsedSpace = 0;
		myTotalSpaceUsed = 0;
		parseNodes(myNode.getNodes());
	}
}
