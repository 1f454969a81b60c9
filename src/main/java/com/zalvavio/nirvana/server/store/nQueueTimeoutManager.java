package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nNormalQueueDelivery;

import java.util.ArrayList;
import java.util.List;

/**
 * Periodically expires pending queue pop and channel-iterate requests held in a list shared with
 * the caller. setQueued adds the task to the scheduler with a 1000 ms delay at most once;
 * reSchedule keeps it running every 1000 ms while requests remain and clears the flag when the
 * list empties, so a later setQueued can add it again. Each run removes requests whose absolute
 * time has passed, under the list's monitor, then writes each request event back to its connection
 * after releasing it.
 */
public final class nQueueTimeoutManager extends fScheduledTask
{
	private final List<nConnectionDelivery> myQueueRequests;
	/**
	 * Guarded by the monitor of myQueueRequests, which the caller must also hold when changing the
	 * list.
	 */
	private boolean isQueued = false;
	
	public nQueueTimeoutManager(List<nConnectionDelivery> requests)
	{
		myQueueRequests = requests;
	}
	
	public void setQueued()
	{
		synchronized(myQueueRequests)
		{
			if(isQueued == false)
			{
				fThreadScheduler.getInstance().addTask(this, 1000L);
				isQueued = true;
			}
		}
	}
	
	public long reSchedule()
	{
		synchronized(myQueueRequests)
		{
			if(myQueueRequests.size() == 0)
			{
				isQueued = false;
				return -1;
			}
			isQueued = true;
			return 1000L;
		}
	}

	public String getName()
	{
		return "Queue request timeout manager";
	}
	
	public void execute()
	{
		ArrayList<nConnectionDelivery> timedouts = new ArrayList<nConnectionDelivery>();
		
		synchronized(myQueueRequests)
		{
			if(myQueueRequests.size() == 0)
				return;
			nConnectionDelivery cdt = null;
			long now = fTimer.getTicks();
			// the index only advances when the current request stays in the list
			for(int x=0;x<myQueueRequests.size();)
			{	
				cdt = myQueueRequests.get(x);
				nEvent tevent = cdt.getRequest();
				long absTime = 0;
				// Request types other than nPopQueue and nChannelIterate leave absTime at 0, so
				// they expire whenever the tick count is positive.
				if(tevent instanceof nPopQueue)
					absTime = ((nPopQueue)tevent).getAbsoluteTime();
				else if(tevent instanceof nChannelIterate)
					absTime = ((nChannelIterate)tevent).getAbsoluteTime();
				if(absTime < now)
				{
					if(cdt instanceof nNormalQueueDelivery)
					{
						// When setWritten returns false the request stays in the list and is
						// passed over for this run.
						if(!((nNormalQueueDelivery)cdt).setWritten())
						{
							x++;
							continue;
						}
					}
					timedouts.add(cdt);
					// Removal shifts later entries down, which is why x is not advanced here.
					this.myQueueRequests.remove(cdt);
					if (cConstants.debug)
					{
						fLogger.println(fLogger.sAudit, "Timing out request for " + cdt.getConnection().getID() + " " + cdt.getId());
					}
				}
				else
				{
					x++;
				}
			}
		}
		
		// Writes happen outside the lock so a slow connection does not block other users of the
		// list.
		for(int x=0;x<timedouts.size();x++)
		{
			nConnectionDelivery cdt = timedouts.get(x);
			nEvent tevent = cdt.getRequest();
			fBaseConnection con = null;
			if(tevent instanceof nPopQueue)
			{
				con = ((nPopQueue)tevent).getConnection();
			}
			else if(tevent instanceof nChannelIterate)
			{
				con = ((nChannelIterate)tevent).getConnection();
			}
			try
			{
				// A failed write is ignored; the request has already been taken out of the list.
				if(con != null)
					con.write(tevent);
			}
			catch(Exception e)
			{
			}
		}
	}	
}
