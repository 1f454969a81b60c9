/*
 * Handles remote-interest admin requests by passing each add, delete, get or replace command to a
 * shared nRemoteInterestManager and writing the outcome back on the requesting connection. The
 * request event itself serves as the reply: its entries are cleared, then refilled from the
 * manager's result. An add or remove on an unknown channel is answered with an nExceptionEvent
 * instead. Failures while writing the reply are only logged. The boolean result comes from the
 * manager step, not from the send.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.server.interest.nChannelDoesNotExistException;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.nRequestHandler;

import java.util.Collection;

public class nRemoteInterestHandler extends nHandler
{
	/**
	 * Static, so every instance shares it; it stays null until initialise runs, and each command
	 * helper dereferences it, so initialise must come before any event is handled.
	 */
	private static nRemoteInterestManager manager;

	public static void initialise(nRemoteInterestManager man)
	{
		manager = man;
	}

	@Override
	public void registerForEvents(nEventDispatcher myRedispatcher)
	{
		if(fLogger.canLog(fLogger.sSuccess)) fLogger.log.report(fLogger.sSuccess,"nRemoteInterestHandler: registering remote interest handler");
		// Only MANAGE_REMOTE_INTEREST events are routed here, which is what lets handleEvent cast
		// every incoming event to nRemoteInterestEvent.
		myRedispatcher.addEventHandler(nEventFactory.MANAGE_REMOTE_INTEREST,this,"Add, Remove, Modify and Display Remote Interest");
	}

    
    @Override
    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
    	nRemoteInterestEvent evt = (nRemoteInterestEvent) event;
    	switch(evt.getCommand())
    	{
    	  case nRemoteInterestEvent.ADD:
    		  return addRemoteInterest(handler, evt);
    	  case nRemoteInterestEvent.DELETE:
    		  return removeRemoteInterest(handler, evt);
    	  case nRemoteInterestEvent.GET:
    		  // GET always yields false, even after a successful reply, unlike the other three
    		  // commands whose result comes from their helper.
    		  getRemoteInterest(handler, evt);
    		  return false;
    	  case nRemoteInterestEvent.REPLACE:
    		  return replaceRemoteInterest(handler, evt);
    	}
    	
    	// A command other than the four above is left to the superclass handler.
    	return super.handleEvent(handler, event, timeout);
    }
    
    private boolean replaceRemoteInterest(nRequestHandler handler, nRemoteInterestEvent evt)
    {
    		// Unlike add and remove, no nChannelDoesNotExistException is caught here, so the reply
    		// is always the request echoed back with the manager's entries.
    		Collection list = manager.replaceLocalEntries(evt);
    		evt.clearEntries();
    		evt.addEntries(list);
    		
			nSynchronous reply = evt;
    		try{
        		if(fLogger.canLog(fLogger.sSuccess)) fLogger.log.report(fLogger.sSuccess,String.format("nRemoteInterestHandler: writing response to replace request to %s", handler.getConnection().getID()));
    			sendReply(handler.getConnection(),reply);
    		}
    		catch(Exception e)
    		{
    			if(fLogger.canLog(fLogger.sFatal))
    				fLogger.log.report(fLogger.sFatal,"nRemoteInterestHandler: failed to write result of replace operation, aborting");
    		}
    		// True regardless of whether the reply could be written.
    		return true;
    }
    
    private boolean addRemoteInterest(nRequestHandler handler, nRemoteInterestEvent evt)
    {
    	boolean ret = false;
    	nSynchronous reply;
    	try
		{
    		// Clearing before refilling makes the reply carry only what the manager returned, not
    		// the entries the client sent.
    		Collection list = manager.addLocalEntries(evt, false);
    		evt.clearEntries();
    		evt.addEntries(list);
    		reply = evt;
    		ret = true;
		} 
    	catch (nChannelDoesNotExistException e)
		{
    		if(fLogger.canLog(fLogger.sWarning))
    			fLogger.log.report(fLogger.sWarning,"nRemoteInterestHandler: add operation failed, writing exception back to client");
			// The exception reply carries the original request id so the client can pair it with
			// its request; ret stays false on this path.
			reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, String.format("Cannot find Channel %s",e.getChannelName()), evt.getRequestId());
		}

    	try
    	{
    		if(fLogger.canLog(fLogger.sSuccess)) fLogger.log.report(fLogger.sSuccess,String.format("nRemoteInterestHandler: writing response to add request to %s", handler.getConnection().getID()));
    		// A send failure is only logged, so a successful add that cannot be reported still
    		// returns true.
    		sendReply(handler.getConnection(),reply);
    	}
    	catch(Exception e)
    	{
    		if(fLogger.canLog(fLogger.sFatal))
    			fLogger.log.report(fLogger.sFatal,"nRemoteInterestHandler: failed to write result of add operation to client, aborting");
    	}
    	return ret;
    }
    
    private boolean removeRemoteInterest(nRequestHandler handler, nRemoteInterestEvent evt)
    {
    	boolean ret = false;
    	nSynchronous reply;
    	try
		{
    		// Same pattern as add: on success the request returns with the manager's entries and
    		// ret becomes true; an unknown channel gives an exception reply and false.
    		Collection list = manager.removeLocalEntries(evt);
    		evt.clearEntries();
    		evt.addEntries(list);
    		reply = evt;
    		ret = true;
		} 
    	catch (nChannelDoesNotExistException e)
		{
    		if(fLogger.canLog(fLogger.sWarning))
    			fLogger.log.report(fLogger.sWarning,"nRemoteInterestHandler: remove operation failed, writing exception back to client");
			reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, String.format("Cannot find Channel %s",e.getChannelName()), evt.getRequestId());
		}

    	try
    	{
    		if(fLogger.canLog(fLogger.sSuccess)) fLogger.log.report(fLogger.sSuccess,String.format("nRemoteInterestHandler: writing response to remove request to %s", handler.getConnection().getID()));
    		sendReply(handler.getConnection(),reply);
    	}
    	catch(Exception e)
    	{
    		if(fLogger.canLog(fLogger.sFatal))
    			fLogger.log.report(fLogger.sFatal,"nRemoteInterestHandler: failed to write result of remove operation to client, aborting");
    	}
    	return ret;
    }
    
    private void getRemoteInterest(nRequestHandler handler, nRemoteInterestEvent evt)
    {
		    // Appends the manager's entries to whatever the request already holds, without
		    // clearing first as the other commands do.
		    evt.addEntries(manager.getLocalEntries());
		    try
		    {
		    	if(fLogger.canLog(fLogger.sSuccess)) fLogger.log.report(fLogger.sSuccess,String.format("nRemoteInterestHandler: writing response to get request to %s", handler.getConnection().getID()));
		    	sendReply(handler.getConnection(),evt);
		    }
	    	catch(Exception e)
	    	{
	    		if(fLogger.canLog(fLogger.sFatal))
	    			fLogger.log.report(fLogger.sFatal,"nRemoteInterestHandler: failed to write result of get operation to client, aborting");
	    	}
    }
}
