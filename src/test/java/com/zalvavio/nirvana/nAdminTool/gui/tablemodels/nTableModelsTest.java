/*
 * Builds admin GUI table models around stub nodes that need no server: a leaf serving an ACL the
 * test keeps hold of, plain status entries and connection nodes, and a realm whose getNodes
 * records the calling thread. The ACL tests change the ACL or delete a row after the model is
 * built, then check that the row count, the model's myAcls list and column 0 of every row still
 * agree entry by entry. The replacement test adds two entries with the same key and checks which
 * one keeps an observer. The last test sends a realm update from the test thread, then drains the
 * Swing event queue before reading what getNodes recorded.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatusEntry;
import com.zalvavio.nirvana.nAdminAPI.nConnectionNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;

import java.util.Enumeration;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Builds the admin GUI table models directly and feeds them what their panels feed them.
 */
public class nTableModelsTest
{
    /** A channel or queue node that serves a local ACL. */
    private static class LocalLeaf extends nLeafNode
    {
        /**
         * The test holds the same ACL object, so entries it adds after the model is built are
         * visible through getACLs.
         */
        private final nACL myAcl;
        /**
         * Chooses whether the node reports itself as a channel or as a queue; isQueue always
         * returns the opposite.
         */
        private final boolean isChannel;

        LocalLeaf(nACL acl, boolean channel)
        {
            // Name "leaf" and three null arguments; the overrides below stand in for anything that
            // would need a live channel.
            super("leaf", null, null);
            myAcl = acl;
            isChannel = channel;
        }

        @Override
        public nACL getACLs()
        {
            return myAcl;
        }

        @Override
        public boolean isChannel()
        {
            return isChannel;
        }

        @Override
        public boolean isQueue()
        {
            return !isChannel;
        }

        /**
         * getBase gives null, and setBase, remove and getJoinDetailsFromServer do nothing, so the
         * models only ever see the local ACL.
         */
        @Override
        protected nAbstractChannel getBase()
        {
            return null;
        }

        @Override
        protected void setBase(nAbstractChannel aChannel)
        {
        }

        @Override
        public void remove(boolean forced)
        {
        }

        @Override
        protected void getJoinDetailsFromServer()
        {
        }
    }

    /**
     * Creates an ACL through nLeafNode.createACL and adds the entries in argument order; with no
     * arguments it returns an empty ACL.
     */
    private static nACL acl(nACLEntry... entries) throws Exception
    {
        nACL acl = nLeafNode.createACL();
        for (nACLEntry e : entries)
        {
            acl.add(e);
        }
        return acl;
    }

    /** Row i must show the entry that commit() writes for row i. */
    private static void assertRowsMatchEntries(nACLTableModel model, int rows)
    {
        // Both the model's size and its myAcls list must equal rows before column 0 is compared,
        // so a model with an extra row or an extra entry fails here rather than on a shifted
        // subject.
        assertEquals(rows, model.size());
        assertEquals(rows, model.myAcls.size());
        for (int i = 0; i < rows; i++)
        {
            assertEquals(((nACLEntry) model.myAcls.get(i)).getSubject(), model.getValueAt(i, 0));
        }
    }

    @Test
    public void abortKeepsChannelAclRowsAndEntriesAligned() throws Exception
    {
        // carol is added after the model has read alice and bob, so abort must leave three rows
        // whose subjects line up with three entries: row 2 must show the subject of myAcls entry
        // 2.
        nACL acl = acl(new nChannelACLEntry("alice", "h1"), new nChannelACLEntry("bob", "h2"));
        nChannelACLTableModel model = new nChannelACLTableModel(new LocalLeaf(acl, true));
        acl.add(new nChannelACLEntry("carol", "h3"));
        model.abort();
        assertRowsMatchEntries(model, 3);
    }

    @Test
    public void abortKeepsQueueAclRowsAndEntriesAligned() throws Exception
    {
        // Same steps as the channel case, with the leaf reporting itself as a queue so the queue
        // model is the one that reads it.
        nACL acl = acl(new nChannelACLEntry("alice", "h1"), new nChannelACLEntry("bob", "h2"));
        nQueueACLTableModel model = new nQueueACLTableModel(new LocalLeaf(acl, false));
        acl.add(new nChannelACLEntry("carol", "h3"));
        model.abort();
        assertRowsMatchEntries(model, 3);
    }

    @Test
    public void deleteByUserAndHostRemovesTheRowOfThatEntry() throws Exception
    {
        nChannelACLTableModel model = new nChannelACLTableModel(new LocalLeaf(acl(new nChannelACLEntry("alice", "h1"), new nChannelACLEntry("bob", "h2")), true));
        // Deleting by subject and host leaves one entry; its row must be row 0 and show that
        // entry's subject.
        model.delete("alice", "h1");
        assertRowsMatchEntries(model, 1);
    }

    @Test
    public void rowObservesTheEntryThatReplacedItsOwn()
    {
        nClusterStatusModel model = new nClusterStatusModel();
        // Both entries share the name "realm1", so the model keeps a single row; the second add
        // must move that row's observer from first to second, giving counts of 0 and 1.
        nClusterStatusEntry first = new nClusterStatusEntry("realm1", true) { };
        nClusterStatusEntry second = new nClusterStatusEntry("realm1", true) { };
        model.add(first);
        model.add(second);
        assertEquals(1, model.size());
        assertEquals(0, first.countObservers());
        assertEquals(1, second.countObservers());

        nQueueConnectionModel connections = new nQueueConnectionModel();
        // Both connection nodes are built on a status with the same id "c1", and the same one-row,
        // one-observer outcome is expected as for the status entries.
        nConnectionNode oldNode = new nConnectionNode(new fStoreIndexConnectionStatus("c1")) { };
        nConnectionNode newNode = new nConnectionNode(new fStoreIndexConnectionStatus("c1")) { };
        connections.add(oldNode);
        connections.add(newNode);
        assertEquals(1, connections.size());
        assertEquals(0, oldNode.countObservers());
        assertEquals(1, newNode.countObservers());
    }

    @Test
    public void realmUsageRowsAreRebuiltOnTheEventThread() throws Exception
    {
        // A one-element array lets the anonymous realm write into it; if getNodes never runs it
        // stays null and the final assertEquals against TRUE fails.
        final Boolean[] onEventThread = { null };
        nRealmNode realm = new nRealmNode(null, null, null, null)
        {
            @Override
            public Enumeration getNodes()
            {
                // Records whether this call runs on the event dispatch thread, then returns the
                // real nodes so the rebuild can go on.
                onEventThread[0] = SwingUtilities.isEventDispatchThread();
                return super.getNodes();
            }
        };
        // An empty anonymous subclass is enough to give the model a panel.
        nRealmUsageTableModel model = new nRealmUsageTableModel(realm, new nBaseAdminPanel() { });
        // A realm notice comes on the session's thread, while the table may be painting.
        model.update(realm, null);
        // An empty invokeAndWait returns only after everything queued earlier on the event thread
        // has run, so any rebuild that update posted has finished by the time the flag is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("rows rebuilt on the event thread", Boolean.TRUE, onEventThread[0]);
    }
}
