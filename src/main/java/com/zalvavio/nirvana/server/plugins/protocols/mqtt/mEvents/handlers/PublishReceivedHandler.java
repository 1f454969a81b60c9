package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublishRelease;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * Deals with an incoming pub rec
 * @see mPublishRelease
 */
public class PublishReceivedHandler implements mMQTTEventHandler {

  public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    // this is a response for a subscription style publish, reply with a release
    factory.DebugLog("Got a sub PubRec, replying with pubrel");
    // The release carries the QoS and message id of the received event, so the client can match it
    // to its pending delivery.
    mPublishRelease pr = new mPublishRelease(factory);
    
    pr.setQOS(event.getQOS());
    pr.setMessageID(event.getMessageID());
    factory.write(pr);
    
  }

}
