/*
 * Reconnection handler for a blocked recovery. When its connection reconnects, it removes itself
 * and, under the channel lock, clears the blocked flag and queues the task again unless recovery
 * was stopped, paused or already scheduled. Two handlers are equal when their channel name and
 * connection ID match.
 */
package com.zalvavio.nirvana.server.recovery;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.threads.fTask;

/**
 * <P>
 * PURPOSE: reconnection handler
 *
 */
final class nBlockedConnectionTask implements fReconnectionHandler
{
	private final nRecoveryData	myData;
	private final fTask	myActiveTask;

	public nBlockedConnectionTask(nRecoveryData data, fTask activeTask)
	{
		myData = data;
		myActiveTask = activeTask;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof nBlockedConnectionTask)
		{
			nBlockedConnectionTask t = (nBlockedConnectionTask) o;
			if (myData.channel.getName().equals(t.myData.channel.getName())
					&& myData.con.getID().equals(t.myData.con.getID()))
			{
				return true;
			}
			return false;
		}
		return super.equals(o);
	}

	public void reconnect(fBaseConnection con)
	{
		synchronized(myData.channel)
		{
			con.removeReconnectionHandler(this);
			if (myData.contRecovery == false)
			{
				return;
			}
			
		
			myData.isBlocked = false;
			if (myData.isPaused == false)
			{
			
				if (myData.isScheduled == false)
				{
					myData.isScheduled = true;
					cRecoveryDaemon.getDaemon().getActiveQueue().addTask(myActiveTask);
				}
			}
			else
			{
				
				// A paused record is marked unscheduled so that resumeRecovery will queue it.
				myData.isScheduled = false;
			}
		}
	}
}
