package com.zalvavio.foundation.configuration.gui;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows an fTreeTableModel as a table: each row is a node the tree currently shows, so the rows
 * change as nodes are expanded and collapsed.
 */
public class fTreeTableModelAdapter extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private final JTree myTree;
	private final fTreeTableModel myModel;

	public fTreeTableModelAdapter(fTreeTableModel aModel, JTree aTree)
	{
		myTree = aTree;
		myModel = aModel;

		myTree.addTreeExpansionListener(new TreeExpansionListener()
		{
			public void treeExpanded(TreeExpansionEvent aEvent)
			{
				fireTableDataChanged();
			}

			public void treeCollapsed(TreeExpansionEvent aEvent)
			{
				fireTableDataChanged();
			}
		});

		// The tree updates its rows on the same model events, so the table is told only after it.
		myModel.addTreeModelListener(new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent aEvent)
			{
				delayedFireTableDataChanged();
			}

			public void treeNodesInserted(TreeModelEvent aEvent)
			{
				delayedFireTableDataChanged();
			}

			public void treeNodesRemoved(TreeModelEvent aEvent)
			{
				delayedFireTableDataChanged();
			}

			public void treeStructureChanged(TreeModelEvent aEvent)
			{
				delayedFireTableDataChanged();
			}
		});
	}

	public int getColumnCount()
	{
		return myModel.getColumnCount();
	}

	public String getColumnName(int aColumn)
	{
		return myModel.getColumnName(aColumn);
	}

	public Class getColumnClass(int aColumn)
	{
		return myModel.getColumnClass(aColumn);
	}

	public int getRowCount()
	{
		return myTree.getRowCount();
	}

	/**
	 * @return the node shown in the row, or null for a row the tree does not show
	 */
	public Object nodeForRow(int aRow)
	{
		TreePath path = myTree.getPathForRow(aRow);
		return path == null ? null : path.getLastPathComponent();
	}

	public Object getValueAt(int aRow, int aColumn)
	{
		Object node = nodeForRow(aRow);
		return node == null ? null : myModel.getValueAt(node, aColumn);
	}

	public boolean isCellEditable(int aRow, int aColumn)
	{
		Object node = nodeForRow(aRow);
		return node != null && myModel.isCellEditable(node, aColumn);
	}

	public void setValueAt(Object aValue, int aRow, int aColumn)
	{
		Object node = nodeForRow(aRow);
		if (node == null) return;
		myModel.setValueAt(aValue, node, aColumn);
	}

	protected void delayedFireTableDataChanged()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				fireTableDataChanged();
			}
		});
	}
}
