package com.zalvavio.foundation.metric;

/**
 * One reading of a metric: a value and the maximum it can reach.
 */
public class fMetricData
{
	private final fMetricType myType;
	private final long myValue;
	private final long myMaxValue;

	public fMetricData(fMetricType aType, long aValue, long aMaxValue)
	{
		myType = aType;
		myValue = aValue;
		myMaxValue = aMaxValue;
	}

	public fMetricType getType()
	{
		return myType;
	}

	public long getValue()
	{
		return myValue;
	}

	public long getMaxValue()
	{
		return myMaxValue;
	}
}
