/*
 * Assigns MQTT message ids to outgoing events and remembers, for each id, the store event and
 * subscription entry it carries until the client acknowledges it. complete turns an
 * acknowledgement into a synchronous ack dispatched to the server and removes the entry. The
 * outstanding count drives flow control: reaching the configured limit signals the queue handler's
 * high-water mark once, and falling below half the limit signals the low-water mark from a pool
 * thread. setFlowControl must be called before begin can reach the limit.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fQueueHandler;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles outstanding MQTT QoS Requests
 *
 */
public class mOutstandingRequestManager
{
    private final LinkedHashMap<Integer, mMQTTToUMEventMapping> myOutstandingMessages;
    /**
     * Next candidate id; it keeps growing and is masked to 16 bits when used.
     */
    private long myMessageId = 1;
    /**
     * Static, so ack request ids come from one counter shared by every instance.
     */
    private static final AtomicLong requestId = new AtomicLong(1);
    private fQueueHandler myFlowControl;
    private boolean hitHW = false;

    public mOutstandingRequestManager()
    {
        myOutstandingMessages = new LinkedHashMap<Integer, mMQTTToUMEventMapping>();
    }

    public void close()
    {
        myOutstandingMessages.clear();
    }

    public void setFlowControl(fQueueHandler handler)
    {
        myFlowControl = handler;
    }

    public synchronized boolean begin(mPublished event, long eid, mUMSubscriptionData subs)
    {
        int messageID = getNextMessageID();
        event.setMessageID(messageID);

        mMQTTToUMEventMapping previous = myOutstandingMessages.put(messageID, new mMQTTToUMEventMapping(eid, subs));
        if (previous != null)
        {
            mConstants.DebugLog("Duplicate MessageID found " + messageID + " this will occur when more than " + 32767 + " events go unacked", -1);
        }
        // The flag keeps the high-water signal to one per crossing; with a limit of 100 it fires
        // when the 100th entry is added.
        if ((myOutstandingMessages.size() >= mConstants.getMaxOutstanding()) && (!hitHW))
        {
            fLogger.println(fLogger.sInformative, "MQTT> Outstanding Events reached limit for " + subs.getTopic().getName() + " at EID:" + eid);
            hitHW = true;
            myFlowControl.reachedHWM();
        }
        return true;
    }

    /**
     * Message id 0 is never issued, so it is ignored. The ack is dispatched outside the lock, and
     * a failure is only logged while the mapping is still returned.
     */
    public mMQTTToUMEventMapping complete(mEventFactory factory, int messageID)
    {
        if (messageID == 0)
        {
            return null;
        }
        mMQTTToUMEventMapping mumed = remove(messageID);
        if (mumed != null)
        {
            try
            {
                mUMSubscriptionData sub = mumed.getSubscription();
                nAckEvent ae = new nAckEvent(sub.getTopic().getAttributes(), -1, sub.getNameID(), new long[] { mumed.getEID() }, true, true);
                ae.setSynchronous(true);
                ae.setRequestId((int) requestId.incrementAndGet());
                factory.getRequestManager().userDispatchEvent(ae, factory, true);
            }
            catch (Exception e)
            {
                mConstants.DebugLog(e);
            }
        }
        synchronized(this)
        {
            // With a limit of 100, sending pauses at 100 and resumes when 49 remain. The zero
            // check matters when the limit is 1, because half of it is 0 and no count is below
            // that.
            if (hitHW && (myOutstandingMessages.size() < (mConstants.getMaxOutstanding() / 2) || myOutstandingMessages.size() == 0))
            {
                hitHW = false;
                fLogger.println(fLogger.sFailure, "MQTT> Outstanding Events resuming");
                // reachedLWM runs as a pool task, not in the thread handling the acknowledgement.
                fThreadPool.getCommonThreadPool().addTask(new LowWaterMarkHandler());
            }
        }
        return mumed;
    }

    public class LowWaterMarkHandler implements fTask
    {
        @Override
        public void execute()
        {
            myFlowControl.reachedLWM();
        }

        @Override
        public boolean reQueue()
        {
            return false;
        }

    }
    private synchronized mMQTTToUMEventMapping remove(int messageID)
    {
        return myOutstandingMessages.remove(messageID);
    }

    /**
     * Called only from begin, under its lock. With myMessageId at 65535 this returns 65535; the
     * next call masks 65536 to 0, resets the counter to 1 and returns 1.
     */
    private int getNextMessageID()
    {
        //Message ID is 16bits but must be non-zero
        int next = (int) (myMessageId++ & 0xFFFF);
        if (next == 0)
        {
            myMessageId = 1L;
            return getNextMessageID();
        }
        return next;
    }

    public synchronized long size()
    {
        return myOutstandingMessages.size();
    }
            
    public synchronized boolean reachedHighWater()
    {
        return hitHW;
    }
}
