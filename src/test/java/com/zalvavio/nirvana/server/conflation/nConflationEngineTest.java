/*
 * Drives a conflation engine by hand. engine() builds one whose fanout appends each written event
 * to mySent, and event() makes events with a chosen merge flag and dictionary. Each test calls
 * publish() and run() itself, then checks what was written and whether the delivered event was
 * marked deleted. myEngine keeps the engine so that close() can shut it after each test.
 */
package com.zalvavio.nirvana.server.conflation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A conflation engine without snapshot, fed by hand: the first event goes out at once, later ones
 * wait for run(), which the test calls itself in place of the scheduler.
 */
public class nConflationEngineTest
{
    private final List<nPublished> mySent = new ArrayList<nPublished>();
    private nConflationEngine myEngine;

    private nConflationEngine engine(boolean deleteEvents)
    {
        myEngine = new nConflationEngine(60000, false, new nConflationFanout()
        {
            public void write(nPublished aPublished)
            {
                mySent.add(aPublished);
            }
        }, null, deleteEvents);
        return myEngine;
    }

    /**
     * null gives no dictionary, an empty string gives an empty one, and any other value gives a
     * dictionary holding it under price.
     */
    private static nPublished event(boolean mergeable, String value)
    {
        nPublished event = new nPublished();
        nHeader header = new nHeader();
        header.setAllowMerge(mergeable);
        event.setHeader(header);
        if (value != null)
        {
            fEventDictionary dictionary = new fEventDictionary();
            if (value.length() > 0)
            {
                dictionary.put("price", value);
            }
            event.setDictionary(dictionary);
        }
        return event;
    }

    @After
    public void close()
    {
        if (myEngine != null)
        {
            myEngine.close();
        }
    }

    @Test
    public void pendingEventWithoutDictionaryIsSent()
    {
        nConflationEngine engine = engine(false);
        engine.publish(event(false, "1"));
        // Still held back when run() is called, so run() must write it, making 2.
        engine.publish(event(false, null));
        engine.run();
        assertEquals(2, mySent.size());
    }

    @Test
    public void pendingFullEventIsNotSentAsDelta()
    {
        nConflationEngine engine = engine(false);
        engine.publish(event(false, "1"));
        engine.publish(event(false, "2"));
        engine.run();
        assertEquals(2, mySent.size());
        // The held-back second event is not mergeable, so it goes out as a full event rather than
        // as a delta against the first.
        assertFalse(mySent.get(1).getHeader().isDelta());
    }

    @Test
    public void emptyDeltaAtOnceLeavesDeliveredEventLive()
    {
        nConflationEngine engine = engine(true);
        nPublished first = event(true, "1");
        engine.publish(first);
        engine.run();
        // This follows run(), unlike the next test, where the same empty mergeable event is still
        // pending at run(); both must add no write and must leave the first event undeleted with
        // deleteEvents on.
        engine.publish(event(true, ""));
        assertEquals(1, mySent.size());
        assertFalse(first.isDeleted());
    }

    @Test
    public void emptyPendingDeltaLeavesDeliveredEventLive()
    {
        nConflationEngine engine = engine(true);
        nPublished first = event(true, "1");
        engine.publish(first);
        engine.publish(event(true, ""));
        engine.run();
        assertEquals(1, mySent.size());
        assertFalse(first.isDeleted());
    }
}
