/*
 * Makes the synchronous queue reader transactional by recording each event that pop hands out in
 * an unacknowledged-event tracker, through the receivedEvent hook. Commit and rollback call
 * doCommitOrRollback and then settle that tracker, with every shorter overload resolving to the
 * three-argument form and -1 as the default timeout. Closing rolls back before marking the reader
 * closed.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.io.IOException;

/**
 * A synchronous transactional queue reader
 * 
 *
 */
public final class nQueueSyncTransactionReader extends nQueueSyncReader implements nQueueTransactionReader
{
	
	/**
	 * Creates a transaction reader
	 * @param aQueue The queue
	 * @param aContext The context
	 */
	protected nQueueSyncTransactionReader(nQueue aQueue, nQueueReaderContext aContext)
    {
		super(aQueue, aContext);
	
        // A zero window becomes 10 on the context before the tracker below is sized from it.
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
        
        // The tracker is settled only if doCommitOrRollback returns without throwing.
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
    public final void rollback(long aTimeoutInMillis, boolean aAsyncronousRollback) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        testClosed();
        
        doCommitOrRollback(aTimeoutInMillis, false, !aAsyncronousRollback);
        myOutstandingEvents.rollback(aTimeoutInMillis, aAsyncronousRollback);
    }
    
	@Override
    protected void receivedEvent(nConsumeEvent aEvent)
    {
        // The parent's pop and takeCached call this for every event they return, including ones
        // served from a cached batch.
        myOutstandingEvents.receivedEvent(aEvent);
    }

	@Override
    public void close()
    {
        try
        {
            // An exception from this rollback is only logged, and super.close() still runs
            // afterwards.
            rollback();
        }
        catch(Exception e)
        {
        	if (fLogger.canLog(fLogger.sWarning))
        	{
        		// IO and not-connected failures are logged as a one-line message; any other
        		// exception is handed to the logger as the object itself.
        		if (e instanceof IOException|| e instanceof nSessionNotConnectedException)
        		{
        			fLogger.println(fLogger.sWarning, "Failed to rollback-on-close - "+e);
        		}
        		else
        		{
        			fLogger.println(fLogger.sWarning, e);
        		}
        	}
        }
        super.close();
    }
}
