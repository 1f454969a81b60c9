package com.zalvavio.nirvana.nAdminAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdmin.nAdminSession;
import com.zalvavio.nirvana.nAdmin.nTXChannel;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin API against a live realm, as an admin program uses it: a realm node connected through
 * session attributes, its node tree, channel ACLs the realm applies, and a configuration exported
 * to XML and imported into a fresh realm. One realm runs in this JVM; the fresh realm for the
 * import runs as its own process.
 */
public class AdminAPIEndToEndTest
{
    private static File sRoot;
    private static Server sServer;
    private static int sPort;
    private static nSession sSession;
    private static nRealmNode sRealm;

    @BeforeClass
    public static void startRealm() throws Exception
    {
        sRoot = Files.createTempDirectory("a3realm").toFile();
        sPort = RealmTestSupport.freePort();
        sServer = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(sRoot, "a3inprocess"), "a3inprocess", sPort);
        sSession = RealmTestSupport.connect(sPort, 60000);
        sRealm = new nRealmNode(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        sRealm.waitForEntireNameSpace(20000);
    }

    @AfterClass
    public static void stopRealm() throws Exception
    {
        try
        {
            if (sRealm != null)
                sRealm.close();
        }
        finally
        {
            RealmTestSupport.stopRealm(sSession, sServer, sRoot);
        }
    }

    /**
     * The node tree shows the realm's channels and queues as their kind, and follows the realm as
     * stores are created and deleted while the node is connected.
     */
    @Test(timeout = 60000)
    public void realmNodeShowsStoresAndFollowsTheRealm() throws Exception
    {
        sSession.createChannel(new nChannelAttributes("/a3/tree/ch", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        sSession.createQueue(new nChannelAttributes("/a3/tree/q", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        assertTrue(((nLeafNode) await(sRealm, "/a3/tree/ch")).isChannel());
        assertTrue(((nLeafNode) await(sRealm, "/a3/tree/q")).isQueue());

        sSession.deleteChannel(new nChannelAttributes("/a3/tree/ch"));
        while (sRealm.findNode("/a3/tree/ch") != null)
            Thread.sleep(100);
        assertTrue(((nLeafNode) sRealm.findNode("/a3/tree/q")).isQueue());
    }

    /**
     * An entry added to a channel's ACL through its node is what the realm checks: the user it
     * names may publish, a user it does not name is refused.
     */
    @Test(timeout = 60000)
    public void channelACLEntryIsApplied() throws Exception
    {
        sSession.createChannel(new nChannelAttributes("/a3/acl/ch", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        nLeafNode node = (nLeafNode) await(sRealm, "/a3/acl/ch");
        nChannelACLEntry entry = new nChannelACLEntry("a3writer", creatorHost(node.getACLs()));
        entry.setWrite(true);
        entry.setRead(true);
        node.addACLEntry(entry);
        assertTrue(node.getACLs().contains(entry.getSubject()));

        BlockingQueue<nConsumeEvent> received = new LinkedBlockingQueue<nConsumeEvent>();
        sSession.findChannel(new nChannelAttributes("/a3/acl/ch")).addSubscriber(received::add, 0);
        publishAs("a3writer", "/a3/acl/ch", "allowed");
        nConsumeEvent event = received.poll(20, TimeUnit.SECONDS);
        assertNotNull("the user granted publish could not publish", event);
        assertEquals("allowed", new String(event.getEventData(), StandardCharsets.UTF_8));

        try
        {
            publishAs("a3reader", "/a3/acl/ch", "refused");
        }
        catch (nSecurityException expected)
        {
        }
        assertNull("a user without publish rights published", received.poll(2, TimeUnit.SECONDS));
    }

    /**
     * The entries the realm marks advanced (the server protection wait times) reach the admin API
     * marked, the others unmarked.
     */
    @Test(timeout = 60000)
    public void advancedConfigEntriesReachTheAdminAPI() throws Exception
    {
        nConfigGroup group = sRealm.getConfigGroup("Server Protection");
        assertTrue(group.find("FlowControlWaitTimeOne").isAdvanced());
        assertFalse(group.find("EnableFlowControl").isAdvanced());
    }

    /**
     * The transaction channel the admin session finds is the realm's transaction channel, not its
     * status channel.
     */
    @Test(timeout = 60000)
    public void findTXChannelFindsTheTransactionChannel() throws Exception
    {
        nTXChannel tx = ((nAdminSession) sRealm.getSession()).findTXChannel();
        assertEquals("/RealmSpecific/NirvanaTxChannel", tx.getChannelAttributes().getName());
    }

    /**
     * A configuration exported to XML and imported into a fresh realm gives the same channels,
     * queues and ACL entries.
     */
    @Test(timeout = 180000)
    public void exportedConfigurationImportsIntoAFreshRealm() throws Exception
    {
        sSession.createChannel(new nChannelAttributes("/a3/export/ch", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        sSession.createQueue(new nChannelAttributes("/a3/export/q", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        nLeafNode channel = (nLeafNode) await(sRealm, "/a3/export/ch");
        await(sRealm, "/a3/export/q");
        nChannelACLEntry entry = new nChannelACLEntry("a3exported", "somehost");
        entry.setRead(true);
        channel.addACLEntry(entry);

        ImportExportParametersBuilder parameters = ImportExportParametersBuilder.createParametersBuilder()
            .setChannelsProcessing(true).setChannelAclsProcessing(true).setQueuesProcessing(true).setQueueAclsProcessing(true);
        File xml = new File(sRoot, "export.xml");
        JAXBContext context = JAXBContext.newInstance("com.zalvavio.nirvana.nAdminAPI.xml");
        context.createMarshaller().marshal(sRealm.exportConfiguration(parameters), xml);
        NirvanaRealm imported = (NirvanaRealm) context.createUnmarshaller().unmarshal(xml);

        File data = RealmTestSupport.dataFolder(sRoot, "a3fresh");
        int port = RealmTestSupport.freePort();
        Process fresh = RealmTestSupport.startRealmProcess(data, port);
        nRealmNode target = null;
        try
        {
            String url = "nsp://127.0.0.1:" + port;
            nSessionFactory.close(RealmTestSupport.connect(port, 90000));
            target = new nRealmNode(new nSessionAttributes(url));
            target.waitForEntireNameSpace(20000);
            target.importConfiguration(imported, parameters);

            nLeafNode copy = (nLeafNode) await(target, "/a3/export/ch");
            assertTrue(copy.isChannel());
            assertEquals(nChannelAttributes.PERSISTENT_TYPE, copy.getAttributes().getType());
            assertTrue(((nLeafNode) await(target, "/a3/export/q")).isQueue());
            nChannelACLEntry copied = (nChannelACLEntry) copy.getACLs().find("a3exported@somehost");
            assertTrue(copied.canRead());
            assertEquals(false, copied.canWrite());
        }
        finally
        {
            if (target != null)
                target.close();
            RealmTestSupport.stopRealmProcess(fresh, data);
        }
    }

    /**
     * Deleting a data group that holds nested groups puts every one of them back at the top of the
     * realm's data groups node.
     */
    @Test(timeout = 60000)
    public void deletedDataGroupGivesBackAllItsNestedGroups() throws Exception
    {
        nDataGroup parent = sSession.createDataGroup("a3dgParent");
        parent.add(sSession.createDataGroup("a3dgA"));
        parent.add(sSession.createDataGroup("a3dgB"));
        nDataGroupsContainer groups = sRealm.getDataGroups();
        nDataGroupNode parentNode = (nDataGroupNode) await(groups, "a3dgParent");
        await(parentNode, "a3dgA");
        await(parentNode, "a3dgB");

        sSession.deleteDataGroup(parent);
        await(groups, "a3dgA");
        await(groups, "a3dgB");
        assertNull(groups.findNode("a3dgParent"));
    }

    /**
     * A realm's ACL can be set through a realm node that has not read it yet; the realm takes it.
     */
    @Test(timeout = 60000)
    public void realmACLCanBeSetBeforeItIsRead() throws Exception
    {
        nACL acl = new nACL();
        for (Enumeration e = sRealm.getACLs().getEntries(); e.hasMoreElements();)
            acl.add(((nRealmACLEntry) e.nextElement()).clone());
        nRealmACLEntry entry = new nRealmACLEntry("a3realmuser", "somehost");
        entry.setAccessTheRealm(true);
        acl.add(entry);

        nRealmNode fresh = new nRealmNode(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        try
        {
            fresh.waitForEntireNameSpace(20000);
            fresh.setACLs(acl);
            while (!sRealm.getACLs().contains("a3realmuser@somehost"))
                Thread.sleep(100);
        }
        finally
        {
            fresh.close();
        }
    }

    /**
     * A waiting copy of a channel whose last event was purged ends once the events still stored
     * are copied.
     */
    @Test(timeout = 90000)
    public void copyEndsWhenTheLastEventWasPurged() throws Exception
    {
        nChannel source = sSession.createChannel(new nChannelAttributes("/g4/copy/src", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        for (int i = 0; i < 3; i++)
            source.publish(new nConsumeEvent("e" + i, new byte[] {(byte) i}));
        source.purgeEvents(source.getLastEID(), source.getLastEID());
        nLeafNode node;
        while ((node = (nLeafNode) sRealm.findNode("/g4/copy/src")) == null || node.getCurrentNumberOfEvents() == 0)
            Thread.sleep(100);

        final nLeafNode from = node;
        Thread copy = new Thread(() -> {
            try
            {
                new nPkgLeafCopy(sRealm, from, "/g4/copy/dst", true, null, null);
            }
            catch (nUnsupportedCopyException e)
            {
                throw new AssertionError(e);
            }
        });
        copy.setDaemon(true);
        copy.start();
        copy.join(30000);
        assertFalse("the copy still waits for the purged last event", copy.isAlive());
    }

    /**
     * A waited copy into a channel that refuses a batch (it is full and honours its capacity)
     * fails instead of returning as if every event was copied.
     */
    @Test(timeout = 90000)
    public void copyWhoseBatchIsRefusedThrows() throws Exception
    {
        nChannel source = sSession.createChannel(new nChannelAttributes("/a3/copyfull/src", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        for (int i = 0; i < 15; i++)
            source.publish(new nConsumeEvent("e" + i, new byte[] {(byte) i}));
        nLeafNode node;
        while ((node = (nLeafNode) sRealm.findNode("/a3/copyfull/src")) == null || node.getCurrentNumberOfEvents() < 15)
            Thread.sleep(100);
        nChannelAttributes full = new nChannelAttributes("/a3/copyfull/dst", 5, 0, nChannelAttributes.PERSISTENT_TYPE);
        full.getProperties().setHonorCapacityWhenFull(true);
        try
        {
            node.copy(sRealm, true, full, null);
            fail("the copy returned though the destination refused a batch");
        }
        catch (nUnsupportedCopyException expected)
        {
        }
    }

    /**
     * A realm added to a site whose update could not be sent to the cluster's realm (its admin
     * session is paused) is not kept as a member, so adding it again is not refused.
     */
    @Test(timeout = 60000)
    public void siteMemberWhoseUpdateFailedIsNotKept() throws Exception
    {
        nClusterNode cluster = new nClusterNode();
        cluster.myNodes.add(sRealm);
        nClusterSite site = new nClusterSite("a3site", cluster);
        sRealm.mySession.pause(false);
        try
        {
            site.addMember("a3member");
            fail("the site update went out through a paused session");
        }
        catch (Exception expected)
        {
        }
        finally
        {
            sRealm.mySession.resume();
        }
        assertFalse(site.isMember("a3member"));
    }

    /**
     * A config group committed through a realm node whose admin session is paused is refused
     * with an error, not taken as applied.
     */
    @Test(timeout = 60000)
    public void configCommittedThroughAPausedSessionThrows() throws Exception
    {
        nConfigGroup group = sRealm.getConfigGroup("Audit Settings");
        assertFalse(group.isReadOnly());
        sRealm.mySession.pause(false);
        try
        {
            sRealm.commitConfig(group);
            fail("the configuration was taken as applied through a paused session");
        }
        catch (nConfigurationException expected)
        {
        }
        finally
        {
            sRealm.mySession.resume();
        }
    }

    private static nNode await(nContainer container, String path) throws Exception
    {
        nNode node;
        while ((node = container.findNode(path)) == null)
            Thread.sleep(100);
        return node;
    }

    /**
     * The host the realm gave the channel's creator, so entries name users as the realm sees them
     */
    private static String creatorHost(nACL acl) throws Exception
    {
        for (Enumeration e = acl.getEntries(); e.hasMoreElements();)
        {
            nACLEntry entry = (nACLEntry) e.nextElement();
            if (!entry.isGroup())
                return entry.getHost();
        }
        throw new AssertionError("the channel has no creator entry");
    }

    private static void publishAs(String user, String channel, String text) throws Exception
    {
        nSession session = RealmTestSupport.connect(sPort, user, 20000);
        try
        {
            session.findChannel(new nChannelAttributes(channel)).publish(new nConsumeEvent("a3", text.getBytes(StandardCharsets.UTF_8)));
        }
        finally
        {
            nSessionFactory.close(session);
        }
    }
}
