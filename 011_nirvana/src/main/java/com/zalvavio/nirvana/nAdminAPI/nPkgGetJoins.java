/*
 * Batches leaf nodes whose join details must be fetched from the server and works through them on
 * the shared thread scheduler. getJoins queues a node, and registers the task with a delay of 5000
 * only when it is not already scheduled. reSchedule returns 100 while nodes remain, or clears the
 * flag and returns -1 once the queue is empty, so the next getJoins registers the task again.
 * nodesAllHaveJoinInformation is true unless some channel in an index vector still lacks its
 * joins.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;

final class nPkgGetJoins extends fScheduledTask
{
	private final ArrayList<nLeafNode> list = new ArrayList<nLeafNode>();
	private boolean scheduled = false;
	
	public nPkgGetJoins()
	{
	}
	
	public synchronized void getJoins( nLeafNode node )
	{
		list.add(node);
		if( ! scheduled )
		{
			scheduled = true;
			fThreadScheduler.getInstance().addTask(this,5000);
		}
	}
	
	public synchronized void close()
	{
		list.clear();
	}
	
	public synchronized long reSchedule()
	{
		if( list.size() == 0 )
		{
			scheduled = false;
			return -1;
		}
		else
		{
			return 100;
		}
	}

	public void execute()
	{
		ArrayList<nLeafNode> list = new ArrayList<nLeafNode>();
		synchronized( this )
		{
			// At most 300 nodes are taken per run, oldest first, so the lock is held briefly; for
			// example, 750 queued nodes need three runs.
			for(int i=0;i<300;i++)
			{
				try
				{
					if( this.list.size() > 0 )
					{
						list.add( this.list.remove(0) );
					}
					else
					{
						break;					// Bail we dont have any more
					}
				}
				catch( Exception e )
				{
					break;
				}
			}
		}
	
		// Server fetches happen outside the lock, so getJoins can keep queueing meanwhile; a
		// failed fetch is dropped, not retried.
		while( list.size() != 0 )
		{
			nLeafNode node = list.remove(0);
			if( node != null )
			{
				try
				{
					node.getJoinDetailsFromServer();
				}
				catch(nBaseAdminException e)
				{
					// Fine whatever
				}			
			}
		}
	}
	
	public static boolean nodesAllHaveJoinInformation( SortedVector nodes )
	{
		synchronized( nodes )
		{
			int size = nodes.size();
			for(int i=0;i<size;i++)
			{
				nPkgLeafNodeIndex leafIndex = (nPkgLeafNodeIndex) nodes.elementAt(i);
				nLeafNode leaf = leafIndex.myNode;
				if( leaf.isChannel() )
				{
					if( ! leaf.gotJoins )
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
}
