/*
 * A connection for AMQP clients that adds flow control to fConnection, relying on its factory
 * being an AMQPEventFactory. write still sends each event, then throws fQueueFullException for a
 * published event whose channel the factory reports as paused. While the factory is paused,
 * reconnection handlers are parked in disconnectedList instead of being reconnected.
 * getDisconnectedListCopy hands them out once each.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.nirvana.base.events.nPublished;

import java.util.ArrayList;
import java.util.List;

public class aConnection extends fConnection
{
    public aConnection(fDriver aDriver, fEventOutputStream anEOS, fEventInputStream anEIS, fBaseEventFactory aFactory, boolean avalidateSend,
            boolean classicRouting)
    {
        super(aDriver, anEOS, anEIS, aFactory, avalidateSend, classicRouting, 5, true);
    }

    @Override
    public boolean write(fBaseEvent aEvent, boolean aB, boolean aIsFlush) throws Exception
    {
        // The event is written first, so when the exception is thrown the event has already gone
        // to the superclass and the caller loses only the return value.
        boolean ret = super.write(aEvent, aB, aIsFlush);
        if (aEvent instanceof nPublished)
        {
            // The cast through Object lets the factory be treated as an AMQPEventFactory; any
            // other factory type fails here with ClassCastException.
            if (((AMQPEventFactory) (Object) getFactory()).isPaused(((nPublished) aEvent).getChannelAttributesId()))
            {
                throw new fQueueFullException("Full Queue");
            }
        }
        return ret;
    }

    @Override
    public void addReconnectionHandler(fReconnectionHandler aReconnectionHandler)
    {
        // Takes the queue lock before disconnectedList, the same order on every call, so the pause
        // check and the parking happen as one step.
        synchronized (queue)
        {
            if (((AMQPEventFactory) (Object) getFactory()).isPaused())
            {
                synchronized (disconnectedList)
                {
                    // An equal handler already parked is removed before adding, so each handler
                    // appears at most once and moves to the end of the list.
                    for (int i = 0; i < disconnectedList.size(); i++)
                    {
                        if (disconnectedList.elementAt(i).equals(aReconnectionHandler))
                        {
                            disconnectedList.remove(i);
                            break;
                        }
                    }
                    disconnectedList.add(aReconnectionHandler);
                }
            }
            else
            {
                // When not paused the handler reconnects at once, while the queue lock is still
                // held.
                aReconnectionHandler.reconnect(this);
            }
        }
    }

    /**
     * Takes out every parked handler, so that each is reconnected once.
     */
    public List<fReconnectionHandler> getDisconnectedListCopy()
    {
        synchronized (disconnectedList)
        {
            // Copy and clear happen under one lock, so a handler parked at the same time ends up
            // either in this copy or in the list, never in both.
            List<fReconnectionHandler> copy = new ArrayList<fReconnectionHandler>(disconnectedList);
            disconnectedList.clear();
            return copy;
        }
    }
}
