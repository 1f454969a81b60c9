/*
 * Sends each collector event by type to the handlers that the shared factory returns, so the
 * factory is the one place where the handshake, flow, message and route handlers live. Two events
 * also change state here. A remote connection close appends a disconnect event to the incoming
 * list shared with the caller. A remote session open attaches a session context before the
 * handshake handler is called. Where two handlers take the same event, the handshake or message
 * handler runs first and the flow controller second.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.context.aSessionContext;

import java.util.ArrayList;

import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Session;

/**
 * Receives every event of the connection's Proton collector and hands it to the factory's
 * handlers: the handshaker for connection, session and link state, the flow controller for
 * credit and the message handler for deliveries. Events of other types go to the router.
 */
public class aProtonEventHandler extends BaseHandler
{
    /**
     * Shared with whoever built this handler; every add here holds the list's monitor, so any
     * reader of the list has to lock the same object.
     */
    private final ArrayList<nEvent> myIncomingEvents;
    private final AMQPEventFactory myFactory;

    public aProtonEventHandler(ArrayList<nEvent> anIncomingEvents, AMQPEventFactory aFactory)
    {
        myIncomingEvents = anIncomingEvents;
        myFactory = aFactory;
    }

    @Override
    public void onConnectionRemoteOpen(Event anEvent)
    {
        myFactory.getHandshakeHandler().onConnectionRemoteOpen(anEvent);
    }

    /**
     * Besides closing the connection, asks the realm to end the client's session.
     */
    @Override
    public void onConnectionRemoteClose(Event anEvent)
    {
        myFactory.getHandshakeHandler().onConnectionRemoteClose(anEvent);
        // The disconnect is queued only after the handshake handler has handled the close, and it
        // is added under the list's lock because the list is shared outside this handler.
        synchronized (myIncomingEvents)
        {
            myIncomingEvents.add(new nServerDisconnect());
        }
    }

    /**
     * Every session gets a context holding its transaction state.
     */
    @Override
    public void onSessionRemoteOpen(Event anEvent)
    {
        Session session = anEvent.getSession();
        // A context is set only when none exists, so a session that already has one keeps its
        // transaction id; either way it is in place before the handshake handler is called.
        if (session.getContext() == null)
        {
            session.setContext(new aSessionContext(myFactory.generateTransactionID()));
        }
        myFactory.getHandshakeHandler().onSessionRemoteOpen(anEvent);
    }

    @Override
    public void onSessionRemoteClose(Event anEvent)
    {
        myFactory.getHandshakeHandler().onSessionRemoteClose(anEvent);
    }

    @Override
    public void onLinkInit(Event anEvent)
    {
        myFactory.getHandshakeHandler().onLinkInit(anEvent);
    }

    @Override
    public void onLinkRemoteOpen(Event anEvent)
    {
        myFactory.getHandshakeHandler().onLinkRemoteOpen(anEvent);
        // The handshake handler runs first, then the flow controller gives a receiving link its
        // first credit.
        myFactory.getFlowControlHandler().onLinkRemoteOpen(anEvent);
    }

    @Override
    public void onLinkRemoteClose(Event anEvent)
    {
        myFactory.getHandshakeHandler().onLinkRemoteClose(anEvent);
    }

    @Override
    public void onLinkRemoteDetach(Event anEvent)
    {
        myFactory.getHandshakeHandler().onLinkRemoteDetach(anEvent);
    }

    @Override
    public void onLinkFlow(Event anEvent)
    {
        myFactory.getFlowControlHandler().onLinkFlow(anEvent);
    }

    @Override
    public void onDelivery(Event anEvent)
    {
        // The message handler takes the delivery first, then the flow controller checks whether
        // the receiver's credit has fallen low enough to top up.
        myFactory.getMessageHandler().onDelivery(anEvent);
        myFactory.getFlowControlHandler().onDelivery(anEvent);
    }

    @Override
    public void onTransportError(Event anEvent)
    {
        // Transport errors are only logged, and only in debug mode; nothing else reacts to them
        // here.
        if (aConstants.sDebug)
        {
            aConstants.log("[" + myFactory.getSessionIDHex() + "] Transport error " + anEvent.getTransport().getCondition());
        }
    }

    @Override
    public void onUnhandled(Event anEvent)
    {
        // Any event type without an override in this class goes to the router handler, which drops
        // it.
        anEvent.dispatch(myFactory.getRouteHandler());
    }
}
