/*
 * Adds transactional commit and rollback to a synchronous fragment queue reader. The constructor
 * builds an unacknowledged-event tracker sized from the context window. Each commit and rollback
 * overload narrows down to a three-argument form, which first calls doCommitOrRollback and then
 * applies the same outcome to that tracker.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

public final class nQueueSyncTransactionFragmentReader extends nQueueSyncFragmentReader implements nQueueTransactionReader
{

	
	protected nQueueSyncTransactionFragmentReader(nQueue aQueue, nQueueReaderContext aContext)
    {
		super(aQueue, aContext);
	
        // A zero window is changed to 10 on the shared context before the tracker reads it, so a
        // context window of 0 gives a tracker sized 10.
        if(aContext.getWindow()==0)
        {
            aContext.setWindow(10);
        }
        
        myOutstandingEvents = new nUnAckedEventManager(aContext.getWindow());
        myTimeout = myContext.getTimeout();;
    }
    
	@Override
	public final void commit() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    { 
        testClosed();
        // -1 is the default timeout; commit(long) then passes true, so the no-argument commit
        // waits for the result.
        commit(-1);
    }

	@Override
	public final void commit(long aTimeoutInMillis) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    { 
    	 commit(aTimeoutInMillis, true);  
    }
    
	@Override
	public final void commit(long aTimeoutInMillis, boolean aWaitForResult) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    { 
        testClosed();
        
        
        // The tracker is updated only after doCommitOrRollback returns; if that call throws, the
        // outstanding events are left untouched.
        doCommitOrRollback (aTimeoutInMillis, true, aWaitForResult);
        myOutstandingEvents.commit(aTimeoutInMillis, aWaitForResult);
    }

	@Override
	public final void rollback() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
	{ 
        testClosed();
    	rollback(-1);
    }

	@Override
	public final void rollback(long aTimeoutInMillis) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    { 
    	rollback(aTimeoutInMillis, false);    
    }
	 
	@Override
    public final void rollback(long aTimeout, boolean aAsyncronousRollback) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        testClosed();
        
        
        // The asynchronous flag is inverted into the wait argument, so rollback(t) with false
        // waits for the result.
        doCommitOrRollback(aTimeout, false, !aAsyncronousRollback);
        myOutstandingEvents.rollback(aTimeout, aAsyncronousRollback);
    }
    
}
