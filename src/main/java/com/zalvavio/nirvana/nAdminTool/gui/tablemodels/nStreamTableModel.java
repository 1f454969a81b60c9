/*
 * Abstract base for read-only stream tables whose cells are all strings with a preferred width of
 * 100; subclasses supply the columns, tooltips and how a stream becomes a row, while del removes a
 * row by the stream's name.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.client.nDataStream;

public abstract class nStreamTableModel extends fSortableTableModel
{

	@Override
	public int getRowCount()
	{
        return size();
	}
	public int getPreferedSize(int aCol)
	{
		return 100;
	}
	@Override
	public boolean isCellEditable(int aRow, int aCol)
	{
		return false;
	}
	@Override
	public Class getColumnClass(int aIndex)
	{
		return String.class;
	}

	public abstract void add(nDataStream aStream);

	public abstract String getToolTip(int aCol);

	public void del(nDataStream aStream)
	{
		boolean found = false;
		for (int i = 0; i < size(); i++)
		{
			// A row is matched by its toString, compared case-insensitively with the stream name;
			// only the first match is removed, and the table is notified only when one was found.
			if(elementAt(i).toString().equalsIgnoreCase(aStream.getName()))
			{
				removeAt(i);
				found = true;
				break;
			}
		}
		if (found)
		{
			fireTableDataChanged();
		}
	}
	@Override
	public void removeAllElements()
	{
		super.removeAllElements();
	}
}
