package com.zalvavio.foundation.filters;

/**
 * Applies a rule operator (fEventRuleConstants) to a field value on the left and a rule value on
 * the right. Integral values compare as long, any floating value makes it double. The text
 * operators StartsWith, Contains and EndsWith only apply to text; on numbers they are false.
 */
final class fEventNumericFilters
{
	private fEventNumericFilters()
	{
	}

	static boolean compare(String aField, String aValue, int anOperation)
	{
		boolean ignoreCase = !fEventRuleConstants.isCaseSenstive;
		if (ignoreCase)
		{
			aField = aField.toUpperCase();
			aValue = aValue.toUpperCase();
		}
		switch (anOperation)
		{
			case fEventRuleConstants.STARTS_WITH:
				return aField.startsWith(aValue);
			case fEventRuleConstants.CONTAINS:
				return aField.contains(aValue);
			case fEventRuleConstants.ENDS_WITH:
				return aField.endsWith(aValue);
			default:
				return result(aField.compareTo(aValue), anOperation);
		}
	}

	static boolean compare(long aField, long aValue, int anOperation)
	{
		return result(Long.compare(aField, aValue), anOperation);
	}

	static boolean compare(double aField, double aValue, int anOperation)
	{
		if (Double.isNaN(aField) || Double.isNaN(aValue))
		{
			return anOperation == fEventRuleConstants.NOT_EQUALS;
		}
		return result(aField < aValue ? -1 : (aField > aValue ? 1 : 0), anOperation);
	}

	/**
	 * @param aComparison negative, 0 or positive as the field is below, equal to or above the value
	 */
	static boolean result(int aComparison, int anOperation)
	{
		switch (anOperation)
		{
			case fEventRuleConstants.EQUALS:
				return aComparison == 0;
			case fEventRuleConstants.LESS_THAN:
				return aComparison < 0;
			case fEventRuleConstants.LESS_THAN_OR_EQUAL:
				return aComparison <= 0;
			case fEventRuleConstants.GREATER_THAN:
				return aComparison > 0;
			case fEventRuleConstants.GREATER_THAN_OR_EQUAL:
				return aComparison >= 0;
			case fEventRuleConstants.NOT_EQUALS:
				return aComparison != 0;
			default:
				return false;
		}
	}
}
