/*
 * Checks how nSessionAttributes parses RNAME strings. Commas give one connection each in the order
 * written, a semicolon group fills consecutive places in any order, and each detail read back ends
 * in "/". Malformed strings and null throw nIllegalArgumentException with error code
 * nIllegalArgument and a message.
 */
package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Session attributes built from RNAME strings: one address, comma separated failover lists,
 * semicolon separated groups, and the strings that are refused.
 */
public class nSessionAttributesTest
{
    @Test
    public void singleRnameGivesOneConnection() throws Exception
    {
        nSessionAttributes attrs = new nSessionAttributes("nsp://localhost:9000");
        assertEquals(1, attrs.getNumberOfConnections());
        // The detail reads back with a trailing slash although the input had none.
        assertEquals("nsp://localhost:9000/", attrs.getConnectionDetail(0));
    }

    @Test
    public void commaSeparatedRnamesKeepTheirOrder() throws Exception
    {
        nSessionAttributes attrs = new nSessionAttributes("nsp://alpha:9000,nhp://beta:80,nsp://gamma:9001");
        assertEquals(3, attrs.getNumberOfConnections());
        assertEquals("nsp://alpha:9000/", attrs.getConnectionDetail(0));
        assertEquals("nhp://beta:80/", attrs.getConnectionDetail(1));
        assertEquals("nsp://gamma:9001/", attrs.getConnectionDetail(2));
    }

    @Test
    public void semicolonGroupIsShuffledWithinItsPlace() throws Exception
    {
        // alpha and beta joined by ';' fill places 0 and 1 in either order, so they are compared
        // as a set, while gamma after the comma stays at place 2.
        nSessionAttributes attrs = new nSessionAttributes("nsp://alpha:9000;nsp://beta:9000,nsp://gamma:9000");
        assertEquals(3, attrs.getNumberOfConnections());
        assertEquals(new HashSet<String>(Arrays.asList("nsp://alpha:9000/", "nsp://beta:9000/")),
                new HashSet<String>(Arrays.asList(attrs.getConnectionDetail(0), attrs.getConnectionDetail(1))));
        assertEquals("nsp://gamma:9000/", attrs.getConnectionDetail(2));
    }

    @Test
    public void malformedRnamesAreRefusedAsIllegalArguments()
    {
        // A string with no scheme, a non-numeric port, only separators, one bad entry after a good
        // one, and null must each be refused.
        for (String rname : new String[] { "localhost:9000", "nsp://localhost:port", ",;", "nsp://a:9000,nsp://b:x", null })
        {
            try
            {
                new nSessionAttributes(rname);
                // fail throws an AssertionError, which the nIllegalArgumentException catch below
                // does not take.
                fail("accepted " + rname);
            }
            catch (nIllegalArgumentException e)
            {
                assertEquals(nBaseClientException.nIllegalArgument, e.getErrorCode());
                assertTrue(e.getMessage() != null);
            }
        }
    }
}
