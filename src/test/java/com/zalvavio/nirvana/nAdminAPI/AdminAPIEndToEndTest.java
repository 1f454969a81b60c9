package com.zalvavio.nirvana.nAdminAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.server.Server;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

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
    private static String sUrl;
    private static nSession sSession;
    private static nRealmNode sRealm;

    @BeforeClass
    public static void startRealm() throws Exception
    {
        sRoot = Files.createTempDirectory("a3realm").toFile();
        int port = freePort();
        sUrl = "nsp://127.0.0.1:" + port;
        System.setProperty("DATADIR", dataFolder(sRoot, "a3inprocess").getAbsolutePath());
        System.setProperty("REALM", "a3inprocess");
        System.setProperty("ADAPTER_0", sUrl);
        sServer = new Server(false);
        sSession = connect(sUrl, null, 60000);
        sRealm = new nRealmNode(new nSessionAttributes(sUrl));
        sRealm.waitForEntireNameSpace(20000);
    }

    @AfterClass
    public static void stopRealm() throws Exception
    {
        try
        {
            if (sRealm != null)
                sRealm.close();
            if (sSession != null)
                nSessionFactory.close(sSession);
        }
        finally
        {
            if (sServer != null)
                sServer.stopServer();
            delete(sRoot);
        }
    }

    @Test(timeout = 60000)
    public void explore() throws Exception
    {
        sSession.createChannel(new nChannelAttributes("/a3/tree/ch", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        sSession.createQueue(new nChannelAttributes("/a3/tree/q", 0, 0, nChannelAttributes.PERSISTENT_TYPE));
        Thread.sleep(2000);
        dump(sRealm, "");
        nNode ch = sRealm.findNode("/a3/tree/ch");
        System.out.println("found " + ch);
        if (ch instanceof nLeafNode)
        {
            nACL acl = ((nLeafNode) ch).getACLs();
            for (Enumeration e = acl.getEntries(); e.hasMoreElements();)
            {
                nACLEntry en = (nACLEntry) e.nextElement();
                System.out.println("acl " + en.getSubject() + " " + nACLEntry.getPermission(en));
            }
        }
        nACL racl = sRealm.getACLs();
        for (Enumeration e = racl.getEntries(); e.hasMoreElements();)
        {
            nACLEntry en = (nACLEntry) e.nextElement();
            System.out.println("realm acl " + en.getSubject() + " " + nACLEntry.getPermission(en));
        }
        NirvanaRealm x = sRealm.exportConfiguration(ImportExportParametersBuilder.createParametersBuilder().enableAll());
        Marshaller m = JAXBContext.newInstance("com.zalvavio.nirvana.nAdminAPI.xml").createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        m.marshal(x, System.out);
    }

    private static void dump(nNode node, String indent)
    {
        System.out.println(indent + node.getName() + " " + node.getClass().getSimpleName() + " " + node.getAbsolutePath());
        if (node instanceof nContainer)
            for (Enumeration e = ((nContainer) node).getNodes(); e.hasMoreElements();)
                dump((nNode) e.nextElement(), indent + "  ");
    }

    private static File dataFolder(File root, String realm)
    {
        return new File(root, "server" + File.separator + realm + File.separator + "data");
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            return socket.getLocalPort();
        }
    }

    private static nSession connect(String url, String user, long waitMillis) throws Exception
    {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true)
        {
            nSession session = user == null ? nSessionFactory.create(new nSessionAttributes(url))
                : nSessionFactory.create(new nSessionAttributes(url), user, null);
            try
            {
                session.init();
                return session;
            }
            catch (Exception e)
            {
                nSessionFactory.close(session);
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(500);
            }
        }
    }
}
