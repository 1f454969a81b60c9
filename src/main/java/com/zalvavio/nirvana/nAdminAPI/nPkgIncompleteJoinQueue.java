/*
 * Holds join information that a leaf node could not yet complete and retries it on the thread
 * scheduler. addJoin queues the join with its node and schedules this task 1000 ms out if no run
 * is pending. execute swaps in a fresh list and calls constructJoinInfo on each queued entry.
 * reSchedule repeats every 1000 ms until the list is empty, then clears the flag.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.client.nJoinInformation;

import java.util.Vector;

final class nPkgIncompleteJoinQueue extends fScheduledTask
{
	private Vector list = new Vector();
	private boolean scheduled = false;

	public nPkgIncompleteJoinQueue()
	{

	}

	public synchronized void addJoin(nJoinInformation join, nLeafNode source)
	{
		list.add(new incompleteJoin(join, source));

		if (!scheduled)
		{
			scheduled = true;
			fThreadScheduler.getInstance().addTask(this, 1000L);
		}
	}

	@Override
	public synchronized long reSchedule()
	{
		if (list.size() == 0)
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
		Vector tmpList = list;
		list = new Vector();

		int queueSize = tmpList.size();
		for (int lp = 0; lp < queueSize; lp++)
		{
			incompleteJoin join = (incompleteJoin) tmpList.elementAt(lp);
			if (join != null)
			{
				join.source.constructJoinInfo(join.join);
			}
		}
	}

	/**
	 * Pairs a pending join with the leaf node that builds it.
	 */
	static final class incompleteJoin
	{
		final nJoinInformation join;
		final nLeafNode source;

		public incompleteJoin(nJoinInformation join, nLeafNode source)
		{
			this.join = join;
			this.source = source;
		}
	}
}
