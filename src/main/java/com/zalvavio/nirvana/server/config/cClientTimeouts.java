/*
 * Defines the client timeout and queue flow-control group, seeding each entry's default from the
 * current cConstants values. On configure, each stored value is compared with a snapshot of the
 * current setting. Only EventTimeout is written back to cConstants here; every value, changed or
 * not, goes into an nTimeOutUpdate. That update is published only when some value differs and the
 * timeout channel exists.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public class cClientTimeouts extends cBaseConfig implements fConfigurationListener
{

    

    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.38 $";
    /**
     * Used both as the configuration group name and as the result of getName.
     */
    public static String sName = "Client Timeout Values";
    
    /**
     * Passes the flags that make the group non-dynamic and persisted when cBaseConfig has to
     * create it.
     */
    public cClientTimeouts()
    {
       super(sName,"Client timeout values",false,true);
    }

    public String getName()
    {
        return sName;
    }

    @Override
    public void setInitialDefaults()
    {
    }

    @Override
    public cConfigEntry[] getEntries()
    {
        // Defaults are read from cConstants when this runs, so a newly created group stores
        // whatever values are current at startup. Type 2 entries are checked as long and type 1 as
        // int, so for the int entries the Long.MAX_VALUE max is in effect capped by the int range.
        cConfigEntry[] mine = new cConfigEntry[7];
        
        // Minimums are 5000 for EventTimeout and 1000 for TransactionLifeTime; for example, a
        // stored EventTimeout of 4000 is reset to the default by cBaseConfig.
        mine[0] = new cConfigEntry("EventTimeout",""+cConstants.getEVENTWAIT(),"The amount of ms the client will wait for a response from the server. Default is 60000.","",2,5000,Long.MAX_VALUE);
        mine[1] = new cConfigEntry("TransactionLifeTime",""+cConstants.getTXPUBWAIT(),"The default amount of time a transaction is valid before being removed from the tx store. Default is 20000.","",2,1000,Long.MAX_VALUE);
        mine[2] = new cConfigEntry("LowWaterMark",""+cConstants.getSubLowWater(),"The low water mark for the connection internal queue. When this value is reached the outbound internal queue will again be ready to push event to the server. Default is 50.","",1,1,Long.MAX_VALUE);
        // Each range is checked per entry only; no relation between LowWaterMark and HighWaterMark
        // is enforced here.
        mine[3] = new cConfigEntry("HighWaterMark",""+cConstants.getSubHighWater(),"The high water mark for the connection internal queue. When this value is reached the internal queue is temporarily suspended and unable to send events to the server. This provides flow control between publisher and server. Default is 200.","",1,2,Long.MAX_VALUE);
        mine[4] = new cConfigEntry("QueueBlockLimit",""+cConstants.getBlockLimit(),"The maximum number of milliseconds a queue will have reached HWM before notifying listeners, Default is 500.","A small value may result in excessive notifications",1,500,Long.MAX_VALUE);
        mine[5] = new cConfigEntry("QueueAccessWaitLimit",""+cConstants.getAccessWaitLimit(),"The maximum number of milliseconds it should take to gain access to a queue to push events before notifying listeners. Default is 200","A small value may result in excessive notifications",1,200,Long.MAX_VALUE);
        mine[6] = new cConfigEntry("QueuePushWaitLimit",""+cConstants.getPushWaitLimit(),"The maximum number of milliseconds it should take to gain access to a queue and to push events before notifying listeners. Default is 200.","A small value may result in excessive notifications",1,200,Long.MAX_VALUE);
        
        return mine;
    }

    @Override
    public void configure(fConfigObject myGroup)
    {
        // The working values start from this snapshot, so a key missing from the group, or one
        // that fails to read, keeps its current value in the broadcast.
        long oldEventWaitVal = cConstants.getEVENTWAIT();
        // No item sets this value, so it is passed to nTimeOutUpdate as 0.
        long oldEventWaitValClient = 0;
        long oldTxTimeout = cConstants.getTXPUBWAIT();
        // Keep-alive is not a group entry; the broadcast carries the connection's current value
        // unchanged.
        long oldKeepAlive = fConnection.getKeepAlive();
        int oldLowWater = cConstants.getSubLowWater();
        int oldHighWater = cConstants.getSubHighWater();
        int oldBlockLimit = cConstants.getBlockLimit();
        int oldWaitLimit = cConstants.getAccessWaitLimit();
        int oldPushLimit = cConstants.getPushWaitLimit();
        
        long EventWait = oldEventWaitVal;
        long TxTimeout = oldTxTimeout;
        long KeepAlive = oldKeepAlive;
        int LowWater = oldLowWater;
        int HighWater = oldHighWater;
        int blockLimit = oldBlockLimit;
        int waitLimit = oldWaitLimit;
        int pushLimit = oldPushLimit;
        
        boolean changed = false;
        
        for( fConfigObjectItem item: myGroup.getObjects()) {
            
            try {
                if(item.getKey().equalsIgnoreCase("EventTimeout")) {
                        EventWait = item.getValueAsLong();
                        if(EventWait != oldEventWaitVal)
                        {
                            // EventTimeout is applied locally as soon as it is read, even if no
                            // channel is found later.
                            cConstants.setEVENTWAIT(EventWait);
                            changed = true;
                        }
     
                        // Advancing the snapshot means a repeated key is compared with its
                        // previous occurrence, not with the setting at entry.
                        oldEventWaitVal = EventWait;
                        
                }else if(item.getKey().equalsIgnoreCase("TransactionLifeTime")){
                        TxTimeout = item.getValueAsLong();
                        
                        if(TxTimeout != oldTxTimeout)
                        {
                            changed = true;
                        }
                        
                        oldTxTimeout = TxTimeout;
                        
                }else if(item.getKey().equalsIgnoreCase("LowWaterMark")){
                    LowWater = item.getValueAsInt();
                    
                    if(LowWater != oldLowWater)
                    {
                        changed = true;
                    }
                    
                    oldLowWater = LowWater;
                
                }else if(item.getKey().equalsIgnoreCase("HighWaterMark")){
                    HighWater = item.getValueAsInt();
                    
                    if(HighWater != oldHighWater)
                    {
                        changed = true;
                    }
                    
                    oldHighWater = HighWater;
                    
                }else if(item.getKey().equalsIgnoreCase("QueueBlockLimit")){
                    // Compared as a long against the int snapshot, then read as int. Unlike the
                    // other keys, its snapshot is not advanced.
                    if(item.getValueAsLong() != oldBlockLimit){
                        changed = true;
                    }
                    
                    blockLimit = item.getValueAsInt();
                    
                }else if(item.getKey().equalsIgnoreCase("QueueAccessWaitLimit")){
                    waitLimit = item.getValueAsInt();
                    
                    if(waitLimit != oldWaitLimit)
                    {
                        changed = true;
                    }
                    
                    oldWaitLimit = waitLimit;
                
                }else if(item.getKey().equalsIgnoreCase("QueuePushWaitLimit")){
                    pushLimit = item.getValueAsInt();
                    
                    if(pushLimit != oldPushLimit)
                    {
                        changed = true;
                    }
                    
                    oldPushLimit = pushLimit;
                }
                
            }catch (Exception e)
            {
                // A bad item keeps its current value; the remaining items are still read and
                // broadcast.
                continue;
            }
        }
  
        if (changed)
        {
            
            // Every value goes into the update, not only changed ones. For example, a change to
            // LowWaterMark alone still sends the current EventWait and HighWater.
            nTimeOutUpdate newVal = new nTimeOutUpdate(EventWait, oldEventWaitValClient, TxTimeout, KeepAlive, LowWater, HighWater, blockLimit, waitLimit, pushLimit);
            
            // If this channel is absent nothing is published, but an EventTimeout set above stays
            // in effect.
            cChannelList dnaChan = tlr.getInstance().get_nChannel("/RealmSpecific/NirvanaTimeoutChannel");
            
            if(dnaChan != null)
                {
                    nHandler.checkRestarted(dnaChan);
                    
                    // Now publish the event to the channel
                    long chaId = dnaChan.getAttributes().getUniqueId();
                    // The serialized update is the payload, addressed to the channel found above
                    // by its unique id.
                    nPublished event = new nPublished( chaId ,
                                                       null , 
                                                       newVal.toBytes() ,
                                                       (byte) 2 ,
                                                       null ,
                                                       0 ,
                                                       true ,
                                                       null );
                    event.setId(10);
                    dnaChan.getFanoutEngine().write( event );
                    
                    // Done only after the event has been handed to the fanout engine.
                    event.resetCache();
                }
                
        }
        
    }
    

}
