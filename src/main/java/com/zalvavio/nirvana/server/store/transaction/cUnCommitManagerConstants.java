/*
 * Static helpers shared by the uncommitted event managers: a debug switch, a log prefix, the
 * process-wide flag deciding whether held events keep the publisher's persistence setting, and
 * creation of the storage channels. updateStoreProperties and storeRemoved forward to
 * cUnCommittedEventManager, which calls createStore while building its managers and reads the flag
 * in holdEvent.
 */
package com.zalvavio.nirvana.server.store.transaction;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

public class cUnCommitManagerConstants
{
    public static final boolean isDebug = fEnvironment.isDebugEnabled("transactions"); 
    private static boolean honourPersistentFlag = false;
    
    public static boolean isHonourPersistentFlag()
    {
        return honourPersistentFlag;
    }
    
    public static final void log(String aMsg)
    {
        fLogger.println(fLogger.sLog, "TX > " + aMsg);
    }
    
    /**
     * Channel types 2 and 8 mark the event persistent, types 1, 4, 5 and 7 mark it non-persistent,
     * and any other type leaves the event's flag as it was.
     */
    public static void updatePersistenceFlag( nPublished anEvent ,nChannelList aChannel)
    {
        if( aChannel.getAttributes().getType() == 2 
                || aChannel.getAttributes().getType() == 8)
            anEvent.setPersistant(true);
        else if( aChannel.getAttributes().getType() == 1 
                || aChannel.getAttributes().getType() == 5 
                || aChannel.getAttributes().getType() == 7
                || aChannel.getAttributes().getType() == 4)
            anEvent.setPersistant(false);
    }

    public static void storeRemoved(String aName)
    {
        cUnCommittedEventManager.storeRemoved(aName);
    }

    public static void updateStoreProperties(int i)
    {
        boolean valueChanged = false; 
        boolean updateStoreStatus = false; 
        // Setting 0 turns honouring off, 1 turns it on, and 2 turns it on and also makes both
        // managers' stores sync; any other value changes nothing and forwards nothing.
        switch (i)
        {
            case 0:
                honourPersistentFlag = false;
                valueChanged = true; 
                break;
            case 2:
                honourPersistentFlag = true;
                updateStoreStatus = true; 
                valueChanged = true;
                break;
            case 1:
                honourPersistentFlag = true;
                valueChanged = true;
                break;
        }
        if( valueChanged )
            cUnCommittedEventManager.updateStoreProperties(updateStoreStatus);
    }

    protected static cChannelList createStore(boolean isClustered, String aName)
    {
        // An existing channel with this name is reused; either way its sync setting is set to
        // sSyncPrivateStores.
        cChannelList aStore = tlr.getInstance().get_nChannel(aName);
        if(aStore == null )
        {
            try
            {
                nChannelAttributes attr = new nChannelAttributes(aName, 0, 0, cConstants.sServerStoreType);
                attr.setClusterWide(isClustered);                
                aStore = nChannelMgntEventHandler.createServerChannel(attr, cConstants.sMyMaintThreshold);
                aStore.setSync(cConstants.sSyncPrivateStores);
            }
            catch (Exception e)
            {
                // If creation throws, the error is logged and the returned channel can be null.
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        else
        {
            aStore.setSync(cConstants.sSyncPrivateStores);
        }
        return aStore;
    }
}
