package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortButtonRenderer;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterEventListener;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatusEntry;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * A <code>TableModel</code> used to display the members of a cluster and
 * their link status.
 * 
 * 
 */
public class nClusterMemberTableModel extends fSortableTableModel implements nClusterEventListener
{
	/**
	 * Replaced by the master's cluster once quorum is reached, so rows and status lookups then use
	 * the master's view.
	 */
	private nClusterNode myNode;
	private String myHeaders[];
	private boolean quorumReached = true;
	private boolean hasSites = false;
	private String myStaticHeader[];
	private final String myStaticHeader1[] = { "Name", "State", "Master" };
	private final String myStaticHeader2[] = { "Name", "State", "Site", "Master" };

	/**
	 * Public constructor
	 * 
	 * @param member the node this node displays information for
	 */
	public nClusterMemberTableModel(nClusterNode member)
	{
		super();
		myNode = member;
		this.myNode.addListener(this);
		// Element 0 of the connection status must exist here; an empty vector throws before the
		// headers are set up.
		nClusterStatus stats = this.myNode.getClusterConnectionStatus().elementAt(0);
		hasSites = member.hasSites();
		if (member.hasSites())
		{
			setupHeaders(myStaticHeader2, stats);
		} else
		{
			setupHeaders(myStaticHeader1, stats);
		}
		quorumReached = this.myNode.hasquorum();
		if (quorumReached)
			myNode = member.getMaster().getCluster();
	}

	/**
	 * The headers are the fixed columns followed by one column per remote node in the status. For
	 * example, 3 fixed headers and a status with 2 entries give 5 columns, and column 4 names
	 * entry 1.
	 */
	private void setupHeaders(String[] staticHeaders, nClusterStatus initialStatus)
	{
		myHeaders = new String[staticHeaders.length + initialStatus.size()];

		System.arraycopy(staticHeaders, 0, myHeaders, 0, staticHeaders.length);

		for (int i = staticHeaders.length; i < myHeaders.length; i++)
		{
			myHeaders[i] = initialStatus.getStatus(i - staticHeaders.length).getName(); // Add
																																									// the
																																									// remote
																																									// node
																																									// name
		}

		// Remembers which fixed set is in use, so later rebuilds and cell lookups can offset the
		// dynamic columns by its length.
		myStaticHeader = staticHeaders;
	}

	/**
	 * Called to get the number of columns
	 * 
	 * @return the number of columns
	 */
	public int getColumnCount()
	{
		return myHeaders.length;
	}

	/**
	 * Called to return the name of a particular column
	 * 
	 * @param i the column number to look up
	 * @return the name of the column
	 */
	public String getColumnName(int i)
	{
		return myHeaders[i];
	}

	/**
	 * Called to deregister any onservers/listeners this model has created
	 */
	public void deregister()
	{
		myNode.delListener(this);
	}

	/**
	 * Called to get the row count for this model
	 * 
	 * @return the row count
	 */
	public int getRowCount()
	{
		if (myNode == null)
		{
			return 0;
		}
		return myNode.getSize();
	}

	/**
	 * Called to the value at a particular position
	 * 
	 * @param row the row
	 * @param column the column
	 * @return the value
	 */
	public Object getValueAt(int row, int column)
	{
		Vector cStats = myNode.getClusterConnectionStatus();
		// With no status at all, every cell shows an empty string.
		if (cStats.size() == 0)
		{
			return "";
		}
		// Rows map onto the connection status vector by position.
		nClusterStatus stats = (nClusterStatus) cStats.elementAt(row);
		// A member counts as connected only if its state is "Master" or "Slave", it is found in
		// the cluster, and its realm node reports connected. An unknown name also counts as
		// disconnected.
		boolean memberIsConnected = stats.getState().equals("Master") || stats.getState().equals("Slave") ? true : false;
		try
		{
			nNode clusterMember = myNode.findNode(stats.getName());
			if (clusterMember == null)
			{
				memberIsConnected = false;
			} else
			{
				memberIsConnected = memberIsConnected && ((nRealmNode) clusterMember).isConnected();
			}
		} catch (nAdminIllegalArgumentException e)
		{
			memberIsConnected = false;
		}
		if (hasSites)
			return getSiteValues(stats, memberIsConnected, column);
		return getValues(stats, memberIsConnected, column);
	}

	private Object getValues(nClusterStatus stats, boolean memberIsConnected, int column)
	{
		switch (column)
		{
		case 0:
			return stats.getName();
		case 1:
			if (memberIsConnected)
				return stats.getState();
			return "Offline";
		case 2:
			if (stats.getElectedMaster() != null && memberIsConnected)
				return stats.getElectedMaster();
			return "";
		default:
			// The column named after this row's own server shows "Local" instead of a link state.
			if (myHeaders[column].equals(stats.getName()))
			{
				return "Local";
			}
			if (memberIsConnected)
			{
				// The dynamic index is the column minus the fixed column count; with 3 fixed
				// columns, column 5 reads entry 2. Columns beyond this row's entries show
				// "Unknown".
				if (column - myStaticHeader.length < stats.size())
				{
					if (stats.getStatus(column - myStaticHeader.length).isOnline())
					{
						return "OnLine";
					}
					// When the positional entry is offline and the master's cluster is known, the
					// entry is looked up again by the column's node name.
					if (myNode.getMaster() != null && myNode.getMaster().getCluster() != null)
					{
						nClusterStatusEntry se = stats.getStatus(myHeaders[column]);
						if (se == null)
						{
							return "Unknown";
						}
						if (se.isOnline())
						{
							return "OnLine";
						}
					}
					return "OffLine";
				} else
				{
					return "Unknown";
				}
			} else
			{
				return "Disconnected";
			}
		}

	}

	private Object getSiteValues(nClusterStatus stats, boolean memberIsConnected, int column)
	{
		switch (column)
		{
		case 0:
			return stats.getName();
		case 1:
			if (memberIsConnected)
				return stats.getState();
			// In site mode, an unconnected member shows an empty state rather than "Offline".
			return "";
		case 2:
			if (stats.hasSite())
			{
				nClusterSite site = stats.getSite();
				if (site.isPrime())
					return "* " + site.getName();
				return site.getName();
			}
			return "";
		case 3:
			if (stats.getElectedMaster() != null && memberIsConnected)
				return stats.getElectedMaster();
			return "";
		default:
			if (myHeaders[column].equals(stats.getName()))
			{
				return "Local";
			}
			if (memberIsConnected)
			{
				if (column - myStaticHeader.length < stats.size())
				{
					if (stats.getStatus(column - myStaticHeader.length).isOnline())
					{
						return "OnLine";
					}
					if (myNode.getMaster() != null && myNode.getMaster().getCluster() != null)
					{
						// The site variant falls back to the master cluster's first status, read
						// by position rather than by name.
						nClusterStatus masterStatus = myNode.getMaster().getCluster().getClusterConnectionStatus().elementAt(0);
						nClusterStatusEntry se = masterStatus.getStatus(column - myStaticHeader.length);
						if (se == null)
						{
							return "Unknown";
						}
						if (se.isOnline())
						{
							return "OnLine";
						}
					}
					return "OffLine";
				} else
				{
					return "Unknown";
				}
			} else
			{
				return "Disconnected";
			}
		}

	}

	/**
	 * Called to return the class of a particular column
	 * 
	 * @param column the column to examin
	 * @return the class type of the column
	 */
	public Class getColumnClass(int column)
	{
		return String.class;
	}

	/**
	 * Called when a memeber is added to this node
	 */
	public void memberAdded(nRealmNode node)
	{
		// Without quorum, the headers and columns are left as they are and only the data is
		// refreshed.
		if (quorumReached)
		{
			Vector cStats = myNode.getClusterConnectionStatus();
			nClusterStatus stats = null;
			if (cStats.size() == 0)
			{
				// With no status yet, a fresh status for the added node is used to size the
				// headers.
				stats = new nClusterStatus(node.getName());
			} else
			{
				stats = (nClusterStatus) cStats.elementAt(0);
			}
			myHeaders = new String[stats.size() + myStaticHeader.length];

			System.arraycopy(myStaticHeader, 0, myHeaders, 0, myStaticHeader.length);

			for (int i = myStaticHeader.length; i < myHeaders.length; i++)
			{
				myHeaders[i] = stats.getStatus(i - myStaticHeader.length).getName(); // Add
																																							// the
																																							// remote
																																							// node
																																							// name
			}
			JTable table = getTable();
			// The column count may change, so a new column model is built. Every column reuses the
			// first column's header renderer to keep the same sort-button headers.
			DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
			// get the master columns and copy over the render the table has
			fSortButtonRenderer render = (fSortButtonRenderer) table.getColumnModel().getColumn(0).getHeaderRenderer();
			for (int i = 0; i < myHeaders.length; i++)
			{
				TableColumn c = new TableColumn(i);
				c.setHeaderValue(getColumnName(i));
				c.setHeaderRenderer(render);
				columnModel.addColumn(c);
			}
			table.setColumnModel(columnModel);
		}
		fireTableDataChanged();
	}

	/**
	 * Called when a member of this cluster is deleted
	 * 
	 * @param node the node that is deleted
	 */
	public void memberDeleted(nRealmNode node)
	{
		Vector cStats = myNode.getClusterConnectionStatus();
		// With an empty status the old headers are kept, but the column model is still rebuilt and
		// the data refreshed.
		if (cStats.size() > 0)
		{
			nClusterStatus stats = (nClusterStatus) cStats.elementAt(0);

			myHeaders = new String[stats.size() + myStaticHeader.length];

			System.arraycopy(myStaticHeader, 0, myHeaders, 0, myStaticHeader.length);

			for (int i = myStaticHeader.length; i < myHeaders.length; i++)
			{
				myHeaders[i] = stats.getStatus(i - myStaticHeader.length).getName(); // Add
																																							// the
																																							// remote
																																							// node
																																							// name
			}
		}
		JTable table = getTable();
		fSortButtonRenderer render = (fSortButtonRenderer) table.getColumnModel().getColumn(0).getHeaderRenderer();
		DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
		for (int i = 0; i < myHeaders.length; i++)
		{
			TableColumn c = new TableColumn(i);
			c.setHeaderValue(getColumnName(i));
			c.setHeaderRenderer(render);
			columnModel.addColumn(c);
		}
		table.setColumnModel(columnModel);
		fireTableDataChanged();
	}

	/**
	 * Called when quorum has been reached fot this cluster
	 * 
	 * @param node the node it is reached for
	 */
	public void quorumReached(nRealmNode node)
	{
		quorumReached = true;
		// Switches to the cluster of the node that reached quorum. If it has no status yet, the
		// headers and columns stay unchanged and no event is fired.
		myNode = node.getCluster();
		Vector cStats = myNode.getClusterConnectionStatus();
		if (cStats.size() == 0)
		{
			return;
		}
		nClusterStatus stats = (nClusterStatus) cStats.elementAt(0);

		myHeaders = new String[stats.size() + myStaticHeader.length];

		System.arraycopy(myStaticHeader, 0, myHeaders, 0, myStaticHeader.length);

		for (int i = myStaticHeader.length; i < myHeaders.length; i++)
		{
			myHeaders[i] = stats.getStatus(i - myStaticHeader.length).getName(); // Add
																																						// the
																																						// remote
																																						// node
																																						// name
		}
		JTable table = getTable();
		fSortButtonRenderer render = (fSortButtonRenderer) table.getColumnModel().getColumn(0).getHeaderRenderer();
		DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
		for (int i = 0; i < myHeaders.length; i++)
		{
			TableColumn c = new TableColumn(i);
			c.setHeaderValue(getColumnName(i));
			c.setHeaderRenderer(render);
			columnModel.addColumn(c);
		}
		table.setColumnModel(columnModel);
		fireTableDataChanged();
	}

	/**
	 * Called when quorum is lost for this cluster
	 */
	public void quorumLost()
	{
		quorumReached = false;
		fireTableDataChanged();
	}

	/**
	 * Called to get any status updates for this node
	 * 
	 * @param stat the status to update
	 */
	public synchronized void statusUpdate(nClusterStatus stat)
	{
		// Columns are rebuilt only when the site flag flips, sized from the incoming status rather
		// than element 0; otherwise only the data is refreshed.
		if (myNode.hasSites() != hasSites)
		{
			hasSites = myNode.hasSites();
			if (hasSites)
				setupHeaders(myStaticHeader2, stat);
			else
				setupHeaders(myStaticHeader1, stat);
			JTable table = getTable();
			fSortButtonRenderer render = (fSortButtonRenderer) table.getColumnModel().getColumn(0).getHeaderRenderer();
			DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
			for (int i = 0; i < myHeaders.length; i++)
			{
				TableColumn c = new TableColumn(i);
				c.setHeaderValue(getColumnName(i));
				c.setHeaderRenderer(render);
				columnModel.addColumn(c);
			}
			table.setColumnModel(columnModel);
		}
		fireTableDataChanged();
	}

	public void stateChange(nRealmNode node, String newState)
	{
		fireTableDataChanged();
	}

	
	public void report(String reason, String info)
	{

	}
}
