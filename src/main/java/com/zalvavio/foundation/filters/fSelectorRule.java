package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

import java.util.regex.Pattern;

/**
 * The rule a message selector compiles to (see MessageFilter). It holds the selector's expression
 * tree and evaluates it against an event's dictionary with the three-valued logic of SQL-92: a
 * missing property is unknown (null), and the rule matches only when the selector is true.
 * <br>
 * Property values: byte, short, int and long compare as long, float and double as double,
 * a char as text. A property holding an array matches when any element does. Values of different
 * types are never equal, unless the extended syntax (fEventRuleConstants) is on, which converts
 * text to a number where it meets a number.
 */
final class fSelectorRule extends fEventRule
{
	private final String mySelector;
	private final Node myRoot;

	fSelectorRule(String aSelector, Node aRoot)
	{
		mySelector = aSelector;
		myRoot = aRoot;
	}

	public boolean isMatch(String anEventIdentifier, fEventDictionary anEventDictionary, byte[] anEventData)
	{
		if (anEventDictionary == null)
		{
			// With no properties every property is missing.
			anEventDictionary = new fEventDictionary();
		}
		return Boolean.TRUE.equals(myRoot.eval(anEventDictionary));
	}

	public boolean compareTo(fRule anEventRule)
	{
		return anEventRule instanceof fSelectorRule && mySelector.equals(((fSelectorRule) anEventRule).mySelector);
	}

	public String toString(int aLevel)
	{
		return "<Selector=" + mySelector + ">\n";
	}

	// ------------------------------------------------------------------------------------------
	// Values

	/**
	 * Integral numbers become Long, floating ones Double, a Character a String. Everything else
	 * is kept as it is.
	 */
	static Object normalize(Object aValue)
	{
		if (aValue instanceof Long || aValue instanceof Double || aValue instanceof String || aValue instanceof Boolean)
		{
			return aValue;
		}
		if (aValue instanceof Integer || aValue instanceof Short || aValue instanceof Byte)
		{
			return Long.valueOf(((Number) aValue).longValue());
		}
		if (aValue instanceof Float)
		{
			return Double.valueOf(((Float) aValue).doubleValue());
		}
		if (aValue instanceof Character)
		{
			return aValue.toString();
		}
		return aValue;
	}

	/**
	 * Text as a number for the extended syntax, or null when it is not one
	 */
	static Number toNumber(Object aValue)
	{
		if (aValue instanceof Long || aValue instanceof Double)
		{
			return (Number) aValue;
		}
		if (aValue instanceof String && fEventRuleConstants.canSupportExtended())
		{
			String text = ((String) aValue).trim();
			try
			{
				return Long.valueOf(text);
			}
			catch (NumberFormatException e)
			{
				try
				{
					return Double.valueOf(text);
				}
				catch (NumberFormatException e2)
				{
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Compares two single values with a rule operator
	 *
	 * @return TRUE or FALSE, or null when a value is unknown
	 */
	static Boolean compare(Object aLeft, Object aRight, int anOperation)
	{
		if (aLeft == null || aRight == null)
		{
			return null;
		}
		if (aLeft instanceof String && aRight instanceof String)
		{
			return Boolean.valueOf(fEventNumericFilters.compare((String) aLeft, (String) aRight, anOperation));
		}
		if (aLeft instanceof Boolean && aRight instanceof Boolean)
		{
			if (anOperation == fEventRuleConstants.EQUALS)
			{
				return Boolean.valueOf(aLeft.equals(aRight));
			}
			if (anOperation == fEventRuleConstants.NOT_EQUALS)
			{
				return Boolean.valueOf(!aLeft.equals(aRight));
			}
			return Boolean.FALSE;
		}
		Number left = toNumber(aLeft);
		Number right = toNumber(aRight);
		if (left == null || right == null)
		{
			// Comparing values of unlike types is false, whatever the operator.
			return Boolean.FALSE;
		}
		if (left instanceof Long && right instanceof Long)
		{
			return Boolean.valueOf(fEventNumericFilters.compare(left.longValue(), right.longValue(), anOperation));
		}
		return Boolean.valueOf(fEventNumericFilters.compare(left.doubleValue(), right.doubleValue(), anOperation));
	}

	static Boolean and(Boolean aLeft, Boolean aRight)
	{
		if (Boolean.FALSE.equals(aLeft) || Boolean.FALSE.equals(aRight))
		{
			return Boolean.FALSE;
		}
		if (aLeft == null || aRight == null)
		{
			return null;
		}
		return Boolean.TRUE;
	}

	static Boolean or(Boolean aLeft, Boolean aRight)
	{
		if (Boolean.TRUE.equals(aLeft) || Boolean.TRUE.equals(aRight))
		{
			return Boolean.TRUE;
		}
		if (aLeft == null || aRight == null)
		{
			return null;
		}
		return Boolean.FALSE;
	}

	static Boolean not(Boolean aValue)
	{
		return aValue == null ? null : Boolean.valueOf(!aValue.booleanValue());
	}

	static Boolean asBoolean(Object aValue)
	{
		return aValue instanceof Boolean ? (Boolean) aValue : null;
	}

	/**
	 * A test applied to one value of a property
	 */
	interface Test
	{
		Boolean test(Object aValue);
	}

	/**
	 * Applies aTest to a value, or to each element when the value is an array: TRUE when any
	 * element gives TRUE, FALSE when all give FALSE (or there are none), else unknown.
	 */
	static Boolean any(Object aValue, Test aTest)
	{
		if (!(aValue instanceof Object[]))
		{
			return aTest.test(normalize(aValue));
		}
		Boolean result = Boolean.FALSE;
		for (Object element : (Object[]) aValue)
		{
			Boolean one = any(element, aTest);
			if (Boolean.TRUE.equals(one))
			{
				return Boolean.TRUE;
			}
			if (one == null)
			{
				result = null;
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------
	// The expression tree

	/**
	 * What a node yields, as far as the parser can tell
	 */
	enum Kind
	{
		BOOLEAN, NUMBER, STRING, PROPERTY
	}

	abstract static class Node
	{
		abstract Kind kind();

		/**
		 * @return the value for the event: Boolean, Long, Double, String, an array of values for
		 *         an array property, or null when unknown
		 */
		abstract Object eval(fEventDictionary aDictionary);
	}

	static final class Literal extends Node
	{
		private final Object myValue;

		Literal(Object aValue)
		{
			myValue = aValue;
		}

		Kind kind()
		{
			if (myValue instanceof Boolean)
			{
				return Kind.BOOLEAN;
			}
			return myValue instanceof String ? Kind.STRING : Kind.NUMBER;
		}

		Object eval(fEventDictionary aDictionary)
		{
			return myValue;
		}
	}

	static final class Property extends Node
	{
		private final String myName;

		Property(String aName)
		{
			myName = aName;
		}

		Kind kind()
		{
			return Kind.PROPERTY;
		}

		Object eval(fEventDictionary aDictionary)
		{
			return normalize(fEventRule.getObject(aDictionary, myName));
		}
	}

	static final class Logical extends Node
	{
		private final boolean isAnd;
		private final Node myLeft;
		private final Node myRight;

		Logical(boolean anAnd, Node aLeft, Node aRight)
		{
			isAnd = anAnd;
			myLeft = aLeft;
			myRight = aRight;
		}

		Kind kind()
		{
			return Kind.BOOLEAN;
		}

		Object eval(fEventDictionary aDictionary)
		{
			Boolean left = asBoolean(myLeft.eval(aDictionary));
			// The right side is skipped once the left decides the result.
			if (isAnd && Boolean.FALSE.equals(left))
			{
				return Boolean.FALSE;
			}
			if (!isAnd && Boolean.TRUE.equals(left))
			{
				return Boolean.TRUE;
			}
			Boolean right = asBoolean(myRight.eval(aDictionary));
			return isAnd ? and(left, right) : or(left, right);
		}
	}

	static final class Not extends Node
	{
		private final Node myOperand;

		Not(Node anOperand)
		{
			myOperand = anOperand;
		}

		Kind kind()
		{
			return Kind.BOOLEAN;
		}

		Object eval(fEventDictionary aDictionary)
		{
			return not(asBoolean(myOperand.eval(aDictionary)));
		}
	}

	static final class Comparison extends Node
	{
		private final int myOperation;
		private final Node myLeft;
		private final Node myRight;

		Comparison(int anOperation, Node aLeft, Node aRight)
		{
			myOperation = anOperation;
			myLeft = aLeft;
			myRight = aRight;
		}

		Kind kind()
		{
			return Kind.BOOLEAN;
		}

		Object eval(fEventDictionary aDictionary)
		{
			final Object right = myRight.eval(aDictionary);
			return any(myLeft.eval(aDictionary), new Test()
			{
				public Boolean test(final Object aLeft)
				{
					return any(right, new Test()
					{
						public Boolean test(Object aRight)
						{
							return compare(aLeft, aRight, myOperation);
						}
					});
				}
			});
		}
	}

	static final class Arithmetic extends Node
	{
		private final char myOperator;
		private final Node myLeft;
		private final Node myRight;

		/**
		 * @param anOperator one of + - * /, or 'n' for negation, which has no right operand
		 */
		Arithmetic(char anOperator, Node aLeft, Node aRight)
		{
			myOperator = anOperator;
			myLeft = aLeft;
			myRight = aRight;
		}

		Kind kind()
		{
			return Kind.NUMBER;
		}

		Object eval(fEventDictionary aDictionary)
		{
			Number left = toNumber(myLeft.eval(aDictionary));
			if (left == null)
			{
				return null;
			}
			if (myOperator == 'n')
			{
				return left instanceof Long ? (Object) Long.valueOf(-left.longValue()) : (Object) Double.valueOf(-left.doubleValue());
			}
			Number right = toNumber(myRight.eval(aDictionary));
			if (right == null)
			{
				return null;
			}
			if (left instanceof Long && right instanceof Long)
			{
				long a = left.longValue();
				long b = right.longValue();
				switch (myOperator)
				{
					case '+':
						return Long.valueOf(a + b);
					case '-':
						return Long.valueOf(a - b);
					case '*':
						return Long.valueOf(a * b);
					default:
						// Integer division by zero has no value.
						return b == 0 ? null : Long.valueOf(a / b);
				}
			}
			double a = left.doubleValue();
			double b = right.doubleValue();
			switch (myOperator)
			{
				case '+':
					return Double.valueOf(a + b);
				case '-':
					return Double.valueOf(a - b);
				case '*':
					return Double.valueOf(a * b);
				default:
					return Double.valueOf(a / b);
			}
		}
	}

	static final class Between extends Node
	{
		private final Node myValue;
		private final Node myLow;
		private final Node myHigh;
		private final boolean isNegated;

		Between(Node aValue, Node aLow, Node aHigh, boolean aNegated)
		{
			myValue = aValue;
			myLow = aLow;
			myHigh = aHigh;
			isNegated = aNegated;
		}

		Kind kind()
		{
			return Kind.BOOLEAN;
		}

		Object eval(fEventDictionary aDictionary)
		{
			final Object low = myLow.eval(aDictionary);
			final Object high = myHigh.eval(aDictionary);
			Boolean result = any(myValue.eval(aDictionary), new Test()
			{
				public Boolean test(Object aValue)
				{
					return and(compare(aValue, low, fEventRuleConstants.GREATER_THAN_OR_EQUAL), compare(aValue, high, fEventRuleConstants.LESS_THAN_OR_EQUAL));
				}
			});
			return isNegated ? not(result) : result;
		}
	}

	static final class In extends Node
	{
		private final Node myValue;
		private final Object[] myList;
		private final boolean isNegated;

		In(Node aValue, Object[] aList, boolean aNegated)
		{
			myValue = aValue;
			myList = aList;
			isNegated = aNegated;
		}

		Kind kind()
		{
			return Kind.BOOLEAN;
		}

		Object eval(fEventDictionary aDictionary)
		{
			Boolean result = any(myValue.eval(aDictionary), new Test()
			{
				public Boolean test(Object aValue)
				{
					if (aValue == null)
					{
						return null;
					}
					for (Object candidate : myList)
					{
						if (Boolean.TRUE.equals(compare(aValue, candidate, fEventRuleConstants.EQUALS)))
						{
							return Boolean.TRUE;
						}
					}
					return Boolean.FALSE;
				}
			});
			return isNegated ? not(result) : result;
		}
	}

	static final class Like extends Node
	{
		private final Node myValue;
		private final Pattern myPattern;
		private final boolean isNegated;

		Like(Node aValue, Pattern aPattern, boolean aNegated)
		{
			myValue = aValue;
			myPattern = aPattern;
			isNegated = aNegated;
		}

		Kind kind()
		{
			return Kind.BOOLEAN;
		}

		Object eval(fEventDictionary aDictionary)
		{
			Boolean result = any(myValue.eval(aDictionary), new Test()
			{
				public Boolean test(Object aValue)
				{
					if (aValue == null)
					{
						return null;
					}
					// Only text can be like a pattern.
					if (!(aValue instanceof String))
					{
						return Boolean.FALSE;
					}
					return Boolean.valueOf(myPattern.matcher((String) aValue).matches());
				}
			});
			return isNegated ? not(result) : result;
		}
	}

	static final class IsNull extends Node
	{
		private final Node myValue;
		private final boolean isNegated;

		IsNull(Node aValue, boolean aNegated)
		{
			myValue = aValue;
			isNegated = aNegated;
		}

		Kind kind()
		{
			return Kind.BOOLEAN;
		}

		Object eval(fEventDictionary aDictionary)
		{
			boolean isNull = myValue.eval(aDictionary) == null;
			return Boolean.valueOf(isNull != isNegated);
		}
	}
}
