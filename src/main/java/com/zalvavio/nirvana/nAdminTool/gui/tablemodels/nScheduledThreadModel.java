/*
 * Shows an array of thread-pool entries as a two-column table of name and time to execution.
 * setArray swaps in a new array and refreshes any attached table.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nThreadEntry;

import javax.swing.table.AbstractTableModel;

public class nScheduledThreadModel extends AbstractTableModel {
	private final String[] myHeaders = new String[] { "Name", "Scheduled" };
	private final String[] myToolTips = new String[] { "Name of the Thread Pool", "Time in milliseconds to execution" };
	private nThreadEntry[] myEntries = null;

	public nScheduledThreadModel(nThreadEntry[] entries)
	{
		myEntries = entries;
	}
	
	@Override
	public int getRowCount()
	{
		// The row count is read straight from the array, so a non-null array must be set before a
		// table queries the model.
		return myEntries.length;
	}

	@Override
	public int getColumnCount()
	{
		return myHeaders.length;
	}

	@Override
	public String getColumnName(int col)
	{
		return myHeaders[col];
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		switch (col)
		{
		case 0:
			return myEntries[row].getName();
		case 1:
			return myEntries[row].getExecutionTime();
		}
		return null;
	}

	/**
	 * Preferred widths are 250 for the name column and 20 for the time column.
	 */
	public int getPreferedSize(int col)
	{
		if (col == 0)
		{
			return 250;
		}
		return 20;
	}

	public String getToolTip(int col)
	{
		return myToolTips[col];
	}

	@Override
	public Class getColumnClass(int columnIndex)
	{
		switch (columnIndex)
		{
		case 0:
			return String.class;
		case 1:
			return Long.class;
		default:
			return String.class;
		}
	}


	public void setArray(nThreadEntry[] e)
	{
		myEntries = e;
		// fireTableDataChanged makes the table re-read the row count and every cell from the new
		// array.
		fireTableDataChanged();
	}
}
