/*
 * Initial state of the cluster state engine, numbered 0. On initialisation it logs that it awaits
 * quorum and asks the engine to move to the offline state, logging any failure as fatal. It
 * accepts a change only for a null argument and refuses every user request.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

/**
 * state 0
 */
public final class nInitState extends nState
{
    nInitState(nEngine parent)
    {
        super(parent, "InitState", 0);
    }

    @Override
    public final boolean   validateStateChange(nState state)
    {
        if (state == null)
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public void initialiseState()
    {
        nClusterLogger.println(fLogger.sAudit, "Waiting for Cluster quorum");
        try
        {
            // The move to offline happens inside initialisation, so this state is left as soon as
            // it is entered unless setState throws.
            myEngine.setState(sOffLineState);
        }
        catch(Exception e)
        {
            nClusterLogger.println(fLogger.sFatal, e);
        }
    }
    
	@Override
    public boolean userRequest(nRequestHandler h, nEvent message, long transactionData, nHandler connection)
    {
        return false;
    }
	
}
