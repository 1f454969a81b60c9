/*
 * Base for read-only connection tables built on fSortableTableModel: rows come from its size(),
 * every cell is uneditable text with a preferred width of 100, and subclasses supply adding,
 * removing, row lookup and tooltips.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

public abstract class nConnectionTableModel extends fSortableTableModel
{
	public int getRowCount()
	{
		return size();
	}

	public int getPreferedSize(int aCol)
	{
		return 100;
	}
	public boolean isCellEditable(int aRow, int aCol)
	{
		return false;
	}

	public Class getColumnClass(int columnIndex)
	{
		return String.class;
	}
	
	public abstract void add(nRealmNode myReamNode, nConnectionDetails Conn);
	public abstract void remove(nConnectionDetails Conn);
	public abstract nConnectionDetails getConnection(int row);
	public abstract String getToolTip(int aRow);
}
