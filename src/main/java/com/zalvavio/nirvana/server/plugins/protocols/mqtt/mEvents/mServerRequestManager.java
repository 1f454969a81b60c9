/*
 * Sends events to the server's request handlers for an MQTT session or for the system, and pairs
 * synchronous requests with their replies. dispatchEvent gives each synchronous event a fresh id
 * and files an empty RequestResponse holder under it. handleResponse, reached directly or through
 * RequestCallback, fills that holder and wakes waiters. The map's monitor guards both the map and
 * this wait/notify hand-off.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nRequestCallback;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestHandler;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class mServerRequestManager
{

  /**
   * Pending synchronous requests keyed by request id; entries are removed by whichever of
   * handleResponse or the waiting dispatcher gets there first.
   */
  private final LinkedHashMap<Integer, RequestResponse> myRequestList;

  private final AtomicInteger myRequestId = new AtomicInteger(10);

  public mServerRequestManager()
  {
    myRequestList = new LinkedHashMap<Integer, RequestResponse>();
  }

  public nEvent userDispatchEvent(nEvent event, mEventFactory factory)
  {
    return userDispatchEvent(event, factory, true);
  }

  public nEvent userDispatchEvent(nEvent event, mEventFactory factory, boolean waitForResponse)
  {
    return dispatchEvent(event, factory, waitForResponse);
  }

  public nEvent systemDispatchEvent(nEvent event)
  {
    return dispatchEvent(event, null, true);
  }

  // Synchronous events are registered by request id and, for a connected user factory,
  // waited on for up to 60 seconds until handleResponse supplies the reply
  private nEvent dispatchEvent(nEvent event, mEventFactory factory, boolean waitForResponse)
  {
    if (event instanceof nSynchronous && waitForResponse)
    {
      nSynchronous syncEvent = (nSynchronous) event;
      // Ids start above the counter's initial 10, so the first request gets 11.
      syncEvent.setRequestId(myRequestId.incrementAndGet());

      RequestResponse response = new RequestResponse();

      // System dispatches have no session to route a reply back, so the callback feeds the reply
      // into handleResponse.
      if (factory == null)
        syncEvent.setCallback(new RequestCallback(response));
      synchronized (myRequestList)
      {
        // Registered before process runs, so a reply that arrives during process still finds its
        // holder.
        myRequestList.put(syncEvent.getRequestId(), response);
      }

      process(syncEvent, factory);
      int pollCount = 0;
      synchronized (myRequestList)
      {
        // With a null factory the loop never runs, so a system dispatch returns only a reply set
        // before process returned, otherwise null.
        while (response.response == null && pollCount < 60 && factory != null && factory.isConnected)
        {
          pollCount++;
          try
          {
            myRequestList.wait(1000);
          }
          catch (InterruptedException de)
          {
          }
        }
        // Dropping the entry after a timeout makes a late reply unmatched, so handleResponse
        // returns false for it.
        if (myRequestList.containsKey(syncEvent.getRequestId()))
          myRequestList.remove(syncEvent.getRequestId());
      }
      return response.response;
    }
    else
    {
      process(event, factory);
      return null;
    }
  }

  /**
   * Returns false for non-synchronous events and for ids no longer pending.
   */
  public boolean handleResponse(nEvent event)
  {
    synchronized (myRequestList)
    {
      boolean found = false;
      RequestResponse response = null;

      if (event instanceof nSynchronous)
      {
        response = myRequestList.remove(((nSynchronous) event).getRequestId());

        if (response != null)
        {
          found = true;
          response.response = event;
          myRequestList.notifyAll();
        }
      }

      return found;
    }
  }

  private static void process(final nEvent event, mEventFactory factory)
  {
    // A null factory means a system dispatch, run as the default super user instead of through the
    // session's handler.
    if (factory == null)
      cInternalUserRequestHandler.getInstance().dispatchEvent(event, fDefaultSecureObject.getDefaultSuperUser());
    else
      cUserRequestHandler.getDispatcher().dispachEvent(factory.getUserManager().getHandler(), event,
          factory.getSessionId());
  }

  private static final class RequestResponse
  {
    nEvent response;
  }

  private class RequestCallback implements nRequestCallback
  {

    public RequestCallback(RequestResponse response)
    {
    }

    @Override
    public void response(nEvent request, nEvent response)
    {
      request.setCallback(null);
      handleResponse(response);
    }
  }

}
