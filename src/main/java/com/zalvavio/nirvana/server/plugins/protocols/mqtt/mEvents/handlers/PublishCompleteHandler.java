/*
 * Marks the event's message ID as complete in the connection context; PublishAckHandler inherits
 * this unchanged, so PUBACK and PUBCOMP take the same path.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * Handles a publish complete message
 * 
 *
 */
public class PublishCompleteHandler implements mMQTTEventHandler {

  public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    factory.getContext().complete(event.getMessageID());
  }

}
