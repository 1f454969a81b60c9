/*
 * Counts the realm audit entries that match a type, operation and optional object, and compares
 * that count with a configured value. initialise makes a fresh trigger whose setup parses the
 * parameters and, when fAudit.log exists, registers it as a listener. The log then passes each
 * entry to report, which filters it, raises the count and notifies observers, while evaluate
 * compares the count. close removes the listener, so each initialised trigger needs it.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fAuditListener;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

/**
 * Trigger on the realm's audit log: counts the audit entries of a type and operation (named as in
 * fAudit.sTypes and fAudit.sOperations) written since the trigger started, and compares the
 * count: Audit(ChannelACL, Modify) &gt; 0. A third argument limits it to entries about one
 * object.
 */
public class fAuditTrigger extends fTrigger implements fAuditListener
{
	/**
	 * Indexes into fAudit.sTypes and fAudit.sOperations; -1 turns that filter off in report.
	 */
	private int myType = -1;
	private int myOperation = -1;
	private String myObject;
	private long myValue;
	/**
	 * Starts at 0 in each new trigger, so only entries reported after setup are counted.
	 */
	private volatile long myCount = 0;

	public static void setupTriggerList(Vector<fTrigger> aTriggers)
	{
		aTriggers.addElement(new fAuditTrigger());
	}

	public fAuditTrigger()
	{
		super("Audit", "Counts audit entries of a type and operation, parameters (type, operation[, object])");
	}

	@Override
	public fTrigger initialise(Queue<String> aParameters)
	{
		fAuditTrigger trigger = new fAuditTrigger();
		trigger.setup(aParameters);
		return trigger;
	}

	/**
	 * Parameters: namespace, type, operation, optional object, then operand and value
	 */
	public void setup(Queue<String> aParameters)
	{
		aParameters.poll();
		List<String> rest = new ArrayList<String>(aParameters);
		if (rest.size() >= 2)
		{
			// The operand and value are the last two parameters, taken from the end so the object
			// stays optional: [ChannelACL, Modify, >, 0] removes index 2 (>), then the new last
			// element (0), leaving [ChannelACL, Modify].
			setupOperand(rest.remove(rest.size() - 2));
			myValue = Long.parseLong(rest.remove(rest.size() - 1).trim());
		}
		// A missing or unknown name gives -1, so entries are then matched on any type or
		// operation.
		myType = rest.size() > 0 ? fAuditTask.indexOf(fAudit.sTypes, rest.get(0)) : -1;
		myOperation = rest.size() > 1 ? fAuditTask.indexOf(fAudit.sOperations, rest.get(1)) : -1;
		myObject = rest.size() > 2 ? rest.get(2) : null;
		if (fAudit.log != null)
		{
			fAudit.log.addListener(this);
		}
	}

	public void report(fBaseEvent anEvent)
	{
		fEventDictionary dict = anEvent.getDictionary();
		if (dict == null)
		{
			return;
		}
		Object type = dict.get("TYPE");
		Object operation = dict.get("OP");
		if (myType >= 0 && !(type instanceof Number && ((Number) type).intValue() == myType))
		{
			return;
		}
		if (myOperation >= 0 && !(operation instanceof Number && ((Number) operation).intValue() == myOperation))
		{
			return;
		}
		if (myObject != null && !myObject.equals(dict.get("OBJ")))
		{
			return;
		}
		myCount++;
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean evaluate()
	{
		return compare(myCount, myValue);
	}

	@Override
	public String getValue()
	{
		return myCount + "";
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = super.getParameterNames();
		names.put("type", "The audit type, for example Realm or Channel");
		names.put("operation", "The audit operation, for example Create or Modify");
		names.put("value", "The number of entries to compare with");
		return names;
	}

	@Override
	public void close()
	{
		if (fAudit.log != null)
		{
			fAudit.log.delListener(this);
		}
	}
}
