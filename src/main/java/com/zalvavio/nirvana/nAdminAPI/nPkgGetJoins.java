/*
 * Batches requests for leaf node join details and runs them on the shared thread scheduler.
 * getJoins queues a node and, when no run is pending, schedules this task 5000 ms out. Each
 * execute takes up to 300 queued nodes under the lock, then calls getJoinDetailsFromServer on them
 * outside it. reSchedule returns 100 while nodes remain; otherwise it returns -1 and clears the
 * flag so the next getJoins schedules afresh.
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

	public synchronized void getJoins(nLeafNode channel)
	{
		list.add(channel);

		if (!scheduled)
		{
			scheduled = true;
			fThreadScheduler.getInstance().addTask(this, 5000L);
		}
	}

	public synchronized void close()
	{
		list.clear();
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
			return 100;
		}
	}

	public void execute()
	{
		ArrayList<nLeafNode> tmpList = new ArrayList<nLeafNode>();
		synchronized (this)
		{
			// With 450 nodes queued, one pass takes 300 and the next run takes the remaining 150.
			for (int lp = 0; lp < 300; lp++)
			{
				try
				{
					if (list.size() == 0) break;
					tmpList.add(list.remove(0));
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
		
		while (tmpList.size() != 0)
		{
			nLeafNode c = tmpList.remove(0);
			if (c != null)
			{
				try
				{
					c.getJoinDetailsFromServer();
				}
				catch (nBaseAdminException e)
				{
					// If we can't get joins then don't worry
				}
			}
		}
	}

	/**
	 * Returns false at the first channel child without join details; non-channel children are
	 * skipped and an empty vector gives true.
	 */
	public static boolean nodesAllHaveJoinInformation(SortedVector children)
	{
		for (int i = 0; i < children.size(); i++)
		{
			nPkgLeafNodeIndex nodeIndex = (nPkgLeafNodeIndex) children.elementAt(i);
			nLeafNode child = nodeIndex.myNode;

			if (child.isChannel())
			{
				if (!child.gotJoins)
				{
					return false;
				}
			}
		}
		return true;
	}

}
