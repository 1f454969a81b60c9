package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * nQueueNode extends nLeafNode
 * This class represents a Queue
 */
public class nQueueNode extends nLeafNode
{
	private nQueue myClientQueue;
	private nDurableNode updateDurableHelper;
	private DurableObserver durableObserver;
	
	
	/**
	 * A helper class that observes the durable node and notifies the observers of this queue node of any changes to it.
	 */
	private class DurableObserver implements Observer
	{

		nQueueNode queueNode;
		
		DurableObserver(nQueueNode qnode)
		{
			queueNode = qnode;
		}
		
		/**
		 * Relays changes from the stats helper to this queue's observers. A durable node argument
		 * is replaced by the queue itself, while connection nodes pass through. Null and other
		 * arguments are ignored.
		 */
		public void update(Observable o, Object arg)
		{
			if (arg != null)
			{
				if (arg instanceof nDurableNode)
				{
					nQueueNode.this.setHasChanged(true);
					// queueNode is the same object as nQueueNode.this, because the constructor
					// passes this.
					queueNode.notifyObservers(this.queueNode);
				}
				else if (arg instanceof nDurableConnectionNode)
				{
					nQueueNode.this.setHasChanged(true);
					queueNode.notifyObservers(arg);
				}
			}
		}
		
	}
	/**
	 * nQueueNode constructor
	 * @param name The name of the node
	 * @param chan The secure channel for the node
	 * @param aRealm The parent node
	 */
	protected nQueueNode(String name, nSecureChannel chan, nNode aRealm)
	{
		super(name, chan, aRealm);
		// The helper holds all queue stats and connections. The observer is attached before the
		// queue lookup, so updates are relayed even if that lookup fails.
		updateDurableHelper = new nDurableNode();
		durableObserver = new DurableObserver(this);
		updateDurableHelper.addObserver(durableObserver);
		try{
			// A failed lookup is only logged at debug level, and myClientQueue then stays null.
			myClientQueue = myRealm.mySession.getQueue(myChannel.getAttributes());
		}catch(Exception ex)
		{
			nConstants.logger.debug("Failed to obtain queue "+name+" from server.", ex);
		}
		
	}
	
	/**
	 * Updates the QueueStats for the Queue
	 * @param updateDurable The Durable status to be updated
	 */
	protected void updateQueueStats(nDurableStatus updateDurable) {
		updateDurableHelper.updateStatus(updateDurable);
	}
	
	
	
	/**
	 * Removes this node from the realm
	 * @param now Ignored
	 * @exception nUnsupportedRemoveException If we are trying to remove a group/container
	 * @exception nNodeException Thrown if we are trying to remove a node and get a negative response 
	 */
	
	public void remove(boolean now) throws nUnsupportedRemoveException, nNodeException
	{
		// Walks up until the first realm ancestor, so the node must sit under an nRealmNode.
		nNode parent = getParent();
		while((parent instanceof nRealmNode) == false)
		{
			parent = parent.getParent();
		}
		nRealmNode realm = (nRealmNode)parent;
		// This method deletes an entry from the datastore.
		try
		{
			realm.delLeafNode(this);
		}
		catch (nBaseClientException e)
		{
			// Work out message to send outwards.
			throw new nNodeException(e.getMessage());
		}
	}

	/**
	 * Registers that the client wishes to receive notification of connections to this queue.
	 * 
	 * @param dl The Connection Listener that will receive notification of connections to this queue.
	 * @throws nBaseAdminException If there is a problem adding the connection listener.
	 */
	public void addListener(nConnectionListener dl)		throws nBaseAdminException
	{
		// Only the first listener is registered. Later calls do nothing while myListener is set.
		if (myListener == null)
		{
			try
			{
				if (myClientQueue == null)
				{
					myClientQueue = myRealm.mySession.getQueue(myChannel.getAttributes());
				}
			}
			catch (Exception e)
			{
				throw new nBaseAdminException("Failed obtaining queue " + getAttributes().getName() + " from server", e);
			}
			myListener = new nChannelListener(dl);
			try
			{
				myRealm.addConnectionListener(myListener);
				myClientQueue.addConnectionListener(myListener);
			}
			catch (nBaseClientException e)
			{
				try
				{
					myRealm.delConnectionListener(myListener);
				}
				catch (Exception ignored)
				{
				}
				myListener = null;
				throw new nBaseAdminException("Failed adding connection listener to queue " + getAttributes().getName(), e);
			}
			catch (nBaseAdminException e)
			{
				myListener = null;
				throw e;
			}
		}
	}

	/**
	 * Return if the node is a channel.
	 * @return a boolean if the node is a channel.
	 */
	public boolean isChannel()
	{
		return false;
	}

	/**
	 * Return if the node is a queue.
	 * @return a boolean if the node is a queue.
	 */
	public boolean isQueue()
	{
		return true;
	}

	/**
	 * Gets the last time that a Durable has issued a ack regarding the queue.
	 * @return The most recent time in milliseconds that a Durable has issued a ack regarding the queue.
	 */
	public long getLastReadTime()
	{
		return updateDurableHelper.getLastReadTime();
	}

	/**
	 * Gets the last time that a Durable has issued a EID to the queue.
	 * @return The most recent time in milliseconds that a Durable has issued a EID to the queue.
	 */
	public long getLastWriteTime()
	{
		return updateDurableHelper.getLastWriteTime();
	}

	/**
	 * Gets the number of uncommitted events that are stored in the transaction.
	 * @return The number of uncommitted events that are stored in the transaction.
	 */
	public long getTransactionDepth()
	{
		return updateDurableHelper.getTransactionDepth();
	}

	/**
	 * Gets the current depth of the Queue.
	 * @return Returns the number of events stored in the Queue. 
	 */
	public long getDepth()
	{
		return updateDurableHelper.getDepth();
	}

	/**
	 * This method finds a particular connection of this queue.
	 * @param connectionId a string which is the ID of the connection.
	 * @return a Connection Node if it is found,NULL if it is not found.
	 */
	public nConnectionNode findConnection(String connectionId)
	{
		return updateDurableHelper.findConnection(connectionId);
	}
	
	/**
	 * This method gets all the connections from the QueueNode.
	 * @return a Iterator containing all the connection nodes.
	 */
	public Iterator<nConnectionNode> getConnections()
	{
		// Copied into a new list so callers iterate a snapshot, not the helper's own connections.
		List<nConnectionNode> connectionList = new ArrayList<nConnectionNode>();
		Iterator<nDurableConnectionNode> connectionNodeIterator = updateDurableHelper.getConnections();
		while(connectionNodeIterator.hasNext())
		{
			connectionList.add(connectionNodeIterator.next());
		}
		return connectionList.iterator();
	}
	
	 /**
	  * Does nothing for queues, so no join details are fetched.
	  */
	 protected void getJoinDetailsFromServer() throws nBaseAdminException
     {
          
     }
	protected nAbstractChannel getBase()
     {
          return myClientQueue;
     }
     protected void setBase(nAbstractChannel chan)
     {
          // Throws ClassCastException for anything that is not an nQueue.
          myClientQueue=(nQueue)chan;
     }
}
