/*
 * Records which store event id and subscription entry an outstanding MQTT message id stands for,
 * so that a client acknowledgement can be acked on the right durable.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions;

class mMQTTToUMEventMapping
{
    private final long myEID;
    private final mUMSubscriptionData myData;

    public mMQTTToUMEventMapping(long eid, mUMSubscriptionData sub)
    {
        myEID = eid;
        myData = sub;
    }

    public mUMSubscriptionData getSubscription()
    {
        return myData;
    }

    public long getEID()
    {
        return myEID;
    }
}
