package com.zalvavio.nirvana.nAdminAPI;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

public final class nNodeUtilities
{
	private nNodeUtilities()
	{
	}
	
	/**
	 * Find the parent {@link nRealmNode} of the supplied {@link nNode}
	 * @param node The node to find the parent of
	 * @param skipLinks If <var>true</var> any {@link nLinkNode}s that are encountered will mean the 
	 * 					link {@link nRealmNode} will be returned as the parent
	 * @param includeNodeSelf If <var>true</var> then if the supplied {@link nNode} happens to be
	 * 						  a {@link nRealmNode} itself then that {@link nRealmNode} will be returned
	 * 						  as the parent
	 * @return The parent {@link nRealmNode} of the supplied {@link nNode} or null if the {@link nNode} is
	 * 		   not related to an {@link nRealmNode} 
	 */
	public static nRealmNode findParentRealmNode(nNode node, boolean skipLinks, boolean includeNodeSelf)
	{	
		if (includeNodeSelf)
		{
			// With skipLinks, a link node is swapped for its realm node before the realm check.
			if (skipLinks && node instanceof nLinkNode)
			{
				node = ((nLinkNode)node).getRealmNode();
			}
			if (node instanceof nRealmNode)
			{
				return (nRealmNode) node;
			}
		}
		// node must not be null.
		nNode parent = node.getParent();
		while (parent != null)
		{
			if (skipLinks && parent instanceof nLinkNode)
			{
				// The substituted node is tested next, so a link normally yields its own realm
				// node.
				parent = ((nLinkNode)parent).getRealmNode();
			}
			if (parent instanceof nRealmNode)
			{
				return (nRealmNode) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Finds the fully qualified path from a {@link nNode} to its parent {@link nRealmNode}
	 * @param node The node to find the parent of
	 * @param skipLinks If <var>true</var> any {@link nLinkNode}s that are encountered will be
	 * 					treated as the parent
	 * @param includeNodeSelf If <var>true</var> then if the supplied {@link nNode} happens to be
	 * 						  a {@link nRealmNode} itself then the path "/" will be returned
	 * @return The path from the supplied {@link nNode} to it's parent {@link nRealmNode}, or null
	 * 		   if no {@link nRealmNode} parent could be found
	 */
	public static String findPathFromRealm(nNode node, boolean skipLinks, boolean includeNodeSelf)
	{
		if (includeNodeSelf)
		{
			// With skipLinks, a link node counts as a realm root, so its path is "/".
			if (skipLinks && node instanceof nLinkNode)
			{
				return "/";
			}
			if (node instanceof nRealmNode)
			{
				return "/";
			}
		}
		nNode parent = node.getParent();
		
		try
		{
			while (parent != null)
			{
				// The nearest link ancestor (when skipLinks is set) or realm ancestor wins, and
				// the path is taken relative to it.
				if (skipLinks && parent instanceof nLinkNode)
				{
					return node.getRelativePath(parent);
				}
				else if (parent instanceof nRealmNode)
				{
					return node.getRelativePath(parent);
				}
				parent = parent.getParent();
			}
		}
		catch (nAdminIllegalArgumentException e)
		{
		}
		// An argument error from getRelativePath also ends here with null.
		return null;
	}

	
	static nLinkNode findLinkedNode(nRealmNode aRealm, String path)
	{
		// Segments are matched exactly and case-sensitively against child names, starting at the
		// realm. A leading "/" yields an empty first segment.
		String[] pathParts = path.split("/");
		int start = 0;

		nContainer nc = aRealm;
		while (nc != null && pathParts.length > start)
		{
			Enumeration e = nc.getNodes();
			boolean foundit=false;
			while (e.hasMoreElements())
			{
				nNode node = (nNode)e.nextElement();
				
				if (node.getName().equals(pathParts[start]))
				{
					start++;
					
					if (node instanceof nContainer)
					{
						// A link node is returned only when it matches the last segment. A match
						// that is not a container ends the search with null.
						if (start == pathParts.length && node instanceof nLinkNode)
							return (nLinkNode)node;
						else
							nc = (nContainer)node;
					}
					else
						return null;
					
					foundit = true;
					break;
				}
			}
			if (!foundit)
				return null;
		}
		// Running out of segments on a container that is not a link also gives null.
		return null;
	}
	
	static nRealmNode findRealmNode(String realmName)
	{
		// Holds the shared list's lock so the scan sees a stable list; the first realm with an
		// exactly equal name wins.
		synchronized (nRealmNode.myRealmLists)
		{
			for (int i =0; i < nRealmNode.myRealmLists.size(); i++)
			{
				nRealmNode rn = (nRealmNode) nRealmNode.myRealmLists.elementAt(i);
				if (rn.getRealm().getName().equals(realmName))
					return rn;	
			}
		}
		return null;
	}
	
	static nRealmNode findUserRealmNode(String aRealmName)
	{
		HashSet realms = null;
		nRealmNode rn = null;
		synchronized (nRealmNode.myUserConnectedRealmNodes)
		{
			realms = nRealmNode.myUserConnectedRealmNodes.get(aRealmName);
			// When several nodes are registered under the name, whichever one the set's iterator
			// yields first is returned.
			if (realms != null && !realms.isEmpty())
			{
				final Iterator rnIterator = realms.iterator();
				rn = (nRealmNode) rnIterator.next();
			}
		}
		return rn;
	}
	
	
}
