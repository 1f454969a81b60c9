/*
 * Builds an event whose header lists two subscriber names and asks nSubjectFiltering whether it
 * may go to queue-request connections made for different users: a listed name passes and an
 * unlisted one does not.
 */
package com.zalvavio.nirvana.server.fanout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;

import org.junit.Test;

/**
 * An event addressed to a list of subscriber names, tested against queue-request connections of
 * a named and of an unnamed remote user.
 */
public class nSubjectFilteringTest
{
    private static nQueueRequestConnection queueConnection(String user)
    {
        // The user name goes both into the connection string, as user:host:9000, and into the
        // fSubject, so the filter sees the same name either way.
        return new nQueueRequestConnection(null, new nPopQueue(), user + ":host:9000", new fSubject(user, "host"));
    }

    @Test
    public void nameListReachesOnlyNamedQueueUsers()
    {
        nPublished event = new nPublished();
        nHeader header = new nHeader();
        header.setSubNames(new String[] {"alice", "bob"});
        event.setHeader(header);
        nSubjectFiltering filter = new nSubjectFiltering(event);
        assertTrue(filter.canSend(queueConnection("bob")));
        assertFalse(filter.canSend(queueConnection("carol")));
    }
}
