/*
 * Lists the connections of the realms in a cluster as a read-only table showing realm, protocol,
 * user, host and connection ID. add appends a row built from a realm node and its
 * nConnectionDetails. remove drops the first row with the same ID, and getConnection maps a view
 * row back to its details.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

public class nClusterConnectionTableModel extends nConnectionTableModel
{
	private final String[] myHeaders = {"realm", "protocol", "user", "host", "connection"};
	private final String[] myToolTips= {"The realm the connection belongs to", "Protocol used for the session", "Username for the connection", "Hostname for the connection", "Unique connection ID"};

	/**
	 * Only columns 0 to 3 can be set; a value for column 4, the ID, is ignored.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		String name = (String) aValue;
		try
		{
			nDataContainer data = (nDataContainer) elementAt(rowIndex);
			switch(columnIndex)
			{
			case 0:
				data.realm = name;
				break;
			case 1:
				data.protocol = name;
				break;
			case 2:
				data.name = name;
				break;
			case 3:
				data.host = name;
				break;
			}
			fireTableDataChanged();
		}
		catch(Exception e)
		{
		}
	}

	public int getColumnCount()
	{
		return myHeaders.length;
	}

	public String getColumnName(int col)
	{
		return myHeaders[col];
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			nDataContainer data = (nDataContainer) elementAt(rowIndex);
			switch(columnIndex)
			{
			case 0:
				return data.realm;
			case 1:
				return data.protocol;
			case 2:
				return data.name;
			case 3:
				return data.host;
			case 4:
				return data.id;
			} 
		}
		catch(Exception e)
		{
		}
		return null;
	}

	
	public String getToolTip(int i)
	{
		return myToolTips[i];
	}



	public void add(nRealmNode node, nConnectionDetails details)
	{
		// The first subject is split at the first '@' into user and host, as in the channel
		// connection table.
		String det = details.getSubject()[0];
		// Always creates a new row, so adding a repeated ID gives a duplicate row.
		nDataContainer d = new nDataContainer();
		d.realm = node.getName();
		d.id = details.getId();
		int pos = det.indexOf('@');
		d.name = (pos >= 0 ? det.substring(0, pos) : det).trim();
		d.host = pos >= 0 ? det.substring(pos + 1).trim() : "";
		d.protocol = details.getProtocol();
		d.details = details;
		add(d);
		fireTableDataChanged();
	}

	public void remove(nConnectionDetails details)
	{
		
		for (int i = 0; i < size(); i++)
		{
			if (((nDataContainer)elementAt(i)).details.getId().equals(details.getId()))
			{
				removeAt(i);
				break;
			}
		}
		fireTableDataChanged();
	}

	public nConnectionDetails getConnection(int index)
	{
		// Converts the view index first, because the table may be sorted.
		return ((nDataContainer) elementAt(getTable().convertRowIndexToModel(index))).details;
	}

	private static class nDataContainer
	{
		String realm;
		String id;
		String name;
		String host;
		String protocol;
		nConnectionDetails details;

		public String toString()
		{
			return id;
		}
	}
}
