/*
 * Binds event 16 to this handler, and handleEvent then ignores all its arguments and returns
 * false, so nothing is changed or sent.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 * Registers for event 16, but the handler does nothing and sends no reply.
 */
public class nUserAck extends nTransactionHandler
{
  @Override
  public void registerForEvents(nEventDispatcher aDisp)
  {
    // The abort handler logs this same text, so these log lines alone do not tell the two apart.
    nConstants.logger.debug("Registering User Transactional acknowledge handler");
    aDisp.addEventHandler(nEventFactory.USER_TX_ACK, this, "User Transactional Acknowledge");
  }
  @Override
  public boolean handleEvent(nRequestHandler aHandler, nEvent aEvent, long response)
  {
    return false;
  }

}
