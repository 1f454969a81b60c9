/*
 * Hands out mTransformHandler instances through one process-wide instance. All of them share a
 * single mTransform, and getTransform returns that same object, which mTransformManager uses for
 * events that no handler covers.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.mUMSubscriptionData;

/**
 * Builds the transform handlers for MQTT subscriptions and holds the shared transform.
 */
public class mTransformHandlerFactory
{
    private static final mTransformHandlerFactory sInstance = new mTransformHandlerFactory();
    private final mTransform myTransform = new mTransform();

    public static mTransformHandlerFactory getInstance()
    {
        return sInstance;
    }

    /**
     * Each call builds a new handler. aQoS is only its starting value, because the handler rereads
     * the QoS from aData whenever aData is not null.
     */
    public mTransformHandler create(mUMSubscriptionData aData, int aQoS)
    {
        return new mTransformHandler(aData, aQoS, myTransform);
    }

    public mTransform getTransform()
    {
        return myTransform;
    }
}
