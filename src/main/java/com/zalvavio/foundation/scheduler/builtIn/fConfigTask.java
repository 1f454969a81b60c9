package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;

/**
 * Scheduler task that changes a configuration value: Config(group, key, value). The group's
 * listeners are told, so the change takes effect at once.
 */
public class fConfigTask extends fActionTask
{
	private String myGroup;
	private String myKey;
	private String myValue;

	public fConfigTask()
	{
		super("Config", "Changes a configuration value, parameters (group, key, value)");
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("group", "The configuration group");
		names.put("key", "The configuration key in the group");
		names.put("value", "The new value");
		return names;
	}

	/**
	 * Parameters: namespace, group, key, value
	 *
	 * @return the task, or null when a parameter is missing
	 */
	@Override
	public fActionTask initialise(Queue<String> aParameters)
	{
		fConfigTask task = new fConfigTask();
		aParameters.poll();
		task.myGroup = aParameters.poll();
		task.myKey = aParameters.poll();
		task.myValue = aParameters.poll();
		if (task.myGroup == null || task.myKey == null || task.myValue == null)
		{
			return null;
		}
		return task;
	}

	@Override
	public void execute()
	{
		try
		{
			fConfigManager.updateGroupConfig(myGroup, myKey, myValue, true);
			myStatus = Success;
		}
		catch (Exception e)
		{
			myStatus = Failure;
			fLogger.log.report(fLogger.sWarning, e);
		}
	}

	@Override
	public void close()
	{
	}

	@Override
	public String help()
	{
		return "Config task.\nConfig(<group>, <key>, <value>) : sets the configuration value\n";
	}
}
