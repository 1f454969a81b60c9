/*
 * Every getter reads a static value from Constants, so all instances report the same versions and
 * name; getJMSXPropertyNames copies a fixed list into a new Vector on each call.
 */
package com.zalvavio.nirvana.nJMS;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

/**
 * The provider's JMS meta data: the JMS and provider versions from Constants and the JMSX
 * properties the provider supports.
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData
{
	/**
	 * The five names are returned in this order; Header itself answers JMSXUserID, JMSXAppID and
	 * JMSXDeliveryCount.
	 */
	private static final String[] sJMSXNames = {"JMSXUserID", "JMSXAppID", "JMSXDeliveryCount", "JMSXGroupID", "JMSXGroupSeq"};

	public ConnectionMetaDataImpl()
	{
	}

	public String getJMSVersion()
	{
		return Constants.JMSVersion;
	}

	public int getJMSMajorVersion()
	{
		return Constants.JMSMajorVersion;
	}

	public int getJMSMinorVersion()
	{
		return Constants.JMSMinorVersion;
	}

	public String getJMSProviderName()
	{
		return Constants.JMSProviderNameReportedName;
	}

	public String getProviderVersion()
	{
		return Constants.ProviderVersion;
	}

	public int getProviderMajorVersion()
	{
		return Constants.ProviderMajorVersion;
	}

	public int getProviderMinorVersion()
	{
		return Constants.ProviderMinorVersion;
	}

	public Enumeration getJMSXPropertyNames()
	{
		// A fresh Vector per call, so no caller's enumeration can alter this shared array.
		Vector<String> names = new Vector<String>();
		for (String name : sJMSXNames)
		{
			names.add(name);
		}
		return names.elements();
	}
}
