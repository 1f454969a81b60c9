/*
 * Keeps a session's MQTT subscriptions keyed by topic filter: it creates, upgrades or removes
 * Subscription objects and mirrors each change into the persistent topic-filter store. New
 * subscriptions are also queued for retained-event delivery, which runs only when the caller
 * invokes sendPendingRetained. Published events go through the one mTransformManager that every
 * Subscription registers its handlers with, and notices that a store has appeared or gone are
 * passed on to every Subscription.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup.mTopicLookup;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup.mTopicLookupFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence.mSubscriptionStorage;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence.mSubscriptionStorageFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence.mTopicFilter;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform.mTransformManager;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A manager to manage MQTT Subscriptions
 */
public class SubscriptionManager
{
    /**
     * Insertion-ordered, so interest checks and getAllSubscriptions visit subscriptions in the
     * order they were added.
     */
    private final LinkedHashMap<String, Subscription> mySubscriptions;
    private final mTransformManager myTransformManager;
    private final mTopicLookupFactory myLookupFactory;
    private final mSubscriptionStorage myPersistence;
    /**
     * Subscriptions that have not yet sent their retained events, drained in FIFO order.
     */
    private final ArrayList<Subscription> myPendingRetained;

    /**
     * Create a manager for MQTT Subscriptions
     * @param factory a reference to the eventfactory that is driving this
     */
    public SubscriptionManager(mEventFactory factory)
    {
        mySubscriptions = new LinkedHashMap<String, Subscription>();
        myPersistence = mSubscriptionStorageFactory.getInstance().create(factory);
        myLookupFactory = new mTopicLookupFactory(factory);
        myTransformManager = new mTransformManager(factory);
        myPendingRetained = new ArrayList<Subscription>();
    }

    public void close()
    {
        myPersistence.close();
        mySubscriptions.clear();
    }

    /**
     * Returns the granted QoS or 128. A repeat with the same QoS changes nothing. A different QoS
     * re-subscribes the existing entries and updates the stored filter, and a new topic is created
     * and its filter added. Persistent state is saved only when the result is not 128.
     */
    public int add(String topic, int qos)
    {
        Subscription sub = mySubscriptions.get(topic);

        int retVal;
        if (sub != null)
        {
            if (qos == sub.getQoS())
            {
                mConstants.DebugLog("Adding subscription for " + topic + " but found existing with same QoS", -1);
                fLogger.println("MQTT> Received a subscription request for " + topic + ", however it exists already with the same QoS:" + qos);
                return qos;
            }
            else
            {
                mConstants.DebugLog("Adding subscription for " + topic + " but found existing so upgrading QoS", -1);
                fLogger.println("MQTT> Received a subscription request for " + topic + ", however it exists already with a different QoS:" + qos + " rebuilding subscription list [MQTT-3.8.4-3]");
                retVal = upgradeSubscriptions(sub, qos);
                if (retVal != 128)
                {
                    myPersistence.updateTopicFilter(topic, qos);
                }
            }
        }
        else
        {
            mConstants.DebugLog("Adding subscription for " + topic, -1);
            retVal = createSubscription(topic, qos);
            if (retVal != 128)
            {
                myPersistence.addTopicFilter(topic, qos);
            }
        }

        if (retVal != 128)
        {
            myPersistence.saveState();
        }
        else
        {
            // Rolls back createSubscription, which put the topic in both the map and the retained
            // queue before start ran.
            myPendingRetained.remove(mySubscriptions.remove(topic));
        }
        return retVal;
    }

    /**
     * Each queued subscription sends its retained events once and leaves the queue.
     */
    public void sendPendingRetained()
    {
        while (myPendingRetained.size() > 0)
        {
            myPendingRetained.remove(0).sendRetainedEvents();
        }
    }

    public mPublished handlePublishedEvent(nPublished event)
    {
        return myTransformManager.handleEvent(event);
    }

    /**
     * Stops the subscription's handlers and server subscriptions, deletes its stored filter by the
     * lookup's topic, and saves state. Returns false when the topic was unknown.
     */
    public boolean remove(String topic)
    {
        Subscription sub = mySubscriptions.remove(topic);

        if (sub != null)
        {
            mConstants.DebugLog("Removing subscription for " + topic, -1);
            sub.stop(myTransformManager);
            myPersistence.removeTopicFilter(sub.getTopic());
            myPersistence.saveState();
        }
        else
        {
            mConstants.DebugLog("No subscription found for " + topic, -1);
        }
        mConstants.DebugLog("We now have " + mySubscriptions.size() + " subscriptions", -1);
        return sub != null;
    }

    /**
     * Upgrades in place on the existing object and returns the requested QoS as the granted value.
     */
    private int upgradeSubscriptions(Subscription newSubscription, int qos)
    {
        newSubscription.upgrade(newSubscription, qos);
        return qos;
    }

    /**
     * The subscription is stored and queued before start, so add can undo both if start returns
     * 128.
     */
    private int createSubscription(String topic, int qos)
    {
        mTopicLookup lookup = myLookupFactory.getLookup(topic);
        Subscription sub = new Subscription(lookup, qos, myPersistence);
        mySubscriptions.put(topic, sub);
        myPendingRetained.add(sub);
        return sub.start(myTransformManager);
    }

    public boolean hasState()
    {
        return myPersistence.hasState();
    }

    /**
     * Rebuilds a subscription for each persisted filter without writing the filters again, and
     * each one is also queued for retained delivery. Start results are ignored, and the method
     * returns false.
     */
    public boolean restoreState()
    {
        for (mTopicFilter f : myPersistence.getTopicFilters())
        {
            createSubscription(f.getTopic(), f.getQoS());
        }
        return false;
    }

    /**
     * Offers a newly seen store to every subscription, so each matching filter attaches to it.
     */
    public void checkForInterest(cChannelList c)
    {
        Subscription sub;

        for (Iterator<Subscription> iter = mySubscriptions.values().iterator(); iter.hasNext();)
        {
            sub = iter.next();
            sub.checkForInterest(c, myTransformManager);
        }

    }

    public void removeInterest(cChannelList c)
    {
        Subscription sub;

        for (Iterator<Subscription> iter = mySubscriptions.values().iterator(); iter.hasNext();)
        {
            sub = iter.next();
            sub.removeInterest(c);
        }
    }

    /**
     * Returns a copy, so callers can iterate it while subscriptions are added or removed.
     */
    public List<Subscription> getAllSubscriptions()
    {
        return new ArrayList<Subscription>(mySubscriptions.values());
    }
}
