package com.zalvavio.nirvana.nAdminAPI;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The Plugin configuration 
 *
 */
public class nPluginConfiguration
{
	private String    myMount;
	private String    myName;
	private Vector<nPluginConfigEntry>    myConfiguration;

	/**
	 * Get then name of this Plugin.
	 * @return name of the Plugin.
	 */
	public String getName()
	{
		return myName;  
	}
	/**
	 * Get then Mount Point of this Plugin.
	 * @return mount point of the Plugin.
	 */
	public String getMountPoint()
	{
		return myMount;
	}
	public int size()
	{
		return myConfiguration.size();
	}

	public nPluginConfigEntry elementAt(int i)
	{
		return myConfiguration.elementAt(i);
	}

	/**
	 * Gets the String representain of this object
	 * @return String describing this plugin
	 */
	public String toString()
	{

		return myName;
	}

	/**
	 * Keeps entries in ascending name order by inserting before the first greater name. An equal
	 * name goes after the existing one. For example, adding "b" to [a, c] gives [a, b, c].
	 */
	protected void add(nPluginConfigEntry entry)
	{
		for (int i=0;i < myConfiguration.size();i++)
		{
			nPluginConfigEntry elem = myConfiguration.elementAt(i);
			if (entry.getName().compareTo(elem.getName())<0)
			{
				myConfiguration.insertElementAt(entry, i);
				return;

			}
		}

		myConfiguration.addElement(entry);

	}

	protected nPluginConfiguration(String name, String mount)
	{
		super();
		myName = name;
		myMount = mount;
		myConfiguration = new Vector<nPluginConfigEntry>();
	}
	
	public nPluginConfiguration(nInterfacePluginConfiguration plugin, String mount)
	{
		myName = plugin.getName();
		myMount = mount;
		myConfiguration = new Vector<nPluginConfigEntry>();

		Enumeration<?> keys = plugin.getKeys();
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement().toString();
			// Entries built from plugin keys get an empty third value.
			add(new nPluginConfigEntry(key, plugin.getDescription(key), ""));
		}

	}
}
