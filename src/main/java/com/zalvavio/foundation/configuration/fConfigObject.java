package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class keeps and represents configurations such as module configurations
 */
public class fConfigObject extends fBaseTransportObject implements Comparable<fConfigObject>
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.27 $";

    //Maintains the properties for  config group
	private ArrayList<fConfigObjectItem> myList = new ArrayList<fConfigObjectItem>();

	//Maintains the typed listeners notified on configuration updates
	private ArrayList<fConfigurationListener> mylisteners = new ArrayList<fConfigurationListener>();

	//The group name for this object
	private String mygroup = null;

	//The group description
	private String mydescription = null;

	//The file backing this configuration group
	protected String afile = null;

	//Is this group read only ? 
	private boolean isReadOnly = false;

	//Is this group global ? 
	private boolean isGlobal = false;

	//Values for getType.
	public final static long fConfig_NO_MIN		= Long.MIN_VALUE;
	public final static long fConfig_NO_MAX		= Long.MAX_VALUE;

	/**
	 * Type codes are stored as ints in each item and in the file, so renumbering them changes the
	 * meaning of existing files.
	 */
	public final static int fConfig_UNKNONW	=	-100;
	public final static int fConfig_STRING		= 0;
	public final static int fConfig_INT			= 1;
	public final static int fConfig_LONG		= 2;
	public final static int fConfig_BOOLEAN		= 3;
	public final static int fConfig_ENUM		= 4;
	public final static int fConfig_RANGE		= 5;
	
	/**
	 * Used when reading from a stream. It has no file and does not register, so write() does
	 * nothing until afile is set.
	 */
	public fConfigObject()
	{
	}

	/**
	 * The flags are set before the file is loaded or created, so a newly created file holds them.
	 * An existing file keeps its stored flags.
	 */
	public fConfigObject(String pmygroup,String pmydescription,boolean pisReadOnly,boolean pisGlobal) throws fConfigException
	{
		this.isReadOnly = pisReadOnly;
		this.isGlobal = pisGlobal;
		this.mygroup = pmygroup;
		this.mydescription = pmydescription;
		try
		{
		// Uses <dataDir>/RealmSpecific/<group>.cfg, or <baseDir>/<group>.cfg when the data dir
		// throws.
		this.afile = fConfigManager.getDataDir() + File.separator + pmygroup + ".cfg";
		}
		catch(fConfigException fce)
		{
		this.afile = fConfigManager.getBaseDir() + File.separator + pmygroup + ".cfg";
		}
		
		//Takes care of registering our group name with the 
		//config manager
		loadOrCreate();
	}
	
	//Creates a configuration group 
	public fConfigObject(String pmygroup,String pmydescription) throws fConfigException
	{
		this(pmygroup,pmydescription,false,false);
	}

	//Create /load the description file into the configuration object
	private void loadOrCreate() throws fConfigException
	{
		//Load the file if it exists
		if ((fFile.exists(afile)) && (afile.length()>0))
		{
			try
			{
				boolean isOk = true;
				FileInputStream fis = fFile.openFileInputStream(afile);
				fEventInputStream ois = new fEventInputStream(fis);
				// The file is read into a fresh object. When the read succeeds, that object, not
				// this one, is registered with the manager, and this one shares its item list.
				fConfigObject co = new fConfigObject();
				try
	            {
	            	co.readExternal(ois);
	            }
	            catch(Exception ee)
	            {
	            	// Any read failure is treated as a corrupt file.
	            	isOk = false;
	            }
				ois.close();
				fis.close();
				if (isOk)
				{
					co.afile = this.afile;
					this.myList = co.myList;
					fConfigManager.addGroup(mygroup,co);
				}
				else
				{
					//Unreadable file: delete it and start again
					File fdel = new File(this.afile);
					// Once the file is deleted, the exists check fails, so the retry takes the
					// create branch and writes a fresh file.
					fFile.delete(fdel);
					loadOrCreate();
				}
			}
			catch(Exception e)
			{
				throw new fConfigException(e.getMessage());
			}
		}
		else
		{
			//File does not exist
			//lets start one, and register our self with the manager
			fConfigManager.addGroup(mygroup,this);
			//Also setup the file on disk 
			write();
		}
	}
	
	//Find the configuration item with the given key
	//This will return the item, or null if it does not exist
	public fConfigObjectItem find(String akey)
	{
		// A null key matches nothing, while an item with a null key throws here.
		Iterator<fConfigObjectItem> it = myList.iterator();
		while (it.hasNext())
		{
			fConfigObjectItem go = it.next();
			if (go.getKey().equals(akey)) return go;
		}
		return null;
	}
	
	//Add a configuration object while maintaining order 
	private void add(fConfigObjectItem agobj)
	{
		// Re-sorting keeps items in key order, which is also the order written to the file.
		myList.add(agobj);
		Collections.sort(myList);
	}
	
	//Remove a configuration object while maintaining order 
	private boolean remove(String arealm)
	{
		// Removing from a sorted list keeps it sorted. The file is not rewritten here.
		for(int ii=0;ii<myList.size();ii++)
		{
			if (myList.get(ii).getKey().equals(arealm))
			{
				myList.remove(ii);
				return true;
			}
		}
		return false;
	}
	
	//*****************************************************************************************
	//Interface Methods
	//*****************************************************************************************

	//Returns the group name associated with this config group 
	public String getGroupName()
	{
		return mygroup;
	}
	
	//Returns true if this is a read-only group
	public boolean isReadOnly()
	{
		return isReadOnly;
	}
	
	//Returns the group description given 
	public String getGroupDescription()
	{
		return mydescription;
	}

	//Returns the size of the group. 
	public int getSize()
	{
		return myList.size();
	}

	//Returns the list of configuration items
	public List<fConfigObjectItem> getObjects()
	{
		// Returns the live internal list. Changes made through it bypass sorting and are not
		// written to the file.
		return myList;
	}
	
	//Returns true if a configuration object exists for the following key name
	public boolean contains(String arealm)
	{
		return (find(arealm) != null) ? true : false;
	}
	
	//returns toString()
	public String toString()
	{
		return getGroupName();
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//Add the following config item if the key is not yet bound
	//and write the file
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	public void addKeyValuePair(String cfgkey,String cfgval,String cfgdesc,String cfgwarn,int typex,long min,long max) throws fConfigException
	{
		// An existing key is left unchanged and no exception is raised, unlike the 5-argument
		// form.
		if (find(cfgkey) == null)
		{
			add(new fConfigObjectItem(cfgkey,cfgval,cfgdesc,cfgwarn,typex,min,max));
			write();
		}
	}
	
	
	//Add the following config item and write the file
	//Fails if the key is already bound
	public void addKeyValuePair(String cfgkey,String cfgval,int typex,long min,long max)throws fConfigException
	{
		if (contains(cfgkey))
			throw new fConfigException("Key : " + cfgkey + " already bound");
		else
		{
			// Description and warning are stored as null.
			add(new fConfigObjectItem(cfgkey,cfgval,null,null,typex,min,max));
			write();
		}
	}
	
	//Change an existing value 
	//Update the file and notify any listeners if requested
	public void changeKeyValuePair(String cfgkey,String cfgval,boolean notifyListeners,String pre) throws fConfigException
	{
		// The file is written even when the value did not change, and listeners are notified only
		// after the write.
		this.changeKeyValuePair(cfgkey,cfgval);
		write();
		if (notifyListeners)
		{
			// write() is synchronized on this same lock.
			synchronized(this)
			{
				update(pre);
			}
		}
	}
	
	//Change an existing value. 
	private void changeKeyValuePair(String cfgkey,String cfgval) throws fConfigException
    {
        // An equal value returns early. A null stored value throws on equals.
        fConfigObjectItem go = find(cfgkey);
        if (go == null)
            throw new fConfigException("Key : " + cfgkey + " is not bound");
        else
        {
            //The values are the same - nothing to do
            if (go.getValue().equals(cfgval)) return;
            //Not the same - so update the value.
            go.setValue(cfgval);
        }
    }
    //Change an existing value 
	//Update the file and notify any listeners if requested
	public void changeKeyValuePair(String cfgkey,String cfgval,boolean notifyListeners) throws fConfigException
	{
		changeKeyValuePair(cfgkey,cfgval,notifyListeners,null);
	}
	
	//Remove the named configuration object 
	public void removeKey(String arealm) throws fConfigException
	{
		// Removes the key and writes the file.
		if (!this.remove(arealm))
			throw new fConfigException("Key : " + arealm + " is not bound");
		write();
	}

	//Write the configuration object to the stream
	//Providing easy presistance
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		// This field order is the file format and must match readExternal: group, description,
		// both flags, count, then the items.
		out.writeString(mygroup);
		out.writeString(mydescription);
		out.writeBoolean(this.isReadOnly);
		out.writeBoolean(this.isGlobal);
		out.writeInt(myList.size());
		Iterator it = myList.iterator();
		while (it.hasNext())
		{
			fConfigObjectItem go = (fConfigObjectItem)it.next();
			go.writeExternal(out);
		}
	}

	//Read the configuration objects from the stream 
	//Providing easy persitance
	public void readExternal(fEventInputStream in) throws IOException,ClassNotFoundException
	{
		mygroup = in.readString();
		mydescription = in.readString();
		isReadOnly = in.readBoolean();
		isGlobal = in.readBoolean();
		// A zero or negative count reads no items.
		int total = in.readInt();
		for (int ii=0;ii<total; ii++)
		{
			// Java evaluates arguments left to right, matching fConfigObjectItem.writeExternal:
			// key, value, description, warning, type, min, max, advanced.
			fConfigObjectItem item = new fConfigObjectItem(in.readString(),in.readString(),in.readString(),
                    in.readString(),in.readInt(),in.readLong(),in.readLong());
			item.setAdvanced(in.readBoolean());
			add(item);
		}
	}
	
	//Adds a typed listener to notify when the configuration is updated
	protected void addListener(fConfigurationListener listener) throws fConfigException
	{
		// Listeners are compared with equals. They are not part of the file, yet the file is
		// rewritten.
		if (mylisteners.contains(listener))
			throw new fConfigException("Listener : " + listener.getName() + " is already bound");
		mylisteners.add(listener);
		write();
	}
	
	//Removes a typed listener notified when the configuration is updated
	protected void removeListener(fConfigurationListener listener) throws fConfigException
	{
		if (!mylisteners.contains(listener))
			throw new fConfigException("Listener : " + listener.getName() + " is not known to group " + mygroup);
		mylisteners.remove(listener);
		write();
	}
	
	//Instantly update the configuration objects, possibly with listeners being notified
	public void updateItems(fConfigObject obj,boolean updateListeners) throws fConfigException
	{
        // Read-only groups ignore the update entirely, including listener notification.
        if (this.isReadOnly) return;
		Iterator it = obj.getObjects().iterator();
		while (it.hasNext())
		{
			fConfigObjectItem go = (fConfigObjectItem)it.next();
			// An unbound key stops the loop with an exception. Earlier keys stay changed in
			// memory, but the file is not written.
			changeKeyValuePair(go.getKey(),go.getValue());
		}
		write();
		if (updateListeners)
		{
			synchronized(this)
			{
				update(null);
			}
		}
	}
	
	//Update all configuration listeners with the configuration objects
	protected void update(String pre)
	{
		// A listener that adds or removes listeners from configure() breaks this iteration with
		// ConcurrentModificationException.
		Iterator<fConfigurationListener> it = mylisteners.iterator();
		while (it.hasNext())
		{
			fConfigurationListener cfg = it.next();
			cfg.configure(this);
			if (pre != null)
			{
				fLogger.log.report(fLogger.sInformative,pre + "Updated configuration for : " + cfg.getName());
			}
			else
			{
				fLogger.log.report(fLogger.sInformative,"Updated configuration for : " + cfg.getName());
			}
		}
	}
	
	//Write the configuration object to file
	private synchronized void write() throws fConfigException
	{
		// Skipped while afile is null, as for objects made with the no-arg constructor.
		if (afile != null)
		{
			try
			{
				// Rewrites the whole group on every change.
				FileOutputStream fos = fFile.openFileOutputStream(afile);
				fEventOutputStream oos = new fEventOutputStream (fos);
				try
				{
					this.writeExternal(oos);
					oos.flush();
				}
				finally
				{
					oos.close();
					fos.close();
				}
			}
			catch(Exception e)
			{
				throw new fConfigException(e.toString());
			}
		}
	}

	///////////////////
	//Interface Methods
	///////////////////
	//Used by the manager to sort the groups
	public int compareTo(fConfigObject gg)
	{
		// Group names must be non-null. This defines the order of the manager's list.
		return this.mygroup.compareTo(gg.mygroup);
	}
}
