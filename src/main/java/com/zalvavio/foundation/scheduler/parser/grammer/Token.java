package com.zalvavio.foundation.scheduler.parser.grammer;

/**
 * One token of a scheduler script, as the fScheduler parser reads it: its kind, its text and
 * where it stands. Tokens are chained through next, so a ParseException can echo the text that
 * follows the last token read.
 */
public class Token
{
	/**
	 * The kind of token; 0 is the end of the script
	 */
	public int kind;

	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;

	/**
	 * The text of the token as it stands in the script
	 */
	public String image;

	/**
	 * The token after this one, or null when it has not been read yet
	 */
	public Token next;

	/**
	 * A comment read before this token, or null
	 */
	public Token specialToken;

	public Token()
	{
	}

	public Token(int aKind, String anImage)
	{
		kind = aKind;
		image = anImage;
	}

	public String toString()
	{
		return image;
	}
}
