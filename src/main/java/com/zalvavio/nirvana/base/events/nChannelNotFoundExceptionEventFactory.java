/*
 * Builds the channel-not-found event for a request: a connection that is an fConnection gets its
 * own factory's instance for type 114, so a version-specific subclass can be returned, and the
 * request id, message and channel attributes id are then set on it.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;

public class nChannelNotFoundExceptionEventFactory
{
  public static nChannelNotFoundExceptionEvent getEvent(fBaseConnection con, long attribId, String reason, int uniqueId) {
    fBaseEvent e = null;
    if ((con instanceof fConnection))
      e = ((fConnection)con).getFactory().getEvent(114);
    nChannelNotFoundExceptionEvent evt;
    // An instanceof test fails on null, so this one branch covers both a connection that is not an
    // fConnection and a factory that gives back some other event type.
    if ((e instanceof nChannelNotFoundExceptionEvent))
      evt = (nChannelNotFoundExceptionEvent)e;
    else {
      evt = new nChannelNotFoundExceptionEvent();
    }
    evt.setRequestId(uniqueId);
    evt.setMessage(reason);
    evt.setRequestedChannelAttributesId(attribId);
    return evt;
  }
}
