package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps, per store unique id, the transform handlers of the topic filters that cover the store.
 * Each list is ordered by QoS, highest first, so its head decides how events of the store go out.
 */
public class mTransformManager
{
    private final mEventFactory myFactory;
    private final HashMap<Long, ArrayList<mTransformHandler>> myHandlers = new HashMap<Long, ArrayList<mTransformHandler>>();

    public mTransformManager(mEventFactory aFactory)
    {
        myFactory = aFactory;
    }

    /**
     * Adds the handler ahead of every handler with a lower QoS. Returns true when it is the first
     * handler for the store.
     */
    public synchronized boolean addHandler(long anId, mTransformHandler aHandler)
    {
        ArrayList<mTransformHandler> list = myHandlers.get(anId);
        boolean first = false;
        if (list == null)
        {
            list = new ArrayList<mTransformHandler>();
            myHandlers.put(anId, list);
        }
        if (list.isEmpty())
        {
            first = true;
        }
        int pos = 0;
        while (pos < list.size() && list.get(pos).getQoS() >= aHandler.getQoS())
        {
            pos++;
        }
        list.add(pos, aHandler);
        return first;
    }

    /**
     * Removes the handler. Returns true when no handler is left for the store.
     */
    public synchronized boolean delHandler(long anId, mTransformHandler aHandler)
    {
        ArrayList<mTransformHandler> list = myHandlers.get(anId);
        if (list == null)
        {
            return true;
        }
        list.remove(aHandler);
        if (list.isEmpty())
        {
            myHandlers.remove(anId);
            return true;
        }
        return false;
    }

    /**
     * Returns the handlers of the store, an empty list when there are none.
     */
    public synchronized ArrayList<mTransformHandler> getList(long anId)
    {
        ArrayList<mTransformHandler> list = myHandlers.get(anId);
        if (list == null)
        {
            return new ArrayList<mTransformHandler>();
        }
        return list;
    }

    /**
     * Converts a realm event through the head handler of its store. An event of a store no filter
     * covers any more (a subscription being removed) goes out at QoS 0.
     */
    public mPublished handleEvent(nPublished anEvent)
    {
        mTransformHandler handler = null;
        synchronized (this)
        {
            ArrayList<mTransformHandler> list = myHandlers.get(anEvent.getChannelAttributesId());
            if (list != null && !list.isEmpty())
            {
                handler = list.get(0);
            }
        }
        if (handler != null)
        {
            try
            {
                return handler.handleEvent(myFactory, false, anEvent);
            }
            catch (IOException e)
            {
                mConstants.DebugLog(e);
            }
        }
        if (mConstants.sDebug)
        {
            mConstants.DebugLog("No subscription found for event on channel id " + anEvent.getChannelAttributesId() + ", sending at QoS 0", myFactory.getSessionId());
        }
        return mTransformHandlerFactory.getInstance().getTransform().convert(myFactory, ProtocolHelper.getStoreName(anEvent.getChannelAttributesId()), anEvent, 0, false);
    }
}
