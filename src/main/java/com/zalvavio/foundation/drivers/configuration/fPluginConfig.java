/*
 * Holds a plug-in's name, mount path and string configuration, and moves them through an event
 * stream. writeExternal writes name, mount, the entry count, then one key/value string pair per
 * entry. readExternal must read them back in exactly that order to rebuild the object.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A plug-in mounted on an HTTP interface: the plug-in's name, the path it is mounted on and its
 * configuration entries (name to value, both strings).
 */
public class fPluginConfig
{
	private String myName;
	private String myMount;
	private Hashtable myConfig;

	/**
	 * Used before readExternal fills the fields.
	 */
	public fPluginConfig()
	{
		myConfig = new Hashtable();
	}

	public fPluginConfig(String aName, String aMount, Hashtable aConfig)
	{
		myName = aName;
		myMount = aMount;
		// A null table becomes an empty one, so an instance built here never holds a null table
		// when writeExternal calls size() on it.
		myConfig = (aConfig != null) ? aConfig : new Hashtable();
	}

	public String getName()
	{
		return myName;
	}

	public String getMount()
	{
		return myMount;
	}

	public void setMount(String aMount)
	{
		myMount = aMount;
	}

	public Hashtable getConfig()
	{
		return myConfig;
	}

	public void setConfig(Hashtable aConfig)
	{
		myConfig = aConfig;
	}

	public void writeExternal(fEventOutputStream to) throws IOException
	{
		to.writeString(myName);
		to.writeString(myMount);
		to.writeInt(myConfig.size());
		Iterator it = myConfig.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			to.writeString(String.valueOf(e.getKey()));
			// Null values go out as the empty string, so after a round trip a null value reads
			// back as "" rather than null.
			to.writeString((e.getValue() == null) ? "" : String.valueOf(e.getValue()));
		}
	}

	public void readExternal(fEventInputStream from) throws IOException, ClassNotFoundException
	{
		myName = from.readString();
		myMount = from.readString();
		// A fresh table is built, so entries present before the read are dropped rather than
		// merged.
		myConfig = new Hashtable();
		int count = from.readInt();
		for (int i = 0; i < count; i++)
		{
			String key = from.readString();
			String value = from.readString();
			myConfig.put(key, value);
		}
	}

	public String toString()
	{
		return myName + " on " + myMount;
	}
}
