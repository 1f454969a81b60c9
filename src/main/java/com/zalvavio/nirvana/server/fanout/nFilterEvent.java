package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;

/** nFilterEvent
 * Used to filter events
 */
public interface nFilterEvent
{
	/** Should a connection be sent this event ?
	* @param aConn A connection to check
	* @return true if the connection should be sent the event false otherwise
	*/
	public boolean canSend(fBaseConnection aConn);
}
