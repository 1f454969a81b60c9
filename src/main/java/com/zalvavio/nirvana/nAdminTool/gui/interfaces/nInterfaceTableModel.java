/*
 * Table model for interface status rows. Each row is an nDataContainer element held by the
 * sortable base model, shown as five read-only string columns. getValueAt and setValueAt use model
 * indices directly, while getDataAt and getInterfaceAtRow convert a view row to a model row
 * through the attached table.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;

public class nInterfaceTableModel extends fSortableTableModel
{

	private final String[] myHeaders = new String[]
	{ "Name", "Status", "Adapter", "Port", "Threads" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private final String[] myToolTips = new String[]
	{ "Name of the interface", "Status of the interface", //$NON-NLS-1$ //$NON-NLS-2$
			"Adapter used for the interface", "Port used by the interface", //$NON-NLS-1$ //$NON-NLS-2$
			"Idle Accept Threads" }; //$NON-NLS-1$

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		switch (col)
		{
		// Only the status column can be set. Cells are never editable by the user, so only calls
		// from code reach this.
		case 1:
			((nDataContainer) elementAt(row)).setStatus((String) value);
			break;
		default:
			break;
		}

	}

	@Override
	public int getRowCount()
	{
		return size();
	}

	public nInterfaceStatus getInterfaceAtRow(int row)
	{
		return getDataAt(row).getInterface();
	}

	@Override
	public int getColumnCount()
	{
		return myHeaders.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return myHeaders[column];
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	/**
	 * Get the data at a given row
	 * @param row the row to get data from
	 * @return the data at that row
	 */
	public nDataContainer getDataAt(int row)
	{
		
		// Converts a view row to a model row. For example, if sorting shows model row 3 first,
		// getDataAt(0) returns element 3.
		return (nDataContainer)elementAt(getTable().convertRowIndexToModel(row));
	}

	@Override
	public Object getValueAt(int row, int column)
	{

		// Any exception, such as a bad index or cast, shows the cell as null.
		try
		{
			nDataContainer d = (nDataContainer) elementAt(row);
			switch (column)
			{
			case 0:
				return d.getName();
			case 1:
				return d.getStatus();
			case 2:
				return d.getAdapter();
			case 3:
				return d.getPort();
			case 4:
				// The "Threads" column shows the container's health value.
				return d.getHealth();

			}
		}
		catch (Exception e)
		{
			return null;
		}

		return null;
	}

	/**
	 * Returns 100 whatever index is passed.
	 */
	public int getPreferedSize(int row)
	{
		switch (row)
		{
		default:
			return 100;
		}
	}

	/**
	 * The index selects an entry in the tool-tip array, which lines up with the headers; an index
	 * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	 */
	public String getToolTip(int row)
	{
		return myToolTips[row];
	}

	@Override
	public Class getColumnClass(int col)
	{
		switch (col)
		{
		}
		// Every column is reported as String.
		return String.class;
	}
}
