package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.mUMSubscriptionData;

import java.io.IOException;

/**
 * Turns the realm events of one subscribed store into MQTT publishes for one topic filter. Events
 * sent at QoS 1 or 2 are registered with the client context, which gives them their message id and
 * waits for the acknowledgement.
 */
public class mTransformHandler
{
    private final mUMSubscriptionData myData;
    private final mTransform myTransform;
    private int myQoS;
    private volatile long myLastEID = -1;

    public mTransformHandler(mUMSubscriptionData aData, int aQoS, mTransform aTransform)
    {
        myData = aData;
        myQoS = aQoS;
        myTransform = aTransform;
    }

    /**
     * The QoS of the subscription data, which follows later changes to it.
     */
    public int getQoS()
    {
        if (myData != null)
        {
            myQoS = myData.getQoS();
        }
        return myQoS;
    }

    public long getLastEID()
    {
        return myLastEID;
    }

    public mUMSubscriptionData getData()
    {
        return myData;
    }

    public mPublished handleEvent(mEventFactory aSession, boolean isRetained, nPublished anEvent) throws IOException
    {
        if (anEvent == null)
        {
            throw new IOException("No event to transform");
        }
        int qos = getQoS();
        String name = myData.getTopic().getName();
        mPublished pub = myTransform.convert(aSession, name, anEvent, qos, isRetained);
        if (!isRetained)
        {
            myLastEID = anEvent.getEID();
        }
        if (pub.getQOS() > 0)
        {
            // A retained event comes from the retain store, so its event id means nothing on the
            // subscribed store and is not acknowledged there.
            aSession.getContext().start(pub, isRetained ? -1 : anEvent.getEID(), myData);
        }
        return pub;
    }
}
