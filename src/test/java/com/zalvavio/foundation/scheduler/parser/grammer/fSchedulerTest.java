/*
 * Tests the fScheduler script parser, given the task and trigger names a script may use. The valid
 * script must parse into one namespace with its initial tasks and four triggers. In the when
 * trigger, and binds tighter than or, and the declared value replaces its name. Each malformed
 * script must make evaluate throw ParseException and make validate return a message; validate
 * returns null for the valid script.
 */
package com.zalvavio.foundation.scheduler.parser.grammer;

import com.zalvavio.foundation.scheduler.parser.fBinaryTrigger;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class fSchedulerTest
{
	/**
	 * Only these names are accepted; Logger.shout and the trigger Nothing in the bad scripts are
	 * absent, so those scripts are rejected.
	 */
	private static final Vector<String> TASKS = new Vector<String>(Arrays.asList("Logger.report", "Logger.roll", "Store.purge", "MemoryManager.flush"));
	private static final Vector<String> TRIGGERS = new Vector<String>(Arrays.asList("Store.numOfEvents", "MemoryManager", "Timer"));

	private static final String SCRIPT = "scheduler realmLogSchedule {\n"
			+ "  declare limit = 1000;\n"
			+ "  initialise {\n"
			+ "    Logger.report(\"auto roll initialised\");\n"
			+ "  }\n"
			+ "  // purge when big and short of memory, or after a minute\n"
			+ "  when Store.numOfEvents(orders) > limit and MemoryManager >= 90 or Timer(t) == 60 {\n"
			+ "    Store.purge(orders, 0, -100);\n"
			+ "  } else {\n"
			+ "    MemoryManager.flush(true)\n"
			+ "  }\n"
			+ "  every 0:00 { Logger.roll(); }\n"
			+ "  every mon, fri 12:30 { Logger.roll(); }\n"
			+ "  every 25/12 *:05 { Logger.roll(); }\n"
			+ "}";

	private static String params(fMetaTask aTask)
	{
		// The namespace passed in comes first in each parameter list, hence the leading "ns" in
		// every expected string.
		return aTask.getParameters("ns").toString();
	}

	private static String params(fMetaTrigger aTrigger)
	{
		return aTrigger.getParameters("ns").toString();
	}

	@Test
	public void validScriptGivesNamespaceTasksAndTriggers() throws Exception
	{
		fScheduler parser = new fScheduler(new StringReader(SCRIPT), TASKS, TRIGGERS);
		parser.evaluate();
		Vector<fMetaNamespace> spaces = parser.getNameSpace();
		assertEquals(1, spaces.size());
		fMetaNamespace space = spaces.elementAt(0);
		assertEquals("realmLogSchedule", space.getName());

		Vector<?> init = space.getInitialTasks();
		assertEquals(1, init.size());
		assertEquals("[ns, report, auto roll initialised]", params((fMetaTask) init.elementAt(0)));

		Vector<?> triggers = space.getTrigger();
		assertEquals(4, triggers.size());
		// and binds tighter than or: ((numOfEvents and memory) or timer)
		fBinaryTrigger or = (fBinaryTrigger) triggers.elementAt(0);
		assertEquals(fBinaryTrigger.OR, or.getOperation());
		fBinaryTrigger and = (fBinaryTrigger) or.getLHS();
		assertEquals(fBinaryTrigger.AND, and.getOperation());
		// The declared limit is replaced by its value 1000, and the trigger's own name,
		// numOfEvents, comes last.
		assertEquals("[ns, orders, >, 1000, numOfEvents]", params(and.getLHS()));
		assertEquals("[ns, >=, 90]", params(and.getRHS()));
		assertEquals("[ns, t, ==, 60]", params(or.getRHS()));
		assertEquals("[ns, purge, orders, 0, -100]", params(or.getTasks().elementAt(0)));
		// The else task parses even though the script gives MemoryManager.flush(true) no closing
		// semicolon.
		assertEquals("[ns, flush, true]", params(or.getElseTasks().elementAt(0)));

		fMetaTrigger daily = (fMetaTrigger) triggers.elementAt(1);
		assertTrue(daily.isCalendar());
		assertEquals("DayOfWeek", daily.getName());
		// The last two numbers are the hour and minute from the script; the first comes from the
		// day list, 127 when none is given and 34 for "mon, fri".
		assertEquals("[127, 0, 0]", daily.getParameters(null).toString());
		assertEquals("[34, 12, 30]", ((fMetaTrigger) triggers.elementAt(2)).getParameters(null).toString());
		fMetaTrigger yearly = (fMetaTrigger) triggers.elementAt(3);
		assertEquals("DayOfYear", yearly.getName());
		// From "25/12 *:05": day 25, month 12, -1 for the * hour, minute 5.
		assertEquals("[25, 12, -1, 5]", yearly.getParameters(null).toString());
	}

	@Test
	public void malformedScriptsAreRejected() throws Exception
	{
		// In order: a missing closing brace, an unknown task, an unknown trigger, hour 25, a
		// comparison without a value, an unterminated string and an empty script.
		String[] bad = {
				"scheduler s { initialise { Logger.report(\"x\"); }",
				"scheduler s { initialise { Logger.shout(\"x\"); } }",
				"scheduler s { when Nothing > 1 { Logger.roll(); } }",
				"scheduler s { every 25:00 { Logger.roll(); } }",
				"scheduler s { when MemoryManager > { Logger.roll(); } }",
				"scheduler s { initialise { Logger.report(\"x); } }",
				""};
		for (String script : bad)
		{
			fScheduler parser = new fScheduler(new StringReader(script), TASKS, TRIGGERS);
			try
			{
				parser.evaluate();
				fail("accepted: " + script);
			}
			catch (ParseException expected)
			{
				assertNotNull(expected.getMessage());
			}
			assertNotNull(script, parser.validate(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))));
		}
		// A parser built on an empty reader still validates SCRIPT, so validate checks the stream
		// it is given rather than the parser's own reader.
		assertNull(new fScheduler(new StringReader(""), TASKS, TRIGGERS).validate(new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.UTF_8))));
	}
}
