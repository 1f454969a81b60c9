/*
 * Serves scheduler admin requests, letting a client add, delete or fetch scheduler entries through
 * the singleton cSchedulerManager. handleEvent first checks that the connection's subject holds
 * REALM_ADMIN on the local realm node; a caller without it gets an nSecurity reply and false. Each
 * command helper echoes the request back as the reply on success, or an nExceptionEvent with code
 * nSchedulerGrammer and the thrown message on failure. Failures while sending replies are only
 * logged.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cSchedulerManager;
import com.zalvavio.nirvana.server.nRequestHandler;

public class nSchedulerHandler extends nHandler
{
  public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";


  public nSchedulerHandler()
  {
    
  }

  /**
  * Initialise the class and register event handlers
  * @param aDispatcher the event dispatcher that has called the method
  */
  public void registerForEvents(nEventDispatcher aDispatcher)
  {
    fLogger.log.report(fLogger.sSuccess,"Registering Queue event handler");
    aDispatcher.addEventHandler(nEventFactory.SCHEDULER_REQUEST,this,"Handle scheduler requests to add/del and get");
  }
  public boolean handleEvent(nRequestHandler aRequestHandler, nEvent anEvent, long aTimeout)
  {
    nSchedulerRequest schedule = (nSchedulerRequest)anEvent;
    fBaseConnection connection = aRequestHandler.getConnection();

    fSubject clientSubject = connection.getSubject();
    // The privilege check uses the subject bound to the connection, not anything carried in the
    // request.
    nSecureRealm myRealm = aTlr.getLocalRealmNode();

    // Stays 0 unless the event is synchronous; it is used only to tag the security reply.
    int aReqId = 0;
    nSynchronous response;
    if (anEvent instanceof nSynchronous)
      aReqId = ((nSynchronous)anEvent).getRequestId();

    if (myRealm.check(clientSubject, nSecureRealm.REALM_ADMIN))
    {
        switch (schedule.getCommand())
        {
          case nSchedulerRequest.sAdd:
            addEntry(schedule, aRequestHandler.getConnection());
            break;

          case nSchedulerRequest.sDel:
            delEntry(schedule, aRequestHandler.getConnection());
            break;

          case nSchedulerRequest.sGet:
            getEntry(schedule, aRequestHandler.getConnection());
            break;

          default:
            // An unrecognised command is logged, but no reply is sent and the method still returns
            // true.
            fLogger.log.report(fLogger.sFatal,
                               "nSchedulerHandler invoked for event unable to be handled " +
                               anEvent.getKey());
            break;
        }
    }
    else
    {
      fLogger.log.report(fLogger.sSecurity,
          "nSchedulerHandler: SECURITY No privilege for attempted operation");
      // Sent in place of any command result; the method then returns false whether or not the send
      // succeeds.
      response = new nSecurity("SECURITY: No privilege for attempted operation",aReqId);
      try
      {
        sendReply(connection, response);
      }
      catch (Exception ex)
      {
        fLogger.log.report(fLogger.sFatal, ex);
      }
      return false;
    }
    return true;
  }
  /**
  * Adds a scheduler entry and replies to the client
  * @param anEvent the scheduler request
  * @param aConnection the connection to send the reply to
  */
  private void addEntry(nSchedulerRequest anEvent, fBaseConnection aConnection)
  {
    // The request is returned unchanged when the add succeeds; it is swapped for an exception
    // event only on failure.
    nSynchronous response = anEvent;
    try
    {
        cSchedulerManager.getInstance().add(anEvent.getSubject(),anEvent.getScheduler(),anEvent.isClusterWide());
    }
    catch (Throwable e)
    {
        fLogger.log.report(fLogger.sFatal, e);
        // Catches Throwable, so even an Error from the add reaches the client as an exception
        // event; delete and get catch only Exception.
        response = new nExceptionEvent(nExceptionFactory.nSchedulerGrammer, e.getMessage(), anEvent.getRequestId());
    }
    try
    {
        sendReply(aConnection, response);
    }
    catch (Exception ex)
    {
        fLogger.log.report(fLogger.sFatal, ex);
    }
  }
  /**
   * Deletes a scheduler entry and replies to the client
   * @param anEvent the scheduler request
   * @param aConnection the connection
   */
  private void delEntry(nSchedulerRequest anEvent, fBaseConnection aConnection)
  {
    nSynchronous response = anEvent;
    try
    {
        // Only the scheduler text is passed, without the subject or cluster-wide flag that add
        // uses.
        cSchedulerManager.getInstance().del(anEvent.getScheduler());
    }
    catch (Exception e)
    {
        fLogger.log.report(fLogger.sFatal, e);
        response = new nExceptionEvent(nExceptionFactory.nSchedulerGrammer, e.getMessage(), anEvent.getRequestId());
    }
    try
    {
        sendReply(aConnection, response);
    }
    catch (Exception ex)
    {
        fLogger.log.report(fLogger.sFatal, ex);
    }
  
  }
  /**
   * Fills the request with the scheduler's tasks, triggers, help and configuration
   * @param anEvent the scheduler request
   * @param aConnection the connection
   */
  private void getEntry(nSchedulerRequest anEvent, fBaseConnection aConnection)
  {
    nSynchronous response = anEvent;
    try
    {
    	// If a later getter throws, fields already set stay on the event, but the reply becomes
    	// the exception event, so they are not sent.
    	anEvent.setTasks(cSchedulerManager.getInstance().getTasks());
    	anEvent.setTriggers(cSchedulerManager.getInstance().getTriggers());
    	anEvent.setHelp(cSchedulerManager.getInstance().getHelp());
    	anEvent.setCurrentConfig(cSchedulerManager.getInstance().getCurrentConfig());
    }
    catch (Exception e)
    {

        fLogger.log.report(fLogger.sFatal, e);
        response = new nExceptionEvent(nExceptionFactory.nSchedulerGrammer, e.getMessage(), anEvent.getRequestId());
    }
    try
    {
        // As in the other helpers, a send failure is only logged, and handleEvent still returns
        // true.
        sendReply(aConnection, response);
    }
    catch (Exception ex)
    {
        fLogger.log.report(fLogger.sFatal, ex);
    }
  }
}
