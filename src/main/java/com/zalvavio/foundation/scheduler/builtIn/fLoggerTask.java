/*
 * Builds scheduler tasks that write a message to a log, change the global log level, or roll the
 * log file. setupTaskList adds four prototypes, and its two-argument form also gives them a
 * logger, which initialise copies into each new task. initialise reads a name and a command word,
 * which it turns into a command code with its argument. execute acts on that code: report writes
 * to the given logger or, when there is none, to fLogger's audit stream. setlevel and roll always
 * go to fLogger.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

public class fLoggerTask extends fActionTask
{

	private String myMessage = "Blank Message, use ('your string here')";
	/**
	 * Command codes: 0 does nothing, 1 report, 2 setlevel, 3 roll.
	 */
	private int myCommand = 0;
	/**
	 * Read when the task is built, so a setlevel with no usable level sets the level that was in
	 * force at initialise time.
	 */
	private int myLevel = fLogger.getLogLevel();
	/**
	 * The logger reports go to; null writes to the realm log through fLogger.
	 */
	private fLogging myLogger = null;

	public static void setupTaskList(Vector<fActionTask> aRules)
	{
		aRules.add(new fLoggerTask("Logger", "Nirvana Realms logger task"));
		aRules.add(new fLoggerTask("Logger.report", "Logs an entry into the Nirvana realms log file"));
		aRules.add(new fLoggerTask("Logger.setlevel", "Logs an entry into the Nirvana realms log file"));
		aRules.add(new fLoggerTask("Logger.roll", "Logs an entry into the Nirvana realms log file"));
	}

	/**
	 * As setupTaskList(Vector), with the tasks reporting to aLogger
	 */
	public static void setupTaskList(Vector<fActionTask> aRules, fLogging aLogger)
	{
		// Only the entries from this size on get the logger, leaving earlier entries in aRules
		// untouched.
		int first = aRules.size();
		setupTaskList(aRules);
		for (int i = first; i < aRules.size(); i++)
		{
			((fLoggerTask) aRules.elementAt(i)).myLogger = aLogger;
		}
	}

	public fLoggerTask(String aName, String aDescription)
	{
		super(aName, aDescription);
	}

	@Override
	public void execute()
	{
		switch (myCommand)
		{
		case 1:
			if (myLogger != null)
			{
				// The entry reads "<name>message", e.g. "<n1>hi" for name "n1" and message "hi".
				myLogger.log("<" + myName + ">" + myMessage);
			}
			else
			{
				fLogger.println(fLogger.sAudit, "<" + myName + ">" + myMessage);
			}
			break;
		case 2:
			fLogger.setLogLevel(myLevel);
			break;
		case 3:
			fLogger.rollFile();
			break;
		}
	}

	@Override
	public fActionTask initialise(Queue<String> aParameters)
	{
		fLoggerTask task = new fLoggerTask(super.getName(), super.getDescription());
		// Copies the prototype's logger so tasks built from a logger-bound prototype report there
		// too.
		task.myLogger = myLogger;
		// The first parameter becomes the name shown in reports, and the second the command.
		task.myName = aParameters.poll();
		// The queue needs at least two entries, otherwise cmd is null and equalsIgnoreCase throws.
		// An unknown word leaves the code at 0.
		String cmd = aParameters.poll();
		if (cmd.equalsIgnoreCase("report"))
		{
			task.myCommand = 1;
			if (aParameters.size() != 0)
			{
				task.myMessage = aParameters.poll();
			}
		}
		else if (cmd.equalsIgnoreCase("setlevel"))
		{
			task.myCommand = 2;
			if (aParameters.size() != 0)
			{
				String level = aParameters.poll();
				// A level that is not an integer keeps the default level.
				try
				{
					task.myLevel = Integer.parseInt(level);
				}
				catch (Exception e)
				{

				}
			}
		}
		else if (cmd.equalsIgnoreCase("roll"))
		{
			task.myCommand = 3;
		}
		return task;
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("Name", "Action to perform, can be 'report', 'roll', 'setlevel'");
		names.put("message", "Message to write to the log file, valid if report");
		names.put("level", "New level to set the log file, valid if setlevel");
		return names;
	}

	@Override
	public void close()
	{

	}

	@Override
	public String help()
	{

		String helpStr = "Logger task.\n";

		helpStr += "Logger.report(\"Text\") : Places the text into the Nirvana Realms log file\n";
		helpStr += "Logger.setlevel(<log value>) : Sets the Nirvana Realms current log level\n";
		helpStr += "Logger.roll() : Closes the Nirvana Realms current log file, renames it and opens a new file\n";
		return helpStr;
	}

}
