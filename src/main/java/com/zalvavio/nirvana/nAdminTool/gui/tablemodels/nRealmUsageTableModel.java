/*
 * Keeps a ranked list of up to 20 leaf nodes found under one container, ordered by a chosen usage
 * figure. The model observes the enclosing realm. Each realm notification, or a sort-mode change
 * through actionPerformed, rebuilds the list on the event thread: sort walks the container tree
 * and inserts each leaf in descending order, then update trims the list to 20 rows. Rebuilds are
 * skipped while the owning panel is hidden, and with no leaves the table still shows one
 * placeholder row.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

/**
 * <code>nRealmUsageTableModel</code> keeps a top 20 list of the realms usage
 */
public class nRealmUsageTableModel extends AbstractTableModel implements Observer, ActionListener
{
	private final nContainer myNode;

	private final nRealmNode myRealm;

	private final String[] myHeaders = new String[] { "Name", "Connections", "Published", "Consumed", "Used Space(K)", "Events", "Memory Usage(M)" };

	/**
	 * Sort modes are column indices 1 to 6, bounded by sStart and sEnd; the default ranks by used
	 * space.
	 */
	private int mySortMode = sUsedSpace;
	private final ArrayList<nNode> myData = new ArrayList<nNode>();
	private static final int sStart = 0;
	private static final int sConnections = 1;
	private static final int sPublishers = 2;
	private static final int sConsumers = 3;
	private static final int sUsedSpace = 4;
	private static final int sEventCount = 5;
	private static final int sMemoryUsage = 6;
	private static final int sEnd = 7;
	/**
	 * Zero shown in every numeric column of the placeholder row.
	 */
	private static final Float zFloat = (float) 0.0;

	private final nBaseAdminPanel myPanel;

	/**
	 * a new <code>nRealmUsageTableModel</code> for the <code>nNode</code> that
	 * is passed in
	 *
	 * @param aNode
	 *            the container whose leaf nodes are listed
	 * @param aPanel
	 *            the panel showing the table; updates are skipped while it is hidden
	 */
	public nRealmUsageTableModel(nContainer aNode, nBaseAdminPanel aPanel)
	{
		myNode = aNode;
		myPanel = aPanel;
		// Observation goes to the realm rather than the container, because realm notifications are
		// what trigger rebuilds in update.
		myRealm = getRealmNode(myNode);
		// Register for updates from events on the myRealm Node
		myRealm.addObserver(this);
	}

	private nRealmNode getRealmNode(nNode aNode)
	{
		// Walks up the parents until a realm node is found; the node itself is returned if it is
		// one.
		if (aNode instanceof nRealmNode)
		{
			return (nRealmNode) aNode;
		}
		else
		{
			return getRealmNode(aNode.getParent());
		}
	}

	public int getColumnCount()
	{
		return myHeaders.length;
	}

	public int getRowCount()
	{
		// An empty list still reports one row so getValueAt can show "Selection Idle" with zeros.
		if (myData.size() == 0)
		{
			return 1;
		}
		return myData.size();
	}

	public void actionPerformed(ActionEvent anEvent)
	{
		// The event's id is taken as the sort mode, so the sender must set it to a column index.
		setSortMode(anEvent.getID());
	}

	void setSortMode(int aMode)
	{
		// Modes outside 1 to 6 are ignored; a valid mode forces a rebuild by calling update with a
		// null observable, which passes its check.
		if (aMode > sStart && aMode < sEnd)
		{
			mySortMode = aMode;
			update(null, null);
		}
	}

	public int getSortMode()
	{
		return mySortMode;
	}

	public Object getValueAt(int row, int column)
	{
		if (myData.size() == 0)
		{
			if (column == 0) return "Selection Idle";
			return zFloat;
		}
		nNode node = myData.get(row);
		// sort only ever stores non-container nodes, so this cast holds for stored rows.
		nLeafNode leaf = (nLeafNode) node;
		switch (column)
		{
			case 0:
				return node.getAbsolutePath();
			case 1:
				return (float) getConnections(leaf);
			case 2:
				return getTotalPublished(leaf);
			case 3:
				return getTotalConsumed(leaf);
			case 4:
				return (float) getUsedSpace(leaf);
			case 5:
				return (float) leaf.getCurrentNumberOfEvents();
			case 6:
				return (float) getMemoryUsage(leaf);
		}
		return null;
	}

	public Class getColumnClass(int column)
	{
		switch (column)
		{
			case 0:
				return String.class;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return Float.class;
		}
		return String.class;
	}

	public String getColumnName(int column)
	{
		return myHeaders[column];
	}

	public void update(Observable o, Object arg)
	{
		// Notifications from other observables are ignored.
		if (o == null || o instanceof nRealmNode)
		{
			if (!myPanel.isVisible())
			{
				return;
			}
			// The rows are rebuilt on the event thread, which reads them while the table paints.
			SwingUtils.runOnEventDispatchThread(new Runnable()
			{
				public void run()
				{
					myData.clear();
					sort(myNode.getNodes(), mySortMode);
					// sort does not cap insertions made before the end, so the list can grow past
					// 20; it is trimmed here from the lowest-ranked end.
					while (myData.size() > 20)
					{
						myData.remove(myData.size() - 1);
					}
					fireTableDataChanged();
				}
			});
		}
	}

	/**
	 * Containers are searched recursively; on meeting a nested realm node the scan of the current
	 * enumeration stops, so siblings after it at that level are not visited.
	 */
	private void sort(Enumeration aNodes, int aMode)
	{
		while (aNodes.hasMoreElements())
		{
			nNode node = (nNode) aNodes.nextElement();
			if (node instanceof nContainer)
			{
				if (node instanceof nRealmNode)
				{
					return;
				}
				sort(((nContainer) node).getNodes(), aMode);
			}
			else
			{
				boolean added = false;
				for (int i = 0; i < myData.size(); i++)
				{
					// A leaf goes before the first row it strictly beats, keeping descending order
					// with ties placed after existing rows. For example, ranking by used space
					// with rows of 50K and 30K, a new 40K leaf gives 50K, 40K, 30K.
					if (compare(node, myData.get(i), aMode))
					{
						myData.add(i, node);
						added = true;
						break;
					}
				}
				// A leaf that beats no row is appended only while fewer than 20 rows exist.
				if (!added && myData.size() < 20)
				{
					myData.add(node);
				}
			}
		}
	}

	private long getUsedSpace(nLeafNode aNode)
	{
		// Integer division to kilobytes, so 2047 bytes shows as 1.
		return aNode.getUsedSpace() / 1024;
	}

	private long getConnections(nLeafNode aNode)
	{
		return aNode.getCurrentNoOfConnections();
	}

	private long getMemoryUsage(nLeafNode aNode)
	{
		// Integer division to megabytes; 3,145,728 bytes gives 3.
		return aNode.getMemoryUsage() / (1024 * 1024);
	}

	private float getTotalConsumed(nLeafNode aNode)
	{
		return aNode.getTotalConsumed();
	}

	private float getTotalPublished(nLeafNode aNode)
	{
		return aNode.getTotalPublished();
	}

	/**
	 * Compares the truncated figures shown in the table, so 1100 and 1500 bytes of used space tie
	 * at 1K; an unrecognised mode returns false.
	 */
	private boolean compare(nNode aNode1, nNode aNode2, int aMode)
	{
		nLeafNode one = (nLeafNode) aNode1;
		nLeafNode two = (nLeafNode) aNode2;
		boolean isBigger = false;
		switch (aMode)
		{
			case sConnections:
				isBigger = getConnections(one) > getConnections(two);
				break;
			case sPublishers:
				isBigger = getTotalPublished(one) > getTotalPublished(two);
				break;
			case sConsumers:
				isBigger = getTotalConsumed(one) > getTotalConsumed(two);
				break;
			case sUsedSpace:
				isBigger = getUsedSpace(one) > getUsedSpace(two);
				break;
			case sEventCount:
				isBigger = one.getCurrentNumberOfEvents() > two.getCurrentNumberOfEvents();
				break;
			case sMemoryUsage:
				isBigger = getMemoryUsage(one) > getMemoryUsage(two);
				break;
		}
		return isBigger;
	}
}
