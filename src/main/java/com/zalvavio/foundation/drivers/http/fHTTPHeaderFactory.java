package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.configuration.fCustomHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the extra response header lines configured for an HTTP interface. Each configured
 * header names the user agents it is meant for as a comma separated list of fragments matched
 * (ignoring case) against the request's User-Agent; an empty list, "*" or "all" means every agent.
 */
public class fHTTPHeaderFactory
{
	private final List<fCustomHeader> myHeaders = new ArrayList<fCustomHeader>();

	public fHTTPHeaderFactory(List<fCustomHeader> aHeaders)
	{
		if (aHeaders != null)
		{
			for (fCustomHeader header : aHeaders)
			{
				if (header != null && header.getMyKey() != null && header.getMyKey().trim().length() != 0)
				{
					myHeaders.add(header);
				}
			}
		}
	}

	public int getSize()
	{
		return myHeaders.size();
	}

	/**
	 * @return the matching header lines, each ending in CRLF, or null if none applies
	 */
	public String getHeaders(String aUserAgent)
	{
		StringBuilder sb = null;
		for (fCustomHeader header : myHeaders)
		{
			if (matches(header.getMyUserAgents(), aUserAgent))
			{
				if (sb == null)
				{
					sb = new StringBuilder();
				}
				sb.append(header.getMyKey().trim()).append(": ");
				if (header.getMyValue() != null)
				{
					sb.append(header.getMyValue().trim());
				}
				sb.append("\r\n");
			}
		}
		return (sb == null) ? null : sb.toString();
	}

	private static boolean matches(String anAgents, String aUserAgent)
	{
		if (anAgents == null || anAgents.trim().length() == 0)
		{
			return true;
		}
		String agent = (aUserAgent == null) ? "" : aUserAgent.toLowerCase();
		for (String token : anAgents.split(","))
		{
			String t = token.trim().toLowerCase();
			if (t.equals("*") || t.equals("all"))
			{
				return true;
			}
			if (t.length() != 0 && agent.indexOf(t) != -1)
			{
				return true;
			}
		}
		return false;
	}
}
