/*
 * Tests selector parsing by MessageFilter together with evaluation by fFilter, over events built
 * as fEventDictionary. matches joins the parsed rule to a filter the way a subscription does and
 * evaluates one event. The cases cover comparison, range, pattern and set predicates, parse
 * errors, missing properties, arithmetic and numeric types, array properties, NaN and the
 * extended-syntax switch. That switch is static, so it is reset after each test.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MessageFilterTest
{
	/**
	 * Four predicates joined by AND, so an event matches only if every one holds.
	 */
	private static final String SELECTOR = "colour = 'red' AND price BETWEEN 10 AND 20 AND name LIKE 'wid%' AND size IN ('S', 'M')";

	@After
	public void resetExtended()
	{
		// The extended setting is static and would otherwise stay on for tests that run later.
		fEventRuleConstants.setSupportExtended(false);
	}

	/**
	 * Arguments alternate key and value; a key that is not a String fails the cast.
	 */
	private static fEventDictionary event(Object... aKeysAndValues)
	{
		fEventDictionary dict = new fEventDictionary();
		for (int i = 0; i < aKeysAndValues.length; i += 2)
		{
			dict.put((String) aKeysAndValues[i], aKeysAndValues[i + 1]);
		}
		return dict;
	}

	/**
	 * As the server joins a selector to a subscription filter: addRule(createFilter(), AND)
	 */
	private static boolean matches(String aSelector, fEventDictionary anEvent) throws ParseException
	{
		fFilter filter = new fFilter(aSelector);
		filter.addRule(new MessageFilter(aSelector).createFilter(), fFilter.AND);
		return filter.isMatch(anEvent);
	}

	@Test
	public void onlyMatchingEventsAreSelected() throws Exception
	{
		// Price 15 lies in the inclusive range 10 to 20 and 25 does not; "gadget" fails LIKE
		// 'wid%'.
		assertTrue(matches(SELECTOR, event("colour", "red", "price", Integer.valueOf(15), "name", "widget", "size", "M")));
		assertFalse(matches(SELECTOR, event("colour", "red", "price", Integer.valueOf(25), "name", "widget", "size", "M")));
		assertFalse(matches(SELECTOR, event("colour", "red", "price", Integer.valueOf(15), "name", "gadget", "size", "M")));
	}

	@Test
	public void malformedSelectorsThrowParseException() throws Exception
	{
		// Each string must make createFilter throw ParseException; one that parses fails the test
		// with the selector in the message.
		String[] bad = {"price >", "colour = 'red", "price + 1", "(a = 1", "a = 1 b = 2", "name LIKE 'x' ESCAPE 'ab'", "a NOT 5", "'x' = 1"};
		for (String selector : bad)
		{
			try
			{
				new MessageFilter(selector).createFilter();
				fail("accepted: " + selector);
			}
			catch (ParseException expected)
			{
			}
		}
	}

	@Test
	public void missingPropertyIsUnknownExceptForIsNull() throws Exception
	{
		// With colour absent, each comparison on it is not true, and NOT of it is not true either,
		// but IS NULL holds. The OR case still matches because price 5 is less than 10.
		fEventDictionary noColour = event("price", Long.valueOf(5));
		assertFalse(matches("colour = 'red'", noColour));
		assertFalse(matches("colour <> 'red'", noColour));
		assertFalse(matches("NOT (colour = 'red')", noColour));
		assertTrue(matches("colour IS NULL", noColour));
		assertTrue(matches("colour = 'red' OR price < 10", noColour));
		assertFalse(matches("colour IS NOT NULL", noColour));
	}

	@Test
	public void arithmeticPrecedenceAndNumericTypes() throws Exception
	{
		// qty*2+1 is 3*2+1 = 7, and -qty+10/4 is -3+2 = -1, so integer division truncates. big is
		// 2^40 = 1099511627776, one more than the bound and equal to the hex literal. AND binds
		// tighter than OR: qty=3 alone makes the first form true, while the parenthesised form
		// fails on ratio 0.75. Division by zero and a string compared with a number do not match.
		fEventDictionary dict = event("qty", Short.valueOf((short) 3), "ratio", Float.valueOf(0.75f), "flag", Boolean.TRUE, "big", Long.valueOf(1L << 40));
		assertTrue(matches("qty * 2 + 1 = 7", dict));
		assertTrue(matches("-qty + 10 / 4 = -1", dict));
		assertTrue(matches("ratio > 0.5 AND ratio < 1", dict));
		assertTrue(matches("flag = TRUE AND flag", dict));
		assertTrue(matches("big > 1099511627775 AND big = 0x10000000000", dict));
		assertTrue(matches("qty = 3 OR qty = 1 AND ratio > 1", dict));
		assertFalse(matches("(qty = 1 OR qty = 3) AND ratio > 1", dict));
		assertFalse(matches("qty / 0 = 1", dict));
		assertFalse(matches("qty = '3'", dict));
	}

	@Test
	public void likeEscapeAndNegatedPredicates() throws Exception
	{
		fEventDictionary dict = event("code", "10%_off", "size", "L", "price", Double.valueOf(7.5));
		// '!' escapes % and _, so the pattern is "10%_o" followed by any two characters, which
		// "10%_off" meets. The second pattern needs 'x' where '_' stands.
		assertTrue(matches("code LIKE '10!%!_o__' ESCAPE '!'", dict));
		assertFalse(matches("code LIKE '10!%x%' ESCAPE '!'", dict));
		// L is neither S nor M, 7.5 is outside 8 to 9, and the code does not start with x.
		assertTrue(matches("size NOT IN ('S', 'M') AND price NOT BETWEEN 8 AND 9 AND code NOT LIKE 'x%'", dict));
		// Keywords match in lower case, but SIZE does not find the property size, so names are
		// case-sensitive and IS NULL holds.
		assertTrue(matches("code = '10%_off' and SIZE is null", dict));
	}

	@Test
	public void arrayPropertyMatchesAnyElement() throws Exception
	{
		fEventDictionary dict = new fEventDictionary();
		dict.put("tags", new String[] {"a", "b"});
		dict.put("levels", new long[] {1, 9});
		// An array property matches if any element does: "b" is in tags and 9 > 5; an index picks
		// one element.
		assertTrue(matches("tags = 'b'", dict));
		assertFalse(matches("tags = 'c'", dict));
		assertTrue(matches("levels > 5", dict));
		assertTrue(matches("levels[0] = 1", dict));
	}

	@Test
	public void negativeZeroAndNaNCompareAsJavaDoubles() throws Exception
	{
		fEventDictionary dict = event("zero", Double.valueOf(0.0), "nan", Double.valueOf(Double.NaN));
		// Doubles compare as in Java: -0.0 equals 0, and NaN fails every comparison except <>.
		assertTrue(matches("-zero = 0", dict));
		assertFalse(matches("nan > 1", dict));
		assertFalse(matches("nan = nan", dict));
		assertTrue(matches("nan <> 1", dict));
	}

	@Test
	public void indexedArrayPropertyOutOfRangeOrWithoutSubKey() throws Exception
	{
		fEventDictionary item = event("id", Long.valueOf(7));
		fEventDictionary dict = new fEventDictionary();
		dict.put("levels", new long[] {1, 9});
		dict.put("items", new fEventDictionary[] {item});
		// Index 5 is past the two elements, so the value is missing: the comparison fails and IS
		// NULL holds. getObject on items[0] returns the stored element itself.
		assertFalse(matches("levels[5] = 1", dict));
		assertTrue(matches("levels[5] IS NULL", dict));
		assertTrue(fEventRule.getObject(dict, "items[0]") == item);
	}

	@Test
	public void extendedSyntaxConvertsTextToNumbers() throws Exception
	{
		// Without the extended syntax, the text "7" is not compared as a number; with it, 7 > 5
		// and 7+1 = 8.
		fEventDictionary dict = event("code", "7");
		assertFalse(matches("code > 5", dict));
		fEventRuleConstants.setSupportExtended(true);
		assertTrue(matches("code > 5", dict));
		assertTrue(matches("code + 1 = 8", dict));
	}

	@Test
	public void emptySelectorSelectsEverything() throws Exception
	{
		// A selector of only blanks selects every event.
		assertTrue(matches("  ", event("a", "b")));
	}
}
