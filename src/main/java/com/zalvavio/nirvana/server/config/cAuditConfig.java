/*
 * Holds the audit switches, one boolean per category, and turns them into the audit log's bit map.
 * setInitialDefaults fills them by memory model, and getEntries exposes them as 26 named entries
 * whose values are "true" or "false". configure reads those keys back and ends in convertToMap,
 * which ORs one bit per enabled switch into an int. That int is installed on fAudit.log when doLog
 * is set and that log exists. Keys match without regard to case, and unknown keys are skipped.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.memory.fMemoryManager;

public class cAuditConfig extends cBaseConfig implements 	fConfigurationListener
{
	/**
	 * Used both as the name passed to the superclass and as the value getName returns.
	 */
	public static String sName = "Audit Settings";
	
	/**
	 * Maintenance switches: myRealm is key RealmMaintenance and bit 0x1, myService is
	 * ServiceMaintenance and 0x8, and myJoin is JoinMaintenance and 0x10.
	 */
	private boolean myRealm;
	private boolean myService;
	private boolean myJoin;
	
	/**
	 * ACL switches map to bits 0x20 for realm, 0x80 for channel, 0x40 for queue and 0x100 for
	 * service, under keys ending in ACL.
	 */
	private boolean myRealmAcl;
	private boolean myChannelAcl;
	private boolean myQueueAcl;
	private boolean myServiceAcl;
	
	/**
	 * Channel and queue maintenance, keys ChannelMaintenance and QueueMaintenance, bits 0x2 and
	 * 0x4.
	 */
	private boolean myChannel;
	private boolean myQueue;

	/**
	 * DataGroup, DataStream and SnoopStream switches, bits 0x400000, 0x1000000 and 0x2000000.
	 */
	private boolean myDataGroup;
	private boolean myDataStream;
	private boolean mySnoopStream;
	
	/**
	 * Success switches use bits 0x200 realm, 0x800 channel, 0x2000 queue, 0x8000 service and
	 * 0x20000 join; each one's failure switch takes the next bit up, such as 0x400 for realm
	 * failure.
	 */
	private boolean myRealmSuccess;
    private boolean myChannelSuccess;
    private boolean myQueueSuccess;
    private boolean myServiceSuccess;
    private boolean myJoinSuccess;

    /**
     * DataGroupFailure is the one failure switch without a success partner; it uses bit 0x800000,
     * the bit above DataGroup.
     */
    private boolean myRealmFailure;
    private boolean myChannelFailure;
    private boolean myQueueFailure;
    private boolean myServiceFailure;
    private boolean myJoinFailure;
    private boolean myDataGroupFailure;

	/**
	 * Key InterfaceManagement, bit 0x80000; setInitialDefaults assigns it only outside memory
	 * model 0.
	 */
	private boolean myInterface;
	
	/**
	 * Keys Group and GroupMembers, bits 0x100000 and 0x200000.
	 */
	private boolean myGroup;
	private boolean myGroupMembers;
	
	/**
	 * Decides only whether convertToMap installs its map. No configuration key sets it, and
	 * setInitialDefaults sets it to true outside memory model 0 even when the constructor gave
	 * false.
	 */
	private boolean doLog;

	/**
	 * Same as passing true, so the map is installed once configure runs.
	 */
	public cAuditConfig()
	{
		this(true);
	}
	
	public cAuditConfig(boolean b)
	{
		super(sName, "Audit Settings", false, true);
		doLog = b;
	}

    @Override
    public void setInitialDefaults()
    {
        // Memory model 0 takes the first branch and any other value takes the second. Fields a
        // branch does not assign keep their current values, which are false on a fresh instance,
        // so in model 0 the success switches and myInterface stay off. Nothing here calls
        // convertToMap, so these defaults reach the audit log only when configure runs. For
        // example, a fresh instance in model 0 configured with no items yields 0x1 | 0x2 | 0x4 |
        // 0x8 | 0x100000 = 0x10000F.
        if(fMemoryManager.getInstance().getMemoryModel() == 0)
        {
            myRealm= true;
            myChannel= true;
            myQueue= true;
            myService= true;
            myJoin= false;
            myRealmAcl= false;
            myChannelAcl= false;
            myQueueAcl= false;
            myServiceAcl= false;
            myRealmFailure= false;
            myChannelFailure= false;
            myQueueFailure= false;
            myServiceFailure= false;
            myJoinFailure= false;
            myGroup= true;
            myGroupMembers= false;
            myDataGroup= false;
            myDataGroupFailure= false;
            myDataStream= false;
            mySnoopStream= false;
        }else
        {
            // Outside model 0, the same unconfigured case gives 0x1 | 0x8 | 0x10, plus 0x1E0 for
            // the four ACL bits, 0x55400 for the five failure bits, 0x80000 and 0x100000, which
            // totals 0x1D55F9.
            myRealm= true;
            myService= true;
            myJoin= true;
            myRealmAcl= true;
            myChannelAcl= true;
            myQueueAcl= true;
            myServiceAcl= true;
            myChannel= false;
            myQueue= false;
            myRealmSuccess= false;
            myChannelSuccess= false;
            myQueueSuccess= false;
            myServiceSuccess= false;
            myJoinSuccess= false;
            myRealmFailure= true;
            myChannelFailure= true;
            myQueueFailure= true;
            myServiceFailure= true;
            myJoinFailure= true;
            myInterface= true;
            doLog = true;
            myGroup= true;
            myGroupMembers= false;
            myDataGroup= false;
            myDataGroupFailure= false;
            myDataStream= false;
            mySnoopStream= false;
            doLog = true;
            
        }
    }
	public String getName()
	{
		return(sName);
	}
	
	/**
	 * Builds a new array on each call. Each value is "" + flag, so "true" or "false", which
	 * configure parses back under the same key. The size 26 has to match the highest index plus
	 * one when an entry is added.
	 */
	public cConfigEntry[] getEntries()
	{
		cConfigEntry[] entries = new cConfigEntry[26];
		entries[0] = new cConfigEntry("RealmMaintenance", "" + myRealm, "Log to the audit file any realm maintenance activity. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[1] = new cConfigEntry("ChannelMaintenance", "" + myChannel, "Log to the audit file any channel maintenance activity. Default is false.", "", 3, 0L, Long.MAX_VALUE);
		entries[2] = new cConfigEntry("QueueMaintenance", "" + myQueue, "Log to the audit file any queue maintenance activity. Default is false.", "", 3, 0L, Long.MAX_VALUE);

		entries[3] = new cConfigEntry("ServiceMaintenance", "" + myService, "Log to the audit file any service maintenance activity. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[4] = new cConfigEntry("JoinMaintenance", "" + myJoin, "Log to the audit file any join maintenance activity. Default is true.", "", 3, 0L, Long.MAX_VALUE);

		entries[5] = new cConfigEntry("RealmSuccess", "" + myRealmSuccess, "Log to the audit file any successful realm interacttions. Default is false.", "", 3, 0L, Long.MAX_VALUE);
		entries[6] = new cConfigEntry("ChannelSuccess", "" + myChannelSuccess, "Log to the audit file any successful channel interactions. Default is false.", "", 3, 0L, Long.MAX_VALUE);
		entries[7] = new cConfigEntry("QueueSuccess", "" + myQueueSuccess, "Log to the audit file any successful queue interactions. Default is false.", "", 3, 0L, Long.MAX_VALUE);

		entries[8] = new cConfigEntry("ServiceSuccess", "" + myServiceSuccess, "Log to the audit file any successful realm interactions. Default is false.", "", 3, 0L, Long.MAX_VALUE);
		entries[9] = new cConfigEntry("JoinSuccess", "" + myJoinSuccess, "Log to the audit file any successful join interactions. Default is false.", "", 3, 0L, Long.MAX_VALUE);

		entries[10] = new cConfigEntry("RealmFailure", "" + myRealmFailure, "Log to the audit file any unsuccessful realm interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[11] = new cConfigEntry("ChannelFailure", "" + myChannelFailure, "Log to the audit file any unsuccessful realm interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[12] = new cConfigEntry("QueueFailure", "" + myQueueFailure, "Log to the audit file any unsuccessful queue interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);

		entries[13] = new cConfigEntry("ServiceFailure", "" + myServiceFailure, "Log to the audit file any unsuccessful service interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[14] = new cConfigEntry("JoinFailure", "" + myJoinFailure, "Log to the audit file any unsuccessful join interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);

		entries[15] = new cConfigEntry("RealmACL", "" + myRealmAcl, "Log to the audit file any unsuccessful realm acl interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[16] = new cConfigEntry("ChannelACL", "" + myChannelAcl, "Log to the audit file any unsuccessful channel acl interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[17] = new cConfigEntry("QueueACL", "" + myQueueAcl, "Log to the audit file any unsuccessful queue acl interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);
	
		entries[18] = new cConfigEntry("ServiceACL", "" + myServiceAcl, "Log to the audit file any unsuccessful service acl interactions. Default is true.", "", 3, 0L, Long.MAX_VALUE);
		entries[19] = new cConfigEntry("InterfaceManagement", "" + myInterface, "Log to the audit file any interface management activity. Default is true.", "", 3, 0L, Long.MAX_VALUE);
	
		entries[20] = new cConfigEntry("Group", "" + myGroup, "Log to the audit file any added or removed security groups..", "", 3, 0L, Long.MAX_VALUE);
		entries[21] = new cConfigEntry("GroupMembers", "" + myGroupMembers, "Log to the audit file any changes in group membership. Default is true.", "", 3, 0L, Long.MAX_VALUE);
	
		entries[22] = new cConfigEntry("DataGroup", "" + myDataGroup, "Log to the audit file any changes to DataGroup structure. Default is false.", "", 3, 0L, Long.MAX_VALUE);
		entries[23] = new cConfigEntry("DataGroupFailure", "" + myDataGroupFailure, "Log to the audit file any failed attempts to DataGroup structure. Default is false.", "", 3, 0L, Long.MAX_VALUE);		
		entries[24] = new cConfigEntry("DataStream", "" + myDataStream, "Log to the audit file DataStream add and removes. Default is false.", "", 3, 0L, Long.MAX_VALUE);		
		entries[25] = new cConfigEntry("SnoopStream", "" + mySnoopStream, "Log to the audit file Snoop stream add and removes. Default is false.", "", 3, 0L, Long.MAX_VALUE);
		
		return(entries);
	}
	
	/**
	 * Items are applied in the order getObjects returns them, so a repeated key leaves the last
	 * value. A value counts as true only when it equals "true" ignoring case, so "yes" or "1" set
	 * the switch false. A null key or value throws inside the try; that item is skipped while the
	 * rest still apply.
	 */
	public void configure(fConfigObject anObject)
	{
		for(fConfigObjectItem item : anObject.getObjects())
		{
			try
			{
				if (item.getKey().equalsIgnoreCase("RealmMaintenance"))
					myRealm = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ChannelMaintenance"))
					myChannel = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("InterfaceManagement"))
					myInterface = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("QueueMaintenance"))
					myQueue = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ServiceMaintenance"))
					myService = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("JoinMaintenance"))
					myJoin = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("RealmSuccess"))
					myRealmSuccess = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ChannelSuccess"))
					myChannelSuccess = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("QueueSuccess"))
					myQueueSuccess = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ServiceSuccess"))
					myServiceSuccess = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("JoinSuccess"))
					myJoinSuccess = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("RealmFailure"))
					myRealmFailure = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ChannelFailure"))
					myChannelFailure = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("QueueFailure"))
					myQueueFailure = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ServiceFailure"))
					myServiceFailure = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("JoinFailure"))
					myJoinFailure = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("RealmACL"))
					myRealmAcl = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ChannelACL"))
					myChannelAcl = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("QueueACL"))
					myQueueAcl = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("ServiceACL"))
					myServiceAcl = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("Group"))
					myGroup = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("GroupMembers"))
					myGroupMembers = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("DataGroup"))
					myDataGroup = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("DataGroupFailure"))
					myDataGroupFailure = item.getValue().equalsIgnoreCase("true");
			    else if (item.getKey().equalsIgnoreCase("DataStream"))
					myDataStream = item.getValue().equalsIgnoreCase("true");			
			    else if (item.getKey().equalsIgnoreCase("SnoopStream"))
					mySnoopStream = item.getValue().equalsIgnoreCase("true");			
			}
			catch(Exception lException)
			{	
			}
		}
		// Runs after every call, even when no item matched, so each configure rebuilds the map
		// from all current switches.
		convertToMap();
	}
	
	// builds the audit bit map from the individual settings
	private void convertToMap()
	{
		// The map starts at zero on each call, so a switch turned off clears its bit. For example,
		// with only realm maintenance and realm failure on, the result is 0x1 | 0x400 = 0x401.
		int aMap = 0;
		
		if(this.myChannel)
			aMap |= 2;
		if(this.myRealm)
			aMap |= 1;
		if(this.myQueue)
			aMap |= 4;
		if(this.myService)
			aMap |= 8;
		if(this.myJoin)
			aMap |= 0x10;
		
		if(this.myChannelSuccess)
            aMap |= 0x800;
        if(this.myRealmSuccess)
            aMap |= 0x200;
        if(this.myQueueSuccess)
            aMap |= 0x2000;
        if(this.myServiceSuccess)
            aMap |= 0x8000;
        if(this.myJoinSuccess)
            aMap |= 0x20000;

		if(this.myChannelFailure)
            aMap |= 0x1000;
        if(this.myRealmFailure)
            aMap |= 0x400;
        if(this.myQueueFailure)
            aMap |= 0x4000;
        if(this.myServiceFailure)
            aMap |= 0x10000;
        if(this.myJoinFailure)
            aMap |= 0x40000;
		
		if(this.myRealmAcl)
			aMap |= 0x20;
		if(this.myChannelAcl)
			aMap |= 0x80;
		if(this.myQueueAcl)
			aMap |= 0x40;
		if(this.myServiceAcl)
			aMap |= 0x100;

		if(this.myInterface)
			aMap |= 0x80000;
		
		if(this.myGroup)
			aMap |= 0x100000;
		if(this.myGroupMembers)
			aMap |= 0x200000;
			
		if(this.myDataGroup)
			aMap |= 0x400000;
		if(this.myDataGroupFailure)
			aMap |= 0x800000;
		if(this.myDataStream)
			aMap |= 0x1000000;
		if(this.mySnoopStream)
			aMap |= 0x2000000;
		
		// The map is not kept on this object. If doLog is false or fAudit.log is null it is
		// dropped, and a later configure must rebuild it.
		if(this.doLog && fAudit.log != null)
			fAudit.log.setAuditMap(aMap);
	}

}
