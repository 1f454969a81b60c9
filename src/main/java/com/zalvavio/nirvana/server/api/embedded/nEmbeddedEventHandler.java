package com.zalvavio.nirvana.server.api.embedded;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * This is an embedded server specific class to allow the monitoring of events
 * as they pass through the server to enable the owner of the embedded server
 * to do what they wish to with them
 */
public class nEmbeddedEventHandler extends nHandler 
{
 private nHandler myOriginal;
 private nEmbeddedEventCallback myCallback;

	/**
	 * Create a new instance of the embedded server API class.
	 * 
	 * @param aHandlerId  The id of the event handler to intercept
	 * @param aHandler    An instance of nEmbeddedEventCallback
	 */
	public nEmbeddedEventHandler(int aHandlerId, nEmbeddedEventCallback aHandler)
    {
		super();

		// registerForEvents is a no-op override, so this call registers nothing. The handler is
		// installed only by addEventHandler below.
		registerForEvents(cUserRequestHandler.getDispatcher());
		myCallback = aHandler;
		// The handler at aHandlerId is captured before it is replaced, so the callback receives
		// it. aHandlerId must be a valid index into getHandlers().
		myOriginal = cUserRequestHandler.getDispatcher().getHandlers()[aHandlerId];
		cUserRequestHandler.getDispatcher().addEventHandler(aHandlerId, this, "Embedded Intercept"); //$NON-NLS-1$
	}

    @Override
    public void registerForEvents(nEventDispatcher aDispatcher)
    {
    }


	@Override
	public boolean handleEvent(nRequestHandler aSession, nEvent anEvent, long anEID)
	{
		// The event counts as consumed whether or not the callback succeeds.
		cChannelList.incrementTotalEventsConsumed(1);

	    // Any Throwable from the callback is printed to stderr and swallowed, so it never reaches
	    // the dispatcher.
	    try
        {
		    myCallback.handleEvent(aSession, anEvent, anEID, myOriginal);
        }
        catch (Throwable e)
        {
	            
	            System.err.println("Exception Raised");
	            e.printStackTrace(System.err);
        }
	    return false;
	}

}
