package com.zalvavio.nirvana.server.api.embedded;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 * This is an embedded server specific class to allow the monitoring of events
 * as they pass through the server to enable the owner of the embedded server
 * to do what they wish to with them
 */
public interface nEmbeddedEventCallback
{
    /**
     * The interface that needs to be provided for the embedded server
     * in order to be notified when an event passes through the server 
     * and the original location that the event would have been delivered to.
     * 
     *@param aSession The session that sent this event to the server
     *@param anEvent The event that has passed through the server
     *@param anEID The eid that was assigned to this event
     *@param anInterceptedEventHandler The handler the event would originally have been delivered to
     */
	void handleEvent(nRequestHandler aSession,
                                                 nEvent anEvent,
                                                 long anEID,
                                                 nHandler anInterceptedEventHandler);
}
