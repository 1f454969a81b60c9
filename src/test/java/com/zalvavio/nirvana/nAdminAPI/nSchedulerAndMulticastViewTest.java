package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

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
        fScheduler parser = new fScheduler(new ByteArrayInputStream(aSource.getBytes(StandardCharsets.UTF_8)), null, null);
        parser.evaluate();
        fMetaNamespace ns = parser.getNameSpace().elementAt(0);
        Vector<nTrigger> v = new Vector<nTrigger>();
        for (Object t : ns.getTrigger())
        {
            v.add(new nTrigger((fMetaTrigger) t));
        }
        return v;
    }

    @Test
    public void calendarTriggersShowTheirDaysAndTime() throws Exception
    {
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
        assertEquals("12", weekly.getHour());
        assertEquals("30", weekly.getMinutes());
        assertNull(weekly.getDay());

        nTrigger hourly = t.elementAt(1);
        assertEquals(nTrigger.HOURLY, hourly.getType());
        assertEquals("15", hourly.getDay());
        assertEquals("-1", hourly.getHour());
        assertEquals("5", hourly.getMinutes());

        nTrigger yearly = t.elementAt(2);
        assertEquals(nTrigger.DAY_OF_YEAR, yearly.getType());
        assertEquals("25", yearly.getDay());
        assertEquals("12", yearly.getMonth());
        assertFalse(yearly.onMonday());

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
        nTrigger when = t.elementAt(0);
        assertFalse(when.isCalendar());
        assertEquals(nTrigger.CONDITION, when.getType());
        assertFalse(when.onMonday());
        assertNull(when.getHour());
        assertEquals(1, when.getTasks().size());
        assertEquals(2, when.getElseTasks().size());
        assertFalse(when.getElseTasks().elementAt(1).isCalendar());
        assertEquals("", when.getElseTasks().elementAt(1).getTaskParameter());
    }

    /**
     * The uses of a multicast interface reach the realm as the bits its driver manager looks up:
     * cluster 1, data groups 2, channels 4, status updates 8.
     */
    @Test
    public void multicastUsesMapToTheRealmsBits() throws Exception
    {
        nMulticastConfiguration mc = new nMulticastConfiguration("239.0.0.1", "127.0.0.1", true);
        fMulticastConfig config = mc.getConfig();
        assertEquals(0, config.getMulticastUse());

        mc.setUseForCluster(true);
        mc.setUseForChannel(true);
        assertEquals(1 | 4, config.getMulticastUse());
        mc.setUseForStatusUpdates(true);
        mc.setUseForDataGroups(true);
        mc.setUseForChannel(false);
        assertEquals(1 | 2 | 8, config.getMulticastUse());
        assertTrue(mc.isUseForDataGroups());
        assertFalse(mc.isUseForChannels());
        assertEquals("239.0.0.1", config.getMulticastAddress());

        mc.setMode((byte) 1);
        assertEquals("NACK-WINDOW", nMulticastConfiguration.Mode[mc.getMode()]);
    }
}
