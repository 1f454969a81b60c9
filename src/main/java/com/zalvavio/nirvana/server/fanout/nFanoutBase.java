/*
 * Shared helpers that fanout engines use to write events to client connections, closing the
 * session of any connection whose write fails. handleDisconnect unwraps a filter connection to the
 * one it wraps and removes that from the channel list. It then tells the channel's connection
 * listeners that the connection has gone and asks the channel to test its interest again.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nFanoutBase
{
	/**
	 * Each failure is caught for that one connection, so a bad listener has its session closed
	 * without stopping delivery to the listeners after it.
	 */
	private static void broadcastEvent(nEvent anEvent, fBaseConnection[] theConns)
	{
		for (int i = 0; i < theConns.length; i++)
		{
			try
			{
				theConns[i].write(anEvent);
			}
			catch (Exception ex)
			{
				cUserRequestHandler.closeSession(theConns[i],true);
			}
		}
	}
	/**
	 * Unlike broadcastEvent, the failure is logged and rethrown after the session is closed, so
	 * the caller learns that the write failed.
	 */
	static void sendEvent(fBaseConnection aConn, nEvent anEvent) throws Exception
	{
		try
		{
			aConn.write(anEvent);
		}
		catch (Exception ex)
		{
			fLogger.log.report(fLogger.sFailure, aConn.getID() + ":" + ex.getMessage());
			cUserRequestHandler.closeSession(aConn,true);
			throw ex;
		}
	}
	final static void handleDisconnect(cChannelList aChannelList, fBaseConnection aConn)
	{
		if (aConn instanceof fFilterConnection)
		{
			aConn = ((fFilterConnection) aConn).getConnection();
		}
		aChannelList.deleteConnection(aConn);
		fBaseConnection[] connListeners = aChannelList.getConnectionListeners();
		if (connListeners != null && connListeners.length > 0)
		{
			nEvent update = ((nEventFactory) nEventFactory.getDefault()).getConnectionUpdate(aChannelList.getAttributes(), aConn.getID(),
					false);
			broadcastEvent(update, connListeners);
		}
		aChannelList.testForInterest(true);
	}
}
