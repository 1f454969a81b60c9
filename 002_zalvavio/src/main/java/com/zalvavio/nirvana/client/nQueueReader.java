package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * 
 * <b>Please Note: </b>&nbsp; This class should be considered internal and not
 * used directly by application programmers.
 * 
 * Base class for all queue readers
 */

@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class nQueueReader
{
    /**
     * Create a new {@link nQueuePeekContext} with default settings
     * @return
     */
    public static nQueuePeekContext createContext()
    {
        return new nQueuePeekContext();
    }
    /**
     * Create a new {@link nQueuePeekContext} with a pre-defined window
     * @param window the browse window
     * @return
     */
    public static nQueuePeekContext createContext(int window)
    {
        return new nQueuePeekContext(window);
    }
    /**
     * Create a new {@link nQueuePeekContext} with a pre-defined window
     * @param window the browse window
     * @param selector the browse selector
     * @return
     */
    public static nQueuePeekContext createContext(int window, String selector)
    {
        return new nQueuePeekContext(window, selector);
    }
    /**
     * A reference to the queue this reader is acting upon
     */
    protected final nQueue myQueue;
    protected final nQueueReaderContext myContext;
    protected boolean isClosed = false;
    protected nPublished[] batch;
    /**
     * Do session rebuild wait
     */
    protected long myTimeout = 1;
    boolean eventsConsumed = false;
    int batchIdx;

    private boolean isClosedLocal = false;
    private final nUnAckedEventManager myOutstandingEvents;

    final void testClosed() throws nIllegalStateException
    {
        // A locally closed reader skips every check, including the obsolete-queue check, so
        // operations still reach the server.
        if (isClosedLocal)
        {
            return;
        }
        if (isClosed)
        {
            throw new nIllegalStateException();
        }
        if (myQueue.isStoreObjectInvalid())
        {
            // The queue object has been invalidated in the store, and only a fresh findQueue gives
            // a usable one.
            throw new nIllegalStateException("This queue object is obsolete please perform a findQueue and discard this object");
        }
    }

    public final nConsumeEvent[] peek(nQueuePeekContext context) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSessionPausedException, nIllegalArgumentException, nIllegalStateException
    {
        testClosed();

        if (context == null)
        {
            throw new nIllegalArgumentException("Invalid context : null");
        }

        final nPeekQueue evt = myQueue.getBaseChannel().peekQueue(context);

        final nPublished[] batch = evt.getWindow();

        // A null window ends browsing: hasMore is cleared, index and window size stay as they
        // were, and null is returned instead of an empty array.
        if (batch != null)
        {
            final nConsumeEvent[] tmpArr = new nConsumeEvent[batch.length];
            for (int x = 0; x < batch.length; x++)
            {
                tmpArr[x] = nConsumeEventConverter.nPublishedTonConsumeEvent(batch[x]);
            }

            context.setIndex(evt.getIndex());
            context.setHasMore(evt.hasMore());
            context.setWindowSize(evt.getWindowSize());

            return tmpArr;
        }
        context.setHasMore(false);
        return null;
    }

    /**
     * Called when an event arrives. On some reader implementations this may be unused
     * @param evt
     */
    protected abstract void receivedEvent(nConsumeEvent evt);

    /**
     * Only called if when closing a reader I decide not to
     * call the back end and instead just close locally
     */
    protected final void closeLocally()
    {
        isClosedLocal = true;
    }

    /**
     * @return true if the connection has consumed events that are not acknowledged
     */
    public boolean hasConsumedEvents()
    {
        return eventsConsumed;
    }

    /**
     * Returns true if this object has been closed on the back end
     * @return
     */
    public boolean isClosed()
    {
        return isClosed;
    }

    /**
     * Returns true if this object has been closed locally but not on the back end
     * @return
     */
    public boolean isClosedLocally()
    {
        return isClosedLocal;
    }

    /**
     * Base reader must know its queue
     *
     */
    protected nQueueReader(final nQueue queue, nQueueReaderContext context)
    {
        this(queue, context, null);
    }

    protected nQueueReader(final nQueue queue, nQueueReaderContext context, nUnAckedEventManager unacknowledgedEventManager)
    {
        myQueue = queue;
        myContext = context;
        myOutstandingEvents = unacknowledgedEventManager;
    }

    protected nQueue getQueue()
    {
        return myQueue;
    }

    /**
     * Called when the queue this reader is using has reconnected to the back end
     * The events still held by the unacknowledged event manager can now be considered lost.
     */
    protected void reconnected()
    {
        if (myOutstandingEvents == null)
        {
            return;
        }
        myOutstandingEvents.clear();
    }

    
    /**
     * Generic handle means that the queue implementation has more work to do than just clearing 
     * @param status to handle
     */
    void handleStatus(final nQueueTransactionStatus status)
    {
        if (myOutstandingEvents == null)
        {
            return;
        }
        // When an EID sequence arrives on a developers build, it is only logged and the
        // outstanding events are kept. In every other case they are all cleared.
        if (status.getEIDSequence() != null && nRuntime.sDevelopersBuild)
        {
            nConstants.logger.log("Received a list of EID's to set however this is unsupported");
        }
        else
        {
            myOutstandingEvents.clear();
        }
    }

    nUnAckedEventManager getEventManager()
    {
        return myOutstandingEvents;
    }

    /**
     * Closes this reader and unregisters the callback if required
     * @throws nUnexpectedResponseException 
     * @throws nRequestTimedOutException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     */
    protected abstract void close() throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException;

    void doCommitOrRollback(final long eid, final boolean isCommit, final boolean useInclusive) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        long actualTimeout = 0;
        boolean notSuccessful = true;

        // myTimeout is normalised in place and stays changed for later calls. For example, -1
        // becomes Long.MAX_VALUE - 1 and 0 becomes 1.
        if ((myTimeout < 0))
        {
            myTimeout += Long.MAX_VALUE; // turn a negative value into a positive
                                         // value
        }
        if (myTimeout == 0)
        {
            myTimeout = 1;
        }

        // A timeout of 1, the default, means a single attempt. A paused session or a timed-out
        // request is then rethrown straight away instead of retried.
        while (notSuccessful && actualTimeout < myTimeout)
        {
            testClosed();
            try
            {
                if (isCommit)
                {
                    if (useInclusive)
                    {
                        myQueue.getBaseChannel().commitAllEventsUpToAndIncluding(eid);
                    }
                    else
                    {
                        // The non-inclusive form sends only the EIDs the manager reports for eid.
                        // The inclusive form lets the server commit everything up to and including
                        // eid.
                        myQueue.getBaseChannel().commitOnlyTheseEvents(myOutstandingEvents.getEIDs(eid, false));
                    }
                    // Local state changes only after the server call returns. A failure leaves it
                    // untouched for the retry.
                    myOutstandingEvents.commit(eid, useInclusive);
                }
                else
                {
                    if (useInclusive)
                    {
                        myQueue.getBaseChannel().rollbackAllEventsUpToAndIncluding(eid);
                    }
                    else
                    {
                        myQueue.getBaseChannel().rollbackOnlyTheseEvents(myOutstandingEvents.getEIDsToRollback(eid, false));
                    }
                    myOutstandingEvents.rollback(eid, useInclusive);
                }
                notSuccessful = false;
                eventsConsumed = false;
            }
            catch (nSessionPausedException e)
            {
                if (myTimeout == 1)
                {
                    throw e;
                }
                while (true)
                {
                    // The loop waits in steps of the push wait limit until the session resumes or
                    // the budget is spent. An interrupted wait is not added to actualTimeout.
                    if (!myQueue.getConnectionManager().isPaused() || actualTimeout >= myTimeout)
                    {
                        break;
                    }
                    synchronized (this) {
						try
						{
						    this.wait(nConstants.getPushWaitLimit());
						    actualTimeout += nConstants.getPushWaitLimit();
						}
						catch (InterruptedException e1)
						{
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
                synchronized (this) {
					try
					{
					    this.wait(nConstants.getPushWaitLimit());
					    actualTimeout += nConstants.getPushWaitLimit();
					}
					catch (InterruptedException e1)
					{
					}
				}

            }
        }
        if (notSuccessful && actualTimeout >= myTimeout)
        {
            if (isCommit)
            {
                throw new nRequestTimedOutException("Failed to commit eid " + eid + " before timeout " + myTimeout);
            }
            throw new nRequestTimedOutException("Failed to rollback eid " + eid + " before timeout " + myTimeout);
        }
    }
}
