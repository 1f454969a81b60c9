/*
 * Handles a user's request to abort a transaction on a channel. It finds the channel by its
 * attributes id, checks the caller's publish permission, marks the transaction aborted in the
 * channel's transaction manager and deletes it from the channel. A reply is always attempted: the
 * abort event itself on success, a security event on denial, a channel-not-found event when the
 * channel is gone, or a no-such-transaction exception event when an nException is thrown. If
 * sending the reply fails, the connection is closed.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nUserAbortHandler extends nTransactionHandler
{
  @Override
  public void registerForEvents(nEventDispatcher aDisp)
  {
    nConstants.logger.debug("Registering User Transactional acknowledge handler");
    aDisp.addEventHandler(nEventFactory.USER_TX_ABORT, this, "User Transactional Abort");
  }
  @Override
  public boolean handleEvent(nRequestHandler aHandler, nEvent aEvent, long response)
  {
    fBaseConnection aBase = aHandler.getConnection();
    // Starts as the request itself, which is echoed back as the reply on a successful abort.
    nEvent event = aEvent;
    fSubject subject = aBase.getSubject();
    // Declared outside the try so that the exception reply can carry the request id.
    int r = 0;

    try
    {
      // Ok so were getting a rollback request
      nTXAbort txComm = (nTXAbort) aEvent;
      r = txComm.getRequestId();
      long id = txComm.getChannelAttributesId();
      cChannelList cList = aTlr.get_nChannel(id);
      if ( cList != null )
      {
        // Has the client got the necessary permissions
        if (!cList.check(aBase.getSubject(), nChannelList.CHANNEL_PUB, false))
        {
          fAudit.log.audit(subject.toString(), cList.getName()+ " Transaction Abort", fAudit.sChannelFailure, fAudit.sAccess, 0);
          nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Abort TX <" + cList.getName() + ">");

          event = new nSecurity("SECURITY: No privilege for attempted operation: AbortTX",0);
        }
        else
        {
          if ( sDebug )
            nConstants.logger.info("Starting TX_Abort tx id " + aEvent.getKey() + " processing for store " + cList.getName());
          // The restart check runs before the transaction is touched, as it does on the commit
          // path.
          nChannelQueueTask.checkRestarted(cList);
          // The transaction is marked ABORTED first; if that throws nException, deleteTX is
          // skipped and the transaction stays in the channel.
          cList.getTransactionManager().finishedTXManager(txComm.getTXId(), nTXIsCommitted.ABORTED);
          cList.deleteTX(txComm.getTXId());
          if ( sDebug )
          {
            nConstants.logger.info("Completed TX_Abort tx id " + aEvent.getKey() + " processing for store " + cList.getName());
          }
        }
      }
      else
      {
        // This channel has been removed
        event = nChannelNotFoundExceptionEventFactory.getEvent(aBase, id, "TXAbort", r);
      }
    }
    catch (nException ex)
    {
      nConstants.logger.error(ex);
      event = new nExceptionEvent(nExceptionFactory.nTransactionNoSuchTXID, "TXAbort",r);
    }

    try
    {
      // Send the reply
      sendReply(aBase, event);
    } catch (Exception e) {
      // A failed reply closes the connection instead of propagating.
      aBase.close();
    }
    return false;
  }
}
