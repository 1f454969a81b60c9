package com.zalvavio.nirvana.server.store.dataGroups;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Scheduled task that times out the streams of a data group that have not
 * reconnected in time
 * 
 */
public class nDataGroupReconnectTimeout extends fScheduledTask
{

    private nDataGroup myGroup = null;
    
	public nDataGroupReconnectTimeout(nDataGroup aGroup)
	{
		myGroup = aGroup;
	}

	/**
	 * 
	 * Called from fScheduledTask Class
	 * 
	 * @return The time to wait before the task should be executed again
	 *         (sMonitorTime).
	 *         
	 */
	public long reSchedule()
	{
		return cDataStreamConfig.sMonitorTime;
	}

	/**
	 * Return the name of this task 
	 * @return a String representation of this task
	 */
	public String getName()
	{
		return "nDataGroupReconnectTimeout";
	}
	
	/**
	 * Times out leaf streams, normal first and then snoop, that are disconnected, have a reconnect
	 * time of -1 and have been gone at least EVENTWAIT ticks. Each one is removed from the group,
	 * listeners get a type 2 status update, and it is then removed from the default group.
	 */
	public void execute()
	{
		// Loop through the streams and snoop streams of the group checking for disconnected && getReconnectTime() == -1 streams 
		//    not reconnected in time, remove from group and default group 
		//    Send stream status update. 

		try
        {
	    	// An empty group has nothing to scan, so the run ends here.
	    	if( myGroup.getTotalStreams()==0)
	    		return;
	    	
    		ArrayList<nDataStream> timedOutlist = null;
    		Iterator<?> it = myGroup.values();
    		while(it.hasNext())
			{
				nDataStream str = (nDataStream)it.next();
				// Nested groups are skipped; only plain streams can time out.
				if( !(str instanceof nDataGroup) )
				{
					// Example: with a disconnect at tick 10000 and an EVENTWAIT of 5000, the
					// stream times out on the first run at tick 15000 or later.
					if( str.isDisconnected() && str.getReconnectTime() == -1 && 
							(fTimer.getTicks() - str.getDisconnectTime() >= cConstants.getEVENTWAIT()) )
					{
						fLogger.log.report(fLogger.sInformative,"Timing out " + str.getSubject() + " ID "+ str.getName()
								+" has not reconnected after "+ (fTimer.getTicks() - str.getDisconnectTime()) + " ms");
						
						//First Remove the disconnected stream from the group 
						cDataGroupManager.getInstance().removeStreamFromGroup(str.getName());
						// Append to our list of timed out streams for later removal from the default group
						if ( timedOutlist == null )
							timedOutlist = new ArrayList<nDataStream>();
						timedOutlist.add(str);
						nStreamStatusUpdate update = new nStreamStatusUpdate(2, myGroup.getID(), str.getName(),str.getSubject()); 	
						cDataGroupManager.getInstance().sendUpdate(update, myGroup.getListeners());
					}
				}
			}
    		if(timedOutlist!=null)
			{
				Iterator<nDataStream> it2=timedOutlist.iterator();
				while(it2.hasNext())
				{
					nDataStream str = it2.next();
					// Don't need to send status update as its has already been sent in loop above.
					cDataGroupManager.getInstance().getDefaultGroup().delStream(str.getName());
				}
			}
    		
    		
    		it = myGroup.snoopValues();
    		while(it.hasNext())
			{
				nDataStream str = (nDataStream)it.next();
				if( !(str instanceof nDataGroup) )
				{
					if( str.isDisconnected() && str.getReconnectTime() == -1 && 
							(fTimer.getTicks() - str.getDisconnectTime() >= cConstants.getEVENTWAIT()) )
					{
						fLogger.log.report(fLogger.sInformative,"Timing out snoop stream for " + str.getSubject() + " ID "+ str.getName()
								+" has not reconnected after "+ (fTimer.getTicks() - str.getDisconnectTime()) + " ms");
						
						cDataGroupManager.getInstance().removeStreamFromGroup(str.getName());
						// The list is not cleared after the first pass, so streams collected there
						// are also passed to delSnoopStream below.
						if ( timedOutlist == null )
							timedOutlist = new ArrayList<nDataStream>();
						timedOutlist.add(str);
						nStreamStatusUpdate update = new nStreamStatusUpdate(2, myGroup.getID(), str.getName(),str.getSubject()); 	
						cDataGroupManager.getInstance().sendUpdate(update, myGroup.getListeners());
					}
				}
			}
    		if(timedOutlist!=null)
			{
				Iterator<nDataStream> it2=timedOutlist.iterator();
				while(it2.hasNext())
				{
					nDataStream str = it2.next();
					cDataGroupManager.getInstance().getDefaultGroup().delSnoopStream(str.getName());
				}
			}
    		
		}
		catch (Throwable th)
		{
			// Any Throwable, including an Error, is logged and not rethrown, and the rest of this
			// run is skipped.
			fLogger.println(th);
		} 
		
	}
}
