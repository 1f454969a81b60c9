/*
 * Compares one dictionary field with a value using an operation code, optionally ignoring case and
 * optionally negated. From the quoting, the constructor decides whether the key and the value are
 * literals or names. An unquoted value names another field that is read at match time, while a
 * quoted one is a literal with its quotes stripped. isMatch resolves the field through
 * fEventRule.getObject, searches array results element by element in checkArray, and dispatches on
 * the field and value types in doCompare before applying negation.
 */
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
	private boolean requireLookup = false;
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
		// Only String values go through quote handling; numeric values are kept as given and never
		// trigger a lookup.
		if(aValue instanceof String)
		{
			aValue = aValue.toString();
			if (canIgnoreCase || !fEventRuleConstants.isCaseSenstive)
			{
				myValue = ((String)aValue).toUpperCase();
			}
			// An unquoted value like "limit" is unchanged by convertString and becomes a field
			// name read at match time. A quoted value such as "'abc'" becomes the literal "abc",
			// upper-cased when case is ignored here or globally.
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
		// Keys follow the same rule: an unquoted key is a field path for getObject, while a quoted
		// key such as "'x'" is compared as the literal text x.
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
	 * Strips one leading quote or backtick and one trailing quote, then collapses a doubled quote,
	 * e.g. "'it''s'" becomes "it's". The string must be non-empty, because charAt(0) throws
	 * otherwise.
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
		// Only the first '' pair is collapsed; any later pairs stay doubled.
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
		// Keys are compared as stored by the constructor, after quote stripping.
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
		// A missing dictionary matches outright, before negation, so even a negated rule passes.
		if(anEventDictionary == null) return true;
		boolean ret = false;
		Object ruleValue = myValue;
		if(requireLookup && anEventDictionary != null)
		{
			// If the named value field is absent, the rule fails and negation is not applied.
			if(!anEventDictionary.containsKey(myValue.toString())) return false;
			ruleValue = anEventDictionary.get(myValue.toString());
		}
		Object keyValue = myKey;
		if(doDictionaryLookup)
			keyValue = fEventRule.getObject(anEventDictionary,myKey);
	    // A field that resolves to null also fails regardless of negation, so a negated rule never
	    // matches a missing field.
	    if(keyValue == null)
			return false;
		// Array results, such as those from "items[].price", match when any element matches.
		if(keyValue instanceof Object[])
		{
			ret = checkArray(ret,ruleValue,(Object[])keyValue);
		}
		else
		{
			ret = doCompare(keyValue,ruleValue);
		}

		// Negation wraps the whole result, so a negated array rule holds only when no element
		// matched.
		if (doNegate)
		{
			return !ret;
		}
		return ret;
    }


	/**
	 * Scans until the first match. The ret passed in is the starting value, which isMatch supplies
	 * as false. Nested arrays are searched recursively unless the rule value is itself an array.
	 */
	private boolean checkArray(boolean ret,Object ruleValue,Object[] obj)
	{
		Object[] tmpArray = obj;
		int x = 0;
		while(!ret && x < tmpArray.length)
		{
			if(tmpArray[x] instanceof Object[] && !(ruleValue instanceof Object[]))
			{
				ret = checkArray(ret,ruleValue,(Object[])tmpArray[x]);
			}
			else
			{
				ret = doCompare(tmpArray[x],ruleValue);
			}
			x++;
		}
		return ret;
	}

	/**
	 * Dispatches on the field's runtime type, then on the value's type, to the matching
	 * fEventNumericFilters.compare overload. For a numeric field, an unlisted value type leaves
	 * the result false; an unlisted field type, such as Boolean, gives false.
	 */
	private boolean doCompare(Object keyValue,Object ruleValue)
	{
		boolean ret = false;
		// A String field is always compared as text against the value's toString, e.g. field "10"
		// against Long 10 compares "10" with "10".
		if(keyValue instanceof String)
		{
		   // An ignore-case rule folds the field as it folded its value.
		   if(canIgnoreCase)
			   return fEventNumericFilters.compare(((String)keyValue).toUpperCase(),ruleValue.toString().toUpperCase(),myOperation);
		   return fEventNumericFilters.compare((String)keyValue,ruleValue.toString(),myOperation);
		}
		// A quoted literal stays a String, so a numeric field compared with it uses the text
		// overload at the end of each branch.
		if(keyValue instanceof Double)
		{
			if(ruleValue instanceof Double)
				ret = fEventNumericFilters.compare(((Double)keyValue).doubleValue(),((Double)ruleValue).doubleValue(),myOperation);
			else if(ruleValue instanceof Long)
				ret = fEventNumericFilters.compare(((Double)keyValue).doubleValue(),((Long)ruleValue).longValue(),myOperation);
			else if(ruleValue instanceof Float)
				ret = fEventNumericFilters.compare(((Double)keyValue).doubleValue(),((Float)ruleValue).floatValue(),myOperation);
			else if(ruleValue instanceof Integer)
				ret = fEventNumericFilters.compare(((Double)keyValue).doubleValue(),((Integer)ruleValue).intValue(),myOperation);
			else if(ruleValue instanceof Short)
				ret = fEventNumericFilters.compare(((Double)keyValue).doubleValue(),((Short)ruleValue).shortValue(),myOperation);
			else if(ruleValue instanceof String)
				ret = fEventNumericFilters.compare(keyValue.toString(),ruleValue.toString(),myOperation);
			return ret;
		}
		else if(keyValue instanceof Long)
		{
			if(ruleValue instanceof Double)
				ret = fEventNumericFilters.compare(((Long)keyValue).longValue(),((Double)ruleValue).doubleValue(),myOperation);
			else if(ruleValue instanceof Long)
				ret = fEventNumericFilters.compare(((Long)keyValue).longValue(),((Long)ruleValue).longValue(),myOperation);
			else if(ruleValue instanceof Float)
				ret = fEventNumericFilters.compare(((Long)keyValue).longValue(),((Float)ruleValue).floatValue(),myOperation);
			else if(ruleValue instanceof Integer)
				ret = fEventNumericFilters.compare(((Long)keyValue).longValue(),((Integer)ruleValue).intValue(),myOperation);
			else if(ruleValue instanceof Short)
				ret = fEventNumericFilters.compare(((Long)keyValue).longValue(),((Short)ruleValue).shortValue(),myOperation);
			else if(ruleValue instanceof String)
				ret = fEventNumericFilters.compare(keyValue.toString(),ruleValue.toString(),myOperation);
			return ret;
		}
		else if(keyValue instanceof Integer)
		{
			if(ruleValue instanceof Double)
				ret = fEventNumericFilters.compare(((Integer)keyValue).intValue(),((Double)ruleValue).doubleValue(),myOperation);
			else if(ruleValue instanceof Long)
				ret = fEventNumericFilters.compare(((Integer)keyValue).intValue(),((Long)ruleValue).longValue(),myOperation);
			else if(ruleValue instanceof Integer)
				ret = fEventNumericFilters.compare(((Integer)keyValue).intValue(),((Integer)ruleValue).intValue(),myOperation);
			else if(ruleValue instanceof Float)
				ret = fEventNumericFilters.compare(((Integer)keyValue).intValue(),((Float)ruleValue).floatValue(),myOperation);
			else if(ruleValue instanceof Short)
				ret = fEventNumericFilters.compare(((Integer)keyValue).intValue(),((Short)ruleValue).shortValue(),myOperation);
			else if(ruleValue instanceof String)
				ret = fEventNumericFilters.compare(keyValue.toString(),ruleValue.toString(),myOperation);
			return ret;
		}
		else if(keyValue instanceof Short)
		{
			if(ruleValue instanceof Double)
				ret = fEventNumericFilters.compare(((Short)keyValue).shortValue(),((Double)ruleValue).doubleValue(),myOperation);
			else if(ruleValue instanceof Long)
				ret = fEventNumericFilters.compare(((Short)keyValue).shortValue(),((Long)ruleValue).longValue(),myOperation);
			else if(ruleValue instanceof Integer)
				ret = fEventNumericFilters.compare(((Short)keyValue).shortValue(),((Integer)ruleValue).intValue(),myOperation);
			else if(ruleValue instanceof Float)
				ret = fEventNumericFilters.compare(((Short)keyValue).shortValue(),((Float)ruleValue).floatValue(),myOperation);
			else if(ruleValue instanceof Short)
				ret = fEventNumericFilters.compare(((Short)keyValue).shortValue(),((Short)ruleValue).shortValue(),myOperation);
			else if(ruleValue instanceof String)
				ret = fEventNumericFilters.compare(keyValue.toString(),ruleValue.toString(),myOperation);
			return ret;
		}
		else if(keyValue instanceof Float)
		{
			if(ruleValue instanceof Double)
				ret = fEventNumericFilters.compare(((Float)keyValue).floatValue(),((Double)ruleValue).doubleValue(),myOperation);
			else if(ruleValue instanceof Float)
				ret = fEventNumericFilters.compare(((Float)keyValue).floatValue(),((Float)ruleValue).floatValue(),myOperation);
			else if(ruleValue instanceof Long)
				ret = fEventNumericFilters.compare(((Float)keyValue).floatValue(),((Long)ruleValue).longValue(),myOperation);
			else if(ruleValue instanceof Integer)
				ret = fEventNumericFilters.compare(((Float)keyValue).floatValue(),((Integer)ruleValue).intValue(),myOperation);
			else if(ruleValue instanceof Short)
				ret = fEventNumericFilters.compare(((Float)keyValue).floatValue(),((Short)ruleValue).shortValue(),myOperation);
			else if(ruleValue instanceof String)
				ret = fEventNumericFilters.compare(keyValue.toString(),ruleValue.toString(),myOperation);
			return ret;
		}
		return false;
	}

	/**
	 * Prints out this object
	 */
	public String toString(int aLevel)
	{
		// Operation codes not listed here add no operator text between key and value.
		String trace = "<Key="+myKey+">";
		switch (myOperation)
		{
		case fEventRuleConstants.EQUALS:
			trace += " == ";
			break;
		case fEventRuleConstants.LESS_THAN:
			trace += " < ";
			break;
		case fEventRuleConstants.LESS_THAN_OR_EQUAL:
			trace += " <= ";
			break;
		case fEventRuleConstants.GREATER_THAN:
			trace += " > ";
			break;
		case fEventRuleConstants.GREATER_THAN_OR_EQUAL:
			trace += " >= ";
			break;
		case fEventRuleConstants.NOT_EQUALS:
			trace += " != ";
			break;
		case fEventRuleConstants.STARTS_WITH:
			trace += " StartsWith ";
			break;
		case fEventRuleConstants.CONTAINS:
			trace += " Contains ";
			break;
		case fEventRuleConstants.ENDS_WITH:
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
