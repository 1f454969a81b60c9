/*
 * Shows one row per cluster server, with its queue sizes and response times taken from a status
 * entry. The add method wraps each new entry in a container that observes it. If a row with the
 * same server name already exists, the container is detached from the old entry and attached to
 * the new one, so the row is reused. Every observed change refreshes the table on the event
 * dispatch thread. getConnection maps a view row back to the model before looking up its entry.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatusEntry;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Observable;
import java.util.Observer;

public class nClusterStatusModel extends fSortableTableModel
{

	private final String myHeaders[] = { "Server", "Process Queue", "Client Queue", "Comms Queue", "Broadcast Time", "Response Time" };
	private final String myToolTips[] = 
		{ "Name of the UM Server", 
			"Outstanding Cluster events waiting to be processed",
			"Outstanding Client events waiting to be processed", 
			"Total events waiting to be delivered to remote nodes", 
			"Time for response for broadcasts", 
			"Time for response to requests", };

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	}

	public Class<?> getColumnClass(int columnIndex)
	{
		// Column 0 holds the server name and every other column holds a numeric value, so only
		// column 0 is reported as String.
		return columnIndex == 0 ? String.class : Long.class;
	}

	public int getRowCount()
	{
		return size();
	}

	public int getColumnCount()
	{
		return myHeaders.length;
	}

	public String getColumnName(int columnIndex)
	{
		return myHeaders[columnIndex];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Any failure while reading a row, such as a row index past the end, yields null instead
		// of propagating.
		try
		{
			nDataContainer c = (nDataContainer) elementAt(rowIndex);
			switch (columnIndex)
			{
			case 0:
				return c.statusEntry.getName();
			case 1:
				return c.statusEntry.getQueueSize();
			case 2:
				return c.statusEntry.getClientRequestSize();
			case 3:
				return c.statusEntry.getCommsQueueSize();
			case 4:
				return c.statusEntry.getBroadcastTime();
			case 5:
				return c.statusEntry.getResponseTime();
			default:
				return null;
			}
		} catch (Exception e)
		{
			return null;
		}
	}

	public String getToolTip(int col)
	{
		return myToolTips[col];
	}

	public boolean contains(String name)
	{
		return find(name) != null;
	}

	/**
	 * Linear scan that returns the first name match; add keeps names unique by reusing a matching
	 * row.
	 */
	public nDataContainer find(String name)
	{
		for (int i = 0; i < size(); i++)
		{
			nDataContainer c = (nDataContainer) elementAt(i);
			if (c.statusEntry.getName().equals(name))
			{
				return (nDataContainer) elementAt(i);
			}
		}
		return null;
	}

	private class nDataContainer implements Observer
	{
		nClusterStatusEntry statusEntry;

		public void close()
		{
			statusEntry.deleteObserver(this);
		}

		nDataContainer(nClusterStatusEntry c)
		{
			statusEntry = c;
			statusEntry.addObserver(this);
		}

		public String toString()
		{
			return statusEntry.getName();
		}

		public void update(Observable arg0, Object arg1)
		{
			// The selected row is captured first because fireTableDataChanged clears the
			// selection, and it is reapplied afterwards.
			final int scrollPos = getTable().getSelectedRow();
			SwingUtils.runOnEventDispatchThread(new Runnable()
			{
				public void run()
				{
					fireTableDataChanged();
					if (scrollPos != -1)
						getTable().setRowSelectionInterval(scrollPos, scrollPos); // maintain the selected row
				}
			});
		}
	}

	public void add(nClusterStatusEntry s)
	{
		if (s != null)
		{
			nDataContainer c = find(s.getName());
			if (c != null)
			{
				// Stops the old entry from refreshing this table before the container observes the
				// replacement.
				c.close();
				c.statusEntry = s;
				s.addObserver(c);
			} else
			{
				add(new nDataContainer(s));
			}
			fireTableDataChanged();
		}
	}

	public nClusterStatusEntry getConnection(int row)
	{
		// If sorting shows model row 2 at view row 0, getConnection(0) returns row 2's entry.
		nDataContainer c = (nDataContainer) elementAt(getTable().convertRowIndexToModel(row));
		if (c != null)
			return c.statusEntry;
		return null;
	}

}
