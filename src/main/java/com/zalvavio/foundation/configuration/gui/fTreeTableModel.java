/*
 * Extends a tree model with table columns, so each cell is addressed by a tree node and a column
 * index.
 */
package com.zalvavio.foundation.configuration.gui;

import javax.swing.tree.TreeModel;

public interface fTreeTableModel extends TreeModel
{
	public int getColumnCount();

	public String getColumnName(int column);

	public Class getColumnClass(int column);

	public Object getValueAt(Object node, int column);

	public boolean isCellEditable(Object node, int column);

	public void setValueAt(Object aValue, Object node, int column);
}
