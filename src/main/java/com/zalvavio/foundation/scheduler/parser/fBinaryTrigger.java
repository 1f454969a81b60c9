package com.zalvavio.foundation.scheduler.parser;

import java.util.LinkedList;

/**
 * Two script triggers joined by AND or OR, as in "when (a(...) and b(...))". The linker builds
 * each side and combines them with the factory's AND or OR trigger; the tasks belong to the
 * binary trigger itself.
 */
public class fBinaryTrigger extends fMetaTrigger
{
	public static final int AND = 1;
	public static final int OR = 2;

	private fMetaTrigger myLHS;
	private fMetaTrigger myRHS;
	private int myOperation;

	public fBinaryTrigger()
	{
		super();
	}

	public fBinaryTrigger(fMetaTrigger aLHS, int anOperation, fMetaTrigger aRHS)
	{
		super(anOperation == AND ? "AND" : "OR", new LinkedList<String>());
		myLHS = aLHS;
		myRHS = aRHS;
		myOperation = anOperation;
	}

	public fMetaTrigger getLHS()
	{
		return myLHS;
	}

	public fMetaTrigger getRHS()
	{
		return myRHS;
	}

	/**
	 * @return AND (1) or OR (2)
	 */
	public int getOperation()
	{
		return myOperation;
	}

	public boolean isCalendar()
	{
		return false;
	}

	/**
	 * The condition alone, as the script writes it
	 */
	public String conditionString()
	{
		return "(" + condition(myLHS) + (myOperation == AND ? " and " : " or ") + condition(myRHS) + ")";
	}

	private static String condition(fMetaTrigger aTrigger)
	{
		if (aTrigger instanceof fBinaryTrigger)
		{
			return ((fBinaryTrigger) aTrigger).conditionString();
		}
		String text = aTrigger.toString();
		// "when name(params)\n {...": the condition is the text between "when " and the first
		// newline.
		int start = text.indexOf(' ') + 1;
		int end = text.indexOf('\n');
		return end > start ? text.substring(start, end) : text;
	}

	/**
	 * The task lists are written as fMetaTrigger writes them; only the condition before them differs.
	 */
	public String toString()
	{
		String text = super.toString();
		return "when " + conditionString() + text.substring(text.indexOf('\n'));
	}
}
