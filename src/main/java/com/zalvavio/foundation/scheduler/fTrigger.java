package com.zalvavio.foundation.scheduler;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Queue;

/**
 * Base of all scheduler triggers. A trigger watches something, compares it with a value using
 * its operand, and tells its observers (the fTriggerExecutor) whenever the watched value may have
 * changed; the executor then calls evaluate().
 * <br>
 * The instances an fInstanceFactory holds are prototypes: initialise builds a new, configured
 * trigger from the parameters of a script, so the prototype itself is never configured.
 */
public abstract class fTrigger extends Observable
{
	/**
	 * Operand codes set by setupOperand: ==, <, >, <=, >= and !=
	 */
	public static final int EQUAL = 0;
	public static final int LESS_THAN = 1;
	public static final int GREATER_THAN = 2;
	public static final int LESS_OR_EQUAL = 3;
	public static final int GREATER_OR_EQUAL = 4;
	public static final int NOT_EQUAL = 5;

	private static final String[] sOperands = {"==", "<", ">", "<=", ">=", "!="};

	protected String myName;
	protected String myDescription;
	protected int myOperand = EQUAL;
	protected boolean traceEnabled = false;

	public fTrigger()
	{
	}

	public fTrigger(String aName, String aDescription)
	{
		myName = aName;
		myDescription = aDescription;
	}

	public String getName()
	{
		return myName;
	}

	public String getDescription()
	{
		return myDescription;
	}

	public boolean isTraceEnabled()
	{
		return traceEnabled;
	}

	public void setTraceEnabled(boolean trace)
	{
		traceEnabled = trace;
	}

	/**
	 * Sets myOperand from its text: == (or =), <, >, <=, >= and != (or <>). Anything else, or
	 * null, leaves ==.
	 */
	public void setupOperand(String anOperand)
	{
		myOperand = EQUAL;
		if (anOperand == null)
		{
			return;
		}
		String op = anOperand.trim();
		if (op.equals("="))
		{
			op = "==";
		}
		else if (op.equals("<>"))
		{
			op = "!=";
		}
		for (int i = 0; i < sOperands.length; i++)
		{
			if (sOperands[i].equals(op))
			{
				myOperand = i;
				return;
			}
		}
	}

	/**
	 * @return the text of the current operand
	 */
	public String getOperand()
	{
		return myOperand >= 0 && myOperand < sOperands.length ? sOperands[myOperand] : "";
	}

	/**
	 * Applies the operand to a current value and the configured value
	 */
	protected boolean compare(long aCurrent, long aValue)
	{
		switch (myOperand)
		{
			case EQUAL:
				return aCurrent == aValue;
			case LESS_THAN:
				return aCurrent < aValue;
			case GREATER_THAN:
				return aCurrent > aValue;
			case LESS_OR_EQUAL:
				return aCurrent <= aValue;
			case GREATER_OR_EQUAL:
				return aCurrent >= aValue;
			case NOT_EQUAL:
				return aCurrent != aValue;
			default:
				return false;
		}
	}

	/**
	 * @return true while the trigger's condition holds
	 */
	public abstract boolean evaluate();

	/**
	 * @return the current value of what the trigger watches, as text
	 */
	public abstract String getValue();

	/**
	 * Builds a configured trigger from script parameters: the namespace name comes first, then
	 * the trigger's own parameters
	 */
	public abstract fTrigger initialise(Queue<String> aParameters);

	/**
	 * Builds a trigger combining other, already built triggers. Only the AND and OR triggers
	 * combine; others refuse.
	 */
	public fTrigger initialiseBinary(Queue<Object> aTriggers)
	{
		throw new UnsupportedOperationException(getName() + " does not combine triggers");
	}

	/**
	 * The parameters the trigger takes, by name, with their descriptions
	 */
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("Operand", "This can be ==, <, >, <=, >= or !=");
		return names;
	}

	/**
	 * Stops watching. Called when the trigger's namespace is removed.
	 */
	public void close()
	{
	}

	public String help()
	{
		return getName() + " trigger.\n" + getDescription() + "\n";
	}

	public String toString()
	{
		return getName();
	}
}
