/*
 * Compiles a JMS-style message selector into an fFilter in two stages. tokenize() turns the text
 * into typed tokens ending with an END token. A recursive descent parser, one method per
 * precedence level from parseOr down to parsePrimary, then walks that list through the shared
 * myTokens/myIndex cursor and builds fSelectorRule nodes. The check methods reject type mismatches
 * during parsing, using each node's kind(), so such selectors fail in createFilter with the
 * offending position. Each createFilter call resets the cursor state.
 */
package com.zalvavio.foundation.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A message selector: the SQL-92 conditional expression subset JMS defines, over the properties
 * of an event.
 * <ul>
 * <li>literals: 'text' (a quote is written ''; `text' opens with a backquote too), integers (123, 0x7F, 12L), decimals (1.5, 2e3,
 * 1.5F) and TRUE / FALSE;</li>
 * <li>property names: a Java identifier, where dots (nrvpub.time) and array indexes (prices[2],
 * items[].id) name nested values;</li>
 * <li>operators, from the weakest: OR, AND, NOT, the comparisons = &lt;&gt; (or !=) &lt; &lt;=
 * &gt; &gt;=, [NOT] BETWEEN a AND b, [NOT] IN ('a', 'b'), [NOT] LIKE 'pattern' [ESCAPE 'c'] and
 * IS [NOT] NULL, then + and -, then * and /, then a sign; parentheses group.</li>
 * </ul>
 * Keywords are not case sensitive, names are. The selector is parsed by createFilter(), which
 * throws ParseException when it is not valid; an empty selector matches every event.
 */
public class MessageFilter
{
	private final String mySelector;

	/**
	 * Token list and read position of the current createFilter call, shared by all grammar
	 * methods.
	 */
	private List<Token> myTokens;
	private int myIndex;

	public MessageFilter(String aSelector)
	{
		mySelector = aSelector;
	}

	public String getSelector()
	{
		return mySelector;
	}

	/**
	 * Parses the selector
	 *
	 * @return a filter, named after the selector, that matches the events the selector selects
	 * @throws ParseException when the selector is not valid
	 */
	public fFilter createFilter() throws ParseException
	{
		if (mySelector == null)
		{
			throw new ParseException("No selector given");
		}
		fFilter filter = new fFilter(mySelector);
		myTokens = tokenize(mySelector);
		myIndex = 0;
		// A selector of only whitespace also produces just the END token, so the filter comes back
		// with no rule.
		if (peek().myType == END)
		{
			return filter;
		}
		fSelectorRule.Node root = parseOr();
		// parseOr stops at the first token it cannot use, so a leftover token, such as the ')' in
		// "a = 1)", is reported here.
		Token extra = peek();
		if (extra.myType != END)
		{
			throw new ParseException("Unexpected '" + extra.myText + "'", extra.myPosition);
		}
		// The whole expression must be a condition: "price + 1" parses but fails here, while a
		// bare property name passes.
		checkCondition(root, 0);
		filter.addRule(new fSelectorRule(mySelector, root));
		return filter;
	}

	public String toString()
	{
		return mySelector;
	}

	// ------------------------------------------------------------------------------------------
	// Tokens

	private static final int END = 0;
	private static final int NAME = 1;
	private static final int TEXT = 2;
	private static final int NUMBER = 3;
	private static final int SYMBOL = 4;
	private static final int KEYWORD = 5;

	/**
	 * A name equal to one of these in any letter case becomes a KEYWORD token with upper-cased
	 * text, so the parser only compares against these spellings.
	 */
	private static final String[] KEYWORDS = {"NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "NULL", "ESCAPE", "TRUE", "FALSE"};

	private static final class Token
	{
		final int myType;
		final String myText;
		/**
		 * The parsed value: an unquoted String for TEXT, a Long or Double for NUMBER, and null for
		 * every other type.
		 */
		final Object myValue;
		/**
		 * Character offset into the selector, reported in ParseException.
		 */
		final int myPosition;

		Token(int aType, String aText, Object aValue, int aPosition)
		{
			myType = aType;
			myText = aText;
			myValue = aValue;
			myPosition = aPosition;
		}
	}

	private static List<Token> tokenize(String aSelector) throws ParseException
	{
		List<Token> tokens = new ArrayList<Token>();
		int len = aSelector.length();
		int i = 0;
		while (i < len)
		{
			char c = aSelector.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '\'' || c == '`')
			{
				// Either quote opens a literal, but only a single quote closes it; a doubled
				// single quote inside stands for one quote, so 'it''s' gives it's.
				StringBuilder text = new StringBuilder();
				int start = i++;
				while (true)
				{
					if (i >= len)
					{
						throw new ParseException("Unterminated string literal", start);
					}
					char ch = aSelector.charAt(i++);
					if (ch == '\'')
					{
						if (i < len && aSelector.charAt(i) == '\'')
						{
							text.append('\'');
							i++;
						}
						else
						{
							break;
						}
					}
					else
					{
						text.append(ch);
					}
				}
				// The token text keeps the quotes, while the value has them removed and doubled
				// quotes collapsed.
				tokens.add(new Token(TEXT, aSelector.substring(start, i), text.toString(), start));
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(aSelector.charAt(i + 1))))
			{
				// A number starts with a digit or with '.' followed by a digit, so .5 is a number
				// but a lone '.' is an unexpected character.
				int start = i;
				i = scanNumber(aSelector, i);
				String text = aSelector.substring(start, i);
				tokens.add(new Token(NUMBER, text, toNumber(text, start), start));
			}
			else if (Character.isJavaIdentifierStart(c))
			{
				int start = i;
				i++;
				while (i < len)
				{
					char ch = aSelector.charAt(i);
					// Dots and [n] segments stay inside one NAME token, so prices[2] and
					// items[].id reach fSelectorRule.Property whole; a bracket may be empty or
					// hold digits only.
					if (Character.isJavaIdentifierPart(ch) || ch == '.')
					{
						i++;
					}
					else if (ch == '[')
					{
						int close = aSelector.indexOf(']', i);
						if (close < 0)
						{
							throw new ParseException("Missing ']' in property name", i);
						}
						for (int d = i + 1; d < close; d++)
						{
							if (!Character.isDigit(aSelector.charAt(d)))
							{
								throw new ParseException("Array index must be a number", d);
							}
						}
						i = close + 1;
					}
					else
					{
						break;
					}
				}
				String text = aSelector.substring(start, i);
				String upper = text.toUpperCase(Locale.ROOT);
				int type = NAME;
				for (String keyword : KEYWORDS)
				{
					if (keyword.equals(upper))
					{
						type = KEYWORD;
						text = upper;
						break;
					}
				}
				// Keywords skip this check; a property name ending in a dot or holding "..", such
				// as a..b, is rejected.
				if (type == NAME && (text.endsWith(".") || text.contains("..")))
				{
					throw new ParseException("Invalid property name '" + text + "'", start);
				}
				tokens.add(new Token(type, text, null, start));
			}
			else
			{
				// Two-character operators are tried first so that <= is not split into < and =; !=
				// is stored as <> so the parser handles one spelling.
				String two = i + 1 < len ? aSelector.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!="))
				{
					tokens.add(new Token(SYMBOL, two.equals("!=") ? "<>" : two, null, i));
					i += 2;
				}
				else if ("=<>+-*/(),".indexOf(c) >= 0)
				{
					tokens.add(new Token(SYMBOL, String.valueOf(c), null, i));
					i++;
				}
				else
				{
					throw new ParseException("Unexpected character '" + c + "'", i);
				}
			}
		}
		// Because this END token always ends the list, peek() at the end of input returns it and
		// never reads past the list.
		tokens.add(new Token(END, "end of selector", null, len));
		return tokens;
	}

	private static int scanNumber(String aSelector, int i)
	{
		int len = aSelector.length();
		// Hex scanning takes every hex digit after 0x; decimal scanning takes digits and dots, so
		// 1.2.3 becomes one token that toNumber rejects, followed by an optional signed exponent.
		if (aSelector.startsWith("0x", i) || aSelector.startsWith("0X", i))
		{
			i += 2;
			while (i < len && Character.digit(aSelector.charAt(i), 16) >= 0)
			{
				i++;
			}
		}
		else
		{
			while (i < len && (Character.isDigit(aSelector.charAt(i)) || aSelector.charAt(i) == '.'))
			{
				i++;
			}
			if (i < len && (aSelector.charAt(i) == 'e' || aSelector.charAt(i) == 'E'))
			{
				i++;
				if (i < len && (aSelector.charAt(i) == '+' || aSelector.charAt(i) == '-'))
				{
					i++;
				}
				while (i < len && Character.isDigit(aSelector.charAt(i)))
				{
					i++;
				}
			}
		}
		// At most one suffix is taken; in 0x7F the F was already read as a hex digit, while in
		// 0x7L the L is the suffix.
		if (i < len && "lLfFdD".indexOf(aSelector.charAt(i)) >= 0)
		{
			i++;
		}
		// A name glued to a number (12abc) is not a number.
		if (i < len && Character.isJavaIdentifierPart(aSelector.charAt(i)))
		{
			// The glued letters join the number token, so 12abc becomes one NUMBER token that
			// toNumber rejects instead of a number followed by a name.
			while (i < len && Character.isJavaIdentifierPart(aSelector.charAt(i)))
			{
				i++;
			}
		}
		return i;
	}

	private static Object toNumber(String aText, int aPosition) throws ParseException
	{
		try
		{
			String lower = aText.toLowerCase(Locale.ROOT);
			if (lower.startsWith("0x"))
			{
				// An l suffix is dropped and the rest is parsed in base 16, so 0x7F gives Long
				// 127; f is a hex digit here, so it never makes the value a Double.
				String digits = lower.endsWith("l") ? lower.substring(2, lower.length() - 1) : lower.substring(2);
				return Long.valueOf(Long.parseLong(digits, 16));
			}
			// A dot, an e, or an f or d suffix makes a Double: 2e3 gives 2000.0 and 1.5F gives
			// 1.5, because Double.parseDouble accepts the suffix.
			boolean floating = lower.indexOf('.') >= 0 || lower.indexOf('e') >= 0 || lower.endsWith("f") || lower.endsWith("d");
			if (floating)
			{
				double value = Double.parseDouble(lower);
				// Too-large decimals such as 1e400 parse as infinity and are rejected the same way
				// as malformed numbers.
				if (Double.isInfinite(value))
				{
					throw new NumberFormatException();
				}
				return Double.valueOf(value);
			}
			String digits = lower.endsWith("l") ? lower.substring(0, lower.length() - 1) : lower;
			// Integers become Long after an l is dropped, so 12L gives 12; a value outside the
			// long range raises NumberFormatException and becomes a ParseException.
			return Long.valueOf(Long.parseLong(digits));
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("Invalid number '" + aText + "'", aPosition);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Grammar

	private Token peek()
	{
		return myTokens.get(myIndex);
	}

	private Token next()
	{
		Token token = myTokens.get(myIndex);
		// The cursor stays on END, so repeated next() calls at the end keep returning END.
		if (token.myType != END)
		{
			myIndex++;
		}
		return token;
	}

	private boolean accept(int aType, String aText)
	{
		Token token = peek();
		// Consumes the token only on an exact match of type and text; keyword tests work because
		// tokenize upper-cases keyword text.
		if (token.myType == aType && token.myText.equals(aText))
		{
			myIndex++;
			return true;
		}
		return false;
	}

	private Token expect(int aType, String aText) throws ParseException
	{
		Token token = peek();
		// A null text accepts any token of the given type, as the string after LIKE and ESCAPE
		// does.
		if (token.myType != aType || (aText != null && !token.myText.equals(aText)))
		{
			throw new ParseException("Expected " + (aText != null ? "'" + aText + "'" : describe(aType)) + " but found '" + token.myText + "'", token.myPosition);
		}
		return next();
	}

	private static String describe(int aType)
	{
		switch (aType)
		{
			case TEXT:
				return "a string literal";
			case NUMBER:
				return "a number";
			case NAME:
				return "a property name";
			default:
				return "an expression";
		}
	}

	private fSelectorRule.Node parseOr() throws ParseException
	{
		fSelectorRule.Node left = parseAnd();
		while (true)
		{
			// The position is taken before OR is consumed, so a type error on either side is
			// reported at the operator, as in "a OR 1".
			int position = peek().myPosition;
			if (!accept(KEYWORD, "OR"))
			{
				return left;
			}
			fSelectorRule.Node right = parseAnd();
			checkCondition(left, position);
			checkCondition(right, position);
			// The tree grows to the left, so a OR b OR c groups as (a OR b) OR c; false builds an
			// OR node, while parseAnd passes true.
			left = new fSelectorRule.Logical(false, left, right);
		}
	}

	private fSelectorRule.Node parseAnd() throws ParseException
	{
		fSelectorRule.Node left = parseNot();
		while (true)
		{
			int position = peek().myPosition;
			if (!accept(KEYWORD, "AND"))
			{
				return left;
			}
			fSelectorRule.Node right = parseNot();
			checkCondition(left, position);
			checkCondition(right, position);
			left = new fSelectorRule.Logical(true, left, right);
		}
	}

	private fSelectorRule.Node parseNot() throws ParseException
	{
		int position = peek().myPosition;
		if (accept(KEYWORD, "NOT"))
		{
			// NOT calls itself, so NOT NOT a is allowed; because it calls parsePredicate, NOT a =
			// 1 negates the whole comparison.
			fSelectorRule.Node operand = parseNot();
			checkCondition(operand, position);
			return new fSelectorRule.Not(operand);
		}
		return parsePredicate();
	}

	private fSelectorRule.Node parsePredicate() throws ParseException
	{
		fSelectorRule.Node left = parseAdditive();
		Token token = peek();
		if (token.myType == SYMBOL)
		{
			// Symbols that are not comparisons, such as ')' or ',', end the predicate and are left
			// for the caller.
			int operation = comparison(token.myText);
			if (operation < 0)
			{
				return left;
			}
			next();
			fSelectorRule.Node right = parseAdditive();
			checkComparable(left, right, operation, token.myPosition);
			return new fSelectorRule.Comparison(operation, left, right);
		}
		// Only a keyword can start IS, BETWEEN, IN or LIKE; any other token returns the operand as
		// it is.
		if (token.myType != KEYWORD)
		{
			return left;
		}
		if (accept(KEYWORD, "IS"))
		{
			boolean negated = accept(KEYWORD, "NOT");
			expect(KEYWORD, "NULL");
			checkProperty(left, "IS NULL", token.myPosition);
			return new fSelectorRule.IsNull(left, negated);
		}
		int mark = myIndex;
		// A NOT here belongs to the predicate, as in a NOT IN ('x'), so it must be followed by
		// BETWEEN, IN or LIKE.
		boolean negated = accept(KEYWORD, "NOT");
		if (accept(KEYWORD, "BETWEEN"))
		{
			fSelectorRule.Node low = parseAdditive();
			// BETWEEN consumes its own AND here; low and high are parsed at additive level, so
			// neither can absorb that AND as a logical operator.
			expect(KEYWORD, "AND");
			fSelectorRule.Node high = parseAdditive();
			checkArithmetic(left, token.myPosition);
			checkArithmetic(low, token.myPosition);
			checkArithmetic(high, token.myPosition);
			return new fSelectorRule.Between(left, low, high, negated);
		}
		if (accept(KEYWORD, "IN"))
		{
			// IN and LIKE need a bare property on the left, so 'a' IN ('a') is rejected.
			checkProperty(left, "IN", token.myPosition);
			expect(SYMBOL, "(");
			List<Object> list = new ArrayList<Object>();
			do
			{
				// The list holds at least one literal, and each keeps its parsed type: String,
				// Long or Double.
				list.add(parseListLiteral());
			}
			while (accept(SYMBOL, ","));
			expect(SYMBOL, ")");
			return new fSelectorRule.In(left, list.toArray(), negated);
		}
		if (accept(KEYWORD, "LIKE"))
		{
			checkProperty(left, "LIKE", token.myPosition);
			// The pattern has to be a single string literal token, not an expression.
			String pattern = (String) expect(TEXT, null).myValue;
			Character escape = null;
			if (accept(KEYWORD, "ESCAPE"))
			{
				Token escapeToken = expect(TEXT, null);
				String text = (String) escapeToken.myValue;
				if (text.length() != 1)
				{
					throw new ParseException("ESCAPE must be a single character", escapeToken.myPosition);
				}
				escape = Character.valueOf(text.charAt(0));
			}
			// The pattern is compiled once, at parse time; for example 'ab%' becomes a quoted a, a
			// quoted b and then .*.
			return new fSelectorRule.Like(left, likePattern(pattern, escape, token.myPosition), negated);
		}
		if (negated)
		{
			Token bad = peek();
			throw new ParseException("Expected BETWEEN, IN or LIKE after NOT but found '" + bad.myText + "'", bad.myPosition);
		}
		myIndex = mark;
		return left;
	}

	private Object parseListLiteral() throws ParseException
	{
		Token token = peek();
		boolean negative = false;
		// A sign is accepted only before a number and is applied to the value, so -5 gives Long -5
		// and +1.5 stays 1.5.
		if (token.myType == SYMBOL && (token.myText.equals("-") || token.myText.equals("+")))
		{
			negative = token.myText.equals("-");
			next();
			token = peek();
			if (token.myType != NUMBER)
			{
				throw new ParseException("Expected a number but found '" + token.myText + "'", token.myPosition);
			}
		}
		if (token.myType == TEXT)
		{
			return next().myValue;
		}
		if (token.myType == NUMBER)
		{
			Object value = next().myValue;
			if (negative)
			{
				value = value instanceof Long ? (Object) Long.valueOf(-((Long) value).longValue()) : (Object) Double.valueOf(-((Double) value).doubleValue());
			}
			return value;
		}
		throw new ParseException("Expected a literal in the IN list but found '" + token.myText + "'", token.myPosition);
	}

	private fSelectorRule.Node parseAdditive() throws ParseException
	{
		fSelectorRule.Node left = parseMultiplicative();
		while (true)
		{
			Token token = peek();
			if (token.myType != SYMBOL || !(token.myText.equals("+") || token.myText.equals("-")))
			{
				return left;
			}
			next();
			fSelectorRule.Node right = parseMultiplicative();
			checkArithmetic(left, token.myPosition);
			checkArithmetic(right, token.myPosition);
			// The tree grows to the left, so a - b - c is (a - b) - c; the operator character is
			// stored as written.
			left = new fSelectorRule.Arithmetic(token.myText.charAt(0), left, right);
		}
	}

	private fSelectorRule.Node parseMultiplicative() throws ParseException
	{
		fSelectorRule.Node left = parseUnary();
		while (true)
		{
			Token token = peek();
			if (token.myType != SYMBOL || !(token.myText.equals("*") || token.myText.equals("/")))
			{
				return left;
			}
			next();
			fSelectorRule.Node right = parseUnary();
			checkArithmetic(left, token.myPosition);
			checkArithmetic(right, token.myPosition);
			left = new fSelectorRule.Arithmetic(token.myText.charAt(0), left, right);
		}
	}

	private fSelectorRule.Node parseUnary() throws ParseException
	{
		Token token = peek();
		if (token.myType == SYMBOL && (token.myText.equals("-") || token.myText.equals("+")))
		{
			next();
			fSelectorRule.Node operand = parseUnary();
			checkArithmetic(operand, token.myPosition);
			// Unary minus becomes an Arithmetic node with operator 'n' and no right operand; unary
			// plus is dropped once its operand passes the check.
			return token.myText.equals("-") ? new fSelectorRule.Arithmetic('n', operand, null) : operand;
		}
		return parsePrimary();
	}

	private fSelectorRule.Node parsePrimary() throws ParseException
	{
		// The token is consumed before the switch, so the error below reports the position of that
		// token.
		Token token = next();
		switch (token.myType)
		{
			case TEXT:
			case NUMBER:
				return new fSelectorRule.Literal(token.myValue);
			case NAME:
				return new fSelectorRule.Property(token.myText);
			case KEYWORD:
				if (token.myText.equals("TRUE"))
				{
					return new fSelectorRule.Literal(Boolean.TRUE);
				}
				if (token.myText.equals("FALSE"))
				{
					return new fSelectorRule.Literal(Boolean.FALSE);
				}
				break;
			case SYMBOL:
				if (token.myText.equals("("))
				{
					// A parenthesised group starts again at parseOr, which is how parentheses
					// override precedence.
					fSelectorRule.Node inner = parseOr();
					expect(SYMBOL, ")");
					return inner;
				}
				break;
			default:
				break;
		}
		// Keywords other than TRUE and FALSE, symbols other than '(', and END all end up here, as
		// in "a = )".
		throw new ParseException("Expected an expression but found '" + token.myText + "'", token.myPosition);
	}

	private static int comparison(String aSymbol)
	{
		// Returns the fEventRuleConstants code of a comparison symbol, or -1 for any other symbol,
		// which parsePredicate takes as the end of the predicate.
		if (aSymbol.equals("="))
		{
			return fEventRuleConstants.EQUALS;
		}
		if (aSymbol.equals("<>"))
		{
			return fEventRuleConstants.NOT_EQUALS;
		}
		if (aSymbol.equals("<"))
		{
			return fEventRuleConstants.LESS_THAN;
		}
		if (aSymbol.equals("<="))
		{
			return fEventRuleConstants.LESS_THAN_OR_EQUAL;
		}
		if (aSymbol.equals(">"))
		{
			return fEventRuleConstants.GREATER_THAN;
		}
		if (aSymbol.equals(">="))
		{
			return fEventRuleConstants.GREATER_THAN_OR_EQUAL;
		}
		return -1;
	}

	/**
	 * Turns a LIKE pattern into a regular expression: % is any run of characters, _ any one
	 * character, and the escape character makes the next one literal.
	 */
	private static Pattern likePattern(String aPattern, Character anEscape, int aPosition) throws ParseException
	{
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < aPattern.length(); i++)
		{
			char c = aPattern.charAt(i);
			if (anEscape != null && c == anEscape.charValue())
			{
				if (++i >= aPattern.length())
				{
					throw new ParseException("LIKE pattern ends with the escape character", aPosition);
				}
				// Each literal character is quoted, so regex metacharacters stay literal: a '.' in
				// the pattern matches only a dot.
				regex.append(Pattern.quote(String.valueOf(aPattern.charAt(i))));
			}
			else if (c == '%')
			{
				regex.append(".*");
			}
			else if (c == '_')
			{
				regex.append('.');
			}
			else
			{
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets % and _ also match line breaks in the value.
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	// ------------------------------------------------------------------------------------------
	// Type checks the parser can make

	private static void checkCondition(fSelectorRule.Node aNode, int aPosition) throws ParseException
	{
		fSelectorRule.Kind kind = aNode.kind();
		// PROPERTY passes because a property's type is not known while parsing; any rejected kind
		// other than STRING is described as a number in the message.
		if (kind != fSelectorRule.Kind.BOOLEAN && kind != fSelectorRule.Kind.PROPERTY)
		{
			throw new ParseException("A condition is expected, not a " + (kind == fSelectorRule.Kind.STRING ? "string" : "number"), aPosition);
		}
	}

	private static void checkArithmetic(fSelectorRule.Node aNode, int aPosition) throws ParseException
	{
		fSelectorRule.Kind kind = aNode.kind();
		// Booleans are never accepted in arithmetic; strings are accepted only when
		// fEventRuleConstants.canSupportExtended() returns true.
		if (kind == fSelectorRule.Kind.BOOLEAN || (kind == fSelectorRule.Kind.STRING && !fEventRuleConstants.canSupportExtended()))
		{
			throw new ParseException("A numeric expression is expected", aPosition);
		}
	}

	private static void checkProperty(fSelectorRule.Node aNode, String anOperator, int aPosition) throws ParseException
	{
		if (aNode.kind() != fSelectorRule.Kind.PROPERTY)
		{
			throw new ParseException(anOperator + " needs a property name on its left", aPosition);
		}
	}

	private static void checkComparable(fSelectorRule.Node aLeft, fSelectorRule.Node aRight, int anOperation, int aPosition) throws ParseException
	{
		fSelectorRule.Kind left = aLeft.kind();
		fSelectorRule.Kind right = aRight.kind();
		// Booleans allow only = and <>, so TRUE < a fails here.
		if ((left == fSelectorRule.Kind.BOOLEAN || right == fSelectorRule.Kind.BOOLEAN) && anOperation != fEventRuleConstants.EQUALS && anOperation != fEventRuleConstants.NOT_EQUALS)
		{
			throw new ParseException("Booleans can only be compared with = or <>", aPosition);
		}
		// This check applies only when neither side is a property; then different kinds, such as
		// 'x' = 1, are rejected unless extended support is on.
		if (left != fSelectorRule.Kind.PROPERTY && right != fSelectorRule.Kind.PROPERTY && left != right && !fEventRuleConstants.canSupportExtended())
		{
			throw new ParseException("Values of different types are compared", aPosition);
		}
	}
}
