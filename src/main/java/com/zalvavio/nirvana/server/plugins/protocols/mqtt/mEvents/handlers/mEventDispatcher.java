/*
 * Routes each decoded MQTT event to a handler chosen by message type, using a fixed 16-slot table
 * built for each factory. Every slot starts as NullHandler and eight are then replaced, so any
 * in-range type without its own handler is ignored.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * Event dispatcher
 * 
 *
 */
public class mEventDispatcher {

  private final mEventFactory myFactory;
  private final mMQTTEventHandler[] myEventHandlers;

  public mEventDispatcher(mEventFactory factory) {
    super();
    myFactory = factory;

    // one slot per MQTT message type
    myEventHandlers = new mMQTTEventHandler[16];
    
    
    for(int i = 0; i < myEventHandlers.length; i++) {
      myEventHandlers[i] = new NullHandler();
    }
    
    myEventHandlers[mBaseEvent.CONNECT] = new InitialHandshakeHandler();
    myEventHandlers[mBaseEvent.PINGREQ] = new KeepAliveHandler();
    myEventHandlers[mBaseEvent.PUBLISH] = new PublishedHandler();
    myEventHandlers[mBaseEvent.PUBREC] = new PublishReceivedHandler();
    myEventHandlers[mBaseEvent.PUBCOMP] = new PublishCompleteHandler();
    // PublishAckHandler adds nothing to PublishCompleteHandler, so PUBACK and PUBCOMP share the
    // same completion logic.
    myEventHandlers[mBaseEvent.PUBACK] = new PublishAckHandler();
    myEventHandlers[mBaseEvent.SUBSCRIBE] = new SubscribeHandler();
    myEventHandlers[mBaseEvent.UNSUBSCRIBE] = new UnsubscribeHandler();
    
  }

  public nEvent dispatch(mBaseEvent event) throws Exception {

    short messageType = event.getMessageType();
    
    // Types outside 0 to 15 run no handler; the event's nirvana event is returned either way.
    if(messageType >= 0 && messageType < myEventHandlers.length) {
      myEventHandlers[messageType].handle(event, myFactory);
    }
    
    return event.getNirvanaEvent();
  }
  
}
