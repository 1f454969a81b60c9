package com.zalvavio.foundation.filters;

/**
 * Operator codes of the event rules, and the switches that change how rules and message
 * selectors compare.
 */
public final class fEventRuleConstants
{
	public static final int EQUALS = 10;
	public static final int LESS_THAN = 11;
	public static final int LESS_THAN_OR_EQUAL = 12;
	public static final int GREATER_THAN = 13;
	public static final int GREATER_THAN_OR_EQUAL = 14;
	public static final int NOT_EQUALS = 15;
	public static final int STARTS_WITH = 16;
	public static final int CONTAINS = 17;
	public static final int ENDS_WITH = 18;

	/**
	 * When false, text is compared without regard to case.
	 */
	public static boolean isCaseSenstive = true;

	/**
	 * The extended selector syntax: text is converted to a number where a number is compared or
	 * computed with it. Off by default, as in standard JMS.
	 */
	private static volatile boolean sSupportExtended = false;

	private fEventRuleConstants()
	{
	}

	public static boolean canSupportExtended()
	{
		return sSupportExtended;
	}

	public static void setSupportExtended(boolean aSupport)
	{
		sSupportExtended = aSupport;
	}
}
