/*
 * Catches every event id whose entry in the runtime's function mask is false and answers
 * synchronous requests among them with a "not supported" security reply.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.nRequestHandler;

public final class nUnknownHandler extends nHandler
{
    public nUnknownHandler(){}

    public void registerForEvents(nEventDispatcher a_dispatcher)
    {
        try
        {
            // Each index whose mask entry is false is routed here; any Throwable while registering
            // is logged and the success message is still reported.
            for (int i = 0; i < nRuntime.getFunctionMask().length; i++)
            {
                if(!nRuntime.getFunctionMask()[i])
                {
                    a_dispatcher.addEventHandler(i, this, "Unknown Handler");
                }
            }
        }
        catch (Throwable e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
        fLogger.log.report(fLogger.sSuccess, "Registering for all unknown event requests");
    }

    public boolean handleEvent(nRequestHandler requestObj, nEvent event, long sequence)
    {
        if(event.isSynchronous())
        {
            nSynchronous request = (nSynchronous) event;
            // The reply carries the request id so it answers the waiting request; failures while
            // sending are ignored, and asynchronous events get no reply at all.
            nSecurity reply = new nSecurity("Request not supported on Server", request.getRequestId());
            fLogger.log.report(fLogger.sInformative, "Request not supported by server : " +  event.getClass().toString());
            try
            {
                sendReply(requestObj.getConnection(), reply);
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }
}
