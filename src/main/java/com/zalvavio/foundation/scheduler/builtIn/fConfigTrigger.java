/*
 * Follows one configuration item and compares its current value with a configured value. setup
 * parses the parameters, reads the item once from its group and registers for changes. After that,
 * configure re-reads the item on each group update and notifies observers. evaluate compares the
 * last value read, and close unregisters.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Queue;

/**
 * Trigger on a configuration value: Config(group, key) == value. Numbers compare as numbers with
 * any operand; other values only with == and !=.
 */
public class fConfigTrigger extends fTrigger implements fConfigurationListener
{
	private static final long serialVersionUID = 1L;

	private String myGroup;
	private String myKey;
	private String myValue;
	/**
	 * Written by configure and read by evaluate with no lock; volatile makes each new value
	 * visible to evaluate.
	 */
	private volatile String myCurrentValue;

	public fConfigTrigger()
	{
		super("Config", "Triggers on the value of a configuration item");
	}

	@Override
	public fTrigger initialise(Queue<String> aParameters)
	{
		fConfigTrigger trigger = new fConfigTrigger();
		trigger.setup(aParameters);
		return trigger;
	}

	/**
	 * Parameters: namespace, group, key, operand, value
	 */
	public void setup(Queue<String> aParameters)
	{
		aParameters.poll();
		myGroup = aParameters.poll();
		myKey = aParameters.poll();
		setupOperand(aParameters.poll());
		myValue = aParameters.poll();
		// If getGroup throws, no listener is added and the current value stays null, so evaluate
		// keeps returning false.
		try
		{
			fConfigObject group = fConfigManager.getGroup(myGroup);
			read(group);
			fConfigManager.addConfigListener(myGroup, this);
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sWarning, e);
		}
	}

	private void read(fConfigObject aGroup)
	{
		fConfigObjectItem item = aGroup == null ? null : aGroup.find(myKey);
		myCurrentValue = item == null ? null : item.getValue();
	}

	public void configure(fConfigObject aGroup)
	{
		read(aGroup);
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean evaluate()
	{
		String current = myCurrentValue;
		if (current == null || myValue == null)
		{
			return false;
		}
		try
		{
			// Numeric only when both values parse as long: "10" against "5" goes to compare, while
			// "10" against "abc" throws here and falls to the text rules.
			return compare(Long.parseLong(current.trim()), Long.parseLong(myValue.trim()));
		}
		catch (NumberFormatException e)
		{
			// Text compares ignoring case, so "on" == "ON" is true, and any operand other than ==
			// or != gives false.
			if (myOperand == EQUAL)
			{
				return current.equalsIgnoreCase(myValue);
			}
			if (myOperand == NOT_EQUAL)
			{
				return !current.equalsIgnoreCase(myValue);
			}
			return false;
		}
	}

	@Override
	public String getValue()
	{
		return myCurrentValue == null ? "" : myCurrentValue;
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = super.getParameterNames();
		names.put("group", "The configuration group");
		names.put("key", "The configuration key in the group");
		names.put("value", "The value to compare with");
		return names;
	}

	@Override
	public void close()
	{
		try
		{
			fConfigManager.removeConfigListener(myGroup, this);
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sWarning, e);
		}
	}
}
