package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.ManyToOneConcurrentQueue;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.nAdmin.events.nDiagEvent;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 * The event dispatcher acts as the kernel for the sever, receiving requests and dispatching
 * to the appropiate event handler.
 * 
 * It also holds a reference to the "Admin" queue that receives events that have to be togged or saved.
 */
public final class nEventDispatcher
{
	/** The version of this class */
	public final static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.34 $";

	/** The handler for events if no specific handle can be found */
	private nHandler myUnknownHandler = null;

	/** The list of event handlers */
	private nHandler myEventHandlers[];

	/** Human readable event descriptions */
	private String myEventDescriptions[];

	/** 
	 * Queue of events awaiting admin processing.
	 */
	private final ManyToOneConcurrentQueue<nEvent> myEventQueue = new ManyToOneConcurrentQueue<nEvent>(65536);

	/**
	 * Used to ensure only one instance of this class is created.
	 */
	private static final nEventDispatcher sMyEventDispatcher = new nEventDispatcher();

	/**
	 * Returns the one and only instance of this event dispatcher.
	 * @return The nEventDispatcher instance.
	 */
	public static nEventDispatcher getInstance()
	{
		return sMyEventDispatcher;
	}

	/**
	 * Singleton.
	 */
	private nEventDispatcher()
	{
		// The table size bounds event ids at 0..113. Higher ids go to the unknown handler, and
		// registering one throws ArrayIndexOutOfBoundsException.
		myEventHandlers = new nHandler[nEventFactory.MAX_EVENT_ID];
		myEventDescriptions = new String[nEventFactory.MAX_EVENT_ID];

		for (int i = 0; i < nEventFactory.MAX_EVENT_ID; i++)
		{
			myEventHandlers[i] = null;
			// Unregistered slots keep "Unknown:<id>" so logging still has a description.
			myEventDescriptions[i] = "Unknown:" + i;
		}
	}

	/**
	 * Adds an event to the admin queue
	 * @param aEvent - the event to add
	 */
	public void addToAdminQueue(nEvent aEvent)
	{
		// Subscribe and remove-subscription events print the caller's stack trace to stderr; they
		// are still queued afterwards.
		if(aEvent != null && ((aEvent instanceof nRemoveSub || aEvent instanceof nUserSubscribe)))
		{
			Exception e = new Exception();
			e.fillInStackTrace();
			e.printStackTrace(System.err);
		}

		myEventQueue.put(aEvent);
	}

	/**
	 * Returns an event from the admin queue
	 * @return an nEvent from the queue
	 */
	public nEvent getFromAdminQueue()
	{
		return (myEventQueue.take());
	}

	/**
	 * Returns the number of events currently in the queue.
	 * @return The number of events in the admin queue.
	 */
	public int getEventQueueSize()
	{
		return(myEventQueue.getSize());
	}

	/**
	 * Register a specific handle for unknown events
	 * @param h the handle to receive unknown events.
	 */
	public void setUnknownHandler(nHandler h)
	{
		myUnknownHandler = h;
	}

	/**
	 * Register an event handler with the event dispatcher
	 * @param h the handle to trigger the event handler
	 */
	public void addEventHandler(nHandler h)
	{
		h.registerForEvents(this);
	}

	/**
	 * Returns the description for an event based on it's numeric Id
	 * @param eventId of the event
	 * @return the human readable name of the event
	 */
	private String getEventDescriptions(int eventId)
	{
		if (eventId < myEventDescriptions.length)
			return(myEventDescriptions[eventId]);
		else
			return("Unknown:" + eventId);
	}

	/**
	 * Returns the array that holds the handlers
	 * @return The array of handlers
	 */
	public nHandler[] getHandlers()
	{
		// Returns the live array, not a copy, so writes to it change dispatch.
		return myEventHandlers;
	}


	/**
	 * Called by an event handle to register with the event dispatcher
	 * @param evId Event ID of the event the hander will process
	 * @param h the handle to register
	 * @param desc the human readable event description
	 */
	public void addEventHandler(int evId, nHandler h, String desc)
	{
		// A later registration for the same id replaces the earlier handler and description.
		myEventHandlers[evId] = h;
		myEventDescriptions[evId] = desc;
	}

	/**
	 * Called by the request processor thread each time an event is read from it's connection.
	 * @param r the nRequestHandler for the client connection
	 * @param ev the nEvent which has been processed
	 * @param reqId the ReqID of this event for this given connection
	 * @return whether this event requires toging/saving after processing
	 */
	public boolean dispachEvent(nRequestHandler r, nEvent ev, long reqId)
	{
		int evId = ev.getId();
		boolean isAdmin = false;

		// An in-range id with no registered handler reaches processEvent with a null handler; the
		// resulting exception is caught there and false is returned.
		if (evId < myEventDescriptions.length)
		{
			// Diagnostic requests go straight to their handler
			if(evId == nEventFactory.DIAG_COMMAND)
			{
				// Diagnostics bypass processEvent: no shutdown check, no timing, no admin queuing
				// of a true result and no exception catch. Command 11 is handled without being
				// logged.
				nDiagEvent e = (nDiagEvent)ev;
				if(e.getCommand() != nDiagEvent.sScheduler)
				{
					fLogger.println(fLogger.sAudit,"Server Diagnostics> Processing request "+ e.getCommand() +", received from "+ r.getConnection().getID());
				}
				isAdmin = myEventHandlers[evId].handleEvent(r, ev, reqId);
			}
			else
			{
				isAdmin = processEvent(r, ev, reqId, myEventHandlers[evId]);

				// Pending events on the request handler are processed after each non-diagnostic
				// event.
				if (r.hasEvents() == true)
				{
					r.processEvents();
				}
			}
		}
		else
		{
			fLogger.log.report(fLogger.sFailure, Long.toHexString(reqId) +
					": Unable to locate handler for ID = " + evId);
			// Unknown ids always return false; exceptions from the unknown handler are logged
			// only.
			if (myUnknownHandler != null)
				try
				{
					myUnknownHandler.handleEvent(r, ev, reqId);
				}
				catch (Exception ex)
				{
					fLogger.log.report(fLogger.sWarning, ex);
				}
		}

		return (isAdmin);

	}

	/**
	 * Delegates the processing of an event to the relevant event handler
	 * @param r the requesthandler holding this requests connection
	 * @param ev the event to be processed
	 * @param reqId the ReqId of this request for this connection
	 * @param h the handler to process this event type
	 * @return Whether this event requires saving or toging once processed
	 */
	public boolean processEvent(nRequestHandler r, nEvent ev, long reqId, nHandler h)
	{
		// During shutdown no handler runs and false is returned.
		if (cConstants.sShutdownActive == false)
		{
			try
			{
				long evDur = 0;

				// The start time is read only when level 0 logging is on, so evDur is a duration
				// only in that case.
				if (fLogger.canLog(fLogger.sSuccess))
				{
					evDur = fTimer.currentTimeMillis();
				}

				boolean isAdmin = h.handleEvent(r, ev, reqId);
				if (isAdmin == true)
				{
					// Queued here, and true is also returned to the caller.
					addToAdminQueue(ev);
				}

				if (fLogger.canLog(fLogger.sSuccess))
				{
					evDur = fTimer.currentTimeMillis() - evDur;
					fLogger.log.report(fLogger.sSuccess, Long.toHexString(reqId) + ": " + getEventDescriptions(ev.getId()) +
							" / ID: " + r.getConnection().getID() +
							" : Admin:" + isAdmin + " Time to process:" + evDur + "ms");
				}

				return(isAdmin);
			}
			catch (Throwable x)
			{
				// Any Throwable, including Errors, is logged and treated as not admin.
				fLogger.log.report(fLogger.sWarning, x);
				return(false);
			}
		}
		return(false);
	}
}
