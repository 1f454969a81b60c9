/*
 * Looks up the outcome of a transaction for a client: the request's key goes to the transaction
 * manager, any recorded state is copied onto the incoming event, and that same event is sent back
 * over the requesting connection.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.transactions.cTXManager;

/**
 * Handles event 19 and replies with the recorded state of a transaction id.
 */
public class nIsCommittedHandler extends nTransactionHandler
{
  @Override
  public void registerForEvents( nEventDispatcher aDisp )
  {
    nConstants.logger.debug("Registering User Transactional is Committed handler");
    aDisp.addEventHandler(nEventFactory.USER_TX_ISCOMMITTED, this, "User Transactional Is Committed");
  }
 
  @Override
  public boolean handleEvent( nRequestHandler aHandler, nEvent aEvent, long response )
  {
    final fBaseConnection connection = aHandler.getConnection();
    // The request key is used as the transaction id, and a null result takes the not-found branch
    // below.
    final nEvent result = cTXManager.getInstance().isCommitted(aEvent.getKey());
    if ( result != null )
    {
      try
      {
        if ( sDebug )
          nConstants.logger.info("IsCommitted tx id " + result.getKey() + " returned state " +
            ((nTXIsCommitted)result).getState());
        ((nTXIsCommitted) aEvent).setState(((nTXIsCommitted)result).getState());
        sendReply(connection, aEvent);
      }
      catch (Exception ex)
      {
        // If the reply cannot be sent, the connection is closed.
        connection.close();
      }
    }
    else
    {
      if ( sDebug )
        nConstants.logger.info("IsCommitted tx id " + aEvent.getKey() + " not found");
      // A key of 0 in the reply tells the client the transaction was not found.
      aEvent.setKey(0);
      try
      {
        // A failed send is handled the same way as in the found branch.
        sendReply(connection, aEvent);
      }
      catch (Exception ex)
      {
        connection.close();
      }
    }
    
    return false;
  }
}
