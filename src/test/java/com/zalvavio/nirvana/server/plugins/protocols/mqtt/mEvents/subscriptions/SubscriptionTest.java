/*
 * Checks that when Subscription.start is refused for a store, no transform handler stays
 * registered in mTransformManager under that store's unique id. The test points the data directory
 * at a per-test folder. It uses a lookup subclass that reports one store and no interest, and a
 * storage stub that keeps nothing.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup.mTopicLookup;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence.mSubscriptionStorage;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence.mTopicFilter;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform.mTransformManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A filter whose first subscribe to its store is refused.
 */
public class SubscriptionTest
{
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder myFolder = new TemporaryFolder();

    /** Keeps nothing and opens no named objects. */
    private static final class NoStorage implements mSubscriptionStorage
    {
        public void close() {}
        public void addTopicFilter(String aTopicRegex, int aQoS) {}
        public void updateTopicFilter(String aTopicRegex, int aQoS) {}
        public ArrayList<mTopicFilter> getTopicFilters() { return new ArrayList<mTopicFilter>(); }
        /**
         * Reports a removal as successful for any regex, whether or not it was added.
         */
        public boolean removeTopicFilter(String aTopicRegex) { return true; }
        /**
         * No durable is opened; any caller gets null back.
         */
        public nDurableImpl openNamedObject(cChannelList channel, int aQoS, long aPositionEID) { return null; }
        public void deleteNamedObject(cChannelList channel, int aQoS) {}
        public void saveState() {}
        public boolean hasState() { return false; }
    }

    @Test
    public void refusedFirstSubscribeLeavesNoHandlerForTheStore() throws Exception
    {
        // The data directory must point at the per-test folder before the store is built, so
        // nothing lands in a shared location.
        fEnvironment.setDataDir(myFolder.getRoot().getAbsolutePath());
        final cChannelList store = new cChannelList(new nChannelAttributes("/sub/t", 0, 0L, 3));
        // Without a session factory the subscribe is refused
        mTopicLookup lookup = new mTopicLookup("sub/t", null)
        {
            // Overrides the lookup so it names exactly one store and reports no interest in any
            // channel.
            public boolean hasInterest(cChannelList channel) { return false; }
            public cChannelList[] findStores() { return new cChannelList[] {store}; }
        };
        // The manager is built with null, so no session factory is available and the subscribe is
        // refused.
        mTransformManager manager = new mTransformManager(null);
        // 128 (0x80) is the MQTT 3.1.1 SUBACK failure return code, the result expected for the
        // refused subscribe.
        assertEquals(128, new Subscription(lookup, 1, new NoStorage()).start(manager));
        // After the refusal, the handler list kept for this store's unique id must be empty.
        assertTrue(manager.getList(store.getAttributes().getUniqueId()).isEmpty());
    }
}
