/*
 * Splits an iterator's reply into two stages. response() queues the reply on the channel list's
 * async queue together with this callback. execute() later hands it to the iterator. The source
 * event is ignored.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nRequestCallback;

public class ChannelIteratorCallback implements nRequestCallback
{
	private final nChannelIterator myIterator;
	private final nClientChannelList myList;
	
	public ChannelIteratorCallback(nChannelIterator it, nClientChannelList l) 
	{
		myIterator = it;
		myList = l;
	}
	
	public void response(nEvent source, nEvent response)
	{
		// Any Throwable, errors included, is logged as a warning and not rethrown.
		try
		{
			myList.pushAsyncResponse(this, response);
		}
		catch (Throwable e)
		{
			fLogger.log.report(fLogger.sWarning, "Exception thrown in ChannelIteratorCallback.response() : " + e.getMessage());
	 		fLogger.log.report(fLogger.sWarning, e);
		}
	}
	
	public void execute(final nEvent response) 
	{
		try
		{
			myIterator.handleAsyncResponse(response);
		}
		catch (Throwable e)
		{
			fLogger.log.report(fLogger.sWarning, "Exception thrown in ChannelIteratorCallback.execute() : " + e.getMessage());
	 		fLogger.log.report(fLogger.sWarning, e);
		}
	}
}
