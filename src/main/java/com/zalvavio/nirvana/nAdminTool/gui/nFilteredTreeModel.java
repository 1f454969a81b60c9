package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The namespace tree's model: the nodes of the given model, where a realm can be given a filter
 * string. Below a filtered realm a node is shown when its name contains the filter, or when a
 * node below it is shown; realms and links below it are always shown and keep their own filter.
 * Filters take effect on the next nodeStructureChanged of the realm's tree node.
 */
public class nFilteredTreeModel extends DefaultTreeModel
{
	private static final long serialVersionUID = 1L;
	private final Hashtable<nRealmNode, String> myFilters = new Hashtable<nRealmNode, String>();

	public nFilteredTreeModel(DefaultTreeModel aModel)
	{
		super((TreeNode) aModel.getRoot(), aModel.asksAllowsChildren());
	}

	/**
	 * Sets the filter of the realm; an empty or null filter removes it.
	 */
	public void applyFilter(String aFilter, nRealmNode aRealm)
	{
		if (aRealm == null) return;
		if (aFilter == null || aFilter.length() == 0)
		{
			myFilters.remove(aRealm);
		}
		else
		{
			myFilters.put(aRealm, aFilter);
		}
	}

	/**
	 * @return the realm's filter, or null when it has none
	 */
	public String getFilter(nRealmNode aRealm)
	{
		if (aRealm == null) return null;
		return myFilters.get(aRealm);
	}

	@Override
	public int getChildCount(Object aParent)
	{
		String filter = filterFor(aParent);
		if (filter == null) return super.getChildCount(aParent);
		return visibleChildren((TreeNode) aParent, filter).size();
	}

	@Override
	public Object getChild(Object aParent, int aIndex)
	{
		String filter = filterFor(aParent);
		if (filter == null) return super.getChild(aParent, aIndex);
		ArrayList<TreeNode> visible = visibleChildren((TreeNode) aParent, filter);
		if (aIndex < 0 || aIndex >= visible.size()) return null;
		return visible.get(aIndex);
	}

	@Override
	public int getIndexOfChild(Object aParent, Object aChild)
	{
		if (aParent == null || aChild == null) return -1;
		String filter = filterFor(aParent);
		if (filter == null) return super.getIndexOfChild(aParent, aChild);
		return visibleChildren((TreeNode) aParent, filter).indexOf(aChild);
	}

	/**
	 * @return the filter of the nearest realm at or above the tree node, or null
	 */
	private String filterFor(Object aTreeNode)
	{
		if (myFilters.isEmpty() || !(aTreeNode instanceof TreeNode)) return null;
		TreeNode node = (TreeNode) aTreeNode;
		while (node != null)
		{
			nRealmNode realm = realmOf(node);
			if (realm != null) return myFilters.get(realm);
			node = node.getParent();
		}
		return null;
	}

	private static nRealmNode realmOf(TreeNode aNode)
	{
		if (!(aNode instanceof DefaultMutableTreeNode)) return null;
		Object user = ((DefaultMutableTreeNode) aNode).getUserObject();
		if (user instanceof nLinkNode) return ((nLinkNode) user).getRealmNode();
		if (user instanceof nRealmNode) return (nRealmNode) user;
		return null;
	}

	private static ArrayList<TreeNode> visibleChildren(TreeNode aParent, String aFilter)
	{
		ArrayList<TreeNode> list = new ArrayList<TreeNode>();
		for (int i = 0; i < aParent.getChildCount(); i++)
		{
			TreeNode child = aParent.getChildAt(i);
			if (isShown(child, aFilter)) list.add(child);
		}
		return list;
	}

	private static boolean isShown(TreeNode aNode, String aFilter)
	{
		if (realmOf(aNode) != null) return true;
		if (aNode instanceof DefaultMutableTreeNode)
		{
			Object user = ((DefaultMutableTreeNode) aNode).getUserObject();
			String name = (user instanceof nNode) ? ((nNode) user).getName() : String.valueOf(user);
			if (name != null && name.contains(aFilter)) return true;
		}
		for (int i = 0; i < aNode.getChildCount(); i++)
		{
			if (isShown(aNode.getChildAt(i), aFilter)) return true;
		}
		return false;
	}
}
