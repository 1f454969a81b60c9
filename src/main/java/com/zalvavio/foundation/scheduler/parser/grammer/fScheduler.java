/*
 * Parses scheduler scripts in two stages: the whole input is read into a linked chain of tokens,
 * then a recursive-descent parser walks the chain and builds fMetaNamespace objects holding
 * fMetaTask and fMetaTrigger entries. Every parse method shares one cursor, myCurrent (the last
 * token consumed, with peek looking at its next), and the declarations map; parse resets both at
 * its start. evaluate keeps the result for getNameSpace, while validate runs the same parse on
 * another stream and returns the first error instead of throwing. Because the cursor belongs to
 * the instance, two parses on one parser must not overlap.
 */
package com.zalvavio.foundation.scheduler.parser.grammer;

import com.zalvavio.foundation.scheduler.parser.fBinaryTrigger;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

/**
 * Parser of scheduler scripts. A script holds one or more namespaces:
 * <pre>
 * scheduler realmLogSchedule {
 *     declare limit = 1000;
 *     initialise {
 *         Logger.report("initialised");
 *     }
 *     when Store.numOfEvents(orders) &gt; limit and MemoryManager &gt; 90 {
 *         Store.purge(orders, 0, 100);
 *     } else {
 *         Logger.report("all well");
 *     }
 *     every 0:00 {
 *         Logger.roll();
 *     }
 *     every Monday, Friday 12:30 { ... }     every 15 *:00 { ... }     every 25/12 9:00 { ... }
 *     on DayOfWeek(127, 9, 0) { ... }
 * }
 * </pre>
 * A task is Name(arguments) with an optional ';'. Its parameters are the part of the name after the
 * first dot (Logger.report gives report) followed by the arguments. A trigger is Name(arguments)
 * with an optional operator (== != &lt; &gt; &lt;= &gt;=) and value; its parameters are the
 * arguments, the operator and the value, then the part of the name after the first dot. Triggers
 * combine with and / or (and binds tighter) and parentheses. Arguments are numbers, "text" or
 * 'text', names, true, false and null; a declared name stands for its value.
 * <br>
 * "every" makes a calendar trigger: DayOfWeek(dayMask, hour, minute) where bit 0 of the mask is
 * Sunday, DayOfMonth(day, hour, minute) or DayOfYear(day, month, hour, minute); an hour of -1 ("*")
 * means every hour. Task and trigger names are checked, ignoring case, against the names given
 * to the constructor. Comments are // to the end of the line and between /* and *&#47;.
 */
public class fScheduler
{
	/**
	 * Values of Token.kind; EOF is 0 so that it matches Token's end-of-script kind.
	 */
	public static final int EOF = 0;
	public static final int NAME = 1;
	public static final int STRING = 2;
	public static final int NUMBER = 3;
	public static final int SYMBOL = 4;

	/**
	 * The index in this array is the bit number in the DayOfWeek mask (Sunday bit 0, Saturday bit
	 * 6), so the order must stay as it is.
	 */
	private static final String[] sDays = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

	private final Reader myReader;
	/**
	 * A null list turns name checking off (see checkName).
	 */
	private final Vector<String> myTaskNames;
	private final Vector<String> myTriggerNames;
	private final Vector<fMetaNamespace> myNamespaces = new Vector<fMetaNamespace>();

	/**
	 * The last consumed token. Each parse starts it as a dummy EOF token whose next is the first
	 * real token, so peek works before anything is read.
	 */
	private Token myCurrent;
	/**
	 * Filled by declare statements and keyed by the exact name; a later declaration of the same
	 * name overwrites the earlier one. Only values parsed after a declaration see it.
	 */
	private final Map<String, String> myDeclarations = new HashMap<String, String>();

	public fScheduler(InputStream aStream, Vector<String> aTaskNames, Vector<String> aTriggerNames)
	{
		this(new InputStreamReader(aStream, StandardCharsets.UTF_8), aTaskNames, aTriggerNames);
	}

	public fScheduler(Reader aReader, Vector<String> aTaskNames, Vector<String> aTriggerNames)
	{
		myReader = aReader;
		myTaskNames = aTaskNames;
		myTriggerNames = aTriggerNames;
	}

	/**
	 * Parses the script given to the constructor
	 *
	 * @throws ParseException when the script is not valid
	 */
	public void evaluate() throws ParseException
	{
		// Cleared first, so if parse throws the vector is left empty rather than holding an
		// earlier script's result.
		myNamespaces.clear();
		myNamespaces.addAll(parse(myReader));
	}

	/**
	 * @return the namespaces evaluate() read, in script order
	 */
	public Vector<fMetaNamespace> getNameSpace()
	{
		return myNamespaces;
	}

	/**
	 * Checks another script with this parser's task and trigger names
	 *
	 * @return the first error, or null when the script is valid
	 */
	public ParseException validate(InputStream aStream)
	{
		try
		{
			// The result is dropped, so getNameSpace still returns what evaluate read; the cursor
			// and declarations are replaced, though.
			parse(new InputStreamReader(aStream, StandardCharsets.UTF_8));
			return null;
		}
		catch (ParseException e)
		{
			return e;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Script structure

	private Vector<fMetaNamespace> parse(Reader aReader) throws ParseException
	{
		myCurrent = new Token(EOF, "");
		myCurrent.next = tokenize(aReader);
		myDeclarations.clear();
		Vector<fMetaNamespace> namespaces = new Vector<fMetaNamespace>();
		// A script holding only whitespace and comments also counts as empty, because the
		// tokenizer skips both.
		if (peek().kind == EOF)
		{
			throw error("Empty script, expecting \"scheduler\"");
		}
		while (peek().kind != EOF)
		{
			namespaces.addElement(parseNamespace());
		}
		return namespaces;
	}

	private fMetaNamespace parseNamespace() throws ParseException
	{
		expectKeyword("scheduler");
		fMetaNamespace namespace = new fMetaNamespace(expect(NAME, "a scheduler name").image);
		expectSymbol("{");
		while (!isSymbol(peek(), "}"))
		{
			if (acceptKeyword("initialise"))
			{
				for (fMetaTask task : parseTaskBlock())
				{
					namespace.addInitTask(task);
				}
			}
			else if (acceptKeyword("declare"))
			{
				String name = expect(NAME, "a name to declare").image;
				expectSymbol("=");
				// parseValue resolves earlier declarations, so "declare b = a;" copies a's current
				// value rather than linking to a.
				myDeclarations.put(name, parseValue());
				acceptSymbol(";");
			}
			else if (acceptKeyword("when"))
			{
				fMetaTrigger trigger = parseCondition();
				trigger.setTasks(parseTaskBlock());
				// Only a when block may take an else block; every and on blocks take none.
				if (acceptKeyword("else"))
				{
					trigger.setElseTasks(parseTaskBlock());
				}
				namespace.addTrigger(trigger);
			}
			else if (acceptKeyword("every"))
			{
				fMetaTrigger trigger = parseEvery();
				trigger.setTasks(parseTaskBlock());
				namespace.addTrigger(trigger);
			}
			else if (acceptKeyword("on"))
			{
				Token name = expect(NAME, "a calendar name");
				fMetaTrigger trigger = new fMetaTrigger(name.image, parseArguments());
				// Calendar-ness is decided by the built trigger. A name given after on is not
				// checked against myTriggerNames.
				if (!trigger.isCalendar())
				{
					throw error("\"" + name.image + "\" is not a calendar (DayOfWeek, DayOfMonth or DayOfYear)", name);
				}
				trigger.setTasks(parseTaskBlock());
				namespace.addTrigger(trigger);
			}
			else
			{
				throw error("Expecting initialise, declare, when, every, on or \"}\"");
			}
		}
		expectSymbol("}");
		return namespace;
	}

	private Vector<fMetaTask> parseTaskBlock() throws ParseException
	{
		expectSymbol("{");
		Vector<fMetaTask> tasks = new Vector<fMetaTask>();
		while (!isSymbol(peek(), "}"))
		{
			Token name = expect(NAME, "a task");
			checkName(name, myTaskNames, "task");
			Queue<String> params = new LinkedList<String>();
			// Splits at the first dot. For example, Logger.report("hi") gives the parameters
			// [report, hi], and A.b.c(1) gives [b.c, 1]; a name with no dot gives only its
			// arguments.
			int dot = name.image.indexOf('.');
			if (dot >= 0)
			{
				params.add(name.image.substring(dot + 1));
			}
			params.addAll(parseArguments());
			acceptSymbol(";");
			tasks.addElement(new fMetaTask(name.image, params));
		}
		expectSymbol("}");
		return tasks;
	}

	private fMetaTrigger parseCondition() throws ParseException
	{
		// "or" is handled above "and", so "a or b and c" becomes OR(a, AND(b, c)). Each loop
		// builds chains from the left: "a or b or c" becomes OR(OR(a, b), c).
		fMetaTrigger left = parseAndCondition();
		while (acceptKeyword("or"))
		{
			left = new fBinaryTrigger(left, fBinaryTrigger.OR, parseAndCondition());
		}
		return left;
	}

	private fMetaTrigger parseAndCondition() throws ParseException
	{
		fMetaTrigger left = parseSimpleCondition();
		while (acceptKeyword("and"))
		{
			left = new fBinaryTrigger(left, fBinaryTrigger.AND, parseSimpleCondition());
		}
		return left;
	}

	private fMetaTrigger parseSimpleCondition() throws ParseException
	{
		// A parenthesised group restarts at the lowest precedence, so "(a or b) and c" groups the
		// OR first.
		if (acceptSymbol("("))
		{
			fMetaTrigger inner = parseCondition();
			expectSymbol(")");
			return inner;
		}
		Token name = expect(NAME, "a trigger");
		checkName(name, myTriggerNames, "trigger");
		Queue<String> params = parseArguments();
		Token op = peek();
		// For example, Store.numOfEvents(orders) > limit, with limit declared as 1000, gives
		// [orders, >, 1000, numOfEvents]. Without an operator only the arguments and the name
		// suffix remain.
		if (op.kind == SYMBOL && (op.image.equals("==") || op.image.equals("!=") || op.image.equals("<") || op.image.equals(">") || op.image.equals("<=") || op.image.equals(">=") || op.image.equals("=")))
		{
			next();
			params.add(op.image.equals("=") ? "==" : op.image);
			params.add(parseValue());
		}
		int dot = name.image.indexOf('.');
		if (dot >= 0)
		{
			params.add(name.image.substring(dot + 1));
		}
		return new fMetaTrigger(name.image, params);
	}

	/**
	 * every [days] hour:minute, where days are weekday names, a day of the month or day/month
	 */
	private fMetaTrigger parseEvery() throws ParseException
	{
		// The first token chooses the form. A name starts a weekday list. A number followed by "/"
		// is day/month. Any other number not followed by ":" is a day of the month. Otherwise only
		// a time follows: "every 0:00" sees the number 0 followed by ":".
		int dayMask = 0;
		String dayOfMonth = null;
		String month = null;
		Token first = peek();
		if (first.kind == NAME)
		{
			do
			{
				Token day = expect(NAME, "a weekday");
				int idx = weekday(day.image);
				if (idx < 0)
				{
					throw error("\"" + day.image + "\" is not a weekday", day);
				}
				// For example, "Monday, Friday" sets bits 1 and 5, giving 34; naming a day twice
				// sets the same bit again.
				dayMask |= 1 << idx;
			}
			while (acceptSymbol(","));
		}
		else if (first.kind == NUMBER && isSymbol(first.next, "/"))
		{
			dayOfMonth = integer(next(), 1, 31);
			// Consumes the "/" that the lookahead above has already seen.
			next();
			month = integer(expect(NUMBER, "a month"), 1, 12);
		}
		else if (first.kind == NUMBER && !isSymbol(first.next, ":"))
		{
			dayOfMonth = integer(next(), 1, 31);
		}
		String hour;
		// "*" stands for every hour and is passed on as -1. For example, "every 15 *:00" gives
		// DayOfMonth [15, -1, 0].
		if (acceptSymbol("*"))
		{
			hour = "-1";
		}
		else
		{
			hour = integer(expect(NUMBER, "an hour"), 0, 23);
		}
		expectSymbol(":");
		String minute = integer(expect(NUMBER, "a minute"), 0, 59);
		Queue<String> params = new LinkedList<String>();
		if (month != null)
		{
			params.add(dayOfMonth);
			params.add(month);
			params.add(hour);
			params.add(minute);
			return new fMetaTrigger("DayOfYear", params);
		}
		if (dayOfMonth != null)
		{
			params.add(dayOfMonth);
			params.add(hour);
			params.add(minute);
			return new fMetaTrigger("DayOfMonth", params);
		}
		// When no weekday is named, 127 (all seven bits) makes the trigger run every day, so
		// "every 0:00" gives DayOfWeek [127, 0, 0].
		params.add(String.valueOf(dayMask == 0 ? 127 : dayMask));
		params.add(hour);
		params.add(minute);
		return new fMetaTrigger("DayOfWeek", params);
	}

	/**
	 * Accepts any prefix of at least three letters, ignoring case, so "mon" and "THU" match; "tu"
	 * is too short and "mondays" is not a prefix.
	 */
	private static int weekday(String aName)
	{
		String name = aName.toLowerCase(Locale.ROOT);
		for (int i = 0; i < sDays.length; i++)
		{
			if (name.length() >= 3 && sDays[i].startsWith(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the number re-rendered by valueOf, so "00" becomes "0". Text such as "1.5", which
	 * the tokenizer reads as one number, fails parseInt and gets the same range error.
	 */
	private String integer(Token aToken, int aMin, int aMax) throws ParseException
	{
		try
		{
			int value = Integer.parseInt(aToken.image);
			if (value >= aMin && value <= aMax)
			{
				return String.valueOf(value);
			}
		}
		catch (NumberFormatException e)
		{
		}
		throw error("Expecting a whole number from " + aMin + " to " + aMax, aToken);
	}

	/**
	 * ( value, value ... ), or nothing
	 */
	private Queue<String> parseArguments() throws ParseException
	{
		Queue<String> args = new LinkedList<String>();
		if (acceptSymbol("("))
		{
			if (!acceptSymbol(")"))
			{
				do
				{
					args.add(parseValue());
				}
				while (acceptSymbol(","));
				expectSymbol(")");
			}
		}
		return args;
	}

	/**
	 * A sign is kept only in front of a number: "+5" gives "5" and "-5" gives "-5", while "-x" is
	 * an error. A declared name yields its value; string text is never looked up in the
	 * declarations.
	 */
	private String parseValue() throws ParseException
	{
		String sign = "";
		if (acceptSymbol("-"))
		{
			sign = "-";
		}
		else
		{
			acceptSymbol("+");
		}
		// At the end of the script, next returns the EOF token without moving, which falls through
		// to the error below.
		Token token = next();
		switch (token.kind)
		{
			case NUMBER:
				return sign + token.image;
			case STRING:
			case NAME:
				if (sign.length() == 0)
				{
					if (token.kind == NAME && myDeclarations.containsKey(token.image))
					{
						return myDeclarations.get(token.image);
					}
					return token.kind == STRING ? unquote(token.image) : token.image;
				}
				break;
			default:
				break;
		}
		throw error("Expecting a value", token);
	}

	/**
	 * Compares the whole token text, dotted part included, with each known name, ignoring case.
	 */
	private void checkName(Token aName, Vector<String> aKnown, String aWhat) throws ParseException
	{
		if (aKnown == null)
		{
			return;
		}
		for (String known : aKnown)
		{
			if (known.equalsIgnoreCase(aName.image))
			{
				return;
			}
		}
		throw error("Unknown " + aWhat + " \"" + aName.image + "\"", aName);
	}

	// ------------------------------------------------------------------------------------------
	// Tokens

	private Token peek()
	{
		return myCurrent.next;
	}

	/**
	 * Never moves past EOF, so calling it again at the end keeps returning the EOF token, and the
	 * loops that test peek().kind can stop.
	 */
	private Token next()
	{
		Token token = myCurrent.next;
		if (token.kind != EOF)
		{
			myCurrent = token;
		}
		return token;
	}

	private Token expect(int aKind, String aWhat) throws ParseException
	{
		if (peek().kind != aKind)
		{
			throw error("Expecting " + aWhat);
		}
		return next();
	}

	/**
	 * aToken can be null when looking one past the EOF token, whose next is never set.
	 */
	private static boolean isSymbol(Token aToken, String aSymbol)
	{
		return aToken != null && aToken.kind == SYMBOL && aToken.image.equals(aSymbol);
	}

	private boolean acceptSymbol(String aSymbol)
	{
		if (isSymbol(peek(), aSymbol))
		{
			next();
			return true;
		}
		return false;
	}

	private void expectSymbol(String aSymbol) throws ParseException
	{
		if (!acceptSymbol(aSymbol))
		{
			throw error("Expecting \"" + aSymbol + "\"");
		}
	}

	/**
	 * Keywords are matched ignoring case and are ordinary NAME tokens, so "WHEN" works like
	 * "when".
	 */
	private boolean acceptKeyword(String aKeyword)
	{
		Token token = peek();
		if (token.kind == NAME && token.image.equalsIgnoreCase(aKeyword))
		{
			next();
			return true;
		}
		return false;
	}

	private void expectKeyword(String aKeyword) throws ParseException
	{
		if (!acceptKeyword(aKeyword))
		{
			throw error("Expecting \"" + aKeyword + "\"");
		}
	}

	private ParseException error(String aMessage)
	{
		return error(aMessage, peek());
	}

	private ParseException error(String aMessage, Token aToken)
	{
		String found = aToken.kind == EOF ? "end of script" : "\"" + aToken.image + "\"";
		ParseException e = new ParseException(aMessage + ", found " + found + " at line " + aToken.beginLine + ", column " + aToken.beginColumn);
		e.currentToken = myCurrent;
		return e;
	}

	/**
	 * Drops the first and last characters (the quotes). \n and \t become a newline and a tab; any
	 * other escaped character is kept as itself, so \' gives a quote and \\ a backslash.
	 */
	private static String unquote(String anImage)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < anImage.length() - 1; i++)
		{
			char c = anImage.charAt(i);
			if (c == '\\' && i + 1 < anImage.length() - 1)
			{
				c = anImage.charAt(++i);
				if (c == 'n')
				{
					c = '\n';
				}
				else if (c == 't')
				{
					c = '\t';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Reads the whole script into a chain of tokens ending with an EOF token
	 */
	private static Token tokenize(Reader aReader) throws ParseException
	{
		String text;
		try
		{
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			// read returns -1 at the end of input, which ends the loop.
			while ((n = aReader.read(buf)) > 0)
			{
				sb.append(buf, 0, n);
			}
			text = sb.toString();
		}
		catch (IOException e)
		{
			throw new ParseException("Unable to read the script: " + e.getMessage());
		}
		Token head = new Token();
		Token tail = head;
		int line = 1;
		int lineStart = 0;
		int i = 0;
		int len = text.length();
		while (true)
		{
			// whitespace and comments
			while (i < len)
			{
				char c = text.charAt(i);
				if (c == '\n')
				{
					line++;
					lineStart = ++i;
				}
				else if (Character.isWhitespace(c))
				{
					i++;
				}
				else if (text.startsWith("//", i))
				{
					while (i < len && text.charAt(i) != '\n')
					{
						i++;
					}
				}
				else if (text.startsWith("/*", i))
				{
					int end = text.indexOf("*/", i + 2);
					// An unclosed block comment runs to the end of the input without an error.
					int stop = end < 0 ? len : end + 2;
					// Newlines inside the comment are still counted so that later tokens report
					// the right line.
					for (int j = i; j < stop; j++)
					{
						if (text.charAt(j) == '\n')
						{
							line++;
							lineStart = j + 1;
						}
					}
					i = stop;
				}
				else
				{
					break;
				}
			}
			Token token = new Token();
			token.beginLine = line;
			token.beginColumn = i - lineStart + 1;
			if (i >= len)
			{
				token.kind = EOF;
				token.image = "";
				tail.next = token;
				// head is only a placeholder; the chain starts at its next token and always ends
				// with this EOF token.
				return head.next;
			}
			char c = text.charAt(i);
			int start = i;
			if (c == '"' || c == '\'')
			{
				i++;
				// Strings may not span lines. A backslash skips the following character, so an
				// escaped quote does not end the string.
				while (i < len && text.charAt(i) != c && text.charAt(i) != '\n')
				{
					i += text.charAt(i) == '\\' ? 2 : 1;
				}
				if (i >= len || text.charAt(i) != c)
				{
					ParseException e = new ParseException("Unterminated string at line " + line + ", column " + token.beginColumn);
					throw e;
				}
				i++;
				token.kind = STRING;
			}
			else if (Character.isDigit(c))
			{
				// Dots are part of numbers, so "1.5" is one token. Signs are separate symbols,
				// which parseValue joins back on.
				while (i < len && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
				{
					i++;
				}
				token.kind = NUMBER;
			}
			else if (Character.isJavaIdentifierStart(c))
			{
				// Dots are part of names, so Logger.report is one NAME token; the parser splits it
				// at the first dot later.
				while (i < len && (Character.isJavaIdentifierPart(text.charAt(i)) || text.charAt(i) == '.'))
				{
					i++;
				}
				token.kind = NAME;
			}
			else
			{
				// Two-character operators are tried first, so "<=" is not split into "<" and "=".
				// "<>" is not among them and becomes "<" then ">".
				String two = i + 1 < len ? text.substring(i, i + 2) : "";
				if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">="))
				{
					i += 2;
				}
				else if ("{}(),;=<>:*/-+".indexOf(c) >= 0)
				{
					i++;
				}
				else
				{
					throw new ParseException("Unexpected character '" + c + "' at line " + line + ", column " + token.beginColumn);
				}
				token.kind = SYMBOL;
			}
			token.image = text.substring(start, i);
			token.endLine = line;
			// The column of the token's last character: a token starting at index 2 of a line that
			// begins at 0, and ending before index 6, spans columns 3 to 6.
			token.endColumn = i - lineStart;
			tail.next = token;
			tail = token;
		}
	}
}
