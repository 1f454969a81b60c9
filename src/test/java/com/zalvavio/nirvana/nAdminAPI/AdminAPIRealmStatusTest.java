package com.zalvavio.nirvana.nAdminAPI;

import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.server.RealmTestSupport;
import com.zalvavio.nirvana.server.Server;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The realm's status reaches a connected realm node: the realm status the realm sends to the
 * admin session fills the node's memory, thread and time figures, and later updates follow.
 */
public class AdminAPIRealmStatusTest
{
    @Test(timeout = 60000)
    public void realmStatusReachesTheRealmNode() throws Exception
    {
        File root = Files.createTempDirectory("e2realm").toFile();
        int port = RealmTestSupport.freePort();
        String url = "nsp://127.0.0.1:" + port;
        Server server = RealmTestSupport.startRealm(RealmTestSupport.dataFolder(root, "e2status"), "e2status", port);
        nRealmNode realm = null;
        try
        {
            realm = new nRealmNode(new nSessionAttributes(url));
            long deadline = System.currentTimeMillis() + 15000;
            while ((realm.getTotalMemory() == 0 || realm.getNoOfThreads() == 0) && System.currentTimeMillis() < deadline)
                Thread.sleep(100);
            assertTrue("no realm status reached the realm node", realm.getTotalMemory() > 0);
            assertTrue(realm.getFreeMemory() > 0 && realm.getFreeMemory() <= realm.getTotalMemory());
            assertTrue(realm.getNoOfThreads() > 0);
            assertTrue(realm.getStartTime().getTime() > 0);

            // the realm keeps the node up to date: a later status (the realm broadcasts every 5 s)
            // follows the first, through the data groups the admin session snoops on
            long first = realm.getServerTime().getTime();
            deadline = System.currentTimeMillis() + 15000;
            while (realm.getServerTime().getTime() == first && System.currentTimeMillis() < deadline)
                Thread.sleep(100);
            assertTrue("the realm node got no status update after the first", realm.getServerTime().getTime() > first);
        }
        finally
        {
            if (realm != null)
                realm.close();
            server.stopServer();
            RealmTestSupport.delete(root);
        }
    }
}
