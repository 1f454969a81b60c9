package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The node tree's bookkeeping as the realm reports stores, joins and realms, without a realm:
 * the tree is built on a bare container as the realm node builds its own.
 */
public class nNodeTreeTest
{
    private static nSecureChannel store(String aName, int aMode) throws Exception
    {
        nChannelAttributes attr = new nChannelAttributes();
        attr.setName(aName);
        if (aMode != 0)
        {
            attr.setChannelMode(aMode);
        }
        return new nSecureChannel(attr, new fAclList());
    }

    /**
     * A store reported at a path gets a container per path segment, and becomes a queue node for
     * a queue and a topic node otherwise.
     */
    @Test
    public void storesLandUnderTheirPathAsTheirKind() throws Exception
    {
        nContainer root = new nContainer("realm", null);
        nNode topic = root.parseName("sales/eu/orders", store("sales/eu/orders", 0));
        nNode queue = root.parseName("sales/eu/jobs", store("sales/eu/jobs", 101));

        assertTrue(topic instanceof nTopicNode);
        assertTrue(queue instanceof nQueueNode);
        assertSame(topic, root.findNode("sales/eu/orders"));
        assertSame(queue, root.findNode("/sales/eu/jobs"));
        nContainer eu = (nContainer) root.findNode("sales/eu");
        assertEquals(2, eu.getSize());
        assertSame(eu, topic.getParent());
        assertEquals("/sales/eu/orders", topic.getAbsolutePath());
    }

    /**
     * Removing the last node of a container removes the container, up to the first one that still
     * holds something; observers are told each removal.
     */
    @Test
    public void emptiedContainersAreRemoved() throws Exception
    {
        nContainer root = new nContainer("realm", null);
        nNode orders = root.parseName("sales/eu/orders", store("sales/eu/orders", 0));
        root.parseName("sales/us", store("sales/us", 0));
        nContainer eu = (nContainer) root.findNode("sales/eu");
        nContainer sales = (nContainer) root.findNode("sales");
        final List<Object> removed = new ArrayList<Object>();
        sales.addObserver(new Observer()
        {
            public void update(Observable o, Object arg)
            {
                removed.add(arg);
            }
        });

        eu.delNode(orders);

        assertNull(root.findNode("sales/eu"));
        assertSame(sales, root.findNode("sales"));
        assertEquals(1, sales.getSize());
        assertEquals(1, removed.size());
        assertSame(eu, removed.get(0));
    }

    @Test
    public void aRealmIsAddedOnce() throws Exception
    {
        nContainer realms = new nContainer("Realms", null);
        realms.addRealmNode(new nContainer("r1", realms));
        try
        {
            realms.addRealmNode(new nContainer("r1", realms));
            fail("a second node of the same name was added");
        }
        catch (nDuplicateNodeException expected)
        {
        }
        assertEquals(1, realms.getSize());
    }

    /**
     * A join is kept on both stores: outbound on its source, inbound on its destination, one hop
     * fewer; removing it marks both and tells their observers.
     */
    @Test
    public void joinsAreKeptOnBothEnds() throws Exception
    {
        nContainer root = new nContainer("realm", null);
        nLeafNode source = (nLeafNode) root.parseName("a", store("a", 0));
        nLeafNode dest = (nLeafNode) root.parseName("b", store("b", 0));

        nJoinDetails out = new nJoinDetails(dest, "price > 10", true, 3, true, false);
        nJoinDetails in = new nJoinDetails(source, "price > 10", false, 2, true, false);
        source.myOutbound.put("a:b", out);
        dest.addJoinToInboundJoins(in);
        assertEquals(1, source.getOutboundJoinCount());
        assertEquals(1, dest.getInboundJoinCount());
        assertSame(in, dest.getInboundJoins().nextElement());
        assertEquals("/a", in.getFullChannelName());

        final List<Object> told = new ArrayList<Object>();
        in.addObserver(new Observer()
        {
            public void update(Observable o, Object arg)
            {
                told.add(o);
            }
        });
        in.update(42);
        in.setRemoved(true);
        assertEquals(42, in.getLastEID());
        assertTrue(in.isRemoved());
        assertEquals(2, told.size());
    }
}
