/*
 * Looks up action tasks and triggers by configuration name, and lists the available names.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Vector;

public interface fInstanceFactory
{		
	public Vector<String> getTaskNames();

	public Vector<String> getTriggerNames();

	public fTrigger getTrigger(String name);

	public fActionTask getTask(String name);
}
