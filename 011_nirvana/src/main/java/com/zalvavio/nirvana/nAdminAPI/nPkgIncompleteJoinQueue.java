/*
 * Defers rebuilding join information for leaf nodes. addJoin queues a join with its source node,
 * skipping destinations that start with "/namedsubqueues", and registers the task with a delay of
 * 5000 only when not already scheduled. execute swaps in a fresh list under the lock and calls
 * constructJoinInfo for each queued entry. reSchedule returns 1000 while joins remain and -1 once
 * the list is empty, clearing the flag.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.client.nJoinInformation;

import java.util.Vector;

final class nPkgIncompleteJoinQueue extends fScheduledTask
{
	private Vector<IncompleteJoin> list = new Vector<IncompleteJoin>();
	private boolean scheduled = false;
	
	public synchronized void addJoin( nJoinInformation join , nLeafNode node )
	{
		if( !join.getDestination().startsWith("/namedsubqueues") )
		{
			list.add( new IncompleteJoin( join , node ) );
			if( ! scheduled )
			{
				scheduled = true;
				fThreadScheduler.getInstance().addTask(this,5000);
			}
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
			return 1000;
		}
	}

	public synchronized void execute()
	{
		Vector<IncompleteJoin> jobList = list;
		
		// Replacing the list, rather than clearing it, leaves jobList holding the whole batch
		// taken in this run.
		list = new Vector<IncompleteJoin>();

		for(int i=0;i<jobList.size();i++)
		{
			IncompleteJoin join = jobList.elementAt(i);
			if( join != null )
			{
				join.source.constructJoinInfo( join.join );
			}
		}
	}
	
	static final class IncompleteJoin
	{
		final nJoinInformation join;
		final nLeafNode source;
		
		IncompleteJoin( nJoinInformation join , nLeafNode source )
		{
			this.join = join;
			this.source = source;
		}
	}
}
