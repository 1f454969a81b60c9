/*
 * Read-only table of tasks, one nTask per row, showing each task's action, target and parameter as
 * strings, with a fixed tooltip and a preferred width of 100 for each column.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nTask;

public class nTaskTableModel extends fSortableTableModel
{
	private final String[] myHeaders = {"Task", "Function / Object", "Parameter"};
	private final String[] myToolTips = {"Action the task will perform", "The function or object the task will operate on", "Parameter given to the task"};

	@Override
	public int getRowCount()
	{
		return size();
	}

	@Override
	public int getColumnCount()
	{
		return myHeaders.length;
	}

	@Override
	public String getColumnName(int aCol)
	{
		return myHeaders[aCol];
	}

	@Override
	public boolean isCellEditable(int aRow, int aCol)
	{
		return false;
	}

	@Override
	public Object getValueAt(int aRow, int aCol)
	{
		// Reads hold this model's lock; a row index out of range, a non-task element or any other
		// error gives null, as does any column past 2.
		synchronized(this)
		{
			try
			{
				nTask t = (nTask) elementAt(aRow);
				switch (aCol)
				{
					case 0:
						return t.getTask();

					case 1:
						return t.getTaskFunction();

					case 2:
						return t.getTaskParameter();
				}
			}
			catch (Exception e) {}
			return null;
		}
	}

	public int getPreferedSize(int aCol)
	{
		return 100;
	}

	public String getToolTip(int aCol)
	{
		return myToolTips[aCol];
	}

	@Override
	public Class getColumnClass(int aIndex)
	{
		return String.class;
	}
}
