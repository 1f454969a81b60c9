/*
 * Holds the server's persistent configuration as one singleton that owns twelve storage objects,
 * all rooted under the data directory's RealmSpecific folder, and forwards most calls straight to
 * the matching store. One ordered list of those stores drives loading, resetting, saving,
 * flushing, printing and closing. Once startTlrThread is called, a background thread wakes at a
 * fixed interval and, if any store has changed, saves them on a short-lived daemon thread. close
 * stops that thread, runs one last save on the caller and then closes every store.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.concurrent.locks.fReadWriteAccessControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneStore;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.security.nSecurityGroupManager;
import com.zalvavio.nirvana.server.storage.nChannelStorage;
import com.zalvavio.nirvana.server.storage.nInterestStorage;
import com.zalvavio.nirvana.server.storage.nJoinsStorage;
import com.zalvavio.nirvana.server.storage.nRealmStorage;
import com.zalvavio.nirvana.server.storage.nRemoteJoinStorage;
import com.zalvavio.nirvana.server.storage.nSecurityStorage;
import com.zalvavio.nirvana.server.storage.nSessionIdStorage;
import com.zalvavio.nirvana.server.storage.nStorage;
import com.zalvavio.nirvana.server.storage.nZoneStorage;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cDeleteListener;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public final class tlr extends fBaseObject 
{
	public final static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.151 $";
	/**
	 * Cleared by close; TLRThread checks it after every wait and exits once it is false.
	 */
	private boolean canRun = true;

	/**
	 * Iteration order here fixes the order stores are loaded, saved and closed. The list is also
	 * the monitor each save pass holds, so two saves never overlap.
	 */
	private final ArrayList<nStorage> myConfigurations = new ArrayList<nStorage>();

	private final nRealmStorage myRealmConfig;
	private final nJoinsStorage myJoinConfig;
	private final nChannelStorage myChannelConfig;
	private final nRemoteJoinStorage myRJoinConfig;
    private final nClusterConfiguration myClusterConfig;
    private final cSchedulerManager mySchedulerConfig;
    private final cDriverManager myDriverConfig;
    private final nSessionIdStorage mySessionId;
    private final cDataGroupManager myDataGroupConfig;
    private final nSecurityStorage mySecurityManagerConfig;
    private final nInterestStorage myInterestManagerConfig;
    private final nZoneStorage myZoneManagerConfig;
	
	private final TLRThread myStateThread;
	/** Held while a store is created or deleted, so those requests run one at a time */
	private final Semaphore myStoreModifyLock = new Semaphore(1);
	
	/**
	 * Built eagerly during class initialisation, so the storages exist before any caller reaches
	 * getInstance.
	 */
	private final static tlr myTlr = new tlr();
	public final static tlr getInstance()
	{
		return myTlr;
	}
	
	public final static cDriverManager getDriverManager()
	{
	    return getInstance().myDriverConfig;
	}
	
	public nClusterConfiguration getClusterConfig()
	{
	    return myClusterConfig;
	}
	
	public cDataGroupManager getDataGroupManager()
    {
        return myDataGroupConfig;
    }
	
	public nSecurityGroupManager getSecurityGroupManager()
	{
	    return mySecurityManagerConfig.getSecurityGroupManager();
	}
	
	public nServerZoneStore getServerZoneStore()
	{
	    return myZoneManagerConfig;
	}
	
    public nInterestStorage getInterestManagerStore()
    {
        return myInterestManagerConfig;
    }
    
	public cSchedulerManager getScheduler()
	{
	    return mySchedulerConfig;
	}
	
	public void startTlrThread()
	{
	    if (!myStateThread.isAlive())
	    {
	        myStateThread.start();
	    }
	}

	private tlr()
	{
        
        // With a data directory of /data on a Unix system this gives /data/RealmSpecific/.
        String realmPath = fEnvironment.getDataDir()+"/RealmSpecific"+File.separator;
        myZoneManagerConfig = new nZoneStorage(realmPath);
	    myInterestManagerConfig = new nInterestStorage(realmPath);
		mySecurityManagerConfig = new nSecurityStorage(realmPath);
		myRealmConfig = new nRealmStorage(realmPath);
		myChannelConfig = new nChannelStorage(realmPath);
		myJoinConfig = new nJoinsStorage(realmPath);
		myRJoinConfig = new nRemoteJoinStorage(realmPath);
		myClusterConfig = new nClusterConfiguration(realmPath);
		mySchedulerConfig = new cSchedulerManager(realmPath);
		myDriverConfig= new cDriverManager(realmPath);
		myDataGroupConfig= new cDataGroupManager(realmPath);
		mySessionId = new nSessionIdStorage(realmPath);
        
        // Adding security first means it is loaded and saved before realm and channel data.
        myConfigurations.add(mySecurityManagerConfig);
		myConfigurations.add(myRealmConfig);		
		myConfigurations.add(myChannelConfig);
		myConfigurations.add(myJoinConfig);
		myConfigurations.add(myRJoinConfig);
        myConfigurations.add(myClusterConfig);
        myConfigurations.add(mySchedulerConfig);
        myConfigurations.add(myDriverConfig);
        myConfigurations.add(myDataGroupConfig);
        myConfigurations.add(mySessionId);
        myConfigurations.add(myInterestManagerConfig);
        myConfigurations.add(myZoneManagerConfig);


		myStateThread = new TLRThread();
	}
	
	/**
	 * The state thread is woken from its wait so it sees canRun as false, then given up to one
	 * second to exit.
	 */
	public void close()
	{
	    canRun = false;
	    try
	    {
	        // notify needs the thread object's monitor, the same one TLRThread waits on.
	        synchronized(myStateThread)
	        {
	            myStateThread.notify();
	        }
	        
	        Thread t = myStateThread.getNative();
	        if (t!=null)
	        {
	            t.join(1000);
	        }
	    }
	    catch(InterruptedException ie)
	    {
	        
	    }
	    //Force a final save on the calling thread
	    SaveThread t = new SaveThread();
	    // Saving completes on this thread before the loop below closes each store; an interrupted
	    // join still reaches this point.
	    t.run();
        for(nStorage store : myConfigurations)
        {
            store.close();
        }
	}
	
	public int allocateSessionId()
	{
	    return mySessionId.allocateSessionId();
	}
	
	public nJoinsStorage getJoinConfiguration(){return myJoinConfig;}
	public nJoinHandler getJoin(String aString){return myJoinConfig.getJoin(aString);}
	public Vector getDestinationJoins(cChannelList aChannel){return myJoinConfig.getDestinationJoins(aChannel);}
	public void addJoin(nJoinHandler aJoin){myJoinConfig.addJoin(aJoin);}
    public void removeJoin(String aJoinId){myJoinConfig.removeJoin(aJoinId);}
    public ArrayList<nJoinHandler> getJoinElements(){return myJoinConfig.getJoinElements();}
	public long getJoinSize(){return myJoinConfig.getJoinSize();}

	
	public nRealmStorage getRealmConfiguration(){return myRealmConfig;}
	public nSecureRealm getLocalRealmNode() { return myRealmConfig.getLocalRealmNode(); }
	public String getLocalRealm() { return myRealmConfig.getLocalRealm(); }
	public int realmACLChange() { return myRealmConfig.realmACLChange(); }
	public void updateLocalRealmAcl(String aACL, fAclList aAclList) {myRealmConfig.updateLocalRealmAcl(aACL,aAclList);}
	public void updateLocalRealmAcl() 
	{
		myRealmConfig.updateLocalRealmAcl();
	}
	public boolean contains_nRealm(String aKey) { return myRealmConfig.contains_nRealm(aKey); }
	public nSecureRealm get_nRealm(String aKey) { return myRealmConfig.get_nRealm(aKey); }
	public void add_nRealm(String aKey, nSecureRealm v) { myRealmConfig.add_nRealm(aKey,v); }
	public void remove_nRealm(String aKey) { myRealmConfig.remove_nRealm(aKey); }
	public int getNumberOfRealms() { return myRealmConfig.getNumberOfRealms(); }
	public void setLocalRealm(String aLocal) { myRealmConfig.setLocalRealm(aLocal); }
	public void delLocalAclEntry(String aEntry) { myRealmConfig.delLocalAclEntry(aEntry); }
	public void setParentRealm(String parentRealm) { myRealmConfig.setParentRealm(parentRealm); }
	public String getParentRealm() { return myRealmConfig.getParentRealm(); }
	public Iterator<nSecureRealm> get_nRealms(){ return myRealmConfig.get_nRealms(); }
	
	public nRemoteJoinStorage getRemoteJoinConfiguration(){return myRJoinConfig;}
	
	public boolean containsRJoin(String aKey) {return myRJoinConfig.containsRJoin(aKey);}
	public cRemoteJoinInfo getRJoin(String aKey) {return myRJoinConfig.getRJoin(aKey);}
	public void addRJoin(cRemoteJoinInfo aRemoteJoinInfo){myRJoinConfig.addRJoin(aRemoteJoinInfo);}
	public void removeRJoin(String aKey) {myRJoinConfig.removeRJoin(aKey);}
	public ArrayList<cRemoteJoinInfo> getRJoins() {return myRJoinConfig.getRJoins();}
	public void updateRJoin(long aJoinId, long aJoinData) { myRJoinConfig.updateRJoin(aJoinId,aJoinData); }
	public long getRJoinData(long aJoinId) { return myRJoinConfig.getRJoinData(aJoinId); }
	public long allocateRJoinHandle() {return myRJoinConfig.allocateRJoinHandle();}
	
	
	public nChannelStorage getStoreConfiguration(){return myChannelConfig;}
	public boolean contains_nChannel(String aKey){return myChannelConfig.contains_nChannel(aKey);}
	public cChannelList get_nChannel(String aKey){return myChannelConfig.get_nChannel(aKey);}
	public cChannelList get_nChannel(long aKey){return myChannelConfig.get_nChannel(aKey);}
	public fReadWriteAccessControl getChannelLock() { return myChannelConfig.getChannelLock(); }
	public Semaphore getStoreModifyLock() { return myStoreModifyLock; }
	public void add_nChannel(cChannelList aSong){myChannelConfig.add_nChannel(aSong);}
	public void remove_nChannel(String aSongId){myChannelConfig.remove_nChannel(aSongId);}
	// Every store held is a cChannelList, so callers may walk them as nChannelList or cChannelList.
	@SuppressWarnings("unchecked")
	public <T extends nChannelList> Iterator<T> getChannels(){return (Iterator<T>) myChannelConfig.getChannels();}
	@SuppressWarnings("unchecked")
	public <T extends nChannelList> Iterator<T> getChannelsIterator(){return (Iterator<T>) myChannelConfig.getChannelsIterator();}
	/**
	 * Hidden channels are counted.
	 */
	public int get_channelSize(){return myChannelConfig.get_channelSize(true);}
	public int get_channelSize(boolean countHiddenChannels){return myChannelConfig.get_channelSize(countHiddenChannels);}
	public void updateChannelAcl(cChannelList c,fAclList v){myChannelConfig.updateChannelAcl(c,v);}	
	public void updateChannelAcl(){myChannelConfig.updateChannelAcl();}
	public ArrayList<nChannelList> get_MatchingChannels(String aName){return myChannelConfig.get_MatchingChannels(aName);}
    /**
     * Number of resources on this realm
     * @param includeDataGroups include data groups as well as channels in this number ? 
     * @return the number of resources
     */
    public int get_NumberOfResources(boolean includeDataGroups)
    {
        // With data groups the count is every channel, hidden ones included, plus the data groups;
        // without them hidden channels are left out, so 10 channels with 2 hidden give 8.
        if (includeDataGroups)
        {
            return myChannelConfig.size()+cDataGroupManager.getInstance().getNumberOfDataGroups(true);
        }
        return (myChannelConfig.size()-myChannelConfig.getNumHiddenChannels());
    }
		
	/**
	 * Loads each store in list order. A store whose main file fails is tried from its backup, and
	 * if that fails too the error is logged and the next store still loads.
	 */
	public synchronized void loadState()
	{
	    for(nStorage store : myConfigurations)
	    {
	       try
           {
               store.loadFromFile();   
           }
           catch(Exception e)
           {
               fLogger.println(fLogger.sAudit,"Failed to load from file "+store.getFileName()+" attempting backup file");
               try
               {
                   store.loadFromBackup();
               }
               catch(Exception ex)
               {
                   fLogger.println(fLogger.sAudit,"Failed to load from backup file "+store.getBackupFileName());
               }
           }
	    }
	}
	
	public void reset()
	{
        for(nStorage store : myConfigurations)
        {
           store.reset();
        }
	}
	

	/**
	 * Waits for pending changes to reach disk, polling once a second for up to ten seconds. The
	 * loop always sleeps at least once, then stops as soon as a poll finds no store with changes;
	 * stores still changed after ten polls are left as they are and the method returns.
	 */
	public void flush()
	{
		//Flush all the data to disk.
		int waitForSave = 1;
		
		for(nStorage store : myConfigurations)
		{
			if(store.hasChanged())
			{
				waitForSave=1;
			}
		}
		
		int count = 0;
		
		//We will only try this for 10 seconds and then
		//if there is no activity to save give up and close down
		while (waitForSave != 0 && count < 10)
		{
			count++;
			waitForSave=0;
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{

			}

			// Each pass logs the file name of every store still unsaved, so a stuck store shows up
			// once per second.
			for(nStorage store : myConfigurations)
			{
				if(store.hasChanged())
				{
					fLogger.println("Still waiting on "+store.getFileName()+" to save");
					waitForSave=1;
				}
			}
		}
	}
	
	public String toString()
	{
		StringBuilder output = new StringBuilder();
		for(nStorage store : myConfigurations)
        {
           output.append(store.toString());
        }
		return output.toString();
	}

    /**
     * Listeners are registered on the channel storage, which owns the stores they watch.
     */
    public void addStoreDeleteListener(cDeleteListener listener)
    {
        myChannelConfig.addDeleteListener(listener);
    }
    
	/**
	 * Saves changed configuration in the background between waits of
	 * cConstants.myStateSaveInterval; close wakes it early with notify.
	 */
	public final class TLRThread extends fThread
	{
		public TLRThread()
		{
			setName("Configuration Manager Manager Thread");
		}
		
		//Periodically write any of the lists that have changed.
		public final void run()
		{
			while(canRun)
			{
				try
				{
					synchronized (this)
					{
						wait(cConstants.myStateSaveInterval);
					}
				}
				catch (Exception e) {}

				// Checked right after waking, so a close that notified the thread ends it without
				// another save pass.
				if(!canRun)
				{
					return;
				}

				boolean hasChanged = false;
				
				for(nStorage store : myConfigurations)
				{
					if(store.hasChanged())
					{
						hasChanged=true;
					}
				}

				if(hasChanged)
				{
					// The save runs on its own daemon thread while this thread joins in five
					// second steps, logging each time the save is still running; the next interval
					// only starts after the save ends.
					Thread thread = new Thread(new SaveThread());
					thread.setDaemon(true);
					thread.start();
					
					while ( thread.isAlive() )
					{
						try
						{
							thread.join(5000);
						}
						catch (InterruptedException e)
						{
						}
						if ( thread.isAlive() )
						{
							fLogger.println(fLogger.sAudit, "Configuration Manager: Waiting for save thread to complete");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes every changed store to its file. Both the periodic pass and close use it, and
	 * saveFiles locks myConfigurations, so the final save cannot interleave with one still in
	 * flight.
	 */
	private final class SaveThread implements Runnable
	{
		private void saveFiles() throws IOException
		{
			synchronized (myConfigurations)
			{
				for(nStorage store : myConfigurations)
				{
					if(store.hasChanged())
					{
						store.saveToFile();
					}
				}
			}
		}
		
		public void run()
		{
			try
			{
				saveFiles();
			}
			catch (OutOfMemoryError e)
			{
				fBaseApplication.getApplication().memoryError("Configuration Manager raised an OutOfMemory Error");
				fMemoryManager.getInstance().handleOutOfMemoryException(e);
				fLogger.log.report(fLogger.sFatal, "Configuration Manager: Unable to save data to disk, will retry");
			}
			catch(Throwable t)
			{
			    fLogger.println(fLogger.sAudit,"Configuration Manager: Failed to write server configuration");
			    fLogger.println(fLogger.sAudit,t);
			}
		}
	}
}
