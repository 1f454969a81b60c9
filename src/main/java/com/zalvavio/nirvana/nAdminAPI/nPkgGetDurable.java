/*
 * Queues topic nodes whose durables must be fetched from the server and works through them on the
 * shared thread scheduler. getDurable adds a node and registers the task with a delay of 5000 only
 * when it is not already scheduled. execute takes at most 300 nodes off the queue under the lock,
 * then calls getDurableFromServer on them outside it, ignoring nBaseAdminException. reSchedule
 * returns 100 until the queue empties, then clears the flag and returns -1. nodesAllHaveDurable is
 * true unless a channel in an index vector lacks durables.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;

final class nPkgGetDurable extends fScheduledTask
{
	private final ArrayList<nTopicNode> list = new ArrayList<nTopicNode>();
	private boolean scheduled = false;
	
	public nPkgGetDurable()
	{
	}
	
	public synchronized void getDurable( nTopicNode node )
	{
		list.add(node);
		if( ! scheduled )
		{
			scheduled = true;
			fThreadScheduler.getInstance().addTask(this,5000);
		}
	}
	
	public void close()
	{
		synchronized( this )
		{
			list.clear();
		}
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
		ArrayList<nTopicNode> list = new ArrayList<nTopicNode>();
		synchronized( this )
		{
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
		
		while( list.size() != 0 )
		{
			nTopicNode node = list.remove(0);
			if( node != null )
			{
				try
				{
					node.getDurableFromServer();
				}
				catch(nBaseAdminException e)
				{
					// Fine whatever
				}			
			}
		}
	}
	
	public static boolean nodesAllHaveDurable( SortedVector nodes )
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
					// Every channel leaf is cast to nTopicNode here, so channel entries in the
					// vector must be topic nodes.
					if( ! ((nTopicNode)leaf).gotDurables )
					{
						return false;
					}	
				}
			}
		}
		
		return true;
	}
}
