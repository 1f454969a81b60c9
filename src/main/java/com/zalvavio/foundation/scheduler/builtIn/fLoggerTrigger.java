/*
 * Fires when a log message contains a given text. A prototype may hold a list of loggers, which
 * initialise hands to each new trigger. setup skips the name and realm, reads the operand and
 * pattern, then listens either on each listed logger or on fLogger.log. Every message reported
 * sets found and notifies observers, and evaluate returns that latest result. close removes the
 * listener from the same place setup added it.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.List;
import java.util.Queue;

public class fLoggerTrigger extends fTrigger implements fLogListener
{
	private String myPattern = null;
	/**
	 * Holds the outcome of the last message only. With pattern "ERR", messages "ERR x" then "ok"
	 * leave it false.
	 */
	private boolean found = false;
	/**
	 * The loggers watched; null watches the realm log through fLogger.
	 */
	private List<fLogging> myLoggers = null;

	public fLoggerTrigger()
	{
		super("Logger", "This monitors the Realm Servers logs looking for the specified pattern");
	}

	/**
	 * A trigger watching the messages of these loggers
	 */
	public fLoggerTrigger(List<fLogging> aLoggers)
	{
		this();
		myLoggers = aLoggers;
	}

	@Override
	public fTrigger initialise(Queue<String> aParameters)
	{
		fLoggerTrigger trgr = new fLoggerTrigger(myLoggers);
		trgr.setup(aParameters);
		return trgr;
	}

	public void setup(Queue<String> aRequest)
	{
		aRequest.poll();  // name
		aRequest.poll();  // realm name
		String op = aRequest.poll();
		super.setupOperand(op);
		// The pattern is set before the listener is added, so reports arriving after registration
		// find it in place.
		myPattern = aRequest.poll();
		if (myLoggers != null)
		{
			for (fLogging logger : myLoggers)
			{
				logger.addLogListener(this);
			}
		}
		else
		{
			fLogger.log.addListener(this);
		}
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("Operand", "This can be " + "==");
		names.put("value", "This is the sub string to be matched within the message");
		return names;
	}

	@Override
	public String getValue()
	{
		return "";
	}

	@Override
	public boolean evaluate()
	{
		return found;
	}

	public void report(int level, String aMessageString)
	{
		// The level is ignored; every message is matched the same way.
		report(aMessageString);
	}

	public void report(String aMessageString)
	{
		found = aMessageString.contains(myPattern);
		setChanged();
		notifyObservers();
	}

	@Override
	public void close()
	{
		// Uses the same branch as setup, so the trigger is removed from exactly where it was
		// added.
		if (myLoggers != null)
		{
			for (fLogging logger : myLoggers)
			{
				logger.deleteLogListener(this);
			}
		}
		else
		{
			fLogger.log.delListener(this);
		}
	}

	public String help()
	{
		String helpStr = "Logger trigger.\n";
		helpStr += "Logger : Searchs the log messages to see if contains the text specified in the == part\n";
		return helpStr;
	}

}
