package com.zalvavio.foundation.filters;

import java.io.Serializable;

/**
 * Represents a rule Operation
 */
public final class fRuleOperation implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Version of this class
     */
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $";

	private final int myOperation;
	private final fRule myRule;

	/**
	 * Holds the operator joining this rule to the result of the rules before it.
	 */
	public fRuleOperation(int aOperation, fRule anEventRule)
	{
		myRule = anEventRule;
		myOperation = aOperation;
	}

	/**
	 * @return Returns the operation.
	 */
	public int getOperation()
	{
		return myOperation;
	}

	/**
	 * @return Returns the rule.
	 */
	public fRule getRule()
	{
		return myRule;
	}

	/**
	 * @param anEventRule Operation to compare to
	 * @return true if operation and rule are the same, otherwise false
	 */
	public boolean compareTo(fRuleOperation anEventRule)
	{
		// Operators must be identical codes, so an unknown code and AND differ here even though
		// both evaluate as AND.
		if (myOperation != anEventRule.myOperation)
			return false;
		if (myRule.compareTo(anEventRule.myRule))
			return true;
		return false;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return toString(0);
	}

	public String toString(int aLevel)
	{
		aLevel++;
		StringBuffer pad = new StringBuffer();
		// Padding is aLevel plus one spaces.
		for (int i=0;i<aLevel;i++)
		{
			pad.append(" ");
		}
		String tmp = pad.toString();
		switch (myOperation)
		{
		case fFilter.AND:
			tmp += "AND ";
			break;
		case fFilter.OR:
			tmp += "OR ";
			break;
		case fFilter.XOR:
			tmp += "XOR ";
			break;
		// Unknown codes print as AND, matching how fFilter evaluates them.
		default:
			tmp += "AND ";
			break;
		}
		return tmp+myRule.toString(aLevel);
	}
}
