/*
 * Holds one session's transaction state and is built once per Proton session with the transaction
 * id the factory generated. The producers map takes a channel id to the transaction id opened for
 * it, and the senders map takes a link name to the acknowledgements made on that link. Both maps
 * keep insertion order, so walking their entry sets visits channels and links in the order they
 * were first added. Nothing here is synchronized.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * State of one AMQP session kept as the Proton session's context: its transaction id, the
 * transactions opened per channel for transactional publishes (producers), and the acknowledgements
 * subscribers made inside the transaction (senders, by link name).
 */
public class aSessionContext
{
    private final long myTransactionId;
    /**
     * Starts false, and only setTransactional changes it.
     */
    private boolean isTransactional = false;
    private final LinkedHashMap<Long, Long> myProducers = new LinkedHashMap<Long, Long>();
    private final LinkedHashMap<String, aSenderTransactionalInfo> mySenders = new LinkedHashMap<String, aSenderTransactionalInfo>();

    public aSessionContext(long aTransactionId)
    {
        myTransactionId = aTransactionId;
    }

    public long getTransactionId()
    {
        return myTransactionId;
    }

    public boolean isTransactional()
    {
        return isTransactional;
    }

    public void setTransactional(boolean transactional)
    {
        isTransactional = transactional;
    }

    public boolean containsProducer(long aChannelId)
    {
        return myProducers.containsKey(aChannelId);
    }

    /**
     * Returns null for a channel with no open transaction, so a caller that unboxes the result has
     * to check containsProducer first.
     */
    public Long getProducer(long aChannelId)
    {
        return myProducers.get(aChannelId);
    }

    /**
     * Putting a channel a second time replaces its transaction id but keeps its original place in
     * the order.
     */
    public void putProducer(long aChannelId, long aTransactionId)
    {
        myProducers.put(aChannelId, aTransactionId);
    }

    /**
     * The returned set is a live view of the map: removing an entry from it removes it from the
     * map, and changing the map while iterating the set fails.
     */
    public Set<Map.Entry<Long, Long>> producerEntrySet()
    {
        return myProducers.entrySet();
    }

    public void clearProducer()
    {
        myProducers.clear();
    }

    public boolean containSender(String aLinkName)
    {
        return mySenders.containsKey(aLinkName);
    }

    public aSenderTransactionalInfo getSender(String aLinkName)
    {
        return mySenders.get(aLinkName);
    }

    public void putSender(String aLinkName, aSenderTransactionalInfo anInfo)
    {
        mySenders.put(aLinkName, anInfo);
    }

    public Set<Map.Entry<String, aSenderTransactionalInfo>> senderEntrySet()
    {
        return mySenders.entrySet();
    }

    public void clearSender()
    {
        mySenders.clear();
    }
}
