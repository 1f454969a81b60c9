package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.MergeManager;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * This task validates the nodes of this realm and updates them to the current
 * state of the realm, including the other realms it knows about.
 *
 */

final class nPkgValidateNamespace implements Runnable, MergeManager
{
	private final nRealmNode myRealm;

	public nPkgValidateNamespace(nRealmNode parent)
	{
		myRealm = parent;
	}

	
	/**
	 * Only the deleted callback does anything; merges and additions reported by the leaf index
	 * merge leave the namespace as it is.
	 */
	public void merge(SortedObject origObj, SortedObject newObj)
	{

	}

	
	public void added(SortedObject obj)
	{

	}

	/**
	 * If the realm has recently initialized itself then there may be nodes that
	 * are live on the server that were not created by this instance and hence the
	 * memory node may be out of date if the node has been deleted and recreated.
	 * So, we use a merge sort operation to synchronize the Java client objects
	 * with the client for all nodes and if we have a node out there that we
	 * don't know about (i.e. the unique ids do not match) then remove that
	 * channel/queue/topic from its container.
	 */
	
	public void deleted(SortedObject obj)
	{
		try
		{
			// Any failure here, such as a wrong entry type, a missing parent or a node no longer
			// in its container, is swallowed below, so that entry is skipped.
			nPkgLeafNodeIndex ln = (nPkgLeafNodeIndex) obj;
			nNode tln = ln.myNode;

			nContainer cont = (nContainer) tln.getParent();

			// Check that the unique id matches what the server knows about.
			// This check is needed in case a channel with the same name has been
			// re-created before the client realized it was not the same channel
			if (ln.myNode.getAttributes().getUniqueId() == ((nLeafNode) cont.findNode(tln)).getAttributes().getUniqueId())
			{
				cont.delNode(tln);
			}
		}
		catch (Exception e)
		{

		}
	}

	
	public void run()
	{
		try
		{

			// Cleared first, so that a close during the retry loop leaves no stats from an earlier
			// run.
			myRealm.myBaseRealm = null;

			// Get the channel stats
			Vector chans = null;
			SortedVector nodes = null;
			boolean sync = false;

			// Retries once a second with no limit until the realm and channel stats are both read,
			// or until the realm is closed.
			while (!sync)
			{
				if (myRealm.isClosed)
					return;

				// Update the base class to get realm stats
				try
				{
					myRealm.myBaseRealm = myRealm.mySession.getRealmStats(myRealm.myName);

					chans = myRealm.mySession.getChannelStats();

					nodes = new SortedVector();
					sync = true;
				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e1)
					{
						// Ignore
					}
				}
			}

			if (chans != null)
			{
				for (int i = 0; i < chans.size(); i++)
				{
					nSecureChannel chan = (nSecureChannel) chans.elementAt(i);

					try
					{
						// Construct leaf node for enquire/enumerator to
						// check/merge
						nNode tln = null;
						// The result may be null or a non-leaf node; either case falls through to
						// parseName below.
						tln = myRealm.findNode(chan.getName());
						if (tln instanceof nLeafNode)
						{
							nLeafNode ln = (nLeafNode) tln;
							nChannel chanTmp = null;

							nChannelAttributes chanAt = new nChannelAttributes();
							chanAt.setName(ln.getRelativePath(myRealm));

							// Only channels are looked up on the server. Queues keep chanTmp null,
							// so their join details are never refreshed here.
							if (ln.isChannel())
							{
								// Get channel from server
								try
								{
									chanTmp = myRealm.mySession.findChannel(chanAt);
								}
								catch (nChannelNotFoundException e)
								{
									/* expected to happen */
								}
							}

							nJoinInformation[] tmpjoins = null;
							if (chanTmp != null)
							{
								try
								{
									tmpjoins = chanTmp.getJoinInformation();
								}
								catch (nChannelNotFoundException e)
								{
									nConstants.logger.warn("Failed to retrieve join details for '" + ln.getName() + "', store cannot be found.");
								}

							}

							// Check that the unique id matches what the server knows about
							if (ln.getAttributes().getUniqueId() != chan.getAttributes().getUniqueId())
							{
								((nContainer) ln.getParent()).delNode(tln);

								// Nulling the node makes parseName below rebuild it from the
								// server's channel, under the server's unique id.
								tln = null;
							}
							else
							{
								if (tmpjoins != null)
								{
									ln.gotJoins = false;

									try
									{
										// Refresh the join details from the server
										ln.getJoinDetailsFromServer();
									}
									catch (nBaseAdminException e)
									{
										if (e.getCause() instanceof nChannelNotFoundException)
										{
											nConstants.logger.warn("Failed to retrieve join details for '" + ln.getName() + "', store cannot be found.");
										}
										else
										{
											nConstants.logger.warn("Failed to retrieve join details for '" + ln.getName() + "', reason: " + e.getMessage());
										}
									}
								}
							}
						}

						// Null here when the name was unknown, was not a leaf, or was just dropped
						// for an id mismatch.
						if (tln == null)
						{
							tln = myRealm.parseName(chan.getName(), chan);
						}

						// Add new nPkgLeafNodeIndex Object to sorted vector to be
						// merged
						nodes.add(new nPkgLeafNodeIndex(chan.getAttributes().getUniqueId(), (nLeafNode) tln));
					}
					catch (Exception e)
					{
						// A failure on one channel is logged and that channel is skipped. It is
						// then missing from nodes, so the merge may report its leaf node as
						// deleted.
						nConstants.logger.fatal(e);
					}
				}
			}

			// Merge so channels not in vector are flagged as deleted channels in
			// the namespace
			myRealm.myLeafNodeIndex.merge(nodes, this);

			// Validate Durable Nodes
			checkDurableNodes(chans);

			// Make sure we didnt get told to shutdown.....
			if (myRealm.isClosed)
				return;

			// Get list of linked realms from the server else where
			Vector temp = myRealm.mySession.getRealmStats();
			// Provisional count taken from the server list. It is replaced below once the linked
			// realms are known.
			myRealm.myNoOfRealms = temp.size();

			// Lock list of realms so users cant use them until we are
			// ready
			synchronized (nRealmNode.myRealmLists)
			{
				for (int i = 0; i < temp.size(); i++)
				{
					nSecureRealm elem = (nSecureRealm) temp.elementAt(i);

					// Discard self references
					if (!elem.getName().equalsIgnoreCase(myRealm.getName()))
					{
						// Try and find it in the realm list
						nRealmNode tnode = (nRealmNode) nRealmNode.myRealmLists.get(elem.getName());

						// Handle none existing elements
						if (tnode == null)
						{
							// Creates a pkg thread to manage this new
							// realm
							myRealm.createPkgThreadUpdate(elem);
						}
						else // Handle existing elements
						{
							// Do we already know about it
							if (myRealm.myRealmNodes.get(tnode) == null)
								myRealm.myRealmNodes.add(tnode); // Add to linked
																					// list
						}
					}
				}
			}

			// Counts only realms already in myRealmNodes. Realms just handed to
			// createPkgThreadUpdate are not counted yet.
			myRealm.myNoOfRealms = myRealm.myRealmNodes.size() + 1; // +1 for
																													// self
			
		}
		catch (Exception e)
		{
			// Any failure outside the per-channel loop ends this run after logging. There is no
			// retry.
			nConstants.logger.fatal(e);
		}
	} /* End Of Run Method */

	/**
	 * Checks all the nodes durables against what is on the server, removing durables no longer on the server and adding new ones.
	 * 
	 * @param chans the channels for this realm 
	 */
	private void checkDurableNodes(Vector chans)
	{
		// A null list checks nothing. A failure on one topic is printed and only that topic is
		// skipped.
		if (chans != null)
		{
			for (int i = 0; i < chans.size(); i++)
			{
				nSecureChannel chan = (nSecureChannel) chans.elementAt(i);

				try
				{
					nNode tln = myRealm.findNode(chan.getName());

					// Only topic nodes are checked for durables here.
					if (tln instanceof nTopicNode)
					{
						nTopicNode topic = (nTopicNode) tln;
						nChannel aChan = myRealm.mySession.findChannel(topic.getAttributes());
						nDurable[] durables = aChan.getDurableManager().getAll();
						// Removal runs first so the durable list is pruned before
						// addCreatedDurables compares names against it.
						removeDeletedDurables(topic, durables);
						addCreatedDurables(topic, durables);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * this method adds any new durables to the topic that the topic node does not know about yet.
	 * @param topicNode the topic to add created durables to
	 * @param durables the durable list to validate.
	 */
	private void addCreatedDurables(nTopicNode topicNode, nDurable[] durables)
	{
		// Matches by name only. A null array adds nothing, and each server durable is scanned
		// against every node.
		List dNodes = topicNode.getDurableList();
		List createdDurables = new LinkedList();
		
		if (durables != null)
		{
			for (nDurable durable : durables)
			{
				boolean durableExists = false;
				for (nDurableNode dnode : (List<nDurableNode>) dNodes)
				{
					if (dnode.myName.equals(durable.getName()))
					{
						durableExists = true;
					}
				}
				if (durableExists == false)
				{
					createdDurables.add(durable);
				}
			}
		}
		
		// Each new durable marks the topic changed and notifies observers with the node returned
		// by updateDurable.
		if (createdDurables.size() != 0)
		{
			for (nDurable durable : (List<nDurable>) createdDurables)
			{
				nDurableNode newDurable = topicNode.updateDurable(durable);
				topicNode.setHasChanged(true);
				topicNode.notifyObservers(newDurable);
			}
		}
	}
	
	
	/**
	 * this method removes any durables from the Topic node that are no longer in the given durable list.
	 * @param topicNode the topic to delete durables from
	 * @param durables the durable list to validate.
	 */
	private void removeDeletedDurables(nTopicNode topicNode, nDurable[] durables)
	{
		// Each server durable strikes out the first node with the same name. Whatever is left has
		// no server match, and all of it is removed when durables is null. Of two nodes with the
		// same name, one stays listed per server durable.
		List dNodes = topicNode.getDurableList();
		if (durables != null)
		{
			for (nDurable durable : durables)
			{
				for (int j = 0; j < dNodes.size(); j++)
				{
					if (durable.getName().equals(((nDurableNode) dNodes.get(j)).myName))
					{
						dNodes.remove(j);
						break;
					}
				}
			}
		}
		// Nodes are removed by unique id, not by name.
		if (dNodes.size() != 0)
		{
			for (nDurableNode durableToBeRemoved : (List<nDurableNode>) dNodes)
			{
				topicNode.removeDurable(durableToBeRemoved.getUniqueId());
			}
		}
	}
}
