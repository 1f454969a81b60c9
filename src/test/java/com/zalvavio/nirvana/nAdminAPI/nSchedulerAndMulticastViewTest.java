/*
 * Parses schedule text with the foundation scheduler grammar and wraps each trigger in nTrigger,
 * to check how calendar and condition triggers and their tasks are shown. It also builds
 * nMulticastConfiguration objects to check the use bits, the mode names and that the config
 * survives the stream helper. The last test drives a real multicast server over a loopback socket.
 * It sends three packets, feeds it ready, missed-packet and ack requests as a receiver would, and
 * checks nMulticastManager's view. The server's status reaches that view through a writeExternal
 * and readExternal round trip.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nInterfaceStatus;
import com.zalvavio.nirvana.nAdmin.nMulticastStatus;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How the admin API shows a realm's schedules (triggers and tasks of a parsed schedule) and
 * what it sends of a multicast interface.
 */
public class nSchedulerAndMulticastViewTest
{
    private static Vector<nTrigger> triggers(String aSource) throws Exception
    {
        // Only the input stream is given and the other two arguments are null; evaluate parses the
        // whole text before getNameSpace is read, and only the first namespace is used.
        fScheduler parser = new fScheduler(new ByteArrayInputStream(aSource.getBytes(StandardCharsets.UTF_8)), null, null);
        parser.evaluate();
        fMetaNamespace ns = parser.getNameSpace().elementAt(0);
        Vector<nTrigger> v = new Vector<nTrigger>();
        // getTrigger hands back untyped elements, hence the cast for each; the vector keeps source
        // order, which the tests index by.
        for (Object t : ns.getTrigger())
        {
            v.add(new nTrigger((fMetaTrigger) t));
        }
        return v;
    }

    @Test
    public void calendarTriggersShowTheirDaysAndTime() throws Exception
    {
        // Three calendar forms: weekdays with a time, every 15 with *:05, and a day/month date
        // with a time.
        Vector<nTrigger> t = triggers("scheduler daily {\n"
            + "  every Monday, Friday 12:30 { Logger.report(\"weekly\"); }\n"
            + "  every 15 *:05 { Logger.roll(); }\n"
            + "  every 25/12 9:00 { Logger.report(\"yearly\", 2); }\n"
            + "}\n");

        nTrigger weekly = t.elementAt(0);
        assertTrue(weekly.isCalendar());
        assertEquals(nTrigger.DAY_OF_WEEK, weekly.getType());
        assertTrue(weekly.onMonday());
        assertTrue(weekly.onFriday());
        assertFalse(weekly.onSunday());
        assertFalse(weekly.onTuesday());
        // Hour and minutes come back as strings, and a weekday trigger has no day, so getDay is
        // null.
        assertEquals("12", weekly.getHour());
        assertEquals("30", weekly.getMinutes());
        assertNull(weekly.getDay());

        nTrigger hourly = t.elementAt(1);
        assertEquals(nTrigger.HOURLY, hourly.getType());
        assertEquals("15", hourly.getDay());
        // The wildcard hour shows as -1 and 05 comes back as 5, while the 15 after every lands in
        // getDay.
        assertEquals("-1", hourly.getHour());
        assertEquals("5", hourly.getMinutes());

        nTrigger yearly = t.elementAt(2);
        assertEquals(nTrigger.DAY_OF_YEAR, yearly.getType());
        assertEquals("25", yearly.getDay());
        assertEquals("12", yearly.getMonth());
        assertFalse(yearly.onMonday());

        // The call Logger.report("yearly", 2) splits into task, function and parameters, with the
        // parameters joined by a comma and no quotes or spaces.
        nTask task = yearly.getTasks().elementAt(0);
        assertTrue(task.isCalendar());
        assertEquals("Logger", task.getTask());
        assertEquals("report", task.getTaskFunction());
        assertEquals("yearly,2", task.getTaskParameter());
    }

    @Test
    public void conditionTriggersKeepTheirTasksApart() throws Exception
    {
        Vector<nTrigger> t = triggers("scheduler watch {\n"
            + "  when MemoryManager > 90 { Logger.report(\"high\"); } else { Logger.report(\"ok\"); Logger.roll(); }\n"
            + "}\n");
        // when and else keep separate task lists: one task before else, two after.
        nTrigger when = t.elementAt(0);
        assertFalse(when.isCalendar());
        assertEquals(nTrigger.CONDITION, when.getType());
        assertFalse(when.onMonday());
        // A condition trigger has no hour at all: getHour is null rather than -1.
        assertNull(when.getHour());
        assertEquals(1, when.getTasks().size());
        assertEquals(2, when.getElseTasks().size());
        assertFalse(when.getElseTasks().elementAt(1).isCalendar());
        // Logger.roll() with no arguments gives an empty parameter string, not null, and a task in
        // a condition's else branch is not a calendar task.
        assertEquals("", when.getElseTasks().elementAt(1).getTaskParameter());
    }

    /**
     * The uses of a multicast interface reach the realm as the bits its driver manager looks up:
     * cluster 1, data groups 2, channels 4, status updates 8.
     */
    @Test
    public void multicastUsesMapToTheRealmsBits() throws Exception
    {
        // A new configuration starts with no uses, so the mask is 0 until a setter runs.
        nMulticastConfiguration mc = new nMulticastConfiguration("239.0.0.1", "127.0.0.1", true);
        fMulticastConfig config = mc.getConfig();
        assertEquals(0, config.getMulticastUse());

        mc.setUseForCluster(true);
        mc.setUseForChannel(true);
        assertEquals(1 | 4, config.getMulticastUse());
        mc.setUseForStatusUpdates(true);
        mc.setUseForDataGroups(true);
        mc.setUseForChannel(false);
        // Each setter sets or clears only its own bit: clearing channel removes 4 and keeps 1, 2
        // and 8.
        assertEquals(1 | 2 | 8, config.getMulticastUse());
        assertTrue(mc.isUseForDataGroups());
        assertFalse(mc.isUseForChannels());
        assertEquals("239.0.0.1", config.getMulticastAddress());

        mc.setMode((byte) 1);
        // The mode indexes the static Mode name array, so mode 1 reads back as NACK-WINDOW.
        assertEquals("NACK-WINDOW", nMulticastConfiguration.Mode[mc.getMode()]);
    }

    /** The adapter of a multicast interface survives the stream the config is sent and stored in. */
    @Test
    public void multicastAdapterIsKeptThroughTheStream() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fEventOutputStream out = new fEventOutputStream(bytes);
        fStreamHelper.write(new nMulticastConfiguration("239.0.0.1", "127.0.0.1", true).getConfig(), out);
        out.flush();
        // read returns a general type, so the result is cast back to fMulticastConfig.
        fMulticastConfig read = (fMulticastConfig) fStreamHelper.read(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("127.0.0.1", read.getLocalBindingAdapter());
    }

    /**
     * What the realm's multicast server sent, sent again and holds unacknowledged reaches the
     * admin API's multicast status as the realm reports it. The "group" is a loopback socket.
     */
    @Test(timeout = 30000)
    public void multicastStatusCarriesWhatTheServerSent() throws Exception
    {
        // Port 0 lets the system pick a free port; the server sends to it because the config's
        // active port is set to it below.
        try (DatagramSocket group = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            // Group and adapter are both the loopback address, so the datagrams reach the socket
            // above.
            nMulticastConfiguration mc = new nMulticastConfiguration("127.0.0.1", "127.0.0.1", true);
            fMulticastConfig config = mc.getConfig();
            config.setName("mlt0");
            config.setActivePort(group.getLocalPort());
            config.setKeepAliveTime(60000);
            // Stream id 900 ties the server to the out of band requests below, which all carry the
            // same id, and to deleteStream at the end.
            fMulticastServer server = fMulticastManager.getInstance().createStream((short) 900, config, "test");
            // An anonymous fConnection whose instance initializer sets its id and an output stream
            // that discards replies; request sets its input for each call.
            fConnection receiver = new fConnection()
            {
                {
                    id = "receiver";
                    eventOut = new fEventOutputStream(OutputStream.nullOutputStream());
                }
            };
            request(receiver, out -> fMulticastConstants.sendOOBPacket(out, (short) 900, fMulticastConstants.sOOBReady, null));
            int bytes = 0;
            for (int i = 0; i < 3; i++)
            {
                // Payloads of 10, 11 and 12 bytes, one datagram received per write; bytes sums the
                // received datagram lengths, not the payload sizes, and getBytesSent is compared
                // with that sum.
                server.getOutputStream().write(new byte[10 + i]);
                server.getOutputStream().flush();
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                group.receive(packet);
                bytes += packet.getLength();
            }
            // A missed-packet request with offset 0 and the single byte 2, then an ack of 2; the
            // asserts below expect one retransmitted packet and one still unacknowledged.
            request(receiver, out -> fMulticastConstants.sendOOBPacket(out, (short) 900, fMulticastConstants.sMissedPacketRequest, 0L, new byte[] { 2 }));
            request(receiver, out -> fMulticastConstants.sendOOBPacket(out, (short) 900, fMulticastConstants.sAck, 2L));

            // A manager without a realm gets the config through added and then the reported
            // status; both carry the name mlt0.
            nMulticastManager manager = new nMulticastManager(null);
            manager.added(config);
            manager.update(reported(new nMulticastStatus("mlt0", 0, 0, 0, server)));
            nMulticastConfigurationStatus status = manager.getMulticastConfigurationStatus().elementAt(0);
            assertEquals(bytes, status.getBytesSent());
            assertEquals(3, status.getTotalPacketsSent());
            assertEquals(1, status.getRetransmittedPackets());
            assertEquals(1, status.getUnAckedPacketQueueSize());
            assertEquals(0, status.getResetsSent());

            // Deleting the stream adds one reset and one more packet, so 3 sent becomes 4; the
            // status object fetched earlier is updated in place by the second update.
            fMulticastManager.getInstance().deleteStream((short) 900);
            manager.update(reported(new nMulticastStatus("mlt0", 0, 0, 0, server)));
            assertEquals(1, status.getResetsSent());
            assertEquals(4, status.getTotalPacketsSent());
        }
    }

    /**
     * Hands the multicast manager one request as the receiver writes it, after the connection has
     * read its out of band marker
     */
    private static void request(fConnection aConnection, Consumer<fEventOutputStream> aWriter) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        aWriter.accept(new fEventOutputStream(bytes));
        // readInt consumes the leading int that sendOOBPacket wrote, leaving handleRequest at the
        // request body.
        aConnection.eventIn = new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        aConnection.eventIn.readInt();
        fMulticastManager.getInstance().handleRequest(aConnection);
    }

    /**
     * The status as the admin side reads it from the realm's status update
     */
    private static nInterfaceStatus reported(nMulticastStatus aStatus) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fEventOutputStream out = new fEventOutputStream(bytes);
        // Round trip through writeExternal and readExternal, so the assertions see only what
        // survives into nInterfaceStatus.
        aStatus.writeExternal(out);
        out.flush();
        nInterfaceStatus read = new nInterfaceStatus();
        read.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return read;
    }
}
