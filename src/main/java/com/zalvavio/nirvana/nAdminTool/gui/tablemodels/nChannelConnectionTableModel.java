/*
 * Lists the client connections on a channel as a read-only table, with one row per connection ID.
 * Each row shows protocol, user, host, ID, named subscriber, selector filter and session name. add
 * builds or refreshes a private row object from an nConnectionDetails, remove drops the row with
 * the same ID, and getConnection maps a selected view row back to its details. Rows are matched by
 * the ID of their stored details.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nChannelConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

public class nChannelConnectionTableModel extends nConnectionTableModel
{
	private final String[] myHeaders = {"protocol", "user", "host", "connection", "sub-name", "filter", "name"};
	private final String[] myToolTips= {"Protocol used for the session", "Username for the connection", "Hostname for the connection", 
			"Unique connection ID", "Subscriber name", "Filter supplied for this connection", "Session Name set in client API"};

	/**
	 * Sets a column from a String. Cells are not editable through the table, so only direct calls
	 * reach this method.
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
				data.protocol = name;
				break;
			case 1:
				data.name = name;
				break;
			case 2:
				data.host = name;
				break;
			case 3:
				data.id = name;
				break;
			case 4:
				data.sName = name;
				break;
			case 5:
				data.filter = name;
				break;
			case 6:
				data.sessionName = name;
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

	public boolean isCellEditable(int row, int col){
		return false;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			nDataContainer data = (nDataContainer) elementAt(rowIndex);
			switch(columnIndex)
			{
			case 0:
				return data.protocol;
			case 1:
				return data.name;
			case 2:
				return data.host;
			case 3:
				return data.id;
			case 4:
				return data.sName;
			case 5:
				return data.filter;
			case 6:
				return data.sessionName;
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

	public boolean contains(String ID)
	{
		return (find(ID) != null);
	}

	public nDataContainer find(String ID)
	{
		for (int i = 0; i < size(); i++)
		{
			// Linear scan comparing IDs with equals; each row's details must be non-null.
			if (((nDataContainer) elementAt(i)).details.getId().equals(ID))
			{
				return (nDataContainer) elementAt(i);
			}
		}
		return null;
	}



	public void add(nRealmNode node, nConnectionDetails details)
	{
		String det = details.getSubject()[0];
		boolean exists = false;
		// A known ID updates that row in place instead of adding a duplicate.
		nDataContainer d = find(details.getId());
		if (d != null)
		{
		    exists = true;
		}
		else
		{
			d = new nDataContainer();
		}
		d.id = details.getId();
		// The first subject is split at the first '@', so "bob@host1" gives name "bob" and host
		// "host1". With no '@', the whole subject is the name and the host is empty.
		int pos = det.indexOf('@');
		d.name = (pos >= 0 ? det.substring(0, pos) : det).trim();
		d.host = pos >= 0 ? det.substring(pos + 1).trim() : "";
		d.protocol = details.getProtocol();
		// Only channel connections carry a selector and a named subscriber. A null or blank
		// selector leaves filter at its empty default, or at its previous value for an existing
		// row.
		if (details instanceof nChannelConnectionDetails)
		{
		    String filter = ((nChannelConnectionDetails) details).getSelector();
		    if (filter!=null){
		        if (!filter.trim().equals("")){
		            d.filter = filter;
		        }
		    }
		    d.sName = ((nChannelConnectionDetails) details).getNamedSubscriber();
		}
		d.details = details;
		d.sessionName = details.getSessionName();
		if (!exists)
		{
			add(d);
		}
		fireTableDataChanged();
	}

	public void remove(nConnectionDetails details)
	{
		
		// Removes only the first row with a matching ID.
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
		// The table may be sorted, so the view index is converted to a model index before the
		// lookup.
		return ((nDataContainer) elementAt(getTable().convertRowIndexToModel(index))).details;
	}

	private static class nDataContainer
	{
		String id;
		String name;
		String host;
		String protocol;
		/**
		 * Empty by default, so the filter column shows a blank rather than null.
		 */
		String filter = "";
		String sName;
		nConnectionDetails details;
		String sessionName;

		public String toString()
		{
			return id;
		}
	}
}
