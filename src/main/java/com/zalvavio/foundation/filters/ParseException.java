package com.zalvavio.foundation.filters;

/**
 * Thrown when a message selector or a rule cannot be understood. The message names what was
 * wrong and, where known, the character position in the selector.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int myPosition;

	public ParseException(String aMessage)
	{
		this(aMessage, -1);
	}

	/**
	 * @param aMessage What was wrong
	 * @param aPosition The 0-based character position in the selector, or -1 when unknown
	 */
	public ParseException(String aMessage, int aPosition)
	{
		super(aPosition < 0 ? aMessage : aMessage + " at position " + aPosition);
		myPosition = aPosition;
	}

	/**
	 * @return the 0-based character position of the error, or -1 when unknown
	 */
	public int getPosition()
	{
		return myPosition;
	}
}
