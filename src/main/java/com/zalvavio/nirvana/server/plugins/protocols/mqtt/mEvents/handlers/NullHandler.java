/*
 * Ignores every event it is given; the dispatcher fills every message-type slot without its own
 * handler with it, so those types are silently skipped.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * Basic handler which does nothing, placeholder
 * 
 *
 */
public class NullHandler implements mMQTTEventHandler {

  public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    
  }

}
