package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * A <code>TableModel</code> used to show all cluster table entries that are
 * available for a node
 * 
 */
public class nClusterLinksTableModel extends fSortableTableModel implements Observer
{
	private final nClusterNode myNode;
	private nRealmNode myObservedMaster;
	private final String myHeaders[] = { "This Cluster", "Remote Cluster" };
	private final String myToolTips[] = { "The Name of this cluster", "The remote cluster this cluster is linked to", };

	/**
	 * Public constructor
	 */
	public nClusterLinksTableModel(nClusterNode nodein)
	{
		super();
		this.myNode = nodein;
		// Only a node that already has a master is observed; without one, the table is filled once
		// here and no notification ever refreshes it.
		if (nodein.getMaster() != null)
		{
			myObservedMaster = nodein.getMaster();
			myObservedMaster.addObserver(this);
		}
		update();
	}

	/**
	 * Rebuilds the rows from the master's realm stats. A realm that is not a member of this
	 * cluster but is a member of another cluster yields a row pairing this cluster with that other
	 * cluster.
	 */
	void update()
	{
		try
		{
			nClusters clusters = ((nEnterpriseMainFrame)nDialogHelper.getFrame()).clusterNodes;
			nRealmNode master = myNode.getMaster();
			if (master != null)
			{
				Vector stats = ((nAdminSession) master.getSession()).getRealmStats();
				// Rows are cleared only after the stats have been fetched, so if the session call
				// throws, the previous rows stay in the table.
				removeAllElements();
				for (int c = 0; c < stats.size(); c++)
				{
					nSecureRealm rs = (nSecureRealm) stats.elementAt(c);
					if (myNode.hasMember(rs.getName()) == false)
					{
						for (Enumeration e = clusters.getClusters(); e.hasMoreElements();)
						{
							nClusterNode node = (nClusterNode) e.nextElement();
							// Clusters are compared by name, so any cluster carrying this
							// cluster's name is skipped.
							if (node.getName().equals(myNode.getName()) == false)
							{
								if (node.hasMember(rs.getName()))
								{
									// contains() matches on the remote cluster name, so a remote
									// cluster that holds several qualifying realms is listed only
									// once.
									if (contains(node) == false)
									{
										add(myNode, node);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (nBaseClientException e)
		{
		  nConstants.logger.warn(e);
		}
    // The change event is posted to the Swing event thread, whatever thread called update, and it
    // fires even when the stats call failed.
    SwingUtils.runOnEventDispatchThread(new Runnable()
    {
      public void run()
      {
        fireTableDataChanged();        
      }
    });
	}

	/**
	 * Called to see if a cluster has matches a logical cluster name
	 * @param node the node to check
	 * @return true if there is a match, false other wise
	 */
	public boolean contains(nClusterNode node)
	{
		for (int i = 0; i < size(); i++)
		{
			// Every element is assumed to be an nDataContainer; any other element type fails this
			// cast.
			nDataContainer c = (nDataContainer) elementAt(i);
			if (c.remoteCluster.equals(node.getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called to set a value
	 * @param obj the new object to set
	 * @param row the row to store the value in
	 * @param col the column to store the value in
	 */
	public void setValueAt(Object obj, int row, int col)
	{
		String value = (String) obj;

		// An out-of-range row or other exception is swallowed, so a bad edit leaves the row
		// unchanged; columns other than 0 and 1 are ignored.
		try
		{
			nDataContainer c = (nDataContainer) elementAt(row);
			switch (col)
			{
			case 0:
				c.localCluster = value;
				fireTableDataChanged();
				break;
			case 1:
				c.remoteCluster = value;
				fireTableDataChanged();
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Called to get the number of entries
	 */
	public int getRowCount()
	{
		return size();
	}

	/**
	 * Called to get the number of columns
	 * @return the number of columns
	 */
	public int getColumnCount()
	{
		return myHeaders.length;
	}

	/**
	 * Called to get the name of a particular column
	 * @return the name of the column
	 */
	public String getColumnName(int col)
	{
		return myHeaders[col];
	}

	/**
	 * Called to get the value at a particular row/col
	 * @param row the row to look for the value
	 * @param col the column to look for the value
	 */
	public Object getValueAt(int row, int col)
	{
		// An out-of-range row, or a column other than 0 or 1, yields null rather than an
		// exception.
		try
		{
			nDataContainer c = (nDataContainer) elementAt(row);
			switch (col)
			{
			case 0:
				return c.localCluster;
			case 1:
				return c.remoteCluster;
			default:
				break;
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Called to return the tool tip for a certain header
	 */
	public String getToolTip(int col)
	{
		return myToolTips[col];
	}

	
	/**
	 * Called to deregister any listeners, observers etc this table shouild clean up 
	 */
	public void deregister()
	{
		if (myObservedMaster != null)
		{
			myObservedMaster.deleteObserver(this);
			myObservedMaster = null;
		}
	}

	private static class nDataContainer
	{
		String localCluster; 
		String remoteCluster;
		nClusterNode localClusterNode;
		nClusterNode remoteClusterNode;

		public String toString()
		{
			return localCluster + ":" + remoteCluster;
		}
	}

	void add(nClusterNode localClusterNode, nClusterNode remoteClusterNode)
	{
		nDataContainer c = new nDataContainer();
		c.localCluster = localClusterNode.getName();
		c.remoteCluster = remoteClusterNode.getName();
		c.localClusterNode = localClusterNode;
		c.remoteClusterNode = remoteClusterNode;
		// Appends without a duplicate check; update() guards each call with contains().
		add(c);
    SwingUtils.runOnEventDispatchThread(new Runnable()
    {
      public void run()
      {
        fireTableDataChanged();        
      }
    });    
	}

	public void update(Observable arg0, Object arg1)
	{
		// Notifications with a null argument are ignored; only a non-null argument triggers a
		// rebuild.
		if (arg1 != null)
		{
			update();
		}
	}
}
