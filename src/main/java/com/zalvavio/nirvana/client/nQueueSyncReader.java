package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * A synchronous non-transactional queue reader
 * 
 */
public class nQueueSyncReader extends nQueueReader
{
        /**
         * pops the first event from the queue (Will block wait for an event).
         * @return the next event in the queue.
         * @exception nSessionNotConnectedException Session is not connnected to server
         * @exception nSessionPausedException Session is paused
         * @exception nSecurityException Access denied
         * @exception nIllegalStateException The queue has been closed
         */
        public final nConsumeEvent pop() throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException 
        {
                // A timeout of -1 makes this the blocking form; the selector comes from the
                // reader's context.
                return pop(-1L, myContext.getSelector());
        }
        
        /**
         * pops next event from the queue (if it becomes available withing timeout)
         * @param timeout timeout in milliseconds
         * @return the next event in the queue
         * @exception nSessionNotConnectedException Session is not connnected to server
         * @exception nSessionPausedException Session is paused
         * @exception nSecurityException Access denied
         * @exception nIllegalStateException The queue has been closed
         */
        public final nConsumeEvent pop(long timeout) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
        {
                return pop(timeout, myContext.getSelector());
        }
        
        /**
         * Pops next event from the queue if it becomes available within timeout and if it fulfills the selection criteria.
         * If no timeout is defined pop will block wait until a message arrives that matches the criteria. 
         * @param timeout the timeout
         * @param aSelector the selector
         * @return the matching event
         * @exception nSessionNotConnectedException Session is not connnected to server
         * @exception nSessionPausedException Session is paused
         * @exception nSecurityException Access denied
         * @exception nIllegalStateException The queue has been closed
         */
        public final nConsumeEvent pop(long timeout, String aSelector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
        {
        	testClosed();        
        	nPopQueue o;
        	try
        	{
        		// The leftover batch and its index are read and advanced under this lock, so two
        		// threads popping at once cannot take the same buffered event. The server round
        		// trip below also runs under the lock.
        		synchronized(this)
        		{
        			// Events left from an earlier batched reply are served locally, in order,
        			// before any new request is sent.
        			if (batch != null)
        			{
        				return takeCached();
        			}
        					o = new nPopQueue(myQueue.myChannel.getChannelAttributes().myAttributes, aSelector);
        						o.setTimeout(timeout);
        						o.setWindowSize(myContext.getWindow());
        						o.setIsInfiniteWindow(myContext.isInfiniteWindow());
        						o.setBatchSize(myContext.getPeekBatchSize());
        					
    						nEvent aEvent = myQueue.myChannel.writeEvent(o, -1);
    						if (aEvent instanceof nPopQueue)
    						{
    							nPopQueue aReturn = (nPopQueue)aEvent;
    							nPublished pub = aReturn.getEvent();
    							// This local array shadows the field; the field is only set
    							// through "this.batch" below.
    							nPublished batch[] = aReturn.getEvents();
    							// A single event in the reply takes precedence over a batch.
    							if (pub != null)
    							{
    								eventsConsumed = true;
    								nConsumeEvent e = nConsumeEventConverter.nPublishedTonConsumeEvent(pub);
    								e.setChannel(myQueue.myChannel);
    								receivedEvent(e);
    								return e;
    							}
    							else if (batch != null)
    							{
    								// Only the first element is returned now. For a batch of 3,
    								// element 0 is returned here, elements 1 and 2 go to the next
    								// two pops, and then the batch is cleared.
    								this.batch = batch;
    								this.batchIdx = 0;
    								nConsumeEvent e = nConsumeEventConverter.nPublishedTonConsumeEvent(batch[batchIdx]);
    								e.setChannel(myQueue.myChannel);
    								receivedEvent(e);

    								batchIdx++;
    								if (batchIdx == batch.length)
    								{
    									this.batch = null;
    									batchIdx = 0;
    								}
    								return e;
    							}
    						}
    						else if (aEvent instanceof nSecurity)
    						{
    							throw new nSecurityException(((nSecurity)aEvent).getMessage());
    						}
    						else if (aEvent instanceof nExceptionEvent)
    						{
    							nExceptionEvent ex = (nExceptionEvent)aEvent;
    							nBaseClientException e = nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage());
    							
    							throw new nIllegalStateException(e.getMessage());
    						}
    						// Any other reply type, or a pop reply with neither an event nor a
    						// batch, yields null.
    						return null;
        		}
        	}
        	catch(nRequestTimedOutException e)
        	{
        		// A timed-out request also returns null, the same as an empty result.
        		return null;
        	}
        }
        /**
         * Pops up to aMax events: waits up to the timeout for the first, then adds the events the
         * server already delivered in the same batch.
         *
         * @return the events popped, empty if none came within the timeout
         */
        public final java.util.List<nConsumeEvent> popEvents(int aMax, long timeout) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
        {
                return popEvents(aMax, timeout, myContext.getSelector());
        }

        public final java.util.List<nConsumeEvent> popEvents(int aMax, long timeout, String aSelector) throws nSessionNotConnectedException, nSessionPausedException, nSecurityException, nIllegalStateException
        {
                java.util.List<nConsumeEvent> events = new java.util.ArrayList<nConsumeEvent>();
                nConsumeEvent first = pop(timeout, aSelector);
                if (first == null)
                {
                        return events;
                }
                events.add(first);
                synchronized (this)
                {
                        while (events.size() < aMax && batch != null)
                        {
                                events.add(takeCached());
                        }
                }
                return events;
        }

        /**
         * @return true if events of an earlier batch are waiting to be popped
         */
        public synchronized boolean hasEventsCached() throws nIllegalStateException
        {
                testClosed();
                return batch != null;
        }

        /**
         * Hands back the events of an earlier batch that were not popped yet.
         *
         * @param events the list to move them to, or null to only count them
         * @return the number of events cached
         */
        public synchronized int receiveCacheReturnOutstandingRequests(java.util.List<nConsumeEvent> events) throws nIllegalStateException
        {
                testClosed();
                int count = (batch == null) ? 0 : batch.length - batchIdx;
                if (events != null)
                {
                        while (batch != null)
                        {
                                events.add(takeCached());
                        }
                }
                return count;
        }

        private nConsumeEvent takeCached()
        {
                nConsumeEvent event = nConsumeEventConverter.nPublishedTonConsumeEvent(batch[batchIdx]);
                event.setChannel(myQueue.myChannel);
                batchIdx++;
                if (batchIdx == batch.length)
                {
                        batch = null;
                        batchIdx = 0;
                }
                receivedEvent(event);
                return event;
        }

        protected void close()
        {
            isClosed = true;
        }

        protected final void closeLocally()
        {
            isClosedLocal = true;
        }

        protected nQueueSyncReader(nQueue aQueue, nQueueReaderContext aContext)
        {
                super(aQueue, aContext);
        }

        /**
         * Hook called once for each event this reader returns; transactional subclasses override
         * it to track events.
         */
        protected void receivedEvent(nConsumeEvent aEvent)
        {
                // does nothing
        }
        
}
