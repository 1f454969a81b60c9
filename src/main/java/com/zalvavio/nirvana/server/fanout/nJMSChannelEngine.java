package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;

/** nJMSChannelEngine
 * Channel fanout engine that delays publishers when consumer queues fill up
 */
public class nJMSChannelEngine extends nChannelEngine
{
	private final nJMSEngineQueueFullHandler myJMSHandler;
	/** nJMSChannelEngine
	* @param aChannel The channel this engine is distributing on
	*/
	public nJMSChannelEngine(cChannelList aChannel)
	{
		super(aChannel, new nJMSEngineQueueFullHandler(aChannel));
		myJMSHandler = (nJMSEngineQueueFullHandler)myHandler;
	}
	@Override
	public int write(nPublished anEvent, boolean singleMode)
	{
		int retVal = 0;
		// The handler increments this count during super.write, so it is cleared first to reflect
		// only this event's full queues.
		myJMSHandler.myQueueFullCount = 0;
		retVal = super.write(anEvent, singleMode);
		int rdSize = myChannel.getRecoveryConnectionSize();
		if (myJMSHandler.myQueueFullCount != 0 || rdSize != 0)
		{
			boolean performDelay = true;
			// On a cluster-wide channel with the cluster started, only the master adds publish
			// delay.
			if (myChannel.getAttributes().isClusterWide() && nClusterManager.isStarted())
			{
				performDelay = nClusterManager.getInstance().isMaster();
			}
			int multiplier = 0;
			try
			{
				if (performDelay)
				{
					if (cConstants.myPeakPublishDelay != 0 && (myJMSHandler.myQueueFullCount != 0 || rdSize != 0))
					{
						// Each unit of full-queue count and each recovering connection adds one
						// peak delay. For example, a count of 3 with 2 recovering gives 5 ×
						// myPeakPublishDelay, held until getDelayTime drains it.
						multiplier = myJMSHandler.myQueueFullCount+rdSize;
						myDelayTime.addAndGet(cConstants.myPeakPublishDelay * multiplier);
					}
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		return retVal;
	}
	/** Does the channel have interest
	 * @return true if there is interest false otherwise
	 */
	@Override
	public boolean anyInterest()
	{
		// Interest elsewhere in the cluster also counts.
		return myChannel.hasInterest() || myChannel.getClusterInterest();
	}
	/** Will the channel need to store events
	 * @return true if the events will hit persistent store false otherwise
	 */
	@Override
	public boolean needToStore()
	{
		return myChannel.needToStore() || myChannel.getClusterNeedToStore();
	}
}
