package com.zalvavio.nirvana.nSpace;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the JNDI context into nNameImpl names.
 */
public class nNameParserImpl implements NameParser
{
	/**
	 * @param aContextName the name the parser was asked for; names parse the same in every context
	 */
	public nNameParserImpl(Name aContextName)
	{
	}

	public Name parse(String aName) throws NamingException
	{
		return new nNameImpl(aName);
	}
}
