/*
 * Combines rules with AND, OR or XOR and evaluates them strictly left to right, with no operator
 * precedence. Each entry pairs a rule with the operator that joins it to the result so far.
 * isMatch calls each rule's equals, which means a match test, so filters can nest, and compareTo
 * checks the entries pairwise.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.collections.Vector;

/**
 * This manages a set of Rules combined with AND, OR or XOR.
 * Rules are evaluated in the order added.
 */
public class fFilter implements fRule
{
    /**
     * Version of this class
     */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.14 $";

	/**
	 * Operator codes stored with each rule; any other code is evaluated as AND.
	 */
	public static final int OR = 1;
	public static final int XOR = 2;
	public static final int AND = 3;

	private final String myName;
	private final Vector myRules = new Vector<fRuleOperation>();

	public fFilter()
	{
		this("Unknown");
	}

	public fFilter(String aName)
	{
		myName = aName;
	}

	public String getName()
	{
		return myName;
	}

	/**
	 * Rules added without an operator are joined with AND.
	 */
	public void addRule(fRule anEventRule)
	{
		myRules.addElement(new fRuleOperation(AND,anEventRule));
	}

	public void addRule(fRule anEventRule,int anOperation)
	{
		myRules.addElement(new fRuleOperation(anOperation,anEventRule));
	}

	/**
	 * The rules with their operators, in the order added
	 */
	@SuppressWarnings("unchecked")
	public java.util.List<fRuleOperation> getRules()
	{
		// Returns the filter's own list, not a copy, so changes made through it alter later
		// evaluation.
		return myRules;
	}

	public boolean compareTo(fRule anEventRule)
	{
		if (!(anEventRule instanceof fFilter))
			return false;
		fFilter rule = (fFilter)anEventRule;
		if (myRules.size() != rule.myRules.size())
			return false;
		for (int i=0;i<myRules.size();i++)
		{
			fRuleOperation op1 = (fRuleOperation)myRules.elementAt(i);
			fRuleOperation op2 = (fRuleOperation)rule.myRules.elementAt(i);
			if (!op1.compareTo(op2))
				return false;
		}
		return true;
	}

	public boolean equals(Object anEvent)
	{
		return isMatch(anEvent);
	}

    public int hashCode()
    {
        return 1;
    }


	/**
	 * Determine if the rule is true or false
	 */
	public boolean isMatch(Object anEvent)
	{
		// The first rule's operator is treated as AND, so with ret starting true the result begins
		// as that rule's outcome; an empty filter matches.
		boolean first = true;
		boolean ret = true;
		for (int i=0;i<myRules.size();i++)
		{
			fRuleOperation ruleOp = (fRuleOperation)myRules.elementAt(i);
			int tmpOp = ruleOp.getOperation();
			fRule rule = ruleOp.getRule();
			if(first)
			{
				tmpOp = AND;
				first = false;
			}
			switch (tmpOp)
			{
				// AND skips the rule once the result is false, and OR skips it once the result is
				// true. Example: A, OR B, AND C with A false, B true and C false gives (false or
				// true) and false, which is false.
				case fFilter.AND:
					if(ret)
						ret = rule.equals(anEvent);
				break;
				case fFilter.OR:
					if(!ret)
						ret |= rule.equals(anEvent);
				break;
				case fFilter.XOR:
					ret ^= rule.equals(anEvent);
					break;
				default:
					ret = ret && rule.equals(anEvent);
					break;
			}
		}
		return ret;
	}

	public String toString()
	{
		return toString(0);
	}

	public String toString(int aLevel)
	{
		aLevel++;
		StringBuilder trace = new StringBuilder();
		for (int i=0;i<(aLevel*2);i++)
		{
			trace.append(" ");
		}
		trace.append("<fFilter Name> = ").append(myName).append("\n");
		if (myRules.size() == 0)
		{
			return trace.toString();
		}

		for (int i=0;i<myRules.size();i++)
		{
			fRuleOperation ruleOp = (fRuleOperation)myRules.elementAt(i);
			trace.append("<class = ").append(ruleOp.getRule().getClass().toString()).append(">");
			trace.append(ruleOp.toString(aLevel));
		}
		return trace.toString();
	}
}
