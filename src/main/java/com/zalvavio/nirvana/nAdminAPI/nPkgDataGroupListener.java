/*
 * Mirrors client data group events into nodes of the admin tree. Group nodes are kept in a map
 * keyed by the group's numeric ID, which createdGroup and addDataGroup fill. The stream and group
 * callbacks look nodes up there and add or remove nodes in the container given to setContainer.
 * Stream events are also passed on to the listeners held by the group's node. Every callback is
 * synchronized on this listener, and group changes also lock the nDataGroup. Errors are caught
 * inside each callback: nBaseAdminException is printed and the rest are dropped.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;

import java.util.LinkedHashMap;

public class nPkgDataGroupListener implements nDataGroupListener
{
	private nDataGroupsContainer myContainer = null;
	private LinkedHashMap myDataGroups = new LinkedHashMap();

	public void setContainer(nDataGroupsContainer container)
	{
		this.myContainer = container;
	}

	/**
	 * Returns null when no node is recorded for the ID.
	 */
	public nDataGroupNode getDataGroup(long eid)
	{
		return (nDataGroupNode)this.myDataGroups.get(new Long(eid));
	}

	public synchronized void addDataGroup(nDataGroupNode node)
	{
		this.myDataGroups.put(new Long(node.getDataGroup().getID()), node);
	}

	public synchronized void addedStream(nDataGroup group, nDataStream stream, int position)
	{
		try
		{
			nDataGroupNode dgNode = (nDataGroupNode)this.myDataGroups.get(new Long(group.getID()));
			// The stream's node is built under the group's node and added to the container before
			// the group node's listeners are told.
			nDataStreamNode node = new nDataStreamNode(stream, dgNode);
			this.myContainer.addNode(node);
			for (int i = 0; i < dgNode.myListeners.size(); i++)
				((nDataGroupListener)dgNode.myListeners.elementAt(i)).addedStream(group, stream, position);
		} catch (nBaseAdminException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void deletedStream(nDataGroup group, nDataStream stream, int positon, boolean closed)
	{
		try
		{
			nDataGroupNode dgNode = (nDataGroupNode)this.myDataGroups.get(new Long(group.getID()));
			// The stream node is found by the stream's name within the group's node.
			nDataStreamNode node = (nDataStreamNode)dgNode.findNode(stream.getName());
			this.myContainer.delNode(node);
			for (int i = 0; i < dgNode.myListeners.size(); i++)
				((nDataGroupListener)dgNode.myListeners.elementAt(i)).deletedStream(group, stream, positon, closed);
		} catch (nBaseAdminException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void createdGroup(nDataGroup group)
	{
		try
		{
			synchronized (group)
			{
				nDataGroupNode node = (nDataGroupNode)this.myDataGroups.get(new Long(group.getID()));
				// Only an unseen ID gets a node parsed from the container, so creating the same
				// group again keeps the first node.
				if (node == null)
				{
					node = (nDataGroupNode)this.myContainer.parseName(group);
					this.myDataGroups.put(new Long(group.getID()), node);
				}
			}
		}catch (Throwable e)
		{
		}
	}

	public synchronized void addedGroup(nDataGroup parent, nDataGroup node, int pos)
	{

		try
		{
			if (node != null)
			{
				synchronized (node)
				{
					nDataGroupNode myNode = (nDataGroupNode)this.myDataGroups.get(new Long(node.getID()));
					// A group added under a group of the same name is ignored.
					if (parent.getName().equals(node.getName())) return;
					// Otherwise the child's node leaves the container's top level and is parsed
					// under the parent's node, unless the parent already holds a node of that
					// name.
					this.myContainer.delNode(myNode);
					nDataGroupNode pNode = (nDataGroupNode)this.myDataGroups.get(new Long(parent.getID()));
					nNode newNode = pNode.findNode(myNode.getName());
					if (newNode == null)
					{
						myNode = (nDataGroupNode)pNode.parseName(node);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void removedGroup(nDataGroup parent, nDataGroup node, int pos)
	{
		doRemove(parent, node);
	}

	public synchronized void deletedGroup(nDataGroup node)
	{
		try
		{
			synchronized (node)
			{
				nDataGroupNode selectedNode = (nDataGroupNode)this.myDataGroups.get(new Long(node.getID()));
				if(selectedNode == null)
					return;
				// Walks backwards so that removing a child group does not shift the indexes still
				// to be visited.
				for (int i = selectedNode.myNodes.size() - 1; i >= 0; i--)
				{
					nNode myNode = (nNode)selectedNode.myNodes.elementAt(i);
					if ((myNode instanceof nDataGroupNode))
					{
						doRemove(node, ((nDataGroupNode)myNode).getDataGroup());
					}
				}
				
				// The node is then removed from every group that still contains it and from the
				// container, and its ID is dropped from the map.
				nDataGroup[] parents = node.getGroupsContaining();
				for(nDataGroup g : parents)
					((nDataGroupNode)this.myDataGroups.get(new Long(g.getID()))).delNode(selectedNode);
				
				nDataGroupNode delNode = (nDataGroupNode)this.myContainer.findNode(selectedNode);
				if(delNode != null)
					this.myContainer.delNode(delNode);
				
				this.myDataGroups.remove(new Long(node.getID()));
		      }
		 }catch (Exception e)
		 {
		 }	
	}
	
	/**
	 * Removes a child group's node from the parent's node; if the child then belongs to no group,
	 * it is parsed back into the container at top level. Nothing changes if the child has no
	 * recorded node or the parent's node holds no node of that name.
	 */
	public void doRemove(nDataGroup parent, nDataGroup node)
	{
		try
		{
			synchronized (node)
			{
				nDataGroupNode rmNode = (nDataGroupNode)this.myDataGroups.get(new Long(node.getID()));
				if (rmNode != null)
				{
					nDataGroupNode pNode = (nDataGroupNode)this.myDataGroups.get(new Long(parent.getID()));
					nNode junkNode = pNode.findNode(rmNode.getName());
					if (junkNode != null) 
					{
						pNode.delNode(pNode.findNode(rmNode.getName()));
						nDataGroup[] containers = node.getGroupsContaining();
						if ((containers == null) || (containers.length == 0))
						{
							this.myContainer.parseName(node);
						}
					}

				}
				
			}
		}catch (Exception e)
		{
		}
	}
}
