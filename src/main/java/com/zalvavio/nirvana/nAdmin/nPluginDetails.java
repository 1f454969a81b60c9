/*
 * Holds a plugin's name, description and configuration table, and moves them through event
 * streams. The wire order is name, description, entry count, then each key and value as a string
 * pair. readExternal must read fields in exactly the order writeExternal writes them.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class nPluginDetails implements fExternalable
{
	private String myName;
	private String myDescription;
	private Hashtable myConfig;
	/**
	 * Leaves every field null so that readExternal can fill the instance. getConfig returns null
	 * until then.
	 */
	public nPluginDetails() {}

	public nPluginDetails(String name, String description, Hashtable config)
	{
		super();
		myName = name;
		myDescription = description;
		myConfig = config;
	}

	public String getName()
	{
		return myName;
	}

	public String getDescription()
	{
		return myDescription;
	}

	public Hashtable getConfig()
	{
		return myConfig;
	}

	@Override
  public void readExternal(fEventInputStream inputStream) throws IOException, ClassNotFoundException
	{
		myName = inputStream.readString();
		myDescription = inputStream.readString();
		int tabSize = inputStream.readInt();
		// A new table replaces any earlier one, so a second read does not merge into the first.
		// Values always come back as Strings, because writeExternal sends toString of each key and
		// value.
		myConfig = new Hashtable();
		for (int i = 0; i < tabSize; i++)
		{
			String key = inputStream.readString();
			String val = inputStream.readString();
			myConfig.put(key,val);
		}
	}

	@Override
  public void writeExternal(fEventOutputStream outputStream) throws IOException
	{
		outputStream.writeString(myName);
		outputStream.writeString(myDescription);
		// The count goes out before the pairs so the reader knows how many to read. myConfig must
		// be non-null here.
		outputStream.writeInt(myConfig.size());
		Enumeration all = myConfig.keys();

		while (all.hasMoreElements())
		{
			Object keyObj = all.nextElement();
			String key = keyObj.toString();
			// Keys are enumerated, so the order of pairs on the wire follows the Hashtable's
			// iteration order.
			String value = myConfig.get(keyObj).toString();
			outputStream.writeString(key);
			outputStream.writeString(value);
		}
	}
}
