package com.zalvavio.nirvana.nSpace;

import java.util.Enumeration;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * A name of the JNDI context: components separated by '/', as in a composite name.
 */
public class nNameImpl extends CompositeName
{
	private static final long serialVersionUID = 1L;

	public static final String SEPARATOR = "/";

	public nNameImpl()
	{
		super();
	}

	public nNameImpl(String aName) throws InvalidNameException
	{
		super(aName);
	}

	/**
	 * @return the components of any name joined with SEPARATOR, e.g. "a/b"; null for null
	 */
	public static String toString(Name aName)
	{
		if (aName == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Enumeration<String> all = aName.getAll();
		while (all.hasMoreElements())
		{
			if (sb.length() > 0)
			{
				sb.append(SEPARATOR);
			}
			sb.append(all.nextElement());
		}
		return sb.toString();
	}
}
