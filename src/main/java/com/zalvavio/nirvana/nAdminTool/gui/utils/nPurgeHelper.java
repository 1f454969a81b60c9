package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

/**
 * Purges events from a durable, channel or queue tree node. The kind of node is resolved once, in
 * the constructor.
 */
public class nPurgeHelper
{
	private nDurableNode durableNode;
	private nLeafNode leafNode;
	private String type;
	private nRealmNode realm;
	private nNode node;
	private String name;
	/**
	 * Reset to true at the start of each purge.
	 */
	private boolean isSuccessful = true;
	
	public static enum NodeType
	{
		CHANNEL("channel"), DURABLE("durable"), QUEUE("queue");

		private final String value;

		private NodeType(String typeValue)
		{
			value = typeValue;
		}

		public String toString()
		{
			return value;
		}
	};

	/**
	 * For any other node type, type and name stay null.
	 */
	public nPurgeHelper(nNode node)
	{
		this.node = node;
		if (node instanceof nDurableNode)
		{
			type = NodeType.DURABLE.toString();
			durableNode = (nDurableNode)node;
			name = durableNode.getName();
			
		}
		else if (node instanceof nLeafNode)
		{
			leafNode = (nLeafNode)node;
			name = leafNode.getName();
			if (leafNode.isChannel())
			{
				type = NodeType.CHANNEL.toString();

			}
			else
			{
				type = NodeType.QUEUE.toString();	
			}
		}
	}
	
	public String getNodeType(){
		return type;
	}
	
	public String getNodeName()
	{
		return name;
	}
	/**
	 * This method purges a range of events within a channel/queue/durable based on an eid range
	 * 
	 * @param fEid
	 *            The from eid
	 * @param lEid
	 *            The to eid
	 * @return true if the operation is successful
	 * @throws nBaseAdminException
	 */
	public boolean purgeFromTo(long fEid, long lEid) throws nBaseAdminException
	{
		isSuccessful = true;
		try
		{
			if  (type.equals(NodeType.CHANNEL.toString()))
			{
				getChan(node,leafNode).purgeEvents(fEid, lEid);
			}
			else if (type.equals(NodeType.QUEUE.toString()))
			{
				nQueue tempQueue = getQueue(node,leafNode);
				tempQueue.purgeEvents(fEid, lEid);	
			}
			else if (type.equals(NodeType.DURABLE.toString()))
			{
				durableNode.getDurable().remove(fEid,lEid);
			}
		}
		catch (Exception e)
		{
			isSuccessful = false;
			throw new nBaseAdminException(e.getMessage());
		}
		return isSuccessful;
	}

	/**
	 * This method purges all events from the eid of 0 to the eid of
	 * Long.MAX_VALUE within a channel/queue/durable
	 * 
	 * @return true if the operation is successful
	 * @throws nBaseAdminException
	 */
	public boolean purgeAll() throws nBaseAdminException
	{
		isSuccessful = true;
		try
		{
			if  (type.equals(NodeType.CHANNEL.toString()))
			{
				// 0 to Long.MAX_VALUE covers every eid.
				getChan(node,leafNode).purgeEvents(0,Long.MAX_VALUE);
			}
			else if (type.equals(NodeType.QUEUE.toString()))
			{
				// Queues are emptied with purge() rather than an eid range.
				getQueue(node,leafNode).purge();
			}
			else if (type.equals(NodeType.DURABLE.toString()))
			{
				durableNode.getDurable().removeAll();
			}
		}
		catch (Exception e)
		{
			isSuccessful = false;
			throw new nBaseAdminException(e.getMessage());
		}
		return isSuccessful;	
	}

	/**
	 * This method purges events from a channel/queue/durable that match the
	 * criteria in a filter
	 * 
	 * @param filter
	 * @return true if the operation is successful
	 * @throws nBaseAdminException
	 */
	public boolean purgeWithFilter(String filter) throws nBaseAdminException
	{
		isSuccessful = true;
		try
		{
			if  (type.equals(NodeType.CHANNEL.toString()))
			{
				getChan(node,leafNode).purgeEvents(0, Long.MAX_VALUE, filter);
			}
			else if (type.equals(NodeType.QUEUE.toString()))
			{
				nQueue tempQueue = getQueue(node,leafNode);
				tempQueue.purgeEvents(0,Long.MAX_VALUE, filter);		
			}
			else if (type.equals(NodeType.DURABLE.toString()))
			{
				durableNode.getDurable().remove(filter);
			}
		}
		catch (Exception e)
		{
			isSuccessful = false;
			throw new nBaseAdminException(e.getMessage());
		}
		return isSuccessful;
	}

	/**
	 * This method purges events between an eid range that match the criteria in
	 * a filter
	 * 
	 * @param filter
	 * @param fEid
	 * @param lEid
	 * @return true if the operation is successful
	 * @throws nBaseAdminException
	 */
	public boolean purgeFromToWithFilter(long fEid, long lEid, String filter) throws nBaseAdminException
	{
		isSuccessful = true;
		try
		{
			if  (type.equals(NodeType.CHANNEL.toString()))
			{
				getChan(node,leafNode).purgeEvents(fEid, lEid, filter);
			}
			else if (type.equals(NodeType.QUEUE.toString()))
			{
				getQueue(node,leafNode).purgeEvents(fEid, lEid, filter);
			}
			else if (type.equals(NodeType.DURABLE.toString()))
			{
				// Durables have no filtered range purge here. The call returns false without
				// touching the durable.
				isSuccessful = false;
			}
		}
		catch (Exception e)
		{
			isSuccessful = false;
			throw new nBaseAdminException(e.getMessage());
		}
		return isSuccessful;

	}

	/**
	 * Returns the nSession for the selected nNode, which can either be a channel, 
	 * a queue or a durable
	 * 
	 * @param treeNode
	 * @return the session of the realm holding the selected Node
	 */
	private nSession getSession(nNode treeNode)
	{
		// Walks up to the nearest realm or link node; a link node resolves to its realm. If
		// neither is found, realm keeps its previous value. On first use that is null, so the call
		// throws, and getChan and getQueue wrap the error.
		nNode node = treeNode.getParent();
		while (node != null)
		{
			if (node instanceof nRealmNode)
			{
				realm = (nRealmNode) node;
				break;
			}
			else if ((Object)node instanceof nLinkNode)
			{
				realm = ((nLinkNode)(Object)node).getRealmNode();
				break;
			}
			node = node.getParent();
		}
		return realm.getSession();
	}

	/**
	 * Returns an interface to a channel within nirvana
	 * 
	 * @param treeNode
	 *            The nNode representing the channel to be retrieved
	 * @return an interface to the channel
	 * @throws nBaseAdminException
	 */
	private nChannel getChan(nNode treeNode, nLeafNode leaf) throws nBaseAdminException
	{
		nChannel tempChan = null;
		try
		{
			nSession session = getSession(treeNode);

			tempChan = session.findChannel(leaf.getAttributes());
		}
		catch (Exception e)
		{
			isSuccessful = false;
			throw new nBaseAdminException(e.getMessage());
		}
		return tempChan;
	}

	/**
	 * Returns an interface to a queue within nirvana
	 * 
	 * @param treeNode
	 *            The nNode representing the queue to be retrieved
	 * @return an interface to the queue
	 * @throws nBaseAdminException
	 */
	private nQueue getQueue(nNode treeNode, nLeafNode leaf) throws nBaseAdminException
	{
		nQueue tempQueue = null;
		try
		{
			nSession session = getSession(treeNode);

			tempQueue = session.findQueue(leaf.getAttributes());
		}
		catch (Exception e)
		{
			isSuccessful = false;
			throw new nBaseAdminException(e.getMessage());
		}
		return tempQueue;
	}
}
