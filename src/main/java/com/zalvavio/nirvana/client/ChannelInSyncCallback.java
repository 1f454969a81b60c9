/*
 * Turns each nPublished from the multicast in-sync path into a consume event and pushes it onto
 * the client channel list, passing null as the second argument.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nMulticastInSyncCallback;

public class ChannelInSyncCallback implements nMulticastInSyncCallback {

	private nClientChannelList myChan;

	public ChannelInSyncCallback( nClientChannelList chan )
	{
		myChan = chan;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.nMulticastInSyncCallback#processEvent(com.zalvavio.nirvana.base.events.nPublished)
	 */
	public void processEvent(nPublished event) {
		// Conversion or push failures are logged and dropped, so they never reach the caller.
		try {
                        myChan.push( nConsumeEventConverter.nPublishedTonConsumeEvent(event), null );
		} catch (Exception e) {
			fLogger.println(e);
		}
	}

}
