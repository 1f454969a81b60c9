/*
 * Pops events synchronously from the queue over the channel and rebuilds events that arrive in
 * fragments. A first fragment carries "nrvpub.fragments" with the expected count, and later ones
 * carry "nrvpub.fragementcount". Fragments are buffered and pop returns null until the fragment
 * whose count equals the expected value arrives; the payloads are then joined in arrival order
 * into one event. Timed-out pops return null, while security and exception replies become
 * nSecurityException and nIllegalStateException. close and closeLocally only set flags.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;

public class nQueueSyncFragmentReader extends nQueueReader
{
    /**
     * Fragments of the event being rebuilt, in arrival order; the first element supplies the
     * properties or tag of the result.
     */
    private Vector myEvents;
    /**
     * Expected fragment count, taken from the first fragment.
     */
    private int count =0;
    /**
     * Running total of payload bytes buffered so far, used to size the joined array.
     */
    private int buffSize =0;
    public final nConsumeEvent pop() throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        // Uses timeout -1 and, like pop(long), the context selector.
        return pop(-1, myContext.getSelector());
    }

    /**
     * Uses the context's selector as the filter.
     */
    public final nConsumeEvent pop(long timeout) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException,nIllegalStateException
    {
        return pop(timeout, myContext.getSelector());
    }

    /**
     * Fragment state is held in fields, so pops are serialised and the fragments of one event are
     * taken in sequence through this reader.
     */
    public final synchronized nConsumeEvent pop(long timeout, String filter) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
    	// testClosed runs inside actual_pop, so a closed reader fails before any request is sent.
    	nConsumeEvent myEvent = actual_pop(timeout,filter);
    	if(myEvent==null)
    		return null;
    	nConsumeEvent retVal = myEvent;
    	if(myEvent.getProperties()!=null)
    	{
    		if(myEvent.getProperties().containsKey("nrvpub.fragments"))
    		{
    			// A new first fragment starts a fresh buffer, dropping any partly collected event.
    			myEvents = new Vector();
    			count =  ((Integer)myEvent.getProperties().getInt("nrvpub.fragments")).intValue();
    			myEvents.addElement(myEvent);
    			buffSize = myEvent.getEventData().length;
    			// A null return here means the event is still incomplete, not that the queue is
    			// empty; the caller must pop again.
    			return null;
    		}
    		else if(myEvent.getProperties().containsKey("nrvpub.fragementcount"))
    		{
    			// A continuation without an earlier first fragment cannot be rebuilt.
    			if(myEvents == null)
    				return null;
    			// Completion is detected when a fragment's number equals the declared count; for
    			// example, with a declared count of 3, fragments are buffered until one carries 3.
    			if((myEvent.getProperties().getInt("nrvpub.fragementcount"))!=count)
    		    {
    				buffSize+=myEvent.getEventData().length;
    				myEvents.addElement(myEvent);
    		        return null;    		        
    		    }
    			else
    			{
    				myEvents.addElement(myEvent);
    				buffSize+=myEvent.getEventData().length;
    				// For example, fragments of 4, 4 and 2 bytes give a 10-byte array filled at
    				// offsets 0, 4 and 8.
    				byte[] baa =  new byte[buffSize];
    				int pos = 0;
    				// Reassemble the fragment payloads in order
    				for(int i=0;i<myEvents.size();i++)
    				{
    					nConsumeEvent ev = (nConsumeEvent)myEvents.elementAt(i);
    					System.arraycopy(ev.getEventData(), 0, baa, pos, ev.getEventData().length);
    					pos+=ev.getEventData().length;
    				}
    				
    				nConsumeEvent ev = (nConsumeEvent)myEvents.elementAt(0);
    				String tag = null;
    				// A tag on the first fragment produces a tag-only event; otherwise the first
    				// fragment's properties are kept minus the two fragment keys.
    				if(ev.getProperties().containsKey("nrvpub.tag"))
    				{
    					tag = ev.getProperties().getString("nrvpub.tag");	
    				}
    				if(tag==null)
    				{
    					nEventProperties p = ev.getProperties();
    					p.remove("nrvpub.fragments");
    					p.remove("nrvpub.fragementcount");
    					retVal = new nConsumeEvent(ev.getProperties(),baa);
    				}
    				else
    					retVal = new nConsumeEvent(tag,baa);
    				// The rebuilt event takes the id of the final fragment.
    				retVal.setEventID(myEvent.getEventID());
    			}    			
    		}
    	}
    	
        return retVal;
    }
    
    
    private nConsumeEvent actual_pop(long timeout, String filter) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
    {
        testClosed();
        try
        {
            synchronized (this)
            {
                nPopQueue ev = new nPopQueue(myQueue.myChannel.getChannelAttributes().myAttributes, filter);
                ev.setTimeout(timeout);
                ev.setWindowSize(myContext.getWindow());
                ev.setIsInfiniteWindow(myContext.isInfiniteWindow());
                // A positive timeout below the event wait limit is extended for the channel write
                long eventWaitTimeAdd = timeout;
                // Zero and negative timeouts pass unchanged. A positive timeout below the event
                // wait limit gives the channel write that limit plus 20000, while the pop request
                // keeps the caller's timeout.
                if (timeout < nConstants.getEVENTWAIT() && timeout > 0)
                {
                    eventWaitTimeAdd = nConstants.getEVENTWAIT() + 20000L;
                }
                nEvent recv = myQueue.myChannel.writeEvent(ev, eventWaitTimeAdd);
                // An nPopQueue reply with no event, or any other reply type, falls through to a
                // null return.
                if (recv instanceof nPopQueue)
                {
                    nPublished event = ((nPopQueue) recv).getEvent();
                    if (event != null)
                    {
                        eventsConsumed = true;
                        return nConsumeEventConverter.nPublishedTonConsumeEvent(event);
                    }
                }
                else if (recv instanceof nSecurity)
                {
                    throw new nSecurityException(((nSecurity) recv).getMessage());
                }
                else if (recv instanceof nExceptionEvent)
                {
                    nExceptionEvent exception = ((nExceptionEvent) recv);
                    nBaseClientException e = nExceptionFactory.getException(exception.getExceptionId(), exception.getMessage());
                    // The server's exception id is mapped to a client exception only to reuse its
                    // message in an nIllegalStateException.
                    throw new nIllegalStateException(e.getMessage());
                }
            }
        }
        
        catch (nRequestTimedOutException e)
        {
           // a timed out pop yields no event
        }
        return null;
    }

    /**
     * Only the flag changes; nothing is sent to the server.
     */
    protected final void close() 
    {
        isClosed=true;
    }
    
    protected final void closeLocally() 
    {
        isClosedLocal=true;
    }
    
    protected nQueueSyncFragmentReader(nQueue queue, nQueueReaderContext ctx)
    {
        super(queue,ctx);
    }

    protected void receivedEvent(nConsumeEvent event) {/*Not used in the sync mode*/}

}
