package com.zalvavio.foundation.gui;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;

/**
 * This is the sub class of the DefaultTree Model used to keep a generic node system
 * 
 */

public class fTreeModel extends DefaultTreeModel
{
	//	See if we need to remove "non channel" nodes or not
	private boolean hideEmpty = false;
	/**
	 * Must be set through setTree before removeFromModel is called.
	 */
	private fTree myTree = null;

	//	Create a blank model
	public fTreeModel()
	{
		this(null);
	}

	//	Create a blank model based on the supplied mutable node
	public fTreeModel(fTreeNode root)
	{
		this(root, false);
	}

	//	Create a model based on a given header node
	public fTreeModel(fTreeNode root, boolean asksAllowsChildren)
	{
		this(root, asksAllowsChildren, false);
	}

	//	Create a model based on a header node and a flag to determine hiding of "un neeeded" nodes
	public fTreeModel(fTreeNode root, boolean asksAllowsChildren, boolean empty)
	{
		super(root, asksAllowsChildren);
		hideEmpty = empty;
	}

	public void setTree(fTree lefttree)
	{
		myTree = lefttree;
	}

	//	Set if empty nodes should be removed or left as is
	public void setHideEmpty(boolean empty)
	{
		hideEmpty = empty;
	}

	/**
	 * Detaches node through the tree's model, then repeats this for each of its children.
	 */
	public void removeFromModel(fTreeNode node)
	{
		myTree.myModel.removeNodeFromParent(node);

		Enumeration enc = java.util.Collections.enumeration(java.util.Collections.list(node.children()));
		while (enc.hasMoreElements())
		{
			removeFromModel((fTreeNode) enc.nextElement());
		}
	}

	/**
	 * fTree.canAdd consults this flag.
	 */
	public boolean isEmptyActivated()
	{
		return (hideEmpty);
	}
}
