package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

/**
 * Event String Record Rule
 *
 */
public final class fEventStringRule extends fEventRule
{
    /**
     * Version of this class
     */
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.26 $";

	private String myKey;
	private Object myValue;
	private int myOperation;
	private boolean canIgnoreCase;
	private boolean doNegate;
	/**
	 * Set when the value is unquoted. The value then names a dictionary field whose content is
	 * compared at match time.
	 */
	private boolean requireLookup = false;
	/**
	 * Cleared when the key is quoted. The key text itself is then compared instead of a field.
	 */
	private boolean doDictionaryLookup = true;

	/**
	 * Constructs a fEventStringRule Object with the given parameters
	 * @param aKey Key (Dictionary)
	 * @param aValue String to find
	 * @param aOperation Operator
	 * @param ignoreCase Ignore the case
	 * @param negate Negate the operation
	 */
	public fEventStringRule(String aKey,Object aValue,int aOperation,boolean ignoreCase, boolean negate) throws ParseException
	{
		myKey = aKey;
		myValue = aValue;
		myOperation = aOperation;
		doNegate = negate;
		canIgnoreCase = ignoreCase;
		if(aValue instanceof String)
		{
			aValue = aValue.toString();
			if (canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
			{
				myValue = ((String)aValue).toUpperCase();
			}
			// Quoting decides meaning: "'abc'" becomes the literal abc, while an unchanged price
			// is looked up as a field. Non-string values stay literal.
			String tmpValue = convertString((String)aValue);
			if(tmpValue.equals(aValue))
			{
				requireLookup = true;
				myValue = aValue;
			}
			else
			{
				requireLookup = false;
				myValue = (canIgnoreCase || !fEventRuleConstants.isCaseSenstive) ? tmpValue.toUpperCase() : tmpValue;
			}

		}
		// The key follows the same quoting rule. It must be non-null and non-empty, since
		// convertString reads its first character.
		String tmpStr = convertString(myKey);
		if(tmpStr.equals(myKey))
		{
			doDictionaryLookup = true;
		}
		else
		{
			doDictionaryLookup = false;
			myKey = tmpStr;
		}
	}

	/**
	 * Strips one leading backquote or single quote and one trailing single quote, then collapses
	 * only the first doubled quote, so "'it''s'" becomes it's.
	 */
	protected static String convertString(String aStr)
	{
		String tmpValue = aStr;
		if (tmpValue.charAt(0) == '`')
		{
			tmpValue = tmpValue.substring(1, tmpValue.length());
		}
		else if (tmpValue.charAt(0) == '\'')
		{
			tmpValue = tmpValue.substring(1, tmpValue.length());
		}
		if (tmpValue.charAt(tmpValue.length()-1) == '\'')
		{
			tmpValue = tmpValue.substring(0, tmpValue.length()-1);
		}
		int escapeIndex = tmpValue.indexOf("''");
		if(escapeIndex != -1)
		{
			tmpValue = tmpValue.substring(0, escapeIndex)+tmpValue.substring(escapeIndex+1);
		}
		return tmpValue;
	}


	public boolean compareTo(fRule anEventRule)
	{
		if (!(anEventRule instanceof fEventStringRule))
			return false;
		fEventStringRule rule = (fEventStringRule)anEventRule;
		if (myKey.compareTo(rule.myKey) != 0)
		{
			return false;
		}
		// Values are compared as text, so Long 5 equals String "5". Negation must also agree.
		if (myValue.toString().compareTo(rule.myValue.toString()) != 0)
		{
			return false;
		}
		if (myOperation != rule.myOperation)
		{
			return false;
		}
		if (canIgnoreCase != rule.canIgnoreCase)
		{
			return false;
		}
		if (doNegate != rule.doNegate)
		{
			return false;
		}
		return true;
	}

	/**
	 * Determine if the rule is true or false
	 */
    public boolean isMatch(String anIdentifier, fEventDictionary anEventDictionary, byte[] anEventData)
    {
		// No dictionary means nothing to test, so the rule matches even when negated.
		if(anEventDictionary == null) return true;
		boolean ret = false;
		Object tmp3 = myValue;
		if(requireLookup && anEventDictionary != null)
		{
			// A missing referenced field fails the rule before negation is applied, so a negated
			// rule fails too.
			if(!anEventDictionary.containsKey(myValue.toString())) return false;
			tmp3 = anEventDictionary.get(myValue.toString());
		}
		Object tmp2 = myKey;
		if(doDictionaryLookup)
			tmp2 = fEventRule.getObject(anEventDictionary,myKey);
	    // The same holds for a missing key: the result is false regardless of doNegate.
	    if(tmp2 == null)
			return false;
		// Array fields match when any element matches.
		if(tmp2 instanceof Object[])
		{
			ret = checkArray(ret,tmp3,(Object[])tmp2);
		}
		else
		{
			ret = doCompare(tmp2,tmp3);
		}

		if (doNegate)
		{
			return !ret;
		}
		return ret;
    }


	/**
	 * Stops at the first match, and an empty array yields false. Nested arrays are descended
	 * unless the value itself is an array.
	 */
	private boolean checkArray(boolean ret,Object tmp3,Object[] obj)
	{
		Object[] tmpArray = obj;
		int x = 0;
		while(!ret && x < tmpArray.length)
		{
			if(tmpArray[x] instanceof Object[] && !(tmp3 instanceof Object[]))
			{
				ret = checkArray(ret,tmp3,(Object[])tmpArray[x]);
			}
			else
			{
				ret = doCompare(tmpArray[x],tmp3);
			}
			x++;
		}
		return ret;
	}

	/**
	 * String fields compare as text, and numeric fields dispatch on the value type. Any other
	 * field or value type yields false.
	 */
	private boolean doCompare(Object tmp2,Object tmp3)
	{
		boolean ret = false;
		if(tmp2 instanceof String)
		{
		   // An ignore-case rule folds the field as it folded its value.
		   if(canIgnoreCase)
			   return fEventNumericFilters.compare(((String)tmp2).toUpperCase(),tmp3.toString().toUpperCase(),myOperation);
		   return fEventNumericFilters.compare((String)tmp2,tmp3.toString(),myOperation);
		}
		if(tmp2 instanceof Double)
		{
			if(tmp3 instanceof Double)
				ret = fEventNumericFilters.compare(((Double)tmp2).doubleValue(),((Double)tmp3).doubleValue(),myOperation);
			else if(tmp3 instanceof Long)
				ret = fEventNumericFilters.compare(((Double)tmp2).doubleValue(),((Long)tmp3).longValue(),myOperation);
			else if(tmp3 instanceof Float)
				ret = fEventNumericFilters.compare(((Double)tmp2).doubleValue(),((Float)tmp3).floatValue(),myOperation);
			else if(tmp3 instanceof Integer)
				ret = fEventNumericFilters.compare(((Double)tmp2).doubleValue(),((Integer)tmp3).intValue(),myOperation);
			else if(tmp3 instanceof Short)
				ret = fEventNumericFilters.compare(((Double)tmp2).doubleValue(),((Short)tmp3).shortValue(),myOperation);
			else if(tmp3 instanceof String)
				ret = fEventNumericFilters.compare(tmp2.toString(),tmp3.toString(),myOperation);
			return ret;
		}
		else if(tmp2 instanceof Long)
		{
			if(tmp3 instanceof Double)
				ret = fEventNumericFilters.compare(((Long)tmp2).longValue(),((Double)tmp3).doubleValue(),myOperation);
			else if(tmp3 instanceof Long)
				ret = fEventNumericFilters.compare(((Long)tmp2).longValue(),((Long)tmp3).longValue(),myOperation);
			else if(tmp3 instanceof Float)
				ret = fEventNumericFilters.compare(((Long)tmp2).longValue(),((Float)tmp3).floatValue(),myOperation);
			else if(tmp3 instanceof Integer)
				ret = fEventNumericFilters.compare(((Long)tmp2).longValue(),((Integer)tmp3).intValue(),myOperation);
			else if(tmp3 instanceof Short)
				ret = fEventNumericFilters.compare(((Long)tmp2).longValue(),((Short)tmp3).shortValue(),myOperation);
			else if(tmp3 instanceof String)
				ret = fEventNumericFilters.compare(tmp2.toString(),tmp3.toString(),myOperation);
			return ret;
		}
		else if(tmp2 instanceof Integer)
		{
			if(tmp3 instanceof Double)
				ret = fEventNumericFilters.compare(((Integer)tmp2).intValue(),((Double)tmp3).doubleValue(),myOperation);
			else if(tmp3 instanceof Long)
				ret = fEventNumericFilters.compare(((Integer)tmp2).intValue(),((Long)tmp3).longValue(),myOperation);
			else if(tmp3 instanceof Integer)
				ret = fEventNumericFilters.compare(((Integer)tmp2).intValue(),((Integer)tmp3).intValue(),myOperation);
			else if(tmp3 instanceof Float)
				ret = fEventNumericFilters.compare(((Integer)tmp2).intValue(),((Float)tmp3).floatValue(),myOperation);
			else if(tmp3 instanceof Short)
				ret = fEventNumericFilters.compare(((Integer)tmp2).intValue(),((Short)tmp3).shortValue(),myOperation);
			else if(tmp3 instanceof String)
				ret = fEventNumericFilters.compare(tmp2.toString(),tmp3.toString(),myOperation);
			return ret;
		}
		else if(tmp2 instanceof Short)
		{
			if(tmp3 instanceof Double)
				ret = fEventNumericFilters.compare(((Short)tmp2).shortValue(),((Double)tmp3).doubleValue(),myOperation);
			else if(tmp3 instanceof Long)
				ret = fEventNumericFilters.compare(((Short)tmp2).shortValue(),((Long)tmp3).longValue(),myOperation);
			else if(tmp3 instanceof Integer)
				ret = fEventNumericFilters.compare(((Short)tmp2).shortValue(),((Integer)tmp3).intValue(),myOperation);
			else if(tmp3 instanceof Float)
				ret = fEventNumericFilters.compare(((Short)tmp2).shortValue(),((Float)tmp3).floatValue(),myOperation);
			else if(tmp3 instanceof Short)
				ret = fEventNumericFilters.compare(((Short)tmp2).shortValue(),((Short)tmp3).shortValue(),myOperation);
			else if(tmp3 instanceof String)
				ret = fEventNumericFilters.compare(tmp2.toString(),tmp3.toString(),myOperation);
			return ret;
		}
		else if(tmp2 instanceof Float)
		{
			if(tmp3 instanceof Double)
				ret = fEventNumericFilters.compare(((Float)tmp2).floatValue(),((Double)tmp3).doubleValue(),myOperation);
			else if(tmp3 instanceof Float)
				ret = fEventNumericFilters.compare(((Float)tmp2).floatValue(),((Float)tmp3).floatValue(),myOperation);
			else if(tmp3 instanceof Long)
				ret = fEventNumericFilters.compare(((Float)tmp2).floatValue(),((Long)tmp3).longValue(),myOperation);
			else if(tmp3 instanceof Integer)
				ret = fEventNumericFilters.compare(((Float)tmp2).floatValue(),((Integer)tmp3).intValue(),myOperation);
			else if(tmp3 instanceof Short)
				ret = fEventNumericFilters.compare(((Float)tmp2).floatValue(),((Short)tmp3).shortValue(),myOperation);
			else if(tmp3 instanceof String)
				ret = fEventNumericFilters.compare(tmp2.toString(),tmp3.toString(),myOperation);
			return ret;
		}
		return false;
	}

	/**
	 * Prints out this object
	 */
	public String toString(int aLevel)
	{
		String trace = "<Key="+myKey+">";
		// Codes 10 to 18 are the comparison operators. Any other code prints no operator.
		switch (myOperation)
		{
		case 10:
			trace += " == ";
			break;
		case 11:
			trace += " < ";
			break;
		case 12:
			trace += " <= ";
			break;
		case 13:
			trace += " > ";
			break;
		case 14:
			trace += " >= ";
			break;
		case 15:
			trace += " != ";
			break;
		case 16:
			trace += " StartsWith ";
			break;
		case 17:
			trace += " Contains ";
			break;
		case 18:
			trace += " EndsWith ";
			break;
		}
		trace += "["+myValue+"]";
		if (canIgnoreCase)
		{
			trace += "[ignore case]";
		}
		trace += "\n";
		return trace;
	}
}
