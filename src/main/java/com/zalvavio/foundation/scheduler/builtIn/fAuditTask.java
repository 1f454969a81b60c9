package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

/**
 * Scheduler task that writes an entry to the realm's audit log:
 * Audit.report(type, operation, object), with the type and operation named as in fAudit.sTypes
 * and fAudit.sOperations (for example Channel, Modify). The subject is the script's owner.
 */
public class fAuditTask extends fActionTask
{
	private int myType;
	private int myOperation;
	private String myObject;

	public static void setupTaskList(Vector<fActionTask> aTasks)
	{
		aTasks.addElement(new fAuditTask("Audit", "Writes to the realm audit log"));
		aTasks.addElement(new fAuditTask("Audit.report", "Writes an audit entry, parameters (type, operation, object)"));
	}

	public fAuditTask(String aName, String aDescription)
	{
		super(aName, aDescription);
	}

	/**
	 * @return the index of aName in aNames ignoring case, or -1
	 */
	static int indexOf(String[] aNames, String aName)
	{
		for (int i = 0; aName != null && i < aNames.length; i++)
		{
			if (aNames[i].equalsIgnoreCase(aName))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("type", "The audit type, for example Realm or Channel");
		names.put("operation", "The audit operation, for example Create or Modify");
		names.put("object", "The name of the object the entry is about");
		return names;
	}

	/**
	 * Parameters: namespace, action, type, operation, object
	 *
	 * @return the task, or null for an unknown action, type or operation
	 */
	@Override
	public fActionTask initialise(Queue<String> aParameters)
	{
		fAuditTask task = new fAuditTask(getName(), getDescription());
		aParameters.poll();
		String action = aParameters.poll();
		task.myType = indexOf(fAudit.sTypes, aParameters.poll());
		task.myOperation = indexOf(fAudit.sOperations, aParameters.poll());
		task.myObject = aParameters.poll();
		if (!"report".equalsIgnoreCase(action) || task.myType < 0 || task.myOperation < 0)
		{
			return null;
		}
		if (task.myObject == null)
		{
			task.myObject = "";
		}
		return task;
	}

	@Override
	public void execute()
	{
		if (fAudit.log == null)
		{
			myStatus = Failure;
			return;
		}
		try
		{
			String subject = mySubject == null ? "scheduler" : mySubject.toString();
			fAudit.log.audit(subject, myObject, myType, myOperation);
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
		return "Audit task.\nAudit.report(<type>, <operation>, <object>) : writes an audit entry\n";
	}
}
