/*
 * Shared state and operations for queue readers: closed flags checked by testClosed, a consumed
 * flag, the outstanding-event manager, and a reader number. peek fetches a window of events
 * without consuming them and copies the paging position back into the caller's context so the next
 * peek continues where this one stopped. doCommitOrRollback sends a commit or rollback for an
 * event id and retries after a disconnect, pause or timeout until a budget, spent in
 * push-wait-limit steps, runs out. handleStatus brings outstanding ids in line with a status from
 * the server, and subclasses supply close, closeLocally and receivedEvent.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

public abstract class nQueueReader
{
    protected final nQueue myQueue;
    protected final nQueueReaderContext myContext;
    protected boolean isClosed = false;
    protected boolean isClosedLocal = false;
    protected boolean eventsConsumed=false;
    /**
     * Set by setAwaitingStatus and cleared when handleStatus runs.
     */
    protected boolean awaitingStatus;
    /**
     * Retry budget for doCommitOrRollback; the value 1 means any disconnect, pause or timeout is
     * rethrown at once.
     */
    protected long myTimeout = 1;
    /**
     * Shared by all readers in the JVM, so numbers keep increasing across queues and sessions and
     * are never reused.
     */
    private static final java.util.concurrent.atomic.AtomicLong sReaderIds = new java.util.concurrent.atomic.AtomicLong();
    /** Numbers the readers of this client, for traces */
    private final long myReaderId = sReaderIds.incrementAndGet();
    /**
     * Null until a subclass creates it; reset and handleStatus return early when it is null.
     */
    protected nUnAckedEventManager myOutstandingEvents;
    protected nPublished[] batch;
    protected int batchIdx;
    
    public final nConsumeEvent[] peek(nQueuePeekContext ctx) throws nSecurityException, nChannelNotFoundException,
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSessionPausedException,
    nIllegalArgumentException, nIllegalStateException
    {
        // Only the closed check runs here; peeking does not change the outstanding events or
        // eventsConsumed.
        testClosed();
        if (ctx == null)
        {
            throw new nIllegalArgumentException("Invalid context : null");
        }
        nPeekQueue eventPeeked = myQueue.myChannel.peekQueue(ctx);
        nPublished[] peeked = eventPeeked.getWindow();
        // A null window turns hasMore off and returns null rather than an empty array, leaving
        // index and window size as they were.
        if (peeked!=null)
        {
            nConsumeEvent[] window = new nConsumeEvent[peeked.length];
            for (int i = 0; i < window.length; i++)
                window[i] = nConsumeEventConverter.nPublishedTonConsumeEvent(peeked[i]);
            // Copying the server's index, more flag and window size into the same context lets the
            // caller pass it to the next peek to read on.
            ctx.setIndex(eventPeeked.getIndex());
            ctx.setHasMore(eventPeeked.hasMore());
            ctx.setWindowSize(eventPeeked.getWindowSize());
            return window;
        }
        else
        {
            ctx.setHasMore(false);
            return null;
        }
    }

    public static final nQueuePeekContext createContext()
    {
        return new nQueuePeekContext();
    }
    
    public static final nQueuePeekContext createContext(int index)
    {
        return new nQueuePeekContext(index);
    }
    
    public static final nQueuePeekContext createContext(int index, String filter)
    {
        return new nQueuePeekContext(index, filter);
    }

    protected final void testClosed() throws nIllegalStateException
    {
        // A local close takes precedence: once isClosedLocal is set, no exception is raised even
        // if isClosed is also set.
        if (isClosedLocal)
        {
            return;
        }
        if (isClosed)
        {
            throw new nIllegalStateException();
        }
    }
    
    protected nQueueReader(nQueue queue, nQueueReaderContext ctx)
    {
        myQueue = queue;
        myContext = ctx;
        awaitingStatus = false;
    }

    protected nQueue getQueue()
    {
        return myQueue;
    }
    
    protected void setAwaitingStatus()
    {
        awaitingStatus = true;
    }
    
    protected void reset()
    {
        if (myOutstandingEvents == null)
        {
            return;
        }
        myOutstandingEvents.clear();
    }

    protected void handleStatus(nQueueTransactionStatus status)
    {
        awaitingStatus = false;
        if (myOutstandingEvents == null)
        {
            return;
        }
        // A non-null sequence overwrites outstanding ids position by position; a null one means
        // nothing is outstanding.
        long sequence[] = status.getEIDSequence();
        // If there is a sequence, bring the outstanding event ids in line with it
        if (sequence != null)
        {
            long myEids[] = myOutstandingEvents.getEIDs();
            // The loop indexes both arrays by the sequence's length, so the id array must be at
            // least that long. For example, sequence {5,7} against ids {5,6,9} changes only the
            // second entry, giving {5,7,9}.
            for (int i = 0; i < sequence.length; i++)
            {
                if (sequence[i] != myEids[i])
                {
                    myEids[i] = sequence[i];
                }
            }
        }
        else
        {
            myOutstandingEvents.clear();
        }
    }
    
    protected nUnAckedEventManager getEventManager()
    {
        return myOutstandingEvents;
    }
    
    protected abstract void close() throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException;

    protected abstract void closeLocally() throws nUnexpectedResponseException, nSessionNotConnectedException, nRequestTimedOutException;
    
    protected abstract void receivedEvent(nConsumeEvent event);

    /**
     * @return the number of this reader among the readers of this client
     */
    public long getReaderId()
    {
        return myReaderId;
    }

    /**
     * @return the queue name and reader number, unique in this client
     */
    public String getUniqueReaderId()
    {
        // For example, a queue named "orders" and reader number 3 give "orders#3".
        return myQueue.getName() + "#" + myReaderId;
    }

    /**
     * The same as nQueue.destroyReader(this).
     */
    public void destroyReader() throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
    {
        nQueue.destroyReader(this);
    }

    public boolean hasConsumedEvents()
    {
        return eventsConsumed;
    }
    
    public boolean isClosed()
    {
        return isClosed;
    }
    
    public boolean isClosedLocally()
    {
        return isClosedLocal;
    }
    
    protected void doCommitOrRollback(long eid, boolean commit, boolean say) throws nSessionNotConnectedException,
    nSessionPausedException,
    nRequestTimedOutException, nIllegalStateException
    {
        boolean loop = true;
        boolean success = false;
        boolean invalid = false;
        long counter = 0;
        // A negative timeout becomes very large, so -1 turns into Long.MAX_VALUE - 1 and retries
        // practically never run out; the change is stored in the field and persists.
        if (myTimeout < 0)
        {
            myTimeout += Long.MAX_VALUE;
        }
        // Zero is raised to 1 so the loop runs once and every failure is rethrown at once.
        if (myTimeout == 0)
        {
            myTimeout = 1;
        }
        while (loop && (counter < myTimeout))
        {
            try
            {
            	if (commit)
            	{
            	    // Outstanding events marked invalid are only acknowledged locally,
            	    // nothing is committed on the server
                	if (myOutstandingEvents.isInvalid() && myOutstandingEvents.isInvalid(eid))
                	{
                	    invalid = true;
                	    myOutstandingEvents.resetInvalid(eid);
                	    myOutstandingEvents.commit(eid);
                	}
                	else
                	{
                	    // With say true a single eid goes to the channel; otherwise the list from
                	    // getEIDs(eid, false) is committed with the flag true.
                	    if (say)
                    	{
                    	    myQueue.myChannel.commit(eid);
                    	    myOutstandingEvents.commit(eid);
                    	}
                    	else
                    	{
                    	    myQueue.myChannel.commit(myOutstandingEvents.getEIDs(eid,say),true);
                    	    myOutstandingEvents.commit(eid,say);
                    	}
                	}
            	}
            	else
            	{
            	    if (say)
                	{
                	    myQueue.myChannel.rollback(eid);
                	}
                	else
                	{
                	    myQueue.myChannel.rollback(myOutstandingEvents.getEIDsToRollback(eid,say),true);
                	}
                    myOutstandingEvents.rollback(eid,say);
            	}
                // A successful commit or rollback clears eventsConsumed and ends the loop.
                success = true;
                eventsConsumed = false;
                loop = false;
            }
            catch (nSessionNotConnectedException e)
            {
                // With a budget of 1 there is no retry, so the disconnect reaches the caller.
                if (myTimeout == 1)
                {
                    throw e;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e1)
                {
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // Waits in push-wait-limit steps until the session reconnects or the budget is
                // spent, then retries. An interrupt ends the wait and rethrows the exception.
                while (!myQueue.getSession().isConnected() && counter < myTimeout)
                {
                    synchronized (this)
                    {
                        try
                        {
                            wait(nConstants.getPushWaitLimit());
                            // The budget is counted in wait steps, not in measured time. For
                            // example, with a limit of 1000 and myTimeout 5000, five waits spend
                            // it; a wait that notify ends early still counts in full.
                            counter += nConstants.getPushWaitLimit();
                        }
                        catch (InterruptedException e1)
                        {
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    }
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e1)
                {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            catch (nSessionPausedException e)
            {
                if (myTimeout == 1)
                {
                    throw e;
                }
                // Waits while the session stays paused, then the loop retries the request.
                while (myQueue.getSession().isPaused() && counter < myTimeout)
                {
                    synchronized (this)
                    {
                        try
                        {
                            wait(nConstants.getPushWaitLimit());
                            counter += nConstants.getPushWaitLimit();
                        }
                        catch (InterruptedException e1)
                        {
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    }
                }
            }
            catch (nRequestTimedOutException e)
            {
                if (myTimeout == 1)
                {
                    throw e;
                }
                // A timed-out request costs one wait step before the next attempt.
                synchronized (this)
                {
                    try
                    {
                        wait(nConstants.getPushWaitLimit());
                        counter += nConstants.getPushWaitLimit();
                    }
                    catch (InterruptedException e1)
                    {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
        }
        // The budget ran out without success, so a timeout naming the eid and budget is thrown
        // instead of returning quietly.
        if ((loop == true) && (counter >= myTimeout) && (success == false))
        {
            if (commit)
            {
        	throw new nRequestTimedOutException("Failed to commit eid " + eid + " before timeout " + myTimeout);
            }
            throw new nRequestTimedOutException("Failed to rollback eid " + eid + " before timeout " + myTimeout);
        }
        // The local commit has already happened; the exception tells the caller the server-side
        // commit was skipped.
        if (invalid)
        {
            throw new nIllegalStateException("Event " + eid + " could not be committed, since it has been committed by another consumer");
        }
    }
}
