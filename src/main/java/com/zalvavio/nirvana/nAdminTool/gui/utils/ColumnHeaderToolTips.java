package com.zalvavio.nirvana.nAdminTool.gui.utils;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Mouse motion listener for a table header: as the mouse moves over a column heading the header's
 * tooltip becomes the one set for that column.
 */
public class ColumnHeaderToolTips extends MouseMotionAdapter
{
	private TableColumn myCurrentColumn = null;
	private final HashMap<TableColumn, String> myTips = new HashMap<TableColumn, String>();

	/**
	 * @param aColumn the column
	 * @param aTip its tooltip; null removes it
	 */
	public void setToolTip(TableColumn aColumn, String aTip)
	{
		if (aTip == null)
		{
			myTips.remove(aColumn);
		}
		else
		{
			myTips.put(aColumn, aTip);
		}
	}

	public void mouseMoved(MouseEvent aEvent)
	{
		if (!(aEvent.getSource() instanceof JTableHeader)) return;
		JTableHeader header = (JTableHeader) aEvent.getSource();
		TableColumnModel columns = header.getColumnModel();
		int index = columns.getColumnIndexAtX(aEvent.getX());
		TableColumn column = index >= 0 ? columns.getColumn(index) : null;
		if (column != myCurrentColumn)
		{
			header.setToolTipText(column == null ? null : myTips.get(column));
			myCurrentColumn = column;
		}
	}
}
