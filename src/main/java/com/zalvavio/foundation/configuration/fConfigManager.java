package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Static registry of config groups, kept sorted by group name. Every lookup is a linear scan for
 * an exact name match.
 */
public class fConfigManager
{
	/**
	 * Sorted with fConfigObject.compareTo after each add, so every bound group needs a non-null
	 * name.
	 */
	private static ArrayList<fConfigObject> groups = new ArrayList<fConfigObject>();

	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.26 $";
	/**
	 * Protected constructor: all access goes through the static methods.
	 */
	protected fConfigManager()
	{
	}
	
	//Find an existing configuration object by name. Returns the first matching object
	//or null 
	private static fConfigObject find(String group)
	{
		Iterator<fConfigObject> it = groups.iterator();
		while(it.hasNext())
		{
			fConfigObject go = it.next();
			if (go.getGroupName().equals(group))
				return go;
		}
		return null;
	}
	
	//Get a reference to the ConfigObject for the specified group.
	//If we cannot find the config object in the config manager, we will try 
	//loading it from a location on disk and add it to the config manager, if that 
	//fails. throw an exception
	public static fConfigObject getGroup(String group) throws fConfigException
	{
		fConfigObject co = find(group);
		if (co == null)
		{
			// For group "jvm" under data dir D this gives D/RealmSpecific/jvm.cfg.
			String fi = getDataDir() + File.separator + group + ".cfg";
			if (fFile.exists(fi))
			{
				try
				{
		            co = new fConfigObject();
					FileInputStream fis = fFile.openFileInputStream(fi);
		            fEventInputStream ois = new fEventInputStream (fis);
		            // A read error is held until both streams are closed, then rethrown, so the
		            // streams are closed before the failure propagates.
		            Exception lastException = null;
		            try
		            {
		            	co.readExternal(ois);
		            }
		            catch(Exception ee)
		            {
		            	lastException = ee;
		            }
					ois.close();
					fis.close();
					if (lastException !=null) throw lastException;
					// The group is bound under the name stored in the file, not the requested
					// name. This path does not go through addGroup, so there is no duplicate check
					// and no log line.
					groups.add(co);
					Collections.sort(groups);
					// From now on, writes from this object go back to the file it was loaded from.
					co.afile = fi;
					return co;	
				}
				catch(Exception e)
				{
					// Any failure, including opening the file, surfaces as fConfigException
					// carrying the cause's toString.
					throw new fConfigException(e.toString());
				}
			}
			else
			{
				// There is no bound group and no file on disk, so the caller must createGroup
				// first.
				throw new fConfigException("Group : " + group + " is not bound");
			}
		}
		else
			return co;
	}
	
	//returns an iterator over all the bound configuration objects
	public static Iterator <fConfigObject> getGroups()
	{
		// Live iterator over the shared list. Adding a group while iterating can throw
		// ConcurrentModificationException.
		return groups.iterator();
	}

	//The RealmSpecific folder under the environment data directory
	public static String getDataDir() throws fConfigException
	{
		// fConfigObject falls back to getBaseDir when this throws.
		return fEnvironment.getDataDir() + File.separator + "RealmSpecific";
	}

	public static String getBaseDir()
	{
		return fEnvironment.getBaseDir();
	}

	//Create a fconfig object group and register it with the manager
	public static void createGroup(String group, String description,boolean isreadonly,boolean isGlobal) throws fConfigException
	{
		// Checked here before construction, and again by addGroup when the constructor registers
		// the group.
		if (find(group)!=null)
			throw new fConfigException("Group : " + group + " already bound");
		else
		{
            //This will add the group to the manager by simply coming into existence!
			new fConfigObject(group,description,isreadonly,isGlobal);
		}
	}

	//Create a fconfig object group and register it with the manager
	public static void createGroup(String group, String description) throws fConfigException
	{
		if (find(group)!=null)
			throw new fConfigException("Group : " + group + " already bound");
		else
		{
            //This will add the group to the manager by simply coming into existence!
			new fConfigObject(group,description);
		}
	}

	//Add a key config pair to a group 
	public static void addGroupConfig(String group,String key, String value,int ttype,long min,long max) throws fConfigException
	{
		fConfigObject co = find(group);
		if (co == null)
			throw new fConfigException("Group : " + group + " is not bound");
		else
		{
			try
			{
				// The 5-argument form throws if the key is already bound.
				co.addKeyValuePair(key,value,ttype,min,max);
			}
			catch(Exception e)
			{
				throw new fConfigException(e.getMessage());
			}
		}
	}

	//Add a key config pair to a group 
	public static void addGroupConfig(String group,String key, String value,String desc,String warn,int ttype,long min,long max) throws fConfigException
	{
		fConfigObject co = find(group);
		if (co == null)
			throw new fConfigException("Group : " + group + " is not bound");
		else
		{
			try
			{
				// The 7-argument form leaves an existing key unchanged without throwing.
				co.addKeyValuePair(key,value,desc,warn,ttype,min,max);
			}
			catch(Exception e)
			{
				throw new fConfigException(e.toString());
			}
		}
	}

	//Update a key-config pair and possibly cascade the change to 
	//registered listeners for this group
	public static void updateGroupConfig(String group,String key, String value,boolean updateListeners) throws fConfigException
	{
		fConfigObject co = find(group);
		if (co == null)
			throw new fConfigException("Group : " + group + " is not bound");
		else
		{
			try
			{
				// Read-only groups are skipped silently: no exception, and the value is unchanged.
				if (!co.isReadOnly())
					co.changeKeyValuePair(key,value,updateListeners);
			}
			catch(Exception e)
			{
				throw new fConfigException(e.getMessage());
			}
		}
	}

	//Update group from group and possibly cascade the change to 
	//registered listeners for this group
	public static void updateGroupConfig(fConfigObject co,boolean updateListeners) throws fConfigException
	{
		// Lookup is by co's group name, and co itself need not be registered. Every key in co must
		// already exist in the bound group.
		fConfigObject cco = find(co.getGroupName());
		if (cco == null)
			throw new fConfigException("Group : " + co.getGroupName() + " is not bound");
		else
		{
			cco.updateItems(co,updateListeners);
		}
	}

	//Update a group. Assumes the key-config values are in memory, but 
	//listeners may want to update their configurations immediately
	public static void updateGroup(String group) throws fConfigException
	{
		fConfigObject co = find(group);
		if (co == null)
			throw new fConfigException("Group : " + group + " is not bound");
		else
		{
			try
			{
				// update(null) notifies listeners with no log prefix. Read-only groups are skipped
				// silently.
				if (!co.isReadOnly())
					co.update(null);
			}
			catch(Exception e)
			{
				throw new fConfigException(e.getMessage());
			}
		}
	}

	//Add a configuration listener for the specified group
	public static void addConfigListener(String group,fConfigurationListener lis) throws fConfigException
	{
		fConfigObject co = find(group);
		if (co == null)
			throw new fConfigException("Group : " + group + " is not bound");
		else
		{
			try
			{
				// An already-present listener raises an exception. Adding one also rewrites the
				// group's file.
				co.addListener(lis);
			}
			catch(Exception e)
			{
				throw new fConfigException(e.getMessage());
			}
		}
	}

	//Remove a configuration listener for the specified group
	public static void removeConfigListener(String group,fConfigurationListener lis) throws fConfigException
	{
		fConfigObject co = find(group);
		if (co == null)
			throw new fConfigException("Group : " + group + " is not bound");
		else
		{
			try
			{
				co.removeListener(lis);
			}
			catch(Exception e)
			{
				throw new fConfigException(e.getMessage());
			}
		}
	}
	
	/////////////
	//Internal
	/////////////

	//Add a config group
	protected static void addGroup(String group,fConfigObject cobj) throws fConfigException
	{
		// Reached from fConfigObject's constructor. Binding the same name twice throws.
		if (find(group)!=null)
			throw new fConfigException("Group : " + group + " already bound");
		else
		{
		    try
		    {
			    groups.add(cobj);
			    Collections.sort(groups);
			    fLogger.log.report(fLogger.sInformative,"fConfigManager: Config group " + group + " registered itself with config manager.");
		    }
		    catch(Exception e)
		    {
			    throw new fConfigException(e.toString());
		    }
		}
	}
}
