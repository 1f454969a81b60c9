/*
 * Exposes and applies the realm's fanout tuning values, which are held as static fields on other
 * server classes such as the channel list, queue engine, parallel fanout and connection settings.
 * getEntries reads each field's current value into a cConfigEntry together with its explanatory
 * texts and bounds. configure writes incoming values back to the same fields by matching item
 * keys. Both methods rely on the same key strings, so a key renamed in one must be renamed in the
 * other. Values are shared statics, so an assignment in configure is seen by every reader of that
 * field.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.fanout.nJMSEngineQueueFullHandler;
import com.zalvavio.nirvana.server.fanout.nParallelChannelFanout;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.recovery.nChannelRecoveryTask;
import com.zalvavio.nirvana.server.store.cChannelList;

public class cFanoutConfig extends cBaseConfig implements fConfigurationListener
{
    public static final String sName = "Fanout Values";
    /**
     * Used as the key in both getEntries and configure, so these two places cannot drift apart for
     * this entry.
     */
    public static final String sHonourSharedDurableCapacity = "HonourSharedDurableCapacity";
    
    public cFanoutConfig()
    {
        super(sName, "Nirvana Realm Fanout Configuration", false, true);
    }
    
    /**
     * Does nothing; the values getEntries reports are whatever the static fields hold when it is
     * called.
     */
    public void setInitialDefaults()
    {
    }
    
    /**
     * Builds a fresh snapshot on every call, so a report taken after configure shows the newly
     * assigned values.
     */
    public cConfigEntry[] getEntries()
    {
        nRuntime rt = new nRuntime();
        Vector v = new Vector();
        // Each entry pairs a key with the current static value rendered as a string, two
        // explanatory texts, a numeric code and a lower and upper bound; here the window size may
        // be set from 1 up to Long.MAX_VALUE.
        v.add(new cConfigEntry("IteratorWindowSize", ""+cChannelList.sIteratorWindowSize,  "Specifies the number of events delivered to each Channel Iterator in a pre fetch", "This allows the client to perform much faster by pre fetching events on fast moving topics requiring less client to server communication", 1, 1, Long.MAX_VALUE));
        // Entries built from a boolean field pass code 3 and the full long range as bounds,
        // because the range plays no part for a true/false value.
        v.add(new cConfigEntry("ConnectionGrouping", ""+cChannelList.sEnableConnectionGrouping,  "If true allows the server to group connections with the same selector providing improved performance", "If set connections will be placed within groups based on the selector. This allows the server to optimize the way it processes events being delivered to the clients. This requires a server restart to take effect", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        // The multiplier is bounded to 1..10, so at most ten times the high water mark.
        v.add(new cConfigEntry("JMSQueueMaxMultiplier", ""+nJMSEngineQueueFullHandler.sMyMaxMultiplier,  "The multiplier used on the High Water mark when processing events from a JMS Engine Queue/Topic", "If this value is too high the server will consume vast amounts of memory", 1, 1, 10));
        
        // Bounded to 1..5000 milliseconds, so the longest allowed wait is five seconds.
        v.add(new cConfigEntry("MaximumDelayInWrite", ""+fConnectionSettings.writeQueueMaxDelay,  "The number of milliseconds an event will wait in a queue before it will be processed", "If this number is to high then the first published event may take time to be delivered to the client", 2, 1, 5000));        
        v.add(new cConfigEntry("PeakPublishDelay", Long.toString(cConstants.myPeakPublishDelay),  "When clients start to hit high water mark how long to delay the publisher to allow the client time to catch up", "If this is too small the publisher can overwhelm the server.", 2, 0, Long.MAX_VALUE));
        v.add(new cConfigEntry("PublishDelay", Long.toString(cConstants.myPublishDelay),  "How long to delay the publisher when subscribers queue start to fill, in milliseconds. Default is 10. ", "If this number is 0 then no delay", 2, 0, Long.MAX_VALUE));
        v.add(new cConfigEntry("PublishExpiredEvents", ""+cConstants.sPublishExpiredAtStartup,  "Publish expired events at server startup. Default is true.", "If true then the server will automaitcally publish events when the server starts up", 3, Long.MIN_VALUE, Long.MAX_VALUE));

        v.add(new cConfigEntry("RoundRobinDelivery", ""+cConstants.sEnableRoundRobinChannel,  "Use a round robin approach to event delivery. Default is false.", "If true increments the start index for the next event consumer", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        v.add(new cConfigEntry("SendPubEventsImmediately", ""+cConstants.mySendPubEventsImmediately,  "Send publish events immediately", "If true then the server will send all publish events to clients immediately, if false will allow the server to conglomerate events together", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        v.add(new cConfigEntry("SendEndOfChannelAlways", ""+nChannelRecoveryTask.sSendEndOfChannelForNull,  "Always send a End Of Channel, even if we find no matches within the topic", "If set the subscriber will always be informed that the subscription request has completed the recovery of the topic", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        v.add(new cConfigEntry("SyncQueuePublisher", ""+nQueueEngine.sSyncPublisher,  "If true then the queue publisher will be sync with the queue consumers", "This allows flow control of queue publishers", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        // The upper bound 60 * 60 * 1000 is 3,600,000 milliseconds, one hour; the lower bound is
        // 10 milliseconds.
        v.add(new cConfigEntry("SyncQueueDelay", ""+nQueueEngine.sSyncDelay,  "Maximum number of milliseconds the queue publisher will be delayed", "Used to slow down the queue publishers", 2, 10, 60 * 60 * 1000));
        v.add(new cConfigEntry("ParallelThreshold", ""+nParallelChannelFanout.sMyParallelThreshold,  "Specifies the number of connections to a channel before the server will use the parallel fanout engine", "If this number is small then there maybe adverse overheads", 2, 1, 10000));
        v.add(new cConfigEntry("ParallelUseGlobalPool", ""+nParallelChannelFanout.sUseGlobalWorkerPool,  "If true all channels use a common pool else all channel have there own pool. Restart required", "If this number is small then there maybe adverse overheads", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        // The pool size may range from 2 to 64 threads.
        v.add(new cConfigEntry("ParallelThreadPoolSize", ""+nParallelChannelFanout.sMyWorkerThreadSize,  "Specifies the number of threads to use within the thread pool. Restart Required", "If this number is small then there maybe adverse overheads", 2, 2, 64));
        // A batch holds between 50 and 10000 connections.
        v.add(new cConfigEntry("ParallelBatchSize", ""+nParallelChannelFanout.sMyBatchSize,  "Specifies the number of connections to process in one batch per parallel thread", "If this number is small then there maybe adverse overheads", 2, 50, 10000));
        v.add(new cConfigEntry("DelayPublishOnCapacity", ""+cConstants.sDelayPublishOnCapacity,  "Delays the publisher thread when the store capacity is exceeded", "Normally an exception is passed back to the client", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        // Unlike the other entries, this value is read through a static getter rather than a
        // field, and configure sets it through the matching setter.
        v.add(new cConfigEntry(sHonourSharedDurableCapacity, ""+cChannelList.isSharedDurableHonourCapacity(),  "Check the Shared Durable Queue for capacity on publish", "The capacity is honoured if enabled on the channel with the shared durable, if capacity is set to 10 on the channel and there is two shared durables then you can expect to have a maximum of three times the capacity within the server", 3, Long.MIN_VALUE, Long.MAX_VALUE));

        // Copies the collected entries into a typed array in insertion order, so callers see the
        // entries in the order they were added above.
        cConfigEntry[] x = new cConfigEntry[v.size()];
        for (int i = 0; i < v.size(); i++)
            x[i] = (cConfigEntry) v.elementAt(i);
        return x;
    }
    public String getName()
    {
        return sName;
    }
    /**
     * The bounds given in getEntries are not checked here; each value is stored exactly as the
     * item's getValueAs method returns it.
     */
    public void configure(fConfigObject config)
    {
        // Items are handled one at a time in the order getObjects returns them, so if a key
        // appears twice the later item's value wins.
        for (fConfigObjectItem item : config.getObjects())
        {
            // Keys are matched ignoring case, so "connectiongrouping" and "ConnectionGrouping"
            // both set this field.
            if (item.getKey().equalsIgnoreCase("ConnectionGrouping"))
            {
                cChannelList.sEnableConnectionGrouping = item.getValueAsBoolean();
                // Continuing after a match skips the remaining key tests; a key that matches no
                // test is ignored.
                continue;
            }
            if (item.getKey().equalsIgnoreCase("JMSQueueMaxMultiplier"))
            {
                // There is no try/catch in this loop, so an exception from any getValueAs call
                // leaves configure at once, with the items before it already applied and the ones
                // after it untouched.
                nJMSEngineQueueFullHandler.sMyMaxMultiplier = item.getValueAsInt();
                continue;
            }
            if (item.getKey().equalsIgnoreCase("PublishExpiredEvents"))
            {
                cConstants.sPublishExpiredAtStartup = item.getValueAsBoolean();
                continue;
            }
            if (item.getKey().equalsIgnoreCase("ParallelThreshold"))
            {
                nParallelChannelFanout.sMyParallelThreshold = item.getValueAsInt();
                continue;
            }
            if (item.getKey().equalsIgnoreCase("ParallelUseGlobalPool"))
            {
                nParallelChannelFanout.sUseGlobalWorkerPool = item.getValueAsBoolean();
                continue;
            }
            if (item.getKey().equalsIgnoreCase("ParallelThreadPoolSize"))
            {
                nParallelChannelFanout.sMyWorkerThreadSize = item.getValueAsInt();
                continue;
            }
            if (item.getKey().equalsIgnoreCase("SyncQueuePublisher"))
            {
                nQueueEngine.sSyncPublisher = item.getValueAsBoolean();
                continue;
            }
            if (item.getKey().equalsIgnoreCase("SyncQueueDelay"))
            {
                // Delay values are read as long, while thresholds, sizes and the multiplier are
                // read as int.
                nQueueEngine.sSyncDelay = item.getValueAsLong();
                continue;
            }            
            if (item.getKey().equalsIgnoreCase("SendPubEventsImmediately"))
            {
                cConstants.mySendPubEventsImmediately = item.getValueAsBoolean();
                continue;
            }   
            if (item.getKey().equalsIgnoreCase("SendEndOfChannelAlways"))
            {
                nChannelRecoveryTask.sSendEndOfChannelForNull = item.getValueAsBoolean();
                continue;
            }   
            if (item.getKey().equalsIgnoreCase("RoundRobinDelivery"))
            {
                cConstants.sEnableRoundRobinChannel = item.getValueAsBoolean();
                continue;
            }            
            if (item.getKey().equalsIgnoreCase("PublishDelay"))
            {
                cConstants.myPublishDelay = item.getValueAsLong();
                continue;
            }            
            if (item.getKey().equalsIgnoreCase("MaximumDelayInWrite"))
            {
                fConnectionSettings.writeQueueMaxDelay = item.getValueAsLong();
                continue;
            }                        
            if (item.getKey().equalsIgnoreCase("PeakPublishDelay"))
            {
                cConstants.myPeakPublishDelay = item.getValueAsLong();
                continue;
            }            
            if (item.getKey().equalsIgnoreCase("ParallelBatchSize"))
            {
                nParallelChannelFanout.sMyBatchSize = item.getValueAsInt();
                continue;
            }                            
            if (item.getKey().equalsIgnoreCase("IteratorWindowSize"))
            {
                cChannelList.sIteratorWindowSize = item.getValueAsInt();
                continue;
            }                            
            if (item.getKey().equalsIgnoreCase("DelayPublishOnCapacity"))
            {
                cConstants.sDelayPublishOnCapacity = item.getValueAsBoolean();
                continue;
            }                            
            // As the last test in the loop, this branch needs no continue.
            if (item.getKey().equalsIgnoreCase(sHonourSharedDurableCapacity))
            {
                cChannelList.setSharedDurableHonourCapacity(item.getValueAsBoolean());
            }                                        
        }        
    }
}
