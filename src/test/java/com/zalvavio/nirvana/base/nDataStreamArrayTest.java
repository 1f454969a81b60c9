package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The member array of a data group, as the realm builds it for each fanout traversal type.
 */
public class nDataStreamArrayTest
{
    @Test
    public void roundRobinArrayTakesNewStreams()
    {
        // traversal type 1 is the realm's "Round Robin" fanout setting
        nDataStreamArray array = new nDataStreamArray(1);
        assertTrue(array.add(new nDataStream("first", "subject1")));
        assertTrue(array.add(new nDataStream("second", "subject2")));
        assertEquals(2, array.size());
        assertTrue(array.contains("first") && array.contains("second"));
    }
}
