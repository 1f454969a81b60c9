/*
 * Checks that an nGroupedConnectionList still accepts a connection after clear(), returns it from
 * getArray, and returns an empty array once it is removed. The connection is an anonymous
 * fConnection that overrides only getSubject and getID.
 */
package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertArrayEquals;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.security.fSubject;

import org.junit.Test;

/**
 * The connection groups of a channel, with connections that never reach a client.
 */
public class nGroupedConnectionListTest
{
    @Test
    public void aClearedListTakesConnectionsWithoutASelectorAgain()
    {
        fConnection connection = new fConnection()
        {
            // One stored fSubject is returned on every call rather than a new one each time.
            private final fSubject subject = new fSubject("alice", "host1");

            @Override
            public fSubject getSubject()
            {
                return subject;
            }

            @Override
            public String getID()
            {
                return "c1";
            }
        };
        nGroupedConnectionList list = new nGroupedConnectionList();
        // Clearing a fresh list first is the case under test: put must still work on a cleared
        // list.
        list.clear();
        list.put(connection);
        assertArrayEquals(new fBaseConnection[] { connection }, list.getArray());
        list.remove(connection);
        assertArrayEquals(new fBaseConnection[0], list.getArray());
    }
}
