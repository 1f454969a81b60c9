package com.zalvavio.nirvana.nJMS.roundRobin;

import com.zalvavio.nirvana.client.nSessionAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

/**
 * Round-robin realm lists. A round-robin URL is a row of groups in brackets, for example
 * "(nsp://a:9000,nsp://b:9000)(nsp://c:9000)": each group is an ordinary address list, and each
 * new connection takes the next group in turn, starting again with the first after the last.
 */
public class Constants
{
	/**
	 * Turn counters, one per round-robin URL.
	 */
	private static final ConcurrentHashMap<String, AtomicInteger> sTurns = new ConcurrentHashMap<String, AtomicInteger>();

	private Constants()
	{
	}

	/**
	 * Checks that the URL is a row of bracketed groups, none of them empty, each one an address
	 * list a session accepts.
	 *
	 * @throws JMSException naming what is wrong
	 */
	public static void validateRoundRobinUrl(String aUrl) throws JMSException
	{
		List<String> groups = parseGroups(aUrl);
		for (String group : groups)
		{
			try
			{
				new nSessionAttributes(group);
			}
			catch (Exception ex)
			{
				throw new JMSException("Invalid round-robin URL " + aUrl + " : group (" + group + ") " + ex.getMessage());
			}
		}
	}

	/**
	 * @return the group whose turn it is, without its brackets
	 * @throws JMSException when the URL is not a round-robin URL
	 */
	public static String getNextGroup(String aUrl) throws JMSException
	{
		List<String> groups = parseGroups(aUrl);
		AtomicInteger turn = sTurns.get(aUrl);
		if (turn == null)
		{
			sTurns.putIfAbsent(aUrl, new AtomicInteger(0));
			turn = sTurns.get(aUrl);
		}
		int index = (turn.getAndIncrement() & Integer.MAX_VALUE) % groups.size();
		return groups.get(index);
	}

	/**
	 * Splits "(a)(b,c)" into "a" and "b,c". Spaces between groups are allowed.
	 */
	static List<String> parseGroups(String aUrl) throws JMSException
	{
		if (aUrl == null)
		{
			throw new JMSException("Invalid round-robin URL : <null>");
		}
		List<String> groups = new ArrayList<String>();
		String url = aUrl.trim();
		int i = 0;
		while (i < url.length())
		{
			char c = url.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			if (c != '(')
			{
				throw new JMSException("Invalid round-robin URL " + aUrl + " : '(' expected at " + i);
			}
			int close = url.indexOf(')', i);
			if (close < 0)
			{
				throw new JMSException("Invalid round-robin URL " + aUrl + " : missing ')'");
			}
			String group = url.substring(i + 1, close).trim();
			if ((group.length() == 0) || (group.indexOf('(') >= 0))
			{
				throw new JMSException("Invalid round-robin URL " + aUrl + " : invalid group at " + i);
			}
			groups.add(group);
			i = close + 1;
		}
		if (groups.isEmpty())
		{
			throw new JMSException("Invalid round-robin URL " + aUrl + " : no group");
		}
		return groups;
	}
}
