package com.zalvavio.nirvana.nSpace;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the JNDI context into nNameImpl names.
 */
public class nNameParserImpl implements NameParser
{
	private final Name myContextName;

	/**
	 * @param aContextName the name the parser was asked for
	 */
	public nNameParserImpl(Name aContextName)
	{
		myContextName = aContextName;
	}

	public Name parse(String aName) throws NamingException
	{
		return new nNameImpl(aName);
	}

	Name getContextName()
	{
		return myContextName;
	}
}
