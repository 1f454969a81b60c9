/*
 * Pops events one at a time from a queue through a synchronous request and reply, and rebuilds
 * events that arrive split into fragments. actual_pop builds a pop request from the reader
 * context, writes it to the base channel and converts the reply, raising security or state errors
 * and returning null on a request timeout. pop then checks the properties: a first fragment starts
 * a new list with the expected count, and later fragments are appended until the one whose number
 * equals that count arrives, when all payloads are joined in arrival order. The fragment list,
 * count and byte total persist between calls, so one event's fragments must all be popped through
 * this reader.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;

/**
 * 
 * <b>Please Note: </b>&nbsp; This class should be considered internal and not
 * used directly by application programmers.
 * 
 * Synchronous Receive Reader with Fragments support - events are received as they are asked
 * Used for the pop methods on queue channel
 */

@SuppressWarnings({ "unchecked", "rawtypes" })
public class nQueueSyncFragmentReader extends nQueueReader
{
    /**
     * Create a new sync reader
     * @param queue
     * @param ctx
     */
    public nQueueSyncFragmentReader(final nQueue queue, nQueueReaderContext ctx)
    {
        this(queue, ctx, null);
    }

    /**
     * Create a new sync reader
     * @param queue
     * @param ctx
     */
    nQueueSyncFragmentReader(final nQueue queue, nQueueReaderContext ctx, nUnAckedEventManager evtMgr)
    {
        super(queue, ctx, evtMgr);
    }

    public final nConsumeEvent pop() throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        // The no-argument form waits with -1 and uses the selector in the context.
        return pop(-1, myContext.getSelector());
    }

    // Callers get null for every fragment except the last, so a fragmented event needs as many pop
    // calls as it has fragments.
    public final nConsumeEvent pop(long wait) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        return pop(wait, myContext.getSelector());
    }
    
    /**
     * Perform a synchronous receive, reassembling fragmented events
     *    
     * @return an event, or null if there are no events to receive on this queue or the fragmented event is not yet complete
     */
    public final synchronized nConsumeEvent pop(final long wait, String selector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        // actual_pop returns null both when no event was delivered and after a request timeout, so
        // null here does not tell those cases apart.
        nConsumeEvent evt = actual_pop(wait, selector);

        if (evt == null)
        {
            return null;
        }

        nConsumeEvent returnEvent = evt;

        // Events without properties pass through unchanged.
        if (evt.getProperties() != null)
        {
            // A first fragment replaces any list still being assembled, so fragments left from an
            // earlier unfinished event are dropped.
            if (evt.getProperties().containsKey("nrvpub.fragments"))
            {
                myEvents = new ArrayList();
                count = evt.getProperties().getInt("nrvpub.fragments");

                myEvents.add(evt);

                // The byte total restarts from the first fragment; fragments of 100, 100 and 50
                // bytes end with a total of 250.
                buffSize = evt.getEventData().length;

                return null;
            }
            else if (evt.getProperties().containsKey("nrvpub.fragementcount"))
            {
                // With a count of 3, a fragment carrying 2 is buffered and null is returned, while
                // one carrying 3 triggers assembly.
                if (evt.getProperties().getInt("nrvpub.fragementcount") != count)
                {
                    buffSize += evt.getEventData().length;

                    myEvents.add(evt);

                    return null;
                }
                else
                {
                    myEvents.add(evt);

                    buffSize += evt.getEventData().length;

                    // The buffer is sized to the running total, so the copy loop fills it exactly,
                    // in the order the fragments were popped.
                    byte[] buffer = new byte[buffSize];

                    int pos = 0;

                    for (nConsumeEvent ev : myEvents)
                    {
                        System.arraycopy(ev.getEventData(), 0, buffer, pos, ev.getEventData().length);
                        pos += ev.getEventData().length;
                    }

                    // The first fragment decides the result: a non-null tag gives an event built
                    // from the tag and data only; otherwise its properties are kept without the
                    // two fragment keys.
                    if (myEvents.get(0).getProperties().containsKey("nrvpub.tag"))
                    {
                        String tag = null;
                        tag = myEvents.get(0).getProperties().getString("nrvpub.tag");
                        if (tag == null)
                        {
                            nEventProperties properties = myEvents.get(0).getProperties();
                            properties.remove("nrvpub.fragments");
                            properties.remove("nrvpub.fragementcount");
                            returnEvent = new nConsumeEvent(myEvents.get(0).getProperties(), buffer);
                        }
                        else
                        {
                            returnEvent = new nConsumeEvent(tag, buffer);
                        }
                    }
                    else
                    {
                        nEventProperties properties = myEvents.get(0).getProperties();
                        properties.remove("nrvpub.fragments");
                        properties.remove("nrvpub.fragementcount");
                        returnEvent = new nConsumeEvent(myEvents.get(0).getProperties(), buffer);
                    }

                    // The rebuilt event takes the event ID of the last fragment.
                    returnEvent.setEventID(evt.getEventID());
                }
            }
        }

        return returnEvent;
    }  
    

    // Left empty because this reader receives events only through pop.
    @Override
    protected void receivedEvent(nConsumeEvent evt)
    {        
    }
    
    private nConsumeEvent actual_pop(final long wait, String selector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
    	// A reader closed only locally skips the checks and still sends the request.
    	testClosed();
        try
        {
            nPopQueue evt;

            synchronized (this)
            {
                evt = new nPopQueue(myQueue.getBaseAttributes(), selector);

                evt.setTimeout(wait);
                evt.setWindowSize(myContext.getWindow());
                evt.setIsInfiniteWindow(myContext.isInfiniteWindow());
                
                long adjustedWaitVal = wait;
    	        // A positive wait below EVENTWAIT makes the channel write wait EVENTWAIT plus
    	        // 20000 instead; zero, negative and larger waits are passed as they are.
    	        if (wait < nConstants.getEVENTWAIT() && wait > 0)
                {
                    adjustedWaitVal = nConstants.getEVENTWAIT() + 20000;
                }

                final nEvent response = (nEvent) myQueue.getBaseChannel().writeEvent(evt, adjustedWaitVal);
                if (response instanceof nPopQueue)
                {
                    final nPublished e = ((nPopQueue) response).getEvent();
                    if (e != null)
                    {
                        // Set so hasConsumedEvents reports true until doCommitOrRollback clears
                        // it.
                        eventsConsumed = true;
                        return nConsumeEventConverter.nPublishedTonConsumeEvent(e);
                    }
                }
                else if (response instanceof nSecurity)
                {
                    throw new nSecurityException(((nSecurity) response).getMessage());
                }
                else if(response instanceof nExceptionEvent)
                {
                    nExceptionEvent ee = (nExceptionEvent) response;
                    nBaseClientException e = nExceptionFactory.getException(ee.getExceptionId(), ee.getMessage());
                    // The server exception is rebuilt from its id, but only its message is kept.
                    throw new nIllegalStateException(e.getMessage());
                }
            }
        }
        catch (nRequestTimedOutException e)
        {
        }
        // Reached after a timeout, a pop reply without an event, or a reply of any other unmatched
        // type.
        return null;
    }

    // Fragments of the event being assembled; null until a first fragment arrives.
    private ArrayList<nConsumeEvent> myEvents;

    // Fragment number that completes assembly, read from the first fragment.
    private int count = 0;

    private int buffSize = 0;

    @Override
    protected final void close()
    {
        // Only sets the flag; no request goes to the server, and later pops fail in testClosed.
        isClosed = true;
    }
}
