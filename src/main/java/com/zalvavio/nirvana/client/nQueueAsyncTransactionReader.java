/*
 * Adds transactional acknowledgement to the asynchronous reader. Every pushed event is recorded in
 * an nUnAckedEventManager sized by the context window, and commit and rollback send
 * acknowledgements through doCommitOrRollback and then update that record. The manager is created
 * lazily in receivedEvent as well as in the constructors, because the superclass constructor
 * subscribes before these constructor bodies run and events can arrive first. myTimeout is copied
 * from the context and sets how long commit and rollback keep retrying.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

public final class nQueueAsyncTransactionReader extends nQueueAsyncReader implements nQueueTransactionReader
{

    protected nQueueAsyncTransactionReader(nQueue queue, nQueueReaderContext ctx) throws nIllegalArgumentException, nSecurityException
    {
        super(queue,ctx);
        // receivedEvent may already have created the manager during super(), so it is only built
        // here if still missing.
        if (myOutstandingEvents == null)
        {
            myOutstandingEvents = new nUnAckedEventManager(myContext.getWindow());
        }
        // Copied once; later changes to the context's timeout do not reach this reader.
        myTimeout = myContext.getTimeout();
    }

    /**
     * Creates a new reader. If a reader is already subscribed on this queue and replaceExisting is true,
     * the existing subscriber is removed and the new one is added.
     * @param queue
     * @param ctx
     * @param replaceExisting
     */
    protected nQueueAsyncTransactionReader(nQueue queue, nQueueReaderContext ctx, boolean replaceExisting) throws nIllegalArgumentException, nSecurityException
    {
        super(queue,ctx,replaceExisting);
        if (myOutstandingEvents == null)
        {
            myOutstandingEvents = new nUnAckedEventManager(myContext.getWindow());
        }
        myTimeout = myContext.getTimeout();
    }

    public final void commit() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException
    {
        testClosed();
        // Commits with eid -1 through commit(eid, true).
        commit(-1);
    }

    public final void commit(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        commit(eid,true);
    }

    public final void commit(long eid, boolean cumulative) throws nSessionNotConnectedException,
                    nSessionPausedException,
                    nRequestTimedOutException, nIllegalStateException
    {
        testClosed();
        doCommitOrRollback(eid,true,cumulative);
        myOutstandingEvents.commit(eid,cumulative);
    }
    
    public final void rollback() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException
    {
        testClosed();
        // rollback() becomes rollback(0, false), which passes say true to doCommitOrRollback and
        // so takes the single-eid channel rollback with eid 0.
        rollback(0);
    }

    public final void rollback(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        rollback(eid,false);
    }

    public final void rollback(long eid, boolean cumulative) throws nSessionNotConnectedException,
                    nSessionPausedException,
                    nRequestTimedOutException, nIllegalStateException
    {
        testClosed();
        // cumulative is inverted before being passed as say: a non-cumulative rollback takes the
        // single-eid channel call, a cumulative one sends the list from getEIDsToRollback.
        doCommitOrRollback(eid,false,!cumulative);
        myOutstandingEvents.rollback(eid,cumulative);
    }
    
    /**
     * Records each pushed event as outstanding before the listener sees it, so a commit issued
     * from inside the listener already finds it.
     */
    protected void receivedEvent(nConsumeEvent event)
    {
        if (myOutstandingEvents == null)
        {
            myOutstandingEvents = new nUnAckedEventManager(myContext.getWindow());
        }
        myOutstandingEvents.receivedEvent(event);
    }

}
