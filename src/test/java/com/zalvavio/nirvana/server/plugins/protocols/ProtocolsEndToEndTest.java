/*
 * Starts one realm that checks passwords against a file and listens on a free port, then drives
 * its MQTT, AMQP 1.0 and STOMP handling from real clients. Setup writes the user file and sets the
 * auth system properties before the server starts, then opens the ACLs and creates the shared
 * destinations. MQTT goes through Paho or raw packets, AMQP through AmqpClient, which moves bytes
 * between a proton-j Transport and its socket only when pump runs, and STOMP through the two frame
 * helpers. Each destination is used by one test only.
 */
package com.zalvavio.nirvana.server.plugins.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.transaction.Coordinator;
import org.apache.qpid.proton.amqp.transaction.Declare;
import org.apache.qpid.proton.amqp.transaction.Declared;
import org.apache.qpid.proton.amqp.transaction.Discharge;
import org.apache.qpid.proton.amqp.transaction.TransactionalState;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.message.Message;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A realm with password checking against a user file, whose socket interface also takes MQTT,
 * AMQP and STOMP connections, used through real clients of each protocol: Paho for MQTT, a
 * proton-j engine over a socket for AMQP (with SASL PLAIN, or anonymous without SASL), STOMP
 * frames over a plain socket.
 */
public class ProtocolsEndToEndTest
{
    /**
     * Credentials written into the user file; tests that must fail login use a different password
     * or passcode.
     */
    private static final String USER = "puser";
    private static final String PASSWORD = "secret";
    /**
     * Temporary root that holds the realm's data folder and the user file; stopRealm deletes it.
     */
    private static File sRoot;
    private static Server sServer;
    /**
     * One port shared by every client in these tests: nsp admin sessions, MQTT, AMQP and STOMP all
     * connect to it.
     */
    private static int sPort;

    @BeforeClass
    public static void startRealm() throws Exception
    {
        sRoot = Files.createTempDirectory("p2realm").toFile();
        File data = new File(sRoot, "server/p2realm/data");
        data.mkdirs();
        File users = new File(sRoot, "users.txt");
        // The stored digest is SHA-512 over the user name followed by the password, here "puser" +
        // "secret", Base64-encoded into the last field of the entry.
        byte[] hash = MessageDigest.getInstance("SHA-512").digest((USER + PASSWORD).getBytes(StandardCharsets.UTF_8));
        Files.write(users.toPath(), ("user:" + USER + ":$6a$" + Base64.getEncoder().encodeToString(hash) + "\n").getBytes(StandardCharsets.UTF_8));
        sPort = RealmTestSupport.freePort();
        // Both properties are set before startRealm, so the realm comes up checking passwords
        // against this file.
        System.setProperty("Nirvana.auth.enabled", "Y");
        System.setProperty("Nirvana.auth.filedirectory.path", users.getAbsolutePath());
        sServer = RealmTestSupport.startRealm(data, "p2realm", sPort);

        // The realm owner lets every user in and makes the STOMP and AMQP destinations (one for
        // each AMQP case), and a queue on which other users have no rights
        nRealmNode realm = new nRealmNode(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        nRealmACLEntry everyone = new nRealmACLEntry("*", "*");
        everyone.setFullPrivileges(true);
        realm.addRealmACLEntry(everyone);
        nSession session = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        session.init();
        // Each channel is created through the session, then found as a leaf in the realm node's
        // tree so that its own ACL entry can be added.
        for (String name : new String[] {"/p2/stomp", "/p2/amqp", "/p2/amqpflow", "/p2/amqptxn", "/p2/amqpgone"})
        {
            session.createChannel(new nChannelAttributes(name, 0, 0, nChannelAttributes.RELIABLE_TYPE));
            nLeafNode leaf = (nLeafNode) realm.findNode(name, true);
            nChannelACLEntry entry = new nChannelACLEntry("*", "*");
            entry.setFullPrivileges(true);
            leaf.addACLEntry(entry);
        }
        // Created as a queue, and unlike the channels above it gets no ACL entry; the STOMP test
        // expects a privilege error when subscribing to it.
        session.createQueue(new nChannelAttributes("/p2/closed", 0, 0, nChannelAttributes.RELIABLE_TYPE));
        // The owner's session and realm node are closed once setup ends; each test opens its own
        // connections.
        nSessionFactory.close(session);
        realm.close();
    }

    @AfterClass
    public static void stopRealm()
    {
        // Null if setup failed before the server started.
        if (sServer != null)
            sServer.stopServer();
        RealmTestSupport.delete(sRoot);
    }

    // ---------------------------------------------------------------- MQTT

    private static MqttClient mqtt(String aClientId, String aPassword) throws MqttException
    {
        // MemoryPersistence keeps the in-flight QoS 1 and 2 state in memory, so the client writes
        // no files.
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + sPort, aClientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // Clean session: no subscriptions or queued messages carry over from an earlier connection
        // with the same client id.
        options.setCleanSession(true);
        // Seconds to wait for the CONNACK before connect gives up.
        options.setConnectionTimeout(10);
        options.setUserName(USER);
        options.setPassword(aPassword.toCharArray());
        // Throws MqttException when the realm refuses the user name and password, which the first
        // test relies on.
        client.connect(options);
        return client;
    }

    @Test(timeout = 60000)
    public void mqttQoS1And2AndRetainedThroughWildcardsAtTheLowerQoS() throws Exception
    {
        try
        {
            // A wrong password must make connect throw, with the failed-authentication reason code
            // rather than a network error.
            mqtt("p2bad", "wrong");
            fail("wrong password accepted");
        }
        catch (MqttException e)
        {
            assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
        }
        MqttClient client = mqtt("p2one", PASSWORD);
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // '+' matches exactly one topic level, so p2m/a/x, p2m/b/x and p2m/r/x match and p2m/a/y
        // does not. Each arrival is recorded as topic=payload/qos.
        client.subscribe("p2m/+/x", 2, (topic, msg) -> received.add(topic + "=" + new String(msg.getPayload(), StandardCharsets.UTF_8) + "/" + msg.getQos()));
        // publish returns once the PUBACK (QoS 1) or PUBCOMP (QoS 2) has come back; each message
        // arrives at the lower of its publish QoS and the subscription's
        client.publish("p2m/a/x", "one".getBytes(StandardCharsets.UTF_8), 1, false);
        assertEquals("p2m/a/x=one/1", received.poll(20, TimeUnit.SECONDS));
        client.publish("p2m/b/x", "two".getBytes(StandardCharsets.UTF_8), 2, false);
        assertEquals("p2m/b/x=two/2", received.poll(20, TimeUnit.SECONDS));
        // Not matched by the subscription; nothing polls for it, and the isEmpty check at the end
        // shows it never arrived.
        client.publish("p2m/a/y", "other".getBytes(StandardCharsets.UTF_8), 1, false);
        // The retained flag makes the realm keep this message for later subscribers. The live
        // subscriber still gets it at QoS 1, the lower of 1 and 2.
        client.publish("p2m/r/x", "kept".getBytes(StandardCharsets.UTF_8), 1, true);
        assertEquals("p2m/r/x=kept/1", received.poll(20, TimeUnit.SECONDS));

        // A second client with its own id subscribes after the retained publish, so anything it
        // gets on p2m/# has to come from the retained store.
        MqttClient late = mqtt("p2two", PASSWORD);
        BlockingQueue<String> retained = new LinkedBlockingQueue<String>();
        // '#' matches every topic under p2m. The record adds the retained flag, so the assert can
        // tell a retained copy from a live one.
        late.subscribe("p2m/#", 2, (topic, msg) -> retained.add(topic + "=" + new String(msg.getPayload(), StandardCharsets.UTF_8) + "/" + msg.isRetained() + "/" + msg.getQos()));
        // Expected: topic p2m/r/x, payload kept, retained true, QoS min(1, 2) = 1.
        assertEquals("p2m/r/x=kept/true/1", retained.poll(20, TimeUnit.SECONDS));
        late.disconnect();
        client.disconnect();
        late.close();
        client.close();
        // Checked after both clients have disconnected, so a p2m/a/y delivery sent to this
        // subscription would already be in the queue.
        assertTrue("p2m/a/y went to p2m/+/x", received.isEmpty());
    }

    @Test(timeout = 60000)
    public void mqttReleaseOfUnknownPublishIsStillCompleted() throws Exception
    {
        // Raw MQTT 3.1.1 packets over a socket, so the test can send a PUBREL that no Paho client
        // would send.
        try (Socket socket = new Socket("127.0.0.1", sPort))
        {
            // Each read blocks at most 20 seconds, so a missing reply fails with
            // SocketTimeoutException instead of running into the test timeout.
            socket.setSoTimeout(20000);
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream d = new java.io.DataOutputStream(body);
            // CONNECT variable header and payload in MQTT order: protocol name, level 4, connect
            // flags, keep-alive of 60 seconds, then client id, user name and password. writeUTF
            // puts a two-byte length before each string, which matches MQTT string encoding for
            // these ASCII values.
            d.writeUTF("MQTT");
            d.writeByte(4);
            d.writeByte(0xC2);
            d.writeShort(60);
            d.writeUTF("p2raw");
            d.writeUTF(USER);
            d.writeUTF(PASSWORD);
            OutputStream out = socket.getOutputStream();
            // Fixed header: the CONNECT packet type, then a one-byte remaining length. One byte is
            // enough only while the body is under 128 bytes; here it is 6 + 1 + 1 + 2 + 7 + 7 + 8
            // = 32 bytes.
            out.write(0x10);
            out.write(body.size());
            body.writeTo(out);
            java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
            // CONNACK is four bytes: packet type, remaining length 2, session-present byte and
            // return code, where code 0 means accepted.
            byte[] connack = new byte[4];
            in.readFully(connack);
            assertEquals(0x20, connack[0]);
            assertEquals(0, connack[3]);
            // PUBREL for a message id no publish ever had: the client waits for its PUBCOMP
            out.write(new byte[] {0x62, 2, 0x12, 0x34});
            out.flush();
            // PUBCOMP has to carry back the same packet id, 0x12 then 0x34, in its last two bytes.
            byte[] pubcomp = new byte[4];
            in.readFully(pubcomp);
            assertEquals(0x70, pubcomp[0]);
            assertEquals(0x12, pubcomp[2]);
            assertEquals(0x34, pubcomp[3]);
        }
    }

    // ---------------------------------------------------------------- AMQP

    /** An AMQP 1.0 client: a proton-j engine pumped over a plain socket. */
    private static final class AmqpClient
    {
        private final Socket mySocket;
        private final Transport myTransport;
        /**
         * Null for the anonymous client. The tests read mySasl and myConnection directly to wait
         * on their states.
         */
        private final Sasl mySasl;
        private final Connection myConnection;

        /** A client without a SASL layer, which the realm takes as its anonymous user. */
        AmqpClient() throws IOException
        {
            this(null, null);
        }

        AmqpClient(String aUser, String aPassword) throws IOException
        {
            mySocket = new Socket("127.0.0.1", sPort);
            // The 50 ms read timeout lets pump return when the realm has nothing to send, so until
            // can recheck its condition and deadline between reads.
            mySocket.setSoTimeout(50);
            myTransport = Transport.Factory.create();
            if (aUser == null)
                mySasl = null;
            else
            {
                // SASL is set up on the transport before the connection is bound and opened. PLAIN
                // sends the user name and password in the SASL exchange.
                mySasl = myTransport.sasl();
                mySasl.client();
                mySasl.plain(aUser, aPassword);
            }
            myConnection = Connection.Factory.create();
            myConnection.setContainer("p2client");
            myConnection.setHostname("127.0.0.1");
            myTransport.bind(myConnection);
            // open only queues the frame; it goes out on the next pump.
            myConnection.open();
        }

        /**
         * One exchange with the realm: writes out everything the transport has buffered, then
         * reads at most one socket chunk and feeds it in. Callers repeat it, usually through
         * until.
         */
        void pump() throws IOException
        {
            OutputStream out = mySocket.getOutputStream();
            // head() may hold only part of the pending output, so the loop pops what it wrote and
            // asks again until nothing is pending.
            while (myTransport.pending() > 0)
            {
                ByteBuffer head = myTransport.head();
                byte[] bytes = new byte[head.remaining()];
                head.get(bytes);
                out.write(bytes);
                myTransport.pop(bytes.length);
            }
            out.flush();
            InputStream in = mySocket.getInputStream();
            byte[] buf = new byte[65536];
            int n;
            try
            {
                n = in.read(buf);
            }
            catch (SocketTimeoutException e)
            {
                // Nothing arrived within 50 ms. Output is already flushed, so the caller decides
                // whether to pump again.
                return;
            }
            if (n < 0)
            {
                // End of stream: close_tail tells the transport no more input will come, and
                // until's loop also stops once the transport reports itself closed.
                myTransport.close_tail();
                return;
            }
            // The transport's input buffer can be smaller than what was read, so the bytes go in
            // as many pieces as needed. process runs after each piece to free space for the next.
            for (int off = 0; off < n;)
            {
                ByteBuffer tail = myTransport.tail();
                int len = Math.min(tail.remaining(), n - off);
                tail.put(buf, off, len);
                myTransport.process();
                off += len;
            }
        }

        /**
         * Pumps until aCondition holds, 15 seconds pass, or the transport closes, then returns the
         * condition's last value. Callers wrap it in assertTrue so a timeout fails the test.
         */
        boolean until(BooleanSupplier aCondition) throws IOException
        {
            long end = System.currentTimeMillis() + 15000;
            while (!aCondition.getAsBoolean() && System.currentTimeMillis() < end && !myTransport.isClosed())
                pump();
            return aCondition.getAsBoolean();
        }

        void close() throws IOException
        {
            // close only queues the close frame. Waiting for the remote close lets the realm
            // finish its side before the socket is closed.
            myConnection.close();
            until(() -> myConnection.getRemoteState() == EndpointState.CLOSED);
            mySocket.close();
        }

        /**
         * Encodes aBody as an AmqpValue message and sends it as one delivery tagged aTag. A
         * transactional state is set on the delivery before its bytes, so it travels with the
         * transfer. advance ends the delivery, so the next send starts a new one. The 4096-byte
         * buffer fits the small bodies used here. Nothing goes out until the next pump.
         */
        static Delivery send(Sender aSender, String aTag, Object aBody, TransactionalState aState)
        {
            Message msg = Message.Factory.create();
            msg.setBody(new AmqpValue(aBody));
            byte[] buf = new byte[4096];
            int len = msg.encode(buf, 0, buf.length);
            Delivery d = aSender.delivery(aTag.getBytes(StandardCharsets.UTF_8));
            if (aState != null)
                d.disposition(aState);
            aSender.send(buf, 0, len);
            aSender.advance();
            return d;
        }

        /**
         * Waits for a complete delivery and returns null if none arrives in time. Otherwise it
         * decodes the delivery, accepts and settles it, and advances, so the next call sees the
         * next delivery.
         */
        Object receive(Receiver aReceiver) throws IOException
        {
            if (!until(() -> aReceiver.current() != null && aReceiver.current().isReadable() && !aReceiver.current().isPartial()))
                return null;
            Delivery d = aReceiver.current();
            // pending() is the byte count received for this delivery, which is the whole message
            // once it is no longer partial.
            byte[] buf = new byte[d.pending()];
            int len = aReceiver.recv(buf, 0, buf.length);
            Message msg = Message.Factory.create();
            msg.decode(buf, 0, len);
            d.disposition(Accepted.getInstance());
            d.settle();
            aReceiver.advance();
            // Every message in these tests carries an AmqpValue body; the cast would fail for any
            // other section.
            return ((AmqpValue) msg.getBody()).getValue();
        }
    }

    @Test(timeout = 60000)
    public void amqpPlainLoginPublishSubscribeAndTransaction() throws Exception
    {
        AmqpClient client = new AmqpClient(USER, PASSWORD);
        // The connection's remote state becomes active only after both the SASL exchange and the
        // AMQP open succeed.
        assertTrue(client.until(() -> client.myConnection.getRemoteState() == EndpointState.ACTIVE));
        Session session = client.myConnection.session();
        session.open();
        Receiver receiver = session.receiver("p2in");
        Source source = new Source();
        source.setAddress("/p2/amqp");
        receiver.setSource(source);
        receiver.setTarget(new Target());
        receiver.open();
        // Ten credits let the realm send up to ten messages to this subscriber without another
        // flow.
        receiver.flow(10);
        Sender sender = session.sender("p2out");
        Target target = new Target();
        target.setAddress("/p2/amqp");
        sender.setTarget(target);
        sender.setSource(new Source());
        sender.open();
        // Credit from the realm shows the publishing link was taken. Waiting for the receiver too
        // makes sure the subscription exists before the first publish.
        assertTrue(client.until(() -> sender.getCredit() > 0 && receiver.getRemoteState() == EndpointState.ACTIVE));

        Delivery plain = AmqpClient.send(sender, "t1", "hello", null);
        // The realm's disposition of the plain send; Accepted means it published the message.
        assertTrue(client.until(() -> plain.getRemoteState() != null));
        assertTrue(plain.getRemoteState() instanceof Accepted);
        assertEquals("hello", client.receive(receiver));

        // A coordinator link is a sender whose target is a Coordinator offering local
        // transactions. Declare and Discharge messages sent on it start and end transactions.
        Sender coordinator = session.sender("p2txn");
        Coordinator coord = new Coordinator();
        coord.setCapabilities(Symbol.valueOf("amqp:local-transactions"));
        coordinator.setTarget(coord);
        coordinator.setSource(new Source());
        coordinator.open();
        assertTrue(client.until(() -> coordinator.getCredit() > 0));
        Delivery declare = AmqpClient.send(coordinator, "d1", new Declare(), null);
        // The Declared outcome carries the transaction id that later transfers and the discharge
        // must name.
        assertTrue(client.until(() -> declare.getRemoteState() instanceof Declared));
        Binary txn = ((Declared) declare.getRemoteState()).getTxnId();
        TransactionalState state = new TransactionalState();
        state.setTxnId(txn);
        // Tagged with the transaction id, so the realm holds the message until the discharge.
        AmqpClient.send(sender, "t2", "in txn", state);
        // Twenty pumps, each waiting up to 50 ms for input, give the realm about a second in which
        // a message released before commit would show up.
        for (int i = 0; i < 20; i++)
            client.pump();
        assertTrue("delivered before commit", receiver.current() == null || !receiver.current().isReadable());
        Discharge discharge = new Discharge();
        discharge.setTxnId(txn);
        // fail false asks for commit; the realm then accepts the discharge and releases the held
        // message.
        discharge.setFail(false);
        Delivery commit = AmqpClient.send(coordinator, "d2", discharge, null);
        assertTrue(client.until(() -> commit.getRemoteState() != null));
        assertTrue(commit.getRemoteState() instanceof Accepted);
        assertEquals("in txn", client.receive(receiver));
        client.close();
    }

    @Test(timeout = 60000)
    public void amqpWrongPasswordRefusedBySaslPlain() throws Exception
    {
        AmqpClient client = new AmqpClient(USER, "wrong");
        // until stops at the first SASL outcome other than none.
        assertTrue(client.until(() -> client.mySasl.getOutcome() != Sasl.SaslOutcome.PN_SASL_NONE));
        assertEquals(Sasl.SaslOutcome.PN_SASL_AUTH, client.mySasl.getOutcome());
        assertFalse(client.myConnection.getRemoteState() == EndpointState.ACTIVE);
        // Only the socket is closed: close() would pump for up to 15 seconds waiting for the
        // remote close of a connection that never opened.
        client.mySocket.close();
    }

    /** Opens a receiver subscribed to anAddress, or a sender publishing to it. */
    private static <L extends Link> L link(L aLink, String anAddress)
    {
        if (aLink instanceof Receiver)
        {
            Source source = new Source();
            source.setAddress(anAddress);
            aLink.setSource(source);
            aLink.setTarget(new Target());
        }
        else
        {
            Target target = new Target();
            target.setAddress(anAddress);
            aLink.setTarget(target);
            aLink.setSource(new Source());
        }
        aLink.open();
        return aLink;
    }

    /** Opens a transaction coordinator and waits for at least two credits on it. */
    private static Sender coordinator(AmqpClient aClient, Session aSession, String aName) throws IOException
    {
        Sender coordinator = aSession.sender(aName);
        Coordinator coord = new Coordinator();
        coord.setCapabilities(Symbol.valueOf("amqp:local-transactions"));
        coordinator.setTarget(coord);
        coordinator.setSource(new Source());
        coordinator.open();
        // More than one credit, so a test can send two coordinator messages, two declares or a
        // declare and a discharge, without waiting again.
        assertTrue(aClient.until(() -> coordinator.getCredit() > 1));
        return coordinator;
    }

    /** aFlowControllerHandler: a subscriber link holding a single credit is still served. */
    @Test(timeout = 60000)
    public void subscriberGivingOneCreditAtATimeGetsEveryMessage() throws Exception
    {
        // Anonymous client: with no SASL layer there is no outcome to wait for, so the test waits
        // on link state directly.
        AmqpClient client = new AmqpClient();
        Session session = client.myConnection.session();
        session.open();
        Receiver receiver = link(session.receiver("p2flowin"), "/p2/amqpflow");
        // One credit only: the realm may send one message, then has to wait for the next flow.
        receiver.flow(1);
        Sender sender = link(session.sender("p2flowout"), "/p2/amqpflow");
        // More than two credits, so all three publishes below can go out.
        assertTrue(client.until(() -> sender.getCredit() > 2 && receiver.getRemoteState() == EndpointState.ACTIVE));

        // Each message goes out with the subscriber's only credit, which it then gives back
        for (String body : new String[] {"one", "two", "three"})
        {
            AmqpClient.send(sender, body, body, null);
            assertEquals(body, client.receive(receiver));
            // Gives back the credit just used, so the realm can send the next message.
            receiver.flow(1);
        }
        client.close();
    }

    /** aMessageHandler: each of two declares sent at once is answered with its own transaction. */
    @Test(timeout = 60000)
    public void twoDeclaresSentTogetherAreBothDeclared() throws Exception
    {
        AmqpClient client = new AmqpClient();
        Session session = client.myConnection.session();
        session.open();
        Sender coordinator = coordinator(client, session, "p2txndecl");
        Delivery first = AmqpClient.send(coordinator, "d1", new Declare(), null);
        Delivery second = AmqpClient.send(coordinator, "d2", new Declare(), null);
        // Both declares went out in the same pumps, and each must get its own Declared outcome.
        assertTrue(client.until(() -> first.getRemoteState() instanceof Declared && second.getRemoteState() instanceof Declared));
        client.close();
    }

    /** aMessageHandler: a discharge whose fail field is absent commits. */
    @Test(timeout = 60000)
    public void dischargeWithoutFailFieldCommits() throws Exception
    {
        AmqpClient client = new AmqpClient();
        Session session = client.myConnection.session();
        session.open();
        Receiver receiver = link(session.receiver("p2txnin"), "/p2/amqptxn");
        receiver.flow(10);
        Sender sender = link(session.sender("p2txnout"), "/p2/amqptxn");
        assertTrue(client.until(() -> sender.getCredit() > 0 && receiver.getRemoteState() == EndpointState.ACTIVE));
        Sender coordinator = coordinator(client, session, "p2txncommit");
        Delivery declare = AmqpClient.send(coordinator, "d1", new Declare(), null);
        assertTrue(client.until(() -> declare.getRemoteState() instanceof Declared));
        Binary txn = ((Declared) declare.getRemoteState()).getTxnId();

        TransactionalState state = new TransactionalState();
        state.setTxnId(txn);
        AmqpClient.send(sender, "t1", "in txn", state);
        // As in the first AMQP test, about a second of pumping lets the transactional transfer
        // reach the realm before the discharge is sent.
        for (int i = 0; i < 20; i++)
            client.pump();

        // The discharge leaves out the optional fail field, which means commit
        Discharge discharge = new Discharge();
        discharge.setTxnId(txn);
        // Sent with only txnId set. The realm has to treat the missing fail field as commit and
        // release the message to the receiver.
        Delivery commit = AmqpClient.send(coordinator, "d2", discharge, null);
        assertTrue(client.until(() -> commit.getRemoteState() != null));
        assertTrue(commit.getRemoteState() instanceof Accepted);
        assertEquals("in txn", client.receive(receiver));
        client.close();
    }

    /** aMessageHandler: a discharge whose commit the realm refuses (its channel was deleted) is rejected. */
    @Test(timeout = 60000)
    public void dischargeWhoseCommitFailsIsRejected() throws Exception
    {
        AmqpClient client = new AmqpClient();
        Session session = client.myConnection.session();
        session.open();
        // Only a publishing link; the test checks the discharge's outcome, so no subscriber is
        // needed.
        Sender sender = link(session.sender("p2goneout"), "/p2/amqpgone");
        Sender coordinator = coordinator(client, session, "p2txngone");
        Delivery declare = AmqpClient.send(coordinator, "d1", new Declare(), null);
        assertTrue(client.until(() -> sender.getCredit() > 0 && declare.getRemoteState() instanceof Declared));
        TransactionalState state = new TransactionalState();
        state.setTxnId(((Declared) declare.getRemoteState()).getTxnId());
        AmqpClient.send(sender, "t1", "in txn", state);
        for (int i = 0; i < 20; i++)
            client.pump();

        // A separate admin session deletes the channel after the transactional publish but before
        // the discharge, so the commit has no channel to publish to.
        nSession owner = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + sPort));
        owner.init();
        owner.deleteChannel(new nChannelAttributes("/p2/amqpgone"));
        nSessionFactory.close(owner);
        Discharge discharge = new Discharge();
        discharge.setTxnId(state.getTxnId());
        Delivery commit = AmqpClient.send(coordinator, "d2", discharge, null);
        assertTrue(client.until(() -> commit.getRemoteState() != null));
        // Rejected, not Accepted; if the assert fails, its message shows the state that actually
        // came back.
        assertTrue(String.valueOf(commit.getRemoteState()), commit.getRemoteState() instanceof Rejected);
        client.close();
    }

    // ---------------------------------------------------------------- STOMP

    private static void frame(OutputStream anOut, String aFrame) throws IOException
    {
        anOut.write(aFrame.getBytes(StandardCharsets.UTF_8));
        anOut.write(0);
        anOut.flush();
    }

    /**
     * Reads bytes up to the NUL that ends a frame and returns them without it. Newlines before the
     * first character are dropped, since STOMP allows end-of-line bytes between frames, so
     * "\nRECEIPT…" comes back as "RECEIPT…". Bytes are taken one per char, which suits the ASCII
     * frames used here.
     */
    private static String frame(InputStream anIn) throws IOException
    {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = anIn.read()) != 0)
        {
            // End of stream in the middle of a frame fails the read and shows what arrived so far.
            if (c < 0)
                throw new IOException("closed after " + b);
            if (b.length() > 0 || c != '\n')
                b.append((char) c);
        }
        return b.toString();
    }

    @Test(timeout = 60000)
    public void stompSubscribeSendAckNackWithReceipts() throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", sPort))
        {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // STOMP connect asking for version 1.2, naming the virtual host and giving the
            // credentials; the CONNECTED reply must name version 1.2.
            frame(out, "STOMP\naccept-version:1.2\nhost:p2realm\nlogin:" + USER + "\npasscode:" + PASSWORD + "\n\n");
            String connected = frame(in);
            assertTrue(connected, connected.startsWith("CONNECTED\n") && connected.contains("\nversion:1.2\n"));
            // Subscription id 7 with client acknowledgement. The receipt header asks the realm to
            // confirm with a RECEIPT frame.
            frame(out, "SUBSCRIBE\ndestination:/p2/stomp\nid:7\nack:client\nreceipt:r1\n\n");
            assertEquals("RECEIPT\nreceipt-id:r1\n\n", frame(in));

            // The realm answers this SEND with both a RECEIPT and the MESSAGE for subscription 7,
            // in either order, so the two frames are told apart by their command.
            frame(out, "SEND\ndestination:/p2/stomp\nreceipt:r2\n\nhello");
            String first = frame(in);
            String second = frame(in);
            String message = first.startsWith("MESSAGE") ? first : second;
            assertEquals("RECEIPT\nreceipt-id:r2\n\n", first.startsWith("MESSAGE") ? second : first);
            assertTrue(message, message.startsWith("MESSAGE\ndestination:/p2/stomp\n"));
            assertTrue(message, message.contains("\nsubscription:7\n") && message.endsWith("\n\nhello"));

            frame(out, "ACK\nid:7\nreceipt:r3\n\n");
            assertEquals("RECEIPT\nreceipt-id:r3\n\n", frame(in));
            frame(out, "NACK\nid:7\nreceipt:r4\n\n");
            assertEquals("RECEIPT\nreceipt-id:r4\n\n", frame(in));

            // an unknown destination is answered with an ERROR frame carrying the receipt id
            frame(out, "SUBSCRIBE\ndestination:/p2/none\nid:8\nreceipt:r5\n\n");
            String error = frame(in);
            assertTrue(error, error.startsWith("ERROR\n") && error.contains("\nreceipt-id:r5\n\n"));
            // so is a queue the user may not pop from, with the realm's refusal as its message
            frame(out, "SUBSCRIBE\ndestination:/p2/closed\nid:9\nreceipt:r6\n\n");
            error = frame(in);
            assertTrue(error, error.startsWith("ERROR\nmessage:SECURITY: No privilege") && error.contains("\nreceipt-id:r6\n\n"));

            // DISCONNECT with a receipt: the realm confirms it before the try block closes the
            // socket.
            frame(out, "DISCONNECT\nreceipt:r9\n\n");
            assertEquals("RECEIPT\nreceipt-id:r9\n\n", frame(in));
        }
    }

    @Test(timeout = 60000)
    public void stompWrongPasscodeIsAnsweredWithErrorNotConnected() throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", sPort))
        {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Wrong passcode: the first frame back must be ERROR, not CONNECTED.
            frame(out, "STOMP\naccept-version:1.2\nhost:p2realm\nlogin:" + USER + "\npasscode:wrong\n\n");
            String error = frame(in);
            assertTrue(error, error.startsWith("ERROR\n"));
        }
    }

    @Test(timeout = 60000)
    public void stompMalformedFrameIsAnsweredWithErrorAndClose() throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", sPort))
        {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            frame(out, "STOMP\naccept-version:1.2\nhost:p2realm\nlogin:" + USER + "\npasscode:" + PASSWORD + "\n\n");
            assertTrue(frame(in).startsWith("CONNECTED\n"));
            // A SEND with no destination header. The realm answers with ERROR and then closes the
            // connection, so the next read returns end of stream.
            frame(out, "SEND\n\nno destination");
            String error = frame(in);
            assertTrue(error, error.startsWith("ERROR\n"));
            assertEquals(-1, in.read());
        }
    }
}
