package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelStatus;
import com.zalvavio.nirvana.client.nJoinInformation;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A store's join counts as the realm's status updates report them, on a node tree built without
 * connecting.
 */
public class nLeafNodeTest
{
    private static nLeafNode store(nRealmNode aRealm, String aName) throws Exception
    {
        nChannelAttributes attr = new nChannelAttributes();
        attr.setName(aName);
        return (nLeafNode) aRealm.parseName(aName, new nSecureChannel(attr, new fAclList()));
    }

    /**
     * A join to a channel of another realm, whose node sits under this realm's node, takes the
     * count the status reports for it.
     */
    @Test
    public void aJoinToAnotherRealmTakesItsReportedCount() throws Exception
    {
        nRealmNode r1 = new nRealmNode();
        r1.myName = "r1";
        nRealmNode r2 = new nRealmNode(null, r1);
        r2.myName = "r2";
        r2.myRealm = new nRealm("r2", new String[] {"nsp://127.0.0.1:9001"});
        r1.addRealmNode(r2);
        nLeafNode source = store(r1, "a");
        store(r2, "b");
        source.constructJoinInfo(new nJoinInformation("b@r2", 1, null, true, 0, false, false));

        nChannelStatus status = new nChannelStatus();
        status.getJoins().add("a:b@r2>42");
        source.statusUpdate(status);

        assertEquals(42, source.getOutboundJoins().nextElement().getLastEID());
    }
}
