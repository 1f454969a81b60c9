package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.fPersistantEventManager;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
* This class allows various histories to be kept of events in the realm
*/
public final class fAudit  
{
    /**
     * Version id for this class.
     */
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ " ;
    /**
     * String array which maps the types of audit messages to their integer representations.
     */
    public static final String[] sTypes = new String[]
                                               {"Realm","Channel","Queue","Service",
                                                 "Join","RealmACL","QueueACL","ChannelACL",
                                                 "ServiceACL","RealmSuccess","RealmFailure",
                                                 "ChannelSuccess","ChannelFailure", "QueueSuccess","QueueFailure",
                                                 "ServiceSuccess","ServiceFailure","JoinSuccess","JoinFailure",
                                                 "Interface","SecurityGroup","SecurityGroupMember", "DataGroup", "DataGroupFailure",
                                                 "DataStream", "SnoopStream"
                                               };            
    /**
     * String array which maps audit operations to their integer representations.
     */
    public static final String[] sOperations = new String[]
                                               {"Create","Delete","Modify","Access",
                                                "Start","Stop","Add","Remove","ServerRemove"
                                               };
   
    /**
     * Realm event code ID.
     */
    public static final int sRealm = 0;
    /**
     * Channel event code ID.
     */
    public static final int sChannel = 1;
    /**
     * Queue event code ID.
     */
    public static final int sQueue = 2;
    /**
     * Service event code ID.
     */
    public static final int sService = 3;
    /**
     * Join event code ID.
     */
    public static final int sJoin = 4;
    /**
     * Realm ACL event code ID.
     */
    public static final int sRealmACL = 5;
    /**
     * Queue ACL event code ID.
     */
    public static final int sQueueACL = 6;
    /**
     * Channel ACL event code ID.
     */
    public static final int sChanACL = 7;
    /**
     * Service ACL event code ID.
     */
    public static final int sServiceACL = 8;
    /**
     * Realm success event code ID.
     */
    public static final int sRealmSuccess = 9;
    /**
     * Realm Failure event code ID.
     */
    public static final int sRealmFailure = 10;
    /**
     * Channel Success event code ID.
     */
    public static final int sChannelSuccess = 11;
    /**
     * Channel Failure event code ID.
     */
    public static final int sChannelFailure = 12;
    /**
     * Queue Success event code ID.
     */
    public static final int sQueueSuccess = 13;
    /**
     * Queue Failure event code ID.
     */
    public static final int sQueueFailure = 14;
    /**
     * Service Success event code ID.
     */
    public static final int sServiceSuccess = 15;
    /**
     * Service Failure event code ID.
     */
    public static final int sServiceFailure = 16;
    /**
     * Join Success event code ID.
     */
    public static final int sJoinSuccess = 17;
    /**
     * Join Failure event code ID.
     */
    public static final int sJoinFailure = 18;
    /**
     * Interface event code ID.
     */
    public static final int sInterface = 19;
    /**
     * Group event code ID.
     */
    public static final int sGroup = 20;
    /**
     * Group Member event code ID.
     */
    public static final int sGroupMembers = 21;
    /**
     * Data Group event code ID.
     */
    public static final int sDataGroup = 22;
    /**
     * Data Group Failure event code ID.
     */
    public static final int sDataGroupFailure = 23;
    
    /**
     * Data Stream event code ID.
     */
    public static final int sDataStream = 24;
    /**
     * Snoop Stream event code ID.
     */
    public static final int sSnoopStream = 25;
    
	  /**
	   * Create event code ID.
	   */
    public static final int sCreate = 0;
    /**
     * Delete event code ID.
     */
    public static final int sDelete = 1;
    /**
     * Modify event code ID.
     */
    public static final int sModify = 2;
    /**
     * Access event code ID.
     */
    public static final int sAccess = 3;
    /**
     * Start event code ID.
     */
    public static final int sStart = 4;
    /**
     * Stop event code ID.
     */
    public static final int sStop = 5;
    /**
     * Add event code ID.
     */
    public static final int sAdd = 6;
    /**
     * Remove event code ID.
     */
    public static final int sRemove = 7;  
    /**
     * ServerRemove event code ID.
     */
    public static final int sServerRemove = 8;
    
    /**
     * Dictionary keys for each audit record; eventToString reads the same keys back.
     */
    private static final byte[] TS = "TS".getBytes();
    private static final byte[] TSB = "TSB".getBytes();
    private static final byte[] SUB = "SUB".getBytes();
    private static final byte[] OBJ = "OBJ".getBytes();
    private static final byte[] TYPE = "TYPE".getBytes();
    private static final byte[] OP = "OP".getBytes();
    private static final byte[] OLD = "OLD".getBytes();
    private static final byte[] NEW = "NEW".getBytes();
    
    private fPersistantEventManager eventMgr = null;
    private fBaseEventFactory factory = null;
    

	private final Vector myListeners = new Vector();
    /**
     * The last 20 events for this audit log
     */
    private final fBaseEvent[] myHistory = new fBaseEvent[20];
    /**
     * The current history index
     */
    private int myHistoryIdx = 0;
    /**
     * The stored history size
     */
    private int myHistorySize = 0;
    /**
     * Audits since the store space was last released; reset every 100 audits by checkAuditFile.
     */
    private int myCacheClearedCount = 0;
    
    /**
     * The maximum number of audit entries before the audit file is archived
     */
    private static int sMyMaxAuditEntries = 100000;
    /**
     * What events are we auditing for?
     */
    private int myAuditMask = -1;

    /**
     * The current audit log
     */
    public static fAudit log=null;
    /**
     * Cached date string, refreshed at most once a second
     */
    private static String sDateStr = new Date().toString();
    /**
     * Tick of the last sDateStr refresh, shared by every audit call.
     */
    private static long sLastDateChg = fTimer.getTicks();
    private static String myFileName=null;
    /**
     * Event type requested from the factory for each audit record.
     */
    private int myEventType;

    /**
     * Static, so the limit applies to the shared log; checkAuditFile archives once the store holds
     * more entries than this.
     */
    public static void setMaxAuditEntries(int anEntries)
	{
		sMyMaxAuditEntries = anEntries;
	}
    
    public static int getMaxAuditEntries()
	{
		return sMyMaxAuditEntries;
	}
    
    public final synchronized void addListener(fAuditListener anAudit)
	{
		myListeners.addElement(anAudit);
	}
    
    public final synchronized void delListener(fAuditListener anAudit)
	{
		myListeners.removeElement(anAudit);
	}
    
    /**
     * Creates the shared log only on the first call; later calls keep that instance and just
     * replace its store, factory and event type. audit needs these set before it can persist
     * anything.
     */
    public static void setOut( fPersistantEventManager aMgr,
    		fBaseEventFactory aFactory,
    		int aMyEventType,
    		String aLogFile)
	{
		myFileName = aLogFile;
		//-- ensure a log is setup!
		if(log == null)
		{
			log = new fAudit(myFileName);
		}
		
		//-- open persistence
		log.setPersistence(aMgr,aFactory,aMyEventType);
	}
    
    /**
     * Requires setOut to have been called, since log is only created there or by audit.
     */
    public static void stop()
    {
    	log.close();
    }
    
    
    private void close()
    {
    	eventMgr.close();
    }
    
    private void setPersistence(fPersistantEventManager aMgr, 
    		fBaseEventFactory aFactory,
    		int aMyEventType)
    {
    	eventMgr = aMgr;
    	factory = aFactory;
    	myEventType = aMyEventType;
    }
    
    /**
     * Bit n enables type n. The default -1 enables every type; enabling only sChannel and sQueue
     * gives (1<<1)|(1<<2) = 6.
     */
    public final void setAuditMap(int aMap)
    {
        myAuditMask = aMap;
    }

    public final int getAuditMap()
    {
        return myAuditMask;
    }
    

    /**
     * Checks and records audit information
     * @param aSubject The subject of the operation being audited
     * @param anObject The object on which the operation being audited took place
     * @param aType the type of event being positively audited
     * @param anOperation the operation which was carried out
     */
    public final synchronized void audit (String aSubject, String anObject, int aType, int anOperation)
    {
        // Types without their bit set are dropped before any work is done.
        if ((myAuditMask & (1<<aType)) == 0) 
        { 
            return; 
        }
        
        try
		{
			// The readable date is rebuilt at most once per 1000 ticks, so TS can lag by up to
			// that long; TSB always holds the exact millisecond time.
			if (sLastDateChg+1000 <  fTimer.getTicks()) 
			{
			    sLastDateChg = fTimer.getTicks(); 
				sDateStr = new Date().toString(); 
			}
			
			if( log == null )
			{
				myFileName = "audit.mem";
				log = new fAudit(myFileName);
			}
			
			fEventDictionary dict = new fEventDictionary();
			dict.put(TS, sDateStr);
			dict.put(TSB, System.currentTimeMillis());
			dict.put(SUB, aSubject);
			dict.put(OBJ, anObject);
			dict.put(TYPE, aType);
			dict.put(OP, anOperation);
			
			fBaseEvent event = factory.getEvent(myEventType);
			event.setDictionary(dict);
			
			// Key allocation shares the store lock that replayAudit holds while reading, so keys
			// are not handed out mid-replay.
			synchronized(eventMgr)
			{
				event.setKey(eventMgr.getNextKey());
			}
			eventMgr.putEvent(event);

	        // Ring of the last 20 events: the index wraps to 0 after slot 19 and the size stops at
	        // 20.
	        synchronized (myHistory)
            {
                myHistory[myHistoryIdx++] = event;
                if (myHistorySize<myHistory.length) myHistorySize++;
                if (myHistoryIdx == myHistory.length) 
                {
                    myHistoryIdx = 0;
                }
            }
			
			// Listeners are told only after the event is stored, on the caller's thread, while
			// this instance's lock is held.
			this.updateListeners(event);
			checkAuditFile();
    	}
	    catch (Exception e) 
        { 
	    	// Failures are printed and not thrown, so a failed audit never fails the audited
	    	// operation.
	    	e.printStackTrace(); 
	    }
    }
    
    
    /**
     * Checks and records audit information for multiple change events
     * @param aSubject The subject of the operation being audited
     * @param anObject The object on which the operation being audited took place
     * @param aType the type of event being positively audited
     * @param anOperation the operation which was carried out
     * @param oldPerms The old permissions the object had
     * @param newPerms The new permission the object has
     */
    public final synchronized void audit (String aSubject, String anObject, int aType, int anOperation, long oldPerms, long newPerms)
    {
        if ((myAuditMask & (1<<aType)) == 0) 
        { 
            return; 
        }
        
        try
		{
			if (sLastDateChg+1000 <  fTimer.getTicks()) 
			{
			    sLastDateChg = fTimer.getTicks(); 
				sDateStr = new Date().toString(); 
			}
			
        	if( log == null )
			{
				myFileName = "audit.mem";
				log = new fAudit(myFileName);
			}
			
			fEventDictionary dict = new fEventDictionary();
			dict.put(TS, sDateStr);
			dict.put(TSB, System.currentTimeMillis());
			dict.put(SUB, aSubject);
			dict.put(OBJ, anObject);
			dict.put(TYPE, aType);
			dict.put(OP, anOperation);
			// Only this overload stores NEW; eventToString prints OLD and NEW only when present.
			dict.put(OLD, oldPerms);
			dict.put(NEW, newPerms);
			
			fBaseEvent event = factory.getEvent(myEventType);
			event.setDictionary(dict);
			
			synchronized(eventMgr)
			{
				event.setKey(eventMgr.getNextKey());
			}
			eventMgr.putEvent(event);
	        
	        synchronized (myHistory)
            {
                myHistory[myHistoryIdx++] = event;
                if (myHistorySize<myHistory.length) myHistorySize++;
                if (myHistoryIdx == myHistory.length) 
                {
                    myHistoryIdx = 0;
                }
            }  
			
			this.updateListeners(event);
			checkAuditFile();
			
    	}
	    catch (Exception e) 
        {
	    	e.printStackTrace(); 
	    }
    }
    
    /**
     * Lets callers skip building audit arguments for types the mask would drop.
     */
    public final boolean willAudit(int aType)
    {
        return (myAuditMask & (1<<aType)) !=0;
    }
   
    /**
     * Checks and records audit information for change events
     * @param aSubject The subject of the operation being audited
     * @param anObject The object on which the operation being audited took place
     * @param aType the type of event being positively audited
     * @param anOperation the operation which was carried out
     * @param oldPerms The old permissions the object had
     */
    public final synchronized void audit (String aSubject, String anObject, int aType, int anOperation, long oldPerms)
    {
        if ((myAuditMask & (1<<aType)) == 0) 
        { 
            return; 
        }
        
        try 
        { 
        	
        	if (sLastDateChg+1000 <  fTimer.getTicks()) 
			{
			    sLastDateChg = fTimer.getTicks(); 
				sDateStr = new Date().toString(); 
			}
        	
        	if( log == null )
			{
				myFileName = "audit.mem";
				log = new fAudit(myFileName);
			}
    	    
        	fEventDictionary dict = new fEventDictionary();
			dict.put(TS, sDateStr);
			dict.put(TSB, System.currentTimeMillis());
			dict.put(SUB, aSubject);
			dict.put(OBJ, anObject);
			dict.put(TYPE, aType);
			dict.put(OP, anOperation);
			dict.put(OLD, oldPerms);
	        
			fBaseEvent event = factory.getEvent(myEventType);
			event.setDictionary(dict);
			
			synchronized(eventMgr)
			{
				event.setKey(eventMgr.getNextKey());
			}
			eventMgr.putEvent(event);
	       
	        synchronized (myHistory)
            {
                myHistory[myHistoryIdx++] = event;
                if (myHistorySize<myHistory.length) myHistorySize++;
                if (myHistoryIdx == myHistory.length) 
                {
                    myHistoryIdx = 0;
                }
            }
			this.updateListeners(event);
			checkAuditFile();
        } 
        catch (Exception e) 
        { 
        	e.printStackTrace(); 
        }     
        
    }
	
	/**
	 * Every 100th audit releases store space. Once the store exceeds the entry limit, space is
	 * released and the file is archived so a fresh store starts.
	 */
	private void checkAuditFile()
	{
		myCacheClearedCount++;
		if( myCacheClearedCount == 100 )
		{
			eventMgr.releaseStoreSpace(true);
			myCacheClearedCount = 0;
		}
		//-- make sure no overflow
		if(eventMgr.size() > sMyMaxAuditEntries)
		{
			//-- flush persistant store
			eventMgr.releaseStoreSpace(true);
    		//-- archive the audit file
    		auditMaintenance();
		}
	}

    /**
     * Called in registration order. A listener that throws stops the later ones and skips
     * checkAuditFile, since the exception reaches audit's catch.
     */
    private void updateListeners(fBaseEvent anEvent)
	{
		for(int x=0;x<myListeners.size();x++)
		{
			((fAuditListener) myListeners.elementAt(x)).report(anEvent);
		}
		
	}
	
	/**
	 * A File object touches no disk; the store is attached later through setPersistence.
	 */
	protected fAudit(String aFileName)
	{
		try
		{
			//-- get the file handle etc
			new File(myFileName+".mem");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	}

    /**
     * Archive the audit file immediately.
     */
    public static void archiveAudit()
    {
        // Requires the shared log to exist.
        log.auditMaintenance();
    }

    
    public static long getNumEntries()
    {
    	return log.eventMgr.size();
    }
    
    public static long getSpace()
    {
    	// Reports whole kilobytes; integer division turns 3000 bytes into 2.
    	return log.eventMgr.usedSpace()/1024;
    }
    
    private void auditMaintenance()
    {
        // Locks the shared instance, so manual and size-triggered archiving cannot interleave.
        synchronized (log)
        {
            try
            {
                File file = new File(myFileName+".mem");
                // Nothing is archived unless the .mem file exists.
                if (fFile.exists(file)) 
                {
                    this.eventMgr.close();
                    // Spaces and colons in the date become dashes, so the archive name holds no
                    // colon and stays valid on filesystems that reject one.
                    String theTime = new Date(System.currentTimeMillis()).toString().replace(' ','-').toString().replace(':','-');
                    file.renameTo(new File(myFileName+"_"+theTime+".mem"));
                    // The replacement store reuses the same name and factory, so later audits
                    // continue into an empty file.
                    eventMgr = new fPersistantEventManager(myFileName,factory);
                }
            }                        
            catch (Exception e) 
            {
            	e.printStackTrace();
            }              
        }
    }   
    
    /**
     * @return The last 20 events, oldest first
     */
    public final fBaseEvent[] getHistory()
    {
        // When the ring is full the oldest event sits at myHistoryIdx; otherwise it starts at slot
        // 0. After 25 audits, idx is 5 and the result is slots 5..19 then 0..4.
        fBaseEvent[] vector;
        synchronized (myHistory)
        {
            vector = new fBaseEvent[myHistorySize];
            int idx = myHistoryIdx;
            if (myHistorySize != myHistory.length) idx = 0; //end of array not been reached
            for (int i=0;i<myHistorySize;i++)
            {
            	if (idx == myHistory.length) 
                    idx = 0;
                vector[i] = myHistory[idx];
                idx++;
            }
        }
        return vector;
    }
    
	    /**
     * Replays the audit file and returns the events that were 
     * contained. This could potentially be a very large vector
     * @return The events in the audit file
     */
    public final fBaseEvent[] replayAudit()
    {
    	eventMgr.getNoEvents();
        fBaseEvent[] vector = new fBaseEvent[(int)eventMgr.getNoEvents()];
    	// The store lock is held for the whole read, so audit cannot allocate a key during the
    	// loop.
    	synchronized(eventMgr)
    	{
    	    // Slots count from the first stored key, which is -1 in an empty store
    	    long first = eventMgr.getFirstStoredKey();
    	    for(long i = first; i < eventMgr.getLastStoredKey()+1 && i - first < vector.length;i++)
    	    {
    	        vector[(int)(i - first)] = eventMgr.getEvent(i);
    	    }
    	}
        return vector;
    }
    
    /**
     * Formats an event as a readable string.
     * @param anEvent event to format
     * @return the formatted event
     */
    public static String eventToString(fBaseEvent anEvent)
    {
        String out = ""; 
        fEventDictionary dict = anEvent.getDictionary();
		out+=(dict.getString(TS)+" ");
		// TYPE and OP index sTypes and sOperations directly, so the code constants must match the
		// array positions.
		out+=(sTypes[(dict.getInt(TYPE))]+" ");
		out+=(sOperations[(dict.getInt(OP))]+" ");
		out+=(" by "+dict.getString(SUB)+" ");
		out+=(" on "+dict.getString(OBJ)+" ");
		
		if(dict.containsKey("OLD"))
			out+=(" Old Perms ["+dict.getLong(OLD)+"]");
		if(dict.containsKey("NEW"))
			out+=(" New Perms ["+dict.getLong(NEW)+"]");
        
        
        return out;
    }    

}
