package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Display the realm, channel and queue totals for a fabric.
 * 
 */
public class nClusterTotalsPanel extends JPanel implements Observer
{
	private final JLabel myRealmCount = new JLabel("0");
	private final JLabel myChannelCount = new JLabel("0");
	private final JLabel myQueueCount = new JLabel("0");
	/**
	 * Totals are gathered only when this is a cluster node. Other containers leave every count at
	 * 0.
	 */
	private nContainer myNode;

	/**
	 * Realms whose contents are counted. The scheduled task checks contains() so a realm is never
	 * added twice.
	 */
	private final ArrayList<nRealmNode> myNodes = new ArrayList<nRealmNode>();

	private int realmCount = 0;
	private int chanCount = 0;
	private int queueCount = 0;
	
	private ScheduledUpdate myUpdate;

	/**
	 * Default Constructor
	 */
	public nClusterTotalsPanel()
	{
		this.setLayout(new BorderLayout());
		fStatusPanel tmpStatus = new fStatusPanel("Totals");
		tmpStatus.addStatus(new JLabel("Realms"), myRealmCount);
		tmpStatus.addStatus(new JLabel("Channels"), myChannelCount);
		tmpStatus.addStatus(new JLabel("Queues"), myQueueCount);
		this.add(tmpStatus, BorderLayout.CENTER);
	}

	/**
	 * Deregister the node
	 */
	public void deregister()
	{
		if (myNode != null && myNode instanceof nClusterNode)
		{
			myNode.deleteObserver(this);
			Enumeration<nRealmNode> en = myNode.getNodes();
			nRealmNode node;
			while(en.hasMoreElements())
			{
				node = en.nextElement();
				synchronized (myNodes)
				{
					myNodes.remove(node);
				}
				node.deleteObserver(this);
			}
		}
		// reSchedule returns this field, so this value is the next interval the scheduler
		// receives.
		myUpdate.time = -1L;
		myNode = null;
	}

	/**
	 * Register the node
	 * @param node the node
	 */
	public void register(nNode node)
	{
		// Each register starts a new task that repeats every 5000 ms. Only the most recent task is
		// changed by deregister.
		myUpdate = new ScheduledUpdate();
		fThreadScheduler.getInstance().addTask(myUpdate, 5000L);
		myNode = (nContainer) node;
		if (node instanceof nClusterNode)
		{
			myNode.addObserver(this);
			
			Enumeration<? extends nRealmNode> nEn = myNode.getNodes();
			while(nEn.hasMoreElements())
			{
				nRealmNode myNode = nEn.nextElement();
				synchronized (myNodes)
				{
					myNodes.add(myNode);
				}
				myNode.addObserver(this);
				updateCounters();
			}
		}
	}


	/**
	 * Listen for remove of the node
	 */
	public void update(Observable arg0, Object arg1)
	{
		// After deregister, any node that still notifies removes this observer itself.
		if (myNode == null)
		{
			arg0.deleteObserver(this);
		}
	}

	/**
	 * Parses a nContainer for realms, channels and queues
	 * 
	 * @param nodes
	 *            the nodes to parse
	 */
	private void parseNodes(Enumeration<? extends nNode> nodes)
	{
		// Containers are walked recursively. A nested realm counts as a realm along with its
		// contents. Every leaf that is not a channel counts as a queue.
		while (nodes.hasMoreElements())
		{
			Object cur = nodes.nextElement();
			if (cur instanceof nRealmNode)
			{
				parseRealm((nRealmNode) cur);
			}
			else if (cur instanceof nContainer)
			{
				parseNodes(((nContainer) cur).getNodes());
			}
			else if (cur instanceof nLeafNode)
			{
				boolean isChannel = ((nLeafNode) cur).isChannel();
				if (isChannel)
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

	/**
	 * Parse the realms passed in for channel and queue counts
	 * 
	 * @param nodes
	 *            the nodes to parse
	 */
	private void parseRealms(ArrayList<nRealmNode> nodes)
	{
		for (nRealmNode node : nodes)
		{
			parseRealm(node);
		}
	}

	/**
	 * Counts a realms contents
	 * 
	 * @param node
	 *            the realm
	 */
	private void parseRealm(nRealmNode node)
	{
		this.realmCount++;
		parseNodes(node.getNodes());
	}

	/**
	 * Update the counter labels
	 */
	private void updateCounters()
	{
		// Counts are rebuilt from zero on the caller's thread. Only the label writes move to the
		// event dispatch thread.
		final int realms;
		final int chans;
		final int queues;
		synchronized (myNodes)
		{
			this.realmCount = 0;
			this.chanCount = 0;
			this.queueCount = 0;
			parseRealms(myNodes);
			realms = realmCount;
			chans = chanCount;
			queues = queueCount;
		}
		SwingUtils.runOnEventDispatchThread(new Runnable(){
			public void run()
			{
				myRealmCount.setText("" + realms);
				myChannelCount.setText("" + chans);
				myQueueCount.setText("" + queues);
			}});
	}
	
	/**
	 * Scheduled task for updating totals
	 * 
	 *
	 */
	public class ScheduledUpdate extends fScheduledTask
	{
		/**
		 * How long to wait between updates
		 */
		public long time = 5000L;

		/**
		 * How long to wait between updates
		 */
		@Override
		public long reSchedule()
		{
			// The scheduler asks for the next delay after each run. Initially 5000 ms.
			return time;
		}

		/**
		 * Picks up newly added realms and refreshes the totals.
		 */
		@Override
		public void execute()
		{
			Enumeration<? extends nRealmNode> en = null;
			// Polling happens only for cluster nodes. For any other container the task returns
			// without touching the counters.
			if (myNode instanceof nClusterNode)
			{
				en = myNode.getNodes();
			}

			if (en == null)
			{
				return;
			}
			while (en.hasMoreElements())
			{
				nRealmNode node = en.nextElement();
				// New cluster members are added and observed once. Realms already in the list stay
				// in it and keep being counted.
				synchronized (myNodes)
				{
					if (!myNodes.contains(node))
					{
						myNodes.add(node);
						node.addObserver(nClusterTotalsPanel.this);
					}
				}
			}
			updateCounters();
		}
	}
}
