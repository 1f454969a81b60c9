/*
 * Feeds nAddJoin and nDelJoin events through nPkgAdminListener into a realm node built without a
 * connection, then checks the join records left on the leaf nodes. The register helper puts each
 * store both in the name tree and in the realm's leaf node index under its unique id. The second
 * test shows that an add naming an unregistered id changes nothing.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The join bookkeeping of a realm's node tree as the realm pushes join events to the admin
 * session. The realm node is built without connecting; its stores are registered as the namespace
 * load registers them.
 */
public class nJoinEventsTest
{
    private static nChannelAttributes attributes(String aName, long aId) throws Exception
    {
        nChannelAttributes attr = new nChannelAttributes();
        attr.setName(aName);
        attr.setUniqueId(aId);
        return attr;
    }

    private static nLeafNode register(nRealmNode aRealm, nChannelAttributes aAttr) throws Exception
    {
        // parseName places the store in the tree by its path, so feeds/prices sits under a feeds
        // container; a channel store comes back as a leaf node, hence the cast.
        nLeafNode node = (nLeafNode) aRealm.parseName(aAttr.getName(), new nSecureChannel(aAttr, new fAclList()));
        // Besides the tree placement, the store goes into the realm's leaf node index under its
        // unique id.
        aRealm.myLeafNodeIndex.add(new nPkgLeafNodeIndex(aAttr.getUniqueId(), node));
        return node;
    }

    @Test
    public void aJoinIsRecordedOnBothStoresAndRemovedFromBoth() throws Exception
    {
        nRealmNode realm = new nRealmNode();
        realm.myName = "r1";
        nChannelAttributes prices = attributes("feeds/prices", 11);
        nChannelAttributes archive = attributes("archive", 12);
        nLeafNode source = register(realm, prices);
        nLeafNode dest = register(realm, archive);
        nPkgAdminListener listener = new nPkgAdminListener(realm);

        // The add event carries source, destination, a hop count of 3 and a selector; the
        // remaining flags are not checked here.
        listener.adminEvent(new nAddJoin(prices, archive, 3, true, "price > 10", true, false));

        assertEquals(1, source.getOutboundJoinCount());
        assertEquals(1, dest.getInboundJoinCount());
        nJoinDetails out = source.getOutboundJoins().nextElement();
        nJoinDetails in = dest.getInboundJoins().nextElement();
        assertSame(dest, out.getRemoteNode());
        assertSame(source, in.getRemoteNode());
        assertTrue(out.isSource());
        assertFalse(in.isSource());
        assertEquals(3, out.getHopCount());
        // The inbound record sits one hop nearer, so the 3 reported becomes 2 on the destination.
        assertEquals(2, in.getHopCount());
        assertEquals("price > 10", in.getSelector());

        // The delete event lists destination first and source second, the reverse of the add, and
        // still clears both records.
        listener.adminEvent(new nDelJoin(archive, prices));

        assertEquals(0, source.getOutboundJoinCount());
        assertEquals(0, dest.getInboundJoinCount());
        // Removal also flags the detail objects already handed out, so anyone holding out or in
        // can see that the join is gone.
        assertTrue(out.isRemoved());
        assertTrue(in.isRemoved());
    }

    @Test
    public void aJoinFromAnUnknownStoreIsIgnored() throws Exception
    {
        nRealmNode realm = new nRealmNode();
        realm.myName = "r1";
        nChannelAttributes archive = attributes("archive", 12);
        nLeafNode dest = register(realm, archive);

        // Id 99 was never registered, so the listener has no source node and the destination gets
        // no inbound join.
        new nPkgAdminListener(realm).adminEvent(new nAddJoin(attributes("gone", 99), archive, 1, true, null, false, false));

        assertEquals(0, dest.getInboundJoinCount());
    }
}
