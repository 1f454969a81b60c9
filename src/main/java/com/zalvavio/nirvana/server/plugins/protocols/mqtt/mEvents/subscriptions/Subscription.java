/*
 * Tracks one MQTT topic filter for a session and attaches it to each store that its lookup finds.
 * For each store it creates an mUMSubscriptionData and registers that entry's transform handler
 * with the shared mTransformManager, keyed by the store's unique id. A server-side subscribe is
 * dispatched only when that handler is the first one for the store, and stop walks the same
 * entries back out. Overlapping filters from one session share a store's handler list, so adding
 * or removing an entry can re-subscribe the store at a different QoS. The active list is shared by
 * start, stop, sendRetainedEvents and the interest callbacks, and it stays empty until start or
 * checkForInterest attaches a store.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventRetainManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup.mTopicLookup;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence.mSubscriptionStorage;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform.mTransformHandler;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform.mTransformManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Subscription
{
    private final mTopicLookup myLookup;
    /**
     * Not final because upgrade changes it after start.
     */
    private int QoS;
    /**
     * One entry per attached store; filled by createSubscription and trimmed by removeInterest.
     */
    private final ArrayList<mUMSubscriptionData> myActive;
    private final mSubscriptionStorage myStorage;

    public Subscription(mTopicLookup lookup, int qos, mSubscriptionStorage storage)
    {
        myLookup = lookup;
        myActive = new ArrayList<mUMSubscriptionData>();
        QoS = qos;
        myStorage = storage;
    }

    public String getTopic()
    {
        return myLookup.getTopic();
    }

    public int getQoS()
    {
        return QoS;
    }

    public mTopicLookup getLookup()
    {
        return myLookup;
    }

    /**
     * Attaches to each store the lookup currently finds and returns the granted QoS, or 128 if any
     * attach fails or the lookup throws. For example, with QoS 1 and two stores where the second
     * subscribe is refused, the loop still visits both stores and the result is 128. With no
     * stores at all the loop does nothing and QoS is returned.
     */
    public int start(mTransformManager manager)
    {
        int retVal = 0;
        try
        {
            cChannelList[] lists = myLookup.findStores();
            retVal = QoS;
            for (cChannelList list : lists)
            {
                // A null entry is logged and skipped; it does not turn the result into 128.
                if (list != null)
                {
                    if (createSubscription(list, QoS, manager) != QoS)
                    {
                        retVal = 128;
                    }
                }
                else
                {
                    fLogger.println(fLogger.sLog, "FindStores returned an invalid array with null topics in");
                }
            }
        }
        catch (Exception e)
        {
            // An exception ends the loop, but entries attached before it stay in the active list.
            fLogger.println(fLogger.sLog, "MQTT Client supplied invalid topic name");
            fLogger.println(fLogger.sLog, e);
            retVal = 128;
        }
        return retVal;
    }

    public List<mUMSubscriptionData> getActive()
    {
        return myActive;
    }

    /**
     * For each active entry, looks up the retained event by store name and passes it through that
     * entry's handler; a store with no retained event sends nothing.
     */
    public void sendRetainedEvents()
    {
        mUMSubscriptionData mcd;

        for (Iterator<mUMSubscriptionData> iter = myActive.iterator(); iter.hasNext();)
        {
            mcd = iter.next();
            mcd.handleRetained(myLookup.getFactory(), mEventRetainManager.getInstance().getEvent(mcd.getTopic().getName()));
        }
    }

    /**
     * Detaches every active entry from the transform manager and, if needed, from the server; the
     * active list itself is not cleared here.
     */
    public void stop(mTransformManager manager)
    {
        mUMSubscriptionData mcd;

        for (Iterator<mUMSubscriptionData> iter = myActive.iterator(); iter.hasNext();)
        {
            mcd = iter.next();
            deleteSubscription(mcd, manager);
        }
    }

    /**
     * addHandler returning true means this is the store's first handler, so a server subscribe
     * follows. If that subscribe fails, the handler is removed again and 128 is returned, so no
     * handler is left behind for a failed store.
     */
    private int createSubscription(cChannelList list, int qos, mTransformManager manager)
    {
        mUMSubscriptionData mumsd = new mUMSubscriptionData(list, qos);
        if (manager.addHandler(list.getAttributes().getUniqueId(), mumsd.getHandler()))
        {
            if (subscribe(list, mumsd, QoS, -1))
            {
                mConstants.DebugLog("Adding subscription to  " + list.getName(), -1);
                myActive.add(mumsd);
            }
            else
            {
                manager.delHandler(list.getAttributes().getUniqueId(), mumsd.getHandler());
                return 128;
            }
        }
        else
            //found an overlapping subscription
        {
            // Another handler already covers this store, so no server subscribe is sent, but the
            // entry is still tracked as active.
            mConstants.DebugLog("We have detected an overlapping subscription so we need to check for a QoS upgrade", myLookup.getFactory().getSessionId());
            ArrayList<mTransformHandler> handlers = manager.getList(list.getAttributes().getUniqueId());
            myActive.add(mumsd);
            // Re-subscribes only when this entry's handler is at the head of the store's list and
            // the one behind it has a lower QoS, e.g. new QoS 1 at the head and an existing QoS 0
            // second gives a resubscribe at 1.
            if (handlers.size() > 1 && handlers.get(0) == mumsd.getHandler() && handlers.get(1).getQoS() < qos)
            {
                //re-subscribe at the higher QoS
                mConstants.DebugLog("Upgrading subscription from QoS:" + handlers.get(1).getQoS() + " to QoS:" + qos, myLookup.getFactory().getSessionId());
                resubscribe(mumsd, qos);
            }
        }
        return QoS;
    }

    /**
     * delHandler reports whether this was the store's last handler. Only in that case are the
     * server subscription and its durable removed; otherwise the store stays subscribed for the
     * other handlers.
     */
    private void deleteSubscription(mUMSubscriptionData mumsd, mTransformManager manager)
    {

        final cChannelList subTopic = mumsd.getTopic();
        boolean isLast = manager.delHandler(subTopic.getAttributes().getUniqueId(), mumsd.getHandler());

        mConstants.DebugLog("Delete Subscription for " + subTopic.getName() + " isLast:" + isLast, -1);

        if (isLast)
        {
            mConstants.DebugLog("Last subscription entry for " + subTopic.getName() + " isLast:" + isLast, -1);
            unsubscribe(subTopic, mumsd);
        }
        else//found an overlapping subscription
        {
            mConstants.DebugLog("We have detected an overlapping unsubscribe so we need to check for a QoS downgrade", myLookup.getFactory().getSessionId());
            ArrayList<mTransformHandler> handlers = manager.getList(subTopic.getAttributes().getUniqueId());
            // If the handler now at the head has a different QoS, the store moves to it, e.g.
            // removing a QoS 2 entry while a QoS 0 entry remains re-subscribes at 0.
            if (handlers.size() > 0 && handlers.get(0).getQoS() != mumsd.getQoS())
            {
                //re-subscribe at the remaining head handler's QoS
                mConstants.DebugLog("Changing subscription from QoS:" + mumsd.getQoS() + " to QoS:" + handlers.get(0).getQoS(), myLookup.getFactory().getSessionId());
                resubscribe(mumsd, handlers.get(0).getQoS());
            }

        }
    }

    /**
     * Re-subscribes each active entry of the given subscription at the new QoS, then records that
     * QoS here; SubscriptionManager passes this same object as the argument.
     */
    public void upgrade(Subscription sub, int qos)
    {
        for (Iterator<mUMSubscriptionData> iter = sub.myActive.iterator(); iter.hasNext();)
        {
            mUMSubscriptionData subData = iter.next();
            resubscribe(subData, qos);
        }
        QoS = qos;
    }

    /**
     * The handler's last EID is read before unsubscribing and is handed to storage when the
     * durable is reopened at the new QoS.
     */
    private void resubscribe(mUMSubscriptionData subData, int qos)
    {
        cChannelList subTopic = subData.getTopic();
        long eid = subData.getLastEID();
        subData.setQoS(qos);
        unsubscribe(subTopic, subData);
        subscribe(subTopic, subData, qos, eid);
    }

    /**
     * Chooses the start point of the server subscription. A durable found in storage supplies its
     * last acknowledged EID and its unique id, which is kept on the entry for later acks.
     * Otherwise the start is one past the store's last EID, so a store at EID 41 starts at 42 and
     * only new events arrive. A first subscribe passes eid -1.
     */
    private boolean subscribe(cChannelList list, mUMSubscriptionData data, int qos, long eid)
    {
        nDurableImpl nsub = null;

        long nameID = -1;
        long lastKnown = -1;
        nsub = myStorage.openNamedObject(list, qos, eid);
        if (nsub != null)
        {
            lastKnown = nsub.getLastAck();
            nameID = nsub.getUniqueId();
            data.setNameID(nameID);
        }
        else
        {
            lastKnown = list.getLastEID() + 1;
        }

        // A missing factory or connection returns false, which createSubscription turns into 128.
        if (myLookup.getFactory() == null)
        {
            Exception e = new Exception("Lookup factory is NULL, unable to proceed");
            e.fillInStackTrace();
            fLogger.println(fLogger.sLog, e);
            return false;
        }

        if (myLookup.getFactory().getConnection() == null)
        {
            Exception e = new Exception("Lookup factory connection is NULL, unable to proceed");
            e.fillInStackTrace();
            fLogger.println(fLogger.sLog, e);
            return false;
        }

        if (list == null)
        {
            Exception e = new Exception("Subscription called with NULL topic, invalid case");
            e.fillInStackTrace();
            fLogger.println(fLogger.sLog, e);
            return false;
        }

        nUserSubscribe us = new nUserSubscribe(list.getAttributes(), lastKnown, null, nameID, myLookup.getFactory().getConnection().getUniqueId(), false);

        nEvent result = myLookup.getFactory().getRequestManager().userDispatchEvent(us, myLookup.getFactory());
        boolean retVal = true;
        // Any exception reply fails the subscribe except already-subscribed, which counts as
        // success.
        if (result instanceof nExceptionEvent)
        {
            nExceptionEvent ene = (nExceptionEvent) result;

            if (ene.getExceptionId() != nExceptionFactory.nUserAlreadySubscribed)
            {
                mConstants.DebugLog("Failed to add subscription for " + list.getName(), 0);
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Removes the server subscription by store id and deletes the durable for the entry's current
     * QoS, whatever the reply. An unexpected reply is only logged, and the result is always true.
     */
    private boolean unsubscribe(cChannelList list, mUMSubscriptionData mumsd)
    {
        mConstants.DebugLog("Removing subscription for " + list.getName(), 0);
        long id = list.getAttributes().getUniqueId();
        nEvent result = myLookup.getFactory().getRequestManager().userDispatchEvent(new nRemoveSub(id, -1), myLookup.getFactory());
        if (!(result instanceof nRemoveSub))
        {
            mConstants.DebugLog("Response to remove sub was " + result.getClass().toString(), myLookup.getFactory().getSessionId());
        }
        myStorage.deleteNamedObject(list, mumsd.getQoS());
        return true;
    }

    /**
     * Called when a store appears: if the filter matches it, the store is attached at this
     * subscription's QoS. The result code is ignored.
     */
    public void checkForInterest(cChannelList channel, mTransformManager manager)
    {
        if (myLookup.hasInterest(channel))
        {
            createSubscription(channel, QoS, manager);
        }
    }

    /**
     * Drops the first active entry whose store has the same name and returns at once, so the
     * iterator is never advanced after the list changed.
     */
    public void removeInterest(cChannelList channel)
    {
        for (Iterator<mUMSubscriptionData> iter = myActive.iterator(); iter.hasNext();)
        {
            mUMSubscriptionData sub = iter.next();
            if (sub.getTopic().getName().equals(channel.getName()))
            {
                myActive.remove(sub);
                return;
            }
        }
    }
}
