/*
 * Holds one store attachment of an MQTT subscription: the store, its current QoS, the durable's
 * unique id once known, and a transform handler built for this entry. The handler converts store
 * events for the client, and retained events are written straight to the session through it.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform.mTransformHandler;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform.mTransformHandlerFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.io.IOException;

public class mUMSubscriptionData
{
    private final cChannelList myTopic;
    private final mTransformHandler handler;
    private int QoS;
    /**
     * Stays -1 until subscribe finds a durable; acks built in mOutstandingRequestManager use it.
     */
    private long nameID;

    public mUMSubscriptionData(cChannelList list, int qos)
    {
        myTopic = list;
        QoS = qos;
        // The handler is built once with the starting QoS; setQoS later changes only the field.
        handler = mTransformHandlerFactory.getInstance().create(this, QoS);
        nameID = -1L;
    }

    public void close()
    {

    }

    /**
     * A null event means there is no retained event and nothing is sent. An IOException from the
     * write is swallowed.
     */
    public void handleRetained(mEventFactory session, nPublished event)
    {
        mPublished pub = null;

        
        try
        {
            if (event != null)
            {
                pub = handler.handleEvent(session, true, event);
                session.write(pub);
                if (mConstants.sDebug)
                {
                    mConstants.DebugLog("Streaming retained event from topic " + myTopic.getName(), session.getSessionId());
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    public int getQoS()
    {
        return QoS;
    }

    public void setQoS(int qos)
    {
        QoS = qos;
    }

    public cChannelList getTopic()
    {
        return myTopic;
    }

    public long getNameID()
    {
        return nameID;
    }

    public void setNameID(long nameID)
    {
        this.nameID = nameID;
    }

    /**
     * Read from the handler; resubscribe passes this value on when it reopens the durable.
     */
    public long getLastEID()
    {
        return handler.getLastEID();
    }

    public mTransformHandler getHandler()
    {
        return handler;
    }

}
