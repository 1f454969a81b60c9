package com.zalvavio.foundation.configuration.gui;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree-table models: keeps the root and the tree model listeners. Subclasses give the
 * children and the column values; only the tree column is editable here, so that clicks on it
 * reach the tree and expand or collapse its nodes.
 */
public abstract class fAbstractTreeTableModel implements fTreeTableModel
{
	protected Object root;
	protected EventListenerList listenerList = new EventListenerList();

	public fAbstractTreeTableModel(Object aRoot)
	{
		root = aRoot;
	}

	public Object getRoot()
	{
		return root;
	}

	public boolean isLeaf(Object aNode)
	{
		return getChildCount(aNode) == 0;
	}

	public void valueForPathChanged(TreePath aPath, Object aNewValue)
	{
	}

	/**
	 * @return the index of the child among the parent's children, compared with equals, or -1
	 */
	public int getIndexOfChild(Object aParent, Object aChild)
	{
		if (aParent == null || aChild == null) return -1;
		int count = getChildCount(aParent);
		for (int i = 0; i < count; i++)
		{
			if (aChild.equals(getChild(aParent, i)))
			{
				return i;
			}
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener aListener)
	{
		listenerList.add(TreeModelListener.class, aListener);
	}

	public void removeTreeModelListener(TreeModelListener aListener)
	{
		listenerList.remove(TreeModelListener.class, aListener);
	}

	public Class getColumnClass(int aColumn)
	{
		return Object.class;
	}

	public boolean isCellEditable(Object aNode, int aColumn)
	{
		return getColumnClass(aColumn) == fTreeTableModel.class;
	}

	public void setValueAt(Object aValue, Object aNode, int aColumn)
	{
	}

	protected void fireTreeNodesChanged(Object aSource, Object[] aPath, int[] aChildIndices, Object[] aChildren)
	{
		fire(0, aSource, aPath, aChildIndices, aChildren);
	}

	protected void fireTreeNodesInserted(Object aSource, Object[] aPath, int[] aChildIndices, Object[] aChildren)
	{
		fire(1, aSource, aPath, aChildIndices, aChildren);
	}

	protected void fireTreeNodesRemoved(Object aSource, Object[] aPath, int[] aChildIndices, Object[] aChildren)
	{
		fire(2, aSource, aPath, aChildIndices, aChildren);
	}

	protected void fireTreeStructureChanged(Object aSource, Object[] aPath, int[] aChildIndices, Object[] aChildren)
	{
		fire(3, aSource, aPath, aChildIndices, aChildren);
	}

	/**
	 * Tells the listeners, the one added last first; the event is built only when one is there.
	 */
	private void fire(int aKind, Object aSource, Object[] aPath, int[] aChildIndices, Object[] aChildren)
	{
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] != TreeModelListener.class) continue;
			if (event == null)
			{
				event = new TreeModelEvent(aSource, aPath, aChildIndices, aChildren);
			}
			TreeModelListener listener = (TreeModelListener) listeners[i + 1];
			switch (aKind)
			{
			case 0:
				listener.treeNodesChanged(event);
				break;
			case 1:
				listener.treeNodesInserted(event);
				break;
			case 2:
				listener.treeNodesRemoved(event);
				break;
			default:
				listener.treeStructureChanged(event);
				break;
			}
		}
	}
}
