package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

/**
 * Superclass to contain basic event multiplexing code
 *
 */
@SuppressWarnings("rawtypes,unchecked")
public abstract class nBaseMultiplexer
{

    /**
     * requestPurge reports a pending purge while this count is above zero.
     */
    protected int purgeListeners =0;
    
    /**
     * Add a subscriber to this multiplexer
     * @param obj the subscriber
     * @param theSelector the selector to use
     * @param theStartDurableSEId last durable ID 
     * @throws nRequestTimedOutException
     * @throws com.zalvavio.nirvana.client.nSecurityException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     */
    public abstract void addSubscriber(nEventListener obj, String theSelector, long theStartDurableSEId)  throws nRequestTimedOutException,
           nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nSelectorParserException, com.zalvavio.nirvana.client.nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException;
    
    /**
     * Remove a subscriber from this multiplexer
     * @param obj the subscriber
     * @throws nSelectorParserException
     * @throws com.zalvavio.nirvana.client.nSecurityException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     * @throws nUnexpectedResponseException
     */
    public abstract boolean deleteSubscriber(nEventListener obj) throws nSelectorParserException, com.zalvavio.nirvana.client.nSecurityException, nRequestTimedOutException,
            nSessionPausedException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException;
    
    /**
     * Rebuild the list of subscribers
     *
     */
    public abstract void rebuildArray();
    
    /**
     * 
     * Store purge Sequence ID details
     * @param fromEid start sequence number
     * @param toEid end sequence number
     * @param theSelector
     */
    public abstract void purge(long fromEid, long toEid, String theSelector);
    
    /**
     * Purge pending
     * @return boolean
     */
    public boolean requestPurge()
    {
        return purgeListeners>0;
    }
    
    /**
     * Simple container class for Subscriber data.
     * 
     *
     */
    public static class SubscriberInfo implements fTask
    {
        /**
         * Per-subscriber delivery state: events are buffered in myQueue and handed to the listener
         * when this object runs as a pool task.
         */
        private nEventListener myListener;
        private String myFilter;
        private long myStartEid;
        private fFilter mySelector;
        private Queue myQueue = new Queue(100);
        private boolean Queued = false;
        private volatile boolean isClosed =false;

        /**
         * The listener to receive the consume event objects
         * @param theListener
         * @param theFilter
         * @param theStartEID
         * @throws nSelectorParserException 
         */
        public SubscriberInfo(nEventListener theListener, String theFilter, long theStartEID)
               throws nSelectorParserException
        {
            myListener = theListener;
            myStartEid = theStartEID;
            myFilter = theFilter;
            // A null filter leaves the selector null. The filter is compiled once here. Any
            // failure, Errors included, becomes nSelectorParserException carrying only the
            // original message.
            if (theFilter != null)
            {
                try
                {
                    mySelector = new MessageFilter(theFilter).createFilter();
                }
                catch (Throwable t)
                {
                    throw new nSelectorParserException(t.getMessage());
                }
            }
        }

        public boolean isClosed()
        {
            return isClosed;
        }
        /**
         * @return the mySelector
         */
        public fFilter getSelector()
        {
            return mySelector;
        }

        /**
         * @return the myFilter
         */
        public String getFilter()
        {
            return myFilter;
        }

        /**
         * @return the myStartEid
         */
        public long getStartEID()
        {
            return myStartEid;
        }
        
        /**
         * Queue an event
         * 
         * @param map
         * @param pool
         */
        public void queue(nConsumeEvent map, fThreadPool pool)
        {
            // Adding the event and testing Queued under one lock means each subscriber has at most
            // one pool task. reQueue clears the flag under the same lock, so an event put after a
            // drain ends still gets a new task.
            synchronized (myQueue)
            {
                myQueue.put(map);
                if (!Queued)
                {
                    Queued = true;
                    pool.addTask(this);
                }
            }
        }
        
        public void close()
        {
            // The flag is set before draining, so a running execute() stops delivering.
            isClosed = true;
            synchronized (myQueue)
            {
                while (size() != 0)
                {
                    myQueue.pop();
                }
            }
        }
        
        public int size()
        {
            return myQueue.size();
        }
        
        public nEventListener getListener()
        {
            return myListener;
        }

        /**
         * Events are popped one at a time under the lock. The listener is called outside the lock,
         * so a slow go() does not block queue(). A listener exception is logged and the drain
         * carries on with the next event.
         */
        @Override
        public void execute()
        {

            nConsumeEvent evt = null;
            while (myQueue.size() != 0)
            {
                synchronized (myQueue)
                {
                    evt = (nConsumeEvent) myQueue.pop();
                }
                try
                {
                    // Events popped after close() are dropped, not delivered.
                    if(evt != null && !isClosed)
                        myListener.go(evt);
                }
                catch (Exception ne)
                {
                    fLogger.println("Exception : " + ne.getMessage() + " " + ne.getClass().getName());
                }
            }
        }

        @Override
        public boolean reQueue()
        {
            // Runs under the queue lock so the Queued value it returns agrees with what queue()
            // sees. A closed subscriber returns false whatever is still pending.
            synchronized (myQueue)
            {
                if(isClosed)
                    return false;
                if (myQueue.size() != 0)
                {
                    Queued = true;
                }
                else
                {
                    Queued = false;
                }
                return Queued;
            }
        }
    }

}
