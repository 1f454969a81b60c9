package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * The Class nJoinFanout.
 */
public final class nJoinFanout extends nFanoutEngine
{
	/**
	 * Instantiates a new join fanout.
	 *
	 * @param aChannel the channel
	 */
	public nJoinFanout(cChannelList aChannel)
	{
		super(aChannel);
	}

	/** Write an event to the fanout engine
	* @param anEvent The event to write
	* @param aFilter This parameter is ignored
	* @param singleMode This parameter is ignored
	* @return The number of endpoints that had interest in the event
	*/
	@Override
	public int write(nPublished anEvent, nFilterEvent aFilter, boolean singleMode)
	{
		int retVal = 0;
		// A cluster-wide channel that is still recovering returns 0 and passes the event to no
		// join.
		if(myChannel.getAttributes().isClusterWide() && !myChannel.isRecovered())
		{
			if(fLogger.canLog(fLogger.sInformative))
			{
				fLogger.log.report(fLogger.sInformative, "Channel " + myChannel.getName() + " delaying write for event " + anEvent.getEID() + " to join, channel in recovery");
			}
			return retVal;
		}
		Vector joins = myChannel.getJoins();
		if (joins != null)
		{
			for (int i = 0; i < joins.size(); i++)
			{
				nJoinHandler join = (nJoinHandler) joins.elementAt(i);
				if (join != null)
				{
					// The result is the sum of the counts from each join. Null entries are
					// skipped.
					retVal += join.write(anEvent);
				}
			}
		}
		return retVal;
	}
}
